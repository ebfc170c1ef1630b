// Stand-in for the host platform.
package kd.bos.fileservice.enums;

public enum PreviewParams {
    STATUS, RESULT, ERROR, NOT_NEED_CHANGE, PDF_SUCCESS, XLSX_SUCCESS;

    public String getEnumName() { return name().toLowerCase(); }
}
