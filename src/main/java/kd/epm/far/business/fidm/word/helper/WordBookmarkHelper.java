/*
 * Builds bookmark names from module ids and table-cell positions, writes a bookmark key into a
 * module's JSON properties, and recognizes names that carry the module prefix.
 */
package kd.epm.far.business.fidm.word.helper;

import com.alibaba.fastjson.JSONObject;

/**
 * 组件书签帮助类（书签名同时作为Word书签名与HTML元素id，须以字母开头且不超过40个字符）
 */
public class WordBookmarkHelper {
    //组件书签前缀
    private static final String PREFIX = "module";

    /**
     * 根据组件id生成书签名
     */
    public static String createBookmarName(Long id) {
        // A null id still concatenates: it gives "modulenull", while an id of 42 gives "module42".
        return PREFIX + id;
    }

    /**
     * 组件表格单元格书签名（包含组件书签名，便于按包含关系查找）
     */
    public static String createBookmarName(String key, int row, int col) {
        // Key "module42", row 1 and col 3 give "module42_1_3", which keeps the module prefix at
        // its start.
        return key + "_" + row + "_" + col;
    }

    /**
     * 写入组件属性的书签节点：bookmark.key
     */
    public static void createBookmarkNode(JSONObject moduleProperties, String key) {
        // Null properties are skipped instead of raising; an existing bookmark entry is replaced
        // by the new one.
        if (moduleProperties == null) {
            return;
        }
        JSONObject bookmark = new JSONObject();
        bookmark.put("key", key);
        moduleProperties.put("bookmark", bookmark);
    }

    /**
     * 是否为本系统生成的组件书签
     */
    public static boolean isOwnerBookmark(String name) {
        return name != null && name.startsWith(PREFIX);
    }
}
