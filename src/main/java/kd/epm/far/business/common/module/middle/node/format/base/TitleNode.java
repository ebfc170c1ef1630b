/*
 * Holds title settings; visible defaults to false and content to null, and each title gets its own
 * new FontNode.
 */
package kd.epm.far.business.common.module.middle.node.format.base;

/**
 * 标题
 *
 */
public class TitleNode {
	/**
	 * 是否显示
	 */
	public boolean visible;
	/**
	 * 内容
	 */
	public String content;
	public FontNode font = new FontNode();


}
