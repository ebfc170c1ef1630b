// Stand-in for the host platform: carries the session id as a plain url parameter (no encryption here).
package kd.bos.session;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kd.bos.context.RequestContext;

public class EncreptSessionUtils {
    public static String encryptTokenLoinSession(String url) throws UnsupportedEncodingException {
        String sid = RequestContext.get().getGlobalSessionId();
        return sid == null ? url : url + (url.contains("?") ? "&" : "?") + "kdtoken=" + URLEncoder.encode(sid, "UTF-8");
    }
}
