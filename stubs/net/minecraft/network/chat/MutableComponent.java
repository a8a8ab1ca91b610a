// Stand-in for Minecraft's MutableComponent: literal, translatable (key + args) or keybind text.
package net.minecraft.network.chat;

import java.util.Arrays;
import java.util.Objects;

public class MutableComponent implements Component {
    enum Kind { LITERAL, TRANSLATABLE, KEYBIND }

    private final Kind kind;
    private final String text;
    private final Object[] args;

    MutableComponent(Kind kind, String text, Object... args) {
        this.kind = kind;
        this.text = text;
        this.args = args;
    }

    private String ownText() {
        if (kind != Kind.TRANSLATABLE) {
            return kind == Kind.KEYBIND ? net.minecraft.client.KeyMapping.createNameSupplier(text).get().getString() : text;
        }
        String pattern = net.minecraft.locale.Language.getInstance().getOrDefault(text);
        if (args.length == 0 || !pattern.contains("%")) {
            return pattern;
        }
        Object[] rendered = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            rendered[i] = args[i] instanceof Component c ? c.getString() : args[i];
        }
        try {
            return String.format(pattern, rendered);
        } catch (RuntimeException e) {
            return pattern;
        }
    }

    @Override
    public String getString() {
        // Gives only this component's own text: the stub holds no siblings or style, while
        // Minecraft's getString also appends the text of every sibling.
        return ownText();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent m && kind == m.kind && text.equals(m.text)
                && Arrays.equals(args, m.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, text, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return kind.name().toLowerCase() + "{" + text + (args.length == 0 ? "" : ", args=" + Arrays.toString(args)) + "}";
    }
}
