/*
 * Runs the game's top-level screen as a state machine keyed by the byte in state. Each render call
 * first advances the current state through updateFrame and then paints it through paintState. The
 * paint goes either directly to the screen or through an offscreen buffer. setState runs each
 * state's entry work, such as staged resource loading (4), the sliding main menu (5), the options,
 * help and info popups driven by PopupFrame (9–11), confirmations (23), splash and ending screens
 * (18, 20), and play delegated to GameScreen (8). The paused flag overrides both update and paint.
 * fromGame decides whether popups sit over the game view or the menu background.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.view.View;
import engine.view.Shake;
import engine.core.Screen;
import engine.core.Draw;
import engine.core.ImageStrip;
import engine.core.Util;
import engine.core.Rect;
import engine.core.Resource;
import engine.core.ResourcePack;
import engine.core.Size;
import engine.core.Sprite;
import engine.core.SpriteData;
import engine.effect.Blend;
import engine.effect.Gradient;
import engine.input.Keys;
import engine.particle.ParticleSystem;
import engine.text.Icon;
import engine.text.Markup;
import engine.text.ScrollPanel;
import engine.text.Style;
import engine.text.TextBlock;
import engine.text.TextLayout;
import engine.text.TextPainter;
import game.menu.MenuCursor;
import game.menu.MenuList;

/**
 * Singleton screen. The constructor publishes itself through instance before loading anything, so
 * code it calls can reach it through getInstance.
 */
public final class MainCanvas extends Screen {

    /**
     * Set by the constructor and returned by getInstance. A second construction would replace it.
     */
    private static MainCanvas instance;
    /**
     * Assigned only inside setState, so every state change also runs that state's entry action.
     */
    private byte state;
    /**
     * Each of these three flags makes its loader run once, even when loading state 4 is entered
     * again through restartLoading.
     */
    private boolean menuLoaded;
    private boolean gameLoaded;
    private boolean initDone;
    /**
     * Set when the canvas is hidden while background music applies. updateMusic clears it only
     * once music is no longer ready.
     */
    private boolean resumeMusic;
    private boolean paused;
    /**
     * Created only when GameData.doubleBuffered is set. It is then the target of every paintState
     * call.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    public ScrollPanel infoPanel;
    public TextPainter labelPainter;
    private ScrollPanel menuPanel;
    private TextPainter hintPainter;
    private Markup itemList;
    private TextLayout itemMenu;
    private TextBlock itemMenuBox;
    private Markup statList;
    private TextLayout statMenu;
    private TextBlock statMenuBox;
    public Markup skillList;
    public TextLayout skillMenu;
    public TextBlock skillMenuBox;
    private Markup emptyList;
    private TextLayout emptyMenu;
    private TextBlock messageBox;
    private Markup shopList;
    public TextLayout shopMenu;
    private Markup shopDetailList;
    private TextLayout shopDetailMenu;
    private TextBlock shopDetailBox;
    private Gradient mapGrid;
    private Gradient miniGrid;
    /**
     * Selected row in the options popup. With two rows, 0 is sound and 1 is volume. With the
     * volume-only popup, only 0 is used.
     */
    private byte cursor;
    private boolean soundOn;
    /**
     * Volume step from 0 to 5, each step worth 20 percent (see indexToPercent).
     */
    private byte volumeIndex;
    /**
     * Zero-based help page shown by refreshText and bounded by getHelpPageCount.
     */
    private byte selectedIndex;
    /**
     * Full-screen view used for popups opened from the menu rather than from the game.
     */
    private View defaultClip = new View(0, 0, screenWidth, screenHeight);
    private Shake popupShake = new Shake();
    /**
     * Cycles 0 to 5 through advanceBlink.
     */
    private byte blinkCounter;
    private ImageStrip buttonSprite;
    private Image openSoundImage;
    private Image openSoundGoodImage;
    private Sprite menuItemBorder;
    private ImageStrip menuSprite;
    private Sprite smallArrow;
    private Sprite smallArrowFlip;
    private Sprite bigArrow;
    private Sprite bigArrowFlip;
    private Image helpImage;
    private Image aboutImage;
    private Image optionImage;
    private ImageStrip optionText;
    private Sprite soundIcon;
    private Sprite optionIcon;
    private Sprite optionIconAlt;
    public Image shopTextImage;
    public Image shopBorderImage;
    public Sprite slateSprite;
    public Image[] hpImages;
    public Image coinSignImage;
    public ImageStrip coinDigits;
    /**
     * Loading progress from 0 to 100 in steps of 5. It is both the step selector in
     * updateLoadPhases and the fill of the progress bar.
     */
    private byte phase;
    /**
     * Menu ids in carousel order. handleMenuSelect and drawMenuSlide index it by the selector's
     * position.
     */
    private static byte[] menuOrder;
    private Image logoImage;
    private Image bgImage;
    private MenuCursor menuSelector;
    private MenuList menuModel;
    public MenuCursor gameMenuCursor;
    public MenuList gameMenuList;
    /**
     * True when options, help or info were opened from the game. It picks the clip, the
     * background, the overlay calls and where returnFromPopup goes.
     */
    private boolean fromGame;
    /**
     * Action confirmed in state 23. On FIRE, 0 exits the app, 1 calls openGame and 2 returns to
     * the menu.
     */
    private byte pendingAction;
    /**
     * Enables the FIRE branch of handleConfirmInput and the left soft key in paintConfirm.
     */
    private boolean confirmPending;
    /**
     * Enables the BACK branch of handleConfirmInput and the right soft key. Action 2 clears it.
     */
    private boolean showConfirmOk;
    /**
     * Final y of the ending scroll. It is also the y at which the splash is painted.
     */
    private static short scrollLimit = 128;
    /**
     * Ending sub-step. 1 scrolls the closing text and 2 scrolls the final line up to scrollLimit.
     */
    private byte subState;
    private short fadeSpeed = 60;
    /**
     * Y of the ending's final line. It starts at screenHeight and decreases toward scrollLimit.
     */
    private short scrollY;
    /**
     * Ticked once per unpaused frame by updateLoader.
     */
    public FrameHook gameSession;
    private Splash loadingScreen;
    private OverlayView soundOverlay;
    public OverlayView subView;
    public ImageStrip mainMenuSprite;
    private ImageStrip mainMenuReflection;
    private Image arrowImage;
    private Image arrowShadowImage;
    private Rect menuRect;
    /**
     * Carousel phase. 1 waits for input, 2 slides the items right and then selects the previous
     * id, and 3 slides them left and then selects the next id.
     */
    private byte menuPhase;
    /**
     * Y of the bottom edge of the carousel items, so the items are drawn one cell height above it
     * and their reflections below it.
     */
    private int menuTop;
    private int leftLimit;
    private int centerX;
    private int rightLimit;
    /**
     * Horizontal slide in pixels. It moves by 8 per frame and resets to 0 when a slide ends.
     */
    private int slideOffset;

