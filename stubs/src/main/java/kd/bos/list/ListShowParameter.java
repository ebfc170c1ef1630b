// Stand-in for the host platform.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private boolean showApproved;

    public boolean isShowApproved() { return showApproved; }
    public void setShowApproved(boolean showApproved) { this.showApproved = showApproved; }
}
