// Stand-in for the ad SDK glue: the ad placements the app names.
package net.mivorio.dev715649.app1008533;

public class AdSettings {
    public enum AdConfig { CONTENT }
}
