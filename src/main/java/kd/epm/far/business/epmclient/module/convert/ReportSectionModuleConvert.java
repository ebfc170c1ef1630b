/*
 * Converts a report section module to and from BCMSectionShareModule, mapping dimension members
 * between the two sides. The middle form keys members by dimension number and stores member
 * numbers, while the module keeps member ids. Both directions load the model's dimension list
 * through a ModelStrategyEx built from input.getDmModelId() and resolve each entry one at a time.
 * toMiddle also reads the fidm_modulerepository record of the gallery module to fill in the
 * template id. Both directions copy the money unit and decimal settings through the style node.
 */
package kd.epm.far.business.epmclient.module.convert;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.model.DimensionUtils;
import kd.epm.far.business.common.model.ModelStrategyEx;
import kd.epm.far.business.common.model.dto.DimMemberInfo;
import kd.epm.far.business.common.model.dto.DimensionInfo;
import kd.epm.far.business.common.module.middle.base.IMiddleModuleConvert;
import kd.epm.far.business.common.module.middle.base.MiddleModuleInput;
import kd.epm.far.business.common.module.middle.dto.BCMSectionShareModule;
import kd.epm.far.business.epmclient.module.dto.BaseModule;
import kd.epm.far.business.epmclient.module.dto.ReportSectionModule;
import kd.epm.far.business.epmclient.module.dto.property.ReportSectionProperty;
import kd.epm.far.business.fidm.base.DisclosureJsonHelper;
import kd.epm.far.common.common.util.LongUtil;

public class ReportSectionModuleConvert implements IMiddleModuleConvert<BCMSectionShareModule, ReportSectionModule> {
    @Override
    public List<String> getTips() {
        return new ArrayList<>(0);
    }

    @Override
    public ReportSectionModule toModule(MiddleModuleInput input, BCMSectionShareModule source) {
        BaseModule baseModule = CommonConvertHelper.getBaseModule(ModuleEnum.REPORT_SECTION, source.info, input);
        ReportSectionModule module = new ReportSectionModule(baseModule);

        ReportSectionProperty property = new ReportSectionProperty();
        if (source.layout != null) {
            property.setReportName(source.layout.bcmTemplateName);
            property.setReportRange(source.layout.area);

            ModelStrategyEx modelStrategyEx = new ModelStrategyEx(input.getDmModelId());
            List<DimensionInfo> allDimensions = modelStrategyEx.getDim().getDimList(false);
            // Every dimension number in the source map is kept, and a member that cannot be
            // matched is stored with id 0. For example, an entry whose dimension number is not
            // among the model's dimensions maps to 0 rather than being dropped.
            Map<String, Long> dimMembers = new HashMap<>(source.layout.dimMemberMap.size());
            source.layout.dimMemberMap.forEach((k, v) -> {
                long memberId = 0;
                DimensionInfo dimensionInfo = DimensionUtils.getDimByNumber(allDimensions, k);
                if (dimensionInfo != null) {
                    // The lookup uses the dimension's own number together with the member number
                    // taken from the source map.
                    DimMemberInfo memberInfo = modelStrategyEx.getDimMember().findMemberByNumber(dimensionInfo.getNumber(), v, false);
                    if (memberInfo != null) {
                        memberId = memberInfo.getId();
                    }
                }
                dimMembers.put(k, memberId);
            });
            // 目标维度可能缺失
            property.setDimMembers(dimMembers);
        }

        // Format values are copied only when both the format node and its style node exist;
        // otherwise the money unit and decimal settings keep the property defaults.
        if (source.format != null && source.format.styleNode != null) {
            property.setMoneyUnit(CommonConvertHelper.getMoneyUnit(source.format.styleNode.unit));
            property.setDecimalEnable(source.format.styleNode.decimalEnable);
            property.setDecimalCount(source.format.styleNode.decimalPlaces);
        }
        module.setProperty(property);
        return module;
    }

    @Override
    public BCMSectionShareModule toMiddle(MiddleModuleInput input, ReportSectionModule source) {
        BCMSectionShareModule middle = new BCMSectionShareModule();
        middle.info = CommonConvertHelper.getModuleInfoNode(source, input);

        middle.layout = new BCMSectionShareModule.LayoutNode();
        middle.layout.bcmTemplateName = source.getProperty().getReportName();
        // The report template is the component of the gallery report section this module was copied from.
        long galleryModuleId = source.getCopyFrom() > 0 ? source.getCopyFrom() : input.getModuleId();
        // Only the properties field is loaded. If no record matches the id, bcmTemplateId is never
        // assigned on the new layout node.
        DynamicObject galleryModule = QueryServiceHelper.queryOne("fidm_modulerepository", "properties", new QFilter("id", "=", galleryModuleId).toArray());
        if (galleryModule != null) {
            JSONObject galleryProperties = JSON.parseObject(galleryModule.getString("properties"));
            // The id is read from the specialMap.componentId path of the stored properties JSON,
            // with a default when that path is missing, and is converted to a long by LongUtil.
            middle.layout.bcmTemplateId = LongUtil.toLong(DisclosureJsonHelper.getValue(galleryProperties, "specialMap", "componentId", ""));
        }
        middle.layout.area = source.getProperty().getReportRange();

        // Reverses the toModule mapping: each dimension number is kept, and a member id that
        // cannot be resolved yields an empty member number rather than a missing key.
        middle.layout.dimMemberMap = new HashMap<>(source.getProperty().getDimMembers().size());
        ModelStrategyEx modelStrategyEx = new ModelStrategyEx(input.getDmModelId());
        List<DimensionInfo> allDimensions = modelStrategyEx.getDim().getDimList(false);
        source.getProperty().getDimMembers().forEach((k, v) -> {
            String memberNumber = StringUtils.getEmpty();
            DimensionInfo dimensionInfo = DimensionUtils.getDimByNumber(allDimensions, k);
            if (dimensionInfo != null) {
                // This lookup uses the dimension's entity name and the stored member id, whereas
                // toModule searches by dimension number and member number.
                DimMemberInfo memberInfo = modelStrategyEx.getDimMember().findMemberById(dimensionInfo.getEntityName(), v, false);
                if (memberInfo != null) {
                    memberNumber = memberInfo.getNumber();
                }
            }
            middle.layout.dimMemberMap.put(k, memberNumber);
        });

        // The format and style nodes are created on every call, so unit and decimal settings
        // always appear in the middle form.
        middle.format = new BCMSectionShareModule.FormatNode();
        middle.format.styleNode =new BCMSectionShareModule.StyleNode();
        middle.format.styleNode.unit = CommonConvertHelper.getMoneyUnit(source.getProperty().getMoneyUnit());
        middle.format.styleNode.decimalEnable = source.getProperty().isDecimalEnable();
        middle.format.styleNode.decimalPlaces = source.getProperty().getDecimalCount();
        return middle;
    }

}
