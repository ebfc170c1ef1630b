/*
 * Serves as the base for page elements: it holds the drag, drop and quick-add flags, the owning
 * area or dynamic entry, and an in-memory value. Subclasses supply getControl for the runtime
 * control and may extend getValue and setValue to also use the page cache. getContainer finds the
 * live container in the view by the area's sign, or by the entry's sign when there is no area.
 */
package kd.epm.far.business.common.control;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.epm.far.business.common.control.entry.DynamicEntry;

/**
 * 要素基类
 */
public abstract class Element extends PageBasicInfo{
	private static final long serialVersionUID = 1L;
    private boolean  dragable = false;
    private boolean  dropable = false;
    private boolean quickAddNew = false;
    private Area area;
	private DynamicEntry entry;
	private Object value;
	private boolean isDbIgnore;
	
	public boolean isDragable() {
		return dragable;
	}

	public void setDragable(boolean dragable) {
		this.dragable = dragable;
	}

	public boolean isDropable() {
		return dropable;
	}

	public void setDropable(boolean dropable) {
		this.dropable = dropable;
	}

	public boolean isDbIgnore() {
		return isDbIgnore;
	}

	public void setDbIgnore(boolean dbIgnore) {
		isDbIgnore = dbIgnore;
	}

	public Area getArea() {
		return area;
	}

	public void setArea(Area area) {
		this.area = area;
	}

	public DynamicEntry getEntry() {
		return entry;
	}

	public void setEntry(DynamicEntry entry) {
		this.entry = entry;
	}

	public boolean isQuickAddNew() {
		return quickAddNew;
	}

	public void setQuickAddNew(boolean quickAddNew) {
		this.quickAddNew = quickAddNew;
	}

	public abstract Control getControl(IFormView view);

	/**
	 * The page cache is not read here; subclasses that override this use it to rebuild values.
	 */
	public Object getValue(IPageCache pagecache) {

		return this.value;
	}
	
	public void setValue(IPageCache pagecache,Object value){
		this.value=value;
	}
	
	public Container getContainer(IFormView view){
		// The area is used when both are set; at least one of area or entry must be set, or
		// getEntry() is null and the call fails.
		if(getArea() != null){
			return (Container)view.getControl(getArea().getSign());
		}
		return (Container)view.getControl(getEntry().getSign());
	}

}
