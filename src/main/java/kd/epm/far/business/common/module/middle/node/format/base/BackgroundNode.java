package kd.epm.far.business.common.module.middle.node.format.base;

/**
 * 背景
 *
 */
public class BackgroundNode {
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
}
