package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.Rect;
import engine.core.Sprite;
import engine.core.SpriteData;

/**
 * Base of everything that lives in the level. x, y is the foot point in world pixels (centre of
 * the collision box's bottom edge). Direction 1 faces left, any other value (2) faces right.
 * Velocities are pixels per frame; vy above 0 moves up.
 */
public abstract class Actor {

    public static final byte LEFT = 1;
    public static final byte RIGHT = 2;
    // actor kinds (field kind)
    public static final byte PLAYER = 1;
    public static final byte ENEMY = 2;
    public static final byte BOSS = 3;
    public static final byte PROP = 4;
    public static final byte ENTITY = 5;
    public static final byte BULLET = 6;
    public static final byte EFFECT = 7;

    /** The level's tiles; GameScreen sets it once. */
    public static TileMap map;
    /** The world rectangle in view, refreshed each play frame. */
    public static Rect viewArea = new Rect(0, 0, 240, 320);

    public byte kind;
    public int x;
    public int y;
    public int vx;
    public int vy;
    public int gravity = 2;
    public boolean onGround;
    /** Set by every move; GameScreen clears it after following the player with the camera. */
    public boolean moved;
    protected short lastX;
    protected byte direction = RIGHT;
    /** Collision box size; the box stands centred on x with its bottom at y. */
    public int boxWidth = 16;
    public int boxHeight = 32;
    protected boolean visible = true;
    protected boolean finished;
    protected boolean active;
    protected short hp;
    protected short maxHp;
    public Sprite animation;
    public Image image;
    public SpriteData data;

    public static void setViewArea(Rect area) {
        viewArea = area;
    }

    public static int toScreenX(int worldX) {
        return GameScreen.getInstance().viewport.toScreenX(worldX);
    }

    public static int toScreenY(int worldY) {
        return GameScreen.getInstance().viewport.toScreenY(worldY);
    }

    /** Builds animation from an image and its sprite data. */
    public void setGraphics(Image image, SpriteData data) {
        this.image = image;
        this.data = data;
        this.animation = new Sprite(image, data);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public short getLastX() {
        return lastX;
    }

    public void setPosition(int x, int y) {
        if (!moved) {
            lastX = (short) this.x;
        }
        moved = true;
        this.x = x;
        this.y = y;
    }

    public byte getDirection() {
        return direction;
    }

    public void setDirection(byte direction) {
        this.direction = direction;
    }

    /** -1 facing left, 1 facing right. */
    public int facing() {
        return direction == LEFT ? -1 : 1;
    }

    public void setVelocity(int vx, int vy) {
        this.vx = vx;
        this.vy = vy;
    }

    public Rect getBounds() {
        return new Rect(x - boxWidth / 2, y - boxHeight, boxWidth, boxHeight);
    }

    /** A box reach pixels long in front of the actor, height pixels tall, its bottom at y. */
    public Rect frontBox(int reach, int height) {
        int left = direction == LEFT ? x - boxWidth / 2 - reach : x + boxWidth / 2;
        return new Rect(left, y - height, reach + boxWidth / 2, height);
    }

    public boolean touches(Actor other) {
        return getBounds().intersects(other.getBounds());
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isActive() {
        return active;
    }

    public void activate() {
        active = true;
    }

    public short getHp() {
        return hp;
    }

    public short getMaxHp() {
        return maxHp;
    }

    public boolean isDead() {
        return hp <= 0;
    }

    /**
     * A hit from attacker. Returns true when it landed. Hittable kinds override this; the base
     * takes no hits.
     */
    public boolean takeDamage(int damage, boolean critical, Actor attacker) {
        return false;
    }

    /** Score for defeating this actor. */
    public int getScoreValue() {
        return 0;
    }

    /** Sets the animation action unless it is already playing. */
    public void setAction(int action) {
        if (animation != null && animation.getAction() != action) {
            animation.setAction(action);
        }
    }

    public void update() {
        if (animation != null) {
            animation.update();
        }
    }

    /** Paints the animation at the actor's screen point, mirrored when facing left. */
    public void paint(Graphics g) {
        if (animation != null) {
            animation.setFlip(direction == LEFT);
            animation.paint(g, toScreenX(x), toScreenY(y));
        }
    }

    public static boolean isSolid(int wx, int wy) {
        return map != null && map.isSolid(wx, wy);
    }

    /** Moves dx pixels unless a wall stands in the way; returns false when blocked. */
    public boolean moveX(int dx) {
        int nx = x + dx;
        int edge = nx + (dx < 0 ? -boxWidth / 2 : boxWidth / 2);
        if (dx != 0 && (isSolid(edge, y - 2) || isSolid(edge, y - boxHeight / 2))) {
            return false;
        }
        if (map != null) {
            int max = map.getPixelWidth() - boxWidth / 2;
            nx = nx < boxWidth / 2 ? boxWidth / 2 : nx > max ? max : nx;
        }
        boolean full = nx == x + dx;
        setPosition(nx, y);
        return full;
    }

    /**
     * One frame of velocity and gravity: moves vx sideways, then vy up or down, landing on
     * solid ground (onGround) or stopping under a ceiling.
     */
    public void applyPhysics() {
        if (vx != 0) {
            moveX(vx);
        }
        int ny = y;
        if (vy > 0) {
            for (int i = 0; i < vy; i++) {
                if (isSolid(x, ny - boxHeight - 1)) {
                    vy = 0;
                    break;
                }
                ny--;
            }
            onGround = false;
        } else {
            onGround = false;
            for (int i = 0; i <= -vy; i++) {
                if (isSolid(x, ny)) {
                    onGround = true;
                    break;
                }
                if (i < -vy) {
                    ny++;
                }
            }
        }
        if (onGround) {
            // stand on the top of the ground
            while (isSolid(x, ny - 1) && ny > 0) {
                ny--;
            }
            vy = 0;
        } else {
            vy -= gravity;
            if (vy < -16) {
                vy = -16;
            }
        }
        if (ny != y) {
            setPosition(x, ny);
        }
    }

    /** True when solid ground is right under the feet. */
    public boolean isOnGround() {
        return isSolid(x, y);
    }
}
