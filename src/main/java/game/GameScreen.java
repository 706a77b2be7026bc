/*
 * Runs the in-game side of the program as one shared screen object. It loads a stage from its
 * packed data file and keeps enemies, props, bullets, effects and map entities in per-kind
 * Vectors. Each frame goes through setState, updateState and paintCurrent, which switch on a
 * numeric state code. setStage either restarts the loaded stage or releases everything and enters
 * state 1, whose timeline loads data and graphics over several frames before startStage places the
 * player and opens play (state 2) through a transition. Exits, save points and the player's death
 * lead through the transition state 13 into the next stage, a save prompt or game over. The class
 * also draws the HUD, rolls score digits, runs script operations, holds the definition tables read
 * by readLists, and drives two static audio players.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.Sprite;
import engine.core.AudioPlayer;
import engine.core.Fixed;
import engine.core.Draw;
import engine.core.ImageStrip;
import engine.core.PixelImage;
import engine.core.Point;
import engine.core.Rect;
import engine.core.Resource;
import engine.core.ResourcePack;
import engine.core.Screen;
import engine.core.SpriteData;
import engine.core.Util;
import engine.effect.ColorCycle;
import engine.effect.Blend;
import engine.effect.Fade;
import engine.effect.Gradient;
import engine.effect.Transition;
import engine.input.Keys;
import engine.particle.Emitter;
import engine.particle.Particle;
import engine.particle.ParticleRenderer;
import engine.particle.ParticleSystem;
import engine.path.Path;
import engine.path.PathConfig;
import engine.path.PathWalker;
import engine.view.MapReader;
import engine.view.Shake;
import engine.view.View;
import game.hud.BannerModel;
import game.hud.BannerView;
import game.hud.DigitReel;

/**
 * Only one instance exists, reached through getInstance. The constructor puts the tile map into
 * the static Actor.map, so every actor works against the same map.
 */
public class GameScreen {

   /**
    * Static tuning values. readSettings overwrites all of them from a settings stream, so the
    * initial 5 and 2 hold only until it runs.
    */
   public static short unitSize = 5;
   public static short speedScale = 2;
   /**
    * The three bounds come from each stage file. The clip values below are the same distances
    * measured from the opposite screen edge, and the camera methods use them as margins.
    */
   public static short leftBound;
   public static short topBound;
   public static short bottomBound;
   /**
    * Set in loadStageData as screen size minus the matching bound. A 240-pixel-wide screen with
    * leftBound 60 gives clipLeft 180.
    */
   public static short clipLeft;
   public static short clipTop;
   public static short clipBottom;
   public static short gridWidth;
   public static short gridX;
   public static short gridY;
   public static short cellSize;
   public static short gridHeight;
   public static short cellOffset;
   public static short timeLimit;
   public static short maxTurns;
   /**
    * Created on first use by getInstance; the constructor is private.
    */
   private static GameScreen instance;
   /**
    * Drawn into viewport. The constructor also stores it in the static Actor.map.
    */
   public TileMap mapView;
   public View viewport;
   public View overlayView;
   public Player player;
   private boolean hasBoss1;
   private boolean hasBoss2;
   public boolean hasBoss3;
   /**
    * The boss that startStage chose from boss2, boss1 and boss3. collectHitting and countEnemies
    * treat null as no boss.
    */
   public Boss bossSprite;
   public Boss boss2;
   public Boss boss1;
   public Boss boss3;
   /**
    * Each Vector holds the live objects of one kind. updateVectorItems drops an element once it
    * reports isFinished. The stage file readers append to these lists, so they are emptied before
    * a stage is read again.
    */
   public Vector enemies = new Vector();
   public Vector props = new Vector();
   public Vector bullets = new Vector();
   public Vector items = new Vector();
   public Vector pickups = new Vector();
   public Vector traps = new Vector();
   public Vector turrets = new Vector();
   public Vector walls = new Vector();
   public Vector floorEffects = new Vector();
   public Vector triggers = new Vector();
   public Vector doors = new Vector();
   public Vector exits = new Vector();
   public Vector enemyShots = new Vector();
   public Vector savePoints = new Vector();
   public Vector ropes = new Vector();
   public Vector platforms = new Vector();
   public Vector ladders = new Vector();
   public Vector belts = new Vector();
   public Vector coins = new Vector();
   public Vector keys = new Vector();
   public Vector boxes = new Vector();
   public Vector bombs = new Vector();
   public Vector sparks = new Vector();
   public Vector flames = new Vector();
   public Vector bossSpawns = new Vector();
   public Vector effects = new Vector();
   public Vector tokens = new Vector();
   public Vector rings = new Vector();
   public Vector gates = new Vector();
   public Vector fx = new Vector();
   public Vector overlays = new Vector();
   public Vector floatingTexts = new Vector();
   public Vector popups = new Vector();
   /**
    * Screen shake applied to viewport. updateCameraBox advances it only while it is active.
    */
   public Shake shake = new Shake();
   public MessageBox messageBox = new MessageBox();
   private ImageStrip tileImg;
   /**
    * Layer 0 of the map resource named by mapFileName. applyCameraSettings hands it to mapView
    * together with tileImg.
    */
   private short[][] collisionMap;
   private String tileFileName;
   private String mapFileName;
   private boolean hasTitle;
   private String stageTitle;
   private Image playerImg;
   private SpriteData playerSprite;
   /**
    * Indexed by image id minus 1, so boss image ids run from 1 to 3. loadBossAssets fills the
    * slots named in bossIds.
    */
   private Image[] bossImages = new Image[3];
   private SpriteData[] bossSprites = new SpriteData[3];
   private short[] bossIds;
   /**
    * Same slot rule for enemies, with image ids 1 to 8.
    */
   private Image[] enemyImages = new Image[8];
   private SpriteData[] enemySprites = new SpriteData[8];
   private short[] enemyIds;
   /**
    * Item graphics indexed by id minus 1, for ids 1 to 200. loadItemAssets stores a full Image or
    * a PixelImage for each id according to shotFlags, and clearVector picks the matching one from
    * each entity's fullColor flag.
    */
   public Image[] itemImages = new Image[200];
   public PixelImage[] itemRegions = new PixelImage[200];
   public SpriteData[] itemSprites = new SpriteData[200];
   /**
    * Item ids read by readFlags. shotFlags holds one flag per id, in the same order.
    */
   private short[] shotIds;
   private boolean[] shotFlags;
   public Image[] shotImages = new Image[10];
   public SpriteData[] shotSprites = new SpriteData[10];
   private short[] shotIdList;
   public PixelImage dustImage;
   public SpriteData dustSprite;
   private Image tmpImage;
   private SpriteData tmpSprite;
   /**
    * Static, so createProp can attach prop graphics without an instance. loadPropAssets fills
    * slots 0 to 4 for prop ids 1 to 5.
    */
   public static Image[] propImages = new Image[10];
   public static SpriteData[] propSprites = new SpriteData[10];
   /**
    * Current top-level state code. Only setState writes it.
    */
   private byte state;
   public byte stage;
   public byte level;
   /**
    * Horizontal walk used for the walk-in and walk-out before a stage starts.
    */
   private WalkPath walkPath = new WalkPath();
   /**
    * Record applied to the new player at stage start. Callers set it through setStageData before
    * setStage, and attachPlayer and startStage read it.
    */
   private StageRecord pendingStage;
   /**
    * Sub-step of state 1: 0 loading, 1 walk-in, 2 key wait, 3 walk-out, 4 story text.
    */
   private byte subState;
   /**
    * Load step and load percentage during sub-state 0; runTimeline advances it.
    */
   private byte subStateTimer;
   private Image iconImage;
   private ImageStrip numberSprite;
   private Image stateIcon;
   private Image noticeImage;
   /**
    * Id of the save point (entity kind 16) that marks the current checkpoint. startStage seeds it
    * from the record's eventIndex.
    */
   private short menuIndex;
   /**
    * Filled by addStageData. After game over, saveAndEnter rebuilds the stage from a copy of it.
    */
   private StageRecord defaultData = new StageRecord();
   /**
    * Id of the exit (entity kind 14) the player reached. Any value above 0 cuts most of
    * updateObjects short until startStage sets it back to 0.
    */
   private short pendingIndex;
   private Image bgTile;
   private ImageStrip scoreFont;
   public Image jianYuImage;
   public Image lianJiImage;
   public Image yiShanImage;
   private Image arrowImage;
   private Image buyImage;
   public Sprite dialogBoxA;
   public Sprite dialogBoxB;
   private Image enemyUiImage;
   private SpriteData enemyUiSprite;
   private Image gameOverImage;
   private Image continueImage;
   private Image blood1Image;
   private Image blood2Image;
   private Sprite bossUi;
   private Image stageBgImage;
   private Image statImage;
   private Image scoreImage;
   private ImageStrip scoreNumFont;
   private ImageStrip statIconSet;
   private ImageStrip scoreTextFont;
   /**
    * Fixed offsets from the right and top screen edges, set once by initScreenBounds at
    * construction.
    */
   public short screenRight;
   public short screenBottom;
   public short screenLeft;
   public short screenTop;
   /**
    * Edge gradient built by initRain. paintRain draws it while rainOffset is above 0.
    */
   private Gradient rainEffect;
   /**
    * 0 means no edge effect. Any positive value is how far the strips have moved outward so far.
    */
   private short rainOffset;
   /**
    * Score row mode. In 1 the digits of the current score stand still; in 2 and 3 the changed
    * digits roll one at a time.
    */
   private byte selectMode;
   private byte selectedCell;
   /**
    * Four digits each of the last score and the current score, from toChoiceBytes. dirtyFlags
    * marks the positions where the two differ.
    */
   private byte[] prevChoices;
   private byte[] choices;
   private boolean[] dirtyFlags;
   private DigitReel[] reels;
   private BannerModel rollerModel;
   private BannerView rollerView;
   /**
    * Key ids passed to drawMenuRow together with the in-game menu list.
    */
   public static final byte[] keyIds = {9, 8, 2, 3, 4, 7};
   /**
    * True while the return-to-main-menu question is open in state 4. FIRE then leaves and BACK
    * cancels.
    */
   public boolean pauseRequested = false;
   /**
    * Arrow-rain finishing count. Steps of 10 take it from 0 to 100.
    */
   private byte progressCounter;
   /**
    * Turned into Fixed values in speedValues by the static initializer, in the same order.
    */
   private static final String[] speedLabels = {"0.6", "1", "1.2"};
   private static long[] speedValues = new long[speedLabels.length];
   private int totalKills = 0;
   private int totalCombos = 0;
   private int totalCoins = 0;
   private int totalScore = 0;
   private int enemyCount;
   private int enemyHp;
   private int rewardTotal;
   private byte pendingKind;
   private byte dialogStep;
   /**
    * Mode 1 is normal play. In mode 2, updatePlay hands updates to Tutorial. setMode keeps the old
    * value in previousMode.
    */
   private byte currentMode;
   private byte previousMode;
   private byte barHeight;
   /**
    * While flashing is true, paintScene draws a full-screen overlay in flashColor. flashAlpha is
    * the percent passed to paintDialogRect.
    */
   private int flashColor;
   private byte flashAlpha;
   private boolean flashing;
   /**
    * Four score counters for the panel in state 3, created by initPanels.
    */
   public ScoreCounter[] counters;
   /**
    * Frames left in a delay op.
    */
   private int waitTicks;
   /**
    * Decides isPlayActive on special stages, where the normal state check is skipped.
    */
   private boolean keepHud;
   /**
    * Assigned in the static block, which runs before any instance exists, so the palette field
    * below always receives the filled array.
    */
   private static final int[] paletteValues;
   public ColorCycle palette = new ColorCycle(paletteValues);
   private Fade fadeEffect;
   /**
    * Chooses what the state 13 transition does and what follows it. 1 opens and hands over to
    * MainCanvas, 2 opens into play, 3 closes toward the next stage, 4 closes toward game over.
    */
   private byte effectPhase;
   private Transition transition;
   private SavedBanner savedBanner;
   /**
    * Hold time of the saved banner once it has slid in.
    */
   private byte bannerTimer;
   /**
    * Arrow-rain step: 1 spawns effects, 3 counts progress.
    */
   private byte finishStep;
   private short typeCounter;
   /**
    * World y rows used by the arrow rain: slideTargetY is near the bottom of the view and
    * slideEndY is the player's row.
    */
   private int slideTargetY;
   private int slideEndY;
   private byte actionCode;
   private byte waitPhase;
   /**
    * Definition tables filled by readLists and looked up by id through the find methods.
    */
   public CharacterDef[] characterDefs;
   public EquipDef[] weaponDefs;
   public EquipDef[] skillDefs;
   public EquipDef[] itemDefs;
   public MonsterDef[] monsterDefs;
   public TrapDef[] trapDefs;
   public BulletDef[] bulletDefs;
   public EffectDef[] effectDefs;
   public MapDef[] mapDefs;
   /**
    * Outline path and walkers advanced by updateTiles. grid and gridCells below are the larger
    * outline that paintGrid draws.
    */
   private Path tileGrid;
   private PathWalker[] tileCells;
   private Gradient tileShader;
   private Path grid;
   private PathWalker[] gridCells;
   private Gradient gridShader;
   /**
    * Three dust particle systems from initOverlays. paintScene draws tipView, topPanel and
    * bottomPanel only when they are set and active.
    */
   public ParticleSystem[] overlayLists;
   public ParticleSystem tipView;
   public ParticleSystem topPanel;
   public ParticleSystem bottomPanel;
   private IntroScreen introScreen;
   /**
    * Stage and level recorded at startStage and stored by writeSaved.
    */
   public int savedStage;
   public int savedLevel;
   private static final String[] hintDouble6;
   private static final String[] hintDoubleRight;
   private static final String[] hintPress5;
   private static final String[] hintConfirm;
   private static final String[] hintTouchItem;
   private static final String[] hintPress0;
   private static final String[] hintPress7;
   private static final String[] hintTouchSkill;
   private Sprite dialogBox;
   /**
    * Current tutorial story step, and the 0 to 6 tick count that paintStoryLines cycles through.
    */
   private byte storyStep;
   private byte textTicks;
   /**
    * Created by startThreads in the static initializer. Every static audio method checks them for
    * null first.
    */
   private static AudioPlayer musicPlayer;
   private static AudioPlayer sfxPlayer;

   static {
      // speedValues was sized from speedLabels, so each label is parsed once into the matching
      // slot.
      for(int i = 0; i < speedValues.length; i++) {
         speedValues[i] = Fixed.parse(speedLabels[i]);
      }

      paletteValues = new int[]{16772737, 13804378, 12025667, 9725234, 7162403};
      hintDouble6 = new String[]{"\u53cc\u51fb6\u952e\u51b2\u523a"};
      hintDoubleRight = new String[]{"\u53cc\u51fb\u53f3\u952e\u51b2\u523a"};
      hintPress5 = new String[]{"\u63095\u952e\u653b\u51fb"};
      hintConfirm = new String[]{"\u6309\u786e\u8ba4\u952e\u653b\u51fb"};
      hintTouchItem = new String[]{"\u70b9\u51fb\u5c4f\u5e55\u4e2d\u56fe\u6807\u53ec\u5524\u7bad\u96e8"};
      hintPress0 = new String[]{"\u63090\u952e\u53ec\u5524\u7bad\u96e8"};
      hintPress7 = new String[]{"\u63097\u952e\u7279\u6b8a\u6280"};
      hintTouchSkill = new String[]{"\u70b9\u51fb\u5c4f\u5e55\u4e2d\u56fe\u6807\u4f7f\u7528\u7279\u6b8a\u6280\u80fd"};
      // The audio threads start when the class is first initialised, so the static audio methods
      // find both players already built.
      startThreads();
   }

   /**
    * The first call runs the constructor, which also builds the tile, grid and, for GameData.stage
    * 4, intro objects.
    */
   public static GameScreen getInstance() {
      if(instance == null) {
         instance = new GameScreen();
      }

      return instance;
   }

   private GameScreen() {
      // Full-screen viewport. layoutCamera later resizes it for some boss levels.
      this.viewport = new View(0, 0, Screen.screenWidth, Screen.screenHeight);
      this.viewport.setMode(1);
      this.mapView = new TileMap(16, 16);
      this.mapView.setView(this.viewport);
      this.player = new Player();
      // The tile map is shared through a static field, so actors created later see it without
      // being given it.
      Actor.map = this.mapView;
      this.initScreenBounds();
      this.initTiles();
      this.initGrid();
      // The intro object exists only when GameData.stage is 4. handleNextStep tests the same
      // condition before touching it.
      if(GameData.stage == 4) {
         this.createIntro();
      }

   }

   /**
    * Reads the fields in a fixed order: the key double-press delay, unitSize, the path speed as a
    * decimal string, speedScale, then gridWidth through maxTurns as shorts. A stream written in
    * any other order would shift every later value.
    */
   public static void readSettings(DataInputStream stream) throws IOException {
      short keyDelay = stream.readShort();
      Screen.keys.setDoublePressDelay(keyDelay);
      unitSize = stream.readShort();
      PathConfig.setSpeed(Fixed.parse(stream.readUTF()));
      speedScale = stream.readShort();
      gridWidth = stream.readShort();
      gridX = stream.readShort();
      gridY = stream.readShort();
      cellSize = stream.readShort();
      gridHeight = stream.readShort();
      cellOffset = stream.readShort();
      timeLimit = stream.readShort();
      maxTurns = stream.readShort();
   }

   public boolean isInState1() {
      return this.getState() == 1;
   }

   /**
    * Runs the entry action for the new state first and stores the code last, so entry actions
    * still see the old value in state. States 2, 12, 14, 19 and 20 have no entry action here;
    * callers such as beginArrowRain and setStoryStep set up the fields those states read.
    */
   public void setState(byte newState) {
      switch(newState) {
      case 1:
         this.resetSubState();
         break;
      case 3:
         this.initPanels();
         break;
      case 4:
         this.clearOpenMenu();
         break;
      case 5:
         SubMenu.getInstance().enter();
         break;
      case 6:
         this.showStoryDialog();
         break;
      case 7:
         this.applyIntroText();
         break;
      case 8:
         this.initGameOver();
         break;
      case 9:
         this.showNewGameDialog();
         break;
      case 10:
         this.enterWaitPhase();
         break;
      case 11:
         this.initPopupFade();
         break;
      case 13:
         this.initEffect();
         break;
      case 15:
         this.initSavedBanner();
         break;
      case 16:
         this.enterIntro();
         break;
      default:
         break;
      }

      this.state = newState;
   }

   public byte getState() {
      return this.state;
   }

   /**
    * Called once per frame alongside paintCurrent. Codes with no case here, such as 17 and 18, do
    * nothing.
    */
   public void updateState() {
      switch(this.state) {
      case 1:
         this.tickSubState();
         break;
      case 2:
         this.updateFrame();
         break;
      case 3:
         this.updatePanels();
         break;
      case 4:
         this.handleKeys();
         break;
      case 5:
         SubMenu.getInstance().update();
         break;
      case 6:
         this.updateDialog();
         break;
      case 7:
         this.tickSpeedSelect();
         break;
      case 8:
         this.updateActions();
         break;
      case 9:
         this.updateStepDialog();
         break;
      case 10:
         this.updateWaitPhase();
         break;
      case 11:
         this.updateFade();
         break;
      case 12:
         this.updateArrowRain();
         break;
      case 13:
         this.updateEffect();
         break;
      case 14:
      case 20:
         this.prepareSceneExit();
         // States 14 and 20 drop all key and pointer input every frame, so nothing the user
         // presses reaches the next state.
         Screen.keys.clear();
         Screen.pointer.reset();
         break;
      case 15:
         this.updateSavedBanner();
         break;
      case 16:
         this.advanceIntro();
         break;
      case 19:
         this.updateStoryStep();
         break;
      default:
         break;
      }

   }

   /**
    * Paints the state that updateState advanced. Several painters also advance animations
    * themselves (transitions, fades, particle systems, story portraits), so those states move
    * forward only on frames that get painted.
    */
   public void paintCurrent(Graphics g) {
      switch(this.state) {
      case 1:
         this.paintSubState(g);
         break;
      case 2:
         this.paintGame(g);
         break;
      case 3:
         this.paintPanelsA(g);
         break;
      case 4:
         this.paintStageMenu(g);
         break;
      case 5:
         SubMenu.getInstance().paint(g);
         break;
      case 6:
         this.paintDialog(g);
         break;
      case 7:
         this.paintStoryPage(g);
         break;
      case 8:
         this.paintAction(g);
         break;
      case 9:
         this.paintStepDialog(g);
         break;
      case 10:
         this.paintWaitPhase(g);
         break;
      case 11:
         this.paintFade(g);
         break;
      case 12:
         this.paintArrowRain(g);
         break;
      case 13:
         this.paintEffect(g);
         break;
      case 14:
      case 20:
         this.paintSceneB(g);
         break;
      case 15:
         this.paintRecordSaved(g);
         break;
      case 16:
         this.paintIntroScreen(g);
         break;
      case 19:
         this.paintStory(g);
         break;
      default:
         break;
      }

   }

   /**
    * index is 1-based; 1 reads the first location name.
    */
   public static String getLocationName(int index) {
      return GameData.locationNames[index - 1];
   }

