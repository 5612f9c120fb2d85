// Stands in for ML Kit (com.google.mlkit.vision.common.InputImage): keeps the camera frame, which comes upright here.
package com.google.mlkit.vision.common;

import android.media.Image;

public final class InputImage {
    private final Image image;

    private InputImage(Image image) { this.image = image; }
    /**
     * rotationDegrees is dropped; ML Kit would rotate the image by it.
     */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) { return new InputImage(image); }
    public Image getMediaImage() { return image; }
}
