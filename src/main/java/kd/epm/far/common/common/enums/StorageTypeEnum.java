package kd.epm.far.common.common.enums;

/**
 * Storage type of a dimension member (storagetype).
 */
public enum StorageTypeEnum {
    /**
     * A shared member: a reference to a member stored elsewhere in the tree.
     */
    SHARE("3");

    private final String oIndex;

    StorageTypeEnum(String oIndex) {
        this.oIndex = oIndex;
    }

    public String getOIndex() {
        return oIndex;
    }
}
