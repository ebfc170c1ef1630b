/*
 * Maps each preview form kind to a fixed numeric code string, which getType returns.
 */
package kd.epm.far.business.common.enums;

public enum PreviewFormType {
    ChapterDesgin("1"), ModuleRepository("2"), Template("3"), ChapterRepository("4"), ReportGeneral("5");
    private final String type;

    PreviewFormType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
