/*
 * Tags kinds of word data with string codes; getByType finds the constant by exact, case-sensitive
 * code and returns null when none match.
 */
package kd.epm.far.business.common.enums;

public enum WordDataType {
	ReportResultJson("1"), ChapterPreviewJson("2"), ChapterDeginJson("3");
	private final String type;

	WordDataType(String type) {
		this.type = type;
	}

	public static WordDataType getByType(String type) {
		for (WordDataType value : WordDataType.values()) {
			if (value.getType().equals(type)) {
				return value;
			}
		}
		return null;
	}

	public String getType() {
		return type;
	}
}
