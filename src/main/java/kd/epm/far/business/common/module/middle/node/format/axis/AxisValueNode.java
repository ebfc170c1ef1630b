/*
 * Holds the min and max axis value lengths, both defaulting to 18, behind an enable switch that is
 * off by default.
 */
package kd.epm.far.business.common.module.middle.node.format.axis;

/**
 * 仪表盘：坐标轴数值设置
 *
 */
public class AxisValueNode {
	/**
	 * 最小值整数部分长度
	 */
	public int min = 18;
	/**
	 * 最大值整数部分长度
	 */
	public int max = 18;
	
	public boolean enable = false;
}
