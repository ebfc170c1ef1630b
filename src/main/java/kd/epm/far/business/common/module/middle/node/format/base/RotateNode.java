package kd.epm.far.business.common.module.middle.node.format.base;

/**
 * 仪表盘：专用旋转设置
 *
 */
public class RotateNode {
	/**
	 * 大小
	 */
	public int size = 0;
	
}
