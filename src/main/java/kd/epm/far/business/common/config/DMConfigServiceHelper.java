/*
 * Reads, lists and saves settings stored in the fidm_configsetting entity, each defined by a
 * ConfigsettingEnum entry that supplies name, description, default value and parameter type.
 * getItemByNumber and getList build LinkedHashMap rows that start from enum defaults and are
 * overwritten by the stored record when one exists, so callers see every key even for settings
 * never saved. save inserts or updates the record keyed by model and number, then writes an
 * operation log. openEidtView opens a modal editor whose close callback is tagged
 * "fidm_configsetting", and repair rewrites the global document-open setting when it holds the WPS
 * or WEBOFFICE type.
 */
package kd.epm.far.business.common.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.far.business.common.enums.ConfigsettingEnum;
import kd.epm.far.business.common.enums.OpenWordEnum;
import kd.epm.far.business.fidm.base.DisclosureLogHelper;
import kd.epm.far.business.fidm.gpt.DisclosureGPTConstants;
import kd.epm.far.common.common.log.oplog.OperationName;
import kd.epm.far.common.common.log.oplog.OperationResult;
import kd.epm.far.common.common.util.GlobalIdUtil;

public class DMConfigServiceHelper {

    /**
     * Shorthand for model id 0; getItemByNumber still adjusts the id by the setting's parameter
     * type.
     */
    public static String getValueByNumber(String number){
        Map<String, Object> item = getItemByNumber(0L, number);
        return item.get("config").toString();
    }

    public static String getValueByNumber(Long modelId,String number){
        Map<String, Object> item = getItemByNumber(modelId, number);
        return item.get("config").toString();
    }

    /**
     * Returns the free-text part of the setting, which is an empty string when no record is
     * stored.
     */
    public static String getTextByNumber(Long modelId,String number){
        Map<String, Object> item = getItemByNumber(modelId, number);
        return item.get("configtext").toString();
    }

    /**
     * Validates the number against ConfigsettingEnum, normalises modelId by parameter type, then
     * queries one fidm_configsetting row for that model and number and merges it over the enum
     * defaults.
     */
    public static Map<String, Object> getItemByNumber(Long modelId, String number) {

        Map<String, Object> setting = null;
        if(StringUtils.isEmpty(number)){
            throw new KDBizException(ResManager.loadKDString("参数编码不能为空。","DMConfigServiceHelper_4","epm-far-business"));
        }
        ConfigsettingEnum enumData = ConfigsettingEnum.getByNumber(number);
        if(enumData ==null){
            throw new KDBizException(ResManager.loadKDString("参数编码不存在。","DMConfigServiceHelper_5","epm-far-business"));
        }

        // Type "0" settings are global, so any passed model id is replaced by 0; type "1" settings
        // belong to a model and need a positive id, so null, 0 or -5 throws. Other types keep the
        // id as given.
        if(enumData.getParamType().equals("0")){
            modelId = 0L;
        }else if(enumData.getParamType().equals("1")){
            if(modelId==null || modelId<=0){
                throw new KDBizException(ResManager.loadKDString("体系不能为空。","DMConfigServiceHelper_6","epm-far-business"));
            }
        }

        String selectFields = "id,number,name,description,creator.name,createtime,modifier.name,modifytime,isenable,config,model.id,configtext";
        QFilter modelQt = new QFilter("model","=", modelId);
        QFilter numberQt = new QFilter("number","=", number);
        DynamicObject dy = QueryServiceHelper.queryOne("fidm_configsetting", selectFields, new QFilter[]{modelQt, numberQt});

        // Defaults describe an unsaved setting: id 0, the enum default value, the current user as
        // creator and modifier, and the current time; creatorname holds the setting name here
        // rather than a user.
        setting = new LinkedHashMap<>(2);
        setting.put("id", 0L);
        setting.put("number", enumData.getNumber());
        setting.put("name", enumData.getName());
        setting.put("config", enumData.getDefaultVal());
        setting.put("configname", getConfigName(enumData,dy));
        setting.put("description", enumData.getDesc());
        setting.put("modelid", modelId);
        setting.put("creatorname", enumData.getName());
        setting.put("createtime", TimeServiceHelper.now());
        setting.put("creator", RequestContext.get().getUserName());
        setting.put("modifier", RequestContext.get().getUserName());
        setting.put("modifytime", TimeServiceHelper.now());
        setting.put("isenable", "1");
        setting.put("configtext", "");

        // A stored row overrides id, value, text, enable flag and audit fields, while name,
        // description and configname still come from the enum and getConfigName.
        if(dy!=null){
            setting.put("id", dy.getLong("id"));
            setting.put("config", dy.getString("config"));
            setting.put("configtext", dy.getString("configtext"));
            setting.put("creatorname", dy.getString("creator.name"));
            setting.put("isenable", dy.getString("isenable"));
            setting.put("creator", dy.getString("creator.name"));
            setting.put("createtime", dy.getDate("createtime"));
            setting.put("modifier", dy.getString("modifier.name"));
            setting.put("modifytime", dy.getDate("modifytime"));
        }
        return setting;
    }


