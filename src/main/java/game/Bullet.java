package game;

/**
 * A shot from an enemy or boss (kind in getOwner): flies straight at its BulletDef's speed until
 * it hits the player, a wall or has flown its range. Drawn with action 0 of effect sheet imageId.
 */
public class Bullet extends Actor {

    private BulletDef def;
    private byte owner;
    private int travelled;

    public Bullet(BulletDef def, Actor shooter, int x, int y, byte direction) {
        kind = BULLET;
        this.def = def;
        owner = shooter.kind;
        this.x = x;
        this.y = y;
        this.direction = direction;
        boxWidth = 10;
        boxHeight = 10;
        setGraphics(AttackEffects.images[def.imageId - 1], AttackEffects.sprites[def.imageId - 1]);
        animation.setAction(0);
    }

    public byte getOwner() {
        return owner;
    }

    public void update() {
        x += def.speed * facing();
        travelled += def.speed;
        Player player = GameScreen.getInstance().player;
        if (touches(player) && player.takeDamage(def.damage, false, this)
                || travelled >= def.range || isSolid(x, y - boxHeight / 2)) {
            finished = true;
        }
        animation.update();
    }
}
