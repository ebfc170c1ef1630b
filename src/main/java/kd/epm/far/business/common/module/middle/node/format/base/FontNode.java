/*
 * Holds font settings: size 18 by default, bold, italic and underline off, colors as empty
 * strings, and both horizontal and vertical alignment set to Center.
 */
package kd.epm.far.business.common.module.middle.node.format.base;

/**
 * 字体
 *
 */
public class FontNode {
	/**
	 * 字体大小
	 */
	public int fontSize = 18;
	/**
	 * 粗体
	 */
	public boolean bold = false;
	/**
	 * 斜体
	 */
	public boolean italic = false;
	/**
	 * 下划线
	 */
	public boolean underline = false;
	/**
	 * 前景色
	 */
	public String foreColor = "";
	/**
	 * 背景色
	 */
	public String backColor = "";

	public String color = "";
	public AlignmentEnum verticalAlignment = AlignmentEnum.Center;
	public AlignmentEnum alignment = AlignmentEnum.Center;

	/**
	 * 对齐方式
	 */
	public static enum AlignmentEnum {
		/**
		 * The codes follow declaration order, so Center, the default for both alignments, is 1,
		 * Left is 0 and Right is 2.
		 */
		Left(0), Center(1), Right(2);

		private int type = 0;

		private AlignmentEnum(int type) {
			this.type = type;

		}

		public int getType() {
			return type;
		}
	}
}
