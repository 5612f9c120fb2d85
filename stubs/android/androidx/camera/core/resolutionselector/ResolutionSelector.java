// Stands in for CameraX (androidx.camera.core.resolutionselector.ResolutionSelector); frames keep the picture's size.
package androidx.camera.core.resolutionselector;

public final class ResolutionSelector {
    public static final class Builder {
        public Builder setResolutionStrategy(ResolutionStrategy strategy) { return this; }
        public ResolutionSelector build() { return new ResolutionSelector(); }
    }
}
