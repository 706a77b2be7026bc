/*
 * Drives the heroine as a state machine. The state byte indexes STATE_ACTIONS to choose her sprite
 * action. setState restarts stateTimer and applies each state's entry effects: stopping, spawning
 * effects, playing sounds and granting invulnerability. update then dispatches on the state before
 * physics. strike finds targets through GameScreen.collectHitting and feeds the combo count and
 * three gauges, which tryCast spends. takeDamage handles hits on her, and updateStatus runs her
 * timers as a separate per-frame call. applyRecord allocates items and must run before any item is
 * counted or used. restoreRecord then places her.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import engine.core.Rect;
import engine.core.Screen;
import engine.core.Util;
import engine.input.Keys;

/**
 * The heroine. Keys as the help pages say: 4/6 move, 2 jump (stand up from a crouch), 1/3 jump
 * left/right, 8 crouch, 5 attack (5-5-5 combo; stopping after an attack holds a counter stance),
 * 4+4 / 6+6 dash, 2+2 double jump, 2+5 jump attack, 0 arrow rain, 7 special, 9 big combo (when
 * their gauges are full). States are GameScreen's numbers: 15 dash, 18 attack, 27 dead, 32 revive.
 */
public class Player extends Actor {

    /**
     * Each state value is also an index into STATE_ACTIONS, so a new state needs a table entry at
     * its number. ATTACK + 1 (19), the second swing, has no name of its own.
     */
    public static final byte STAND = 1;
    public static final byte WALK = 2;
    public static final byte JUMP = 3;
    public static final byte CROUCH = 4;
    public static final byte JUMP_ATTACK = 6;
    public static final byte HURT = 7;
    public static final byte COUNTER = 8;
    public static final byte COUNTER_ATTACK = 9;
    public static final byte ARROW_RAIN = 10;
    public static final byte SPECIAL = 11;
    public static final byte BIG_COMBO = 12;
    public static final byte DASH = 15;
    public static final byte ATTACK = 18;
    public static final byte ATTACK3 = 20;
    public static final byte DYING = 26;
    public static final byte DEAD = 27;
    public static final byte REVIVE = 32;

    // key masks (the tutorial and GameScreen read them)
    public static final int attackKey = Keys.NUM5 | Keys.SELECT;
    public static final int jumpKey = Keys.UP;
    public static final int jumpLeftKey = Keys.NUM1;
    public static final int jumpRightKey = Keys.NUM3;
    public static final int crouchKey = Keys.DOWN;
    public static final int arrowRainKey = Keys.NUM0;
    public static final int specialKey = Keys.NUM7;
    public static final int comboKey = Keys.NUM9;
    /**
     * All three cast keys in one mask.
     */
    public static final int castKey = arrowRainKey | specialKey | comboKey;

    // actions of player.sprite
    private static final int[] STATE_ACTIONS = {
        0, 0, 1, 2, 4, 0, 8, 10, 12, 13, 14, 15, 16, 0, 0, 9, 0, 0, 5, 6, 7, 0, 0, 0, 0, 0, 11, 11,
        0, 0, 0, 0, 17
    };
    /**
     * These actions are set directly on the sprite and belong to no state: the fall, the double
     * jump and the combo demo.
     */
    private static final int ACT_FALL = 3;
    private static final int ACT_DOUBLE_JUMP = 18;
    private static final int ACT_COMBO_DEMO = 19;
    /**
     * Indexed by the hint move 1 to 3, which gives action 8 (jump attack), ACT_COMBO_DEMO and 12
     * (counter); entry 0 is not used by those hints.
     */
    private static final int[] DEMO_ACTIONS = {0, 8, ACT_COMBO_DEMO, 12};

