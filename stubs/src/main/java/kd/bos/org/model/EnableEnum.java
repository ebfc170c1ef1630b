// Stand-in for the host platform.
package kd.bos.org.model;

public enum EnableEnum {
    Enable("1"), Disable("0");

    private final String value;

    EnableEnum(String value) { this.value = value; }

    /** The stored value. */
    @Override
    public String toString() { return value; }
}
