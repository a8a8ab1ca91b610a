// Stand-in for Minecraft's BlockState: only what rove uses (property map plus delegation to its Block).
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState extends StateHolder<Block, BlockState> {
    /**
     * This stub encodes a state as one string such as "id[name=value,...]", and parsing skips
     * unknown property names and bad values. Minecraft's BlockState codec writes a map with a
     * block name and a properties compound.
     */
    public static final Codec<BlockState> CODEC = Codec.STRING.xmap(BlockState::parse, BlockState::serialize);

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return tag.contains(BuiltInRegistries.BLOCK.getKey(owner));
    }

    /**
     * This stub decides air by testing for AirBlock. Minecraft reads an air flag set in the
     * block's properties.
     */
    public boolean isAir() {
        return owner instanceof AirBlock;
    }

    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    public BlockState rotate(Rotation rotation) {
        return owner.rotate(this, rotation);
    }

    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hitResult) {
        return getBlock().useItemOn(stack, this, level, hitResult.getBlockPos(), player, hand, hitResult);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hitResult) {
        return getBlock().useWithoutItem(this, level, hitResult.getBlockPos(), player, hitResult);
    }

    public RenderShape getRenderShape() {
        return owner.getRenderShape(this);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return owner.getMapColor(this);
    }

    /**
     * This stub tests the collision shape and needs one box to cover the whole face. Minecraft
     * tests the block's support shape, so a face covered only by several boxes together still
     * counts as sturdy there.
     */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) {
        for (AABB box : getCollisionShape(level, pos).toAabbs()) {
            boolean fullX = box.minX <= 0 && box.maxX >= 1;
            boolean fullY = box.minY <= 0 && box.maxY >= 1;
            boolean fullZ = box.minZ <= 0 && box.maxZ >= 1;
            boolean sturdy = switch (direction) {
                case DOWN -> box.minY <= 0 && fullX && fullZ;
                case UP -> box.maxY >= 1 && fullX && fullZ;
                case NORTH -> box.minZ <= 0 && fullX && fullY;
                case SOUTH -> box.maxZ >= 1 && fullX && fullY;
                case WEST -> box.minX <= 0 && fullY && fullZ;
                case EAST -> box.maxX >= 1 && fullY && fullZ;
            };
            if (sturdy) {
                return true;
            }
        }
        return false;
    }

    public float getEnchantPowerBonus(LevelReader level, BlockPos pos) {
        return owner.getEnchantPowerBonus(this, level, pos);
    }

    public boolean canBeReplaced() {
        return owner.isReplaceable(this);
    }

    private static String serialize(BlockState state) {
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        return state.getValues().isEmpty() ? id : id + "[" + state.propertiesString() + "]";
    }

    private static BlockState parse(String text) {
        int bracket = text.indexOf('[');
        String id = bracket < 0 ? text : text.substring(0, bracket);
        BlockState state = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id)).defaultBlockState();
        if (bracket >= 0 && text.endsWith("]") && text.length() > bracket + 2) {
            for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
                int eq = pair.indexOf('=');
                Property<?> property = state.getBlock().getStateDefinition().getProperty(pair.substring(0, eq));
                if (property != null) {
                    state = withParsed(state, property, pair.substring(eq + 1));
                }
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withParsed(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }
}
