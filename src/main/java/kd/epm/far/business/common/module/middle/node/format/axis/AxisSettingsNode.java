/*
 * Pairs the x and y axis settings, both null until assigned.
 */
package kd.epm.far.business.common.module.middle.node.format.axis;

public class AxisSettingsNode {

	public AxisNode xAxis;

	public AxisNode yAxis;
}
