// Stand-in for the budget product's member-picker parameter.
package kd.epm.eb.common.member.f7;

import java.io.Serializable;

public class MemberF7Parameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long modelId;
    private Object dimension;
    private String returnClassName;
    private boolean range;
    private Long busModelId;
    private long datasetId;
    private Object selectIds;
    private boolean multiSelect;
    private boolean showVariable;
    private boolean canSelectRoot;
    private boolean enableView;

    public MemberF7Parameter(Long modelId, Object dimension, String returnClassName, boolean range) {
        this.modelId = modelId;
        this.dimension = dimension;
        this.returnClassName = returnClassName;
        this.range = range;
    }

    public Long getModelId() { return modelId; }
    public Object getDimension() { return dimension; }
    public String getReturnClassName() { return returnClassName; }
    /** True for the picker that also chooses a range per member. */
    public boolean isRange() { return range; }
    public Long getBusModelId() { return busModelId; }
    public void setBusModelId(Long busModelId) { this.busModelId = busModelId; }
    public long getDatasetId() { return datasetId; }
    public void setDatasetId(long datasetId) { this.datasetId = datasetId; }
    /** Ids (a Set) or ids with their range (a Map). */
    public Object getSelectIds() { return selectIds; }
    public void setSelectIds(Object selectIds) { this.selectIds = selectIds; }
    public boolean isMultiSelect() { return multiSelect; }
    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }
    public boolean isShowVariable() { return showVariable; }
    public void setShowVariable(boolean showVariable) { this.showVariable = showVariable; }
    public boolean isCanSelectRoot() { return canSelectRoot; }
    public void setCanSelectRoot(boolean canSelectRoot) { this.canSelectRoot = canSelectRoot; }
    public boolean isEnableView() { return enableView; }
    public void setEnableView(boolean enableView) { this.enableView = enableView; }
}
