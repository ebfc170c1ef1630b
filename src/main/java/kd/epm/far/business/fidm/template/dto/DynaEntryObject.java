/*
 * Entry-row base that adds a seq and an entry id to the map-backed entity and compares by
 * identity.
 */
package kd.epm.far.business.fidm.template.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DBServiceHelper;

public class DynaEntryObject extends DynaEntityObject {
    private static final long serialVersionUID = 1L;

    public DynaEntryObject() {
    }

    public int getSeq() {
        // Unboxes directly, so reading seq before it is set throws NullPointerException.
        return (Integer)this.get("seq");
    }

    public void setSeq(int seq) {
        this.put("seq", seq);
    }

    public long getEntryId() {
        // Unlike getId, only null triggers generation; a stored 0 is returned as is.
        if (this.get("entryId") == null) {
            this.setEntryId(DBServiceHelper.genLongIds(getDataEntityNumber(), 1)[0]);
        }

        return (Long)this.get("entryId");
    }

    public void setEntryId(long entryid) {
        this.put("entryId", entryid);
    }

    @Override
    public DynamicObject convert2SimpleDynamicObject() {
        DynamicObject o = super.convert2SimpleDynamicObject();
        // Set only when the entity type declares entryId, and through getEntryId so subclass
        // overrides apply.
        if(o.getDataEntityType().getProperties().containsKey("entryId")){
            o.set("entryId", this.getEntryId());
        }
        return o;
    }

    public boolean equals(Object o) {
        return o == this;
    }
}
