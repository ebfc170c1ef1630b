// Stand-in for the host platform.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
    private boolean f7MultipleSelect = true;
    private boolean f7BatchFill;
    private boolean draggable;
    private boolean droppable;

    public boolean isF7MultipleSelect() { return f7MultipleSelect; }
    public void setF7MultipleSelect(boolean f7MultipleSelect) { this.f7MultipleSelect = f7MultipleSelect; }
    public boolean isF7BatchFill() { return f7BatchFill; }
    public void setF7BatchFill(boolean f7BatchFill) { this.f7BatchFill = f7BatchFill; }
    public void setDraggable(boolean draggable) { this.draggable = draggable; }
    public void setDroppable(boolean droppable) { this.droppable = droppable; }
}
