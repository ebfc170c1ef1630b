/*
 * Holds a component body's position and size, all defaulting to 0, together with its alignment,
 * which defaults to Center.
 */
package kd.epm.far.business.common.module.middle.node.format.base;

/**
 * 主体
 *
 */
public class BodyNode {
	/**
	 * x 坐标
	 */
	public double positionX = 0;
	/**
	 * y 坐标
	 */
	public double positionY = 0;

	/**
	 * width 长度
	 */

	public double width = 0;

	/**
	 * height 高度
	 */
	public double height = 0;
	public AlignmentEnum alignment = AlignmentEnum.Center;

	/**
	 * 对齐方式
	 */
	public static enum AlignmentEnum {
		/**
		 * The codes follow declaration order: Left is 0, Center 1 and Right 2.
		 */
		Left(0), Center(1), Right(2);

		public int type = 0;

		private AlignmentEnum(int type) {
			this.type = type;

		}

		public int getType() {
			return type;
		}
	}
}
