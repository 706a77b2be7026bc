package engine.view;

import javax.microedition.lcdui.Graphics;

/**
 * An extra layer a tile map may paint with its view (a backdrop or foreground strip).
 */
public interface MapLayer {

    void paint(Graphics g, View view);
}
