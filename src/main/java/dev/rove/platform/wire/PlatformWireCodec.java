/*
 * Converts platform wire messages to and from bounded, canonical UTF-8 JSON. encode builds a
 * header object with a nested payload for each supported intent subtype, canonicalizes it through
 * CanonicalJson and enforces the byte cap. decode reverses this as a chain of gates: size, strict
 * UTF-8, a duplicate-key scan, tree parsing, a canonical round-trip, exact field sets, schema,
 * type and version, ship and spec identity, then a decoder for each payload type that checks
 * provider identity and availability. decode returns failures as a rejected WireDecodeResult
 * carrying a status, and the class keeps no mutable state.
 */
package dev.rove.platform.wire;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import dev.rove.platform.CanonicalJson;
import dev.rove.platform.runtime.RuntimeWeaponDefinition;
import dev.rove.platform.runtime.WeaponFireGroup;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PlatformWireCodec {
  /**
   * Caps both the encode output and the decode input, counted in UTF-8 bytes rather than
   * characters, so multibyte text reaches the limit sooner.
   */
  public static final int MAX_ENCODED_BYTES = 4096;
  public static final int MAX_ID_BYTES = 128;
  /**
   * The exact set of top-level keys, including the nested payload. decode compares with equals, so
   * a missing key and an extra key are both MALFORMED.
   */
  private static final Set<String> HEADER_FIELDS =
      Set.of(
          "entity_id",
          "message_type",
          "message_version",
          "payload",
          "schema",
          "ship_id",
          "spec_sha256",
          "spec_version");
  /**
   * Each payload decoder requires the payload's key set to equal its set here exactly, and each
   * encode branch writes exactly these keys.
   */
  private static final Set<String> LOCOMOTION_FIELDS =
      Set.of("provider_id", "provider_version", "sail_command", "steer_left", "steer_right");
  private static final Set<String> WEAPON_FIELDS =
      Set.of("provider_id", "provider_version", "weapon_id");
  /**
   * Used by toggle and active-salvo messages, which carry only the provider fields.
   */
  private static final Set<String> WEAPON_CONTROL_FIELDS =
      Set.of("provider_id", "provider_version");
  private static final Set<String> WEAPON_GROUP_FIELDS =
      Set.of("fire_group_id", "provider_id", "provider_version");
  private static final Set<String> WEAPON_ELEVATION_ADJUST_FIELDS =
      Set.of("delta_millidegrees", "fire_group_id", "provider_id", "provider_version");
  private static final Set<String> WEAPON_ELEVATION_SET_FIELDS =
      Set.of("elevation_millidegrees", "fire_group_id", "provider_id", "provider_version");

  private PlatformWireCodec() {}

  /**
   * Throws IllegalArgumentException on a null message, an unknown subtype, a header that does not
   * match the subtype, or output over the cap. It never returns partial bytes.
   */
  public static byte[] encode(PlatformWireMessage message) {
    if (message == null) {
      throw new IllegalArgumentException("wire message is required");
    }
    JsonObject root = encodeHeader(message.header());
    JsonObject payload = new JsonObject();
    if (message instanceof LocomotionIntent intent) {
      // Checking the header against the branch's own type keeps encode from emitting anything
      // decode would reject as an unsupported schema, type or version.
      requireSupportedHeader(intent.header(), LocomotionIntent.MESSAGE_TYPE);
      appendProvider(payload, intent.provider());
      payload.addProperty("sail_command", intent.sailCommand());
      payload.addProperty("steer_left", intent.steerLeft());
      payload.addProperty("steer_right", intent.steerRight());
    } else if (message instanceof WeaponFireIntent weaponFire) {
      requireSupportedHeader(weaponFire.header(), WeaponFireIntent.MESSAGE_TYPE);
      appendProvider(payload, weaponFire.provider());
      payload.addProperty("weapon_id", weaponFire.weaponId());
    } else if (message instanceof WeaponGroupToggleIntent groupToggle) {
      requireSupportedHeader(groupToggle.header(), WeaponGroupToggleIntent.MESSAGE_TYPE);
      appendProvider(payload, groupToggle.provider());
    } else if (message instanceof WeaponGroupSelectIntent groupSelect) {
      requireSupportedHeader(groupSelect.header(), WeaponGroupSelectIntent.MESSAGE_TYPE);
      appendProvider(payload, groupSelect.provider());
      payload.addProperty("fire_group_id", groupSelect.fireGroupId());
    } else if (message instanceof WeaponElevationAdjustIntent elevationAdjust) {
      requireSupportedHeader(elevationAdjust.header(), WeaponElevationAdjustIntent.MESSAGE_TYPE);
      appendProvider(payload, elevationAdjust.provider());
      payload.addProperty("fire_group_id", elevationAdjust.fireGroupId());
      payload.addProperty("delta_millidegrees", elevationAdjust.deltaMillidegrees());
    } else if (message instanceof WeaponElevationSetIntent elevationSet) {
      requireSupportedHeader(elevationSet.header(), WeaponElevationSetIntent.MESSAGE_TYPE);
      appendProvider(payload, elevationSet.provider());
      payload.addProperty("fire_group_id", elevationSet.fireGroupId());
      payload.addProperty("elevation_millidegrees", elevationSet.elevationMillidegrees());
    } else if (message instanceof WeaponActiveSalvoIntent activeSalvo) {
      requireSupportedHeader(activeSalvo.header(), WeaponActiveSalvoIntent.MESSAGE_TYPE);
      appendProvider(payload, activeSalvo.provider());
    } else {
      throw new IllegalArgumentException(
          "unsupported platform wire message " + message.getClass().getName());
    }
    root.add("payload", payload);
    // Canonicalizing here produces bytes that pass decode's comparison with the canonical form.
    // The size check runs on the encoded bytes, after canonicalization.
    byte[] bytes = CanonicalJson.canonicalize(root).getBytes(StandardCharsets.UTF_8);
    if (bytes.length > MAX_ENCODED_BYTES) {
      throw new IllegalArgumentException("wire message exceeds byte envelope");
    }
    return bytes;
  }

  /**
   * Each check returns at its first failure, so the reported status depends on order. For example,
   * a message that is both non-canonical and missing a key reports NON_CANONICAL, because the
   * canonical check runs before the key-set check.
   */
  public static WireDecodeResult decode(byte[] bytes, WireDecodeContext context) {
    // Rejects null, empty and oversized input before any decoding work.
    if (bytes == null || bytes.length == 0 || bytes.length > MAX_ENCODED_BYTES) {
      return WireDecodeResult.rejected(WireDecodeStatus.MALFORMED);
    }
    String json;
    try {
      // A decoder set to REPORT throws CharacterCodingException on invalid UTF-8 instead of
      // silently substituting replacement characters, so corrupt bytes become MALFORMED.
      json =
          StandardCharsets.UTF_8
              .newDecoder()
              .onMalformedInput(CodingErrorAction.REPORT)
              .onUnmappableCharacter(CodingErrorAction.REPORT)
              .decode(ByteBuffer.wrap(bytes))
              .toString();
      // Runs on the decoded text before the tree parse, because the tree keeps only one value per
      // repeated key. Trailing content after the first value is also rejected here.
      rejectDuplicateFields(json);
    } catch (CharacterCodingException | IllegalArgumentException exception) {
      return WireDecodeResult.rejected(WireDecodeStatus.MALFORMED);
    }
    JsonObject root;
    try {
      // Syntax errors surface as runtime exceptions and are mapped to MALFORMED. A valid top-level
      // value that is not an object, such as an array, is rejected as well.
      JsonElement parsed = JsonParser.parseString(json);
      if (!parsed.isJsonObject()) {
        return WireDecodeResult.rejected(WireDecodeStatus.MALFORMED);
      }
      root = parsed.getAsJsonObject();
    } catch (RuntimeException exception) {
      return WireDecodeResult.rejected(WireDecodeStatus.MALFORMED);
    }
    // The received bytes must be exactly the canonical form of their own content.
    if (!CanonicalJson.canonicalize(root).equals(json)) {
      return WireDecodeResult.rejected(WireDecodeStatus.NON_CANONICAL);
    }
    // Must follow the canonical check so that the comparison is made against the tree the
    // canonical bytes describe.
    if (!root.keySet().equals(HEADER_FIELDS)) {
      return WireDecodeResult.rejected(WireDecodeStatus.MALFORMED);
    }
    try {
      // All three fields are read before any is checked. A wrong JSON type therefore yields
      // MALFORMED through the catch below, while a well-typed but unknown value yields the
      // specific UNSUPPORTED status.
      String schema = requiredString(root, "schema");
      String messageType = requiredString(root, "message_type");
      int messageVersion = requiredInt(root, "message_version");
      if (!"rove-platform-wire/1".equals(schema)) {
        return WireDecodeResult.rejected(WireDecodeStatus.UNSUPPORTED_SCHEMA);
      }
      if (!LocomotionIntent.MESSAGE_TYPE.equals(messageType)
          && !WeaponFireIntent.MESSAGE_TYPE.equals(messageType)
          && !isWeaponControlMessage(messageType)) {
        return WireDecodeResult.rejected(WireDecodeStatus.UNSUPPORTED_MESSAGE);
      }
      // Every message type is compared against LocomotionIntent's version constant, so all types
      // share one version number.
      if (messageVersion != LocomotionIntent.MESSAGE_VERSION) {
        return WireDecodeResult.rejected(WireDecodeStatus.UNSUPPORTED_MESSAGE_VERSION);
      }
      // The header is built only after schema, type and version pass. Integer fields must fit in
      // an int, or the read fails as MALFORMED.
      WireHeader header =
          new WireHeader(
              schema,
              messageType,
              messageVersion,
              requiredInt(root, "entity_id"),
              requiredString(root, "ship_id"),
              requiredInt(root, "spec_version"),
              requiredString(root, "spec_sha256"));
      // Identity is checked before the payload is inspected. A null context yields
      // IDENTITY_MISMATCH rather than an exception.
      if (!matchesIdentity(header, context)) {
        return WireDecodeResult.rejected(WireDecodeStatus.IDENTITY_MISMATCH);
      }
      // Only the payload's type is checked here. Each decoder checks its own key set.
      JsonObject payload = requiredObject(root, "payload");
      if (LocomotionIntent.MESSAGE_TYPE.equals(messageType)) {
        return decodeLocomotion(bytes.length, header, payload, context);
      }
      if (WeaponFireIntent.MESSAGE_TYPE.equals(messageType)) {
        return decodeWeapon(bytes.length, header, payload, context);
      }
      // Reaching this point means isWeaponControlMessage accepted the type.
      return decodeWeaponControl(bytes.length, header, payload, context);
    } catch (IllegalArgumentException exception) {
      return WireDecodeResult.rejected(WireDecodeStatus.MALFORMED);
    }
  }

  /**
   * Requires the payload provider to equal the configured locomotion provider in both id and
   * version, then asks the provider registry whether it is available. A mismatch reports
   * IDENTITY_MISMATCH before availability is checked.
   */
  private static WireDecodeResult decodeLocomotion(
      int consumedBytes, WireHeader header, JsonObject payload, WireDecodeContext context) {
    if (!payload.keySet().equals(LOCOMOTION_FIELDS)) {
      return WireDecodeResult.rejected(WireDecodeStatus.MALFORMED);
    }
    WireProvider requested =
        new WireProvider(
            "locomotion",
            requiredString(payload, "provider_id"),
            requiredInt(payload, "provider_version"));
    var configured = context.locomotion();
    if (!requested.providerId().equals(configured.providerId())
        || requested.providerVersion() != configured.providerVersion()) {
      return WireDecodeResult.rejected(WireDecodeStatus.IDENTITY_MISMATCH);
    }
    if (!context.providers().supports(requested.kind(), requested.providerId(), requested.providerVersion())) {
      return WireDecodeResult.rejected(WireDecodeStatus.UNAVAILABLE_PROVIDER);
    }
    // The constructor takes steer_left, steer_right and sail_command in that order, which differs
    // from the order of the keys on the wire.
    LocomotionIntent intent =
        new LocomotionIntent(
            header,
            requested,
            requiredBoolean(payload, "steer_left"),
            requiredBoolean(payload, "steer_right"),
            requiredString(payload, "sail_command"));
    return WireDecodeResult.accepted(intent, consumedBytes);
  }

  /**
   * Resolves weapon_id against the ship definition, taking the first weapon with that id. An
   * unknown id reports UNKNOWN_COMPONENT before the provider fields are compared with that
   * weapon's configured provider.
   */
  private static WireDecodeResult decodeWeapon(
      int consumedBytes, WireHeader header, JsonObject payload, WireDecodeContext context) {
    if (!payload.keySet().equals(WEAPON_FIELDS)) {
      return WireDecodeResult.rejected(WireDecodeStatus.MALFORMED);
    }
    String weaponId = requiredString(payload, "weapon_id");
    RuntimeWeaponDefinition configuredWeapon =
        context.definition().weapons().stream()
            .filter(candidate -> candidate.weaponId().equals(weaponId))
            .findFirst()
            .orElse(null);
    if (configuredWeapon == null) {
      return WireDecodeResult.rejected(WireDecodeStatus.UNKNOWN_COMPONENT);
    }
    WireProvider requested =
        new WireProvider(
            "weapon",
            requiredString(payload, "provider_id"),
            requiredInt(payload, "provider_version"));
    if (!requested.providerId().equals(configuredWeapon.providerId())
        || requested.providerVersion() != configuredWeapon.providerVersion()) {
      return WireDecodeResult.rejected(WireDecodeStatus.IDENTITY_MISMATCH);
    }
    if (!context.providers().supports(
        requested.kind(), requested.providerId(), requested.providerVersion())) {
      return WireDecodeResult.rejected(WireDecodeStatus.UNAVAILABLE_PROVIDER);
    }
    return WireDecodeResult.accepted(
        new WeaponFireIntent(header, requested, weaponId), consumedBytes);
  }

  private static WireDecodeResult decodeWeaponControl(
      int consumedBytes, WireHeader header, JsonObject payload, WireDecodeContext context) {
    String messageType = header.messageType();
    // Selects the required key set by message type. Only select, elevation-adjust and
    // elevation-set carry a fire_group_id.
    Set<String> fields =
        switch (messageType) {
          case WeaponGroupToggleIntent.MESSAGE_TYPE,
              WeaponActiveSalvoIntent.MESSAGE_TYPE -> WEAPON_CONTROL_FIELDS;
          case WeaponGroupSelectIntent.MESSAGE_TYPE -> WEAPON_GROUP_FIELDS;
          case WeaponElevationAdjustIntent.MESSAGE_TYPE -> WEAPON_ELEVATION_ADJUST_FIELDS;
          case WeaponElevationSetIntent.MESSAGE_TYPE -> WEAPON_ELEVATION_SET_FIELDS;
          // decode filters message types beforehand, so this branch is reached only if the two
          // type checks disagree. Its exception becomes MALFORMED.
          default -> throw new IllegalArgumentException("unsupported weapon-control message");
        };
    if (!payload.keySet().equals(fields)) {
      return WireDecodeResult.rejected(WireDecodeStatus.MALFORMED);
    }
    WireProvider requested =
        new WireProvider(
            "weapon",
            requiredString(payload, "provider_id"),
            requiredInt(payload, "provider_version"));
    String fireGroupId = fields.contains("fire_group_id") ? requiredString(payload, "fire_group_id") : null;
    // An id present but unknown to fromStableId reports UNKNOWN_COMPONENT, which differs from the
    // absent case, where the message addresses all weapons.
    WeaponFireGroup fireGroup =
        fireGroupId == null
            ? null
            : WeaponFireGroup.fromStableId(fireGroupId).orElse(null);
    if (fireGroupId != null && fireGroup == null) {
      return WireDecodeResult.rejected(WireDecodeStatus.UNKNOWN_COMPONENT);
    }
    // Without a fire group the message addresses every configured weapon.
    List<RuntimeWeaponDefinition> configuredWeapons =
        context.definition().weapons().stream()
            .filter(weapon -> fireGroup == null || weapon.fireGroup() == fireGroup)
            .toList();
    // A group with no configured weapons, or a definition with no weapons at all, leaves nothing
    // to address.
    if (configuredWeapons.isEmpty()) {
      return WireDecodeResult.rejected(WireDecodeStatus.UNKNOWN_COMPONENT);
    }
    // Every addressed weapon must use the requested provider. For example, if a group holds two
    // weapons and one is configured with a different provider version, the whole message is
    // IDENTITY_MISMATCH.
    if (configuredWeapons.stream()
        .anyMatch(
            weapon ->
                !requested.providerId().equals(weapon.providerId())
                    || requested.providerVersion() != weapon.providerVersion())) {
      return WireDecodeResult.rejected(WireDecodeStatus.IDENTITY_MISMATCH);
    }
    if (!context.providers().supports(
        requested.kind(), requested.providerId(), requested.providerVersion())) {
      return WireDecodeResult.rejected(WireDecodeStatus.UNAVAILABLE_PROVIDER);
    }
    PlatformWireMessage message;
    if (WeaponGroupToggleIntent.MESSAGE_TYPE.equals(messageType)) {
      message = new WeaponGroupToggleIntent(header, requested);
    } else if (WeaponGroupSelectIntent.MESSAGE_TYPE.equals(messageType)) {
      message = new WeaponGroupSelectIntent(header, requested, fireGroupId);
    } else if (WeaponElevationAdjustIntent.MESSAGE_TYPE.equals(messageType)) {
      message =
          new WeaponElevationAdjustIntent(
              header, requested, fireGroupId, requiredInt(payload, "delta_millidegrees"));
    } else if (WeaponElevationSetIntent.MESSAGE_TYPE.equals(messageType)) {
      // The elevation is sent in millidegrees and converted to degrees for the range check, so
      // 12500 becomes 12.5. If any addressed weapon's elevation range excludes that value, the
      // message is MALFORMED. Adjust deltas receive no such range check.
      int elevation = requiredInt(payload, "elevation_millidegrees");
      double degrees = elevation / 1000.0;
      if (configuredWeapons.stream()
          .anyMatch(weapon -> !weapon.elevation().contains(degrees))) {
        return WireDecodeResult.rejected(WireDecodeStatus.MALFORMED);
      }
      message = new WeaponElevationSetIntent(header, requested, fireGroupId, elevation);
    } else {
      message = new WeaponActiveSalvoIntent(header, requested);
    }
    return WireDecodeResult.accepted(message, consumedBytes);
  }

  private static boolean isWeaponControlMessage(String messageType) {
    return WeaponGroupToggleIntent.MESSAGE_TYPE.equals(messageType)
        || WeaponGroupSelectIntent.MESSAGE_TYPE.equals(messageType)
        || WeaponElevationAdjustIntent.MESSAGE_TYPE.equals(messageType)
        || WeaponElevationSetIntent.MESSAGE_TYPE.equals(messageType)
        || WeaponActiveSalvoIntent.MESSAGE_TYPE.equals(messageType);
  }

  /**
   * The ship id must match both the definition and the locomotion configuration. Spec version and
   * hash must match the definition. entity_id is not compared.
   */
  private static boolean matchesIdentity(WireHeader header, WireDecodeContext context) {
    return context != null
        && header.shipId().equals(context.definition().shipId())
        && header.shipId().equals(context.locomotion().shipId())
        && header.specVersion() == context.definition().specVersion()
        && header.specificationSha256().equals(context.definition().specificationSha256());
  }

  /**
   * Writes the seven header keys. encode then adds payload, which gives exactly the key set that
   * decode requires.
   */
  private static JsonObject encodeHeader(WireHeader header) {
    JsonObject root = new JsonObject();
    root.addProperty("entity_id", header.entityId());
    root.addProperty("message_type", header.messageType());
    root.addProperty("message_version", header.messageVersion());
    root.addProperty("schema", header.schema());
    root.addProperty("ship_id", header.shipId());
    root.addProperty("spec_sha256", header.specificationSha256());
    root.addProperty("spec_version", header.specVersion());
    return root;
  }

  private static void appendProvider(JsonObject payload, WireProvider provider) {
    payload.addProperty("provider_id", provider.providerId());
    payload.addProperty("provider_version", provider.providerVersion());
  }

  private static void requireSupportedHeader(WireHeader header, String messageType) {
    if (!"rove-platform-wire/1".equals(header.schema())
        || !messageType.equals(header.messageType())
        || header.messageVersion() != LocomotionIntent.MESSAGE_VERSION) {
      throw new IllegalArgumentException("unsupported wire header");
    }
  }

  /**
   * A missing key returns null, which fails the primitive test and throws. Strings also pass
   * through WireHeader.requireBounded, whose exception decode reports as MALFORMED.
   */
  private static String requiredString(JsonObject object, String field) {
    JsonElement value = object.get(field);
    if (value instanceof JsonPrimitive primitive && primitive.isString()) {
      String result = primitive.getAsString();
      WireHeader.requireBounded(result, "wire field " + field);
      return result;
    }
    throw new IllegalArgumentException("wire field " + field + " must be a string");
  }

  /**
   * Parses the number's text as a BigDecimal so that intValueExact rejects fractions such as 1.5
   * and values beyond int range such as 3000000000, rather than truncating or wrapping them.
   */
  private static int requiredInt(JsonObject object, String field) {
    JsonElement value = object.get(field);
    if (value instanceof JsonPrimitive primitive && primitive.isNumber()) {
      try {
        return new BigDecimal(primitive.getAsString()).intValueExact();
      } catch (ArithmeticException | NumberFormatException exception) {
        throw new IllegalArgumentException("wire field " + field + " must be an integer", exception);
      }
    }
    throw new IllegalArgumentException("wire field " + field + " must be an integer");
  }

  /**
   * Accepts only JSON booleans, so the string "true" throws.
   */
  private static boolean requiredBoolean(JsonObject object, String field) {
    JsonElement value = object.get(field);
    if (value instanceof JsonPrimitive primitive && primitive.isBoolean()) {
      return primitive.getAsBoolean();
    }
    throw new IllegalArgumentException("wire field " + field + " must be a boolean");
  }

  private static JsonObject requiredObject(JsonObject object, String field) {
    JsonElement value = object.get(field);
    if (value != null && value.isJsonObject()) {
      return value.getAsJsonObject();
    }
    throw new IllegalArgumentException("wire field " + field + " must be an object");
  }

  // Gson's tree parser keeps the last of repeated keys, so duplicates are caught by streaming first.
  private static void rejectDuplicateFields(String json) {
    // MalformedJsonException is an IOException, so syntax errors, duplicates and trailing tokens
    // are all rethrown as one IllegalArgumentException, which decode catches as MALFORMED.
    try {
      JsonReader reader = new JsonReader(new StringReader(json));
      scanValue(reader);
      if (reader.peek() != JsonToken.END_DOCUMENT) {
        throw new IllegalArgumentException("trailing wire JSON");
      }
    } catch (IOException | RuntimeException exception) {
      throw new IllegalArgumentException("malformed wire JSON", exception);
    }
  }

  /**
   * Walks one value recursively. Each object gets its own name set, so the same key may appear in
   * different objects. Numbers are read as text, which consumes them without numeric conversion.
   */
  private static void scanValue(JsonReader reader) throws IOException {
    switch (reader.peek()) {
      case BEGIN_OBJECT -> {
        reader.beginObject();
        Set<String> names = new HashSet<>();
        while (reader.hasNext()) {
          String name = reader.nextName();
          if (!names.add(name)) {
            throw new IllegalArgumentException("duplicate wire field " + name);
          }
          scanValue(reader);
        }
        reader.endObject();
      }
      case BEGIN_ARRAY -> {
        reader.beginArray();
        while (reader.hasNext()) {
          scanValue(reader);
        }
        reader.endArray();
      }
      case STRING -> reader.nextString();
      case NUMBER -> reader.nextString();
      case BOOLEAN -> reader.nextBoolean();
      case NULL -> reader.nextNull();
      // Catches tokens that cannot begin a value, such as END_DOCUMENT on empty or truncated
      // input.
      default -> throw new IllegalArgumentException("unexpected wire JSON token " + reader.peek());
    }
  }
}
