// Stands in for ML Kit text recognition (TextRecognizerOptions): Latin script, tesseract's default English model.
package com.google.mlkit.vision.text.latin;

public final class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();
    private TextRecognizerOptions() {}
}
