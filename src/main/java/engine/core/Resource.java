package engine.core;

import javax.microedition.lcdui.Image;

/** The bytes of one loaded file. */
public class Resource {

    private final String name;
    private final byte[] bytes;

    public Resource(String name, byte[] bytes) {
        this.name = name;
        this.bytes = bytes;
    }

    public String getName() {
        return name;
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
