package game.hud;

/**
 * One rolling digit cell of the score: the old digit slides out while the new one slides in.
 * Mode 3 rolls upward (score rose), mode 4 downward.
 */
public class DigitReel {

    private int cellWidth;
    private int cellHeight;
    private int spaceX;
    private int spaceY;
    private int stride;
    private int speed;
    private byte mode = 3;
    private int pos;
    private boolean done = true;

    public void setCellSize(int width, int height) {
        cellWidth = width;
        cellHeight = height;
    }

    /** Gap around the digit inside its cell. */
    public void setSpacing(int x, int y) {
        spaceX = x;
        spaceY = y;
    }

    /** Distance between the old and the new digit on the reel; a roll moves this far. */
    public void setStride(int stride) {
        this.stride = stride;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public void start() {
        pos = 0;
        done = false;
    }

    public void update() {
        if (!done) {
            pos += speed;
            if (pos >= stride) {
                pos = stride;
                done = true;
            }
        }
    }

    public boolean isDone() {
        return done;
    }

    public int getWidth() {
        return cellWidth + spaceX * 2;
    }

    public int getHeight() {
        return cellHeight + spaceY * 2;
    }

    public int getOffsetX() {
        return spaceX;
    }

    public int getOffsetY() {
        return spaceY;
    }

    public int getOldX() {
        return spaceX;
    }

    public int getOldY() {
        return mode == 4 ? spaceY + pos : spaceY - pos;
    }

    public int getNewX() {
        return spaceX;
    }

    public int getNewY() {
        return mode == 4 ? spaceY - stride + pos : spaceY + stride - pos;
    }
}
