/*
 * Holds legend settings; visible defaults to false, each legend gets its own new FontNode, and the
 * position defaults to UpLeft.
 */
package kd.epm.far.business.common.module.middle.node.format.base;

/**
 * 图例
 *
 */
public class LegendNode {
	/**
	 * 是否显示
	 */
	public boolean visible;
	public FontNode font = new FontNode();
	public LegendNode.Alignment position = LegendNode.Alignment.UpLeft;
	/**
	 * 是否在图标上覆盖显示
	 */
	public boolean overlay = true;

	/**
	 * 图例位置
	 */
	public static enum Alignment {
		/**
		 * Ten positions whose codes run from 0 to 9 in declaration order; for example, DownLeft is
		 * 7.
		 */
		UpLeft(0), UpRight(1), UpCenter(2), LeftUpDui(3), RightUpDui(4), CenterLeft(5), CenterRight(6), DownLeft(7), DownCenter(8), DownRight(9);

		public int type = 0;

		private Alignment(int type) {
			this.type = type;

		}

		public int getType() {
			return type;
		}
	}
}
