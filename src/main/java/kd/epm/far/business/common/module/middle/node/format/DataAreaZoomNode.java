/*
 * Holds a single on or off status for data area zoom, off by default.
 */
package kd.epm.far.business.common.module.middle.node.format;

/**
 * 仪表盘：数据区域缩放
 *
 */
public class DataAreaZoomNode {
	public boolean status = false;
}
