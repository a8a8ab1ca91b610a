// Stand-in for NeoForge's Dist: only what rove uses.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
