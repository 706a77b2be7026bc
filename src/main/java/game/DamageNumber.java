/*
 * Shows floating damage values in world coordinates. The static setters share sprites, start
 * speeds, gravity, lifetime and per-slot alphas, and must be called before any number is built.
 * Each number rises at its slot's fixed-point start speed and is pulled back by gravity until held
 * at its start height. It then paints either the faded miss animation or a centred row of digit
 * frames at the view's screen point.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.Fixed;
import engine.core.PixelImage;
import engine.core.Rect;
import engine.core.Sprite;
import engine.core.SpriteData;
import engine.core.Util;

/**
 * A damage number that flies up and falls back to where it started, then waits out its life.
 * Slot 0 critical, 1 normal, 2 a miss (value 0, the miss sprite); each slot has its own digits,
 * start speed and alpha. Digit d is frame d of the slot's sprite. World coordinates.
 */
public class DamageNumber {

    private static PixelImage[] digitImages;
    private static SpriteData[] digitSprites;
    private static Image missImage;
    private static SpriteData missSprite;
    private static long[] speeds;
    private static long gravity;
    private static int lifetime;
    private static short[] alphas;
    // the slot images with the slot's alpha applied, made on first use
    private static Image[] faded = new Image[3];

    private int value;
    private int slot;
    private int x;
    private long y;
    private long baseY;
    private long vy;
    private int age;
    private Sprite miss;

    public static void setDigitSprites(PixelImage[] images, SpriteData[] sprites) {
        digitImages = images;
        digitSprites = sprites;
    }

    public static void setMissSprite(Image image, SpriteData data) {
        missImage = image;
        missSprite = data;
    }

    public static void setSpeeds(long[] values) {
        speeds = values;
    }

    public static void setGravity(long value) {
        gravity = value;
    }

    public static void setLifetime(int frames) {
        lifetime = frames;
    }

    public static void setAlphas(short[] values) {
        alphas = values;
        // Emptying the cache makes the next number in each slot refade its image with the new
        // alphas.
        faded = new Image[3];
    }

    public static void release() {
        digitImages = null;
        digitSprites = null;
        missImage = null;
        missSprite = null;
        faded = new Image[3];
    }

    public DamageNumber(int value, int x, int y, boolean critical) {
        this.value = value;
        // A value of 0 always takes the miss slot, even when critical: (0, true) gives slot 2.
        slot = value == 0 ? 2 : critical ? 0 : 1;
        this.x = x;
        this.y = Fixed.fromInt(y);
        baseY = this.y;
        vy = speeds[slot];
        // Only the first number in a slot builds its faded image; later numbers reuse it, so the
        // images and alphas must already be set.
        if (faded[slot] == null) {
            faded[slot] = fade(value == 0 ? missImage : digitImages[slot].getImage(), alphas[slot]);
        }
        if (value == 0) {
            miss = new Sprite(faded[slot], missSprite);
        }
    }

    private static Image fade(Image image, int alpha) {
        // An alpha of 255 or more returns the source image itself, with no copy.
        if (alpha >= 255) {
            return image;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);
        for (int i = 0; i < argb.length; i++) {
            // Scales each pixel's alpha and keeps its colour: with alpha 200, an opaque pixel's
            // 255 becomes 255 * 200 / 255 = 200.
            argb[i] = (((argb[i] >>> 24) * alpha / 255) << 24) | (argb[i] & 0xFFFFFF);
        }
        return Image.createRGBImage(argb, w, h, true);
    }

    public void update() {
        age++;
        // Screen y grows downward, so subtracting a positive vy moves the number up; gravity then
        // lowers vy until it turns negative and the number falls.
        y -= vy;
        vy -= gravity;
        // Once it passes its start point it stays there with no speed until the lifetime runs out.
        if (y > baseY) {
            y = baseY;
            vy = 0;
        }
        if (miss != null) {
            miss.update();
        }
    }

    public boolean isDone() {
        return age >= lifetime;
    }

    public void paint(Graphics g) {
        int sx = Actor.toScreenX(x);
        int sy = Actor.toScreenY(Fixed.toInt(y));
        if (miss != null) {
            miss.paint(g, sx, sy);
            return;
        }
        SpriteData data = digitSprites[slot];
        int[] digits = Util.toDigits(value);
        int width = 0;
        for (int i = 0; i < digits.length; i++) {
            width += data.getFrameWidth(digits[i]);
        }
        // Centres the digit row on the screen x: two digits of width 8 give left = sx - 8.
        int left = sx - width / 2;
        // least significant digit first: draw from the end
        for (int i = digits.length - 1; i >= 0; i--) {
            Rect r = data.frameBounds(digits[i]);
            // Subtracting the frame's x offset puts the frame's visible left edge at left.
            data.paintFrame(g, faded[slot], digits[i], 0, left - r.x, sy);
            left += r.width;
        }
    }
}