    public byte characterType;
    public CharacterDef profile;
    /**
     * Gauges, each capped at its profile maximum and reset to 0 by tryCast. The arrow rain gauge
     * gains one per kill, the special gauge one per landed hit, and the combo gauge one per landed
     * hit from the second hit of a chain on.
     */
    public int arrowRainCharge;
    public int comboCharge;
    public int specialCharge;
    private byte state = STAND;
    private int stateTimer;
    /**
     * The level's start placement, used when a record has a negative entryX.
     */
    private int startX;
    private int startY;
    private byte startDirection;
    private int score;
    /**
     * The score before the latest addition; applyRecord sets it equal to score.
     */
    private int lastScore;
    private int kills;
    private int combos;
    private int bestCombo;
    private int coins;
    /**
     * Counts per item kind; null until applyRecord.
     */
    private short[] items;
    /**
     * comboCount counts hits within the window, and comboTimer is the frames left before the chain
     * ends; each landed hit sets it back to 30.
     */
    private int comboCount;
    private int comboTimer;
    /**
     * Frames during which takeDamage refuses hits; paint also blinks on it.
     */
    private int invulnerable;
    /**
     * A temporary attack raise that lasts while attackTimer runs; boostAttack sets both.
     */
    private int attackBonus;
    private int attackTimer;
    private int speedTimer;
    /**
     * Set by a 5 press during a swing; read when the swing ends.
     */
    private boolean attackQueued;
    /**
     * Allows one extra jump per airborne span; a ground jump or a landing clears it.
     */
    private boolean doubleJumped;

    public Player() {
        kind = PLAYER;
        boxWidth = 20;
        boxHeight = 44;
    }

    /** The player's part of the level file. */
    public void read(DataInputStream in) throws IOException {
        characterType = in.readByte();
        startX = in.readShort();
        startY = in.readShort();
        startDirection = in.readByte();
    }

    public void setupDefault() {
        setup(0);
    }

    public void setupAlternate() {
        // The level file's characterType picks the profile; setup also refills hp to the profile's
        // base.
        setup(characterType);
    }

    private void setup(int type) {
        profile = GameScreen.getInstance().characterDefs[type];
        maxHp = profile.baseHp;
        hp = maxHp;
    }

    /** Takes hp, items and totals from the record the level was entered with. */
    public void applyRecord(StageRecord r) {
        maxHp = r.maxHp;
        hp = r.hp;
        items = new short[Tables.itemKindCount()];
        if (r.items != null) {
            // Copies only as many kinds as both arrays hold. A shorter record leaves the remaining
            // kinds at 0, and a longer one loses its extra entries.
            System.arraycopy(r.items, 0, items, 0, Math.min(items.length, r.items.length));
        }
        kills = r.kills;
        bestCombo = r.bestCombo;
        combos = r.combos;
        coins = r.coins;
        score = r.score;
        // Equal values keep the HUD from rolling at level start.
        lastScore = score;
    }

    /** Puts her at the record's entry point (or the level's start) ready to play. */
    public void restoreRecord(StageRecord r) {
        // A negative entryX in the record means "use the level's own start".
        if (r.entryX >= 0) {
            x = r.entryX;
            y = r.entryY;
            direction = r.entryDirection;
        } else {
            x = startX;
            y = startY;
            direction = startDirection;
        }
        lastX = (short) x;
        moved = false;
        vx = 0;
        vy = 0;
        visible = true;
        // The ground test runs after the move, so the first update sees the right footing and
        // falls if there is none.
        onGround = isOnGround();
        setState(STAND);
    }

    // walk-in: screen coordinates on the sprite itself
    public void placeAt(int x, int y) {
        this.x = x;
        this.y = y;
        animation.setX(x);
        animation.setY(y);
    }

    public void setMotion(byte state, byte direction) {
        this.direction = direction;
        setState(state);
        // The sprite is flipped by hand here because the walk-in drives the sprite directly.
        animation.setFlip(direction == LEFT);
    }

    /** One walk-in frame: x is the walk path's current value. */
    public void setWalkAction(int x) {
        this.x = x;
        animation.setX(x);
        setAction(STATE_ACTIONS[WALK]);
    }

    /** Shows the move a walk-in hint names: 1 jump attack, 2 combo, 3 counter. */
    public void playDemo(int move) {
        setAction(DEMO_ACTIONS[move]);
    }

