-- Stand-in for the host platform: host and other products' tables named by the code's SQL (H2, MSSQLServer mode).
CREATE VIEW ksql_usercolumns AS SELECT table_name ksql_col_tabname, column_name ksql_col_name FROM information_schema.columns WHERE table_schema = 'public';
CREATE TABLE t_perm_userpermdetail (fid VARCHAR(36), fentryid BIGINT, fdimid BIGINT, fdimtype VARCHAR(50), fbizappid VARCHAR(36), fentitytypeid VARCHAR(50), fpermitemid VARCHAR(36));
CREATE TABLE t_perm_roleperm (fid VARCHAR(36) PRIMARY KEY, froleid VARCHAR(36));
CREATE TABLE t_perm_rolepermdetial (fid VARCHAR(36), froleid VARCHAR(36), fbizappid VARCHAR(36), fentitytypeid VARCHAR(50), fpermitemid VARCHAR(36));
CREATE TABLE t_bcm_upgraderecord (fid BIGINT PRIMARY KEY, fupgradetype VARCHAR(50), fupgradetime TIMESTAMP, fupgradename VARCHAR(255), fupgradeclass VARCHAR(255));
CREATE TABLE t_bcm_structofent (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fnumber VARCHAR(100));
CREATE TABLE t_bcm_entitybizrecord (fid BIGINT, fentityid BIGINT, feffdate TIMESTAMP, fexpdate TIMESTAMP, fseq INT, fchangetype VARCHAR(50));
CREATE TABLE t_bcm_entitynamerecord (fid BIGINT, fentityid BIGINT, fname VARCHAR(255), fsimplename VARCHAR(255), feffdate TIMESTAMP, fexpdate TIMESTAMP, fseq INT);
