/*
 * Holds nearly all of the program's shared state in static fields of one Canvas subclass. This
 * covers input bit sets, menu and list positions, camera and scroll values, effect and particle
 * buffers, resource, string and record-store handles, and image buffers. Every field except three
 * is static, so all code that reaches GameCanvas sees a single copy, whether it runs on the thread
 * executing run() or on the thread delivering Canvas callbacks. Static initializers run top to
 * bottom when the class loads, so derived fields such as rowCount and angle90 depend on what is
 * declared above them. setStage resets input, then stores a new stage and flags that loading
 * should begin.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas class of this MIDlet.
 */
public final class GameCanvas extends Canvas implements ConstantsB, Runnable, Margins
{
    /**
     * Static and starting true, so every reader of GameCanvas sees one shared value from class
     * load until something assigns it.
     */
    static boolean active = true;
    private static boolean cheatsOn = false;
    static Player player;
    private static Unit primaryUnit;
    private static Unit cacheB;
    static Unit altEntry;
    static Unit activeTileSet;
    public static Unit activeSprite;
    private static int selectedMenu = 0;
    static Unit dragSprite;
    static Unit effectListB;
    static Unit effectListC;
    static boolean actionPending;
    static boolean soundOn;
    static boolean entityPending;
    static int currentStage;
    /**
     * Ten rows of four ints, all zero when the class loads; records[9][3] is the last element, and
     * any row outside 0..9 or column outside 0..3 throws ArrayIndexOutOfBoundsException.
     */
    static int[][] records = new int[10][4];
    static int[] tileIndices = new int[4];
    static String statusText;
    /**
     * Three slots that stay null until assigned, so code walking this array has to check each
     * element before dereferencing it.
     */
    public static Marker[] entities = new Marker[3];
    public static int cursorX = 0;
    public static Actor activeDialog;
    private static int lastScreen;
    public static int currentScreen2;
    public static int inputState;
    private static boolean isLoading;
    private static boolean screenReady;
    private static int fadeLevel2;
    private static int frameTimer;
    public static int viewWidth = 0;
    public static Cell renderer;
    public static boolean exitRequested = false;
    public static int textMode;
    private static boolean textReady;
    public static boolean keyLocked;
    public static boolean musicOn = true;
    public static Animation[] fonts;
    public static Animation[] sprites;
    private static String currentText;
    private static int activeIndex;
    private static long animTime;
    private static short[] flagBits;
    private static boolean animating;
    private static int fpsFrames;
    private static int fpsValue;
    private static long fpsTimeStamp;
    /**
     * Read from the system clock once, when the class is initialized rather than when a GameCanvas
     * is built, so a difference taken against it counts from class load until the field is
     * reassigned.
     */
    private static long backlightTime = System.currentTimeMillis();
    private static int fadeTimer;
    private static long lightTime;
    private static int menuState;
    private static int nextState;
    private static int level;
    private static int scrollLimit;
    private static boolean firstEntry;
    private static boolean fireHeld;
    /**
     * Starts at -1 instead of Java's default 0, like score below and pendingKey and loadingIndex
     * further down, so an assigned 0 can be told apart from the initial value.
     */
    private static int leftSoftKey = -1;
    public static int score = -1;
    private static boolean inMenu;
    private static int[] cols = {108, 75, 81, 82, 76, 79};
    private static int[] indices = {109, 110, 306, 81, 82, 73, 86};
    private static int[] menuKeyCodes = {31, 100, 59, 99};
    private static int[] keyBufferB = {36, 37};
    private static int[] heights = {60, 61, 62};
    private static int[] keyBufferC = {32, 311};
    private static int[] extraKeyCodes = {337, 84};
    private static int[] lineIndexA = {31, 100};
    private static int[] ids = {48, 49, 50, 51, 52, 53, 54, 55};
    private static int[] valueArray = {227, 228, 229, 230, 231, 232, 233, 234};
    private static int[] itemOffsets = new int[10];
    private static int[] currentList;
    /**
     * Allocated with exactly 20 entries, so only indexes 0 to 19 are usable; currentList beside it
     * stays null until assigned.
     */
    private static int[] currentListFlags = new int[20];
    private static int listTitleId;
    private static int selectedIndex;
    private static int firstVisibleItem;
    private static int itemCount;
    private static int visibleCount;
    private static int menuTimer;
    private static int scrollStep;
    private static boolean inGame;
    private static boolean dirty;
    private static int modeIndex;
    private static int lastAction;
    private static String cheatInput;
    private static int returnState;
    private static boolean dirty2;
    private static boolean menuLocked;
    private static int lastKeyTime;
    /**
     * These three tables stay null until assigned elsewhere; reading an element before then throws
     * NullPointerException.
     */
    private static short[][][] layers = null;
    private static short[][][] collisionLayers = null;
    private static int[] cellSpeeds = null;
    private static int animationSpeed = 55;
    private static int referenceTick = 500;
    private static int waveSpeed = 50;
    private static int transitionPause = 100;
    private static int waveAmplitude = 5;
    private static int[] animIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 37, 34, 12, 1, 5};
    /**
     * A fixed buffer of 200 chars; Java arrays never grow, so holding more text needs a new,
     * larger array.
     */
    private static char[] textChars = new char[200];
    private static byte[] packedData = null;
    private static boolean shakeActive;
    private static int animTimer = 0;
    private static int[] pointerBuffer = {4, 256, 128, 256, 8, 8};
    private static int[] hitCounts = {64, 4, 16, 16, 4};
    private static int[] delayTimes = {0, 0x33CC33, 0x330000, 0xFF0000, 0xFF9900, 0xFFFF00, 0x9900FF, 0xFF00CC, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x7F0000, 0x7F0000, 0x7F5000, 0x7F7F00, 0x50007F, 0x7F0060};
    private static byte lastInput = 1;
    static byte gameMode = 1;
    private static boolean isPlaying;
    public static boolean levelEnded = true;
    /**
     * One of only three instance fields, with scrollLimitY and lastPaintTime; each GameCanvas
     * object keeps its own copy of these, while every static field is shared by all.
     */
    private int cameraY;
    private static int shakeAmount;
    private static int scrollMax = 1;
    private static int scrollVelocity = 1;
    private int scrollLimitY;
    private static boolean dirtyFlagA;
    private static int playerPose;
    private static int hitTicks;
    private static boolean dirtyFlagB;
    private static int cooldown;
    private static int pendingWait;
    private static int stepCount = 1;
    private static int spawnSlots = 1 + 1;
    /**
     * Static initializers run in textual order, so this chain yields spawnSlots 2, rowCount 3 and
     * columnCount 4; moving a declaration above the field it reads would change the result, since
     * a not yet initialized static reads as 0.
     */
    private static int rowCount = spawnSlots + 1;
    private static int columnCount = rowCount + 1;
    private static boolean dirtyFlagC;
    private static Image backgroundImage;
    private static int cursorIndex;
    private static int speedMod = 2;
    private static long elapsed;
    private static boolean dirtyFlagD;
    private static int offsetY;
    private static int offsetTimer;
    private static int baseX = -20;
    private static int baseY = 120;
    private static int scrollOffset = 110;
    private static boolean offsetActive;
    private static boolean audioEnabled;
    public static int coins;
    public static int curIndex;
    private static boolean cleared;
    public static int tallyCount;
    public static int tallyTarget;
    public static int tallyBonus;
    private static boolean introShown;
    public static int[] clipBounds;
    private static byte[] dataBuffer;
    private static byte[] byteTableB;
    private static byte[] byteTableC;
    private static byte[] palette;
    private static Animation[] characterLayers;
    private static int[] flagTable = {1, 129, 153, 129, 161, 297, 130, 130};
    private static String[] labels2 = {"/7", "/12", "/8", "/13", "/8", "/14", "/10", "/15", "/9", "/16", "/9", "/17", "/11", "/18",
            "/11", "/19"};
    private static int[] dialogProgress;
    private static String dialogText = null;
    public static int lastLevel;
    public static int cameraShift = 1;
    private static int dirX;
    private static int dirY;
    private static int targetX;
    private static int targetY;
    public static int offsetX;
    public static int frameCount;
    public static int blinkTimer;
    public static int cameraY2;
    public static int mode;
    public static int savedY;
    private static int camLeft;
    public static int camTop;
    public static int speed;
    private static int waitTimer;
    private static int idleCount;
    public static int[] blockedArea = new int[4];
    private static int[] safeArea = new int[4];
    public static int[] randomTable = new int[4];
    private static int previousMode = 13;
    public static Unit focusActor = null;
    private static int scrollSpeed = 7;
    private static int moveTimer2;
    private static int moveDx;
    private static int moveDy;
    private static int clipLeft;
    private static int clipTop;
    private static int clipRight;
    private static int clipBottom;
    static boolean drawEnabled = true;
    static boolean allowRetry = false;
    static boolean updateEnabled = true;
    static Unit anchor = null;
    static int stageIndex2 = 1;
    public static int activeCount2 = 0;
    /**
     * Both this array and stageLevels hold 60 entries, fixed at allocation, so index 59 is the
     * last usable slot in each.
     */
    public static Unit[] activeSprites = new Unit[60];
    private static int[] stageLevels = new int[60];
    public static final int[] colorTable = {40, 54, -1, -1, -1, 24, 17, 14, 40, 12, -1, 45, 45, -1, 18, 5, -1, -1, -1, -1, 0, -1, 33, -1,
            46, 12, 36, -1, -1, 11, 39, -1, 6, 6, 47, 47, -1, 0, 56};
    private static int[][] layerSpec = {{40, 0, 1}, {18, 0, 2}, {18, 1, 6}, {49, 0, 3}, {55, 0, 4}, {55, 1, 5}, {55, 2, 7},
            {17, 0, 8}};
    public static final int[] actionKeysA = {3};
    public static final int[] armorMap = {9, 49, 55};
    public static final int[] actionKeysB = {56, 9, 49, 55};
    public static final int[] actionKeysC = {-1, -1, -1, 2, -1, -1, -1, 25, -1, -1, 43, 41, 26, -1, 20, 39, 42, 40, -1, 9, 24, 12, 33, 47,
            18, 7, 17, 44, 50, -1, 51, 45, 46, 52, 54, 58, 59, 3, 28, 31, 35, 49, 55, 21, 22};
    public static final int[] potionMap = {13, 18, -1, -1, -1, -1, 42};
    /**
     * entities2, activeObjects and menus have fixed capacities of 1500, 200 and 400; entityTotal,
     * activeCount and countC all start at 0, and writing at an index equal to an array's length
     * throws ArrayIndexOutOfBoundsException.
     */
    public static int entityTotal = 0;
    public static Unit[] entities2 = new Unit[1500];
    public static int activeCount = 0;
    public static Unit[] activeObjects = new Unit[200];
    public static int countC = 0;
    public static Unit[] menus = new Unit[400];
    static boolean finished = false;
    public static boolean entitiesDirty = false;
    static int keyState;
    /**
     * Each of these is an int bit set, so at most 32 distinct flags fit in one value.
     */
    private static int keyPressedBits;
    private static int keyHeldBits;
    static int keyEventBits;
    static int holdTicks;
    private static int keysReleased;
    private static int lastKeyCode;
    private static int keyRepeat2;
    private static int[] keyRepeat = new int[20];
    /**
     * Every entry has exactly one bit set (1 << 1, 1 << 3, 1 << 7, 1 << 9), so each can be tested
     * against a key bit set with a single mask; closeCheatKeys uses 1 << 1 through 1 << 9 plus
     * 262144, which is 1 << 18.
     */
    private static int[] openCheatKeys = {2, 8, 128, 512};
    private static int[] closeCheatKeys = {262144, 2, 4, 8, 16, 32, 64, 128, 256, 512};
    /**
     * Ten labels, the same count as the entries in closeCheatKeys.
     */
    private static String[] menuLabels2 = {"Fast Move", "Show Rect", "Show Phy", "Show Ways", "Golden", "Show Fps", "unLock weapon",
            "unlock level", "Level Complete", "Level Failed"};
    private static boolean cheatOpening;
    private static int cheatIndex;
    private static boolean cheatOpen;
    private static boolean cheatActive;
    public static boolean cheatMode;
    private static boolean cheatReady;
    private static boolean cheatConfirmed;
    public static boolean fullScreen;
    public static boolean paused;
    private static boolean loaded = false;
    private static String lastSection = null;
    private static int messageTimer = 0;
    private static int transitionBand;
    private static int fadeAmount = 0;
    private static int fadeMode2 = 0;
    private static int flashStart;
    private static int flashEnd;
    private static int flashPhase = 60;
    private static int flashTimer = 0;
    public static int screenShift = 0;
    public static int healthLimit = 100;
    public static boolean repeating = false;
    public static int repeatCount = 1;
    private static int delayTicks = 0;
    public static int cameraOffset;
    public static byte[][][] mapData;
    public static short[] mapIndex;
    public static Combatant cameraTarget;
    private static int[] scriptLengths = {6, 6, 9, 2, 4, 4, 4, 4, 4, 2, 4, 6, 4, 6, 2};
    private static int beatLimit;
    private static boolean canSave = false;
    private static boolean canLoad = false;
    private static int beatIndex = 0;
    public static int mask = 0;
    private static boolean loadedA = false;
    private static int lockedTileA = 0;
    private static int lockedTileB = 0;
    private static int slotMaxA = 15;
    private static int slotMaxB = 15;
    private static int[] rhythmPattern = {572662306, 1145324612, -2004318072, -1431655766, -572662307, -572662307, -2004318072,
            1145324612};
    private static int blinkRadiusPlaceholder;
    private static int blurRadius;
    private static boolean effectsLoaded;
    private static boolean effectsPaused;
    private static byte[] effectData = null;
    private static int effectCount;
    private static SoundPlayer[] effectSprites = new SoundPlayer[10];
    private static int[] effectX = null;
    private static int[] effectY = null;
    private static int[] effectActive = null;
    private static boolean effectsVisible = true;
    public static boolean effectsHidden;
    private static final int[] bounceTable = {480, 720, 960};
    private static boolean scriptLoaded = true;
    /**
     * Reads bounceTable[0], giving 480, during class load; bounceTable must stay declared above
     * this line, because a forward reference by simple name does not compile and a qualified one
     * would still see null.
     */
    private static int moveTimer = bounceTable[0];
    private static int moveStep = 0;
    private static int moveCount = 0;
    /**
     * flakeX, flakeY, flakeLife and flakeAge all have 120 entries; flakeAge is a byte array, so
     * each age holds only -128 to 127 and an increment past 127 wraps to -128.
     */
    private static int[] flakeX = new int[120];
    private static int[] flakeY = new int[120];
    private static int[] flakeLife = new int[120];
    private static byte[] flakeAge = new byte[120];
    private static int windDir;
    private static int windTimer;
    private static boolean flakesReady = false;
    private static boolean overlayReady = false;
    private static final int[] wobbleTable = {-1027423550, -1229539658, -2021161081};
    static boolean bannerVisible;
    static int bannerTimer;
    static boolean itemActive = false;
    static Unit activeItem;
    private static SoundPlayer activeUi;
    private static SoundPlayer menuItemB;
    private static int labelWidthLimit;
    private static int labelHeightLimit;
    private static Unit[] ambientObjects = new Unit[30];
    private static int ambientCount;
    static int overlayMode;
    private static int[] boundsRect = new int[4];
    static boolean panelsVisible = false;
    private static boolean animating2 = false;
    private static boolean bonusReady = false;
    private static int bonusLevel = 0;
    private static int blackoutMax = 15;
    private static int blackoutOffset = 0;
    private static int blackoutStep = 0;
    private static int barWidth = 0;
    private static int barStep = 0;
    static boolean blackoutActive = false;
    static boolean barActive = false;
    static boolean ackReceived = true;
    static int ackCount = 0;
    public static int fadeMode = 0;
    public static int fadeLevel = 0;
    public static String[] labels = null;
    private static short[] glyphWidths;
    public static int difficulty;
    private static int bestScore = 0;
    /**
     * Six short slots, each limited to -32768 to 32767; a larger int stored with a cast keeps only
     * its low 16 bits.
     */
    public static short[] savedTimers = new short[6];
    private static short[] grades = new short[4];
    private static short[][] animFrames;
    private static short[] fillBuffer;
    private static short[] frameIndex;
    private static int[] labelIds = {321, 322, 323, 324};
    private static boolean newHighScore = false;
    private static byte[] byteTableB2;
    private static int[] indexTableA = null;
    static int[] pixelBuffer2 = null;
    static int bufferWidth = 0;
    static int bufferHeight = 0;
    static int ringIndex = 0;
    private static int highlightRow = 0;
    private static int[] indexTableB = null;
    private static int imgWidth = 0;
    private static int imgHeight = 0;
    private static int[] indexTableC = null;
    private static int scaledWidth = 0;
    private static int scaledHeight = 0;
    private static boolean dirtyFlagE = false;
    private static int fadeStepA = 0;
    private static int fadeStepB = 0;
    private static int fadeStepC = 0;
    private static int[] lookupC = {-30, 0, 30};
    private static SoundPlayer soundSlot;
    private static int stageType;
    private static int[] lookupD = new int[0];
    private static int[] spriteOffsets = {1000, 1000, 1000, 1000, 1500};
    private static int stageIndex;
    private static int stageTimer;
    public static boolean colorOverride = false;
    /**
     * 16777215 equals 0xFFFFFF: all low 24 bits set and the high byte zero.
     */
    private static int colorValue = 16777215;
    public static int fadeAlpha = 0;
    private static boolean inputReady = false;
    public static boolean autoFire = false;
    public static boolean scrollDown = false;
    public static final int[] keyMap = {2, 3, 1, 4, 5, 1, 6, 6};
    private static byte[] cellCodes = {2, 3, 4, 6, 7};
    private static byte[] blockedKeysB = new byte[0];
    private static byte[] blockedKeysC = {0, 1, 2, 3, 5, 6, 7, 11, 12, 13, 14, 17, 18, 19, 20, 23, 25, 27, 29, 30, 32, 33, 38, 39, 40,
            42, 44, 45, 46, 48, 49, 50, 51, 47, 52, 53, 55, 35};
    public static Graphics screenGraphics = null;
    private static Graphics backGraphics = null;
    private static Graphics overlayGraphics = null;
    static boolean repaintPending;
    private static int frameDelay;
    private static long frameStart;
    private static boolean running;
    /**
     * Width and height start as the fixed numbers 176 and 220; nothing in these initializers reads
     * the Canvas's own size.
     */
    private static int screenWidth = 176;
    private static int screenHeight = 220;
    private static Display display;
    private static boolean shown;
    private static MIDlet midlet;
    private static int frameInterval = 62;
    private long lastPaintTime;
    private static int pendingKey = -1;
    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    private static boolean firstPaint = true;
    static int frameCounter;
    private static long pauseTime;
    private static int pauseState;
    static int tickCount;
    /**
     * Static reference that can hold one GameCanvas and starts null.
     */
    static GameCanvas instance;
    private static byte[] resourceData;
    private static byte[] resourceIndex;
    private static int resourceCount;
    /**
     * java.util.Hashtable synchronizes each call, so a single get or put is atomic across threads,
     * but a get followed by a put is not one atomic step.
     */
    private static Hashtable imageCache;
    private static Hashtable soundCache;
    private static int loadStep = 25;
    private static int loadDelay = 500;
    private static int loadRetries = 5;
    /**
     * 65280 equals 0x00FF00: only bits 8 to 15 are set.
     */
    private static int loadBarColor = 65280;
    private static int loadProgress = 0;
    private static boolean loadFailed = false;
    private static boolean showLoadBar = true;
    private static int loadingIndex = -1;
    /**
     * 256 is 1 << 8, the same value as fixedOne; scaling by it and shifting right by 8 restores
     * the integer, e.g. (3 * 256) >> 8 = 3.
     */
    static final int FIXED_SCALE = 256;
    /**
     * Null until assigned, so a call through it before then throws NullPointerException.
     */
    private static Random random;
    static int originX;
    static int originY;
    private static int[] sineTable;
    private static int[] cosineTable;
    private static int fixedOne = 256;
    /**
     * These call degreesToAngle during class initialization, in textual order; fixedOne above is
     * already 256 at that moment, but fields declared further down, such as fixedPi, still hold 0
     * while these calls run.
     */
    private static int angle90 = degreesToAngle(90);
    private static int angle180 = degreesToAngle(180);
    private static int angle270 = degreesToAngle(270);
    private static int angle360 = degreesToAngle(360);
    private static int fixedPi = 804;
    /**
     * A 2 by 2 int array whose four elements all start at 0.
     */
    static int[][] matrix = new int[2][2];
    private static String resourceName;
    private static InputStream resourceStream;
    private static int streamOffset;
    private static byte[] streamBuffer;
    private static int bufferPos;
    private static int bufferLength;
    private static short chunkId;
    private static int[] chunkOffsets;
    private static short chunkCount;
    private static short[] chunkSizes;
    private static int chunkIndex;
    static int packCount;
    private static boolean packOpen;
    private static byte[] packHeader;
    private static byte[][] packEntries;
    private static byte[] packBuffer;
    private static int packSize;
    private static long readStart;
    private static long readTime;
    private static byte[] textBuffer;
    private static int textLength;
    private static short[] textOffsets;
    private static long textTime;
    private static int textIndex = 0;
    private static String encoding = "UTF-8";
    private static int[] stringIds;
    private static byte[][] stringData;
    private static int[] stringOffsets;
    private static int[][] stringRanges;
    private static String[][] stringTable;
    private static RecordStore recordStore;
    /**
     * RecordStore assigns record IDs starting at 1, so the default 0 here names no record until it
     * is set.
     */
    private static int recordId;
    private static int[] saveValues;
    private static int[][] saveSlots;
    private static Image[] images;
    private static boolean imagesEnabled = true;
    static final boolean USE_CACHE = true;
    private static boolean imagesLoaded = false;
    private static int imageCount = 0;
    private static int[][] imageRects = null;
    static boolean clipEnabled;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    private static Image tempImage = null;
    private static Graphics tempGraphics = null;
    private static Image scaledImage = null;
    private static int tempWidth = 0;
    private static int tempHeight = 0;
    private static int drawX;
    private static int drawY;
    private static int drawWidth;
    private static int drawHeight;
    private static int drawAnchor;

    static {
        int[] stepSigns = {0, 1, -1, -1, -1, -1, -1, 1, -1, -1, -1};
        int[] zeroes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int[] pairIndices = {6, 7};
        (new int[1])[0] = 1;
    }

    /**
     * Calls resetInput before storing the stage, so any change that call makes to inputState is
     * overwritten by the assignment after it; the stage is stored without a range check and
     * isLoading is then raised, e.g. setStage(3) leaves inputState 3 and isLoading true.
     */
    private static void setStage(int stage) {
        resetInput();
        inputState = stage;
        isLoading = true;
    }
}
