// Stand-in for the host platform's licence server: it grants no licence to anyone; there is no key.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    /** Always refuses. */
    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        return new LicenseCheckResult(Boolean.FALSE);
    }

    /** The product version, from the system property product.version. */
    public static String getProductVersion() {
        return System.getProperty("product.version", "1.0.0");
    }
}
