package kd.epm.far.business.common.module.middle.node.format.base;

/**
 * 滚动视图
 *
 */
public class ScrollNode {
	/**
	 * enable
	 */
	public boolean enable = true;
}
