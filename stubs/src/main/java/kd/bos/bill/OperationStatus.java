// Stand-in for the host platform.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
