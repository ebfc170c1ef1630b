/*
 * Holds a timed refresh switch, off by default, with an interval that defaults to 3.
 */
package kd.epm.far.business.common.module.middle.node.format.base;

/**
 * 定时刷新
 *
 */
public class TimeRefreshNode {
	public boolean enableTimedRefresh;
	public int timeInterval = 3;

}
