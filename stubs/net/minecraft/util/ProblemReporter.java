// Stand-in for Minecraft's ProblemReporter: only what rove uses.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
    };
}
