// Stand-in for the host platform: the domain url comes from the system property domain.contexturl.
package kd.bos.url;

import kd.bos.util.RevProxyUtil;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("domain.contexturl", "http://localhost/");
    }

    /** The download url of a stored attachment path; a path that is already a url stays as it is. */
    public static String getAttachmentFullUrl(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return RevProxyUtil.addSlash(getDomainContextUrl()) + "attachment/download.do?path=" + path;
    }
}
