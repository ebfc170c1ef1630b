/*
 * Holds one public string constant that names this business module.
 */
package kd.epm.far.business.common.constant;

public class BusinessConstant {

    public final static  String FI_FAR_BUSINESS = "epm-far-business";

}
