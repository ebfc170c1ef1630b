package kd.epm.far.common.common;

import kd.bos.db.DBRoute;

/**
 * Constants of the consolidation (BCM) data source.
 */
public class BCMConstant {

    /**
     * Route of the consolidation database, which holds t_bcm_* tables such as t_bcm_upgraderecord.
     */
    public static final DBRoute DBROUTE = DBRoute.of("bcm");
}
