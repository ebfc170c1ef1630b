package kd.epm.far.business.common.module.middle.node.format.base;

/**
 * 描述
 *
 */
public class DescriptNode {
	/**
	 * 是否显示
	 */
	public boolean visible = true;
	/**
	 * 内容
	 */
	public String content = "";

}
