package engine.effect;

import engine.core.Draw;
import engine.core.Screen;
import javax.microedition.lcdui.Graphics;

/**
 * A screen transition in square cells. A diagonal wave crosses the screen from the top left;
 * as it passes, each cell's square shrinks (open) or grows (close) through the given number of
 * steps. Squares are painted in the current colour; a cell whose square is changing is first
 * dimmed with Draw's blend colour.
 */
public class Transition {

    private final int steps;
    private int cellWidth;
    private int cellHeight;
    private int frames;
    private boolean opening;
    private int time;

    public Transition(int steps) {
        this.steps = steps;
    }

    public void setCellSize(int width, int height) {
        cellWidth = width;
        cellHeight = height;
    }

    /** Uncovers the screen; the wave takes the given number of frames. */
    public void openIn(int frames) {
        start(frames, true);
    }

    /** Covers the screen; the wave takes the given number of frames. */
    public void closeOut(int frames) {
        start(frames, false);
    }

    private void start(int frames, boolean opening) {
        this.frames = frames;
        this.opening = opening;
        time = 0;
    }

    public void update() {
        if (!isDone()) {
            time++;
        }
    }

    public boolean isDone() {
        return time >= frames + steps;
    }

    public void paint(Graphics g) {
        int cols = (Screen.screenWidth + cellWidth - 1) / cellWidth;
        int rows = (Screen.screenHeight + cellHeight - 1) / cellHeight;
        int diagonals = Math.max(1, cols + rows - 2);
        int color = g.getColor();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int k = time - (c + r) * frames / diagonals;
                k = k < 0 ? 0 : k > steps ? steps : k;
                if (opening) {
                    k = steps - k;
                }
                int x = c * cellWidth;
                int y = r * cellHeight;
                if (k > 0 && k < steps) {
                    Draw.fillAlphaRect(g, x, y, cellWidth, cellHeight, Draw.getBlendColor());
                    g.setColor(color);
                }
                int w = cellWidth * k / steps;
                int h = cellHeight * k / steps;
                g.fillRect(x + (cellWidth - w) / 2, y + (cellHeight - h) / 2, w, h);
            }
        }
    }
}
