/*
 * Runs the thematic-analysis copy through the inherited upgradeStart with its own logger. Errors
 * inside that transaction are logged and rolled back there, not rethrown, so this returns
 * success() even then.
 */
package kd.epm.far.business.common.upgrade;

import java.util.Map;

import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

public class FidmUpThematicAnalysisService extends CommonThematicAnalysisUpgradeService {

    @Override
    public Map<String, Object> upgrade() {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());
        log.info("FidmUpThematicAnalysisService - start");
        upgradeStart(logger);
        log.info("FidmUpThematicAnalysisService - success");
        return success();
    }

}
