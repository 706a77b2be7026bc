/*
 * Holds the level objects read from the level file; a kind byte decides which extra fields follow
 * the common ones. Each frame, update checks once whether the living player touches it. An exit
 * calls trigger, which hands its id to GameScreen.setPendingIndex. A save point records the player
 * into a StageRecord and switches GameScreen to state 6. A script trigger steps through its
 * ScriptOp list, one op a frame while the game is in state 2 and runOpCheck accepts the running
 * op. The used flag stops any later touch from firing it again.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

import engine.core.PixelImage;
import engine.core.Sprite;
import engine.core.SpriteData;

/**
 * A level object filed by kind (GameScreen.findEntity). Kind 14 is an exit to another level,
 * kind 16 a save point, kind 12 a script trigger; every other kind is scenery.
 */
public class Entity extends Actor {

    static final byte TRIGGER = 12;
    static final byte EXIT = 14;
    static final byte SAVE_POINT = 16;

    /**
     * palette is read only when fullColor is false; for full-colour entities it stays null.
     */
    public boolean fullColor;
    public int[] palette;
    private byte entityKind;
    private short id;
    private short imageId;
    private boolean foreground;
    private byte targetStage;
    private byte targetLevel;
    private short entryX;
    private short entryY;
    private byte entryDirection;
    /**
     * When false, touching does nothing and the script starts only on a direct trigger() call.
     */
    private boolean onTouch;
    private ScriptOp[] ops;
    // index of the running op, -1 while the script is not running
    private int opIndex = -1;
    /**
     * Set on the first firing; the touch check in update then stays false for this entity.
     */
    private boolean used;

    public Entity() {
        kind = ENTITY;
    }

    /**
     * Fields are read in file order, and only exits and triggers carry trailing data. A change to
     * the format must change this order to match.
     */
    public void read(DataInputStream in) throws IOException {
        entityKind = in.readByte();
        id = in.readShort();
        imageId = in.readShort();
        fullColor = in.readBoolean();
        if (!fullColor) {
            // The palette is a byte count followed by that many ints.
            palette = new int[in.readByte()];
            for (int i = 0; i < palette.length; i++) {
                palette[i] = in.readInt();
            }
        }
        x = in.readShort();
        y = in.readShort();
        lastX = (short) x;
        boxWidth = in.readShort();
        boxHeight = in.readShort();
        foreground = in.readBoolean();
        if (entityKind == EXIT) {
            targetStage = in.readByte();
            targetLevel = in.readByte();
            entryX = in.readShort();
            entryY = in.readShort();
            entryDirection = in.readByte();
        } else if (entityKind == TRIGGER) {
            onTouch = in.readBoolean();
            // The op count is one byte; trigger needs at least one op because it runs ops[0] at
            // once.
            ops = new ScriptOp[in.readByte()];
            for (int i = 0; i < ops.length; i++) {
                ops[i] = new ScriptOp();
                ops[i].read(in);
            }
        }
    }

    public byte getKind() {
        return entityKind;
    }

    public short getId() {
        return id;
    }

    public int getImageId() {
        return imageId;
    }

    public byte getTargetStage() {
        return targetStage;
    }

    public byte getTargetLevel() {
        return targetLevel;
    }

    public int getEntryX() {
        return entryX;
    }

    public int getEntryY() {
        return entryY;
    }

    public byte getEntryDirection() {
        return entryDirection;
    }

    public boolean isForeground() {
        return foreground;
    }

    /** Draws from a palette image; GameScreen then applies this entity's palette. */
    public void setPixelGraphics(PixelImage pixels, SpriteData data) {
        // Data and animation are set directly so the sprite draws from pixel data that a palette
        // can recolour.
        this.data = data;
        animation = new Sprite(pixels, data);
    }

    public void setupEntity() {
        if (animation != null) {
            animation.setAction(0);
        }
    }

    /**
     * An exit leaves the level, a save point counts as already signed (the level restarts at it),
     * a trigger starts its script.
     */
    public void trigger() {
        // used is set first, so neither an exit nor a touch-started trigger fires again on later
        // frames.
        used = true;
        if (entityKind == EXIT) {
            GameScreen.getInstance().setPendingIndex(id);
        } else if (entityKind == TRIGGER) {
            // Op 0 runs here immediately; update then advances the rest.
            opIndex = 0;
            GameScreen.getInstance().runOp(ops[0]);
        }
    }

    public void update() {
        super.update();
        GameScreen gs = GameScreen.getInstance();
        Player p = gs.player;
        // Computed once per frame; a dead player touches nothing.
        boolean touched = !used && !p.isDead() && touches(p);
        switch (entityKind) {
        case EXIT:
            if (touched) {
                trigger();
            }
            break;
        case SAVE_POINT:
            // menuIndex is set to this save point's id, and the record keeps the state the player
            // had on arrival.
            if (touched) {
                used = true;
                gs.setMenuIndex(id);
                gs.addStageData(record(p));
                gs.setState((byte) 6);
            }
            break;
        case TRIGGER:
            // The else-if means that in the frame a touch starts the script, no op is advanced.
            if (touched && onTouch) {
                trigger();
            } else if (opIndex >= 0 && gs.getState() == 2 && gs.runOpCheck(ops[opIndex])) {
                // one op a frame, and none while another screen state (a tutorial step) runs
                if (++opIndex < ops.length) {
                    gs.runOp(ops[opIndex]);
                } else {
                    opIndex = -1;
                }
            }
            break;
        default:
            break;
        }
    }

    /** The player's state now, entering at this save point. */
    private StageRecord record(Player p) {
        // Items are copied for every kind Tables knows. The entry point is this entity's position,
        // not the player's, with her current facing.
        StageRecord r = new StageRecord();
        r.maxHp = p.getMaxHp();
        r.hp = p.getHp();
        r.items = new short[Tables.itemKindCount()];
        for (int i = 0; i < r.items.length; i++) {
            r.items[i] = p.getItemCount(i);
        }
        r.kills = p.getKills();
        r.bestCombo = p.getBestCombo();
        r.combos = p.getCombos();
        r.coins = p.getCoins();
        r.score = p.getScore();
        r.entryX = x;
        r.entryY = y;
        r.entryDirection = p.getDirection();
        r.eventIndex = id;
        return r;
    }
}
