// Stand-in for the host platform: attachment files kept in memory under their paths.
// preview (Word to PDF) is a plain stand-in: no converter runs here, so it always answers ERROR.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.TempFileCache;
import kd.bos.fileservice.enums.PreviewParams;

public class FileService {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Stores the stream's bytes under the path and returns the path. */
    public String upload(String path, InputStream in) {
        files.put(path, TempFileCache.readAll(in));
        return path;
    }

    public boolean exists(String path) { return path != null && files.containsKey(path); }

    /** The bytes under the path, or null when none are kept. */
    public InputStream getInputStream(String path) {
        byte[] b = path == null ? null : files.get(path);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public Map<String, Object> preview(String fileName, String path, String userAgent) {
        Map<String, Object> r = new HashMap<>(2);
        r.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
        return r;
    }

    public void clear() { files.clear(); }
}
