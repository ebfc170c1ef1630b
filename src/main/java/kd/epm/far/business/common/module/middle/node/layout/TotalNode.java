/*
 * Holds a name and a show flag, which defaults to false.
 */
package kd.epm.far.business.common.module.middle.node.layout;

public class TotalNode {

    public String name;
    public boolean show = false;
}
