/*
 * Checks the wire codec both ways: each sample message encodes and then decodes to an equal
 * message with status OK, and a locomotion frame edited as text is refused with the status that
 * its edit calls for. All decoding runs against one context built for the rove:brig ship.
 */
package dev.rove.platform.wire;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.rove.platform.PlatformProviderCatalog;
import dev.rove.platform.runtime.PlatformRuntimeCatalog;
import dev.rove.platform.runtime.RuntimeShipDefinition;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class PlatformWireCodecTest {
    private static final PlatformRuntimeCatalog CATALOG = PlatformRuntimeCatalog.currentFleet();
    private static final RuntimeShipDefinition BRIG = CATALOG.requireDefinition("rove:brig");
    /**
     * Decoding is judged against this ship's catalog entry, definition and providers; a header
     * hash or provider version that differs from them gives IDENTITY_MISMATCH in the tamper test.
     */
    private static final WireDecodeContext CONTEXT = new WireDecodeContext(
            CATALOG.require("rove:brig"), BRIG, PlatformProviderCatalog.currentFleet());

    @Test
    void encodedFramesDecodeBackToTheSameMessage() {
        for (PlatformWireMessage message : new PlatformWireMessage[] {
                new LocomotionIntent(header(LocomotionIntent.MESSAGE_TYPE, BRIG.specificationSha256()),
                        new WireProvider("locomotion", "rove:quarter_sail_locomotion", 1), true, false, "increase"),
                new WeaponFireIntent(header(WeaponFireIntent.MESSAGE_TYPE, BRIG.specificationSha256()),
                        new WireProvider("weapon", "rove:manual_cannon", 1), "rove:brig/weapon/cannon_port_1")}) {
            byte[] frame = PlatformWireCodec.encode(message);
            WireDecodeResult result = PlatformWireCodec.decode(frame, CONTEXT);
            assertEquals(WireDecodeStatus.OK, result.status());
            assertEquals(Optional.of(message), result.message());
        }
    }

    @Test
    void tamperedFramesAreRefused() {
        // The frame is turned into UTF-8 text so it can be edited; each replace below expects this
        // exact text, and where a target is absent the frame is decoded unedited.
        String frame = new String(PlatformWireCodec.encode(new LocomotionIntent(
                header(LocomotionIntent.MESSAGE_TYPE, BRIG.specificationSha256()),
                new WireProvider("locomotion", "rove:quarter_sail_locomotion", 1), false, true, "none")),
                StandardCharsets.UTF_8);
        // A space after a colon, or entity_id moved behind spec_version, both give NON_CANONICAL,
        // so byte layout and key order are checked and not just content.
        assertEquals(WireDecodeStatus.NON_CANONICAL, decode(frame.replace("\"steer_left\":false", "\"steer_left\": false")));
        assertEquals(WireDecodeStatus.NON_CANONICAL, decode(frame.replace("\"entity_id\":7,", "")
                .replace("\"spec_version\":1}", "\"spec_version\":1,\"entity_id\":7}")));
        assertEquals(WireDecodeStatus.IDENTITY_MISMATCH, decode(frame.replace(BRIG.specificationSha256(), "0".repeat(64))));
        assertEquals(WireDecodeStatus.IDENTITY_MISMATCH, decode(frame.replace("\"provider_version\":1", "\"provider_version\":2")));
        // A number where a boolean belongs, and a frame cut one character short, both give
        // MALFORMED.
        assertEquals(WireDecodeStatus.MALFORMED, decode(frame.replace("\"steer_left\":false", "\"steer_left\":0")));
        assertEquals(WireDecodeStatus.MALFORMED, decode(frame.substring(0, frame.length() - 1)));
    }

    private static WireDecodeStatus decode(String frame) {
        return PlatformWireCodec.decode(frame.getBytes(StandardCharsets.UTF_8), CONTEXT).status();
    }

    /**
     * The 7 here is the entity_id that the tamper test searches for in the frame text.
     */
    private static WireHeader header(String messageType, String specSha256) {
        return new WireHeader("rove-platform-wire/1", messageType, 1, 7, "rove:brig", 1, specSha256);
    }
}
