/*
 * GameCanvas is the game's MIDP canvas, and it keeps nearly all run-time game state in static
 * fields that other classes read and write. The constructor builds two tables that turn device key
 * codes into game key numbers. loadStage loads resources one small step per call, in three phases
 * chosen by loadPhase: startup assets, the data for one level, and release of that level.
 * createLayer builds each Animation from a chunk of the currently open archive and can adjust its
 * palette or parts. loadEntries turns packed records into Unit objects and stores special ones in
 * static fields.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
extends Canvas
implements ConstantsB, Runnable, Margins
{
    /**
     * When false, createLayer zeroes two listed palette colours in certain sprites loaded during
     * phase 1.
     */
    static boolean keepKeyColors;
    static Player player;
    private static Unit kind22Unit;
    static Unit kind33Unit;
    static Unit kind37Unit;
    public static Unit activeSprite;
    static Unit secondaryUnit;
    static int[] sharedValues;
    /**
     * Filled by loadEntries with every unit of kind 8, in record order, starting at index cursorX.
     */
    public static Marker[] entities;
    /**
     * Count of Markers stored in entities so far and the next free slot, since loadEntries
     * increments it after each store.
     */
    public static int cursorX;
    public static Actor activeDialog;
    private static int previousScreen;
    public static int currentScreen;
    public static int pendingScreen;
    private static boolean screenChanged;
    private static boolean firstFrame;
    private static int frameCounter;
    private static int tickCounter;
    public static int loadProgress;
    public static int language;
    /**
     * Set while the canvas is hidden; loadStage returns at once while it is set, so loading pauses
     * without moving to the next step.
     */
    private static boolean hidden;
    public static boolean statusFlag;
    public static Animation[] baseAnimations;
    /**
     * Sixty slots, one per sprite index; phase 1 steps 13 to 72 fill slot loadStep minus 13.
     */
    public static Animation[] sprites;
    private static long timestamp;
    private static boolean busy;
    /**
     * loadPhase picks the branch of loadStage, loadStep is the step run on the next call, and
     * loadDone becomes true once loadStep reaches loadStepCount.
     */
    private static int loadPhase;
    private static int loadStep;
    private static int loadStepCount;
    private static boolean loadDone;
    private static int leftSoftKey;
    public static int score;
    private static boolean inMenu;
    private static int[] ids;
    private static int[] extraValues;
    private static boolean updatePending;
    private static int lastKeyTime;
    private static int[] keyBuffer;
    private int tickCount;
    private int idleCount;
    private static Image backgroundImage;
    private static boolean redrawPending;
    public static int coins;
    private static boolean uncompressedData;
    /**
     * Level geometry filled at phase 1 step 9: 0 and 1 are block counts, 2, 3, 5 and 6 are the
     * layer 0 pixel size, 4 is the block total, and 7 to 10 hold zero and the size minus 176 by
     * 220.
     */
    public static int[] mapInfo;
    private static byte[] chunkBuffer;
    private static byte[] entityData;
    private static Animation[] tilesets;
    /**
     * Two archive paths for each value of coins: index coins*2 is opened at step 2 and coins*2+1
     * at step 8.
     */
    private static String[] levelArchives;
    public static int[] globalValues;
    /**
     * A value of 1 at a sprite index makes phase 1 load that sprite regardless of the other rules.
     */
    private static int[] spriteLoadFlags;
    /**
     * Rows of {sprite index, chunk slot, chunk id}, read at phase 1 step 75.
     */
    private static int[][] spriteChunkTable;
    public static final int[] spriteKeys;
    public static final int[] layerKeys;
    private static boolean setupDone;
    private static int transitionValue;
    private static boolean transitionActive;
    private static int transitionStep;
    private static byte[] auxData;
    private static short[][] levelTables;
    private static short[] animControl;
    private static short[] sharedControl;
    /**
     * Raw ARGB pixels copied out of sprite 38's first part image; texture stays unchanged when
     * that sprite is skipped.
     */
    static int[] texture;
    static int textureWidth;
    static int textureHeight;
    /**
     * ARGB pixels of sprite 29's first image, loaded only when coins is 7; the scaled sizes are
     * two thirds of the real ones.
     */
    private static int[] overlayPixels;
    private static int overlayWidth;
    private static int overlayHeight;
    private static int scaledOverlayWidth;
    private static int scaledOverlayHeight;
    private static int lastCommand;
    private static Display display;
    private static boolean running;
    private static MIDlet midlet;
    private long lastTick;
    private static long startTime;
    static GameCanvas instance;
    /**
     * Both tables map Integer key codes to Integer game keys.
     */
    private static Hashtable keyMap;
    private static Hashtable navigationKeyMap;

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
        lastCommand = -1;
        running = true;
        midlet = (MIDlet)midletObject;
        display = (Display)displayObject;
        
        init();
        
        navigationKeyMap = new Hashtable();
        
        // device key codes mapped to game keys
        keyMap = new Hashtable();
        // The keys 48 to 57 are the MIDP codes for the digit keys 0 to 9, 35 is the pound key and
        // 42 the star key; digits 2, 8, 4, 6 and 5 map to game keys 1 to 5.
        keyMap.put(new Integer(48), new Integer(6));
        keyMap.put(new Integer(49), new Integer(7));
        keyMap.put(new Integer(50), new Integer(1));
        keyMap.put(new Integer(51), new Integer(9));
        keyMap.put(new Integer(52), new Integer(3));
        keyMap.put(new Integer(53), new Integer(5));
        keyMap.put(new Integer(54), new Integer(4));
        keyMap.put(new Integer(55), new Integer(13));
        keyMap.put(new Integer(56), new Integer(2));
        keyMap.put(new Integer(57), new Integer(15));
        keyMap.put(new Integer(35), new Integer(17));
        keyMap.put(new Integer(42), new Integer(16));
        // Negative key codes are device specific under MIDP; these three go into the main table,
        // not the navigation table.
        keyMap.put(new Integer(-6), new Integer(18));
        keyMap.put(new Integer(-7), new Integer(19));
        keyMap.put(new Integer(-8), new Integer(24));
        
        // These codes yield the same game keys 1 to 5 as the digits 2, 8, 4, 6 and 5 above, so
        // either set of keys gives the same result.
        navigationKeyMap.put(new Integer(-5), new Integer(5));
        navigationKeyMap.put(new Integer(-1), new Integer(1));
        navigationKeyMap.put(new Integer(-2), new Integer(2));
        navigationKeyMap.put(new Integer(-3), new Integer(3));
        navigationKeyMap.put(new Integer(-4), new Integer(4));
        
        // lastTick starts equal to startTime, so the first measured interval counts from
        // construction.
        startTime = System.currentTimeMillis();
        lastTick = startTime;
        tickCount = 0;
        idleCount = 0;
        // Starts on screen 1 with no previous or pending screen, both marked by -1.
        currentScreen = 1;
        previousScreen = -1;
        pendingScreen = -1;
        screenChanged = false;
        firstFrame = true;
        frameCounter = 0;
        tickCounter = 0;
        lastKeyTime = -2000;
    }

    /**
     * MIDP calls this when the canvas leaves the display; audio is paused and message 5 sent
     * before the sound resources are closed and released.
     */
    public final void hideNotify()
    {
        pauseAudio();
        
        handleMessage(5);
        
        SoundLoader.closeSound();
        SoundLoader.releaseSound(0);
        
        // Set last, so any loadStage call after this point is skipped until showNotify clears it.
        hidden = true;
    }
    
    /**
     * MIDP calls this when the canvas is shown again; the game resumes before hidden is cleared,
     * so loading picks up again only after resumeGame returns.
     */
    public final void showNotify()
    {
        resumeGame();
        
        hidden = false;
        
        handleMessage(4);
    }
    
    /**
     * Passes mode 0 with value 0 and a false looping flag to the full overload.
     */
    private static Animation createLayer(int id, int partMask, boolean addParts, boolean finish, boolean looping)
    {
        return createLayer(id, partMask, 0, 0, addParts, finish, false);
    }
    
    /**
     * Same as the overload above without the looping argument.
     */
    private static Animation createLayer(int id, int partMask, boolean addParts, boolean finish)
    {
        return createLayer(id, partMask, 0, 0, addParts, finish, false);
    }
    
    /**
     * Loads chunk id of the open archive as a new Animation, then visits parts 0 upwards while
     * partMask still has a set bit at or above that part; mode selects one action for each
     * selected part: 1 sets a delay, 2 resets its frame, 3 sets an offset, 4 fills alpha.
     */
    private static Animation createLayer(int id, int partMask, int mode, int modeValue, boolean addParts, boolean finish, boolean looping)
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
            if (!keepKeyColors && loadPhase == 1 && (id == 49 || id == 9 || id == 40 || id == 18 || id == 49 || id == 56 || id == 55))
            {
                // The palette clearing runs for every visited part, even one whose mask bit is
                // clear, because it comes before the bit test.
                int[] palette = (int[])anim.getFrame(part);
                
                for (int p = 0; p < palette.length; p++)
                {
                    int rgb;
                    
                    // Only the low 24 bits are compared, so a listed colour is matched whatever
                    // its alpha.
                    if ((rgb = palette[p] & 16777215) == 11928107 || rgb == 15308034)
                    {
                        // The matching palette index is set to zero in every frame's palette, then
                        // in this part's own palette.
                        for (int frame = 0; frame < anim.frameCount; frame++)
                        {
                            ((int[])anim.getFrame(frame))[p] = 0;
                        }
                        
                        palette[p] = 0;
                    }
                }
                
                // The edited palette is written back into frame 0 at this part.
                anim.setFrame(0, part, palette);
            }
            
            // Only parts whose bit is set in partMask receive the mode action and, if addParts is
            // set, are added as parts.
            if ((partMask >> part & 1) != 0)
            {
                switch (mode)
                {
                case 1:
                    anim.setDelay(part, modeValue);
                    break;
                case 2:
                    anim.resetFrame(part);
                    break;
                case 3:
                    anim.setOffset(part, modeValue);
                    break;
                case 4:
                    // Mode 4 works on the first frame's pixel array for this part and does nothing
                    // when pixels is null.
                    if (anim.pixels != null)
                    {
                        int[] pixels = anim.pixels[0][part];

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
                if (addParts) anim.addPart(part, 0, -1, -1);
            }
        }
        
        // finish runs only when parts were added and the caller asked for it.
        if (addParts && finish) anim.finish();
        
        return anim;
    }
    
    /**
     * Runs one step per call: the action for loadStep within loadPhase, then loadStep advances by
     * one. Steps with no case do nothing but still count, and any exception inside a step is
     * caught, so a failed step is passed over rather than repeated.
     */
    private static void loadStage()
    {
        // Returning here also skips the loadStep increment, so the same step runs on the next call
        // after the canvas is shown.
        if (hidden) return;
        
        try
        {
            // Phase 0 loads language strings, the font archive, base animations, sounds and a
            // background image.
            if (loadPhase == 0)
            {
                switch (loadStep)
                {
                case 0:
                    String path;
                   
                    // The path is a slash followed by the directory for the current language.
                    loadStrings2(path = new StringBuffer().append("/").append(languageDir(language)).toString(), 0);
                    break;
                case 1:
                    openArchive("/FONT");
                    break;
                case 2:
                    // Both layers come from the "/FONT" archive opened at step 1, with parts 0 to
                    // 2 selected.
                    baseAnimations[4] = createLayer(1, 7, false, false);
                    baseAnimations[5] = createLayer(3, 7, false, false);
                    break;
                case 3:
                    // Objects 0 and 5 must be short arrays; a wrong type ends the step through the
                    // catch below.
                    short[] frames4 = (short[])loadObject(0);
                    short[] frames5 = (short[])loadObject(5);
                    baseAnimations[4].setFrames(frames4);
                    baseAnimations[5].setFrames(frames5);
                    break;
                case 4:
                    flushCache();
                    break;
                case 5:
                    openArchive("/4");
                    break;
                case 7:
                    baseAnimations[2] = createLayer(3, 1, isNotInKeysA(3), isNotInKeysA(3));
                    break;
                case 10:
                    baseAnimations[6] = createLayer(7, 1, 2, -1, isNotInKeysA(7), isNotInKeysA(7), false);
                    break;
                case 11:
                    flushCache();
                    break;
                case 12:
                    SoundLoader.loadFirstSound();
                    SoundLoader.loadSounds();
                    SoundLoader.loadAllSounds();
                    
                    flushCache();
                    break;
                case 14:
                    openArchive("/22");
                    byte[] imageData = decompressChunk(0);
                    backgroundImage = Image.createImage(imageData, 0, imageData.length);
                    flushCache();
                    
                    // The background screen is drawn once the image is built, at 176 by 220.
                    ScreenRenderer.drawScreen(GloftGRFS.instance, instance, 176, 220);
                    break;
                default:
                    break;
                }
            }
            else if (loadPhase == 1)
            {
                // Phase 1 loads one level, with coins choosing its strings, archives and tables;
                // steps 12 to 75 fill the sprites and their extra chunks.
                switch (loadStep)
                {
                case 0:
                    // Releases baseAnimations[2] from phase 0 and asks for garbage collection
                    // before the level data comes in.
                    setFullScreen();
                    
                    if (baseAnimations != null && baseAnimations[2] != null)
                    {
                        baseAnimations[2].finish();
                        baseAnimations[2] = null;
                    }
                    
                    System.gc();
                    break;
                case 1:
                    String path;
                    
                    loadStrings(path = new StringBuffer().append("/").append(languageDir(language)).toString(), 1 + coins);
                    break;
                case 2:
                    // Example: coins 3 opens levelArchives[6] here and levelArchives[7] at step 8.
                    openArchive(levelArchives[coins << 1]);
                    break;
                case 3:
                    if (tilesets != null) tilesets = null;
                    
                    // Flag 1 builds tilesets 0 and 2 and stops; only when flag 1 is clear does
                    // flag 2 also load tileset 1 from the "/9" archive.
                    if (hasFlag(1))
                    {
                        tilesets = new Animation[5];
                        tilesets[0] = new Animation();
                        tilesets[2] = new Animation();
                        tilesets[0] = createLayer(0, 1, isNotInKeysB(0), isNotInKeysB(0));
                        tilesets[2] = createLayer(1, 1, isNotInKeysB(1), isNotInKeysB(1));
                        break;
                    }
                    
                    if (hasFlag(2))
                    {
                        tilesets = new Animation[5];
                        tilesets[0] = new Animation();
                        tilesets[2] = new Animation();
                        tilesets[0] = createLayer(0, 1, isNotInKeysB(0), isNotInKeysB(0));
                        tilesets[2] = createLayer(1, 1, isNotInKeysB(1), isNotInKeysB(1));
                        flushCache();
                        openArchive("/9");
                        tilesets[1] = createLayer(0, 1, isNotInKeysB(0), isNotInKeysB(0));
                    }
                    break;
                case 4:
                    flushCache();
                    loadSprites();
                    
                    break;
                case 5:
                case 6:
                case 7:
                    break;
                case 8:
                	openArchive(levelArchives[(coins << 1) + 1]);
                	
                	if (mapInfo != null) mapInfo = null;
                	if (entityData != null) entityData = null;
                	
                	// When flag 3 is clear, mapInfo and entityData stay null and step 9 does
                	// nothing.
                	if (hasFlag(3))
                	{
                		mapInfo = new int[11];
                		
                		// entityData is read while the level archive is open, because step 77
                		// parses it after other archives have been opened.
                		TileMap.fillRegion(176, 220, 15, 15);
                		                    		
                		setScreenState(0);
                		
                		entityData = decompressChunk(0);
                		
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
                    	TileMap.setupLayer(0, decompressChunk(5), tiles0, flags0, tilesets[0], 0, 16, 0, 0);
                    	TileMap.positionLayer(0, 0, 0);
                    	
                        byte[] tiles2 = decompressChunk(6);
                        byte[] flags2 = decompressChunk(7);
                    	TileMap.setupLayer(2, decompressChunk(8), tiles2, flags2, tilesets[2], 0, 16, 0, 0);
                    	TileMap.positionLayer(2, 0, 0);
                        
                        sendCommand(201, 50);
                        
                        byte[] tiles3 = decompressChunk(9);
                        byte[] flags3 = decompressChunk(10);
                        TileMap.setupLayer(3, decompressChunk(11), tiles3, flags3, tilesets[3], 0, 16, 0, 0);
                        TileMap.positionLayer(3, 0, 0);
                        
                        if (hasFlag(128))
                        {
                            byte[] tiles1 = decompressChunk(12);
                            byte[] flags1 = decompressChunk(13);
                            byte[] map1 = decompressChunk(14);
                            // Layer 1 exists only with flag 128 and uses tileset 1 when flag 2 is
                            // set, else tileset 0.
                            TileMap.setupLayer(1, map1, tiles1, flags1, tilesets[hasFlag(2) ? 1 : 0], 0, 16, 0, 0);
                            TileMap.positionLayer(1, 0, 0);
                            
                            sendCommand(200, -5);
                        }
                      
						mapInfo[2] = TileMap.widthOf(0);
						mapInfo[3] = TileMap.heightOf(0);
				    	
						mapInfo[5] = TileMap.widthOf(0);
						mapInfo[6] = TileMap.heightOf(0);
				    	
				    	// Example: a 480 by 330 layer 0 gives 32 by 22 blocks of 15, 704 blocks in
				    	// all, and 304 and 110 in indexes 8 and 10.
				    	mapInfo[0] = mapInfo[2] / 15;
						mapInfo[1] = mapInfo[3] / 15;
						    		
						mapInfo[4] = mapInfo[0] * mapInfo[1];
						mapInfo[7] = 0;
						mapInfo[9] = 0;
						mapInfo[8] = mapInfo[2] - 176;
						mapInfo[10] = mapInfo[3] - 220;
						
						loadTextData(false);
                    }
                    break;
                case 10:
                    flushCache();
                    break;
                case 11:
                    initLevel();
                    break;
                case 12:
                    openArchive("/5");
                    // The array is created only once and kept, so sprites from an earlier level
                    // stay in place until phase 2 clears them.
                    if (sprites == null) sprites = new Animation[60];
                    break;
                case 73:
                    flushCache();
                    break;
                case 74:
                	openArchive("/20");
                	break;
                case 75:
                    // Needs the "/20" archive opened at step 74 and skips rows whose sprite was
                    // not loaded in steps 13 to 72.
                    for (int i = 0; i < spriteChunkTable.length; i++)
                    {
                        if (sprites[spriteChunkTable[i][0]] != null)
                        {
                    	    sprites[spriteChunkTable[i][0]].setChunk(spriteChunkTable[i][1], decompressChunk(spriteChunkTable[i][2]));   
                        }
                    }
                    break;
                case 76:
                    flushCache();
                    break;
                case 77:
                    // Parsing, then sorting by uid, must come before linkEntities, which runs even
                    // when no entity data was loaded.
                    if (entityData != null)
                    {
                    	loadEntries(entityData);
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
                    SoundLoader.prepareSounds();
                    break;
                case 80:
                    openArchive("/3");
                    // Objects 3 and 11 are offset by coins, so each value of coins has its own
                    // tables, while object 19 is shared.
                    levelTables = (short[][])loadObject(3 + coins);
                    animControl = (short[])loadObject(11 + coins);
                    sharedControl = (short[])loadObject(19);
                    flushCache();
                    break;
                default:
                    // Steps 13 to 72 each handle one sprite index from 0 to 59.
                    if (loadStep >= 13 && loadStep < 73)
                    {
                        int index = loadStep - 13;
                        
                        // A sprite loads if its flag is 1, if its index is in the first list, or
                        // if it is in the second list with its condition true and its slot still
                        // empty; otherwise the break below leaves this step.
                        if (spriteLoadFlags[index] != 1)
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
                                    loadIfMissing = coins == 0;
                                    break;
                                case 29:
                                    loadIfMissing = true;
                                    break;
                                case 53:
                                    loadIfMissing = hasFlag(32) || coins == 6;
                                    break;
                                case 57:
                                    loadIfMissing = true;
                                    break;
                                default:
                                    loadIfMissing = false;
                                    break;
                                }
                                
                                // This break leaves the loadStep switch, so no Animation is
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
                            sprites[index] = createLayer(index, 1, 0, 0, isNotInKeysC(index), isNotInKeysC(index), false);
                            break;
                        case 1:
                            sprites[index] = createLayer(index, 1, isNotInKeysC(index), isNotInKeysC(index));
                            break;
                        case 6:
                        case 45:
                            sprites[index] = createLayer(index, 0, false, false);
                            break;
                        case 9:
                        case 49:
                            sprites[index] = createLayer(index, 7, isNotInKeysC(index), isNotInKeysC(index));
                            break;
                        case 12:
                        case 26:
                        case 48:
                            sprites[index] = createLayer(index, 1, 0, 0, isNotInKeysC(index), isNotInKeysC(index), false);
                            break;
                        case 14:
                            sprites[index] = createLayer(index, 0, false, false);
                            break;
                        case 23:
                            sprites[index] = createLayer(index, 1, 0, 0, isNotInKeysC(index), isNotInKeysC(index), false);
                            break;
                        case 25:
                            sprites[index] = createLayer(index, 1, 0, 0, isNotInKeysC(index), isNotInKeysC(index), false);
                            break;
                        case 29:
                            if (coins == 7)
                            {
                                // The Animation is built, its pixels are copied out, and then it
                                // is released at once; only the pixel array and its sizes are
                                // kept.
                                Animation overlay = createLayer(index, 1, true, false);
                                Image image = overlay.getImage(0);
                                int width = image.getWidth();
                                int height = image.getHeight();
                                overlayWidth = width;
                                overlayHeight = height;
                                // Integer division trims the scaled sizes: a width of 90 gives 60
                                // and a width of 100 gives 66.
                                scaledOverlayWidth = width * 100 / 150;
                                scaledOverlayHeight = height * 100 / 150;
                                overlayPixels = new int[width * height];
                                image.getRGB(overlayPixels, 0, width, 0, 0, width, height);
                                overlay.release();
                            }
                            break;
                        case 34:
                            sprites[index] = createLayer(index, 1, 0, -1, isNotInKeysC(index), isNotInKeysC(index), false);
                            break;
                        case 37:
                            sprites[index] = createLayer(index, 7, isNotInKeysC(index), isNotInKeysC(index), false);
                            break;
                        case 38:
                            // The texture is taken when coins is neither 2 nor 5; otherwise
                            // texture keeps whatever it held before.
                            if (coins != 2 && coins != 5)
                            {
                                Animation source = createLayer(index, 1, true, false);
                                Image image = source.getPartImage(0, 0);
                                int width = image.getWidth();
                                int height = image.getHeight();
                                textureWidth = width;
                                textureHeight = height;
                                texture = new int[width * height];
                                image.getRGB(texture, 0, width, 0, 0, width, height);
                                source.release();
                            }
                            break;
                        case 39:
                            // Mode 4 with 128 gives every pixel of part 0 with zero RGB a half
                            // alpha.
                            sprites[index] = createLayer(index, 1, 4, 128, isNotInKeysC(index), isNotInKeysC(index), false);
                            break;
                        case 40:
                            sprites[index] = createLayer(index, 63, isNotInKeysC(index), isNotInKeysC(index));
                            break;
                        case 44:
                            sprites[index] = createLayer(index, 1, isNotInKeysC(index), isNotInKeysC(index));
                            break;
                        case 46:
                            sprites[index] = createLayer(index, 1, 0, -1, false, false, false);
                            sprites[index] = createLayer(index, 1, isNotInKeysC(index), isNotInKeysC(index));
                            break;
                        case 47:
                            sprites[index] = createLayer(index, 15, 2, -1, isNotInKeysC(index), isNotInKeysC(index), false);
                            break;
                        case 52:
                            sprites[index] = createLayer(index, 1, 0, -1, isNotInKeysC(index), isNotInKeysC(index), false);
                            break;
                        case 53:
                            sprites[index] = createLayer(index, 0, false, false);
                            break;
                        case 55:
                            sprites[index] = createLayer(index, 32, isNotInKeysC(index), isNotInKeysC(index));
                            break;
                        case 57:
                            sprites[index] = createLayer(index, 1, 0, 0, isNotInKeysC(index), isNotInKeysC(index), false);
                            break;
                        case 18:
                        default:
                            sprites[index] = createLayer(index, 1, isNotInKeysC(index), isNotInKeysC(index));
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
                switch (loadStep)
                {
                case 0:
                    levelTables = null;
                    animControl = null;
                    sharedControl = null;
                    
                    setFullScreen();
                    clearEntities();
                    // Clears all 1000 pool slots and leaves entryCount at zero.
                    for (int i = 0; i < 1000; i++)
                    {
                        Unit.pool[i] = null;
                        Unit.entryCount = 0;
                    }
                    
                    // baseAnimations[1] is loaded from "/4" only if it is missing, so repeated
                    // teardowns reuse it.
                    resetGameState(true);
                    loadStageImages();
                    
                    if (baseAnimations[1] == null)
                    {
                        openArchive("/4");
                        baseAnimations[1] = createLayer(1, 1, true, true);
                        flushCache();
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
                                sprites[i].reset();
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
        
        // loadDone is set on the call that brings loadStep to loadStepCount; after that the
        // counter keeps rising on each call.
        if (!loadDone && ++loadStep >= loadStepCount) loadDone = true;
    }
    
    /**
     * Reads records made of one count byte followed by that many little-endian 16-bit values,
     * whose first value is the type passed to Unit.create with the whole array.
     */
    private static void loadEntries(byte[] data)
    {
        startTimer(16);
        
        // Starts a transition at value 32 from step 0 before any unit is built.
        transitionValue = 32;
        transitionActive = true;
        transitionStep = 0;
        
        int i = 0;
        
        try
        {
            int z = data.length;
            
            while (i < z)
            {
                // Example: bytes 02 05 00 10 01 give a count of 2 and the values 5 and 272, so the
                // unit type is 5.
                int count = data[i++] & 0xFF;
                
                short[] data1 = new short[count];
                
                for (int x = 0; x < count; x++)
                {
                    // The low byte comes first; the high byte is shifted left by 8.
                    data1[x] = (short)((data[i] & 0xFF) | ((data[i + 1] & 0xFF) << 8));
                    i += 2;
                }

                short type = data1[0];
                
                // The unit's kind decides below whether it also goes into player, a kind field, or
                // entities.
                Unit inst = Unit.create(type, data1);
                
                if (inst.kind == 0)
                {
                    player = (Player)inst;
                }
                if (inst.kind == 22)
                {
                    kind22Unit = inst;
                }
                if (inst.kind == 33)
                {
                    kind33Unit = inst;
                }
                if (inst.kind == 37)
                {
                    kind37Unit = inst;
                }
                // Kind 8 units are stored in entities at cursorX.
                if (inst.kind == 8)
                {
                    entities[cursorX] = (Marker)inst;
                    cursorX++;
                    // A combatant is built only when params[0] is non-zero and params[9] is not
                    // -1; params[9] is turned into an id by Combatant.fromId.
                    if (inst.params[0] != 0 && inst.params[9] != -1)
                    {
                        inst.combat = null;
                        inst.combat = new Combatant();
                        
                        int combatId = Combatant.fromId(inst.params[9]);
                        
                        inst.combat.init(combatId);
                        inst.combat.start();
                    }
                }    
            }
            
            // Runs once, after every record has become a unit; an exception while parsing skips it
            // and leaves the units made so far.
            Unit.resolveLinks();
        }
        catch (Exception ex)
        {
        }
    }
    
    /**
     * Stores three values for later use: data in leftSoftKey, type in score, and the menu flag in
     * inMenu.
     */
    public static void setTransition(int type, int data, boolean menu)
    {
        leftSoftKey = data;
        score = type;
        inMenu = menu;
    }
}
