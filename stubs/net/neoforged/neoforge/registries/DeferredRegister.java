// Stand-in for NeoForge's DeferredRegister: only what rove uses, plus the hook the game layer fires registration through.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private static final List<DeferredRegister<?>> ALL = new ArrayList<>();

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean attached;
    private boolean fired;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public static Blocks createBlocks(String namespace) {
        return new Blocks(namespace);
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    public static Entities createEntities(String namespace) {
        return new Entities(namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        if (fired) {
            throw new IllegalStateException("Cannot register new entries after registration has fired: " + name);
        }
        DeferredHolder<T, I> holder = createHolder(registryKey, Identifier.fromNamespaceAndPath(namespace, name));
        if (entries.putIfAbsent(holder, supplier) != null) {
            throw new IllegalArgumentException("Duplicate registration " + name);
        }
        return holder;
    }

    protected <I extends T> DeferredHolder<T, I> createHolder(ResourceKey<? extends Registry<T>> registryKey, Identifier id) {
        return new DeferredHolder<>(registryKey, id);
    }

    public void register(IEventBus bus) {
        // Only marks the register as attached; NeoForge adds a RegisterEvent listener to the bus,
        // while here entries are added when fireRegistration runs.
        if (attached) {
            throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        }
        attached = true;
    }

    public String getNamespace() {
        return namespace;
    }

    public static List<DeferredRegister<?>> all() {
        synchronized (ALL) {
            return List.copyOf(ALL);
        }
    }

    // Fires every attached DeferredRegister in Minecraft's order: blocks, items, entities, block entities, menus, then the rest.
    public static void fireRegistration() {
        List<ResourceKey<?>> order = List.of(Registries.BLOCK, Registries.ITEM, Registries.ENTITY_TYPE,
                Registries.BLOCK_ENTITY_TYPE, Registries.MENU);
        List<DeferredRegister<?>> registers = all();
        for (ResourceKey<?> key : order) {
            for (DeferredRegister<?> register : registers) {
                if (register.registryKey.equals(key)) {
                    register.addEntries();
                }
            }
        }
        for (DeferredRegister<?> register : registers) {
            register.addEntries();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void addEntries() {
        if (!attached || fired) {
            return;
        }
        fired = true;
        Registry registry = BuiltInRegistries.registry(registryKey);
        for (Map.Entry<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entry : entries.entrySet()) {
            T value = entry.getValue().get();
            if (value == null) {
                throw new IllegalStateException("Supplier returned null for " + entry.getKey().getId());
            }
            ((DeferredHolder) entry.getKey()).bind(value);
            if (registry != null) {
                Registry.register(registry, entry.getKey().getId(), value);
            }
        }
    }

    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) {
            super(Registries.BLOCK, namespace);
        }

        @SuppressWarnings("unchecked")
        public <B extends Block> DeferredBlock<B> registerBlock(String name,
                Function<BlockBehaviour.Properties, ? extends B> factory, Supplier<BlockBehaviour.Properties> properties) {
            // The properties reach the factory unchanged, while NeoForge first sets the block's
            // registry id on them, which Minecraft's Block constructor requires.
            return (DeferredBlock<B>) register(name, () -> factory.apply(properties.get()));
        }

        @Override
        protected <I extends Block> DeferredHolder<Block, I> createHolder(ResourceKey<? extends Registry<Block>> registryKey, Identifier id) {
            return new DeferredBlock<>(registryKey, id);
        }
    }

    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) {
            super(Registries.ITEM, namespace);
        }

        @SuppressWarnings("unchecked")
        public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, ? extends I> factory) {
            // A fresh Item.Properties is passed without a registry id, unlike NeoForge, which sets
            // the item's id before calling the factory.
            return (DeferredItem<I>) register(name, () -> factory.apply(new Item.Properties()));
        }

        public DeferredItem<Item> registerSimpleItem(String name) {
            return registerItem(name, Item::new);
        }

        @Override
        protected <I extends Item> DeferredHolder<Item, I> createHolder(ResourceKey<? extends Registry<Item>> registryKey, Identifier id) {
            return new DeferredItem<>(registryKey, id);
        }
    }

    public static class Entities extends DeferredRegister<EntityType<?>> {
        protected Entities(String namespace) {
            super(Registries.ENTITY_TYPE, namespace);
        }

        public <E extends Entity> DeferredHolder<EntityType<?>, EntityType<E>> registerEntityType(String name,
                EntityType.EntityFactory<E> factory, MobCategory category, UnaryOperator<EntityType.Builder<E>> builder) {
            Identifier id = Identifier.fromNamespaceAndPath(getNamespace(), name);
            return register(name, () -> builder.apply(EntityType.Builder.of(factory, category))
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
        }
    }
}
