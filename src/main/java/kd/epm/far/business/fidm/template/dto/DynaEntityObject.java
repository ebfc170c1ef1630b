/*
 * Case-insensitive map base for template model objects: String keys given to put, get, containsKey
 * and remove are lower-cased with Locale.ENGLISH, so "dataEntityNumber" and "dataentitynumber"
 * name one entry. genDynamicObject converts the map into a platform DynamicObject of the entity
 * named by its data entity number. It copies plain values, writes nested objects as their ids, and
 * turns list values into entry collections built by each element's genDynamicObjectCollection.
 */
package kd.epm.far.business.fidm.template.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.far.common.common.log.BcmLogFactory;
import kd.epm.far.common.common.log.WatchLogger;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class DynaEntityObject extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
    /**
     * Transient, so it is not serialized with the map.
     */
    protected transient WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());
    public DynaEntityObject() {
    }

    public long getId() {
        // A missing or zero id is replaced by one generated for getDataEntityNumber() and stored,
        // so reading the id can assign one.
        if (this.get("id") == null || (Long)this.get("id") == 0L) {
            this.setId(DBServiceHelper.genLongIds(getDataEntityNumber(), 1)[0]);
        }

        return (Long)this.get("id");
    }

    public void setId(long id) {
        this.put("id", id);
    }

    public String getName() {
        return (String)this.get("name");
    }

    public void setName(String name) {
        this.put("name", name);
    }

    public String getNumber() {
        return (String)this.get("number");
    }

    public void setNumber(String number) {
        this.put("number", number);
    }

    public Object put(String key, Object value) {
        return super.put(key.toLowerCase(Locale.ENGLISH), value);
    }

    public Object getPermClass(){
        return get("permclass");
    }

    public void setPermClass(Object permClass) {
        this.put("permclass", permClass);
    }

    public <T> T get(String key) {
        return (T) super.get(key.toLowerCase(Locale.ENGLISH));
    }

    public <T> T get(String key, T defaultVal) {
        // A stored null and a missing key both yield the default.
        return get(key) == null ? defaultVal : get(key);
    }

    public boolean containsKey(String key) {
        return super.containsKey(key.toLowerCase(Locale.ENGLISH));
    }

    public <T> T remove(String key) {
        return (T) super.remove(key.toLowerCase(Locale.ENGLISH));
    }

    public String getDataEntityNumber() {
        return (String)this.get("dataEntityNumber");
    }

    public void setDataEntityNumber(String number) {
        this.put("dataEntityNumber", number);
    }

    public DynamicObject convert2SimpleDynamicObject(){
        // Always sets id, generating it if needed; number and name are set only when the entity
        // type declares them, so types without them do not fail.
        DynamicObject o = ORM.create().newDynamicObject(this.getDataEntityNumber());
        o.set("id", this.getId());
        if(o.getDataEntityType().getProperties().containsKey("number")){
            o.set("number", this.getNumber());
        }
        if(o.getDataEntityType().getProperties().containsKey("name")){
            o.set("name", this.getName());
        }
        return o;
    }

    protected DynamicObject newSimpleDynamicObject(){
        // The temporary object has no id, so the result carries a newly generated id and no name
        // or number.
        DynaEntityObject newone = new DynaEntityObject();
        newone.setDataEntityNumber(this.getDataEntityNumber());
        return newone.convert2SimpleDynamicObject();
    }

    public DynamicObject genDynamicObject() {
        return this.cycleConvert2DynamicObject(this);
    }

    private DynamicObject cycleConvert2DynamicObject(DynaEntityObject entity) {
        DynamicObject dyna = entity.convert2SimpleDynamicObject();
        DataEntityPropertyCollection props = dyna.getDataEntityType().getProperties();
        Set<String> keys = entity.keySet();

        // Only properties whose name matches a stored key are copied; stored keys are lower-case,
        // so a property name with capitals finds no match.
        for (IDataEntityProperty p : props) {
            if (keys.contains(p.getName())) {
                Object v = this.get(p.getName());
                //处理分录
                if (v instanceof List) {
                    List<DynaEntityObject> entries = this.get(p.getName());
                    DynamicObjectCollection dynaColl = dyna.getDynamicObjectCollection(p);
                    dynaColl.clear();
                    AtomicInteger incrementer = new AtomicInteger(1);
                    for (DynaEntityObject e : entries) {
                        dynaColl.addAll(e.genDynamicObjectCollection(dyna, incrementer));
                    }

                }else if (v instanceof DynaEntityObject) {
                    dyna.set(p, ((DynaEntityObject)v).getId());
                } else {
                    dyna.set(p, v);
                }
            }
        }

        return dyna;
    }

    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        // Any subclass used inside an entry list has to override this, because the base version
        // always throws.
        throw new RuntimeException(ResManager.loadKDString("未实现接口:genDynamicObjectCollection()","DynaEntityObject_0",
                "epm-far-business", new Object[0]));
    }

    protected void loadSimpleDynamicObject(DynamicObject d) {
        // 默认只实现这三个基础属性
        this.setId(d.getLong("id"));
        this.setName(d.getString("name"));
        this.setNumber(d.getString("number"));
        // The data entity number is also taken from the loaded object's type.
        this.setDataEntityNumber(d.getDataEntityType().getName());
    }

    public int hashCode() {
        // Hash and equality use only number and name, so objects with different ids but the same
        // number and name are equal here.
        return (new HashCodeBuilder()).append(this.getNumber()).append(this.getName()).toHashCode();
    }

    public boolean equals(Object o) {
        if (null != o && this.getClass().isAssignableFrom(o.getClass())) {
            if (o == this) {
                return true;
            } else {
                DynaEntityObject ot = (DynaEntityObject)o;
                return (new EqualsBuilder()).append(this.getNumber(), ot.getNumber()).append(this.getName(), ot.getName()).isEquals();
            }
        } else {
            return false;
        }
    }

    public String toString() {
        ToStringBuilder builder = (new ToStringBuilder(this.getClass().getSimpleName(), ToStringStyle.NO_CLASS_NAME_STYLE));
        // Prints only non-null values whose key isIncludeField accepts; subclasses widen that set.
        this.forEach((k, v) -> {
            if (v != null && isIncludeField(k)) {
                builder.append(k, v);
            }
        });
        return builder.toString();
    }

    protected boolean isIncludeField(Object key) {
        return   "id".equals(key) ||
                "name".equals(key) ||
                "number".equals(key);
    }
}
