/*
 * Holds the key, name, type and copyFrom shared by client modules; the copy constructor lets a
 * subclass start from an existing base.
 */
package kd.epm.far.business.epmclient.module.dto;

/**
 * Fields every client module has. Subclasses copy them from a base built by the converters.
 */
public class BaseModule {
    private String key;
    private String name;
    private int type;
    private long copyFrom;

    public BaseModule() {
    }

    /**
     * Copies the four fields one by one; passing null throws NullPointerException, and since all
     * are strings or primitives later changes to either object leave the other alone.
     */
    public BaseModule(BaseModule module) {
        this.key = module.key;
        this.name = module.name;
        this.type = module.type;
        this.copyFrom = module.copyFrom;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCopyFrom() {
        return copyFrom;
    }

    public void setCopyFrom(long copyFrom) {
        this.copyFrom = copyFrom;
    }
}
