/*
 * Holds drill-down settings: two switches off by default, a type string defaulting to "1", and a
 * path list that starts null.
 */
package kd.epm.far.business.common.module.middle.node.format;

import java.util.ArrayList;

public class DataDrillingDownNode {
	public boolean nextRotateEabled = false;
	public String type = "1";
	public ArrayList path;
	public boolean nextDirectEabled = false;
}
