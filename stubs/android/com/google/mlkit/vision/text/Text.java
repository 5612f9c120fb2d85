// Stands in for ML Kit text recognition (com.google.mlkit.vision.text.Text): the recognized text.
package com.google.mlkit.vision.text;

public final class Text {
    private final String text;

    Text(String text) { this.text = text; }
    public String getText() { return text; }
}
