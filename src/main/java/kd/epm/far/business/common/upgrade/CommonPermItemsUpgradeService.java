/*
 * Base for permission upgrades, reporting upgrade type "base_perm_table".
 */
package kd.epm.far.business.common.upgrade;

public abstract class CommonPermItemsUpgradeService extends FarUpgradeService {
    @Override
    protected String getUpgradeType() {
        return "base_perm_table";
    }
}