    public byte getState() {
        return state;
    }

    /**
     * Every call restarts stateTimer and the sprite action, even when re-entering the same state,
     * which is why the ground code checks before setting WALK or CROUCH.
     */
    public void setState(byte s) {
        state = s;
        stateTimer = 0;
        animation.setAction(STATE_ACTIONS[s]);
        GameScreen gs = GameScreen.getInstance();
        switch (s) {
        case STAND:
        case CROUCH:
        case COUNTER:
        case ARROW_RAIN:
        case SPECIAL:
        case BIG_COMBO:
            vx = 0;
            break;
        case ATTACK:
        // The swing effect type is s - ATTACK + 1: 1, 2 and 3 for the three swings.
        case ATTACK + 1:
        case ATTACK3:
            vx = 0;
            // Cleared on each swing so the next one needs a fresh press.
            attackQueued = false;
            gs.spawnEffectWith((byte) (s - ATTACK + 1), direction, this);
            GameScreen.playSfx("1.wav", 1);
            break;
        case JUMP_ATTACK:
            gs.spawnEffectWith((byte) 4, direction, this);
            GameScreen.playSfx("1.wav", 1);
            break;
        case COUNTER_ATTACK:
            // Twelve frames of immunity cover the 8-frame counter attack.
            invulnerable = 12;
            gs.spawnEffectWith((byte) 7, direction, this);
            break;
        case DASH:
            // The dash is immune for its full 8 frames; its effect is left at the start point, not
            // attached.
            invulnerable = 8;
            gs.spawnEffect((byte) 6, direction, x, y);
            break;
        case DYING:
            vx = 0;
            GameScreen.playMusic("die.mid", 1);
            break;
        case REVIVE:
            // Revive immunity of 40 frames outlasts the 20-frame revive state.
            invulnerable = 40;
            break;
        default:
            break;
        }
    }

    public boolean isDead() {
        return state == DYING;
    }

    public boolean isActive() {
        return state != DEAD;
    }

    /** The camera looks down while she crouches. */
    public boolean isCameraLow() {
        return state == CROUCH;
    }

    public void update() {
        stateTimer++;
        switch (state) {
        case STAND:
        case WALK:
        case CROUCH:
            updateGround();
            break;
        case JUMP:
            updateAir();
            break;
        case JUMP_ATTACK:
            if (stateTimer == 2) {
                // Hits once, on frame 2, in a box 16 pixels taller than her body so it reaches
                // below a jump.
                strike(frontBox(30, boxHeight + 16), damage(), false);
            }
            if (onGround) {
                setState(STAND);
            } else if (stateTimer >= 8) {
                setState(JUMP);
                // setState(JUMP) picked the rising action, so the fall action is set over it.
                animation.setAction(ACT_FALL);
            }
            break;
        case ATTACK:
        case ATTACK + 1:
        case ATTACK3:
            updateAttack();
            break;
        case COUNTER:
            // The stance ends on any key press or after 30 frames. updateGround runs in the same
            // frame so the pressed key still acts.
            if (Screen.keys.isAnyPressed() || stateTimer > 30) {
                setState(STAND);
                updateGround();
            }
            break;
        case COUNTER_ATTACK:
            if (stateTimer == 2) {
                // The counter attack is always critical, and strike doubles critical damage again.
                // Example: damage() 20 passes 40, and each target takes 80.
                strike(frontBox(40, boxHeight), damage() * 2, true);
            } else if (stateTimer >= 8) {
                setState(STAND);
            }
            break;
        case DASH:
            // The dash speed is set every frame for the 8 frames of the dash.
            vx = profile.dashSpeed * facing();
            if (stateTimer >= 8) {
                setState(STAND);
            }
            break;
        case HURT:
            // A hurt state lasts at least 8 frames and also waits for landing, since the knockback
            // is airborne.
            if (stateTimer >= 8 && onGround) {
                setState(STAND);
            }
            break;
        case DYING:
            if (stateTimer >= 24) {
                // The state is set directly, not through setState, so the dying action and timer
                // are kept; isActive turns false.
                state = DEAD;
            }
            break;
        case REVIVE:
            if (stateTimer >= 20) {
                setState(STAND);
            }
            break;
        case SPECIAL:
            updateSpecial();
            break;
        case BIG_COMBO:
            updateBigCombo();
            break;
        default:
            break;
        }
        applyPhysics();
        // In DYING, DEAD and REVIVE (26 and above) the sprite stops at the end of its action and
        // holds the last frame.
        if (state < DYING || !animation.isActionDone()) {
            animation.update();
        }
    }

