package kd.epm.far.common.common.enums;

/**
 * Member permission of the consolidation (BCM) service: 1 read-write, 2 read-only, 3 none.
 */
public enum PermEnum {
    READWRITE(1),
    READONLY(2),
    NOPERM(3);

    private final Integer value;

    PermEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
