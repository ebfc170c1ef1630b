/*
 * Holds the default module width and height used when sizing module bodies.
 */
package kd.epm.far.business.fidm.module.middle.base;

public class DisclosureModuleMiddleConstants {

    public final static double FIDMModuleWidth = 15;

    public final static double FIDMModuleHeight = 10;

}
