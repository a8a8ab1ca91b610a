// Stand-in for Minecraft's MapColor: only what rove uses (a subset of the vanilla palette with real ids).
package net.minecraft.world.level.material;

public class MapColor {
    private static final MapColor[] MATERIAL_COLORS = new MapColor[64];
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 8368696);
    public static final MapColor SAND = new MapColor(2, 16247203);
    public static final MapColor WOOL = new MapColor(3, 13092807);
    public static final MapColor FIRE = new MapColor(4, 16711680);
    public static final MapColor METAL = new MapColor(6, 10987431);
    public static final MapColor SNOW = new MapColor(8, 16777215);
    public static final MapColor DIRT = new MapColor(10, 9923917);
    public static final MapColor STONE = new MapColor(11, 7368816);
    public static final MapColor WATER = new MapColor(12, 4210943);
    public static final MapColor WOOD = new MapColor(13, 9402184);
    public static final MapColor COLOR_YELLOW = new MapColor(18, 15066419);
    public static final MapColor COLOR_LIGHT_GRAY = new MapColor(22, 10066329);
    public static final MapColor COLOR_PURPLE = new MapColor(24, 8339378);
    public static final MapColor COLOR_BROWN = new MapColor(26, 6704179);
    public static final MapColor COLOR_GREEN = new MapColor(27, 6717235);
    public static final MapColor COLOR_RED = new MapColor(28, 10040115);
    public static final MapColor COLOR_BLACK = new MapColor(29, 1644825);
    public static final MapColor GOLD = new MapColor(30, 16445005);
    public static final MapColor PODZOL = new MapColor(34, 8476209);
    public static final MapColor DEEPSLATE = new MapColor(59, 6579300);
    public final int col;
    public final int id;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
        MATERIAL_COLORS[id] = this;
    }

    /**
     * This stub returns NONE for an out-of-range id. Minecraft rejects such an id with an
     * exception and returns NONE only for an empty slot inside the range.
     */
    public static MapColor byId(int id) {
        MapColor color = id >= 0 && id < MATERIAL_COLORS.length ? MATERIAL_COLORS[id] : null;
        return color == null ? NONE : color;
    }

    public static int getColorFromPackedId(int packedId) {
        int id = packedId & 255;
        return byId(id >> 2).calculateARGBColor(MapColor.Brightness.byId(id & 3));
    }

    public int calculateARGBColor(MapColor.Brightness brightness) {
        if (this == NONE) {
            return 0;
        }
        int modifier = brightness.modifier;
        int r = (col >> 16 & 255) * modifier / 255;
        int g = (col >> 8 & 255) * modifier / 255;
        int b = (col & 255) * modifier / 255;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    public byte getPackedId(MapColor.Brightness brightness) {
        return (byte) (id << 2 | brightness.id & 3);
    }

    public enum Brightness {
        LOW(0, 180),
        NORMAL(1, 220),
        HIGH(2, 255),
        LOWEST(3, 135);

        public final int id;
        public final int modifier;

        Brightness(int id, int modifier) {
            this.id = id;
            this.modifier = modifier;
        }

        public static MapColor.Brightness byId(int id) {
            return values()[id & 3];
        }
    }
}
