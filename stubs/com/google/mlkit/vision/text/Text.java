// Stand-in for ML Kit's recognised Text (see TextRecognizer): blocks of lines of elements (words),
// each element with its box in the input bitmap's pixels and a confidence in [0, 1].
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike ML Kit's Text, this stub has no getText; read words through the blocks.
 */
public class Text {
    final List<TextBlock> blocks = new ArrayList<>();

    public List<TextBlock> getTextBlocks() {
        return blocks;
    }

    public static class TextBlock {
        final List<Line> lines = new ArrayList<>();

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        final List<Element> elements = new ArrayList<>();

        public List<Element> getElements() {
            return elements;
        }
    }

    public static class Element {
        private final String text;
        private final Rect box;
        private final float confidence;

        Element(String text, Rect box, float confidence) {
            this.text = text;
            this.box = box;
            this.confidence = confidence;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return box;
        }

        public float getConfidence() {
            return confidence;
        }
    }
}
