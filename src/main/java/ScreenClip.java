/*
 * Fills and clips to the full game buffer size held in GameCore, and saves and restores clip
 * rectangles on a shared stack so nested drawing can put the caller's clip back.
 */
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class ScreenClip {
    private static Stack clipStack = new Stack();

    public static void fillBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, GameCore.bufferWidth, GameCore.bufferHeight);
    }

    public static void pushClip(Graphics graphics) {
        clipStack.push(new int[]{graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()});
    }

    /**
     * Each pop needs an earlier push; popping an empty stack throws.
     */
    public static void popClip(Graphics graphics) {
        int[] clip = (int[]) clipStack.pop();
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    public static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, GameCore.bufferWidth, GameCore.bufferHeight);
    }
}
