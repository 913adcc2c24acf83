/*
 * Tests whether a character sequence is null or has length zero; text made only of spaces is not
 * empty.
 */
package textutils;

public final class TextChecks {
    private TextChecks() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
