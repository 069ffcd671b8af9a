/*
 * Holds nearly all of the program's shared state in static fields of one Canvas subclass. This
 * covers input bit sets, menu and list positions, camera and scroll values, effect and particle
 * buffers, resource, string and record-store handles, and image buffers. Every field except three
 * is static, so all code that reaches GameCanvas sees a single copy, whether it runs on the thread
 * executing run() or on the thread delivering Canvas callbacks. Static initializers run top to
 * bottom when the class loads, so derived fields such as gridBottomRight and angle90 depend on what is
 * declared above them. setStage resets input, then stores a new stage and flags that loading
 * should begin.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main canvas class of this MIDlet.
 */
public final class GameCanvas extends Canvas implements ConstantsB, Runnable, Margins
{
    /**
     * Static and starting true, so every reader of GameCanvas sees one shared value from class
     * load until something assigns it.
     *
     * Chooses caption 1 (when false) or caption 0 (when true) on screen 3; set at start-up from
     * the HAS-BLOOD application property.
     */
    static boolean bloodShown = true;
    /**
     * Set once at start-up, true only when the HAS-CHEATS application property is exactly "1".
     */
    private static boolean cheatsOn = false;
    static Player player;
    private static Entity primaryUnit;
    private static Entity cacheB;
    static Entity altEntry;
    public static Entity sight;
    public static Entity activeSprite;
    private static int selectedMenu = 0;
    static Entity dragSprite;
    static Entity effectListB;
    static Entity savedTarget;
    static boolean actionPending;
    static boolean soundOn;
    static boolean entityPending;
    static int blockerCount;
    /**
     * Ten rows of four ints, all zero when the class loads; blockerRects[9][3] is the last element,
     * and any row outside 0..9 or column outside 0..3 throws ArrayIndexOutOfBoundsException.
     *
     * One row per blocker, each filled by addRecord with four ints.
     */
    static int[][] blockerRects = new int[10][4];
    static int[] tileIndices = new int[4];
    static String statusText;
    /**
     * Three slots that stay null until assigned, so code walking this array has to check each
     * element before dereferencing it.
     *
     * renderFrame draws only the first markerCount entries, and only those marked visible, so markerCount
     * serves as the used length of this array.
     */
    public static Marker[] markers = new Marker[3];
    /**
     * Count of Markers stored in markers so far and the next free slot, since loadEntries
     * increments it after each store.
     */
    public static int markerCount = 0;
    public static Actor activeDialog;
    /**
     * Told by Actor when a dialog box that waits for a key opens and when it closes; the level
     * script (Combatant) that waits on the box sets itself here.
     */
    static DialogListener dialogListener;
    /**
     * Compared with 12 by screen 17 to pick its entry transition, and with 28 by screen 18 to
     * decide how that screen is left.
     */
    public static int lastScreen;
    /**
     * State id that processState switches on; an id with no case falls through to the default
     * branch and changes nothing.
     */
    public static int currentScreen;
    public static int pendingScreen;
    static boolean screenChangePending;
    private static boolean screenReady;
    private static int screenFrameCount;
    /**
     * Compared with 4000 by every loading phase on screen 2 and reset to 0 at each phase change;
     * processState never advances it itself.
     */
    private static int frameTimer;
    public static int viewWidth = 0;
    public static Cell renderer;
    public static boolean exitRequested = false;
    /**
     * Set to 10 at start-up and passed to languageCode to build the path of the string table
     * loaded in the first loading phase.
     */
    public static int languageIndex;
    /**
     * Set while the canvas is hidden; loadStage returns at once while it is set, so loading pauses
     * without moving to the next step.
     */
    static boolean textReady;
    public static boolean keyLocked;
    public static boolean musicOn = true;
    /**
     * Eleven Animation slots: slot 0 is drawn in loading phase 1, slot 1 in phase 2, slot 3 gets
     * its metrics from the /FONT archive, and other slots are picked by the seventh cell value of
     * a layer item.
     */
    public static Animation[] fonts;
    /**
     * Sixty slots, one per sprite index; phase 1 steps 13 to 72 fill slot level minus 13.
     */
    public static Animation[] sprites;
    /**
     * Text for the scrolling and paging screens 4, 15, 16 and 18; its wrapped form is kept in
     * currentTextLayout.
     */
    private static String currentText;
    /**
     * Transition wave state: -1 running down, 0 idle, 1 running up.
     */
    private static int transitionDirection;
    /**
     * Current position of the transition wave.
     */
    private static long transitionTime;
    /**
     * Result of wrapText on currentText; its first entry is used as a line count, multiplied by
     * the line height on screen 18 to find where the scroll restarts.
     */
    private static short[] currentTextLayout;
    /**
     * Set by list scrolling and the message setters; when it is false, drawSoftKeys skips drawing
     * in most states.
     */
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
    /**
     * Picks loadStepCount when screen 4 is entered (0 gives 15, 1 gives 81, 2 gives 4); leaving
     * screen 4 sets it to 3, which matches no case and so keeps the last loadStepCount.
     */
    private static int loadPhase;
    /**
     * Where screen 4 goes once loadingDone is set; 17 puts screen 4 into its scrolling-text mode, and
     * it is cleared to -1 after use.
     */
    private static int nextState;
    /**
     * Shared counter: progress against loadStepCount on screen 4 and the vertical text offset on
     * screen 18.
     */
    private static int level;
    /**
     * Divisor of the progress-bar height on screen 4, so it must be non-zero whenever that screen
     * paints.
     */
    private static int loadStepCount;
    /**
     * Lets screen 4 react to loadingDone only once per entry.
     */
    private static boolean firstEntry;
    private static boolean loadingDone;
    /**
     * Starts at -1 instead of Java's default 0, like rightSoftKey below and pendingKey and loadingIndex
     * further down, so an assigned 0 can be told apart from the initial value.
     */
    private static int leftSoftKey = -1;
    public static int rightSoftKey = -1;
    private static boolean inMenu;
    private static int[] mainMenuItems = {108, 75, 81, 82, 76, 79};
    private static int[] pauseMenuItems = {109, 110, 306, 81, 82, 73, 86};
    private static int[] optionsItems = {31, 100, 59, 99};
    private static int[] onOffLabels = {36, 37};
    private static int[] difficultyItems = {60, 61, 62};
    private static int[] toggleMenuItems = {32, 311};
    private static int[] listScreenItems = {337, 84};
    private static int[] settingsItems = {31, 100};
    private static int[] chapterItems = {48, 49, 50, 51, 52, 53, 54, 55};
    private static int[] chapterDescriptionIds = {227, 228, 229, 230, 231, 232, 233, 234};
    /**
     * Saved selection per list slot, read by setListSelection; a negative slot starts the list at
     * 0 instead.
     */
    private static int[] savedSelections = new int[10];
    private static int[] currentList;
    /**
     * Allocated with exactly 20 entries, so only indexes 0 to 19 are usable; currentList beside it
     * stays null until assigned.
     *
     * Each entry keeps a string id in its low 28 bits (read with & 0xfffffff). In the select
     * screen, a set top bit makes the entry unselectable and changes how it is drawn.
     */
    private static int[] listEntries = new int[20];
    /**
     * String id used as the row label prefix when currentList is null; each row then reads as that
     * text followed by its 1-based entry number.
     */
    private static int listTitleId;
    /**
     * Selected entry index; the confirm branches read listEntries at this index, and the draw
     * code also compares it with the visible row number.
     */
    private static int selectedIndex;
    /**
     * Index of the topmost visible row; selectedIndex is kept between it and firstVisibleItem +
     * visibleCount - 1.
     */
    private static int firstVisibleItem;
    private static int itemCount;
    /**
     * The number of rows drawn is the smaller of itemCount and visibleCount.
     */
    private static int visibleCount;
    /**
     * Set to 4 together with nextState when leaving a screen, to 2 when a text or prompt is shown,
     * to 1 for the practice start and to 0 after the options toggle.
     */
    private static int transitionEndAction;
    private static int backScreen;
    /**
     * Set to true by wave action 2 and to false by action 3 when the wave finishes running down.
     */
    private static boolean messageShown;
    /**
     * Set when a prompt result is waiting; the update handlers clear it before anything else, so
     * each result is acted on only once.
     */
    private static boolean messageAnswered;
    private static int messageMode;
    /**
     * Id of the prompt whose result is pending; it is compared with the same ids that are passed
     * to showStatusText (41, 44, 102).
     */
    private static int messageTextId;
    private static String messageText;
    /**
     * Answer to the pending prompt: 1 takes the confirming path, and event 4 resets it to 0 while
     * messageShown is set.
     */
    private static int messageAnswer;
    private static boolean dirty2;
    private static boolean messageIsConfirmation;
    /**
     * Time used to scroll text that does not fit in its cell.
     */
    private static int textScrollTime;
    /**
     * These three tables stay null until assigned elsewhere; reading an element before then throws
     * NullPointerException.
     *
     * Live object records, indexed by layer and then object; drawing and animation read and change
     * these.
     */
    private static short[][][] layers = null;
    /**
     * Unmodified records as loaded, used by resetLayer; they may be dropped after loading with
     * releaseLayer(layer, true).
     */
    private static short[][][] layerTemplates = null;
    /**
     * Per layer, the screenFrameCount of the last animation update, so a second call within one stamp
     * does nothing.
     */
    private static int[] layerAnimationStamps = null;
    /**
     * Multiplier applied to every frame duration before it is compared with an object's elapsed
     * time.
     */
    private static int animationSpeed = 55;
    /**
     * Full length of the transition wave.
     */
    private static int transitionLength = 500;
    /**
     * Wave steps per 1000 time units: the step count for a cell is its delayed elapsed time times
     * this value, divided by 1000.
     */
    private static int waveSpeed = 50;
    /**
     * The final part of the wave length: the first easing branch spans transitionLength minus this
     * value, and the second branch spans this value.
     */
    private static int transitionPause = 100;
    /**
     * Percentage of a cell's own displacement used as the base wave offset; with 100 a cell starts
     * out displaced by the full negated amount.
     */
    private static int waveAmplitude = 5;
    /**
     * Maps animation ids above 9 to an index in sprites; ids 0 to 9 index fonts directly.
     */
    private static int[] animIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 37, 34, 12, 1, 5};
    /**
     * A fixed buffer of 200 chars; Java arrays never grow, so holding more text needs a new,
     * larger array.
     *
     * Scratch array that drawTextBlock fills from a StringBuffer, so it must be able to hold the
     * buffer's whole length.
     */
    private static char[] textChars = new char[200];
    /**
     * Settings record buffer.
     */
    private static byte[] settingsRecord = null;
    /**
     * Whether vibration is enabled.
     */
    private static boolean vibrationOn;
    private static int animTimer = 0;
    /**
     * Key masks that must be pressed one per frame in this order; the matching progress counters
     * index into them and drop to 0 on any miss.
     */
    private static int[] firstSecretCode = {4, 256, 128, 256, 8, 8};
    private static int[] secondSecretCode = {64, 4, 16, 16, 4};
    private static int[] debugTileColors = {0, 0x33CC33, 0x330000, 0xFF0000, 0xFF9900, 0xFFFF00, 0x9900FF, 0xFF00CC, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x7F0000, 0x7F0000, 0x7F5000, 0x7F7F00, 0x50007F, 0x7F0060};
    /**
     * Phase of loading screen 2: 1, 2 and 3 each draw a different picture and move on once
     * frameTimer passes 4000. It is also the effect set SoundLoader.loadSounds reads from /2: 1
     * loads effects 9 to 15, 2 loads 16 to 22 and 3 loads 23 to 29.
     */
    static byte startupPhase = 1;
    /**
     * Loading progress on screen 2, stepping 1, 2, 3, 4 as each phase's resources are read, so a
     * phase's loading runs once even though its update runs every frame.
     */
    static byte startupLoadStep = 1;
    /**
     * Makes SoundLoader's loads run once per loading phase; cleared at each phase change.
     */
    private static boolean phaseSoundsLoaded;
    public static boolean levelEnded = true;
    /**
     * One of only three instance fields, with savedFontTopY and lastPaintTime; each GameCanvas
     * object keeps its own copy of these, while every static field is shared by all.
     *
     * Vertical offset of the scrolling text on screen 4, held between -250 and 10 while painting.
     */
    private int scrollTextY;
    private static int shakeAmount;
    private static int scrollMax = 1;
    /**
     * Moved by the scroll keys on screen 4 and held within plus or minus scrollMax << 1.
     */
    private static int scrollVelocity = 1;
    /**
     * TopY of the font in item (1, 9), saved on entering screen 4 with nextState 17 and put back
     * after each paint and on leaving, because the update sets that font's lineSpacing to 5.
     */
    private int savedFontTopY;
    private static boolean dirtyFlagA;
    /**
     * Index of the character currently highlighted by drawHighlightedText; shared by every text
     * that method draws.
     */
    private static int highlightIndex;
    /**
     * Number of calls left in which drawHighlightedText draws the text plain after finishing a
     * full pass.
     */
    private static int highlightPauseTicks;
    private static boolean saveExists;
    /**
     * Countdown in frameDelta units; several screens set it to 350 on message 4, and once it is
     * below 116 the update calls playSound(0, 0) until it reaches 0 or below.
     */
    private static int cooldown;
    private static int pendingWait;
    /**
     * Row boundary indices for the main menu; the up, down, left and right rules compare
     * selectedIndex against these values.
     */
    private static int gridTopRight = 1;
    private static int gridBottomLeft = 1 + 1;
    /**
     * Static initializers run in textual order, so this chain yields gridBottomLeft 2, gridBottomRight 3 and
     * gridCellCount 4; moving a declaration above the field it reads would change the result, since
     * a not yet initialized static reads as 0.
     */
    private static int gridBottomRight = gridBottomLeft + 1;
    private static int gridCellCount = gridBottomRight + 1;
    private static boolean dirtyFlagC;
    private static Image backgroundImage;
    /**
     * Page number 1 to 4 on screens 15 and 16, wrapping at both ends.
     */
    private static int pageNumber;
    /**
     * Amount subtracted from level each update on screen 18: 2 by default, up to 4 or down to -4
     * with the scroll keys.
     */
    private static int speedMod = 2;
    /**
     * Time stamp from System.currentTimeMillis taken when screen 4 starts play; screen 17 saves
     * progress once more than 1000 ms later, gated by saveGamePending.
     */
    private static long playStartTime;
    private static boolean saveGamePending;
    /**
     * Animation phase of the select screen, in the range 0 to 70. It rests at 35, rises toward 70
     * after a forward move (wheelTurningForward) and falls toward 0 after a backward move (wheelTurningBackward),
     * over offsetTimer's 400 units of frameDelta.
     */
    private static int wheelAngle;
    private static int offsetTimer;
    private static int baseX = -20;
    private static int baseY = 120;
    private static int wheelRadius = 110;
    private static boolean wheelTurningForward;
    private static boolean wheelTurningBackward;
    /**
     * Picks the strings 48 + chapter and 219 + chapter on screen 4; screen 19 raises it and sets it
     * back to 0 once it reaches unlockedChapters.
     */
    public static int chapter;
    /**
     * Stored as one byte at position 2 of the settings buffer.
     */
    public static int selectedDifficulty;
    private static boolean cleared;
    public static int tallyCount;
    public static int tallyTarget;
    public static int tallyBonus;
    /**
     * Stored at byte 3 of the settings buffer and read back by loadSettings.
     */
    private static boolean hardUnlocked;
    /**
     * Level geometry filled at phase 1 step 9: 0 and 1 are block counts, 2, 3, 5 and 6 are the
     * layer 0 pixel size, 4 is the block total, and 7 to 10 hold zero and the size minus 176 by
     * 220.
     */
    public static int[] levelGeometry;
    /**
     * One byte per grid cell in row-major order; the low seven bits are the type and bit 7 is the
     * flag.
     */
    private static byte[] tileGrid;
    private static byte[] tileTypes;
    private static byte[] tileFlags;
    /**
     * Entry data: repeated groups of an unsigned count byte followed by that many 16-bit values,
     * low byte first.
     */
    private static byte[] entityRecords;
    private static Animation[] tileSets;
    private static int[] chapterFlags = {1, 129, 153, 129, 161, 297, 130, 130};
    /**
     * Two archive paths for each value of chapter: index chapter*2 is opened at step 2 and chapter*2+1
     * at step 8.
     */
    private static String[] chapterArchives = {"/7", "/12", "/8", "/13", "/8", "/14", "/10", "/15", "/9", "/16", "/9", "/17", "/11", "/18",
            "/11", "/19"};
    /**
     * Slot 0 is the string id, 1 its length, 2 is reset to 0 and 4 set to 100 on each new message.
     */
    private static int[] dialogProgress;
    private static String dialogText = null;
    /**
     * Selects the camera sub-mode inside cameraMode 1: 0 snaps to the
     * default offset, 1 leads in the look direction, 2 drifts slowly to targetX/targetY, 3 returns
     * to the stored offset, 4 frames the midpoint with player.target, and 5 heads to
     * targetX/targetY at a distance-based speed.
     */
    public static int cameraSubMode;
    /**
     * Camera mode read by updateCamera(): 0 starts up, 1 follows the player, 7 pans to focusActor and
     * then restores previousMode, 8 pans horizontally to focusActor, 9 keeps a horizontal margin,
     * 10 sits above mapCursor, and 12 follows a ride. getMode returns it.
     */
    public static int cameraMode = 1;
    /**
     * Signs (-1, 0 or 1) of the look direction, set only through setDirection. Sub-mode 1 leads
     * the camera by 35 per unit of dirX and 46 per unit of dirY, and the easing step uses them to
     * avoid pulling the camera back.
     */
    private static int dirX;
    private static int dirY;
    /**
     * Goal written by setTargetFromDirection; used as the camera goal in sub-modes 2 and 5.
     */
    private static int targetX;
    private static int targetY;
    /**
     * Camera position minus player position, recomputed after every eased step. Sub-modes 1 and 3
     * reuse them, so an axis with no lead keeps its current framing instead of snapping back. Mode
     * 0 resets them to -88 and -110.
     */
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    /**
     * camera goal position
     */
    public static int cameraGoalX;
    public static int cameraGoalY;
    public static int savedX;
    public static int savedY;
    /**
     * current camera position
     */
    public static int camLeft;
    public static int camTop;
    /**
     * Maximum step per frame for the dominant axis, passed to clampStep; the other axis gets a
     * proportional share.
     */
    public static int speed;
    /**
     * While positive, the attack branch takes its direction from direction() instead of
     * climbExitDir. Once set it is reset to 10 and decremented to 9 on every frame that branch
     * runs, so it stays positive until the other branch sets it to 0.
     */
    private static int waitTimer;
    /**
     * Consecutive frames with no movement. A non-null player.target resets it, and more than 48
     * frames switches to sub-mode 2.
     */
    static int idleCount;
    /**
     * Current view as [left, top, right, bottom] shifted left by 8, rewritten at the end of each
     * update. createLabel and the collision checks read it.
     */
    public static int[] viewArea = new int[4];
    /**
     * The view rectangle grown by 123 on each horizontal side and 154 on each vertical side, in
     * the same shifted units.
     */
    private static int[] safeArea = new int[4];
    /**
     * Optional bound overrides read by updateBounds as left, top, right, bottom; a zero entry
     * means no override. Mode 0 passes it to clearRect.
     */
    public static int[] boundOverrides = new int[4];
    /**
     * Mode that mode 7 hands back to enterCameraMode once the pan arrives.
     */
    private static int previousMode = 13;
    public static Entity focusActor = null;
    /**
     * Per-frame step limit for modes 7 and 8; setFollowTarget sets it.
     */
    private static int scrollSpeed = 7;
    /**
     * Frames left for the moveDx and moveDy pair to keep flipping sign on screen 17.
     */
    private static int shakeTimer;
    /**
     * Offset added to the goal after it has been bounded, so a queued move can push the camera
     * past the bounds.
     */
    private static int moveDx;
    private static int moveDy;
    /**
     * Working bounds built by updateBounds from levelGeometry and boundOverrides.
     */
    private static int clipLeft;
    private static int clipTop;
    private static int clipRight;
    private static int clipBottom;
    static boolean drawEnabled = true;
    static boolean viewAnchorActive = false;
    static boolean updateEnabled = true;
    /**
     * Set by updateEntities to a listed kind-110 unit whose params[7] is 1; updateEntities never
     * clears viewAnchor or viewAnchorActive, so both persist across frames once set.
     */
    static Entity viewAnchor = null;
    static int stageIndex2 = 1;
    public static int activeShotCount = 0;
    /**
     * Both this array and sheetsNeeded hold 60 entries, fixed at allocation, so index 59 is the
     * last usable slot in each.
     *
     * Holds at most 60 kind-2 units, refilled from allEntities on every updateEntities call.
     */
    public static Entity[] activeShots = new Entity[60];
    /**
     * Sixty 0/1 flags filled by buildUnlockTable.
     */
    private static int[] sheetsNeeded = new int[60];
    /**
     * These tables map record fields to sheetsNeeded indices; negative entries mean no stage.
     */
    public static final int[] kindSheets = {40, 54, -1, -1, -1, 24, 17, 14, 40, 12, -1, 45, 45, -1, 18, 5, -1, -1, -1, -1, 0, -1, 33, -1,
            46, 12, 36, -1, -1, 11, 39, -1, 6, 6, 47, 47, -1, 0, 56};
    /**
     * Rows of {sprite index, chunk slot, chunk id}, read at phase 1 step 75.
     */
    private static int[][] layerSpec = {{40, 0, 1}, {18, 0, 2}, {18, 1, 6}, {49, 0, 3}, {55, 0, 4}, {55, 1, 5}, {55, 2, 7},
            {17, 0, 8}};
    public static final int[] kind3Sheets = {3};
    public static final int[] enemySheets = {9, 49, 55};
    public static final int[] blockSheets = {56, 9, 49, 55};
    public static final int[] subtypeSheets = {-1, -1, -1, 2, -1, -1, -1, 25, -1, -1, 43, 41, 26, -1, 20, 39, 42, 40, -1, 9, 24, 12, 33, 47,
            18, 7, 17, 44, 50, -1, 51, 45, 46, 52, 54, 58, 59, 3, 28, 31, 35, 49, 55, 21, 22};
    public static final int[] potionMap = {13, 18, -1, -1, -1, -1, 42};
    /**
     * allEntities, activeObjects and listedEntities have fixed capacities of 1500, 200 and 400;
     * entityTotal, activeCount and listedCount all start at 0, and writing at an index equal to an
     * array's length throws ArrayIndexOutOfBoundsException.
     */
    public static int entityTotal = 0;
    /**
     * Master list of at most 1500 units; findEntityByUid binary-searches it by team, so every
     * removal keeps the surviving units in their existing order.
     */
    public static Entity[] allEntities = new Entity[1500];
    /**
     * Only the first activeCount entries of activeObjects are painted, in array order, each frame.
     */
    public static int activeCount = 0;
    /**
     * Drawable units, at most 199, kept ordered by priority and then by getSortKey.
     */
    public static Entity[] activeObjects = new Entity[200];
    public static int listedCount = 0;
    /**
     * Listed units that are neither kind 2 nor kind 110, at most 399; findSpriteById searches only
     * these.
     */
    public static Entity[] listedEntities = new Entity[400];
    static boolean scriptInControl = false;
    /**
     * When set, the next updateEntities first drops and releases every unit flagged 32768.
     */
    public static boolean entitiesDirty = false;
    /**
     * Keys newly pressed this frame, set once per loop pass from the pressed bits minus any
     * released in the same interval.
     */
    static int newPressBits;
    /**
     * Each of these is an int bit set, so at most 32 distinct flags fit in one value.
     *
     * keyPressedBits and keysReleased only accumulate in the key callbacks; resetInput is what
     * clears them.
     */
    private static int keyPressedBits;
    private static int keyHeldBits;
    static int keyEventBits;
    /**
     * Frames the held key set has stayed unchanged; see the update in run() for its exact
     * counting.
     */
    static int holdTicks;
    private static int keysReleased;
    private static int lastPressedBits;
    private static int framesSinceLastPress;
    /**
     * Per-key-bit count of frames since that bit was last newly pressed; run() ages all 20 entries
     * once per pass.
     */
    private static int[] keyRepeat = new int[20];
    /**
     * Every entry has exactly one bit set (1 << 1, 1 << 3, 1 << 7, 1 << 9), so each can be tested
     * against a key bit set with a single mask; cheatCommandKeys uses 1 << 1 through 1 << 9 plus
     * 262144, which is 1 << 18.
     *
     * Key sequence that opens the cheat menu, matched one entry per new press while cheatOpening
     * is set.
     */
    private static int[] openCheatKeys = {2, 8, 128, 512};
    /**
     * Keys that pick a cheat command once the menu is open; the matching position is passed to
     * handleMenuCommand.
     */
    private static int[] cheatCommandKeys = {262144, 2, 4, 8, 16, 32, 64, 128, 256, 512};
    /**
     * Ten labels, the same count as the entries in cheatCommandKeys.
     */
    private static String[] cheatLabels = {"Fast Move", "Show Rect", "Show Phy", "Show Ways", "Golden", "Show Fps", "unLock weapon",
            "unlock level", "Level Complete", "Level Failed"};
    private static boolean cheatOpening;
    private static int cheatIndex;
    private static boolean cheatOpen;
    private static boolean fastMoveOn;
    public static boolean showRects;
    private static boolean showPhysics;
    private static boolean showFps;
    public static boolean showWays;
    public static boolean godMode;
    private static boolean showHeap = false;
    private static String cheatMessage = null;
    /**
     * Set to 30 by each menu command that reports a status in cheatMessage.
     */
    private static int messageTimer = 0;
    /**
     * Height of the black bars at the top and bottom during a transition; it is recomputed while
     * transitionMode is nonzero and also narrows the clip at the start of the next frame.
     */
    private static int transitionBand;
    /**
     * Stepped by transitionMode every play update: down to 0 in modes 1 and 3, up to transitionLimit in mode
     * 2.
     */
    private static int fadeAmount = 0;
    /**
     * Mode of the counter pair fadeAmount/transitionLimit: 0 stopped, 1 timer, 2 wait, 3 hold.
     */
    private static int transitionMode = 0;
    private static int transitionMinBand;
    private static int transitionLimit;
    /**
     * flashPhase falls by 10 each flashed frame and wraps to 60 on reaching zero; flashTimer
     * counts the frames the red border has left.
     */
    private static int flashPhase = 60;
    private static int flashTimer = 0;
    public static int screenShift = 0;
    public static int healthLimit = 100;
    /**
     * While set, clampStep divides its cap by slowFactor, and mode 9 divides its vertical drift
     * the same way.
     */
    public static boolean slowMotion = false;
    public static int slowFactor = 1;
    /**
     * Counted down each play update; resetCounters runs on every update in which it is 0 or
     * below.
     */
    private static int slowMotionTicks = 0;
    public static int scaledFrameDelta;
    public static byte[][][] scriptData;
    public static short[] scriptIds;
    public static Combatant activeScript;
    private static int[] scriptLengths = {6, 6, 9, 2, 4, 4, 4, 4, 4, 2, 4, 6, 4, 6, 2};
    private static int smearFrames;
    private static boolean smearActive = false;
    private static boolean viewEffectActive = false;
    private static int effectFrame = 0;
    public static int mask = 0;
    private static boolean loadedA = false;
    private static int lockedTileA = 0;
    private static int lockedTileB = 0;
    private static int slotMaxA = 15;
    private static int slotMaxB = 15;
    private static int[] rhythmPattern = {572662306, 1145324612, -2004318072, -1431655766, -572662307, -572662307, -2004318072,
            1145324612};
    private static int currentBlurRadius;
    private static int blurStep;
    private static boolean blurActive;
    private static boolean blurAtPeak;
    /**
     * Division lookup used by blurPass: entry i holds i / (2 * radius + 1), so a window sum maps
     * straight to an average.
     */
    private static byte[] blurDivisionTable = null;
    /**
     * Radius the lookup table was last built for; the table is rebuilt only when a different
     * radius is asked for.
     */
    private static int blurTableRadius;
    /**
     * Ten effect slots; a slot is drawn only while its effectVelocityX entry is nonzero, at effectX
     * and effectY converted with unfixX and unfixY.
     */
    private static SoundPlayer[] effectSprites = new SoundPlayer[10];
    private static int[] effectX = null;
    private static int[] effectY = null;
    private static int[] effectVelocityX = null;
    private static boolean weatherEnabled = true;
    public static boolean forceSnow;
    private static final int[] rainPhaseLengths = {480, 720, 960};
    private static boolean raining = true;
    /**
     * Reads rainPhaseLengths[0], giving 480, during class load; rainPhaseLengths must stay declared above
     * this line, because a forward reference by simple name does not compile and a qualified one
     * would still see null.
     */
    private static int rainPhaseLength = rainPhaseLengths[0];
    private static int weatherTick = 0;
    private static int particleCount = 0;
    /**
     * flakeX, flakeY, flakeLife and flakeAge all have 120 entries; flakeAge is a byte array, so
     * each age holds only -128 to 127 and an increment past 127 wraps to -128.
     *
     * Shared by snow (120 flakes) and rain (100 drops), so each array needs at least 120 entries;
     * for rain flakeLife holds a colour, for snow it holds a horizontal drift.
     */
    private static int[] flakeX = new int[120];
    private static int[] flakeY = new int[120];
    private static int[] flakeLife = new int[120];
    private static byte[] flakeAge = new byte[120];
    /**
     * windDir steps one unit toward zero every 3 frames, then holds at zero for windTimer frames
     * before a new random value is picked.
     */
    private static int windDir;
    private static int windTimer;
    private static boolean flakesReady = false;
    private static boolean dropsReady = false;
    private static final int[] rainColors = {-1027423550, -1229539658, -2021161081};
    static boolean bannerVisible;
    static int bannerTimer;
    static boolean mapOpen = false;
    /**
     * Entity that mode 10 frames.
     */
    static Entity mapCursor;
    private static SoundPlayer mapPanel;
    private static SoundPlayer secondMapPanel;
    private static int mapPanelWidth;
    private static int mapPanelHeight;
    /**
     * Units drawn by the map overlay, with no duplicates; mapUnitCount gives the filled prefix.
     */
    static Entity[] mapUnits = new Entity[30];
    static int mapUnitCount;
    /**
     * Selects the overlay update on screen 17: 1 grows boundsRect around viewArea, 2 calls
     * updateSimpleOverlay, anything else does nothing.
     */
    static int overlayMode;
    /**
     * Four ints grown in place on screen 17: entries 0 and 1 only ever shrink (min), entries 2 and
     * 3 only ever grow (max).
     */
    private static int[] boundsRect = new int[4];
    static boolean panelsVisible = false;
    private static boolean bonusModeOn = false;
    private static boolean bonusReady = false;
    private static int bonusLevel = 0;
    /**
     * blackoutOffset grows by blackoutStep each frame while it is nonnegative and is capped at
     * blackoutMax; barWidth shrinks by barStep each frame.
     */
    private static int blackoutMax = 15;
    private static int blackoutOffset = 0;
    private static int blackoutStep = 0;
    private static int barWidth = 0;
    private static int barStep = 0;
    static boolean blackoutActive = false;
    static boolean mapTutorialActive = false;
    static boolean ackReceived = true;
    static int mapTutorialWays = 0;
    /**
     * fadeMode 1 darkens the screen in steps of 51 up to solid black; mode 2 lightens it by 51 per
     * frame and clears itself at zero.
     */
    public static int fadeMode = 0;
    public static int fadeLevel = 0;
    public static String[] labels = null;
    private static short[] labelLayout;
    public static int difficulty;
    /**
     * Target for chapter on screen 19; it is raised to chapter + 1 when reached and never above 8.
     */
    private static int unlockedChapters = 0;
    /**
     * Six short slots, each limited to -32768 to 32767; a larger int stored with a cast keeps only
     * its low 16 bits.
     */
    public static short[] levelStats = new short[6];
    private static short[] grades = new short[4];
    private static short[][] gradeThresholds;
    private static short[] ratingThresholds;
    private static short[] gradeBonuses;
    private static int[] labelIds = {321, 322, 323, 324};
    private static boolean unlockNoticeShown = false;
    /**
     * Saved record read by startLevel: a header up to offset 51, then 16-byte unit records from
     * offset 52.
     */
    private static byte[] saveBuffer;
    /**
     * sightMask supplies the sight mask, whose bits 16 to 23 become each pixel's alpha;
     * sightPixels is a scratch buffer that is reused and only reallocated when it is too small.
     */
    private static int[] framePixels = null;
    /**
     * Raw ARGB pixels copied out of sprite 38's first part image; texturePixels stays unchanged when
     * that sprite is skipped.
     */
    static int[] texturePixels = null;
    static int textureWidth = 0;
    static int textureHeight = 0;
    /**
     * Row stepped back 3 per play update, jumping to textureHeight - 1 when it goes negative.
     */
    static int ringIndex = 0;
    /**
     * Row stepped back 2 per play update, with the same wrap to textureHeight - 1 as ringIndex.
     */
    private static int highlightRow = 0;
    /**
     * ARGB pixels of sprite 29's first image, loaded only when chapter is 7; the scaled sizes are
     * two thirds of the real ones.
     */
    private static int[] sightMask = null;
    /**
     * imgWidth by imgHeight is the size of the sight mask on screen; scaledWidth by scaledHeight
     * is the background region that gets stretched to fit it.
     */
    private static int imgWidth = 0;
    private static int imgHeight = 0;
    private static int[] sightPixels = null;
    private static int scaledWidth = 0;
    private static int scaledHeight = 0;
    private static int fadeStepA = 0;
    private static int fadeStepB = 0;
    private static int fadeStepC = 0;
    private static int[] lookupC = {-30, 0, 30};
    private static SoundPlayer keyPromptSprite;
    private static int keyPromptKey;
    private static int[] keyPromptAnimations = {0, 1, 2, 3, 4};
    private static int[] keyPromptStepTimes = {1000, 1000, 1000, 1000, 1500};
    private static int keyPromptStep;
    private static int keyPromptTimer;
    public static boolean keyPromptActive = false;
    /**
     * 16777215 equals 0xFFFFFF: all low 24 bits set and the high byte zero.
     *
     * colorValue gives the RGB of the full-screen tint and fadeAlpha is shifted into its top byte
     * as the alpha.
     */
    private static int colorValue = 16777215;
    public static int fadeAlpha = 0;
    /**
     * Written at byte 1 by save modes 0 and 1.
     */
    private static boolean soundEnabled = false;
    public static boolean musicEnabled = false;
    public static boolean soundEffectsEnabled = false;
    public static final int[] chapterMusic = {2, 3, 1, 4, 5, 1, 6, 6};
    /**
     * Format the effects are loaded in (SoundPlayer: 0 MIDI, 1 WAV).
     */
    static int soundFormat = 0;
    private static byte[] lazyFontIds = {2, 3, 4, 6, 7};
    private static byte[] lazyCharacterIds = new byte[0];
    private static byte[] lazySpriteIds = {0, 1, 2, 3, 5, 6, 7, 11, 12, 13, 14, 17, 18, 19, 20, 23, 25, 27, 29, 30, 32, 33, 38, 39, 40,
            42, 44, 45, 46, 48, 49, 50, 51, 47, 52, 53, 55, 35};
    /**
     * Graphics used by the drawing helpers.
     */
    public static Graphics screenGraphics = null;
    private static Graphics backGraphics = null;
    private static Graphics deviceGraphics = null;
    static boolean suspended;
    /**
     * init launches the loop only when this is negative; run() keeps looping while it is zero or
     * more, and destroy or any caught exception sets it to -1.
     */
    private static int runState;
    /**
     * Current game time.
     */
    private static long frameStart;
    private static boolean resumed;
    /**
     * Width and height start as the fixed numbers 176 and 220; nothing in these initializers reads
     * the Canvas's own size.
     *
     * Start width of the drawing bounds; most fills and clips in processState use the literal 176
     * × 220 instead.
     */
    private static int screenWidth = 176;
    private static int screenHeight = 220;
    /**
     * Target of the vibrate calls.
     */
    private static Display display;
    private static boolean paintLocked;
    private static MIDlet midlet;
    /**
     * Target frame period in milliseconds; run() sleeps whatever part of it the frame did not use.
     */
    private static int frameInterval = 62;
    private long lastPaintTime;
    private static int pendingKey = -1;
    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    private static boolean firstPaint = true;
    /**
     * Time step of the current update: subtracted from cooldown and multiplied into the effect
     * ramp and effectTime on screen 17.
     */
    static int frameDelta;
    private static long lastFrameTime;
    private static int totalFrameTime;
    /**
     * Drives the hint blink: the altered label shows for 5 frames out of every 10.
     */
    static int tickCount;
    /**
     * Static reference that can hold one GameCanvas and starts null.
     */
    static GameCanvas instance;
    /**
     * flagCounters holds per-slot counters aged by paint(); previousFlagCounters keeps each slot's value
     * from before the latest aging.
     */
    private static byte[] previousFlagCounters;
    private static byte[] flagCounters;
    /**
     * While positive, paint() clears every flag slot each frame; Integer.MAX_VALUE is never
     * counted down, so it holds the clearing until reset.
     */
    private static int flagClearTime;
    /**
     * java.util.Hashtable synchronizes each call, so a single get or put is atomic across threads,
     * but a get followed by a put is not one atomic step.
     *
     * Both tables map Integer key codes to Integer game keys.
     */
    private static Hashtable keyCodeMap;
    private static Hashtable navigationKeyMap;
    private static int flagSlotCount = 25;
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
     *
     * Fixed-point value of 1.0 for the time parameter of computeBezierPoint.
     */
    static final int FIXED_SCALE = 256;
    /**
     * Null until assigned, so a call through it before then throws NullPointerException.
     */
    private static Random random;
    /**
     * curvePointX and curvePointY are the output of computeBezierPoint, overwritten by every call.
     */
    static int curvePointX;
    static int curvePointY;
    private static int[] cosineTable;
    private static int[] arctanTable;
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
     *
     * Output of clipLineToRect as two [x, y] pairs; it must already be allocated as at least 2x2
     * before that method runs.
     */
    static int[][] clippedLine = new int[2][2];
    private static String resourceName;
    private static InputStream resourceStream;
    /**
     * Stream source: 1 opens a classpath resource, 3 reads from streamBuffer starting at
     * bufferPos.
     */
    private static int streamSource;
    private static byte[] streamBuffer;
    private static int bufferPos;
    /**
     * Number of bytes consumed from the current stream; seekChunk compares it with the absolute
     * chunk offsets to decide whether to skip forward or reopen.
     */
    private static int streamPosition;
    /**
     * Total chunk count across all blocks; it bounds the last block's range in readBlockOffsets.
     */
    private static short totalChunks;
    private static int[] chunkOffsets;
    private static short blockCount;
    private static short[] blockFirstChunks;
    private static int blockIndex;
    static int packCount;
    /**
     * Set by setLengthByte when the current chunk's leading byte marks it as LZMA-compressed.
     */
    private static boolean chunkCompressed;
    private static byte[] skipBuffer;
    private static byte[][] packEntries;
    /**
     * decoderInput through bitProbabilities hold the range decoder state shared by decodeBit,
     * decodeBitTree, decodeLength and decodeReverseBitTree during one decompressChunk call.
     */
    private static byte[] decoderInput;
    private static int decoderInputSize;
    private static long decoderRange;
    private static long decoderCode;
    private static byte[] decoderOutput;
    private static int decoderInputPos;
    private static short[] bitProbabilities;
    /**
     * Earliest game time at which vibrate may fire again.
     */
    private static long nextVibrateTime;
    /**
     * Byte count that readObject leaves behind; loadObject adds it to streamPosition for uncompressed
     * objects.
     */
    private static int objectBytesRead = 0;
    private static String encoding = "UTF-8";
    /**
     * Maps a load slot to the table number read from the stream, with -1 meaning an empty slot;
     * its 32 entries and the table arrays below are created on the first loadLocalizedStrings call.
     */
    private static int[] loadedTables;
    private static byte[][] stringData;
    private static int[] stringCounts;
    /**
     * For each table, count+1 start offsets into stringData, so entry k spans offsets[k] up to
     * offsets[k+1].
     */
    private static int[][] stringRanges;
    /**
     * Strings decoded once by compactTable; when a table has a row here, getTableString answers from
     * it and never touches the raw bytes.
     */
    private static String[][] stringTable;
    private static RecordStore recordStore;
    /**
     * Index into images of the tile that paintTiles draws.
     */
    private static int tileIndex;
    private static int[] tileColors;
    private static int[][] tilePixels;
    private static Image[] images;
    /**
     * When set, leaving the loading screen creates offscreenImage and offscreenGraphics, which
     * screen 17 draws into while effects are active.
     */
    private static boolean offscreenEnabled = true;
    static final boolean USE_CACHE = true;
    private static boolean imagesLoaded = false;
    /**
     * Bit set of flag ids handled by setFlag, clearFlag, isFlagSet, getFlagMask and clearFlags.
     */
    private static int effectFlags = 0;
    /**
     * Per-mode rows of ints, indexed [mode][slot]; setDefaults seeds some rows, and setDrawSetting
     * writes row 13.
     */
    private static int[][] effectParams = null;
    /**
     * Set to true by fillPixels whenever it is given a colour that is not fully opaque; nothing in
     * this class sets it back to false.
     */
    static boolean clipEnabled;
    static int transformedWidth;
    static int transformedHeight;
    static int outputWidth;
    static int outputHeight;
    private static Image offscreenImage = null;
    private static Graphics offscreenGraphics = null;
    private static Image scaledImage = null;
    /**
     * Repaint bits that shadow flag ids 0 to 4; together with repaintRequest, they decide what isDirty
     * returns.
     */
    private static int repaintBits = 0;
    private static int repaintRequest = 0;
    /**
     * drawWidth and drawHeight are used as the width and height of the smear area, not as edge
     * coordinates.
     */
    private static int drawX;
    private static int drawY;
    private static int drawWidth;
    private static int drawHeight;
    private static int effectTime;

    /**
     * Calls resetInput before storing the stage, so any change that call makes to pendingScreen is
     * overwritten by the assignment after it; the stage is stored without a range check and
     * screenChangePending is then raised, e.g. setStage(3) leaves pendingScreen 3 and screenChangePending true.
     */
    private static void setStage(int stage) {
        resetInput();
        pendingScreen = stage;
        screenChangePending = true;
    }

    /*
     * Runs the game's screens as a message-driven state machine: processState switches on
     * currentScreen and, for the message given, enters, updates, paints or leaves that screen.
     * Messages 4 and 5 are also handled by some screens, clearing or setting textReady or the
     * ScreenRenderer pause, resetting cooldown or selectedIndex. Every screen works on the static
     * fields below, so values left behind by one screen (nextState, loadPhase, chapter, cooldown,
     * textReady, lastScreen) decide what the next one does. Screens move on with setStage and
     * usually load a layer with loadLayer on entry and give it back with releaseLayer on leave. The
     * play screen 17 runs dialogs, object and camera updates, row counters, an effect ramp and
     * fades, then routes menu keys into overlays.
     */

    // Message 0 enters the current state, 1 updates it, 2 paints it and 3 leaves it.
    private void processState(int message) {
        // Any exception thrown by a handler or anything it calls is caught at the bottom, which
        // ends the current message without changing currentScreen, so the rest of that message's
        // steps are skipped.
        try {
            switch (currentScreen) {
                // Start-up screen: sizes the font and layer tables, clears every layer slot, reads
                // the two application properties and on its first update goes straight to the
                // loading screen.
                case 1: {
                    if (message == 0) {
                        encoding = "UTF-8";
                        fonts = new Animation[11];
                        layers = new short[33][][];
                        layerTemplates = new short[33][][];
                        layerAnimationStamps = new int[33];
                        for (int index = 0; index < 33; index++) {
                            layers[index] = null;
                            layerTemplates[index] = null;
                            layerAnimationStamps[index] = tickCount - 1;
                        }
                        soundEnabled = false;
                        vibrationOn = false;
                        textReady = false;
                        languageIndex = 10;
                        try {
                            // MIDlet.getAppProperty returns null for a missing property, so equals
                            // then throws and the catch picks the default: only an explicit "0"
                            // turns this off, and a missing HAS-CHEATS below leaves cheats off.
                            bloodShown = !midlet.getAppProperty("HAS-BLOOD").equals("0");
                        } catch (Exception e) {
                            bloodShown = true;
                        }
                        try {
                            cheatsOn = midlet.getAppProperty("HAS-CHEATS").equals("1");
                        } catch (Exception e) {
                            cheatsOn = false;
                        }
                    }
                    if (message == 1) {
                        setStage(2);
                    }
                    // Messages 4 and 5 clear and set textReady; the loading screen skips its whole
                    // update while textReady is set.
                    if (message == 4) {
                        textReady = false;
                    }
                    if (message == 5) {
                        textReady = true;
                    }
                    return;
                }
                case 2: {
                    if (message == 0) {
                        // /4 is opened only when slot 0 is empty and is left open, so the first
                        // phase can still read item 9 from it before closing it.
                        if (fonts[0] == null) {
                            openArchive("/4");
                            fonts[0] = createAnimation(0, 1, isNotInFontIds(0), isNotInFontIds(0));
                        }
                        phaseSoundsLoaded = false;
                    }
                    if (message == 1) {
                        if (textReady) {
                            return;
                        }
                        switch (startupPhase) {
                            case 1:
                                // Phase 1 loads the second picture, the language string table, the
                                // /FONT font with its metrics and layer 31, then marks startupLoadStep 2;
                                // the null check on slot 1 stops a second load if the screen is
                                // entered again.
                                if (startupLoadStep == 1) {
                                    if (fonts[1] == null) {
                                        fonts[1] = createAnimation(9, 1, isNotInFontIds(9), isNotInFontIds(9));
                                        // Item 9 is read before /4 is closed; items 2 and 4 below
                                        // come from /FONT, which is opened only after that.
                                        closeArchive();
                                        loadStrings(new StringBuffer().append("/").append(languageCode(languageIndex)).toString(), 0);
                                        openArchive("/FONT");
                                        fonts[3] = createAnimation(2, 7, false, false);
                                        // Entry 4 of /FONT is read as a short array and handed to
                                        // the same font as its metrics.
                                        short[] metrics = (short[]) loadObject(4);
                                        fonts[3].setCharMap(metrics);
                                        closeArchive();
                                        loadLayer(31, true, true);
                                    }
                                    // phaseSoundsLoaded is cleared each time startupPhase advances, so each of
                                    // the three phases loads its sounds exactly once.
                                    if (!phaseSoundsLoaded) {
                                        SoundLoader.loadFirstSound();
                                        SoundLoader.loadSounds();
                                        phaseSoundsLoaded = true;
                                    }
                                    startupLoadStep = 2;
                                }
                                // Resetting frameTimer with the phase change means each phase
                                // lasts until frameTimer passes 4000 again.
                                if (frameTimer > 4000) {
                                    startupPhase = 2;
                                    frameTimer = 0;
                                    phaseSoundsLoaded = false;
                                }
                                break;
                            case 2:
                                if (!phaseSoundsLoaded) {
                                    SoundLoader.loadFirstSound();
                                    SoundLoader.loadSounds();
                                    phaseSoundsLoaded = true;
                                }
                                if (startupLoadStep == 2) {
                                    loadLayer(5, true, true);
                                    startupLoadStep = 3;
                                }
                                if (frameTimer > 4000) {
                                    startupPhase = 3;
                                    frameTimer = 0;
                                    phaseSoundsLoaded = false;
                                }
                                break;
                            case 3:
                                if (!phaseSoundsLoaded) {
                                    SoundLoader.loadFirstSound();
                                    SoundLoader.loadSounds();
                                    phaseSoundsLoaded = true;
                                }
                                // Phase 3 reads entries 0 and 1 of /1, keeps entry 0 as cosineTable
                                // and frees slot 1, which phase 3's paint no longer draws, before
                                // building the menu data.
                                if (startupLoadStep == 3) {
                                    openArchive("/1");
                                    cosineTable = (int[]) loadObject(0);
                                    loadObject(1);
                                    closeArchive();
                                    startupLoadStep = 4;
                                    fonts[1].release();
                                    fonts[1] = null;
                                    loadFonts();
                                }
                                // Loading ends on screen 4 with loadPhase 0 (loadStepCount 15) and
                                // nextState 3, so screen 3 follows once loadingDone is set.
                                if (frameTimer > 4000) {
                                    nextState = 3;
                                    loadPhase = 0;
                                    setStage(4);
                                    phaseSoundsLoaded = false;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (message == 2) {
                        // Clears the full 176 × 220 screen to black before the phase picture,
                        // since each phase draws only part of it.
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 176, 220);
                        switch (startupPhase) {
                            case 1:
                                fonts[0].draw(screenGraphics, 0, 88, 110, 0);
                                fonts[0].draw(screenGraphics, 1, 88, 110, 0);
                                break;
                            case 2:
                                fonts[1].draw(screenGraphics, 0, 88, 73, 0);
                                drawMessage(31, 2, 0, 0);
                                break;
                            case 3:
                                drawMessage(31, 3, 0, 0);
                                break;
                            default:
                                break;
                        }
                    }
                    // Leaving loading frees slot 0, resets chapter and selectedDifficulty, sets the drawing
                    // bounds to the whole screen and allocates the effect slots used later by
                    // play.
                    if (message == 3) {
                        fonts[0].release();
                        fonts[0] = null;
                        chapter = 0;
                        selectedDifficulty = 1;
                        resetStats();
                        effectFlags = 0;
                        effectTime = 0;
                        drawX = 0;
                        drawY = 0;
                        drawWidth = screenWidth;
                        drawHeight = screenHeight;
                        // Only slots 0, 11, 13 and 14 get arrays, sized 5, 20, 5 and 1; each is
                        // reset through setDefaults right after it is made, and the other 13 stay
                        // null.
                        effectParams = new int[17][];
                        effectParams[0] = new int[5];
                        setDefaults(0);
                        effectParams[11] = new int[20];
                        setDefaults(11);
                        effectParams[13] = new int[5];
                        setDefaults(13);
                        effectParams[14] = new int[1];
                        setDefaults(14);
                        // The offscreen image has the size of the bounds just set, which here is
                        // the whole screen.
                        if (offscreenEnabled) {
                            offscreenImage = Image.createImage(drawWidth, drawHeight);
                            offscreenGraphics = offscreenImage.getGraphics();
                        }
                        repaintBits = 0;
                        imagesLoaded = true;
                    }
                    return;
                }
                case 3: {
                    if (message == 0) {
                        musicEnabled = true;
                        soundEffectsEnabled = true;
                        soundEnabled = musicEnabled || soundEffectsEnabled;
                        loadLayer(3, true, true);
                        cooldown = 0;
                        // Arriving with nextState 17 leaves current sounds running; any other
                        // nextState stops all sounds and calls playSound(0, 0).
                        if (nextState != 17) {
                            SoundLoader.stopAllChannels();
                            playSound(0, 0);
                        }
                    }
                    if (message == 3) {
                        releaseLayer(3, false);
                    }
                    if (message == 1) {
                        if (isKeyHeld(16416)) {
                            setStage(6);
                            playSoundOnce(36);
                        }
                        // With frameDelta 50 and cooldown 350 the value runs 300, 250, 200, 150,
                        // 100; playSound(0, 0) is then called at 100 and 50, and only when
                        // soundEnabled is set and channel 0 is not playing, after which the count
                        // reaches 0 and stops.
                        if (cooldown > 0) {
                            if (cooldown < 116 && soundEnabled && !SoundLoader.isChannelPlaying(0)) {
                                playSound(0, 0);
                            }
                            cooldown -= frameDelta;
                        }
                    }
                    if (message == 2) {
                        if (!bloodShown) {
                            drawCaption(3, 1, 0, 0);
                        } else {
                            drawCaption(3, 0, 0, 0);
                        }
                        if (hasSpecialFlag()) {
                            drawCellAnimated(3, 2, 0, 0);
                        }
                        drawTextAt(getLocalizedString(318), 3, 3, 0, 0);
                    }
                    if (message == 4 && !messageShown) {
                        cooldown = 350;
                    }
                    return;
                }
                case 4: {
                    if (message == 0) {
                        setTransition(-1, -1, false);
                        dirtyFlagA = false;
                        loadingDone = false;
                        firstEntry = true;
                        level = 0;
                        highlightIndex = 0;
                        highlightPauseTicks = 0;
                        // loadPhase 3, left by leaving this screen, matches no case, so
                        // loadStepCount keeps its previous value.
                        switch (loadPhase) {
                            case 0:
                                loadStepCount = 15;
                                break;
                            case 1:
                                loadStepCount = 81;
                                break;
                            case 2:
                                loadStepCount = 4;
                                break;
                            default:
                                break;
                        }
                        SoundLoader.stopChannel(0);
                        loadLayer(1, true, true);
                        // With nextState 17 the screen shows a scrolling text chosen by chapter
                        // (string 219 + chapter), wrapped to 120 pixels and starting at offset 10.
                        if (nextState == 17) {
                            shakeAmount = 0;
                            currentText = getLocalizedString(219 + chapter);
                            scrollTextY = 10;
                            scrollVelocity = scrollMax;
                            currentTextLayout = fonts[3].layoutText(currentText, 120, 0);
                        }
                        if (nextState == 17) {
                            // Saved so it can be put back later, because the update below sets
                            // this font's lineSpacing to 5 every frame.
                            savedFontTopY = fonts[getLayerValue(1, 9, 7)].getLineSpacing();
                        }
                    }
                    if (message == 3) {
                        fonts[getLayerValue(1, 9, 7)].setLineSpacing(savedFontTopY);
                        loadPhase = 3;
                        releaseLayer(1, false);
                    }
                    if (message == 1) {
                        updateLayerAnimations(1);
                        if (nextState == 17) {
                            // Only one branch acts per frame, in this order: the 32768 key enters
                            // play, the 16416 key sets shakeAmount once, then the two scroll keys.
                            if (loadingDone && isKeyHeld(32768)) {
                                playSoundOnce(36);
                                setStage(nextState);
                                nextState = -1;
                                musicOn = true;
                                // playStartTime and saveGamePending set here make screen 17 save progress
                                // once, on its first update more than a second later.
                                playStartTime = System.currentTimeMillis();
                                saveGamePending = true;
                                levelEnded = true;
                            } else if (loadingDone && !dirtyFlagA && isKeyHeld(16416)) {
                                playSoundOnce(36);
                                dirtyFlagA = true;
                                // shakeAmount becomes the first wrap entry minus 6, never below 0:
                                // 10 gives 4 and 4 gives 0; dirtyFlagA limits this to once per
                                // entry.
                                if ((shakeAmount = currentTextLayout[0] - 6) < 0) {
                                    shakeAmount = 0;
                                }
                            } else if (isKeyHeld(2304)) {
                                // Each frame held adds 1 to scrollVelocity up to scrollMax << 1
                                // (scrollMax 3 caps it at 6) and moves the text up 10 pixels.
                                if (++scrollVelocity > scrollMax << 1) {
                                    scrollVelocity = scrollMax << 1;
                                }
                                scrollTextY -= 10;
                            } else if (isKeyHeld(1028)) {
                                // While level is above 0 the velocity is held at 0; otherwise it
                                // drops by 1 down to -(scrollMax << 1), and -scrollMax << 1 gives
                                // the same value since shifting a negative int left doubles it.
                                if (level > 0) {
                                    scrollVelocity = 0;
                                } else if (--scrollVelocity < -(scrollMax << 1)) {
                                    scrollVelocity = -scrollMax << 1;
                                }
                                scrollTextY += 10;
                            }
                            loadStage();
                            fonts[getLayerValue(1, 9, 7)].setLineSpacing(5);
                        } else {
                            loadStage();
                        }
                        // For any nextState except 17 the first frame with loadingDone moves on; for
                        // 17 only the 32768 key in the update above leaves.
                        if (firstEntry && loadingDone) {
                            if (nextState != 17) {
                                setStage(nextState);
                                nextState = -1;
                            }
                            firstEntry = false;
                        }
                    }
                    if (message == 2) {
                        if (nextState == 17) {
                            // Until loadingDone is set the text stays at offset 10; after that
                            // scrollTextY is held between -250 and 10, so the scroll stops at both
                            // ends.
                            if (!loadingDone) {
                                scrollTextY = 10;
                            }
                            if (scrollTextY < -250) {
                                scrollTextY = -250;
                            }
                            if (scrollTextY > 10) {
                                scrollTextY = 10;
                            }
                        }
                        drawLayerShapes(1);
                        if (fonts[9] != null) {
                            drawBlinkFrame(1, 1, 2, 3);
                        }
                        int barHeight;
                        // Bar height is the item height scaled by level / loadStepCount and capped
                        // at full height; with item height 60, level 5 and loadStepCount 15 it is 60
                        // × 5 / 15 = 20, the multiply coming first so small levels still give
                        // non-zero heights.
                        if ((barHeight = getLayerSpriteHeight(1, 5) * level / loadStepCount) > getLayerSpriteHeight(1, 5)) {
                            barHeight = getLayerSpriteHeight(1, 5);
                        }
                        drawCaption(1, 6, 0, 0);
                        drawCaption(1, 4, 0, 0);
                        if (barHeight < getLayerSpriteHeight(1, 5)) {
                            // The clip reveals caption 5 from the item top plus half its height
                            // minus barHeight, for barHeight + 10 pixels, so the bar grows upward
                            // as level rises; top 100, height 60 and bar 20 give a clip at y 110,
                            // 30 pixels tall.
                            setClipRect(0, getLayerValue(1, 5, 3) + (getLayerSpriteHeight(1, 5) >> 1) - barHeight, 176, barHeight + 10);
                        }
                        drawCaption(1, 5, 0, 0);
                        setClipRect(0, 0, 176, 220);
                        if (fonts[4] != null) {
                            if (nextState == 17) {
                                drawTextBlock(getLocalizedString(48 + chapter), null, 1, 10, 0, 0, true);
                                drawCaption(1, 7, 0, 0);
                                // With flag 8 set or chapter at 7 the text is drawn once at offset 5
                                // without clipping; otherwise it is clipped to item (1, 9) and
                                // scrolled by scrollTextY.
                                if (!hasFlag(8) && chapter != 7) {
                                    setClipRect(getLayerValue(1, 9, 2), getLayerValue(1, 9, 3), getLayerValue(1, 9, 5), getLayerValue(1, 9, 6));
                                    drawFontText(currentText, 1, 9, 0, scrollTextY, 0, 999);
                                    // Puts back the saved lineSpacing right after drawing, undoing the 5
                                    // set in the update.
                                    fonts[getLayerValue(1, 9, 7)].setLineSpacing(savedFontTopY);
                                    setClipRect(0, 0, 176, 220);
                                } else {
                                    scrollTextY = 5;
                                    drawFontText(currentText, 1, 9, 0, scrollTextY, 0, 999);
                                }
                                // Once loadingDone is set, caption 13 shows while not at the top
                                // offset 10 and caption 14 while not at the bottom offset -250.
                                if (loadingDone) {
                                    setTransition(-1, 4, false);
                                    if (!hasFlag(8) && chapter != 7) {
                                        if (scrollTextY != 10) {
                                            drawCaption(1, 13, 0, 0);
                                        }
                                        if (scrollTextY != -250) {
                                            drawCaption(1, 14, 0, 0);
                                        }
                                    }
                                    // This break leaves the state switch, so the prompt below is
                                    // drawn only while loadingDone is false.
                                    break;
                                }
                                short textItem = getLayerValue(1, 8, 7);
                                fonts[textItem].measureText(getLocalizedString(38));
                                // Subtraction binds before the shift, so the x offset is (last
                                // text width - item width) >> 1: a text 80 wide in a 60-wide item
                                // gives 10.
                                drawCaption(1, 16, Animation.getTextWidth() - getLayerValue(1, 8, 5) >> 1, 0);
                                drawHeader(1, 8, 0, 0, true);
                            } else if (getLocalizedString(38) != null && !loadingDone) {
                                short textItem = getLayerValue(1, 8, 7);
                                fonts[textItem].measureText(getLocalizedString(38));
                                drawCaption(1, 16, Animation.getTextWidth() - getLayerValue(1, 8, 5) >> 1, 0);
                                drawHeader(1, 8, 0, 0, true);
                            }
                        }
                        if (nextState == -1) {
                            return;
                        }
                    }
                    return;
                }
                case 6:
                    runMainScreen(message);
                    return;
                case 7:
                    runSelectScreen(message);
                    return;
                case 8:
                    runListScreen(message);
                    return;
                case 10:
                    runToggleMenu(message);
                    return;
                case 11:
                    runMainMenu(message);
                    return;
                case 12:
                    runPauseMenu(message);
                    return;
                case 13:
                    runMenuScreen(message);
                    return;
                case 14:
                    runToggleScreen(message);
                    return;
                case 15: {
                    if (message == 0) {
                        setTransition(-7, -1, false);
                        currentText = getLocalizedString(256);
                        loadLayer(25, true, true);
                        pageNumber = 1;
                        animating = true;
                    }
                    if (message == 3) {
                        releaseLayer(25, false);
                    }
                    if (message == 1) {
                        updateLayerAnimations(25);
                        if (isKeyHeld(4112)) {
                            // Paging wraps both ways over pages 1 to 4 and shows string 256 + page
                            // - 1, so going back from page 1 lands on page 4 and string 259.
                            if (--pageNumber < 1) {
                                pageNumber = 4;
                            }
                            currentText = getLocalizedString(256 + (pageNumber - 1));
                            playSoundOnce(35);
                        }
                        if (isKeyHeld(8256)) {
                            if (++pageNumber > 4) {
                                pageNumber = 1;
                            }
                            currentText = getLocalizedString(256 + (pageNumber - 1));
                            playSoundOnce(35);
                        }
                        if (isKeyHeld(65536)) {
                            playSoundOnce(34);
                            setStage(6);
                        }
                        if (cooldown > 0) {
                            // Unlike screen 3, this repeats playSound(0, 0) on every update while
                            // cooldown is between 1 and 115, with no sound-channel check.
                            if (cooldown < 116) {
                                playSound(0, 0);
                            }
                            cooldown -= frameDelta;
                        }
                    }
                    if (message == 2) {
                        // Paints only while animating or resumed is set, leaving the last frame on
                        // screen otherwise.
                        if (!animating && !resumed) {
                            return;
                        }
                        drawLayerShapes(25);
                        drawText(getLocalizedString(82).toUpperCase(), 25, 5);
                        drawWrappedText(currentText, 25, 6, 0, 0);
                        // Builds the page counter as the page number, a slash and 4, such as
                        // "3/4".
                        drawText(new StringBuffer().append("").append(pageNumber).append("/").append(4).toString(), 25, 7);
                        drawCaption(25, 9, 0, 0);
                        drawCaption(25, 8, 0, 0);
                    }
                    if (message == 4) {
                        cooldown = 350;
                    }
                    return;
                }
                case 16: {
                    if (message == 0) {
                        setTransition(2, -1, false);
                        currentText = getLocalizedString(256);
                        loadLayer(27, true, true);
                        pageNumber = 1;
                        animating = true;
                    }
                    if (message == 3) {
                        releaseLayer(27, false);
                    }
                    if (message == 1) {
                        updateLayerAnimations(27);
                        if (isKeyHeld(4112)) {
                            if (--pageNumber < 1) {
                                pageNumber = 4;
                            }
                            currentText = getLocalizedString(256 + (pageNumber - 1));
                            playSoundOnce(35);
                        }
                        if (isKeyHeld(8256)) {
                            if (++pageNumber > 4) {
                                pageNumber = 1;
                            }
                            currentText = getLocalizedString(256 + (pageNumber - 1));
                            playSoundOnce(35);
                        }
                        if (isKeyHeld(65536)) {
                            playSoundOnce(34);
                            setStage(12);
                        }
                    }
                    if (message == 2 && (animating || resumed)) {
                        // Screen 16 lays offscreenImage and the cached tiles under its layer,
                        // where screen 15 draws its layer alone; it also returns to 12 instead of
                        // 6.
                        drawImageAt(screenGraphics, offscreenImage, 0, 0, 0);
                        cacheTile(Integer.MIN_VALUE);
                        paintTiles(screenGraphics, 0, 0, 176, 220);
                        drawLayerShapes(27);
                        drawText(getLocalizedString(82).toUpperCase(), 27, 1);
                        drawWrappedText(currentText, 27, 2, 0, 0);
                        drawText(new StringBuffer().append("").append(pageNumber).append("/").append(4).toString(), 27, 3);
                        drawCaption(27, 5, 0, 0);
                        drawCaption(27, 4, 0, 0);
                    }
                    return;
                }
                case 17: {
                    if (message == 0) {
                        startScreenSmear(0);
                        // Coming back from 12 while the player is in state 78 or 68, sealing, in
                        // the spirit world or in target mode, reuses the transition used when the
                        // menu opens; otherwise the one used when it closes.
                        if (lastScreen == 12 && (player.state == 78 || player.state == 68 || player.isSealing() || player.inSpiritWorld() || player.isTargetMode())) {
                            setTransition(-5, -2, false);
                        } else {
                            setTransition(-4, -2, false);
                        }
                        loadPhase = 3;
                        textReady = false;
                    }
                    if (message == 1) {
                        // Saves progress once, on the first update more than 1000 ms after
                        // playStartTime, only if screen 4 set saveGamePending.
                        if (System.currentTimeMillis() - playStartTime > 1000L && saveGamePending) {
                            saveGame();
                            saveGamePending = false;
                        }
                        // Breaking out of this labelled block skips the rest of the world update
                        // for the frame, but the key handling after it still runs.
                        update: {
                            if (activeDialog != null) {
                                activeDialog.advance();
                                // Skipping needs the 65536 key plus a visible, skippable camera
                                // target; the target is skipped and marked dismissed, and the
                                // dialog is closed and dropped.
                                if (isKeyHeld(65536) && activeScript != null && activeScript.inCutscene && activeScript.skippable) {
                                    closeDialog();
                                    playSoundOnce(34);
                                    activeScript.skip();
                                    activeScript.dismissed = true;
                                    activeDialog.reset();
                                    activeDialog = null;
                                    break update;
                                }
                                // Finished dialogs are dropped, so the key handling below sees no
                                // dialog.
                                if (!activeDialog.isStarted()) {
                                    activeDialog = null;
                                }
                            }
                            if (fastMoveOn) {
                                // Free camera: the player is dragged along and kept on screen.
                                if (isKeyDown(1028)) {
                                    // 3840 is 15 << 8, so the player moves by the same 15 pixels
                                    // as the camera in its << 8 position units.
                                    camTop -= 15;
                                    if (player != null) {
                                        player.y -= 3840;
                                    }
                                } else if (isKeyDown(2304)) {
                                    camTop += 15;
                                    if (player != null) {
                                        player.y += 3840;
                                    }
                                } else if (isKeyDown(4112)) {
                                    camLeft -= 15;
                                    if (player != null) {
                                        player.x -= 3840;
                                    }
                                } else if (isKeyDown(8256)) {
                                    camLeft += 15;
                                    if (player != null) {
                                        player.x += 3840;
                                    }
                                }
                                if (player != null) {
                                    // Keeps the player inside the 176 × 220 view in << 8 units:
                                    // with camLeft 100 the x range is 25600 to 70656; the addition
                                    // binds before the shift.
                                    player.x = clampValue(player.x, camLeft << 8, camLeft + 176 << 8);
                                    player.y = clampValue(player.y, camTop << 8, camTop + 220 << 8);
                                }
                                // cameraMode reads as 0 only for these two calls and is restored
                                // after, so the stored value survives the free camera.
                                int savedShift = cameraMode;
                                cameraMode = 0;
                                updateEntities();
                                updateGameFrame();
                                updateCamera();
                                cameraMode = savedShift;
                            } else {
                                // While shakeTimer is positive the offsets flip sign each update,
                                // with vibrate(200) if vibrationOn, and once it runs out they are
                                // zeroed: moveDx 3 with shakeTimer 2 gives -3, 3, then 0.
                                if (moveDx != 0 || moveDy != 0) {
                                    if (shakeTimer > 0) {
                                        moveDx = -moveDx;
                                        moveDy = -moveDy;
                                        if (vibrationOn) {
                                            vibrate(200);
                                        }
                                    } else {
                                        moveDx = 0;
                                        moveDy = 0;
                                    }
                                    shakeTimer--;
                                }
                                if (--slowMotionTicks <= 0) {
                                    resetCounters();
                                }
                                updateEntities();
                                updateGameFrame();
                                savedTarget = null;
                                // The player's boxes 1, 0 and 2 are taken again and its layers
                                // placed, only when refreshBounds is set.
                                if (player != null && player.refreshBounds) {
                                    player.computeBounds(1);
                                    player.computeBounds(0);
                                    player.computeBounds(2);
                                    player.updateAnim();
                                }
                                updateCamera();
                                updateLayerAnimations(14);
                                // Both rows step backward each update and jump to textureHeight - 1
                                // once negative: with textureHeight 100, ringIndex 1 becomes -2 and
                                // then 99.
                                ringIndex -= 3;
                                highlightRow -= 2;
                                if (ringIndex < 0) {
                                    ringIndex = textureHeight - 1;
                                }
                                if (highlightRow < 0) {
                                    highlightRow = textureHeight - 1;
                                }
                                switch (overlayMode) {
                                    case 1: {
                                        collectAmbientObjects();
                                        // boundsRect is widened to hold viewArea plus a margin
                                        // of 22528 across and 28160 down, which equal 88 << 8 and
                                        // 110 << 8, half of 176 and of 220 in the same << 8 units.
                                        int[] bounds = boundsRect;
                                        bounds[0] = Math.min(bounds[0], viewArea[0] - 22528);
                                        bounds[1] = Math.min(bounds[1], viewArea[1] - 28160);
                                        bounds[2] = Math.max(bounds[2], viewArea[2] + 22528);
                                        bounds[3] = Math.max(bounds[3], viewArea[3] + 28160);
                                        break;
                                    }
                                    case 2:
                                        collectAmbientObjects();
                                        break;
                                    default:
                                        break;
                                }
                                updateSlots();
                                // The slot 0 ramp runs only when smearActive or viewEffectActive
                                // is set: phase 0 rises by rate × frameDelta to the target and
                                // then enters phase 1, phase 2 falls to 0 and then enters phase 3
                                // and ends the effect; rate 2, frameDelta 50 and target 255 give
                                // 100, 200, then 255.
                                if (smearActive || viewEffectActive) {
                                    int delta = frameDelta;
                                    if (isFlagSet(0)) {
                                        int value = effectParams[0][2];
                                        if (effectParams[0][3] == 0) {
                                            if (value < effectParams[0][1]) {
                                                int next;
                                                if ((next = value + effectParams[0][4] * delta) >= effectParams[0][1]) {
                                                    next = effectParams[0][1];
                                                    effectParams[0][3] = 1;
                                                }
                                                effectParams[0][2] = next;
                                            }
                                        } else if (effectParams[0][3] == 2 && value > 0) {
                                            int next;
                                            if ((next = value - effectParams[0][4] * delta) <= 0) {
                                                next = 0;
                                                effectParams[0][3] = 3;
                                                clearFlag(0);
                                            }
                                            effectParams[0][2] = next;
                                        }
                                    }
                                    if (isDirty() && offscreenEnabled) {
                                        // While any effect is active and the offscreen image
                                        // exists, both screen and back-buffer graphics point at
                                        // offscreenGraphics, so painting goes into offscreenImage.
                                        screenGraphics = backGraphics = offscreenGraphics;
                                    }
                                    effectTime += delta;
                                }
                                // Mode 1 counts down and switches itself off at 0, mode 2 counts
                                // up and holds at transitionLimit, mode 3 counts down and holds at 0
                                // without leaving the mode; the menu keys below need mode 0, so
                                // modes 2 and 3 keep them ignored.
                                switch (transitionMode) {
                                    case 1:
                                        if (--fadeAmount <= 0) {
                                            fadeAmount = 0;
                                            transitionMode = 0;
                                        }
                                        break;
                                    case 2:
                                        if (++fadeAmount >= transitionLimit) {
                                            fadeAmount = transitionLimit;
                                        }
                                        break;
                                    case 3:
                                        if (--fadeAmount <= 0) {
                                            fadeAmount = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // && binds tighter than ||: the 32768 key, or resumed while textReady is
                        // clear, opens screen 12, and setting textReady stops the resumed path from
                        // firing again.
                        if (isKeyHeld(32768) || resumed && !textReady) {
                            playSoundOnce(36);
                            setTransition(-1, -1, true);
                            textReady = true;
                            setStage(12);
                            repaintRequest = 1;
                        }
                        // Menu keys act only with no dialog, no fade and either no camera target or
                        // mapTutorialActive; with mapTutorialActive but no ackReceived the whole update ends here.
                        if (isKeyHeld(65536) && activeDialog == null && transitionMode == 0 && (activeScript == null || mapTutorialActive)) {
                            if (mapTutorialActive && !ackReceived) {
                                return;
                            }
                            if (mapTutorialActive) {
                                clearKeys(2048);
                            }
                            // States 68, 69, 72 and 73, or a blocked menu, close the overlay;
                            // state 78 closes the menu; otherwise the menu opens through state 78
                            // if allowed and viewAnchorActive is clear. exitRequested is set after all
                            // of these, even when no branch acted.
                            if (player.state != 68 && player.state != 69 && player.state != 72 && player.state != 73 && !Player.isIdleInSpirit()) {
                                if (player.state == 78) {
                                    setTransition(-4, -2, false);
                                    Player.closeMenu();
                                    textReady = false;
                                    playSoundOnce(34);
                                } else if (Player.isIdle() && !viewAnchorActive) {
                                    setTransition(-5, -2, false);
                                    player.setState(78);
                                    textReady = true;
                                    playSoundOnce(36);
                                }
                            } else {
                                setTransition(-4, -2, false);
                                Player.endMenuChoice();
                                textReady = false;
                                playSoundOnce(34);
                            }
                            exitRequested = true;
                        } else if (isKeyHeld(16416) && activeDialog == null && transitionMode == 0) {
                            // State 72 closes with a transition only when nothing is held; state
                            // 74 always closes; both clear textReady.
                            if (player.state == 72) {
                                if (player.target == null) {
                                    setTransition(-4, -2, false);
                                }
                                textReady = false;
                            } else if (player.state == 74) {
                                setTransition(-4, -2, false);
                                textReady = false;
                            }
                        }
                    }
                    if (message == 2) {
                        renderFrame();
                    }
                    // Clearing textReady here lets the resumed check send the game back to screen
                    // 12 again.
                    if (message == 4) {
                        textReady = false;
                        repaintRequest = 1;
                    }
                    return;
                }
                case 18: {
                    if (message == 0) {
                        // Coming from 28 uses a different transition and calls playSound(0, 0).
                        if (lastScreen == 28) {
                            setTransition(-1, 4, false);
                            playSound(0, 0);
                        } else {
                            setTransition(-7, -1, false);
                        }
                        String template = getLocalizedString(153);
                        currentText = template;
                        // The MIDlet-Version property is inserted into string 153 through
                        // replaceArgs.
                        String version = midlet.getAppProperty("MIDlet-Version");
                        currentText = formatMessage(template, new String[]{version});
                        loadLayer(26, true, true);
                        // Wrapped to the width of item (26, 6); level starts at that item's height
                        // value.
                        currentTextLayout = fonts[getLayerValue(26, 6, 7)].layoutText(currentText, getLayerValue(26, 6, 5), 0);
                        level = getLayerValue(26, 6, 6);
                        speedMod = 2;
                    }
                    if (message == 1) {
                        if (textReady) {
                            return;
                        }
                        if (cooldown > 0) {
                            if (cooldown < 116) {
                                playSound(0, 0);
                            }
                            cooldown -= frameDelta;
                        }
                        // Scrolling backward is limited to 20 pixels past the start offset.
                        if (level > getLayerValue(26, 6, 6) + 20) {
                            level = getLayerValue(26, 6, 6);
                        }
                        animating = true;
                        updateLayerAnimations(26);
                        // From 28 the 32768 key goes to 25 when the ScreenRenderer is ready, else
                        // to 6; from any other screen the 65536 key returns to 8.
                        if (isKeyHeld(32768) && lastScreen == 28) {
                            playSoundOnce(36);
                            resetWeather();
                            if (ScreenRenderer.isReady()) {
                                setStage(25);
                            } else {
                                setStage(6);
                            }
                        }
                        if (isKeyHeld(65536) && lastScreen != 28) {
                            playSoundOnce(34);
                            resetWeather();
                            setStage(8);
                        } else if (isKeyDown(2304)) {
                            if (++speedMod > 4) {
                                speedMod = 4;
                            }
                        } else if (isKeyDown(1028)) {
                            if (level > 0) {
                                speedMod = 0;
                            } else if (--speedMod < -4) {
                                speedMod = -4;
                            }
                        } else {
                            speedMod = 2;
                        }
                        // Line height is text height plus lineSpacing; once level reaches -lineHeight ×
                        // first wrap entry the scroll restarts, so 12 × 30 restarts at -360.
                        int lineHeight = fonts[getLayerValue(26, 6, 7)].getLineHeight() + fonts[getLayerValue(26, 6, 7)].getLineSpacing();
                        if (level > -lineHeight * currentTextLayout[0]) {
                            level -= speedMod;
                        } else {
                            level = getLayerValue(26, 6, 6);
                        }
                    }
                    if (message == 2) {
                        drawLayerShapes(26);
                        drawText(getLocalizedString(84).toUpperCase(), 26, 5);
                        drawSnow(screenGraphics, -1431655766, speedMod);
                        setClipRect(getLayerValue(26, 6, 2), getLayerValue(26, 6, 3), getLayerValue(26, 6, 5), getLayerValue(26, 6, 6));
                        drawFontText(currentText, 26, 6, 0, level, 0, 999);
                        setClipRect(0, 0, 176, 220);
                    }
                    if (message == 3) {
                        resetWeather();
                        releaseLayer(26, false);
                    }
                    if (message == 4) {
                        cooldown = 350;
                    }
                    return;
                }
                case 19: {
                    if (message == 0) {
                        setTransition(-1, -1, false);
                        // Leaving play ends and unloads the level, updates records and then moves
                        // on to the next chapter.
                        clearGameData();
                        releaseStageLayers();
                        repaintBits = 0;
                        effectFlags = 0;
                        playSoundOnce(7);
                        computeScore();
                        // ++chapter always runs; reaching unlockedChapters raises it to chapter + 1,
                        // capped at 8. Chapter 3 and unlockedChapters 4 give chapter 4 and
                        // unlockedChapters 5, not cleared; chapter 7 and unlockedChapters 8 give
                        // chapter 8 and unlockedChapters 9 capped to 8, so cleared is set and
                        // chapter drops to 0.
                        if (++chapter >= unlockedChapters && (unlockedChapters = chapter + 1) > 8) {
                            unlockedChapters = 8;
                        }
                        if (chapter >= unlockedChapters) {
                            cleared = true;
                            chapter = 0;
                        } else {
                            cleared = false;
                        }
                        // saveSettings(2) runs after cleared and chapter are settled, so it sees the
                        // final values.
                        saveSettings(2);
                    }
                    // Moves on to 21 once screenFrameCount × 10 exceeds 255, that is from screenFrameCount 26
                    // onward.
                    if (message == 1 && screenFrameCount * 10 > 255) {
                        setStage(21);
                    }
                    if (message == 2) {
                        screenGraphics.drawImage(offscreenImage, 0, 0, 0);
                        int alpha;
                        // The same product, capped at 255, is shifted into the top byte and cached
                        // before the tiles are drawn over offscreenImage.
                        if ((alpha = screenFrameCount * 10) > 255) {
                            alpha = 255;
                        }
                        cacheTile(alpha << 24);
                        paintTiles(screenGraphics, 0, 0, 176, 220);
                    }
                    return;
                }
                case 20: {
                    if (message == 0) {
                        setTransition(-1, -1, false);
                        loadStepCount = 0;
                        level = randomRange(0, 20);
                        loadLayer(16, true, true);
                        playSoundOnce(8);
                    }
                    if (message == 3) {
                        releaseLayer(16, false);
                    }
                    if (message == 1) {
                        if (blurActive && !isDirty()) {
                            // With either Animation image missing the transition ends at once,
                            // skipping the blink.
                            if (Animation.pixels == null) {
                                clearBlurBuffers();
                            } else if (Animation.pixels2 == null) {
                                clearBlurBuffers();
                            } else {
                                // Steps 0 to 19: the offset rises as 1 + 29 × step / 10, peaks at
                                // 30 on step 10 where blurAtPeak is set, then falls as 1 + 29 ×
                                // (20 - step) / 10; step 5 gives 15, and the transition ends after
                                // step 19.
                                if (blurStep == 10) {
                                    blurAtPeak = true;
                                } else {
                                    blurAtPeak = false;
                                }
                                if (blurStep < 10) {
                                    currentBlurRadius = 1 + 29 * blurStep / 10;
                                } else {
                                    currentBlurRadius = 1 + 29 * (20 - blurStep) / 10;
                                }
                                if (++blurStep >= 20) {
                                    clearBlurBuffers();
                                }
                            }
                        }
                        // The 32768 key starts a level and enters play, saving progress if
                        // levelEnded is set; the 65536 key goes to screen 4 with loadPhase 2
                        // (loadStepCount 4) and then 6.
                        if (!blurActive) {
                            setTransition(7, 6, false);
                            if (isKeyHeld(32768)) {
                                SoundLoader.stopChannel(0);
                                playSoundOnce(36);
                                startLevel(false);
                                setStage(17);
                                if (levelEnded) {
                                    saveGame();
                                }
                            } else if (isKeyHeld(65536)) {
                                SoundLoader.stopChannel(0);
                                playSoundOnce(34);
                                loadPhase = 2;
                                nextState = 6;
                                setStage(4);
                            }
                        }
                    }
                    if (message == 2) {
                        drawBlurredScreen(screenGraphics);
                        if (!blurActive) {
                            drawImageAt(screenGraphics, offscreenImage, 0, 0, 0);
                            cacheTile(-1610612736);
                            drawLayerShapes(16);
                            drawWrappedText(getLocalizedString(319), 16, 1, 0, 0);
                        }
                    }
                    if (message == 4) {
                        // This break leaves the state switch, which ends the message just as
                        // return does.
                        if (messageShown) {
                            messageAnswer = 1;
                            break;
                        }
                        selectedIndex = 0;
                    }
                    return;
                }
                case 21:
                    runResultsScreen(message);
                    return;
                case 24: {
                    if (message == 0) {
                        setTransition(-1, -1, false);
                        SoundLoader.stopChannel(0);
                        // The toast shows unless dirtyFlagC is set; screen 25 clears that flag on
                        // entry, so arriving from 25 shows it.
                        if (!dirtyFlagC) {
                            ScreenRenderer.showToast(getLocalizedString(38), 0);
                        } else {
                            ScreenRenderer.hideToast();
                        }
                    }
                    if (message == 1) {
                        // The lowest held key bit is mapped to a ScreenRenderer command, with two
                        // or three masks sharing each command and no match giving 0; a true result
                        // from tryUseEffect returns to 6.
                        int key = findLowestKeyBit();
                        int command = 0;
                        switch (key) {
                            case 4:
                            case 1024:
                                command = 21;
                                break;
                            case 16:
                            case 4096:
                                command = 23;
                                break;
                            case 32:
                            case 16384:
                            case 32768:
                                command = 25;
                                break;
                            case 64:
                            case 8192:
                                command = 24;
                                break;
                            case 256:
                            case 2048:
                                command = 32;
                                break;
                            case 65536:
                                command = 26;
                                break;
                            default:
                                break;
                        }
                        if (ScreenRenderer.tryUseEffect(command)) {
                            playSoundOnce(34);
                            setStage(6);
                        }
                    }
                    if (message == 2) {
                        // Any Throwable from ScreenRenderer rendering is dropped so the rest of the
                        // frame still runs.
                        try {
                            ScreenRenderer.renderGame(screenGraphics);
                        } catch (Throwable e) {
                        }
                    }
                    // Message 4 resumes the ScreenRenderer and 5 pauses it.
                    if (message == 4) {
                        ScreenRenderer.setPaused(false);
                    }
                    if (message == 5) {
                        ScreenRenderer.setPaused(true);
                    }
                    return;
                }
                case 25: {
                    if (message == 0) {
                        setTransition(-1, 4, false);
                        loadLayer(19, true, true);
                        dirtyFlagC = false;
                    }
                    if (message == 1 && isKeyHeld(32768)) {
                        playSoundOnce(36);
                        setStage(24);
                    }
                    if (message == 2) {
                        drawLayerShapes(19);
                        drawMessage(19, 4, 0, 0);
                    }
                    if (message == 3) {
                        releaseLayer(19, false);
                    }
                    return;
                }
                case 26: {
                    if (message == 0) {
                        setTransition(2, 0, false);
                        loadLayer(17, true, false);
                        selectedIndex = 1;
                    }
                    if (message == 1) {
                        updateLayerAnimations(17);
                        // Key 3332 toggles between options 0 and 1, highlighting items 6 and 7 for
                        // 0 and items 8 and 9 for 1, the same items the paint draws.
                        if (isKeyHeld(3332)) {
                            selectedIndex = selectedIndex == 0 ? 1 : 0;
                            playSoundOnce(35);
                            if (selectedIndex == 0) {
                                restoreCell(17, 6);
                                restoreCell(17, 7);
                            } else {
                                restoreCell(17, 8);
                                restoreCell(17, 9);
                            }
                        }
                        // 65536 returns to 12; 49184 on option 0 starts a new level with
                        // startLevel(true), enters play and saves, while on option 1 it returns
                        // to 12. Entry and message 4 reset the choice to 1.
                        if (isKeyHeld(65536)) {
                            playSoundOnce(34);
                            setStage(12);
                        } else if (isKeyHeld(49184)) {
                            playSoundOnce(36);
                            if (selectedIndex == 0) {
                                startLevel(true);
                                setStage(17);
                                saveGame();
                            } else {
                                setStage(12);
                            }
                        }
                    }
                    if (message == 2) {
                        if (!animating && !resumed) {
                            return;
                        }
                        drawImage(offscreenImage, 0, 0, 0);
                        // The choice is drawn only once item 0 of layer 17 has finished animating.
                        if (!isLayerAnimating(17, 0)) {
                            drawCaption(17, 0, 0, 0);
                            drawMessage(17, 1, 0, 0);
                            if (selectedIndex == 0) {
                                drawCellAnimated(17, 3, 0, 0);
                                drawCellAnimated(17, 4, 0, 0);
                                drawCaption(17, 6, 0, 0);
                                drawCaption(17, 7, 0, 0);
                            } else {
                                drawCellAnimated(17, 2, 0, 0);
                                drawCellAnimated(17, 5, 0, 0);
                                drawCaption(17, 8, 0, 0);
                                drawCaption(17, 9, 0, 0);
                            }
                        }
                    }
                    if (message == 3) {
                        releaseLayer(17, false);
                    }
                    if (message == 4) {
                        selectedIndex = 1;
                    }
                    return;
                }
                case 27: {
                    if (message == 0) {
                        setTransition(2, 0, false);
                        selectedIndex = 1;
                        loadLayer(18, true, false);
                    }
                    if (message == 1) {
                        updateLayerAnimations(18);
                        if (isKeyHeld(3332)) {
                            selectedIndex = selectedIndex == 0 ? 1 : 0;
                            playSoundOnce(35);
                            if (selectedIndex == 0) {
                                restoreCell(18, 6);
                                restoreCell(18, 7);
                            } else {
                                restoreCell(18, 8);
                                restoreCell(18, 9);
                            }
                        }
                        if (isKeyHeld(65536)) {
                            playSoundOnce(34);
                            setStage(12);
                        } else if (isKeyHeld(49184)) {
                            playSoundOnce(36);
                            // Unlike screen 26, option 0 here calls startLevel(false) and does
                            // not save progress.
                            if (selectedIndex == 0) {
                                startLevel(false);
                                setStage(17);
                            } else {
                                setStage(12);
                            }
                        }
                    }
                    if (message == 2) {
                        if (!animating && !resumed) {
                            return;
                        }
                        drawImage(offscreenImage, 0, 0, 0);
                        if (!isLayerAnimating(18, 0)) {
                            drawCaption(18, 0, 0, 0);
                            drawMessage(18, 1, 0, 0);
                            if (selectedIndex == 0) {
                                drawCellAnimated(18, 3, 0, 0);
                                drawCellAnimated(18, 4, 0, 0);
                                drawCaption(18, 6, 0, 0);
                                drawCaption(18, 7, 0, 0);
                            } else {
                                drawCellAnimated(18, 2, 0, 0);
                                drawCellAnimated(18, 5, 0, 0);
                                drawCaption(18, 8, 0, 0);
                                drawCaption(18, 9, 0, 0);
                            }
                        }
                    }
                    if (message == 3) {
                        releaseLayer(18, false);
                    }
                    if (message == 4) {
                        selectedIndex = 1;
                    }
                    return;
                }
                case 28: {
                    if (message == 0) {
                        setTransition(-1, 4, false);
                        loadLayer(30, true, true);
                        unlockNoticeShown = false;
                        // The line at string 320 shows only on the first visit with selectedDifficulty 1;
                        // hardUnlocked is then stored through saveSettings(2).
                        if (selectedDifficulty == 1 && !hardUnlocked) {
                            hardUnlocked = true;
                            unlockNoticeShown = true;
                            saveSettings(2);
                        }
                    }
                    if (message == 3) {
                        releaseLayer(30, false);
                    }
                    // The 32768 key goes to 18, which then sees lastScreen 28 and changes how it
                    // can be left.
                    if (message == 1 && isKeyHeld(32768)) {
                        setStage(18);
                        playSoundOnce(36);
                    }
                    if (message == 2) {
                        drawImageAt(screenGraphics, offscreenImage, 0, 0, 0);
                        drawLayerShapes(30);
                        drawWrappedText(getLocalizedString(180).toUpperCase(), 30, 1, 0, 0);
                        if (unlockNoticeShown) {
                            drawWrappedText(getLocalizedString(320), 30, 2, 0, 0);
                            return;
                        }
                    }
                    return;
                }
                case 30:
                    runOptionsScreen(message);
                    return;
                default: {
                    new StringBuffer().append("State [").append(currentScreen).append("] is undefined. Message sent was: ")
                            .append(message);
                    break;
                }
            }
            return;
        } catch (Exception e) {
            new StringBuffer().append("Exception from StateMachine messageID[").append(message).append("] and stateID[")
                    .append(currentScreen).append("]");
            return;
        }
    }

    /**
     * Tells the dialog listener that the dialog box is shut, as Actor does when a box closes by
     * itself, so a script waiting on the box goes on.
     */
    private static void closeDialog() {
        if (dialogListener != null) {
            dialogListener.onClose();
        }
    }

    /**
     * True until the one-shot action of the item has reached its last frame, which
     * updateLayerAnimations marks by setting field 12.
     */
    private static boolean isLayerAnimating(int layer, int index) {
        return layers[layer][index][12] == 0;
    }

    /*
     * GameCanvas is the game's MIDP canvas, and it keeps nearly all run-time game state in static
     * fields that other classes read and write. The constructor builds two tables that turn device
     * key codes into game key numbers. loadStage loads resources one small step per call, in three
     * phases chosen by loadPhase: startup assets, the data for one level, and release of that
     * level. createAnimation builds each Animation from a chunk of the currently open archive and can
     * adjust its palette or parts. loadEntries turns packed records into Entity objects and stores
     * special ones in static fields.
     */

    /**
     * Both arguments arrive as Object and are cast here, so a caller that passes anything other
     * than a MIDlet and a Display fails with ClassCastException.
     */
    GameCanvas(Object midletObject, Object displayObject)
    {
        super();
        
        // Set before init() runs, so anything reached from init that reads instance already sees
        // this object.
        instance = this;
        runState = -1;
        paintLocked = true;
        midlet = (MIDlet)midletObject;
        display = (Display)displayObject;
        
        navigationKeyMap = new Hashtable();
        
        // device key codes mapped to game keys
        keyCodeMap = new Hashtable();
        // The keys 48 to 57 are the MIDP codes for the digit keys 0 to 9, 35 is the pound key and
        // 42 the star key; digits 2, 8, 4, 6 and 5 map to game keys 1 to 5.
        keyCodeMap.put(new Integer(48), new Integer(6));
        keyCodeMap.put(new Integer(49), new Integer(7));
        keyCodeMap.put(new Integer(50), new Integer(1));
        keyCodeMap.put(new Integer(51), new Integer(9));
        keyCodeMap.put(new Integer(52), new Integer(3));
        keyCodeMap.put(new Integer(53), new Integer(5));
        keyCodeMap.put(new Integer(54), new Integer(4));
        keyCodeMap.put(new Integer(55), new Integer(13));
        keyCodeMap.put(new Integer(56), new Integer(2));
        keyCodeMap.put(new Integer(57), new Integer(15));
        keyCodeMap.put(new Integer(35), new Integer(17));
        keyCodeMap.put(new Integer(42), new Integer(16));
        // Negative key codes are device specific under MIDP; these three go into the main table,
        // not the navigation table.
        keyCodeMap.put(new Integer(-6), new Integer(18));
        keyCodeMap.put(new Integer(-7), new Integer(19));
        keyCodeMap.put(new Integer(-8), new Integer(24));
        
        // These codes yield the same game keys 1 to 5 as the digits 2, 8, 4, 6 and 5 above, so
        // either set of keys gives the same result.
        navigationKeyMap.put(new Integer(-5), new Integer(5));
        navigationKeyMap.put(new Integer(-1), new Integer(1));
        navigationKeyMap.put(new Integer(-2), new Integer(2));
        navigationKeyMap.put(new Integer(-3), new Integer(3));
        navigationKeyMap.put(new Integer(-4), new Integer(4));
        
        // lastPaintTime starts equal to lastFrameTime, so the first measured interval counts from
        // construction.
        lastFrameTime = System.currentTimeMillis();
        lastPaintTime = lastFrameTime;
        scrollTextY = 0;
        savedFontTopY = 0;
        // Starts on screen 1 with no previous or pending screen, both marked by -1.
        currentScreen = 1;
        lastScreen = -1;
        pendingScreen = -1;
        screenChangePending = false;
        screenReady = true;
        screenFrameCount = 0;
        frameTimer = 0;
        textScrollTime = -2000;
        // The loop thread starts last, once screen 1 is set up to receive its enter message
        // before any update.
        init();
    }

    /**
     * MIDP calls this when the canvas leaves the display; audio is paused and message 5 sent
     * before the sound resources are closed and released. A call while the canvas is still shown
     * is no hide: MicroEmulator sends one after the showNotify in which resume made the canvas
     * current again, and pausing then would stop the game on the screen.
     */
    public final void hideNotify()
    {
        if (isShown()) {
            return;
        }
        pause();
        
        processState(5);
        
        SoundLoader.closeSound();
        SoundLoader.releaseSound(0);
        
        // Set last, so any loadStage call after this point is skipped until showNotify clears it.
        textReady = true;
    }
    
    /**
     * MIDP calls this when the canvas is shown again; the game resumes before textReady is cleared,
     * so loading picks up again only after resume returns.
     */
    public final void showNotify()
    {
        resume();
        
        textReady = false;
        
        processState(4);
    }
    
    /**
     * Passes mode 0 with value 0 and a false looping flag to the full overload.
     */
    private static Animation createAnimation(int id, int partMask, boolean addParts, boolean finish, boolean looping)
    {
        return createAnimation(id, partMask, 0, 0, addParts, finish, false);
    }
    
    /**
     * Same as the overload above without the looping argument.
     */
    private static Animation createAnimation(int id, int partMask, boolean addParts, boolean finish)
    {
        return createAnimation(id, partMask, 0, 0, addParts, finish, false);
    }
    
    /**
     * Loads chunk id of the open archive as a new Animation, then visits parts 0 upwards while
     * partMask still has a set bit at or above that part; mode selects one action for each
     * selected part: 1 sets a delay, 2 resets its frame, 3 sets an offset, 4 fills alpha.
     */
    private static Animation createAnimation(int id, int partMask, int mode, int modeValue, boolean addParts, boolean finish, boolean looping)
    {
        Animation anim = new Animation();
        
        // decompressChunk reads from whichever archive openArchive last opened, so callers must
        // open the right archive first.
        anim.load(decompressChunk(id), 0);
        
        if (looping) anim.setLooping(true);
        
        // Example: mask 7 visits parts 0, 1 and 2; mask 32 visits parts 0 to 5 but acts only on
        // part 5; mask 0 visits nothing.
        for (int part = 0; partMask >> part != 0; part++)
        {
            // clear the key colours from these sprites' palettes
            if (!bloodShown && loadPhase == 1 && (id == 49 || id == 9 || id == 40 || id == 18 || id == 49 || id == 56 || id == 55))
            {
                // The palette clearing runs for every visited part, even one whose mask bit is
                // clear, because it comes before the bit test.
                int[] palette = anim.getPalette(part);
                
                for (int p = 0; p < palette.length; p++)
                {
                    int rgb;
                    
                    // Only the low 24 bits are compared, so a listed colour is matched whatever
                    // its alpha.
                    if ((rgb = palette[p] & 16777215) == 11928107 || rgb == 15308034)
                    {
                        // The matching palette index is set to zero in every frame's palette, then
                        // in this part's own palette.
                        for (int frame = 0; frame < anim.paletteCount; frame++)
                        {
                            anim.getPalette(frame)[p] = 0;
                        }
                        
                        palette[p] = 0;
                    }
                }
                
                // The edited palette is written back into frame 0 at this part.
                anim.setPalette(0, part, palette);
            }
            
            // Only parts whose bit is set in partMask receive the mode action and, if addParts is
            // set, are added as parts.
            if ((partMask >> part & 1) != 0)
            {
                switch (mode)
                {
                case 1:
                    anim.setPaletteAlpha(part, modeValue);
                    break;
                case 2:
                    anim.resetPalette(part);
                    break;
                case 3:
                    anim.rotatePalette(part, modeValue);
                    break;
                case 4:
                    // Mode 4 works on the first frame's pixel array for this part and does nothing
                    // when pixels is null.
                    if (anim.imagePixels != null)
                    {
                        int[] pixels = anim.imagePixels[0][part];

                        for (int p = 0; p < pixels.length; p++)
                        {
                            // Every pixel whose RGB is zero gets modeValue as alpha; with 128, a
                            // pixel of 0x00000000 becomes 0x80000000, and other pixels keep their
                            // value.
                            if ((pixels[p] & 16777215) == 0) pixels[p] = modeValue << 24 | pixels[p] & 16777215;
                        }
                    }
                    break;
                default:
                    break;
                }
                
                // Each selected part is added with fixed arguments 0, -1, -1.
                if (addParts) anim.buildImages(part, 0, -1, -1);
            }
        }
        
        // finish runs only when parts were added and the caller asked for it.
        if (addParts && finish) anim.finish();
        
        return anim;
    }
    
    /**
     * Runs one step per call: the action for level within loadPhase, then level advances by
     * one. Steps with no case do nothing but still count, and any exception inside a step is
     * caught, so a failed step is passed over rather than repeated.
     */
    private static void loadStage()
    {
        // Returning here also skips the level increment, so the same step runs on the next call
        // after the canvas is shown.
        if (textReady) return;
        
        try
        {
            // Phase 0 loads language strings, the font archive, base animations, sounds and a
            // background image.
            if (loadPhase == 0)
            {
                switch (level)
                {
                case 0:
                    // The path is a slash followed by the directory for the current language.
                    loadLocalizedStrings(new StringBuffer().append("/").append(languageCode(languageIndex)).toString(), 0);
                    break;
                case 1:
                    openArchive("/FONT");
                    break;
                case 2:
                    // Both layers come from the "/FONT" archive opened at step 1, with parts 0 to
                    // 2 selected.
                    fonts[4] = createAnimation(1, 7, false, false);
                    fonts[5] = createAnimation(3, 7, false, false);
                    break;
                case 3:
                    // Objects 0 and 5 must be short arrays; a wrong type ends the step through the
                    // catch below.
                    short[] frames4 = (short[])loadObject(0);
                    short[] frames5 = (short[])loadObject(5);
                    fonts[4].setCharMap(frames4);
                    fonts[5].setCharMap(frames5);
                    break;
                case 4:
                    closeArchive();
                    break;
                case 5:
                    openArchive("/4");
                    break;
                case 7:
                    fonts[2] = createAnimation(3, 1, isNotInFontIds(3), isNotInFontIds(3));
                    break;
                case 10:
                    fonts[6] = createAnimation(7, 1, 2, -1, isNotInFontIds(7), isNotInFontIds(7), false);
                    break;
                case 11:
                    closeArchive();
                    break;
                case 12:
                    SoundLoader.loadFirstSound();
                    SoundLoader.loadSounds();
                    SoundLoader.loadAllSounds();
                    
                    closeArchive();
                    break;
                case 13:
                    loadSettings();
                    break;
                case 14:
                    openArchive("/22");
                    byte[] imageData = decompressChunk(0);
                    backgroundImage = Image.createImage(imageData, 0, imageData.length);
                    closeArchive();
                    
                    // The background screen is drawn once the image is built, at 176 by 220.
                    ScreenRenderer.drawScreen(GloftGRFS.instance, instance, 176, 220);
                    break;
                default:
                    break;
                }
            }
            else if (loadPhase == 1)
            {
                // Phase 1 loads one level, with chapter choosing its strings, archives and tables;
                // steps 12 to 75 fill the sprites and their extra chunks.
                switch (level)
                {
                case 0:
                    // Releases fonts[2] from phase 0 and asks for garbage collection
                    // before the level data comes in.
                    instance.setFullScreen();
                    
                    if (fonts != null && fonts[2] != null)
                    {
                        fonts[2].finish();
                        fonts[2] = null;
                    }
                    
                    System.gc();
                    break;
                case 1:
                    loadStrings(new StringBuffer().append("/").append(languageCode(languageIndex)).toString(), 1 + chapter);
                    break;
                case 2:
                    // Example: chapter 3 opens chapterArchives[6] here and chapterArchives[7] at step 8.
                    openArchive(chapterArchives[chapter << 1]);
                    break;
                case 3:
                    if (tileSets != null) tileSets = null;
                    
                    // Flag 1 builds tilesets 0 and 2 and stops; only when flag 1 is clear does
                    // flag 2 also load tileset 1 from the "/9" archive.
                    if (hasFlag(1))
                    {
                        tileSets = new Animation[5];
                        tileSets[0] = new Animation();
                        tileSets[2] = new Animation();
                        tileSets[0] = createAnimation(0, 1, isNotInCharacterIds(0), isNotInCharacterIds(0));
                        tileSets[2] = createAnimation(1, 1, isNotInCharacterIds(1), isNotInCharacterIds(1));
                        break;
                    }
                    
                    if (hasFlag(2))
                    {
                        tileSets = new Animation[5];
                        tileSets[0] = new Animation();
                        tileSets[2] = new Animation();
                        tileSets[0] = createAnimation(0, 1, isNotInCharacterIds(0), isNotInCharacterIds(0));
                        tileSets[2] = createAnimation(1, 1, isNotInCharacterIds(1), isNotInCharacterIds(1));
                        closeArchive();
                        openArchive("/9");
                        tileSets[1] = createAnimation(0, 1, isNotInCharacterIds(0), isNotInCharacterIds(0));
                    }
                    break;
                case 4:
                    closeArchive();
                    loadSprites();
                    
                    break;
                case 5:
                case 6:
                case 7:
                    break;
                case 8:
                	openArchive(chapterArchives[(chapter << 1) + 1]);
                	
                	if (levelGeometry != null) levelGeometry = null;
                	if (entityRecords != null) entityRecords = null;
                	
                	// When flag 3 is clear, levelGeometry and entityRecords stay null and step 9 does
                	// nothing.
                	if (hasFlag(3))
                	{
                		levelGeometry = new int[11];
                		
                		// entityRecords is read while the level archive is open, because step 77
                		// parses it after other archives have been opened.
                		SoundPlayer.setViewSize(176, 220, 15, 15);
                		                    		
                		enterCameraMode(0);
                		
                		entityRecords = decompressChunk(0);
                		
                		// Chunk 1 is passed to loadLevelData here; chunks 3 to 14 are read at step
                		// 9 from the same archive.
                		loadLevelData(decompressChunk(1));
                	}
                	break;
                case 9:
                    if (hasFlag(3))
                    {
                        // Each layer reads three chunks in a row: tile data, flags, then the map
                        // passed first to setupLayer.
                        byte[] tiles0 = decompressChunk(3);
                        byte[] flags0 = decompressChunk(4);
                    	SoundPlayer.setupLayer(0, decompressChunk(5), tiles0, flags0, tileSets[0], 0, 16, 0, 0);
                    	SoundPlayer.positionLayer(0, 0, 0);
                    	
                        byte[] tiles2 = decompressChunk(6);
                        byte[] flags2 = decompressChunk(7);
                    	SoundPlayer.setupLayer(2, decompressChunk(8), tiles2, flags2, tileSets[2], 0, 16, 0, 0);
                    	SoundPlayer.positionLayer(2, 0, 0);
                        
                        sendCommand(201, 50);
                        
                        byte[] tiles3 = decompressChunk(9);
                        byte[] flags3 = decompressChunk(10);
                        SoundPlayer.setupLayer(3, decompressChunk(11), tiles3, flags3, tileSets[3], 0, 16, 0, 0);
                        SoundPlayer.positionLayer(3, 0, 0);
                        
                        if (hasFlag(128))
                        {
                            byte[] tiles1 = decompressChunk(12);
                            byte[] flags1 = decompressChunk(13);
                            byte[] map1 = decompressChunk(14);
                            // Layer 1 exists only with flag 128 and uses tileset 1 when flag 2 is
                            // set, else tileset 0.
                            SoundPlayer.setupLayer(1, map1, tiles1, flags1, tileSets[hasFlag(2) ? 1 : 0], 0, 16, 0, 0);
                            SoundPlayer.positionLayer(1, 0, 0);
                            
                            sendCommand(200, -5);
                        }
                      
						levelGeometry[2] = SoundPlayer.widthOf(0);
						levelGeometry[3] = SoundPlayer.heightOf(0);
				    	
						levelGeometry[5] = SoundPlayer.widthOf(0);
						levelGeometry[6] = SoundPlayer.heightOf(0);
				    	
				    	// Example: a 480 by 330 layer 0 gives 32 by 22 blocks of 15, 704 blocks in
				    	// all, and 304 and 110 in indexes 8 and 10.
				    	levelGeometry[0] = levelGeometry[2] / 15;
						levelGeometry[1] = levelGeometry[3] / 15;
						    		
						levelGeometry[4] = levelGeometry[0] * levelGeometry[1];
						levelGeometry[7] = 0;
						levelGeometry[9] = 0;
						levelGeometry[8] = levelGeometry[2] - 176;
						levelGeometry[10] = levelGeometry[3] - 220;
						
						loadTileMap(false);
                    }
                    break;
                case 10:
                    closeArchive();
                    break;
                case 11:
                    buildUnlockTable();
                    break;
                case 12:
                    openArchive("/5");
                    // The array is created only once and kept, so sprites from an earlier level
                    // stay in place until phase 2 clears them.
                    if (sprites == null) sprites = new Animation[60];
                    break;
                case 73:
                    closeArchive();
                    break;
                case 74:
                	openArchive("/20");
                	break;
                case 75:
                    // Needs the "/20" archive opened at step 74 and skips rows whose sprite was
                    // not loaded in steps 13 to 72.
                    for (int i = 0; i < layerSpec.length; i++)
                    {
                        if (sprites[layerSpec[i][0]] != null)
                        {
                    	    sprites[layerSpec[i][0]].setTable(layerSpec[i][1], decompressChunk(layerSpec[i][2]));   
                        }
                    }
                    break;
                case 76:
                    closeArchive();
                    break;
                case 77:
                    // Parsing, then sorting by uid, must come before linkEntities, which runs even
                    // when no entity data was loaded.
                    if (entityRecords != null)
                    {
                    	loadEntries(entityRecords);
                        sortEntitiesByUid(0);
                    }
                    
                    linkEntities();
                    break;
                case 78:
                    loadLayer(13, true, true);
                	loadLayer(14, true, true);
                    loadLayer(15, true, true);
                    loadLayer(28, true, true);
                    loadLayer(29, true, true);
                    break;
                case 79:
                    SoundLoader.reloadCurrent();
                    break;
                case 80:
                    openArchive("/3");
                    // Objects 3 and 11 are offset by chapter, so each value of chapter has its own
                    // tables, while object 19 is shared.
                    gradeThresholds = (short[][])loadObject(3 + chapter);
                    ratingThresholds = (short[])loadObject(11 + chapter);
                    gradeBonuses = (short[])loadObject(19);
                    closeArchive();
                    break;
                default:
                    // Steps 13 to 72 each handle one sprite index from 0 to 59.
                    if (level >= 13 && level < 73)
                    {
                        int index = level - 13;
                        
                        // A sprite loads if its flag is 1, if its index is in the first list, or
                        // if it is in the second list with its condition true and its slot still
                        // empty; otherwise the break below leaves this step.
                        if (sheetsNeeded[index] != 1)
                        {
                            boolean alwaysLoad;
                            
                            switch (index)
                            {
                            case 0:
                            case 2:
                            case 5:
                            case 6:
                            case 7:
                            case 12:
                            case 14:
                            case 25:
                            case 34:
                            case 37:
                            case 38:
                            case 47:
                            case 48:
                                alwaysLoad = true;
                                break;
                            default:
                                alwaysLoad = false;
                                break;
                            }
                            
                            if (!alwaysLoad)
                            {
                                boolean loadIfMissing;
                                
                                switch (index)
                                {
                                case 1:
                                    loadIfMissing = true;
                                    break;
                                case 23:
                                    loadIfMissing = chapter == 0;
                                    break;
                                case 29:
                                    loadIfMissing = true;
                                    break;
                                case 53:
                                    loadIfMissing = hasFlag(32) || chapter == 6;
                                    break;
                                case 57:
                                    loadIfMissing = true;
                                    break;
                                default:
                                    loadIfMissing = false;
                                    break;
                                }
                                
                                // This break leaves the level switch, so no Animation is
                                // created for this index.
                                if (!loadIfMissing || sprites[index] != null) break;
                            }
                        }
                        
                        // The slot gets an empty Animation first; for indexes 29 and 38 it stays
                        // empty, since those cases only copy pixels out.
                        sprites[index] = new Animation();
                        
                        switch (index)
                        {
                        case 0:
                        case 3:
                        case 5:
                        case 17:
                        case 35:
                        case 41:
                        case 42:
                        case 43:
                        case 50:
                        case 51:
                        case 58:
                        case 59:
                            sprites[index] = createAnimation(index, 1, 0, 0, isNotInSpriteIds(index), isNotInSpriteIds(index), false);
                            break;
                        case 1:
                            sprites[index] = createAnimation(index, 1, isNotInSpriteIds(index), isNotInSpriteIds(index));
                            break;
                        case 6:
                        case 45:
                            sprites[index] = createAnimation(index, 0, false, false);
                            break;
                        case 9:
                        case 49:
                            sprites[index] = createAnimation(index, 7, isNotInSpriteIds(index), isNotInSpriteIds(index));
                            break;
                        case 12:
                        case 26:
                        case 48:
                            sprites[index] = createAnimation(index, 1, 0, 0, isNotInSpriteIds(index), isNotInSpriteIds(index), false);
                            break;
                        case 14:
                            sprites[index] = createAnimation(index, 0, false, false);
                            break;
                        case 23:
                            sprites[index] = createAnimation(index, 1, 0, 0, isNotInSpriteIds(index), isNotInSpriteIds(index), false);
                            break;
                        case 25:
                            sprites[index] = createAnimation(index, 1, 0, 0, isNotInSpriteIds(index), isNotInSpriteIds(index), false);
                            break;
                        case 29:
                            if (chapter == 7)
                            {
                                // The Animation is built, its pixels are copied out, and then it
                                // is released at once; only the pixel array and its sizes are
                                // kept.
                                Animation overlay = createAnimation(index, 1, true, false);
                                Image image = overlay.getImage(0);
                                int width = image.getWidth();
                                int height = image.getHeight();
                                imgWidth = width;
                                imgHeight = height;
                                // Integer division trims the scaled sizes: a width of 90 gives 60
                                // and a width of 100 gives 66.
                                scaledWidth = width * 100 / 150;
                                scaledHeight = height * 100 / 150;
                                sightMask = new int[width * height];
                                image.getRGB(sightMask, 0, width, 0, 0, width, height);
                                overlay.release();
                            }
                            break;
                        case 34:
                            sprites[index] = createAnimation(index, 1, 0, -1, isNotInSpriteIds(index), isNotInSpriteIds(index), false);
                            break;
                        case 37:
                            sprites[index] = createAnimation(index, 7, isNotInSpriteIds(index), isNotInSpriteIds(index), false);
                            break;
                        case 38:
                            // The texture is taken when chapter is neither 2 nor 5; otherwise
                            // texturePixels keeps whatever it held before.
                            if (chapter != 2 && chapter != 5)
                            {
                                Animation source = createAnimation(index, 1, true, false);
                                Image image = source.getPartImage(0, 0);
                                int width = image.getWidth();
                                int height = image.getHeight();
                                textureWidth = width;
                                textureHeight = height;
                                texturePixels = new int[width * height];
                                image.getRGB(texturePixels, 0, width, 0, 0, width, height);
                                source.release();
                            }
                            break;
                        case 39:
                            // Mode 4 with 128 gives every pixel of part 0 with zero RGB a half
                            // alpha.
                            sprites[index] = createAnimation(index, 1, 4, 128, isNotInSpriteIds(index), isNotInSpriteIds(index), false);
                            break;
                        case 40:
                            sprites[index] = createAnimation(index, 63, isNotInSpriteIds(index), isNotInSpriteIds(index));
                            break;
                        case 44:
                            sprites[index] = createAnimation(index, 1, isNotInSpriteIds(index), isNotInSpriteIds(index));
                            break;
                        case 46:
                            sprites[index] = createAnimation(index, 1, 0, -1, false, false, false);
                            sprites[index] = createAnimation(index, 1, isNotInSpriteIds(index), isNotInSpriteIds(index));
                            break;
                        case 47:
                            sprites[index] = createAnimation(index, 15, 2, -1, isNotInSpriteIds(index), isNotInSpriteIds(index), false);
                            break;
                        case 52:
                            sprites[index] = createAnimation(index, 1, 0, -1, isNotInSpriteIds(index), isNotInSpriteIds(index), false);
                            break;
                        case 53:
                            sprites[index] = createAnimation(index, 0, false, false);
                            break;
                        case 55:
                            sprites[index] = createAnimation(index, 32, isNotInSpriteIds(index), isNotInSpriteIds(index));
                            break;
                        case 57:
                            sprites[index] = createAnimation(index, 1, 0, 0, isNotInSpriteIds(index), isNotInSpriteIds(index), false);
                            break;
                        case 18:
                        default:
                            sprites[index] = createAnimation(index, 1, isNotInSpriteIds(index), isNotInSpriteIds(index));
                            break;
                        }
                    }
                    break;
                }
            }
            else if (loadPhase == 2)
            {
                // Phase 2 drops the level: tables, entities, the unit pool and sprites, then the
                // menu, and loads the first sound again.
                switch (level)
                {
                case 0:
                    gradeThresholds = null;
                    ratingThresholds = null;
                    gradeBonuses = null;
                    
                    instance.setFullScreen();
                    clearEntities();
                    // Clears all 1000 pool slots and leaves entryCount at zero.
                    for (int i = 0; i < 1000; i++)
                    {
                        Entity.pool[i] = null;
                        Entity.entryCount = 0;
                    }
                    
                    // fonts[1] is loaded from "/4" only if it is missing, so repeated
                    // teardowns reuse it.
                    resetGameState(true);
                    releaseStageLayers();
                    
                    if (fonts[1] == null)
                    {
                        openArchive("/4");
                        fonts[1] = createAnimation(1, 1, true, true);
                        closeArchive();
                    }
                    break;
                case 1:
                    if (sprites != null)
                    {
                        // Each sprite is reset before its slot is cleared, and then the whole
                        // array is dropped, so phase 1 step 12 builds a fresh one.
                        for (int i = 0; i < 60; i++)
                        {
                            if (sprites[i] != null)
                            {
                                sprites[i].release();
                                sprites[i] = null;
                            }
                        }
                    }
                    sprites = null;
                    break;
                case 2:
                    clearCaches();
                    System.gc();
                    break;
                case 3:
                    releaseMenu();
                    SoundLoader.loadFirstSound();
                    break;
                default:
                    break;
                }
            }
        }
        catch (Exception ex)
        {
        }
        
        // loadingDone is set on the call that brings level to loadStepCount; after that the
        // counter keeps rising on each call.
        if (!loadingDone && ++level >= loadStepCount) loadingDone = true;
    }
    
    /**
     * Reads records made of one count byte followed by that many little-endian 16-bit values,
     * whose first value is the type passed to Entity.create with the whole array.
     */
    private static void loadEntries(byte[] data)
    {
        startTimer(16);
        
        // Starts a transition at value 32 from step 0 before any unit is built.
        smearFrames = 32;
        smearActive = true;
        effectFrame = 0;
        
        int i = 0;
        
        try
        {
            int length = data.length;
            
            while (i < length)
            {
                // Example: bytes 02 05 00 10 01 give a count of 2 and the values 5 and 272, so the
                // unit type is 5.
                int count = data[i++] & 0xFF;
                
                short[] values = new short[count];
                
                for (int x = 0; x < count; x++)
                {
                    // The low byte comes first; the high byte is shifted left by 8.
                    values[x] = (short)((data[i] & 0xFF) | ((data[i + 1] & 0xFF) << 8));
                    i += 2;
                }

                short type = values[0];
                
                // The unit's kind decides below whether it also goes into player, a kind field, or
                // markers.
                Entity entity = Entity.create(type, values);
                
                if (entity.type == 0)
                {
                    player = (Player)entity;
                }
                if (entity.type == 22)
                {
                    primaryUnit = entity;
                }
                if (entity.type == 33)
                {
                    altEntry = entity;
                }
                if (entity.type == 37)
                {
                    sight = entity;
                }
                // Kind 8 units are stored in markers at markerCount.
                if (entity.type == 8)
                {
                    markers[markerCount] = (Marker)entity;
                    markerCount++;
                    // A combatant is built only when params[0] is non-zero and params[9] is not
                    // -1; params[9] is turned into an id by Combatant.fromId.
                    if (entity.attrs[0] != 0 && entity.attrs[9] != -1)
                    {
                        entity.script = null;
                        entity.script = new Combatant();
                        
                        int combatId = Combatant.findScript(entity.attrs[9]);
                        
                        entity.script.setScript(combatId);
                        entity.script.start();
                    }
                }    
            }
            
            // Runs once, after every record has become a unit; an exception while parsing skips it
            // and leaves the units made so far.
            Entity.startPaths();
        }
        catch (Exception ex)
        {
        }
    }
    
    /**
     * Readies a level whose units are built and sorted by uid, as startLevel does for a fresh
     * level: the player drops its transient state and the camera takes screen 0. A level without
     * a player is left as it is.
     */
    private static void linkEntities()
    {
        if (player != null)
        {
            Player.resetView();
            enterCameraMode(0);
        }
    }
    
    /**
     * Forgets the rows remembered by the menus of the level being left (slot 4 of the pause menu,
     * slot 2 of its options screen), so they open on their first row next time.
     */
    private static void releaseMenu()
    {
        savedSelections[2] = 0;
        savedSelections[4] = 0;
    }
    
    /**
     * Stores three values for later use: data in leftSoftKey, type in rightSoftKey, and the menu flag in
     * inMenu.
     */
    public static void setTransition(int type, int data, boolean menu)
    {
        leftSoftKey = data;
        rightSoftKey = type;
        inMenu = menu;
    }

    /*
     * Holds the game canvas's shared static state and draws its soft keys, a scrollable selection
     * list, message boxes and layered interface data. A layer is an array of short records: field 0
     * is the object type, fields 2 and 3 are x and y, field 4 is the payload length, and the
     * remaining fields depend on the type. loadLayer reads a layer from pack "/21" into a pristine
     * template copy and a live copy. resetLayer restores the live copy from the template,
     * updateLayerAnimations advances frames in the live copy, and drawLayerShapes renders it, so a
     * layer must be loaded before any get, set or draw call uses it. The list helpers share the
     * list fields, where the top bit of an entry marks it as disabled, and the message helpers wrap
     * their text with fonts[4].
     */

    /**
     * Negative key codes are special: -1 draws nothing, -2 draws icon element 4, -6, -7 and -8
     * draw icons with a pressed variant, and -4 and -5 draw contextual labels (text ids 325 and
     * 326). Any other value is a text id, drawn in upper case on element 2 (left) or 3 (right) of
     * layer 5.
     */
    private static void drawSoftKeys() {
        // Skips drawing while overlay substate 12 is up, and also when nothing is dirty or forced
        // and either no combatant is focused or the game is in state 12 to 14. States 20 and 17
        // always draw.
        if (screenChangePending && pendingScreen == 12
                || !animating && !resumed && (activeScript == null || currentScreen == 12 || currentScreen == 13 || currentScreen == 14) && currentScreen != 20 && currentScreen != 17) {
            return;
        }
        // softkey backgrounds from layer 5
        if (leftSoftKey != -1 && leftSoftKey != -2 && leftSoftKey != -6) {
            drawCellAnimated(5, 0, 0, 0);
        }
        if (rightSoftKey != -1 && rightSoftKey != -2 && rightSoftKey != -7 && rightSoftKey != -8 && rightSoftKey != -4 && rightSoftKey != -5) {
            drawCellAnimated(5, 1, 0, 0);
        }
        if (fonts != null && fonts[4] != null) {
            if (leftSoftKey != -1) {
                if (leftSoftKey == -2) {
                    // The -2 icon is drawn only once sprite slot 37 has been loaded.
                    if (sprites != null && sprites[37] != null) {
                        drawCellAnimated(5, 4, 0, 0);
                    }
                } else if (leftSoftKey == -6) {
                    // Element 9 is drawn while key mask 32768 is held or was just pressed, and
                    // element 8 otherwise, giving visual feedback when the key is pressed.
                    drawCellAnimated(5, !isKeyDown(32768) && !isKeyHeld(32768) ? 8 : 9, 0, 0);
                } else {
                    drawTextAt(getLocalizedString(leftSoftKey).toUpperCase(), 5, 2, 0, 0);
                }
            }
            if (rightSoftKey != -1) {
                // In state 17, while activeScript shows its skip label and its dialog box is open
                // (where the key skips it), the right key shows text 5 whatever rightSoftKey holds.
                if (activeScript != null && activeScript.skipLabelShown && activeDialog != null && currentScreen == 17) {
                    if (currentScreen == 17) {
                        drawText(getLocalizedString(5).toUpperCase(), 5, 3);
                        return;
                    }
                } else if (rightSoftKey == -4) {
                    // The -4 label appears only when state flag 8 is clear, input is unlocked, no
                    // actor or action is pending, and either no combatant is focused or a hint is
                    // shown.
                    if (!hasFlag(8) && !viewAnchorActive && activeDialog == null && keyPressedBits == 0 && (activeScript == null || bannerVisible)) {
                        // blink the label while a hint is shown
                        if (bannerVisible && tickCount % 10 >= 5) {
                            // Field 8 of object 3 is set to 3 only for this draw and then
                            // restored, so later draws of the right label are unaffected; the
                            // background element is also skipped during this half of the blink.
                            short savedValue = getLayerValue(5, 3, 8);
                            setLayerValue(5, 3, 8, 3);
                            drawTextAt(getLocalizedString(325).toUpperCase(), 5, 3, 0, 0);
                            setLayerValue(5, 3, 8, savedValue);
                            return;
                        }
                        drawCellAnimated(5, 1, 0, 0);
                        drawTextAt(getLocalizedString(325).toUpperCase(), 5, 3, 0, 0);
                        return;
                    }
                } else if (rightSoftKey == -5) {
                    // While a hint is shown, the -5 label is hidden unless mapOpen permits
                    // backing out.
                    if (bannerVisible && !mapOpen) {
                        return;
                    }
                    if (activeDialog == null && Player.isMenuState()) {
                        drawCellAnimated(5, 1, 0, 0);
                        drawTextAt(getLocalizedString(326).toUpperCase(), 5, 3, 0, 0);
                        return;
                    }
                } else {
                    if (rightSoftKey == -8) {
                        // Like the left icon, the right icons pick their pressed frame (11 or 13)
                        // from key mask 65536.
                        drawCellAnimated(5, !isKeyDown(65536) && !isKeyHeld(65536) ? 10 : 11, 0, 0);
                        return;
                    }
                    if (rightSoftKey == -7) {
                        drawCellAnimated(5, !isKeyDown(65536) && !isKeyHeld(65536) ? 12 : 13, 0, 0);
                        return;
                    }
                    drawTextAt(getLocalizedString(rightSoftKey).toUpperCase(), 5, 3, 0, 0);
                }
            }
        }
    }

    /**
     * Copying the raw items clears any disabled bits left from an earlier list; the visible window
     * is always 11 rows.
     */
    private static void initList(int slot, int[] items, int extra) {
        currentList = items;
        itemCount = items.length;
        for (int i = 0; i < itemCount; i++) {
            listEntries[i] = items[i];
        }
        setListSelection(slot, 11);
    }

    /**
     * Restores the saved selection and scrolls so that it sits on the last visible row. For
     * example, a selection of 14 with 11 visible rows gives firstVisibleItem 4, showing rows 4 to
     * 14.
     */
    private static void setListSelection(int slot, int visibleCount) {
        firstVisibleItem = 0;
        GameCanvas.visibleCount = visibleCount;
        if ((selectedIndex = slot < 0 ? 0 : savedSelections[slot]) >= itemCount) {
            selectedIndex = 0;
        }
        if (selectedIndex > GameCanvas.visibleCount - 1) {
            firstVisibleItem = selectedIndex - (GameCanvas.visibleCount - 1);
        }
    }

    // marks an entry as disabled (top bit) and optionally removes it from the list
    private static void disableListItem(int item, boolean remove) {
        int removing = 0;
        for (int i = 0; i < itemCount; i++) {
            if (listEntries[i] == item) {
                listEntries[i] |= 0x80000000;
                if (remove) {
                    removing = 1;
                }
            }
            if (removing != 0 && i + 1 < itemCount) {
                listEntries[i] = listEntries[i + 1];
            }
        }
        // After a removal, the selection is reset if it reaches the new count, and the window is
        // moved so the selection stays visible.
        if (removing != 0) {
            itemCount--;
            if (selectedIndex >= itemCount) {
                selectedIndex = 0;
            }
            if (selectedIndex > visibleCount - 1) {
                firstVisibleItem = selectedIndex - (visibleCount - 1);
            }
        }
    }

    // moves the selection up or down, skipping disabled entries
    private static void scrollList(boolean wrap) {
        if (isKeyHeld(1028)) {
            if (!wrap && selectedIndex == 0) {
                return;
            }
            playSoundOnce(35);
            do {
                if (--selectedIndex < firstVisibleItem) {
                    firstVisibleItem--;
                }
                if (selectedIndex < 0) {
                    // Wrapping back from row 0 jumps to the last entry and shows the final page;
                    // with 15 entries and 11 visible rows, firstVisibleItem becomes 4, or 0 when
                    // the list fits on one page.
                    selectedIndex = itemCount - 1;
                    firstVisibleItem = 0 > itemCount - visibleCount ? 0 : itemCount - visibleCount;
                }
            } while ((listEntries[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
            animating = true;
        }
        if (isKeyHeld(2304)) {
            if (!wrap && (selectedIndex == itemCount - 1 || (listEntries[selectedIndex + 1] & 0x80000000) == Integer.MIN_VALUE)) {
                return;
            }
            playSoundOnce(35);
            do {
                if (++selectedIndex > firstVisibleItem + visibleCount - 1) {
                    firstVisibleItem++;
                }
                // Wrapping forward past the end returns both the selection and the window to the
                // top.
                if (selectedIndex == itemCount) {
                    selectedIndex = 0;
                    firstVisibleItem = 0;
                }
            } while ((listEntries[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
            animating = true;
        }
    }

    /**
     * Plain message with mode 0 and no text id; the caller supplies the string. fonts[4] must
     * already be loaded for the wrap.
     */
    private static void showMessage(String text) {
        messageMode = 0;
        messageTextId = -1;
        messageText = text;
        currentText = fonts[4].wrapText(messageText, getScreenWidth() - 20);
        fonts[4].measureText(currentText);
        animating = true;
    }

    /**
     * Text-id message with mode 1; the scroll is reset so long text starts at its top.
     */
    private static void showTextMessage(int textId, int arg, boolean flag) {
        messageMode = 1;
        messageIsConfirmation = false;
        dirty2 = true;
        messageTextId = textId;
        messageText = getLocalizedString(textId);
        messageAnswer = 0;
        currentText = fonts[4].wrapText(messageText, getScreenWidth() - 20);
        fonts[4].measureText(currentText);
        animating = true;
    }

    /**
     * Same as showTextMessage, except that messageIsConfirmation is set so the box is treated as a
     * confirmation.
     */
    private static void showConfirmMessage(int textId, int arg, boolean flag, boolean flag2) {
        messageMode = 1;
        messageIsConfirmation = true;
        dirty2 = true;
        messageTextId = textId;
        messageText = getLocalizedString(textId);
        messageAnswer = 0;
        currentText = fonts[4].wrapText(messageText, getScreenWidth() - 20);
        fonts[4].measureText(currentText);
        animating = true;
    }

    /**
     * With keepCurrent true, only the templates are dropped, so the live records stay drawable but
     * resetLayer can no longer be used on that layer.
     */
    private static void releaseLayer(int layer, boolean keepCurrent) {
        if (layers == null && layerTemplates == null) {
            return;
        }
        if (!keepCurrent && layers[layer] != null) {
            for (int i = 0; i < layers[layer].length; i++) {
                layers[layer][i] = null;
            }
            layers[layer] = null;
        }
        if (layerTemplates[layer] != null) {
            for (int i = 0; i < layerTemplates[layer].length; i++) {
                layerTemplates[layer][i] = null;
            }
            layerTemplates[layer] = null;
        }
    }

    /**
     * A layer that is already loaded is not read again; it is only restored from its templates, if
     * they are still kept.
     */
    static void loadLayer(int layer, boolean flag, boolean releaseTemplate) {
        if (layers[layer] != null) {
            if (layerTemplates[layer] != null) {
                resetLayer(layer);
            }
            return;
        }
        openArchive("/21");
        byte[] data = getChunk(layer);
        // count the objects: each has an 8-byte header followed by its length
        int count = 0;
        // Each record is 4 header shorts, a length short L and then L payload shorts, so the step
        // is 8 + (L + 1) * 2 bytes. For example, L = 9 gives 28 bytes, which matches the 5 + 9
        // shorts read below.
        for (int offset = 0; offset < data.length; offset += 8, offset += readShort(data, offset) + 1 << 1) {
            count++;
        }
        int offset = 0;
        layers[layer] = new short[count][];
        layerTemplates[layer] = new short[count][];
        for (int i = 0; i < count; i++) {
            int length = 5 + readShort(data, offset + 8);
            layerTemplates[layer][i] = new short[length];
            layers[layer][i] = new short[length];
            short[] object = layerTemplates[layer][i];
            for (int k = 0; k < length; k++) {
                object[k] = readShort(data, offset);
                offset += 2;
            }
            int action;
            // For type 1 objects with an action, a field 6 value of -3 or -2 is turned into the
            // one-shot bit 0x400 or 0x200 on the action, and field 6 then becomes the starting
            // frame 0. Later readers strip these bits with ~0x600 to get the base action.
            if (object[0] == 1 && (action = object[7]) >= 0) {
                switch (object[6]) {
                    case -3:
                        action |= 0x400;
                        break;
                    case -2:
                        action |= 0x200;
                        break;
                    default:
                        break;
                }
                object[6] = 0;
                object[7] = (short) action;
            }
        }
        resetLayer(layer);
        // Releasing only the templates after the copy saves memory but means later loads of this
        // layer cannot reset it.
        if (releaseTemplate) {
            releaseLayer(layer, true);
        }
        closeArchive();
    }

    // copies the loaded template values back into the live layer data
    private static void resetLayer(int layer) {
        // Copies 5 + field 4 shorts per object, which is the full record length set up by
        // loadLayer.
        for (int i = layerTemplates[layer].length - 1; i >= 0; i--) {
            int length;
            for (int k = (length = 5 + layerTemplates[layer][i][4]) - 1; k >= 0; k--) {
                layers[layer][i][k] = layerTemplates[layer][i][k];
            }
        }
    }

    static short getLayerValue(int layer, int index, int field) {
        return layers[layer][index][field];
    }

    private static void setLayerValue(int layer, int index, int field, int value) {
        layers[layer][index][field] = (short) value;
    }

    /**
     * Always measures object 5 of layer 1: field 5 chooses the animation, field 6 is the current
     * frame, and field 7 is the action with its one-shot bits removed. An animation with an action
     * uses the action's first frame and one without uses the current frame.
     */
    private static int getLayerSpriteHeight(int layer, int index) {
        short frame = getLayerValue(1, 5, 6);
        short animationId = getLayerValue(1, 5, 5);
        short actionValue;
        int action = (actionValue = getLayerValue(1, 5, 7)) & ~0x600;
        int height;
        if (animationId > 9) {
            if (action <= 0) {
                height = sprites[animIndices[animationId]].getFrameHeight(frame);
            } else {
                height = sprites[animIndices[animationId]].getFrameHeight(sprites[animIndices[animationId]].getFrameId(action, 0));
            }
        } else if (action > 0) {
            height = fonts[animationId].getFrameHeight(fonts[animationId].getFrameId(action, 0));
        } else {
            height = fonts[animationId].getFrameHeight(frame);
        }
        return height;
    }

    // advances the animation frames of a layer once per frame stamp
    static void updateLayerAnimations(int layer) {
        if (layerAnimationStamps[layer] == screenFrameCount) {
            return;
        }
        layerAnimationStamps[layer] = screenFrameCount;
        for (int i = 0; i < layers[layer].length; i++) {
            short[] object;
            if ((object = layers[layer][i])[0] == 1) {
                short animationId;
                Animation animation;
                if ((animationId = object[5]) > 9) {
                    animation = sprites[animIndices[animationId]];
                } else {
                    animation = fonts[animationId];
                }
                short frame = object[6];
                short action;
                // Objects with no action (-1) or an animation that is not loaded stay frozen.
                if ((action = object[7]) >= 0 && animation != null) {
                    short elapsed;
                    int time = (elapsed = object[13]) + frameDelta;
                    // A one-shot action advances until the last frame and then sets field 12 to 1
                    // as its finished flag; it never wraps.
                    if ((action & 0x600) != 0) {
                        // one-shot action: stop on the last frame
                        int baseAction = action & ~0x600;
                        int frameCount = animation.getFrameCount(baseAction);
                        if (frame < frameCount - 1) {
                            if (time >= animation.getFrameDuration(baseAction, frame) * animationSpeed) {
                                time = 0;
                                object[6] = (short) ((frame + 1) % frameCount);
                            }
                        } else {
                            object[12] = 1;
                        }
                    } else {
                        int frameCount = animation.getFrameCount(action);
                        // A looping action moves to the next frame once the elapsed time reaches
                        // duration times animationSpeed. For example, with a duration of 3, a speed
                        // of 2 and frameDelta 1, it advances every 6 updates, and frame 3 of 4
                        // wraps to 0.
                        if (time >= animation.getFrameDuration(action, frame) * animationSpeed) {
                            time = 0;
                            object[6] = (short) ((frame + 1) % frameCount);
                        }
                    }
                    object[13] = (short) time;
                }
            }
        }
    }

    static void drawLayerShapes(int layer) {
        int dx = 0;
        int dy = 0;
        int flags = 0;
        int layerIndex = layer;
        for (int i = 0; i < layers[layerIndex].length; i++) {
            short[] object;
            short type;
            // Each type has its own visibility field: field 10 for elements (type 1), 11 for text
            // (type 4), 7 for gradients (type 5) and 13 for triangles (type 7); other types are
            // skipped.
            switch (type = (object = layers[layerIndex][i])[0]) {
                case 1:
                    if (object[10] != 0) {
                        drawCellAnimated(layerIndex, i, 0, 0);
                    }
                    break;
                case 4:
                    if (object[11] != 0) {
                        drawMessage(layerIndex, i, 0, 0);
                    }
                    break;
                case 5:
                    // gradient rectangle
                    if (object[7] != 0) {
                        short[] shape;
                        int x = (shape = layers[layerIndex][i])[2];
                        int y = shape[3];
                        short width = shape[5];
                        short height = shape[6];
                        int alphaStart = shape[9] & 0xff;
                        // Start and end colours are packed as ARGB from the bytes in fields 9 to
                        // 12 and 13 to 16.
                        int colorStart = alphaStart << 24 | (shape[10] & 0xff) << 16 | (shape[11] & 0xff) << 8 | shape[12] & 0xff;
                        int startAlpha = alphaStart;
                        int alphaEnd = shape[13] & 0xff;
                        int colorEnd = alphaEnd << 24 | (shape[14] & 0xff) << 16 | (shape[15] & 0xff) << 8 | shape[16] & 0xff;
                        int direction = 16;
                        // Field 8 selects the direction 0 to 3; when both ends are fully opaque,
                        // the gradient is filled directly without the pixel buffer.
                        switch (shape[8]) {
                            case 0:
                                direction = 16;
                                break;
                            case 1:
                                direction = 32;
                                break;
                            case 2:
                                direction = 4;
                                break;
                            case 3:
                                direction = 8;
                                break;
                            default:
                                break;
                        }
                        if (startAlpha == 255 && alphaEnd == 255) {
                            fillGradient(screenGraphics, x, y, width, height, colorStart, colorEnd, direction);
                            break;
                        }
                        int dir = direction;
                        int endColor = colorEnd;
                        int color = colorStart;
                        short rectHeight = height;
                        short rectWidth = width;
                        int drawY = y;
                        int drawX = x;
                        int steps = rectWidth;
                        int span = rectHeight;
                        // steps is the number of colour bands and span is the length of each band:
                        // directions 16 and 32 use one band per row across the width, and
                        // directions 4 and 8 use one band per column down the height.
                        if (dir == 16 || dir == 32) {
                            steps = rectHeight;
                            span = rectWidth;
                        }
                        // Directions 4 and 16 swap the two colours so that their gradient runs the
                        // opposite way.
                        if (dir == 4 || dir == 16) {
                            int swap = color;
                            color = endColor;
                            endColor = swap;
                        }
                        int[] buffer = Animation.getPixelBuffer((int[]) null);
                        // Each band gets as many pixels as the shared buffer holds divided by the
                        // band count, capped at the span. For example, a 4096-pixel buffer with 64
                        // bands gives 64, which a 40-wide span caps to 40; the shape is then drawn
                        // in chunks of that size.
                        int stripe = span < buffer.length / steps ? span : buffer.length / steps;
                        int startA = color >>> 24;
                        int startR = color >> 16 & 0xff;
                        int startG = color >> 8 & 0xff;
                        int startB = color & 0xff;
                        int endA = endColor >>> 24;
                        int endR = endColor >> 16 & 0xff;
                        int endG = endColor >> 8 & 0xff;
                        int endB = endColor & 0xff;
                        // The 16.16 fixed-point deltas divide by steps - 1, so the last band
                        // reaches the end colour. For example, red going from 0 to 255 over 6
                        // bands adds (255 << 16) / 5 per band.
                        steps--;
                        int deltaA = (endA - startA << 16) / steps;
                        int deltaR = (endR - startR << 16) / steps;
                        int deltaG = (endG - startG << 16) / steps;
                        int deltaB = (endB - startB << 16) / steps;
                        steps++;
                        int accA = startA << 16;
                        int accR = startR << 16;
                        int accG = startG << 16;
                        int accB = startB << 16;
                        short step;
                        int rowSkip;
                        // For row bands, each band is stripe consecutive pixels. For column bands,
                        // the write moves down by rectWidth, and rowSkip returns to the top of the
                        // next column, filling a buffer of stripe rows, each rectWidth wide.
                        if (dir != 4 && dir != 8) {
                            step = 1;
                            rowSkip = 0;
                        } else {
                            step = rectWidth;
                            rowSkip = -(rectWidth * stripe) + 1;
                        }
                        int pos = 0;
                        for (int s = 0; s < steps; s++) {
                            int remaining = stripe;
                            while (--remaining >= 0) {
                                buffer[pos] = color;
                                pos += step;
                            }
                            accA += deltaA;
                            accR += deltaR;
                            accG += deltaG;
                            accB += deltaB;
                            // The top bits of each accumulator are shifted back into their ARGB
                            // byte positions to form the next band colour.
                            color = accA << 8 & ~0xffffff | accR & 0xff0000 | accG >> 8 & 0xff00 | accB >> 16 & 0xff;
                            pos += rowSkip;
                        }
                        if (dir != 4 && dir != 8) {
                            if (dir != 16 && dir != 32) {
                                break;
                            }
                            // Row bands are drawn across the width in blocks of stripe pixels,
                            // each block spanning the full height; column bands are drawn down the
                            // height in strips of stripe rows.
                            for (; span > 0; span -= stripe) {
                                transformPixels(screenGraphics, buffer, 0, stripe, drawX, drawY, stripe < span ? stripe : span, rectHeight, true);
                                drawX += stripe;
                            }
                            break;
                        }
                        for (; span > 0; span -= stripe) {
                            transformPixels(screenGraphics, buffer, 0, rectWidth, drawX, drawY, rectWidth, stripe < span ? stripe : span, true);
                            drawY += stripe;
                        }
                    }
                    break;
                case 7:
                    // triangle, filled or outlined
                    if (object[13] != 0) {
                        short[] shape;
                        short x1 = (shape = layers[layerIndex][i])[2];
                        short y1 = shape[3];
                        short x2 = shape[5];
                        short y2 = shape[6];
                        short x3 = shape[7];
                        short y3 = shape[8];
                        int red = shape[10] & 0xff;
                        int green = shape[11] & 0xff;
                        int blue = shape[12] & 0xff;
                        int alpha;
                        int color = (alpha = shape[9] & 0xff) << 24 | red << 16 | green << 8 | blue;
                        if (alpha != 0) {
                            if (shape[15] == 1) {
                                screenGraphics.setColor(color);
                                drawTriangle(screenGraphics, x1, y1, x2, y2, x3, y3);
                                break;
                            }
                            screenGraphics.setColor(color);
                            drawLine(x1, y1, x2, y2);
                            drawLine(x2, y2, x3, y3);
                            drawLine(x3, y3, x1, y1);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns -1 for no action; otherwise it removes the one-shot bits that loadLayer added.
     */
    static int getObjectAction(int layer, int index) {
        short action;
        if ((action = layers[layer][index][7]) == -1) {
            return -1;
        }
        return action & ~0x600;
    }

    /**
     * Always builds the sprite from object 3 of layer 15, with the looping check enabled.
     */
    static SoundPlayer createDefaultSprite(int layer, int index) {
        return createSprite(15, 3, true);
    }

    /**
     * Returns null when the object's animation is not loaded. When loop is set, the sprite loops
     * (-1) only if the object has an action without one-shot bits; otherwise it plays once. Field
     * 8 is applied as the transform only when field 9 is 1, and fields 2 and 3 set the position.
     */
    static SoundPlayer createSprite(int layer, int index, boolean loop) {
        short animationId;
        Animation animation;
        if ((animationId = getLayerValue(layer, index, 5)) > 9) {
            animation = sprites[animIndices[animationId]];
        } else {
            animation = fonts[animationId];
        }
        if (animation == null) {
            return null;
        }
        SoundPlayer sprite;
        (sprite = new SoundPlayer()).setAnimation(animation);
        int looping = 0;
        if (loop) {
            short action;
            looping = (action = layers[layer][index][7]) != -1 && (action & 0x600) == 0 ? 1 : 0;
        }
        short targetAnimationId = getLayerValue(layer, index, 5);
        int targetAction = getObjectAction(layer, index);
        Animation targetAnimation;
        if (targetAnimationId > 9) {
            targetAnimation = sprites[animIndices[targetAnimationId]];
        } else {
            targetAnimation = fonts[targetAnimationId];
        }
        if (targetAnimation != null) {
            sprite.setAnimation(targetAnimation);
            sprite.setAnimation(targetAction, looping != 0 ? -1 : 1);
        }
        if (getLayerValue(layer, index, 9) == 1) {
            sprite.setPalette(getLayerValue(layer, index, 8));
        }
        sprite.setPosition(getLayerValue(layer, index, 2), getLayerValue(layer, index, 3));
        return sprite;
    }

    /**
     * Draws the object at its stored position with no offset.
     */
    static void drawElement(int layer, int index) {
        drawCellAnimated(layer, index, 0, 0);
    }

    /**
     * Draws the value through the object's settings at its stored position with no offset.
     */
    static void drawValue(int layer, int index, int value) {
        drawTile(layer, index, value, 0, 0);
    }

    /*
     * Draws layered cell data on a MIDP canvas and keeps a small settings record that persists
     * between runs. Each cell is a short array in layers, and layerTemplates holds its original
     * copy, which restoreCell copies back. The drawing methods read the position, kind, frame and
     * text values of a cell and pick an Animation for it from fonts or sprites. A shared transition
     * wave is started by setTransition and advanced once per frame by updateTransition, and while
     * it runs it shifts every cell drawn, using each cell's own delay and displacement. Text cells
     * go through drawTextBlock or drawFontText, which anchor, wrap or scroll localized strings
     * inside the cell. Settings are packed into a nine-byte buffer saved under one record name, and
     * loading falls back to defaults when the record is short or lacks its marker byte.
     */

/**
 * Draws a layer cell with its Animation; overrideTile replaces the cell's own tile index, and -1
 * keeps it. Cell values used: 2 and 3 position, 5 kind, 6 tile, 7 action, 8 and 9 frame override,
 * 12 state, 14 to 18 wave and draw parameters.
 */
private static void drawTile(int layer, int cell, int overrideTile, int offsetX, int offsetY) {
    short[] data;
    short kind = (data = layers[layer][cell])[5];
    int tile = data[6];
    short action = data[7];
    short waveDelay = data[14];
    short waveX = data[15];
    short waveY = data[16];
    short flipFlags = data[17];
    if (overrideTile != -1) tile = overrideTile;
    Animation animation;
    // Kinds 0 to 9 index fonts directly and larger kinds go through animIndices, so animIndices
    // must cover every kind used; a null entry means the cell is not drawn.
    if (kind > 9) animation = sprites[animIndices[kind]];
    else animation = fonts[kind];
    short paletteIndex = data[18];
    if (animation == null) return;
    // The wave moves cells only while it is running and transitionTime is below transitionLength; when idle
    // or fully up, a cell sits at its stored position.
    if ((transitionDirection == -1 || transitionDirection == 1) && transitionTime < transitionLength) {
        // t is how far the wave has come from its far end, less this cell's delay in data[14], so
        // a cell with a larger delay starts moving later.
        int t = transitionLength - transitionPause - (int) transitionTime - waveDelay;
        int amplX = -(waveX * waveAmplitude) / 100;
        int amplY = -(waveY * waveAmplitude) / 100;
        int steps;
        // Non-negative steps. With transitionLength 1000, transitionPause 200, waveSpeed 10,
        // waveAmplitude 100 and transitionTime 0, steps and total are both 8, sumAll is 36, and sumAll
        // minus sumPart is 1+…+7 = 28, so x becomes -waveX + waveX*28/36. At steps 0, sumPart
        // equals sumAll and the offset is just amplX. Both branches divide by sumAll, so total
        // must come out at least 1.
        if ((steps = t * waveSpeed / 1000) >= 0) {
            int total = (transitionLength - transitionPause) * waveSpeed / 1000;
            int sumAll = 0, sumPart = 0;
            for (int i = 1; i <= total; i++) {
                sumAll += i;
                if (i >= steps) sumPart += i;
            }
            // Here the incoming x offset is replaced by the wave offset, while the wave offset is
            // added to y.
            offsetX = amplX + waveX * (sumAll - sumPart) / sumAll;
            offsetY += amplY + waveY * (sumAll - sumPart) / sumAll;
        } else {
            int total = transitionPause * waveSpeed / 1000;
            int sumAll = 0, sumPart = 0;
            for (int i = 1; i <= total; i++) {
                sumAll += i;
                if (i >= -steps) sumPart += i;
            }
            offsetX = amplX * sumPart / sumAll;
            offsetY += amplY * sumPart / sumAll;
        }
    }
    // The Animation is shared by every cell of this kind, so its current frame is saved and
    // restored afterward; data[9] equal to 1 pins the frame to data[8] for this draw only.
    int savedFrame = animation.getPalette();
    if (data[9] == 1) animation.setPalette(data[8]);
    // A negative action value (high bit set) selects drawFrameEx or drawFrame and passes data[17],
    // plus data[18] when that is not negative. Otherwise drawAnimationFrame receives the action with
    // bits 0x400 and 0x200 cleared.
    if (action < 0 && paletteIndex > -1) animation.drawFrameEx(screenGraphics, tile, data[2] + offsetX, data[3] + offsetY, flipFlags, paletteIndex);
    else if (action < 0) animation.drawFrame(screenGraphics, tile, data[2] + offsetX, data[3] + offsetY, flipFlags, 0, 0);
    else {
        // Cells with bit 0x400 are skipped while data[12] is non-zero, and the frame is restored
        // before this early return so the shared Animation stays unchanged.
        if ((action & 0x400) != 0 && data[12] != 0) {
            animation.setPalette(savedFrame);
            return;
        }
        animation.drawAnimationFrame(screenGraphics, action & ~0x600, tile, data[2] + offsetX, data[3] + offsetY, 0, 0, 0);
    }
    animation.setPalette(savedFrame);
}
        /**
         * Draws one layer cell, applying the transition wave offset.
         */
        static void drawCell(int layer, int cell, int offsetX, int offsetY) {
                drawCellAnimated(layer, cell, offsetX, offsetY);
        }

	/**
	 * Draws one layer cell, applying the transition wave offset.
	 */
        static void drawCellAnimated(int layer, int cell, int offsetX, int offsetY) {
                Graphics graphics = screenGraphics;
                short[] data;
                // Uses the same cell layout as drawTile but has no tile override, so the tile
                // drawn is always data[6].
                short kind = (data = layers[layer][cell])[5];
                short tile = data[6];
                short action = data[7];
                short waveDelay = data[14];
                short waveX = data[15];
                short waveY = data[16];
                short flipFlags = data[17];
                Animation animation;
                if (kind > 9) animation = sprites[animIndices[kind]];
                else animation = fonts[kind];
                short paletteIndex = data[18];
                if (animation != null) {
                        // Both wave offsets are added to the caller's dx and dy, so a caller can
                        // shift a cell while the wave also moves it.
                        if ((transitionDirection == -1 || transitionDirection == 1) && transitionTime < transitionLength) {
                                int t = transitionLength - transitionPause - (int) transitionTime - waveDelay;
                                int amplX = -(waveX * waveAmplitude) / 100;
                                int amplY = -(waveY * waveAmplitude) / 100;
                                int steps;
                                if ((steps = t * waveSpeed / 1000) >= 0) {
                                        int total = (transitionLength - transitionPause) * waveSpeed / 1000;
                                        int sumAll = 0, sumPart = 0;
                                        for (int i = 1; i <= total; i++) {
                                                sumAll += i;
                                                if (i >= steps) sumPart += i;
                                        }
                                        offsetX += amplX + waveX * (sumAll - sumPart) / sumAll;
                                        offsetY += amplY + waveY * (sumAll - sumPart) / sumAll;
                                } else {
                                        int total = transitionPause * waveSpeed / 1000;
                                        int sumAll = 0, sumPart = 0;
                                        for (int i = 1; i <= total; i++) {
                                                sumAll += i;
                                                if (i >= -steps) sumPart += i;
                                        }
                                        offsetX += amplX * sumPart / sumAll;
                                        offsetY += amplY * sumPart / sumAll;
                                }
                        }
                        // Restoring the frame afterward leaves the shared Animation as it was for
                        // the next cell of the same kind.
                        int savedFrame = animation.getPalette();
                        if (data[9] == 1) animation.setPalette(data[8]);
                        if (action < 0 && paletteIndex > -1) animation.drawFrameEx(graphics, tile, data[2] + offsetX, data[3] + offsetY, flipFlags, paletteIndex);
                        else if (action < 0) animation.drawFrame(graphics, tile, data[2] + offsetX, data[3] + offsetY, flipFlags, 0, 0);
                        else {
                                if ((action & 0x400) != 0 && data[12] != 0) {
                                        // cells flagged 0x400 are not drawn while their state is set
                                } else {
                                        animation.drawAnimationFrame(graphics, action & ~0x600, tile, data[2] + offsetX, data[3] + offsetY, 0, 0, 0);
                                }
                        }
                        animation.setPalette(savedFrame);
                }
        }

	/**
	 * Restores a cell's values from its original copy and clears its state.
	 */
	private static void restoreCell(int layer, int cell) {
                // data is the same array as layers[layer][cell], so clearing data[12] below
                // changes the live cell.
                short[] data = layers[layer][cell];
                // The count is 5 plus the original's data[4]; for example, data[4] of 14 copies
                // values 0 to 18 and leaves any later slots as they are.
                int count = 5 + layerTemplates[layer][cell][4];
                for (int i = count - 1; i >= 0; i--) {
                        layers[layer][cell][i] = layerTemplates[layer][cell][i];
                }
                // Cleared after the copy, so the state ends at zero even when the copied range
                // includes index 12.
                data[12] = 0;
        }

	/**
	 * Draws the cell when its state is zero.
	 */
	private static boolean drawCellIfAnimating(int layer, int cell) {
                // Returns true only when the cell's state is zero, and in that case the cell is
                // drawn with no extra offset; a non-zero state leaves the screen untouched.
                if (layers[layer][cell][12] == 0) {
                        drawCellAnimated(layer, cell, 0, 0);
                        return true;
                }
                return false;
        }

	/**
	 * Reports whether cell 8 of layer 9 has a non-zero state.
	 */
        private static boolean isSpecialCellIdle(int layer, int cell) {
                if (layers[9][8][12] == 0) return false;
                return true;
        }

	/**
	 * Fills or outlines a cell's rectangle in its ARGB colour.
	 */
        static void fillCellRect(int layer, int cell, int dx, int dy, int w1, int h1) {
                short[] data;
                // Rectangle cells use the values differently: 5 and 6 are width and height, 7
                // alpha, 8 to 10 red, green and blue, and 13 the fill mode.
                int x = (data = layers[layer][cell])[2] + dx;
                int y = data[3] + dy;
                short width = data[5];
                short height = data[6];
                int r = data[8] & 0xff;
                int g = data[9] & 0xff;
                int b = data[10] & 0xff;
                int alpha;
                // Each channel is masked to 0–255 before packing; alpha 128 with red 255 and green
                // and blue 0 gives 0x80FF0000.
                int argb = (alpha = data[7] & 0xff) << 24 | r << 16 | g << 8 | b;
                // A fully transparent cell draws nothing.
                if (alpha == 0) return;
                // Fill mode 1 fills the rectangle: opaque colours go straight to fillRect, while
                // partly transparent ones pass the full ARGB value to cacheTile and are then
                // painted by paintTiles. Any other mode draws only the outline.
                if (data[13] == 1) {
                        if (alpha == 255) {
                                screenGraphics.setColor(argb);
                                fillRect(x, y, width, height);
                        } else {
                                cacheTile(argb);
                                paintTiles(screenGraphics, x, y, width, height);
                        }
                } else {
                        screenGraphics.setColor(argb);
                        drawRect(x, y, width, height);
                }
        }

	/**
	 * Draws text in the given text cell.
	 */
	private static void drawText(String text, int layer, int cell) {
                drawTextAt(text, layer, cell, 0, 0);
        }

	/**
	 * Draws text in the given text cell with a vertical offset.
	 */
        private static void drawTextAt(String text, int layer, int cell, int offsetX, int offsetY) {
                // layer and cell reach drawTextBlock as its layer and cell indices, not as pixel
                // positions.
                drawTextBlock(text, null, layer, cell, 0, offsetY, false);
        }

        private static void drawMessage(int layer, int cell, int offsetX, int offsetY) {
                // The text id comes from value 16 of the cell via getLayerValue; the text is drawn
                // in that same cell, and offsetY is passed as drawTextBlock's y offset.
                drawTextBlock(getLocalizedString(getLayerValue(layer, cell, 16)), null, layer, cell, 0, offsetY, false);
        }

	/**
	 * Draws the localized text of cell 8 in layer 1 with a shadow.
	 */
	private static void drawHeader(int layer, int cell, int offsetX, int offsetY, boolean shadow) {
                // The text id comes from value 16 of that cell, and drawTextBlock's shadow
                // argument is fixed to true.
                drawTextBlock(getLocalizedString(getLayerValue(1, 8, 16)), null, 1, 8, 0, 0, true);
        }

	/**
	 * Draws a string in a text cell, scrolling text that does not fit.
	 */
        private static void drawTextBlock(String text, StringBuffer buffer, int layer, int cell, int offsetX, int offsetY, boolean shadow) {
                Graphics target = screenGraphics;
                StringBuffer buf = null;
                short[] data;
                // Text cells keep the wave delay in data[13] and the x and y displacement in
                // data[14] and data[15], one slot earlier than drawable cells.
                short waveDelay = (data = layers[layer][cell])[13];
                short waveX = data[14];
                short waveY = data[15];
                // The unshifted offsets are kept so the clip box below stays at the cell's resting
                // position while the text itself moves with the wave.
                int baseX = offsetX;
                int baseY = offsetY;
                if ((transitionDirection == -1 || transitionDirection == 1) && transitionTime < transitionLength) {
                        int t = transitionLength - transitionPause - (int) transitionTime - waveDelay;
                        int amplX = -(waveX * waveAmplitude) / 100;
                        int amplY = -(waveY * waveAmplitude) / 100;
                        int steps;
                        if ((steps = t * waveSpeed / 1000) >= 0) {
                                int total = (transitionLength - transitionPause) * waveSpeed / 1000;
                                int sumAll = 0, sumPart = 0;
                                for (int i = 1; i <= total; i++) {
                                        sumAll += i;
                                        if (i >= steps) sumPart += i;
                                }
                                offsetX += amplX + waveX * (sumAll - sumPart) / sumAll;
                                offsetY += amplY + waveY * (sumAll - sumPart) / sumAll;
                        } else {
                                int total = transitionPause * waveSpeed / 1000;
                                int sumAll = 0, sumPart = 0;
                                for (int i = 1; i <= total; i++) {
                                        sumAll += i;
                                        if (i >= -steps) sumPart += i;
                                }
                                offsetX += amplX * sumPart / sumAll;
                                offsetY += amplY * sumPart / sumAll;
                        }
                }
                short hAlign = data[9];
                // The current clip is captured here and put back at the end, because the scrolling
                // states narrow it to the cell.
                int clipX = screenGraphics.getClipX();
                int clipY = screenGraphics.getClipY();
                int clipWidth = screenGraphics.getClipWidth();
                int clipHeight = screenGraphics.getClipHeight();
                // State 1 draws one line. When the text is wider than the cell it scrolls left at
                // 50 per 1000 units of textScrollTime, with alignment forced to left. With cell width
                // 100, text width 200 and textScrollTime 2000, the scroll is 100 and the period is 350,
                // so offsetX returns to its start value and the text begins at the cell's left edge; at
                // time 0 it begins at the right edge.
                if (data[12] == 1) {
                        fonts[data[7]].measureText(text);
                        if (Animation.getTextWidth() > data[5]) {
                                int scrollStart = offsetX + data[5];
                                hAlign = 0;
                                int time;
                                // Negative times count as zero, so the modulo never yields a
                                // negative scroll.
                                if ((time = textScrollTime) < 0) time = 0;
                                offsetX = scrollStart - (time * 50 / 1000) % (Animation.getTextWidth() + data[5] + 50);
                        }
                        // The clip is the cell widened by 3 above and 3 below, so glyphs reaching
                        // slightly past the box stay visible.
                        setGraphicsClip(target, data[2] + baseX, data[3] + baseY - 3, data[5], data[6] + 6);
                } else if (data[12] == 3) {
                        fonts[data[7]].measureText(text);
                        short[] lines;
                        // The first entry of the layout array is the line count.
                        short lineCount = (lines = fonts[data[7]].layoutText(text, data[5], 0))[0];
                        int textHeight;
                        if ((textHeight = fonts[data[7]].heightOfLines(lineCount)) > data[6]) {
                                int scrollStart = offsetY + data[6];
                                int time;
                                if ((time = textScrollTime) < 0) time = 0;
                                offsetY = scrollStart - (time * 10 / 1000) % (textHeight + data[6] + 10);
                        }
                        setGraphicsClip(target, data[2] + baseX, data[3] + baseY - 3, data[5], data[6] + 6);
                }
                // States 2 and 3 draw wrapped text; any other state draws a single line.
                int wrapText = data[12] != 2 && data[12] != 3 ? 0 : 1;
                int left = data[2] + offsetX;
                int top = data[3] + offsetY;
                short width = data[5];
                short height = data[6];
                short vAlign = data[10];
                short fontIndex = data[7];
                short frameIndex = data[8];
                if (text != null || buf != null) {
                        int anchor = 0, anchorX = 0;
                        int anchorY = 0;
                        // Vertical alignment 0, 1 and 2 map to the MIDP anchors TOP (16), VCENTER
                        // (2) and BOTTOM (32), and bottom text sits 3 above the cell's lower edge.
                        // Other values leave the vertical anchor and anchorY at zero.
                        switch (vAlign) {
                                case 0:
                                        anchor = 16;
                                        anchorY = top;
                                        break;
                                case 1:
                                        anchor = 2;
                                        anchorY = top + (height >> 1);
                                        break;
                                case 2:
                                        anchor = 32;
                                        anchorY = top + height - 3;
                                        break;
                                default:
                                        break;
                        }
                        // Horizontal alignment 0, 1 and 2 add LEFT (4), HCENTER (1) or RIGHT (8),
                        // with x at the cell's left edge, middle or right edge; for example,
                        // hAlign 1 with vAlign 1 gives anchor 3.
                        switch (hAlign) {
                                case 0:
                                        anchor |= 4;
                                        anchorX = left;
                                        break;
                                case 1:
                                        anchor |= 1;
                                        anchorX = left + (width >> 1);
                                        break;
                                case 2:
                                        anchor |= 8;
                                        anchorX = left + width;
                                        break;
                                default:
                                        break;
                        }
                        // The font's frame is switched to data[8] only when that value is not
                        // negative, and it is restored afterward because fonts are shared.
                        int savedFrame = fonts[fontIndex].getPalette();
                        if (frameIndex >= 0) fonts[fontIndex].setPalette(frameIndex);
                        if (wrapText != 0) {
                                if (text == null) text = new String(buf.toString());
                                short[] lines = fonts[fontIndex].layoutText(text, width, 0);
                                fonts[fontIndex].drawLaidOut(target, text, lines, anchorX, anchorY, 0, -1, anchor);
                        } else if (text == null) {
                                int savedStart = Animation.rangeStart;
                                int savedEnd = Animation.rangeEnd;
                                char[] chars = textChars;
                                buf.getChars(0, buf.length(), chars, 0);
                                Animation.setRange(0, buf.length());
                                fonts[fontIndex].drawChars(target, text, chars, anchorX, anchorY, anchor, true, true);
                                Animation.setRange(savedStart, savedEnd);
                        } else if (shadow) drawHighlightedText(target, fonts[fontIndex], text, anchorX, anchorY, anchor);
                        else fonts[fontIndex].drawString(target, text, anchorX, anchorY, anchor);
                        fonts[fontIndex].setPalette(savedFrame);
                }
                setGraphicsClip(target, clipX, clipY, clipWidth, clipHeight);
        }

	/**
	 * Draws the localized text of a cell, wrapped to the cell.
	 */
	private static void drawCaption(int layer, int cell, int offsetX, int offsetY) {
                // The text id comes from value 16 of the cell, and the text is drawn in that same
                // cell with no shift.
                drawWrappedText(getLocalizedString(getLayerValue(layer, cell, 16)), layer, cell, 0, 0);
        }

        private static void drawWrappedText(String text, int layer, int cell, int offsetX, int offsetY) {
                drawFontText(text, layer, cell, offsetX, offsetY, 0, 50);
        }

	/**
	 * Draws text wrapped to the width and height of a text cell.
	 */
        static void drawFontText(String text, int layer, int cell, int dx, int dy, int startLine, int lineLimit) {
                // Unlike drawTextBlock, this applies no wave offset and no clip; layer and cell are
                // the layer and cell indices. The font's frame is left set to the cell's data[8].
                short fontIndex = getLayerValue(layer, cell, 7);
                int px = getLayerValue(layer, cell, 2) + dx;
                int py = getLayerValue(layer, cell, 3) + dy;
                short width = getLayerValue(layer, cell, 5);
                short height = getLayerValue(layer, cell, 6);
                short frameIndex = getLayerValue(layer, cell, 8);
                short hAlign = getLayerValue(layer, cell, 9);
                short vAlign = getLayerValue(layer, cell, 10);
                fonts[fontIndex].setPalette(frameIndex);
                // Lines are laid out to both the width and height of the cell. For alignment 1 or
                // 2, the anchor point then moves to the cell's middle or far edge.
                short[] lines = fonts[fontIndex].layoutText(text, width, height);
                if (hAlign == 1) px += width / 2;
                else if (hAlign == 2) px += width;
                if (vAlign == 1) py += height / 2;
                else if (vAlign == 2) py += height;
                Animation font = fonts[fontIndex];
                Graphics g1 = screenGraphics;
                // Same anchor mapping as drawTextBlock, except a bottom anchor sits on the cell's
                // lower edge with no 3-pixel lift.
                int anchor = 0;
                switch (vAlign) {
                    case 0:
                        anchor = 16;
                        break;
                    case 1:
                        anchor = 2;
                        break;
                    case 2:
                        anchor = 32;
                        break;
                }
                switch (hAlign) {
                    case 0:
                        anchor |= 4;
                        break;
                    case 1:
                        anchor |= 1;
                        break;
                    case 2:
                        anchor |= 8;
                        break;
                }
                // startLine and lineLimit select which laid-out lines are drawn.
                font.drawLaidOut(g1, text, lines, px, py, startLine, lineLimit, anchor);
        }

	/**
	 * Starts, stops or reverses the transition wave.
	 */
	private static void setTransition(int mode) {
                // -1 starts a run down from transitionLength, 1 starts a run up from zero, and 0
                // stops at transitionLength, where drawing applies no offset; any other mode changes
                // nothing.
                switch (mode) {
                        case -1:
                                transitionDirection = -1;
                                transitionTime = transitionLength;
                                break;
                        case 0:
                                transitionDirection = 0;
                                transitionTime = transitionLength;
                                break;
                        case 1:
                                transitionDirection = 1;
                                transitionTime = 0L;
                                break;
                }
        }

	/**
	 * Advances the transition wave by one frame and runs its end action.
	 */
	private static void updateTransition(boolean allowAction) {
                // Running down, the end action is checked before transitionTime is decremented. So it
                // runs on the call after transitionTime first reaches zero, and only when allowAction is
                // true.
                switch (transitionDirection) {
                        case -1:
                                if (transitionTime == 0L && allowAction) {
                                        // Action 4 enters nextState and action 1 enters stage 4;
                                        // actions 2 and 3 set messageShown and turn the wave around to
                                        // run up. Any other value does nothing.
                                        if (transitionEndAction == 4) setStage(nextState);
                                        else if (transitionEndAction == 1) setStage(4);
                                        else if (transitionEndAction == 2) {
                                                messageShown = true;
                                                transitionDirection = 1;
                                        } else if (transitionEndAction == 3) {
                                                messageShown = false;
                                                transitionDirection = 1;
                                        }
                                }
                                // Decremented by frameDelta and clamped at zero.
                                if ((transitionTime -= frameDelta) < 0L) transitionTime = 0L;
                                break;
                        case 1:
                                // Running up, the wave goes idle on the call after transitionTime
                                // reaches transitionLength. With transitionLength 1000 and frameDelta
                                // 400, transitionTime goes 400, 800, then clamps to 1000, and the next
                                // call sets transitionDirection to 0.
                                if (transitionTime == transitionLength) {
                                        transitionDirection = 0;
                                }
                                if ((transitionTime += frameDelta) > transitionLength) {
                                        transitionTime = transitionLength;
                                        return;
                                }
                                break;
                }
        }

	/**
	 * Returns a localized string, with accents stripped in text mode 2.
	 */
	public static final String getLocalizedString(int id) {
                if (languageIndex == 2) return stripAccents(getTableString(id));
                return getTableString(id);
        }

	/**
	 * Writes the settings into the record buffer and stores it.
	 */
	private static void saveSettings(int mode) {
                // Buffer layout: byte 0 holds the marker 1, byte 1 soundEnabled, 2 selectedDifficulty, 3
                // hardUnlocked, 4 vibrationOn, 5 and 6 chapter, 7 and 8 unlockedChapters. Each mode writes
                // only its own subset, and the other bytes keep whatever the buffer already held.
                switch (mode) {
                        case 0:
                                writeByte(settingsRecord, 0, (byte) 1);
                                // The cast keeps the low 16 bits, so chapter of 40000 is stored as
                                // -25536; a selectedDifficulty above 127 wraps the same way in its single
                                // byte.
                                writeShort(settingsRecord, 5, (short) chapter);
                                writeShort(settingsRecord, 7, (short) unlockedChapters);
                                writeByte(settingsRecord, 1, (byte) (soundEnabled ? 1 : 0));
                                writeByte(settingsRecord, 4, (byte) (vibrationOn ? 1 : 0));
                                writeByte(settingsRecord, 2, (byte) selectedDifficulty);
                                break;
                        case 1:
                                writeByte(settingsRecord, 1, (byte) (soundEnabled ? 1 : 0));
                                writeByte(settingsRecord, 4, (byte) (vibrationOn ? 1 : 0));
                                writeByte(settingsRecord, 2, (byte) selectedDifficulty);
                                writeByte(settingsRecord, 3, (byte) (hardUnlocked ? 1 : 0));
                                break;
                        case 2:
                        case 3:
                                writeByte(settingsRecord, 2, (byte) selectedDifficulty);
                                writeByte(settingsRecord, 3, (byte) (hardUnlocked ? 1 : 0));
                                writeShort(settingsRecord, 5, (short) chapter);
                                writeShort(settingsRecord, 7, (short) unlockedChapters);
                                break;
                }
                // The whole nine-byte buffer goes to writeRecord under the record name. Any
                // exception is dropped, so a failed save leaves no trace and the in-memory values
                // remain.
                try {
                        byte[] record = settingsRecord;
                        String key = "";
                        String recordName = "Ghost5";
                        byte[] keyBytes = null;
                        if (!"".equals(key) && key != null) keyBytes = key.getBytes();
                        writeRecord(recordName, record, 0, record.length, keyBytes);
                } catch (Exception e) {
                }
        }

	/**
	 * Loads the settings record, creating a default one when it is missing or
	 * invalid.
	 */
	private static void loadSettings() {
                // settingsRecord is cleared first, so a failed load ends up on the default path below.
                settingsRecord = null;
                try {
                        settingsRecord = loadRecord("Ghost5");
                } catch (Exception e) {
                }
                // A record counts as valid when it holds at least 9 bytes and starts with the
                // marker 1. Only then are chapter, unlockedChapters, hardUnlocked, selectedDifficulty and vibrationOn
                // read from it.
                if (settingsRecord != null && settingsRecord.length >= 9 && settingsRecord[0] == 1) {
                        chapter = readShort(settingsRecord, 5);
                        unlockedChapters = readShort(settingsRecord, 7);
                        hardUnlocked = settingsRecord[3] == 1;
                        selectedDifficulty = settingsRecord[2];
                        vibrationOn = settingsRecord[4] == 1;
                        return;
                }
                // Otherwise a fresh 9-byte buffer is zeroed and saved with mode 0, which writes
                // the marker and the current field values, so the next load finds a valid record.
                if (settingsRecord == null) settingsRecord = new byte[9];
                else if (settingsRecord.length < 9 || settingsRecord[0] != 1) {
                        settingsRecord = null;
                        settingsRecord = new byte[9];
                }
                for (int i = 0; i < 9; i++) settingsRecord[i] = 0;
                saveSettings(0);
        }

        /**
         * Clears chapter, unlockedChapters and cleared, then saves with mode 3, which writes the
         * selectedDifficulty, hardUnlocked, chapter and unlockedChapters bytes.
         */
        private static void resetSettings() {
                chapter = 0;
                unlockedChapters = 0;
                cleared = false;
                saveSettings(3);
        }

        private static void vibrate(int duration) {
                // Fires only when vibration is enabled and more than 200 units of frameStart have
                // passed since the last vibration; calls in between are dropped, not queued.
                // duration goes to Display.vibrate, which takes milliseconds.
                if (vibrationOn && nextVibrateTime < frameStart) {
                        display.vibrate(duration);
                        nextVibrateTime = frameStart + 200L;
                }
        }

    /*
     * Builds each game frame from shared static state and steps that state forward as it draws. It
     * sets a clip for the letterbox or blackout bands and lets Entity's draw queue and SoundPlayer
     * panel parts draw the scene in depth bands. It then paints the active units and the optional
     * overlays (bounding boxes, tile grid, smear, weather, gauge, tints, transitions, sight view,
     * dialog text and banner). Timers, fade levels, particle positions and the blackout bars all
     * advance inside renderFrame, so calling it more or less often changes every animation speed.
     * Later steps paint over earlier ones, so reordering them changes what ends up on top.
     */

    /** Renders one frame of the game screen. */
    private void renderFrame() {
        // A fade transition takes priority over the blackout bars, and textReady turns both off.
        // For example, blackoutOffset 20 clips to y 20 with height 180.
        if (fadeAmount > 0 && !textReady) {
            setClipRect(0, transitionBand, 176, 220 - 2 * transitionBand);
        } else if (blackoutOffset > 0 && !textReady) {
            setClipRect(0, blackoutOffset, 176, 220 - 2 * blackoutOffset);
        } else {
            setClipRect(0, 0, 176, 220);
        }
        // The returned change flag is passed to every drawQueue call below and also selects the
        // sound cues.
        boolean queueChanged = Entity.hasQueueChanged();
        if (queueChanged) {
            if (actionPending) {
                SoundPlayer.invalidateLayer(1);
                if (hasFlag(2)) {
                    SoundPlayer.invalidateLayer(3);
                }
            } else {
                SoundPlayer.invalidateLayer(0);
                SoundPlayer.invalidateLayer(3);
                SoundPlayer.invalidateLayer(2);
            }
        }
        // In the action phase the whole screen is cleared first, then the clip is limited to
        // Player.clipWindow converted to screen space. The width and height are the differences
        // of the converted corners.
        if (actionPending) {
            screenGraphics.setColor(0);
            fillRect(0, 0, 176, 220);
            int left = unfixX(Player.clipWindow[0]);
            int top = unfixY(Player.clipWindow[1]);
            setClipRect(left, top, unfixX(Player.clipWindow[2]) - left, unfixY(Player.clipWindow[3]) - top);
        }
        SoundPlayer.drawTileLayer(null, 0);
        if (actionPending) {
            SoundPlayer.drawTileLayer(null, 1);
        }
        // The queue is sorted once before being drawn in depth bands -10 to 0, 0 to 70 and 70 to
        // 100, with panel parts drawn in between so each panel sits between two bands.
        Entity.sortQueue();
        Entity.drawQueue(-10, 0, 0, queueChanged);
        if (hasFlag(2)) {
            SoundPlayer.drawTileLayer(null, 3);
        } else if (!actionPending) {
            SoundPlayer.drawTileLayer(null, 3);
        }
        Entity.drawQueue(0, 70, 0, queueChanged);
        if (actionPending) {
            SoundPlayer.drawTileLayer(screenGraphics, 1);
        }
        if (!actionPending) {
            SoundPlayer.drawTileLayer(null, 2);
        }
        // The top depth band, the trail reset and the last panel pass happen only outside the
        // action phase.
        if (!actionPending) {
            Entity.drawQueue(70, 100, 0, queueChanged);
            Entity.rememberDrawnQueue();
            SoundPlayer.drawTileLayer(screenGraphics, 2);
        }
        // The clip is reset after the background, and the action-phase window is set again, so
        // units are clipped the same way the background was.
        setClipRect(0, 0, 176, 220);
        if (actionPending) {
            int left = unfixX(Player.clipWindow[0]);
            int top = unfixY(Player.clipWindow[1]);
            setClipRect(left, top, unfixX(Player.clipWindow[2]) - left, unfixY(Player.clipWindow[3]) - top);
        }
        // A unit with flag 65536 is painted once more this frame and turned into flag 128, so from
        // the next frame on it is skipped entirely.
        for (int i = 0; i < activeCount; ++i) {
            Entity unit;
            if ((unit = activeObjects[i]).hasFlag(128)) continue;
            if (unit.hasFlag(65536)) {
                unit.clearFlag(65536);
                unit.setFlag(128);
            }
            // A unit is painted if its kind is 0; or if it is kind 8 or an unfinished kind 27
            // while player.inSpiritWorld() is true; or if having flag 1024 matches actionPending. So
            // flag-1024 units show only in the action phase and all others only outside it.
            if (!(unit.type == 0 || (unit.type == 27 && !Entity.isDead(unit) || unit.type == 8) && player.inSpiritWorld()
                    || (!actionPending || unit.hasFlag(1024)) && (actionPending || !unit.hasFlag(1024)))) continue;
            unit.paint(screenGraphics);
            // Everything from here to the end of the loop body runs only in showRects.
            if (!showRects) continue;
            // debug overlay: team, position and collision boxes
            unit.computeBounds(3);
            // The team number is drawn in a white box just above the top-left corner of the bounds
            // filled by updateBounds(3).
            int labelX = unfixX(unit.area[0]);
            int labelY = unfixY(unit.area[1]);
            screenGraphics.setColor(-1);
            fillRect(labelX, labelY - 10, 20, 10);
            screenGraphics.setColor(0);
            drawAnchoredString(Integer.toString(unit.uid), labelX, labelY, 36);
            drawRect(unit.area, 255);
            // For the player and its ride target, the position is shown with the low 8 bits
            // dropped; posX 5120, for example, shows as 20.
            if (unit == player || unit == player.rideTarget) {
                screenGraphics.setColor(-1);
                int boxX = unfixX(unit.area[0]);
                int boxY = unfixY(unit.area[1]);
                fillRect(boxX, boxY, 30, 20);
                screenGraphics.setColor(0);
                drawAnchoredString(Integer.toString(unit.x >> 8), boxX, boxY, 20);
                drawAnchoredString(Integer.toString(unit.y >> 8), boxX, boxY + 10, 20);
            }
            // Each updateBounds mode fills a different box, drawn in its own colour: bounds2 in
            // green, then hitBox in red.
            unit.computeBounds(1);
            drawRect(unit.bounds, 65280);
            unit.computeBounds(0);
            drawRect(unit.hitBox, 0xFF0000);
            screenGraphics.setColor(0xFF0000);
            drawRect(unit.screenX, unit.screenY, 1, 1);
            if (unit.type == 0) {
                // In states 12 and 13, two 100-unit lines mark the player's sweep from arcStart
                // to arcEnd, passed through fromFixed.
                if (unit.state == 12 || unit.state == 13) {
                    screenGraphics.setColor(0xFF0000);
                    int originX = unfixX(unit.x);
                    int originY = unfixY(unit.y);
                    drawLine(originX, originY, originX + fromFixed(100 * cosineOf(player.arcStart)), originY + fromFixed(100 * sineOf(player.arcStart)));
                    drawLine(originX, originY, originX + fromFixed(100 * cosineOf(player.arcEnd)), originY + fromFixed(100 * sineOf(player.arcEnd)));
                }
                if (((Player)unit).isOnCannon()) {
                    screenGraphics.setColor(0xFF0000);
                    int originX = unfixX(unit.x);
                    int originY = unfixY(unit.y);
                    // The aim cone spans half of ConstantsK.AIM_ARC on each side of aimAngle,
                    // with 240-unit lines.
                    int fromAngle = player.aimAngle - ConstantsK.AIM_ARC / 2;
                    int toAngle = player.aimAngle + ConstantsK.AIM_ARC / 2;
                    drawLine(originX, originY, originX + fromFixed(240 * cosineOf(fromAngle)), originY + fromFixed(240 * sineOf(fromAngle)));
                    drawLine(originX, originY, originX + fromFixed(240 * cosineOf(toAngle)), originY + fromFixed(240 * sineOf(toAngle)));
                }
            } else if (unit.type == 12) {
                // Units of kind 12 get a circle of diameter 150 centred on their position.
                int originX = unfixX(unit.x);
                int originY = unfixY(unit.y);
                screenGraphics.setColor(0xFF0000);
                drawArc(screenGraphics, originX - 75, originY - 75, 150, 150, 0, 360);
            }
        }
        // The tile set is painted after the units, over them, unless it carries flag 16.
        if (!sight.hasFlag(16)) {
            sight.paint(screenGraphics);
        }
        if (actionPending) {
            setClipRect(0, 0, 176, 220);
        }
        // The captor bar shows only while attrs[10] is positive and the animation frame differs
        // from attrs[2]. The green part is 18 * attrs[10] / 2000 pixels wide, so 1000 gives 9
        // pixels and 2000 gives the full width.
        if (player.captor != null && player.captor.attrs[10] > 0 && player.captor.anim.getFrame() != player.captor.attrs[2]) {
            int barX = unfixX(player.captor.linked.x);
            int barY = unfixY(player.captor.linked.y);
            screenGraphics.setColor(0);
            fillRect(barX - 10, barY + 10, 20, 6);
            screenGraphics.setColor(0xFF0000);
            fillRect(barX - 9, barY + 11, 18, 4);
            screenGraphics.setColor(65280);
            fillRect(barX - 9, barY + 11, 18 * player.captor.attrs[10] / 2000, 4);
        }
        if (showPhysics) {
            // debug grid of the tile map
            int firstCol = camLeft / 15;
            int firstRow = camTop / 15;
            int lastCol = (camLeft + 176) / 15;
            int lastRow = (camTop + 220) / 15;
            int cellX = firstCol * 15 - camLeft;
            for (int col = firstCol; col <= lastCol; col++) {
                int cellY = firstRow * 15 - camTop;
                for (int row = firstRow; row <= lastRow; row++) {
                    int tile;
                    if ((tile = tileTypeAtCell((cellX + camLeft) / 15, (cellY + camTop) / 15)) > 0) {
                        if (tile < debugTileColors.length) {
                            screenGraphics.setColor(debugTileColors[tile]);
                        }
                        drawRect(cellX, cellY, 15, 15);
                    }
                    cellY += 15;
                }
                cellX += 15;
            }
        }
        // Weather, HUD, tints, transitions and dialog are drawn only when fastMoveOn is off and
        // currentScreen is 17.
        if (!fastMoveOn && currentScreen == 17) {
            if (player != null && player.overlayAnim != null && player.overlayAnim.getSpriteData() == sprites[0]) {
                player.overlayAnim.draw();
            }
            if (smearActive) {
                Graphics blurGraphics = screenGraphics;
                // The smear runs only on frames where effectFlags is odd, and is skipped if no pixel
                // buffer is available.
                if ((effectFlags & 1) != 0) {
                    int[] pixels = Animation.getPixelBuffer((int[]) null);
                    if (pixels != null) {
                        // smears the area row by row toward the previously blended pixel
                        int areaX = GameCanvas.drawX;
                        int areaY = GameCanvas.drawY;
                        int areaWidth = drawWidth;
                        int areaHeight = drawHeight;
                        int direction = effectParams[0][0];
                        int blend = effectParams[0][2] >> 10;
                        // rowsPerPass is how many whole rows fit in the buffer; each pass reads
                        // one row fewer. A 1760-entry buffer with width 176 gives 10, so passes of
                        // 9 rows.
                        int rowsPerPass = pixels.length / areaWidth;
                        boolean lastPass = false;
                        int carry = 0;
                        if (direction == 0) {
                            int offset = 0;
                            int rows = rowsPerPass - 1;
                            while (!lastPass) {
                                // The final pass takes whatever rows remain. With height 20 and
                                // 9-row passes, the offsets are 0, 9 and 18, and the last pass
                                // reads 2 rows.
                                if (areaHeight - offset < rowsPerPass) {
                                    lastPass = true;
                                    rows = areaHeight - offset;
                                }
                                readFramePixels(pixels, 0, areaWidth, areaX, areaY + offset, areaWidth, rows);
                                // carry is seeded from the first pixel only on the first pass;
                                // afterwards it keeps the last blended colour, so the smear
                                // continues across pass boundaries.
                                if (offset == 0) {
                                    carry = pixels[0];
                                }
                                int count = areaWidth * rows;
                                int redBlue = carry & 0xff00ff;
                                int green = carry & 0xff00;
                                for (int p = 0; p < count; p++) {
                                    int pixel;
                                    int pixelRedBlue = (pixel = pixels[p]) & 0xff00ff;
                                    int pixelGreen = pixel & 0xff00;
                                    // Red with blue and green alone are blended as separate masked
                                    // groups so products don't spill between channels. Each result
                                    // is pixel + (previous - pixel) * blend / 128; blend 64, for
                                    // example, lands halfway.
                                    redBlue = pixelRedBlue + ((redBlue - pixelRedBlue) * blend >> 7) & 0xff00ff;
                                    green = pixelGreen + ((green - pixelGreen) * blend >> 7) & 0xff00;
                                    pixels[p] = 0xff000000 | redBlue | green;
                                }
                                carry = redBlue | green;
                                transformPixels(blurGraphics, pixels, 0, areaWidth, areaX, areaY + offset, areaWidth, rows, false);
                                offset += rows;
                            }
                        } else if (direction == 1) {
                            // The upward smear starts with the bottom block and walks the pixels
                            // in reverse. A negative offset triggers the last pass with fewer
                            // rows. With height 20 and 9-row passes, the offsets go 11, 2, then
                            // -7, giving a final 2 rows at offset 0.
                            int offset = areaHeight - (rowsPerPass - 1);
                            int rows = rowsPerPass - 1;
                            while (!lastPass) {
                                if (offset < 0) {
                                    rows = rowsPerPass - 1 + offset;
                                    offset = 0;
                                    lastPass = true;
                                }
                                readFramePixels(pixels, 0, areaWidth, areaX, areaY + offset, areaWidth, rows);
                                // Only the first upward pass seeds carry from its last pixel.
                                if (offset == areaHeight - (rowsPerPass - 1)) {
                                    carry = pixels[areaWidth * rows - 1];
                                }
                                int count = areaWidth * rows;
                                int redBlue = carry & 0xff00ff;
                                int green = carry & 0xff00;
                                for (int p = count - 1; p >= 0; p--) {
                                    int pixel;
                                    int pixelRedBlue = (pixel = pixels[p]) & 0xff00ff;
                                    int pixelGreen = pixel & 0xff00;
                                    redBlue = pixelRedBlue + ((redBlue - pixelRedBlue) * blend >> 7) & 0xff00ff;
                                    green = pixelGreen + ((green - pixelGreen) * blend >> 7) & 0xff00;
                                    pixels[p] = 0xff000000 | redBlue | green;
                                }
                                carry = redBlue | green;
                                transformPixels(blurGraphics, pixels, 0, areaWidth, areaX, areaY + offset, areaWidth, rows, false);
                                offset -= rows;
                            }
                        }
                    }
                }
            }
            // With viewEffectActive, effectFrame walks rhythmPattern and the transition ends once the pattern
            // is used up. With smearActive alone, it ends after smearFrames frames.
            if (viewEffectActive) {
                if (++effectFrame >= rhythmPattern.length) {
                    stopViewEffect();
                    stopSmear();
                }
            } else if (smearActive && ++effectFrame >= smearFrames) {
                stopSmear();
            }
            // Weather keeps running while particleCount is nonzero even when weatherEnabled is off,
            // which lets the rain thin out gradually.
            if (weatherEnabled || particleCount > 0) {
                if (hasFlag(32) && !actionPending || forceSnow) {
                    // snow
                    weatherTick++;
                    // Flakes are scattered once in world coordinates around the camera. Because
                    // nextInt() % 100 can be negative, the first positions may fall outside the
                    // view until they wrap.
                    if (!flakesReady) {
                        for (int flake = 0; flake < 120; flake++) {
                            flakeX[flake] = random.nextInt() % 100 * 176 / 100 + camLeft;
                            flakeY[flake] = random.nextInt() % 100 * 220 / 100 + camTop;
                            flakeLife[flake] = random.nextInt() % 5 - 5;
                            flakeAge[flake] = (byte) (random.nextInt() % 2);
                        }
                        flakesReady = true;
                    }
                    particleCount = 120;
                    screenGraphics.setColor(-1);
                    // A negative nextInt() % 30 makes the calm period anywhere from 51 to 109
                    // frames. When it ends, randomRange(-3, 3) picks the next wind.
                    if (windTimer > 1) {
                        windTimer--;
                    } else if (windDir != 0) {
                        windDir -= windDir > 0 ? 1 : -1;
                        windTimer = 3;
                        if (windDir == 0) {
                            windTimer = 80 + random.nextInt() % 30;
                        }
                    } else {
                        windTimer = 80 + random.nextInt() % 30;
                        windDir = randomRange(-3, 3);
                    }
                    // Each flake moves by its drift plus the wind and falls 1 pixel, or 2 when
                    // flakeAge is 0. It then wraps into the view relative to the camera: with
                    // camLeft 100, x 280 becomes (280 + 176 - 100) % 176 + 100 = 104.
                    for (int flake = 0; flake < particleCount; flake++) {
                        flakeX[flake] += flakeLife[flake] + windDir;
                        flakeY[flake]++;
                        if (flakeAge[flake] == 0) {
                            flakeY[flake]++;
                        }
                        flakeX[flake] = (flakeX[flake] + 176 - camLeft) % 176 + camLeft;
                        flakeY[flake] = (flakeY[flake] + 220 - camTop) % 220 + camTop;
                        // Flakes with nonzero flakeAge are drawn as single points; the others are
                        // drawn as a small rectangle outline.
                        if (flakeAge[flake] != 0) {
                            drawLine(flakeX[flake] - camLeft, flakeY[flake] - camTop, flakeX[flake] - camLeft, flakeY[flake] - camTop);
                        } else {
                            drawRect(flakeX[flake] - camLeft, flakeY[flake] - camTop, 1, 1);
                        }
                    }
                } else if (hasFlag(64)) {
                    // rain, switching on and off at intervals
                    if (++weatherTick >= rainPhaseLength) {
                        weatherTick = 0;
                        rainPhaseLength = rainPhaseLengths[randomRange(0, 3)];
                        raining = !raining;
                    }
                    if (!dropsReady) {
                        // Drops start at raw random coordinates that are wrapped into view on
                        // their first move, and take their colours from rainColors.
                        for (int drop = 0; drop < 100; drop++) {
                            flakeX[drop] = random.nextInt();
                            flakeY[drop] = random.nextInt();
                            flakeLife[drop] = rainColors[randomRange(0, rainColors.length)];
                        }
                        dropsReady = true;
                    }
                    if (raining) {
                        if (++particleCount >= 100) {
                            particleCount = 100;
                        }
                    } else if (--particleCount <= 0) {
                        particleCount = 0;
                    }
                    // Each drop moves 6 left and 12 down per frame, wraps in view, and is drawn as
                    // a short slanted streak.
                    for (int drop = 0; drop < particleCount; drop++) {
                        flakeX[drop] -= 6;
                        flakeY[drop] += 12;
                        flakeX[drop] = (flakeX[drop] - camLeft + 176) % 176 + camLeft;
                        flakeY[drop] = (flakeY[drop] - camTop + 220) % 220 + camTop;
                        screenGraphics.setColor(flakeLife[drop]);
                        drawLine(flakeX[drop] - camLeft, flakeY[drop] - camTop, flakeX[drop] - camLeft - 2, flakeY[drop] - camTop + 5);
                    }
                }
            }
            // Effects are hidden while the player is hidden or in the spirit world.
            if (effectX != null && !player.isHidden() && !player.inSpiritWorld()) {
                for (int effect = 0; effect < 10; effect++) {
                    if (effectVelocityX[effect] != 0) {
                        effectSprites[effect].setPosition(unfixX(effectX[effect]), unfixY(effectY[effect]));
                        effectSprites[effect].advance(scaledFrameDelta);
                        effectSprites[effect].draw();
                    }
                }
            }
            if (player.isCursorMode()) {
                Graphics hudGraphics = screenGraphics;
                updateLayerAnimations(28);
                drawCellAnimated(28, 0, 0, 0);
                // The scope's translucent strip and text 215 are left out when a script is in
                // control, a dialog is blocking, cameraMode is 7 or pendingScreen is 12.
                if (!scriptInControl && (activeDialog == null || activeDialog != null && !activeDialog.isBlocking()) && cameraMode != 7 && pendingScreen != 12) {
                    cacheTile(2130706432);
                    paintTiles(hudGraphics, 20, 265, 200, 25);
                    drawCellAnimated(28, 2, 0, 0);
                    drawText(getLocalizedString(215), 28, 3);
                }
                Entity.paintLabels(screenGraphics);
            } else if (blackoutOffset <= 0 && transitionMode == 0 && activeDialog == null && player.state != 68 && (!screenChangePending || pendingScreen != 12)) {
                Animation gauge = sprites[animIndices[getLayerValue(14, 0, 5)]];
                drawCellAnimated(14, 0, 0, 0);
                int gaugeHeight = gauge.getFrameHeight(189);
                int gaugeTop = gauge.anchorYOf(189);
                int current = player.attrs[2];
                int maximum = player.attrs[1];
                short baseY = getLayerValue(14, 0, 3);
                // When stats[3] is positive, part 1 is drawn in the lower share with flag 0x4000
                // cleared. The flag is then set again and part 2 is clipped to the upper
                // remainder.
                if (player.attrs[3] > 0) {
                    gauge.flags &= ~0x4000;
                    int extra = player.attrs[3];
                    int extraMax = player.attrs[4];
                    setClipRect(0, baseY + gaugeTop + gaugeHeight - gaugeHeight * extra / extraMax, 176, gaugeHeight);
                    drawCellAnimated(14, 1, 0, 0);
                    setClipRect(0, 0, 176, 220);
                    gauge.flags |= 0x4000;
                    setClipRect(0, baseY + gaugeTop, 176, gaugeHeight - gaugeHeight * extra / extraMax);
                } else {
                    // The gauge fills by clipping: the clip top moves down as the value drops.
                    // With height 40, current 30 and maximum 120, filled is 10 and the clip starts
                    // 30 pixels down. A positive value always shows at least 1 pixel.
                    int filled = gaugeHeight * current / maximum;
                    if (current > 0 && filled == 0) {
                        filled = 1;
                    }
                    setClipRect(0, baseY + gaugeTop + gaugeHeight - filled, 176, gaugeHeight);
                }
                drawCellAnimated(14, 2, 0, 0);
                setClipRect(0, 0, 176, 220);
                // Charges show only in mode 3, as icons 8 pixels apart, with part 8 placed at the
                // last icon. Zero charges draws nothing.
                int charges = 0;
                if (player.attackMode == 3) {
                    charges = player.attrs[14];
                }
                if (charges > 0) {
                    drawCellAnimated(14, 6, 0, 0);
                    int charge;
                    for (charge = 0; charge < charges; charge++) {
                        drawCellAnimated(14, 7, charge * 8, 0);
                    }
                    drawCellAnimated(14, 8, 8 * (charge - 1), 0);
                }
                if (!player.isSwimming() && !player.isOnCannon()) {
                    int ammo;
                    if ((ammo = player.attrs[13]) < 0) {
                        ammo = 0;
                    }
                    // Ammo is split into tens and units digits added to the base frames; 47, for
                    // example, gives frames base+4 and base+7. Negative ammo shows as 0.
                    drawTile(14, 3, ammo / 10 + getLayerValue(14, 3, 6), 0, 0);
                    drawTile(14, 4, ammo % 10 + getLayerValue(14, 4, 6), 0, 0);
                }
                drawCellAnimated(14, 5, 0, 0);
            }
            Graphics tintGraphics = screenGraphics;
            if (fadeAlpha > 0) {
                cacheTile(colorValue | fadeAlpha << 24);
                paintTiles(tintGraphics, 0, 0, 176, 220);
            }
            if (flashTimer > 0) {
                int flashColor = 0xFF0000;
                if ((flashPhase -= 10) <= 0) {
                    flashPhase = 60;
                }
                // Alpha is 255 * flashPhase / 100. The phase runs 50, 40, 30, 20, 10, then wraps
                // to 60, so the border pulses; 50 gives alpha 127.
                cacheTile((255 * flashPhase / 100 << 24) | flashColor);
                paintTiles(screenGraphics, 5, 0, 166, 5);
                paintTiles(screenGraphics, 5, 215, 166, 5);
                paintTiles(screenGraphics, 0, 0, 5, 220);
                paintTiles(screenGraphics, 171, 0, 5, 220);
                flashTimer--;
            }
            // A negative blackoutOffset freezes the bars; otherwise they grow each frame until
            // blackoutMax.
            if (blackoutOffset >= 0) {
                blackoutOffset += blackoutStep;
            }
            if (blackoutOffset > 0) {
                if (blackoutOffset >= blackoutMax) {
                    blackoutOffset = blackoutMax;
                }
                screenGraphics.setColor(0);
                fillRect(0, 0, 176, blackoutOffset);
                fillRect(0, 220 - blackoutOffset, 176, blackoutOffset);
            }
            // The side bars narrow by barStep every frame and are drawn only while width remains.
            if ((barWidth -= barStep) > 0) {
                screenGraphics.setColor(0);
                fillRect(0, 0, barWidth, 220);
                fillRect(176 - barWidth, 0, barWidth, 220);
            }
            if (mapOpen) {
                updateLayerAnimations(29);
                drawCellAnimated(29, 0, 0, 0);
                drawCellAnimated(29, 1, 0, 0);
                drawCellAnimated(29, 2, 0, 0);
                drawCellAnimated(29, 3, 0, 0);
                drawCellAnimated(29, 4, 0, 0);
                if (mapCursor != null) {
                    mapCursor.render();
                }
                // Hints show only in state 68 with hints enabled, no acknowledgement and no
                // dialog. Each bit set in mapTutorialWays (1, 0x10, 0x40, 4) hides parts 5, 6, 7 and 8 in
                // that order.
                if (player.state == 68 && mapTutorialActive && !ackReceived && activeDialog == null) {
                    if ((mapTutorialWays & 1) == 0) {
                        drawCellAnimated(29, 5, 0, 0);
                    }
                    if ((mapTutorialWays & 0x10) == 0) {
                        drawCellAnimated(29, 6, 0, 0);
                    }
                    if ((mapTutorialWays & 0x40) == 0) {
                        drawCellAnimated(29, 7, 0, 0);
                    }
                    if ((mapTutorialWays & 4) == 0) {
                        drawCellAnimated(29, 8, 0, 0);
                    }
                }
            }
            if (overlayMode != 0) {
                Animation markerSprite = sprites[47];
                mapPanel.advance(scaledFrameDelta);
                mapPanel.setPosition(10, 160);
                mapPanel.draw();
                // When panelsVisible is set, the second panel is drawn instead of the markers.
                // Otherwise markers go on the item (mode 1) or the player (mode 2), plus ambient
                // units of kinds 27 and 4, each with its own frame.
                if (panelsVisible) {
                    secondMapPanel.advance(scaledFrameDelta);
                    secondMapPanel.setPosition(10, 160);
                    secondMapPanel.draw();
                } else {
                    if (overlayMode == 1) {
                        drawMapMarker(mapCursor, markerSprite, 102);
                    } else if (overlayMode == 2) {
                        drawMapMarker(player, markerSprite, 102);
                    }
                    for (int m = 0; m < mapUnitCount; m++) {
                        Entity other;
                        if ((other = mapUnits[m]).type == 27) {
                            drawMapMarker(other, markerSprite, 101);
                        } else if (other.type == 4) {
                            drawMapMarker(other, markerSprite, 103);
                        }
                    }
                }
                setClipRect(0, 0, 176, 220);
            }
            Player.drawMenu();
            if (transitionMode != 0) {
                screenGraphics.setColor(0);
                // The band shrinks from 110 toward transitionMinBand as fadeAmount falls. With
                // transitionMinBand 0, transitionLimit 10 and fadeAmount 5, the band is 110 - 110 * 5 / 10
                // = 55.
                transitionBand = 110 - (110 - transitionMinBand) * (transitionLimit - fadeAmount) / transitionLimit;
                fillRect(0, 0, 176, transitionBand);
                fillRect(0, 220 - transitionBand, 176, transitionBand);
            }
            if (blackoutActive) {
                cacheTile(-1090515650);
                paintTiles(screenGraphics, 0, 0, 176, 220);
            }
            if (activeDialog != null) {
                activeDialog.draw();
            }
            drawKeyPrompt();
        }
        if (player.isCursorIdle()) {
            // sight view: the background around the centre is scaled into the sight mask and drawn with its alpha
            deviceGraphics.setColor(0);
            fillRect(deviceGraphics, 0, 0, 176, 220);
            Graphics target = deviceGraphics;
            Image image = offscreenImage;
            // The source region is centred on the screen centre (88, 110) and clamped so it stays
            // inside the background image.
            int sourceX = 88 - (scaledWidth >> 1);
            int sourceY = 110 - (scaledHeight >> 1);
            int maskSize = imgWidth * imgHeight;
            // The sight view is drawn only when the mask has at least imgWidth * imgHeight
            // entries.
            if (sightMask != null && sightMask.length >= maskSize) {
                int[] imageBounds = new int[4];
                int[] regionBounds = new int[4];
                imageBounds[0] = 0;
                imageBounds[1] = 0;
                imageBounds[2] = image.getWidth();
                imageBounds[3] = image.getHeight();
                int regionX = clampValue(sourceX, imageBounds[0], imageBounds[2] - scaledWidth);
                int regionY = clampValue(sourceY, imageBounds[1], imageBounds[3] - scaledHeight);
                regionBounds[0] = regionX;
                regionBounds[1] = regionY;
                regionBounds[2] = regionX + scaledWidth;
                regionBounds[3] = regionY + scaledHeight;
                int regionSize = scaledWidth * scaledHeight;
                try {
                    int[] source = new int[regionSize];
                    image.getRGB(source, 0, scaledWidth, regionX, regionY, scaledWidth, scaledHeight);
                    if (sightPixels == null || sightPixels.length < maskSize) {
                        sightPixels = new int[maskSize];
                    }
                    int[] scaled = sightPixels;
                    int srcWidth = scaledWidth;
                    int srcHeight = scaledHeight;
                    int dstWidth = imgWidth;
                    int dstHeight = imgHeight;
                    // Nearest-neighbour scaling, filled backwards row by row. Stretching a 40-wide
                    // source to 80, for example, uses each source pixel twice.
                    for (int y = dstHeight - 1; y >= 0; y--) {
                        int rowStart = y * srcHeight / dstHeight * srcWidth;
                        int out = (y + 1) * dstWidth - 1;
                        for (int x = dstWidth - 1; x >= 0; x--) {
                            scaled[out--] = source[rowStart + x * srcWidth / dstWidth];
                        }
                    }
                    int index = 0;
                    for (int row = 0; row < imgHeight; row++) {
                        for (int col = 0; col < imgWidth; col++) {
                            // Each pixel keeps its RGB and takes alpha from bits 16 to 23 of the
                            // mask entry, so drawRGB with alpha processing cuts the view to the
                            // mask's shape.
                            sightPixels[index] = sightPixels[index] & 0xffffff | (sightMask[index] & 0xff0000) << 8;
                            index++;
                        }
                    }
                    int drawX = 88 - (imgWidth >> 1);
                    int drawY = 110 - (imgHeight >> 1);
                    target.drawRGB(sightPixels, 0, imgWidth, drawX, drawY, imgWidth, imgHeight, true);
                } catch (Exception ex) {
                    new StringBuffer().append("PaintSightArea Exception : ").append(ex.toString());
                }
            }
            // With flag 4 cleared, paint does not copy offscreenImage over the sight view drawn on the
            // device; the sight state sets it again on its next update.
            clearFlag(4);
            // screenGraphics now points at deviceGraphics, and stays that way after this method
            // returns.
            screenGraphics = deviceGraphics;
            if (sprites[1] != null) {
                short[] part = layers[28][4];
                int frames = sprites[animIndices[part[5]]].getFrameCount(part[7]);
                // The sight animation advances one frame every third tickCount tick, wraps at
                // its frame count, and is written into part[6] as the frame to draw.
                if (tickCount % 3 == 0) {
                    animTimer++;
                }
                if (animTimer >= frames) {
                    animTimer = 0;
                }
                part[6] = (short) animTimer;
                drawCellAnimated(28, 4, 0, 0);
            }
            // Outside these conditions fadeTimer is reset to 0; the texts are drawn only while it
            // stays below 32.
            if (!scriptInControl && (activeDialog == null || activeDialog != null && !activeDialog.isBlocking()) && cameraMode != 7 && fadeTimer < 32) {
                drawTextBlock(getLocalizedString(217), null, 28, 7, 0, 0, false);
                drawCellAnimated(28, 5, 0, 0);
                drawTextBlock(getLocalizedString(216), null, 28, 6, 0, 0, false);
            } else {
                fadeTimer = 0;
            }
        }
        paintActiveObjects(screenGraphics);
        Graphics textGraphics = screenGraphics;
        if (dialogText != null) {
            // reveals the text letter by letter, ending in a random capital
            dialogProgress[2]++;
            String shown;
            if (dialogProgress[2] < dialogProgress[1]) {
                shown = new StringBuffer().append(dialogText.substring(0, dialogProgress[2])).append((char) (65 + randomRange(0, 25))).toString();
            } else {
                shown = dialogText;
                dialogProgress[4] -= 3;
                if (dialogProgress[4] - 3 <= 0) {
                    dialogText = null;
                }
            }
            fonts[3].setPalette(0);
            fonts[3].drawString(textGraphics, shown, 20, 165, 20);
        }
        if (activeScript != null) {
            activeScript.render(screenGraphics);
        }
        if (fadeMode != 0) {
            Graphics fadeGraphics = screenGraphics;
            switch (fadeMode) {
                case 1:
                    // Mode 1 draws translucent black at 51, 102, 153 and 204, then from 255 on
                    // fills solid black every frame until the mode changes.
                    if ((fadeLevel += 51) < 255) {
                        cacheTile(fadeLevel << 24);
                        paintTiles(fadeGraphics, 0, 0, 176, 220);
                        break;
                    }
                    if (fadeLevel >= 255) {
                        fadeLevel = 255;
                        screenGraphics.setColor(0);
                        fillRect(0, 0, 176, 220);
                    }
                    break;
                case 2:
                    // Mode 2 lightens by 51 per frame and resets itself to mode 0 at level 0.
                    cacheTile((fadeLevel -= 51) << 24);
                    paintTiles(fadeGraphics, 0, 0, 176, 220);
                    if (fadeLevel <= 0) {
                        fadeMode = 0;
                        fadeLevel = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        // While blurActive is set and a menu is open, the screen for pendingScreen is opened again
        // every frame, with repaintBits reset first.
        if (blurActive && screenChangePending) {
            repaintBits = 0;
            setStage(pendingScreen);
        }
        if (markers != null) {
            for (int m = 0; m < markerCount; m++) {
                Marker marker;
                if ((marker = markers[m]).visible) {
                    marker.render();
                }
            }
        }
        if (player.paintOnTop) {
            player.paint(screenGraphics);
        }
        if (bannerVisible) {
            Graphics bannerGraphics = screenGraphics;
            // The banner moves down 6 pixels per frame and ends once bannerTimer passes 300, 51
            // frames after starting from 0.
            sprites[23].drawAnimationFrame(bannerGraphics, 0, 0, 88, bannerTimer, 0, 0, 0);
            if ((bannerTimer += 6) > 300) {
                bannerVisible = false;
                bannerTimer = 0;
            }
        }
    }

    /*
     * Runs three menu screens of a Canvas-based game (a main menu, a list screen and an options
     * screen), along with helpers for fonts, a moving text highlight and a shared blink animation.
     * Each run*Screen method is a handler selected by an event code. Code 0 builds the item list,
     * loads layers and starts a fade in; code 3 stores the selection in savedSelections and frees those
     * layers. Code 1 reads keys, handles a pending prompt result and schedules the next state
     * through transitionEndAction, nextState and backScreen; code 2 draws; code 4 arms cooldown. All state
     * lives in static fields, so the handlers talk to each other only through those fields and the
     * helper calls they share.
     */

    /**
     * Creates fonts only for the slots in fonts that are still null, and opens the "/4" pack only
     * when at least one of them is missing. The pack must be open before any createAnimation call and
     * is closed after the last one. Calling it a second time does nothing once all four slots are
     * filled.
     */
    private static void loadFonts() {
        if (fonts[1] == null || fonts[7] == null || fonts[8] == null || fonts[9] == null) {
            openArchive("/4");
            if (fonts[1] == null) {
                fonts[1] = createAnimation(1, 1, true, true);
            }
            if (fonts[7] == null) {
                fonts[7] = createAnimation(8, 3, 3, 2, false, false, false);
            }
            if (fonts[8] == null) {
                fonts[8] = createAnimation(10, 3, true, true);
                fonts[8] = createAnimation(10, 7, true, true);
            }
            if (fonts[9] == null) {
                fonts[9] = createAnimation(11, 1, false, false);
            }
            closeArchive();
        }
    }

    // Draws the text with one character highlighted, moving one step per call and pausing after each pass.
    private static void drawHighlightedText(Graphics graphics, Animation font, String text, int x, int y, int anchor) {
        StringBuffer buffer;
        while (true) {
            // Counting down the pause draws the whole text with only the leading "\\4" marker.
            if (highlightPauseTicks > 0) {
                highlightPauseTicks--;
                font.drawString(graphics, "\\4" + text, x, y, anchor);
                return;
            }
            buffer = new StringBuffer(text);
            if (highlightIndex < text.length()) {
                break;
            }
            highlightIndex = 0;
            highlightPauseTicks = 15;
        }
        // The marker after the character is inserted first, so that highlightIndex still points at
        // the same character when the "\\0" marker goes in front of it.
        buffer.insert(highlightIndex + 1, "\\4");
        buffer.insert(highlightIndex, "\\0");
        font.drawString(graphics, "\\4" + buffer.toString(), x, y, anchor);
        highlightIndex++;
    }

    /**
     * Only layer is read. On a blink phase the frame stored in cell 1 is advanced by
     * one and wraps to 0 once it passes fonts[9].lastPalette; with lastPalette 3, frame 3 becomes 0. The
     * same value is then written to cells 1, 2 and 3 so they stay in step, and all three cells are
     * drawn on every call.
     */
    private static void drawBlinkFrame(int layer, int j, int k, int l) {
        if (isBlinkPhase()) {
            short frame = getLayerValue(layer, 1, 8);
            setLayerValue(layer, 1, 8, ((frame + 1) > fonts[9].lastPalette) ? 0 : frame + 1);
            setLayerValue(layer, 2, 8, ((frame + 1) > fonts[9].lastPalette) ? 0 : frame + 1);
            setLayerValue(layer, 3, 8, ((frame + 1) > fonts[9].lastPalette) ? 0 : frame + 1);
        }
        drawCellAnimated(layer, 1, 0, 0);
        drawCellAnimated(layer, 2, 0, 0);
        drawCellAnimated(layer, 3, 0, 0);
    }

    private static void runMainScreen(int event) {
        // Entering: when unlockedChapters is 1 or less there is no save, so the first entry with id 108
        // is replaced by 307. The locked entries 76 and 79 are removed.
        if (event == 0) {
            initList(0, mainMenuItems, 11);
            if (!(saveExists = (unlockedChapters > 1))) {
                for (int k = 0; k < itemCount; k++) {
                    if (listEntries[k] == 108) {
                        listEntries[k] = 307;
                        break;
                    }
                }
            }
            if (!ScreenRenderer.isUnlockedA()) {
                disableListItem(76, true);
            }
            if (!ScreenRenderer.isUnlockedB()) {
                disableListItem(79, true);
            }
            // Fade in and load the menu layer (4) together with the two prompt layers (6 and 10)
            // drawn below.
            setTransition(-8, -6, false);
            setTransition(1);
            loadLayer(4, true, true);
            loadLayer(6, true, false);
            loadLayer(10, true, false);
            // Cleared here so that only an event 4 can start the playSound countdown.
            cooldown = 0;
            // Coming back from screen 4 or 3, or from 24 once sound 0 has stopped, sends one key
            // at once.
            if (lastScreen == 4 || lastScreen == 3 || (lastScreen == 24 && !SoundLoader.isChannelPlaying(0))) {
                playSound(0, 0);
            }
        }
        if (event == 3) {
            // Each screen keeps its selection in the savedSelections slot that matches the first
            // argument it gives to initList.
            savedSelections[0] = selectedIndex;
            releaseLayer(4, false);
            releaseLayer(6, false);
            releaseLayer(10, false);
        }
        if (event == 1) {
            // A prompt result takes the whole frame: a confirmed 41 ends the app and returns
            // before updateTransition, and a confirmed 44 starts a new game at state 11 with
            // settings reset.
            if (messageAnswered) {
                messageAnswered = false;
                if (messageTextId == 41 && messageAnswer == 1) {
                    GloftGRFS.instance.destroyApp(true);
                    return;
                }
                if (messageTextId == 44 && messageAnswer == 1) {
                    transitionEndAction = 4;
                    nextState = 11;
                    setTransition(-1);
                    transitionTime = 0L;
                    animating = false;
                    resetSettings();
                    backScreen = 6;
                    savedSelections[1] = 0;
                }
            } else {
                updateLayerAnimations(4);
                // Secret key sequences; completing the first one skips the second for this frame
                secretCodes: {
                    if (isKeyHeld(firstSecretCode[shakeAmount])) {
                        if (++shakeAmount == firstSecretCode.length) {
                            shakeAmount = 0; transitionEndAction = 2; showMessage(getLocalizedString(104));
                            break secretCodes;
                        }
                    } else {
                        shakeAmount = 0;
                    }
                    if (isKeyHeld(secondSecretCode[scrollVelocity])) {
                        if (++scrollVelocity == secondSecretCode.length) {
                            scrollVelocity = 0; transitionEndAction = 2; showMessage(getLocalizedString(105));
                        }
                    } else {
                        scrollVelocity = 0;
                    }
                }
                // Grid movement backwards: inside (0, gridCellCount) it steps by 2, otherwise by 1,
                // wrapping below 0 to the last entry. For example, with gridCellCount 4, index 3
                // goes to 1 and index 4 goes to 3.
                if (isKeyHeld(1024 | 4)) {
                    playSoundOnce(35);
                    if ((selectedIndex < gridCellCount) && (selectedIndex > 0)) {
                        selectedIndex -= 2;
                    } else {
                        selectedIndex--;
                    }
                    if (selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }
                }
                // Forwards: below gridBottomRight it steps by 2, otherwise by 1, and it wraps to 0 past
                // the end.
                if (isKeyHeld(256 | 2048)) {
                    playSoundOnce(35);
                    if (selectedIndex < gridBottomRight) {
                        selectedIndex += 2;
                    } else {
                        selectedIndex++;
                    }
                    if (selectedIndex >= itemCount) {
                        selectedIndex = 0;
                    }
                }
                // Sideways moves happen only from the listed edge indices, so the selection moves
                // between the two columns without wrapping.
                if (isKeyHeld(4096 | 16)) {
                    if ((selectedIndex == gridTopRight) || (selectedIndex == gridBottomRight)) {
                        playSoundOnce(35);
                        selectedIndex--;
                    }
                }
                if (isKeyHeld(8192 | 64)) {
                    if ((selectedIndex == 0) || (selectedIndex == gridBottomLeft)) {
                        playSoundOnce(35);
                        selectedIndex++;
                    }
                }
                // Ids are compared after masking with 0xfffffff, which drops the top four flag
                // bits. Every confirm fades out and resets transitionTime, even when the id matches none
                // of the branches.
                if (isKeyHeld(32768 | 16384 | 32)) {
                    playSoundOnce(36);
                    if ((listEntries[selectedIndex] & 0xfffffff) == 75) {
                        // With a save present, starting first raises prompt 44, and the new game
                        // begins only once the messageAnswered branch above sees that prompt confirmed.
                        if (saveExists) {
                            transitionEndAction = 2;
                            showConfirmMessage(44, 0, true, true);
                        } else {
                            transitionEndAction = 4;
                            nextState = 11;
                            backScreen = 6;
                            chapter = 0;
                            savedSelections[1] = 0;
                        }
                        keyLocked = false;
                    } else if ((listEntries[selectedIndex] & 0xfffffff) == 108) {
                        transitionEndAction = 4;
                        nextState = 7;
                        backScreen = 6;
                        keyLocked = false;
                    } else if ((listEntries[selectedIndex] & 0xfffffff) == 307) {
                        transitionEndAction = 1;
                        nextState = 17;
                        loadPhase = 1;
                        selectedDifficulty = 0;
                        chapter = 0;
                        keyLocked = true;
                    } else if ((listEntries[selectedIndex] & 0xfffffff) == 76) {
                        transitionEndAction = 4;
                        nextState = 24;
                        dirtyFlagC = false;
                    } else if ((listEntries[selectedIndex] & 0xfffffff) == 79) {
                        transitionEndAction = 4;
                        nextState = 24;
                        dirtyFlagC = true;
                    } else if ((listEntries[selectedIndex] & 0xfffffff) == 81) {
                        transitionEndAction = 4;
                        nextState = 8;
                        backScreen = 6;
                        // Clears slot 2, the slot the list screen fills with its selection on
                        // exit, so that screen opens with a fresh selection.
                        savedSelections[2] = 0;
                    } else if ((listEntries[selectedIndex] & 0xfffffff) == 82) {
                        transitionEndAction = 4;
                        nextState = 15;
                    }
                    setTransition(-1);
                    transitionTime = 0L;
                }
                // This key asks prompt 41, which the messageAnswered branch turns into destroyApp once it is
                // confirmed.
                if (isKeyHeld(65536)) {
                    playSoundOnce(36);
                    transitionEndAction = 2;
                    showConfirmMessage(41, 0, true, true);
                    setTransition(-1);
                    transitionTime = 0L;
                }
                // Trace with a frameDelta of 50, starting from 350: 300, 250, 200, 150 and 100
                // send nothing; keys are sent at 100 and at 50, and the countdown then stops at 0.
                if (cooldown > 0) {
                    if (cooldown < 116) {
                        playSound(0, 0);
                    }
                    cooldown -= frameDelta;
                }
            }
            updateTransition(true);
        }
        if (event == 2) {
            // Skip drawing unless something is animating or a redraw is forced.
            if (!animating && !resumed) return;
            int i;
            // While a prompt is shown, its panel is drawn instead of the list: layer 6 for 44 and
            // layer 10 for 41. messageAnswer picks which of the two answer cells and message pairs
            // is highlighted.
            if (messageShown) {
                if (messageTextId == 44) {
                    updateLayerAnimations(6);
                    drawLayerShapes(6);
                    drawBlinkFrame(6, 1, 2, 3);
                    drawCellAnimated(6, 4, 0, 0);
                    drawText(getLocalizedString(75), 6, 5);
                    // Text 218 switches between cells 7 and 6 on each blink phase.
                    if (isBlinkPhase()) {
                        drawText(getLocalizedString(218), 6, 7);
                    } else {
                        drawText(getLocalizedString(218), 6, 6);
                    }
                    drawWrappedText(getLocalizedString(44), 6, 12, 0, 0);
                    if (messageAnswer == 1) {
                        drawCellAnimated(6, 8, 0, 0);
                        drawMessage(6, 11, 0, 0);
                        drawMessage(6, 13, 0, 0);
                    } else {
                        drawCellAnimated(6, 9, 0, 0);
                        drawMessage(6, 14, 0, 0);
                        drawMessage(6, 10, 0, 0);
                    }
                } else if (messageTextId == 41) {
                    updateLayerAnimations(10);
                    drawLayerShapes(10);
                    drawBlinkFrame(10, 1, 2, 3);
                    drawCellAnimated(10, 4, 0, 0);
                    drawMessage(10, 5, 0, 0);
                    drawCellAnimated(10, messageAnswer == 1 ? 6 : 7, 0, 0);
                    drawMessage(10, (messageAnswer == 1 ? 9 : 8), 0, 0);
                    drawMessage(10, (messageAnswer == 0 ? 11 : 10), 0, 0);
                }
            } else {
                if (transitionDirection == -1) return;
                drawLayerShapes(4);
                drawBlinkFrame(4, 1, 2, 3);
                // Draws at most visibleCount rows. A negative firstVisibleItem can make the modulo
                // negative, and such rows are skipped.
                for (i = 0; i < ((itemCount < visibleCount) ? itemCount : visibleCount); i++) {
                    int entry = (firstVisibleItem + i) % itemCount;
                    if (entry < 0) continue;
                    // Example without currentList: entry = 2 gets the title text followed by "
                    // 3".
                    String label = ((currentList != null) ? getLocalizedString(listEntries[entry] & 0xfffffff) : (getLocalizedString(listTitleId) + " " + (entry + 1))).toUpperCase();
                    if (selectedIndex != i) {
                        if ((ScreenRenderer.isUnlockedA()) && (ScreenRenderer.isUnlockedB()) && ((listEntries[entry] == 76) || (listEntries[entry] == 79))) {
                            drawCellAnimated(4, (selectedIndex == i) ? (11 + i) : (5 + i), 0, -20);
                            drawTextAt(label, 4, ((i == selectedIndex) ? 23 : 17) + i, 0, -20);
                        } else {
                            drawCellAnimated(4, (selectedIndex == i) ? (11 + i) : (5 + i), 0, 0);
                            drawText(label, 4, ((i == selectedIndex) ? 23 : 17) + i);
                        }
                    }
                    if (listEntries[entry] == 76) {
                        ScreenRenderer.drawIcon(screenGraphics, backgroundImage, getLayerValue(4, 4, 2), getLayerValue(4, 4, 3) + ((ScreenRenderer.isUnlockedA() && ScreenRenderer.isUnlockedB()) ? -20 : 0), 6);
                    }
                }
                // The selected row is drawn after the loop so it sits on top. With both unlocks
                // active, entries 76 and 79 are offset by -20, as is the icon drawn for 76.
                if ((ScreenRenderer.isUnlockedA()) && (ScreenRenderer.isUnlockedB()) && ((listEntries[selectedIndex] == 76) || (listEntries[selectedIndex] == 79))) {
                    drawCellAnimated(4, 11 + selectedIndex, 0, -20);
                    drawTextAt(getLocalizedString(listEntries[selectedIndex]), 4, 23 + selectedIndex, 0, -20);
                } else {
                    drawCellAnimated(4, 11 + selectedIndex, 0, 0);
                    drawText(getLocalizedString(listEntries[selectedIndex]), 4, 23 + selectedIndex);
                }
            }
        }
        if (event == 4) {
            // Event 4 arms the countdown handled in the update branch, and it clears any pending
            // answer while a prompt is open.
            cooldown = 350;
            if (messageShown) {
                messageAnswer = 0;
            }
        }
    }

    private void runListScreen(int event) {
        if (event == 0) {
            // Builds the list in slot 2 and loads layers 20 and 23. Leaving saves the selection
            // and calls saveSettings(1).
            initList(2, listScreenItems, 11);
            setTransition(-7, -6, false);
            setTransition(1);
            loadLayer(20, true, true);
            loadLayer(23, true, true);
        }
        if (event == 3) {
            savedSelections[2] = selectedIndex;
            releaseLayer(20, false);
            releaseLayer(23, false);
            saveSettings(1);
        }
        if (event == 1) {
            updateLayerAnimations(20);
            if (transitionDirection != -1) {
                // scrollList handles navigation here. Confirm is checked before back, so when
                // both keys are pressed in the same frame only confirm acts.
                scrollList(true);
                if (isKeyHeld(32768 | 16384 | 32)) {
                    playSoundOnce(36);
                    // Confirm ids 337, 82 and 84 lead to states 30, 15 and 18, each with a
                    // backScreen of 8.
                    if ((listEntries[selectedIndex] & 0xfffffff) == 337) {
                        transitionEndAction = 4;
                        nextState = 30;
                        backScreen = 8;
                    } else if ((listEntries[selectedIndex] & 0xfffffff) == 82) {
                        transitionEndAction = 4;
                        nextState = 15;
                        backScreen = 8;
                    } else if ((listEntries[selectedIndex] & 0xfffffff) == 84) {
                        transitionEndAction = 4;
                        nextState = 18;
                        backScreen = 8;
                    }
                    setTransition(-1);
                    transitionTime = 0L;
                } else if (isKeyHeld(65536)) {
                    playSoundOnce(34);
                    transitionEndAction = 4;
                    nextState = 6;
                    setTransition(-1);
                    transitionTime = 0L;
                }
            }
            // Same countdown as on the main menu, but this screen does not check transitionDirection before
            // running it.
            if (cooldown > 0) {
                if (cooldown < 116) {
                    playSound(0, 0);
                }
                cooldown -= frameDelta;
            }
            updateTransition(true);
        }
        if (event == 2) {
            if (!animating && !resumed) return;
            drawLayerShapes(20);
            drawBlinkFrame(20, 1, 2, 3);
            drawText(getLocalizedString(81), 20, 4);
            // Rows here are not upper-cased. The selected row uses cells 7+i and 11+i, the others
            // use 5+i and 9+i.
            for (int i = 0; i < ((itemCount < visibleCount) ? itemCount : visibleCount); i++) {
                int entry = (firstVisibleItem + i) % itemCount;
                if (entry < 0) continue;
                String label = ((currentList != null) ? getLocalizedString(listEntries[entry] & 0xfffffff) : (getLocalizedString(listTitleId) + " " + (entry + 1)));
                if (i == selectedIndex) {
                    drawCellAnimated(20, 7 + i, 0, 0);
                    drawText(label, 20, 11 + i);
                } else {
                    drawCellAnimated(20, 5 + i, 0, 0);
                    drawText(label, 20, 9 + i);
                }
            }
        }
        if (event == 4) {
            cooldown = 350;
            if (messageShown) {
                messageAnswer = 0;
            }
        }
    }

    private static void runOptionsScreen(int event) {
        if (event == 0) {
            // Item 99 is dropped when chapter and unlockedChapters are 0 and there is no save. Arriving from
            // screen 8 always starts on the first entry.
            initList(3, optionsItems, 11);
            if ((chapter == 0) && (unlockedChapters == 0) && !saveExists) {
                disableListItem(99, false);
            }
            setTransition(-7, -6, false);
            setTransition(1);
            loadLayer(32, true, true);
            loadLayer(23, true, true);
            if (lastScreen == 8) {
                selectedIndex = 0;
            }
        }
        if (event == 3) {
            savedSelections[3] = selectedIndex;
            releaseLayer(32, false);
            releaseLayer(23, false);
            saveSettings(1);
        }
        if (event == 1) {
            // Any prompt result fades out. A confirmed 102 resets settings, removes item 99, shows
            // text 103 and sets messageShown so that the draw branch shows that text.
            if (messageAnswered) {
                messageAnswered = false;
                setTransition(-1);
                transitionTime = 0L;
                if (messageTextId == 102 && messageAnswer == 1) {
                    resetSettings();
                    disableListItem(99, false);
                    transitionEndAction = 2;
                    showMessage(getLocalizedString(103));
                    messageShown = true;
                    selectedIndex = 0;
                }
            } else {
                if (transitionDirection != -1) {
                    // Two-column grid: moves backwards by whole rows of 2 and keeps stepping past
                    // entries whose 0x80000000 flag is set. With itemCount 6, index 1 becomes -1,
                    // which wraps to 5. The loop ends only if some reachable entry lacks the flag.
                    if (isKeyHeld(1024 | 4)) {
                        playSoundOnce(35);
                        do {
                            selectedIndex -= 2;
                            if (selectedIndex < 0) {
                                selectedIndex = itemCount + selectedIndex;
                            }
                        } while ((listEntries[selectedIndex] & 0x80000000) == 0x80000000);
                    }
                    if (isKeyHeld(256 | 2048)) {
                        playSoundOnce(35);
                        // Forwards by 2, wrapping by subtraction: with itemCount 6, index 5
                        // becomes 7 and then 1.
                        do {
                            selectedIndex += 2;
                            if (selectedIndex >= itemCount) {
                                selectedIndex -= itemCount;
                            }
                        } while ((listEntries[selectedIndex] & 0x80000000) == 0x80000000);
                    }
                    // An odd index is the right column, so moving left always lands on its even
                    // partner.
                    if (isKeyHeld(4096 | 16)) {
                        if ((selectedIndex % 2) != 0) {
                            playSoundOnce(35);
                            selectedIndex--;
                        }
                    }
                    // Moves right only into an unflagged partner, and reads
                    // listEntries[selectedIndex + 1], so every even index that can be reached
                    // needs an entry after it.
                    if (isKeyHeld(8192 | 64)) {
                        if ((selectedIndex % 2) == 0) {
                            if ((listEntries[selectedIndex + 1] & 0x80000000) != 0x80000000) {
                                playSoundOnce(35);
                                selectedIndex++;
                            }
                        }
                    }
                    if (isKeyHeld(32768 | 16384 | 32)) {
                        playSoundOnce(36);
                        if ((listEntries[selectedIndex] & 0xfffffff) == 99) {
                            transitionEndAction = 2;
                            showConfirmMessage(102, 0, true, true);
                            setTransition(-1);
                            transitionTime = 0L;
                        } else if ((listEntries[selectedIndex] & 0xfffffff) == 31) {
                            transitionEndAction = 4;
                            nextState = 10;
                            setTransition(-1);
                            transitionTime = 0L;
                        } else if ((listEntries[selectedIndex] & 0xfffffff) == 100) {
                            // Toggling flips vibrationOn, vibrates for 300, and leaves the screen
                            // with no state change or fade.
                            vibrationOn = !vibrationOn;
                            vibrate(300);
                            transitionEndAction = 0;
                        } else if ((listEntries[selectedIndex] & 0xfffffff) == 59) {
                            transitionEndAction = 4;
                            nextState = 11;
                            backScreen = 30;
                            setTransition(-1);
                            transitionTime = 0L;
                        }
                    } else if (isKeyHeld(65536)) {
                        playSoundOnce(34);
                        transitionEndAction = 4;
                        nextState = 8;
                        setTransition(-1);
                        transitionTime = 0L;
                    }
                }
                // Unlike the other screens, keys are sent only when musicEnabled is set and sound 0 is
                // not playing.
                if (cooldown > 0) {
                    if (cooldown < 116) {
                        if (musicEnabled) {
                            if (!SoundLoader.isChannelPlaying(0)) {
                                playSound(0, 0);
                            }
                        }
                    }
                    cooldown -= frameDelta;
                }
            }
            updateTransition(true);
        }
        if (event == 2) {
            if (!animating && !resumed) return;
            if (messageShown) {
                updateLayerAnimations(23);
                // Any prompt other than 102 draws only cell 0, the blink and currentText. Prompt
                // 102 draws the full answer panel in the same style as the main menu.
                if (messageTextId != 102) {
                    drawCellAnimated(23, 0, 0, 0);
                    drawBlinkFrame(23, 1, 2, 3);
                    drawWrappedText(currentText, 23, 12, 0, 0);
                    if ((System.currentTimeMillis() & 512) != 0) {
                    }
                } else {
                    drawLayerShapes(23);
                    drawBlinkFrame(23, 1, 2, 3);
                    drawText(getLocalizedString(99), 23, 5);
                    if (isBlinkPhase()) {
                        drawText(getLocalizedString(218), 23, 7);
                    } else {
                        drawText(getLocalizedString(218), 23, 6);
                    }
                    drawWrappedText(currentText, 23, 12, 0, 0);
                    if (messageAnswer == 1) {
                        drawCellAnimated(23, 8, 0, 0);
                        drawMessage(23, 11, 0, 0);
                        drawMessage(23, 13, 0, 0);
                    } else {
                        drawCellAnimated(23, 9, 0, 0);
                        drawMessage(23, 14, 0, 0);
                        drawMessage(23, 10, 0, 0);
                    }
                }
                updateLayerAnimations(23);
            } else {
                updateLayerAnimations(32);
                drawLayerShapes(32);
                drawBlinkFrame(32, 1, 2, 3);
                drawText(getLocalizedString(337), 32, 4);
                for (int i = 0; i < ((itemCount < visibleCount) ? itemCount : visibleCount); i++) {
                    int entry = (firstVisibleItem + i) % itemCount;
                    if (entry < 0) continue;
                    String label = ((currentList != null) ? getLocalizedString(listEntries[entry] & 0xfffffff) : (getLocalizedString(listTitleId) + " " + (entry + 1))).toUpperCase();
                    // Entry 100 shows its current setting: onOffLabels[0] when vibrationOn is set,
                    // onOffLabels[1] otherwise. Text modes 5, 3 and 0 use ": " as the separator,
                    // and all other modes use " : ".
                    if (listEntries[entry] == 100) {
                        if ((languageIndex == 5) || (languageIndex == 3) || (languageIndex == 0)) {
                            label += ": " + getLocalizedString(onOffLabels[vibrationOn ? 0 : 1]);
                        } else {
                            label += " : " + getLocalizedString(onOffLabels[vibrationOn ? 0 : 1]);
                        }
                    }
                    if (i != selectedIndex) {
                        // Flagged entries all share cell 21 and text cell 22 instead of per-row
                        // cells.
                        if ((listEntries[i] & 0x80000000) == 0x80000000) {
                            drawCellAnimated(32, 21, 0, 0);
                            drawText(label, 32, 22);
                        } else {
                            drawCellAnimated(32, 5 + i, 0, 0);
                            drawText(label, 32, 13 + i);
                        }
                    }
                }
                // The selected entry is drawn last, with cells 9+selectedIndex and
                // 17+selectedIndex, and gets the same setting suffix when it is entry 100.
                drawCellAnimated(32, 9 + selectedIndex, 0, 0);
                String selectedLabel = getLocalizedString(listEntries[selectedIndex]);
                if (listEntries[selectedIndex] == 100) {
                    if ((languageIndex == 5) || (languageIndex == 3) || (languageIndex == 0)) {
                        selectedLabel += ": " + getLocalizedString(onOffLabels[vibrationOn ? 0 : 1]);
                    } else {
                        selectedLabel += " : " + getLocalizedString(onOffLabels[vibrationOn ? 0 : 1]);
                    }
                }
                drawText(selectedLabel, 32, 17 + selectedIndex);
            }
        }
        if (event == 4) {
            // Arms the same countdown as the other screens, and drops any pending answer while
            // messageShown is set.
            cooldown = 350;
            if (messageShown) {
                messageAnswer = 0;
            }
        }
    }

    /*
     * Runs a screen state machine for menus and for loading a level. Each run*Menu method takes a
     * step code: 0 enters the screen (builds the item list, sets the soft keys, loads layers and
     * starts an opening transition), 1 updates one frame (moves the selection, handles key masks
     * and picks nextState before a closing transition), 2 draws, 3 leaves (frees layers) and 4 arms
     * a cooldown or resets the selection. The static fields selectedIndex, firstVisibleItem,
     * itemCount, visibleCount, currentList, listEntries, transitionEndAction, nextState and transitionTime
     * carry state between these steps and between screens. startLevel rebuilds the world either
     * from a saved byte record or fresh from entry data.
     */

 /**
  * Main menu handler. Entering clamps the remembered choice selectedDifficulty into the valid range.
  * Committing either closes back to state 30 or jumps straight into state 17 through setStage(4),
  * and then saves settings.
  */
 private void runMainMenu(int step) {
        if (step == 0) {
            initList(-1, difficultyItems, 11);
            loadLayer(12, true, true);
            // Without hardUnlocked, item 62 is removed and the valid range shrinks to 0..1, so
            // selectedDifficulty 2 also falls back to 1.
            if (!hardUnlocked) {
                disableListItem(62, false);
                if (selectedDifficulty < 0 || selectedDifficulty > 1) {
                    selectedDifficulty = 1;
                }
            } else if (selectedDifficulty < 0 || selectedDifficulty > 2) {
                selectedDifficulty = 1;
            }
            // The list opens on the last committed choice.
            selectedIndex = selectedDifficulty;
            setTransition(-7, -6, false);
            setTransition(1);
            animating = true;
        }
        if (step == 3) {
            releaseLayer(12, false);
        }
        if (step == 1) {
            if (transitionDirection != -1) {
                scrollList(true);
                // Mask 49184 commits the highlighted entry and remembers it in selectedDifficulty for the
                // next visit.
                if (isKeyHeld(49184)) {
                    selectedDifficulty = selectedIndex;
                    playSoundOnce(36);
                    transitionEndAction = 4;
                    // Only backScreen 30 uses a closing transition. Every other case resets
                    // transitionEndAction to 0 and switches immediately with loadPhase 1 and backScreen
                    // 11.
                    if (backScreen == 30) {
                        nextState = 30;
                        setTransition(-1);
                        transitionTime = 0L;
                    } else {
                        transitionEndAction = 0;
                        nextState = 17;
                        loadPhase = 1;
                        backScreen = 11;
                        setStage(4);
                    }
                    saveSettings(1);
                } else if (isKeyHeld(65536)) {
                    playSoundOnce(34);
                    transitionEndAction = 4;
                    nextState = backScreen;
                    setTransition(-1);
                    transitionTime = 0L;
                }
            }
            // Trace for a step-4 value of 350 with frameDelta 50: 350, 300, 250, 200 and 150 send
            // nothing, 100 and 50 each send once, and at 0 the block stops running.
            if (cooldown > 0) {
                if (cooldown < 116) {
                    playSound(0, 0);
                }
                cooldown -= frameDelta;
            }
            updateTransition(true);
        }
        if (step == 2) {
            // Static frames are not redrawn; drawing happens only while a transition animates or a
            // redraw is forced.
            if (!animating && !resumed) {
                return;
            }
            drawLayerShapes(12);
            drawBlinkFrame(12, 1, 2, 3);
            drawText(getLocalizedString(59), 12, 4);
            // The visible window wraps around the list. For example, itemCount 5, firstVisibleItem
            // 3 and visibleCount 4 draw indices 3, 4, 0, 1. With itemCount 0 the bound is 0, so
            // the modulo never runs.
            for (int slot = 0; slot < (itemCount < visibleCount ? itemCount : visibleCount); slot++) {
                int listIndex;
                if ((listIndex = (firstVisibleItem + slot) % itemCount) >= 0) {
                    // With no currentList, each row is the title string plus a 1-based number, so
                    // index 2 reads as the title followed by " 3", all in upper case.
                    String displayName = (currentList != null ? getLocalizedString(listEntries[listIndex] & 0xfffffff)
                            : new StringBuffer().append(getLocalizedString(listTitleId)).append(" ").append(listIndex + 1).toString()).toUpperCase();
                    // Bit 31 equals Integer.MIN_VALUE, so this tests only the top flag bit of the
                    // row's word.
                    if ((listEntries[listIndex] & 0x80000000) == Integer.MIN_VALUE) {
                        drawCellAnimated(12, 11, 0, 0);
                        drawText(displayName, 12, slot + 15);
                    } else if (listIndex != selectedIndex) {
                        drawCellAnimated(12, slot + 5, 0, 0);
                        drawText(displayName, 12, slot + 12);
                    }
                }
            }
            // The cursor cell row follows the selection: selection 2 uses row 10 and text row 20.
            drawCellAnimated(12, 8 + selectedIndex, 0, 0);
            drawText(getLocalizedString(listEntries[selectedIndex] & 0xfffffff), 12, 18 + selectedIndex);
            updateLayerAnimations(12);
        }
        if (step == 4) {
            cooldown = 350;
        }
    }

    /**
     * Settings menu holding two on/off options. Id 32 flips musicEnabled and id 311 flips soundEffectsEnabled.
     * Back returns to state 30, and leaving saves settings so the toggles are written out.
     */
    private void runToggleMenu(int step) {
        if (step == 0) {
            initList(-1, toggleMenuItems, 11);
            setTransition(-7, -6, false);
            loadLayer(21, true, true);
            setTransition(1);
            animating = true;
        }
        if (step == 3) {
            releaseLayer(21, false);
            saveSettings(1);
        }
        if (step == 1) {
            updateLayerAnimations(21);
            if (transitionDirection != -1) {
                scrollList(true);
                if (isKeyHeld(49184)) {
                    if ((listEntries[selectedIndex] & 0xfffffff) == 32) {
                        // soundEnabled, which playSound and playSoundOnce read, always equals musicEnabled ||
                        // soundEffectsEnabled after either toggle. Turning musicEnabled off stops sound
                        // channel 0, and turning it on sends key 0 instead.
                        soundEnabled = (musicEnabled = !musicEnabled) || soundEffectsEnabled;
                        if (!musicEnabled) {
                            SoundLoader.stopChannel(0);
                        } else {
                            playSound(0, 0);
                        }
                    } else if ((listEntries[selectedIndex] & 0xfffffff) == 311) {
                        soundEffectsEnabled = !soundEffectsEnabled;
                        soundEnabled = musicEnabled || soundEffectsEnabled;
                        playSoundOnce(36);
                    }
                } else if (isKeyHeld(65536)) {
                    playSoundOnce(34);
                    transitionEndAction = 4;
                    nextState = 30;
                    setTransition(-1);
                    transitionTime = 0L;
                }
            }
            // Same cooldown countdown as the main menu: key 0 is resent on each frame while the
            // value lies between 1 and 115.
            if (cooldown > 0) {
                if (cooldown < 116) {
                    playSound(0, 0);
                }
                cooldown -= frameDelta;
            }
            updateTransition(true);
        }
        if (step == 2) {
            if (!animating && !resumed) {
                return;
            }
            drawLayerShapes(21);
            drawBlinkFrame(21, 1, 2, 3);
            drawText(getLocalizedString(31), 21, 4);
            for (int slot = 0; slot < (itemCount < visibleCount ? itemCount : visibleCount); slot++) {
                int listIndex;
                if ((listIndex = (firstVisibleItem + slot) % itemCount) >= 0) {
                    String displayName = (currentList != null ? getLocalizedString(listEntries[listIndex] & 0xfffffff)
                            : new StringBuffer().append(getLocalizedString(listTitleId)).append(" ").append(listIndex + 1).toString()).toUpperCase();
                    String prefix;
                    // Text modes 5, 3 and 0 put no space before the colon; every other mode uses "
                    // : ".
                    if (languageIndex != 5 && languageIndex != 3 && languageIndex != 0) {
                        prefix = new StringBuffer().append(displayName).append(" : ").toString();
                    } else {
                        prefix = new StringBuffer().append(displayName).append(": ").toString();
                    }
                    String label;
                    // Item 32 shows the musicEnabled state and every other item shows soundEffectsEnabled,
                    // using string 36 when true and 37 when false.
                    if (listEntries[listIndex] == 32) {
                        label = new StringBuffer().append(prefix).append(musicEnabled ? getLocalizedString(36) : getLocalizedString(37)).toString();
                    } else {
                        label = new StringBuffer().append(prefix).append(soundEffectsEnabled ? getLocalizedString(36) : getLocalizedString(37)).toString();
                    }
                    // The highlight is chosen by slot position, so the selected row uses rows
                    // slot+7 and slot+11, while the others use slot+5 and slot+9.
                    if (slot == selectedIndex) {
                        drawCellAnimated(21, slot + 7, 0, 0);
                        drawText(label, 21, slot + 11);
                    } else {
                        drawCellAnimated(21, slot + 5, 0, 0);
                        drawText(label, 21, slot + 9);
                    }
                }
            }
        }
        if (step == 4) {
            cooldown = 350;
        }
    }

    /**
     * Clears the current world, then either restores a level from saveBuffer and entityRecords
     * (when continuing and canLoad() allows) or builds it fresh from entityRecords. The restore path
     * starts the timer and sound playback and returns early.
     */
    private static void startLevel(boolean newGame) {
        resetFlags();
        clearEntities();
        resetGameState(false);
        // The old camera target is disposed before the reference is dropped, so a new level never
        // shares it.
        if (activeScript != null) {
            activeScript.dispose();
        }
        activeScript = null;
        if (hasFlag(3)) {
            sendCommand(201, 50);
        }
        loadTileMap(true);
        // Continuing a game, rather than starting a new one, increments stat 3 in both paths.
        if (!newGame) {
            incrementStat(3);
        }
        // Restore the level from the saved record; otherwise start it fresh below.
        if (!newGame && canLoad()) {
            // Both counters start at zero here and later receive levelStats[4] and tallyBonus.
            tallyCount = 0;
            tallyTarget = 0;
            if (canLoad() && entityRecords != null) {
                // Header offsets: 0/2 camera, 4 draw layer, 6 facing, 8 ride uid, 10 ride
                // int, 14 path node, 16 owner uid, 18 freezeTimeLeft, 22 scrollTextY, 26 alert level, 28-32
                // player params, 34 selection uid, 36-46 timers and lives, 48-49 bonus mode, 50
                // record count.
                camLeft = readShort(saveBuffer, 0);
                camTop = readShort(saveBuffer, 2);
                short layer = readShort(saveBuffer, 4);
                levelStats[0] = readShort(saveBuffer, 36);
                levelStats[1] = readShort(saveBuffer, 38);
                levelStats[2] = readShort(saveBuffer, 40);
                levelStats[4] = readShort(saveBuffer, 44);
                tallyBonus = readShort(saveBuffer, 46);
                // Java bytes are signed, so stored values from 0x80 up count as false, just like
                // 0.
                boolean bonusEnabled = saveBuffer[48] >= 1;
                setBonusMode(bonusEnabled, saveBuffer[49]);
                short entryTotal = readShort(saveBuffer, 50);
                int pos = 0;
                // Each entityRecords group becomes one shorts array. shorts[0] is the kind passed to
                // Entity.create, and shorts[1] is the type code matched against saved records. For
                // example, count 2 followed by bytes 05 00 10 01 gives {5, 272}.
                while (pos < entityRecords.length) {
                    int count;
                    short[] shorts = new short[count = entityRecords[pos++] & 0xff];
                    for (int j = 0; j < count; j++) {
                        shorts[j] = (short) (entityRecords[pos] & 0xff | (entityRecords[pos + 1] & 0xff) << 8);
                        pos += 2;
                    }
                    short typeCode = shorts[1];
                    // Saved entity records are 16 bytes each, starting at offset 52.
                    for (int j = 0; j < entryTotal; j++) {
                        // Record j starts at 52 + 16*j, so j = 3 begins at byte 100. Inside a
                        // record, +0 is the type code, +2/+4 the position, +6/+14 the target
                        // arguments, +8 the state and +10 the flags.
                        int recordOffset = 52 + (j << 4);
                        if (typeCode == readShort(saveBuffer, recordOffset)) {
                            Entity entity;
                            // The unit's kind decides where it is kept: 0 becomes the player,
                            // while 22, 33 and 37 fill the single-slot references and 8 appends to
                            // markers.
                            if ((entity = Entity.create(shorts[0], shorts)).type == 0) {
                                (player = (Player) entity).init();
                            } else if (entity.type == 22) {
                                primaryUnit = entity;
                            } else if (entity.type == 33) {
                                altEntry = entity;
                            } else if (entity.type == 37) {
                                sight = entity;
                            } else if (entity.type == 8) {
                                markers[markerCount] = (Marker) entity;
                                markerCount++;
                                // Markers with a nonzero params[0] and params[9] other than -1 get
                                // a fresh Combatant bound to the looked-up id and started. The
                                // break then ends this entry's record search before the fields
                                // below are read.
                                if (entity.attrs[0] != 0 && entity.attrs[9] != -1) {
                                    entity.script = null;
                                    entity.script = new Combatant();
                                    int combatId = Combatant.findScript(entity.attrs[9]);
                                    entity.script.setScript(combatId);
                                    entity.script.start();
                                    break;
                                }
                            } else if (entity.type == 35) {
                                entity.loadText();
                            }
                            // Saved positions are whole units shifted into fixed point with 8
                            // fractional bits, so a saved 10 becomes 2560.
                            entity.x = readShort(saveBuffer, recordOffset + 2) << 8;
                            entity.y = readShort(saveBuffer, recordOffset + 4) << 8;
                            entity.state = readShort(saveBuffer, recordOffset + 8);
                            entity.flags = readInt(saveBuffer, recordOffset + 10);
                            short waypointId = readShort(saveBuffer, recordOffset + 14);
                            short animation = readShort(saveBuffer, recordOffset + 6);
                            // Player kinds and kinds outside 0..99 keep their default target.
                            if (entity.type >= 0 && entity.type < 100 && !Entity.isPlayerType(entity.type)) {
                                entity.restore(animation, waypointId);
                            }
                            if (entity.type == 27) {
                                // A blocking kind-27 unit is placed on the last frame of its
                                // sequence instead of running its action.
                                if (entity.isDown()) {
                                    entity.resume(0);
                                    entity.anim.setFrame(entity.animLength() - 1);
                                    break;
                                }
                                entity.resume(0);
                                break;
                            }
                            if (entity.type == 24) {
                                entity.resume(0);
                                break;
                            }
                            if (entity.type == 12) {
                                if (entity.hasFlag(131072)) {
                                    entity.beginAttack();
                                }
                                break;
                            }
                            if (entity.type == 22) {
                                entity.resume(0);
                            }
                            // Every matched record ends with break, so each entityRecords group is
                            // restored from at most one record, the first with its type code.
                            break;
                        }
                    }
                }
                // A set renderer cell overrides the saved player position with its own coordinates.
                if (renderer != null) {
                    player.x = renderer.x;
                    player.y = renderer.y;
                }
                player.setLayer(layer);
                player.updateBoxes();
                // Sorting by uid comes before the uid lookups below, which resolve ride, owner and
                // selection references.
                sortEntitiesByUid(0);
                enterCameraMode(0);
                player.facingFlag = readShort(saveBuffer, 6) != 0;
                short rideId;
                // A uid of 0 means no ride. For a kind-30 ride, its params[2], its path node and
                // the tile-set bounds are also restored.
                if ((rideId = readShort(saveBuffer, 8)) != 0) {
                    Entity ride = findEntityByUid(rideId);
                    player.mount(ride);
                    if (ride.type == 30) {
                        player.rideTarget.attrs[2] = readInt(saveBuffer, 10);
                        player.rideTarget.path = Entity.findWaypoint(readShort(saveBuffer, 14));
                        sight.computeBounds(0);
                    }
                }
                short ownerId;
                if ((ownerId = readShort(saveBuffer, 16)) != 0) {
                    player.heldObject = findEntityByUid(ownerId);
                }
                player.attrs[14] = readShort(saveBuffer, 28);
                player.attrs[15] = readShort(saveBuffer, 30);
                player.attrs[3] = readShort(saveBuffer, 32);
                // A positive saved value is replaced by half of params[1] and copied to params[4].
                // For example, params[1] = 41 gives 20 for both, since integer division truncates.
                if (player.attrs[3] > 0) {
                    player.attrs[3] = player.attrs[1] / 2;
                    player.attrs[4] = player.attrs[3];
                }
                Entity.alertLevel = readShort(saveBuffer, 26);
                // Because both counters were zeroed above, these give tallyCount = levelStats[4]
                // and tallyTarget = tallyBonus.
                tallyCount += levelStats[4];
                tallyTarget += tallyBonus;
                Entity.freezeTimeLeft = readInt(saveBuffer, 18);
                Entity.combo = readInt(saveBuffer, 22);
                short targetId;
                if ((targetId = readShort(saveBuffer, 34)) != 0) {
                    savedTarget = findEntityByUid(targetId);
                    Entity.updateSelection(false);
                }
            }
            // Only the restore path reaches this point. The return skips the fresh-level setup
            // below.
            startTimer(16);
            SoundPlayer.invalidateLayer(0);
            SoundPlayer.invalidateLayer(2);
            SoundPlayer.invalidateLayer(3);
            return;
        }
        musicOn = true;
        // Empties the first 1000 pool slots before the fresh level is loaded.
        for (int j = 0; j < 1000; j++) {
            Entity.pool[j] = null;
            Entity.entryCount = 0;
        }
        allocateSaveBuffer();
        // When continuing, levelStats[3] survives resetStats; a new game resets it along with the
        // rest.
        if (!newGame) {
            short keptTimer = levelStats[3];
            resetStats();
            levelStats[3] = keptTimer;
        } else {
            resetStats();
        }
        loadEntries(entityRecords);
        sortEntitiesByUid(0);
        // Screen state is set up only when loadEntries produced a player.
        if (player != null) {
            Player.resetView();
            enterCameraMode(0);
        }
    }

    /**
     * Pause menu. Entering stops all sound and loads three layers, and leaving stores the
     * selection in savedSelections[4]. Update either acts on a pending prompt result
     * (messageAnswered) or handles list input, and draw shows the prompt while messageShown, otherwise the item list.
     */
    private void runPauseMenu(int step) {
        if (step == 0) {
            initList(4, pauseMenuItems, 11);
            setTransition(2, 0, false);
            setTransition(1);
            animating = true;
            loadLayer(8, true, false);
            loadLayer(11, true, false);
            loadLayer(10, true, false);
            SoundLoader.stopAllChannels();
            // Arriving from screen 17 always starts on the first item.
            if (lastScreen == 17) {
                selectedIndex = 0;
            }
            textReady = true;
            renderFrame();
        }
        if (step == 3) {
            savedSelections[4] = selectedIndex;
            releaseLayer(8, false);
            releaseLayer(11, false);
            releaseLayer(10, false);
        }
        if (step == 1) {
            // The pending result is consumed once. Answer 111 with messageAnswer 1 switches to state
            // 6 via setStage(4). Answer 41 with messageAnswer 1 stops sound and destroys the
            // application.
            if (messageAnswered) {
                messageAnswered = false;
                if (messageTextId == 111 && messageAnswer == 1) {
                    loadPhase = 2;
                    nextState = 6;
                    textReady = false;
                    setStage(4);
                    return;
                }
                if (messageTextId == 41 && messageAnswer == 1) {
                    SoundLoader.stopAllChannels();
                    GloftGRFS.instance.destroyApp(true);
                    return;
                }
            } else {
                scrollList(true);
                // Mask 3332 restores the two cursor cells of the current row, the same cells step
                // 2 draws at 15+2i and 16+2i.
                if (isKeyHeld(3332)) {
                    restoreCell(8, 15 + (selectedIndex << 1));
                    restoreCell(8, 16 + (selectedIndex << 1));
                }
                if (isKeyHeld(49184)) {
                    // Item 109 queues sound 34 instead of 36.
                    if ((listEntries[selectedIndex] & 0xfffffff) != 109) {
                        playSoundOnce(36);
                    }
                    // Item ids map to target screens: 109→17, 110→26, 306→27, 81→13, 82→16. Items
                    // 73 and 86 open the 111 and 41 prompts with transitionEndAction 2. All of them then
                    // start the closing transition.
                    if ((listEntries[selectedIndex] & 0xfffffff) == 109) {
                        transitionEndAction = 4;
                        nextState = 17;
                        playSoundOnce(34);
                        if (hasFlag(8)) {
                            playChapterMusic(chapter);
                        }
                    } else if ((listEntries[selectedIndex] & 0xfffffff) == 110) {
                        transitionEndAction = 4;
                        nextState = 26;
                    } else if ((listEntries[selectedIndex] & 0xfffffff) == 306) {
                        transitionEndAction = 4;
                        nextState = 27;
                    } else if ((listEntries[selectedIndex] & 0xfffffff) == 81) {
                        transitionEndAction = 4;
                        nextState = 13;
                    } else if ((listEntries[selectedIndex] & 0xfffffff) == 82) {
                        transitionEndAction = 4;
                        nextState = 16;
                    } else if ((listEntries[selectedIndex] & 0xfffffff) == 73) {
                        transitionEndAction = 2;
                        showTextMessage(111, 0, true);
                        restoreCell(11, 5);
                    } else if ((listEntries[selectedIndex] & 0xfffffff) == 86) {
                        transitionEndAction = 2;
                        showTextMessage(41, 0, true);
                    }
                    setTransition(-1);
                    transitionTime = 0L;
                } else if (isKeyHeld(65536)) {
                    playSoundOnce(34);
                    transitionEndAction = 4;
                    nextState = 17;
                    setTransition(-1);
                    transitionTime = 0L;
                }
                updateTransition(true);
            }
        }
        if (step == 2) {
            if (!animating && !resumed) {
                return;
            }
            // The background is drawn first on every redraw; the prompt or the list is drawn over
            // it.
            drawImage(offscreenImage, 0, 0, 0);
            if (messageShown) {
                if (isKeyHeld(3332)) {
                    // messageAnswer picks the cell pair: 1 uses cells 6 and 7, anything else uses 8
                    // and 9.
                    restoreCell(11, messageAnswer == 1 ? 6 : 8);
                    restoreCell(11, messageAnswer == 1 ? 7 : 9);
                }
                if (messageTextId == 111) {
                    updateLayerAnimations(11);
                    // An idle cell 5 skips the prompt body for this frame.
                    if (!drawCellIfAnimating(11, 5)) {
                        drawCellAnimated(11, 5, 0, 0);
                        drawWrappedText(getLocalizedString(111), 11, 0, 0, 0);
                        // messageAnswer 1 draws messages 2 and 3 with cells 6/7, otherwise messages
                        // 1 and 4 with cells 8/9. The 41 branch below repeats this.
                        if (messageAnswer == 1) {
                            drawMessage(11, 2, 0, 0);
                            drawMessage(11, 3, 0, 0);
                            drawCellAnimated(11, 6, 0, 0);
                            drawCellAnimated(11, 7, 0, 0);
                        } else {
                            drawMessage(11, 1, 0, 0);
                            drawMessage(11, 4, 0, 0);
                            drawCellAnimated(11, 8, 0, 0);
                            drawCellAnimated(11, 9, 0, 0);
                        }
                    }
                } else if (messageTextId == 41 && !drawCellIfAnimating(11, 5)) {
                    drawCellAnimated(11, 5, 0, 0);
                    drawWrappedText(getLocalizedString(41), 11, 0, 0, 0);
                    if (messageAnswer == 1) {
                        drawMessage(11, 2, 0, 0);
                        drawMessage(11, 3, 0, 0);
                        drawCellAnimated(11, 6, 0, 0);
                        drawCellAnimated(11, 7, 0, 0);
                    } else {
                        drawMessage(11, 1, 0, 0);
                        drawMessage(11, 4, 0, 0);
                        drawCellAnimated(11, 8, 0, 0);
                        drawCellAnimated(11, 9, 0, 0);
                    }
                }
                updateLayerAnimations(11);
            } else if (pendingScreen == -1) {
                updateLayerAnimations(8);
                if (drawCellIfAnimating(8, 0)) {
                    return;
                }
                drawCellAnimated(8, 0, 0, 0);
                fillCellRect(8, 29, 0, 0, -1, -1);
                drawCellAnimated(8, 30, 0, 0);
                // Shows progress as "levelStats[4]/tallyCount", for example "3/10".
                drawText(new StringBuffer().append("").append(levelStats[4]).append("/").append(tallyCount).toString(), 8, 31);
                for (int itemIdx = 0; itemIdx < (itemCount < visibleCount ? itemCount : visibleCount); itemIdx++) {
                    String displayName;
                    drawText(displayName = (currentList != null ? getLocalizedString(listEntries[itemIdx] & 0xfffffff)
                            : new StringBuffer().append(getLocalizedString(listTitleId)).append(" ").append(itemIdx + 1).toString()).toUpperCase(),
                            8, (selectedIndex == itemIdx ? 8 : 1) + itemIdx);
                    if (selectedIndex == itemIdx) {
                        // Cursor halves sit half a frame width either side; a width of 40 gives
                        // offsets +20 and -20.
                        fonts[getLayerValue(8, itemIdx + 1, 7)].measureText(displayName);
                        drawCellAnimated(8, 15 + itemIdx * 2, Animation.getTextWidth() >> 1, 0);
                        drawCellAnimated(8, 16 + itemIdx * 2, -(Animation.getTextWidth() >> 1), 0);
                    }
                }
            }
        }
        // While in game, only messageAnswer is cleared and the selection is kept; otherwise the
        // selection returns to the first item.
        if (step == 4) {
            if (messageShown) {
                messageAnswer = 0;
                return;
            }
            selectedIndex = 0;
        }
    }

    // True during every other 512 ms interval of the system clock.
    private static boolean isBlinkPhase() {
        if ((System.currentTimeMillis() & 0x200L) != 0L) {
            return true;
        }
        return false;
    }

    /*
     * Holds the game's shared state in static fields and runs the menu screens through handlers
     * that take a phase code: 0 sets a screen up, 1 reads keys and advances it, 2 draws it, 3 tears
     * it down, and 4 (select screen only) arms a cooldown. A screen leaves by setting nextState and
     * transitionEndAction, starting the outgoing transition with setTransition(-1) and zeroing transitionTime.
     * The loader and reset routines drop the Entity pool, sprite, layer and sound data in a fixed
     * order, then call System.gc. enterCameraMode records the current screen in cameraMode and
     * moves or restores the camera as screens change.
     */

/**
 * Settings menu drawn on layer 22. The row at index i is drawn with text cell i+3, or i+5 when
 * selected, and the selected row gets highlight cells 7+2i and 8+2i. For example, row 1 selected
 * uses text cell 6 and highlight cells 9 and 10.
 */
private void runMenuScreen(int message) {
    if (message == 0) { // Initialization
        initList(2, settingsItems, 11);
        disableListItem(99, true);
        disableListItem(59, true);
        setTransition(2, 0, false); // Start the menu transition
        loadLayer(22, true, false); // Load the menu background layer
        setTransition(1);
        animating = true;
    }
    if (message == 3) { // Cleanup for exiting the menu
        savedSelections[2] = selectedIndex; // Store the selected option
        releaseLayer(22, false); // Free the menu background layer
    }
    if (message == 1) { // Handle user input and update menu logic
        updateLayerAnimations(22);
        scrollList(true);
        // Restores the current row's two highlight cells while any key in the 3332 mask is held,
        // using the same 7+2i / 8+2i numbering as the draw phase.
        if (isKeyHeld(3332)) {
            restoreCell(22, 7 + (selectedIndex << 1));
            restoreCell(22, 8 + (selectedIndex << 1));
        }
        if (isKeyHeld(49184)) {
            playSoundOnce(36);
            // Masking drops the top four flag bits, so only the string id is compared. Id 31
            // leaves for state 14, and id 100 flips vibrationOn and vibrates for 300.
            if ((listEntries[selectedIndex] & 0xfffffff) == 31) {
                transitionEndAction = 4;
                nextState = 14;
                setTransition(-1);
                transitionTime = 0L;
            } else if ((listEntries[selectedIndex] & 0xfffffff) == 100) { // Vibration toggle
                vibrationOn = !vibrationOn;
                vibrate(300);
            }
        } else if (isKeyHeld(65536)) {
            playSoundOnce(34);
            transitionEndAction = 4;
            nextState = 12;
            setTransition(-1);
            transitionTime = 0L;
        }
        updateTransition(true);
    }
    // Redraws only while the screen is animating or a redraw is forced, so idle frames leave the
    // last picture on screen.
    if (message == 2 && (animating || resumed)) { // Draw menu elements
        drawImage(offscreenImage, 0, 0, 0);
        drawLayerShapes(22);
        drawText(getLocalizedString(81).toUpperCase(), 22, 2); // Draw the menu title
        // Draws at most visibleCount rows, even when the list holds more items.
        for (int i = 0; i < (itemCount < visibleCount ? itemCount : visibleCount); i++) {
            // With no currentList, each row shows the listTitleId string plus its 1-based number,
            // so i = 2 gives that string followed by " 3".
            String text = currentList != null ? getLocalizedString(listEntries[i] & 0xfffffff) : getLocalizedString(listTitleId) + " " + (i + 1);
            text = text.toUpperCase();
            if ((listEntries[i] & 0xfffffff) == 100) { // Append the vibration state
                // Text modes 0, 3 and 5 join the value with ": ". All other modes put a space
                // before the colon.
                if (languageIndex != 5 && languageIndex != 3 && languageIndex != 0) {
                    text = text + " : " + getLocalizedString(vibrationOn ? onOffLabels[0] : onOffLabels[1]);
                } else {
                    text = text + ": " + getLocalizedString(vibrationOn ? onOffLabels[0] : onOffLabels[1]);
                }
            }
            if (i == selectedIndex) { // Highlight the selected item
                drawText(text, 22, i + 5);
                drawCellAnimated(22, 7 + (i << 1), 0, 0);
                drawCellAnimated(22, 8 + (i << 1), 0, 0);
            } else { // Draw non-selected items
                drawText(text, 22, i + 3);
            }
        }
    }
}

/**
 * Two-option toggle menu drawn on layer 24, with the same row and highlight cell numbering as
 * runMenuScreen. Leaving it calls saveSettings(1) in the cleanup phase, so both toggles are stored
 * once, on exit.
 */
private void runToggleScreen(int message) {
    if (message == 0) { // Init
        initList(-1, toggleMenuItems, 11);
        setTransition(2, 0, false); // Start menu transition
        loadLayer(24, true, false); // Load menu background layer
        setTransition(1);
        animating = true;
    }
    if (message == 3) { // Cleanup
        releaseLayer(24, false); // Free menu background layer
        saveSettings(1);
    }
    if (message == 1) { // Input handling
        updateLayerAnimations(24);
        scrollList(true);
        if (isKeyHeld(3332)) {
            restoreCell(24, 7 + (selectedIndex << 1));
            restoreCell(24, 8 + (selectedIndex << 1));
        }
        if (isKeyHeld(49184))
		{
            if ((listEntries[selectedIndex] & 0xfffffff) == 32) {
                // soundEnabled is true whenever at least one of the two toggles is on. Turning
                // musicEnabled off closes the sound, and turning it on queues key 7.
                soundEnabled = (musicEnabled = !musicEnabled) || soundEffectsEnabled;
                if (!musicEnabled) {
                    SoundLoader.closeSound();
                } else {
                    playSoundOnce(7);
                }
            } else if ((listEntries[selectedIndex] & 0xfffffff) == 311) { 
                soundEffectsEnabled = !soundEffectsEnabled;
                // Recomputes soundEnabled with the same either-toggle rule after soundEffectsEnabled changes.
                soundEnabled = musicEnabled || soundEffectsEnabled;
                playSoundOnce(36);
            }
        } else if (isKeyHeld(65536)) {
            playSoundOnce(34);
            transitionEndAction = 4; 
            // Back leads to state 13.
            nextState = 13;
            setTransition(-1);
            transitionTime = 0L; // Reset animation timer
        }
        updateTransition(true); // Update menu transition
    }
    if (message == 2 && (animating || resumed)) { // Draw menu items
        drawImage(offscreenImage, 0, 0, 0); // Draw background image
        drawLayerShapes(24); // Draw menu background layer
        drawText(getLocalizedString(31).toUpperCase(), 24, 2); // Draw menu title
        for (int i = 0; i < (itemCount < visibleCount ? itemCount : visibleCount); i++) { // Render items
            String text = currentList != null ? getLocalizedString(listEntries[i] & 0xfffffff) : getLocalizedString(listTitleId) + " " + (i + 1);
            text = text.toUpperCase();
            text += languageIndex != 5 && languageIndex != 3 && languageIndex != 0 ? " : " : ": ";
            // A row whose raw flag equals 32 shows musicEnabled; every other row shows soundEffectsEnabled.
            // String 36 is shown for true and 37 for false.
            text = listEntries[i] == 32 ? text + (musicEnabled ? getLocalizedString(36) : getLocalizedString(37)) 
                                        : text + (soundEffectsEnabled ? getLocalizedString(36) : getLocalizedString(37));
            if (i == selectedIndex) { // Highlight selected item
                drawText(text, 24, i + 5);
                drawCellAnimated(24, 7 + (i << 1), 0, 0);
                drawCellAnimated(24, 8 + (i << 1), 0, 0);
            } else { // Draw non-selected items
                drawText(text, 24, i + 3);
            }
        }
    }
}

/**
 * Adds radius times the fixed-point cosine of angle to baseX. Callers pass the base shifted
 * left 8 and convert the sum back with fromFixed, so points fall on a circle of radius
 * wheelRadius around baseX.
 */
private static int computeOffsetX(int baseX, int radius, int angle) {
	return baseX + (radius * cosineOf(angle));
}

/**
 * Vertical twin of computeOffsetX, using sine. Together the two give a point on the circle for a
 * given angle.
 */
private static int computeOffsetY(int baseY, int radius, int angle) {
	return baseY + (radius * sineOf(angle));
}

/**
 * Wheel-style list of up to eight entries from chapterItems on layer 7. The centered entry shows
 * its description, and its neighbours sit above and below. After a move, the three visible
 * entries swing around (baseX, baseY) at angles offset by wheelAngle until the 400-unit animation
 * ends.
 */
private void runSelectScreen(int message) {
	if (message == 0) { // Initialize menu
		currentList = chapterItems;
		itemCount = currentList.length; // Extract item count

		listTitleId = 47;

		for (int i = 0; i < itemCount; i++) {
			// listEntries is filled from chapterItems, so every later index into listEntries refers
			// to the same entry as chapterItems.
			listEntries[i] = currentList[i]; // Extract flags for each item
		}

		setListSelection(-1, 11);
		setTransition(-7, -6, false); 
		loadLayer(7, true, true); // Load menu background layer
		setTransition(1);

		// The selection starts at chapter, which is also the index that hasFlag and loadTileMap
		// use.
		selectedIndex = chapter;
		wheelAngle = 35;
		offsetTimer = 400;

		// Entries from index unlockedChapters up to 7 are passed to disableListItem with false. For example,
		// unlockedChapters 3 processes entries 3 to 7.
		for (int i = unlockedChapters; i < 8; i++) {
			disableListItem(chapterItems[i], false);
		}

		// Keeps the selection inside the visible window. Index 5 gives firstVisibleItem 3, and any
		// index up to 2 gives 0.
		firstVisibleItem = selectedIndex > 2 ? selectedIndex - 3 + 1 : 0;
	}
	if (message == 3) {
		releaseLayer(7, false); // Free menu background layer
	}
	if (message == 1) { // Run menu
		updateLayerAnimations(7);
		updateTransition(true);

		// While transitionDirection is -1, no input or scroll animation runs; only the cooldown below
		// still counts down.
		if (transitionDirection != -1) {
			if (wheelTurningForward) {
				// Forward swing: wheelAngle = 35 + 35*(400 - t)/400. With t = 100 that is 35 + 26 =
				// 61 in integer maths. The early returns skip the cooldown block for every frame
				// of the swing.
				offsetTimer -= frameDelta; // Animate offset transition

				if (offsetTimer <= 0) {
					offsetTimer = 400; 
					wheelAngle = 35;
					wheelTurningForward = false;
					return;
				}

				wheelAngle = 35 + 35 * (400 - offsetTimer) / 400;
				return;
			} else if (wheelTurningBackward) {
				offsetTimer -= frameDelta;

				if (offsetTimer <= 0) {
					offsetTimer = 400;
					wheelAngle = 35;
					wheelTurningBackward = false;
					return;
				}

				// Backward swing mirrors the forward one. With t = 100, wheelAngle is 35 - 26 = 9.
				wheelAngle = 35 - 35 * (400 - offsetTimer) / 400;
				return;
			} else {
				int prevIndex = selectedIndex;

				scrollList(false); 

				// The swing direction comes from comparing the index before and after
				// scrollList, so a key that does not move the selection starts no animation.
				if (selectedIndex > prevIndex) {
					wheelTurningForward = true;
				} else if (selectedIndex < prevIndex) {
					wheelTurningBackward = true; 
				}

				// Confirming works only on a positive flag without the top bit. The chosen index
				// is stored in chapter before the exit to state 17 with transitionEndAction 1.
				if (isKeyHeld(49184) && selectedIndex >= 0 && transitionDirection != -1
						&& (listEntries[selectedIndex] & 0x80000000) != 0x80000000 && listEntries[selectedIndex] > 0) { 
					chapter = selectedIndex;
					playSoundOnce(36);

					nextState = 17;
					loadPhase = 1;
					transitionEndAction = 1;

					setTransition(-1);
					transitionTime = 0L;
				} else if (isKeyHeld(65536)) { // Navigate back
					playSoundOnce(34);

					nextState = 6;
					transitionEndAction = 4;

					setTransition(-1);
					animating = false;
					transitionTime = 0L;
				}
			}
		}

		// Phase 4 sets cooldown to 350. Once it falls below 116, playSound(0, 0) fires every frame
		// until it reaches zero or less.
		if (cooldown > 0) { // Menu cooldown
			if (cooldown < 116)
				playSound(0, 0);
			cooldown -= frameDelta; 
		}
	}
	if (message == 2) { // Draw the previous, next and current entries, rotated while scrolling
		drawLayerShapes(7); // Draw menu background layer
		drawBlinkFrame(7, 1, 2, 3);
		drawText(getLocalizedString(108), 7, 4); // Draw menu title
		// nextIdx is the entry that was centered before the move: selectedIndex-1 after a forward
		// move, otherwise selectedIndex+1. The swinging slots are drawn around it.
		int nextIdx = selectedIndex + 1;
		if (wheelTurningForward) {
			nextIdx = selectedIndex - 1;
		}
		if (wheelTurningForward || wheelTurningBackward) { // Handle scrolling
			if (nextIdx > 0) {
				// At rest wheelAngle is 35, so the previous, center and next slots sit at angles -35,
				// 0 and 35 before degreesToAngle. A forward swing that reaches 70 moves the center
				// slot to -35, the previous slot's place.
				int degrees = -wheelAngle;
				int itemX = fromFixed(computeOffsetX(baseX << 8, wheelRadius, degreesToAngle(degrees)));
				int itemY = fromFixed(computeOffsetY(baseY << 8, wheelRadius, degreesToAngle(degrees)));
				// Cell positions at indexes 2 and 3 are overwritten only for this draw and put
				// back afterwards. Without the restore, the resting layout would drift each frame.
				short savedX1 = getLayerValue(7, 5, 2);
				short savedY1 = getLayerValue(7, 5, 3);
				short savedX2 = getLayerValue(7, 10, 2);
				short savedY2 = getLayerValue(7, 10, 3);

				setLayerValue(7, 5, 2, itemX);
				setLayerValue(7, 5, 3, itemY);
				// The text cell is moved back by half its values at indexes 5 and 6, which centers
				// it on the computed point.
				setLayerValue(7, 10, 2, itemX - (getLayerValue(7, 10, 5) >> 1));
				setLayerValue(7, 10, 3, itemY - (getLayerValue(7, 10, 6) >> 1));
				drawCellAnimated(7, 5, 0, 0);
				drawText(getLocalizedString(listEntries[nextIdx - 1]), 7, 10);

				setLayerValue(7, 5, 2, savedX1);
				setLayerValue(7, 5, 3, savedY1);
				setLayerValue(7, 10, 2, savedX2);
				setLayerValue(7, 10, 3, savedY2);
			}
		} else if (selectedIndex > 0) {
			drawCellAnimated(7, 5, 0, 0);
			drawText(getLocalizedString(listEntries[selectedIndex - 1]), 7, 10);
		}
		// Next slot at angle -wheelAngle + 70. Entries with the top bit set use cells 8 and 13
		// instead of 6 and 11.
		if (selectedIndex < 8) {
			int degrees = -wheelAngle + 70;

			if (wheelTurningForward || wheelTurningBackward) { 
				if (nextIdx < 7) {
					int iconCell = 6;
					int textCell = 11;
					if ((listEntries[nextIdx + 1] & 0x80000000) == 0x80000000) {
						iconCell = 8;
						textCell = 13;
					}
					int itemX = fromFixed(computeOffsetX(baseX << 8, wheelRadius, degreesToAngle(degrees)));
					int itemY = fromFixed(computeOffsetY(baseY << 8, wheelRadius, degreesToAngle(degrees)));
					short savedX1 = getLayerValue(7, iconCell, 2);
					short savedY1 = getLayerValue(7, iconCell, 3);
					short savedX2 = getLayerValue(7, textCell, 2);
					short savedY2 = getLayerValue(7, textCell, 3);

					setLayerValue(7, iconCell, 2, itemX);
					setLayerValue(7, iconCell, 3, itemY);
					setLayerValue(7, textCell, 2, itemX - (getLayerValue(7, textCell, 5) >> 1));
					setLayerValue(7, textCell, 3, itemY - (getLayerValue(7, textCell, 6) >> 1));
					drawCellAnimated(7, iconCell, 0, 0);
					drawText(getLocalizedString(listEntries[nextIdx + 1] & 0xfffffff), 7, textCell);

					setLayerValue(7, iconCell, 2, savedX1);
					setLayerValue(7, iconCell, 3, savedY1);
					setLayerValue(7, textCell, 2, savedX2);
					setLayerValue(7, textCell, 3, savedY2);
				}
			} else if (selectedIndex < 7) {
				if ((listEntries[selectedIndex + 1] & 0x80000000) == 0x80000000) {
					drawCellAnimated(7, 8, 0, 0);
					drawText(getLocalizedString(listEntries[selectedIndex + 1] & 0xfffffff), 7, 13);
				} else {
					drawCellAnimated(7, 6, 0, 0);
					drawText(getLocalizedString(listEntries[selectedIndex + 1]), 7, 11);
				}
			}
		}
		// Center slot at angle -wheelAngle + 35, which is 0 at rest. The description from
		// chapterDescriptionIds is drawn only while no swing is running.
		int degrees = -wheelAngle + 35;
		if (wheelTurningForward || wheelTurningBackward) {
			int itemX = fromFixed(computeOffsetX(baseX << 8, wheelRadius, degreesToAngle(degrees)));
			int itemY = fromFixed(computeOffsetY(baseY << 8, wheelRadius, degreesToAngle(degrees)));
			short savedX1 = getLayerValue(7, 7, 2);
			short savedY1 = getLayerValue(7, 7, 3);
			short savedX2 = getLayerValue(7, 12, 2);
			short savedY2 = getLayerValue(7, 12, 3);

			setLayerValue(7, 7, 2, itemX);
			setLayerValue(7, 7, 3, itemY);
			setLayerValue(7, 12, 2, itemX - (getLayerValue(7, 14, 5) >> 1));
			setLayerValue(7, 12, 3, itemY - (getLayerValue(7, 14, 6) >> 1));
			drawCellAnimated(7, 7, 0, 0);
			drawText(getLocalizedString(listEntries[nextIdx]), 7, 12);

			setLayerValue(7, 7, 2, savedX1);
			setLayerValue(7, 7, 3, savedY1);
			setLayerValue(7, 12, 2, savedX2);
			setLayerValue(7, 12, 3, savedY2);
		} else {
			drawCellAnimated(7, 9, 0, 0);
			drawText(getLocalizedString(listEntries[selectedIndex]), 7, 14);
			drawText(getLocalizedString(chapterDescriptionIds[selectedIndex]), 7, 15);
		}
		// Cell 17 or 16 depends on whether the first entry is selected. Cell 18 is used only when
		// a selectable entry follows; otherwise cell 19 is drawn.
		if (selectedIndex == 0) {
			drawCellAnimated(7, 17, 0, 0);
		} else {
			drawCellAnimated(7, 16, 0, 0);
		}
		if (selectedIndex != itemCount - 1 && (listEntries[selectedIndex + 1] & 0x80000000) != 0x80000000) {
			drawCellAnimated(7, 18, 0, 0);
		} else {
			drawCellAnimated(7, 19, 0, 0);
		}
	}
	if (message == 4) {
		cooldown = 350;
	}
}
/**
 * A negative id clears the message. Otherwise the id, its text length and the text are stored. The
 * array is reallocated only when missing or shorter than 6, so slots 3 and 5 keep earlier values.
 */
public static void setTextMessage(int textId)
{
    if (textId < 0)
    {
        dialogText = null;
        return;
    }
    if ((dialogProgress == null) || ((dialogProgress != null) && (dialogProgress.length < 6)))
    {
        dialogProgress = null;
        dialogProgress = new int[6];
    }
    dialogProgress[0] = textId;
    dialogProgress[1] = getLocalizedString(dialogProgress[0]).length();
    dialogProgress[2] = 0;
    dialogProgress[4] = 100;
    dialogText = getLocalizedString(dialogProgress[0]);
}

/**
 * True when any bit of bits is set in the chapterFlags entry for index chapter. For example,
 * hasFlag(3) is true if bit 0 or bit 1 is set.
 */
static boolean hasFlag(int bits) {
	return (chapterFlags[chapter] & bits) != 0;
}

static boolean hasSpecialFlag() {
	return hasFlag(0x8);
}

/**
 * Builds a five-short record: slot 0 holds the id, slot 1 holds -1, slot 4 holds the second
 * argument, and the rest stay 0. The record goes to Entity.create along with the id.
 */
private static void sendCommand(int kind, int value)
{
    short[] record;
    (record = new short[5])[0] = ((short)kind);
    record[1] = -1;
    record[4] = ((short)value);
    Entity.create(kind, record);
}

/**
 * With the flag set, opens the odd chapterArchives entry for index chapter and later rebuilds the character
 * tables; otherwise it reads from whichever archive is already open. tileTypes and tileFlags
 * must already exist, as loadSprites builds them.
 */
private static void loadTileMap(boolean needsArchive)
{
    if (needsArchive) {
        openArchive(chapterArchives[(chapter * 2 + 1)]);
    }
    tileGrid = decompressChunk(2);

    int i;
    for (i = 0; i < tileGrid.length; i++){
        // Each byte other than -1 must be a nonnegative index into both tables. It becomes
        // tileTypes[v] + 1, with bit 7 set when tileFlags[v] is nonzero. For example, v = 4 with
        // tables holding 9 and 1 gives 128 | 10 = 138. The +1 keeps 0 for the -1 case.
        if (tileGrid[i] != -1) {
            int flagBit;
            if (tileFlags[tileGrid[i]] != 0) {
                flagBit = 128;
            } else {
                flagBit = 0;
            }
            tileGrid[i] = ((byte)(flagBit | tileTypes[tileGrid[i]] + 1));
        }
        else{
        	tileGrid[i] = 0;
        }
    }

    if (needsArchive) {
        closeArchive();
    }
}

/**
 * Opens archive "/6" and builds character layer 3. The two byte tables are filled only on the
 * first call and reused after that, then the character tables are rebuilt from them.
 */
private static void loadSprites()
{
    openArchive("/6");

    tileSets[3] = new Animation();
    tileSets[3] = createAnimation(0, 1, 0, 0, true, true, false);
    if (tileTypes == null)
    {
        Animation newLayer = createAnimation(1, 0, false, false, false);
        tileTypes = new byte[newLayer.getTableSize()];
        for (int i = 0; i < tileTypes.length; i++)
        {
            // Column 0 of each row of the temporary layer becomes one entry of tileTypes.
            tileTypes[i] = ((byte)newLayer.valueAt(i, 0));
        }
    }
    if (tileFlags == null)
    {
        tileFlags = decompressChunk(2);
    }
    closeArchive();
}

/**
 * Only frees layers 13, 14, 15, 28 and 29; nothing is loaded here.
 */
private static void releaseStageLayers()
{
    releaseLayer(13, false);
    releaseLayer(14, false);
    releaseLayer(15, false);
    releaseLayer(28, false);
    releaseLayer(29, false);
}

/**
 * Full teardown, in order: entities, game state (including map data), the first 1000 Entity pool
 * slots, up to 60 sprites (released before being dropped), caches, then garbage collection.
 */
private static void clearGameData()
{
    clearEntities();
    
    resetGameState(true);
    
    for (int j = 0; j < 1000; j++){ 
        Entity.pool[j] = null;
        Entity.entryCount = 0;
    }

    if (sprites != null)
    {
        for (int i = 0; i < 60; i++)
        {
            if (sprites[i] != null)
            {
                sprites[i].release();
                sprites[i] = null;
            }
        }
    }
    sprites = null;
    
    clearCaches();
    
    System.gc();
}

private static void clearCaches()
{
    // The four sound slots are released only when flag bits 0 or 1 are set for the current index.
    if (hasFlag(3))
    {
        SoundPlayer.releaseSlot(0);
        SoundPlayer.releaseSlot(1);
        SoundPlayer.releaseSlot(3);
        SoundPlayer.releaseSlot(2);
    }

    tileGrid = null;
    levelGeometry = null;

    if (tileSets != null)
    {
        for (int i = 0; i < tileSets.length; i++)
        {
            if (tileSets[i] != null) {
                tileSets[i] = null;
            }
        }
    }
    tileSets = null;
    sightMask = null;
    texturePixels = null;
    System.gc();
}

/**
 * Returns every per-stage field to its starting value. Passing true also drops scriptData, scriptIds
 * and activeScript; false keeps the loaded map. Fixed sizes are assumed: 200 activeObjects, 400
 * listedEntities and 60 activeShots.
 */
private static void resetGameState(boolean dropMapData)
{
    for (int i = 0; i < 3; i++)
    {
        markers[i] = null;
    }
    
    resetFlags();
    resetWeather();
    
    weatherEnabled = true;
    forceSnow = false;
    Entity.clearPool(null);
    Entity.clipTop = 0;
    Entity.clipLeft = 0;
    keyPromptActive = false;
    keyPromptSprite = null;
    drawEnabled = true;
    viewAnchorActive = false;
    viewAnchor = null;
    stageIndex2 = 1;
    updateEnabled = true;
    bannerVisible = false;
    bannerTimer = 0;
    blackoutActive = false;
    mapTutorialActive = false;
    ackReceived = true;
    mapTutorialWays = 0;
    
    mapOpen = false;
    mapCursor = null;
    mapPanel = null;
    secondMapPanel = null;
    clearRect(boundsRect);
    
    player = null;
    markerCount = 0;
    cacheB = null;
    primaryUnit = null;
    dragSprite = null;
    effectListB = null;
    savedTarget = null;
    actionPending = false;
    soundOn = true;
    entityPending = false;
    altEntry = null;
    sight = null;
    activeCount = 0;
    sightPixels = null;
    framePixels = null;
    blackoutOffset = 0;
    blackoutStep = 0;
    colorValue = 16777215;
    fadeAlpha = 0;
    resetWeather();

    // The dialog actor is reset and has its references cleared before being dropped.
    if (activeDialog != null)
    {
        activeDialog.reset();
        activeDialog.clearRefs();
        activeDialog = null;
    }

    viewWidth = 0;
    Entity.freezeTimeLeft = 0;
    Entity.combo = 0;
    blackoutOffset = 0;
    
    clearBlurBuffers();
    resetAmbientObjects();
    clearMove();
    stopSmear();

    if (activeObjects != null)
    {
        for (int i = 0; i < 200; i++)
        {
            if (activeObjects[i] != null) {
                activeObjects[i] = null;
            }
        }
    }
    listedCount = 0;

    if (listedEntities != null)
    {
        for (int i = 0; i < 400; i++)
        {
            if (listedEntities[i] != null){
                listedEntities[i] = null;
            }
        }
    }
    activeShotCount = 0;

    if (activeShots != null)
    {
        for (int i = 0; i < 60; i++)
        {
            if (activeShots[i] != null){
                activeShots[i] = null;
            }
        }
    }
    camLeft = 0;
    camTop = 0;
    Entity.alertLevel = 0;
    
    if (dropMapData)
    {
        scriptData = null;
        scriptIds = null;
        activeScript = null;
    }
    Entity.clearQueue();
    resetCounters();
    System.gc();
}

    /**
     * Mode ids of 13 or more are ignored and leave cameraMode unchanged. Each branch reads
     * cameraMode before it is overwritten, so the checks refer to the previous mode.
     */
    public static void enterCameraMode(int mode)
    {
        if (mode >= 13)
        {
            return;
        }
        if (mode == 1)
        {
            // Entering mode 1 sets cameraSubMode to 5 after mode 2, keeps it after mode 1, and
            // sets it to 2 otherwise. After mode 10 it also restores the camera that mode 10
            // saved. For example, going from 10 to 1 gives cameraSubMode 2 and the restored camera.
            if (cameraMode == 2)
            {
                cameraSubMode = 5;
            }
            else if (cameraMode != 1)
            {
                cameraSubMode = 2;
            }
            if (cameraMode == 10)
            {
                setCamera(savedX, savedY);
            }
        }
        else if (mode == 10)
        {
            savedX = camLeft;
            savedY = camTop;
        }
        else if (mode == 9)
        {
            // Player positions are fixed-point, so shifting right by 8 gives pixels before the
            // camera is offset by 88 and 110.
            setCamera((player.x >> 8) - 88, (player.y >> 8) - 110);
        }
        cameraMode = mode;
    }

    /*
     * Drives a scrolling camera and builds spawned units for the game canvas. updateCamera() picks a goal
     * position (cameraGoalX, cameraGoalY) and a step speed from cameraMode and the player's state.
     * When hasFlag(3) holds, it bounds that goal with updateBounds, eases camLeft/camTop toward it
     * through clampStep and moves the sound channels with the camera. It then writes the view
     * rectangle into viewArea and a wider margin into safeArea, both shifted left by 8.
     * createShot, createSprite, createEffect and createLabel pack spawn fields into short arrays
     * for Entity.create. buildUnlockTable scans a byte stream of records to fill sheetsNeeded. All
     * state is static and shared, so these methods dereference player, levelGeometry, boundOverrides,
     * viewArea and safeArea without checks.
     */

    /**
     * Saves the current mode in previousMode, then switches to the mode-7 pan. A speed of 0 or
     * less falls back to 7. A null target is ignored and leaves the mode unchanged.
     */
    public static void setFollowTarget(Entity follow, int speedValue) {
        if (follow != null) {
            previousMode = cameraMode;
            focusActor = follow;
            cameraMode = 7;
            if (speedValue > 0) {
                scrollSpeed = speedValue;
            } else {
                scrollSpeed = 7;
            }
        }
    }

    public static int getMode() {
        return cameraMode;
    }

    /**
     * Sets both the goal and the current position, so the camera jumps without easing.
     */
    public static void setCamera(int camX, int camY) {
        cameraGoalX = camX;
        camLeft = camX;
        cameraGoalY = camY;
        camTop = camY;
    }

    public static void clearMove() {
        shakeTimer = 0;
        moveDx = 0;
        moveDy = 0;
    }

    /**
     * A new request is ignored while shakeTimer is still positive, so the first queued move wins
     * until the timer is cleared.
     */
    public static void queueMove(int dx, int dy, int timer) {

        if (shakeTimer <= 0) {
            moveDx = dx;
            moveDy = dy;
            shakeTimer = timer;
        }
    }

    public static void updateCamera() {

        // The whole update, including the rewrite of viewArea and safeArea, runs only when
        // keyPromptActive and viewAnchorActive are false and updateEnabled is true.
        if (!keyPromptActive && !viewAnchorActive && updateEnabled) {
            switch (cameraMode) {
                case 0:

                    // Startup snap: goal and position both become the player position plus (-88,
                    // -110), so the first frame has no easing.
                    cameraOffsetX = -88;
                    cameraOffsetY = -110;
                    int cx = getPlayerX() + cameraOffsetX;
                    int cy = getPlayerY() + cameraOffsetY;

                    idleCount = 0;
                    setCamera(cx, cy);
                    enterCameraMode(1);
                    clearRect(boundOverrides);
                    break;

                case 1:
                    idleCount = 0;

                    // Sub-mode 5 aims at the direction() goal. Once the player's bounds meet the
                    // view rectangle, it drops to sub-mode 0 and snaps to the default offset.
                    if (cameraSubMode == 5) {
                        waitTimer = 0;

                        setTargetFromDirection(player.direction());

                        if (rectsOverlap(((Entity) player).area, viewArea)) {
                            cameraSubMode = 0;
                        }
                    } else {

                        // Attack-like states make the camera lead toward climbExitDir. If the
                        // hitbox is outside the view, or waitTimer is still positive, the
                        // direction comes from direction() instead.
                        if ((player.state == 12 || player.state == 13 || (player.state == 4 && player.prevState == 12)) || (player.state == 22 && !player.tryVault(false))) {
                            int move = player.climbExitDir();

                            {
                                if ((!rectsOverlap(((Entity) player).hitBox, viewArea)) || waitTimer > 0) {

                                    waitTimer = 10;
                                    move = player.direction();
                                }
                            }
                            waitTimer--;

                            // With no attack direction, the move mode is used instead. State 22
                            // forces -1, which setDirection turns into dirX 0 and dirY -1 because
                            // -1 is at most 1.
                            if (move == -1) {
                                {
                                    move = player.moveDirection();
                                    if (player.state == 22) {
                                        move = -1;
                                    }
                                    setDirection(move);
                                    cameraSubMode = 1;
                                }
                            } else {

                                cameraSubMode = 1;
                                setDirection(move);
                            }
                        } else {
                            // Normal movement: moveDirection gives the direction except in states
                            // 22, 23 and 4. The listed states, and state 2 playing anim 187,
                            // override it with facingValue.
                            waitTimer = 0;

                            setTargetFromDirection(player.direction());

                            int move = -1;
                            boolean computeDir;

                            computeDir = (player.state != 22 &&
                                    player.state != 23 &&
                                    player.state != 4);

                            if (computeDir) {
                                move = player.moveDirection();
                            }

                            computeDir = (player.state == 63 ||
                                    player.state == 3 ||
                                    player.state == 15 ||
                                    player.state == 14 ||
                                    player.state == 22 ||
                                    player.state == 23 ||
                                    (player.state == 2 && player.isPlaying(187)));
                            if (computeDir) {
                                move = player.facingValue();
                            }

                            // No direction this frame. Sub-mode 2 starts after 48 idle frames;
                            // before that, sub-mode 3 eases back to the stored offset unless the
                            // snap sub-mode 0 is active. State 20 leaves cameraSubMode untouched.
                            if (move == -1) {
                                idleCount++;

                                if (player.target != null) {
                                    idleCount = 0;
                                }

                                if (player.state != 20) {
                                    if (idleCount > 48) {
                                        cameraSubMode = 2;
                                    } else {

                                        if (cameraSubMode != 0) {
                                            cameraSubMode = 3;
                                        }
                                    }
                                }
                                dirX = dirY = 0;
                            } else {

                                setDirection(move);
                            }
                        }
                    }

                    int playerX = getPlayerX();
                    int playerY = getPlayerY();
                    // State 10 frames the player's offset position. State 20 frames linked
                    // instead of the player.
                    if (player.state == 10) {

                        playerX += (player.stepX >> 8);
                        playerY += (player.stepY >> 8);
                    } else if (player.state == 20) {

                        playerX = player.linked.x >> 8;
                        playerY = player.linked.y >> 8;
                    }
                    switch (cameraSubMode) {
                        case 0:

                            cameraGoalX = (playerX - 88);
                            cameraGoalY = (playerY - 110);
                            speed = (12);
                            break;

                        case 1:

                            if (dirX != 0) {

                                // Example: player x 200 and dirX 1 give a goal of 200 - 88 + 35 =
                                // 147, so the camera shifts to show more space ahead.
                                cameraGoalX = (playerX - 88 + dirX * 35);
                            } else {

                                cameraGoalX = (playerX + cameraOffsetX);
                            }
                            if (dirY != 0) {

                                // The vertical lead uses -112 rather than the -110 default, plus
                                // 46 per unit of dirY.
                                cameraGoalY = (playerY - 112 + dirY * 46);
                            } else {

                                cameraGoalY = (playerY + cameraOffsetY);
                            }
                            speed = (18);
                            break;

                        case 2:

                            cameraGoalX = (targetX);
                            cameraGoalY = (targetY);
                            speed = 3;
                            break;

                        case 3:

                            cameraGoalX = (playerX + cameraOffsetX);
                            cameraGoalY = (playerY + cameraOffsetY);
                            // Evaluates to 24, faster than the 18 used for leading, so the return
                            // to the offset catches up quickly.
                            speed = (18 * 4 / 3);
                            break;

                        case 4:

                            // Without a target, this sub-mode keeps the previous goal and speed.
                            if (player.target != null) {

                                cameraGoalX = (((playerX + (player.target.x >> 8)) / 2) - 88);
                                cameraGoalY = (((playerY + (player.target.y >> 8)) / 2) - 110);
                                speed = (12);
                            }
                            break;

                        case 5:

                            cameraGoalX = (targetX);
                            cameraGoalY = (targetY);
                            // Speed is one eighth of the approximate remaining distance,
                            // recomputed each frame, so the approach slows as it closes in.
                            speed = (approxDistance(camLeft - cameraGoalX, camTop - cameraGoalY) / 8);
                            break;
                        default:
                            break;
                    }
                    break;

                // Mode 7 steps camLeft/camTop directly with scrollSpeed and bypasses the eased
                // block below. When both axes are within scrollSpeed of the goal, it restores
                // previousMode (forced to 1 if focusActor.kind is 0) and clears focusActor.
                case 7:

                    if (focusActor != null) {
                        int goalX = (focusActor.x >> 8) - 88;
                        int goalY = (focusActor.y >> 8) - 110;
                        int dxGoal = goalX - camLeft;
                        int dyGoal = goalY - camTop;

                        camLeft += clampStep(dxGoal, scrollSpeed, false);
                        camTop += clampStep(dyGoal, scrollSpeed, false);

                        if (Math.abs(goalX - camLeft) < scrollSpeed && Math.abs(goalY - camTop) < scrollSpeed) {

                            if (focusActor.type == 0) {
                                previousMode = 1;
                            }

                            enterCameraMode(previousMode);

                            if (focusActor != null) {
                                focusActor = null;
                            }
                        }
                    }
                    break;

                // Moves only horizontally, toward 40 units left of focusActor. Nothing here ends
                // this mode.
                case 8:

                    if (focusActor != null) {
                        int dist = (focusActor.x >> 8) - 40 - camLeft;

                        camLeft += clampStep(dist, scrollSpeed, false);
                    }
                    break;

                case 9:
                    int playerPx;
                    // Keeps the player at least 75 units from either edge of the 176-wide view.
                    // Example: camLeft 100 and player 160 give 60 < 75, so the goal becomes 85.
                    // The right case uses player - 101, where 101 is 176 - 75.
                    if ((playerPx = (player.x >> 8)) - camLeft < 75) {
                        cameraGoalX = playerPx - 75;
                    } else if (camLeft + 176 - playerPx < 75) {
                        cameraGoalX = playerPx - 101;
                    }
                    // 225 is large enough that the cap rarely limits the halved step in this mode.
                    speed = 225;

                    // The vertical goal drifts by params[30] shifted right by 8 each frame; while
                    // slowMotion, the value is first divided by slowFactor.
                    if (slowMotion) {
                        cameraGoalY -= player.attrs[30] / slowFactor >> 8;
                    } else {

                        cameraGoalY -= (player.attrs[30] >> 8);
                    }
                    break;

                case 10:

                    // Frames mapCursor with the default offsets, raised a further 45.
                    cameraGoalX = ((mapCursor.x >> 8) - 88);
                    cameraGoalY = (((mapCursor.y >> 8) - 110) - 45);
                    break;

                case 12:

                    // Advances the ride target first, so its current velocity is included in the
                    // goal. The goal is the player position plus that velocity, moved up 15 and
                    // then 176. Speed evaluates to 21.
                    if (player.rideTarget.state == 1) {
                        player.rideTarget.followPath();
                    }
                    int rideVelX = player.rideTarget.vx;
                    int rideVelY = player.rideTarget.vy;
                    int rideX = (player.x + rideVelX >> 8);
                    int rideY = (((player.y + rideVelY) >> 8) - 15);
                    rideX -= 88;
                    int rideAdjY = rideY - 176;
                    cameraGoalX = rideX;
                    cameraGoalY = rideAdjY;
                    speed = (18 * 7 / 6);
                    break;
            }

            // The goal is applied only when hasFlag(3) holds; otherwise the camera stays put, but
            // the rectangles below are still rewritten.
            if (hasFlag(3)) {
                updateBounds();

                int goalX = cameraGoalX;
                int goalY = cameraGoalY;

                if ((cameraMode == 1 || cameraMode == 12 || cameraMode == 9)) {
                    // do not pull the camera back against the current look direction
                    if (cameraSubMode == 1) {
                        if ((dirX > 0 && camLeft > goalX) || (dirX < 0 && camLeft < goalX)) {
                            goalX = camLeft;
                        }
                        if ((dirY > 0 && camTop > goalY) || dirY < 0 && camTop < goalY) {
                            goalY = camTop;
                        }
                    }

                    // Example: distance (40, 10) with speed 18 gives speedX 18 and speedY 18 * 10
                    // / 40 = 4. clampStep then halves 40 and 10 to 20 and 5 and caps them to 18
                    // and 4, keeping the path close to a straight line.
                    int distX = goalX - camLeft;
                    int distY = goalY - camTop;
                    int absDx;
                    int absDy;
                    absDx = Math.abs(camLeft - goalX);
                    absDy = Math.abs(camTop - goalY);
                    int speedX;
                    int speedY;

                    // scale the per-axis speed so the camera moves along a straight line
                    if (absDx != 0 && absDy != 0) {

                        if (absDx >= absDy) {
                            speedX = speed;
                            speedY = (speed * absDy / absDx);
                        } else {
                            speedY = speed;
                            speedX = (speed * absDx / absDy);
                        }
                    } else {
                        speedX = speed;
                        speedY = speed;
                    }

                    // Ride mode passes fullStep = true so the delta is not halved and the camera keeps
                    // up with the moving ride.
                    if (cameraMode != 12) {
                        camLeft += clampStep(distX, speedX, false);
                        camTop += clampStep(distY, speedY, false);
                    } else {
                        camLeft += clampStep(distX, speedX, true);
                        camTop += clampStep(distY, speedY, true);
                    }
                    // Stores the new offset so sub-modes 1 and 3 can hold it on axes with no lead.
                    cameraOffsetX = camLeft - getPlayerX();
                    cameraOffsetY = camTop - getPlayerY();
                } else if (cameraMode == 6 && player.isRiding()) {

                    updateBounds();

                    camLeft = cameraGoalX;
                    camTop = cameraGoalY;
                }

                // Channel 1 follows the camera only when hasFlag(128) holds; channels 0, 2 and 3
                // always do.
                SoundPlayer.positionLayer(0, camLeft, camTop);
                SoundPlayer.positionLayer(3, camLeft, camTop);

                if (hasFlag(128)) {
                    SoundPlayer.positionLayer(1, camLeft, camTop);
                }
                SoundPlayer.positionLayer(2, camLeft, camTop);
            }

            // View is 176 wide and 220 tall. Example: camLeft 100 and camTop 50 give [25600,
            // 12800, 70656, 69120], that is 100, 50, 276 and 270 each shifted left by 8.
            viewArea[1] = (camTop << 8);
            viewArea[0] = (camLeft << 8);
            viewArea[3] = (((camTop + 176) + 44) << 8);
            viewArea[2] = (((camLeft + 176) << 8));

            safeArea[1] = ((camTop - 154) << 8);
            safeArea[0] = ((camLeft - 123) << 8);
            safeArea[3] = ((((camTop + 176) + 44) + 154) << 8);
            safeArea[2] = (((camLeft + 176) + 123) << 8);
        }
    }

    /**
     * Default bounds come from levelGeometry, with 7 and 8 as the horizontal pair and 9 and 10 as the
     * vertical pair. In every mode except 2, non-zero boundOverrides entries replace single bounds,
     * each first passed through clampToRange against the levelGeometry pair.
     */
    public static void updateBounds() {

        clipLeft = levelGeometry[7];
        clipTop = levelGeometry[9];
        clipRight = levelGeometry[8];
        clipBottom = levelGeometry[10];

        if (cameraMode != 2) {
            if (boundOverrides[0] != 0) {
                clipLeft = clampToRange(boundOverrides[0], levelGeometry[7], levelGeometry[8]);
            }
            if (boundOverrides[1] != 0) {
                clipTop = clampToRange(boundOverrides[1], levelGeometry[9], levelGeometry[10]);
            }

            if (boundOverrides[2] != 0) {
                clipRight = clampToRange(boundOverrides[2], levelGeometry[7], levelGeometry[8]);
            }
            if (boundOverrides[3] != 0) {
                clipBottom = clampToRange(boundOverrides[3], levelGeometry[9], levelGeometry[10]);
            }
        }

        // moveDx/moveDy are added after clampToRange, so a queued move is never cut off by the
        // bounds.
        cameraGoalX = clampToRange(cameraGoalX, clipLeft, clipRight) + moveDx;
        cameraGoalY = clampToRange(cameraGoalY, clipTop, clipBottom) + moveDy;
    }

    private static int getPlayerX() {
        return player.x >> 8;
    }

    private static int getPlayerY() {
        return player.y >> 8;
    }

    /**
     * Maps eight directions to fixed offsets: horizontal -77, -88 or -91 and vertical -119, -110
     * or -98. Example: direction 2 with the player at (300, 200) gives (223, 90). Values outside 0..7
     * leave targetX and targetY unchanged.
     */
    private static void setTargetFromDirection(int direction) {
        int playerX = getPlayerX();
        int playerY = getPlayerY();
        if (player.state == 10) {
            playerX += (player.stepX >> 8);
            playerY += (player.stepY >> 8);
        }

        switch (direction) {
            case 0:
                targetX = playerX - 88;
                targetY = playerY - 119;
                return;
            case 1:
                targetX = playerX - 77;
                targetY = playerY - 119;
                return;
            case 2:
                targetX = playerX - 77;
                targetY = playerY - 110;
                return;
            case 3:
                targetX = playerX - 77;
                targetY = playerY - 98;
                return;
            case 4:
                targetX = playerX - 88;
                targetY = playerY - 98;
                return;
            case 5:
                targetX = playerX - 91;
                targetY = playerY - 98;
                return;
            case 6:
                targetX = playerX - 91;
                targetY = playerY - 110;
                return;
            case 7:
                targetX = playerX - 91;
                targetY = playerY - 119;
                return;
        }
    }

    // maps one of eight directions (0 = up, clockwise) to horizontal and vertical signs
    private static void setDirection(int move) {
        // Example: move 3 gives horizontal 1 (range 1..3) and vertical 1 (range 3..5). An axis
        // that already matches sets cameraSubMode to 1; an axis that differs takes the new sign
        // without changing cameraSubMode.
        idleCount = 0;

        int dirHoriz = 0;
        int dirVert = 0;
        if (move >= 1 && move <= 3) {
            dirHoriz = 1;
        } else if (move >= 5 && move <= 7) {
            dirHoriz = -1;
        }

        if (move >= 3 && move <= 5) {
            dirVert = 1;
        } else if (move <= 1 || move >= 7) {
            dirVert = -1;
        }

        if (dirX == dirHoriz) {
            cameraSubMode = 1;
        } else {
            dirX = dirHoriz;
        }

        if (dirY == dirVert) {
            cameraSubMode = 1;
        } else {
            dirY = dirVert;
        }
    }

    /**
     * When fullStep is false the delta is halved first, so the camera covers half the remaining gap
     * per frame. Example: delta 50 with limit 18 gives 25, capped to 18; delta -7 gives -3; a gap
     * of 1 gives 0. While slowMotion, the cap is divided by slowFactor.
     */
    private static int clampStep(int delta, int limit, boolean fullStep) {
        int max = limit;

        if (slowMotion) {
            max = limit / slowFactor;
        }

        if (!fullStep) {
            delta /= 2;
        }

        if (delta > max) {
            delta = max;
        } else if (delta < -max) {
            delta = -max;
        }
        return delta;
    }

    static boolean needsRedraw() {
        return actionPending;
    }

    public static Entity createShot(int type, int baseAngle, int x, int y, int power, int anchorX, int anchorY, boolean queue, int spare, int flags) {
        // playSpawnSound runs before anything else, whatever the type.
        playSpawnSound(type);

        // Normal spawns get random jitter within AngleTable.angle3 around baseAngle. Types 1, 22, 3
        // and 6 use baseAngle exactly and take value from player.lockStrength.
        int angle = baseAngle + randomRange(-AngleTable.angle3, AngleTable.angle3);
        int value = 100;

        if (type == 1 || type == 22 || type == 3 || type == 6) {
            angle = baseAngle;
            value = player.lockStrength;
        }

        int launchSpeed;
        if (type == 24) {
            launchSpeed = 14;
        } else if (type == 8) {
            launchSpeed = 15;
        } else if (type == 1 || type == 22 || type == 3 || type == 6) {
            launchSpeed = 70;
        } else {

            launchSpeed = 35;
        }

        // The spawn velocity is launchSpeed scaled by the cosine and sine of the angle; it is
        // passed to createSprite as velocityX and velocityY.
        int dx = launchSpeed * cosineOf(angle);
        int dy = launchSpeed * sineOf(angle);

        int elevation = randomRange(10240, 12800);

        // When the relevant energy is exactly 5120, a roll from randomRange(0, 101) below 80 picks
        // elevation 7680; otherwise elevation is random in the 10240–12800 band.
        if (type == 0 || type == 10 || type == 24) {
            if (player.target != null && player.target.elevation == 5120) {
                if (randomRange(0, 101) < 80) {
                    elevation = 7680;
                } else {
                    elevation = randomRange(10240, 12800 + 1);
                }
            }
        } else if (((type == 5 || type == 6 || type == 7 || type == 8 || type == 13 || type == 18 || type == 17 || type == 21) && player.elevation == 5120)) {
            if (randomRange(0, 101) < 80) {
                elevation = 7680;
            } else {
                elevation = randomRange(10240, 12800 + 1);
            }
        }

        // queue requests a small (1, 1) camera nudge for 2 frames, ignored if a move is already
        // pending.
        if (queue) {
            queueMove(1, 1, 2);
        }

        return createSprite(type, x, y, elevation, dx, dy, power, anchorX, anchorY, baseAngle, flags, value);
    }

    public static Entity createSprite(int type, int x, int y, int elevation, int velocityX, int velocityY, int power, int anchorX, int anchorY, int angle, int extraFlags, int value) {
        short[] record;
        (record = new short[10])[0] = ((short) type);
        record[1] = ((short) -1);
        record[2] = ((short) (x >> 8));
        record[3] = ((short) (y >> 8));
        record[4] = ((short) (velocityX >> 8));
        record[5] = ((short) (velocityY >> 8));
        record[6] = ((short) elevation);
        record[7] = ((short) (power + 1));
        record[8] = ((short) angle);
        record[9] = ((short) value);

        // Type 18 divides its velocity by 4 once more. Example: velocityX 2560 gives 10, then 2.
        if (type == 18) {
            record[4] = ((short) ((velocityX >> 8) >> 2));
            record[5] = ((short) ((velocityY >> 8) >> 2));
        }

        Entity shot = Entity.create(2, record);

        // Only the bits in 1552 pass from extraFlags; all other bits are dropped.
        shot.flags |= (extraFlags & 1552);

        if (type == 1) {
            shot.attrs[19] = player.target.uid;
        }

        if (shot != null) {

            // Both anchor pairs start at the same point, and params[12] keeps the vertical
            // distance from the anchor.
            shot.attrs[8] = anchorX;
            shot.attrs[9] = anchorY;
            shot.attrs[10] = anchorX;
            shot.attrs[11] = anchorY;
            shot.attrs[12] = shot.y - anchorY;
            shot.attrs[18] = 13;
            shot.updateScreenPos();

            // Type 8 gets a looping overlay from sprites[2], with its start offset chosen by the
            // angle's zone; every other type gets a sprites[6] overlay.
            if (type == 8) {
                shot.overlayAnim = new SoundPlayer(sprites[2], shot.screenX, shot.screenY);
                int zone = Entity.toDirection(angle);
                int animOffset = Entity.animIndex(shot.overlayAnim, 74, 0, zone);
                shot.overlayAnim.setAnimation(animOffset, -1);
            } else {
                shot.overlayAnim = new SoundPlayer(sprites[6], shot.screenX, shot.screenY);
            }
        }
        return shot;
    }

    public static Entity createEffect(int x, int y, int sheet, int animation) {
        // Kind-7 record: position is shifted right by 8, while width and height are stored as
        // given.
        short[] record;
        (record = new short[6])[0] = 7;
        record[1] = (-1);
        record[2] = ((short) (x >> 8));
        record[3] = ((short) (y >> 8));
        record[4] = ((short) sheet);
        record[5] = ((short) animation);

        return Entity.create(7, record);
    }

    public static Entity createLabel(int kind, String text) {
        short[] record;
        (record = new short[15])[0] = 35;
        record[1] = (-1);
        // The label is anchored at the top-left of the current view, and the 176 by 220 size
        // stored below matches the view rectangle.
        record[2] = ((short) (viewArea[0] >> 8));
        record[3] = ((short) (viewArea[1] >> 8));
        record[7] = 0;
        record[8] = 100;

        record[4] = 0;
        record[5] = (176);
        record[6] = (220);

        record[9] = 100;
        record[10] = (-1);

        // statusText joins localized string 286 with the given text, and record[11] stores the same
        // id.
        statusText = getLocalizedString(286) + text;
        record[11] = 286;

        record[12] = ((short) 3000);

        record[13] = (-1);

        record[14] = 4;

        return Entity.create(record[0], record);
    }

    public static void showEffect(int x, int y) {
        // A 48-wide, 0-high marker at the point, flagged 1024 while the player is in the spirit
        // world; it then queues key 18.
        Entity effect = createEffect(x, y, 48, 0);
        if (player.inSpiritWorld()) {
            effect.setFlag(1024);
        }
        playSoundOnce(18);
    }

    public static int indexOfItem(int item) {
        // Linear search returning the first match, or -1 when the item is absent.
        for (int index = 0; index < subtypeSheets.length; index++) {
            if (item == subtypeSheets[index]) {
                return index;
            }
        }
        return -1;
    }

    private static void buildUnlockTable() {
        // Clears all 60 flags first, so the table reflects only the current entityRecords bytes.
        for (int idx = 0; idx < 60; idx++) {
            sheetsNeeded[idx] = 0;
        }

        short[] record = new short[32];
        int pos = 0;

        // each record: a count byte followed by that many little-endian shorts
        while (pos < entityRecords.length) {
            byte count = entityRecords[pos++];

            for (int k = 0; k < count; k++) {
                record[k] = ((short) (((entityRecords[pos++] & 255) + (entityRecords[pos++] << 8))));
            }

            // Any record whose first short indexes a non -1 kindSheets entry marks that stage.
            if (record[0] < kindSheets.length && kindSheets[record[0]] != -1) {
                sheetsNeeded[kindSheets[record[0]]] = 1;
            }

            // Type 27 records use the short at index 28 as an enemySheets key.
            if (record[0] == 27 && record[28] < enemySheets.length && enemySheets[record[28]] >= 0) {
                sheetsNeeded[enemySheets[record[28]]] = 1;
            }

            if ((record[0] == 3 && record[4] < kind3Sheets.length && kind3Sheets[record[4]] >= 0)) {
                sheetsNeeded[kind3Sheets[record[4]]] = 1;
            }

            if ((record[0] == 4 && record[4] < subtypeSheets.length && subtypeSheets[record[4]] >= 0)) {
                sheetsNeeded[subtypeSheets[record[4]]] = 1;
            }

            if ((record[0] == 39 && record[4] < subtypeSheets.length && subtypeSheets[record[4]] >= 0)) {
                sheetsNeeded[subtypeSheets[record[4]]] = 1;
            }

            if ((record[0] == 31 && record[4] < subtypeSheets.length && subtypeSheets[record[4]] >= 0)) {
                sheetsNeeded[subtypeSheets[record[4]]] = 1;
            }

            if ((record[0] == 19 && record[4] < potionMap.length && potionMap[record[4]] >= 0)) {
                sheetsNeeded[potionMap[record[4]]] = 1;
            }

            if ((record[0] == 38 && record[8] < blockSheets.length && blockSheets[record[8]] >= 0)) {
                sheetsNeeded[blockSheets[record[8]]] = 1;
            }

            if ((record[0] == 36 && record[4] < subtypeSheets.length && subtypeSheets[record[4]] >= 0)) {
                sheetsNeeded[subtypeSheets[record[4]]] = 1;
            }
        }
    }

    /**
     * Shifts arr[index..last-1] up one slot and puts e at index; the element at last is
     * overwritten, and last must be below arr.length. An index outside the array does nothing.
     */
    private static void insertSprite(Entity[] arr, Entity e, int index, int last) {

        if (index >= 0 && index < arr.length) {
            for (int j = last; j > index; j--) {
                arr[j] = arr[j - 1];
            }

            arr[index] = e;
        }
    }

    /*
     * Runs the per-frame game logic for a MIDP canvas: updateEntities rebuilds the frame's working
     * lists from the master entity list, then updateGameFrame steps the camera script and every
     * listed unit in a fixed order. All state is static and shared, so the lists filled by
     * updateEntities (activeShots, activeObjects, listedEntities) stay valid only until its next call.
     * Platform key callbacks turn key codes into bit masks that the query helpers test, and a debug
     * menu toggles cheat and display flags with a short status message. Positions are fixed point
     * with 8 fractional bits (256 units per pixel), rectangles are stored as [left, top, right,
     * bottom], and the remaining helpers clamp values, test ranges and rectangles, and approximate
     * distances.
     */

    /**
     * Steps one frame after updateEntities has filled the lists. scriptInControl is computed first
     * because every update call below receives it, so all units see the same camera-script state
     * this frame.
     */
    private static void updateGameFrame() {
        scriptInControl = false;
        if (activeScript != null) {
            // The script advances by scaledFrameDelta only once isDone reports true; scriptInControl is
            // raised only when that advance leaves it not stopped.
            if (activeScript.isDone()) {
                activeScript.advance(scaledFrameDelta);
                if (!activeScript.playerInControl) {
                    scriptInControl = true;
                }
            }

            if (activeScript.isFinished()) {
                activeScript = null;
                // Clearing these masks at script end stops presses made during the script from
                // acting on the first free frame; 16416 is the digit-5 bit plus the bit for key
                // code -5, and 32768 and 65536 are the bits for -6 and -7.
                GameCanvas.clearKeys(16416);
                GameCanvas.clearKeys(32768);
                GameCanvas.clearKeys(65536);
            } else if (activeScript.finishing) {
                // A finishing script is run to completion within this frame, then the player's
                // animation offset and movement are reset so play resumes from a still state.
                while (!activeScript.isFinished()) {
                    activeScript.advance(scaledFrameDelta);
                }

                effectFlags = 0;
                clearMove();
                activeScript = null;
                GameCanvas.clearKeys(16416);
                GameCanvas.clearKeys(32768);
                GameCanvas.clearKeys(65536);
            }
        }

        // Sprites and listed units update before the tile set and the player, and targeting scans
        // run last so they see every unit's new position.
        for (int i = 0; i < activeShotCount; i++) {
            activeShots[i].update(scriptInControl);
        }

        for (int i = 0; i < listedCount; i++) {
            listedEntities[i].update(scriptInControl);
        }

        Entity.tickFreezeTimer();
        // Runs only while a kind-110 unit has been listed; viewAnchor.params[6] of 1 updates its
        // chain, 0 refreshes all units, and any other value does nothing.
        if (viewAnchorActive && viewAnchor != null) {
            if (viewAnchor.attrs[6] == 1) {
                viewAnchor.updateViewAnchor();
            } else if (viewAnchor.attrs[6] == 0) {
                Entity.refreshAll();
            }
        }

        sight.update(scriptInControl);
        if (player.linked != null) {
            player.linked.update(scriptInControl);
        }

        // The ride target is updated before the player so the player reads its new state in the
        // same frame.
        if (player.isOnCannon()) {
            player.rideTarget.update(scriptInControl);
        }

        player.update(scriptInControl);
        if (player.heldObject != null) {
            player.heldObject.update(scriptInControl);
        }

        for (int i = 0; i < activeShotCount; i++) {
            activeShots[i].scanForTargets();
        }

        Entity.updateSelection(false);
    }

    /**
     * Rebuilds the frame's lists from allEntities: each unit may enter the draw list activeObjects,
     * and separately either activeShots (kind 2) or listedEntities. Must run before updateGameFrame,
     * which iterates the counts set here.
     */
    private static void updateEntities() {
        activeCount = 0;
        listedCount = 0;
        activeShotCount = 0;
        blockerCount = 0;
        player.setAllowSlide(true);
        if (player.isRiding()) {
            player.rideTarget.linked = null;
            // params[30] is 1728 while riding, lowered by a quarter of params[27] underwater; for
            // example params[27] of 400 gives 1728 - 100 = 1628.
            player.attrs[30] = 1728;
            if (player.isJumping()) {
                player.attrs[30] = 1728 - player.attrs[27] / 4;
            }
        }

        // Stable in-place compaction: kept trails i, so survivors slide down without reordering,
        // and every freed slot past kept is nulled.
        if (entitiesDirty) {
            int kept = 0;

            for (int i = 0; i < entityTotal; i++) {
                if ((allEntities[i].flags & 32768) != 0) {
                    allEntities[i].dispose();
                    allEntities[i] = null;
                } else {
                    if (kept != i) {
                        allEntities[kept] = allEntities[i];
                        allEntities[i] = null;
                    }

                    kept++;
                }
            }

            entityTotal = kept;
        }

        entitiesDirty = false;
        Entity.resetQueue();

        for (int index = 0; index < entityTotal; index++) {
            Entity unit = allEntities[index];
            boolean enqueued = false;
            boolean drawable = false;
            unit.computeBounds(3);
            Entity candidate = unit;
            drawable = false;
            // Drawable rules in order: kinds 100 with params[0] of 6 or 22 show unless flagged 16;
            // the player's own kind-30 or kind-26 ride target never joins this list; kind 9 with
            // params[7] of 4 shows when touching safeArea; kinds 110 and 37, and units flagged 16
            // or 32768, are hidden.
            if (unit.type == 100 && (candidate.attrs[0] == 6 || candidate.attrs[0] == 22) && (candidate.flags & 16) == 0) {
                drawable = true;
            } else if (candidate.type != 30 || player.rideTarget != candidate) {
                if (candidate.type != 26 || player.rideTarget != candidate) {
                    if (candidate.type == 9 && candidate.attrs[7] == 4 && rectsOverlap(candidate.area, safeArea)) {
                        drawable = true;
                    } else if (candidate.type == 110 || candidate.type == 37) {
                        drawable = false;
                    } else if ((candidate.flags & 16) != 0 || (candidate.flags & 32768) != 0) {
                        drawable = false;
                    } else {
                        Entity checked = candidate;
                        boolean hiddenType = false;
                        // Kinds 100, 101 and 103 are hidden unless showRects is on.
                        if (!showRects && (checked.type == 100 || checked.type == 101 || checked.type == 103)) {
                            hiddenType = true;
                        }

                        if (hiddenType) {
                            drawable = false;
                        } else {
                            // Flag 8 forces drawing regardless of position; otherwise the unit
                            // must touch viewArea.
                            drawable = (candidate.flags & 8) != 0 || rectsOverlap(candidate.area, viewArea);
                        }
                    }

                }
            }
            if (drawable) {
                Entity toInsert = unit;
                // Insertion sort into a full-capacity check of 199; a unit that does not fit is
                // skipped for drawing but can still be listed below.
                if (activeCount < 199) {
                    int slot;
                    for (slot = 0; slot < activeCount; slot++) {
                        Entity other = activeObjects[slot];
                        Entity current = toInsert;
                        boolean goesBefore = false;
                        if (toInsert.layer() < other.layer()) {
                            goesBefore = true;
                        } else if (current.layer() == other.layer() && getSortKey(current) < getSortKey(other)) {
                            goesBefore = true;
                        }

                        if (goesBefore) {
                            GameCanvas.insertSprite(activeObjects, toInsert, slot, activeCount);
                            activeCount++;
                            break;
                        }
                    }

                    // No earlier slot won, so the unit is appended at the end.
                    if (slot >= activeCount) {
                        GameCanvas.insertSprite(activeObjects, toInsert, activeCount, activeCount);
                        activeCount++;
                    }
                }

                // Flag-128 units are queued here at most once; enqueued stops the listedEntities branch
                // below from queuing the same index again.
                if (unit.hasFlag(128)) {
                    Entity.enqueue(index);
                    enqueued = true;
                }
            }

            if (unit.type == 2) {
                Entity sprite = unit;
                // The check allows slots 0 through 59, so at most 60 kind-2 units are kept.
                if (activeShotCount <= 59) {
                    GameCanvas.insertSprite(activeShots, sprite, activeShotCount, activeShotCount);
                    activeShotCount++;
                }
            } else {
                Entity checked = unit;
                Entity owner = unit;
                boolean excluded = false;
                // Kinds 0, 37, 200, 201 and 203 are never listed, nor the player's own ride target
                // (kind 30) or held object (kind 38); any other kind is dropped when it shares a
                // uid with the player's linked entity.
                switch (unit.type) {
                    case 0:
                    case 2:
                    case 37:
                    case 200:
                    case 201:
                    case 203:
                        excluded = true;
                        break;
                    case 30:
                        if (player.rideTarget == owner) {
                            excluded = true;
                        }
                        break;
                    case 38:
                        if (player.heldObject == owner) {
                            excluded = true;
                        }
                        break;
                    default:
                        if (player.linked != null && owner.uid == player.linked.uid) {
                            excluded = true;
                        }
                }

                boolean listed = false;
                if (excluded) {
                    listed = false;
                } else if ((checked.flags & 32768) != 0 || (checked.flags & 32) != 0) {
                    listed = false;
                } else if ((checked.flags & 4) != 0 || rectsOverlap(checked.area, safeArea)) {
                    listed = true;
                }

                if (listed) {
                    // A listed kind-110 unit turns on the anchor logic instead of entering
                    // listedEntities.
                    if (unit.type == 110) {
                        viewAnchorActive = true;
                        if (unit.attrs[7] == 1) {
                            viewAnchor = unit;
                        }
                    } else {
                        // The first listed non-110 unit after entityPending was raised switches
                        // soundOn on, once.
                        if (entityPending) {
                            soundOn = true;
                            entityPending = false;
                        }

                        Entity menuEntry = unit;
                        if (listedCount < 399) {
                            GameCanvas.insertSprite(listedEntities, menuEntry, listedCount, listedCount);
                            listedCount++;
                        }

                        if (!enqueued && unit.hasFlag(128)) {
                            Entity.enqueue(index);
                        }
                    }
                }
            }
        }

    }

    /**
     * Linear scan of listedEntities for a matching team; negative ids short-circuit to null, and the
     * first match wins if ids repeat.
     */
    static Entity findSpriteById(int id) {
        if (id < 0) {
            return null;
        } else {
            for (int i = 0; i < listedCount; i++) {
                if (listedEntities[i].uid == id) {
                    return listedEntities[i];
                }
            }

            return null;
        }
    }

    // Binary search over the entity list, which is kept sorted by id.
    static Entity findEntityByUid(int uid) {
        if (uid < 0) {
            return null;
        } else {
            int low = 0;
            int last = entityTotal - 1;
            // With distinct non-negative ids in ascending order, index k holds an id of at least
            // k, so uid cannot lie past index uid; uid 3 among 1000 units searches only indices 0
            // to 3.
            int high = Math.min(last, uid);

            while (low <= high) {
                int mid = (low + high) / 2;
                int midUid = allEntities[mid].uid;
                // An id of -1 is handled like a larger id and moves the search to the lower half.
                if (midUid != -1 && midUid <= uid) {
                    if (midUid < uid) {
                        low = mid + 1;
                    } else {
                        return allEntities[mid];
                    }
                } else {
                    high = mid - 1;
                }
            }

            return null;
        }
    }

    static int getScoreValue() {
        return sight.state;
    }

    static void sendCommand(int value) {
        sight.setState(value);
    }

    static boolean isBusy() {
        return sight.isVisible();
    }

    /**
     * Converts both corners to screen pixels; width and height are taken from the fixed-point
     * difference shifted down, since subtraction binds before the shift.
     */
    private static void drawRect(int[] rect, int color) {
        if (rect != null) {
            screenGraphics.setColor(color);
            drawRect(unfixX(rect[0]), unfixY(rect[1]), rect[2] - rect[0] >> 8, rect[3] - rect[1] >> 8);
        }
    }

    /**
     * Releases every unit before dropping it, leaving the list empty.
     */
    private static void clearEntities() {
        for (int i = 0; i < entityTotal; i++) {
            allEntities[i].dispose();
            allEntities[i] = null;
        }

        entityTotal = 0;
    }

    /**
     * Kind-0 units are cast to Player and sorted by sortY; this assumes every kind-0 unit is a
     * Player.
     */
    static int getSortKey(Entity unit) {
        if (unit.type != 0) {
            return unit.y;
        } else {
            Player playerUnit = (Player) unit;
            return playerUnit.sortY;
        }
    }

    /**
     * Appends without sorting, so findEntityByUid needs sortEntitiesByUid to run after new units
     * are added; units past 1500 are dropped silently.
     */
    static void addEntity(Entity unit) {
        if (entityTotal < 1500) {
            allEntities[entityTotal] = unit;
            entityTotal++;
        }

    }

    /**
     * Exchange sort on team comparing every pair i <= j, quadratic in entityTotal.
     */
    private static void sortEntitiesByUid(int unused) {
        for (int i = 0; i < entityTotal - 1; i++) {
            for (int j = i; j < entityTotal; j++) {
                if (allEntities[i].uid > allEntities[j].uid || allEntities[i].uid == -1) {
                    Entity swap = allEntities[i];
                    allEntities[i] = allEntities[j];
                    allEntities[j] = swap;
                }
            }
        }

    }

    /**
     * Gives each key its own bit: digits 0 to 9 (codes 48 to 57) map to bits 0 to 9, codes -1 to
     * -8 to bits 10 to 17, star (42) to bit 18 and pound (35) to bit 19; unknown codes give 0 and
     * add nothing.
     */
    private static int keyToBit(int keyCode) {
        switch (keyCode) {
            case -8:
                return 131072;
            case -7:
                return 65536;
            case -6:
                return 32768;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    private static void resetFlags() {
        fastMoveOn = false;
        showRects = false;
        showPhysics = false;
    }

    /**
     * Debug commands indexed by cheatLabels; toggles report the label, with " disable" appended
     * when switched off, and show it for 30 ticks.
     */
    private static void handleMenuCommand(int command) {
        switch (command) {
            case 0:
                if (currentScreen == 17) {
                    // Only on screen 17. Turning it off stops the player, resets its animation and
                    // drops ride, follow and drag links.
                    fastMoveOn = !fastMoveOn;
                    if (!fastMoveOn) {
                        player.vx = 0;
                        player.vy = 0;
                        player.play(157, -1);
                        int weaponState;
                        // Grid type 1 returns to layer 20 with bit 512 cleared (-513 is every
                        // bit but 512); type 12 uses layer 70 and sets that bit.
                        if ((weaponState = player.updateTiles()) == 1) {
                            player.setLayer(20);
                            player.flags &= -513;
                        } else if (weaponState == 12) {
                            player.setLayer(70);
                            player.flags |= 512;
                        }

                        Player.resetView();
                        player.rideTarget = null;
                        player.linked = null;
                        dragSprite = null;
                    }

                    cheatMessage = cheatLabels[command];
                    if (!fastMoveOn) {
                        cheatMessage = cheatMessage + " disable";
                    }

                    messageTimer = 30;
                    return;
                }
                break;
            case 1:
                showRects = !showRects;
                cheatMessage = cheatLabels[command];
                if (!showRects) {
                    cheatMessage = cheatMessage + " disable";
                }

                messageTimer = 30;
                return;
            case 2:
                showPhysics = !showPhysics;
                cheatMessage = cheatLabels[command];
                if (!showPhysics) {
                    cheatMessage = cheatMessage + " disable";
                }

                messageTimer = 30;
                return;
            case 3:
                showWays = !showWays;
                cheatMessage = cheatLabels[command];
                if (!showWays) {
                    cheatMessage = cheatMessage + " disable";
                }

                messageTimer = 30;
                return;
            case 4:
                godMode = !godMode;
                cheatMessage = cheatLabels[command];
                if (!godMode) {
                    cheatMessage = cheatMessage + " disable";
                }

                messageTimer = 30;
                return;
            case 5:
                // Cycles three display states: neither flag, then showFps (FPS), then showHeap
                // (heap), then back to neither.
                if (showFps) {
                    showFps = false;
                    showHeap = true;
                    cheatMessage = " Show HEAP";
                } else if (showHeap) {
                    showFps = false;
                    showHeap = false;
                    cheatMessage = " Show FPS/ heap disabled";
                } else if (!showFps && !showHeap) {
                    showFps = true;
                    cheatMessage = " Show FPS";
                }

                messageTimer = 30;
                return;
            case 6:
                cheatMessage = cheatLabels[command];

                // Sets bit 0 in every weapon flag entry and sets params[14] and [15] to 3.
                for (int i = 0; i < Player.menuSlotFlags.length; i++) {
                    Player.menuSlotFlags[i] |= 1;
                }

                player.attrs[14] = 3;
                player.attrs[15] = 3;
                messageTimer = 30;
                return;
            case 7:
                cheatMessage = cheatLabels[command];
                messageTimer = 30;
                cleared = true;
                // unlockedChapters is set to the length of chapterFlags before saveSettings(2) is called.
                unlockedChapters = chapterFlags.length;
                GameCanvas.saveSettings(2);
                return;
            case 8:
                // Commands 8 and 9 act only on screen 17; elsewhere they fall through and do
                // nothing.
                if (currentScreen == 17) {
                    cheatMessage = cheatLabels[command];
                    messageTimer = 30;
                    GameCanvas.showLevelComplete();
                    return;
                }
                break;
            case 9:
                if (currentScreen == 17) {
                    cheatMessage = cheatLabels[command];
                    messageTimer = 30;
                    GameCanvas.showGameOver();
                    return;
                }
        }

    }

    /**
     * keyPressedBits is not cleared here, so each press re-adds every key pressed since the last
     * resetInput into keyEventBits and keyHeldBits.
     */
    protected final void keyPressed(int keyCode) {
        keyPressedBits |= keyToBit(keyCode);
        keyEventBits |= keyPressedBits;
        keyHeldBits |= keyPressedBits;
    }

    /**
     * Released bits are removed from keyHeldBits; a later press puts them back, because keyPressed
     * ORs in the accumulated pressed bits.
     */
    protected final void keyReleased(int keyCode) {
        keysReleased |= keyToBit(keyCode);
        keyHeldBits &= ~keysReleased;
    }

    public static int getPadState(int pad) {
        return keyRepeat[0];
    }

    public static boolean isKeyDown(int mask) {
        return (keyEventBits & mask) != 0;
    }

    public static boolean isKeyHeld(int mask) {
        return (newPressBits & mask) != 0;
    }

    /**
     * True only when newPressBits equals lastPressedBits exactly, so no other key may be down, and
     * framesSinceLastPress is below 5.
     */
    public static boolean isKeyPressedOnce(int mask) {
        return (newPressBits & mask) != 0 && newPressBits == lastPressedBits && framesSinceLastPress < 5;
    }

    /**
     * Scans the 20 bits keyToBit can produce and returns the lowest set one as a mask, or -1 when
     * none is set.
     */
    private static int findLowestKeyBit() {
        for (int bit = 0; bit < 20; bit++) {
            if ((newPressBits & 1 << bit) != 0) {
                return 1 << bit;
            }
        }

        return -1;
    }

    /**
     * Widens a digit bit to also cover its paired soft-key bit: 4 becomes 4|1024, 16 becomes
     * 16|4096, 32 becomes 32|16384, 64 becomes 64|8256's 8192, and 256 becomes 256|2048; other
     * masks pass through unchanged.
     */
    public static int mapKeyCode(int mask) {
        switch (mask) {
            case 4:
                return 1028;
            case 16:
                return 4112;
            case 32:
                return 16416;
            case 64:
                return 8256;
            case 256:
                return 2304;
            default:
                return mask;
        }
    }

    /**
     * holdTicks is set to -1 rather than 0.
     */
    public static void resetInput() {
        keyHeldBits = 0;
        keyEventBits = 0;
        newPressBits = 0;
        keyPressedBits = 0;
        keysReleased = 0;
        holdTicks = -1;
    }

    /**
     * Removes the keys from both the event and state masks, so neither isKeyDown nor isKeyHeld
     * reports them until they are set again.
     */
    public static void clearKeys(int mask) {
        keyEventBits &= ~mask;
        newPressBits &= ~mask;
    }

    /**
     * Reuses the array when one is given; either way the result is the all-zero rectangle that
     * rectsOverlap treats as empty.
     */
    public static int[] zeroRectOrNew(int[] rect) {
        if (rect == null) {
            rect = new int[4];
        } else {
            rect[2] = rect[1] = rect[0] = 0;
            rect[3] = (rect[1] = 0);
        }

        return rect;
    }

    public static void clearRect(int[] rect) {
        rect[2] = rect[1] = rect[0] = 0;
        rect[3] = (rect[1] = 0);
    }

    public static boolean isRectEmpty(int[] rect) {
        return rect[0] == 0 && rect[1] == 0 && rect[2] == 0 && rect[3] == 0;
    }

    /**
     * Fixed point to screen pixel: drop 8 fraction bits, then subtract the origin of viewport 0.
     */
    public static int unfixX(int value) {
        return (value >> 8) - SoundPlayer.originX(0);
    }

    public static int unfixY(int value) {
        return (value >> 8) - SoundPlayer.originY(0);
    }

    /**
     * Inverse of unfixX: addition binds before the shift, so origin 10 and pixel 5 give (5 + 10)
     * << 8 = 3840, and unfixX(3840) returns 5.
     */
    public static int toFixedX(int value) {
        return value + SoundPlayer.originX(0) << 8;
    }

    public static int toFixedY(int value) {
        return value + SoundPlayer.originY(0) << 8;
    }

    /**
     * When low exceeds high the result is high; for value 5, low 10, high 3, max gives 10 and min
     * gives 3. clampValue gives 3 as well.
     */
    public static int clampToRange(int value, int low, int high) {
        int raised = Math.max(value, low);
        int clamped = Math.min(raised, high);
        return clamped;
    }

    public static int clampValue(int value, int low, int high) {
        int clamped = value > high ? high : (value < low ? low : value);
        return clamped;
    }

    /**
     * Bounds may come in either order and both ends are inclusive.
     */
    public static boolean isBetween(int value, int bound1, int bound2) {
        if (bound1 < bound2) {
            return value >= bound1 && value <= bound2;
        } else {
            return value >= bound2 && value <= bound1;
        }
    }

    public static boolean isPointWithin(int x, int y, int x1, int y1, int x2, int y2) {
        return isBetween(x, x1, x2) && isBetween(y, y1, y2);
    }

    /**
     * Inclusive test against the rectangle's edges, like isPointWithin.
     */
    public static boolean containsPoint(int x, int y, int[] rect) {
        return isBetween(x, rect[0], rect[2]) && isBetween(y, rect[1], rect[3]);
    }

    /**
     * An all-zero rectangle means none and never overlaps, even a rectangle that covers the
     * origin.
     */
    public static boolean rectsOverlap(int[] first, int[] second) {
        if ((first[0] == 0 && first[2] == 0 && first[1] == 0 && first[3] == 0)
                || (second[0] == 0 && second[2] == 0 && second[1] == 0 && second[3] == 0)) {
            return false;
        }

        // Edges are inclusive, so rectangles that share only a border count as overlapping.
        return first[0] <= second[2] && first[2] >= second[0] && first[1] <= second[3] && first[3] >= second[1];
    }

    public static boolean rectContains(int[] inner, int[] outer) {
        return inner[0] >= outer[0] && inner[1] >= outer[1] && inner[2] <= outer[2] && inner[3] <= outer[3];
    }

    /**
     * Only kind-2 units are tested: the segment runs from params[1], params[2], scaled up by 256
     * into fixed point, to the current position.
     */
    public static boolean spriteOverlapsRect(Entity unit, int[] rect) {
        if (unit != null && rect != null) {
            if (unit.type != 2) {
                return false;
            } else {
                int fromX = unit.attrs[1] << 8;
                int fromY = unit.attrs[2] << 8;
                int toX = unit.x;
                int toY = unit.y;
                int rectWidth = rect[2] - rect[0];
                int rectHeight = rect[3] - rect[1];
                return boxesOverlap(fromX, fromY, toX, toY, rect[0], rect[1], rectWidth, rectHeight);
            }
        } else {
            return false;
        }
    }

    public static boolean entityCollidesRect(Entity unit, int[] rect) {
        if (unit != null && rect != null) {
            if (unit.type != 2) {
                return false;
            } else {
                // These four params are used as segment endpoints without scaling, so they must
                // already be in the rectangle's units.
                int fromX = unit.attrs[8];
                int fromY = unit.attrs[9];
                int toX = unit.attrs[10];
                int toY = unit.attrs[11];
                int rectWidth = rect[2] - rect[0];
                int rectHeight = rect[3] - rect[1];
                return boxesOverlap(fromX, fromY, toX, toY, rect[0], rect[1], rectWidth, rectHeight);
            }
        } else {
            return false;
        }
    }

    // Quick reject against the rectangle, then an exact segment/rectangle test.
    public static boolean boxesOverlap(int x1, int y1, int x2, int y2, int rectX, int rectY, int rectWidth, int rectHeight) {
        // Each reject needs both endpoints beyond the same edge; any other segment is passed to
        // clipLineToRect, whose non-zero result counts as a hit.
        if (x1 < rectX && x2 < rectX) {
            return false;
        } else if (y1 < rectY && y2 < rectY) {
            return false;
        } else if (y1 > rectY + rectHeight && y2 > rectY + rectHeight) {
            return false;
        } else if (x1 > rectX + rectWidth && x2 > rectX + rectWidth) {
            return false;
        } else {
            return clipLineToRect(x1, y1, x2, y2, rectX, rectY, rectWidth, rectHeight) != 0;
        }
    }

    /**
     * Grows target in place and returns it; when target is all zero the union keeps a corner at
     * 0,0.
     */
    public static int[] unionRect(int[] target, int[] other) {
        target[0] = Math.min(target[0], other[0]);
        target[1] = Math.min(target[1], other[1]);
        target[2] = Math.max(target[2], other[2]);
        target[3] = Math.max(target[3], other[3]);
        return target;
    }

    /**
     * Passes max + 1 as randomRange's upper argument.
     */
    public static int randomBetween(int min, int max) {
        return randomRange(min, max + 1);
    }

    /**
     * Returns a random boolean: randomRange(0, 101) above 50.
     */
    public static boolean randomBoolean() {
        return randomRange(0, 101) > 50;
    }

    // Integer approximation of the length of the vector (dx, dy).
    private static int approxDistance(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        } else {
            if (dx < 0) {
                dx = -dx;
            }

            if (dy < 0) {
                dy = -dy;
            }

            int smaller = dx > dy ? dy : dx;
            // Adds 3/8 of the smaller axis to the larger one; dx 30 and dy 40 give 70 - 15 - 7 + 3
            // = 51, against a true length of 50.
            return dx + dy - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
        }
    }

    /**
     * Differences are shifted to whole pixels before the estimate, so the result is in pixels.
     */
    public static int approxDistanceFixed(int x1, int y1, int x2, int y2) {
        return approxDistance(x2 - x1 >> 8, y2 - y1 >> 8);
    }

    public static int approxDistanceBetween(Entity first, Entity second) {
        return approxDistanceFixed(first.x, first.y, second.x, second.y);
    }

    /*
     * Holds most game state in static fields and provides the helpers that act on it. These cover a
     * tile grid read by pixel or by cell, a set of wait and timer counters, splitting packed script
     * bytes into per-entry arrays, and screen effects: a scroll or view mode, a two-pass box blur,
     * clipped lines, snow, a map overlay with markers, and bonus sprites. The grid is described
     * jointly by levelGeometry and tileGrid. The blur and the line drawer both use Animation.pixels
     * as scratch memory. openMap must run before drawMapMarker, and scriptLengths must be filled
     * before loadLevelData meets an opcode of 100 or more.
     */

    /**
     * Copies data[0..3] into the row for blockerCount, then advances blockerCount. data needs at
     * least four entries, and blockerRects needs a row at blockerCount, because no bounds check is
     * made.
     */
    public static void addRecord(int[] data) {
        blockerRects[blockerCount][0] = data[0];
        blockerRects[blockerCount][1] = data[1];
        blockerRects[blockerCount][2] = data[2];
        blockerRects[blockerCount][3] = data[3];
        ++blockerCount;
    }

    // Pixel coordinates are mapped to 15-pixel cells; the high bit of a cell is a flag.
    public static int tileTypeAt(final int x, final int y) {
        // Anything outside the pixel bounds reads as type 2. For example, with levelGeometry[0] = 12,
        // the point (40, 20) maps to cell 40/15 + (20/15)*12 = 2 + 12 = 14, and a stored byte of
        // 0x85 yields 5.
        return (x < 0 || x >= levelGeometry[2] || y < 0 || y >= levelGeometry[3]) ? 2 : (tileGrid[x / 15 + y / 15 * levelGeometry[0]] & ~0x80 & 0xFF);
    }

    public static int tileValueAt(final int x, final int y) {
        // Returns the full unsigned byte, 0 to 255, flag bit included; out of bounds reads as 2.
        return (x < 0 || x >= levelGeometry[2] || y < 0 || y >= levelGeometry[3]) ? 2 : (tileGrid[x / 15 + y / 15 * levelGeometry[0]] & 0xFF);
    }

    public static int tileFlagAt(final int x, final int y) {
        // Returns 128 when the flag is set and 0 otherwise; out of bounds counts as unflagged.
        return (x < 0 || x >= levelGeometry[2] || y < 0 || y >= levelGeometry[3]) ? 0 : (tileGrid[x / 15 + y / 15 * levelGeometry[0]] & 0x80 & 0xFF);
    }

    public static int tileTypeAtCell(final int column, final int row) {
        // Same as tileTypeAt, but the arguments are already cell indices, so they are checked
        // against the cell counts levelGeometry[0] and [1].
        return (column < 0 || column >= levelGeometry[0] || row < 0 || row >= levelGeometry[1]) ? 2 : (tileGrid[column + row * levelGeometry[0]] & ~0x80 & 0xFF);
    }

    public static int cellFlagAt(final int column, final int row) {
        return (column < 0 || column >= levelGeometry[0] || row < 0 || row >= levelGeometry[1]) ? 0 : (tileGrid[column + row * levelGeometry[0]] & 0x80 & 0xFF);
    }

    public static void setTileValue(final int column, final int row, final int value) {
        // No bounds check; only the low eight bits of value are kept, so a value with bit 7 set also
        // sets the cell flag.
        tileGrid[column + row * levelGeometry[0]] = (byte) value;
    }

    public static boolean isWaitDone() {
        // True only in wait mode once fadeAmount has reached transitionLimit; straight after
        // startWait(16) it is false, because fadeAmount starts at 0.
        return transitionMode == 2 && fadeAmount >= transitionLimit;
    }

    public static void startWait16() {
        startWait(16);
    }

    public static void startWait(final int limit) {
        // Wait mode counts up from 0 toward limit.
        transitionMode = 2;
        fadeAmount = 0;
        transitionLimit = limit;
        transitionMinBand = 0;
    }

    public static void startTimer16() {
        startTimer(16);
    }

    public static void startTimer(int n) {
        // Timer mode sets both counters to n, so it starts full.
        transitionMode = 1;
        transitionLimit = (fadeAmount = n);
        transitionMinBand = 0;
    }

    public static void startTimerHold(final int fadeAmount, final int transitionStart) {
        // Like startTimer, but in mode 3, and it also records transitionMinBand.
        transitionMode = 3;
        transitionLimit = (GameCanvas.fadeAmount = fadeAmount);
        GameCanvas.transitionMinBand = transitionStart;
    }

    public static void stopWait() {
        // Only the mode is cleared; the counters keep their values, yet isWaitDone returns false
        // from now on.
        transitionMode = 0;
    }

    public static void setDelayLimit(final int limit) {
        // -1 means no limit and is stored as Integer.MAX_VALUE; any other value, including other
        // negatives, is stored as given.
        if (limit == -1) {
            slowMotionTicks = Integer.MAX_VALUE;
        } else {
            slowMotionTicks = limit;
        }
    }

    public static void setRepeatCount(final int count) {
        // Zero or a negative count means a single run with slowMotion off; for example, 3 gives
        // slowFactor 3 with slowMotion true.
        if (count <= 0) {
            slowFactor = 1;
            slowMotion = false;
        } else {
            slowFactor = count;
            slowMotion = true;
        }
    }

    public static void resetCounters() {
        // Same state as setRepeatCount(0), plus clearing the delay.
        slowMotion = false;
        slowFactor = 1;
        slowMotionTicks = 0;
    }

    // Splits the packed script data into one byte array per entry; each array is followed
    // by a two-byte little-endian offset to the start of its command list.
    private static void loadLevelData(final byte[] data) {
        int pos = 0;
        pos++;
        // The entry count is a signed byte, so a first byte above 127 gives a negative size and
        // the allocation throws.
        final short entryCount = (short) data[0];
        scriptData = new byte[entryCount][][];
        scriptIds = new short[entryCount];
        for (int i = 0; i < entryCount; ++i) {
            // Each entry begins with a two-byte little-endian id, then a sub-entry count byte,
            // then two bytes that are skipped.
            scriptIds[i] = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
            pos += 2;
            final byte subEntryCount = data[pos++];
            pos += 2;
            scriptData[i] = new byte[subEntryCount][];
            final int[] headerSizes = new int[subEntryCount];
            for (int j = 0; j < subEntryCount; ++j) {
                // subEntryStart marks the start of a sub-entry: a type byte, one skipped byte, two more bytes
                // for types 2 and 3, then a two-byte command count.
                final int subEntryStart = pos;
                final byte subEntryType = data[pos++];
                ++pos;
                switch (subEntryType) {
                    case 2:
                        pos += 2;
                        break;
                    case 3:
                        pos += 2;
                        break;
                    default:
                        break;
                }
                final short commandCount = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
                pos += 2;
                final int headerEnd = pos;
                for (int k = 0; k < commandCount; ++k) {
                    pos += 2;
                    // Each command has two skipped bytes, then a signed op count; a negative count
                    // runs the loop zero times. Each op is then skipped by its operand size.
                    for (int opCount = data[pos++], opIndex = 0; opIndex < opCount; ++opIndex) {
                        byte opcode;
                        if ((opcode = data[pos++]) >= 100) {
                            // Because opcode is a signed byte, only ops 100 to 127 reach the table;
                            // their operand sizes come from scriptLengths.
                            pos += lookupScriptLength(opcode);
                        } else {
                            switch (opcode) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    pos += 2;
                                    pos += 2;
                                    break;
                                case 22:
                                case 42:
                                    pos += 2;
                                    break;
                                case 23:
                                case 24:
                                case 25:
                                case 43:
                                case 44:
                                    pos += 4;
                                    break;
                                case 32:
                                    pos++;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    // Skips 4, 6 or 8 bytes for ops 34, 35 and 36.
                                    pos += ((opcode - 34) % 3 + 1 << 1) + 2;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    // Skips 2, 4 or 6 bytes for ops 37, 38 and 39.
                                    pos += (opcode - 34) % 3 + 1 << 1;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // subEntryLength is the sub-entry's full length. The two extra bytes hold, little-endian, the
                // header size headerEnd - subEntryStart: 6 for types 2 and 3, otherwise 4.
                final int subEntryLength = pos - subEntryStart;
                scriptData[i][j] = new byte[subEntryLength + 2];
                headerSizes[j] = headerEnd - subEntryStart;
                System.arraycopy(data, subEntryStart, scriptData[i][j], 0, subEntryLength);
                scriptData[i][j][subEntryLength] = (byte) headerSizes[j];
                scriptData[i][j][subEntryLength + 1] = (byte) (headerSizes[j] >> 8 & 0xFF);
            }
        }
    }

    static int lookupScriptLength(final int opcode) {
        // An opcode below 100 gives a negative index and throws.
        return scriptLengths[opcode - 100];
    }

    public static void startScreenSmear(final int duration) {
        // Full-screen scroll with the second level parameter at 0 and the third at 100.
        startSmear(duration, 0, 100, 0, 0, 176, 220);
    }

    public static void startSmear(final int duration, final int startBlend, final int targetBlend, final int x, final int y, final int width, final int height) {
        // A negative beat count leaves all state unchanged; 0 selects the default of 20.
        if (duration < 0) {
            return;
        }
        if (duration == 0) {
            smearFrames = 20;
        } else {
            smearFrames = duration;
        }
        setFlag(0);
        setBounds(x, y, width, height);
        effectParams[0][0] = 1;
        // Both levels are clamped to 0 to 128 and shifted left by 10 bits; for example, 100
        // becomes 102400, and 200 is clamped to 128, giving 131072.
        effectParams[0][1] = ((targetBlend < 0) ? 0 : ((targetBlend > 128) ? 128 : targetBlend)) << 10;
        effectParams[0][2] = ((startBlend < 0) ? 0 : ((startBlend > 128) ? 128 : startBlend)) << 10;
        effectParams[0][3] = 0;
        effectFrame = 0;
        smearActive = true;
    }

    private static void stopSmear() {
        // Undoes startSmear: clears flag 0 and smearActive, and restarts repaintBits.
        clearFlag(0);
        repaintBits = 0;
        smearActive = false;
    }

    public static void startViewEffect() {
        // Flag 4 marks the full-screen view effect; stopViewEffect is its counterpart.
        setFlag(4);
        setBounds(0, 0, 176, 220);
        viewEffectActive = true;
        effectFrame = 0;
    }

    private static void stopViewEffect() {
        clearFlag(4);
        repaintBits = 0;
        viewEffectActive = false;
        effectFrame = 0;
    }

    private static void clearBlurBuffers() {
        blurDivisionTable = null;
        blurStep = 0;
        blurAtPeak = false;
        blurActive = false;
    }

    // Box blur along rows of the source; the result is written transposed into the target.
    private static void blurPass(final int[] source, final int[] target, final int width, final int n2, final int height, final int radius) {
        if (blurDivisionTable == null) {
            // 15616 is 61 * 256 entries, which is enough table for radii up to 30.
            blurDivisionTable = new byte[15616];
            blurTableRadius = -1;
        }
        final int lastColumn = width - 1;
        final int windowSize = radius * 2 + 1;
        if (blurTableRadius != radius) {
            // A window of 2r+1 samples of at most 255 each sums to less than (2r+1)*256, so every
            // sum has an entry. With r = 2, a sum of 510 maps to 102.
            for (int i = 0; i < windowSize * 256; ++i) {
                blurDivisionTable[i] = (byte) (i / windowSize);
            }
            blurTableRadius = radius;
        }
        for (int j = 0, rowStart = width * 0; j < height; ++j, rowStart += width) {
            int targetIndex = j;
            int sumAlpha = 0;
            int sumRed = 0;
            int sumGreen = 0;
            int sumBlue = 0;
            // Seeds the four channel sums with the window around column 0; positions before the
            // start or past the end reuse the edge pixel.
            for (int k = -radius; k <= radius; ++k) {
                final int pixel = source[rowStart + ((k < 0) ? 0 : ((k > lastColumn) ? lastColumn : k))];
                sumAlpha += pixel >>> 24;
                sumRed += (pixel >> 16 & 0xFF);
                sumGreen += (pixel >> 8 & 0xFF);
                sumBlue += (pixel & 0xFF);
            }
            for (int l = 0; l < width; ++l) {
                // Writes to index l*height + j, so the output is the transpose. A second call with the
                // sizes swapped blurs the other axis and restores the layout.
                target[targetIndex] = ((blurDivisionTable[sumAlpha] & 0xFF) << 24 | (blurDivisionTable[sumRed] & 0xFF) << 16 | (blurDivisionTable[sumGreen] & 0xFF) << 8 | (blurDivisionTable[sumBlue] & 0xFF));
                int enteringColumn;
                // Slides the window one pixel: adds the column entering at l+r+1 and drops the one
                // leaving at l-r, both clamped to the row.
                if ((enteringColumn = l + radius + 1) > lastColumn) {
                    enteringColumn = lastColumn;
                }
                int leavingColumn;
                if ((leavingColumn = l - radius) < 0) {
                    leavingColumn = 0;
                }
                final int enteringPixel = source[rowStart + enteringColumn];
                final int leavingPixel = source[rowStart + leavingColumn];
                sumAlpha += (enteringPixel >>> 24) - (leavingPixel >>> 24);
                sumRed += (enteringPixel & 0xFF0000) - (leavingPixel & 0xFF0000) >> 16;
                sumGreen += (enteringPixel & 0xFF00) - (leavingPixel & 0xFF00) >> 8;
                sumBlue += (enteringPixel & 0xFF) - (leavingPixel & 0xFF);
                targetIndex += height;
            }
        }
    }

    private static void drawBlurredScreen(final Graphics graphics) {
        if (!GameCanvas.blurActive) {
            return;
        }
        final int stripHeight;
        // The strip height is as many full 176-pixel rows as Animation.pixels holds; with less
        // than one row the effect is switched off.
        if ((stripHeight = Animation.pixels.length / 176) < 1) {
            clearBlurBuffers();
            return;
        }
        // The screen is processed in strips. With a 50-row strip, four strips cover 200 rows, and
        // the block below handles the last 20.
        final int stripCount = 220 / stripHeight;
        for (int j = 0; j < stripCount; ++j) {
            final int stripTop = j * stripHeight;
            readPixels(offscreenImage, Animation.pixels, 0, 176, 0, stripTop, 176, stripHeight);
            // Horizontal pass into pixels2 (transposed), then a vertical pass back into pixels in
            // normal orientation.
            blurPass(Animation.pixels, Animation.pixels2, 176, 0, stripHeight, GameCanvas.currentBlurRadius);
            blurPass(Animation.pixels2, Animation.pixels, stripHeight, 0, 176, GameCanvas.currentBlurRadius);
            transformPixels(graphics, Animation.pixels, 0, 176, 0, stripTop, 176, stripHeight, true);
        }
        final int restTop = stripCount * stripHeight;
        final int restHeight;
        if ((restHeight = 220 - restTop) != 0) {
            readPixels(offscreenImage, Animation.pixels, 0, 176, 0, restTop, 176, restHeight);
            blurPass(Animation.pixels, Animation.pixels2, 176, 0, restHeight, GameCanvas.currentBlurRadius);
            blurPass(Animation.pixels2, Animation.pixels, restHeight, 0, 176, GameCanvas.currentBlurRadius);
            transformPixels(graphics, Animation.pixels, 0, 176, 0, restTop, 176, restHeight, true);
        }
    }

    // Draws four parallel lines, offset across the line's main axis.
    public static void drawThickLine(final Graphics graphics, final int style, final int x1, final int y1, final int x2, final int y2, final int color, final int startAlpha, final int endAlpha) {
        final int absDx = Math.abs(x2 - x1);
        final int absDy = Math.abs(y2 - y1);
        // Offsets run -2 to 1; they shift y for lines that are mostly horizontal and x otherwise,
        // so the four copies stack side by side.
        for (int i = -2; i < 2; ++i) {
            if (absDx > absDy) {
                drawAntialiasedLine(graphics, x1, y1 + i, x2, y2 + i, color, 191, 191);
            } else {
                drawAntialiasedLine(graphics, x1 + i, y1, x2 + i, y2, color, 191, 191);
            }
        }
    }

    // Steps along the major axis in 16.16 fixed point; stops after 24 visible points.
    private static void drawAntialiasedLine(final Graphics graphics, int x1, int y1, int x2, int y2, final int color, int alpha1, int alpha2) {
        final int dx = x2 - x1;
        final int dy = y2 - y1;
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipRight = clipX + graphics.getClipWidth();
        final int clipBottom = clipY + graphics.getClipHeight();
        final int[] pixels = Animation.pixels;
        if (Math.abs(dx) > Math.abs(dy)) {
            // The endpoints and their alphas are swapped so the loop always runs with increasing
            // x; the end point x2 itself is not plotted.
            if (x2 < x1) {
                int swap = x1;
                x1 = x2;
                x2 = swap;
                swap = y1;
                y1 = y2;
                y2 = swap;
                swap = alpha1;
                alpha1 = alpha2;
                alpha2 = swap;
            }
            final int width = x2 - x1;
            final int height = y2 - y1;
            int slope = 0;
            if (width != 0) {
                // 16.16 slope. From (0,0) to (10,5) it gives 5 << 16 / 10 = 32768, half a row per
                // column; y starts one step in.
                slope = (height << 16) / width;
            }
            int y = (y1 << 16) + slope;
            int alphaStep = 0;
            if (width != 0) {
                alphaStep = (alpha2 - alpha1 << 16) / width;
            }
            int alpha = alpha1 << 16;
            int drawn = 0;
            for (int x = x1; x < x2; ++x) {
                final int row;
                // Only points within the clip, whose right and bottom edges are inclusive, are
                // drawn and counted toward the limit of 24.
                if ((row = y >> 16) >= clipY && clipBottom >= row && x >= clipX && clipRight >= x) {
                    final int fraction = y & 0xFFFF;
                    // The fractional part splits coverage between two neighbouring pixels; the top
                    // byte of weight times alpha becomes the alpha over the color.
                    pixels[0] = ((65536 - fraction) >> 8) * alpha & ~0xFFFFFF | color;
                    pixels[1] = (fraction >> 8) * alpha & ~0xFFFFFF | color;
                    ++drawn;
                    graphics.drawRGB(pixels, 0, 1, x, row, 1, 2, true);
                    if (drawn == 24) {
                        return;
                    }
                }
                y += slope;
                alpha += alphaStep;
            }
        } else {
            if (y2 < y1) {
                int swap = x1;
                x1 = x2;
                x2 = swap;
                swap = y1;
                y1 = y2;
                y2 = swap;
                swap = alpha1;
                alpha1 = alpha2;
                alpha2 = swap;
            }
            final int width = x2 - x1;
            final int height = y2 - y1;
            int slope = 0;
            // In this branch, height is 0 only when both endpoints are the same point; the guard
            // then avoids dividing by zero.
            if (height != 0) {
                slope = (width << 16) / height;
            }
            int x = (x1 << 16) + slope;
            int alphaStep = 0;
            if (height != 0) {
                alphaStep = (alpha2 - alpha1 << 16) / height;
            }
            int alpha = alpha1 << 16;
            int drawn = 0;
            for (int y = y1; y < y2; ++y) {
                final int column = x >> 16;
                if (y >= clipY && clipBottom >= y && column >= clipX && clipRight >= column) {
                    final int fraction = x & 0xFFFF;
                    pixels[0] = ((65536 - fraction) >> 8) * alpha & ~0xFFFFFF | color;
                    pixels[1] = (fraction >> 8) * alpha & ~0xFFFFFF | color;
                    ++drawn;
                    graphics.drawRGB(pixels, 0, 2, column, y, 2, 1, true);
                    if (drawn == 24) {
                        return;
                    }
                }
                x += slope;
                alpha += alphaStep;
            }
        }
    }

    private static void collectAmbientObjects() {
        for (int i = 0; i < activeCount; ++i) {
            final Entity unit = activeObjects[i];
            // Type 27 units are collected while alive and not hidden. Type 4 units are collected
            // when their first action maps to 18 and their state is 12.
            final boolean marked = unit.type == 27 && unit.isAlive() && !unit.isHidden();
            if (marked || unit.type == 4 && subtypeSheets[unit.attrs[0]] == 18 && unit.state == 12) {
                boolean found = false;
                // A linear scan keeps each unit in the list at most once across repeated calls. No
                // capacity check is made, so the array must fit every match.
                for (int j = 0; j < mapUnitCount; ++j) {
                    if (unit == mapUnits[j]) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    mapUnits[mapUnitCount++] = unit;
                }
            }
        }
    }

    private static void resetAmbientObjects() {
        // Clears the first 30 slots and also resets the overlay bounds and mode.
        for (int i = 0; i < 30; ++i) {
            mapUnits[i] = null;
        }
        mapUnitCount = 0;
        clearRect(boundsRect);
        overlayMode = 0;
    }

    public static void openMap() {
        overlayMode = 1;
        final int[] rect = boundsRect;
        // The overlay bounds are viewArea widened by fixed margins on each side, the same
        // amount on the left and right and on the top and bottom.
        rect[0] = viewArea[0] - 22528;
        rect[1] = viewArea[1] - 28160;
        rect[2] = viewArea[2] + 22528;
        rect[3] = viewArea[3] + 28160;
        final Animation markerAnimation = sprites[47];
        // The two panel sprites are built only once. The label limits are read from tileIndices
        // after the getFrameBounds call, so tileIndices serves as shared output space.
        if (mapPanel == null) {
            (secondMapPanel = new SoundPlayer(sprites[0], 10, 160)).setAnimation(48, -1);
            (mapPanel = new SoundPlayer(markerAnimation, 10, 160)).setAnimation(100, -1);
            mapPanel.getSpriteData().getFrameBounds(mapPanel.getFrame(), 0, 0, tileIndices, 0);
            mapPanelWidth = tileIndices[2] - 1;
            mapPanelHeight = tileIndices[3] - 1;
        }
    }

    // Scales the unit's map position into the map panel; points outside are moved to the panel's edge.
    private static void drawMapMarker(final Entity unit, final Animation animation, final int frame) {
        unit.updateBoxes();
        // Requires openMap to have set the label limits. For example, with a limit of 63 and posX
        // of 704, the result is 126 + 15 + 10 = 151.
        int x = 4 * unit.x * mapPanelWidth / 1408 + 4 * mapPanelWidth / 16;
        x += 10;
        int y = 4 * unit.y * mapPanelHeight / 1760 + 4 * mapPanelHeight / 16 + 160;
        if (!isPointWithin(x, y, 10, 160, 10 + mapPanelWidth, 160 + mapPanelHeight)) {
            // A marker outside the panel is moved along the line toward the panel centre. The
            // right-hand intersection is used when the marker lies right of centre, and the
            // left-hand one otherwise.
            clipLineToRect(x, y, 10 + mapPanelWidth / 2, 160 + mapPanelHeight / 2, 10, 160, mapPanelWidth, mapPanelHeight);
            if (x > 10 + mapPanelWidth / 2) {
                x = clippedLine[1][0];
                y = clippedLine[1][1];
            } else {
                x = clippedLine[0][0];
                y = clippedLine[0][1];
            }
        }
        animation.drawAnimationFrame(screenGraphics, frame, 0, x, y, 0, 0, 0);
    }

    private static void resetWeather() {
        dropsReady = false;
        flakesReady = false;
        raining = true;
        // Dropping the arrays and clearing bonusReady makes the next setBonusMode(true) build them
        // again.
        effectX = null;
        effectY = null;
        effectVelocityX = null;
        bonusReady = false;
        bonusModeOn = false;
    }

    private static void drawSnow(final Graphics graphics, final int color, final int speed) {
        weatherTick++;
        raining = true;
        if (!flakesReady) {
            // Positions and lifetimes are drawn once, then reused until flakesReady is cleared.
            for (int i = 0; i < 50; ++i) {
                flakeX[i] = Math.abs(random.nextInt() % 176);
                flakeY[i] = random.nextInt() % 220;
                flakeLife[i] = randomRange(5, 15);
                flakeAge[i] = 0;
            }
            flakesReady = true;
        }
        screenGraphics.setColor(color);
        for (int i = 0; i < 50; ++i) {
            // A positive speed moves flakes up the screen, and y wraps back into the range 0 to
            // 220.
            flakeY[i] -= speed;
            if (flakeY[i] < 0) {
                flakeY[i] += 220;
            } else if (flakeY[i] > 220) {
                flakeY[i] -= 220;
            }
            flakeAge[i]++;
            // Age cycles from 0 up to the flake's lifetime. The arm length is age / 5, so with a
            // life of 12, age 12 draws arms of 2 pixels.
            if (flakeAge[i] > flakeLife[i]) {
                flakeAge[i] = 0;
            }
            final int size = flakeAge[i] / 5;
            graphics.drawLine(flakeX[i] - size, flakeY[i], flakeX[i] + size, flakeY[i]);
            graphics.drawLine(flakeX[i], flakeY[i] - size, flakeX[i], flakeY[i] + size);
        }
    }

    public static void setBonusMode(final boolean enabled, final int bonusLevel) {
        // Disabling only clears the flag; the effect arrays and sprites are kept for the next
        // enable.
        bonusModeOn = enabled;
        if (enabled) {
            GameCanvas.bonusLevel = bonusLevel;
            if (!bonusReady) {
                final short n = 10;
                effectX = new int[n];
                effectY = new int[n];
                for (int i = 0; i < n; ++i) {
                    // An x of -1 marks a slot as not yet placed; the y values stay 0.
                    // effectSprites must already have room for these 10 slots.
                    effectX[i] = -1;
                }
                effectVelocityX = new int[n];
                for (int j = 0; j < n; ++j) {
                    effectSprites[j] = new SoundPlayer(sprites[52], effectX[j], effectY[j]);
                    effectSprites[j].setAnimation(randomRange(0, 2 + 1), -1);
                }
                bonusReady = true;
            }
        }
    }

    /*
     * A static-state game canvas for a 176-pixel-wide screen. It spawns and scrolls ten background
     * effect slots, and it sets the starting values of fades and bars. It loads the localized label
     * table from an archive chunk and runs the end-of-stage results screen as a phased routine. It
     * packs player and entity state into a fixed-size save buffer, and it composites sprites pixel
     * by pixel before drawing them with drawRGB. levelStats holds the per-stage statistics:
     * incrementStat fills it, computeScore grades it, and both the results page and saveGame read
     * it. saveBuffer is shared between saveGame and canLoad.
     */

	/**
	 * Each of the ten slots stores x and y scaled by 256 and a horizontal velocity in
	 * effectVelocityX, where zero means idle. A moving slot advances and goes idle once it passes 88
	 * pixels left of the camera. Idle slots respawn only while bonusModeOn is true. bonusLevel 0
	 * refills slots 0 to 3, level 1 refills slots 0 to 5, and any other level refills all ten,
	 * each time spawning closer to the right screen edge.
	 */
	private static void updateSlots() {
		if (effectX == null)
			return;

		// For example, camLeft 100 gives (100 - 88) << 8 = 3072.
		int bound = (camLeft - 88) << 8;

		for (int i = 0; i < 10; i++) {
			if (!bonusModeOn || effectVelocityX[i] != 0) {
				effectX[i] += effectVelocityX[i];

				if (effectX[i] < bound)
					effectVelocityX[i] = 0;
			} else {
				if (bonusLevel == 0) {
					if (i > 3)
						continue;

					// For example, with camLeft 0 the slot respawns at 880 pixels, which is 225280
					// in scaled units.
					effectX[i] = (camLeft + 176 + 704) << 8;
				} else {
					if (bonusLevel == 1) {
						if (i > 5)
							continue;

						effectX[i] = (camLeft + 176 + 352) << 8;
					} else {
						effectX[i] = (camLeft + 176 + 88) << 8;
					}
				}

				effectY[i] = (randomRange(camTop, camTop + 221)) << 8;

				// A negative velocity of roughly 10 to 16 pixels per update moves the slot
				// leftward.
				effectVelocityX[i] = randomRange(-4096, -2559);

				effectSprites[i].setAnimation(randomRange(0, 3), -1);
			}
		}

	}

	/**
	 * The bar restarts at a width of 88 and shrinks by 88 / steps each time. For example, steps 4
	 * gives 22. Steps above 88 give 0, and steps 0 throws ArithmeticException.
	 */
	public static void setBarStep(int steps) {

		barWidth = 88;
		barStep = 88 / steps;
	}

	/**
	 * The offset starts at 0 and grows by 4 per step.
	 */
	public static void slideBlackoutBarsIn() {
		blackoutOffset = 0;
		blackoutStep = 4;
	}

	/**
	 * The offset starts at blackoutMax and shrinks by 4 per step.
	 */
	public static void slideBlackoutBarsOut() {
		blackoutOffset = blackoutMax;
		blackoutStep = -4;
	}

	/**
	 * Mode 1 ramps fadeLevel up from 0.
	 */
	public static void setFadeIn() {
		fadeMode = 1;
		fadeLevel = 0;
	}

	/**
	 * Mode 2 ramps fadeLevel down from 255.
	 */
	public static void setFadeOut() {
		fadeMode = 2;
		fadeLevel = 255;
	}

	/**
	 * Replaces accented capital letters with their plain forms and returns null for null input.
	 * Every replacement keeps the string length the same, so the cached len and the loop index
	 * stay valid after s is rebuilt. Lowercase accented letters are left as they are.
	 */
	private static String stripAccents(String s) {
		if (s == null)
			return null;

		int len = s.length();

		for (int i = 0; i < len; i++) {
			switch (s.charAt(i)) {
				case 'À':
				case 'Á':
				case 'Â':
				case 'Ã':
					s = new StringBuffer().append(s.substring(0, i)).append('A')
							.append(s.substring(i + 1, len)).toString();

					continue;
				case 'È':
				case 'É':
				case 'Ê':
				case 'Ë':
					s = new StringBuffer().append(s.substring(0, i)).append('E')
							.append(s.substring(i + 1, len)).toString();

					continue;
				case 'Î':
				case 'Ï':
					s = new StringBuffer().append(s.substring(0, i)).append('I')
							.append(s.substring(i + 1, len)).toString();

					continue;
				case 'Ô':
					s = new StringBuffer().append(s.substring(0, i)).append('O')
							.append(s.substring(i + 1, len)).toString();

					continue;
				case 'Ù':
				case 'Û':
					s = new StringBuffer().append(s.substring(0, i)).append('U')
							.append(s.substring(i + 1, len)).toString();

					continue;
				case 'Ç':
					s = new StringBuffer().append(s.substring(0, i)).append('C')
							.append(s.substring(i + 1, len)).toString();

					continue;
				case ':':
				case '!':
				case '?':
					if (i == 0 || s.charAt(i - 1) != ' ')
						continue;

					// the space before the punctuation mark becomes '†'
					s = new StringBuffer().append(s.substring(0, i - 1))
							.append('†').append(s.substring(i, len))
							.toString();

					continue;
			}
		}

		return s;
	}

	/**
	 * Returns null on any failure, such as an unsupported encoding, so a label slot can end up
	 * null.
	 */
	private static String decodeString(byte[] data, int offset, int length,
			String encoding) {
		try {
			return new String(data, offset, length, encoding);
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * The chunk holds one skipped byte, then a count, then count cumulative end offsets, then the
	 * text bytes. The last offset gives the total text length. Label i spans indexes[i-1] up to
	 * indexes[i]; for example, offsets {3, 8} give label 0 as bytes 0 to 2 and label 1 as bytes 3
	 * to 7. Any exception is swallowed, so after a failure labels may be null or only partly
	 * filled.
	 */
	private static void loadStrings(String path, int chunksIndex) {
		try {
			openArchive(path);

			seekChunk(chunksIndex);

			byte[] chunkData = decompressChunk(chunksIndex);

			ByteArrayInputStream input = new ByteArrayInputStream(chunkData);

			// Clearing labels first means a failed read never leaves the previous table in place.
			labels = null;

			readUnsignedByte(input);

			int count;

			labels = new String[count = readIntStream(input)];

			int[] indexes = new int[count];

			for (int i = 0; i < count; i++) {
				indexes[i] = readIntStream(input);
			}

			int translatedDataSize = 0;

			byte[] translatedData = new byte[translatedDataSize = indexes[count
					- 1]];

			readFully(input, translatedData, 0, translatedDataSize);

			input.close();
			closeArchive();

			// Decoding works only on the copied byte array, so it runs after the stream is closed
			// and finishLoad has been called.
			for (int i = 0; i < count; i++) {
				if (i == 0) {
					labels[i] = decodeString(translatedData, 0, indexes[i],
							encoding);
				} else {
					labels[i] = decodeString(translatedData, indexes[i - 1],
							indexes[i] - indexes[i - 1], encoding);
				}
			}

			// languageIndex 2 runs every label through stripAccents.
			if (languageIndex == 2) {
				for (int i = 0; i < count; i++) {
					labels[i] = stripAccents(labels[i]);
				}
			}

			return;
		} catch (Exception e) {
		}
	}

	/**
	 * Draws text with img at a fixed position of 124, 30. The glyph widths are recomputed for text on
	 * every call and stored in the shared labelLayout field.
	 */
	public static void drawLabel(Animation img, int chars, String text, int animSet,
			int key, int bg, int sty, int time) {

		labelLayout = img.layoutText(text, 40, 0);

		img.setPalette(0);

		img.drawLaidOut(screenGraphics, text, labelLayout, 124, 30, 0, 999, 20);

	}

	/**
	 * Stops sound, sets the transition, then switches to stage 19.
	 */
	public static void showLevelComplete() {
		SoundLoader.stopAllChannels();

		setTransition(-1, -1, false);

		repaintRequest = 1;

		setStage(19);
	}

	/**
	 * Clamps difficulty to 0 or 1. blurStep is reset only on the first call; blurActive then
	 * stays true, so later calls skip that reset.
	 */
	public static void showGameOver() {
		SoundLoader.stopAllChannels();

		if (difficulty < 0 || difficulty >= 2) {
			difficulty = 0;
		}

		if (!blurActive) {
			blurStep = 0;

			repaintRequest = 1;

			blurActive = true;
		}

		repaintRequest = 1;

		setStage(20);
	}

	/**
	 * Also clears slot 5, which holds the rating that computeScore writes.
	 */
	private static void resetStats() {
		tallyCount = 0;

		tallyTarget = 0;

		tallyBonus = 0;

		levelStats[0] = 0;
		levelStats[1] = 0;
		levelStats[2] = 0;
		levelStats[3] = 0;
		levelStats[4] = 0;
		levelStats[5] = 0;
	}

	/**
	 * stat must be 0 to 5. The short counter wraps to negative after 32767.
	 */
	public static void incrementStat(int stat) {
		levelStats[stat] = (short) (levelStats[stat] + 1);
	}

	/**
	 * The grade is the index of the first threshold in gradeThresholds[stat] that the value meets, or 3
	 * if it meets none. Stat 3 counts as better when lower (<=); the other stats count as better
	 * when higher (>=). For example, stat 3 with thresholds {0, 2, 5} and value 3 gets grade 2,
	 * and value 7 gets grade 3.
	 */
	private static void computeGrade(int stat) {
		if (stat == 3) {
			for (int i = 0; i < 3; i++) {
				if (levelStats[stat] <= gradeThresholds[stat][i]) {
					grades[stat] = (short) i;
					return;
				}

			}
		} else {
			for (int i = 0; i < 3; i++) {
				if (levelStats[stat] >= gradeThresholds[stat][i]) {
					grades[stat] = (short) i;
					return;
				}

			}
		}

		grades[stat] = 3;
	}

	/**
	 * Combines the raw counters and the grade bonuses, then turns the total into a rating in
	 * levelStats[5]. With flag 8, stats 1, 2 and 4 are zeroed and ungraded, and the stat 3
	 * penalty drops from -10 to -3 per count.
	 */
	private static void computeScore() {
		int gradesSum = 0;

		computeGrade(0);

		if (!hasFlag(8)) {
			computeGrade(1);

			computeGrade(2);
		}

		computeGrade(3);

		int penalty = -10;

		if (hasFlag(8)) {
			levelStats[1] = 0;

			levelStats[2] = 0;

			levelStats[4] = 0;

			penalty = -3;
		}

		// Stat 3 counts for at most 5. For example, t0=10, t1=3, t2=2, t3=7 and t4=1 with penalty
		// -10 give 10 + 6 + 4 - 50 + 10 = -20.
		int partialRatingSum = levelStats[0] + (levelStats[1] << 1)
				+ (levelStats[2] << 1)
				+ (levelStats[3] <= 5 ? levelStats[3] : 5) * penalty
				+ levelStats[4] * 10;

		if (hasFlag(8)) {
			// Under flag 8, grades 1 and 2 may still hold earlier values, so only grades 0 and 3
			// are summed.
			gradesSum = gradeBonuses[grades[0]] + gradeBonuses[grades[3]];
		} else {
			for (int i = 0; i <= 3; i++) {
				gradesSum += gradeBonuses[grades[i]];
			}
		}

		gradesSum += partialRatingSum;

		// The first threshold met sets the rating to length - i + 1. With four thresholds, a match
		// at i=0 gives 5 and a match at i=3 gives 2. A total below every threshold gives 1.
		for (int i = 0; i < ratingThresholds.length; i++) {
			if (gradesSum >= ratingThresholds[i]) {
				levelStats[5] = (short) (ratingThresholds.length - i + 1);
				return;
			}

		}

		levelStats[5] = 1;
	}

	/**
	 * message chooses the phase: 0 initialises layer 9 and moves to phase 1, 1 updates and reads keys, 2
	 * draws, and 3 frees the layer.
	 */
	private static void runResultsScreen(int message) {
		if (message == 0) {
			clearGameData();

			releaseStageLayers();

			repaintBits = 0;

			effectFlags = 0;

			// A cleared stage and a failed one start different transitions.
			if (cleared) {
				setTransition(-1, 4, false);
			} else {
				setTransition(8, 4, false);
			}

			randomRange(0, 20);

			loadLayer(9, true, false);

			setTransition(1);
		}

		if (message == 1) {
			updateLayerAnimations(9);

			// Cells 8 to 12 are restored only on the tick matching transitionLength, and only while
			// transitionDirection is 1.
			if (transitionTime == transitionLength && transitionDirection == 1) {
				for (int i = 8; i <= 12; i++) {
					restoreCell(9, i);
				}
			}

			updateTransition(false);

			// After a cleared stage this key goes to stage 28. Otherwise it goes to stage 4 with
			// loadPhase 1 and nextState 17.
			if (isKeyHeld(32768)) {
				playSoundOnce(36);

				if (cleared) {
					setTransition(0);
					SoundLoader.stopAllChannels();
					setStage(28);
				} else {
					setTransition(0);

					nextState = 17;

					loadPhase = 1;

					setStage(4);
				}
			}

			// This second key exists only after a failed stage. It goes to stage 4 with loadPhase
			// 2 and nextState 6, and stops sound channel 0.
			if (!cleared && isKeyHeld(65536)) {
				playSoundOnce(34);

				loadPhase = 2;

				nextState = 6;

				setStage(4);

				SoundLoader.stopChannel(0);
			}

		}

		if (message == 2) {
			drawImage(offscreenImage, 0, 0, 0);

			// Caps level at 19 before any drawing uses it.
			if (level > 19) {
				level = 19;
			}

			drawLayerShapes(9);

			String title = getLocalizedString(46);

			title = title.toUpperCase();

			drawText(title, 9, 2);

			int offsetY = 0;

			for (int i = 0; i <= 4; i++) {
				// If the previous stage's chapterFlags entry has bit 8 set (stage 0 uses entry 7),
				// rows 4, 5 and 7 are hidden. offsetY builds up the difference between neighbouring
				// rows' cell values so that the rows after them are shifted by that amount.
				if ((chapterFlags[chapter == 0 ? 7 : chapter - 1] & 8) != 0
						&& (i + 3 == 4 || i + 3 == 5 || i + 3 == 7)) {
					if (i > 0) {
						offsetY = offsetY + getLayerValue(9, i + 3 - 1, 3)
								- getLayerValue(9, i + 3, 3);
					}
				} else {
					drawCellAnimated(9, i + 3, 0, offsetY);
					if (transitionDirection != 1) {
						drawCellAnimated(9, i + 8, 0, offsetY);

						// Numbers and labels appear only once cell 8 of layer 9 reports idle.
						if (isSpecialCellIdle(9, 8)) {
							if (i <= 2) {
								short statValue = levelStats[i];

								drawCellAnimated(9, 34 + i * 4, 0, offsetY);

								// Each digit tile is the base value from cell 35 plus the digit.
								// For example, 127 draws 1, 2 and 7, and 7 draws 0 and 7.
								if (statValue > 99) {
									drawTile(9, 35 + i * 4,
											getLayerValue(9, 35, 6)
													+ statValue / 100, 0, offsetY);

									drawTile(9, 36 + i * 4,
											getLayerValue(9, 35, 6)
													+ statValue % 100 / 10, 0, offsetY);

									drawTile(9, 37 + i * 4,
											getLayerValue(9, 35, 6)
													+ statValue % 10, 0, offsetY);
								} else {
									drawTile(9, 35 + i * 4,
											getLayerValue(9, 35, 6)
													+ statValue / 10, 0, offsetY);

									drawTile(
											9,
											36 + i * 4,
											getLayerValue(9, 35, 6)
													+ statValue % 10, 0, offsetY);
								}
							}

							if (3 == i) {
								// Stat 3 is capped at 99 and drawn as two digits on the bases of
								// cells 46 and 47.
								short cappedStat = levelStats[i] > 99 ? 99
										: levelStats[i];

								drawTile(9, 46,
										getLayerValue(9, 46, 6)
												+ cappedStat / 10, 0, offsetY);

								drawTile(9, 47,
										getLayerValue(9, 47, 6)
												+ cappedStat % 10, 0, offsetY);
							}

							drawMessage(9, i + 13, 0, offsetY);

							// Row 4 shows a count against tallyCount. The other rows show the
							// localized label for their grade.
							if (i == 4) {
								String strNum = "" + levelStats[4];

								drawTextAt(strNum + " / " + tallyCount,
										9, i + 18, 0, offsetY);
							} else {
								drawTextAt(getLocalizedString(labelIds[grades[i]]), 9, i + 18, 0, offsetY);
							}
						}
					}
				}
			}

			if (transitionDirection == 1) {
				return;
			}

			if (isSpecialCellIdle(9, 8)) {
				drawMessage(9, 33, 0, offsetY);

				// All five rating backgrounds are drawn, and the first levelStats[5] of them are
				// filled; for example, a rating of 3 fills three.
				for (int i = 0; i < 5; i++) {
					drawCellAnimated(9, i + 23, 0, offsetY);

					if (i < levelStats[5]) {
						drawCellAnimated(9, i + 28, 0, offsetY);
					}
				}
			}
		}

		if (message == 3) {
			releaseLayer(9, false);
		}
	}

	/**
	 * Every byte starts as -1, so fields that were never written read back as -1.
	 */
	private static void allocateSaveBuffer() {
		if (saveBuffer != null) {
			saveBuffer = null;
		}

		saveBuffer = new byte[24052];

		for (int i = 0; i < saveBuffer.length; i++) {
			saveBuffer[i] = -1;
		}

	}

	/**
	 * The buffer layout is: camera at 0 and 2, draw layer at 4, facing at 6, ride data at 8 to 15,
	 * grab team at 16, two ints at 18 and 22, then shorts up to 34. Statistics 0 to 4 sit at 36 to
	 * 44, lives at 46, the effect flags at 48 and 49, and the entity count at 50. Entity records
	 * follow from byte 52.
	 */
	public static void saveGame() {
		if (saveBuffer == null || saveBuffer.length != 24052) {
			allocateSaveBuffer();
		}

		writeShort(saveBuffer, 0, (short) camLeft);

		writeShort(saveBuffer, 2, (short) camTop);

		int layer = player.layer();
		if (player.inSpiritWorld())
			layer = player.attrs[25];

		writeShort(saveBuffer, 4, (short) layer);

		writeShort(saveBuffer, 6, (short) (player.facingFlag ? 1 : 0));

		if (player.isOnCannon()) {
			writeShort(saveBuffer, 8, (short) player.rideTarget.uid);

			writeInt(saveBuffer, 10, (short) player.rideTarget.attrs[2]);

			writeShort(saveBuffer, 14, (short) player.rideTarget.path.id);
		} else if (player.isRiding()) {
			writeShort(saveBuffer, 8, (short) player.rideTarget.uid);
		} else {
			writeShort(saveBuffer, 8, (short) 0);

			writeInt(saveBuffer, 10, 0);

			writeShort(saveBuffer, 14, (short) 0);
		}

		if (savedTarget == null) {
			writeShort(saveBuffer, 34, (short) 0);
		} else {
			writeShort(saveBuffer, 34, (short) savedTarget.uid);
		}

		if (player.isCarrying()) {
			writeShort(saveBuffer, 16, (short) player.heldObject.uid);
		} else {
			writeShort(saveBuffer, 16, (short) 0);
		}

		writeInt(saveBuffer, 18, Entity.freezeTimeLeft);

		writeInt(saveBuffer, 22, Entity.combo);

		writeShort(saveBuffer, 26, (short) Entity.alertLevel);

		writeShort(saveBuffer, 28, (short) player.attrs[14]);

		writeShort(saveBuffer, 30, (short) player.attrs[15]);

		writeShort(saveBuffer, 32, (short) player.attrs[3]);

		writeShort(saveBuffer, 36, levelStats[0]);

		writeShort(saveBuffer, 38, levelStats[1]);

		writeShort(saveBuffer, 40, levelStats[2]);

		writeShort(saveBuffer, 42, levelStats[3]);

		writeShort(saveBuffer, 44, levelStats[4]);

		writeShort(saveBuffer, 46, (short) tallyBonus);

		writeShort(saveBuffer, 48, bonusModeOn ? (byte) 1 : 0);

		writeShort(saveBuffer, 49, (short) (byte) bonusLevel);

		writeShort(saveBuffer, 50, (short) entityTotal);

		// one 16-byte record per entity, starting at offset 52
		for (int i = 0; i < entityTotal; i++) {
			// A 24052-byte buffer holds (24052 - 52) / 16 = 1500 records.
			int offset = 52 + (i << 4);

			writeShort(saveBuffer, offset, (short) (allEntities[i] != null ? allEntities[i].uid : -1));

			// Entities with team -1 or with bit 32768 set get only their team written; the rest of
			// their record keeps its earlier bytes.
			if (allEntities[i] != null && allEntities[i].uid != -1
					&& (allEntities[i].flags & 32768) == 0) {
				// Positions are stored in whole pixels, so the 1/256 fraction is dropped.
				int posX = allEntities[i].x >> 8;

				int posY = allEntities[i].y >> 8;

				writeShort(saveBuffer, offset + 2, (short) posX);

				writeShort(saveBuffer, offset + 4, (short) posY);

				writeShort(saveBuffer, offset + 6,
						(short) allEntities[i].animId());

				writeShort(saveBuffer, offset + 8, (short) allEntities[i].state);

				writeInt(saveBuffer, offset + 10, allEntities[i].flags);

				writeShort(saveBuffer, offset + 14,
						(short) allEntities[i].waypointId);
			}

		}

	}

	/**
	 * A save is loadable only if the buffer has its full size and the stored entity count at
	 * offset 50 is positive.
	 */
	private static boolean canLoad() {
		if (saveBuffer == null || saveBuffer.length != 24052) {
			return false;
		}

		if (readShort(saveBuffer, 50) <= 0) {
			return false;
		}

		return true;
	}

	/**
	 * Builds the frame's pixels, clears the key colour, and blends the bottom blendPercent percent of
	 * rows with a background pattern, then draws the result with drawRGB. Sprite flag bit 1
	 * mirrors horizontally and bit 2 vertically, which flips the offsets and moves the anchors by
	 * the frame size.
	 */
	public static void drawSprite(Graphics g, Entity entity, int[] background,
			int angle, int patternRow, int patternWidth, int patternHeight, int blendPercent) {
		if (entity == null || entity.anim == null)
			return;

		int frame = entity.anim.getSpriteData().getFrameId(entity.animId(),
				entity.animFrame());

		int width = entity.anim.getSpriteData().widthOf(frame);

		int height = entity.anim.getSpriteData().getFrameHeight(frame);

		int offX = entity.anim.getSpriteData().offsetXOf(entity.animId(),
				entity.animFrame());

		int offY = entity.anim.getSpriteData().offsetYOf(entity.animId(),
				entity.animFrame());

		if ((entity.anim.flags & 1) != 0) {
			offX = -offX;
		}

		if ((entity.anim.flags & 2) != 0) {
			offY = -offY;
		}

		int anchX = entity.anim.getSpriteData().anchorXOf(frame);

		int anchY = entity.anim.getSpriteData().anchorYOf(frame);

		if ((entity.anim.flags & 1) != 0) {
			anchX = -anchX - width;
		}

		if ((entity.anim.flags & 2) != 0) {
			anchY = -anchY - height;
		}

		int old_clipX = screenGraphics.getClipX();

		int old_clipY = screenGraphics.getClipY();

		int old_clipWidth = screenGraphics.getClipWidth();

		int old_clipHeight = screenGraphics.getClipHeight();

		// While the pixels are built the clip is widened to the full screen, and the caller's clip
		// is restored afterwards.
		setClipRect(0, 0, 176, 220);

		framePixels = entity.anim.getSpriteData().buildPixels(frame,
				entity.anim.getSpriteData().getPalette(), entity.anim.flags);

		setClipRect(old_clipX, old_clipY, old_clipWidth, old_clipHeight);

		if (framePixels == null) {
			return;
		}

		int pixelIndex = 0;

		int patternIndex = patternRow * patternWidth;

		int patternSize = patternWidth * patternHeight;

		// clear the transparent key colour everywhere
		if (blendPercent < 100) {
			for (int i = 0; i < height; i++) {
				for (int j = 0; j < width; j++) {
					if ((framePixels[pixelIndex] & 16777215) == 8323199) {
						framePixels[pixelIndex] = 0;
					}

					pixelIndex++;
				}
			}
		}

		// blend the bottom rows with the background pattern, from the last pixel up
		int blendIndex = (width * height) - 1;

		// The background index starts at row patternRow of a pattern patternWidth pixels wide and
		// patternHeight rows tall. It wraps back to 0 at patternWidth * patternHeight, and at the
		// end of each row it skips ahead by patternWidth - width.
		for (int i = 0; i < height * blendPercent / 100; i++) {
			for (int j = 0; j < width; j++) {
				if ((framePixels[blendIndex] & 16777215) == 8323199) {
					framePixels[blendIndex] = 0;
				}

				if (((framePixels[blendIndex] & -16777216) != 0)) {
					// The pixel's red byte, moved into the alpha position, becomes its new alpha.
					int factor = (framePixels[blendIndex] & 16711680) << 8;

					// Rows patternRow to patternRow+9 and highlightRow to highlightRow+4 use half the
					// complement of that value instead.
					if (i >= patternRow && i < patternRow + 10) {
						factor = ((255 << 24) - ((framePixels[blendIndex] & 16711680) << 8)) >>> 1 & ~0xFFFFFF;
					}

					if (i >= highlightRow && i < highlightRow + 5) {
						factor = ((255 << 24) - ((framePixels[blendIndex] & 16711680) << 8)) >>> 1 & ~0xFFFFFF;
					}

					// Halving each channel with the mask averages sprite and background without
					// one channel carrying into the next; for example, channels 200 and 100 give
					// 150.
					framePixels[blendIndex] = ((framePixels[blendIndex] >> 1) & 8355711)
							+ ((background[patternIndex] >> 1) & 8355711) | factor;
				}

				blendIndex--;
				patternIndex++;

				if (patternIndex >= patternSize) {
					patternIndex = 0;
				}

			}

			patternIndex += patternWidth - width;

			if (patternIndex + width >= patternSize) {
				patternIndex = 0;
			}

		}

		// usePlayerOrigin places the sprite at the player's screen position. Otherwise the world
		// position in pixels minus the camera is used.
		if (player.usePlayerOrigin) {
			g.drawRGB(framePixels, 0, width, player.screenX + offX + anchX,
					player.screenY + offY + anchY, width, height, true);
		} else {
			g.drawRGB(framePixels, 0, width, (entity.x >> 8) + offX + anchX
					- camLeft, (entity.y >> 8) + offY + anchY - camTop, width,
					height, true);
		}
	}

    /*
     * Runs a game's frame loop on its own thread and paints each frame, with all state in static
     * fields shared by the loop, paint() and the static helpers. Each pass of run() repaints and
     * waits for the paint, keeps the backlight lit, and folds the key bits gathered since the last
     * pass into per-frame pressed and held state. It then steps the cheat-code menu and screen
     * changes through processState, and sleeps to hold about frameInterval milliseconds per frame.
     * paint() measures frameDelta, ages the per-slot flag counters, picks a drawing target and
     * overlays heap, FPS and message text. Other helpers drive a timed key-prompt stage, turn game
     * actions into SoundLoader requests and compute fixed-point angles from lookup tables.
     */

    /**
     * Replaces any previous prompt player with a new one built from sprites[12] at (88,110),
     * rewinds to step 0 with a zero timer and marks the stage active so updateKeyPrompt and
     * drawKeyPrompt act on it.
     */
    public static void startKeyPrompt(int x, int t, int n) {
        if (keyPromptSprite != null) keyPromptSprite = null;
        keyPromptKey = 1;
        keyPromptSprite = new SoundPlayer(sprites[12], 88, 110);
        keyPromptStep = 0;
        keyPromptTimer = 0;
        keyPromptActive = true;
    }

    /**
     * Returns 0 when no stage runs or the last step timed out, 1 when the key is pressed on the
     * last step, 2 when it is pressed on an earlier step, and 3 while the stage keeps running.
     */
    public static int updateKeyPrompt() {
        if (!keyPromptActive) return 0;
        // Any press of the key tested with keyPromptKey ends the stage at once; only the step reached
        // decides between 1 and 2.
        if (isKeyHeld(keyPromptKey)) {
            if (keyPromptStep == keyPromptStepTimes.length - 1) {
                stopKeyPrompt();
                return 1;
            } else {
                stopKeyPrompt();
                return 2;
            }
        } else {
            keyPromptTimer += frameDelta;
            // Each step lasts the time in keyPromptStepTimes for its index: with keyPromptStepTimes[0] of
            // 300 and 62 ms frames, the fifth frame brings the timer to 310 and moves on to step
            // 1.
            if (keyPromptTimer > keyPromptStepTimes[keyPromptStep]) {
                keyPromptStep++;
                keyPromptTimer = 0;
                if (keyPromptStep >= keyPromptStepTimes.length) {
                    stopKeyPrompt();
                    return 0;
                }
            }
            // The frame shown for a step comes from keyPromptAnimations at the same index, so keyPromptAnimations needs at
            // least as many entries as keyPromptStepTimes.
            keyPromptSprite.setAnimation(keyPromptAnimations[keyPromptStep], -1);
            return 3;
        }
    }

    public static void drawKeyPrompt() {
        if (keyPromptActive) {
            keyPromptSprite.advance(frameDelta);
            keyPromptSprite.draw();
        }
    }

    /**
     * Ending a stage by key or by timeout both clear the player, so drawKeyPrompt stops drawing, and
     * reset the input state.
     */
    private static void stopKeyPrompt() {
        keyPromptActive = false;
        keyPromptSprite = null;
        resetInput();
    }

    /**
     * Paints only the first activeCount entries of activeObjects, in array order.
     */
    private static void paintActiveObjects(Graphics g) {
        for (int i = 0; i < activeCount; i++) activeObjects[i].paint(g);
    }

    /**
     * White fade color at alpha 0.
     */
    public static void resetFade() {
        colorValue = 0xffffff;
        fadeAlpha = 0;
    }

    /**
     * Black fade color at alpha 127, about half of the 0..255 range; the coordinates are not read.
     */
    public static void setDarkFade(int x, int y) {
        colorValue = 0;
        fadeAlpha = 127;
    }

    public static boolean isSkipAllowed(int x, int y) {
        return false;
    }

    /**
     * Sound requests are dropped while soundEnabled is false.
     */
    private static void playSound(int soundId, int loopCount) {
        if (soundEnabled)
            SoundLoader.playSound(soundId, loopCount);
    }

    /**
     * While the player is mounted, only ids 25 and 35 get through; every id that passes is sent
     * with state 1.
     */
    public static void playSoundOnce(int soundId) {
        if (soundEnabled) {
            if (player != null
                    && player.isRiding()
                    && (soundId != 25 && soundId != 35)) return;
            playSound(soundId, 1);
        }
    }

    /**
     * Translates an index through chapterMusic; the request is sent with state 0 when flag 8 is set and
     * with state 1 otherwise.
     */
    static void playChapterMusic(int chapter) {
        if (hasFlag(8)) {
            playSound(chapterMusic[chapter], 0);
        } else {
            playSound(chapterMusic[chapter], 1);
        }
    }

    /**
     * Maps type codes to sound ids through playSoundOnce, e.g. type 10 sends 33 and type 5 sends
     * 21; codes not listed do nothing.
     */
    public static void playSpawnSound(int type) {
        switch (type) {
            case 0:
            case 11:
            case 22:
                // Actions 0, 11 and 22 are ignored while sound channels 0 and 1 are both playing.
                if (SoundLoader.isChannelPlaying(0)
                        && SoundLoader.isChannelPlaying(1)) return;
                playSoundOnce(22);
                return;
            case 1:
            case 3:
                playSoundOnce(24);
                return;
            case 4:
            case 7:
            case 10:
            case 13:
            case 21:
                playSoundOnce(33);
                return;
            case 5:
                playSoundOnce(21);
                return;
            case 6:
            case 19:
                // Actions 6 and 19 send 25 only when not mounted, even though playSoundOnce itself
                // would let id 25 through while mounted.
                if (!player.isRiding()) {
                    playSoundOnce(25);
                    return;
                }
                break;
            case 8:
                playSoundOnce(45);
                return;
            default:
                break;
        }
    }

    /**
     * Linear scan; an empty table returns true, and since the entries are bytes, a id outside
     * -128..127 never matches any of them.
     */
    private static boolean isNotInSpriteIds(int id) {
        for (int i = 0; i < lazySpriteIds.length; i++) {
            if (lazySpriteIds[i] == id) return false;
        }
        return true;
    }

    private static boolean isNotInCharacterIds(int id) {
        for (int i = 0; i < lazyCharacterIds.length; i++) {
            if (lazyCharacterIds[i] == id) return false;
        }
        return true;
    }

    private static boolean isNotInFontIds(int id) {
        for (int i = 0; i < lazyFontIds.length; i++) {
            if (lazyFontIds[i] == id) return false;
        }
        return true;
    }

    /**
     * Starts the loop only when none runs: it restores the 176x220 default size, allocates both
     * flag arrays, and seeds the shared Random from the clock, reusing an existing instance.
     * runState is set to 0 before the thread starts so the loop's first test passes.
     */
    protected final void init() {
        if (runState >= 0) return;
        screenWidth = 176;
        screenHeight = 220;
        previousFlagCounters = new byte[flagSlotCount];
        flagCounters = new byte[flagSlotCount];
        long time = System.currentTimeMillis();
        if (random == null) {
            random = new Random(time);
        } else {
            random.setSeed(time);
        }
        runState = 0;
        new Thread(this).start();
    }

    /**
     * Safe to call repeatedly; only the first call stops all sound, and while suspended run()
     * idles in 1 ms sleeps.
     */
    protected static void pause() {
        if (!suspended) {
            suspended = true;
            SoundPlayer.stopAll();
        }
    }

    protected final void resume() {
        if (suspended) {
            // Sets all three timestamps to now so the first frameDelta after a pause is near zero
            // instead of the pause length.
            frameStart = lastFrameTime = lastPaintTime = System.currentTimeMillis();
            suspended = false;
            setFullScreen();
            resumed = true;
            if (!paintLocked) repaint();
            // Flag counters are zeroed so keys held before the pause do not carry over into the
            // resumed frames.
            clearFlagCounters();
        }
    }

    /**
     * Only records the new size; drawing code elsewhere still uses the fixed 176x220 clip.
     */
    public final void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    private void setFullScreen() {
        setFullScreenMode(true);
        if (display != null && display.getCurrent() != this)
            display.setCurrent(this);
    }

    /**
     * The loop exits at its next test; run() then frees the flag and bitmap arrays and calls
     * notifyDestroyed.
     */
    protected static final void destroy() {
        runState = -1;
    }

    public final void run() {
        try {
            setFullScreen();
            paintLocked = false;
            while (runState >= 0) {
                if (suspended) {
                    // Clamping to the current time keeps a clock that moved backwards from
                    // stretching the first sleep after resuming.
                    lastPaintTime = Math.min(lastPaintTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                    continue;
                }
                repaint();
                serviceRepaints();
                // Every 2 seconds, flashBacklight is called with 0 and then 100 milliseconds to
                // keep the display lit.
                if (System.currentTimeMillis() - backlightTime > 2000L) {
                    Display.getDisplay(GloftGRFS.instance).flashBacklight(0);
                    Display.getDisplay(GloftGRFS.instance).flashBacklight(100);
                    backlightTime = System.currentTimeMillis();
                }
                // Any key reported by findLowestKeyBit restarts the idle timer; after 5 idle
                // seconds the lights are set to level 100 and the timer restarts.
                if (findLowestKeyBit() != -1) lightTime = System.currentTimeMillis();
                if (System.currentTimeMillis() - lightTime > 5000L) {
                    DeviceControl.setLights(0, 100);
                    lightTime = System.currentTimeMillis();
                }
                fadeTimer++;
                scaledFrameDelta = frameDelta;
                if (slowMotion) scaledFrameDelta /= slowFactor;
                // A pending screen load first sends message 3, then makes pendingScreen the current
                // screen, keeps the old one in lastScreen and marks pendingScreen -1. Setting
                // screenReady makes message 0 run in the same pass.
                if (screenChangePending) {
                    processState(3);
                    screenChangePending = false;
                    screenReady = true;
                    lastScreen = currentScreen;
                    currentScreen = pendingScreen;
                    pendingScreen = -1;
                }
                if (screenReady) {
                    screenReady = false;
                    // A screen change restarts the per-screen fade and time counters before
                    // message 0 runs.
                    screenFrameCount = 0;
                    frameTimer = 0;
                    processState(0);
                }
                if (resumed) resetInput();
                if (newPressBits != 0) {
                    lastPressedBits = newPressBits;
                    framesSinceLastPress = 0;
                    // Example: newPressBits 5, binary 101, zeroes keyRepeat[0] and keyRepeat[2], and
                    // the increment below then makes both 1.
                    int pressedBits = newPressBits;
                    int keyIndex = 0;
                    // Restart the repeat counter of every newly pressed key
                    while (pressedBits != 0) {
                        if (pressedBits % 2 == 1) keyRepeat[keyIndex] = 0;
                        keyIndex++;
                        pressedBits = pressedBits >> 1;
                    }
                }
                for (int j = 0; j < 20; j++) keyRepeat[j]++;
                framesSinceLastPress++;
                // The held set changing restarts holdTicks at -1, and each pass whose previous
                // held set was non-empty adds one; a key held from rest therefore reads -1, 0, 1,
                // ... on successive passes.
                if (keyEventBits != keyHeldBits) holdTicks = -1;
                if (keyEventBits != 0) holdTicks++;
                keyEventBits = keyHeldBits;
                // Bits released in the same interval are removed from both the new presses and the
                // held set; the accumulators are then zeroed so the next pass sees only key events
                // that arrive after this point.
                newPressBits = keyPressedBits & ~keysReleased;
                keyHeldBits &= ~keysReleased;
                keyPressedBits = 0;
                keysReleased = 0;
                // Cheat menu: a key sequence opens it, a selection key picks a command
                cheatCheck:
                if (cheatsOn) {
                    // With the menu open, this key always runs command 0.
                    if (isKeyHeld(0x40000)) {
                        if (cheatOpen) handleMenuCommand(0);
                    } else {
                        if (isKeyHeld(0x80000)) {
                            // The opening key only arms the sequence; leaving the labelled block
                            // skips the sequence check this pass, so the opening press itself is
                            // not matched against openCheatKeys[0].
                            if (!cheatOpen) {
                                cheatOpening = true;
                                cheatIndex = 0;
                                break cheatCheck;
                            }
                            for (int i = 0; i < cheatCommandKeys.length; i++) {
                                if ((lastPressedBits & cheatCommandKeys[i]) != 0) {
                                    handleMenuCommand(i);
                                    break cheatCheck;
                                }
                            }
                            // An opening key whose last key code matches no close key shuts the
                            // menu and shows "Close Cheat" for 30 paints.
                            cheatOpening = false;
                            cheatOpen = false;
                            cheatMessage = "Close Cheat";
                            messageTimer = 30;
                        }
                    }
                    if (cheatOpening) {
                        // The next expected key advances the sequence, and completing it opens the
                        // menu with a 30-paint notice; any other new press starts the sequence
                        // over.
                        if (isKeyHeld(openCheatKeys[cheatIndex])) {
                            cheatIndex++;
                            if (cheatIndex >= openCheatKeys.length) {
                                cheatOpen = true;
                                cheatOpening = false;
                                cheatIndex = 0;
                                cheatMessage = "Open Cheat";
                                messageTimer = 30;
                            }
                        } else if (newPressBits != 0) {
                            cheatOpening = false;
                            cheatIndex = 0;
                        }
                    }
                }
                if (messageShown) {
                    if (transitionDirection != -1) {
                        // With messageMode 1, the mask chosen by messageIsConfirmation flips messageAnswer
                        // between 0 and 1 and sends id 35.
                        if (messageMode == 1) {
                            int expected = 3332;
                            if (messageIsConfirmation) expected = 12368;
                            if (isKeyHeld(expected)) {
                                messageAnswer = (messageAnswer + 1) % 2;
                                animating = true;
                                playSoundOnce(35);
                            }
                        }
                        // This mask sends 36 when messageAnswer is 1 and 34 otherwise, then sets
                        // transitionEndAction to 3, sets messageAnswered, calls setTransition(-1) and resets
                        // transitionTime.
                        if (isKeyHeld(49184)) {
                            if (messageAnswer == 1) {
                                playSoundOnce(36);
                            } else {
                                playSoundOnce(34);
                            }
                            transitionEndAction = 3;
                            messageAnswered = true;
                            setTransition(-1);
                            transitionTime = 0L;
                        }
                        if (messageMode == 1 && dirty2 && isKeyHeld(65536)) {
                            playSoundOnce(34);
                            messageAnswer = 0;
                            messageAnswered = true;
                            transitionEndAction = 3;
                            setTransition(-1);
                            transitionTime = 0L;
                        }
                    }
                    // messageText is compared with == here, so it matches only when it is the same
                    // String object that getLocalizedString(103) returns.
                    if ((messageTextId == 44 || messageTextId == 102 || messageTextId == 41)
                            || messageMode == 0
                            && messageText == getLocalizedString(103)) {
                        // The cooldown drains by frameDelta only on frames shorter than 350 ms;
                        // below 116, musicEnabled restarts sound 0 whenever it is not playing.
                        if (cooldown > 0 && frameDelta < 350) {
                            if (cooldown < 116) {
                                if (musicEnabled && !SoundLoader.isChannelPlaying(0))
                                    playSound(0, 0);
                            }
                            cooldown -= frameDelta;
                        }
                    }
                    // If updateTransition leaves the game, message 1 runs in the same pass rather
                    // than the next.
                    updateTransition(true);
                    if (!messageShown) {
                        processState(1);
                    }
                } else {
                    processState(1);
                }
                screenFrameCount++;
                textScrollTime += frameDelta;
                SoundPlayer.updateTimers();
                frameTimer += frameDelta;
                resumed = false;
                long currentTimeMs = System.currentTimeMillis();
                lastPaintTime = Math.min(lastPaintTime, currentTimeMs);
                // Sleeps the unused part of the frame, at least 1 ms: a pass that took 40 ms
                // sleeps 22 ms, and one that took 80 ms sleeps 1 ms.
                Thread.sleep(Math.max(1L, frameInterval - (currentTimeMs - lastPaintTime)));
                lastPaintTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            runState = -1;
        }
        previousFlagCounters = null;
        flagCounters = null;
        packEntries = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics device) {
        // The device Graphics is kept in deviceGraphics only while this paint runs and is cleared
        // at the end.
        deviceGraphics = device;
        if (suspended) {
            return;
        }
        // The paintLocked flag stops a nested call from repeating the per-frame work; resume also
        // checks it before calling repaint.
        if (!paintLocked) {
            paintLocked = true;
            for (int i = 0; i < flagSlotCount; i++) {
                previousFlagCounters[i] = flagCounters[i];
                if (flagCounters[i] != 0) {
                    // A negative counter clears on the next paint. Positive counters grow by one
                    // per paint up to 126, which keeps the byte short of overflow. Slots 18 and up
                    // are negated right after growing, so they act once: slot 20 at 1 becomes -2
                    // and then 0 on the next paint.
                    if (flagCounters[i] < 0) {
                        flagCounters[i] = 0;
                    } else {
                        if (flagCounters[i] < 126) {
                            flagCounters[i]++;
                            if (i >= 18)
                                flagCounters[i] = (byte) -flagCounters[i];
                        }
                    }
                }
            }
            if (flagClearTime > 0) {
                if (flagClearTime != Integer.MAX_VALUE) flagClearTime -= frameDelta;
                clearFlagCounters();
            }
            frameStart = System.currentTimeMillis();
            // frameDelta is clamped to 0..1000 ms, so a 3-second stall counts as 1000 and a clock
            // moved backwards counts as 0.
            frameDelta = (int) (frameStart - lastFrameTime);
            if (frameDelta < 0) frameDelta = 0;
            if (frameDelta > 1000) frameDelta = 1000;
            lastFrameTime = frameStart;
            totalFrameTime += frameDelta;
            tickCount++;
            try {
                // When the overlay is enabled and isDirty reports true, drawing goes to
                // offscreenGraphics, and the buffer is copied to the device at the end of paint.
                if (offscreenEnabled && isDirty()) {
                    backGraphics = offscreenGraphics;
                    screenGraphics = backGraphics;
                } else {
                    backGraphics = device;
                    screenGraphics = backGraphics;
                }
                // In game, redrawing happens only when animating or forced. leftSoftKey, rightSoftKey and
                // inMenu are saved first, the mode-specific setTransition call and
                // drawSoftKeys run, and the saved values are then passed back to
                // setTransition.
                if (messageShown) {
                    if (animating || resumed) {
                        processState(2);
                        int tmpLeft = leftSoftKey;
                        int tmpScore = rightSoftKey;
                        boolean tmpInMenu = inMenu;
                        if (messageMode == 1) {
                            if (dirty2) {
                                if (currentScreen == 6) {
                                    setTransition(-7, -6, false);
                                } else {
                                    setTransition(2, 0, true);
                                }
                            } else {
                                if (messageTextId != 30) {
                                    setTransition(-7, -6, false);
                                }
                            }
                        } else {
                            setTransition(-1, -6, false);
                        }
                        drawSoftKeys();
                        setTransition(tmpScore, tmpLeft, tmpInMenu);
                        animating = true;
                    }
                } else {
                    processState(2);
                    drawSoftKeys();
                    animating = true;
                }
                if (pendingScreen == 12 && isDirty()) {
                    repaintBits = 0;
                }
                if (pendingScreen == 17 && smearActive) setDirtyBit(0);
                if (pendingScreen == 17 && viewEffectActive) setFlag(4);
                if (showHeap) {
                    // Heap readout in kilobytes with used = total - free; 2048K total and 512K
                    // free shows "HEAP = 1536K / 2048K".
                    int freeKilobytes = (int) (Runtime.getRuntime().freeMemory() / 1024L);
                    int totalKilobytes = (int) (Runtime.getRuntime().totalMemory() / 1024L);
                    if (fonts != null && fonts[3] != null && fonts[3].getCharMap() != null) {
                        setClipRect(0, 0, 176, 220);
                        screenGraphics.setColor(0xff000000);
                        fillRect(0, 0, 88, 20);
                        fonts[3].setPalette(0);
                        fonts[3].drawString(screenGraphics, new StringBuffer().append("HEAP = ")
                                .append(totalKilobytes - freeKilobytes).append("K / ").append(totalKilobytes).append("K").toString(), 5, 5, 20);
                    }
                }
                if (showFps) {
                    fpsFrames++;
                    long nowMs;
                    if ((nowMs = System.currentTimeMillis()) - fpsTimeStamp > 1000L) {
                        // Recomputed about once per second from frames and elapsed time: 15 frames
                        // over 1200 ms gives 12.
                        fpsValue = 1000 * fpsFrames / (int) (nowMs - fpsTimeStamp);
                        fpsFrames = 0;
                        fpsTimeStamp = nowMs;
                    }
                    if (fonts != null && fonts[3] != null && fonts[3].getCharMap() != null) {
                        setClipRect(0, 0, 176, 220);
                        screenGraphics.setColor(0xff000000);
                        fillRect(0, 20, 58, 20);
                        // The displayed rate is raised to 7 on any screen except screen 4.
                        if (fpsValue < 7 && currentScreen != 4) fpsValue = 7;
                        fonts[3].setPalette(0);
                        fonts[3].drawString(screenGraphics,
                                new StringBuffer().append("FPS = ").append(fpsValue).toString(), 5, 25, 20);
                    }
                }
                if (cheatMessage != null) {
                    // The message stays up for messageTimer more paints, counting down one per
                    // paint, and is dropped once the count reaches 0.
                    if (messageTimer <= 0) {
                        cheatMessage = null;
                    } else {
                        messageTimer--;
                        screenGraphics.setColor(0xff000000);
                        fillRect(0, 0, 58, 20);
                        screenGraphics.setColor(0xffffffff);
                        drawAnchoredString(cheatMessage, 0, 0, 20);
                    }
                }
                if (offscreenEnabled && imagesLoaded) {
                    if (isDirty()) {
                        backGraphics = device;
                        screenGraphics = backGraphics;
                        // Copies the buffered frame to the device at the top-left corner and
                        // switches drawing back to the device.
                        drawImageAt(device, offscreenImage, 0, 0, 20);
                        repaintRequest = 0;
                    }
                }
            } catch (Exception e) {
                // An exception while painting stops the loop thread at its next test.
                runState = -1;
            }
            paintLocked = false;
            deviceGraphics = null;
        }
    }

    private static void clearFlagCounters() {
        // The null test allows calls before init has allocated the arrays, e.g. from
        // resume.
        if (previousFlagCounters == null || flagCounters == null) return;
        for (int j = 0; j < flagSlotCount; j++) {
            previousFlagCounters[j] = 0;
            flagCounters[j] = 0;
        }
    }

    // Converts an integer to 8.8 fixed point
    static final int toFixed(int v) {
        return v << 8;
    }

    // Converts 8.8 fixed point to an integer, rounding to nearest
    static final int fromFixed(int v) {
        // Example: 384, which is 1.5 in 8.8, becomes (384 + 128) >> 8 = 2.
        return v + 128 >> 8;
    }

    /**
     * Returns a value from low up to high - 1, taken from the magnitude of a random int modulo the
     * span; when low equals high it returns high. With low 5, high 8 and a draw of 10, the result
     * is 5 + 10 % 3 = 6.
     */
    static int randomRange(int low, int high) {
        if (high != low) {
            int value;
            if ((value = random.nextInt()) < 0) value = -value;
            return low + value % (high - low);
        } else {
            return high;
        }
    }

    static final int randomInt() {
        return random.nextInt();
    }

    /**
     * Converts degrees to table units in proportion to fixedOne; the multiply happens before the
     * divide so fractions are not lost early.
     */
    static final int degreesToAngle(int angle) {
        return angle * fixedOne / 360;
    }

    /**
     * Treats 256 units as a full circle: 64 gives 64 * 360 >> 8 = 90.
     */
    static final int toDegrees(int angle) {
        return angle * 360 >> 8;
    }

    static final int sineOf(int angle) {
        // Reads the same table at angle90 minus the angle.
        return cosineOf(angle90 - angle);
    }

    // Cosine lookup using a quarter-wave table mirrored into the other quadrants
    static int cosineOf(int angle) {
        // The mask with angle360 - 1 wraps the angle into one period, which needs angle360 to
        // be a power of two. Indices up to angle90 read cosineTable directly, and the others are
        // mirrored back into 0..angle90 with the signs below.
        if (angle < 0) angle = -angle;
        int index;
        if ((index = angle & angle360 - 1) <= angle90) return cosineTable[index];
        if (index < angle180) return -cosineTable[angle180 - index];
        if (index <= angle270) return -cosineTable[index - angle180];
        return cosineTable[angle360 - index];
    }

    private static int tanFixed(int angle) {
        int cosine;
        // Returns Integer.MAX_VALUE when the cosine is 0, avoiding a division by zero;
        // otherwise the sine over cosine ratio in 8.8.
        if ((cosine = cosineOf(angle)) == 0) return Integer.MAX_VALUE;
        return (sineOf(angle) << 8) / cosine;
    }

    // Binary search between start and end for the angle whose tangent value matches targetTan
    private static int binarySearchAngle(int start, int end, int targetTan) {
        // Narrows the range until start and end are adjacent, then returns end when targetTan is
        // at least its value and start otherwise.
        while (start + 1 < end) {
            int mid = start + end >> 1;
            if (targetTan > tanFixed(mid)) {
                start = mid;
                continue;
            }
            end = mid;
        }
        if (targetTan >= tanFixed(end)) return end;
        return start;
    }

    static int angleOfVector(int dx, int dy) {
        // The table is built on the first call and reused afterwards, with FIXED_SCALE + 1 entries
        // covering ratio indices 0..FIXED_SCALE.
        if (arctanTable == null) {
            arctanTable = new int[FIXED_SCALE + 1];
            for (int i = 0; i < FIXED_SCALE + 1; i++) {
                int temp2 = FIXED_SCALE;
                if (temp2 > 0) {
                    arctanTable[i] =
                            i > 0
                                    ? binarySearchAngle(0, angle90, i * FIXED_SCALE / temp2)
                                    : i == 0 ? 0 : binarySearchAngle(angle270, angle360,
                                    i * FIXED_SCALE / temp2);
                } else {
                    arctanTable[i] =
                            temp2 == 0
                                    ? i > 0 ? angle90 : i == 0 ? 0 : angle270
                                    : i > 0
                                    ? binarySearchAngle(angle90, angle180, i * FIXED_SCALE / temp2)
                                    : i == 0 ? angle180 : binarySearchAngle(angle180, angle270,
                                    i * FIXED_SCALE / temp2);
                }
            }
        }
        // A zero dx maps straight to angle90, 0 or angle270 by the sign of dy, so the
        // ratio below never divides by zero.
        if (dx == 0) {
            if (dy > 0) return angle90;
            if (dy == 0) return 0;
            return angle270;
        }
        // Each octant divides the smaller magnitude by the larger, so the index never exceeds
        // FIXED_SCALE. The table angle is then placed relative to 0, angle90, angle180,
        // angle270 or angle360. For dx 10 and dy 5 the result is arctanTable[FIXED_SCALE /
        // 2].
        if (dx > 0) {
            if (dy >= 0) {
                if (dx >= dy) return arctanTable[dy * FIXED_SCALE / dx];
                return angle90 - arctanTable[dx * FIXED_SCALE / dy];
            }
            if (dx >= -dy) return angle360 - arctanTable[-dy * FIXED_SCALE / dx];
            return angle270 + arctanTable[dx * FIXED_SCALE / -dy];
        }
        if (dy >= 0) {
            if (-dx >= dy) return angle180 - arctanTable[dy * FIXED_SCALE / -dx];
            return angle90 + arctanTable[-dx * FIXED_SCALE / dy];
        }
        if (-dx >= -dy) return angle180 + arctanTable[-dy * FIXED_SCALE / -dx];
        return angle270 - arctanTable[-dx * FIXED_SCALE / -dy];
    }

    /*
     * Provides static helpers for a MIDP game canvas: fixed-point geometry (quadratic Bezier points
     * and clipping a line to a rectangle), a chunked resource archive reader with an LZMA decoder,
     * a UTF-8 string table, and thin wrappers around the shared Graphics. Reading starts with
     * openArchive, which reads the header and the first block's offset table. getChunk or
     * loadObject then call seekChunk, which picks the block and positions the stream by skipping or
     * reopening. decompressChunk then copies the bytes or runs the range decoder through decodeBit
     * and its tree helpers. All of this shares static state (resourceStream, streamPosition,
     * blockIndex, chunkOffsets and the decoder fields), so openArchive must come first and calls
     * must not overlap.
     */

	// Weighted sum of a quadratic Bezier curve (16-bit fixed point)
	private static final int bezierTerm(int p0, int p1, int p2, int w1, int w0, int w2) {
		// The three weights (S-t)^2, 2t(S-t) and t^2 sum to S^2 with S = FIXED_SCALE, so the divide
		// by 65536 gives a weighted average only when S^2 equals 65536; at time 0 the result is p0
		// scaled by S^2/65536.
		return (p0 * w0 + p1 * 2 * w1 + p2 * w2) / (1 << 16);
	}

	static void computeBezierPoint(int x0, int y0, int x1, int y1, int tx, int ty, int time) {
		int timeSquared = time * time;
		// remainingTime is the complementary time S - t, so time = FIXED_SCALE lands on the target point (tx,
		// ty).
		int remainingTime = FIXED_SCALE - time;
		int remainingSquared = remainingTime * remainingTime;
		int crossTerm = remainingTime * time;
		curvePointX = bezierTerm(x0, x1, tx, crossTerm, remainingSquared, timeSquared);
		curvePointY = bezierTerm(y0, y1, ty, crossTerm, remainingSquared, timeSquared);
	}

	/**
	 * Multiplies two 8.8 fixed-point values with rounding: adding 128 before the shift by 8 rounds
	 * half up, e.g. 128 * 20 = 2560, +128 = 2688, >>8 = 10.
	 */
	private static int fixedMul(int multiplicand, int multiplier) {
		return (int) (((long) multiplicand * multiplier + 128) >> 8);
	}

	/**
	 * Divides in 8.8 fixed point with rounding: the dividend is shifted by 9, then 1 is added and
	 * the result halved, e.g. fixedDiv(1, 2) = (512/2 + 1) >> 1 = 128, which is 0.5.
	 */
	private static int fixedDiv(int dividend, int divisor) {
		return ((int) (((((long) dividend) << 8) << 1) / divisor + 1)) >> 1;
	}

	/**
	 * Clips the infinite line through the two points, not the segment, to the rectangle; returns 0
	 * when it misses, 2 when both clipped ends coincide, 4 otherwise, with the ends stored in
	 * clippedLine. Example: (0,0)-(10,5) in a 20x20 rect gives slope 128, intercept 0, ends
	 * (0,0) and (20,10), returns 4.
	 */
	static int clipLineToRect(int x0, int y0, int x1, int y1, int minX, int minY, int w,
			int h) {
		int maxX = minX + w;
		int maxY = minY + h;
		int nx0 = x0;
		int nx1 = x1;
		int ny0 = y0;
		int ny1 = y1;
		// A vertical line has no slope, so it spans the full rectangle height at x1 when x1 lies
		// inside.
		if (x0 - x1 == 0) {
			if (x1 < minX || x1 > maxX)
				return 0;
			nx0 = x1;
			ny0 = minY;
			nx1 = x1;
			ny1 = maxY;
		} else {
			int k = fixedDiv(y0 - y1, x0 - x1);
			// Slopes that round to 0 in 8.8 (gentler than about 1/512) are treated as horizontal
			// at y1.
			if (k == 0) {
				if (y1 < minY || y1 > maxY)
					return 0;
				nx0 = minX;
				ny0 = y1;
				nx1 = maxX;
				ny1 = y1;
			} else {
				// Intercept in pixels: b = y1 - k*x1, with fixedMul dropping the 8.8 scale of k.
				int b = -fixedMul(k, x1) + y1;
				nx0 = minX;
				ny0 = fixedMul(k, minX) + b;
				// When the line leaves through the top or bottom before reaching the left edge,
				// the entry point is moved to that edge by solving x = (y - b) / k.
				if (ny0 < minY || ny0 > maxY) {
					ny0 = ny0 < minY ? minY : maxY;
					nx0 = fixedDiv(b - ny0, -k);
					if (nx0 < minX || nx0 > maxX)
						return 0;
				}
				nx1 = maxX;
				ny1 = fixedMul(k, nx1) + b;
				if (ny1 < minY || ny1 > maxY) {
					ny1 = ny1 < minY ? minY : maxY;
					nx1 = fixedDiv(b - ny1, -k);
					if (nx1 < minX || nx1 > maxX)
						return 0;
				}
			}
		}
		clippedLine[0][0] = nx0;
		clippedLine[0][1] = ny0;
		clippedLine[1][0] = nx1;
		clippedLine[1][1] = ny1;
		if (nx0 == nx1 && ny0 == ny1)
			return 2;
		return 4;
	}

	static final int absoluteValue(int a) {
		return Math.abs(a);
	}

	static final int maxOf(int a, int b) {
		return Math.max(a, b);
	}

	static final int minOf(int a, int b) {
		return Math.min(a, b);
	}

	// Reads a data chunk; compressed chunks are decoded with LZMA
	private static byte[] decompressChunk(int index) {
		// seekChunk positions the stream after the chunk's header byte and returns the remaining
		// payload size; it also sets chunkCompressed.
		int size = seekChunk(index);
		byte dataBuffer[] = null;
		if (chunkCompressed) {
			try {
				// One spare byte is allocated and set to 0xFF so the range decoder has padding to
				// read past the payload end.
				byte[] compressedData = new byte[size + 1];
				readFully(resourceStream, compressedData, 0, size);
				int outSize = 0;
				for (int i = 0; i < 4; i++) {
					// Output size comes from the low four bytes of the LZMA header's size field at
					// offsets 5 to 8, little-endian; the payload proper starts at offset 13.
					outSize += (compressedData[i + 5] & 255) << (i << 3);
				}
				int props = compressedData[0] & 255;
				// The LZMA properties byte packs pb*45 + lp*9 + lc, e.g. 93 gives pb 2, lp 0, lc
				// 3.
				final int pb = props / 45;
				int rest = props % 45;
				final int lp = rest / 9;
				final int lc = rest % 9;
				// 768 << lc + lp means 768 << (lc + lp): one 768-entry literal table per context,
				// after 1846 fixed probabilities.
				int probCount = 1846 + (768 << lc + lp);
				decoderOutput = new byte[outSize];
				bitProbabilities = new short[probCount];

				int probBytes = probCount << 1;
				int required = 1846 + (768 << lc + lp);
				short[] probTable = bitProbabilities;
				int state = 0;
				int matchFlag = 0;
				int prevByte = 0;
				int rep0 = 1;
				int rep1 = 1;
				int rep2 = 1;
				int rep3 = 1;
				int outPos = 0;
				final int posMask = (1 << pb) - 1;
				final int literalPosMask = (1 << lp) - 1;

				if (probBytes >= required << 1) {
					for (int i = 0; i < required; i++) {
						// 1024 is half of the 11-bit probability scale, so every bit starts as
						// equally likely.
						probTable[i] = (short) 1024;
					}
					decoderInput = compressedData;
					decoderInputSize = compressedData.length;
					decoderInputPos = 13;
					decoderCode = 0L;
					decoderRange = 4294967295L;
					compressedData[decoderInputSize - 1] = (byte) -1;

					// The range decoder consumes its first five payload bytes to fill decoderCode.
					for (int i = 0; i < 5; i++) {
						decoderCode = decoderCode << 8
								| (long) (decoderInput[decoderInputPos++] & 255);
					}

					while (outPos < outSize) {
						int posState = outPos & posMask;
						if (decodeBit((state << 4) + posState) == 0) {
							// Literal context mixes the low output position bits (lp) with the top
							// lc bits of the previous byte.
							int literalBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 255) >> 8 - lc));
							if (state < 4) {
								state = 0;
							} else if (state < 10) {
								state -= 3;
							} else {
								state -= 6;
							}
							// Right after a match the literal is decoded against the byte at
							// distance rep0 until a bit differs, then falls back to the plain bit
							// tree.
							if (matchFlag != 0) {
								byte matchByte = decoderOutput[outPos - rep0];
								int symbol = 1;
								do {
									int matchBit = matchByte >> 7 & 1;
									matchByte <<= 1;
									int bit = decodeBit(literalBase + (matchBit + 1 << 8) + symbol);
									symbol = symbol << 1 | bit;
									if (matchBit != bit) {
										while (symbol < 256) {
											symbol = symbol << 1 | decodeBit(literalBase + symbol);
										}
										break;
									}
								} while (symbol < 256);
								prevByte = symbol & 255;
								matchFlag = 0;
							} else {
								int symbol = 1;
								do {
									symbol = (symbol << 1) | decodeBit(literalBase + symbol);
								} while (symbol < 256);
								prevByte = symbol & 255;
							}
							decoderOutput[outPos++] = (byte) prevByte;
							continue;
						}
						// From here a match or repeated match follows, so the next literal will
						// use the matched-literal path.
						matchFlag = 1;
						int length;
						if (decodeBit(state + 192) == 1) {
							if (decodeBit(state + 204) == 0) {
								if (decodeBit(240 + (state << 4) + posState) == 0) {
									// Short repeat: copies exactly one byte from distance rep0
									// without decoding a length.
									state = state < 7 ? 9 : 11;
									prevByte = decoderOutput[outPos - rep0] & 255;
									decoderOutput[outPos++] = (byte) prevByte;
									continue;
								}
							} else {
								// Picks rep1, rep2 or rep3 and rotates the distance history so the
								// chosen one becomes rep0.
								int distance;
								if (decodeBit(state + 216) == 0) {
									distance = rep1;
								} else {
									if (decodeBit(state + 228) == 0) {
										distance = rep2;
									} else {
										distance = rep3;
										rep3 = rep2;
									}
									rep2 = rep1;
								}
								rep1 = rep0;
								rep0 = distance;
							}
							length = decodeLength(1332, posState);
							state = state < 7 ? 8 : 11;
						} else {
							rep3 = rep2;
							rep2 = rep1;
							rep1 = rep0;
							state = state < 7 ? 7 : 10;
							length = decodeLength(818, posState);
							// The distance slot uses a length context capped at 3, so lengths of 3
							// or more share one tree.
							int posSlot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6);
							if (posSlot >= 4) {
								int numDirectBits = (posSlot >> 1) - 1;
								int base = (2 | posSlot & 1) << numDirectBits;
								// Slots below 14 decode all extra bits with probabilities; larger
								// slots take direct bits from the range coder, then 4 aligned
								// bits.
								if (posSlot < 14) {
									rep0 = base + decodeReverseBitTree(base + 688 - posSlot - 1, numDirectBits);
								} else {
									int count = numDirectBits - 4;
									long range = decoderRange;
									long code = decoderCode;
									int direct = 0;
									while (count > 0) {
										range >>= 1;
										direct <<= 1;
										if (code >= range) {
											code -= range;
											direct |= 1;
										}
										if (range < 16777216L) {
											range <<= 8;
											code = code << 8
													| (long) (decoderInput[decoderInputPos++] & 255);
										}
										count--;
									}
									decoderRange = range;
									decoderCode = code;
									rep0 = base + (direct << 4) + decodeReverseBitTree(802, 4);
								}
							} else {
								rep0 = posSlot;
							}
							// Stored distances are one less than the real copy distance, so rep0
							// is incremented once here.
							rep0++;
						}
						// Decoded lengths are offsets from the minimum match length of 2.
						length += 2;

						do {
							prevByte = decoderOutput[outPos - rep0] & 255;
							decoderOutput[outPos++] = (byte) prevByte;
						} while (--length > 0 && outPos < outSize);
					}
				}
				// Decoder buffers are dropped and gc requested because a whole chunk may be held
				// in memory at once.
				bitProbabilities = null;
				decoderInput = null;
				Runtime.getRuntime().gc();
				// Any exception in the compressed path skips this and returns null.
				streamPosition += size;
				dataBuffer = decoderOutput;
				decoderOutput = null;
			} catch (Exception e) {
			}
		} else {
			byte rawData[] = new byte[size];
			readFully(rawData, 0, rawData.length);
			dataBuffer = rawData;
		}
		return dataBuffer;
	}

	private static void readBlockOffsets() {
		int chunksInBlock;

		if (blockIndex == blockCount - 1) {
			// The offset table has one entry per chunk in this block plus a closing entry, so each
			// chunk's size is the difference of neighbouring entries.
			chunksInBlock = totalChunks - blockFirstChunks[blockIndex];
		} else {
			chunksInBlock = blockFirstChunks[blockIndex + 1] - blockFirstChunks[blockIndex];
		}

		chunkOffsets = new int[chunksInBlock + 1];
		for (int i = 0; i < chunksInBlock + 1; i++) {
			// Each offset is a little-endian 32-bit value.
			chunkOffsets[i] = (readByte() & 0xFF)
					| (((readByte() & 0xFF) << 8)
							| (((readByte() & 0xFF) << 16) | ((readByte() & 0xFF) << 24)));
		}
	}

	static final void openArchive(String name) {
		streamSource = 1;

		// The header is reread only when the name differs or either name is null; seekChunk clears
		// resourceName to force a reopen.
		if (resourceName == null || name == null
				|| name.compareTo(resourceName) != 0) {
			closeArchive();
			resourceName = name;
			streamBuffer = null;
			bufferPos = 0;
			resourceStream = openStream(resourceName);

			// Header layout: chunk count, block count, then each block's first chunk index, all as
			// little-endian shorts.
			totalChunks = (short) readShort();

			blockCount = (short) readShort();
			blockFirstChunks = new short[blockCount];
			for (int i = 0; i < blockCount; i++) {
				blockFirstChunks[i] = (short) readShort();
			}

			blockIndex = 0;
			readBlockOffsets();
		}
	}

	private static InputStream openStream(String urlString) {
		InputStream is = null;
		if (streamSource == 3) {
			is = new ByteArrayInputStream(streamBuffer, bufferPos,
					streamBuffer.length - bufferPos);
		} else if (streamSource == 2) {
		} else if (streamSource == 1) {
			is = GameCanvas.class.getResourceAsStream(urlString);
		}
		return is;
	}

	static final void closeArchive() {
		closeInput();
		// In-memory sources release their byte array on close.
		if (streamSource == 3) {
			streamBuffer = null;
		}
		Runtime.getRuntime().gc();
	}

	private static final void closeInput() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception e) {
			}
			resourceStream = null;
		}
		// streamPosition restarts at 0 because the next stream is read from its start.
		streamPosition = 0;
	}

	private static int seekChunk(int index) {
		int block;
		// Scans down for the last block whose first chunk index is at most index, e.g. starts
		// {0,40,90} and index 50 give block 1.
		for (block = blockCount - 1; block >= 0
				&& blockFirstChunks[block] > index; block--) {
		}
		if (blockIndex != block) {
			blockIndex = block;
			closeArchive();
			// Block 0 lives in the main file, so openArchive rereads the header and offset table;
			// later blocks live in name + "." + block number.
			if (blockIndex == 0) {
				String arcName = resourceName;
				resourceName = null;
				openArchive(arcName);
			} else {
				resourceStream = openStream(new StringBuffer().append(resourceName).append(
						".").append(blockIndex).toString());
				readBlockOffsets();
			}
		} else if (resourceStream == null) {
			if (blockIndex == 0) {
				String arcName = resourceName;
				resourceName = null;
				openArchive(arcName);
			} else {
				resourceStream = openStream(new StringBuffer().append(resourceName).append(
						".").append(blockIndex).toString());
			}
		}
		// Offsets are absolute positions within the block's file, so the stream is reopened and
		// skipped from 0 when it has already passed the chunk.
		index -= blockFirstChunks[blockIndex];
		int offset = chunkOffsets[index];
		int chunkSize = chunkOffsets[index + 1] - chunkOffsets[index];
		index = offset;
		if (streamPosition != index) {
			if (streamPosition > index) {
				closeInput();
				if (blockIndex == 0) {
					resourceStream = openStream(resourceName);
				} else {
					resourceStream = openStream(new StringBuffer().append(resourceName).append(
							".").append(blockIndex).toString());
				}
			} else {
				index -= streamPosition;
			}
			skip(index);
		}
		chunkCompressed = false;
		// An empty chunk reads no header byte and reports size 0 with chunkCompressed false.
		if (chunkSize > 0) {
			setLengthByte(readByte() & 0xFF);
			chunkSize--;
		}
		return chunkSize;
	}

	private static void setLengthByte(int value) {
		packCount = value;
		// Values of 127 and above flag a compressed chunk and keep only the excess in packCount.
		if (packCount >= 127) {
			packCount -= 127;
			chunkCompressed = true;
		}
	}

	static final byte[] getChunk(int index) {
		return decompressChunk(index);
	}

	private static void skip(int length) {
		if (length == 0)
			return;
		if (streamSource == 3) {
			// The in-memory path counts the skip up front, while the other path counts it through
			// readFully.
			streamPosition += length;
			try {
				while (length > 0) {
					length -= resourceStream.skip(length);
				}
			} catch (Exception e) {
			}
		} else {
			if (skipBuffer == null)
				skipBuffer = new byte[256];
			// Non-seekable streams are drained through a 256-byte scratch buffer, e.g. 600 bytes
			// become two full reads and one of 88.
			while (length > 256) {
				readFully(skipBuffer, 0, 256);
				length -= 256;
			}
			if (length > 0) {
				readFully(skipBuffer, 0, length);
			}
		}
	}

	private static int readByte() {
		int b = 0;
		try {
			b = resourceStream.read();
		} catch (Exception e) {
		}
		// streamPosition advances even when read fails, returning 0, or hits end of stream.
		streamPosition++;
		return b;
	}

	private static int readShort() {
		// Two bytes, low byte first.
		return (readByte() & 255) | ((readByte() & 255) << 8);
	}

	private static int readFully(byte[] buf, int bufPos, int len) {
		int pos = 0;
		int remaining = len;
		try {
			while (remaining > 0) {
				int read = resourceStream.read(buf, pos, remaining);
				remaining -= read;
				pos += read;
			}
		} catch (Exception e) {
		}
		// streamPosition advances by the requested length, not by what the stream returned.
		streamPosition += len;
		return len;
	}

	private static Object loadObject(int index) {
		Object result;
		// Positions the stream and sets chunkCompressed; a compressed object is then decoded into
		// memory by decompressChunk, which seeks again on its own.
		seekChunk(index);
		objectBytesRead = 0;
		if (chunkCompressed) {
			byte[] chunkData = decompressChunk(index);
			InputStream stream = new ByteArrayInputStream(chunkData);
			result = readObject(stream);
		} else {
			result = readObject(resourceStream);
			streamPosition += objectBytesRead;
		}
		return result;
	}

	static void loadResources(String name) {
		if (packEntries == null) {
			InputStream savedStream = resourceStream;
			resourceStream = openStream(name);
			int count;
			// String table resource: a count byte, then for each entry a length byte and that many
			// UTF-8 bytes, so both are limited to 255.
			packEntries = new byte[count = readByte()][];
			for (int i = 0; i < count; i++) {
				int len = readByte();
				packEntries[i] = new byte[len];
				readFully(packEntries[i], 0, len);
			}
			try {
				resourceStream.close();
			} catch (Exception e) {
			}
			// The archive stream is swapped out and restored so this read does not replace it; the
			// table is loaded only once.
			resourceStream = savedStream;
		}
	}

	static String getString(int i) {
		// Indexes past the table yield an empty string, as do bytes that fail UTF-8 decoding.
		if (i >= packEntries.length)
			return "";
		String str = null;

		try {
			str = new String(packEntries[i], "UTF-8");
		} catch (Exception e) {
			str = "";
		}
		return str;
	}

	private static int decodeBit(int index) {
		// Range decoder bit with 11-bit probabilities: the bound splits the range in proportion to
		// bitProbabilities[index], e.g. 1024 gives about half.
		long decodeBound = (decoderRange >> 11) * bitProbabilities[index];
		int bit = 0;
		if (decoderCode < decodeBound) {
			decoderRange = decodeBound;
			// A 0 bit moves the probability 1/32 of the way toward 2048, e.g. 1024 becomes 1056; a
			// 1 bit moves it 1/32 toward 0.
			bitProbabilities[index] = (short) (bitProbabilities[index] + ((1 << 11) - bitProbabilities[index] >> 5));
			// The range is kept at or above 2^24 by shifting in one more input byte.
			if (decoderRange < 1 << 24) {
				decoderCode = decoderCode << 8 | decoderInput[decoderInputPos++] & 255;
				decodeBound = decoderRange << 8;
				decoderRange = decodeBound;
			}
		} else {
			bit = 1;
			decoderRange -= decodeBound;
			decoderCode -= decodeBound;
			bitProbabilities[index] = (short) (bitProbabilities[index] - (bitProbabilities[index] >> 5));
			if (decoderRange < 16777216L) {
				decoderCode = decoderCode << 8 | (long) (decoderInput[decoderInputPos++] & 255);
				decoderRange = decoderRange << 8;
			}
		}
		return bit;
	}

	/**
	 * Most significant bit first: m starts at 1 and gains one bit per step, so subtracting
	 * 2^numBits leaves a value from 0 to 2^numBits - 1.
	 */
	private static int decodeBitTree(int index, int numBits) {
		int m = 1;
		for (int i = numBits; i > 0; i--) {
			m = (m << 1) + decodeBit(index + m);
		}
		return m - (1 << numBits);
	}

	/**
	 * Two choice bits select lengths 0-7 or 8-15 from a 3-bit tree per posState, or 16-271 from
	 * one shared 8-bit tree.
	 */
	private static int decodeLength(int index, int posState) {
		int choice = decodeBit(index);
		int length;
		if (choice != 0) {
			choice = decodeBit(index + 1);
			if (choice == 0) {
				length = decodeBitTree(index + 130 + (posState << 3), 3) + 8;
			} else {
				length = 16 + decodeBitTree(index + 2 + 256, 8);
			}
		} else {
			length = decodeBitTree(index + 2 + (posState << 3), 3);
		}
		return length;
	}

	/**
	 * Least significant bit first: the tree walks like decodeBitTree but each bit is placed at
	 * position mBits of the result.
	 */
	private static int decodeReverseBitTree(int index, int len) {
		int i = 1;
		int bitValue = 0;
		int bit;
		for (int mBits = 0; mBits < len; mBits++) {
			bit = decodeBit(index + i);
			i = (i << 1) + bit;
			bitValue |= bit << mBits;
		}
		return bitValue;
	}

	static final int getScreenWidth() {
		return screenWidth;
	}

	static final int getScreenHeight() {
		return screenHeight;
	}

	static final int getDisplayWidth() {
		return Animation.measuredWidth;
	}

	static final int getDisplayHeight() {
		return Animation.measuredHeight;
	}

	static final void collectGarbage() {
		Runtime.getRuntime().gc();
	}

	/**
	 * True on a device whose heap is below 1 MB; SoundLoader then keeps no level music.
	 */
	static final boolean isLowMemory() {
		return Runtime.getRuntime().totalMemory() < 1048576L;
	}

	static final void setColor(int color) {
		screenGraphics.setColor(color);
	}

	static final void setHighlightColor(int i, int i2, int i3) {
		screenGraphics.setColor(-13312);
	}

	private static void setRgbColor(Graphics g, int red, int green, int blue) {
		// Packs 8-bit components into 0xRRGGBB, e.g. (255, 128, 0) becomes 0xFF8000.
		g.setColor((red << 16) | (green << 8) | blue);
	}

	static final void setClipRect(int x, int y, int width, int height) {
		setGraphicsClip(screenGraphics, x, y, width, height);
	}

	static final int getClipLeft(Graphics g) {
		return g.getClipX();
	}

	static final int getClipTop(Graphics g) {
		return g.getClipY();
	}

	static final int getClipWidthOf(Graphics g) {
		return g.getClipWidth();
	}

	static final int getClipHeightOf(Graphics g) {
		return g.getClipHeight();
	}

	static final void intersectClip(Graphics g, int x, int y, int width, int height) {
		g.clipRect(x, y, width, height);
	}

	static final void setGraphicsClip(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
	}

	static final boolean isGraphicsAvailable(Graphics g) {
		return g != null;
	}

	static final void drawLine(int x1, int y1, int x2, int y2) {
		drawLine(screenGraphics, x1, y1, x2, y2);
	}

	static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	static final void fillRect(int x, int y, int width, int height) {
		fillRect(screenGraphics, x, y, width, height);
	}

	static final void fillRect(Graphics g, int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	static final void drawRect(int x, int y, int width, int height) {
		drawRect(screenGraphics, x, y, width, height);
	}

	static final void drawRect(Graphics g, int x, int y, int width, int height) {
		g.drawRect(x, y, width, height);
	}

	static final void fillArc(Graphics g, int x, int y, int w, int h, int startAngle, int arcAngle) {
		g.fillArc(x, y, w, h, startAngle, arcAngle);
	}

	static final void drawArc(Graphics g, int x, int y, int w, int h, int startAngle, int arcAngle) {
		g.drawArc(x, y, w, h, startAngle, arcAngle);
	}

	// Text does not support VCENTER, so BASELINE is used instead
	private static void drawAnchoredString(String s, int x, int y, int anchor) {
		// Anchor bit 2 is Graphics.VCENTER; it is cleared and replaced with BASELINE (64).
		if ((anchor & 2) != 0) {
			anchor &= -3;
			anchor |= 64;
		}
		try {
			// Exceptions from drawString, such as one for an invalid anchor, are ignored so
			// drawing continues.
			screenGraphics.drawString(s, x, y, anchor);
		} catch (Exception e) {
		}
	}

    /*
     * Static helpers behind a game canvas: wrappers for drawing on LCDUI Graphics and Images,
     * little-endian byte packing, a reader that builds nested primitive arrays from a
     * self-describing byte stream, string tables loaded from an archive, saves kept in one
     * record-store record, a solid-colour tile that is cached and painted, and a bit set of flags
     * with repaint bits. All state is static and shared by every caller. String tables must be
     * loaded through loadLocalizedStrings before getTableString can return anything. That loader opens the
     * archive, reads from the shared input stream or a decompressed copy of it, then closes the
     * archive. Every byte read through readUnsignedByte or readFully is added to objectBytesRead.
     */

    /**
     * Draws at (x, y) on screenGraphics with anchor 0; the fourth argument is not passed on.
     */
    static final  void drawImage(Image image, int x, int y, int i3) {
        drawImageAt(screenGraphics, image, x, y, 0);
    }

    static final  void drawImageAt(Graphics graphics, Image image, int x, int y, int flags) {
        // Any exception from drawImage, for example on a null image, is swallowed, so that image
        // is simply missing from the frame.
        try {
            graphics.drawImage(image, x, y, flags);
        } catch (Exception ignore) {
        }
    }

    /**
     * The three edges are stroked through drawLine before the interior is filled, so the outline
     * shows even where fillTriangle leaves edge pixels out.
     */
    static final void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        drawLine(graphics, x1, y1, x2, y2);
        drawLine(graphics, x1, y1, x3, y3);
        drawLine(graphics, x3, y3, x2, y2);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    final static Image createImage(int[] rgb, int width, int height, boolean processAlpha) {
        return Image.createRGBImage(rgb, width, height, processAlpha);
    }

    final static void transformPixels(Graphics graphics, int[] rgbData, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
        transformPixels(graphics, rgbData, offset, scanLength, x, y, width, height, processAlpha, true, 0);
    }

    final static void transformPixels(Graphics graphics, int[] rgbData, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean flag2, int transform) {
        transformPixelsAndDraw(graphics, rgbData, offset, scanLength, x, y, width, height, processAlpha, flag2, transform, -1, true);
    }

    /**
     * Only the drawRGB path is taken; flags and drawImage are not read.
     */
    final static void transformPixelsAndDraw(Graphics graphics, int[] rgbData, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean flag2, int transform, int flags, boolean drawImage) {
        if (transform != 0) {
            int rotWidth = 0;
            // Bit 4 of the transform swaps the width and height of the pixel block
            if ((transform & 4) != 0) {
                // A swap keeps the original width in rotWidth, gives width the old height, and
                // uses that width as the new scanLength, so the rotated rows come out tightly
                // packed. Animation.transformBuffer is called with height set to the old
                // scanLength, and height is then set back to the original width. For example, a block 10 wide and
                // 20 high with a scan of 10 is drawn 20 wide and 10 high with a scan of 20.
                rotWidth = width;
                width = height;
                height = scanLength;
                scanLength = width;
            }
            rgbData = Animation.transformBuffer(rgbData, width, height, transform);
            if ((transform & 4) != 0) {
                height = rotWidth;
            }
        }
        // The caller's offset is used unchanged, even after rgbData has been replaced by the
        // transformed array.
        graphics.drawRGB(rgbData, offset, scanLength, x, y, width, height, processAlpha);
    }

    /**
     * Returns the colour that the device would actually show for the given ARGB value on
     * screenGraphics.
     */
    final static int displayColor(int color) {
        return screenGraphics.getDisplayColor(color);
    }

    public final static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
        return Image.createImage(imageData, imageOffset, imageLength);
    }

    public final static Image createBlankImage(int width, int height) {
        return Image.createImage(width, height);
    }

    public final static Graphics graphicsOf(Image image) {
        return image.getGraphics();
    }

    public final static void readPixels(Image source, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
        source.getRGB(rgbData, offset, scanlength, x, y, width, height);
    }

    private static int writeByte(byte[] data, int offset, byte value) {
        data[offset++] = value;
        return offset;
    }

    /**
     * Little-endian: the low byte is written first. For example, 0x1234 is stored as 0x34 then
     * 0x12, and the returned offset points just past the two bytes.
     */
    static int writeShort(byte[] data, int offset, short value) {
        data[offset++] = (byte) value;
        data[offset++] = (byte) (value >>> 8);
        return offset;
    }

    /**
     * Stores the four bytes from least to most significant and returns offset + 4.
     */
    static int writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte) value;
        data[offset++] = (byte) (value >>> 8);
        data[offset++] = (byte) (value >>> 16);
        data[offset++] = (byte) (value >>> 24);
        return offset;
    }

    /**
     * Each byte is masked to unsigned before it is combined, and the cast back to short restores
     * the sign. For example, bytes FF FF read as -1.
     */
    static short readShort(byte[] data, int offset) {
        return (short) ((data[offset++] & 0xFF) | ((data[offset] & 0xFF) << 8));
    }

    /**
     * Same little-endian order as writeInt, so readInt(writeInt's buffer, same offset) gives back
     * the stored value.
     */
    static int readInt(byte[] data, int offset) {
        return (data[offset++] & 0xFF)
                | ((data[offset++] & 0xFF) << 8)
                | ((data[offset++] & 0xFF) << 16)
                | ((data[offset] & 0xFF) << 24);
    }

    // Header byte: element width in the high nibble, array shape in the low three bits,
    // bit 3 selects a 16-bit length instead of an 8-bit one.
    private static Object readObject(InputStream input) {
        // Shapes 0, 1 and 2 build byte[], short[] and int[] arrays. For shapes 3 to 7, shape & 3
        // picks the element type, type 2 makes a two-level array, and any other type makes a
        // three-level array. Every element of a nested array is read recursively with its own
        // header. For example, header 0x21 (type 2, shape 1, 8-bit length) yields a short[] of
        // 16-bit values, and 0x24 yields a byte[][]. An exception leaves arr null, because arr is
        // only assigned after its loop has finished.
        Object arr = null;
        try {
            int header = readUnsignedByte(input);
            int type = header >> 4;
            int shape = header & 7;
            // With bit 3 set, the count can reach 65535 instead of 255.
            int length = (header & 8) != 0 ? readUnsignedShort(input) : readUnsignedByte(input);
            switch (shape) {
                case 0: {
                    byte[] resultbytes = new byte[length];
                    for (int i = 0; i < length; i++) {
                        resultbytes[i] = (byte) readUnsignedByte(input);
                    }
                    arr = resultbytes;
                    break;
                }
                case 1: {
                    short[] resultshorts = new short[length];
                    int i;
                    if (type == 0) {
                        // For type 0, every element is one byte, sign-extended, so 0xFF is stored
                        // as -1.
                        for (i = 0; i < length; i++) {
                            resultshorts[i] = (byte) readUnsignedByte(input);
                        }
                    } else {
                        for (i = 0; i < length; i++) {
                            resultshorts[i] = (short) readUnsignedShort(input);
                        }
                    }
                    arr = resultshorts;
                    break;
                }
                case 2: {
                    int[] resultints = new int[length];
                    if (type == 0) {
                        for (int i = 0; i < length; i++) {
                            // The element width depends on type: type 0 reads one signed byte,
                            // type 1 a signed 16-bit value, and anything else a full 32-bit int.
                            resultints[i] = (byte) readUnsignedByte(input);
                        }
                    } else if (type == 1) {
                        for (int i = 0; i < length; i++) {
                            resultints[i] = (short) readUnsignedShort(input);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            resultints[i] = readIntStream(input);
                        }
                    }
                    arr = resultints;
                    break;
                }
                default:
                    switch (shape & 3) {
                        case 0: {
                            Object[] result;
                            if (type == 2) {
                                // Each slot is filled by a recursive readObject call. If that call
                                // fails, it returns null and the slot stays null while reading
                                // carries on.
                                result = new byte[length][];
                            } else {
                                result = new byte[length][][];
                            }
                            for (int e = 0; e < length; e++) {
                                result[e] = readObject(input);
                            }
                            arr = result;
                            break;
                        }
                        case 1: {
                            Object[] result;
                            if (type == 2) {
                                result = new short[length][];
                            } else {
                                result = new short[length][][];
                            }
                            for (int e = 0; e < length; e++) {
                                result[e] = readObject(input);
                            }
                            arr = result;
                            break;
                        }
                        default: {
                            Object[] result;
                            if (type == 2) {
                                result = new int[length][];
                            } else {
                                result = new int[length][][];
                            }
                            for (int e = 0; e < length; e++) {
                                result[e] = readObject(input);
                            }
                            arr = result;
                            break;
                        }
                    }
                    break;
            }
        } catch (Exception ignore) {
        }
        return arr;
    }

    /**
     * objectBytesRead only goes up when a byte was actually returned, so end of stream is not
     * counted.
     */
    private static int readUnsignedByte(InputStream input) throws IOException {
        int read = input.read();
        if (read >= 0) {
            objectBytesRead++;
        }
        return read;
    }

    /**
     * Unsigned little-endian 16-bit value in the range 0 to 65535.
     */
    private static int readUnsignedShort(InputStream input) throws IOException {
        return ((readUnsignedByte(input) & 0xFF) | ((readUnsignedByte(input) & 0xFF) << 8));
    }

    /**
     * Two little-endian 16-bit halves, low half first, which gives the same byte order as readInt.
     */
    private static int readIntStream(InputStream input) throws IOException {
        return ((readUnsignedByte(input) & 0xFF) | ((readUnsignedByte(input) & 0xFF) << 8))
                | (((readUnsignedByte(input) & 0xFF)
                | ((readUnsignedByte(input) & 0xFF) << 8)) << 16);
    }

    /**
     * Keeps reading until the requested length has arrived. objectBytesRead goes up by the whole
     * requested length, and that length is returned, even if an exception stopped the reads early.
     */
    private static int readFully(InputStream input, byte[] buffer, int offset, int length) {
        int originalLength = length;
        int position = 0;
        try {
            while (length > 0) {
                int read = input.read(buffer, position, length);
                length -= read;
                position += read;
            }
        } catch (Exception ignore) {
        }
        objectBytesRead += originalLength;
        return originalLength;
    }

    /**
     * Maps indices 0 to 17 to two-letter codes; any other index gives null.
     */
    private static String languageCode(int language) {
        switch (language) {
            case 0:
                return "EN";
            case 1:
                return "DE";
            case 2:
                return "FR";
            case 3:
                return "IT";
            case 4:
                return "ES";
            case 5:
                return "BR";
            case 6:
                return "PT";
            case 7:
                return "JP";
            case 8:
                return "CN";
            case 9:
                return "KR";
            case 10:
                return "RU";
            case 11:
                return "TR";
            case 12:
                return "PL";
            case 13:
                return "CZ";
            case 14:
                return "NL";
            case 15:
                return "TH";
            case 16:
                return "VI";
            case 17:
                return "AR";
        }
        return null;
    }

    /**
     * Stream layout: one byte with the table number, a 4-byte entry count capped at 1024, count
     * end offsets (offsets[0] stays 0), and then the data bytes, whose total length is the last
     * offset. For example, count 2 with offsets 5 and 9 reads 9 bytes: entry 0 is 5 bytes and
     * entry 1 is 4 bytes. The cap of 1024 matches the 10-bit entry field in getTableString ids. The
     * table arrays must already exist. If the first read throws, 0 is returned.
     */
    private static int loadStringTable(InputStream input) {
        int table = 0;
        try {
            table = readUnsignedByte(input);
            stringCounts[table] = readIntStream(input);
            if (stringCounts[table] > 1024) {
                stringCounts[table] = 1024;
            }
            stringRanges[table] = new int[stringCounts[table] + 1];
            for (int i = 1; i < stringCounts[table] + 1; i++) {
                stringRanges[table][i] = readIntStream(input);
            }
            stringData[table] = new byte[stringRanges[table][stringCounts[table]]];
            readFully(input, stringData[table], 0, stringData[table].length);
        } catch (Exception ignore) {
        }
        return table;
    }

    /**
     * Always loads into slot 0, and i is not read. Whatever table slot 0 held is released first.
     * On the first call there is nothing to release, because loadedTables is still null and
     * releaseTable skips.
     */
    private static void loadLocalizedStrings(String name, int i) {
        int table = 0;
        releaseTable(table);
        openArchive(name);
        seekChunk(table);
        // The 32 slots start at -1, so releaseTable treats them as empty until a table is loaded.
        if (loadedTables == null) {
            loadedTables = new int[32];
            for (int j = 0; j < 32; j++) {
                loadedTables[j] = -1;
            }
            stringData = new byte[32][];
            stringRanges = new int[32][];
            stringCounts = new int[32];
            stringTable = new String[32][];
        }
        if (chunkCompressed) {
            byte[] dataBuffer = decompressChunk(table);
            InputStream input = new ByteArrayInputStream(dataBuffer);
            // The slot records the table number found in the stream, which is the number used in
            // the upper bits of getTableString ids.
            loadedTables[table] = loadStringTable(input);
        } else {
            loadedTables[table] = loadStringTable(resourceStream);
        }
        closeArchive();
        // Compacting after closeArchive converts every entry to a String and frees the raw bytes.
        compactTable(loadedTables[table]);
    }

    // The upper bits of the id select the table, the lower 10 bits the entry
    private static String getTableString(int id) {
        // For example, id 1029 is table 1, entry 5.
        int table = id >> 10;
        int entry = id & 0x3ff;
        if (stringTable != null && stringTable[table] != null) {
            return stringTable[table][entry];
        }
        try {
            int length;
            // Entries of zero length come back as null, and so does any failure such as a missing
            // table or an index out of range.
            if ((length = stringRanges[table][entry + 1] - stringRanges[table][entry]) == 0) {
                return null;
            }
            // Raw bytes are decoded with the charset named in encoding. This path is only used
            // while a table has no row in stringTable, which is the case inside compactTable.
            return new String(stringData[table], stringRanges[table][entry], length, encoding);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Decodes every entry while stringTable[table] is still null, so getTableString reads the raw
     * bytes, then swaps in the String array and drops the offsets and data.
     */
    private static void compactTable(int table) {
        if (stringCounts[table] == 0) {
            return;
        }
        String[] newTable = new String[stringCounts[table]];
        for (int i = 0; i < stringCounts[table]; i++) {
            newTable[i] = getTableString(i + (table << 10));
        }
        stringTable[table] = newTable;
        stringRanges[table] = null;
        stringData[table] = null;
        System.gc();
    }

    /**
     * Looks up the table number held in the slot, drops its strings, offsets and data, zeroes its
     * count, and marks the slot empty. It does nothing before the first load or when the slot is
     * already empty.
     */
    private static void releaseTable(int slot) {
        int table;
        if ((loadedTables != null) && (loadedTables[slot] != -1) && ((table = loadedTables[slot]) != -1)) {
            if (stringTable[table] != null) {
                for (int i = 0; i < stringCounts[table]; i++) {
                    stringTable[table][i] = null;
                }
                stringTable[table] = null;
            }
            stringRanges[table] = null;
            stringData[table] = null;
            stringCounts[table] = 0;
            loadedTables[slot] = -1;
        }
    }

    // Replaces each "%sN" (N a digit) in src with args[N]
    private static String formatMessage(String src, String[] args) {
        // A '%' followed by anything other than 's' and a digit is copied unchanged. For example,
        // "Lv %s0 of %s1" with {"3","9"} appends "Lv " and "3", continues from index 6, appends "
        // of " and "9", then copies the empty tail, giving "Lv 3 of 9".
        String result = "";
        int strpos;
        if ((strpos = src.indexOf('%')) < 0) {
            return src;
        }
        int copyStart = 0;
        do {
            int arrayindex;
            // The loop stops when no '%' is left or when '%' is the last character, and the rest
            // of src from copyStart is copied through.
            if ((strpos = src.indexOf('%', strpos)) < 0 || strpos == src.length() - 1) {
                result += src.substring(copyStart);
                strpos = -1;
            } else {
                if ('s' != src.charAt(strpos + 1)) {
                    strpos++;
                } else {
                    arrayindex = -1;
                    if (strpos + 2 < src.length()) {
                        arrayindex = src.charAt(strpos + 2) - '0';
                    }
                    if (arrayindex < 0 || arrayindex > 9) {
                        strpos++;
                    } else {
                        result = result + src.substring(copyStart, strpos);
                        result = result + args[arrayindex];
                        // Skips past the three characters of "%sN", both for the next search and
                        // for the next copied piece.
                        strpos = copyStart = strpos + 3;
                    }
                }
            }
        } while (strpos >= 0);
        return result;
    }

    /**
     * Errors on close are ignored, so recordStore is always null afterwards and the next openStore
     * starts fresh.
     */
    private static void closeStore() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException ignore) {
        }
        recordStore = null;
    }

    private static void openStore(String name) throws RecordStoreException {
        // Passing true creates the store if it does not exist yet.
        recordStore = RecordStore.openRecordStore(name, true);
    }

    private static byte[] loadRecord(String name) {
        String suffix = "";
        byte[] keyBytes = null;
        if ("".equals(suffix) || suffix == null) {
        } else {
            keyBytes = suffix.getBytes();
        }
        return readRecord(name, keyBytes);
    }

    /**
     * Only record id 1 is read. The result is null when the store is empty or RMS fails, and the
     * store is closed in every case. alt is not read.
     */
    private static byte[] readRecord(String name, byte[] alt) {
        byte[] recordData = null;
        try {
            openStore(name);
            if (recordStore.getNumRecords() > 0) {
                recordData = recordStore.getRecord(1);
            }
        } catch (RecordStoreException ignore) {
            recordData = null;
        }
        closeStore();
        return recordData;
    }

    /**
     * Keeps the save in record id 1: it overwrites that record when the store already has records,
     * and otherwise adds the first one, which RMS numbers 1. Bytes are always taken from index 0
     * for length bytes, and i and alt are not read. Errors are ignored, and the store is always
     * closed.
     */
    private static void writeRecord(String name, byte[] data, int i, int length, byte[] alt) {
        try {
            openStore(name);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, length);
            } else {
                recordStore.addRecord(data, 0, length);
            }
        } catch (RecordStoreException ignore) {
        }
        closeStore();
    }

    /**
     * Keeps a single 128x128 image filled with one ARGB colour. When the colour is not found, slot
     * 0 is rebuilt, because the arrays hold only one entry.
     */
    public static void cacheTile(int color) {

        if (tileColors == null) {
            tileColors = new int[1];
            tilePixels = new int[1][];
            images = new Image[1];
        }
        int index;
        index = -1;
        for (int i = 0; i < tileColors.length; i++) {
            if (tileColors[i] == color) {
                index = i;
                break;
            }
        }
        if (index == -1 || images == null) {
            tileIndex++;
            index = 0;
            tileColors[index] = color;
            // When Animation.pixels is non-null, that array itself is taken and overwritten
            // with the colour.
            tilePixels[index] = Animation.pixels;
            if (tilePixels[index] == null) {
                tilePixels[index] = new int[128 * 128];
            }
            for (int i = 128 * 128; i > 0; tilePixels[index][--i] = color) {
            }
            // Passing true for processAlpha keeps the colour's alpha, so the tile can be
            // translucent.
            images[index] = createImage(tilePixels[index], 128, 128, true);
        }
        tileIndex = index;
    }

    /**
     * Intersects the rectangle with the current clip and returns when nothing is left. It sets the
     * clip to the intersection, so tiles at the edges are cut off, draws the tile every 128 pixels
     * from the intersection's top-left corner, and then restores the clip. For example, with a
     * clip of 0,0,240,320 and a rectangle of -10,20,100,500, the area becomes x 0 to 90 and y 20
     * to 320, and tiles are drawn at y 20, 148 and 276.
     */
    public static void paintTiles(Graphics graphics, int x, int y, int w, int h) {
        int clipLeft = getClipLeft(graphics);
        int clipTop = getClipTop(graphics);
        int clipWidth = getClipWidthOf(graphics);
        int clipHeight = getClipHeightOf(graphics);

        int x0 = (x > clipLeft) ? x : clipLeft;
        int y0 = (y > clipTop) ? y : clipTop;
        int w0 = (x + w < clipLeft + clipWidth)
                ? (x + w)
                : (clipLeft + clipWidth);
        int h0 = (y + h < clipTop + clipHeight)
                ? (y + h)
                : (clipTop + clipHeight);
        w0 -= x0;
        h0 -= y0;
        if (w0 <= 0 || h0 <= 0) {
            return;
        }
        setGraphicsClip(graphics, x0, y0, w0, h0);
        // Turns the width and height back into right and bottom edges, which serve as the loop
        // limits.
        w0 += x0;
        h0 += y0;
        for (int i = x0; i < w0; i += 128) {
            for (int j = y0; j < h0; j += 128) {
                drawImageAt(graphics, images[tileIndex], i, j, Graphics.TOP | Graphics.LEFT);
            }
        }
        setGraphicsClip(graphics, clipLeft, clipTop, clipWidth, clipHeight);
    }

    static void fillRect(Graphics graphics, int fromX, int fromY, int toX, int toY, int color) {
        // Only the 24 RGB bits are passed on; the alpha byte is dropped.
        color &= 0xffffff;
        drawShadedLine(graphics, fromX, fromY, toX, toY, color, 128, 128);
    }

    /**
     * Walks the n pixels backwards. Any pixel with a nonzero alpha byte becomes color, and fully
     * transparent pixels are copied as they are, so the result is the silhouette of the source in
     * a single colour. Each index is read before it is written, so source and target can be the
     * same array.
     */
    private static final  int[] fillPixels(int[] source, int[] target, int n, int color) {
        while (0 < n) {
            if ((source[--n] & ~0xFFFFFF) != 0) {
                target[n] = color;
            } else {
                target[n] = source[n];
            }
        }
        // This test is true unless the colour's top byte is 0xFF.
        if ((color & ~0xFFFFFF) != -16777216) {
            clipEnabled = true;
        }
        return target;
    }

    /**
     * Copies pixels from offscreenImage into target, but only while offscreenEnabled is true;
     * otherwise target is left untouched.
     */
    private static final  void readFramePixels(int[] target, int n, int scanLength, int x, int y, int width, int height) {
        if (offscreenEnabled) {
            readPixels(offscreenImage, target, 0, scanLength, x, y, width, height);
        }
    }

    private static final void drawBufferArea(Graphics graphics, int[] rgb_data, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        // Draws without any transform, reading the array from index 0.
        transformPixels(graphics, rgb_data, 0, scanlength, x, y, width, height, processAlpha);
    }

    /**
     * Writes starting values into the effectParams row for the given mode. Modes 1, 9, 10 and 12,
     * and any mode not listed, leave their row unchanged. effectParams must already have those
     * rows, and row 11 needs at least 15 entries.
     */
    private static void setDefaults(int mode) {
        switch (mode) {
            case 0:
                effectParams[0][4] = 250;
                break;
            case 1:
            case 9:
            case 10:
                break;
            case 11:
                effectParams[11][0] = 172;
                effectParams[11][1] = 104;
                effectParams[11][2] = 2;
                effectParams[11][3] = 0;
                effectParams[11][4] = 0;
                effectParams[11][5] = 0;
                effectParams[11][6] = 1 << 8;
                effectParams[11][7] = 2 << 8;
                effectParams[11][8] = 4;
                effectParams[11][9] = 4;
                effectParams[11][10] = 16;
                effectParams[11][11] = 112;
                effectParams[11][12] = 64;
                effectParams[11][13] = 72;
                effectParams[11][14] = 3;
                break;
            case 12:
                break;
            case 13:
                effectParams[13][1] = 100;
                effectParams[13][2] = -1;
                effectParams[13][0] = -1;
                effectParams[13][3] = 100;
                effectParams[13][4] = 100;
                break;
            case 14:
                // Only the top byte of the value stored here is set.
                effectParams[14][0] = 0xFF000000;
                break;
            case 16:
                effectParams[16][0] = 0;
                break;
        }
    }

    static final void requestRepaint() {
        // Stays set, so isDirty keeps returning true; nothing in this class resets repaintRequest.
        repaintRequest = 1;
    }

    private static void setDirtyBit(int bit) {
        // Only called for flag ids 0 to 4, so only bits 0 to 4 of repaintBits are ever set here.
        repaintBits |= 1 << bit;
    }

    static final boolean isDirty() {
        return !(repaintRequest == 0 && repaintBits == 0);
    }

    static final void setFlag(int flagid) {
        effectFlags |= 1 << flagid;
        // 0x9ff covers ids 0 to 8 and 11. With the overlay off, all of those bits are cleared
        // again, including the one just set. For example, setFlag(3) with the overlay off leaves
        // flag bit 3 clear, but the repaint bit 3 set.
        if (!offscreenEnabled && (1 << flagid & 0x9ff) != 0) {
            effectFlags &= ~0x9ff;
        }
        if ((1 << flagid & 0x1f) != 0) {
            setDirtyBit(flagid);
        }
    }

    static final void clearFlag(int flagid) {
        // Id 0 is special. Unless effectParams[0][3] is 3, the value is raised to at least 2 and
        // flag bit 0 is left alone. For example, 0 becomes 2, 2 and 4 stay as they are, and only 3
        // goes on to clear the bit. Ids 0 to 4 also clear their repaint bit.
        if (flagid == 0 && effectParams[0][3] != 3) {
            if (effectParams[0][3] < 2) {
                effectParams[0][3] = 2;
            }
        } else {
            effectFlags = (effectFlags & ~(1 << flagid));
            if ((1 << flagid & 0x1f) != 0) {
                repaintBits &= ~(1 << flagid);
            }
        }
    }

    static final boolean isFlagSet(int flagid) {
        return (effectFlags & 1 << flagid) != 0;
    }

    static final int getFlagMask() {
        // 0x1f7e0 selects ids 5 to 10 and 12 to 16, leaving out the repaint-linked ids 0 to 4 and
        // id 11.
        return effectFlags & 0x1f7e0;
    }

    static final void clearFlags() {
        // Clears the same ids that getFlagMask reports, and keeps ids 0 to 4, 11 and 17 and above.
        effectFlags &= ~0x1f7e0;
    }

    static final void setDrawSetting(int i, int column, int value) {
        // Stores value in the given column of row 13, the row that setDefaults seeds for mode 13;
        // getDrawSetting can read any row.
        effectParams[13][column] = value;
    }

    static final int getDrawSetting(int row, int column) {
        return effectParams[row][column];
    }

    /*
     * Draws pixel buffers onto a Graphics with optional transforms, scaling, clipping and opacity,
     * and also draws colour gradients and anti-aliased lines with sub-pixel accuracy.
     * drawScaledImage fills a buffer from an Image and hands it to transformPixels, which calls
     * transformPixelsAndDraw. The effectFlags bit mask picks which stage runs, and entry 13 of
     * effectParams supplies the scale, opacity and alpha settings. Scaled output is built in blocks
     * of rows in the shared buffer from Animation.resizeBuffer, and each block is drawn before the
     * buffer is reused. The transformedWidth, transformedHeight, outputWidth and outputHeight
     * statics record the last call's sizes.
     */

   private static void setBounds(int left, int top, int right, int bottom) {
      drawX = left;
      drawY = top;
      drawWidth = right;
      drawHeight = bottom;
   }

   /**
    * A value other than 100 in slot 1 is a scale for both axes; 100 hands over to the per-axis
    * value in slot 3, or slot 4 for getScaleY.
    */
   static final int getScaleX() {
      int scale;
      return (scale = effectParams[13][1]) != 100 ? scale : effectParams[13][3];
   }

   static final int getScaleY() {
      int scale;
      return (scale = effectParams[13][1]) != 100 ? scale : effectParams[13][4];
   }

   /**
    * Passes the same value for slots 1, 3 and 4 of entry 13, the same indices getScaleX and
    * getScaleY read, so the common and per-axis scales agree.
    */
   static final void setScale(int value) {
      setDrawSetting(13, 1, value);
      setDrawSetting(13, 3, value);
      setDrawSetting(13, 4, value);
   }

   // 1 forces the flag off, 2 forces it on, anything else keeps the given value
   private static final boolean resolveFlag(boolean fallback, int setting) {
      if (setting == 1) {
         return false;
      } else {
         return setting == 2 || fallback;
      }
   }

   /**
    * The buffer from Animation.getPixelBuffer is filled with the image's width by height pixels and
    * then goes through the normal transform-and-draw path, so the result is null whenever that
    * path draws.
    */
   static final int[] drawScaledImage(Graphics g, Image image, int x, int y, int width, int height, int transform, boolean colorKey, boolean alpha) {
      int[] pixels = Animation.getPixelBuffer((int[]) null);
      readPixels(image, pixels, 0, width, 0, 0, width, height);
      return transformPixels(g, pixels, x, y, width, height, transform, colorKey, alpha);
   }

   static final int[] transformPixels(Graphics g, int[] pixels, int x, int y, int width, int height, int transform, boolean colorKey, boolean alpha) {
      return transformPixelsAndDraw(g, pixels, x, y, width, height, transform, colorKey, alpha, true);
   }

   /**
    * The width and height statics start as the input size and are updated as dimensions swap or
    * scale, so callers can read the final sizes afterwards.
    */
   static final int[] transformPixelsAndDraw(Graphics g, int[] src, int x, int y, int w, int h, int transform, boolean colorKey, boolean alpha, boolean draw) {
      clipEnabled = colorKey;
      GameCanvas.transformedWidth = w;
      GameCanvas.transformedHeight = h;
      GameCanvas.outputWidth = w;
      GameCanvas.outputHeight = h;
      if ((effectFlags & 22016) != 0) {
         // Transform bit 4 swaps width and height, so the buffer is treated as h by w from here
         // on.
         if ((transform & 4) != 0) {
            GameCanvas.transformedWidth = h;
            GameCanvas.transformedHeight = w;
            w = GameCanvas.transformedWidth;
            h = GameCanvas.transformedHeight;
         }

         src = Animation.transformBuffer(src, w, h, transform);
      }

      int[] out = Animation.resizeBuffer(src, w, h);
      // Scaling path: each destination pixel samples the nearest source pixel, and output goes out
      // in blocks of rows as the buffer fills.
      if ((effectFlags & 8192) != 0) {
         boolean useAlpha = resolveFlag(alpha, effectParams[13][0]);
         int scaleX = getScaleX();
         int scaleY = getScaleY();
         int opacity = effectParams[13][2];
         int pos = 0;
         // Bit 1 is cleared here because the sampling loops do the horizontal flip themselves.
         // When bit 4 is set, the whole transform is applied to the buffer and transform becomes
         // 0, so the loops do no flip.
         int extraTransform = transform & -2;
         if ((transform & 4) != 0) {
            extraTransform = transform;
            transform = 0;
         }

         if (extraTransform != 0) {
            if ((extraTransform & 4) != 0) {
               GameCanvas.transformedWidth = h;
               GameCanvas.transformedHeight = w;
               w = GameCanvas.transformedWidth;
               h = GameCanvas.transformedHeight;
            }

            src = Animation.transformBuffer(src, w, h, extraTransform);
            out = Animation.resizeBuffer(src, w, h);
         }

         // Rounds up, so no partial source pixel is lost: w=7 at scale 50 gives 350/100 = 3
         // remainder 50, so 4; w=10 at 150 gives exactly 15.
         int scaledW = w * scaleX / 100 + (w * scaleX % 100 != 0 ? 1 : 0);
         int scaledH = h * scaleY / 100 + (h * scaleY % 100 != 0 ? 1 : 0);
         GameCanvas.outputWidth = scaledW;
         GameCanvas.outputHeight = scaledH;
         if (scaledW > 0 && scaledH > 0) {
            // 8.8 fixed-point source steps per destination pixel
            int stepX = (w << 8) / scaledW;
            // With w=10 and scaledW=15, stepX = 2560/15 = 170, which is about 0.66 source pixels
            // per output pixel.
            int stepY = (h << 8) / scaledH;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int fullW = scaledW;
            int startCol = 0;
            int endCol = scaledW;
            int startRow = 0;
            // Left and top clipping skip the hidden output columns and rows through startCol and
            // startRow. Sampling still starts from those offsets, so the visible part lines up
            // with the unclipped image. Any edge that leaves nothing visible returns null.
            if (x < clipX) {
               if ((scaledW -= clipX - x) <= 0) {
                  return null;
               }

               startCol = clipX - x;
               x = clipX;
            }

            if (y < clipY) {
               if ((scaledH -= clipY - y) <= 0) {
                  return null;
               }

               startRow = clipY - y;
               y = clipY;
            }

            // Right clipping keeps startCol and moves endCol, so endCol stays an index into the
            // full fullW-wide output row.
            if (x + scaledW > clipX + clipWidth) {
               if ((scaledW = clipX + clipWidth - x) <= 0) {
                  return null;
               }

               endCol = startCol + scaledW;
            }

            if (y + scaledH > clipY + clipHeight && (scaledH = clipY + clipHeight - y) <= 0) {
               return null;
            }

            // the output buffer holds only as many rows as fit; each full block is drawn and reused
            int rowsPerBlock;
            // If not even one clipped row fits in the shared buffer, nothing is drawn.
            if ((rowsPerBlock = out.length / scaledW) <= 0) {
               return null;
            }

            int rowsLeft = rowsPerBlock;
            int blockY = y;
            // A negative opacity selects a plain copy that fills rows bottom-up. It ignores the
            // alpha settings and passes colorKey on to drawBufferArea.
            if (opacity < 0) {
               // rows are filled from the bottom up
               int blockSize = rowsPerBlock * scaledW;
               int srcX;
               int srcStep;
               // Each row is written right to left. Without a flip, sampling starts at source
               // column endCol-1 and walks back. With bit 1 set, it starts at the mirrored column
               // fullW-endCol and walks forward.
               if ((transform & 1) != 0) {
                  srcX = (fullW - endCol) * stepX;
                  srcStep = stepX;
               } else {
                  srcX = (endCol - 1) * stepX;
                  srcStep = -stepX;
               }

               int rowsInBlock;
               // The leftover rows form the first, bottom block, so every later block is full and
               // no final flush is needed. With scaledH=10 and rowsPerBlock=4, blocks of 2, 4 and
               // 4 rows are drawn at y+8, y+4 and y.
               if ((rowsInBlock = scaledH - scaledH / rowsPerBlock * rowsPerBlock) == 0) {
                  rowsInBlock = rowsPerBlock;
               }

               int blockRows = rowsInBlock;
               int outPos = rowsInBlock * scaledW;
               int drawY = y + scaledH - rowsInBlock;
               int row = scaledH;
               // srcY is decremented before use, so the first row filled samples source row
               // (scaledH+startRow-1) times the step.
               int srcY = (scaledH + startRow) * stepY;
               while (--row >= 0) {
                  // srcPos is a source index in 8.8 fixed point: the row offset is shifted left 8
                  // and the column position added, and >>8 recovers the index.
                  int srcPos = (((srcY -= stepY) >> 8) * w << 8) + srcX;
                  int col = endCol;
                  while (--col >= startCol) {
                     outPos--;
                     out[outPos] = src[srcPos >> 8];
                     srcPos += srcStep;
                  }

                  if (--rowsInBlock == 0) {
                     if (draw) {
                        drawBufferArea(g, out, 0, scaledW, x, drawY, scaledW, blockRows, colorKey);
                     }

                     blockRows = rowsPerBlock;
                     drawY -= rowsPerBlock;
                     rowsInBlock = rowsPerBlock;
                     // After each block, outPos goes back to the end of a full block, because
                     // blocks are filled from their last element down.
                     outPos = blockSize;
                  }
               }
            } else {
               int srcStartX;
               int srcStep;
               // With the horizontal flip, sampling starts at the mirror of startCol and steps
               // left, so clipping from the left still shows the correct part of the mirrored
               // image.
               if ((transform & 1) != 0) {
                  srcStartX = (fullW - startCol - 1) * stepX;
                  srcStep = -stepX;
               } else {
                  srcStartX = startCol * stepX;
                  srcStep = stepX;
               }

               if (!useAlpha && !colorKey) {
                  // Opaque copy: each pixel keeps its RGB, and its alpha byte is replaced by the
                  // low byte of opacity.
                  int alphaBits = (opacity & 255) << 24;
                  int row = 0;
                  int srcY = startRow * stepY;
                  while (row < scaledH) {
                     int rowStart = (srcY >> 8) * w;
                     int col = 0;
                     int srcX = srcStartX;
                     while (col < scaledW) {
                        out[pos++] = alphaBits | src[rowStart + (srcX >> 8)] & 16777215;
                        col++;
                        srcX += srcStep;
                     }

                     if (--rowsLeft == 0) {
                        if (draw) {
                           drawBufferArea(g, out, 0, scaledW, x, blockY, scaledW, rowsPerBlock, true);
                        }

                        blockY += rowsPerBlock;
                        rowsLeft = rowsPerBlock;
                        pos = 0;
                     }

                     row++;
                     srcY += stepY;
                  }
               } else if (!useAlpha && colorKey) {
                  int alphaBits = (opacity & 255) << 24;
                  int row = 0;
                  int srcY = startRow * stepY;
                  while (row < scaledH) {
                     int rowStart = (srcY >> 8) * w;
                     int col = 0;
                     int srcX = srcStartX;
                     while (col < scaledW) {
                        // magenta and black are treated as transparent
                        int color;
                        // Keyed pixels become 0, fully transparent, instead of getting the opacity
                        // alpha.
                        if ((color = src[rowStart + (srcX >> 8)] & 16777215) != 16711935 && color != 0) {
                           out[pos++] = alphaBits | color;
                        } else {
                           out[pos++] = 0;
                        }

                        col++;
                        srcX += srcStep;
                     }

                     if (--rowsLeft == 0) {
                        if (draw) {
                           drawBufferArea(g, out, 0, scaledW, x, blockY, scaledW, rowsPerBlock, true);
                        }

                        blockY += rowsPerBlock;
                        rowsLeft = rowsPerBlock;
                        pos = 0;
                     }

                     row++;
                     srcY += stepY;
                  }
               } else {
                  int row = 0;
                  int srcY = startRow * stepY;
                  while (row < scaledH) {
                     int rowStart = (srcY >> 8) * w;
                     int col = 0;
                     int srcX = srcStartX;
                     while (col < scaledW) {
                        int srcIndex = rowStart + (srcX >> 8);
                        int pixelAlpha = (src[srcIndex] >>> 24) * opacity >> 8;
                        out[pos++] = (pixelAlpha & 255) << 24 | src[srcIndex] & 16777215;
                        col++;
                        srcX += srcStep;
                     }

                     if (--rowsLeft == 0) {
                        if (draw) {
                           drawBufferArea(g, out, 0, scaledW, x, blockY, scaledW, rowsPerBlock, true);
                        }

                        blockY += rowsPerBlock;
                        rowsLeft = rowsPerBlock;
                        pos = 0;
                     }

                     row++;
                     srcY += stepY;
                  }
               }

               // Draws the rows written since the last full block. rowsPerBlock - rowsLeft is
               // exactly how many are pending in the buffer.
               if (draw && rowsLeft != rowsPerBlock) {
                  drawBufferArea(g, out, 0, scaledW, x, blockY, scaledW, rowsPerBlock - rowsLeft, true);
               }
            }

            // When draw is false, the buffer is returned instead. If the image spanned several
            // blocks, only the last block's rows remain in it.
            return draw ? null : out;
         } else {
            return null;
         }
      } else if ((effectFlags & 65536) == 0 && (effectFlags & 4096) == 0 && (effectFlags & 512) == 0 && (effectFlags & 1024) == 0 && (effectFlags & 32) == 0 && (effectFlags & 64) == 0 && (effectFlags & 128) == 0 && (effectFlags & 256) == 0) {
         return (effectFlags & 16384) != 0 ? fillPixels(src, out, w * h, effectParams[14][0]) : null;
      } else {
         return null;
      }
   }

   // direction: 4 right to left, 8 left to right, 16 bottom to top, 32 top to bottom
   public static void fillGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, int direction) {
      int fromR = fromColor >> 16 & 255;
      int fromG = fromColor >> 8 & 255;
      int fromB = fromColor & 255;
      int toR = toColor >> 16 & 255;
      int toG = toColor >> 8 & 255;
      int toB = toColor & 255;
      int deltaR = toR - fromR;
      int deltaG = toG - fromG;
      int deltaB = toB - fromB;
      int right = x + width - 1;
      int bottom = y + height - 1;
      int red = fromR << 16;
      int green = fromG << 16;
      int blue = fromB << 16;
      // Directions 4 and 16 start at the far edge with fromColor and walk back toward x or y.
      if (direction == 4) {
         int span = Math.max(right - x, 1);
         int stepR = (deltaR << 16) / span;
         int stepG = (deltaG << 16) / span;
         int stepB = (deltaB << 16) / span;

         for (int col = right; col >= x; --col) {
            setRgbColor(g, red >> 16, green >> 16, blue >> 16);
            drawLine(g, col, y, col, bottom);
            red += stepR;
            green += stepG;
            blue += stepB;
         }
      } else if (direction == 8) {
         int span = Math.max(right - x, 1);
         int stepR = (deltaR << 16) / span;
         int stepG = (deltaG << 16) / span;
         int stepB = (deltaB << 16) / span;

         for (int col = x; col <= right; ++col) {
            setRgbColor(g, red >> 16, green >> 16, blue >> 16);
            drawLine(g, col, y, col, bottom);
            red += stepR;
            green += stepG;
            blue += stepB;
         }
      } else if (direction == 16) {
         int span = Math.max(bottom - y, 1);
         int stepR = (deltaR << 16) / span;
         int stepG = (deltaG << 16) / span;
         int stepB = (deltaB << 16) / span;

         for (int row = bottom; row >= y; --row) {
            setRgbColor(g, red >> 16, green >> 16, blue >> 16);
            drawLine(g, x, row, right, row);
            red += stepR;
            green += stepG;
            blue += stepB;
         }
      } else if (direction == 32) {
         int span = Math.max(bottom - y, 1);
         int stepR = (deltaR << 16) / span;
         int stepG = (deltaG << 16) / span;
         int stepB = (deltaB << 16) / span;

         for (int row = y; row <= bottom; ++row) {
            setRgbColor(g, red >> 16, green >> 16, blue >> 16);
            drawLine(g, x, row, right, row);
            red += stepR;
            green += stepG;
            blue += stepB;
         }
      }
   }

   public final void addCommand(Command command) {
      super.addCommand(command);
   }

   // touch input is ignored
   protected final void pointerReleased(int x, int y) {
   }

   protected final void pointerPressed(int x, int y) {
   }

   protected final void pointerDragged(int x, int y) {
   }

   // anti-aliased line: each step draws two pixels whose alpha is split by the sub-pixel position
   private static void drawShadedLine(Graphics g, int x1, int y1, int x2, int y2, int color, int alphaStart, int alphaEnd) {
      int dx = x2 - x1;
      int dy = y2 - y1;
      if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
         // Endpoints are swapped so the loop always runs in increasing x. The two alphas are
         // swapped with them, so the fade stays tied to the same ends.
         if (x2 < x1) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
            tmp = y1;
            y1 = y2;
            y2 = tmp;
            tmp = alphaStart;
            alphaStart = alphaEnd;
            alphaEnd = tmp;
         }

         int spanX = x2 - x1;
         int spanY = y2 - y1;
         int slope = 0;
         if (spanX != 0) {
            slope = (spanY << 16) / spanX;
         }

         // Starts one slope step past y1, so the first column drawn already uses the next
         // sub-pixel position.
         int fixedY = (y1 << 16) + slope;
         int alphaStep = 0;
         if (spanX != 0) {
            alphaStep = (alphaEnd - alphaStart << 16) / spanX;
         }

         int[] pair = Animation.getPixelBuffer((int[]) null);
         int fixedAlpha = alphaStart << 16;
         boolean started = false;
         int startX = x1 > g.getClipX() ? x1 : g.getClipX();
         int endX = x2 < g.getClipX() + g.getClipWidth() ? x2 : g.getClipX() + g.getClipWidth();
         // Columns cut off by the left clip edge are skipped by advancing y and alpha the same
         // number of steps, so the visible part keeps its true position and fade.
         int skipped = startX - x1;
         fixedY += slope * skipped;
         fixedAlpha += alphaStep * skipped;
         int clipBottom = g.getClipY() + g.getClipHeight();
         int clipY = g.getClipY();

         for (int px = startX; px < endX; ++px) {
            int py;
            // The path is monotonic along y, so once drawn pixels leave the clip rows, no later
            // column can re-enter and the method returns.
            if ((py = fixedY >> 16) >= clipY && py < clipBottom) {
               started = true;
               int frac = fixedY & 65535;
               // The fractional part splits the coverage between the two pixels: frac 0x8000 gives
               // weights 127 and 128 out of 255. Each weight times fixedAlpha lands in the top
               // byte, which the -16777216 mask keeps as the alpha.
               pair[0] = ((((65535 - frac) >> 8) * fixedAlpha) & -16777216) | color;
               pair[1] = (((frac >> 8) * fixedAlpha) & -16777216) | color;
               transformPixels(g, pair, 0, 1, px, py, 1, 2, true);
               fixedY += slope;
               fixedAlpha += alphaStep;
            } else {
               fixedY += slope;
               fixedAlpha += alphaStep;
               if (started) {
                  return;
               }
            }
         }
      } else {
         // The y-major case mirrors the x-major one with the axes exchanged. It iterates
         // increasing y and spreads coverage across two neighbouring pixels horizontally.
         if (y2 < y1) {
            int tmp = x1;
            x1 = x2;
            x2 = tmp;
            tmp = y1;
            y1 = y2;
            y2 = tmp;
            tmp = alphaStart;
            alphaStart = alphaEnd;
            alphaEnd = tmp;
         }

         int spanX = x2 - x1;
         int spanY = y2 - y1;
         int slope = 0;
         if (spanY != 0) {
            slope = (spanX << 16) / spanY;
         }

         int fixedX = (x1 << 16) + slope;
         int alphaStep = 0;
         if (spanY != 0) {
            alphaStep = (alphaEnd - alphaStart << 16) / spanY;
         }

         int fixedAlpha = alphaStart << 16;
         // This branch writes its pair into Animation.pixels directly, while the x-major
         // branch gets its buffer from getPixelBuffer.
         int[] pair = Animation.pixels;
         boolean started = false;
         int startY = y1 > g.getClipY() ? y1 : g.getClipY();
         int endY = y2 < g.getClipY() + g.getClipHeight() ? y2 : g.getClipY() + g.getClipHeight();
         int skipped = startY - y1;
         fixedX += slope * skipped;
         fixedAlpha += alphaStep * skipped;
         int clipRight = g.getClipX() + g.getClipWidth();
         int clipX = g.getClipX();

         for (int py = startY; py < endY; ++py) {
            int px;
            if ((px = fixedX >> 16) >= clipX && px < clipRight) {
               started = true;
               int frac = fixedX & 65535;
               pair[0] = ((((65535 - frac) >> 8) * fixedAlpha) & -16777216) | color;
               pair[1] = (((frac >> 8) * fixedAlpha) & -16777216) | color;
               transformPixels(g, pair, 0, 2, px, py, 2, 1, true);
               fixedX += slope;
               fixedAlpha += alphaStep;
            } else {
               fixedX += slope;
               fixedAlpha += alphaStep;
               if (started) {
                  return;
               }
            }
         }
      }
   }

    // ---- Members that Player, Actor and SoundLoader use and no other part of the canvas has.

    /**
     * Companion players that join the player's attacks and return to idle with it (Player reads
     * target, targetDirection and returnToIdle on them). No level builds one, so the list stays empty.
     */
    static Player[] allies = new Player[0];
    static int allyCount;

    /**
     * Set by Player's map scroll when the camera did not move on a scroll key.
     */
    static boolean cameraStuck;

    /**
     * Overlay entity over the view; Player.resetView drops it.
     */
    static Entity currentOverlay;

    /**
     * Music held back while a spell plays: when state 19 ends with one pending, Player clears it
     * and restarts the level music (playChapterMusic(chapter)).
     */
    static Object pendingTrack;

    /**
     * Picks the camera sub-mode that updateCamera() follows in camera mode 1 (cameraSubMode): 0 snaps to
     * the default offset, 4 frames the midpoint with player.target; values without a case keep
     * the last goal.
     */
    static void setCameraMode(int subMode) {
        cameraSubMode = subMode;
    }

    /**
     * Aiming scheme Player follows: 1 and 2 leave out the lock-on pull, and 2 always fires the
     * alternate shot. No menu offers a scheme, so it is always 0.
     */
    static int controlScheme() {
        return 0;
    }

    /**
     * Shots and casts aim at the locked target while the sight unit (sight) is hidden by
     * flag 16, and at the sight while it is shown.
     */
    static boolean isAutoAim() {
        return sight.hasFlag(16);
    }

    /**
     * Shakes the view: the (1, 1) nudge that createShot queues for 2 frames, held frames longer;
     * the queued move also vibrates when vibration is on.
     */
    static void shakeScreen(int frames) {
        queueMove(1, 1, 2 + frames);
    }

    /**
     * Effect at x, y (8.8) playing animation anim of sprites[sprite], put in the unit list so it is
     * updated and drawn with the others.
     */
    static Entity spawnEffect(int x, int y, int sprite, int anim) {
        Entity effect = Entity.createMarker(x, y, sprite, anim);
        addEntity(effect);
        return effect;
    }

    /**
     * The player has just been defeated: the level music stops while the death animation plays;
     * Player calls showGameOver (level failed) when it has ended.
     */
    static void onPlayerDeath() {
        SoundLoader.stopChannel(0);
    }
}
