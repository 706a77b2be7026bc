package game;

import javax.microedition.lcdui.Graphics;

import engine.core.Rect;

/**
 * A one-off animation from an EffectDef: sheet imageId, action, life in frames (0: until the
 * action has played, -1: until flagged). Created at a point, or following an owner. Type 11 is an
 * arrow of the arrow rain: it falls onto its point and hits there; 21 and 29 darken the screen
 * behind the special and the big combo.
 */
public class Effect extends Actor {

    private static final byte ARROW = 11;

    private byte type;
    private Actor owner;
    private int action;
    private int life;
    private int timer;
    private int targetY;

    private Effect(byte type, byte direction, int x, int y) {
        kind = EFFECT;
        this.type = type;
        this.direction = direction;
        this.x = x;
        this.y = y;
        EffectDef def = GameScreen.getInstance().findEffectDef(type);
        setGraphics(AttackEffects.images[def.imageId - 1], AttackEffects.sprites[def.imageId - 1]);
        action = def.action;
        animation.setAction(action);
        life = def.life;
    }

    public static Effect create(byte type, byte direction, int x, int y) {
        Effect effect = new Effect(type, direction, x, y);
        if (type == ARROW) {
            effect.targetY = y;
            effect.y = y - 200;
        }
        return effect;
    }

    public static Effect createFor(byte type, byte direction, Actor owner) {
        Effect effect = create(type, direction, owner.x, owner.y);
        effect.owner = owner;
        return effect;
    }

    /** Keeps the effect on its owner until flagged; layer picks the action after the def's one. */
    public void attach(byte layer, byte direction) {
        life = -1;
        this.direction = direction;
        animation.setAction(action + layer);
    }

    public byte getType() {
        return type;
    }

    public void update() {
        timer++;
        if (owner != null) {
            x = owner.x;
            y = owner.y;
            if (life < 0) {
                direction = owner.direction;
            }
            finished |= owner.isFinished();
        }
        if (type == ARROW && y < targetY) {
            y = Math.min(y + 32, targetY);
            if (y == targetY) {
                Player player = GameScreen.getInstance().player;
                player.strike(new Rect(x - 12, y - 48, 24, 56), player.skillDamage(1), false);
                timer = 0;
            }
        } else if (life > 0 ? timer >= life : life == 0 && animation.isActionDone()) {
            finished = true;
        }
        animation.update();
    }

    public void paint(Graphics g) {
        if (type == 21 || type == 29) {
            GameScreen.paintDialogRect(g, 0, 40);
        }
        super.paint(g);
    }
}
