/*
 * Dimension value object whose data entity defaults to "bcm_dimension" and is replaced by the
 * loaded type's name when read from stored data. Beyond id, name and number, it keeps a model id,
 * a short number, a member entity number and a fieldmapped string in the lower-cased map.
 */
package kd.epm.far.business.fidm.template.dto;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class Dimension extends DynaEntityObject {
    private static final long serialVersionUID = 1L;

    public Dimension() {
        setDataEntityNumber("bcm_dimension");
    }

    public String getModelId() {
        return (String)this.get("modelId");
    }

    public void setModelId(String modelId) {
        this.put("modelId", modelId);
    }

    public String getShortNumber() {
        return (String)this.get("shortNumber");
    }

    public void setShortNumber(String shortNumber) {
        this.put("shortNumber", shortNumber);
    }

    public String getMemberEntityNumber() {
        return (String)this.get("memberEntityNumber");
    }

    public void setMemberEntityNumber(String memberEntityNumber) {
        this.put("memberEntityNumber", memberEntityNumber);
    }

    public String getFieldmapped(){
        return get("fieldmapped");
    }

    public void setFieldmapped(String fieldmapped){
        put("fieldmapped", fieldmapped);
    }

    /**
     * Emits a one-row collection holding only id, number and name; unlike DefaultDimensionEntry it
     * ignores the counter and sets no seq.
     */
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        DynamicObject dyna = this.convert2SimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        coll.add(dyna);
        return coll;
    }
}
