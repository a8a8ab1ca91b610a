package dev.rove.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CanonicalJsonTest {

    @Test
    void canonicalTextComesBackUnchanged() {
        String canonical = "{\"a\":[1,2.5,-0.0,1E+3,true,null],\"b\":{\"c\":\"q\\\"\\\\\\n\\u0001é\"},\"d\":2.4000000953674316}";
        assertEquals(canonical, CanonicalJson.canonicalize(CanonicalJson.parse(canonical)));
    }

    @Test
    void builtObjectsAreSortedCompactAndStable() {
        JsonObject object = new JsonObject();
        object.addProperty("z", 0.0);
        object.addProperty("a", 30);
        object.addProperty("m", "<&>");
        String canonical = CanonicalJson.canonicalize(object);
        assertEquals("{\"a\":30,\"m\":\"<&>\",\"z\":0.0}", canonical);
        assertEquals(canonical, CanonicalJson.canonicalize(CanonicalJson.parse(canonical)));
    }

    @Test
    void nonCanonicalTextDoesNotSurvive() {
        for (String text : new String[] {"{\"b\":1,\"a\":2}", "{\"a\": 1}", "{\"a\":1,\"a\":1}", "{a:1}", "{\"a\":\"\\u0041\"}"}) {
            assertNotEquals(text, CanonicalJson.canonicalize(CanonicalJson.parse(text)), text);
        }
    }

    @Test
    void malformedJsonAndNonFiniteNumbersAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> CanonicalJson.parse("{\"a\":"));
        JsonObject object = new JsonObject();
        object.addProperty("a", Double.NaN);
        assertThrows(IllegalArgumentException.class, () -> CanonicalJson.canonicalize(object));
    }

    @Test
    void hashesAreUpperCaseSha256OfTheCanonicalBytes() {
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
                CanonicalJson.sha256("abc".getBytes(StandardCharsets.UTF_8)));
        JsonObject object = new JsonObject();
        object.addProperty("a", 1);
        assertEquals(CanonicalJson.sha256("{\"a\":1}".getBytes(StandardCharsets.UTF_8)), CanonicalJson.sha256(object));
    }
}
