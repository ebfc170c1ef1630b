package kd.epm.far.business.common.module.middle.node.format.base;

/**
 * 仪表盘：文本设置
 *
 */
public class TextNode {
	/**
	 * 字号大小
	 */
	public int fontSize = 18;
	/**
	 * 粗体
	 */
	public boolean bold = false;
	/**
	 * 斜体
	 */
	public boolean italic = false;
	/**
	 * 颜色
	 */
	public String color = "";
	/**
	 * 是否启用
	 */
	public boolean enable = true;
}
