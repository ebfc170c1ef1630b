/*
 * Gives subclasses the "thematic_analysis_table" record type, so reruns for an already recorded
 * SQL file are skipped.
 */
package kd.epm.far.business.common.upgrade;

/**
 * 通用分析表升级服务
 */
public abstract class ThematicAnalysisUpgradeService extends FarUpgradeService {
    @Override
    protected String getUpgradeType() {
        return "thematic_analysis_table";
    }
}
