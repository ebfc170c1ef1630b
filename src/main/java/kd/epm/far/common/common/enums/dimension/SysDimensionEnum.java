/*
 * Names the three system dimensions; each constant's number equals its own name, e.g. Entity gives
 * "Entity".
 */
package kd.epm.far.common.common.enums.dimension;

/**
 * System dimensions of consolidation (BCM) models.
 */
public enum SysDimensionEnum {
    Entity("Entity"),
    Period("Period"),
    Year("Year");

    private final String number;

    SysDimensionEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
