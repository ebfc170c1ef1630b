/*
 * Holds a single enable switch for chart settings, off by default.
 */
package kd.epm.far.business.common.module.middle.node.format;

/**
 * 仪表盘：图表设置
 *
 */
public class ChartParametersNode {
	public boolean enable = false;
}
