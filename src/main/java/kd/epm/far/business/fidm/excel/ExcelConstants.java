/*
 * Holds shared constants for the Excel conversion: two size units, a number format stored as a
 * char array, a lookup from indexed color ids to hex color strings, and an enum of special cell
 * formats with multilingual names.
 */
package kd.epm.far.business.fidm.excel;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.far.common.common.enums.MultiLangEnumBridge;

public class ExcelConstants {
	public static final double TableRowHeightUnit = 20;
	public static final double TableCellWidthUnit = 14;
	
	/**
	 * Stored as characters rather than a String literal, so a String has to be built from it, for
	 * example new String(AccountNumberFormat), before use.
	 */
	public static final char[] AccountNumberFormat = new char[] { '_', ' ', '*', ' ', '#', ',', '#', '#', '0', '.', '0', '0', '_', ' ', ';', '_', ' ', '*',
	    ' ', '\\', '-', '#', ',', '#', '#', '0', '.', '0', '0', '_', ' ', ';', '_', ' ', '*', ' ', '\"', '-', '\"', '?', '?', '_', ' ', ';', '_',
	    ' ', '@', '_', ' ' };
	
	/**
	 * Built as an anonymous LinkedHashMap subclass with an instance initializer, so entries keep
	 * insertion order. Keys run from 1 to 31 and from 40 to 64. Ids 32 to 39 are absent, so get
	 * returns null, which convertColor turns into an empty color. The map is public and mutable,
	 * so a put by any caller changes it for all users.
	 */
	public static final Map<Integer, String> IndexedColorsMap = new LinkedHashMap<Integer, String>() {
		{
			put(1, "#FFFFFF");
			put(2, "#FF0000");
			put(3, "#00FF00");
			put(4, "#0000FF");
			put(5, "#FFFF00");
			put(6, "#FF00FF");
			put(7, "#00FFFF");
			put(8, "#000000");
			put(9, "#FFFFFF");
			put(10, "#FF0000");
			put(11, "#00FF00");
			put(12, "#0000FF");
			put(13, "#FFFF00");
			put(14, "#FF00FF");
			put(15, "#00FFFF");
			put(16, "#800000");
			put(17, "#008000");
			put(18, "#000080");
			put(19, "#808000");
			put(20, "#800080");
			put(21, "#008080");
			put(22, "#C0C0C0");
			put(23, "#808080");
			put(24, "#9999FF");
			put(25, "#993366");
			put(26, "#FFFFCC");
			put(27, "#CCFFFF");
			put(28, "#660066");
			put(29, "#FF8080");
			put(30, "#0066CC");
			put(31, "#CCCCFF");
			put(40, "#00CCFF");
			put(41, "#CCFFFF");
			put(42, "#CCFFCC");
			put(43, "#FFFF99");
			put(44, "#99CCFF");
			put(45, "#FF99CC");
			put(46, "#CC99FF");
			put(47, "#FFCC99");
			put(48, "#3366FF");
			put(49, "#33CCCC");
			put(50, "#99CC00");
			put(51, "#FFCC00");
			put(52, "#FF9900");
			put(53, "#FF6600");
			put(54, "#666699");
			put(55, "#969696");
			put(56, "#003366");
			put(57, "#339966");
			put(58, "#003300");
			put(59, "#333300");
			put(60, "#993300");
			put(61, "#993366");
			put(62, "#333399");
			put(63, "#333333");
			put(64, "#FFFFFF");
		}
	};
	
	/**
	 * Each constant wraps a MultiLangEnumBridge built from a format text and two further strings.
	 * getName calls loadKDString on every call instead of keeping the result.
	 */
	public static enum SpeacilCellFormat {
		Speacil01(new MultiLangEnumBridge("yyyy\"年\"m\"月\"d\"日\"", "SpeacilCellFormat_01", "fi-bcm-formplugin")),
        Speacil02(new MultiLangEnumBridge("h\"时\"mm\"分\";@", "SpeacilCellFormat_02", "fi-bcm-formplugin")),
        Speacil03(new MultiLangEnumBridge("[DBNum1][$-804]上午/下午h\"时\"mm\"分\";@", "SpeacilCellFormat_03", "fi-bcm-formplugin")),
        Speacil04(new MultiLangEnumBridge("(([AP])[M/P]*)|(([上下])[午/下]*)", "SpeacilCellFormat_04", "fi-bcm-formplugin"));
		
		private MultiLangEnumBridge nameBridge;
		
		private SpeacilCellFormat (MultiLangEnumBridge nameBridge) {
			this.nameBridge = nameBridge;
		}
		
		public String getName(){
			return this.nameBridge.loadKDString();
		}
	}
}
