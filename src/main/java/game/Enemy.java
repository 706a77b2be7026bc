/*
 * Runs a melee enemy through four states (idle, attacking, hurting, dying) once per frame in
 * update, taking every stat from the MonsterDef in info. read loads that def and the placement.
 * setupEnemy then fills hp and, once graphics are set, the body box from frame 0. Player strikes
 * call takeDamage, which resets the shared timer and switches to hurting or dying; each timed
 * state counts from that timer. Dying spawns the coin props through GameScreen.spawnProp and
 * blinks until finished. paint adds an hp bar for 40 frames after each hit.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.Rect;
import engine.core.Sprite;
import engine.core.SpriteData;

/**
 * A level enemy of a MonsterDef type: walks to the player once it is within sight, attacks
 * within range, is knocked back by hits and drops its coins when it dies.
 */
public class Enemy extends Actor {

    // sprite actions
    static final int STAND = 0;
    static final int WALK = 1;
    static final int ATTACK = 2;
    static final int HURT = 3;
    static final int DIE = 4;
    // states
    static final byte IDLE = 0;
    static final byte ATTACKING = 1;
    static final byte HURTING = 2;
    static final byte DYING = 3;
    // an attack lasts 16 frames and strikes on frame 8
    static final int ATTACK_TIME = 16;
    static final int HIT_TIME = 8;

    /**
     * Source of hp, speed, attack, sight, range, cooldown, score and drops; it must be set by read
     * before setupEnemy or update run.
     */
    public MonsterDef info;
    protected byte state;
    /**
     * Frames since the last state change. takeDamage and the start of an attack set it to 0; the
     * attack, hurt and dying phases are timed against it.
     */
    protected int timer;
    /**
     * Frames left before the next attack may start. update counts it down in every state, so it
     * also runs down while the enemy is hurt.
     */
    protected int cooldown;
    private Sprite hud;
    /**
     * Frames left to show the hp bar; each landed hit sets it to 40.
     */
    private int hudTimer;

    public Enemy() {
        kind = ENEMY;
    }

    /** monster id, x, y (foot point), direction. */
    public void read(DataInputStream in) throws IOException {
        info = GameScreen.getInstance().findMonster(in.readShort());
        x = in.readShort();
        y = in.readShort();
        direction = in.readByte();
        lastX = (short) x;
    }

    public int getImageId() {
        return info.imageId;
    }

    /** The small hp bar shown over the enemy after a hit (frame of action 0, box 0 is the fill). */
    public void setHudGraphics(Image image, SpriteData data) {
        hud = new Sprite(image, data);
    }

    /**
     * Call after read (info must be set). The box size comes from frame 0 only when a sprite is
     * present, so the box stays unchanged without graphics.
     */
    public void setupEnemy() {
        hp = info.hp;
        maxHp = info.hp;
        if (animation != null) {
            boxWidth = data.getFrameWidth(0);
            boxHeight = data.getFrameHeight(0);
            animation.setAction(STAND);
        }
        state = IDLE;
    }

    public int getScoreValue() {
        return info.score;
    }

    protected int speed() {
        return info.speed;
    }

    protected int power() {
        return info.attack;
    }

    protected int rest() {
        return info.cooldown;
    }

    /**
     * Returns false once hp is 0, so a dying enemy ignores hits and Player.strike does not count
     * them. Otherwise it turns to face the attacker. Example: hp 10 and damage 12 give hp 0, the
     * DYING state and the coin drop.
     */
    public boolean takeDamage(int damage, boolean critical, Actor attacker) {
        if (hp <= 0) {
            return false;
        }
        hp -= damage;
        hudTimer = 40;
        direction = attacker.x < x ? LEFT : RIGHT;
        timer = 0;
        if (hp <= 0) {
            hp = 0;
            state = DYING;
            setAction(DIE);
            dropCoins();
        } else {
            state = HURTING;
            setAction(HURT);
        }
        return true;
    }

    /** The coins fan out from the body and pop up. */
    private void dropCoins() {
        // Horizontal speed is (i - dropCount / 2) * 2. With 3 coins that gives -2, 0 and 2; with 4
        // coins it gives -4, -2, 0 and 2, one more to the left. A dropCount of 0 spawns nothing.
        for (int i = 0; i < info.dropCount; i++) {
            GameScreen.getInstance().spawnProp(info.dropId, x, y - 1, direction)
                    .setVelocity((i - info.dropCount / 2) * 2, 12);
        }
    }

    public void update() {
        Player p = GameScreen.getInstance().player;
        timer++;
        if (cooldown > 0) {
            cooldown--;
        }
        if (hudTimer > 0) {
            hudTimer--;
        }
        switch (state) {
        case IDLE:
            int dx = p.x - x;
            // Only horizontal distance counts; the player's height does not affect sight or range.
            int dist = dx < 0 ? -dx : dx;
            if (p.isDead() || dist > info.sight) {
                setAction(STAND);
                break;
            }
            direction = dx < 0 ? LEFT : RIGHT;
            // Range is measured between the body edges, not the centres. Example: range 10, enemy
            // width 30 and player width 20 attack once the centres are within 10 + 25 = 35 pixels.
            if (dist <= info.range + (boxWidth + p.boxWidth) / 2) {
                if (cooldown == 0) {
                    state = ATTACKING;
                    timer = 0;
                    setAction(ATTACK);
                } else {
                    setAction(STAND);
                }
            } else {
                moveX(speed() * facing());
                setAction(WALK);
            }
            break;
        case ATTACKING:
            // The hit is tested on exactly one frame, so one attack deals damage at most once.
            if (timer == HIT_TIME) {
                Rect box = frontBox(info.range, boxHeight);
                if (box.intersects(p.getBounds())) {
                    p.takeDamage(power(), false, this);
                }
            }
            // After 16 frames the enemy returns to idle and must wait the def's cooldown before
            // swinging again.
            if (timer >= ATTACK_TIME) {
                state = IDLE;
                cooldown = rest();
            }
            break;
        case HURTING:
            // takeDamage turned the enemy toward the attacker, so this pushes it away: 2 pixels a
            // frame for 8 frames, 16 in all.
            moveX(-facing() * 2);
            if (timer >= 8) {
                state = IDLE;
            }
            break;
        default:
            // dying: blink, then leave the level
            visible = (timer & 2) == 0;
            if (timer >= 24) {
                finished = true;
            }
            break;
        }
        // Physics runs after the state logic so this frame's moves take effect before the sprite
        // updates.
        applyPhysics();
        super.update();
    }

    public void paint(Graphics g) {
        super.paint(g);
        // The hp > 0 check hides the bar as soon as the enemy starts dying.
        if (hud != null && hudTimer > 0 && hp > 0) {
            hud.setX(toScreenX(x - hud.data.getFrameWidth(0) / 2));
            hud.setY(toScreenY(y - boxHeight - 6));
            Rect box = hud.getBox(0);
            hud.paint(g);
            g.setColor(0xFF0000);
            // The fill is scaled to the hp share. Example: hp 5 of 20 on a 24-pixel box fills 6
            // pixels.
            g.fillRect(box.x, box.y, hp * box.width / maxHp, box.height);
        }
    }
}
