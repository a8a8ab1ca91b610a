// Stand-in for Minecraft's GuiGraphicsExtractor: records text, boxes and blits into a plain list.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private int stratum;
    public final List<Drawn> drawn = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void nextStratum() {
        stratum++;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        record(Kind.FILL, null, null, Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0), color);
    }

    /**
     * The dropShadow flag is ignored; only position, measured width, line height and colour are
     * recorded.
     */
    public void text(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        record(Kind.TEXT, text, null, x, y, font.width(text), font.lineHeight, color);
    }

    public void textWithBackdrop(Font font, Component text, int x, int y, int width, int color) {
        fill(x - 2, y - 2, x + width + 2, y + font.lineHeight + 2, 0x80000000);
        text(font, text, x, y, color, true);
    }

    /**
     * Nothing is sampled: the pipeline, u, v and texture size are ignored, and only the
     * destination rectangle and texture are recorded with colour -1.
     */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width,
            int height, int textureWidth, int textureHeight) {
        record(Kind.BLIT, null, texture, x, y, width, height, -1);
    }

    private void record(Kind kind, Component text, Identifier texture, int x, int y, int width, int height,
            int color) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        drawn.add(new Drawn(kind, text, texture, Math.round(at.x), Math.round(at.y), width, height, color, stratum));
    }

    public enum Kind {
        TEXT,
        FILL,
        BLIT
    }

    public record Drawn(Kind kind, Component text, Identifier texture, int x, int y, int width, int height,
            int color, int stratum) {
    }
}
