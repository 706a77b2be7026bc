package game;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A pickup lying in the level or dropped by an enemy. Its item definition (info, from
 * GameScreen.itemDefs by id) says what the player gets on touching it.
 */
public class Prop extends Actor {

    public short id;
    public EquipDef info;
    private int age;

    public Prop() {
        kind = PROP;
    }

    public Prop(int id) {
        this();
        setId(id);
    }

    private void setId(int id) {
        this.id = (short) id;
        info = GameScreen.getInstance().findItemDef(id);
    }

    /** item id, x, y (foot point). */
    public void read(DataInputStream in) throws IOException {
        setId(in.readShort());
        x = in.readShort();
        y = in.readShort();
        lastX = (short) x;
    }

    public void setupProp() {
        if (animation != null) {
            boxWidth = data.getFrameWidth(0);
            boxHeight = data.getFrameHeight(0);
            animation.setAction(0);
        }
    }

    public void spawnAt(int x, int y, byte direction) {
        setPosition(x, y);
        this.direction = direction;
        setupProp();
    }

    public void update() {
        super.update();
        if (vx != 0 || vy != 0 || !onGround) {
            applyPhysics();
            if (onGround) {
                vx = 0;
            }
        }
        // a dropped prop can be taken once it has flown a moment
        Player p = GameScreen.getInstance().player;
        if (++age > 6 && !p.isDead() && touches(p)) {
            switch (info.kind) {
            case 1:
                p.heal(info.value);
                break;
            case 2:
                p.heal(p.getMaxHp());
                break;
            case 3:
                p.boostAttack(info.value);
                break;
            case 4:
                p.addCoins(info.value);
                break;
            case 5:
                p.addItem(info.value, 1);
                break;
            default:
                break;
            }
            finished = true;
        }
    }
}
