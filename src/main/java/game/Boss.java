package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A level boss: plays its intro, opens the score panel once the player comes within sight,
 * fights after startFight (faster and harder when enraged below half hp) and, when defeated,
 * triggers the level entity that ends the level (an exit, or a script for the ending).
 */
public class Boss extends Enemy {

    static final int INTRO = 5;
    // phases
    static final byte WAITING = 0;
    static final byte PANEL = 1;
    static final byte FIGHTING = 2;
    static final byte DONE = 3;

    private byte type;
    private byte phase;
    private byte endKind;
    private short endId;

    public static Boss create(byte type) {
        Boss boss = new Boss();
        boss.type = type;
        return boss;
    }

    private Boss() {
        kind = BOSS;
    }

    /** Enemy fields, then the kind and id of the entity its defeat triggers. */
    public void read(DataInputStream in) throws IOException {
        super.read(in);
        endKind = in.readByte();
        endId = in.readShort();
    }

    public void setupBoss() {
        setupEnemy();
        animation.setAction(INTRO);
        phase = WAITING;
    }

    public void startFight() {
        phase = FIGHTING;
        state = IDLE;
    }

    public boolean isEnraged() {
        return hp < maxHp / 2;
    }

    protected int speed() {
        return isEnraged() ? info.speed + 1 : info.speed;
    }

    protected int power() {
        return isEnraged() ? info.attack * 3 / 2 : info.attack;
    }

    protected int rest() {
        return isEnraged() ? info.cooldown / 2 : info.cooldown;
    }

    public boolean takeDamage(int damage, boolean critical, Actor attacker) {
        return phase == FIGHTING && super.takeDamage(damage, critical, attacker);
    }

    public void update() {
        GameScreen gs = GameScreen.getInstance();
        switch (phase) {
        case WAITING:
            if (animation.getAction() == INTRO && animation.isActionDone()) {
                animation.setAction(STAND);
            }
            int dx = gs.player.x - x;
            if (animation.getAction() != INTRO && (dx < 0 ? -dx : dx) <= info.sight) {
                direction = dx < 0 ? LEFT : RIGHT;
                phase = PANEL;
                // the score panel of the levels before this boss's; closing it calls startFight
                if (type == 1) {
                    gs.prepareLayout1();
                } else if (type == 2) {
                    gs.prepareLayout3();
                } else {
                    gs.prepareLayout2();
                }
            }
            applyPhysics();
            animation.update();
            break;
        case FIGHTING:
            super.update();
            if (finished) {
                finished = false;
                visible = false;
                phase = DONE;
                gs.findEntity(endKind, endId).trigger();
            }
            break;
        default:
            animation.update();
            break;
        }
    }

    public void paint(Graphics g) {
        if (visible) {
            super.paint(g);
        }
    }
}
