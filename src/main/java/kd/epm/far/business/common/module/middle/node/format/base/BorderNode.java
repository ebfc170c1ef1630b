/*
 * Holds border settings: visible by default, an empty color, no transparency, width 1 and the
 * border style string "dotted".
 */
package kd.epm.far.business.common.module.middle.node.format.base;

/**
 * 边框
 *
 */
public class BorderNode {
	/**
	 * 是否显示
	 */
	public boolean visible = true;
	/**
	 * 颜色
	 */
	public String color = "";
	/**
	 * 透明度
	 */
	public double transparency = 0;
	public double witdh = 1;
	public String borderStyle = "dotted";
}
