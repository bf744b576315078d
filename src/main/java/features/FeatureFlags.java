/*
 * Answers feature checks for callers that ask by FeatureName.
 */
package features;

public class FeatureFlags {
    // nothing turns a feature off, so every feature is on
    public boolean isEnabled(FeatureName feature) {
        return true;
    }
}
