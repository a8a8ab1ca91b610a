/*
 * Answers block-state queries from the running game's block registry, listing each state property
 * of a block with all its value names and its default value name.
 */
package dev.rove.platform.target;

import dev.rove.platform.BlockStateDefinitionAccess;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** The running game's block registry, as the composition audit reads it. */
public final class MinecraftBlockStateDefinitions implements BlockStateDefinitionAccess {

  @Override
  public String targetId() {
    // A fixed string naming the targeted game and loader, not read from the running game.
    return "minecraft:26.1.2/neoforge:26.1.2.94";
  }

  @Override
  public Definition requireDefinition(String blockId) {
    Identifier id = Identifier.parse(blockId);
    // This check comes first because the block registry is a defaulted one: getValue on an unknown
    // id gives air instead of failing.
    if (!BuiltInRegistries.BLOCK.containsKey(id)) {
      throw new IllegalArgumentException("unknown target-engine block " + blockId);
    }
    Block block = BuiltInRegistries.BLOCK.getValue(id);
    BlockState defaults = block.defaultBlockState();
    // TreeMaps sort properties by name, so the result does not depend on the order in which the
    // block declares them.
    Map<String, Set<String>> properties = new TreeMap<>();
    Map<String, String> defaultProperties = new TreeMap<>();
    for (Property<?> property : block.getStateDefinition().getProperties()) {
      properties.put(property.getName(), names(property));
      defaultProperties.put(property.getName(), name(property, defaults));
    }
    return new Definition(blockId, properties, defaultProperties);
  }

  private static <T extends Comparable<T>> Set<String> names(Property<T> property) {
    Set<String> names = new LinkedHashSet<>();
    for (T value : property.getPossibleValues()) {
      names.add(property.getName(value));
    }
    return names;
  }

  private static <T extends Comparable<T>> String name(Property<T> property, BlockState state) {
    return property.getName(state.getValue(property));
  }
}
