// Stand-in for Minecraft's GameRules: only what rove uses (per-level rule values over defaults).
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

public final class GameRules {
    public static final GameRule<Boolean> ENTITY_DROPS = new GameRule<>("entity_drops", Boolean.class, true);
    public static final GameRule<Boolean> TNT_EXPLODES = new GameRule<>("tnt_explodes", Boolean.class, true);
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mob_griefing", Boolean.class, true);
    public static final GameRule<Boolean> BLOCK_DROPS = new GameRule<>("block_drops", Boolean.class, true);
    private final Map<GameRule<?>, Object> values = new HashMap<>();

    public <T> T get(GameRule<T> rule) {
        Object value = values.get(rule);
        return value == null ? rule.defaultValue() : rule.valueClass().cast(value);
    }

    public <T> void set(GameRule<T> rule, T value) {
        values.put(rule, value);
    }
}
