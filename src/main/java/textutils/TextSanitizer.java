package textutils;

/**
 * Makes a value safe to send as a single header-like field: control characters are dropped and
 * the ends are trimmed.
 */
public final class TextSanitizer {
    private TextSanitizer() {
    }

    public static String sanitize(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Tabs and line breaks are controls too, and they are dropped rather than turned into
            // spaces: "a\tb" becomes "ab".
            if (!Character.isISOControl(c)) {
                builder.append(c);
            }
        }
        return builder.toString().trim();
    }
}