    private void updateGround() {
        Keys keys = Screen.keys;
        // Walking off a ledge turns into a fall without a jump, so doubleJumped keeps its last
        // value.
        if (!onGround) {
            setState(JUMP);
            animation.setAction(ACT_FALL);
        } else if (tryCast()) {
            return;
        } else if (keys.isPressed(attackKey)) {
            setState(ATTACK);
        } else if (state == CROUCH && keys.isPressed(jumpKey)) {
            setState(STAND);
        } else if (keys.isPressed(jumpKey | jumpLeftKey | jumpRightKey)) {
            int speed = walkSpeed();
            if (keys.isPressed(jumpLeftKey)) {
                direction = LEFT;
                vx = -speed;
            } else if (keys.isPressed(jumpRightKey)) {
                direction = RIGHT;
                vx = speed;
            } else {
                // A straight jump keeps the walking speed and stands still otherwise.
                vx = state == WALK ? speed * facing() : 0;
            }
            // Positive vy rises; updateAir switches to the fall action once vy drops below 0.
            vy = profile.jumpSpeed;
            doubleJumped = false;
            setState(JUMP);
            GameScreen.playSfx("7.wav", 1);
        } else if (keys.isDoublePressed(Keys.LEFT) || keys.isDoublePressed(Keys.RIGHT)) {
            // Two quick presses of LEFT or RIGHT dash that way.
            direction = keys.isDoublePressed(Keys.LEFT) ? LEFT : RIGHT;
            setState(DASH);
        } else if (keys.isHeld(crouchKey)) {
            if (state != CROUCH) {
                setState(CROUCH);
            }
        } else if (keys.isHeld(Keys.LEFT | Keys.RIGHT)) {
            direction = keys.isHeld(Keys.LEFT) ? LEFT : RIGHT;
            if (state != WALK) {
                setState(WALK);
            }
            vx = walkSpeed() * facing();
        } else if (state != STAND) {
            setState(STAND);
        }
    }

    private void updateAir() {
        Keys keys = Screen.keys;
        // She lands only when on the ground with vy 0, so a jump that has just left the ground is
        // not cut off.
        if (onGround && vy == 0) {
            doubleJumped = false;
            setState(STAND);
            return;
        }
        // An attack in the air replaces the rest of the air control for this frame.
        if (keys.isPressed(attackKey)) {
            setState(JUMP_ATTACK);
            return;
        }
        if (keys.isPressed(jumpKey) && !doubleJumped) {
            doubleJumped = true;
            vy = profile.jumpSpeed;
            animation.setAction(ACT_DOUBLE_JUMP);
        }
        if (keys.isHeld(Keys.LEFT | Keys.RIGHT)) {
            direction = keys.isHeld(Keys.LEFT) ? LEFT : RIGHT;
            vx = walkSpeed() * facing();
        }
        // The check against the rising action leaves a double-jump action to play out.
        if (vy < 0 && animation.getAction() == STATE_ACTIONS[JUMP]) {
            animation.setAction(ACT_FALL);
        }
    }

