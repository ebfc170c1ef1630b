/*
 * Holds a single status switch for joint data search, off by default.
 */
package kd.epm.far.business.common.module.middle.node.format;

public class DataJointSearchNode {
	public boolean status = false;
}
