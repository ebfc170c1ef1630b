/*
 * Runs the inherited static upgradeStart with a logger created for this class. It logs start and
 * success on the instance log around that call, and returns success() once upgradeStart returns.
 */
package kd.epm.far.business.common.upgrade;

import java.util.Map;

import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

public class FidmUpDatasetSrcService extends CommonDatasetSrcUpgradeService {

    @Override
    public Map<String, Object> upgrade() {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, this.getClass());
        log.info("FidmUpDatasetSrcService - start");
        upgradeStart(logger);
        log.info("FidmUpDatasetSrcService - success");
        return success();
    }

}