    /** 5 during a swing queues the next one; stopping all keys at its end holds the counter. */
    private void updateAttack() {
        if (Screen.keys.isPressed(attackKey)) {
            attackQueued = true;
        }
        if (stateTimer == 2) {
            // Hits once, on frame 2. The third swing deals one and a half times the damage, so 20
            // becomes 30.
            strike(frontBox(30, boxHeight), state == ATTACK3 ? damage() * 3 / 2 : damage(), false);
        } else if (stateTimer >= 6) {
            // A queued press chains ATTACK to 19 to ATTACK3; the third swing always ends the
            // chain.
            if (attackQueued && state < ATTACK3) {
                setState((byte) (state + 1));
            } else if (Screen.keys.isHeld(-1)) {
                setState(STAND);
            } else {
                setState(COUNTER);
            }
        }
    }

    private boolean tryCast() {
        Keys keys = Screen.keys;
        // Checked in the order arrow rain, special, big combo, so at most one cast fires per
        // frame.
        if (keys.isPressed(arrowRainKey) && arrowRainCharge >= profile.maxArrowRainCharge) {
            arrowRainCharge = 0;
            castArrowRain();
        } else if (keys.isPressed(specialKey) && specialCharge >= profile.maxCharge) {
            specialCharge = 0;
            castSpecial();
        } else if (keys.isPressed(comboKey) && comboCharge >= profile.maxCharge) {
            comboCharge = 0;
            castCombo();
        } else {
            return false;
        }
        return true;
    }

    /** Arrow rain: GameScreen's state 12 drops type-11 arrows and ends with finishArrowRain. */
    public void castArrowRain() {
        setState(ARROW_RAIN);
        GameScreen gs = GameScreen.getInstance();
        gs.flagBullets(PLAYER);
        GameScreen.playSfx("8.wav", 1);
        // Spawning the arrows and ending the rain are left to GameScreen.
        gs.beginArrowRain();
    }

    /** The special: one flash strike over the whole view in GameScreen state 14. */
    public void castSpecial() {
        castOverView(SPECIAL, (byte) 21, (byte) 14);
    }

    /** The big combo: a run of strikes over the whole view in GameScreen state 20. */
    public void castCombo() {
        castOverView(BIG_COMBO, (byte) 29, (byte) 20);
    }

    /** Enters move, darkens the view with effect and hands the frame to GameScreen's gameState. */
    private void castOverView(byte move, byte effect, byte gameState) {
        setState(move);
        GameScreen gs = GameScreen.getInstance();
        gs.flagBullets(PLAYER);
        GameScreen.playSfx("8.wav", 1);
        // Effects 21 and 29 paint a dark backdrop over the view until endCast flags them.
        gs.spawnEffect(effect, direction, x, y);
        gs.setState(gameState);
    }

    private void updateSpecial() {
        GameScreen gs = GameScreen.getInstance();
        // One strike over the whole view on frame 10; the cast ends on frame 24.
        if (stateTimer == 10) {
            gs.spawnEffectWith((byte) 9, direction, this);
            strike(viewArea, skillDamage(2), true);
            gs.startShake(3, true);
        } else if (stateTimer >= 24) {
            endCast(gs, (byte) 21);
        }
    }

    private void updateBigCombo() {
        GameScreen gs = GameScreen.getInstance();
        // stateTimer is at least 1 here, so strikes land on frames 4, 8, and so on up to 28, seven
        // in all. The cast ends on frame 32.
        if (stateTimer % 4 == 0 && stateTimer <= 28) {
            strike(viewArea, skillDamage(3), false);
        } else if (stateTimer >= 32) {
            endCast(gs, (byte) 29);
        }
    }

    private void endCast(GameScreen gs, byte backdrop) {
        // The backdrop effect is flagged first, and the game returns to play state 2.
        gs.flagEffects(backdrop);
        setState(STAND);
        gs.setState((byte) 2);
    }

    public int skillDamage(int skill) {
        return GameScreen.getInstance().findSkillDef(skill).getValue();
    }

    private int damage() {
        int base = profile.attack + attackBonus;
        // A random extra is added to the base. Example: profile attack 16 plus bonus 4 gives 20 +
        // Util.random(6).
        return base + Util.random(base / 4 + 1);
    }

