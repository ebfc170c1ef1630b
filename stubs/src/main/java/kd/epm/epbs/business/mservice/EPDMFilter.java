// Replaces a class of the voucher-pool product's service API: a condition on one field, or-ed with those in `or`.
package kd.epm.epbs.business.mservice;

import java.util.List;

public class EPDMFilter {
    private String field;
    private String qcp;
    private String value;
    private List<EPDMFilter> or;

    public String getField() { return field; }
    public void setField(String field) { this.field = field; }
    public String getQcp() { return qcp; }
    public void setQcp(String qcp) { this.qcp = qcp; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public List<EPDMFilter> getOr() { return or; }
    public void setOr(List<EPDMFilter> or) { this.or = or; }
}
