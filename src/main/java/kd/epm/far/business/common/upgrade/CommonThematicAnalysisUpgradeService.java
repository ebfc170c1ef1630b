/*
 * Copies records from t_far_myanalysis and its t_far_myanalysis_l language table into
 * t_far_themeanalysis and t_far_themeanalysisboard and their language tables, all in one
 * transaction on the "bcm" route. upgradeStart calls upgradeThemeanalysis for the analysis table
 * and then for the board table, and only then upgradeLanguage for each. Each upgrade method
 * queries source rows whose key is not yet in the target. It turns each row into a map keyed by
 * the column-name constants and hands batches to a matching save method, which builds positional
 * parameter arrays for a batch INSERT. The table-name argument picks the query, map shape,
 * parameter layout and target at every step, and any name other than T_FAR_THEMEANALYSIS takes the
 * board path.
 */
package kd.epm.far.business.common.upgrade;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.far.common.common.log.WatchLogger;
import kd.epm.far.common.common.util.DateTimeUtils;

/**
 *   * @Description 升级通用主题分析表
 */
public abstract class CommonThematicAnalysisUpgradeService extends ThematicAnalysisUpgradeService {


    /**
     * Column-name constants serve both as SQL identifiers and as map keys, so the key a query
     * handler writes is the same key the save method reads back.
     */
    public static final String FID = "fid";
    public static final String FNUMBER = "fnumber";
    public static final String FNAME = "fname";
    public static final String FCREATORID = "fcreatorid";
    public static final String FSTATUS = "fstatus";
    public static final String FMODIFIERID = "fmodifierid";
    public static final String FENABLE = "fenable";
    public static final String FCREATETIME = "fcreatetime";
    public static final String FMODIFYTIME = "fmodifytime";
    public static final String FMASTERID = "fmasterid";

    public static final String FPERMCLASSID = "fpermclassid";
    public static final String FDESCRIPTION = "fdescription";
    public static final String FMODELID = "fmodelid";

    /**
     * These are read only on the board or language paths: FTHEMEANALYSISID is the alias the board
     * query gives to a second copy of fid, FSEQUENCE is the alias of a constant 1, and FPKID and
     * FLOCALEID belong to the language tables.
     */
    public static final String FTHEMEANALYSISID = "fthemeanalysisid";
    public static final String FVIEWDATA = "fviewdata";
    public static final String FDEFAULTPARAM = "fdefaultparam";
    public static final String FSEQUENCE = "fsequence";
    public static final String FPKID = "fpkid";
    public static final String FLOCALEID = "flocaleid";

    public static final String T_FAR_THEMEANALYSIS = "t_far_themeanalysis";
    public static final String T_FAR_THEMEANALYSISBOARD = "t_far_themeanalysisboard";


    /**
     * Every query and batch insert in this class goes through this one route, so source and target
     * tables are reached through the same database.
     */
    public static final DBRoute DBROUTE = new DBRoute("bcm");

    /**
     * Runs the four copy steps in a fixed order inside TX.required(), and the transaction ends
     * when the try-with-resources closes the handle.
     */
    public static void upgradeStart(WatchLogger log) {
        log.info("CommonThematicAnalysisUpgradeService - start");
        try (TXHandle tx = TX.required()) {
            try {
                log.info("CommonThematicAnalysisUpgradeService - TXHandle");
                upgradeThemeanalysis(T_FAR_THEMEANALYSIS);
                upgradeThemeanalysis(T_FAR_THEMEANALYSISBOARD);
                upgradeLanguage(T_FAR_THEMEANALYSIS);
                upgradeLanguage(T_FAR_THEMEANALYSISBOARD);
                log.info("CommonThematicAnalysisUpgradeService - end");
            } catch (Exception e) {
                // An exception from any step marks the whole transaction for rollback, which also
                // undoes rows inserted by earlier steps; the error is only logged and not
                // rethrown, so the caller returns normally.
                tx.markRollback();
                log.error(String.format("CommonThematicAnalysisUpgradeService - upgrade: %s", e.getMessage()));
            }
        }
    }


