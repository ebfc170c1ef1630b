// Stand-in for the host platform: a page cache over a map.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class PageCache implements IPageCache {
    private final Map<String, String> map = new HashMap<>();

    public String get(String key) { return map.get(key); }
    public void put(String key, String value) { map.put(key, value); }
    public void remove(String key) { map.remove(key); }
}
