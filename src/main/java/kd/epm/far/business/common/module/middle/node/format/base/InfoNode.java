package kd.epm.far.business.common.module.middle.node.format.base;

/**
 * 基础信息，所有组件都需要的。
 *
 */
public class InfoNode {
	/**
	 * id
	 */
	public Long id;
	/**
	 * 名称
	 */
	public String name;
	/**
	 * 编号
	 */
	public String number;
	/**
	 * 层级
	 */
	public int level = 0;
	/**
	 * 层级索引
	 */
	public int index = 1;
}
