/*
 * Two-valued marker for where a data set comes from; each constant holds a lowercase source string
 * read through getSourceName.
 */
package kd.epm.far.business.far.enums;

/**
 * 数据集来源
 */
public enum DataSetSourceEnum {
	/**
	 *预览
	 */
	PREVIEW("preview"),
	/**
	 * 普通
	 */
	NORMAL("normal");

	private String sourceName;

	DataSetSourceEnum(String sourceName)
	{
		this.sourceName = sourceName;
	}
	public String getSourceName() {
		return sourceName;
	}
}
