// Stand-in for the host platform: installed products come from the system property product.versions,
// written as "number=version,number=version".
package kd.bos.portal.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.portal.service.bo.Version;

public class VersionService {
    public static List<Version> getVersionInfos() {
        List<Version> list = new ArrayList<>();
        for (String item : System.getProperty("product.versions", "").split(",")) {
            int eq = item.indexOf('=');
            if (eq > 0) {
                list.add(new Version(item.substring(0, eq).trim(), item.substring(eq + 1).trim()));
            }
        }
        return list;
    }
}
