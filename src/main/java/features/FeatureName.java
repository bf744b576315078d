/*
 * Names the features a FeatureFlags object can be asked about.
 */
package features;

public enum FeatureName {
    MOPUB
}
