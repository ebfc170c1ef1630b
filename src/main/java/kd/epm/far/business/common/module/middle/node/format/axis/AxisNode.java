/*
 * Holds the settings for one axis: rename texts, name gaps and rotation angles that all default to
 * 0, a text style, and two separate pairs of data format and axis value fields. Every nested node
 * starts null until assigned.
 */
package kd.epm.far.business.common.module.middle.node.format.axis;

import kd.epm.far.business.common.module.middle.node.format.base.DataFormatNode;
import kd.epm.far.business.common.module.middle.node.format.base.TextNode;

/**
 * 主副轴
 *
 */
public class AxisNode {
	public String axisReName;
	public int nameGap = 0;
	public String yAxisLineReName;
	public int lineNameGap = 0;
	public TextNode textStyle;
	public int rotate = 0;
	public int nameRotate = 0;
	public int yLineRotate = 0;
	public int yLineSubRotate = 0;
	public DataFormatNode dataFormat;
	public DataFormatNode lDataFormat;
	public AxisValueNode axisValue;
	public AxisValueNode lAxisValue;
}
