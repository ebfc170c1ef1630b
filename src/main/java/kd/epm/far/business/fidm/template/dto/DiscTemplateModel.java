/*
 * Map-backed model of a fidm_template record. genTemplateModelById loads the record and copies id,
 * name, number, model id, catalog and sequence. It then fills the default and parameter dimension
 * entry lists through each entry class's loader, giving every entry a supplier of this model.
 * Status is stored as a string and read back through TplStatus.
 */
package kd.epm.far.business.fidm.template.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.far.common.common.util.ISupportGZip;
import kd.epm.far.common.common.util.ThrowableHelper;

public class DiscTemplateModel extends DynaEntityObject implements ISupportGZip {
    private static final long serialVersionUID = 1L;

    public DiscTemplateModel() {
        // Both lists exist from construction, so the entry getters and add methods never see null;
        // genDynamicObject turns a list into an entry collection when a property of the same name
        // exists.
        put("defmembentry", new ArrayList<>());
        put("parammembentry", new ArrayList<>());
        setDataEntityNumber("fidm_template");
    }

    public static DiscTemplateModel genTemplateModelById(Long templateId) {
        // Reads through BusinessDataServiceHelper.loadSingle rather than the cache; failures while
        // copying fields come back as KDBizException.
        DynamicObject dyna = BusinessDataServiceHelper.loadSingle(templateId, "fidm_template");
        DiscTemplateModel templateModel = new DiscTemplateModel();
        templateModel.loadDynaObj2Model(dyna);
        return templateModel;
    }

    public String getDescription() {
        return (String)this.get("description");
    }

    public void setDescription(String description) {
        this.put("description", description);
    }

    public void addDefaultDimensionEntries(DefaultDimensionEntry entry) {
        getDefaultDimensionEntries().add(entry);
    }

    public List<DefaultDimensionEntry> getDefaultDimensionEntries() {
        return (List)this.get("defmembentry");
    }

    public void addParamDimensionEntries(ParamDimensionEntry entry) {
        getParamDimensionEntries().add(entry);
    }

    public List<ParamDimensionEntry> getParamDimensionEntries() {
        return (List)this.get("parammembentry");
    }

    public long getModelId() {
        // A missing model key reads as 0 instead of failing on unboxing.
        return this.get("model") == null ? 0L : (Long)this.get("model");
    }

    public void setModelId(long modelId) {
        this.put("model", modelId);
    }

    public Integer getOutputType(){
        // Returns null when no output type was set.
        return get("outputtype");
    }

    public void setOutputType(int outputtype){
        put("outputtype", outputtype);
    }

    public Integer getSequence() {
        return (Integer)this.get("sequence");
    }

    public void setSequence(int sequence) {
        this.put("sequence", sequence);
    }

    public Date getCreateTime() {
        return (Date)this.get("createTime");
    }

    public void setCreateTime(Date createTime) {
        this.put("createTime", createTime);
    }

    public Date getModifyTime() {
        return (Date)this.get("modifytime");
    }

    public void setModifyTime(Date modifyTime) {
        this.put("modifytime", modifyTime);
    }

    public long getCreatorId() {
        // Unlike getModelId, the creator and modifier getters unbox directly and throw
        // NullPointerException when the value is absent.
        return (Long)this.get("creator");
    }

    public void setCreatorId(long creatorId) {
        this.put("creator", creatorId);
    }

    public long getModifierId() {
        return (Long)this.get("modifier");
    }

    public void setModifierId(long modifierId) {
        this.put("modifier", modifierId);
    }

    public TemplateCatalog getTemplateCatalog(){
        return get("templatecatalog");
    }

    public void setTemplateCatalog(TemplateCatalog catalog){
        put("templatecatalog", catalog);
    }

    public TplStatus getStatus(){
        // Any stored value other than "1", including null, maps to DISABLE.
        return TplStatus.getStatus(get("status"));
    }

    public void setStatus(String statuValue){
        put("status", statuValue);
    }

    private void loadDynaObj2Model(DynamicObject dyna) {
        // Any Throwable raised while copying, including one from an entry loader, is rethrown as
        // KDBizException carrying the template number and the stack text.
        try{
            // 属性是否存在判断
            Predicate<String> pexist = prop -> dyna.getDataEntityType().getProperties().containsKey(prop) && dyna.get(prop) != null;
            // 加载单值
            this.setId(dyna.getLong("id"));
            this.setName(dyna.getString("name"));
            this.setNumber(dyna.getString("number"));
            // The predicate needs the property declared and its value non-null, so a missing model
            // gives 0 and a missing catalog gives null without the supplier dereferencing it.
            this.setModelId(defaultIfNotExist(pexist, "model", 0L, () -> dyna.getDynamicObject("model").getLong("id")));
            this.setTemplateCatalog(defaultIfNotExist(pexist, "templatecatalog", null, () -> {
                TemplateCatalog catalog = new TemplateCatalog();
                DynamicObject v = dyna.getDynamicObject("templatecatalog");
                catalog.setId(v.getLong("id"));
                catalog.setName(v.getString("name"));
                return catalog;
            }));
            // sequence is read without that existence check.
            this.setSequence(dyna.getInt("sequence"));
            // 加载分录
            DynamicObjectCollection entries = dyna.getDynamicObjectCollection("defmembentry");
            // Loaded entries are appended to the lists created in the constructor, and each one
            // points back at this model through the supplier.
            this.getDefaultDimensionEntries().addAll(new DefaultDimensionEntry(this).loadDynaObject(entries, () -> this));
            entries = dyna.getDynamicObjectCollection("parammembentry");
            this.getParamDimensionEntries().addAll(new ParamDimensionEntry(this).loadDynaObject(entries, () -> this));
        }catch(Throwable t){
            throw new KDBizException(String.format("load [%s] template to model error!\n %s",
                    dyna.getString("number"),
                    ThrowableHelper.toString(t)));
        }
    }

    @Override
    public boolean isIncludeField(Object key) {
        // Adds catalog, output type and description to what toString prints.
        return super.isIncludeField(key) ||
                "templatecatalog".equals(key) ||
                "outputtype".equals(key) ||
                "description".equals(key);
    }

    /**
     * The supplier runs only when the predicate passes, so lookups on absent properties are never
     * evaluated.
     */
    private <R> R defaultIfNotExist(Predicate<String> p, String prop, R defaultValue, Supplier<R> supplier) {
        if (!p.test(prop)) {
            return defaultValue;
        }
        return supplier.get();
    }

    public enum TplStatus {
        ENABLE("1"),DISABLE("0");
        private final String statuValue;

        private TplStatus(String statuValue){
            this.statuValue = statuValue;
        }
        public static TplStatus getStatus(String statuValue){
            if("1".equals(statuValue)){
                return ENABLE;
            }
            return DISABLE;
        }

        public String getStatuValue(){
            return this.statuValue;
        }
    }
}
