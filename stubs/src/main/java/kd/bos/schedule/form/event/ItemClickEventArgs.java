// Stand-in for the host platform.
package kd.bos.schedule.form.event;

public class ItemClickEventArgs {
    private final String itemKey;

    public ItemClickEventArgs(String itemKey) { this.itemKey = itemKey; }

    public String getItemKey() { return itemKey; }
}
