/*
 * Copies each data source type from single-source rows onto their dataset records with one update
 * per enum value, all inside one transaction.
 */
package kd.epm.far.business.common.upgrade;

import java.text.ParseException;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.enums.DataSrcTypeEnum;
import kd.epm.far.common.common.log.WatchLogger;

public abstract class CommonDatasetSrcUpgradeService extends DatasetSrcUpgradeService {
    public static final DBRoute DBROUTE              = new DBRoute("bcm");

    /**
     * A failure marks the transaction for rollback and is only logged, so none of the loop's
     * updates are kept and the caller is not told the upgrade failed.
     */
    public static void upgradeStart(WatchLogger log) {
        log.info("CommonDatasetSrcUpgradeService - start");
        try (TXHandle tx = TX.required()) {
            try {
                log.info("CommonDatasetSrcUpgradeService - TXHandle");
                upgradeDatasetSrc();
                log.info("CommonDatasetSrcUpgradeService - end");
            } catch (Exception e) {
                tx.markRollback();
                log.error(String.format("CommonDatasetSrcUpgradeService - upgrade: %s", e.getMessage()));
            }
        }
    }
    public static void upgradeDatasetSrc() throws ParseException {
        DataSrcTypeEnum[] dataSrcTypeEnums = DataSrcTypeEnum.values();
        for (DataSrcTypeEnum dataSrc : dataSrcTypeEnums) {
            // When a dataset's single rows carry several types, it ends with the type of the last
            // matching enum value. A failed statement stops the loop and is rethrown with the SQL
            // text and error message.
            String sql = "update t_fidm_ds t1 set fdatasrctype = ? where t1.fid in (SELECT fdatasetid from t_fidm_ds_single t2 where t2.fdatasrctype = ?)";
            try {
                DB.execute(DBROUTE, sql, new Object[] {dataSrc.getType(), dataSrc.getType()});
            } catch (Exception e) {
                throw new KDBizException(String.format("sql is：%1$s，failure result is：%2$s", sql, e.getMessage()));
            }

        }
    }
}
