// Stand-in for the game's ProblemReporter (not available here): where reading and writing saved data
// reports what it skipped. DISCARDING, the only reporter here, drops every report.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
    };
}
