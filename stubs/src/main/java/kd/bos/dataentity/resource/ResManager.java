// Stand-in for the host platform: resource strings are their given text.
package kd.bos.dataentity.resource;

public class ResManager {
    /** Returns the text, formatted with the arguments where any are given. */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args != null && args.length > 0 ? String.format(text, args) : text;
    }
}
