/*
 * Holds grid line settings; the overall show flag is a boolean, but each axis choice is stored as
 * the string "true" or "false".
 */
package kd.epm.far.business.common.module.middle.node.format.axis;

/**
 * 网格线
 *
 */
public class GridLineNode {
	public boolean gridLineShow = true;
	public String spindleSecondaryVertical = "false";
	public String mainLevelMainShaft = "true";
	public String spindleSecondaryLevel = "false";
	public String mainVerticalAxis = "false";
}
