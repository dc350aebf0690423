// Stand-in for Fabric Loader's Version (not available here).
package net.fabricmc.loader.api;

public interface Version {
    /** The version as the mod wrote it, e.g. "2.1.0". */
    String getFriendlyString();
}
