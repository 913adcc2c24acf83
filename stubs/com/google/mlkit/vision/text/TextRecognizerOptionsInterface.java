// Stand-in for ML Kit's TextRecognizerOptionsInterface (see TextRecognizer).
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface {
}
