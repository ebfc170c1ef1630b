/*
 * Maps stored report modules to typed module objects and to the converter classes that go with
 * them. getModule loads a repository record for a model and module id, reads its type column and
 * parses its properties JSON into the matching module DTO. getClassByModule picks a converter
 * class from a module's type, using the same groups of types as getModule, so a loaded module and
 * its converter stay paired. getClassByMiddle picks a converter from the concrete class of a
 * shared middle-layer entity instead of from a type code.
 */
package kd.epm.far.business.epmclient.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.ModuleEnum;
import kd.epm.far.business.common.module.middle.base.IMiddleModuleEntity;
import kd.epm.far.business.common.module.middle.base.IMiddleModuleService;
import kd.epm.far.business.common.module.middle.dto.BCMSectionShareModule;
import kd.epm.far.business.common.module.middle.dto.CommonShareModule;
import kd.epm.far.business.common.module.middle.dto.EBSectionShareModule;
import kd.epm.far.business.common.module.middle.dto.LineShareModule;
import kd.epm.far.business.common.module.middle.dto.PieShareModule;
import kd.epm.far.business.common.module.middle.dto.PointShareModule;
import kd.epm.far.business.common.module.middle.dto.ReportInfoShareModule;
import kd.epm.far.business.common.module.middle.dto.TableShareModule;
import kd.epm.far.business.epmclient.module.convert.ComboChartModuleConvert;
import kd.epm.far.business.epmclient.module.convert.DataPointModuleConvert;
import kd.epm.far.business.epmclient.module.convert.ReportInfoModuleConvert;
import kd.epm.far.business.epmclient.module.convert.ReportSectionModuleConvert;
import kd.epm.far.business.epmclient.module.convert.TableModuleConvert;
import kd.epm.far.business.epmclient.module.convert.TocModuleConvert;
import kd.epm.far.business.epmclient.module.convert.XYAxisChartModuleConvert;
import kd.epm.far.business.epmclient.module.convert.YAxisChartModuleConvert;
import kd.epm.far.business.epmclient.module.dto.BaseModule;
import kd.epm.far.business.epmclient.module.dto.ComboChartModule;
import kd.epm.far.business.epmclient.module.dto.DataPointModule;
import kd.epm.far.business.epmclient.module.dto.ReportInfoModule;
import kd.epm.far.business.epmclient.module.dto.ReportSectionModule;
import kd.epm.far.business.epmclient.module.dto.TableModule;
import kd.epm.far.business.epmclient.module.dto.TocModule;
import kd.epm.far.business.epmclient.module.dto.XYAxisChartModule;
import kd.epm.far.business.epmclient.module.dto.YAxisChartModule;

public class EpmModuleMiddleService implements IMiddleModuleService<BaseModule> {

    @Override
    public BaseModule getModule(Long dmModelId, Long moduleId) {
        // The capacity of 2 matches the two filters added below, which must both match: the module
        // must belong to the given model and have the given id.
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model", "=", dmModelId));
        qFilters.add(new QFilter("id", "=", moduleId));
        // Loads a single record through the cache, so repeated lookups of the same module need not
        // read the database again; when no record matches, the method returns null.
        DynamicObject module = BusinessDataServiceHelper.loadSingleFromCache("fidm_modulerepository", qFilters.toArray(new QFilter[0]));
        if(module == null){
            return null;
        }
        // The properties column holds the module's settings as JSON, and the type column decides
        // which DTO class that JSON is bound to.
        JSONObject propertiesJson = JSON.parseObject(module.getString("properties"));
        ModuleEnum moduleType = ModuleEnum.getModuleByType(module.getString("type"));
        // Types that share a DTO fall through to one return: pie and doughnut become a
        // YAxisChartModule, the six line, area, bar and column types become an XYAxisChartModule,
        // and the two line-plus-column types become a ComboChartModule. Any type with no case here
        // yields null.
        switch (moduleType){
            case TOC:
                return propertiesJson.toJavaObject(TocModule.class);
            case VAR:
                return propertiesJson.toJavaObject(DataPointModule.class);
            case REPORT_INFO:
                return propertiesJson.toJavaObject(ReportInfoModule.class);
            case TABLE:
                return propertiesJson.toJavaObject(TableModule.class);
            case REPORT_SECTION:
                return propertiesJson.toJavaObject(ReportSectionModule.class);
            case PIE:
            case DOUGHNUT:
                return propertiesJson.toJavaObject(YAxisChartModule.class);
            case LINE:
            case AREA:
            case STACKED_COLUMNAR:
            case STACKED_BAR:
            case CLUSTERED_BAR:
            case CLUSTERED_COLUMNAR:
                return propertiesJson.toJavaObject(XYAxisChartModule.class);
            case LINE_STACKED_COLUMNAR:
            case LINE_CLUSTERED_COLUMNAR:
                return propertiesJson.toJavaObject(ComboChartModule.class);
            default:
                return null;
        }
    }

