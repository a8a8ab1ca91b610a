// Stand-in for Minecraft's Blocks: the vanilla blocks rove names plus a few plain building blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public class Blocks {
    public static final Block AIR = register("air", new AirBlock(BlockBehaviour.Properties.of().noCollision().noLootTable().replaceable()));
    public static final Block VOID_AIR = register("void_air", new AirBlock(BlockBehaviour.Properties.of().noCollision().noLootTable().replaceable()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F)));
    /**
     * A plain Block; Minecraft's grass block is a GrassBlock with a snowy state.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.GRASS).strength(0.6F)));
    public static final Block DIRT = register("dirt", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.DIRT).strength(0.5F)));
    public static final Block OAK_PLANKS = register("oak_planks", planks(MapColor.WOOD));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", planks(MapColor.PODZOL));
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", planks(MapColor.COLOR_BROWN));
    public static final Block BEDROCK = register("bedrock", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, BlockBehaviour.Properties.of().mapColor(MapColor.WATER).replaceable().noCollision().strength(100.0F).noLootTable()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, BlockBehaviour.Properties.of().mapColor(MapColor.FIRE).replaceable().noCollision().strength(100.0F).noLootTable()));
    public static final Block SAND = register("sand", new FallingBlock(BlockBehaviour.Properties.of().mapColor(MapColor.SAND).strength(0.5F)));
    public static final Block OAK_LOG = register("oak_log", log(MapColor.WOOD));
    public static final Block STRIPPED_SPRUCE_LOG = register("stripped_spruce_log", log(MapColor.PODZOL));
    public static final Block STRIPPED_DARK_OAK_LOG = register("stripped_dark_oak_log", log(MapColor.COLOR_BROWN));
    /**
     * A plain Block; Minecraft's sponge is a SpongeBlock, which soaks up water.
     */
    public static final Block SPONGE = register("sponge", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_YELLOW).strength(0.6F)));
    public static final Block WHITE_BED = register("white_bed", new BedBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOL).strength(0.2F).noOcclusion()));
    public static final Block RED_BED = register("red_bed", new BedBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED).strength(0.2F).noOcclusion()));
    /**
     * Both pistons, the head and the moving piston are plain Blocks, not Minecraft's
     * PistonBaseBlock, PistonHeadBlock and MovingPistonBlock.
     */
    public static final Block STICKY_PISTON = register("sticky_piston", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F)));
    public static final Block PISTON = register("piston", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F)));
    public static final Block PISTON_HEAD = register("piston_head", new Block(BlockBehaviour.Properties.of().strength(1.5F).noLootTable()));
    public static final Block WHITE_WOOL = register("white_wool", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.SNOW).strength(0.8F)));
    public static final Block MOVING_PISTON = register("moving_piston", new Block(BlockBehaviour.Properties.of().strength(-1.0F).noCollision().noLootTable().noOcclusion()));
    public static final Block BOOKSHELF = register("bookshelf", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(1.5F)) {
                @Override
                public float getEnchantPowerBonus(BlockState state, LevelReader level, BlockPos pos) {
                    return 1.0F;
                }
            });
    /**
     * A plain Block with no block entity; Minecraft's SpawnerBlock holds one.
     */
    public static final Block SPAWNER = register("spawner", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(5.0F).noOcclusion()));
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.5F)));
    public static final Block FURNACE = register("furnace", new FurnaceBlock(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.5F)));
    public static final Block LADDER = register("ladder", new LadderBlock(BlockBehaviour.Properties.of().strength(0.4F).noOcclusion()));
    /**
     * Plain Blocks, not Minecraft's RedstoneTorchBlock and RedstoneWallTorchBlock.
     */
    public static final Block REDSTONE_TORCH = register("redstone_torch", new Block(BlockBehaviour.Properties.of().noCollision().strength(0.0F)));
    public static final Block REDSTONE_WALL_TORCH = register("redstone_wall_torch", new Block(BlockBehaviour.Properties.of().noCollision().strength(0.0F)));
    public static final Block SPRUCE_FENCE = register("spruce_fence", new FenceBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PODZOL).strength(2.0F, 3.0F)));
    /**
     * A plain Block, not NetherPortalBlock; the end portal, frame and gateway likewise lack
     * Minecraft's own classes.
     */
    public static final Block NETHER_PORTAL = register("nether_portal", new Block(BlockBehaviour.Properties.of().noCollision().strength(-1.0F).noLootTable()));
    public static final Block ENCHANTING_TABLE = register("enchanting_table", new EnchantingTableBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED).strength(5.0F, 1200.0F)));
    public static final Block END_PORTAL = register("end_portal", new Block(BlockBehaviour.Properties.of().noCollision().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GREEN).strength(-1.0F, 3600000.0F).noLootTable()));
    /**
     * The three command blocks are plain Blocks without block entities, unlike Minecraft's
     * CommandBlock.
     */
    public static final Block COMMAND_BLOCK = register("command_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BROWN).strength(-1.0F, 3600000.0F).noLootTable()));
    /**
     * A plain Block, not Minecraft's PoweredBlock.
     */
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.FIRE).strength(5.0F, 6.0F)));
    public static final Block BARRIER = register("barrier", new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.8F).noLootTable().noOcclusion()));
    /**
     * A plain Block without the level state of Minecraft's LightBlock.
     */
    public static final Block LIGHT = register("light", new Block(BlockBehaviour.Properties.of().replaceable().strength(-1.0F, 3600000.8F).noLootTable().noOcclusion().noCollision()));
    public static final Block SPRUCE_SLAB = register("spruce_slab", new SlabBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PODZOL).strength(2.0F, 3.0F)));
    public static final Block SPRUCE_FENCE_GATE = register("spruce_fence_gate", new FenceGateBlock(BlockBehaviour.Properties.of().mapColor(MapColor.PODZOL).strength(2.0F, 3.0F)));
    public static final Block SPRUCE_STAIRS = register("spruce_stairs", new StairBlock(SPRUCE_PLANKS.defaultBlockState(), BlockBehaviour.Properties.ofFullCopy(SPRUCE_PLANKS)));
    public static final Block END_GATEWAY = register("end_gateway", new Block(BlockBehaviour.Properties.of().noCollision().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block REPEATING_COMMAND_BLOCK = register("repeating_command_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block CHAIN_COMMAND_BLOCK = register("chain_command_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GREEN).strength(-1.0F, 3600000.0F).noLootTable()));
    /**
     * Structure void, structure block and jigsaw are plain Blocks here, unlike Minecraft's own
     * classes for them.
     */
    public static final Block STRUCTURE_VOID = register("structure_void", new Block(BlockBehaviour.Properties.of().replaceable().noCollision().noLootTable()));
    public static final Block STRUCTURE_BLOCK = register("structure_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_GRAY).strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block JIGSAW = register("jigsaw", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_GRAY).strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block BARREL = register("barrel", new BarrelBlock(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.5F)));
    /**
     * Plain Block, not Minecraft's SmithingTableBlock; the grindstone is likewise no
     * GrindstoneBlock.
     */
    public static final Block SMITHING_TABLE = register("smithing_table", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.5F)));
    public static final Block GRINDSTONE = register("grindstone", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(2.0F, 6.0F)));
    public static final Block BELL = register("bell", new BellBlock(BlockBehaviour.Properties.of().mapColor(MapColor.GOLD).strength(5.0F)));
    public static final Block ANVIL = register("anvil", new AnvilBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(5.0F, 1200.0F)));
    /**
     * A plain Block, without the lit and count states of Minecraft's CandleBlock.
     */
    public static final Block CANDLE = register("candle", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.SAND).noOcclusion().strength(0.1F)));
    /**
     * A plain Block, without the charge state of Minecraft's RespawnAnchorBlock.
     */
    public static final Block RESPAWN_ANCHOR = register("respawn_anchor", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(50.0F, 1200.0F)));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.DEEPSLATE).strength(3.5F, 6.0F)));

    public static void bootstrap() {
    }

    private static Block planks(MapColor color) {
        return new Block(BlockBehaviour.Properties.of().mapColor(color).strength(2.0F, 3.0F));
    }

    private static Block log(MapColor color) {
        return new RotatedPillarBlock(BlockBehaviour.Properties.of().mapColor(color).strength(2.0F));
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }
}