    /**
     * 分析升级表
     */
    public static void upgradeThemeanalysis(String tableName) throws ParseException {
        // The NOT IN filter on fid keeps only source rows missing from the target, so a repeated
        // run copies only rows added since. For example, if the source holds fids 1, 2 and 3 and
        // the target already has 2, only rows 1 and 3 are read.
        StringBuilder selectSql = new StringBuilder();
        if (T_FAR_THEMEANALYSIS.equals(tableName)) {
            selectSql.append("select "+FID+","+FNUMBER+",  "+FNAME+",  "+FCREATORID+",  "+FSTATUS+",  "+FMODIFIERID+",  "+FENABLE+",  "+FCREATETIME+",  "+FMODIFYTIME+",  "+FMASTERID+",  "+FPERMCLASSID+",  "+FDESCRIPTION+",  "+FMODELID+" from t_far_myanalysis where "+FID+" not in(select "+FID+"  from t_far_themeanalysis )  ");

        } else {
            // The board query has no fpermclassid. It repeats fid under the alias fthemeanalysisid
            // and emits a constant 1 as fsequence, so each board row points at the analysis with
            // its own id and gets sequence 1.
            selectSql.append("select  "+FID+",  "+FNUMBER+",  "+FNAME+",  "+FCREATORID+",  "+FSTATUS+",  "+FMODIFIERID+",  "+FENABLE+",  "+FCREATETIME+",  "+FMODIFYTIME+",  "+FMASTERID+",  "+FDESCRIPTION+",  "+FMODELID+",  "+FID+" as  "+FTHEMEANALYSISID+",  "+FVIEWDATA+",  "+FDEFAULTPARAM+",  1 as "+FSEQUENCE+" from t_far_myanalysis   where "+FID+" not in(select "+FID+"  from t_far_themeanalysisboard )  ");
        }


        List<Map<String, Object>> userItemList = DB.query(DBROUTE, selectSql.toString(),
                new Object[]{}, new ResultSetHandler<List<Map<String, Object>>>() {
                    public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                        Map<String, Object> map;
                        List<Map<String, Object>> list = new ArrayList<>(100);
                        while (rs.next()) {
                            // The capacity is 13 for analysis rows and is replaced by 17 on the
                            // board path; it is only a sizing hint and does not limit the keys.
                            map = Maps.newHashMapWithExpectedSize(13);

                            if (!T_FAR_THEMEANALYSIS.equals(tableName)) {
                                map = Maps.newHashMapWithExpectedSize(17);
                            }

                            // JDBC getLong returns 0 for SQL NULL, so missing numeric columns
                            // become 0L rather than null, while the ternaries turn null strings
                            // into "". Times are read as strings here and parsed back to Date in
                            // saveThemeanalysis.
                            Long fId = rs.getLong(FID);
                            map.put(FID, fId);

                            String fnumber = rs.getString(FNUMBER) == null ? "" : rs.getString(FNUMBER);
                            map.put(FNUMBER, fnumber);

                            String fname = rs.getString(FNAME) == null ? "" : rs.getString(FNAME);
                            map.put(FNAME, fname);
                            Long fcreatorid = rs.getLong(FCREATORID);
                            map.put(FCREATORID, fcreatorid);
                            String fstatus = rs.getString(FSTATUS) == null ? "" : rs.getString(FSTATUS);
                            map.put(FSTATUS, fstatus);
                            Long fmodifierid = rs.getLong(FMODIFIERID);
                            map.put(FMODIFIERID, fmodifierid);

                            String fenable = rs.getString(FENABLE) == null ? "" : rs.getString(FENABLE);
                            map.put(FENABLE, fenable);

                            String fcreatetime = rs.getString(FCREATETIME) == null ? "" : rs.getString(FCREATETIME);
                            map.put(FCREATETIME, fcreatetime);
                            String fmodifytime = rs.getString(FMODIFYTIME) == null ? "" : rs.getString(FMODIFYTIME);
                            map.put(FMODIFYTIME, fmodifytime);
                            Long fmasterid = rs.getLong(FMASTERID);
                            map.put(FMASTERID, fmasterid);


                            String fdescription = rs.getString(FDESCRIPTION) == null ? "" : rs.getString(FDESCRIPTION);
                            map.put(FDESCRIPTION, fdescription);
                            Long fmodelid = rs.getLong(FMODELID);
                            map.put(FMODELID, fmodelid);



                            // The key set written here must match what saveThemeanalysis reads for
                            // the same tableName: four board-only keys on one side, fpermclassid
                            // on the other.
                            if (!T_FAR_THEMEANALYSIS.equals(tableName)) {

                                Long fthemeanalysisid = rs.getLong(FTHEMEANALYSISID);
                                map.put(FTHEMEANALYSISID, fthemeanalysisid);

                                String fviewdata = rs.getString(FVIEWDATA) == null ? "" : rs.getString(FVIEWDATA);
                                map.put(FVIEWDATA, fviewdata);

                                String fdefaultparam = rs.getString(FDEFAULTPARAM) == null ? "" : rs.getString(FDEFAULTPARAM);
                                map.put(FDEFAULTPARAM, fdefaultparam);


                                Long fsequence = rs.getLong(FSEQUENCE);
                                map.put(FSEQUENCE, fsequence);

                            } else {
                                Long fpermclassid = rs.getLong(FPERMCLASSID);
                                map.put(FPERMCLASSID, fpermclassid);
                            }


                            list.add(map);
                            // Every 2000 rows the buffer is saved on the calling thread, then
                            // cleared and refilled.
                            // For example, 4500 rows give two batches of 2000 saved here, and the
                            // last 500 are saved below.
                            if (list.size() == 2000) {
                                saveThemeanalysis(list, tableName);
                                list.clear();
                            }
                        }
                        // The list returned holds only the tail not yet saved, which is fewer than
                        // 2000 rows and possibly none.
                        return list;
                    }
                });
        // An empty list means either that the query found nothing or that every row went out in
        // full batches of 2000.
        if (userItemList.size() > 0) {
            saveThemeanalysis(userItemList, tableName);
        }
    }

    /**
     * Turns each map into a positional array whose order matches the column list of the INSERT
     * chosen below: 13 slots for the analysis table and 16 for the board table.
     */
    private static void saveThemeanalysis(List<Map<String, Object>> userItemList, String tableName) {

        Map<String, Object> map;
        List<Object[]> paramsThemeanalysisList = Lists.newArrayListWithExpectedSize(userItemList.size());

        for (int i = 0; i < userItemList.size(); i++) {
            map = userItemList.get(i);
            Object[] params = new Object[13];
            if (!T_FAR_THEMEANALYSIS.equals(tableName)) {
                params = new Object[16];
            }
            // The casts rely on the types the query handler stored, Long for id columns and String
            // for the rest; a map built any other way would throw ClassCastException here.
            params[0] = ((Long) map.get(FID));
            params[1] = ((String) map.get(FNUMBER));
            params[2] = ((String) map.get(FNAME));
            params[3] = ((Long) map.get(FCREATORID));
            params[4] = ((String) map.get(FSTATUS));
            params[5] = ((Long) map.get(FMODIFIERID));
            params[6] = ((String) map.get(FENABLE));
            // A blank time leaves slot 7 (and slot 8 below) null, so the column is inserted as
            // null. A non-blank time must match yyyy-MM-dd HH:mm:ss.SSS, or else KDBizException is
            // thrown, and upgradeStart then rolls back the whole transaction.
            String fcreatetime = ((String) map.get(FCREATETIME));
            if (!StringUtils.isBlank(fcreatetime)) {
                Date date = new Date();
                try {
                    date = DateTimeUtils.parseDate(fcreatetime, "yyyy-MM-dd HH:mm:ss.SSS");
                } catch (final ParseException e) {
                    throw new KDBizException("Date parse error:" + e.getMessage());
                }
                params[7] = date;


            }
            String fmodifytime = ((String) map.get(FMODIFYTIME));
            if (!StringUtils.isBlank(fmodifytime)) {
                Date date = new Date();
                try {
                    date = DateTimeUtils.parseDate(fmodifytime, "yyyy-MM-dd HH:mm:ss.SSS");
                } catch (final ParseException e) {
                    throw new KDBizException("Date parse error:" + e.getMessage());
                }
                params[8] = date;
            }


            params[9] = ((Long) map.get(FMASTERID));


            // On the board path, slots 10 to 15 follow its 16-column INSERT, from description
            // through sequence. The analysis path puts fpermclassid at slot 10 to match its own
            // column list.
            if (!T_FAR_THEMEANALYSIS.equals(tableName)) {
                params[10] = ((String) map.get(FDESCRIPTION));
                params[11] = ((Long) map.get(FMODELID));
                params[12] = ((Long) map.get(FTHEMEANALYSISID));
                params[13] = ((String) map.get(FVIEWDATA));
                params[14] = ((String) map.get(FDEFAULTPARAM));
                params[15] = ((Long) map.get(FSEQUENCE));
            } else {
                params[10] = ((Long) map.get(FPERMCLASSID));
                params[11] = ((String) map.get(FDESCRIPTION));
                params[12] = ((Long) map.get(FMODELID));
            }


            paramsThemeanalysisList.add(params);
        }

        if (!CollectionUtils.isEmpty(paramsThemeanalysisList)) {
            String insertUserpermdetail = "INSERT INTO t_far_themeanalysis (" + FID + "," + FNUMBER + ",  " + FNAME + ",  " + FCREATORID + ",  " + FSTATUS + ",  " + FMODIFIERID + ",  " + FENABLE + ",  " + FCREATETIME + ",  " + FMODIFYTIME + ",  " + FMASTERID + ",  " + FPERMCLASSID + ",  " + FDESCRIPTION + ",  " + FMODELID + "  ) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";

            if (!T_FAR_THEMEANALYSIS.equals(tableName)) {
                insertUserpermdetail = "INSERT INTO t_far_themeanalysisboard (" + FID + ",  " + FNUMBER + ",  " + FNAME + ",  " + FCREATORID + ",  " + FSTATUS + ",  " + FMODIFIERID + ",  " + FENABLE + ",  " + FCREATETIME + ",  " + FMODIFYTIME + ",  " + FMASTERID + ",  " + FDESCRIPTION + ",  " + FMODELID + ",  " + FTHEMEANALYSISID + ",  " + FVIEWDATA + ",  " + FDEFAULTPARAM + ",  " + FSEQUENCE + "  ) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
            // Sends one batch statement per call, and the query handler caps each call at 2000
            // rows.
            DB.executeBatch(DBROUTE, insertUserpermdetail, paramsThemeanalysisList);
        }
    }


    //----------------------language-------------------------------

    /**
     * 语言升级表
     */
    public static void upgradeLanguage(String tableName) {
        // Uses the same NOT IN scheme keyed on fpkid: language rows are read from
        // t_far_myanalysis_l whenever their fpkid is missing from the chosen target language
        // table.
        StringBuilder selectSql = new StringBuilder();

        if (T_FAR_THEMEANALYSIS.equals(tableName)) {
            selectSql.append("select " + FPKID + "," + FDESCRIPTION + "," + FNAME + "," + FLOCALEID + "," + FID + " from  t_far_myanalysis_l where " + FPKID + "  not in(select " + FPKID + "  from t_far_themeanalysis_l ) ");
        } else {
            selectSql.append("select " + FPKID + "," + FDESCRIPTION + "," + FNAME + "," + FLOCALEID + "," + FID + " from  t_far_myanalysis_l where " + FPKID + "  not in(select " + FPKID + "  from t_far_themeanalysisboard_l ) ");
        }


        List<Map<String, Object>> userItemList = DB.query(DBROUTE, selectSql.toString(),
                new Object[]{}, new ResultSetHandler<List<Map<String, Object>>>() {
                    public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                        Map<String, Object> map;
                        List<Map<String, Object>> list = new ArrayList<>(100);
                        while (rs.next()) {
                            // fpkid is kept as a String and fid as a Long, and saveLanguage casts
                            // them back to exactly those types.
                            map = Maps.newHashMapWithExpectedSize(5);

                            Long fId = rs.getLong(FID);
                            map.put(FID, fId);

                            String fpkid = rs.getString(FPKID) == null ? "" : rs.getString(FPKID);
                            map.put(FPKID, fpkid);

                            String fdescription = rs.getString(FDESCRIPTION) == null ? "" : rs.getString(FDESCRIPTION);
                            map.put(FDESCRIPTION, fdescription);

                            String fname = rs.getString(FNAME) == null ? "" : rs.getString(FNAME);
                            map.put(FNAME, fname);

                            String flocaleid = rs.getString(FLOCALEID) == null ? "" : rs.getString(FLOCALEID);
                            map.put(FLOCALEID, flocaleid);

                            list.add(map);
                            // Same 2000-row split as the main tables: full batches are saved here,
                            // and the remainder is saved below.
                            if (list.size() == 2000) {
                                saveLanguage(list, tableName);
                                list.clear();
                            }
                        }
                        return list;
                    }
                });
        if (userItemList.size() > 0) {
            saveLanguage(userItemList, tableName);
        }
    }

    /**
     * Builds five-slot arrays in the order fpkid, fdescription, fname, flocaleid, fid, matching
     * both INSERT statements, which differ only in the target table.
     */
    private static void saveLanguage(List<Map<String, Object>> userItemList, String tableName) {

        Map<String, Object> map;
        List<Object[]> paramsThemeanalysisList = Lists.newArrayListWithExpectedSize(userItemList.size());

        for (int i = 0; i < userItemList.size(); i++) {
            map = userItemList.get(i);
            Object[] params = new Object[5];
            params[0] = ((String) map.get(FPKID));

            params[1] = ((String) map.get(FDESCRIPTION));
            params[2] = ((String) map.get(FNAME));
            params[3] = ((String) map.get(FLOCALEID));
            params[4] = ((Long) map.get(FID));

            paramsThemeanalysisList.add(params);
        }

        if (!CollectionUtils.isEmpty(paramsThemeanalysisList)) {
            String insertUserpermdetail = "INSERT INTO t_far_themeanalysis_l (" + FPKID + "," + FDESCRIPTION + "," + FNAME + "," + FLOCALEID + "," + FID + "  ) values (?,?,?,?,?)";

            if (!T_FAR_THEMEANALYSIS.equals(tableName)) {
                insertUserpermdetail = "INSERT INTO t_far_themeanalysisboard_l (" + FPKID + "," + FDESCRIPTION + "," + FNAME + "," + FLOCALEID + "," + FID + "  ) values (?,?,?,?,?)";
            }
            DB.executeBatch(DBROUTE, insertUserpermdetail, paramsThemeanalysisList);
        }
    }
}
