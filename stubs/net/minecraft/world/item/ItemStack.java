// Stand-in for Minecraft's ItemStack: only what rove uses.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;

/**
 * Stacks carry no data components in this stub, so they compare, copy, size and encode by item and
 * count alone, unlike Minecraft's stacks.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    // Encoded as "namespace:path" or "namespace:path*count"; the empty stack is "".
    public static final Codec<ItemStack> CODEC = Codec.STRING.xmap(ItemStack::parse, ItemStack::format);

    private final Item item;
    private int count;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    /**
     * Compares the items only, since this stub has no components; Minecraft also requires equal
     * components here.
     */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && (a.isEmpty() == b.isEmpty());
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) {
            return true;
        }
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return !isEmpty() && tag.contains(BuiltInRegistries.ITEM.getKey(getItem()));
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(getCount() + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public void limitSize(int maxSize) {
        if (!isEmpty() && getCount() > maxSize) {
            setCount(maxSize);
        }
    }

    public void consume(int amount, LivingEntity entity) {
        if (entity instanceof Player player && player.hasInfiniteMaterials()) {
            return;
        }
        shrink(amount);
    }

    /**
     * Always the item's default size; Minecraft reads the stack's own max-stack-size component,
     * which can differ.
     */
    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count);
    }

    public ItemStack copyWithCount(int count) {
        return isEmpty() ? EMPTY : new ItemStack(item, count);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack result = copyWithCount(taken);
        shrink(taken);
        return result;
    }

    /**
     * Hands straight to the item, without the player-ability and adventure-mode checks Minecraft's
     * ItemStack.useOn makes first.
     */
    public InteractionResult useOn(UseOnContext context) {
        return getItem().useOn(context);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }

    private static ItemStack parse(String text) {
        if (text.isEmpty()) {
            return EMPTY;
        }
        int star = text.lastIndexOf('*');
        String id = star < 0 ? text : text.substring(0, star);
        int count = star < 0 ? 1 : Integer.parseInt(text.substring(star + 1));
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        return item == null || item == Items.AIR ? EMPTY : new ItemStack(item, count);
    }

    private static String format(ItemStack stack) {
        if (stack.isEmpty()) {
            return "";
        }
        String id = String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        return stack.getCount() == 1 ? id : id + "*" + stack.getCount();
    }
}
