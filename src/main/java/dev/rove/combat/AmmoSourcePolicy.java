package dev.rove.combat;

/** Ship ammunition has priority; Creative materials are used only when no rounds are available. */
public final class AmmoSourcePolicy {
    public enum Source { SHIP, PLAYER, CREATIVE_PLAYER, NONE }

    private AmmoSourcePolicy() {
    }

    public static Source choose(int shipRounds, int playerRounds, boolean playerHasInfiniteMaterials) {
        if (shipRounds < 0 || playerRounds < 0) {
            throw new IllegalArgumentException("ammunition counts must be nonnegative");
        }
        if (shipRounds > 0) return Source.SHIP;
        if (playerRounds > 0) return Source.PLAYER;
        return playerHasInfiniteMaterials ? Source.CREATIVE_PLAYER : Source.NONE;
    }
}
