// Stand-in for the host platform: temporary files kept in memory under their urls.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.url.UrlService;
import kd.bos.util.RevProxyUtil;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Stores the stream's bytes and returns the url to read them back with (the timeout is not enforced here). */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String url = RevProxyUtil.addSlash(UrlService.getDomainContextUrl()) + "tempfile/download.do?id=" + UUID.randomUUID()
                + "&name=" + name;
        files.put(url, readAll(in));
        return url;
    }

    /** The bytes under the url, or null when none are kept. */
    public InputStream getInputStream(String url) {
        byte[] b = url == null ? null : files.get(url);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public void clear() { files.clear(); }

    public static byte[] readAll(InputStream in) {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = i.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
