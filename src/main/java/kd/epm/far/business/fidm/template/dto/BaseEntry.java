/*
 * Base for template entry rows: keeps the owning DiscTemplateModel in the map under "template" and
 * holds the entry id as a plain value.
 */
package kd.epm.far.business.fidm.template.dto;

public class BaseEntry extends DimAndMemberPareEntry {
    private static final long serialVersionUID = 1L;

    public BaseEntry(DiscTemplateModel template) {
        put("template", template);
    }

    @Override
    public long getEntryId() {
        // No id is generated here, so an unset entryId unboxes null and throws;
        // DynaEntryObject.convert2SimpleDynamicObject calls this override for entries whose type
        // has an entryId property.
        return (Long) get("entryId");
    }

    @Override
    public void setEntryId(long entryId) {
        put("entryId", entryId);
    }

    public DiscTemplateModel getTemplate() {
        return (DiscTemplateModel) get("template");
    }

    public boolean equals(Object o) {
        return o == this;
    }
}
