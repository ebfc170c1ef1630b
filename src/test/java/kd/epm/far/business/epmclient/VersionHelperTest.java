/*
 * Checks version handling in two parts. The product version is parsed from the "product.versions"
 * system property. The client-package search returns the newest enabled package the current user
 * may see, merges the remarks of the newer packages, and reads stored file bytes back. Each pack
 * call uploads an attachment through the file service and saves a package record that points to
 * it, so the lookups run against real stored rows.
 */
package kd.epm.far.business.epmclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.far.business.FarTestCase;
import kd.epm.far.business.epmclient.dto.EpmClientVersion;

public class VersionHelperTest extends FarTestCase {

    /**
     * Uploads the version text itself as the zip content, so getFileBytes can be checked to return
     * exactly those bytes. A nonzero whitelistUser adds a whitelist row naming only that user.
     */
    private static void pack(String version, String remark, long whitelistUser) {
        String url = FileServiceFactory.getAttachmentFileService().upload("/epmc/" + version + ".zip", new ByteArrayInputStream(version.getBytes()));
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("bcm_epmclient_info");
        info.set("status", true);
        info.set("version", version);
        info.set("remark", remark);
        info.getDynamicObjectCollection("attach").addNew().set("fbasedataid", save("bd_attachment", "url", url).getLong("id"));
        if (whitelistUser != 0) {
            info.getDynamicObjectCollection("userwhitelist").addNew().set("fbasedataid", whitelistUser);
        }
        SaveServiceHelper.save(new DynamicObject[]{info});
    }

    @Test
    public void findsNewestVisiblePackageWithMergedRemarks() {
        // The property holds comma-separated name=version pairs, and getVersion is expected to
        // pick the constellation_fi entry, 5.0.1. The finally block clears the property so later
        // tests do not see it.
        System.setProperty("product.versions", "other=1.0.0,constellation_fi=5.0.1");
        try {
            assertEquals("5.0.1", VersionHelper.getVersion());
        } finally {
            System.clearProperty("product.versions");
        }
        pack("5.0.1", "old;", 0);
        pack("5.1.10", "B;", 0);
        // The "V" prefix and the whitelist entry for the test user are both exercised: the later
        // lookup by "v5.0.2" must still find this package.
        pack("V5.0.2", "A;", USER_ID);
        // Whitelisted to user 999 only, so the test user never sees it and a lookup for 6.0.0
        // returns null.
        pack("6.0.0", "hidden;", 999L);
        // With true, the search looks for packages newer than 5.0.1. 5.1.10 beats V5.0.2 because
        // its second segment is 1 against 0. The remarks of the newer packages merge in version
        // order, giving "A;" then "B;". The remark "old;" of 5.0.1 itself is left out.
        EpmClientVersion latest = VersionHelper.getEpmClientPackageInfoByVersion("5.0.1", true);
        assertEquals("5.1.10", latest.getVersion());
        assertEquals("A;B;", latest.getRemark());
        assertArrayEquals("5.1.10".getBytes(), VersionHelper.getFileBytes(latest.getUrl()));
        assertEquals("V5.0.2", VersionHelper.getEpmClientPackageInfoByVersion("v5.0.2", false).getVersion());
        assertNull(VersionHelper.getEpmClientPackageInfoByVersion("6.0.0", false));
        // Nothing visible is newer than 5.1.10, so the search yields null.
        assertNull(VersionHelper.getEpmClientPackageInfoByVersion("5.1.10", true));
        // A path with no stored file gives an empty array rather than an exception.
        assertEquals(0, VersionHelper.getFileBytes("/missing").length);
    }
}
