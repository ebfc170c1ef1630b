/*
 * Static helpers that write middle-layer node data into the fastjson objects of an analysis
 * component. They parse a default property string, copy identity fields from an InfoNode, and
 * build a sort object from a SortNode. The only shared state is the logger.
 */
package kd.epm.far.business.far.module.middle.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.far.business.common.module.middle.node.format.base.InfoNode;
import kd.epm.far.business.common.module.middle.node.layout.SortNode;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

public class AnalysisMiddleJsonHelper {

    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true,AnalysisMiddleJsonHelper.class);

    public static JSONObject getDefaultJsonObejct( String defaultStr ) {
        try {
            return JSON.parseObject(defaultStr);
        } catch (Exception ex) {
            String msg = ResManager.loadKDString("获取组件默认属性异常。", "DisclosureMiddleJsonHelper_0", "epm-far-business", new Object[0]);
            logger.error(msg,ex);
            throw new KDBizException( msg  );
        }
    }

         /*
          创建 id／名字／number/level/index
         */
    public static void createInfo(JSONObject module, InfoNode infoNode) {

        // The id is stored as its string form, while level and index keep their own types; any
        // existing keys with these names are overwritten.
        module.put("id", infoNode.id.toString());
        module.put("number", infoNode.number);
        module.put("name", infoNode.name);
        module.put("level", infoNode.level);
        module.put("index", infoNode.index);

    }

    public static JSONObject  createSort(SortNode sortNode) {
        // A missing node or a node without a type returns null, so callers can leave the sort out;
        // customValue may itself be null.
        if( sortNode == null || sortNode.type == null){
            return null;
        }
        JSONObject sort = new JSONObject();
        // 排序类型
        sort.put("type", sortNode.type.getName());
        // 固定值
        sort.put("customValue", sortNode.customValue);
        return sort;
    }
}
