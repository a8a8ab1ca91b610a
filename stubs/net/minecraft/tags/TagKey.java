// Stand-in for Minecraft's TagKey: only what rove uses.
package net.minecraft.tags;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

// Tag contents are a plain set of member ids per tag, registered with bind().
public record TagKey<T>(String registry, Identifier location) {
    private static final Map<TagKey<?>, Set<Identifier>> MEMBERS = new ConcurrentHashMap<>();

    static <T> TagKey<T> create(String registry, String path, Collection<String> memberPaths) {
        TagKey<T> key = new TagKey<>(registry, Identifier.withDefaultNamespace(path));
        key.bind(memberPaths.stream().map(Identifier::withDefaultNamespace).toList());
        return key;
    }

    public void bind(Collection<Identifier> ids) {
        MEMBERS.put(this, Set.copyOf(ids));
    }

    public boolean contains(Identifier id) {
        return id != null && MEMBERS.getOrDefault(this, Set.of()).contains(id);
    }
}
