/*
 * Normalises a colour value taken from a Word document into either one of the names in
 * `WordConstants.WordColors` or a `#`-prefixed hexadecimal string. It returns an empty string when
 * there is no usable colour.
 */
package kd.epm.far.business.fidm.word.helper;

import kd.epm.far.business.fidm.word.base.WordConstants;

public class ColorStyleHelper {
    /**
     * Returns "" for null input and for the markers "000000", "none" and "auto", so black and
     * automatic colour both come back as "no colour".
     */
    public static  String getHexadecimalColor(Object color){
        String colorStr = "";
        if(color == null){
            return  colorStr;
        }
        colorStr = color.toString();
        if(colorStr==null || colorStr.equals("000000") || colorStr.equals("none") || colorStr.equals("auto")) colorStr = "";

        // Name matching ignores case, but the result uses the constant's own spelling, not the
        // input's.
        for (String colorName : WordConstants.WordColors) {
            if (colorName.equalsIgnoreCase(colorStr)) {
                return colorName;
            }
        }
        // Reached only when no name matched; the blanked markers end up here as "", which
        // `isHexadecimal` rejects, so they return "".
        if(isHexadecimal(colorStr)){
            // Input without "#" is upper-cased and prefixed, so "ff0000" becomes "#FF0000"; input
            // that already contains "#" is returned unchanged, with its case kept.
            return colorStr.contains("#") ?  colorStr :"#"+ colorStr.toUpperCase();
        }
        return "";
    }
    public static boolean isHexadecimal(String input) {
        // Strips every "#", not only a leading one, before testing, so "#abc" is checked as "ABC"
        // and passes.
        String uppercaseInput = input.toUpperCase().replace("#", "");
        boolean startsWith0X = uppercaseInput.startsWith("0X");
        if (startsWith0X) {
            uppercaseInput = uppercaseInput.substring(2); // 去掉 0X 前缀
        }
        // Needs at least one digit after the prefix is removed, so "", "#" and "0x" all return
        // false.
        boolean isHex = (!uppercaseInput.isEmpty() && uppercaseInput.matches("[0-9A-F]+"));
        return isHex;
    }

}
