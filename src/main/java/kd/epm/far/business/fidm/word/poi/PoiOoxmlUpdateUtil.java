/*
 * Finds, once at class load, the OOXML schema constant used as an "on" value. It tries the newer
 * STOnOff1.ON first and falls back to the older STOnOff.TRUE, keeping the result in on. Class
 * loading fails if neither constant can be found.
 */
package kd.epm.far.business.fidm.word.poi;

import java.lang.reflect.Field;

public class PoiOoxmlUpdateUtil {
	private static Object on;//NOSONAR

	static {
		try {
			Class<?> STOnOff1Class = Class.forName("org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STOnOff1");
			Field onField = STOnOff1Class.getField("ON");
			on = onField.get(STOnOff1Class);
		} catch (Exception e) {
			try {//旧版本的STOnOff
				Class<?> STOnOff1Class = Class.forName("org.openxmlformats.schemas.wordprocessingml.x2006.main.STOnOff");
				Field onField = STOnOff1Class.getField("TRUE");
				on = onField.get(STOnOff1Class);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * The cast is unchecked, so a wrong T fails with ClassCastException at the caller.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getOn() {
		return (T) on;
	}
}
