/*
 * Holds next-level data settings; the strings start empty rather than null and the status starts
 * off.
 */
package kd.epm.far.business.common.module.middle.node.format;

/**
 * 透视表：下一级数据
 *
 */
public class DataNextLevelNode {
	/**
	 * 打开样式
	 */
	public String openStyle = "";
	public boolean status = false;
	public String nextLevelData = "";
}
