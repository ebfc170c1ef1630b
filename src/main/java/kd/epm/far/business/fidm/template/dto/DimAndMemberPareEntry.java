/*
 * Entry holding a Dimension and a Member in the map under "dimension" and "member"; equality is
 * identity, so two entries with equal content still differ.
 */
package kd.epm.far.business.fidm.template.dto;

public class DimAndMemberPareEntry extends DynaEntryObject {
    private static final long serialVersionUID = 1L;

    public Dimension getDimension() {
        return (Dimension) get("dimension");
    }

    public void setDimension(Dimension dim) {
        put("dimension", dim);
    }

    public Member getMember() {
        return (Member) get("member");
    }

    public void setMember(Member member) {
        put("member", member);
    }

    public boolean equals(Object o) {
        return o == this;
    }
}