    /**
     * Lists the settings of one parameter type in enum order, skipping those that
     * getNotDisplayParams hides; each row has the same shape as getItemByNumber's result.
     */
    public static List<Map<String, Object>> getList(Long modelId) {
        List<Map<String, Object>> list = new ArrayList<>(2);

        // A non-zero model id selects model-level settings (type "1"), while null or 0 selects
        // global ones (type "0"); the database query still filters by the passed modelId.
        String paramType = (modelId!=null && modelId!=0)?"1":"0";
        List<ConfigsettingEnum> enumList = ConfigsettingEnum.getList(paramType);

        String selectFields = "id,number,name,description,creator.name,createtime,modifier.name,modifytime,isenable,config,model.id,configtext";
        // All rows for the model are fetched once and matched to enum entries in memory by number.
        DynamicObjectCollection dbList =  QueryServiceHelper.query("fidm_configsetting", selectFields, new QFilter("model","=",modelId).toArray());
        DynamicObject dy = null;
        Map<String, Object> setting = null;

        List<String> notDisplays = getNotDisplayParams();

        for (ConfigsettingEnum enumData : enumList) {
            if(notDisplays.contains(enumData.getNumber())){
                continue;
            }

            // If several rows share a number, findAny may return any one of them.
            dy = dbList.stream().filter(m->m.getString("number").equals(enumData.getNumber())).findAny().orElse(null);
            setting = new LinkedHashMap<>(2);
            setting.put("id", 0L);
            setting.put("number", enumData.getNumber());
            setting.put("name", enumData.getName());
            setting.put("config", enumData.getDefaultVal());
            setting.put("configname", getConfigName(enumData,dy));
            setting.put("description", enumData.getDesc());
            setting.put("modelid", modelId);
            setting.put("creatorname", enumData.getName());
            setting.put("createtime", TimeServiceHelper.now());
            setting.put("creator", RequestContext.get().getUserName());
            setting.put("modifier", RequestContext.get().getUserName());
            setting.put("modifytime", TimeServiceHelper.now());
            setting.put("isenable", "1");
            setting.put("configtext", "");
            if(dy!=null){
                setting.put("id", dy.getLong("id"));
                setting.put("config", dy.getString("config"));
                setting.put("configtext", dy.getString("configtext"));
                setting.put("creatorname", dy.getString("creator.name"));
                setting.put("isenable", dy.getString("isenable"));
                setting.put("creator", dy.getString("creator.name"));
                setting.put("createtime", dy.getDate("createtime"));
                setting.put("modifier", dy.getString("modifier.name"));
                setting.put("modifytime", dy.getDate("modifytime"));
            }
            list.add(setting);
        }
        return list;
    }

    /**
     * FIDM02 is always hidden; FIDM03 and FIDM04 are hidden as well unless the current user passes
     * the GPT license check.
     */
    public static List<String> getNotDisplayParams(){
        List<String> notDisplays = new ArrayList<>(100);
        if(!checkGPTParamsExist()){
            notDisplays.add(ConfigsettingEnum.FIDM03.getNumber());
            notDisplays.add(ConfigsettingEnum.FIDM04.getNumber());
        }
        notDisplays.add(ConfigsettingEnum.FIDM02.getNumber());

        return notDisplays;
    }