   /**
    * Both arguments are 1-based: getChapterTitle(2, 3) reads chapterTitles[1][2].
    */
   public static String getChapterTitle(int chapter, int index) {
      return GameData.chapterTitles[chapter - 1][index - 1];
   }

   public static int getChapterCount() {
      return GameData.chapterTitles.length;
   }

   public static int getChapterLength(int chapter) {
      return GameData.chapterTitles[chapter - 1].length;
   }

   public boolean isStage(int stageId, int levelId) {
      return this.stage == stageId && this.level == levelId;
   }

   /**
    * True only for the pairs 4_1, 5_1 and 4_2.
    */
   public boolean isOutsideStory(int stageId, int levelId) {
      return stageId == 4 && levelId == 1 || stageId == 5 && levelId == 1 || stageId == 4 && levelId == 2;
   }

   public boolean hasBoss() {
      return this.hasBoss1 || this.hasBoss2 || this.hasBoss3;
   }

   /**
    * Stage 3 while GameData.stage is 5 hands control to MainCanvas state 24 and loads nothing.
    * Asking for the stage already loaded restarts it and keeps its graphics. Any other pair
    * releases everything, stores the new ids and enters state 1, whose timeline loads the stage.
    * Callers set pendingStage through setStageData beforehand.
    */
   public void setStage(byte stageId, byte levelId) {
      if(stageId == 3) {
         switch(GameData.stage) {
         case 5:
            MainCanvas.getInstance().setState((byte)24);
            return;
         default:
            break;
         }
      }

      if(this.stage == stageId && this.level == levelId) {
         this.restartStage();
      } else {
         // releaseResources sets stage and level to 0; the new ids are stored right after, before
         // state 1 reads them.
         this.releaseResources();
         this.stage = stageId;
         this.level = levelId;
         this.setState((byte)1);
      }

   }

   /**
    * Restarts the current stage but keeps its loaded graphics: objects are dropped (false, true)
    * and the stage file is read again. The clearing must come first, because readEnemies,
    * readProps and readVectors append to their vectors and would otherwise list every entity
    * twice. releasePlayer nulls player, and readPlayer inside loadStageData creates the new one.
    */
   private void restartStage() {
      this.releasePlayer(false, true);
      this.releaseBosses(false, true);
      this.releaseEnemies(false, true);
      this.releaseEntities(false, true);
      this.releaseBullets(false, true);
      this.releaseProps(false, true);
      this.releaseEffects(false, true);
      this.popups.removeAllElements();
      this.floatingTexts.removeAllElements();
      stopAll();
      this.loadStageData();
      this.startMusic();
      this.applyCameraSettings();
      this.attachPlayer();
      if(this.hasBoss()) {
         this.updateBossSprites();
      }

      this.updateEnemies();
      this.clearVectors();
      this.updateProps();
      this.startStage();
   }

   /**
    * Runs when the transition toward the next stage has closed. The current level's totals are
    * written and the save committed before the exit is read, so leaving a level always saves it
    * first.
    */
   private void handleNextStep() {
      this.saveStageData();
      SaveData.getInstance().updateProgress();
      SaveData.getInstance().setSaved(true);
      SaveData.getInstance().save();
      Entity entry = this.findPendingEntry();
      byte targetStage = entry.getTargetStage();
      byte targetLevel = entry.getTargetLevel();
      // GameData.stage is tested first, so introScreen, which exists only in that case, is not
      // touched otherwise. When the exit leads to 1_2 and the intro has not finished, state 16
      // runs the intro instead of entering the stage here.
      if(GameData.stage == 4 && !this.introScreen.isFinished() && targetStage == 1 && targetLevel == 2) {
         this.setState((byte)16);
         return;
      }

      this.enterNextStageCore();
   }

   /**
    * Builds the target's entry record from the record of the level before it (see previousLevel),
    * then places the player at the pending entry's position and direction. setStageCheck runs
    * first so the target has a record, unless isOutsideStory excludes it.
    */
   public void enterNextStageCore() {
      Entity entry = this.findPendingEntry();
      byte targetStage = entry.getTargetStage();
      byte targetLevel = entry.getTargetLevel();
      this.setStageCheck(targetStage, targetLevel);
      StageRecord record = new StageRecord();
      record.maxHp = this.getPreviousMaxHp(targetStage, targetLevel);
      record.hp = this.getPreviousHp(targetStage, targetLevel);
      record.items = this.getPreviousItems(targetStage, targetLevel);
      // Per-level counts start at 0, while score, hp, max hp and items carry over from the
      // previous level's save record.
      record.kills = 0;
      record.bestCombo = 0;
      record.combos = 0;
      record.coins = 0;
      record.score = this.getPreviousScore(targetStage, targetLevel);
      // Entry position and facing come from the exit entity, so the player appears where that exit
      // points.
      record.entryX = entry.getEntryX();
      record.entryY = entry.getEntryY();
      record.entryDirection = entry.getEntryDirection();
      record.eventIndex = 0;
      this.setStageData(record);
      this.setStage(targetStage, targetLevel);
   }

   /**
    * Runs once loading or a restart has finished. initReels needs scoreFont from loadPanels,
    * restoreRecord needs pendingStage, and countTotals needs the bossSprite chosen below.
    */
   public void startStage() {
      // writeSaved stores these two values.
      this.savedStage = this.stage;
      this.savedLevel = this.level;
      this.initReels();
      this.stopRain();
      // Rebuilt for every stage, because its text is that stage's chapter title.
      this.createRoller();
      this.player.restoreRecord(this.pendingStage);
      if(this.hasBoss()) {
         // hasBoss1 selects boss2 and hasBoss2 selects boss1, matching how readBosses filled them.
         // Only one boss becomes bossSprite, tested in this order.
         if(this.hasBoss1) {
            this.bossSprite = this.boss2;
         } else if(this.hasBoss2) {
            this.bossSprite = this.boss1;
         } else if(this.hasBoss3) {
            this.bossSprite = this.boss3;
         }

         // activate and updateBoss use bossUi, which loadPanels created for boss stages and which
         // a restart keeps.
         this.bossSprite.activate();
         this.updateBoss();
      }

      this.countTotals();
      Tutorial.getInstance().reset();
      this.barHeight = 0;
      // The record's eventIndex picks the save point to trigger at start. With no save point of
      // that id, nothing is triggered.
      this.menuIndex = this.pendingStage.eventIndex;
      Entity entry = this.findMenuEntry();
      if(entry != null) {
         entry.trigger();
      }

      this.pendingIndex = 0;
      this.stopShake();
      // Snaps the camera to the player on both axes. Later frames move it gradually through
      // updateCameraFor.
      this.setViewport(this.player);
      this.currentMode = 1;
      this.previousMode = 1;
      Screen.keys.clear();
      // One update runs before the opening transition, so the first painted frame already shows
      // objects and camera in place.
      this.updateFrame();
      this.mapView.resetScroll();
      // Plays entry 0 of the stage's music list, with -1 as the loop argument.
      playMusic(getBgmFiles(this.stage, this.level)[0], -1);
      this.openIntoPlay();
   }

   /**
    * For 1_4 and 2_5 with a boss loaded, the viewport is as tall as the map and centred
    * vertically: a 320-pixel screen with a 240-pixel map gives y 40. In every other case it covers
    * the whole screen.
    */
   private void layoutCamera() {
      int x = 0;
      int y = 0;
      int width = Screen.screenWidth;
      int height = Screen.screenHeight;
      if((this.stage == 1 && this.level == 4 || this.stage == 2 && this.level == 5) && this.hasBoss()) {
         height = this.mapView.getPixelHeight();
         y = (Screen.screenHeight - height) / 2;
      }

      this.viewport.setPosition(x, y);
      this.viewport.setSize(width, height);
   }

   /**
    * Builds the three particle systems. loadDustAssets must have run before, since every particle
    * sprite uses dustImage and dustSprite.
    */
   public void onShow() {
      this.initOverlays();
   }

   /**
    * Starts the particle systems that onShow built, so onShow has to run first.
    */
   public void onHide() {
      this.updateOverlays();
   }

   public void setPlayerPosition(int x, int y, byte direction) {
      this.player.setPosition(x, y);
      this.player.setDirection(direction);
   }

   public void setStageData(StageRecord record) {
      this.pendingStage = record;
   }

