// Stands in for CameraX (androidx.camera.core.resolutionselector.ResolutionStrategy).
package androidx.camera.core.resolutionselector;

public final class ResolutionStrategy {
    public static final int FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1;
    /**
     * Both arguments are ignored here.
     */
    public ResolutionStrategy(android.util.Size boundSize, int fallbackRule) {}
}