    /**
     * True only when the product's major version, the text before the first dot, is at least 6 and
     * the current user is in the GPT license group; for example "5.9" returns false without any
     * license call.
     */
    public static boolean checkGPTParamsExist(){
        Long groupId = DisclosureGPTConstants.LicenseGPTGroupId;
        Long userId = RequestContext.get().getCurrUserId();
        String licenseVersion = LicenseServiceHelper.getProductVersion();
        // A version string whose leading part is not an integer makes parseInt throw.
        if(Integer.parseInt(licenseVersion.split("\\.")[0]) >= 6){
            LicenseCheckResult result = LicenseServiceHelper.checkUserInGroup(userId, groupId);
            if (Boolean.TRUE.equals(result.getHasLicense())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将字段值转换成文字描述
     */
    private static String getConfigName(ConfigsettingEnum enumData,DynamicObject dy) {
        // FIDM01 maps the stored or default type to its OpenWordEnum name, or returns the raw type
        // if unknown; FIDM02 and FIDM04 only report whether a record exists; all others map "0"
        // and "1" to localised no/yes, and any other value yields "-".
        String val = "-";
        if(enumData == ConfigsettingEnum.FIDM01){
            String type = dy==null?enumData.getDefaultVal():dy.getString("config");
            OpenWordEnum openWordEnum = OpenWordEnum.getByType(type);
            if(openWordEnum==null){
                return type;
            }else{
                return openWordEnum.getName();
            }
        }else if(enumData ==ConfigsettingEnum.FIDM02 || enumData ==ConfigsettingEnum.FIDM04){
             if(dy!=null){
                 return ResManager.loadKDString("已设置","DMConfigServiceHelper_0","epm-far-business");
             }else{
                 return ResManager.loadKDString("未设置","DMConfigServiceHelper_1","epm-far-business");
             }
        }else{
            String type = dy==null?enumData.getDefaultVal():dy.getString("config");
            if(type.equals("0")){
                return ResManager.loadKDString("否","DMConfigServiceHelper_2","epm-far-business");
            }else if (type.equals("1")){
                return ResManager.loadKDString("是","DMConfigServiceHelper_3","epm-far-business");
            }
        }
        return val;
    }

    /**
     * FIDM01 gets the OpenWordEnum choices minus EPMCLIENT, WPS and WEBOFFICE; every other setting
     * gets a two-item no/yes list with values "0" and "1", matching what getConfigName decodes.
     */
    public static List<ComboItem> getConfigItem(String number){
        List<ComboItem> list = new ArrayList<>(2);
        if(ConfigsettingEnum.FIDM01.getNumber().equals(number)){
            list = OpenWordEnum.getItems();
            list = list.stream().filter(m->!OpenWordEnum.EPMCLIENT.getType().equals(m.getValue()) && !OpenWordEnum.WPS.getType().equals(m.getValue()) && !OpenWordEnum.WEBOFFICE.getType().equals(m.getValue())).collect(Collectors.toList());
        }else{
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(ResManager.loadKDString("否","DMConfigServiceHelper_2","epm-far-business")));
            item.setValue("0");
            list.add(item);

            ComboItem item1 = new ComboItem();
            item1.setCaption(new LocaleString(ResManager.loadKDString("是","DMConfigServiceHelper_3","epm-far-business")));
            item1.setValue("1");
            list.add(item1);
        }
        return list;
    }

    /**
     * Returns without opening anything when number is empty; modelId must be non-null because it
     * is converted with toString.
     */
    public static void openEidtView(IFormView view, IFormPlugin plugin, Long modelId, String number){
        if (StringUtils.isEmpty(number)){
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>(2);
        params.put("modelId", modelId.toString());
        params.put("paramNumber", number);
        String formId = "fidm_configsetting";
        // FIDM02 and FIDM04 have their own edit forms, while all other settings share the generic
        // fidm_configsetting form.
        if(ConfigsettingEnum.FIDM02.getNumber().equals(number)){
            formId = "fidm_configsetting_fidm02";
        }else if(ConfigsettingEnum.FIDM04.getNumber().equals(number)){
            formId = "fidm_configsetting_fidm04";
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParams(params);
        formShowParameter.setParentPageId(view.getPageId());
        formShowParameter.setCaption(ResManager.loadKDString("参数设置","DMConfigServiceHelper_10","epm-far-business"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback action id lets the calling plugin recognise this form's close event.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "fidm_configsetting");
        formShowParameter.setCloseCallBack(closeCallBack);
        view.showForm(formShowParameter);
    }

    /**
     * Applies the same validation and model-id normalisation as getItemByNumber, so a global
     * setting is saved under model 0 whatever id is passed.
     */
    public static boolean save( Long modelId,String number,String configVal,String configtext) {

        if(StringUtils.isEmpty(number)){
            throw new KDBizException(ResManager.loadKDString("参数编码不能为空。","DMConfigServiceHelper_4","epm-far-business"));
        }
        ConfigsettingEnum enumData = ConfigsettingEnum.getByNumber(number);
        if(enumData ==null){
            throw new KDBizException(ResManager.loadKDString("参数编码不存在。","DMConfigServiceHelper_5","epm-far-business"));
        }

        if(enumData.getParamType().equals("0")){
            modelId = 0L;
        }else if(enumData.getParamType().equals("1")){
            if(modelId==null || modelId<=0){
                throw new KDBizException(ResManager.loadKDString("体系不能为空。","DMConfigServiceHelper_6","epm-far-business"));
            }
        }

        boolean isInsert = false;
        QFilter modelQt = new QFilter("model","=", modelId);
        QFilter numberQt = new QFilter("number","=", number);
        // Loading by model and number decides between insert and update; a new record gets a
        // generated id, the enum number, the enabled flag and creation audit fields.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("fidm_configsetting", new QFilter[]{modelQt, numberQt});
        if(dy==null){
            isInsert = true;
            dy = BusinessDataServiceHelper.newDynamicObject("fidm_configsetting");
            dy.set("id",GlobalIdUtil.genGlobalLongId());
            dy.set("number",enumData.getNumber());
            dy.set("isenable","1");
            dy.set("creator",RequestContext.get().getCurrUserId());
            dy.set("createtime",TimeServiceHelper.now());
        }
        // Model, name, description and modifier fields are refreshed on both insert and update.
        dy.set("model",modelId);
        dy.set("name",enumData.getName());
        dy.set("description",enumData.getDesc());
        dy.set("modifier",RequestContext.get().getCurrUserId());
        dy.set("modifytime",TimeServiceHelper.now());
        // Empty inputs leave the existing config or configtext untouched, so a caller can update
        // just one of the two; on insert they stay unset.
        if(!StringUtils.isEmpty(configVal)){
            dy.set("config",configVal);
        }
        if(!StringUtils.isEmpty(configtext)){
            dy.set("configtext",configtext);
        }

        if(isInsert) {
            SaveServiceHelper.save(new DynamicObject[]{dy});
        }else {
            SaveServiceHelper.update(new DynamicObject[]{dy});
        }
        // The log records the config value, or the text when the value is empty.
        String realVal = configVal;
        if(StringUtils.isEmpty(realVal)){
            realVal = configtext;
        }
        DisclosureLogHelper.writeConfigLog(OperationResult.SUCCESS, OperationName.OPER, number, realVal);
        // Returns true whenever it completes; failures surface as exceptions.
        return true;
    }

    /**
     * Reads the global FIDM01 value and returns it unchanged.
     */
    public static String getAndCheckOpenWordEnum(){
        String openType = getValueByNumber(0L, ConfigsettingEnum.FIDM01.getNumber());
        return openType;
    }

    /**
     * Replaces a global FIDM01 value of WPS or WEBOFFICE with WEB, since those types are left out
     * of the choices getConfigItem offers; other values are left alone, and the empty text keeps
     * configtext as stored.
     */
    public static void repair(){
        String openType = getValueByNumber(0L, ConfigsettingEnum.FIDM01.getNumber());
        if(openType.equals(OpenWordEnum.WPS.getType()) || openType.equals(OpenWordEnum.WEBOFFICE.getType())){
            save(0L,ConfigsettingEnum.FIDM01.getNumber(),OpenWordEnum.WEB.getType(),"");
        }
    }
}
