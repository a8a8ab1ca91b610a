/*
 * Declares every block, item, entity type, menu type and block entity type added under the "rove"
 * namespace, each as a deferred holder created when this class initializes. Nothing reaches the
 * game registries until register is called with the mod bus. Holders resolve with get only after
 * the registry events have run, so entries that refer to each other do so inside factory lambdas.
 * register also adds a listener that puts eight items in the tools and utilities creative tab.
 */
package dev.rove.registry;

import dev.rove.block.BrigCannonBlock;
import dev.rove.block.BrigSailPanelBlock;
import dev.rove.block.BrigStrakeBlock;
import dev.rove.block.CoherentSailBlock;
import dev.rove.block.HelmWheelBlock;
import dev.rove.composition.ArmedShipHullProfile;
import dev.rove.entity.RoveBrigEntity;
import dev.rove.entity.RoveCannonballEntity;
import dev.rove.entity.RoveSloopEntity;
import dev.rove.inventory.PagedCargoMenu;
import dev.rove.item.BrigPlacementItem;
import dev.rove.item.SloopPlacementItem;
import dev.rove.localmap.LocalMapBlock;
import dev.rove.localmap.LocalMapBlockEntity;
import dev.rove.localmap.LocalMapDisplayItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class RoveRegistries {
    /**
     * Entries are only queued on these registers; register binds them to the bus so each is added
     * during its registry's event.
     */
    public static final DeferredRegister.Entities ENTITIES =
            DeferredRegister.createEntities("rove");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("rove");
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("rove");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "rove");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "rove");

    /**
     * Plain items with default properties. The brig and galleon factories below read
     * CANNONBALL_ITEM each time they build an entity.
     */
    public static final DeferredItem<Item> DECK_CANNON_ITEM =
            ITEMS.registerSimpleItem("deck_cannon");
    public static final DeferredItem<Item> CANNONBALL_ITEM =
            ITEMS.registerSimpleItem("cannonball");

    public static final DeferredBlock<HelmWheelBlock> HELM_WHEEL_BLOCK =
            BLOCKS.registerBlock("helm_wheel", HelmWheelBlock::new, () -> BlockBehaviour.Properties.of()
                    .strength(2.0F, 3.0F)
                    .noOcclusion());
    /**
     * noCollision lets entities pass through the sail block, and noOcclusion keeps the faces
     * behind it drawn.
     */
    public static final DeferredBlock<CoherentSailBlock> COHERENT_SAIL_BLOCK =
            BLOCKS.registerBlock("coherent_sail", CoherentSailBlock::new, () -> BlockBehaviour.Properties.of()
                    .strength(0.8F)
                    .noCollision()
                    .noOcclusion());
    /**
     * A destroy time of -1 makes the block unbreakable by mining, and the 3,600,000 resistance
     * matches bedrock. With noLootTable it drops nothing if removed another way.
     */
    public static final DeferredBlock<LocalMapBlock> LOCAL_MAP_BLOCK =
            BLOCKS.registerBlock("local_map_display", LocalMapBlock::new, () -> BlockBehaviour.Properties.of()
                    .strength(-1.0F, 3_600_000.0F)
                    .noOcclusion()
                    .noLootTable());
    /**
     * The type is valid only on the local map block. LOCAL_MAP_BLOCK.get() stays inside the
     * supplier because the block is unresolved until block registration has run.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LocalMapBlockEntity>>
            LOCAL_MAP_BLOCK_ENTITY = BLOCK_ENTITY_TYPES.register("local_map_display", () -> new BlockEntityType<>(
                    LocalMapBlockEntity::new, LOCAL_MAP_BLOCK.get()));

    /**
     * Item factories run during item registration, after blocks are registered, so their get()
     * calls on block holders resolve.
     */
    public static final DeferredItem<LocalMapDisplayItem> LOCAL_MAP_DISPLAY_ITEM =
            ITEMS.registerItem("local_map_display", properties -> new LocalMapDisplayItem(
                    LOCAL_MAP_BLOCK.get(), properties));
    public static final DeferredItem<BlockItem> HELM_WHEEL_ITEM =
            ITEMS.registerItem("helm_wheel", properties -> new BlockItem(HELM_WHEEL_BLOCK.get(), properties));
    public static final DeferredItem<BlockItem> SAIL_ITEM =
            ITEMS.registerItem("sail", properties -> new BlockItem(COHERENT_SAIL_BLOCK.get(), properties));

    /**
     * Every brig block below uses noLootTable, so breaking one yields no drop. This class
     * registers no item for any of them.
     */
    public static final DeferredBlock<BrigSailPanelBlock> BRIG_SAIL_PANEL_BLOCK =
            BLOCKS.registerBlock("brig_sail_panel", BrigSailPanelBlock::new, () -> BlockBehaviour.Properties.of()
                    .strength(0.8F)
                    .noCollision()
                    .noOcclusion()
                    .noLootTable());
    public static final DeferredBlock<BrigCannonBlock> BRIG_CANNON_BLOCK =
            BLOCKS.registerBlock("brig_cannon", BrigCannonBlock::new, () -> BlockBehaviour.Properties.of()
                    .strength(3.0F, 6.0F)
                    .noOcclusion()
                    .noLootTable());
    public static final DeferredBlock<BrigStrakeBlock> BRIG_STRAKE_BLOCK =
            BLOCKS.registerBlock("brig_strake", BrigStrakeBlock::new, () -> BlockBehaviour.Properties.of()
                    .strength(1.8F, 3.0F)
                    .noCollision()
                    .noOcclusion()
                    .noLootTable());
    public static final DeferredBlock<Block> BRIG_HULL_PLANKS_BLOCK =
            BLOCKS.registerBlock("brig_hull_planks", Block::new, () -> BlockBehaviour.Properties.of()
                    .strength(2.2F, 3.5F)
                    .noLootTable());
    public static final DeferredBlock<SlabBlock> BRIG_DECK_SLAB_BLOCK =
            BLOCKS.registerBlock("brig_deck_slab", SlabBlock::new, () -> BlockBehaviour.Properties.of()
                    .strength(2.0F, 3.0F)
                    .noLootTable());
    public static final DeferredBlock<RotatedPillarBlock> BRIG_TIMBER_BLOCK =
            BLOCKS.registerBlock("brig_timber", RotatedPillarBlock::new, () -> BlockBehaviour.Properties.of()
                    .strength(2.4F, 3.5F)
                    .noLootTable());

    /**
     * sized takes width then height in blocks, clientTrackingRange is in chunks, and
     * updateInterval(1) sends updates every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RoveCannonballEntity>>
            CANNONBALL_ENTITY = ENTITIES.registerEntityType(
                    "cannonball",
                    RoveCannonballEntity::new,
                    MobCategory.MISC,
                    builder -> builder.sized(0.35F, 0.35F)
                            .clientTrackingRange(8)
                            .updateInterval(1));
    /**
     * SLOOP_ITEM is declared further down, so it is named through the class to avoid an illegal
     * forward reference. The method reference is evaluated only when the factory builds an entity,
     * after all static fields are set.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RoveSloopEntity>>
            SLOOP_ENTITY = ENTITIES.registerEntityType(
                    "sloop_vehicle",
                    (type, level) -> new RoveSloopEntity(type, level, RoveRegistries.SLOOP_ITEM::get),
                    MobCategory.MISC,
                    builder -> builder.noLootTable()
                            .sized(7.0F, 10.0F)
                            .eyeHeight(5.0F)
                            .clientTrackingRange(16)
                            .updateInterval(1));
    /**
     * Each brig gets the resolved cannonball item at construction. Its placement item is passed as
     * a supplier because BRIG_ITEM is declared below.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RoveBrigEntity>>
            BRIG_ENTITY = ENTITIES.registerEntityType(
                    "brig_vehicle",
                    (type, level) -> new RoveBrigEntity(
                            type, level, RoveRegistries.BRIG_ITEM::get, CANNONBALL_ITEM.get()),
                    MobCategory.MISC,
                    builder -> builder.noLootTable()
                            .sized(10.0F, 10.0F)
                            .eyeHeight(5.0F)
                            .clientTrackingRange(20)
                            .updateInterval(1));
    /**
     * The galleon reuses RoveBrigEntity with the GALLEON hull profile, which the brig factory
     * above omits. It has a larger box, a higher eye and a 32-chunk tracking range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RoveBrigEntity>>
            GALLEON_ENTITY = ENTITIES.registerEntityType(
                    "galleon_vehicle",
                    (type, level) -> new RoveBrigEntity(
                            type, level, RoveRegistries.GALLEON_ITEM::get, CANNONBALL_ITEM.get(),
                            ArmedShipHullProfile.GALLEON),
                    MobCategory.MISC,
                    builder -> builder.noLootTable()
                            .sized(12.0F, 12.0F)
                            .eyeHeight(6.0F)
                            .clientTrackingRange(32)
                            .updateInterval(1));
    /**
     * Placement items stack to one and hold the entity holder itself rather than a resolved
     * EntityType.
     */
    public static final DeferredItem<SloopPlacementItem>
            SLOOP_ITEM = ITEMS.registerItem(
                    "sloop_vehicle",
                    properties -> new SloopPlacementItem(SLOOP_ENTITY, properties.stacksTo(1)));
    public static final DeferredItem<BrigPlacementItem>
            BRIG_ITEM = ITEMS.registerItem(
                    "brig_vehicle",
                    properties -> new BrigPlacementItem(BRIG_ENTITY, properties.stacksTo(1)));
    public static final DeferredItem<BrigPlacementItem>
            GALLEON_ITEM = ITEMS.registerItem(
                    "galleon_vehicle",
                    properties -> new BrigPlacementItem(GALLEON_ENTITY, properties.stacksTo(1)));

    /**
     * MenuType uses PagedCargoMenu::client to build the client-side menu when the server opens
     * one, with the default feature flag set.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<PagedCargoMenu>> CARGO_MENU =
            MENUS.register("cargo", () -> new MenuType<>(PagedCargoMenu::client, FeatureFlags.DEFAULT_FLAGS));

    private RoveRegistries() {
    }

    /**
     * Call once while the mod is constructed, before the registry events fire. Any holder's get
     * throws until these registers are bound and their events have run.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        BLOCKS.register(modBus);
        MENUS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
        modBus.addListener(RoveRegistries::addCreativeItems);
    }

    /**
     * The listener runs for every creative tab, so the key check keeps these items out of all tabs
     * but tools and utilities. They are appended there in the order accepted.
     */
    private static void addCreativeItems(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            event.accept(SLOOP_ITEM);
            event.accept(BRIG_ITEM);
            event.accept(GALLEON_ITEM);
            event.accept(DECK_CANNON_ITEM);
            event.accept(CANNONBALL_ITEM);
            event.accept(HELM_WHEEL_ITEM);
            event.accept(LOCAL_MAP_DISPLAY_ITEM);
            event.accept(SAIL_ITEM);
        }
    }
}
