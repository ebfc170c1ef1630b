/*
 * Gives subclasses the "dataset_src_table" record type, so reruns for an already recorded SQL file
 * are skipped.
 */
package kd.epm.far.business.common.upgrade;

/**
 * 数据集源表升级服务
 */
public abstract class DatasetSrcUpgradeService extends FarUpgradeService {
    @Override
    protected String getUpgradeType() {
        return "dataset_src_table";
    }

}
