package engine.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Drawing helpers: screen fills, a clip stack, outlined and shadowed text, alpha fills. */
public final class Draw {

    // text styles: 0 plain, 1 shadow, 2 outline
    private static final int STYLE_SHADOW = 1;
    private static final int STYLE_OUTLINE = 2;

    private static int[] clips = new int[32];
    private static int clipDepth;
    private static int textStyle;
    private static int textColor = 0xFFFFFF;
    private static int outlineColor;
    private static int blendColor;
    private static int[] alphaBuf = new int[0];
    private static int alphaColor;
    private static int alphaFilled;
    private static Image alphaImage;
    private static int alphaW;
    private static int alphaH;

    private Draw() {
    }

    /** Resets the clip and fills the screen black. */
    public static void clear(Graphics g) {
        resetClip(g);
        fill(g, 0);
    }

    /** Fills the whole screen (within the clip) in color. */
    public static void fill(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
    }

    /** Sets the clip to the whole screen; draws nothing. */
    public static void resetClip(Graphics g) {
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
    }

    public static void pushClip(Graphics g) {
        if (clipDepth + 4 > clips.length) {
            int[] grown = new int[clips.length * 2];
            System.arraycopy(clips, 0, grown, 0, clips.length);
            clips = grown;
        }
        clips[clipDepth++] = g.getClipX();
        clips[clipDepth++] = g.getClipY();
        clips[clipDepth++] = g.getClipWidth();
        clips[clipDepth++] = g.getClipHeight();
    }

    public static void popClip(Graphics g) {
        clipDepth -= 4;
        g.setClip(clips[clipDepth], clips[clipDepth + 1], clips[clipDepth + 2], clips[clipDepth + 3]);
    }

    /** The text in outlineColor at the four neighbouring offsets, then in color. */
    public static void outlinedText(Graphics g, String text, int x, int y, int color, int outline, int anchor) {
        g.setColor(outline);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** The text in shadow one pixel right and down, then in color. */
    public static void shadowText(Graphics g, String text, int x, int y, int color, int shadow, int anchor) {
        g.setColor(shadow);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Draws text in the style and colours set by setTextStyle/Color/OutlineColor. */
    public static void styledText(Graphics g, String text, int x, int y, int anchor) {
        if (textStyle == STYLE_OUTLINE) {
            outlinedText(g, text, x, y, textColor, outlineColor, anchor);
        } else if (textStyle == STYLE_SHADOW) {
            shadowText(g, text, x, y, textColor, outlineColor, anchor);
        } else {
            g.setColor(textColor);
            g.drawString(text, x, y, anchor);
        }
    }

    public static void setTextStyle(int style) {
        textStyle = style;
    }

    public static void setTextColor(int color) {
        textColor = color;
    }

    public static void setOutlineColor(int color) {
        outlineColor = color;
    }

    /** The ARGB colour that effects blend over the screen with (see fillAlphaRect). */
    public static void setBlendColor(int argb) {
        blendColor = argb;
    }

    public static int getBlendColor() {
        return blendColor;
    }

    /** Draws the whole image with a MIDP TRANS_* transform. */
    public static void image(Graphics g, Image img, int x, int y, int anchor, int transform) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** Fills a rectangle with an ARGB colour, blending by its alpha. */
    public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
        int alpha = argb >>> 24;
        if (alpha == 0 || w <= 0 || h <= 0) {
            return;
        }
        if (alpha == 255) {
            g.setColor(argb);
            g.fillRect(x, y, w, h);
            return;
        }
        if (alphaImage == null || alphaColor != argb || alphaW != w || alphaH != h) {
            int n = w * h;
            if (alphaBuf.length < n) {
                alphaBuf = new int[n];
                alphaFilled = 0;
            }
            if (alphaColor != argb) {
                alphaColor = argb;
                alphaFilled = 0;
            }
            for (; alphaFilled < n; alphaFilled++) {
                alphaBuf[alphaFilled] = argb;
            }
            // an RGB image is drawn (drawRGB does not blend on the host)
            alphaImage = Image.createRGBImage(alphaBuf, w, h, true);
            alphaW = w;
            alphaH = h;
        }
        g.drawImage(alphaImage, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