    /**
     * States 2, 4 and 18 (sound prompt, loading, splash) count as text states. shouldPlayBgm
     * refuses to resume music in them.
     */
    private boolean isTextState() {
        boolean result = false;
        switch (getState()) {
            case 2:
            case 4:
            case 18:
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * The order is required. GameData.load sets the stage, and doubleBuffered decides whether the back
     * buffer exists. The button strip must be loaded before any state paints soft keys or computes
     * rectangles from its cell height. Stages 1 and 7 start at state 2, stage 2 at state 32, and
     * stages 5 and 6 at state 18. Any other stage stays in state 0, which has no update or paint
     * branch.
     */
    public MainCanvas() {
        instance = this;
        ResourcePack.setCaching(true);
        Screen.setMode(Screen.displayMode);
        GameData.load();
        maybeCreateBuffer();
        loadButtonSprite();
        SaveData.init();
        gameSession = new FrameHook();
        switch (GameData.stage) {
            case 1:
            case 7:
                setState((byte) 2);
                break;
            case 2:
                setState((byte) 32);
                break;
            case 5:
            case 6:
                setState((byte) 18);
                break;
            default:
                break;
        }
    }

    /**
     * Step 10 of loading. The flag keeps the sprites from being reloaded if loading runs again.
     */
    private void loadMenuAssets() {
        if (!menuLoaded) {
            loadMenuSprites();
            menuLoaded = true;
        }
    }

    /**
     * Step 25 of loading. It fills GameScreen's image sets, including the prop images that
     * createTextLayouts reads at step 40.
     */
    private void loadGameAssets() {
        if (!gameLoaded) {
            GameScreen.getInstance().loadLoadingImages();
            GameScreen.getInstance().loadDustAssets();
            GameScreen.getInstance().loadPropAssets();
            gameLoaded = true;
        }
    }

    /**
     * Step 40 of loading. Text layouts are built before the config is read, and Tables.init runs
     * before loadSaveData. startBattle and createMenuModel (step 95) depend on these having run.
     */
    private void initStage() {
        if (!initDone) {
            createTextLayouts();
            initGrids();
            GameScreen.getInstance();
            loadConfig();
            Tables.init();
            loadSaveData();
            resetDefaults();
            initDone = true;
        }
    }

    public static MainCanvas getInstance() {
        return instance;
    }

    protected void hideNotify() {
        pauseOnHide();
    }

    /**
     * Clears the key state so a key held at hide time is not seen as still held on return. It then
     * pauses GameScreen's sounds and notes whether music should come back. The canvas is paused
     * unless play is in mode 16. A waiting game is also moved to mode 4.
     */
    private void pauseOnHide() {
        keys.clear();
        GameScreen.pauseAll();
        if (shouldPlayBgm()) {
            resumeMusic = true;
        }
        pauseIfNeeded();
        if (getState() == 8 && GameScreen.getInstance().isWaiting()) {
            GameScreen.getInstance().setMode((byte) 4);
        }
    }

    private void onShowResume() {
        keys.clear();
    }

    /**
     * While resumeMusic is set and the music is ready, each call requests a resume whenever
     * shouldPlayBgm allows it. The flag is cleared only when the music is not ready.
     */
    public void updateMusic() {
        if (resumeMusic) {
            if (GameScreen.isMusicReady()) {
                if (shouldPlayBgm()) {
                    GameScreen.resumeMusic(-1);
                }
            } else {
                resumeMusic = false;
            }
        }
    }

    /**
     * Music resumes only when a track is loaded, the track is not "die.mid", the canvas is not in
     * a text state, and GameScreen is not in its state 1.
     */
    private boolean shouldPlayBgm() {
        String musicName = GameScreen.getCurrentTrack();
        if (musicName != null
                && !musicName.equals("die.mid")
                && !isTextState()
                && !GameScreen.getInstance().isInState1()) {
            return true;
        }
        return false;
    }

    protected void showNotify() {
        onShowResume();
    }

    public void activate() {
        super.activate();
    }

    public void clearCommand() {
        pendingCommand = null;
    }

    public void dropCommand() {
        pendingCommand = null;
    }

    /**
     * Leaves play unpaused when it is in mode 16 and otherwise sets the pause flag.
     */
    private void pauseIfNeeded() {
        if (getState() == 8 && GameScreen.getInstance().getMode() == 16) {
            return;
        }
        paused = true;
    }

    /**
     * Only BACK unpauses. updateFrame returns before any other update while paused, so the state's
     * own logic is frozen.
     */
    private void handlePausedInput() {
        if (keys.isPressed(Keys.BACK) || isLongPress(Keys.BACK)) {
            paused = false;
            updateMusic();
        }
    }

    /**
     * Dims the whole screen, draws the pause label at the centre and shows soft key 4 on the
     * right.
     */
    private void paintPause(Graphics graphics) {
        GameScreen.paintFilled(graphics, 0, 0, screenWidth, screenHeight, 0, 60, true);
        Draw.outlinedText(graphics, "\u6682\u505c", halfWidth, halfHeight, 15790136, 8402984, 65);
        drawSoftKey(graphics, (byte) 2, (byte) 4);
    }

    /**
     * Entry actions run immediately, even if the state is unchanged, so setting the same state
     * again restarts it. For example, setState(4) resets the loading phase to 0. States 8 and 24
     * have no entry action.
     */
    public void setState(byte state) {
        this.state = state;
        switch (this.state) {
            case 2:
                loadSoundImages();
                break;
            case 4:
                resetPhase();
                break;
            case 5:
                initMenuState();
                break;
            case 7:
                showIntro();
                break;
            case 9:
                openOptions();
                break;
            case 10:
                openHelp();
                break;
            case 11:
                openInfo();
                break;
            case 12:
                StoreScreen.getInstance().open();
                break;
            case 14:
                showNoPurchaseMsg();
                break;
            case 15:
                StoreScreen.getInstance().openPage((byte) 1);
                break;
            case 16:
                StoreScreen.getInstance().openDetail();
                break;
            case 17:
                idleTick();
                break;
            case 18:
                startLoading();
                break;
            case 20:
                enterEnding();
                break;
            case 21:
                ExtraScreen.getInstance().open();
                break;
            case 23:
                setupConfirm();
                break;
            case 32:
                createSoundOverlay();
                break;
            case 33:
                noopHook();
                break;
            default:
                break;
        }
    }

    public byte getState() {
        return state;
    }

    /**
     * Music and the session hook are ticked before the state's own update and only while unpaused.
     * States with no case, such as 0, do nothing.
     */
    protected void updateFrame() {
        if (paused) {
            handlePausedInput();
            return;
        }
        updateMusic();
        updateLoader();
        switch (state) {
            case 2:
                handleSoundPromptInput();
                break;
            case 4:
                updateLoadPhases();
                break;
            case 5:
                updateMenuSlide();
                break;
            case 7:
                handleIntroKeys();
                break;
            case 8:
                GameScreen.getInstance().updateState();
                break;
            case 9:
                updateSoundMenu();
                break;
            case 10:
                updateHelp();
                break;
            case 11:
                handleInfoInput();
                break;
            case 12:
                StoreScreen.getInstance().update();
                break;
            case 14:
                handleSaveSlotInput();
                break;
            case 15:
                StoreScreen.getInstance().updatePage();
                break;
            case 16:
                StoreScreen.getInstance().updateDetail();
                break;
            case 17:
                checkGold();
                break;
            case 18:
                updateLoading();
                break;
            case 20:
                updateEnding();
                break;
            case 21:
                ExtraScreen.getInstance().update();
                break;
            case 23:
                handleConfirmInput();
                break;
            case 24:
                handleBack();
                break;
            case 32:
                updateSoundOverlay();
                break;
            case 33:
                updateSubView();
                break;
            default:
                break;
        }
    }

    private void maybeCreateBuffer() {
        if (GameData.doubleBuffered) {
            createBuffer();
        }
    }

    /**
     * Creates the screen-sized image at most once and keeps its Graphics for every later buffered
     * paint.
     */
    private void createBuffer() {
        if (buffer == null) {
            buffer = Image.createImage(screenWidth, screenHeight);
            bufferGraphics = buffer.getGraphics();
        }
    }

    /**
     * The whole frame is drawn offscreen first and then copied in one drawImage at the top-left
     * corner (anchor 20 is TOP|LEFT).
     */
    private void paintBuffered(Graphics graphics) {
        paintState(bufferGraphics);
        graphics.drawImage(buffer, 0, 0, 20);
    }

    /**
     * Update runs before paint, so a state change made this frame is painted in the same frame.
     * The back buffer is used only under the same doubleBuffered flag that created it in the
     * constructor.
     */
    protected void render(Graphics graphics) {
        Font font = getUiFont();
        if (font != null) {
            graphics.setFont(font);
        }
        // the orientation check is switched off, so this flag stays 0
        int rotateFlag = 0;
        if (rotateFlag == 0) {
            updateFrame();
        }
        if (rotateFlag != 0) {
            paintOrientationWarning(graphics);
        } else if (GameData.doubleBuffered) {
            paintBuffered(graphics);
        } else {
            paintState(graphics);
        }
        if (GameData.stage == 5) {
            paintCompanyName(graphics);
        }
    }

    /**
     * Saves the clip, fills the whole canvas black and draws two lines of text, one 2 px above and
     * one 2 px below the vertical midpoint.
     */
    private void paintOrientationWarning(Graphics graphics) {
        int w = getWidth();
        int h = getHeight();
        Draw.pushClip(graphics);
        graphics.setClip(0, 0, w, h);
        graphics.setColor(0);
        graphics.fillRect(0, 0, w, h);
        String msg1 = "\u6e38\u620f\u4e0d\u652f\u6301\u6a2a\u5c4f";
        String msg2 = "\u8bf7\u5173\u95ed\u952e\u76d8\u7ad6\u5c4f\u6e38\u620f";
        int midX = w >> 1;
        int midY = h >> 1;
        int textColor = 15790136;
        int shadowColor = 8402984;
        Draw.outlinedText(graphics, msg1, midX, midY - 2, textColor, shadowColor, 33);
        Draw.outlinedText(graphics, msg2, midX, midY + 2, textColor, shadowColor, 17);
        Draw.popClip(graphics);
    }

    /**
     * While paused, the pause overlay replaces the state's painting completely.
     */
    private void paintState(Graphics graphics) {
        if (paused) {
            paintPause(graphics);
            return;
        }
        switch (state) {
            case 2:
                paintSoundPrompt(graphics);
                break;
            case 4:
                paintProgress(graphics);
                break;
            case 5:
                paintBackground(graphics, 0, 0);
                break;
            case 7:
                paintIntro(graphics);
                break;
            case 8:
                GameScreen.getInstance().paintCurrent(graphics);
                break;
            case 9:
                paintOptions(graphics);
                break;
            case 10:
                paintHelp(graphics);
                break;
            case 11:
                paintInfo(graphics);
                break;
            case 12:
                StoreScreen.getInstance().paint(graphics);
                break;
            case 14:
                paintTitleHint(graphics);
                break;
            case 15:
                StoreScreen.getInstance().paintPage(graphics);
                break;
            case 16:
                StoreScreen.getInstance().paintDetail(graphics);
                break;
            case 17:
                paintWaitMessage(graphics);
                break;
            case 18:
                paintLoadingScreen(graphics);
                break;
            case 20:
                paintEnding(graphics);
                break;
            case 21:
                ExtraScreen.getInstance().paint(graphics);
                break;
            case 23:
                paintConfirm(graphics);
                break;
            case 24:
                paintTrialWarning(graphics);
                break;
            case 32:
                paintSoundOverlay(graphics);
                break;
            case 33:
                paintSubView(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * The two reads share one stream, so readLists must run before readSettings to match the file
     * layout. On IOException the error is only logged and the rest of the settings stay unread.
     */
    private void loadConfig() {
        try {
            Resource data = new ResourcePack("/r5", false).load("configure.cfg");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data.getBytes()));
            GameScreen.getInstance().readLists(in);
            GameScreen.getInstance().readSettings(in);
            in.close();
            Object released = null;
        } catch (IOException ex) {
            Util.log(ex);
        }
    }

    /**
     * Loads the base record, the items and the progress in that order. Stage 5 unlocks entries,
     * and other stages set stage 1 progress. Shop data loads last and apply runs after everything,
     * so the unlocks are included.
     */
    public void loadSaveData() {
        SaveData.getInstance().load();
        SaveData.getInstance().loadItems();
        SaveData.getInstance().loadProgress();
        if (GameData.stage == 5) {
            SaveData.getInstance().unlock(1);
            SaveData.getInstance().unlockStage(2, 1);
        } else {
            SaveData.getInstance().setStage(1, 1);
        }
        SaveData.getInstance().loadShop();
        SaveData.getInstance().apply();
    }

    public void closeSaveData() {
        SaveData.close();
    }

    /**
     * Builds the tagged-text markups and their layouts. itemMenu lays out the info text, statMenu
     * lays out help pages, skillMenu lays out intro, ending and message-label text, emptyMenu
     * (with no markup) lays out confirmation messages, and the shop layouts are kept for the
     * store. The reward sprites come from the first four prop images and sprites, so GameScreen's
     * prop arrays must already be filled.
     */
    private void createTextLayouts() {
        GameScreen.getInstance();
        Image[] images = GameScreen.propImages;
        GameScreen.getInstance();
        SpriteData[] sprites = GameScreen.propSprites;
        Sprite[] rewardDrawers = new Sprite[7];
        Icon[] rewards = new Icon[7];
        String[] rewardIds = {
            "hp", "dahp", "attackUp", "coin"
        };
        // Loop bound is the four reward ids, so only slots 0–3 of the two seven-slot arrays are
        // filled here.
        for (int i = 0; i < rewardIds.length; i++) {
            rewardDrawers[i] = new Sprite(images[i], sprites[i]);
            Rect bounds = rewardDrawers[i].data.frameBounds(0);
            rewards[i] = new Icon(rewardIds[i], i, bounds);
        }
        String[] itemIds = {
            "jy", "lj", "ys"
        };
        Style[] jyItems = createTextItems(new String[]{
            "g1", "g2"
        }, new int[]{
            2429440, 2490489
        }, (byte) 0);
        Style[] ljItems = createTextItems(new String[]{
            "y1", "y2", "y3", "y4", "y5", "y6", "y7", "y8", "y9"
        }, new int[]{
            4465932, 1536917, 554299, 7801211, 7143534, 7216128, 7216128, 31566, 1388445
        }, (byte) 0);
        Style[] ysItems2 = createTextItems(new String[]{
            "j1", "j2", "j3", "j4", "j5", "j6", "j7", "j8", "j9"
        }, new int[]{
            13817245, 8377330, 6471594, 10046159, 15925030, 16774261, 7733138, 6272208, 4503958
        }, (byte) 0);
        Style[] ysItems3 = createTextItems(new String[]{
            "d1", "d2", "d3", "d4", "d5", "d6", "d7", "d8", "d9"
        }, new int[]{
            13817245, 8377330, 7405567, 6471594, 10046159, 16741853, 4680188, 6471594, 8060784
        }, (byte) 0);
        Style[] ysItems4 = createTextItems(new String[]{
            "c1", "c2", "c3", "c4", "c5", "c6", "c7", "c8"
        }, new int[]{
            13817245, 16773632, 49139, 11289551, 14230065, 11070934, 16224286, 3781962
        }, (byte) 0);
        infoPanel = new ScrollPanel();
        menuPanel = new ScrollPanel();
        labelPainter = new TextPainter();
        hintPainter = new TextPainter();
        Font font = getUiFont();
        itemList = new Markup();
        itemList.addStyles(jyItems);
        itemMenu = new TextLayout(itemList, font, 0, 2);
        itemMenuBox = new TextBlock(itemMenu);
        statList = new Markup();
        statList.sprites = rewardDrawers;
        statList.addStyles(ljItems);
        statList.addIcons(rewards);
        statMenu = new TextLayout(statList, font, 0, 2);
        statMenuBox = new TextBlock(statMenu);
        skillList = new Markup();
        skillList.addStyles(ysItems2);
        skillMenu = new TextLayout(skillList, font, 0, 2);
        skillMenuBox = new TextBlock(skillMenu);
        emptyList = null;
        emptyMenu = new TextLayout(emptyList, font, 0, 2);
        messageBox = new TextBlock(emptyMenu);
        shopList = new Markup();
        shopList.sprites = rewardDrawers;
        shopList.addStyles(ysItems3);
        shopList.addIcons(rewards);
        shopMenu = new TextLayout(shopList, font, 0, 2);
        shopDetailList = new Markup();
        shopDetailList.addStyles(ysItems4);
        shopDetailList.addIcons(rewards);
        shopDetailMenu = new TextLayout(shopDetailList, font, 0, 2);
        shopDetailBox = new TextBlock(shopDetailMenu);
    }

    /**
     * Pairs each tag text with the colour at the same index under one effect. colors must be at
     * least as long as texts, or the loop throws ArrayIndexOutOfBoundsException.
     */
    public static Style[] createTextItems(String texts[], int colors[], byte effect) {
        int count = texts.length;
        Style items[] = new Style[count];
        for (int i = 0; i < count; i++) {
            items[i] = Markup.style(texts[i], colors[i], effect);
        }

        return items;
    }

    private void initGrids() {
        createMapGrid();
        createMiniGrid();
        GameScreen.getInstance().initRain();
        StoreScreen.getInstance().init();
        StoreScreen.getInstance().loadImages();
    }

    /**
     * 32-entry gradient that runs from Blend.alpha(100) to Blend.alpha(60) over entries 0–15 and
     * then to Blend.alpha(0) over entries 16–31. drawMenuSeparators paints it above and, flipped,
     * below the text area.
     */
    private void createMapGrid() {
        int gridSize = 32;
        int c1Value = Blend.alpha(100);
        int c2Value = Blend.alpha(60);
        int c3Value = Blend.alpha(0);
        mapGrid = new Gradient(gridSize, false);
        mapGrid.init(0, 0);
        mapGrid.setRange(0, gridSize / 2 - 1, c1Value, c2Value);
        mapGrid.setRange(gridSize / 2, gridSize - 1, c2Value, c3Value);
    }

    /**
     * 16-entry gradient that runs straight from Blend.alpha(40) to Blend.alpha(0).
     */
    private void createMiniGrid() {
        int gridSize = 16;
        int c1Value = Blend.alpha(40);
        int c2Value = Blend.alpha(0);
        miniGrid = new Gradient(gridSize, false);
        miniGrid.init(0, 0);
        miniGrid.setColors(c1Value, c2Value);
    }

    /**
     * Stage 2 inserts entry 6 after entry 1, giving seven entries instead of six. The values are
     * the ids handleMenuSelect switches on and the cell numbers drawn by drawMenuSlide. This
     * method needs menuSprite and GameScreen.keyIds to be loaded already.
     */
    private void createMenuModel() {
        if (GameData.stage == 2) {
            menuOrder = (new byte[]{
                0, 1, 6, 2, 3, 4, 5
            });
        } else {
            menuOrder = (new byte[]{
                0, 1, 2, 3, 4, 5
            });
        }
        Rect menuBounds = new Rect(0, 0, 112, 177);
        if (sizeClass == 12) {
            menuBounds = new Rect(0, 0, 112, 100);
        }
        menuModel = new MenuList(menuBounds, menuOrder.length, menuSprite.cellHeight(), 24);
        menuSelector = menuModel.getCursor();
        Rect gameMenuBounds = makeRect(0, 16, 0);
        gameMenuList = new MenuList(gameMenuBounds, GameScreen.keyIds.length, menuSprite.cellHeight(), 24);
        gameMenuCursor = gameMenuList.getCursor();
        StoreScreen.getInstance().createLists();
        StoreScreen.getInstance().reset();
    }

    /**
     * Full-width rect below top plus padding that stops above the menu bar. For example, inset 0,
     * padding 16 and top 0 on a 240×320 screen give x 0, y 16, width 240, height 320−0−32−16 =
     * 272.
     */
    public static Rect makeRect(int inset, int padding, int top) {
        Rect rect = new Rect();
        rect.x = inset;
        rect.width = screenWidth - rect.x * 2;
        rect.y = padding + top;
        rect.height = screenHeight - top - menuBarHeight() - padding;
        return rect;
    }

    public static int menuBarHeight() {
        return 32;
    }

    /**
     * Splits button.png into four cells. drawSoftKey maps keys 1–4 to cells 0–3, so this must run
     * before any soft key is painted.
     */
    private void loadButtonSprite() {
        if (buttonSprite == null) {
            buttonSprite = ImageStrip.split(new ResourcePack("/r1", false).load("button.png").toImage(), 4, 1);
        }
    }

    /**
     * Entry action of state 2. soundIcon set here is replaced by a new sprite at loading step 10.
     */
    private void loadSoundImages() {
        Resource files[] = new ResourcePack("/r1", false).loadAll(new String[]{
            "openSound.png", "openSoundGood.png", "sound.png", "sound.sprite"
        });
        openSoundImage = files[0].toImage();
        openSoundGoodImage = files[1].toImage();
        Image soundImage = files[2].toImage();
        SpriteData soundSprite = new SpriteData(files[3]);
        soundIcon = new Sprite(soundImage, soundSprite);
        soundIcon.setAction(0);
    }

    /**
     * FIRE keeps a nonzero saved volume or sets 60 if it was 0. BACK mutes to 0. Both go on to
     * loading state 4. FIRE is checked first if both keys are down.
     */
    private void handleSoundPromptInput() {
        if (keys.isPressed(Keys.FIRE) || isLongPress(Keys.FIRE)) {
            if (SaveData.volume == 0) {
                SaveData.volume = 60;
            }
            finishSoundPrompt();
        } else if (keys.isPressed(Keys.BACK) || isLongPress(Keys.BACK)) {
            SaveData.volume = 0;
            finishSoundPrompt();
        }
    }

    /**
     * Drops the two prompt images, which only paintSoundPrompt uses, and then starts loading.
     */
    private void finishSoundPrompt() {
        openSoundImage = null;
        openSoundGoodImage = null;
        setState((byte) 4);
    }

    /**
     * On screens 240 px tall or less, everything moves up 50 px. The icon then sits at y 90 and
     * the two images at y 124 and 142.
     */
    private void paintSoundPrompt(Graphics graphics) {
        Draw.clear(graphics);
        int y = 140;
        int imgY1 = 174;
        int imgY2 = 192;
        int yOffset = 0;
        if (screenHeight <= 240) {
            yOffset = -50;
        }
        soundIcon.paint(graphics, halfWidth, y + yOffset);
        soundIcon.update();
        graphics.drawImage(openSoundImage, halfWidth, imgY1 + yOffset, 17);
        graphics.drawImage(openSoundGoodImage, halfWidth, imgY2 + yOffset, 17);
        drawSoftKey(graphics, (byte) 1, (byte) 1);
        drawSoftKey(graphics, (byte) 2, (byte) 2);
    }

    /**
     * Copies the saved settings into the popup. For example, a saved volume of 60 becomes index 3,
     * and setVolume shows soundIcon action 2.
     */
    private void syncVolume() {
        setSound(SaveData.sound);
        setVolume(percentToIndex(SaveData.volume));
    }

    /**
     * Stores the popup values and saves them. A percentage survives the round trip only when it is
     * a multiple of 20. For example, 50 becomes index 2 and is saved back as 40.
     */
    private void saveVolumeSetting() {
        SaveData.sound = soundOn;
        SaveData.volume = (byte) indexToPercent(volumeIndex);
        SaveData.getInstance().save();
    }

    /**
     * Entry action of state 9. The sound and volume icons are synced before the popup opens, so
     * they show the saved values from the first frame.
     */
    private void openOptions() {
        syncVolume();
        flushSession();
        PopupFrame.getInstance().open();
    }

    /**
     * Popup phase 1 takes input. Phase 2 animates opening and shakes once it reaches 1. Phase 3
     * animates closing and, on reaching 0, hides the game overlay and returns.
     */
    private void updateSoundMenu() {
        PopupFrame menu = PopupFrame.getInstance();
        switch (menu.getPhase()) {
            case 1:
                handleSoundMenu();
                break;
            case 2:
                menu.animateOpen(false);
                if (menu.getPhase() == 1) {
                    shakePopup();
                }
                break;
            case 3:
                menu.animateClose(false);
                if (menu.getPhase() == 0) {
                    finishSession();
                    returnFromPopup();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Without GameData.soundEnabled, only the volume row exists. Otherwise both the sound row and
     * the volume row are handled.
     */
    private void handleSoundMenu() {
        if (!GameData.soundEnabled) {
            handleSoundSelect();
        } else {
            handleOptionsInput();
        }
    }

    /**
     * LEFT and RIGHT step the volume with wraparound, so LEFT at 0 gives 5 and RIGHT at 5 gives 0.
     * BACK saves, applies the saved volume and closes the popup.
     */
    private void handleSoundSelect() {
        if (keys.isPressed(Keys.LEFT)) {
            switch (cursor) {
                case 0: {
                    int idx = volumeIndex - 1;
                    if (idx < 0) {
                        idx = 5;
                    }
                    setVolume(idx);
                    break;
                }
                default:
                    break;
            }
        } else if (keys.isPressed(Keys.RIGHT)) {
            switch (cursor) {
                case 0: {
                    int idx = volumeIndex + 1;
                    if (idx > 5) {
                        idx = 0;
                    }
                    setVolume(idx);
                    break;
                }
                default:
                    break;
            }
        } else if (keys.isPressed(Keys.BACK) || isLongPress(Keys.BACK)) {
            saveVolumeSetting();
            GameScreen.setVolume(SaveData.volume);
            PopupFrame.getInstance().close();
        }
    }

    /**
     * UP and DOWN wrap the cursor between the two rows. On row 0, both LEFT and RIGHT toggle
     * sound. On row 1, they step the volume with the same wraparound as handleSoundSelect.
     */
    private void handleOptionsInput() {
        if (keys.isPressed(Keys.UP)) {
            cursor--;
            if (cursor < 0) {
                cursor = 1;
            }
        } else if (keys.isPressed(Keys.DOWN)) {
            cursor++;
            if (cursor > 1) {
                cursor = 0;
            }
        } else if (keys.isPressed(Keys.LEFT)) {
            switch (cursor) {
                case 0:
                    setSound(!soundOn);
                    break;
                case 1: {
                    int idx = volumeIndex - 1;
                    if (idx < 0) {
                        idx = 5;
                    }
                    setVolume(idx);
                    break;
                }
                default:
                    break;
            }
        } else if (keys.isPressed(Keys.RIGHT)) {
            switch (cursor) {
                case 0:
                    setSound(!soundOn);
                    break;
                case 1: {
                    int idx = volumeIndex + 1;
                    if (idx > 5) {
                        idx = 0;
                    }
                    setVolume(idx);
                    break;
                }
                default:
                    break;
            }
        } else if (keys.isPressed(Keys.BACK) || isLongPress(Keys.BACK)) {
            saveVolumeSetting();
            GameScreen.setVolume(SaveData.volume);
            PopupFrame.getInstance().close();
        }
    }

    /**
     * Sound on shows optionIconAlt action 2 and calls vibrate(500). Sound off shows action 3.
     * syncVolume also goes through here, so opening options with sound on vibrates too.
     */
    private void setSound(boolean on) {
        if (on) {
            optionIconAlt.setAction(2);
            App.getInstance().vibrate(500);
        } else {
            optionIconAlt.setAction(3);
        }
        soundOn = on;
    }

    /**
     * The icon action runs in reverse order: index 5 shows action 0 and index 0 shows action 5.
     * The volume is applied at once. For example, index 4 sends 80.
     */
    private void setVolume(int idx) {
        soundIcon.setAction(5 - idx);
        volumeIndex = (byte) idx;
        GameScreen.setVolume(indexToPercent(idx));
    }

    /**
     * Converts a stored percentage back to a 0–5 step. For example, 60 gives 5*60/100 = 3, and 50
     * truncates to 2.
     */
    private int percentToIndex(int percent) {
        return 5 * percent / 100;
    }

    /**
     * Maps steps 0–5 to 0, 20, 40, 60, 80 and 100 percent.
     */
    private int indexToPercent(int idx) {
        return idx * 100 / 5;
    }

    /**
     * Picks the same layout that handleSoundMenu uses for input.
     */
    private void paintOptions(Graphics graphics) {
        if (!GameData.soundEnabled) {
            paintVolumeOption(graphics);
        } else {
            paintSoundAndVolume(graphics);
        }
    }

    /**
     * Rows are placed upward from the popup's bottom and moved 40 px down on short screens. With
     * bottom 300, the sound icon sits at y 138 and its label at 98, and the volume icon at 217 and
     * its label at 175. The arrows sit 33 px to each side of the selected row. The soft key
     * appears only once the popup is fully open.
     */
    private void paintSoundAndVolume(Graphics graphics) {
        PopupFrame menu = PopupFrame.getInstance();
        menu.setArea(getCurrentClip());
        int x = menu.centerX();
        int y = menu.bottom();
        int soundOffset = 162;
        int soundTextOffset = 202;
        int volumeOffset = 83;
        int volumeTextOffset = 125;
        if (screenHeight <= 240) {
            y += 40;
        }
        int soundX = x;
        int soundY = y - soundOffset;
        int soundTextX = soundX;
        int soundTextY = y - soundTextOffset;
        int volumeX = x;
        int volumeY = y - volumeOffset;
        int volumeTextX = volumeX;
        int volumeTextY = y - volumeTextOffset;
        int anchor = 17;
        int x2 = 0;
        int y2 = 0;
        switch (cursor) {
            case 0:
                x2 = soundX;
                y2 = soundY;
                break;
            case 1:
                x2 = volumeX;
                y2 = volumeY;
                break;
            default:
                break;
        }
        int leftArrowX = x2 - 33;
        int rightArrowX = x2 + 33;

        paintOptionalBackground(graphics);

        menu.paint(graphics);
        menu.paintTitle(graphics, optionImage);
        menu.paintTabs(graphics, 0, 1, cursor);

        optionText.drawCell(graphics, 1, 0, soundTextX, soundTextY, anchor);
        optionIconAlt.paint(graphics, soundX, soundY);
        optionIconAlt.update();

        optionText.drawCell(graphics, 2, 0, volumeTextX, volumeTextY, anchor);
        soundIcon.paint(graphics, volumeX, volumeY);
        soundIcon.update();

        drawLeftArrow(graphics, leftArrowX, y2);
        drawRightArrow(graphics, rightArrowX, y2);

        if (menu.getPhase() == 1) {
            drawSoftKey(graphics, (byte) 2, (byte) 4);
        }
    }

    /**
     * The single volume row sits relative to the screen middle. With bottom 300 on a 320-tall
     * screen, the icon is at 300−160+20 = 160 and the label at 120. The arrows are 42 px to each
     * side.
     */
    private void paintVolumeOption(Graphics graphics) {
        PopupFrame menu = PopupFrame.getInstance();
        menu.setArea(getCurrentClip());
        int x = menu.centerX();
        int y = menu.bottom();

        int cx = x;
        int y1 = y - screenHeight / 2 + 20;
        int textX = cx;
        int y2 = y - screenHeight / 2 - 20;
        int anchor = 17;
        int x3 = 0;
        int y3 = 0;

        switch (cursor) {
            case 0:
                x3 = cx;
                y3 = y1;
                break;
            default:
                break;
        }

        int leftArrowX = x3 - 42;
        int rightArrowX = x3 + 42;

        paintOptionalBackground(graphics);

        menu.paint(graphics);
        menu.paintTitle(graphics, optionImage);
        menu.paintTabs(graphics, 0, 1, cursor);

        optionText.drawCell(graphics, 2, 0, textX, y2, anchor);
        soundIcon.paint(graphics, cx, y1);
        soundIcon.update();

        drawLeftArrow(graphics, leftArrowX, y3);
        drawRightArrow(graphics, rightArrowX, y3);

        if (menu.getPhase() == 1) {
            drawSoftKey(graphics, (byte) 2, (byte) 4);
        }
    }

    /**
     * Entry action of state 10. It opens the popup, returns to page 0, lays it out and sets the
     * help text colours.
     */
    private void openHelp() {
        flushSession();
        PopupFrame.getInstance().open();
        selectedIndex = 0;
        refreshText();
        setLabelStyle(4465932, 3750201, (byte) 0);
    }

    /**
     * Lays out the current page at the width of the popup's content rect for the current clip. It
     * points both the label painter and the scroll panel at the new block and resets the scroll.
     * updateHelp calls it again when opening finishes, so the layout uses the final rect.
     */
    private void refreshText() {
        String text = joinLines(GameData.helpSections[selectedIndex]);
        Rect rect = PopupFrame.getInstance().contentRect(getCurrentClip());
        statMenuBox = statMenu.layout(text, rect.width);
        labelPainter.setText(statMenuBox);
        labelPainter.relayout();
        infoPanel.setViewport(rect);
        infoPanel.setContent(statMenuBox);
        infoPanel.reset();
    }

    /**
     * Appends a newline after every line, the last included. An empty array gives an empty string.
     */
    public String joinLines(String lines[]) {
        StringBuffer sb = new StringBuffer();
        int count = lines.length;
        for (int i = 0; i < count; i++) {
            sb.append(lines[i]).append("\n");
        }

        return sb.toString();
    }

    private void updateHelp() {
        PopupFrame menu = PopupFrame.getInstance();
        switch (menu.getPhase()) {
            case 1:
                handleHelpInput();
                break;
            case 2:
                menu.animateOpen(false);
                if (menu.getPhase() == 1) {
                    refreshText();
                    shakePopup();
                }
                break;
            case 3:
                menu.animateClose(false);
                if (menu.getPhase() == 0) {
                    finishSession();
                    returnFromPopup();
                }
                break;
            default:
                break;
        }
    }

    /**
     * LEFT and RIGHT/FIRE change the page without wrapping. Because of the else-if chain, a page
     * change skips the held UP/DOWN checks that frame. Scrolling still applies with the base
     * delta. BACK is checked separately after scrolling.
     */
    private void handleHelpInput() {
        int delta = -2;
        if (keys.isPressed(Keys.LEFT)) {
            if (selectedIndex > 0) {
                selectedIndex--;
                refreshText();
            }
        } else if (keys.isPressed(Keys.RIGHT | Keys.FIRE) || isLongPress(Keys.FIRE)) {
            int pageCount = getHelpPageCount();
            if (selectedIndex < pageCount - 1) {
                selectedIndex++;
                refreshText();
            }
        } else if (keys.isHeld(Keys.DOWN)) {
            delta -= 2;
        } else if (keys.isHeld(Keys.UP)) {
            delta += 4;
        }
        scrollText(delta);
        if (keys.isPressed(Keys.BACK) || isLongPress(Keys.BACK)) {
            PopupFrame.getInstance().close();
        }
    }

    /**
     * Arrows hide at the first and last page. Once the popup is open, the page counter is shown,
     * and the left soft key is shown on every page but the last.
     */
    private void paintHelp(Graphics graphics) {
        paintOptionalBackground(graphics);
        PopupFrame menu = PopupFrame.getInstance();
        View clip = getCurrentClip();
        menu.setArea(clip);
        menu.paintFrame(graphics);
        menu.paintTitle(graphics, helpImage);
        drawHelpText(graphics, clip);
        int pageCount = getHelpPageCount();
        menu.paintArrows(graphics, selectedIndex != 0, selectedIndex != pageCount - 1);
        if (menu.getPhase() == 1) {
            drawPageNumber(graphics, selectedIndex + 1, pageCount);
            if (selectedIndex + 1 != pageCount) {
                drawSoftKey(graphics, (byte) 1, (byte) 3);
            }
            drawSoftKey(graphics, (byte) 2, (byte) 4);
        }
    }

    private int getHelpPageCount() {
        return GameData.helpSections.length;
    }

    /**
     * The game's overlay view when opened from the game, and otherwise the full screen.
     */
    private View getCurrentClip() {
        return fromGame ? GameScreen.getInstance().overlayView : defaultClip;
    }

    /**
     * Opening a popup from the game shows GameScreen's overlay. finishSession hides it again when
     * the popup finishes closing.
     */
    private void flushSession() {
        if (fromGame) {
            GameScreen.getInstance().showOverlay();
        }
    }

    private void finishSession() {
        if (fromGame) {
            GameScreen.getInstance().hideOverlay();
        }
    }

    /**
     * Each draw also advances the sprite's animation, so drawing a sprite twice in one frame
     * advances it twice. drawRightArrow uses the mirrored copy.
     */
    public void drawLeftArrow(Graphics graphics, int x, int y) {
        smallArrow.paint(graphics, x, y);
        smallArrow.update();
    }

    public void drawRightArrow(Graphics graphics, int x, int y) {
        smallArrowFlip.paint(graphics, x, y);
        smallArrowFlip.update();
    }

    public void drawBigArrowLeft(Graphics graphics, int x, int y) {
        bigArrow.paint(graphics, x, y);
        bigArrow.update();
    }

    public void drawBigArrowRight(Graphics graphics, int x, int y) {
        bigArrowFlip.paint(graphics, x, y);
        bigArrowFlip.update();
    }

    /**
     * Draws the help text through the shared info panel, clipped to the popup's content rect.
     */
    private void drawHelpText(Graphics graphics, View clip) {
        drawInfoBox(graphics, PopupFrame.getInstance().contentRect(getCurrentClip()));
    }

    /**
     * Draws text such as "2/5" for page 2 of 5, centred at the bottom edge.
     */
    private void drawPageNumber(Graphics graphics, int page, int total) {
        Draw.setTextStyle(2);
        Draw.setTextColor(15590526);
        Draw.setOutlineColor(2042411);
        Draw.styledText(graphics, (new StringBuffer()).append(page).append("/").append(total).toString(), halfWidth, screenHeight, 33);
    }

    /**
     * Shakes the game's view region, or the full screen when opened from the menu, once the popup
     * has opened.
     */
    public void shakePopup() {
        if (fromGame) {
            GameScreen.startShake(GameScreen.getInstance().shake, GameScreen.getInstance().viewport, 1, false);
        } else {
            GameScreen.startShake(popupShake, defaultClip, 1, false);
        }
    }

    /**
     * Entry action of state 11. Unlike help, it always uses the full-screen clip. It lays out the
     * info text at the content width and binds it to the scroll panel.
     */
    private void openInfo() {
        PopupFrame menu = PopupFrame.getInstance();
        menu.open();
        Rect rect = menu.contentRect(defaultClip);
        String text = joinLines(GameData.companyInfo);
        itemMenuBox = itemMenu.layout(text, rect.width);
        setLabelStyle(4465932, 3750201, (byte) 0);
        setInfoBox(itemMenuBox, rect);
    }

    /**
     * During the open and close animations, the box is rebound to the changing content rect every
     * frame. That also resets its scroll position.
     */
    private void handleInfoInput() {
        PopupFrame menu = PopupFrame.getInstance();
        switch (menu.getPhase()) {
            case 1:
                handleInfoKeys();
                break;
            case 2:
                menu.animateOpen(false);
                setInfoBox(itemMenuBox, menu.contentRect(defaultClip));
                if (menu.getPhase() == 1) {
                    shakePopup();
                }
                break;
            case 3:
                menu.animateClose(false);
                setInfoBox(itemMenuBox, menu.contentRect(defaultClip));
                if (menu.getPhase() == 0) {
                    returnFromPopup();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The idle delta of −2 makes the text drift. DOWN gives −4 and UP gives +2. BACK closes the
     * popup, but the frame's scroll is still applied.
     */
    private void handleInfoKeys() {
        int delta = -2;
        int step = -2;
        int bigStep = 4;
        if (keys.isHeld(Keys.DOWN)) {
            delta += step;
        } else if (keys.isHeld(Keys.UP)) {
            delta += bigStep;
        } else if (keys.isPressed(Keys.BACK) || isLongPress(Keys.BACK)) {
            PopupFrame.getInstance().close();
        }
        scrollText(delta);
    }

    private void paintInfo(Graphics graphics) {
        paintOptionalBackground(graphics);
        PopupFrame menu = PopupFrame.getInstance();
        menu.setArea(defaultClip);
        menu.paintFrame(graphics);
        menu.paintTitle(graphics, aboutImage);
        menu.paintTabs(graphics, 0, 2, 1);
        drawInfoBox(graphics, PopupFrame.getInstance().contentRect(getCurrentClip()));
        if (menu.getPhase() == 1) {
            drawSoftKey(graphics, (byte) 2, (byte) 4);
        }
    }

    /**
     * Entry action of state 14. It lays out the message that paintTitleHint shows.
     */
    private void showNoPurchaseMsg() {
        setMessage("\u60a8\u5c1a\u672a\u8d2d\u4e70\u4efb\u4f55\u5173\u5361\uff0c\u8bf7\u5148\u8d2d\u4e70\u3002");
    }

    /**
     * FIRE moves on to the store state 12 and BACK returns to the main menu.
     */
    private void handleSaveSlotInput() {
        if (keys.isPressed(Keys.FIRE) || isLongPress(Keys.FIRE)) {
            goToState12();
        } else if (keys.isPressed(Keys.BACK) || isLongPress(Keys.BACK)) {
            enterMainMenu();
        }
    }

    private void paintTitleHint(Graphics graphics) {
        paintBackground(graphics, 0, 0);
        paintTextBox(graphics);
        drawSoftKey(graphics, (byte) 1, (byte) 1);
        drawSoftKey(graphics, (byte) 2, (byte) 2);
    }

    /**
     * Counts 0 to 5 and then wraps, so isBlinking is false on one call in six.
     */
    public void advanceBlink() {
        blinkCounter++;
        if (blinkCounter >= 6) {
            blinkCounter = 0;
        }
    }

    public boolean isBlinking() {
        boolean result = false;
        if (blinkCounter > 0) {
            result = true;
        }
        return result;
    }

    /**
     * clearCache runs first. It switches to state 8 and drops menu images before the level is
     * built. The switch array is sized from Tables, so Tables.init (loading step 40) must have
     * run. A target of -1 means none. setStageData runs before setStage.
     */
    public void startBattle(int missionIndex, int subIndex) {
        clearCache();
        GameScreen gs = GameScreen.getInstance();
        Actor hero = gs.player;
        StageRecord battle = new StageRecord();
        battle.maxHp = gs.getPreviousMaxHp(missionIndex, subIndex);
        battle.hp = gs.getPreviousHp(missionIndex, subIndex);
        battle.items = (new short[Tables.itemKindCount()]);
        battle.kills = 0;
        battle.bestCombo = 0;
        battle.combos = 0;
        battle.coins = 0;
        battle.score = gs.getPreviousScore(missionIndex, subIndex);
        battle.entryX = -1;
        battle.entryY = -1;
        battle.entryDirection = -1;
        battle.eventIndex = 0;
        GameScreen.getInstance().setStageData(battle);
        GameScreen.getInstance().setStage((byte) missionIndex, (byte) subIndex);
    }

    /**
     * After this, the main-menu strips are null. initMenuState reads them, so entering state 5
     * again needs loading step 45 to run first.
     */
    public void clearCache() {
        bgImage = null;
        if (subView != null) {
            subView.release();
        }
        clearMainMenuImages();
        setState((byte) 8);
    }

    /**
     * Loads the menu, popup and shop graphics from pack /r1 in four batches. Each flipped arrow
     * shares its image and sprite data with the plain one and only adds the mirror transform.
     * PopupFrame.slate and slateSprite are separate sprites over the same data, so their
     * animations advance independently. soundIcon is rebuilt here and reset to action 0.
     */
    private void loadMenuSprites() {
        Object data = null;
        Object menuImage = null;
        Object spriteObj = null;
        ResourcePack loader = new ResourcePack("/r1", false);
        Resource files[] = loader.loadAll(new String[]{
            "menuItemBorder.png", "menuItemBorder.sprite", "menu.png"
        });
        Image borderImage = files[0].toImage();
        SpriteData borderSpriteObj = new SpriteData(files[1]);
        menuItemBorder = new Sprite(borderImage, borderSpriteObj);
        // Eleven cells that drawMenuRow indexes by item type.
        menuSprite = ImageStrip.split(files[2].toImage(), 11, 1);

        Resource moreFiles[] = loader.loadAll(new String[]{
            "smallArrow.png", "smallArrow.sprite", "bigArrow.png", "bigArrow.sprite",
            "slate.png", "slate.sprite",
            "help.png", "about.png", "option.png"
        });

        Image smallArrowImage = moreFiles[0].toImage();
        SpriteData arrowSpriteObj = new SpriteData(moreFiles[1]);
        smallArrow = new Sprite(smallArrowImage, arrowSpriteObj);
        smallArrowFlip = new Sprite(smallArrowImage, arrowSpriteObj);
        smallArrowFlip.setTransform(Sprite.TRANS_MIRROR);

        Image bigArrowImage = moreFiles[2].toImage();
        SpriteData bigArrowSpriteObj = new SpriteData(moreFiles[3]);
        bigArrow = new Sprite(bigArrowImage, bigArrowSpriteObj);
        bigArrowFlip = new Sprite(bigArrowImage, bigArrowSpriteObj);
        bigArrowFlip.setTransform(Sprite.TRANS_MIRROR);

        clearRightKey();
        clearOkKey();

        Image slateImage = moreFiles[4].toImage();
        SpriteData slateSpriteObj = new SpriteData(moreFiles[5]);
        PopupFrame.slate = new Sprite(slateImage, slateSpriteObj);
        slateSprite = new Sprite(slateImage, slateSpriteObj);

        helpImage = moreFiles[6].toImage();
        aboutImage = moreFiles[7].toImage();
        optionImage = moreFiles[8].toImage();

        Resource optionFiles[] = loader.loadAll(new String[]{
            "optionText.png", "optionIcon.png", "optionIcon.sprite",
            "sound.png", "sound.sprite"
        });
        optionText = ImageStrip.split(optionFiles[0].toImage(), 3, 1);
        Image optionIconImage = optionFiles[1].toImage();
        SpriteData optionIconSpriteObj = new SpriteData(optionFiles[2]);
        optionIcon = new Sprite(optionIconImage, optionIconSpriteObj);
        optionIconAlt = new Sprite(optionIconImage, optionIconSpriteObj);

        Image soundIconImage = optionFiles[3].toImage();
        SpriteData soundIconSpriteObj = new SpriteData(optionFiles[4]);
        soundIcon = new Sprite(soundIconImage, soundIconSpriteObj);
        soundIcon.setAction(0);

        Resource shopFiles[] = loader.loadAll(new String[]{
            "shopText.png", "shopItemBorder.png",
            "hpDsc.png", "hp2Dsc.png", "attDsc.png",
            "M.png", "pNum.png"
        });
        shopTextImage = shopFiles[0].toImage();
        shopBorderImage = shopFiles[1].toImage();
        hpImages = new Image[3];
        hpImages[0] = shopFiles[2].toImage();
        hpImages[1] = shopFiles[3].toImage();
        hpImages[2] = shopFiles[4].toImage();
        coinSignImage = shopFiles[5].toImage();
        // One column of ten rows, one cell per digit.
        coinDigits = ImageStrip.split(shopFiles[6].toImage(), 1, 10);
    }

    /**
     * Entry action of state 4, so every new load starts from step 0.
     */
    public void resetPhase() {
        phase = 0;
    }

    // loads resources step by step; each frame advances the progress by 5
    private void updateLoadPhases() {
        // Work for a step runs on the frame in which phase equals that step, and then phase
        // advances. Phase reaches 100 after 20 frames, and the 21st frame calls finishLoading.
        // Because update runs before paint, the bar shows the advanced value.
        if (phase != 100) {
            switch (phase) {
                case 5:
                    GameScreen.stopAll();
                    GameScreen.loadMusic("/r4", "menu.mid", 1);
                    GameScreen.setVolume(SaveData.volume);
                    break;

                case 10:
                    loadMenuAssets();
                    break;

                case 25:
                    loadGameAssets();
                    break;

                case 40:
                    initStage();
                    break;

                case 45:
                    loadMainMenuImages();
                    break;

                // Each image loads only if still null. The logo is skipped in stage 1, which
                // matches drawLogo, paintMenuBackground and getTextRect skipping it there.
                case 50: {
                    ResourcePack loader = new ResourcePack("/r1", false);
                    if (bgImage == null) {
                        bgImage = loader.load("menuBg.png").toImage();
                    }
                    if (GameData.stage != 1 && logoImage == null) {
                        logoImage = loader.load("gameLogo.png").toImage();
                    }
                    break;
                }

                case 60:
                    SaveData.getInstance().readRecords();
                    break;

                case 70:
                    SaveData.getInstance().readPosition();
                    break;

                // Only stage 2 builds subView. Menu ids 5 (in stage 2) and 6 rely on it existing.
                case 90:
                    if (GameData.stage == 2) {
                        createSubView();
                        subView.load();
                    }
                    break;

                // createMenuModel needs menuSprite from step 10 and GameScreen.keyIds, which the
                // config read at step 40 is expected to supply.
                case 95:
                    GameScreen.getInstance().onShow();
                    createMenuModel();
                    break;

                default:
                    break;
            }
            phase += 5;
        } else {
            finishLoading();
        }
    }

    /**
     * Resets the carousel to its first entry before showing the menu.
     */
    private void finishLoading() {
        menuSelector.reset();
        GameScreen.getInstance().onHide();
        setState((byte) 5);
    }

    public void paintProgress(Graphics graphics) {
        Draw.clear(graphics);
        drawProgressBar(graphics, phase);
    }

    /**
     * The bar is 120 px wide and 2 px tall, centred, and 52 px above the bottom. For example, on a
     * 240-wide screen at progress 45, x is 60 and 54 px are filled.
     */
    private void drawProgressBar(Graphics graphics, int progress) {
        int barWidth = 120;
        int barHeight = 2;
        int filledWidth = barWidth * progress / 100;
        int filledHeight = 2;
        int x = (screenWidth - barWidth) / 2;
        int y = screenHeight - 52;
        graphics.setColor(4146263);
        graphics.fillRect(x, y, barWidth, barHeight);
        graphics.setColor(9738145);
        graphics.fillRect(x, y, filledWidth, filledHeight);
    }

    /**
     * Type 10 gets its own fill colour and every other type shares one.
     */
    private int colorFor(int type) {
        if (type == 10) {
            return 14896402;
        }
        return 2581695;
    }

    /**
     * Picks the border frame for a type. Types 0 and 8–10 use frame 0, type 2 frame 3, types 6 and
     * 7 frame 2, and all others frame 1.
     */
    private int spriteFrameFor(int type) {
        int base = 0;
        int frame;
        switch (type) {
            case 0:
            case 8:
            case 9:
            case 10:
                frame = 0;
                break;
            case 2:
                frame = 3;
                break;
            case 6:
            case 7:
                frame = 2;
                break;
            default:
                frame = 1;
                break;
        }
        return frame;
    }

    /**
     * Draws the cursor's visible window, from first to last, one row per stride down from the
     * model's top. items is indexed by absolute position, so it must cover last(). Each row fills
     * its border rect, draws the type cell 7 px down and overlays the border frame. The selected
     * row gets arrows 60 px to each side. disabled hides only the one on the left.
     */
    public void drawMenuRow(Graphics graphics, MenuList model, byte[] items, boolean disabled) {
        MenuCursor selector = model.getCursor();
        int startIdx = selector.first();
        int endIdx = selector.last();
        int currentIdx = selector.selected();
        int y = model.top();
        int anchor = 17;
        int stride = model.rowHeight + model.rowGap;
        int renderedCount = 0;

        int midX = model.centerX();
        int leftX = midX - 60;
        int rightX = midX + 60;

        for (int i = startIdx; i <= endIdx; i++) {
            Rect borderRect = menuItemBorder.data.moduleBounds(0, 0);
            byte type = items[i];
            graphics.setColor(colorFor(type));
            borderRect.fill(graphics, midX, y);
            menuSprite.drawCell(graphics, type, 0, midX, y + 7, anchor);
            int frame = spriteFrameFor(type);
            menuItemBorder.paintFrame(graphics, frame, 0, midX, y);
            if (i == currentIdx) {
                int arrowY = y + 13;
                if (!disabled) {
                    drawRightArrow(graphics, leftX, arrowY);
                }
                drawLeftArrow(graphics, rightX, arrowY);
            }
            y += stride;
            renderedCount++;
        }
    }

    /**
     * Switches on the id at the selected position, not on the position. For example, in stage 2
     * position 2 holds id 6. Id 0 starts a new game, asking for confirmation if a save exists. Id
     * 1 continues a save or shows notice 2. Id 5 opens subView page 6 in state 33 in stage 2, and
     * asks to confirm exit otherwise.
     */
    private void handleMenuSelect() {
        int index = menuSelector.selected();
        switch (menuOrder[index]) {
            case 0:
                if (SaveData.getInstance().hasSave()) {
                    setPendingAction((byte) 1);
                    break;
                }
                startNewGame();
                break;

            case 1:
                if (SaveData.getInstance().hasSave()) {
                    startGame();
                    break;
                }
                setPendingAction((byte) 2);
                break;

            case 2:
                showOptions(false);
                break;

            case 3:
                showHelp(false);
                break;

            case 4:
                showInfo(false);
                break;

            case 5:
                if (GameData.stage == 2) {
                    setState((byte) 33);
                    subView.open((byte) 6);
                    break;
                }
                setPendingAction((byte) 0);
                break;

            case 6:
                subView.show();
                break;

            default:
                break;
        }
    }

    /**
     * Resumes at the stage and level GameScreen recorded as saved.
     */
    private void startGame() {
        startBattle(GameScreen.getInstance().savedStage, GameScreen.getInstance().savedLevel);
    }

    /**
     * The action is stored before the state changes because setupConfirm, the entry of state 23,
     * reads it.
     */
    private void setPendingAction(byte action) {
        pendingAction = action;
        setState((byte) 23);
    }

    /**
     * confirmPending is always set, so FIRE always acts. Action 2 clears showConfirmOk, which
     * removes both the BACK branch and its soft key.
     */
    private void setupConfirm() {
        confirmPending = true;
        showConfirmOk = true;
        switch (pendingAction) {
            case 0:
                setMessage("\u786e\u5b9a\u9000\u51fa\u6e38\u620f\u5417\uff1f");
                break;

            case 1:
                setMessage("\u5f00\u59cb\u6e38\u620f\u4f1a\u6e05\u7a7a\u6240\u6709\u8bb0\u5f55\uff0c\u662f\u5426\u7ee7\u7eed\uff1f");
                break;

            case 2:
                setMessage("\u5f00\u59cb\u6e38\u620f\u540e\u624d\u80fd\u7ee7\u7eed\u6e38\u620f\u3002");
                showConfirmOk = false;
                break;

            default:
                break;
        }
    }

    /**
     * BACK is honoured only while showConfirmOk is set. For actions 0 and 1 it simply returns to
     * the menu.
     */
    private void handleConfirmInput() {
        if (keys.isPressed(Keys.FIRE) || isLongPress(Keys.FIRE)) {
            if (confirmPending) {
                switch (pendingAction) {
                    case 0:
                        exitApp();
                        break;

                    case 1:
                        openGame();
                        break;

                    case 2:
                        enterMainMenu();
                        break;

                    default:
                        break;
                }
            }
        } else if ((keys.isPressed(Keys.BACK) || isLongPress(Keys.BACK))
                && showConfirmOk) {
            switch (pendingAction) {
                case 0:
                    enterMainMenu();
                    break;

                case 1:
                    enterMainMenu();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The soft keys follow the two flags, so a notice with showConfirmOk cleared shows only the
     * left key.
     */
    private void paintConfirm(Graphics graphics) {
        paintBackground(graphics, 0, 0);
        paintTextBox(graphics);
        if (confirmPending) {
            drawSoftKey(graphics, (byte) 1, (byte) 1);
        }
        if (showConfirmOk) {
            drawSoftKey(graphics, (byte) 2, (byte) 2);
        }
    }

    /**
     * A new game without a save starts mission 4, sub-level 1. handleIntroKeys and openGame start
     * the same battle.
     */
    private void startNewGame() {
        if (SaveData.getInstance().hasSave()) {
            setPendingAction((byte) 1);
        } else {
            startBattle(4, 1);
        }
    }

    private void goToState12() {
        setState((byte) 12);
    }

    /**
     * fromGame is set before setState because the entry actions read it through flushSession and
     * getCurrentClip.
     */
    public void showOptions(boolean fromGame) {
        this.fromGame = fromGame;
        setState((byte) 9);
    }

    public void showHelp(boolean fromGame) {
        this.fromGame = fromGame;
        setState((byte) 10);
    }

    public void showInfo(boolean fromGame) {
        this.fromGame = fromGame;
        setState((byte) 11);
    }

    public void exitApp() {
        closeSaveData();
        GameScreen.stopAll();
        App.getInstance().exit();
    }

    public void restartLoading() {
        setState((byte) 4);
    }

    public void enterMainMenu() {
        setState((byte) 5);
    }

    /**
     * A popup from the game returns to play state 8 and puts GameScreen in its state 4. Otherwise
     * it returns to the main menu.
     */
    public void returnFromPopup() {
        if (fromGame) {
            setState((byte) 8);
            GameScreen.getInstance().goToState4();
        } else {
            enterMainMenu();
        }
    }

    /**
     * The game's stage base or the menu background, without the soft key that paintBackground
     * adds.
     */
    private void paintOptionalBackground(Graphics graphics) {
        if (fromGame) {
            GameScreen.getInstance().paintStageBase(graphics);
        } else {
            paintMenuBackground(graphics, 0, 0);
        }
    }

    /**
     * The area between the logo and the soft keys. On a 240×320 screen with a 60 px logo and 20 px
     * button cells, this gives x 8, top 84, width 224, and height 320−76−20−16 = 208. Stage 1
     * starts at y 16 and never reads logoImage, which otherwise must be loaded.
     */
    public Rect getTextRect() {
        int paddingX = 16;
        int paddingY = 16;
        int width = screenWidth - paddingX;
        int x = paddingX / 2;
        int y;
        if (GameData.stage == 1) {
            y = 16;
        } else {
            y = 16 + logoImage.getHeight();
        }
        int height = screenHeight - y - buttonSprite.cellHeight() - paddingY;
        int top = y + paddingY / 2;
        return new Rect(x, top, width, height);
    }

    /**
     * Lays out the text at the text-rect width in the message colours and binds it to the scroll
     * panel, resetting the scroll.
     */
    public void showMessage(String text) {
        Rect rect = getTextRect();
        skillMenuBox = skillMenu.layout(text, rect.width);
        setLabelStyle(13817245, 3750201, (byte) 0);
        setInfoBox(skillMenuBox, rect);
    }

    private void showIntro() {
        showMessage(GameData.introText[0]);
    }

    /**
     * Uses the same scroll speeds as the other text screens. FIRE starts the first battle and BACK
     * returns to the menu, and the scroll is still applied that frame.
     */
    private void handleIntroKeys() {
        int delta = -2;
        if (keys.isHeld(Keys.DOWN)) {
            delta -= 2;
        } else if (keys.isHeld(Keys.UP)) {
            delta += 4;
        } else if (keys.isPressed(Keys.FIRE) || isLongPress(Keys.FIRE)) {
            startBattle(4, 1);
        } else if (keys.isPressed(Keys.BACK) || isLongPress(Keys.BACK)) {
            enterMainMenu();
        }
        scrollText(delta);
    }

    private void paintIntro(Graphics graphics) {
        Draw.clear(graphics);
        drawLogo(graphics, 16);
        drawInfoBox(graphics, getTextRect());
        drawMenuSeparators(graphics);
        drawSoftKey(graphics, (byte) 1, (byte) 1);
        drawSoftKey(graphics, (byte) 2, (byte) 4);
    }

    /**
     * Sub-step 1 lays out the last intro line full width in a full-screen viewport and starts it
     * rolling in. Sub-step 2 starts the final line at the screen's bottom edge. The new value is
     * stored after the setup.
     */
    private void setSubState(byte subState) {
        switch (subState) {
            case 1: {
                String text = GameData.introText[GameData.introText.length - 1];
                int textWidth = getTextWidth();
                skillMenuBox = skillMenu.layout(text, textWidth);
                setLabelStyle(13817245, 3750201, (byte) 0);
                Rect rect = new Rect(0, 0, screenWidth, screenHeight);
                infoPanel.setViewport(rect);
                infoPanel.setContent(skillMenuBox);
                infoPanel.rollIn();
                break;
            }
            case 2:
                scrollY = (short) screenHeight;
                break;
            default:
                break;
        }
        this.subState = subState;
    }

    /**
     * Entry action of state 20. Stage 1 skips straight to the plain final line without a Splash.
     * Other stages create the Splash that paints their ending and start with the text.
     */
    private void enterEnding() {
        if (GameData.stage != 1) {
            loadingScreen = new Splash();
        }
        if (GameData.stage == 1) {
            setSubState((byte) 2);
        } else {
            setSubState((byte) 1);
        }
    }

    private void updateEnding() {
        switch (subState) {
            case 1:
                updateEndingText();
                break;
            case 2:
                updateScroll();
                break;
            default:
                break;
        }
    }

    /**
     * Unlike scrollText, reaching the end moves on to sub-step 2 instead of rolling the text in
     * again.
     */
    private void updateEndingText() {
        int delta = -2;
        if (keys.isHeld(Keys.DOWN)) {
            delta -= 2;
        } else if (keys.isHeld(Keys.UP)) {
            delta += 4;
        }
        infoPanel.scroll(delta);
        if (infoPanel.atEnd()) {
            setSubState((byte) 2);
        }
    }

    /**
     * While above scrollLimit, scrollY falls 2 px a frame (4 with DOWN, and it rises 2 with UP)
     * and is clamped at 128. For example, from 320 it takes 96 idle frames. Once stopped, any key
     * leaves the ending and drops the Splash.
     */
    private void updateScroll() {
        if (scrollY > scrollLimit) {
            int delta = -2;
            if (keys.isHeld(Keys.DOWN)) {
                delta -= 2;
            } else if (keys.isHeld(Keys.UP)) {
                delta += 4;
            }
            scrollY += delta;
            if (scrollY <= scrollLimit) {
                scrollY = scrollLimit;
            }
        } else if (keys.isAnyPressed() || isLongPress(100L)) {
            loadingScreen = null;
            GameScreen.getInstance().exitToMenu();
        }
    }

    /**
     * Sub-step 1 draws the text on black. Sub-step 2 draws, in stage 1, one yellow line on black,
     * and otherwise the Splash ending on white, both at scrollY.
     */
    private void paintEnding(Graphics graphics) {
        switch (subState) {
            case 1:
                Draw.fill(graphics, 0);
                drawInfoBox(graphics, getTextRect());
                break;

            case 2:
                if (GameData.stage == 1) {
                    Draw.fill(graphics, 0);
                    graphics.setColor(16776960);
                    graphics.drawString("\u795d\u60a8\u6e38\u620f\u6109\u5feb", halfWidth, scrollY, 17);
                    break;
                }
                Draw.fill(graphics, 16777215);
                loadingScreen.paintEnding(graphics, halfWidth, scrollY);
                break;

            default:
                break;
        }
    }

    /**
     * Position 1 is the left edge and position 2 the right edge, 2 px in. Keys 1–4 map to button
     * cells 0–3. Any other position or key draws nothing. The y is one cell height plus 2 px above
     * the bottom.
     */
    public void drawSoftKey(Graphics graphics, byte position, byte key) {
        int padding = 2;
        int frame = 0;
        int x;
        int anchor;
        switch (position) {
            case 1:
                x = padding;
                anchor = 20;
                break;

            case 2:
                x = screenWidth - padding;
                anchor = 24;
                break;

            default:
                return;
        }
        int y = screenHeight - padding - buttonSprite.cellHeight();
        switch (key) {
            case 1:
                frame = 0;
                break;

            case 2:
                frame = 1;
                break;

            case 3:
                frame = 2;
                break;

            case 4:
                frame = 3;
                break;

            default:
                return;
        }
        buttonSprite.drawCell(graphics, frame, 0, x, y, anchor);
    }

    public void drawLogo(Graphics graphics, int y) {
        if (GameData.stage == 1) {
            return;
        }
        if (logoImage != null) {
            graphics.drawImage(logoImage, halfWidth, y, 17);
        }
    }

    /**
     * The top gradient starts at the text rect's top. The bottom one is flipped and placed so that
     * it ends at the rect's bottom.
     */
    public void drawMenuSeparators(Graphics graphics) {
        Rect rect = getTextRect();
        int top = rect.y;
        int bottom = rect.y + rect.height - mapGrid.size();
        mapGrid.paintHorizontal(graphics, 0, top, screenWidth, false);
        mapGrid.paintHorizontal(graphics, 0, bottom, screenWidth, true);
    }

    /**
     * Cases are tested in order: focus equal to itemCount, then total equal to itemCount, then
     * total equal to focus, and otherwise the last case.
     */
    public void updateSoftKeyFocus(Graphics graphics, int leftAnchor, int rightAnchor, int rightWidth, int itemCount, int focusIndex, int totalCount) {
        if (itemCount == focusIndex) {
            if (hasLeftKey()) {
                clearRightKey();
            }
            if (hasRightKey()) {
                clearOkKey();
            }
        } else if (totalCount == itemCount) {
            if (hasLeftKey()) {
                clearRightKey();
            }
            if (!hasRightKey()) {
                clearCenterKey();
            }
        } else if (totalCount == focusIndex) {
            if (!hasLeftKey()) {
                clearLeftKey();
            }
            if (hasRightKey()) {
                clearOkKey();
            }
        } else {
            if (!hasLeftKey()) {
                clearLeftKey();
            }
            if (!hasRightKey()) {
                clearCenterKey();
            }
        }
    }

    public boolean hasLeftKey() {
        return false;
    }

    public boolean hasRightKey() {
        return false;
    }

    public void clearLeftKey() {
    }

    public void clearRightKey() {
    }

    public void clearCenterKey() {
    }

    public void clearOkKey() {
    }

    /**
     * Screen width less 8 px on each side.
     */
    public static int getTextWidth() {
        return screenWidth - 16;
    }

    /**
     * An 80 px box centred in the space above the soft keys. On a 320-tall screen with 20 px
     * cells, y is (320−20−2−80)/2 = 109.
     */
    public Rect getMessageRect() {
        int y = centerYFor(80);
        return new Rect(0, y, screenWidth, 80);
    }

    public int centerYFor(int boxHeight) {
        return (screenHeight - buttonSprite.cellHeight() - 2 - boxHeight) / 2;
    }

    /**
     * Lays out confirmation and notice text. paintTextBox shows the result.
     */
    public void setMessage(String text) {
        int width = getTextWidth();
        messageBox = emptyMenu.layout(text, width);
    }

    public void paintTextBox(Graphics graphics) {
        Rect rect = getMessageRect();
        drawTextFrame(graphics, rect.x, rect.y, rect.width, rect.height);
        drawMessageText(graphics, rect.x, rect.y, rect.width, rect.height);
    }

    public void drawTextFrame(Graphics graphics, int x, int y, int width, int height) {
        int borderColor = 14145461;
        int borderDarkColor = 5658184;
        GameScreen.paintFilled(graphics, x, y, width, height, 0, 60, true);
        int left = x;
        int right = x + width - 1;
        int top = y;
        int bottom = y + height - 1;
        int innerTop = top + 2;
        int innerBottom = bottom - 2;

        graphics.setColor(borderColor);
        graphics.drawLine(left, top, right, top);
        graphics.drawLine(left, bottom, right, bottom);

        graphics.setColor(borderDarkColor);
        graphics.drawLine(left, innerTop, right, innerTop);
        graphics.drawLine(left, innerBottom, right, innerBottom);
    }

    /**
     * Centres the message vertically. With a box at y 109, 80 tall, and text 30 tall, the text
     * starts at 134. The label painter is shared with drawInfoBox and drawLabelText and is checked
     * by identity, so it re-lays out only when a different block is bound. This method also
     * overrides the colours set by setLabelStyle.
     */
    public void drawMessageText(Graphics graphics, int boxX, int boxY, int boxWidth, int boxHeight) {
        Size size = messageBox.getSize();
        int textX = boxX + boxWidth / 2;
        int textY = boxY + (boxHeight - size.height) / 2;
        labelPainter.setColor(13817245);
        labelPainter.setOutlineColor(3750201);
        labelPainter.setStyle(0);
        if (labelPainter.getText() != messageBox) {
            labelPainter.setText(messageBox);
            labelPainter.relayout();
        }
        labelPainter.paint(graphics, textX, textY, 17);
    }

    public void setLabelText(String text) {
        int width = getTextWidth();
        skillMenuBox = skillMenu.layout(text, width);
    }

    public void drawLabelText(Graphics graphics, int x, int y) {
        if (labelPainter.getText() != skillMenuBox) {
            labelPainter.setText(skillMenuBox);
            labelPainter.relayout();
        }
        labelPainter.paint(graphics, x, y, 17);
    }

    /**
     * Rebinding always resets the scroll position.
     */
    public void setInfoBox(TextBlock box, Rect rect) {
        infoPanel.setContent(box);
        infoPanel.setViewport(rect);
        infoPanel.reset();
    }

    /**
     * Callers pass -2 when idle, so the text drifts upward by itself. Down makes it -4 and up
     * makes it +2 a frame. Once the panel reports its end the text rolls in again from below.
     */
    public void scrollText(int delta) {
        infoPanel.scroll(delta);
        if (infoPanel.atEnd()) {
            infoPanel.rollIn();
        }
    }

    public void setLabelStyle(int text, int textShadow, byte effect) {
        labelPainter.setColor(text);
        labelPainter.setOutlineColor(textShadow);
        labelPainter.setStyle(effect);
    }

    /**
     * Clips to the rect and restores the previous clip afterwards. Text is drawn at the panel's
     * current offset, so it scrolls inside the rect. The shared painter re-lays out only when the
     * panel holds a different block.
     */
    public void drawInfoBox(Graphics graphics, Rect rect) {
        Draw.pushClip(graphics);
        infoPanel.setViewport(rect);
        graphics.setClip(rect.x, rect.y, rect.width, rect.height);
        int x = rect.centerX();
        int y = infoPanel.offsetY();
        TextBlock box = infoPanel.getContent();
        if (labelPainter.getText() != box) {
            labelPainter.setText(box);
            labelPainter.relayout();
        }
        labelPainter.paint(graphics, x, y, 17);
        Draw.popClip(graphics);
    }

    private void resetDefaults() {
        int value = 0;
    }

    public void updateLoader() {
        if (gameSession != null) {
            gameSession.onFrame();
        }
    }

    /**
     * This overload returns false for any duration.
     */
    public boolean isLongPress(long duration) {
        return false;
    }

    /**
     * A 300 ms duration restarts dialogBoxB and 200 ms dialogBoxA. Other durations,
     * or a disabled pointer, do nothing.
     */
    public void restartDialogBox(long duration) {
        if (pointer.isEnabled()) {
            GameScreen gameScreen = GameScreen.getInstance();
            if (duration == 300L) {
                gameScreen.dialogBoxB.setAction(0);
            }
            if (duration == 200L) {
                gameScreen.dialogBoxA.setAction(0);
            }
        }
    }

    private void idleTick() {
    }

    /**
     * State 17 waits until GameScreen's sub-state timer reaches 100 and then goes to the sound
     * prompt.
     */
    private void checkGold() {
        if (GameScreen.getInstance().getSubStateTimer() >= 100) {
            setState((byte) 2);
        }
    }

    private void paintWaitMessage(Graphics graphics) {
        Draw.clear(graphics);
        graphics.setColor(GameScreen.getInstance().palette.next());
        graphics.drawString("\u8bf7\u7b49\u5f85", halfWidth, halfHeight, 65);
    }

    private void startLoading() {
        loadingScreen = new Splash();
    }

    /**
     * Entry of state 18 creates the Splash. Once it reports done, it is dropped and the sound
     * prompt follows.
     */
    private void updateLoading() {
        loadingScreen.update();
        if (loadingScreen.isDone()) {
            loadingScreen = null;
            setState((byte) 2);
        }
    }

    private void paintLoadingScreen(Graphics graphics) {
        loadingScreen.paint(graphics, halfWidth, scrollLimit);
    }

    /**
     * Same outcomes as BACK and FIRE in handleSoundPromptInput, used when the sound choice comes
     * from the overlay in state 32.
     */
    private void resetVolumeZero() {
        SaveData.volume = 0;
        GameScreen.setVolume(SaveData.volume);
        finishSoundPrompt();
    }

    private void setVolumeDefault() {
        if (SaveData.volume == 0) {
            SaveData.volume = 60;
        }
        finishSoundPrompt();
    }

    /**
     * Wipes the save, marks it as not saved, writes that, and then starts a new game.
     */
    public void openGame() {
        SaveData.clear();
        SaveData.getInstance().setSaved(false);
        SaveData.getInstance().save();
        startBattle(4, 1);
    }

    private void createSoundOverlay() {
        soundOverlay = new OverlayView(true);
    }

    private void updateSoundOverlay() {
        soundOverlay.update();
    }

    /**
     * The overlay's result is read after painting it. Accepted keeps or sets the default volume
     * and declined mutes. The overlay is then dropped and loading begins.
     */
    private void paintSoundOverlay(Graphics graphics) {
        soundOverlay.paint(graphics);
        if (soundOverlay.isDone()) {
            if (soundOverlay.accepted) {
                setVolumeDefault();
            } else {
                resetVolumeZero();
            }
            soundOverlay = null;
            finishSoundPrompt();
        }
    }

    /**
     * Full width, leaving 24 px free at the bottom.
     */
    private void createSubView() {
        Rect rect = new Rect();
        rect.x = 0;
        rect.width = screenWidth;
        rect.y = 0;
        rect.height = screenHeight - 24;
        subView = new OverlayView(rect);
    }

    private void noopHook() {
    }

    private void updateSubView() {
        subView.update();
    }

    private void paintSubView(Graphics graphics) {
        subView.paint(graphics);
    }

    /**
     * Painted after the state on every frame of stage 5.
     */
    public void paintCompanyName(Graphics graphics) {
        Draw.shadowText(graphics, (new StringBuffer()).append(GameData.platformCode).append("").toString(),
                halfWidth, screenHeight - 2, 16766720, 0, 33);
    }

    private void handleBack() {
        if (keys.isPressed(Keys.FIRE) || isLongPress(Keys.FIRE)) {
            GameScreen.getInstance().exitToMenu();
        }
    }

    /**
     * Four lines, two above and two below the centre, spaced by the font height plus 2, with
     * nothing on the centre line. The lower pair is drawn in a second colour.
     */
    private void paintTrialWarning(Graphics graphics) {
        Draw.clear(graphics);
        int midX = halfWidth;
        int midY = halfHeight;
        int spacing = fontHeight + 2;
        int anchor = 33;
        graphics.setColor(16766720);
        graphics.drawString("\u6b64\u4e3a\u5c1a\u6e38\u6d4b\u8bd5\u7248\u672c", midX, midY - 2 * spacing, anchor);
        graphics.drawString((new StringBuffer()).append("\u53ea\u9650\u4e8e").append(GameData.platformCode)
                .append("\u516c\u53f8\u4f7f\u7528").toString(), midX, midY - spacing, anchor);
        graphics.setColor(16711680);
        graphics.drawString("\u5982\u60a8\u4ece\u5176\u5b83\u6e20\u9053\u83b7\u5f97", midX, midY + spacing, anchor);
        graphics.drawString("\u8bf7\u52ff\u8f6c\u53d1\uff0c\u8c22\u8c22\u5408\u4f5c\uff01", midX, midY + 2 * spacing, anchor);
        drawSoftKey(graphics, (byte) 1, (byte) 1);
    }

    /**
     * Seven cells each, one per menu id (0–6), plus the arrow image and its reflection.
     */
    private void loadMainMenuImages() {
        Resource files[] = new ResourcePack("/r1", false).loadAll(new String[]{
            "mainMenu.png", "mainMenuDaoYing.png", "jianTou.png", "jianTouDaoYing.png"
        });
        mainMenuSprite = ImageStrip.split(files[0].toImage(), 7, 1);
        mainMenuReflection = ImageStrip.split(files[1].toImage(), 7, 1);
        arrowImage = files[2].toImage();
        arrowShadowImage = files[3].toImage();
    }

    private void clearMainMenuImages() {
        mainMenuSprite = null;
        mainMenuReflection = null;
        arrowImage = null;
        arrowShadowImage = null;
    }

    /**
     * Entry action of state 5. On a 240-wide screen with 80 px cells, centerX is 80, leftLimit −10
     * and rightLimit 170. Items sit with their bottom at menuTop, the screen height less one cell
     * height.
     */
    private void initMenuState() {
        if (GameScreen.isMusicReady()) {
            GameScreen.playMusic("menu.mid", -1);
        }
        centerX = halfWidth - mainMenuSprite.cellWidth() / 2;
        menuRect = new Rect(centerX, 0, mainMenuSprite.cellWidth(), screenHeight);
        leftLimit = centerX - mainMenuSprite.cellWidth() - 10;
        rightLimit = centerX + mainMenuSprite.cellWidth() + 10;
        menuTop = screenHeight - mainMenuSprite.cellHeight();
        menuPhase = 1;
    }

    /**
     * Input is read only in phase 1. LEFT slides the items right by 8 per frame until the centre
     * item reaches rightLimit (12 frames in the example above, since 96 ≥ 90), and then selects
     * the previous entry. RIGHT does the mirror image.
     */
    public void updateMenuSlide() {
        switch (menuPhase) {
            case 1:
                if (keys.isPressed(Keys.LEFT)) {
                    menuPhase = 2;
                } else if (keys.isPressed(Keys.RIGHT)) {
                    menuPhase = 3;
                } else if (keys.isPressed(Keys.FIRE) || isLongPress(Keys.FIRE)) {
                    handleMenuSelect();
                }
                break;

            case 2:
                slideOffset += 8;
                if (centerX + slideOffset >= rightLimit) {
                    slideOffset = 0;
                    menuSelector.moveUp(1);
                    menuPhase = 1;
                }
                break;

            case 3:
                slideOffset -= 8;
                if (centerX + slideOffset <= leftLimit) {
                    slideOffset = 0;
                    menuSelector.moveDown(1);
                    menuPhase = 1;
                }
                break;

            default:
                break;
        }
    }

    public void paintBackground(Graphics graphics, int offsetX, int offsetY) {
        paintMenuBackground(graphics, offsetX, offsetY);
        drawSoftKey(graphics, (byte) 1, (byte) 1);
    }

    private void paintMenuBackground(Graphics graphics, int offsetX, int offsetY) {
        graphics.setColor(4342461);
        graphics.fillRect(offsetX, offsetY, screenWidth, screenHeight);
        graphics.drawImage(bgImage, 0, 0, 20);
        if (GameData.stage != 1) {
            graphics.drawImage(logoImage, halfWidth + offsetX, bgImage.getHeight() + 10 + offsetY, 33);
        }
        drawMenuSlide(graphics, menuOrder, offsetX, offsetY);
        ParticleSystem[] items = GameScreen.getInstance().overlayLists;
        for (int i = 0; i < items.length; i++) {
            GameScreen.getInstance().paintOverlay(graphics, items[i]);
        }
    }

    /**
     * Neighbours wrap around the ends of the list. All three items are clipped to the centre
     * column, so the side items show only while sliding in. The arrows are drawn after the clip is
     * restored, so they sit outside it.
     */
    public void drawMenuSlide(Graphics graphics, byte[] items, int offsetX, int offsetY) {
        int count = menuSelector.count();
        int current = menuSelector.selected();
        int right = current == count - 1 ? 0 : current + 1;
        int left = current == 0 ? count - 1 : current - 1;

        byte centerItem = items[current];
        byte rightItem = items[right];
        byte leftItem = items[left];

        Draw.pushClip(graphics);
        graphics.setClip(menuRect.x + offsetX, menuRect.y + offsetY, menuRect.width, menuRect.height);

        int anchor = 20;
        mainMenuSprite.drawCell(graphics, centerItem, 0, centerX + slideOffset + offsetX, menuTop + offsetY - mainMenuSprite.cellHeight(), anchor);
        drawMenuReflection(graphics, centerX + slideOffset + offsetX, menuTop + offsetY, centerItem);

        mainMenuSprite.drawCell(graphics, rightItem, 0, rightLimit + slideOffset + offsetX, menuTop + offsetY - mainMenuSprite.cellHeight(), anchor);
        drawMenuReflection(graphics, rightLimit + slideOffset + offsetX, menuTop + offsetY, rightItem);

        mainMenuSprite.drawCell(graphics, leftItem, 0, leftLimit + slideOffset + offsetX, menuTop + offsetY - mainMenuSprite.cellHeight(), anchor);
        drawMenuReflection(graphics, leftLimit + slideOffset + offsetX, menuTop + offsetY, leftItem);

        Draw.popClip(graphics);

        int arrowY = menuTop + offsetY;
        int rightArrowX = menuRect.x + menuRect.width + offsetX;
        int leftArrowX = menuRect.x + offsetX;

        Draw.image(graphics, arrowImage, rightArrowX, arrowY, 36, Sprite.TRANS_NONE);
        Draw.image(graphics, arrowShadowImage, rightArrowX, arrowY + 3, 20, Sprite.TRANS_NONE);
        Draw.image(graphics, arrowImage, leftArrowX, arrowY, 40, Sprite.TRANS_MIRROR);
        Draw.image(graphics, arrowShadowImage, leftArrowX, arrowY + 3, 24, Sprite.TRANS_MIRROR);
    }

    /**
     * Draws the reflection cell 2 px below the item's bottom edge.
     */
    private void drawMenuReflection(Graphics graphics, int itemX, int itemY, int itemIndex) {
        mainMenuReflection.drawCell(graphics, itemIndex, 0, itemX, itemY + 2, 20);
    }
}