    private int walkSpeed() {
        // Walking speed doubles while the speed item runs.
        return speedTimer > 0 ? profile.walkSpeed * 2 : profile.walkSpeed;
    }

    /**
     * Hits every enemy and boss in box: damage numbers, sparks, combo count, gauges, and kills with
     * their score. Returns the number of hits that landed.
     */
    public int strike(Rect box, int damage, boolean critical) {
        GameScreen gs = GameScreen.getInstance();
        Vector hits = gs.collectHitting(box);
        int landed = 0;
        for (int i = 0; i < hits.size(); i++) {
            Actor target = (Actor) hits.elementAt(i);
            // Each target rolls its own critical, and a critical hit deals double damage.
            boolean crit = critical || Util.random(100) < 10;
            int d = crit ? damage * 2 : damage;
            // Targets already dead, or refusing the hit (for example an enemy at 0 hp), do not
            // count and add nothing.
            if (target.isDead() || !target.takeDamage(d, crit, this)) {
                continue;
            }
            landed++;
            // The top of the target's box anchors the damage popup and the score text.
            int top = target.y - target.boxHeight;
            gs.addPopup(d, target.x, top, crit);
            gs.spawnEffect((byte) 5, direction, target.x, target.y - target.boxHeight / 2);
            comboCount++;
            comboTimer = 30;
            specialCharge = Math.min(specialCharge + 1, profile.maxCharge);
            // A lone hit never fills the combo gauge; only the second and later hits of a chain
            // do.
            if (comboCount >= 2) {
                comboCharge = Math.min(comboCharge + 1, profile.maxCharge);
            }
            // Tested after takeDamage, so the kill, its gauge gain and its score belong to the hit
            // that reaches 0 hp.
            if (target.isDead()) {
                kills++;
                arrowRainCharge = Math.min(arrowRainCharge + 1, profile.maxArrowRainCharge);
                addScore(target.getScoreValue(), target.x, top - 12);
            }
        }
        if (landed > 0) {
            gs.startShake(1, false);
            GameScreen.playSfx("2.wav", 1);
        }
        return landed;
    }

    /** Adds to the score with a floating number at (wx, wy) and rolls the HUD reels. */
    public void addScore(int value, int wx, int wy) {
        if (value <= 0) {
            return;
        }
        GameScreen gs = GameScreen.getInstance();
        lastScore = score;
        score += value;
        gs.addFloatingText(value, wx, wy);
        // The reels roll when the last four digits change. Example: 12340 + 50 gives 2340 against
        // 2390, so they roll. Only a gain that is an exact multiple of 10000 leaves them still.
        if (score % 10000 != lastScore % 10000) {
            gs.startScoreRoll();
        }
    }

    private void endCombo() {
        // A chain counts as a combo from 2 hits, and the floating label appears from 3.
        if (comboCount >= 2) {
            combos++;
            bestCombo = Math.max(bestCombo, comboCount);
        }
        if (comboCount >= 3) {
            GameScreen.getInstance().addFloatingTextStr(comboCount + "\u8fde\u51fb", x, y - boxHeight - 16);
        }
        comboCount = 0;
    }

    /**
     * A hit on her. In the counter stance it misses and she strikes back; while dashing, reviving,
     * casting or blinking it does not land.
     */
    public boolean takeDamage(int damage, boolean critical, Actor attacker) {
        GameScreen gs = GameScreen.getInstance();
        // Immune while invulnerable, in states 10 to 15 (the casts, 13, 14 and the dash) and in
        // DYING, DEAD and REVIVE.
        if (invulnerable > 0 || state >= ARROW_RAIN && state <= DASH || state >= DYING) {
            return false;
        }
        direction = attacker.x < x ? LEFT : RIGHT;
        // In the counter stance the hit shows a 0 popup and turns into a counter attack. It
        // returns false, so the attacker sees no landed hit.
        if (state == COUNTER) {
            gs.addPopup(0, x, y - boxHeight, false);
            setState(COUNTER_ATTACK);
            return false;
        }
        // hp is clamped at 0.
        hp = (short) Math.max(hp - damage, 0);
        gs.addPopup(damage, x, y - boxHeight, critical);
        gs.startRain();
        gs.startShake();
        GameScreen.playSfx("3.wav", 1);
        // Taking a hit closes her running combo.
        endCombo();
        if (hp == 0) {
            setState(DYING);
        } else {
            setState(HURT);
            // She faces the attacker, so vx pushes her away from it; vy 4 lifts her, and 30 frames
            // of immunity follow.
            vx = -3 * facing();
            vy = 4;
            invulnerable = 30;
        }
        return true;
    }