   /**
    * Reads the stage file in a fixed order: tile and map file names, three camera bounds, an
    * optional title, the player, boss ids and bosses, enemy ids and enemies, item ids with flags,
    * twenty-six entity lists, and props. The readers append to the Vectors, so callers empty them
    * first. An IOException is logged, and whatever was read before it stays in place.
    */
   private void loadStageData() {
      try {
         Resource resource = new ResourcePack("/r5", false).load(this.buildStageFileName(this.stage, this.level));
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(resource.getBytes()));
         this.tileFileName = stream.readUTF();
         this.mapFileName = stream.readUTF();
         leftBound = stream.readShort();
         topBound = stream.readShort();
         bottomBound = stream.readShort();
         // With a 320-pixel-high screen and topBound 120, clipTop is 200.
         clipLeft = (short)(Screen.screenWidth - leftBound);
         clipTop = (short)(Screen.screenHeight - topBound);
         clipBottom = (short)(Screen.screenHeight - bottomBound);
         this.hasTitle = stream.readBoolean();
         if(this.hasTitle) {
            this.stageTitle = stream.readUTF();
         }

         this.readPlayer(stream);
         this.readBossIds(stream);
         this.readBosses(stream);
         this.readEnemyIds(stream);
         this.readEnemies(stream);
         this.readFlags(stream);
         this.readVectors(stream);
         this.readProps(stream);
         stream.close();
      } catch (IOException e) {
         Util.log(e);
      }

   }

   /**
    * formatStageKey(2, 3) gives "2_3".
    */
   public static String formatStageKey(int stageId, int levelId) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(stageId);
      buffer.append('_');
      buffer.append(levelId);
      return buffer.toString();
   }

   /**
    * Stage 2 level 3 gives m2_3.gdf, which loadStageData looks up in the /r5 pack.
    */
   private String buildStageFileName(int stageId, int levelId) {
      StringBuffer buffer = new StringBuffer();
      buffer.append('m');
      buffer.append(formatStageKey(stageId, levelId));
      buffer.append(".gdf");
      return buffer.toString();
   }

   public byte getSubStateTimer() {
      return this.subStateTimer;
   }

   private void resetSubState() {
      this.setSubState((byte)0);
   }

   /**
    * Sub-state order: 0 loads, then 4 (story text, level 1 only) or 1 (walk-in), 2 waits for a
    * key, 3 walks out, and the end of the walk-out calls startStage.
    */
   private void tickSubState() {
      switch(this.subState) {
      case 0:
         this.runTimeline();
         break;
      case 1:
         this.tickWalkIn();
         break;
      case 2:
         this.tickWaitKey();
         break;
      case 3:
         this.tickWalkOut();
         break;
      case 4:
         this.handleStoryInput();
         break;
      default:
         break;
      }

   }

   /**
    * Clears the screen first. Sub-states 1 to 3 show only the walking player, plus the hint while
    * waiting.
    */
   private void paintSubState(Graphics g) {
      Draw.clear(g);
      switch(this.subState) {
      case 0:
         this.paintLoadProgress(g);
         break;
      case 1:
      case 2:
      case 3:
         this.paintSubStateOverlay(g);
         break;
      case 4:
         this.paintStoryPage(g);
         break;
      default:
         break;
      }

   }

   /**
    * As in setState, the entry action runs before the new value is stored.
    */
   private void setSubState(byte newSubState) {
      switch(newSubState) {
      case 0:
         this.subStateTimer = 0;
         break;
      case 1:
         this.startWalkIn();
         break;
      case 2:
         this.showHint();
         break;
      case 3:
         this.startWalkOut();
         break;
      case 4:
         this.applyStoryText();
         break;
      default:
         break;
      }

      this.subState = newSubState;
   }

   /**
    * The story text is indexed by the stage number.
    */
   private void applyStoryText() {
      MainCanvas.getInstance().showMessage(GameData.storyText[this.stage]);
   }

   /**
    * Scrolls the story text every frame: -2 with no key, -4 with LEFT held, +2 with RIGHT held.
    * FIRE or a long FIRE press starts the walk-in, and the -2 scroll still runs on that frame.
    */
   private void handleStoryInput() {
      int step = -2;
      if(Screen.keys.isHeld(Keys.LEFT)) {
         step -= 2;
      } else if(Screen.keys.isHeld(Keys.RIGHT)) {
         step += 4;
      } else if(Screen.keys.isPressed(Keys.FIRE) || MainCanvas.getInstance().isLongPress(Keys.FIRE)) {
         this.setSubState((byte)1);
      }

      MainCanvas.getInstance().scrollText(step);
   }

   // Loading is spread over several frames; the timer advances by 5 each frame until 100.
   private void runTimeline() {
      if(this.subStateTimer != 100) {
         switch(this.subStateTimer) {
         case 0:
            // Both audio players stop before the new stage data is read; step 15 loads the new
            // sound lists.
            stopAll();
            // Step 0 reads the stage file. It sets tileFileName, mapFileName, the boss, enemy
            // and item id lists, and the entity vectors that every later step uses.
            this.loadStageData();
            break;
         case 10:
            // The title appears in the message box during loading only when the stage file had
            // one.
            if(this.hasTitle) {
               this.messageBox.showText(this.stageTitle);
            }
            break;
         case 15:
            this.startMusic();
            break;
         case 20:
            // tileFileName and mapFileName, read at step 0, name the tile image and map
            // resources loaded here.
            this.loadMapData(true, true);
            // applyCameraSettings needs the tileImg and collisionMap loaded on the line above.
            this.applyCameraSettings();
            break;
         case 30:
            // attachPlayer needs both the Player created at step 0 and the graphics loaded here.
            this.loadPlayerAssets();
            this.attachPlayer();
            break;
         case 40:
            // loadPanels loads enemyUiImage, which updateEnemies at step 50 passes to each enemy,
            // and bossUi, which startStage uses.
            this.loadPanels();
            this.loadBossAssets();
            this.updateBossSprites();
            break;
         case 50:
            // The enemy ids read at step 0 decide which files load here; updateEnemies then gives
            // each enemy the slot for its image id.
            this.loadEnemyAssets();
            this.updateEnemies();
            break;
         case 60:
            // clearVectors hands the item graphics loaded here to the entities of all twenty-six
            // lists.
            this.loadItemAssets();
            this.clearVectors();
            break;
         case 70:
            MessageBox.loadAssets();
            this.messageBox.reset();
            this.loadShotAssetsAnim();
            break;
         case 80:
            // dialogBox, which the story steps paint, is created only for stage 4.
            if(this.stage == 4) {
               Resource[] resources = new ResourcePack("/r12", false).loadAll(new String[]{"uijc.png", "uijc.sprite"});
               this.dialogBox = new Sprite(resources[0].toImage(), new SpriteData(resources[1]));
            }

            // Props take the static prop graphics from loadPropAssets, which this timeline does
            // not call.
            this.updateProps();
            break;
         case 90:
            AttackEffects.load();
            break;
         default:
            break;
         }

         // The timer doubles as the load percentage that paintLoadProgress draws. It must step from 0 to
         // exactly 100. subStateTimer is a byte, so a step size that skips 100 carries it past
         // 127, it wraps negative, and loading never ends.
         this.subStateTimer += 5;
      } else {
         // At 100 the load percentage is final, and the story or walk-in sub-state begins.
         this.advanceSubState();
      }

   }

   /**
    * Moves the player along walkPath each frame and switches to the key wait once the path stops.
    */
   private void tickWalkIn() {
      this.walkPath.update();
      int x = this.walkPath.current().getValue();
      this.player.setWalkAction(x);
      this.player.animation.update();
      if(!this.walkPath.isMoving()) {
         this.setSubState((byte)2);
      }

   }

   private void tickWaitKey() {
      Tutorial.getInstance().update();
      if(Screen.keys.isAnyPressed() || MainCanvas.getInstance().isLongPress(100L)) {
         this.setSubState((byte)3);
      }

   }

   private void tickWalkOut() {
      this.walkPath.update();
      int x = this.walkPath.current().getValue();
      this.player.setWalkAction(x);
      this.player.animation.update();
      if(!this.walkPath.isMoving()) {
         this.startStage();
      }

   }

   /**
    * Starts 16 pixels left of the screen and walks right to the horizontal centre, at y 176.
    */
   private void startWalkIn() {
      int x = -16;
      int endX = Screen.halfWidth;
      this.walkPath.setMode(1);
      this.walkPath.addWaypoint(x, endX, 6, 0);
      this.walkPath.start();
      this.player.placeAt(x, 176);
      this.player.setMotion(Player.WALK, Actor.RIGHT);
   }

   /**
    * Util.random(3) picks one of three label texts, each paired with its Tutorial tip. Any value
    * other than 0 or 1 takes the last pair.
    */
   private void showHint() {
      int choice = Util.random(3);
      MainCanvas canvas = MainCanvas.getInstance();
      switch(choice) {
      case 0:
         canvas.setLabelText(" \\j1\u63092+5\u952e\u53ef\u4ee5\u8fdb\u884c\u8df3\u653b\u51fb");
         Tutorial.getInstance().showJumpTip();
         break;
      case 1:
         canvas.setLabelText(" \\j1\u8fde\u7eed\u6309\u201c5\u201d\u53ef\u4ee5\u8fdb\u884c\u8fde\u51fb\uff01");
         Tutorial.getInstance().showComboTip();
         break;
      default:
         canvas.setLabelText(" \\j1\u653b\u51fb\u540e\u505c\u6b62\u6309\u952e\u53ef\u4ee5\u8fdb\u5165\u53cd\u51fb\u72b6\u6001\u3002");
         Tutorial.getInstance().showCounterTip();
         break;
      }

   }

   /**
    * Walks from the player's current x to 16 pixels past the right edge. tickWalkOut starts the
    * stage once the walk stops.
    */
   private void startWalkOut() {
      // Starts from wherever the walk-in left the player.
      int x = this.player.getX();
      int endX = Screen.screenWidth + 16;
      this.walkPath.setMode(1);
      this.walkPath.addWaypoint(x, endX, 6, 0);
      this.walkPath.start();
      this.player.placeAt(x, 176);
      this.player.setMotion(Player.WALK, Actor.RIGHT);
   }

   /**
    * Level 1 of a stage first shows the stage's story text (sub-state 4). Other levels go straight
    * to the walk-in.
    */
   private void advanceSubState() {
      if(this.level == 1) {
         this.setSubState((byte)4);
      } else {
         this.setSubState((byte)1);
      }

   }

   /**
    * Loads the graphics for paintLoadProgress and paintSubStateOverlay. It has to run before state
    * 1 is entered, since neither painter checks for null.
    */
   public void loadLoadingImages() {
      Resource[] resources = new ResourcePack("/r12", false).loadAll(new String[]{"zrz.png", "bfh.png", "bfs.png", "ryj.png"});
      this.iconImage = resources[0].toImage();
      this.stateIcon = resources[1].toImage();
      this.numberSprite = ImageStrip.split(resources[2].toImage(), 1, 10);
      this.noticeImage = resources[3].toImage();
   }

   /**
    * Anchor 17 is TOP|HCENTER, so the icon is centred on the screen's middle column. Fifty pixels
    * below, the digits of subStateTimer (the load percentage) are drawn, with stateIcon at the
    * same point using anchor 20, TOP|LEFT.
    */
   private void paintLoadProgress(Graphics g) {
      int centerX = Screen.halfWidth;
      int x = centerX;
      int y = Screen.halfHeight;
      g.drawImage(this.iconImage, x, y, 17);
      int numX = centerX + 5;
      int numY = y + 50;
      int[] digits = Util.toDigits(this.subStateTimer);
      this.numberSprite.drawDigits(g, digits, numX, numY, 0, 24);
      g.drawImage(this.stateIcon, numX, numY, 20);
   }

   /**
    * The label and the blinking notice appear only while waiting for a key in sub-state 2.
    * advanceBlink runs on each painted frame, so the blink rate follows the paint rate.
    */
   private void paintSubStateOverlay(Graphics g) {
      this.player.animation.paint(g);
      if(this.subState == 2) {
         MainCanvas canvas = MainCanvas.getInstance();
         canvas.drawLabelText(g, Screen.halfWidth, 30);
         canvas.advanceBlink();
         if(canvas.isBlinking()) {
            int x = Screen.halfWidth;
            int y = Screen.screenHeight - 52;
            g.drawImage(this.noticeImage, x, y, 17);
         }
      }

   }

   /**
    * Records a new checkpoint id and hands SubMenu a fresh StageRecord.
    */
   public void setMenuIndex(short index) {
      this.menuIndex = index;
      StageRecord record = new StageRecord();
      SubMenu.getInstance().setRecord(record);
   }

   public int getMenuIndex() {
      return this.menuIndex;
   }

   public void clearMenuIndex() {
      this.menuIndex = 0;
   }

   /**
    * Kind 16 searches savePoints. Returns null when no save point has menuIndex as its id.
    */
   public Entity findMenuEntry() {
      return this.findEntity((byte)16, this.menuIndex);
   }

   /**
    * Copies the record's values into defaultData, which saveAndEnter uses after game over.
    */
   public void addStageData(StageRecord record) {
      this.defaultData.copyFrom(record);
   }

   /**
    * Called with an exit id. Boss stages close the screen at once; other stages first show the
    * saved banner in state 15, which starts the close once it has slid out.
    */
   public void setPendingIndex(short index) {
      this.pendingIndex = index;
      if(this.hasBoss()) {
         this.closeToNextStage();
      } else {
         this.showSavedBanner();
      }

   }

   /**
    * Kind 14 searches exits.
    */
   public Entity findPendingEntry() {
      return this.findEntity((byte)14, this.pendingIndex);
   }

   /**
    * Enters the exit's target without building a new record, so pendingStage keeps whatever was
    * set last.
    */
   public void applyPending() {
      Entity entry = this.findPendingEntry();
      this.setStage(entry.getTargetStage(), entry.getTargetLevel());
   }

   /**
    * Frees graphics and empties the object lists of every group, pauses both audio players and
    * asks for garbage collection. Setting stage and level to 0 means the next setStage never
    * matches them and always loads in full.
    */
   public void releaseResources() {
      MessageBox.releaseAssets();
      this.releaseMapData();
      this.releasePlayer(true, true);
      this.releaseBosses(true, true);
      this.releaseEnemies(true, true);
      this.releaseEntities(true, true);
      this.releaseBullets(true, true);
      // releaseProps ignores its first flag and only clears props.
      this.releaseProps(false, true);
      this.releaseEffects(true, true);
      this.releasePanels();
      pauseAll();
      System.gc();
      this.stage = 0;
      this.level = 0;
   }

   /**
    * Loads HUD and overlay graphics from /r12 and sets up the static DamageNumber and FloatingText
    * classes. All three DamageNumber slots share one image and sprite. Boss bar and score-panel
    * art load only when a boss is present, and the background is 15.png or 16.png by stage number.
    */
   private void loadPanels() {
      ResourcePack pack = new ResourcePack("/r12", false);
      Resource[] hud = pack.loadAll(new String[]{"uiMilkBorder.png", "uiScoreNums.png", "menuArrow.png", "buy.png"});
      this.bgTile = hud[0].toImage();
      this.scoreFont = ImageStrip.split(hud[1].toImage(), 1, 10);
      this.arrowImage = hud[2].toImage();
      this.buyImage = hud[3].toImage();
      Resource[] sprites = pack.loadAll(new String[]{"smallNum.png", "smallNum.sprite", "boo.png", "boo.sprite", "enemyUI.png", "enemyUI.sprite", "score.png"});
      PixelImage digitImage = sprites[0].toPixelImage();
      SpriteData digitData = new SpriteData(sprites[1]);
      PixelImage[] digitImages = new PixelImage[3];
      SpriteData[] digitSprites = new SpriteData[3];
      digitImages[0] = digitImage;
      digitSprites[0] = digitData;
      digitImages[1] = digitImage;
      digitSprites[1] = digitData;
      digitImages[2] = digitImage;
      digitSprites[2] = digitData;
      DamageNumber.setDigitSprites(digitImages, digitSprites);
      DamageNumber.setMissSprite(sprites[2].toImage(), new SpriteData(sprites[3]));
      // Speeds and gravity are parsed from decimal strings into Fixed values before DamageNumber
      // receives them.
      long[] speeds = {Fixed.parse("12"), Fixed.parse("6.5"), Fixed.parse("5.5")};
      long gravity = Fixed.parse("2.5");
      short[] alphas = {255, 255, 100};
      DamageNumber.setSpeeds(speeds);
      DamageNumber.setGravity(gravity);
      DamageNumber.setLifetime(30);
      DamageNumber.setAlphas(alphas);
      this.enemyUiImage = sprites[4].toImage();
      this.enemyUiSprite = new SpriteData(sprites[5]);
      FloatingText.setDigitImage(sprites[6].toImage());
      String[] names = {"gameOver.png", "continueGame.png", "blood1.png", "blood2.png"};
      Resource[] screens = pack.loadAll(names);
      this.gameOverImage = screens[0].toImage();
      this.continueImage = screens[1].toImage();
      this.blood1Image = screens[2].toImage();
      this.blood2Image = screens[3].toImage();
      if(this.hasBoss()) {
         if(this.hasBoss1) {
            names = new String[]{"boss1UI.png", "boss1UI.sprite"};
         } else if(this.hasBoss2) {
            names = new String[]{"boss2UI.png", "boss2UI.sprite"};
         } else if(this.hasBoss3) {
            names = new String[]{"boss3UI.png", "boss3UI.sprite"};
         }

         Resource[] bossResources = pack.loadAll(names);
         Image image = bossResources[0].toImage();
         SpriteData data = new SpriteData(bossResources[1]);
         this.bossUi = new Sprite(image, data);
         this.loadScoreAssets();
      }

      if(this.stage == 1) {
         names = new String[]{"15.png"};
      } else if(this.stage == 2) {
         names = new String[]{"16.png"};
      } else if(this.stage == 3) {
         names = new String[]{"15.png"};
      } else if(this.stage == 4) {
         names = new String[]{"15.png"};
      }

      this.stageBgImage = pack.loadAll(names)[0].toImage();
      Resource[] gauges = pack.loadAll(new String[]{"lianJi.png", "yiShan.png", "jianYu.png"});
      this.lianJiImage = gauges[0].toImage();
      this.yiShanImage = gauges[1].toImage();
      this.jianYuImage = gauges[2].toImage();
   }

   /**
    * Called only for boss stages; the score panel in state 3 draws with these. scoreImage is not
    * loaded here but taken from MainCanvas.shopBorderImage.
    */
   private void loadScoreAssets() {
      ResourcePack pack = new ResourcePack("/r12", false);
      Resource[] resources = pack.loadAll(new String[]{"scoreStatistic.png", "scoreNum.png", "statisticIcon.png", "scoreText.png"});
      this.statImage = resources[0].toImage();
      this.scoreImage = MainCanvas.getInstance().shopBorderImage;
      this.scoreNumFont = ImageStrip.split(resources[1].toImage(), 1, 10);
      this.statIconSet = ImageStrip.split(resources[2].toImage(), 1, 4);
      this.scoreTextFont = ImageStrip.split(resources[3].toImage(), 4, 1);
   }

   /**
    * The popup and floating-text lists are emptied before DamageNumber and FloatingText release
    * their static graphics.
    */
   private void releasePanels() {
      this.lianJiImage = null;
      this.jianYuImage = null;
      this.stageBgImage = null;
      this.bgTile = null;
      this.scoreFont = null;
      this.yiShanImage = null;
      this.arrowImage = null;
      this.buyImage = null;
      this.enemyUiImage = null;
      this.enemyUiSprite = null;
      this.popups.removeAllElements();
      DamageNumber.release();
      this.floatingTexts.removeAllElements();
      FloatingText.release();
      this.gameOverImage = null;
      this.continueImage = null;
      this.blood1Image = null;
      this.blood2Image = null;
      this.bossUi = null;
      this.statImage = null;
      this.scoreImage = null;
      this.scoreNumFont = null;
      this.statIconSet = null;
      this.scoreTextFont = null;
      this.tmpImage = null;
      this.tmpSprite = null;
   }

   /**
    * Each frame this advances the score reels, the tile walkers and the chapter banner. The boss
    * bar animates only when a boss exists.
    */
   private void updateStatusPanels() {
      this.updateLogic();
      this.updateRollerModel();
      if(this.hasBoss()) {
         this.updateBossUi();
      }

   }

   /**
    * Drawn after paintScene has removed the viewport clip, so the HUD can use the whole screen.
    * The gauges are skipped while the state is 5.
    */
   private void paintHudLayer(Graphics g) {
      this.paintTitle(g);
      this.paintRoller(g);
      if(this.hasBoss() && this.bossSprite.isActive()) {
         this.paintBossBar(g);
      }

      this.paintBars(g);
      if(this.state != 5) {
         this.paintGauges(g);
      }

      this.paintRain(g);
   }

   /**
    * Draws the three charge icons in a row, each placed one jianYu width plus one pixel after the
    * one before. It then shades the bottom of each icon with a 60 percent overlay whose height
    * follows the charge. An icon 40 pixels tall with a charge of 3 out of 12 gets 10 shaded
    * pixels.
    */
   private void paintTopBars(Graphics g, int left, int top) {
      int x = left;
      int arrowHeight = this.jianYuImage.getHeight();
      int arrowWidth = this.jianYuImage.getWidth();
      int step = this.jianYuImage.getWidth() + 1;
      int comboHeight = this.lianJiImage.getHeight();
      int comboWidth = this.lianJiImage.getWidth();
      int comboX = x + step;
      g.drawImage(this.jianYuImage, x, top, 20);
      g.drawImage(this.lianJiImage, comboX, top, 20);
      int flashX = comboX + step;
      int flashHeight = this.yiShanImage.getHeight();
      int flashWidth = this.yiShanImage.getWidth();
      g.drawImage(this.yiShanImage, flashX, top, 20);
      int arrowFill = this.player.arrowRainCharge * arrowHeight / this.player.profile.maxArrowRainCharge;
      paintFilled(g, x, top + arrowHeight - arrowFill, arrowWidth, arrowFill, 0, 60, true);
      int comboFill = this.player.comboCharge * comboHeight / this.player.profile.maxCharge;
      paintFilled(g, comboX, top + comboHeight - comboFill, comboWidth, comboFill, 0, 60, true);
      int flashFill = this.player.specialCharge * flashHeight / this.player.profile.maxCharge;
      paintFilled(g, flashX, top + flashHeight - flashFill, flashWidth, flashFill, 0, 60, true);
   }

   /**
    * Paints and advances the sprite, and restarts action 0 each time an action finishes, so it
    * loops.
    */
   private void paintDialogB(Graphics g) {
      this.dialogBoxB.paint(g);
      this.dialogBoxB.update();
      if(this.dialogBoxB.isActionDone()) {
         this.dialogBoxB.setAction(0);
      }

   }

   private void paintDialogA(Graphics g) {
      this.dialogBoxA.paint(g);
      this.dialogBoxA.update();
      if(this.dialogBoxA.isActionDone()) {
         this.dialogBoxA.setAction(0);
      }

   }

   /**
    * Advances the score reels and the tile outline walkers.
    */
   public void updateLogic() {
      this.updateReels();
      this.updateTiles();
   }

   private void initScreenBounds() {
      this.screenRight = (short)(Screen.screenWidth - 47);
      this.screenBottom = 16;
      this.screenLeft = (short)(Screen.screenWidth - 26);
      this.screenTop = 36;
   }

   /**
    * The gauge bar goes at (2, 11), and the charge icons go 4 pixels below its background, at x
    * 10.
    */
   public void paintGauges(Graphics g) {
      int top = 11;
      this.paintGaugeBar(g, 2, top);
      this.paintTopBars(g, 10, top + this.bgTile.getHeight() + 4);
   }

   private void paintGaugeBar(Graphics g, int x, int y) {
      g.drawImage(this.bgTile, x, y, 20);
      this.paintHpBar(g, x, y);
      this.paintReelsRow(g, x + 67, y + 18);
   }

   /**
    * Draws a four-line bar starting 55 pixels right of and 6 below the panel corner, each line
    * running from barX to barX + length. length is 64 * hp / maxHp in integer arithmetic: 30 of
    * 120 hp gives 16 pixels, and 0 hp gives a zero-length line.
    */
   private void paintHpBar(Graphics g, int x, int y) {
      short hp = this.player.getHp();
      short maxHp = this.player.getMaxHp();
      int barX = x + 55;
      int barY = y + 6;
      int length = 64 * hp / maxHp;
      g.setColor(16348099);
      g.drawLine(barX, barY, barX + length, barY);
      g.setColor(16348099);
      g.drawLine(barX, barY + 1, barX + length, barY + 1);
      g.setColor(15410599);
      g.drawLine(barX, barY + 2, barX + length, barY + 2);
      g.setColor(11411282);
      g.drawLine(barX, barY + 3, barX + length, barY + 3);
   }

   /**
    * Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the two images sit in the bottom corners,
    * 8 pixels in from the sides and 2 pixels above the bottom edge.
    */
   private void paintCorners(Graphics g) {
      g.drawImage(this.arrowImage, 8, Screen.screenHeight - 2, 36);
      g.drawImage(this.buyImage, Screen.screenWidth - 8, Screen.screenHeight - 2, 40);
   }

   /**
    * Any value above 0 makes paintRain draw; starting at 1 plays the gradient from its first step.
    */
   public void startRain() {
      this.rainOffset = 1;
   }

   public void initRain() {
      int startColor = 5111808;
      int endColor = 15728640;
      this.rainEffect = new Gradient(10, true);
      this.rainEffect.setColors(startColor, endColor);
   }

   public void stopRain() {
      this.rainOffset = 0;
   }

   /**
    * Draws the gradient along all four edges, each strip moved rainOffset pixels further outward
    * every frame, so the border slides off screen. When rainOffset reaches the gradient's size it
    * goes back to 0 and drawing stops; with a size of 10 that is nine drawn frames.
    */
   private void paintRain(Graphics g) {
      if(this.rainOffset > 0) {
         int length = this.rainEffect.size();
         int topY = -this.rainOffset;
         int bottomY = Screen.screenHeight - length + this.rainOffset;
         int leftX = -this.rainOffset;
         int rightX = Screen.screenWidth - length + this.rainOffset;
         this.rainEffect.paintHorizontal(g, 0, topY, Screen.screenWidth, false);
         this.rainEffect.paintHorizontal(g, 0, bottomY, Screen.screenWidth, true);
         this.rainEffect.paintVertical(g, leftX, 0, Screen.screenHeight, false);
         this.rainEffect.paintVertical(g, rightX, 0, Screen.screenHeight, true);
         this.rainOffset++;
         if(this.rainOffset >= length) {
            this.rainOffset = 0;
         }
      }

   }

   /**
    * Builds four reels, one per score digit, each stepping by the font cell width plus 2, and
    * shows the current score in mode 1. scoreFont must already exist, so loadPanels has to run
    * first.
    */
   private void initReels() {
      int stride = this.scoreFont.cellWidth() + 2;
      this.dirtyFlags = new boolean[4];
      this.reels = new DigitReel[4];

      for(int i = this.reels.length - 1; i >= 0; i--) {
         this.reels[i] = new DigitReel();
         this.reels[i].setCellSize(9, 10);
         this.reels[i].setSpacing(2, 1);
         this.reels[i].setStride(stride);
         this.reels[i].setSpeed(2);
      }

      this.setReelMode((byte)1);
   }

   /**
    * Only one reel moves at a time, starting from the lowest changed index. When it finishes,
    * findNextDirty looks above it; -1 means every changed digit has rolled, and mode 1 reloads the
    * plain score. With changes at indexes 1 and 3, reel 1 rolls, then reel 3, then the row stands
    * still.
    */
   private void updateReels() {
      if(this.selectMode == 2 || this.selectMode == 3) {
         DigitReel reel = this.reels[this.selectedCell];
         reel.update();
         if(reel.isDone()) {
            this.selectedCell = (byte)this.findNextDirty(this.selectedCell + 1);
            if(this.selectedCell != -1) {
               this.reels[this.selectedCell].start();
            } else {
               this.setReelMode((byte)1);
            }
         }
      }

   }

   /**
    * In the rolling modes the selected cell is clipped to its reel box and shows both the old and
    * the new digit at the reel's current positions. Cells below it have already rolled and show
    * the new digit; cells above have not and still show the old one. In mode 1 all four show the
    * current digits.
    */
   private void paintReelsRow(Graphics g, int left, int top) {
      int anchor = 20;
      int row = 0;
      if(this.selectMode == 1) {
         for(int i = 3; i >= 0; i--) {
            int x = left + this.reelOffset(i) + this.reels[i].getOffsetX();
            int y = top + this.reels[i].getOffsetY();
            byte digit = this.choices[i];
            this.scoreFont.drawCell(g, digit, row, x, y, anchor);
         }
      } else if(this.selectMode == 2 || this.selectMode == 3) {
         Draw.pushClip(g);
         DigitReel reel = this.reels[this.selectedCell];
         int cellX = left + this.reelOffset(this.selectedCell);
         g.setClip(cellX, top, reel.getWidth(), reel.getHeight());
         byte oldDigit = this.prevChoices[this.selectedCell];
         int oldX = cellX + reel.getOldX();
         int oldY = top + reel.getOldY();
         byte newDigit = this.choices[this.selectedCell];
         int newX = cellX + reel.getNewX();
         int newY = top + reel.getNewY();
         this.scoreFont.drawCell(g, oldDigit, row, oldX, oldY, anchor);
         this.scoreFont.drawCell(g, newDigit, row, newX, newY, anchor);
         Draw.popClip(g);

         for(int i = this.selectedCell - 1; i >= 0; i--) {
            int x = left + this.reelOffset(i) + this.reels[i].getOffsetX();
            int y = top + this.reels[i].getOffsetY();
            byte digit = this.choices[i];
            this.scoreFont.drawCell(g, digit, row, x, y, anchor);
         }

         for(int i = this.selectedCell + 1; i < 4; i++) {
            int x = left + this.reelOffset(i) + this.reels[i].getOffsetX();
            int y = top + this.reels[i].getOffsetY();
            byte digit = this.prevChoices[i];
            this.scoreFont.drawCell(g, digit, row, x, y, anchor);
         }
      }

   }

   /**
    * Index 3 sits at the left edge and lower indexes lie further right: 3 gives 0, 2 gives 19, 1
    * gives 31 and 0 gives 43. The 7 extra pixels separate index 3 from the rest.
    */
   private int reelOffset(int index) {
      int spacing = 12;
      int last = 3;
      int offset;
      if(index == last) {
         offset = 0;
      } else {
         offset = (last - index) * spacing + 7;
      }

      return offset;
   }

   private void setReelMode(byte mode) {
      switch(mode) {
      case 1:
         this.loadReelChoicesA();
         break;
      case 2:
         this.initReelsMode2();
         break;
      case 3:
         this.initReelsMode3();
         break;
      default:
         break;
      }

      this.selectMode = mode;
   }

   private void loadReelChoicesA() {
      this.choices = this.toChoiceBytes(this.player.getScore());
   }

   private void initReelsMode2() {
      this.loadReelChoices();
      this.selectedCell = (byte)this.findNextDirty(0);
      this.setAllReels((byte)3);
      this.reels[this.selectedCell].start();
   }

   private void initReelsMode3() {
      this.loadReelChoices();
      this.selectedCell = (byte)this.findNextDirty(0);
      this.setAllReels((byte)4);
      this.reels[this.selectedCell].start();
   }

   /**
    * A position is dirty when the old and new score have different digits there.
    */
   private void loadReelChoices() {
      this.prevChoices = this.toChoiceBytes(this.player.getLastScore());
      this.choices = this.toChoiceBytes(this.player.getScore());
      Util.fillBooleans(this.dirtyFlags, false);

      for(int i = 0; i < 4; i++) {
         if(this.choices[i] != this.prevChoices[i]) {
            this.dirtyFlags[i] = true;
         }
      }

   }

   private void setAllReels(byte mode) {
      for(int i = 0; i < this.reels.length; i++) {
         this.reels[i].setMode(mode);
      }

   }

   /**
    * Returns the first dirty index at or after start, or -1 when there is none.
    */
   private int findNextDirty(int start) {
      for(int i = start; i < 4; i++) {
         if(this.dirtyFlags[i]) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Keeps the first four entries from Util.toDigits and pads with 0 when there are fewer; entries
    * past the fourth are dropped.
    */
   private byte[] toChoiceBytes(int value) {
      byte[] result = new byte[4];
      int[] digits = Util.toDigits(value);

      for(int i = 0; i < 4; i++) {
         if(i < digits.length) {
            result[i] = (byte)digits[i];
         } else {
            result[i] = 0;
         }
      }

      return result;
   }

   /**
    * Rolls from the last score to the current one with every reel in mode 3. startScoreReroll does
    * the same with reels in mode 4.
    */
   public void startScoreRoll() {
      this.setReelMode((byte)2);
   }

   public void startScoreReroll() {
      this.setReelMode((byte)3);
   }

   /**
    * Each release method takes two flags: the first drops graphics, the second drops objects.
    * restartStage passes false, true and releaseResources passes true, true.
    */
   private void releasePlayer(boolean freeGraphics, boolean clearObjects) {
      if(freeGraphics) {
         this.playerImg = null;
         this.playerSprite = null;
      }

      if(clearObjects) {
         this.player = null;
      }

   }

   /**
    * Dropping objects also nulls bossSprite, so collectHitting and countEnemies see no boss until
    * startStage picks one again.
    */
   private void releaseBosses(boolean freeGraphics, boolean clearObjects) {
      if(freeGraphics) {
         Util.fill(this.bossImages, null);
         Util.fill(this.bossSprites, null);
         this.bossIds = null;
      }

      if(clearObjects) {
         this.boss2 = null;
         this.boss1 = null;
         this.boss3 = null;
         this.bossSprite = null;
      }

   }

   private void releaseEnemies(boolean freeGraphics, boolean clearObjects) {
      if(freeGraphics) {
         Util.fill(this.enemyImages, null);
         Util.fill(this.enemySprites, null);
         this.enemyIds = null;
      }

      if(clearObjects) {
         this.enemies.removeAllElements();
      }

   }

   private void releaseProps(boolean freeGraphics, boolean clearObjects) {
      if(clearObjects) {
         this.props.removeAllElements();
      }

   }

   private void releaseBullets(boolean freeGraphics, boolean clearObjects) {
      if(freeGraphics) {
         Util.fill(this.shotImages, null);
         Util.fill(this.shotSprites, null);
         this.shotIdList = null;
      }

      if(clearObjects) {
         this.bullets.removeAllElements();
      }

   }

   private void releaseEntities(boolean freeGraphics, boolean clearObjects) {
      if(freeGraphics) {
         Util.fill(this.itemImages, null);
         Util.fill(this.itemSprites, null);
         this.shotIds = null;
         this.shotFlags = null;
      }

      if(clearObjects) {
         this.items.removeAllElements();
         this.pickups.removeAllElements();
         this.traps.removeAllElements();
         this.turrets.removeAllElements();
         this.walls.removeAllElements();
         this.floorEffects.removeAllElements();
         this.triggers.removeAllElements();
         this.doors.removeAllElements();
         this.exits.removeAllElements();
         this.enemyShots.removeAllElements();
         this.savePoints.removeAllElements();
         this.ropes.removeAllElements();
         this.platforms.removeAllElements();
         this.ladders.removeAllElements();
         this.belts.removeAllElements();
         this.coins.removeAllElements();
         this.keys.removeAllElements();
         this.boxes.removeAllElements();
         this.bombs.removeAllElements();
         this.sparks.removeAllElements();
         this.flames.removeAllElements();
         this.bossSpawns.removeAllElements();
         this.effects.removeAllElements();
         this.tokens.removeAllElements();
         this.rings.removeAllElements();
         this.gates.removeAllElements();
      }

   }

   /**
    * The graphics here are the static AttackEffects data that load step 90 fills.
    */
   private void releaseEffects(boolean freeGraphics, boolean clearObjects) {
      if(freeGraphics) {
         AttackEffects.release();
      }

      if(clearObjects) {
         this.fx.removeAllElements();
         this.overlays.removeAllElements();
      }

   }

   /**
    * Uses the current chapter title and the UI font. The banner stays hidden until updateRoller
    * calls show.
    */
   private void createRoller() {
      String title = getChapterTitle(this.stage, this.level);
      this.rollerModel = new BannerModel();
      this.rollerView = new BannerView(this.rollerModel);
      this.rollerView.setText(title, Screen.getUiFont());
   }

   /**
    * Called when the opening transition ends, so the chapter title appears as play begins.
    */
   private void updateRoller() {
      if(!this.isSpecialStageNow()) {
         this.rollerModel.show();
      }

   }

   private void updateRollerModel() {
      this.rollerModel.update();
   }

   /**
    * Sets text style 2 and the banner colours for this text only, then puts the style back to 0 so
    * later text is unaffected.
    */
   private void paintRoller(Graphics g) {
      if(!this.rollerModel.isVisible()) {
         return;
      }

      Draw.setTextStyle(2);
      Draw.setTextColor(16766038);
      Draw.setOutlineColor(5913891);
      int x = Screen.halfWidth;
      int y = MainCanvas.getInstance().centerYFor(0) - 4;
      this.rollerView.paint(g, x, y, 33);
      Draw.setTextStyle(0);
   }

   /**
    * Starts the boss bar's action 0; updateBossUi moves it to action 2 once that finishes.
    */
   private void updateBoss() {
      this.bossUi.setAction(0);
   }

   /**
    * Actions 0 and 3 each hand over to action 2 when they finish; other actions keep playing as
    * they are.
    */
   private void updateBossUi() {
      switch(this.bossUi.getAction()) {
      case 0:
         if(this.bossUi.isActionDone()) {
            this.bossUi.setAction(2);
         }
         break;
      case 3:
         if(this.bossUi.isActionDone()) {
            this.bossUi.setAction(2);
         }
         break;
      default:
         break;
      }

      this.bossUi.update();
   }

   /**
    * Centres the bar 40 pixels above the screen bottom. The health fill is drawn only in actions 2
    * and 3 and is hp * box.width / maxHp wide: 50 of 200 hp in an 80-pixel box fills 20 pixels.
    * Its colour depends on isEnraged.
    */
   private void paintBossBar(Graphics g) {
      int barWidth = this.bossUi.data.getFrameWidth(0);
      int x = (Screen.screenWidth - barWidth) / 2;
      int y = Screen.screenHeight - 40;
      this.bossUi.setX(x);
      this.bossUi.setY(y);
      int action = this.bossUi.getAction();
      if(action == 2 || action == 3) {
         Rect box = this.bossUi.getBox(0);
         boolean enraged = this.bossSprite.isEnraged();
         short hp = this.bossSprite.getHp();
         short maxHp = this.bossSprite.getMaxHp();
         int fill = hp * box.width / maxHp;
         int color = enraged ? 16711680 : 65280;
         g.setColor(16776960);
         box.paint(g);
         g.setColor(color);
         g.fillRect(box.x, box.y, fill, box.height);
      }

      this.bossUi.paint(g);
   }

   /**
    * Same story text as applyStoryText, shown on entering state 7.
    */
   private void applyIntroText() {
      MainCanvas.getInstance().showMessage(GameData.storyText[this.stage]);
   }

   /**
    * Scrolls like handleStoryInput (-2, -4 with LEFT, +2 with RIGHT), but FIRE enters state 1,
    * which starts loading again at sub-state 0.
    */
   private void tickSpeedSelect() {
      int step = -2;
      if(Screen.keys.isHeld(Keys.LEFT)) {
         step -= 2;
      } else if(Screen.keys.isHeld(Keys.RIGHT)) {
         step += 4;
      } else if(Screen.keys.isPressed(Keys.FIRE) || MainCanvas.getInstance().isLongPress(Keys.FIRE)) {
         this.setState((byte)1);
      }

      MainCanvas.getInstance().scrollText(step);
   }

   /**
    * Resets the clip first, since it is reached from both state 1 and state 7 after other drawing.
    */
   private void paintStoryPage(Graphics g) {
      Draw.resetClip(g);
      MainCanvas canvas = MainCanvas.getInstance();
      canvas.drawLogo(g, 16);
      canvas.drawInfoBox(g, canvas.getTextRect());
      canvas.drawMenuSeparators(g);
      canvas.drawSoftKey(g, (byte)1, (byte)3);
   }

   private void clearOpenMenu() {
      this.pauseRequested = false;
   }

   /**
    * Menu input for state 4. While the return question is open, LEFT and RIGHT are ignored, FIRE
    * leaves to the main menu, and BACK closes the question by entering state 4 again. BACK does
    * nothing while the question is closed.
    */
   public void handleKeys() {
      if(Screen.keys.isPressed(Keys.LEFT)) {
         if(!this.pauseRequested) {
            MainCanvas.getInstance().gameMenuCursor.moveUp(1);
         }
      } else if(Screen.keys.isPressed(Keys.RIGHT)) {
         if(!this.pauseRequested) {
            MainCanvas.getInstance().gameMenuCursor.moveDown(1);
         }
      } else if(Screen.keys.isPressed(Keys.FIRE) || MainCanvas.getInstance().isLongPress(Keys.FIRE)) {
         if(!this.pauseRequested) {
            this.runMenuAction();
         } else {
            this.pauseRequested = false;
            this.exitToMenu();
         }
      } else if((Screen.keys.isPressed(Keys.BACK) || MainCanvas.getInstance().isLongPress(Keys.BACK)) && this.pauseRequested) {
         this.pauseRequested = false;
         this.goToState4();
      }

   }

   /**
    * Cursor entries in order: 0 resumes play, 1 reloads the level through selectStage, 2 opens
    * SubMenu in mode 1, 3 options, 4 help, and 5 asks before leaving.
    */
   private void runMenuAction() {
      switch(MainCanvas.getInstance().gameMenuCursor.selected()) {
      case 0:
         this.goToState2();
         break;
      case 1:
         this.selectStage();
         break;
      case 2:
         this.startDialog((byte)1);
         break;
      case 3:
         MainCanvas.getInstance().showOptions(true);
         break;
      case 4:
         MainCanvas.getInstance().showHelp(true);
         break;
      case 5:
         MainCanvas.getInstance().setMessage("\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355\u5417\uff1f");
         this.pauseRequested = true;
         break;
      default:
         break;
      }

   }

   /**
    * Reloads the current level from the previous level's record: hp, max hp, items and score carry
    * over, counts start at 0, and the entry fields are -1 instead of an exit position.
    */
   private void selectStage() {
      StageRecord record = new StageRecord();
      record.maxHp = this.getPreviousMaxHp(this.stage, this.level);
      record.hp = this.getPreviousHp(this.stage, this.level);
      record.items = this.getPreviousItems(this.stage, this.level);
      record.kills = 0;
      record.bestCombo = 0;
      record.combos = 0;
      record.coins = 0;
      record.score = this.getPreviousScore(this.stage, this.level);
      record.entryX = -1;
      record.entryY = -1;
      record.entryDirection = -1;
      record.eventIndex = 0;
      this.setStageData(record);
      this.setStage(this.stage, this.level);
   }

   /**
    * Differs from selectStage by giving full hp, equal to max hp, and keeping the player's current
    * coins.
    */
   private void selectStageRecord() {
      StageRecord record = new StageRecord();
      record.maxHp = this.getPreviousMaxHp(this.stage, this.level);
      record.hp = record.maxHp;
      record.items = this.getPreviousItems(this.stage, this.level);
      record.kills = 0;
      record.bestCombo = 0;
      record.combos = 0;
      record.coins = this.player.getCoins();
      record.score = this.getPreviousScore(this.stage, this.level);
      record.entryX = -1;
      record.entryY = -1;
      record.entryDirection = -1;
      record.eventIndex = 0;
      this.setStageData(record);
      this.setStage(this.stage, this.level);
   }

   /**
    * Rebuilds the level from a copy of defaultData, keeping the current coins. setStage on the
    * same stage runs restartStage, which replaces player and empties fx, so the revive state and
    * the effect below reach the new player and are not cleared.
    */
   private void saveAndEnter() {
      StageRecord record = new StageRecord(this.defaultData);
      record.coins = this.player.getCoins();
      this.setStageData(record);
      this.setStage(this.stage, this.level);
      this.player.setState(Player.REVIVE);
      this.spawnEffect((byte)10, this.player.getDirection(), this.player.getX(), this.player.getY());
   }

   private void startDialog(byte mode) {
      SubMenu.getInstance().setMode(mode);
      this.setState((byte)5);
   }

   public void goToState2() {
      this.setState((byte)2);
   }

   public void goToState4() {
      this.setState((byte)4);
   }

   /**
    * Releases the stage, saves progress and asks MainCanvas to restart loading.
    */
   public void exitToMenu() {
      this.releaseResources();
      SaveData.getInstance().updateProgress();
      SaveData.getInstance().setSaved(true);
      SaveData.getInstance().save();
      MainCanvas.getInstance().restartLoading();
   }

   private void paintStageMenu(Graphics g) {
      this.paintStageBase(g);
      if(this.pauseRequested) {
         MainCanvas.getInstance().paintTextBox(g);
         MainCanvas.getInstance().drawSoftKey(g, (byte)2, (byte)2);
      }

      MainCanvas.getInstance().drawSoftKey(g, (byte)1, (byte)1);
   }

   /**
    * Updates the map and the shake before painting, since state 4 does not run updateFrame.
    */
   public void paintStageBase(Graphics g) {
      this.updateCameraBox();
      this.paintGame(g);
      Draw.resetClip(g);
      MainCanvas.getInstance().drawMenuRow(g, MainCanvas.getInstance().gameMenuList, keyIds, false);
   }

   /**
    * Menu input and the death check run only while isPlayActive holds.
    */
   private void updateFrame() {
      this.updateObjects();
      if(this.isPlayActive()) {
         this.handleInteraction();
         this.checkPlayerDead();
      }

   }

   /**
    * Triggers and the player update first. A pendingIndex above 0 ends the frame before enemies,
    * camera and view area are updated. Enemies also stop while a message box is shown or the
    * player is dead.
    */
   private void updateObjects() {
      this.updateVectorItems(this.triggers, true);
      this.updatePlay();
      this.updateSpawns();
      if(this.hasPendingIndex()) {
         return;
      }

      if(this.messageBox.isShowing()) {
         this.messageBox.update();
      } else if(!this.player.isDead()) {
         this.updateVectorItems(this.enemies, true);
      }

      if(this.player.isActive() && !this.player.isDead()) {
         this.updateCameraFor(this.player);
      }

      this.updateCameraBox();
      // Stored after the camera has moved, so actors updated next frame see the region shown this
      // frame.
      Actor.setViewArea(this.viewport.getArea());
   }

   /**
    * The pendingIndex check midway lets any update above it that sets the index skip the rest of
    * the frame, including the player's status, bullets, effects and the HUD. While the player is
    * dead, items, traps, props and the like are not updated.
    */
   private void updateSpawns() {
      this.updateVectorItems(this.ropes, true);
      this.updateVectorItems(this.platforms, true);
      this.updateVectorItems(this.ladders, true);
      this.updateVectorItems(this.belts, true);
      this.updateVectorItems(this.effects, true);
      if(!this.player.isDead()) {
         this.updateVectorItems(this.items, true);
         this.updateVectorItems(this.pickups, true);
         this.updateVectorItems(this.traps, true);
         this.updateVectorItems(this.turrets, true);
         this.updateVectorItems(this.walls, true);
         this.updateVectorItems(this.doors, true);
         this.updateVectorItems(this.exits, true);
         this.updateVectorItems(this.tokens, true);
         this.updateVectorItems(this.rings, true);
         this.updateVectorItems(this.gates, true);
         if(this.hasPendingIndex()) {
            return;
         }

         this.updateVectorItems(this.enemyShots, true);
         this.updateVectorItems(this.savePoints, true);
         this.updateVectorItems(this.coins, true);
      }

      this.updateVectorItems(this.floorEffects, true);
      this.updateVectorItems(this.sparks, true);
      this.updateVectorItems(this.flames, true);
      this.updateVectorItems(this.bossSpawns, true);
      this.player.updateStatus();
      if(!this.player.isDead()) {
         this.updateVectorItems(this.bullets, true);
         this.updateVectorItems(this.props, true);
      }

      this.updateFxList();
      this.updateVectorItems(this.overlays, true);
      this.updateFloatingTexts();
      this.updatePopups();
      this.updateStatusPanels();
   }

   private void updateFxList() {
      // Walks from the end, so removing a finished effect does not skip the next one.
      for(int i = this.fx.size() - 1; i >= 0; i--) {
         Effect effect = (Effect)this.fx.elementAt(i);
         boolean updating = true;
         if(this.player.isDead()) {
            effect.getType();
         }

         if(updating) {
            effect.update();
         }

         if(effect.isFinished()) {
            this.fx.removeElementAt(i);
         }
      }

   }

   private boolean hasPendingIndex() {
      return this.pendingIndex > 0;
   }

   /**
    * MENU or a long FIRE press opens the in-game menu (state 4) with the selector reset.
    * Otherwise, SOFT or a long BACK press opens the submenu in mode 2. Only when neither the cast
    * key nor the 200 long press is active are the two dialog-box sprites restarted.
    */
   private void handleInteraction() {
      if(this.player.isActive()) {
         if(!Screen.keys.isPressed(Keys.MENU) && !MainCanvas.getInstance().isLongPress(Keys.FIRE)) {
            if(!Screen.keys.isPressed(Keys.SOFT) && !MainCanvas.getInstance().isLongPress(Keys.BACK)) {
               if(!Screen.keys.isPressed(Player.castKey) && !MainCanvas.getInstance().isLongPress(200L)) {
                  this.restartDialogBoxes();
               }
            } else {
               this.startDialog((byte)2);
            }
         } else {
            this.setState((byte)4);
            MainCanvas.getInstance().gameMenuCursor.reset();
         }
      }

   }

   private void restartDialogBoxes() {
      MainCanvas.getInstance().restartDialogBox(200L);
      MainCanvas.getInstance().restartDialogBox(300L);
   }

   public void goToDialog() {
      this.startDialog((byte)2);
   }

   /**
    * Starts the closing transition toward game over (effectPhase 4) once the player reaches
    * Player.DEAD.
    */
   private void checkPlayerDead() {
      if(this.player.getState() == Player.DEAD) {
         this.closeToGameOver();
      }

   }

   /**
    * Advances the map and, while active, the shake; the play update and several painters call it.
    */
   public void updateCameraBox() {
      this.mapView.update();
      if(this.shake.isActive()) {
         this.shake.update();
      }

   }

   public void paintGame(Graphics g) {
      this.paintScene(g);
      if(this.isPlayActive()) {
         this.paintCorners(g);
      }

   }

   /**
    * False while the player is dead or a message shows. On special stages keepHud decides;
    * otherwise play is active only in state 2 with mode 1.
    */
   private boolean isPlayActive() {
      if(this.player.isDead()) {
         return false;
      } else if(this.messageBox.isShowing()) {
         return false;
      } else if(this.isSpecialStageNow()) {
         return this.keepHud;
      } else if(this.state == 19) {
         return false;
      } else {
         return this.state == 2 && this.currentMode == 1;
      }
   }

   /**
    * Draws the world clipped to the viewport, back to front: background, map, back entities,
    * enemies, props, overlays, boss, player, bullets, effects, front entities, numbers and
    * particle systems. The HUD is then drawn with the clip released, the message box with it
    * applied again, and the flash over everything.
    */
   private void paintScene(Graphics g) {
      Draw.resetClip(g);
      Draw.pushClip(g);
      int clipX = this.viewport.getClipX();
      int clipY = this.viewport.getClipY();
      int clipWidth = this.viewport.getClipWidth();
      int clipHeight = this.viewport.getClipHeight();
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      // Anchor 36 is BOTTOM|LEFT, so the background's bottom edge meets the screen bottom.
      g.drawImage(this.stageBgImage, 0, Screen.screenHeight, 36);
      this.paintLayerEmpty(g);
      this.paintCameraLayer(g);
      this.paintBackLayer(g);
      this.paintVectorItems(g, this.enemies, true);
      this.paintVectorItems(g, this.props, true);
      this.paintVectorItems(g, this.overlays, false);
      if(this.hasBoss()) {
         this.bossSprite.paint(g);
      }

      this.player.paint(g);
      this.paintVector(g, this.bullets);
      this.paintVector(g, this.fx);
      this.paintFrontLayer(g);
      this.paintFloatingTexts(g);
      this.paintPopups(g);
      this.paintOverlay(g, this.tipView);
      this.paintPanel(g, this.topPanel);
      this.paintPanel(g, this.bottomPanel);
      Draw.popClip(g);
      this.paintHudLayer(g);
      Draw.pushClip(g);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
      if(this.messageBox.isShowing()) {
         this.messageBox.paint(g);
      }

      Draw.popClip(g);
      if(this.flashing) {
         paintDialogRect(g, this.flashColor, this.flashAlpha);
      }

   }

   private void paintLayerEmpty(Graphics g) {}

   private void paintCameraLayer(Graphics g) {
      this.mapView.paint(g);
   }

   /**
    * Anchor 24 is TOP|RIGHT, so the title ends 10 pixels from the right edge.
    */
   private void paintTitle(Graphics g) {
      if(this.isSpecialStageNow()) {
         this.paintMovieHint(g);
         return;
      }

      String title = getChapterTitle(this.stage, this.level);
      g.setColor(4434);
      g.drawString(title, Screen.screenWidth - 10, 1, 24);
   }

   /**
    * Fills barHeight pixels along the top and bottom edges; a height of 0 draws nothing.
    */
   private void paintBars(Graphics g) {
      if(this.barHeight > 0) {
         g.setColor(0);
         g.fillRect(0, 0, Screen.screenWidth, this.barHeight);
         g.fillRect(0, Screen.screenHeight - this.barHeight, Screen.screenWidth, this.barHeight);
      }

   }

   /**
    * Tiles are cut into 16 by 16 cells. Only layer 0 of the map file is kept as collisionMap.
    */
   private void loadMapData(boolean loadTiles, boolean loadCollision) {
      ResourcePack pack = new ResourcePack("/r5", false);
      if(loadTiles) {
         this.tileImg = ImageStrip.fromCells(pack.load(this.tileFileName).toImage(), 16, 16);
      }

      if(loadCollision) {
         this.collisionMap = MapReader.read(pack.load(this.mapFileName))[0];
      }

   }

   /**
    * Gives the map its tiles and collision data, lays out the viewport, and adds a hidden overlay
    * view as a child of the viewport.
    */
   private void applyCameraSettings() {
      this.mapView.setData(this.tileImg, this.collisionMap);
      this.layoutCamera();
      if(this.stage != 1 && !this.hasBoss1) {
         if(this.hasBoss2) {
            this.mapView.setLayer(null);
         } else {
            this.mapView.setLayer(null);
         }
      } else {
         this.mapView.setLayer(null);
      }

      // A new overlay view is created on every call, restarts included.
      this.overlayView = new View(0, 0, Screen.screenWidth, Screen.screenHeight);
      this.overlayView.setVisible(false);
      this.hideOverlay();
      this.viewport.addChild(this.overlayView);
   }

   private void releaseMapData() {
      this.tileImg = null;
      this.collisionMap = null;
      this.viewport.release();
      this.mapView.release();
   }

   /**
    * Creates a fresh Player on every read. characterType 0 gets the default setup; any other value
    * gets the alternate one.
    */
   private void readPlayer(DataInputStream stream) throws IOException {
      this.player = new Player();
      this.player.read(stream);
      if(this.player.characterType == 0) {
         this.player.setupDefault();
      } else {
         this.player.setupAlternate();
      }

   }

   /**
    * characterType 0 loads player.png and player.sprite from /r6; any other value loads the
    * player1 files.
    */
   private void loadPlayerAssets() {
      ResourcePack pack = new ResourcePack("/r6", false);
      String name;
      if(this.player.characterType == 0) {
         name = "player";
      } else {
         name = "player1";
      }

      this.playerImg = pack.load(name + ".png").toImage();
      this.playerSprite = new SpriteData(pack.load(name + ".sprite"));
   }

   private void attachPlayer() {
      this.player.setGraphics(this.playerImg, this.playerSprite);
      this.player.applyRecord(this.pendingStage);
   }

   /**
    * A short count, then that many boss image ids for loadBossAssets.
    */
   private void readBossIds(DataInputStream stream) throws IOException {
      short count = stream.readShort();
      this.bossIds = new short[count];

      for(int i = 0; i < count; i++) {
         this.bossIds[i] = stream.readShort();
      }

   }

   /**
    * Reads three blocks in order, each a flag followed by the boss's data only when the flag is
    * true. The first flag fills boss2 through Boss.create(1), the second fills boss1 through
    * Boss.create(2), and the third fills boss3.
    */
   private void readBosses(DataInputStream stream) throws IOException {
      this.hasBoss1 = stream.readBoolean();
      if(this.hasBoss1) {
         this.boss2 = Boss.create((byte)1);
         this.boss2.read(stream);
      }

      this.hasBoss2 = stream.readBoolean();
      if(this.hasBoss2) {
         this.boss1 = Boss.create((byte)2);
         this.boss1.read(stream);
      }

      this.hasBoss3 = stream.readBoolean();
      if(this.hasBoss3) {
         this.boss3 = Boss.create((byte)3);
         this.boss3.read(stream);
      }

   }

   private void loadBossAssets() {
      this.loadImageSet("/r8", "boss", this.bossIds, this.bossImages, this.bossSprites);
   }

   /**
    * Each boss present gets the slot for its image id minus 1, so id 2 uses slot 1 of bossImages.
    */
   private void updateBossSprites() {
      if(this.hasBoss1) {
         int index = this.boss2.info.imageId - 1;
         this.boss2.setGraphics(this.bossImages[index], this.bossSprites[index]);
         this.boss2.setupBoss();
      }

      if(this.hasBoss2) {
         int index = this.boss1.info.imageId - 1;
         this.boss1.setGraphics(this.bossImages[index], this.bossSprites[index]);
         this.boss1.setupBoss();
      }

      if(this.hasBoss3) {
         int index = this.boss3.info.imageId - 1;
         this.boss3.setGraphics(this.bossImages[index], this.bossSprites[index]);
         this.boss3.setupBoss();
      }

   }

   private void readEnemyIds(DataInputStream stream) throws IOException {
      short count = stream.readShort();
      this.enemyIds = new short[count];

      for(int i = 0; i < count; i++) {
         this.enemyIds[i] = stream.readShort();
      }

   }

   /**
    * Appends to enemies; callers empty the list first.
    */
   private void readEnemies(DataInputStream stream) throws IOException {
      short count = stream.readShort();

      for(int i = 0; i < count; i++) {
         Enemy enemy = new Enemy();
         enemy.read(stream);
         this.enemies.addElement(enemy);
      }

   }

   private void loadEnemyAssets() {
      this.loadImageSet("/r7", "enemy", this.enemyIds, this.enemyImages, this.enemySprites);
   }

   /**
    * Enemies with an image id of 0 or less get no graphics but are still set up.
    */
   private void updateEnemies() {
      int size = this.enemies.size();

      for(int i = 0; i < size; i++) {
         Enemy enemy = (Enemy)this.enemies.elementAt(i);
         int index = enemy.getImageId() - 1;
         if(index >= 0) {
            enemy.setGraphics(this.enemyImages[index], this.enemySprites[index]);
            enemy.setHudGraphics(this.enemyUiImage, this.enemyUiSprite);
         }

         enemy.setupEnemy();
      }

   }

   private void loadShotAssetsAnim() {
      this.shotIdList = new short[0];
      this.loadImageSet("/r13", "shot", this.shotIdList, this.shotImages, this.shotSprites);
   }

   public void loadDustAssets() {
      Resource[] resources = new ResourcePack("/r10", false).loadAll(new String[]{"dust.png", "dust.sprite"});
      this.dustImage = resources[0].toPixelImage();
      this.dustSprite = new SpriteData(resources[1]);
   }

   /**
    * Type 0 means no effect and returns null. Types 52, 11, 21 and 29 join overlays and all others
    * join fx; getEffects and flagEffects search by the same rule.
    */
   public Effect spawnEffect(byte type, byte direction, int x, int y) {
      if(type == 0) {
         return null;
      }

      Effect effect = Effect.create(type, direction, x, y);
      if(this.isOverlayEffect(type)) {
         this.overlays.addElement(effect);
      } else {
         this.fx.addElement(effect);
      }

      return effect;
   }

   public Effect spawnEffectWith(byte type, byte direction, Actor owner) {
      if(type == 0) {
         return null;
      }

      Effect effect = Effect.createFor(type, direction, owner);
      if(this.isOverlayEffect(type)) {
         this.overlays.addElement(effect);
      } else {
         this.fx.addElement(effect);
      }

      return effect;
   }

   /**
    * A negative layer spawns nothing. Otherwise effects 33 and 34 are created on the owner and
    * attached to that layer with its facing.
    */
   public void spawnEffectPair(Actor owner, byte layer) {
      if(layer < 0) {
         return;
      }

      this.spawnEffectWith((byte)33, owner.getDirection(), owner).attach(layer, owner.getDirection());
      this.spawnEffectWith((byte)34, owner.getDirection(), owner).attach(layer, owner.getDirection());
   }

   private boolean isOverlayEffect(byte type) {
      return type == 52 || type == 11 || type == 21 || type == 29;
   }

   public void addFloatingText(int value, int x, int y) {
      FloatingText text = new FloatingText(value, x, y);
      this.floatingTexts.addElement(text);
   }

   public void addFloatingTextStr(String value, int x, int y) {
      FloatingText text = new FloatingText(value, x, y);
      this.floatingTexts.addElement(text);
   }

   /**
    * Walks from the end, so finished texts can be removed in the same pass.
    */
   private void updateFloatingTexts() {
      for(int i = this.floatingTexts.size() - 1; i >= 0; i--) {
         FloatingText text = (FloatingText)this.floatingTexts.elementAt(i);
         text.update();
         if(text.isDone()) {
            this.floatingTexts.removeElementAt(i);
         }
      }

   }

   private void paintFloatingTexts(Graphics g) {
      for(int i = this.floatingTexts.size() - 1; i >= 0; i--) {
         ((FloatingText)this.floatingTexts.elementAt(i)).paint(g);
      }

   }

   /**
    * Returns the popup so the caller can adjust it further; updatePopups removes it once isDone.
    */
   public DamageNumber addPopup(int value, int x, int y, boolean critical) {
      DamageNumber popup = new DamageNumber(value, x, y, critical);
      this.popups.addElement(popup);
      return popup;
   }

   private void updatePopups() {
      for(int i = this.popups.size() - 1; i >= 0; i--) {
         DamageNumber popup = (DamageNumber)this.popups.elementAt(i);
         popup.update();
         if(popup.isDone()) {
            this.popups.removeElementAt(i);
         }
      }

   }

   private void paintPopups(Graphics g) {
      for(int i = this.popups.size() - 1; i >= 0; i--) {
         ((DamageNumber)this.popups.elementAt(i)).paint(g);
      }

   }

   /**
    * Loads prop1 to prop5 from /r11 into the static prop arrays, slots 0 to 4.
    */
   public void loadPropAssets() {
      this.loadImageSet("/r11", "prop", new short[]{1, 2, 3, 4, 5}, propImages, propSprites);
   }

   /**
    * Props are stored in the props vector, which sumRewards and findPropById search.
    */
   private void readProps(DataInputStream stream) throws IOException {
      short count = stream.readShort();

      for(int i = 0; i < count; i++) {
         Prop prop = new Prop();
         prop.read(stream);
         this.props.addElement(prop);
      }

   }

   /**
    * Props with an image id of 0 or less get no graphics but are still set up.
    */
   private void updateProps() {
      int size = this.props.size();

      for(int i = 0; i < size; i++) {
         Prop prop = (Prop)this.props.elementAt(i);
         int index = prop.info.imageId - 1;
         if(index >= 0) {
            prop.setGraphics(propImages[index], propSprites[index]);
         }

         prop.setupProp();
      }

   }

   /**
    * Creates a prop during play with its graphics, places it, gives it velocity (0, 12), and adds
    * it to props so it updates and paints with the others.
    */
   public Prop spawnProp(int id, int x, int y, byte direction) {
      Prop prop = new Prop(id);
      int index = prop.info.imageId - 1;
      if(index >= 0) {
         prop.setGraphics(propImages[index], propSprites[index]);
      }

      prop.spawnAt(x, y, direction);
      prop.setVelocity(0, 12);
      this.props.addElement(prop);
      return prop;
   }

   /**
    * Unlike spawnProp, the prop is not added to props.
    */
   public static Prop createProp(int id) {
      Prop prop = new Prop(id);
      int index = prop.info.imageId - 1;
      if(index >= 0) {
         prop.setGraphics(propImages[index], propSprites[index]);
      }

      return prop;
   }

   /**
    * Searches from the front and returns the first prop with that id, or null.
    */
   public Prop findPropById(int id) {
      int size = this.props.size();

      for(int i = 0; i < size; i++) {
         Prop prop = (Prop)this.props.elementAt(i);
         if(prop.id == id) {
            return prop;
         }
      }

      return null;
   }

   /**
    * Reads a count, that many item ids, one further short that is discarded, then that many flags.
    * The flags decide in loadItemAssets whether an id loads as an Image or a PixelImage.
    */
   private void readFlags(DataInputStream stream) throws IOException {
      short count = stream.readShort();
      this.shotIds = new short[count];

      for(int i = 0; i < count; i++) {
         this.shotIds[i] = stream.readShort();
      }

      stream.readShort();
      this.shotFlags = new boolean[count];

      for(int i = 0; i < count; i++) {
         this.shotFlags[i] = stream.readBoolean();
      }

   }

   /**
    * Reads a count and appends that many Entity objects, each reading its own data.
    */
   private void readVector(DataInputStream stream, Vector target) throws IOException {
      short count = stream.readShort();

      for(int i = 0; i < count; i++) {
         Entity entity = new Entity();
         entity.read(stream);

         target.addElement(entity);
      }

   }

   /**
    * Uses the same naming as loadImageSet with prefix t: id 7 loads t7.png and t7.sprite from /r9
    * into slot 6. Flagged ids become Images and the rest PixelImages, each with SpriteData.
    */
   private void loadItemAssets() {
      String folder = "/r9";
      String prefix = "t";
      short[] ids = this.shotIds;
      Image[] images = this.itemImages;
      PixelImage[] regions = this.itemRegions;
      SpriteData[] sprites = this.itemSprites;
      int length = ids.length;
      if(length > 0) {
         ResourcePack pack = new ResourcePack(folder, false);
         String[] names = new String[length * 2];

         for(int i = 0; i < length; i++) {
            names[i * 2] = new StringBuffer().append(prefix).append(ids[i]).append(".png").toString();
            names[i * 2 + 1] = new StringBuffer().append(prefix).append(ids[i]).append(".sprite").toString();
         }

         Resource[] resources = pack.loadAll(names);

         for(int i = 0; i < length; i++) {
            int index = ids[i] - 1;
            if(this.shotFlags[i]) {
               images[index] = resources[i * 2].toImage();
               sprites[index] = new SpriteData(resources[i * 2 + 1]);
            } else {
               regions[index] = resources[i * 2].toPixelImage();
               sprites[index] = new SpriteData(resources[i * 2 + 1]);
            }
         }
      }

   }

   private void readVectors(DataInputStream stream) throws IOException {
      this.readVector(stream, this.items);
      this.readVector(stream, this.pickups);
      this.readVector(stream, this.traps);
      this.readVector(stream, this.turrets);
      this.readVector(stream, this.walls);
      this.readVector(stream, this.floorEffects);
      this.readVector(stream, this.triggers);
      this.readVector(stream, this.doors);
      this.readVector(stream, this.exits);
      this.readVector(stream, this.enemyShots);
      this.readVector(stream, this.savePoints);
      this.readVector(stream, this.ropes);
      this.readVector(stream, this.platforms);
      this.readVector(stream, this.ladders);
      this.readVector(stream, this.belts);
      this.readVector(stream, this.coins);
      this.readVector(stream, this.keys);
      this.readVector(stream, this.boxes);
      this.readVector(stream, this.bombs);
      this.readVector(stream, this.sparks);
      this.readVector(stream, this.flames);
      this.readVector(stream, this.bossSpawns);
      this.readVector(stream, this.effects);
      this.readVector(stream, this.tokens);
      this.readVector(stream, this.rings);
      this.readVector(stream, this.gates);
   }

   /**
    * Hands the loaded item graphics to the entities of all twenty-six lists and runs their setup;
    * no element is removed.
    */
   private void clearVectors() {
      this.clearVector(this.items);
      this.clearVector(this.pickups);
      this.clearVector(this.traps);
      this.clearVector(this.turrets);
      this.clearVector(this.walls);
      this.clearVector(this.floorEffects);
      this.clearVector(this.triggers);
      this.clearVector(this.doors);
      this.clearVector(this.exits);
      this.clearVector(this.enemyShots);
      this.clearVector(this.savePoints);
      this.clearVector(this.ropes);
      this.clearVector(this.platforms);
      this.clearVector(this.ladders);
      this.clearVector(this.belts);
      this.clearVector(this.coins);
      this.clearVector(this.keys);
      this.clearVector(this.boxes);
      this.clearVector(this.bombs);
      this.clearVector(this.sparks);
      this.clearVector(this.flames);
      this.clearVector(this.bossSpawns);
      this.clearVector(this.effects);
      this.clearVector(this.tokens);
      this.clearVector(this.rings);
      this.clearVector(this.gates);
   }

   /**
    * fullColor entities get the Image; others get the PixelImage and their own palette. An image
    * id of 0 or less leaves graphics unset, but setupEntity still runs.
    */
   private void clearVector(Vector list) {
      int size = list.size();

      for(int i = 0; i < size; i++) {
         Entity entity = (Entity)list.elementAt(i);
         int index = entity.getImageId() - 1;
         if(index >= 0) {
            if(entity.fullColor) {
               entity.setGraphics(this.itemImages[index], this.itemSprites[index]);
            } else {
               entity.setPixelGraphics(this.itemRegions[index], this.itemSprites[index]);
               entity.animation.setPalette(entity.palette);
            }
         }

         entity.setupEntity();
      }

   }

   /**
    * Save points are split by isForeground: back ones are drawn here, before the player, and front
    * ones in paintFrontLayer, after the player.
    */
   private void paintBackLayer(Graphics g) {
      this.paintVectorItems(g, this.ropes, false);
      this.paintVectorItems(g, this.ladders, true);
      this.paintVectorItems(g, this.gates, true);
      this.paintVectorItems(g, this.coins, true);
      this.paintVector(g, this.tokens);
      this.paintVectorItems(g, this.flames, true);
      this.paintVectorItems(g, this.rings, true);
      this.paintVectorItems(g, this.enemyShots, true);
      this.paintVectorItems(g, this.items, true);
      this.paintVector(g, this.traps);
      this.paintVectorItems(g, this.turrets, true);
      this.paintVectorItems(g, this.walls, true);
      this.paintVectorItems(g, this.doors, true);
      this.paintVectorItems(g, this.exits, true);

      for(int i = 0; i < this.savePoints.size(); i++) {
         Entity savePoint = (Entity)this.savePoints.elementAt(i);
         if(!savePoint.isForeground() && savePoint.isVisible()) {
            savePoint.paint(g);
         }
      }

      this.paintVectorItems(g, this.pickups, true);
      this.paintVectorItems(g, this.sparks, true);
      this.paintVectorItems(g, this.bossSpawns, true);
   }

   /**
    * Drawn after the player, so these entities cover it.
    */
   private void paintFrontLayer(Graphics g) {
      this.paintVectorItems(g, this.belts, true);
      this.paintVectorItems(g, this.platforms, true);

      for(int i = 0; i < this.savePoints.size(); i++) {
         Entity savePoint = (Entity)this.savePoints.elementAt(i);
         if(savePoint.isForeground() && savePoint.isVisible()) {
            savePoint.paint(g);
         }
      }

      this.paintVectorItems(g, this.floorEffects, true);
      this.paintVectorItems(g, this.effects, true);
   }

   /**
    * Maps an entity kind to the list that holds that kind and searches it. Kinds with no case,
    * such as 17, 19 and 20, return null.
    */
   public Entity findEntity(byte kind, int id) {
      Entity entity = null;
      switch(kind) {
      case 1:
      case 2:
      case 3:
         entity = this.findInVector(this.items, kind, id);
         break;
      case 4:
      case 5:
      case 18:
         entity = this.findInVector(this.pickups, kind, id);
         break;
      case 6:
      case 7:
      case 8:
         entity = this.findInVector(this.traps, kind, id);
         break;
      case 9:
         entity = this.findInVector(this.turrets, kind, id);
         break;
      case 10:
         entity = this.findInVector(this.walls, kind, id);
         break;
      case 11:
         entity = this.findInVector(this.floorEffects, kind, id);
         break;
      case 12:
         entity = this.findInVector(this.triggers, kind, id);
         break;
      case 13:
         entity = this.findInVector(this.doors, kind, id);
         break;
      case 14:
         entity = this.findInVector(this.exits, kind, id);
         break;
      case 15:
         entity = this.findInVector(this.enemyShots, kind, id);
         break;
      case 16:
         entity = this.findInVector(this.savePoints, kind, id);
         break;
      case 21:
         entity = this.findInVector(this.keys, kind, id);
         break;
      case 22:
         entity = this.findInVector(this.boxes, kind, id);
         break;
      case 23:
         entity = this.findInVector(this.bombs, kind, id);
         break;
      case 24:
         entity = this.findInVector(this.sparks, kind, id);
         break;
      case 25:
         entity = this.findInVector(this.flames, kind, id);
         break;
      case 26:
         entity = this.findInVector(this.bossSpawns, kind, id);
         break;
      case 27:
         entity = this.findInVector(this.effects, kind, id);
         break;
      case 28:
         entity = this.findInVector(this.tokens, kind, id);
         break;
      case 29:
         entity = this.findInVector(this.rings, kind, id);
         break;
      case 30:
         entity = this.findInVector(this.gates, kind, id);
         break;
      default:
         break;
      }

      return entity;
   }

   /**
    * Searches from the end, so when several entities share a kind and id, the one read last is
    * returned.
    */
   private Entity findInVector(Vector list, byte kind, int id) {
      for(int i = list.size() - 1; i >= 0; i--) {
         Entity entity = (Entity)list.elementAt(i);
         if(entity.getKind() == kind && entity.getId() == id) {
            return entity;
         }
      }

      return null;
   }

   /**
    * Builds a new Vector in reverse list order and leaves the source unchanged.
    */
   private Vector filterVector(Vector list, byte type) {
      Vector result = new Vector();

      for(int i = list.size() - 1; i >= 0; i--) {
         Effect effect = (Effect)list.elementAt(i);
         if(effect.getType() == type) {
            result.addElement(effect);
         }
      }

      return result;
   }

   public Vector getEffects(byte type) {
      Vector result;
      if(this.isOverlayEffect(type)) {
         result = this.filterVector(this.overlays, type);
      } else {
         result = this.filterVector(this.fx, type);
      }

      return result;
   }

   /**
    * Marks matching effects finished; the update loops remove them on their next pass.
    */
   private void flagVector(Vector list, byte type) {
      int size = list.size();

      for(int i = 0; i < size; i++) {
         Effect effect = (Effect)list.elementAt(i);
         if(effect.getType() == type) {
            effect.setFinished(true);
         }
      }

   }

   public void flagEffects(byte type) {
      if(this.isOverlayEffect(type)) {
         this.flagVector(this.overlays, type);
      } else {
         this.flagVector(this.fx, type);
      }

   }

   /**
    * Finishes every bullet whose owner differs from the given one, leaving only that owner's
    * bullets alive.
    */
   public void flagBullets(byte owner) {
      int size = this.bullets.size();

      for(int i = 0; i < size; i++) {
         Bullet bullet = (Bullet)this.bullets.elementAt(i);
         if(bullet.getOwner() != owner) {
            bullet.setFinished(true);
         }
      }

   }

   /**
    * Collects enemies whose bounds meet the area, then the boss if one is set.
    */
   public Vector collectHitting(Rect area) {
      Vector hits = new Vector();
      int size = this.enemies.size();

      for(int i = 0; i < size; i++) {
         Actor enemy = (Enemy)this.enemies.elementAt(i);
         if(enemy.getBounds().intersects(area)) {
            hits.addElement(enemy);
         }
      }

      if(this.bossSprite != null && this.bossSprite.getBounds().intersects(area)) {
         hits.addElement(this.bossSprite);
      }

      return hits;
   }

   /**
    * Default shake: power 2 with vibration.
    */
   public void startShake() {
      startShake(this.shake, this.viewport, 2, true);
   }

   public void startShake(int power, boolean vibrate) {
      startShake(this.shake, this.viewport, power, vibrate);
   }

   public void stopShake() {
      stopShake(this.shake);
   }

   /**
    * Vibrates only when asked, for Shake.getLevel() times Screen.vibrateScale; applyVibration also
    * requires SaveData.sound.
    */
   public static void startShake(Shake shake, View view, int power, boolean vibrate) {
      shake.setTarget(view);
      shake.setPower(power);
      shake.start();
      if(vibrate) {
         applyVibration(Shake.getLevel() * Screen.vibrateScale);
      }

   }

   public static void stopShake(Shake shake) {
      shake.stop();
   }

   public static void applyVibration(int duration) {
      if(SaveData.sound) {
         App.getInstance().vibrate(duration);
      }

   }

   /**
    * Horizontal scrolling follows only frames in which the actor moved, and the moved flag is
    * cleared here. Vertical scrolling runs every frame.
    */
   private void updateCameraFor(Actor actor) {
      if(actor.moved) {
         this.moveCameraTo(actor);
         actor.moved = false;
      }

      this.updateViewport(actor);
   }

   /**
    * Moves the view twice the actor's horizontal step, then holds it so the actor stays at least
    * leftBound from the left edge when moving right and at most clipLeft from it when moving left.
    * With leftBound 60, a view at 400 and an actor reaching 504 after a 4-pixel step right, viewX
    * becomes 408 and the actor is 96 from the edge, so there is no clamp. The view keeps gaining
    * until the gap is 60.
    */
   private void moveCameraTo(Actor actor) {
      if(!this.mapView.isScrollable()) {
         return;
      }

      short lastX = actor.getLastX();
      int x = actor.getX();
      int dx = x - lastX;
      int viewX = this.viewport.getX() + dx * 2;
      if(dx > 0) {
         if(x - viewX < leftBound) {
            viewX = x - leftBound;
         }
      } else if(dx < 0 && x - viewX > clipLeft) {
         viewX = x - clipLeft;
      }

      this.viewport.scrollX(viewX);
   }

   private void updateViewport(Actor actor) {
      int viewY = this.calcViewY(actor);
      this.viewport.scrollY(viewY);
   }

   private void setViewport(Actor actor) {
      int viewX = this.calcViewX(actor);
      int viewY = this.calcViewY(actor);
      this.viewport.moveTo(viewX, viewY);
   }

   /**
    * Facing left puts the actor clipLeft pixels from the view's left edge and facing right puts it
    * leftBound pixels, leaving more room ahead of it.
    */
   private int calcViewX(Actor actor) {
      short margin = actor.getDirection() == Actor.LEFT ? clipLeft : leftBound;
      return actor.getX() - margin;
   }

   /**
    * The player uses clipBottom instead of clipTop while isCameraLow is true.
    */
   private int calcViewY(Actor actor) {
      short margin = clipTop;
      if(actor.kind == Actor.PLAYER && this.player.isCameraLow()) {
         margin = clipBottom;
      }

      return actor.getY() - margin;
   }

   /**
    * Loads prefix + id + .png and .sprite for each id in one pack call and stores them at id minus
    * 1. Ids {3, 5} with prefix enemy fill slots 2 and 4; an empty id list loads nothing.
    */
   private void loadImageSet(String folder, String prefix, short[] ids, Image[] images, SpriteData[] sprites) {
      int length = ids.length;
      if(length > 0) {
         ResourcePack pack = new ResourcePack(folder, false);
         String[] names = new String[length * 2];

         for(int i = 0; i < length; i++) {
            names[i * 2] = new StringBuffer().append(prefix).append(ids[i]).append(".png").toString();
            names[i * 2 + 1] = new StringBuffer().append(prefix).append(ids[i]).append(".sprite").toString();
         }

         Resource[] resources = pack.loadAll(names);

         for(int i = 0; i < length; i++) {
            int index = ids[i] - 1;
            images[index] = resources[i * 2].toImage();
            sprites[index] = new SpriteData(resources[i * 2 + 1]);
         }
      }

   }

   private void updateVectorItems(Vector list, boolean backwards) {
      int size = list.size();
      if(backwards) {
         // Going from the end lets finished actors be removed without shifting the ones still to
         // visit.
         for(int i = size - 1; i >= 0; i--) {
            Actor actor = (Actor)list.elementAt(i);
            actor.update();
            if(actor.isFinished()) {
               list.removeElementAt(i);
            }
         }
      } else {
         for(int i = 0; i < size; i++) {
            Actor actor = (Actor)list.elementAt(i);
            actor.update();
            if(actor.isFinished()) {
               list.removeElementAt(i);
            }
         }
      }

   }

   /**
    * Skips invisible actors; the loop direction decides which overlapping actors end up on top.
    */
   private void paintVectorItems(Graphics g, Vector list, boolean backwards) {
      int size = list.size();
      if(backwards) {
         for(int i = size - 1; i >= 0; i--) {
            Actor actor = (Actor)list.elementAt(i);
            if(actor.isVisible()) {
               actor.paint(g);
            }
         }
      } else {
         for(int i = 0; i < size; i++) {
            Actor actor = (Actor)list.elementAt(i);
            if(actor.isVisible()) {
               actor.paint(g);
            }
         }
      }

   }

   /**
    * Paints every element from the end, without a visibility check.
    */
   private void paintVector(Graphics g, Vector list) {
      for(int i = list.size() - 1; i >= 0; i--) {
         ((Actor)list.elementAt(i)).paint(g);
      }

   }

   /**
    * Levels summed by setupLayout for the score panel: 1_1 to 1_3, the same in layoutB.
    */
   private byte[][] layoutA() {
      return new byte[][]{{1, 1}, {1, 2}, {1, 3}};
   }

   private byte[][] layoutB() {
      return new byte[][]{{1, 1}, {1, 2}, {1, 3}};
   }

   /**
    * Levels 2_1 to 2_4.
    */
   private byte[][] layoutC() {
      return new byte[][]{{2, 1}, {2, 2}, {2, 3}, {2, 4}};
   }

   /**
    * Sums kills, combos, coins and score over the saved records of the listed levels, then adds
    * the player's counts for the current level.
    */
   private void setupLayout(byte[][] stages) {
      this.totalKills = 0;
      this.totalCombos = 0;
      this.totalCoins = 0;
      this.totalScore = 0;

      for(int i = 0; i < stages.length; i++) {
         byte stageId = stages[i][0];
         byte levelId = stages[i][1];
         StageRecord record = SaveData.getInstance().getRecord(stageId, levelId);
         this.totalKills += record.kills;
         this.totalCombos += record.combos;
         this.totalCoins += record.coins;
         this.totalScore += record.score;
      }

      this.totalKills += this.player.getKills();
      this.totalCombos += this.player.getCombos();
      this.totalCoins += this.player.getCoins();
      this.totalScore += this.player.getScore();
   }

   /**
    * Stored in the save record by saveStageData.
    */
   private void countTotals() {
      this.enemyCount = this.countEnemies();
      this.enemyHp = this.sumEnemyHp();
      this.rewardTotal = this.sumRewards();
   }

   /**
    * The boss counts as one extra enemy.
    */
   private int countEnemies() {
      int count = this.enemies.size();
      if(this.bossSprite != null) {
         count++;
      }

      return count;
   }

   private int sumEnemyHp() {
      int total = 0;
      int size = this.enemies.size();

      for(int i = 0; i < size; i++) {
         total += ((Enemy)this.enemies.elementAt(i)).getMaxHp();
      }

      if(this.bossSprite != null) {
         total += this.bossSprite.getMaxHp();
      }

      return total;
   }

   /**
    * Adds the values of props whose info kind is 4.
    */
   private int sumRewards() {
      int total = 0;
      int size = this.props.size();

      for(int i = 0; i < size; i++) {
         Prop prop = (Prop)this.props.elementAt(i);
         if(prop.info.kind == 4) {
            total += prop.info.getValue();
         }
      }

      return total;
   }

   /**
    * Fills the save record that getRecord returns for the current level with the player's totals,
    * then calls commit. Items are copied per kind, one entry for each of the
    * Tables.itemKindCount() kinds.
    */
   private void saveStageData() {
      StageRecord record = SaveData.getInstance().getRecord(this.stage, this.level);
      record.maxHp = this.player.getMaxHp();
      record.hp = this.player.getHp();
      int kinds = Tables.itemKindCount();
      record.items = new short[kinds];

      for(int i = 0; i < kinds; i++) {
         record.items[i] = this.player.getItemCount(i);
      }

      record.kills = this.player.getKills();
      record.bestCombo = this.player.getBestCombo();
      record.combos = this.player.getCombos();
      record.coins = this.player.getCoins();
      record.score = this.player.getScore();
      record.enemyCount = this.enemyCount;
      record.enemyHp = this.enemyHp;
      record.treasure = this.rewardTotal;
      SaveData.getInstance().commit();
   }

   public void showOverlay() {
      this.overlayView.setEnabled(true);
      this.overlayView.setOffset(0, 0);
   }

   public void hideOverlay() {
      this.overlayView.setEnabled(false);
   }

   /**
    * Saves the current level and opens the score panel (state 3) with totals over layoutA. The
    * other two variants differ only in their level list.
    */
   public void prepareLayout1() {
      this.saveStageData();
      this.setupLayout(this.layoutA());
      this.setState((byte)3);
   }

   public void prepareLayout2() {
      this.saveStageData();
      this.setupLayout(this.layoutB());
      this.setState((byte)3);
   }

   public void prepareLayout3() {
      this.saveStageData();
      this.setupLayout(this.layoutC());
      this.setState((byte)3);
   }

   /**
    * Four five-digit counters start together: kills, score, combos times 15, and coins, so 4
    * combos show as 60. paintPanelRows draws row i from counters[i].
    */
   private void initPanels() {
      this.showOverlay();
      PopupFrame.getInstance().open();
      int digits = 5;
      this.counters = new ScoreCounter[4];
      this.counters[0] = new ScoreCounter(digits);
      this.counters[0].setTarget(this.totalKills);
      this.counters[1] = new ScoreCounter(digits);
      this.counters[1].setTarget(this.totalScore);
      this.counters[2] = new ScoreCounter(digits);
      this.counters[2].setTarget(this.totalCombos * 15);
      this.counters[3] = new ScoreCounter(digits);
      this.counters[3].setTarget(this.totalCoins);

      for(int i = 0; i < this.counters.length; i++) {
         this.counters[i].start();
      }

   }

   /**
    * Counters advance every frame in every phase. In phase 2 the panel opens; on reaching phase 1
    * the view shakes once with power 1 and no vibration. In phase 3 it closes; on reaching 0 play
    * returns to state 2 and the boss fight starts, so this panel needs a non-null bossSprite.
    */
   private void updatePanels() {
      PopupFrame panel = PopupFrame.getInstance();
      byte phase = panel.getPhase();

      for(int i = 0; i < this.counters.length; i++) {
         this.counters[i].update();
      }

      switch(phase) {
      case 1:
         this.handlePanelSelect();
         break;
      case 2:
         panel.animateOpen(false);
         if(panel.getPhase() == 1) {
            startShake(this.shake, this.viewport, 1, false);
            Tutorial.getInstance().onScoreShown();
         }
         break;
      case 3:
         panel.animateClose(false);
         if(panel.getPhase() == 0) {
            this.setState((byte)2);
            this.hideOverlay();
            this.bossSprite.startFight();
         }
         break;
      default:
         break;
      }

   }

   /**
    * Any key while a counter still runs notifies Tutorial for the first running counter and ends
    * the frame, so FIRE on that frame does not close the panel.
    */
   private void handlePanelSelect() {
      Tutorial.getInstance().update();
      if(Screen.keys.isAnyPressed()) {
         for(int i = 0; i < this.counters.length; i++) {
            if(this.counters[i].isRunning()) {
               Tutorial.getInstance().onCounterSkipped(i);
               return;
            }
         }
      }

      if(Screen.keys.isPressed(Keys.FIRE) || MainCanvas.getInstance().isLongPress(Keys.FIRE)) {
         PopupFrame.getInstance().close();
      }

   }

   private void paintPanelsA(Graphics g) {
      this.updateCameraBox();
      this.paintGame(g);
      this.paintPanelRows(g);
      MainCanvas.getInstance().drawSoftKey(g, (byte)1, (byte)1);
   }

   /**
    * Four rows 40 pixels apart, the first 204 pixels above the panel bottom. Each row draws a
    * frame, icon i, label i and the counter's digits.
    */
   private void paintPanelRows(Graphics g) {
      PopupFrame panel = PopupFrame.getInstance();
      panel.setArea(this.overlayView);
      int panelX = panel.centerX();
      int panelY = panel.bottom();
      panel.paint(g);
      panel.paintTitle(g, this.statImage);

      for(int row = 0; row < 4; row++) {
         int x = panelX - 52;
         int y = panelY - 204 + row * 40;
         g.drawImage(this.scoreImage, x - 5, y, 20);
         this.statIconSet.drawCell(g, row, 0, x + 6, y + 6 + 3, 20);
         this.scoreTextFont.drawCell(g, row, 0, x + 42, y, 20);
         int numX = x + 38;
         int numY = y + 17;
         int[] digits = this.counters[row].getDigits();
         this.scoreNumFont.drawDigits(g, digits, numX, numY, 0, 20);
      }

   }

   public void setCase(byte step) {
      this.pendingKind = step;
   }

   /**
    * Shows a fixed message and waits in pendingKind 1 for FIRE or BACK.
    */
   private void showStoryDialog() {
      MainCanvas.getInstance().setMessage("\u5f53\u60a8\u5371\u96be\u65f6\uff0c\u7075\u77f3\u4f1a\u4fdd\u4f51\u60a8\u56de\u5230\u8fd9\u91cc\u3002\u662f\u5426\u7b7e\u8ba2\u5951\u7ea6\uff1f");
      this.setCase((byte)1);
   }

   /**
    * In pendingKind 1, FIRE shows a fixed waiting message, moves to kind 4 and starts gameSession
    * with (8, 2), while BACK clears the checkpoint id and resumes play. Kind 2 resumes on FIRE,
    * kind 3 runs SubMenu saving, and kind 4 only waits here.
    */
   private void updateDialog() {
      switch(this.pendingKind) {
      case 1:
         if(!Screen.keys.isPressed(Keys.FIRE) && !MainCanvas.getInstance().isLongPress(Keys.FIRE)) {
            if(!Screen.keys.isPressed(Keys.BACK) && !MainCanvas.getInstance().isLongPress(Keys.BACK)) {
               break;
            }

            this.clearMenuIndex();
            this.goToState2();
            break;
         }

         MainCanvas.getInstance().setMessage("\u8bf7\u7b49\u5f85\u2026\u2026");
         this.setCase((byte)4);
         MainCanvas.getInstance().gameSession.start(8, 2);
         break;
      case 2:
         if(!Screen.keys.isPressed(Keys.FIRE) && !MainCanvas.getInstance().isLongPress(Keys.FIRE)) {
            break;
         }

         this.goToState2();
         break;
      case 3:
         SubMenu.getInstance().updateSaving();
         break;
      default:
         break;
      }

   }

   private void paintDialog(Graphics g) {
      switch(this.pendingKind) {
      case 1:
         this.paintGame(g);
         MainCanvas.getInstance().paintTextBox(g);
         MainCanvas.getInstance().drawSoftKey(g, (byte)1, (byte)1);
         MainCanvas.getInstance().drawSoftKey(g, (byte)2, (byte)2);
         break;
      case 2:
         this.paintGame(g);
         MainCanvas.getInstance().paintTextBox(g);
         MainCanvas.getInstance().drawSoftKey(g, (byte)1, (byte)1);
         break;
      case 3:
         SubMenu.getInstance().paintSaving(g);
         break;
      case 4:
         this.paintGame(g);
         MainCanvas.getInstance().paintTextBox(g);
         break;
      default:
         break;
      }

   }

   private void setLoadingDialog(byte step) {
      this.dialogStep = step;
   }

   /**
    * Shows a fixed message and waits in dialogStep 1.
    */
   private void showNewGameDialog() {
      this.setLoadingDialog((byte)1);
      MainCanvas.getInstance().setMessage("\u65b0\u7684\u5192\u9669\u5373\u5c06\u5f00\u59cb\uff0c\u60a8\u51c6\u5907\u597d\u4e86\u5417\uff1f\u8bb0\u5f55\u540e\u53ef\u5feb\u901f\u56de\u5230\u6b64\u5904\u3002");
   }

   /**
    * FIRE starts saving through SubMenu.startSaving(3) and then shows the saving screen. BACK
    * enters the exit's target at once, without saving.
    */
   private void updateStepDialog() {
      switch(this.dialogStep) {
      case 1:
         if(!Screen.keys.isPressed(Keys.FIRE) && !MainCanvas.getInstance().isLongPress(Keys.FIRE)) {
            if(!Screen.keys.isPressed(Keys.BACK) && !MainCanvas.getInstance().isLongPress(Keys.BACK)) {
               break;
            }

            this.applyPending();
            break;
         }

         this.setLoadingDialog((byte)3);
         SubMenu.getInstance().startSaving((byte)3);
         break;
      case 3:
         SubMenu.getInstance().updateSaving();
         break;
      default:
         break;
      }

   }

   private void paintStepDialog(Graphics g) {
      switch(this.dialogStep) {
      case 1:
         Draw.resetClip(g);
         Rect rect = MainCanvas.getInstance().getMessageRect();
         MainCanvas.getInstance().drawMessageText(g, rect.x, rect.y, rect.width, rect.height);
         MainCanvas.getInstance().drawSoftKey(g, (byte)1, (byte)1);
         MainCanvas.getInstance().drawSoftKey(g, (byte)2, (byte)2);
         break;
      case 3:
         SubMenu.getInstance().paintSaving(g);
         break;
      default:
         break;
      }

   }

   public void goToState8() {
      this.setState((byte)8);
   }

   private void initGameOver() {
      this.setActionCode((byte)1);
   }

   private void updateActions() {
      switch(this.actionCode) {
      case 1:
         this.handleActionButton();
         break;
      default:
         break;
      }

   }

   /**
    * On game over, FIRE reloads the level. With no save point matching menuIndex it starts from
    * the level start at full hp (selectStageRecord); otherwise it uses defaultData at the
    * checkpoint (saveAndEnter). BACK leaves to the main menu.
    */
   private void handleActionButton() {
      if(!Screen.keys.isPressed(Keys.FIRE) && !MainCanvas.getInstance().isLongPress(Keys.FIRE)) {
         if(Screen.keys.isPressed(Keys.BACK) || MainCanvas.getInstance().isLongPress(Keys.BACK)) {
            this.exitToMenu();
         }
      } else if(this.findMenuEntry() == null) {
         this.selectStageRecord();
      } else {
         this.saveAndEnter();
      }

   }

   private void paintAction(Graphics g) {
      switch(this.actionCode) {
      case 1:
         Draw.fill(g, 1778742);
         this.paintGameOverImages(g);
         MainCanvas.getInstance().drawSoftKey(g, (byte)1, (byte)1);
         MainCanvas.getInstance().drawSoftKey(g, (byte)2, (byte)2);
         break;
      default:
         break;
      }

   }

   /**
    * Positions are fixed offsets from the screen centre and y 101. Anchor 17 is TOP|HCENTER, 20 is
    * TOP|LEFT and 24 is TOP|RIGHT.
    */
   private void paintGameOverImages(Graphics g) {
      int centerX = Screen.halfWidth;
      int top = 101;
      int leftX = centerX - 63;
      int rightX = centerX + 66;
      int leftY = top - 11;
      int rightY = top + 19;
      int continueY = top + 59;
      g.drawImage(this.blood1Image, leftX, leftY, 20);
      g.drawImage(this.blood2Image, rightX, rightY, 24);
      g.drawImage(this.gameOverImage, centerX, top, 17);
      g.drawImage(this.continueImage, centerX, continueY, 17);
   }

   /**
    * Full-screen form of paintFilled.
    */
   public static void paintDialogRect(Graphics g, int color, int percent) {
      paintFilled(g, 0, 0, Screen.screenWidth, Screen.screenHeight, color, percent, true);
   }

   /**
    * Fills the rectangle with color at the alpha that Blend.alpha gives for percent; the dim
    * overlays in this class use 60.
    */
   public static void paintFilled(Graphics g, int x, int y, int width, int height, int color, int percent, boolean unused) {
      Draw.fillAlphaRect(g, x, y, width, height, Blend.withAlpha(Blend.alpha(percent), color));
   }

   /**
    * Keeps the old mode in previousMode before switching.
    */
   public void setMode(byte mode) {
      this.previousMode = this.currentMode;
      this.currentMode = mode;
   }

   public byte getMode() {
      return this.currentMode;
   }

   public void showScript(int scriptId) {
      this.messageBox.showScript(scriptId);
   }

   /**
    * Start hook for a script op, called once before runOpCheck is polled. Types 1, 2 and 9 have no
    * start step here, and 7 and 8 do nothing.
    */
   public void runOp(ScriptOp op) {
      switch(op.type) {
      case 3:
         this.startFlash(op);
         break;
      case 5:
         this.startOpMessage(op);
         break;
      case 6:
         this.startDelay(op);
         break;
      case 7:
         this.noopOp(op);
         break;
      case 8:
         this.noopOp2(op);
         break;
      default:
         break;
      }

   }

   /**
    * Advances an op by one frame and returns true once it has finished; unknown types return
    * false.
    */
   public boolean runOpCheck(ScriptOp op) {
      boolean done = false;
      switch(op.type) {
      case 1:
         done = this.stepOpIncrease(op);
         break;
      case 2:
         done = this.stepOpDecrease(op);
         break;
      case 3:
         done = this.stepFlash(op);
         break;
      case 5:
         done = this.stepOpMessage(op);
         break;
      case 6:
         done = this.stepDelay(op);
         break;
      case 7:
         done = this.stepOpAddToCounter(op);
         break;
      case 8:
         done = this.stepOpCanvasState(op);
         break;
      case 9:
         done = this.stepOpStoryStep(op);
         break;
      default:
         break;
      }

      return done;
   }

   /**
    * args holds the target height and the step per frame.
    */
   public ScriptOp newOpIncrease(int target, int step) {
      ScriptOp op = new ScriptOp();
      op.type = 1;
      op.args = new int[2];
      op.args[0] = target;
      op.args[1] = step;
      return op;
   }

   /**
    * barHeight is the height in pixels of the black bars that paintBars draws. It is a byte, so
    * targets must stay within 0..127. Target 30 with step 5 finishes after 6 frames.
    */
   private boolean stepOpIncrease(ScriptOp op) {
      int target = op.args[0];
      int step = op.args[1];
      this.barHeight += step;
      if(this.barHeight >= target) {
         this.barHeight = (byte)target;
         return true;
      }

      return false;
   }

   public ScriptOp newOpDecrease(int target, int step) {
      ScriptOp op = new ScriptOp();
      op.type = 2;
      op.args = new int[2];
      op.args[0] = target;
      op.args[1] = step;
      return op;
   }

   /**
    * Lowers barHeight by step until it is at or below target, then sets it to target exactly: 30
    * down to 0 with step 10 ends on the third frame.
    */
   private boolean stepOpDecrease(ScriptOp op) {
      int target = op.args[0];
      int step = op.args[1];
      this.barHeight -= step;
      if(this.barHeight <= target) {
         this.barHeight = (byte)target;
         return true;
      }

      return false;
   }

   public ScriptOp newOpFlash(int color, int step) {
      ScriptOp op = new ScriptOp();
      op.type = 3;
      op.args = new int[2];
      op.args[0] = color;
      op.args[1] = step;
      return op;
   }

   /**
    * The overlay starts fully transparent in flashColor.
    */
   private void startFlash(ScriptOp op) {
      this.flashColor = op.args[0];
      this.flashAlpha = 0;
      this.flashing = true;
   }

   /**
    * flashAlpha rises by step each frame, and the flash stops on reaching 100: step 25 gives 25,
    * 50, 75, 100 and ends on the fourth frame. flashAlpha is a byte, so the running total must not
    * pass 127 on the last step; a step of 70 goes 70 and then wraps to a negative value that never
    * reaches 100.
    */
   private boolean stepFlash(ScriptOp op) {
      int step = op.args[1];
      this.flashAlpha += step;
      if(this.flashAlpha >= 100) {
         this.flashAlpha = 100;
         this.flashing = false;
         return true;
      }

      return false;
   }

   public ScriptOp newOpMessage(int scriptId) {
      ScriptOp op = new ScriptOp();
      op.type = 5;
      op.args = new int[1];
      op.args[0] = scriptId;
      return op;
   }

   private void startOpMessage(ScriptOp op) {
      int scriptId = op.args[0];
      this.messageBox.showScript(scriptId);
   }

   /**
    * Updates the message box while it shows and finishes once it has closed.
    */
   private boolean stepOpMessage(ScriptOp op) {
      if(this.messageBox.isShowing()) {
         this.messageBox.update();
      }

      return !this.messageBox.isShowing();
   }

   public ScriptOp newOpAddToCounter(int counter, int amount) {
      ScriptOp op = new ScriptOp();
      op.type = 7;
      op.args = new int[2];
      op.args[0] = counter;
      op.args[1] = amount;
      return op;
   }

   private void noopOp(ScriptOp op) {}

   /**
    * counters must exist, so this op runs only after initPanels. It finishes in one frame.
    */
   private boolean stepOpAddToCounter(ScriptOp op) {
      int counter = op.args[0];
      int amount = op.args[1];
      this.counters[counter].add(amount);
      return true;
   }

   public ScriptOp newOpDelay(int ticks) {
      ScriptOp op = new ScriptOp();
      op.type = 6;
      op.args = new int[1];
      op.args[0] = ticks;
      return op;
   }

   private void startDelay(ScriptOp op) {
      this.waitTicks = op.args[0];
   }

   /**
    * A count of 3 finishes on the third frame; 0 or less finishes on the first.
    */
   private boolean stepDelay(ScriptOp op) {
      boolean done = false;
      this.waitTicks--;
      if(this.waitTicks <= 0) {
         done = true;
      }

      return done;
   }

   private void noopOp2(ScriptOp op) {}

   /**
    * Hands MainCanvas the state code in args[0] and finishes at once.
    */
   private boolean stepOpCanvasState(ScriptOp op) {
      byte canvasState = (byte)op.args[0];
      MainCanvas.getInstance().setState(canvasState);
      return true;
   }

   public void setKeepHud(boolean keep) {
      this.keepHud = keep;
   }

   public boolean isSpecialStage(int stageId, int levelId) {
      return false;
   }

   private boolean isSpecialStageNow() {
      return this.isSpecialStage(this.stage, this.level);
   }

   /**
    * Each paint takes the next colour from palette. Anchor 65 is BASELINE|HCENTER, so the text is
    * centred on the screen's middle.
    */
   private void paintMovieHint(Graphics g) {
      g.setColor(this.palette.next());
      g.drawString("\u7cbe\u5f69\u89c6\u9891", Screen.halfWidth, Screen.halfHeight, 65);
   }

   /**
    * Stores keep in keepHud, then mode 1 enters 2_4 and any other mode enters 4_2.
    */
   public void setReadyMode(int mode, boolean keep) {
      this.setKeepHud(keep);
      if(mode == 1) {
         this.goToMenuEntry(2, 4, !keep);
      } else {
         this.goToMenuEntry(4, 2, !keep);
      }

   }

   /**
    * Builds a fresh record: max hp from SaveData.startHp, hp from the current character's baseHp,
    * and every other field 0 or -1.
    */
   private void goToMenuEntry(int stageId, int levelId, boolean unused) {
      StageRecord record = new StageRecord();
      record.maxHp = SaveData.getInstance().startHp;
      record.hp = this.characterDefs[this.player.characterType].baseHp;
      record.kills = 0;
      record.bestCombo = 0;
      record.combos = 0;
      record.coins = 0;
      record.score = 0;
      record.entryX = -1;
      record.entryY = -1;
      record.entryDirection = -1;
      record.eventIndex = 0;
      this.setStageData(record);
      this.setStage((byte)stageId, (byte)levelId);
   }

   /**
    * Nothing moves while a message shows. In mode 1 the player updates, and the boss updates only
    * while the player is alive. In mode 2 Tutorial runs, and once it returns true play goes back
    * to mode 1, or on special stages fades out in state 11.
    */
   private void updatePlay() {
      byte mode = this.getMode();
      if(this.messageBox.isShowing()) {
         return;
      }

      if(mode == 1) {
         this.player.update();
         if(!this.player.isDead() && this.bossSprite != null) {
            this.bossSprite.update();
         }
      } else if(mode == 2 && Tutorial.getInstance().update()) {
         if(this.isSpecialStageNow()) {
            this.setState((byte)11);
         } else {
            this.setMode((byte)1);
         }
      }

   }

   public boolean isWaiting() {
      return this.getState() == 2 && this.getMode() == 1 && !this.messageBox.isShowing();
   }

   /**
    * Full-screen fade for state 11.
    */
   private void initPopupFade() {
      this.fadeEffect = new Fade(0, 0, Screen.screenWidth, Screen.screenHeight);
      this.fadeEffect.setSteps(1, 10);
      this.fadeEffect.setDirection((byte)0);
      this.fadeEffect.setSpeed(15);
   }

   /**
    * The fade advances only in paintFade. This waits for it to end and then leaves to the main
    * menu.
    */
   private void updateFade() {
      if(this.fadeEffect.isDone()) {
         this.exitToMenu();
      }

   }

   private void paintFade(Graphics g) {
      g.setColor(0);
      this.fadeEffect.update();
      this.fadeEffect.paint(g);
   }

   public void openIntoPlay() {
      this.effectPhase = 2;
      this.setState((byte)13);
   }

   public void closeToNextStage() {
      this.effectPhase = 3;
      this.setState((byte)13);
   }

   public void closeToGameOver() {
      this.effectPhase = 4;
      this.setState((byte)13);
   }

   /**
    * Builds a new transition with 16-pixel cells. Phases 1 and 2 open it and 3 and 4 close it, all
    * at speed 20.
    */
   private void initEffect() {
      this.transition = new Transition(5);
      this.transition.setCellSize(16, 16);
      int speed = 20;
      switch(this.effectPhase) {
      case 1:
      case 2:
         this.transition.openIn(speed);
         break;
      case 3:
      case 4:
         this.transition.closeOut(speed);
         break;
      default:
         break;
      }

   }

   /**
    * Waits for the transition, which only paintEffect advances, then acts by phase. 1 hands over
    * to MainCanvas state 5, 2 shows the chapter banner and enters play, 3 saves and moves to the
    * next stage, and 4 shows game over.
    */
   private void updateEffect() {
      if(this.transition.isDone()) {
         switch(this.effectPhase) {
         case 1:
            MainCanvas.getInstance().setState((byte)5);
            break;
         case 2:
            this.updateRoller();
            this.setState((byte)2);
            break;
         case 3:
            this.handleNextStep();
            break;
         case 4:
            this.goToState8();
            break;
         default:
            break;
         }
      }

   }

   /**
    * Phases 3 and 4 draw nothing beneath the transition.
    */
   private void paintEffect(Graphics g) {
      switch(this.effectPhase) {
      case 1:
         MainCanvas.getInstance().paintBackground(g, 0, 0);
         break;
      case 2:
         this.paintGame(g);
         break;
      default:
         break;
      }

      g.setColor(0);
      Draw.setBlendColor(Integer.MIN_VALUE);
      this.transition.update();
      this.transition.paint(g);
   }

   private void showSavedBanner() {
      this.setState((byte)15);
   }

   /**
    * The banner is created once and reused.
    */
   private void initSavedBanner() {
      if(this.savedBanner == null) {
         this.savedBanner = new SavedBanner();
         this.savedBanner.setCenterX(Screen.halfWidth);
      }

      this.savedBanner.show();
   }

   /**
    * Phase 4 slides in and, once it reaches phase 1, arms a 10-frame hold. Phase 1 counts the hold
    * down and calls hide. Phase 5 slides out and, at phase 0, starts the close toward the next
    * stage.
    */
   private void updateSavedBanner() {
      switch(this.savedBanner.getPhase()) {
      case 1:
         this.bannerTimer--;
         if(this.bannerTimer <= 0) {
            this.savedBanner.hide();
         }
         break;
      case 4:
         this.savedBanner.slideIn(true);
         if(this.savedBanner.getPhase() == 1) {
            this.bannerTimer = 10;
         }
         break;
      case 5:
         this.savedBanner.slideOut(true);
         if(this.savedBanner.getPhase() == 0) {
            this.closeToNextStage();
         }
         break;
      default:
         break;
      }

   }

   /**
    * The box is the text width plus 32 wide and the font height plus 20 tall, centred on the
    * banner's x, with the text centred vertically inside it: a 16-pixel font in its 36-pixel box
    * starts 10 pixels down.
    */
   private void paintRecordSaved(Graphics g) {
      this.paintGame(g);
      String text = "\u5173\u5361\u5df2\u8bb0\u5f55";
      Font font = g.getFont();
      int centerX = this.savedBanner.getCenterX();
      int boxWidth = font.stringWidth(text) + 32;
      int boxX = centerX - boxWidth / 2;
      int fontHeight = font.getHeight();
      int boxHeight = fontHeight + 20;
      int boxY = MainCanvas.getInstance().centerYFor(boxHeight);
      int textY = boxY + (boxHeight - fontHeight) / 2;
      MainCanvas.getInstance().drawTextFrame(g, boxX, boxY, boxWidth, boxHeight);
      Draw.outlinedText(g, text, centerX, textY, 16766038, 5913891, 17);
   }

   /**
    * Records two world rows for the effects that updateArrowRain spawns: the player's y, and 20
    * pixels above the view's bottom edge.
    */
   public void beginArrowRain() {
      this.setState((byte)12);
      this.slideTargetY = this.viewport.getY() + Screen.screenHeight - 20;
      this.slideEndY = this.player.getY();
      this.setLoadStep((byte)1);
   }

   public void setLoadStep(byte step) {
      switch(step) {
      case 1:
         this.typeCounter = 0;
         break;
      case 3:
         this.progressCounter = 0;
         break;
      default:
         break;
      }

      this.finishStep = step;
   }

   /**
    * The game keeps updating. In step 1 each frame with typeCounter from 1 to 19 spawns two type
    * 11 effects at random screen x, 38 in all. From 20 on it waits until none of them remain, then
    * step 3 raises progressCounter by 10 per frame and finishes at 100, ten frames later.
    */
   private void updateArrowRain() {
      this.updateFrame();
      switch(this.finishStep) {
      case 1:
         this.typeCounter++;
         if(this.typeCounter >= 20) {
            if(this.getEffects((byte)11).size() == 0) {
               this.setLoadStep((byte)3);
            }
            break;
         }

         int screenX = Util.random(Screen.screenWidth);
         int worldX = this.viewport.toWorldX(screenX);
         this.spawnEffect((byte)11, this.player.getDirection(), worldX, this.slideEndY);
         int screenX2 = Util.random(Screen.screenWidth);
         int worldX2 = this.viewport.toWorldX(screenX2);
         this.spawnEffect((byte)11, this.player.getDirection(), worldX2, this.slideTargetY);
         break;
      case 3:
         this.advanceProgress();
         break;
      default:
         break;
      }

   }

   private void advanceProgress() {
      this.progressCounter += 10;
      if(this.progressCounter >= 100) {
         this.progressCounter = 100;
         this.finishArrowRain();
      }

   }

   /**
    * Revives the player, stands it up and resumes play.
    */
   public void finishArrowRain() {
      this.player.revive();
      this.player.setState(Player.STAND);
      this.setState((byte)2);
   }

   private void paintArrowRain(Graphics g) {
      this.paintSceneC(g);
   }

   /**
    * Only the player, popups, effects and overlays advance during states 14 and 20.
    */
   private void prepareSceneExit() {
      this.player.update();
      this.updatePopups();
      this.updateVectorItems(this.fx, true);
      this.updateVectorItems(this.overlays, true);
   }

   /**
    * No map or HUD is drawn here, only overlays, enemies, boss, player, popups and effects.
    */
   private void paintSceneB(Graphics g) {
      Draw.resetClip(g);
      this.paintVector(g, this.overlays);
      this.paintVectorItems(g, this.enemies, true);
      if(this.hasBoss()) {
         this.bossSprite.paint(g);
      }

      this.player.paint(g);
      this.paintPopups(g);
      this.paintVector(g, this.fx);
   }

   private void paintSceneC(Graphics g) {
      Draw.resetClip(g);
      this.paintVectorItems(g, this.enemies, true);
      if(this.hasBoss()) {
         this.bossSprite.paint(g);
      }

      // When progressCounter is exactly 80, the eighth frame of step 3, the whole screen is filled
      // with one colour, drawn under the effects and the player.
      if(this.progressCounter == 80) {
         Draw.fill(g, 16777215);
      }

      this.paintVector(g, this.overlays);
      this.paintVector(g, this.fx);
      this.player.paint(g);
   }

   private void setActionCode(byte code) {
      this.actionCode = code;
   }

   public void setWaitPhase(byte phase) {
      this.waitPhase = phase;
   }

   /**
    * Shows a fixed waiting message and starts gameSession with (12, 2). Once waitPhase 2 is set
    * through setWaitPhase, FIRE tries again and BACK leaves to the main menu.
    */
   private void enterWaitPhase() {
      this.setWaitPhase((byte)1);
      MainCanvas.getInstance().setMessage("\u8bf7\u7b49\u5f85\u2026\u2026");
      MainCanvas.getInstance().gameSession.start(12, 2);
   }

   private void updateWaitPhase() {
      switch(this.waitPhase) {
      case 2:
         if(!Screen.keys.isPressed(Keys.FIRE) && !MainCanvas.getInstance().isLongPress(Keys.FIRE)) {
            if(!Screen.keys.isPressed(Keys.BACK) && !MainCanvas.getInstance().isLongPress(Keys.BACK)) {
               break;
            }

            this.exitToMenu();
            break;
         }

         this.enterWaitPhase();
         break;
      default:
         break;
      }

   }

   private void paintWaitPhase(Graphics g) {
      switch(this.waitPhase) {
      case 1:
         Draw.resetClip(g);
         MainCanvas.getInstance().paintTextBox(g);
         break;
      case 2:
         Draw.resetClip(g);
         MainCanvas.getInstance().paintTextBox(g);
         MainCanvas.getInstance().drawSoftKey(g, (byte)1, (byte)1);
         MainCanvas.getInstance().drawSoftKey(g, (byte)2, (byte)2);
         break;
      default:
         break;
      }

   }

   // Returns the chapter and level that come before the given one, or {0, 0} at the very start.
   public static int[] previousLevel(int chapterIndex, int levelIndex) {
      // previousLevel(2, 1) gives {1, length of chapter 1}, (3, 4) gives {3, 3}, and (1, 1) gives
      // {0, 0}.
      int chapter = chapterIndex;
      int levelId = levelIndex;
      if(--levelId <= 0) {
         if(--chapter <= 0) {
            chapter = 0;
            levelId = 0;
         } else {
            levelId = getChapterLength(chapter);
         }
      }

      int[] result = new int[2];
      result[0] = chapter;
      result[1] = levelId;
      return result;
   }

   /**
    * Returns null for the very first level, where previousLevel gives {0, 0}.
    */
   private StageRecord findPreviousRecord(int chapterIndex, int levelIndex) {
      StageRecord record = null;
      int[] previous = previousLevel(chapterIndex, levelIndex);
      if(previous[0] > 0 && previous[1] > 0) {
         record = SaveData.getInstance().getRecord(previous[0], previous[1]);
      }

      return record;
   }

   /**
    * Score 0 when there is no previous record.
    */
   public int getPreviousScore(int chapterIndex, int levelIndex) {
      StageRecord record = this.findPreviousRecord(chapterIndex, levelIndex);
      return record != null ? record.score : 0;
   }

   /**
    * Falls back to the first character's baseHp when there is no previous record or its stored
    * value is 0. getPreviousHp does the same.
    */
   public short getPreviousMaxHp(int chapterIndex, int levelIndex) {
      StageRecord record = this.findPreviousRecord(chapterIndex, levelIndex);
      short value = record != null ? record.maxHp : this.characterDefs[0].baseHp;
      if(value == 0) {
         value = this.characterDefs[0].baseHp;
      }

      return value;
   }

   /**
    * Returns the previous record's own items array when there is one; otherwise a zero-filled
    * array with one entry per item kind.
    */
   public short[] getPreviousItems(int chapterIndex, int levelIndex) {
      StageRecord record = this.findPreviousRecord(chapterIndex, levelIndex);
      short[] values = null;
      if(record != null) {
         values = record.items;
      }

      if(values == null) {
         values = new short[Tables.itemKindCount()];
      }

      return values;
   }

   /**
    * Reads hp, not maxHp, from the same record.
    */
   public short getPreviousHp(int chapterIndex, int levelIndex) {
      StageRecord record = this.findPreviousRecord(chapterIndex, levelIndex);
      short value = record != null ? record.hp : this.characterDefs[0].baseHp;
      if(value == 0) {
         value = this.characterDefs[0].baseHp;
      }

      return value;
   }

   /**
    * Creates a save record for the target unless it is one of the pairs listed by isOutsideStory
    * (4_1, 5_1, 4_2).
    */
   private void setStageCheck(int stageId, int levelId) {
      if(!this.isOutsideStory(stageId, levelId)) {
         SaveData data = SaveData.getInstance();
         if(!data.hasRecord(stageId, levelId)) {
            data.createRecord(stageId, levelId);
         }
      }

   }

   /**
    * Reads nine tables in a fixed order, each as a short count followed by that many entries:
    * characters, weapons, skills, items, monsters, traps, bullets, effects and maps.
    * EquipDef.create gets 1, 2 or 3 for the three equipment tables.
    */
   public void readLists(DataInputStream stream) throws IOException {
      short count = stream.readShort();
      this.characterDefs = new CharacterDef[count];

      for(int i = 0; i < count; i++) {
         this.characterDefs[i] = new CharacterDef();
         this.characterDefs[i].read(stream);
      }

      short weaponCount = stream.readShort();
      this.weaponDefs = new EquipDef[weaponCount];

      for(int i = 0; i < weaponCount; i++) {
         this.weaponDefs[i] = EquipDef.create((byte)1);
         this.weaponDefs[i].read(stream);
      }

      short skillCount = stream.readShort();
      this.skillDefs = new EquipDef[skillCount];

      for(int i = 0; i < skillCount; i++) {
         this.skillDefs[i] = EquipDef.create((byte)2);
         this.skillDefs[i].read(stream);
      }

      short itemCount = stream.readShort();
      this.itemDefs = new EquipDef[itemCount];

      for(int i = 0; i < itemCount; i++) {
         this.itemDefs[i] = EquipDef.create((byte)3);
         this.itemDefs[i].read(stream);
      }

      short monsterCount = stream.readShort();
      this.monsterDefs = new MonsterDef[monsterCount];

      for(int i = 0; i < monsterCount; i++) {
         this.monsterDefs[i] = new MonsterDef();
         this.monsterDefs[i].read(stream);
      }

      short trapCount = stream.readShort();
      this.trapDefs = new TrapDef[trapCount];

      for(int i = 0; i < trapCount; i++) {
         this.trapDefs[i] = new TrapDef();
         this.trapDefs[i].read(stream);
      }

      short bulletCount = stream.readShort();
      this.bulletDefs = new BulletDef[bulletCount];

      for(int i = 0; i < bulletCount; i++) {
         this.bulletDefs[i] = new BulletDef();
         this.bulletDefs[i].read(stream);
      }

      short effectCount = stream.readShort();
      this.effectDefs = new EffectDef[effectCount];

      for(int i = 0; i < effectCount; i++) {
         this.effectDefs[i] = new EffectDef();
         this.effectDefs[i].read(stream);
      }

      short mapCount = stream.readShort();
      this.mapDefs = new MapDef[mapCount];

      for(int i = 0; i < mapCount; i++) {
         this.mapDefs[i] = new MapDef();
         this.mapDefs[i].read(stream);
      }

   }

   /**
    * Linear search that returns the first definition with that id, or null. The other find methods
    * below work the same way.
    */
   public MonsterDef findMonster(int id) {
      MonsterDef result = null;

      for(int i = 0; i < this.monsterDefs.length; i++) {
         if(this.monsterDefs[i].id == id) {
            result = this.monsterDefs[i];
            break;
         }
      }

      return result;
   }

   public BulletDef findBullet(int id) {
      BulletDef result = null;

      for(int i = 0; i < this.bulletDefs.length; i++) {
         if(this.bulletDefs[i].id == id) {
            result = this.bulletDefs[i];
            break;
         }
      }

      return result;
   }

   public TrapDef findTrap(int id) {
      TrapDef result = null;

      for(int i = 0; i < this.trapDefs.length; i++) {
         if(this.trapDefs[i].id == id) {
            result = this.trapDefs[i];
            break;
         }
      }

      return result;
   }

   public EffectDef findEffectDef(int id) {
      EffectDef result = null;

      for(int i = 0; i < this.effectDefs.length; i++) {
         if(this.effectDefs[i].id == id) {
            result = this.effectDefs[i];
            break;
         }
      }

      return result;
   }

   public MapDef findMapDef(int id) {
      MapDef result = null;

      for(int i = 0; i < this.mapDefs.length; i++) {
         if(this.mapDefs[i].id == id) {
            result = this.mapDefs[i];
            break;
         }
      }

      return result;
   }

   public EquipDef findWeaponDef(int id) {
      EquipDef result = null;

      for(int i = 0; i < this.weaponDefs.length; i++) {
         if(this.weaponDefs[i].id == id) {
            result = this.weaponDefs[i];
            break;
         }
      }

      return result;
   }

   public EquipDef findSkillDef(int id) {
      EquipDef result = null;

      for(int i = 0; i < this.skillDefs.length; i++) {
         if(this.skillDefs[i].id == id) {
            result = this.skillDefs[i];
            break;
         }
      }

      return result;
   }

   public EquipDef findItemDef(int id) {
      EquipDef result = null;

      for(int i = 0; i < this.itemDefs.length; i++) {
         if(this.itemDefs[i].id == id) {
            result = this.itemDefs[i];
            break;
         }
      }

      return result;
   }

   public void addBullet(Bullet bullet) {
      this.bullets.addElement(bullet);
   }

   /**
    * high times 16 plus low: (2, 3) gives 35. low must stay within 0 to 15 for the two parts to
    * stay apart.
    */
   public static int packIndex(int high, int low) {
      return (high << 4) + low;
   }

   /**
    * Builds a closed outline around a 22 by 22 square with notched corners, sampled every 1 unit.
    * There is one walker per gradient colour, each starting at its own index so the walkers spread
    * along the path.
    */
   private void initTiles() {
      this.tileShader = new Gradient(22, true);
      this.tileShader.setColors(34047, 16449281);
      this.tileGrid = new Path();
      this.tileGrid.addPoint(2, 1);
      this.tileGrid.addPoint(21, 1);
      this.tileGrid.addPoint(21, 2);
      this.tileGrid.addPoint(22, 2);
      this.tileGrid.addPoint(22, 21);
      this.tileGrid.addPoint(21, 21);
      this.tileGrid.addPoint(21, 22);
      this.tileGrid.addPoint(2, 22);
      this.tileGrid.addPoint(2, 21);
      this.tileGrid.addPoint(1, 21);
      this.tileGrid.addPoint(1, 2);
      this.tileGrid.addPoint(2, 2);
      this.tileGrid.setStep(1);
      this.tileGrid.build();
      this.tileCells = new PathWalker[this.tileShader.size()];

      for(int i = 0; i < this.tileCells.length; i++) {
         this.tileCells[i] = this.tileGrid.createWalker();
         this.tileCells[i].setSpeed(4);
         this.tileCells[i].setIndex(i);
      }

   }

   /**
    * Moves every walker one step along the outline.
    */
   private void updateTiles() {
      for(int i = 0; i < this.tileCells.length; i++) {
         this.tileCells[i].step();
      }

   }

   /**
    * Same notched outline at size 30, sampled every 3 units. The gradient runs from the start
    * colour to the end colour over the first half of the path and back over the second half, with
    * one walker per path point.
    */
   public void initGrid() {
      this.grid = new Path();
      this.grid.addPoint(2, 1);
      this.grid.addPoint(29, 1);
      this.grid.addPoint(29, 2);
      this.grid.addPoint(30, 2);
      this.grid.addPoint(30, 29);
      this.grid.addPoint(29, 29);
      this.grid.addPoint(29, 30);
      this.grid.addPoint(2, 30);
      this.grid.addPoint(2, 29);
      this.grid.addPoint(1, 29);
      this.grid.addPoint(1, 2);
      this.grid.addPoint(2, 2);
      this.grid.setStep(3);
      this.grid.build();
      int length = this.grid.length();
      int startColor = 34047;
      int endColor = 16449281;
      this.gridShader = new Gradient(length, true);
      this.gridShader.setRange(0, length / 2, startColor, endColor);
      this.gridShader.setRange(length / 2 + 1, length - 1, endColor, startColor);
      this.gridCells = new PathWalker[length];

      for(int i = 0; i < this.gridCells.length; i++) {
         this.gridCells[i] = this.grid.createWalker();
         this.gridCells[i].setSpeed(2);
         this.gridCells[i].setIndex(i);
      }

   }

   public void updateGrid() {
      for(int i = 0; i < this.gridCells.length; i++) {
         this.gridCells[i].step();
      }

   }

   /**
    * Walker i is always drawn in gradient colour i at the point it has reached, so the colour band
    * travels around the outline as updateGrid steps the walkers.
    */
   public void paintGrid(Graphics g, int x, int y) {
      for(int i = 0; i < this.gridCells.length; i++) {
         int index = this.gridCells[i].getIndex();
         Point point = this.grid.pointAt(index);
         g.setColor(this.gridShader.colorAt(i));
         g.fillRect(point.x + x, point.y + y, 3, 3);
      }

   }

   /**
    * Three dust particle systems at heights 160, 210 and 260, faster and shorter-lived from the
    * first to the third. Each system gets its own seven sprites, one per dust action 0 to 6, and
    * every particle starts with a random frame, an angle between 75 and 180, and a drift.
    */
   public void initOverlays() {
      this.overlayLists = new ParticleSystem[3];
      String[] speedMin = {"1.0", "1.5", "2.5"};
      String[] speedMax = {"2.5", "3.0", "6"};
      int[] lifeMin = {40, 30, 20};
      int[] lifeMax = {70, 50, 45};
      int[] counts = {8, 5, 4};
      int[] frameMin = {6, 2, 0};
      int[] frameMax = {6, 5, 1};
      int[] heights = {160, 210, 260};

      for(int i = 0; i < 3; i++) {
         Emitter emitter = new Emitter();
         emitter.setPosition(Screen.halfWidth, heights[i]);
         emitter.setAngle(90);
         emitter.setSpread(0);
         emitter.setSpeedRange(Fixed.parse(speedMin[i]), Fixed.parse(speedMax[i]));
         emitter.setLifeRange(lifeMin[i], lifeMax[i]);
         emitter.setBounds(Screen.screenWidth, 60);
         Sprite[] animations = new Sprite[7];

         for(int j = 0; j < animations.length; j++) {
            animations[j] = new Sprite(this.dustImage, this.dustSprite);
            animations[j].setAction(j);
         }

         ParticleRenderer renderer = new ParticleRenderer();

         for(int j = 0; j < animations.length; j++) {
            renderer.add(animations[j]);
         }

         ParticleSystem system = new ParticleSystem(counts[i]);
         system.setAngleRange(75, 180);
         int size = system.size();
         int minFrame = frameMin[i];
         int maxFrame = frameMax[i];

         for(int j = 0; j < size; j++) {
            Particle particle = system.get(j);
            particle.frame = Util.randomBetween(minFrame, maxFrame + 1);
            particle.angle = Util.randomBetween(75, 180);
            particle.drift = Util.randomBetween(0, 11) - 5;
         }

         system.setEmitter(emitter);
         system.setRenderer(renderer);
         this.overlayLists[i] = system;
      }

   }

   public void updateOverlays() {
      for(int i = 0; i < this.overlayLists.length; i++) {
         this.overlayLists[i].start();
      }

   }

   /**
    * Updates while painting, so particles advance only on painted frames. Null or inactive systems
    * are skipped.
    */
   public void paintOverlay(Graphics g, ParticleSystem system) {
      if(system != null && system.isActive()) {
         system.update();
         system.paint(g);
      }

   }

   /**
    * Moves the emitter to the viewport's x and y first, so these systems follow the camera.
    */
   public void paintPanel(Graphics g, ParticleSystem system) {
      if(system != null && system.isActive()) {
         system.getEmitter().setPosition(this.viewport.getX(), this.viewport.getY());
         this.paintOverlay(g, system);
      }

   }

   private void createIntro() {
      this.introScreen = new IntroScreen();
   }

   private void enterIntro() {
      this.introScreen.enter();
   }

   private void advanceIntro() {
      this.introScreen.update();
   }

   private void paintIntroScreen(Graphics g) {
      this.introScreen.paint(g);
   }

   /**
    * Points the saved entry back to 1_1.
    */
   public void resetStageEntry() {
      this.savedStage = 1;
      this.savedLevel = 1;
   }

   /**
    * Reads the two ints in the order writeSaved writes them.
    */
   public void readSaved(DataInputStream stream) throws IOException {
      this.savedStage = stream.readInt();
      this.savedLevel = stream.readInt();
   }

   public void writeSaved(DataOutputStream stream) throws IOException {
      stream.writeInt(this.savedStage);
      stream.writeInt(this.savedLevel);
   }

   public ScriptOp newOpStoryStep(short step) {
      ScriptOp op = new ScriptOp((short)9);
      op.args = new int[1];
      op.args[0] = step;
      return op;
   }

   private boolean stepOpStoryStep(ScriptOp op) {
      this.setStoryStep((byte)op.args[0]);
      return true;
   }

   /**
    * Every known step enters state 19 and resets textTicks. Steps 1 to 4 and 6 set portrait
    * actions 3, 2, 1, 0 and 1 on dialogBox, which exists only after load step 80 for stage 4. Step
    * 5 puts the player in the dash state.
    */
   public void setStoryStep(byte step) {
      switch(step) {
      case 1:
         this.dialogBox.setAction(3);
         this.setState((byte)19);
         break;
      case 2:
         this.dialogBox.setAction(2);
         this.setState((byte)19);
         break;
      case 3:
         this.dialogBox.setAction(1);
         this.setState((byte)19);
         break;
      case 4:
         this.dialogBox.setAction(0);
         this.setState((byte)19);
         break;
      case 5:
         this.player.setState(Player.DASH);
         this.setState((byte)19);
         break;
      case 6:
         this.dialogBox.setAction(1);
         this.setState((byte)19);
         break;
      default:
         break;
      }

      this.storyStep = step;
      this.textTicks = 0;
   }

   /**
    * Step 1 waits for a double press of NUM6 and moves to step 5. Step 5 runs the game with input
    * cleared until the dash animation ends, then goes to step 4, which waits for FIRE held,
    * attacks and resumes play. Steps 2, 3 and 6 wait for their key or long press, empty the
    * matching charge and cast, staying in state 19.
    */
   private void updateStoryStep() {
      switch(this.storyStep) {
      case 1:
         if(Screen.keys.isDoublePressed(Keys.NUM6)) {
            this.setStoryStep((byte)5);
            Screen.keys.clear();
            Screen.pointer.reset();
         }
         break;
      case 2:
         if(!Screen.keys.isHeld(Player.arrowRainKey) && !MainCanvas.getInstance().isLongPress(200L)) {
            break;
         }

         this.player.arrowRainCharge = 0;
         this.player.castArrowRain();
         break;
      case 3:
         if(!Screen.keys.isHeld(Player.specialKey) && !MainCanvas.getInstance().isLongPress(300L)) {
            break;
         }

         this.player.specialCharge = 0;
         this.player.castSpecial();
         break;
      case 4:
         if(Screen.keys.isHeld(Keys.FIRE)) {
            this.player.setState(Player.ATTACK);
            this.goToState2();
         }
         break;
      case 5:
         Screen.keys.clear();
         Screen.pointer.reset();
         this.updateFrame();
         if(this.player.animation.isActionDone()) {
            this.setStoryStep((byte)4);
         }
         break;
      case 6:
         if(!Screen.keys.isHeld(Player.comboKey) && !MainCanvas.getInstance().isLongPress(400L)) {
            break;
         }

         this.player.comboCharge = 0;
         this.player.castCombo();
         break;
      default:
         break;
      }

   }

   private void paintStory(Graphics g) {
      boolean touchUi = false;
      switch(this.storyStep) {
      case 1:
         if(touchUi) {
            this.paintStoryLines(g, hintDoubleRight);
            this.paintPortrait(g);
            return;
         }

         this.paintStoryLines(g, hintDouble6);
         break;
      case 2:
         if(touchUi) {
            this.paintStoryLines(g, hintTouchItem);
            if(this.dialogBoxA.isActionDone()) {
               this.dialogBoxA.setAction(1);
            }

            this.paintDialogA(g);
            return;
         }

         this.paintStoryLines(g, hintPress0);
         break;
      case 3:
         if(touchUi) {
            this.paintStoryLines(g, hintTouchSkill);
            if(this.dialogBoxB.isActionDone()) {
               this.dialogBoxB.setAction(1);
            }

            this.paintDialogB(g);
            return;
         }

         this.paintStoryLines(g, hintPress7);
         break;
      case 4:
         if(touchUi) {
            this.paintStoryLines(g, hintConfirm);
            this.paintPortrait(g);
            return;
         }

         this.paintStoryLines(g, hintPress5);
         break;
      case 5:
         this.paintGame(g);
         break;
      case 6:
         if(touchUi) {
            this.paintStoryLines(g, hintTouchSkill);
            if(this.dialogBoxB.isActionDone()) {
               this.dialogBoxB.setAction(1);
            }

            this.paintDialogB(g);
            return;
         }

         this.paintStoryLines(g, hintPress7);
         break;
      default:
         break;
      }

   }

   /**
    * textTicks runs from 0 to 6. On ticks 0 to 3 the dim overlay goes under the portrait and on 4
    * to 6 over it, so the portrait is bright for four frames and dimmed for three.
    */
   private void paintStoryLines(Graphics g, String[] lines) {
      this.paintGame(g);
      if(this.textTicks < 4) {
         paintDialogRect(g, 0, 60);
         this.paintPortrait(g);
      } else {
         this.paintPortrait(g);
         paintDialogRect(g, 0, 60);
      }

      this.textTicks++;
      this.textTicks %= 7;
      this.paintStoryTextLines(g, lines);
   }

   private void paintPortrait(Graphics g) {
      int x = Screen.halfWidth;
      int y = Screen.halfHeight;
      this.dialogBox.paint(g, x, y);
      this.dialogBox.update();
   }

   /**
    * Text lines start 25 pixels below the screen's centre.
    */
   private void paintStoryTextLines(Graphics g, String[] lines) {
      int color = 16769961;
      int x = Screen.halfWidth;
      int y = Screen.halfHeight + 25;
      g.setColor(color);
      Util.drawLines(g, lines, x, y, 17);
   }

   /**
    * Each player runs on its own thread; the music player is built with true and the effects
    * player with false.
    */
   public static void startThreads() {
      musicPlayer = new AudioPlayer(true);
      new Thread(musicPlayer).start();
      sfxPlayer = new AudioPlayer(false);
      new Thread(sfxPlayer).start();
   }

   /**
    * Loads this stage's music and sound lists from /r4 with a count of 1 per file, then applies
    * the saved volume.
    */
   private void startMusic() {
      if(musicPlayer != null) {
         String[] files = getBgmFiles(this.stage, this.level);
         int[] counts = new int[files.length];
         Util.fillInts(counts, 1);
         musicPlayer.load("/r4", files, counts);
      }

      if(sfxPlayer != null) {
         String[] files = getSfxFiles(this.stage, this.level);
         int[] counts = new int[files.length];
         Util.fillInts(counts, 1);
         sfxPlayer.load("/r4", files, counts);
      }

      setVolume(SaveData.volume);
   }

   /**
    * Sound effects play 20 louder than music when volume is above 0, so 60 gives 80. A volume of 0
    * or below goes unchanged to both players.
    */
   public static void setVolume(int volume) {
      int sfxVolume = volume > 0 ? volume + 20 : volume;
      if(musicPlayer != null) {
         musicPlayer.setVolume(volume);
      }

      if(sfxPlayer != null) {
         sfxPlayer.setVolume(sfxVolume);
      }

   }

   public static void pauseAll() {
      if(musicPlayer != null) {
         musicPlayer.pause();
      }

      if(sfxPlayer != null) {
         sfxPlayer.pause();
      }

   }

   public static void stopAll() {
      if(musicPlayer != null) {
         musicPlayer.stop();
      }

      if(sfxPlayer != null) {
         sfxPlayer.stop();
      }

   }

   /**
    * Every list has die.mid second, and startStage plays entry 0. Stage 1 uses a boss track at
    * level 4 and stages 2 and 3 at level 5. Stage 4 and unknown stages use s1.mid.
    */
   private static String[] getBgmFiles(int stageId, int levelId) {
      String track = "s1.mid";
      if(stageId == 1) {
         if(levelId == 4) {
            track = "boss1.mid";
         } else {
            track = "s1.mid";
         }
      } else if(stageId == 2) {
         if(levelId == 5) {
            track = "boss2.mid";
         } else {
            track = "s2.mid";
         }
      } else if(stageId == 3) {
         if(levelId == 5) {
            track = "boss3.mid";
         } else {
            track = "s3.mid";
         }
      } else if(stageId == 4) {
         track = "s1.mid";
      }

      String[] files = new String[2];
      files[0] = track;
      files[1] = "die.mid";
      return files;
   }

   /**
    * Returns the same five sound files for every stage and level.
    */
   private static String[] getSfxFiles(int stageId, int levelId) {
      String[] files = new String[5];
      files[0] = "1.wav";
      files[1] = "2.wav";
      files[2] = "8.wav";
      files[3] = "3.wav";
      files[4] = "7.wav";
      return files;
   }

   public static void playSfx(String name, int loops) {
      if(sfxPlayer != null) {
         sfxPlayer.play(name, loops);
      }

   }

   public static void playMusic(String name, int loops) {
      if(musicPlayer != null) {
         musicPlayer.play(name, loops);
      }

   }

   public static void loadMusic(String dir, String name, int count) {
      if(musicPlayer != null) {
         musicPlayer.load(dir, new String[]{name}, new int[]{count});
      }

   }

   /**
    * Returns true when there is no music player, so callers never wait on one.
    */
   public static boolean isMusicReady() {
      if(musicPlayer != null) {
         return musicPlayer.isIdle();
      }

      return true;
   }

   public static void resumeMusic(int value) {
      if(musicPlayer != null) {
         musicPlayer.resume(value);
      }

   }

   public static String getCurrentTrack() {
      if(musicPlayer != null) {
         return musicPlayer.getCurrent();
      }

      return null;
   }

   /**
    * Hands both track names and the loop count to the music player's playThen.
    */
   public static void playTrack(String name, String next, int loops) {
      if(musicPlayer != null) {
         musicPlayer.playThen(name, next, loops);
      }

   }
}
