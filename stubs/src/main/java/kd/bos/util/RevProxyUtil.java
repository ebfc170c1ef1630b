// Stand-in for the host platform.
package kd.bos.util;

public class RevProxyUtil {
    /** The url with exactly one trailing slash. */
    public static String addSlash(String url) {
        if (url == null) {
            return "/";
        }
        return url.endsWith("/") ? url : url + "/";
    }
}
