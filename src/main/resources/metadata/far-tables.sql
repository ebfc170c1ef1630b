-- The product's tables named by its raw SQL (upgrade services).
CREATE TABLE t_fidm_ds (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fdatasrctype VARCHAR(10));
CREATE TABLE t_fidm_ds_single (fid BIGINT PRIMARY KEY, fdatasetid BIGINT, fdatasrctype VARCHAR(10));
-- The old analysis table keeps its times as text ("yyyy-MM-dd HH:mm:ss.SSS").
CREATE TABLE t_far_myanalysis (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fcreatorid BIGINT, fstatus VARCHAR(10), fmodifierid BIGINT, fenable VARCHAR(10), fcreatetime VARCHAR(30), fmodifytime VARCHAR(30), fmasterid BIGINT, fpermclassid BIGINT, fdescription VARCHAR(500), fmodelid BIGINT, fviewdata CLOB, fdefaultparam CLOB);
CREATE TABLE t_far_myanalysis_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255), fdescription VARCHAR(500));
CREATE TABLE t_far_themeanalysis (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fcreatorid BIGINT, fstatus VARCHAR(10), fmodifierid BIGINT, fenable VARCHAR(10), fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fmasterid BIGINT, fpermclassid BIGINT, fdescription VARCHAR(500), fmodelid BIGINT);
CREATE TABLE t_far_themeanalysis_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255), fdescription VARCHAR(500));
CREATE TABLE t_far_themeanalysisboard (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255), fcreatorid BIGINT, fstatus VARCHAR(10), fmodifierid BIGINT, fenable VARCHAR(10), fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fmasterid BIGINT, fdescription VARCHAR(500), fmodelid BIGINT, fthemeanalysisid BIGINT, fviewdata CLOB, fdefaultparam CLOB, fsequence BIGINT);
CREATE TABLE t_far_themeanalysisboard_l (fpkid VARCHAR(36) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255), fdescription VARCHAR(500));
