/*
 * Left-pads a string with zeros to a fixed width.
 */
package shared.core.android.util.log;

public class StringPadding {
    /**
     * Left-pads s with '0' up to len characters; a longer s is returned unchanged.
     * Example: pad("1a", 4) gives "001a".
     */
    public static String pad(String s, int len) {
        StringBuilder sb = new StringBuilder();
        // Runs len minus the length of s times, and not at all when s already has len characters
        // or more.
        for (int i = s.length(); i < len; i++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }
}
