/*
 * Bundles a report's dimension values and its insertion-ordered dimension keys with the name of
 * its page dimension.
 */
package kd.epm.far.business.bcm.dto;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;

public class ReportDimResult {

    /**
     * The only constructor replaces both presized collections with the caller's own, and the
     * getters hand back those same instances, so changes made through either side show up in both.
     */
    private List<String> dimValues = Lists.newArrayListWithCapacity(16);
    private LinkedHashSet<String> dimKeys = Sets.newLinkedHashSetWithExpectedSize(16);
    private String pageDim;



    public ReportDimResult(List<String> dimValues, LinkedHashSet<String> dimKeys, String pageDim) {
        this.dimValues = dimValues;
        this.dimKeys = dimKeys;
        this.pageDim = pageDim;
    }

    public List<String> getDimValues() {
        return dimValues;
    }

    public LinkedHashSet<String> getDimKeys() {
        return dimKeys;

    }

    public void setDimValues(List<String> dimValues) {
        this.dimValues = dimValues;
    }

    public void setDimKeys(LinkedHashSet<String> dimKeys) {
        this.dimKeys = dimKeys;
    }

    public String getPageDim() {
        return pageDim;
    }

    public void setPageDim(String pageDim) {
        this.pageDim = pageDim;
    }
}
