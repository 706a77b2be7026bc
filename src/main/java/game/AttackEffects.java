package game;

import javax.microedition.lcdui.Image;

import engine.core.Resource;
import engine.core.ResourcePack;
import engine.core.SpriteData;

/**
 * The effect sheets (/r3/effect1..3): EffectDef.imageId and BulletDef.imageId name sheet n as
 * slot n - 1. Loaded in the last loading step, dropped with the level.
 */
public class AttackEffects {

    public static Image[] images;
    public static SpriteData[] sprites;
    private static final int COUNT = 3;

    public static void load() {
        String[] names = new String[COUNT * 2];
        for (int i = 0; i < COUNT; i++) {
            names[i * 2] = "effect" + (i + 1) + ".png";
            names[i * 2 + 1] = "effect" + (i + 1) + ".sprite";
        }
        Resource[] res = new ResourcePack("/r3", false).loadAll(names);
        images = new Image[COUNT];
        sprites = new SpriteData[COUNT];
        for (int i = 0; i < COUNT; i++) {
            images[i] = res[i * 2].toImage();
            sprites[i] = new SpriteData(res[i * 2 + 1]);
        }
    }

    public static void release() {
        images = null;
        sprites = null;
    }
}
