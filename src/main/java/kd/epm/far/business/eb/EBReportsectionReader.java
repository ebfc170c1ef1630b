/*
 * Reads budget report sections, business models, report templates and dimension views with
 * QueryServiceHelper, returning plain records with the listed fields. The template.id loaded with
 * a section is the id getRptTemplate expects. Only getRptsection can throw on a missing record.
 * The single-record readers otherwise return null, and the list readers return empty collections.
 */
package kd.epm.far.business.eb;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.far.common.common.util.LongUtil;

public class EBReportsectionReader {
    // 报表切片查询
    public static DynamicObject getRptsection(Long ebRptSectionId, boolean isShowKDBizException) {
        DynamicObject ebRptSection = QueryServiceHelper.queryOne("eb_rptsection", "id,name,number,template.id",
                new QFilter("id", "=", ebRptSectionId).toArray());
        // When isShowKDBizException is false, a missing section comes back as null, so the caller
        // must check for it.
        if(ebRptSection == null && isShowKDBizException){
            String msg = ResManager.loadKDString("预算报表切片不存在，请重新操作报表切片保存。","EBReportSectionHelper_0",
                    "epm-far-business",new Object[0]);
            throw new KDBizException(msg);
        }
        return ebRptSection;
    }

    /**
     * 获取预算报表切片列表
     * @param bizModels 业务体系
     */
    public static DynamicObjectCollection getRptsections(Long modelId, List<Long> bizModels) {
        // Matches sections whose model equals modelId and whose business model is any id in
        // bizModels.
        DynamicObjectCollection ebRptSections = QueryServiceHelper.query("eb_rptsection", "id,name,number,template.id",
                new QFilter("model.id", "=", modelId).and(new QFilter("bizmodel.id", "in", bizModels)).toArray());
        return ebRptSections;
    }


    // 业务体系查询
    public static DynamicObjectCollection getBusinessmodel(Long modelId) {
        // Lists every business model of the model with id, number and name. Its ids can feed the
        // bizModels argument of getRptsections.
        DynamicObjectCollection businessModels = QueryServiceHelper.query("eb_businessmodel", "id,number,name",
                new QFilter("model.id", "=", modelId).toArray());
        return businessModels;
    }

    // 报表模板查询
    public static DynamicObject getRptTemplate(Long templateId) {
        DynamicObject ebRptTemplate = QueryServiceHelper.queryOne("eb_templateentity", "id,name,number,dataset.number",
                new QFilter("id", "=", LongUtil.toLong(templateId)).toArray());
        return ebRptTemplate;
    }

    /**
     * 获取默认视图定义
     *
     * @param modelId 模型id
     * @param dimNumber 维度编码维度
     * @return 默认视图定义
     */
    public static DynamicObjectCollection getDefaultViewByDim(Long modelId, String dimNumber) {
        // Returns every eb_dimensionview row whose model id and dimension number both match.
        DynamicObjectCollection ebRptSections = QueryServiceHelper.query("eb_dimensionview", "id,name,number",
                new QFilter("model.id", "=", modelId).and(new QFilter("dimension.number", "=", dimNumber)).toArray());
        return ebRptSections;
    }

}
