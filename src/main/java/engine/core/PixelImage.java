package engine.core;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * An image whose palette can be swapped. Its palette is the list of its distinct opaque
 * colours in the order they first appear (row by row); recolor(colors) gives the image with
 * palette entry i drawn in colors[i].
 */
public class PixelImage {

    private final Image image;
    private final int[] pixels;
    private int[] palette = new int[16];
    private int paletteSize;
    private final Hashtable recolored = new Hashtable();

    public PixelImage(Image image) {
        this.image = image;
        int w = image.getWidth();
        int h = image.getHeight();
        pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] >>> 24) != 0 && indexOf(pixels[i]) < 0) {
                if (paletteSize == palette.length) {
                    int[] grown = new int[paletteSize * 2];
                    System.arraycopy(palette, 0, grown, 0, paletteSize);
                    palette = grown;
                }
                palette[paletteSize++] = pixels[i];
            }
        }
    }

    private int indexOf(int argb) {
        for (int i = 0; i < paletteSize; i++) {
            if (palette[i] == argb) {
                return i;
            }
        }
        return -1;
    }

    public Image getImage() {
        return image;
    }

    /**
     * The image with palette entry i in colors[i] (RGB; the pixel keeps its alpha). Entries past
     * colors.length keep their colour. Results are kept per colors array.
     */
    public Image recolor(int[] colors) {
        if (colors == null) {
            return image;
        }
        Image result = (Image) recolored.get(colors);
        if (result == null) {
            int[] out = new int[pixels.length];
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                int k = (p >>> 24) == 0 ? -1 : indexOf(p);
                out[i] = k >= 0 && k < colors.length ? (p & 0xFF000000) | (colors[k] & 0xFFFFFF) : p;
            }
            result = Image.createRGBImage(out, image.getWidth(), image.getHeight(), true);
            recolored.put(colors, result);
        }
        return result;
    }
}
