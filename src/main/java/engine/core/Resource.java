/*
 * Holds one file's bytes as given, without copying, and decodes them into a new Image or
 * PixelImage on each call.
 */
package engine.core;

import javax.microedition.lcdui.Image;

/** The bytes of one loaded file. */
public class Resource {

    private final byte[] bytes;

    public Resource(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public Image toImage() {
        return Image.createImage(bytes, 0, bytes.length);
    }

    public PixelImage toPixelImage() {
        return new PixelImage(toImage());
    }
}
