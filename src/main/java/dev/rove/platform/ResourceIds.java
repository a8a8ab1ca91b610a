package dev.rove.platform;

import java.util.regex.Pattern;

/** The stable namespaced resource-ID rule ({@code namespace:path}) shared by every platform record. */
public final class ResourceIds {
    private static final Pattern RESOURCE_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");

    private ResourceIds() {
    }

    public static boolean isValid(String value) {
        return value != null && RESOURCE_ID.matcher(value).matches();
    }
}
