/*
 * Holds the licence group id constant for the GPT features, stored as a boxed Long.
 */
package kd.epm.far.business.fidm.gpt;

public class DisclosureGPTConstants {
	/* GPT 许可分组ID */
    public static final Long LicenseGPTGroupId = 618L;
}
