/*
 * Loads the property JSON of a stored analysis component and maps it to one of four converter
 * classes: pie, line, table or point. getModule reads the "properties" column of the
 * fidm_modulerepository row with the given id and returns the first object of the stored JSON
 * array. getClassByModule picks a converter from that object's "type" string, while
 * getClassByMiddle picks one from the runtime class of an already-built middle entity. Failures
 * are raised as KDBizException, but empty properties return null, and no state is kept between
 * calls.
 */
package kd.epm.far.business.far.module.middle.base;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.module.middle.base.IMiddleModuleEntity;
import kd.epm.far.business.common.module.middle.base.IMiddleModuleService;
import kd.epm.far.business.common.module.middle.dto.LineShareModule;
import kd.epm.far.business.common.module.middle.dto.PieShareModule;
import kd.epm.far.business.common.module.middle.dto.PointShareModule;
import kd.epm.far.business.common.module.middle.dto.TableShareModule;
import kd.epm.far.business.far.enums.ModuleEnum;
import kd.epm.far.business.far.module.middle.LineModuleConvert;
import kd.epm.far.business.far.module.middle.PieModuleConvert;
import kd.epm.far.business.far.module.middle.PointModuleConvert;
import kd.epm.far.business.far.module.middle.TableModuleConvert;

public class AnalysisModuleMiddleService implements IMiddleModuleService<JSONObject> {
    /*
      获取组件的属性数据
     */
    @Override
    public JSONObject getModule(Long dmModelId, Long moduleId) {
        // 取第一个
        DynamicObject moduleDy = QueryServiceHelper.queryOne("fidm_modulerepository", "properties", new QFilter("id", "=", moduleId).toArray());
        if( moduleDy == null){
            throw new KDBizException(ResManager.loadKDString("组件不存在","DisclosureServiceHelper_1", "epm-far-business", new Object[0]));
        }
        // A missing row is an error, while a row whose properties are blank returns null, so
        // callers must handle a null result as well as the exception.
        String properties = moduleDy.getString("properties");
        if(StringUtils.isEmpty(properties)){
            return null;
        }
        // The column holds a JSON array and only element 0 is used, so for "[{a},{b}]" the second
        // object is ignored, and "[]" returns null just like an empty string.
        JSONArray array = JSONArray.parseArray(properties);
        if( array == null || array.size() == 0){
            return null;
        }
        return array.getJSONObject(0);
    }

    /*
       根据组件中的类型去获取相应的中间转换实体
     */
    @Override
    public Class getClassByModule(JSONObject data) {

        if( data == null){
            throw new KDBizException(ResManager.loadKDString("输入组件数据为空，无法转换。","ModuleMiddleHelper_7", "epm-far-business", new Object[0]));
        }
        String number = data.getString("type");

        // Type numbers unknown to ModuleEnum fail here with the raw number in the message. A
        // number that is known but not listed in the branches below reaches the final else and
        // fails with the enum's display name instead.
        if(!ModuleEnum.containNumber(number)){
            throw new KDBizException(String.format(ResManager.loadKDString("组件类型[%s]不存在，可能版本较低导致。","ModuleMiddleHelper_8", "epm-far-business", new Object[0]),number));
        }
        ModuleEnum  moduleEnum = ModuleEnum.getModuleByNumber(number);
        Class convertClass = null;
        // Each branch compares with equalsIgnoreCase against the enum numbers. Every line and bar
        // variant, including the stacked and area forms, shares LineModuleConvert.
        if(ModuleEnum.Analysis_PIE_CHART_PIE.getNumber().equalsIgnoreCase(number)
                || ModuleEnum.Analysis_PIE_CHART_DOUGHNUT.getNumber().equalsIgnoreCase(number)
                || ModuleEnum.Analysis_PIE_CHART_PIE_ROSE.getNumber().equalsIgnoreCase(number)){
            convertClass = PieModuleConvert.class;

        }else if(ModuleEnum.Analysis_LINE_CHART_POLYLINE.getNumber().equalsIgnoreCase(number)
                || ModuleEnum.Analysis_BAR_CHART_BAR.getNumber().equalsIgnoreCase(number)
                || ModuleEnum.Analysis_BAR_CHART_BAR_AREATA.getNumber().equalsIgnoreCase(number)
                || ModuleEnum.Analysis_BAR_CHART_BAR_POLYLINE_STACK.getNumber().equalsIgnoreCase(number)
                || ModuleEnum.Analysis_BAR_CHART_BAR_POLYLINE_AREATA.getNumber().equalsIgnoreCase(number)
                || ModuleEnum.Analysis_BAR_CHART_AREATA_BAR_CHART.getNumber().equalsIgnoreCase(number)
                || ModuleEnum.Analysis_BAR_CHART_STACK_BAR_CHART.getNumber().equalsIgnoreCase(number)
                || ModuleEnum.Analysis_LINE_CHART_STACK_SQUARE.getNumber().equalsIgnoreCase(number)){
            convertClass = LineModuleConvert.class;
        }else if(ModuleEnum.Analysis_COMPONENT_TABLE.getNumber().equalsIgnoreCase(number)){
            convertClass = TableModuleConvert.class;
        }else if(ModuleEnum.Analysis_DATA_POINT.getNumber().equalsIgnoreCase(number)){
            convertClass = PointModuleConvert.class;
        }else{
            throw new KDBizException( String.format(ResManager.loadKDString("组件类型[%s]不支持组件转换功能。","ModuleMiddleHelper_9", "epm-far-business", new Object[0]), moduleEnum.getName()) );
        }
        return convertClass;
    }

    /*
       根据中间实体，获取相应的组件数据生成服务实体
     */
    @Override
    public Class getClassByMiddle(IMiddleModuleEntity iBaseModuleEntity) {

        if(iBaseModuleEntity == null){
            throw new KDBizException(ResManager.loadKDString("组件类型不存在，可能版本较低导致。","ModuleMiddleHelper_10", "epm-far-business", new Object[0]));
        }
        Class convertClass = null;
        // Exact class equality is used rather than instanceof, so a subclass of one of these share
        // modules matches no branch and ends in the exception below.
        if(iBaseModuleEntity.getClass().equals(PieShareModule.class)){
            convertClass = PieModuleConvert.class;
        }else if(iBaseModuleEntity.getClass().equals(LineShareModule.class)){
            convertClass = LineModuleConvert.class;
        }else if(iBaseModuleEntity.getClass().equals(TableShareModule.class)){
            convertClass = TableModuleConvert.class;
        }else if(iBaseModuleEntity.getClass().equals(PointShareModule.class)){
            convertClass = PointModuleConvert.class;
        }
        // convertClass is still null only when none of the four classes matched, and the message
        // then names the entity's full class name.
        if( convertClass == null){
            throw new KDBizException( String.format(ResManager.loadKDString("绩效应用不支持中间实体[%s]转换。","ModuleMiddleHelper_14", "epm-far-business", new Object[0]),iBaseModuleEntity.getClass().getName()) ) ;

        }
        return convertClass;
    }
}