    /** Per-frame timers: blinking, combo window, item boosts, falling out of the map. */
    public void updateStatus() {
        if (invulnerable > 0) {
            invulnerable--;
        }
        // The chain ends exactly when the 30-frame window since the last landed hit runs out.
        if (comboTimer > 0 && --comboTimer == 0) {
            endCombo();
        }
        if (speedTimer > 0) {
            speedTimer--;
        }
        // When the boost expires, the bonus is cleared and effects 33 and 34 are flagged.
        if (attackTimer > 0 && --attackTimer == 0) {
            attackBonus = 0;
            GameScreen.getInstance().flagEffects((byte) 33);
            GameScreen.getInstance().flagEffects((byte) 34);
        }
        // Falling 32 pixels below the map's bottom kills her, once.
        if (y > map.getPixelHeight() + 32 && state < DYING) {
            hp = 0;
            setState(DYING);
        }
    }

    /** Back on her feet after the arrow rain cutscene (GameScreen.finishArrowRain). */
    public void revive() {
        // hp refills only when it is 0; a living player keeps hers.
        if (hp <= 0) {
            hp = maxHp;
        }
        vx = 0;
        vy = 0;
        visible = true;
        invulnerable = 30;
    }

    public void paint(Graphics g) {
        // While invulnerable she is drawn two frames out of four, except during a dash or a
        // counter attack, which always show.
        if (invulnerable % 4 < 2 || state == DASH || state == COUNTER_ATTACK) {
            super.paint(g);
        }
    }

    public void heal(int amount) {
        // Healing is capped at maxHp.
        hp = (short) Math.min(hp + amount, maxHp);
        GameScreen.getInstance().spawnEffectWith((byte) 8, direction, this);
    }

    /** Raises attack for a while, with the aura pair around her. */
    public void boostAttack(int amount) {
        // The aura is spawned only when no boost is running. A renewal replaces the bonus, without
        // adding to it, and restarts the 300 frames.
        if (attackTimer == 0) {
            GameScreen.getInstance().spawnEffectPair(this, (byte) 0);
        }
        attackBonus = amount;
        attackTimer = 300;
    }

    public void addCoins(int n) {
        coins += n;
    }

    public void addItem(int index, int n) {
        items[index] += n;
    }

    /** Uses one carried item (GameData.itemDescriptions): 1 hp, clear the view, clear ahead, speed, attack. */
    public boolean useItem(int index) {
        // An empty slot returns false without any effect. Slots 1 and 2 strike with 9999, and slot
        // 4 and above raise attack by the profile's attack value.
        if (items[index] <= 0) {
            return false;
        }
        items[index]--;
        switch (index) {
        case 0:
            heal(1);
            break;
        case 1:
            strike(viewArea, 9999, false);
            break;
        case 2:
            // The box is a full screen wide and deep in front of her.
            strike(frontBox(Screen.screenWidth, Screen.screenHeight), 9999, false);
            break;
        case 3:
            speedTimer = 300;
            break;
        default:
            boostAttack(profile.attack);
            break;
        }
        return true;
    }

    public short getItemCount(int index) {
        return items[index];
    }

    public int getScore() {
        return score;
    }

    public int getLastScore() {
        return lastScore;
    }

    public int getKills() {
        return kills;
    }

    public int getCombos() {
        return combos;
    }

    public int getBestCombo() {
        return bestCombo;
    }

    public int getCoins() {
        return coins;
    }
}
