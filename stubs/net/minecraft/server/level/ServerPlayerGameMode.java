// Stand-in for Minecraft's ServerPlayerGameMode: game mode, block use, item use and block breaking with NeoForge's events.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Handles block and item use and block breaking, posting NeoForge's events. It changes the game
 * mode without sending packets or events.
 */
public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    public boolean changeGameModeForPlayer(GameType gameType) {
        if (gameType == gameModeForPlayer) {
            return false;
        }
        gameModeForPlayer = gameType;
        gameType.updatePlayerAbilities(player.getAbilities());
        return true;
    }

    public boolean isCreative() {
        return gameModeForPlayer.isCreative();
    }

    // RightClickBlock first (cancel = its cancellation result); then the block (unless sneaking with an item), then the item's useOn.
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hitResult) {
        BlockPos pos = hitResult.getBlockPos();
        BlockState state = level.getBlockState(pos);
        if (gameModeForPlayer == GameType.SPECTATOR) {
            return InteractionResult.PASS;
        }
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hitResult));
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isSecondaryUseActive() && holding)) {
            InteractionResult result = state.useItemOn(player.getItemInHand(hand), level, player, hand, hitResult);
            if (result.consumesAction()) {
                return result;
            }
            if (result instanceof InteractionResult.Pass && hand == InteractionHand.MAIN_HAND) {
                result = state.useWithoutItem(level, player, hitResult);
                if (result.consumesAction()) {
                    return result;
                }
            }
        }
        if (stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        int count = stack.getCount();
        InteractionResult result = stack.useOn(new UseOnContext(player, hand, hitResult));
        if (isCreative()) {
            stack.setCount(count);
        }
        return result;
    }

    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        int count = stack.getCount();
        InteractionResult result = stack.getItem().use(level, player, hand);
        ItemStack held = player.getItemInHand(hand);
        if (isCreative() && held == stack) {
            stack.setCount(count);
        }
        if (held.isEmpty()) {
            player.setItemInHand(hand, ItemStack.EMPTY);
        }
        return result;
    }

    // BreakBlockEvent first (cancel = nothing breaks; the client is told the block is still there), then removal and drops.
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        // Adventure mode can never break a block here. Real adventure players can break blocks
        // that their held item is allowed to break.
        if (state.isAir() || gameModeForPlayer == GameType.SPECTATOR || gameModeForPlayer == GameType.ADVENTURE) {
            return false;
        }
        BreakBlockEvent event = NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, state));
        if (event.isCanceled()) {
            if (event.shouldNotifyClient()) {
                level.sendBlockUpdated(pos, state, state, 3);
            }
            return false;
        }
        if (!level.removeBlock(pos, false)) {
            return false;
        }
        if (!isCreative() && level.getGameRules().get(GameRules.BLOCK_DROPS) && state.getBlock().properties().hasLootTable()
                && !new ItemStack(state.getBlock().asItem()).isEmpty()) {
            // Drops exactly one stack of the block's own item. The real game rolls the block's
            // loot table to decide what drops.
            level.droppedItems.add(new ServerLevel.DroppedItem(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D,
                    new ItemStack(state.getBlock().asItem())));
        }
        return true;
    }
}
