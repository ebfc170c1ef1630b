/*
 * Rebuilds a typed Word node tree from fastjson data, and deep-copies objects by serialising and
 * reparsing them. parseObject parses a JSON string and hands the object to convertToEntity, which
 * picks the node subclass from the integer "type" field and then recurses over the "childs" array,
 * so each level is dispatched on its own type. copy sends a node through a JSON string and back
 * through parseObject, while copyEx binds the serialised form straight to a given class without
 * that dispatch. All methods are static and keep no state.
 */
package kd.epm.far.business.fidm.word.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Type;

import kd.bos.util.StringUtils;
import kd.epm.far.business.fidm.word.base.WordConstants;
import kd.epm.far.business.fidm.word.dto.WordImageNode;
import kd.epm.far.business.fidm.word.dto.WordModuleNode;
import kd.epm.far.business.fidm.word.dto.WordNode;
import kd.epm.far.business.fidm.word.dto.WordPageBreakNode;
import kd.epm.far.business.fidm.word.dto.WordParagraphNode;
import kd.epm.far.business.fidm.word.dto.WordRootNode;
import kd.epm.far.business.fidm.word.dto.WordTableCellNode;
import kd.epm.far.business.fidm.word.dto.WordTableNode;
import kd.epm.far.business.fidm.word.dto.WordTableRowNode;
import kd.epm.far.business.fidm.word.dto.WordTextNode;
import kd.epm.far.business.fidm.word.dto.WordTocNode;

/**
 * Word抽象模式帮助类
 */
public class WordNodeJsonHelper {

    /**
     * 字符串反序列化为对象
     *
     * @param text 字符串
     * @return 对象
     */
    public static <T> T parseObject(String text) {
        // A null or empty string yields null rather than a parse error.
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        JSONObject jsonObject = JSONObject.parseObject(text);
        WordNode wordNode = convertToEntity(jsonObject);
        if (wordNode == null) {
            return null;
        }
        // Unchecked cast: the caller's T must match the concrete subclass chosen from "type", or
        // the ClassCastException surfaces at the caller's assignment.
        T valEx = (T) wordNode;
        return valEx;
    }

    /**
     * 克隆
     *
     * @param source 源对象
     * @param <T>    对象类型
     * @return 新对象
     */
    public static <T> T copy(WordNode source) {
        // Deep copy through JSON text, so the copy holds no references into the source and its
        // subclasses are restored through the "type" field.
        return parseObject(JSON.toJSONString(source));
    }

    /**
     * 克隆Ex
     *
     * @param source 源对象
     * @param tClass 类型
     * @param <T>    目标类型
     * @return 新对象
     */
    public static <T> T copyEx(Object source, Class<T> tClass) {
        if (source == null) {
            return null;
        }
        // Binds directly to tClass, so nested fields take their declared types and no "type"
        // dispatch happens.
        return JSONObject.parseObject(JSON.toJSONString(source), tClass);
    }


    /**
     * 把JSONObject转换为抽象模型
     *
     * @param jsonObject JSONObject
     * @return 抽象对象
     */
    public static WordNode convertToEntity(JSONObject jsonObject) {
        WordNode wordNode = null;
        if (jsonObject == null) {
            return wordNode;
        }

        // Every node object must carry an integer "type"; a missing value cannot be unboxed into
        // the int and throws.
        int type = jsonObject.getInteger("type");
        // An unrecognised type falls back to the base WordNode class.
        Type wordNodeType = WordNode.class;

        if (WordConstants.WordNodeType.Root.getType() == type) {
            wordNodeType = WordRootNode.class;
        } else if (WordConstants.WordNodeType.Paragraph.getType() == type) {
            wordNodeType = WordParagraphNode.class;
        } else if (WordConstants.WordNodeType.Text.getType() == type) {
            wordNodeType = WordTextNode.class;
        } else if (WordConstants.WordNodeType.Image.getType() == type) {
            wordNodeType = WordImageNode.class;
        } else if (WordConstants.WordNodeType.Table.getType() == type) {
            wordNodeType = WordTableNode.class;
        } else if (WordConstants.WordNodeType.TableRow.getType() == type) {
            wordNodeType = WordTableRowNode.class;
        } else if (WordConstants.WordNodeType.TableCell.getType() == type) {
            wordNodeType = WordTableCellNode.class;
        } else if (WordConstants.WordNodeType.PageBreak.getType() == type) {
            wordNodeType = WordPageBreakNode.class;
        } else if (WordConstants.WordNodeType.Module.getType() == type) {
            wordNodeType = WordModuleNode.class;
        } else if (WordConstants.WordNodeType.Toc.getType() == type) {
            wordNodeType = WordTocNode.class;
        }

        // The bind also fills the childs list, but without per-child type dispatch.
        wordNode = jsonObject.toJavaObject(wordNodeType);
        // Those children are discarded and rebuilt below from the raw array, so each child gets
        // the subclass named by its own "type".
        wordNode.getChilds().clear();

        JSONArray array = jsonObject.getJSONArray("childs");
        if (array != null) {
            for (Object childObject : array) {
                // Each array element must be a JSON object; null elements are skipped.
                JSONObject child = (JSONObject) childObject;
                if (child == null) {
                    continue;
                }
                WordNode childNode = convertToEntity(child);
                if (childNode != null) {
                    wordNode.getChilds().add(childNode);
                }
            }
        }

        return wordNode;
    }

}