    @Override
    public Class getClassByModule(BaseModule module) {
        // The module's type is turned into a string because the enum lookup works on the type code
        // as text, as in getModule.
        ModuleEnum moduleType = ModuleEnum.getModuleByType(StringUtils.getStringValue(module.getType()));
        // These groups mirror the DTO groups in getModule, so for example a DOUGHNUT module,
        // parsed there as a YAxisChartModule, is paired here with YAxisChartModuleConvert. When
        // adding a type, update both switches together.
        switch (moduleType){
            case TOC:
                return TocModuleConvert.class;
            case VAR:
                return DataPointModuleConvert.class;
            case REPORT_INFO:
                return ReportInfoModuleConvert.class;
            case TABLE:
                return TableModuleConvert.class;
            case REPORT_SECTION:
                return ReportSectionModuleConvert.class;
            case PIE:
            case DOUGHNUT:
                return YAxisChartModuleConvert.class;
            case LINE:
            case AREA:
                return XYAxisChartModuleConvert.class;
            case STACKED_COLUMNAR:
            case STACKED_BAR:
            case CLUSTERED_BAR:
            case CLUSTERED_COLUMNAR:
                return XYAxisChartModuleConvert.class;
            case LINE_STACKED_COLUMNAR:
            case LINE_CLUSTERED_COLUMNAR:
                return ComboChartModuleConvert.class;
            default:
                return null;
        }
    }

    @Override
    public Class getClassByMiddle(IMiddleModuleEntity middle) {
        // The comparisons use exact class equality, so an instance of a subclass of one of these
        // share modules matches no branch.
        if(middle.getClass().equals(CommonShareModule.class)){
            return TocModuleConvert.class;
        }else if(middle.getClass().equals(PointShareModule.class)){
            return DataPointModuleConvert.class;
        }else if(middle.getClass().equals(ReportInfoShareModule.class)){
            return ReportInfoModuleConvert.class;
        }else if(middle.getClass().equals(TableShareModule.class)){
            return TableModuleConvert.class;
        }else if(middle.getClass().equals(BCMSectionShareModule.class)){
            return ReportSectionModuleConvert.class;
        }else if(middle.getClass().equals(PieShareModule.class)){
            return YAxisChartModuleConvert.class;
        }else if(middle.getClass().equals(LineShareModule.class)){
            // A line share module can need either converter, so its type field decides:
            // POLYLINE_STACK and POLYLINE_AREA go to the combo chart converter, and every other
            // value goes to the XY axis converter.
            LineShareModule xyAxisChart = (LineShareModule) middle;
            if(xyAxisChart.type == LineShareModule.TypeEnum.POLYLINE_STACK
                    || xyAxisChart.type == LineShareModule.TypeEnum.POLYLINE_AREA){
                return ComboChartModuleConvert.class;
            }
            return XYAxisChartModuleConvert.class;
        }else if(middle.getClass().equals(EBSectionShareModule.class)){
        }
        // Any class not matched above reaches this null, and so does EBSectionShareModule, whose
        // branch is empty.
        return null;
    }
}
