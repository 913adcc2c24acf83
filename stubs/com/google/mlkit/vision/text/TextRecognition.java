// Stand-in for ML Kit's TextRecognition entry point (see TextRecognizer).
package com.google.mlkit.vision.text;

public final class TextRecognition {
    private TextRecognition() {
    }

    /**
     * Options are ignored; ML Kit picks the script model from them.
     */
    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TextRecognizer();
    }
}
