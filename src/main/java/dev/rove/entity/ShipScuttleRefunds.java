/*
 * Reads the shaped crafting recipe bundled on the classpath for a ship class and turns it into
 * item stacks, counting one item for each non-space symbol in the pattern. The recipe must be
 * shaped and must craft exactly one of the class's vehicle item. A missing resource, a mismatch,
 * an unknown key or an unsupported ingredient raises IllegalStateException. Tag ingredients are
 * replaced by one fixed item per tag.
 */
package dev.rove.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.rove.vehicle.ReplacementShipClass;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Exact returnable quantities derived from the per-class replacement recipe. */
final class ShipScuttleRefunds {
	/**
	 * Maps each allowed tag to the single item refunded in its place; ingredientId rejects any tag
	 * not listed here.
	 */
	private static final Map<String, String> TAG_REPRESENTATIVES = Map.of(
		"minecraft:wool", "minecraft:white_wool",
		"minecraft:planks", "minecraft:oak_planks");

	private ShipScuttleRefunds() {
	}

	static List<ItemStack> forShip(ReplacementShipClass ship) {
		// The path comes from the lower-cased enum name: for example, a name SLOOP gives
		// /data/rove/recipe/sloop_vehicle.json.
		String resource = "/data/rove/recipe/" + ship.name().toLowerCase(Locale.ROOT) + "_vehicle.json";
		try (InputStream input = ShipScuttleRefunds.class.getResourceAsStream(resource)) {
			if (input == null) throw new IllegalStateException("missing scuttle refund recipe " + resource);
			JsonObject recipe = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
			if (!"minecraft:crafting_shaped".equals(recipe.get("type").getAsString())) {
				throw new IllegalStateException("unsupported scuttle refund recipe " + resource);
			}
			JsonObject result = recipe.getAsJsonObject("result");
			String expectedResult = "rove:" + ship.name().toLowerCase(Locale.ROOT) + "_vehicle";
			// An absent count counts as one; any other explicit count fails.
			if (!expectedResult.equals(result.get("id").getAsString())
				|| result.has("count") && result.get("count").getAsInt() != 1) {
				throw new IllegalStateException("scuttle refund recipe result mismatch " + resource);
			}
			JsonObject keys = recipe.getAsJsonObject("key");
			Map<String, Integer> quantities = new LinkedHashMap<>();
			// Each character of each pattern row is one slot: rows "PWP" and " P " with P for
			// planks and W for wool yield 3 oak planks and 1 white wool.
			for (JsonElement row : recipe.getAsJsonArray("pattern")) {
				for (char symbol : row.getAsString().toCharArray()) {
					if (symbol == ' ') continue;
					JsonElement ingredient = keys.get(String.valueOf(symbol));
					if (ingredient == null) throw new IllegalStateException("missing recipe ingredient " + symbol);
					String id = ingredientId(ingredient);
					quantities.merge(id, 1, Integer::sum);
				}
			}
			List<ItemStack> refund = new ArrayList<>();
			quantities.forEach((id, quantity) -> {
				// Identifiers are resolved in first-seen order, so the refund list follows the
				// pattern's reading order.
				Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
				if (item == null) throw new IllegalStateException("missing refund item " + id);
				refund.add(new ItemStack(item, quantity));
			});
			// The returned list is unmodifiable.
			return List.copyOf(refund);
		} catch (IOException exception) {
			throw new IllegalStateException("cannot read scuttle refund recipe " + resource, exception);
		}
	}

	/**
	 * Accepts a plain string, an object with item, or an object with tag; tag ids, written with a
	 * leading #, are replaced by their representative item.
	 */
	private static String ingredientId(JsonElement ingredient) {
		String id;
		if (ingredient.isJsonPrimitive()) {
			id = ingredient.getAsString();
		} else if (ingredient.isJsonObject()) {
			JsonObject object = ingredient.getAsJsonObject();
			if (object.has("item")) {
				id = object.get("item").getAsString();
			} else if (object.has("tag")) {
				id = "#" + object.get("tag").getAsString();
			} else {
				throw new IllegalStateException("unsupported refund ingredient " + ingredient);
			}
		} else {
			throw new IllegalStateException("ambiguous refund ingredient " + ingredient);
		}
		if (!id.startsWith("#")) return id;
		String representative = TAG_REPRESENTATIVES.get(id.substring(1));
		if (representative == null) throw new IllegalStateException("undeclared refund tag " + id);
		return representative;
	}
}
