/*
 * Groups the four interaction settings of a component, drill-down, linkage, next level and joint
 * search, each null until assigned.
 */
package kd.epm.far.business.common.module.middle.node.format;

public class DataPenetrationNode {
	public DataDrillingDownNode dataDrillingDown;
	public CompLinkageNode compLinkage;
	public DataNextLevelNode dataNextLevel;
	public DataJointSearchNode dataJointSearch;

}
