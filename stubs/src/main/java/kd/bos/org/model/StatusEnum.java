// Stand-in for the host platform.
package kd.bos.org.model;

public enum StatusEnum {
    TempSave("A"), Checked("C");

    private final String value;

    StatusEnum(String value) { this.value = value; }

    /** The stored value. */
    @Override
    public String toString() { return value; }
}
