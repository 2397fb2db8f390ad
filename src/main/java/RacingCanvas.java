/*
 * Runs the game's screen flow on a GameCanvas: a thread started by the constructor polls keys,
 * advances a screen state machine in updateFrame and paints through paintScreen, and hands control
 * to a RaceScene while screenState is 7. List menus are data-driven: screenLayout maps a screen id
 * to a range of screenItems, each entry naming the screen it leads to and whether it is enabled,
 * while stateHistory records where Back returns. Championship progress walks raceSchedule through
 * stageRanges and unlocks entries from stageTable. All progress, settings and times are stored in
 * a RecordStore as records 1..8. Strings, fonts and sounds come from packed files read by
 * openResource and readEntry, and key callbacks only record state that pollKeys folds into a
 * held mask once per frame.
 */
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements Runnable so the constructor can start a dedicated thread whose run() is the frame
 * loop; GameCanvas supplies the off-screen Graphics flushed after each paint and the latched key
 * states that dispatchKeys reads.
 */
final class RacingCanvas extends GameCanvas implements Runnable {
	/**
	 * Shared texture created by loadGameData from the packed car bitmap and disposed by shutdown,
	 * which then clears the reference.
	 */
	static Texture carTexture = null;
     /**
      * When set, loadGameData builds the four fonts with the colour lists from fontColors,
      * updateFrame trims screen 40 to its first two entries, itemText swaps text id 2 for 6, and
      * the car screen tightens name spacing through hasExtendedLanguage.
      */
     static boolean extendedMode = false;
     /**
      * One colour list per font, in the order fontDigits, fontTitle, fontText, fontAlt; each row's
      * length is passed to the BitmapFont constructor as the colour count.
      */
     static final int[][] fontColors = new int[][] { { 0xffffff, 0xf7ec78, 0xff0000 }, { 0xffffff, 0xf7ec78, 0xb7b7b7, 0xffffff }, { 0xffffff }, { 0xffffff } };
     /**
      * Checked at the top of every loop pass: once true, run stops all sound, sets runState to 0
      * and leaves the loop so shutdown runs; it also lets Back act on the main menu, which
      * otherwise ignores Back.
      */
     public boolean stopRequested = false;
	public static String locale;
	/**
	 * Chooses which pair of entries loadTextTable reads from the packed string file (2*languageIndex
	 * and 2*languageIndex+1), is stored in record 5, and also picks the nudge for the first
	 * main-menu row and whether the sound on/off word comes before or after its label.
	 */
	public static int languageIndex = 0;
	/**
	 * Set just before loadGameData on the splash screen and cleared while the string table is
	 * being swapped in handleSelect.
	 */
	public static boolean loaded = false;
	/**
	 * Key press, release and repeat tallies; the code shown only increments them.
	 */
	public static int keyPressCount = 0;
	public static int keyReleaseCount = 0;
	public static int keyRepeatCount = 0;
	public static int spareCounter = 0;
	public static int savedIndex = 0;
	/**
	 * Off-screen 240x240 image the race paints through; created on the first race frame and
	 * dropped when a race finishes so its memory is free for the menus.
	 */
	private Image frameBuffer = null;
	/**
	 * Counts loop passes that were not skipped for pause.
	 */
	private int tickCount = 0;
	/**
	 * Current screen id driving updateFrame and paintMenu: ids present in screenLayout are list
	 * menus, others such as 0, 2, 6, 7 and 56..75 have their own handling; -1 holds only until the
	 * first update.
	 */
	private short screenState = -1;
	/**
	 * Counts down from 20 frames on screen 0, then serves as a free-running frame counter on
	 * screens 56, 67 and 68, where testing bit value 4 blinks text four frames on and four off.
	 */
	private short splashTimer;
	/** Scena **/
	public RaceScene raceScene;
	/** Selector wyboru samchodu **/
	private CarSelector carSelector;
	/**
	 * Five logo images indexed by car (carSelector.selected); also the picture of a car unlocked
	 * on the screen-68 panel.
	 */
	private Image[] logoImages;
	/**
	 * Horizontal strip of 14x10 flags; the car screen draws the cell starting at x = country index
	 * * 14.
	 */
	private Image flagImage;
	/**
	 * Picture shown on the screen-68 panel when the shown unlock comes from column 3.
	 */
	private Image copImage;
	/**
	 * Index 0 is drawn full-screen behind menus, index 1 is centred at the top as a header, and
	 * index 2 is only the source handed to BannerDrawer.
	 */
	private Image[] menuImages;
	/**
	 * Built once from menuImages[2]; drawn on the main menu and on the loading and unlock screens.
	 */
	private BannerDrawer bannerDrawer;
	/**
	 * Index 0 is shown on splash screen 0 and cleared after loadGameData; indexes 1 and 2 back
	 * screens 56 and 69 and are cleared when the main menu opens.
	 */
	private Image[] splashImages;
	/**
	 * Three images, one per raceTrack value 0..2, used on screen 4 and on the unlock panel.
	 */
	private Image[] trackImages;
	/**
	 * Padlock drawn over a car that is not unlocked.
	 */
	private Image lockImage;
	/**
	 * Parameters for the next RaceScene: raceTrack + 1 is passed as its first number and
	 * raceCar as the second; both come from the menus, raceSchedule or the random pickers.
	 */
	private int raceCar, raceTrack;
	/**
	 * Race kind 25, 26 or 27; passed to RaceScene and used to choose texts and which time table
	 * updateRecord compares.
	 */
	private short raceMode;
	/**
	 * True while races are driven by raceSchedule; decides whether a finished race returns through
	 * screen 58 or 6 and where Quit leads.
	 */
	public boolean inChampionship;
	private Image selectIcon;
	private Image backIcon;
	/**
	 * False until the first select or Back on screen 21; until then an explanatory paragraph
	 * covers the list and the cursor is hidden.
	 */
	private static boolean introShown = false;
	private static boolean showCursor = true;
	/**
	 * Alpha level of the cursor bar, stepped by blinkStep between 0 and 112 on each painted frame.
	 */
	private static int blinkPhase;
	private static int blinkStep;
	/**
	 * Frames counted within the current one-second window while racing; reset when the window
	 * rolls over.
	 */
	private static int fpsFrames;
	private static long fpsWindowStart;
	private static long nowMillis;
	/**
	 * 0 or 1, chosen on screen 29 and stored in record 5; with 1 the up game action is not
	 * forwarded to the race.
	 */
	public static byte controlMode;
	/**
	 * 0 or 1; playSound does nothing at 0, and text 130 + soundEnabled supplies the on/off word on
	 * the sound entry.
	 */
	public static byte soundEnabled;
	/**
	 * Percentage 0..100 set through setLoadProgress; the bar width is loadProgress * 240 / 100, so
	 * 75 draws 180 pixels.
	 */
	public static int loadProgress;
	public static boolean flagVisible = true;
	/**
	 * Path of the packed file opened by openResource; readEntry reopens it when entries were
	 * not kept in memory.
	 */
	static String resourcePath;
	/**
	 * Number of offsets in the open packed file; it has resourceCount - 1 readable entries.
	 */
	static int resourceCount;
	/**
	 * Byte offset of each entry, measured from the end of the header; entry i spans offsets[i] up
	 * to offsets[i+1].
	 */
	static int[] resourceOffsets;
	/**
	 * Entry bytes when the file was opened with keepData, otherwise null.
	 */
	static byte[][] resourceData;
	/**
	 * Font for list menus, used with the three palette indexes below; set by setTextStyle.
	 */
	private BitmapFont font;
	private int textColorNormal;
	private int textColorSelected;
	private int textColorDim;
	/**
	 * Four shared fonts loaded from entries 1..4 of the packed font file by loadGameData.
	 */
	public static BitmapFont fontDigits;
	public static BitmapFont fontTitle;
	public static BitmapFont fontText;
	public static BitmapFont fontAlt;
	/**
	 * Right edge for each of the five main-menu rows; a label is right-aligned by subtracting its
	 * width.
	 */
	private static final int[] columnX = new int[] { 197, 175, 159, 147, 145, };
	/**
	 * Per list row, column 0 is the starting horizontal offset and column 1 the current one;
	 * handleSelect and goBack copy column 0 into column 1 and paintMenu slides it toward 0 by 18
	 * per frame, so lower rows, starting farther right, arrive later.
	 */
	private static final int[][] scrollOffsets = new int[][] { { 240, 240 }, { 250, 250 }, { 260, 260 }, { 270, 270 }, { 280, 280 }, { 290, 290 }, };
	/** Text ids for the entries of screenItems **/
     private int[] textKeyIds = new int[] { 0x4c, 0x3f, 0x62, 0x63, 0x61, 0x19, 0x1a, 0x1b, 0x1c, 0x76, 0x64, 0, 0x65, 0x66, 0x67, 9, 9, 9, 9, 9, 9, 9, 9, 9,
                                                  0x1d, 0x1e, 0x1f, 0x68, 9, 0x69, 0x3b, 9, 9, 9, 9, 0x6a, 0x6b, 0x6c, 0x6d, 0x6e, 9, 9, 9, 9, 9, 1, 2, 3, 4, 5 };
     /**
      * Rows indexed by screen-4 entry (its target id minus 41): column 0 is the text id of the
      * first stat, and column 2 plus 143 the text id of the second.
      */
     private static final int[][] trackStats = new int[][] {
	 	  { 134, 100, 0, 0 },
	 	  { 135, 200, 1, 1 },
	 	  { 136, 300, 2, 2 },
     };
     /**
      * Also the number of stageUnlocked flags refreshUnlockStates maps onto championship entries.
      */
     private static int stageCount = 5;													// globalna ilosc etapow
     /**
      * Number of raceModeUnlocked flags mapped onto the race-mode entries 5..8.
      */
     private static int raceModeCount = 4;										// num race modes
     /**
      * Length of trackUnlocked and of the three time arrays; also the number of screen-4 entries.
      */
     private static int trackCount = 3;
     /**
      * Marks that no championship is in progress; setStage stores it in stageIndex with
      * progressIndex -1.
      */
     private static int noStage = 255;
     private static int firstStage = 0;
     private static int secondStage = 1;
     private static int thirdStage = 2;
     private static int fourthStage = 3;
     private static int lastStage = 4;
     /**
      * Set by unlockStage: false only when the stage's completion flag is set for the first time,
      * which makes handleMenuItem show the unlock panel.
      */
     boolean wasUnlocked;
     // one row per stage: unused, unlocked menu item, unlocked car, unlocked race mode, completion flag index
     private int[][] stageTable = new int[][] {
    		{ 0,   42,    CarSelector.secondCar,  -1,     secondStage },
    		{ 0,   43,    CarSelector.thirdCar,  -1,     thirdStage },
    		{ 0,   -1,    CarSelector.fourthCar,  27,     fourthStage },
    		{ 0,   -1,    CarSelector.fifthCar,  -1,     lastStage },
    		{ 0,   -1,    -1,  			-1,     -1},
    };
    /**
     * Columns of stageTable as unlockStage uses them: column 1 minus 41 indexes trackUnlocked,
     * column 2 indexes carUnlocked directly, column 3 minus 24 indexes raceModeUnlocked, and column
     * 4 indexes stageUnlocked.
     */
    private static int trackColumn = 1;
     private static int carColumn = 2;
     private static int raceModeColumn = 3;
     private static int flagColumn = 4;
     /** Wartości domyślne **/
     private boolean[] defaultCars = { false, true, false, false, false };
     /**
      * Default raceModeUnlocked flags; entry i enables race-mode item 5 + i, so only item 6 (target
      * 25) starts enabled.
      */
     private boolean[] defaultRaceModes = { false, true, false, false };
     /**
      * Default trackUnlocked flags; entry i enables screen-4 item 24 + i (targets 41..43).
      */
     private boolean[] defaultTracks = { true, false, false };
     /**
      * Default stageUnlocked flags; entry i enables championship item 35 + i, so only the first
      * stage starts enabled.
      */
     private boolean[] defaultStages = { true, false, false, false, false };
     /**
      * Defaults copied into bestTime, recordTime and penaltyTime by resetProgress; updateRecord
      * keeps the lower of a stored and a new time.
      */
     private int[] bestTimes = new int[] { 190000, 222000, 400000, };
     private int[] recordTimes = new int[] { 201000, 222000, 400000, };
     private int[] penalties = new int[] { 30000, 30000, 30000, };
     /**
      * Unlock flags restored from records 1..4 by loadSave or rebuilt from the defaults by
      * resetProgress; refreshUnlockStates copies them into the enabled column of screenItems.
      */
     private boolean[] carUnlocked;
	private boolean[] trackUnlocked;
	private boolean[] raceModeUnlocked;
	private boolean[] stageUnlocked;
	/**
	 * Per-index times, stored as records 6 (bestTime), 8 (recordTime) and 7 (penaltyTime); lower
	 * is better.
	 */
	public int[] bestTime;
	public int[] recordTime;
	public int[] penaltyTime;
	/**
	 * Set when a record run finishes the last championship race; stored in record 5.
	 */
	private boolean championshipWon;
	/** Zmienne championshipu **/
	private int stageIndex = firstStage;								// numer etapu (0 indexed)
    /**
     * Index into raceSchedule, -1 while no championship runs; stored in record 5.
     */
    private int progressIndex = 0;									// globalna numerek aktualnego wyscigu
    /**
     * One row per championship race: car index, raceTrack (0..2) and race kind (25..27).
     */
    private int[][] raceSchedule = new int[][] {
    		{ CarSelector.starterCar, 0, 25 },
    		{ CarSelector.secondCar, 1, 25 }, { CarSelector.secondCar, 0, 26 },
    		{ CarSelector.thirdCar, 2, 25 }, { CarSelector.thirdCar, 1, 26 }, { CarSelector.thirdCar, 0, 25 },
    		{ CarSelector.fourthCar, 1, 27 }, { CarSelector.fourthCar, 0, 25 }, { CarSelector.fourthCar, 2, 26 },
    		{ CarSelector.fifthCar, 0, 27 }, { CarSelector.fifthCar, 1, 25 }, { CarSelector.fifthCar, 2, 25 }, { CarSelector.fifthCar, 1, 27 } };
    /**
     * First and last raceSchedule index of each stage, inclusive; stage 4 covers races 9..12, four
     * races.
     */
    private int[][] stageRanges = new int[][] { { 0, 0 }, { 1, 2 }, { 3, 5 }, { 6, 8 }, { 9, 12 } };
    /**
     * Which handleMenuItem case runs once the RaceScene raises actionPending; set by beginScreen.
     */
    int pendingAction;
	
	/** Menu entries: target screen id, enabled flag **/
	private short[][] screenItems = {
     		{ 19,   1 },// 0
     		{ 20,   1 },// 1
     		{ 21,   0 },// 2
     		{ 22,   1 },// 3
     		{ 23,   1 },// 4
     		{ 24,   0 },// 5
     		{ 25,   1 },// 6
     		{ 26,   0 },// 7
     		{ 27,   0 },// 8
     		{ 28,   1 },// 9
     		{ 29,   1 },// 10
     		{ 40,   1 },// 11
     		{ 30,   1 },// 12
     		{ 54,   1 },// 13
     		{ 55,   1 },// 14
     		{ 32,   1 },// 15
     		{ 33,   1 },// 16
     		{ 34,   1 },// 17
     		{ 35,   1 },// 18
     		{ 28,   1 },// 19
     		{ 31,   1 },// 20
     		{ -1,   1 },// 21
     		{ -1,   1 },// 22
     		{ -1,   1 },// 23
     		{ 41,   1 },// 24
     		{ 42,   1 },// 25
     		{ 43,   1 },// 26
     		{ 2,    1 },// 27
     		{ 3,    1 },// 28
     		{ 4,    1 },// 29
     		{ 6,    1 },// 30
     		{ -1,   1 },// 31
     		{ -1, 1 },// 32
     		{ -1,  1  },// 33
     		{ -1,  1  },// 34
     		{ 49, 0   },// 35
     		{ 50, 0   },// 36
     		{ 51, 0   },// 37
     		{ 52, 0   },// 38
     		{ 53, 0   },// 39
     		{ 66, 1   },// 40
     		{ -1, 1   },// 41
     		{ -1, 1   },// 42
     		{ -1, 1   },// 43
     		{ -1, 1   },// 44
     		{ 44, 1   },// 45
     		{ 45, 1   },// 46
     		{ 46, 1   },// 47
     		{ 47, 1   },// 48
     		{ 48, 1   },// 49
     };
	/* Screen layout */
     private short[] screenLayout = new short[] {
           /* Screen id, first item index, last item index */
           1,         0,        4,
           20,      5,        8,
           22,      9,        14,
           5,      15,        20,
           8,      21,        23,
           4,      24,        26,
           21,      35,        39,
           40,      45,        49 };
     /**
      * Selected entry relative to the first item of the current screen's layout row; firstItem and
      * lastItem bound it, also as relative positions.
      */
     private short selectedItem;
     private short lastItem;
     private short firstItem;
     /**
      * Back stack of screen ids in ten slots; historyTop indexes the top entry, and -1 entries
      * mean Back has nowhere to go.
      */
     private short[] stateHistory;
     private short historyTop;
	/** Game thread's state: 0 = stopped, 1 = paused, 2 = running **/
	private byte runState;
	/**
	 * Loaded once by the constructor and drawn on screens 73..75.
	 */
	private static Image logoImage;

   /**
    * Milliseconds of unpaused racing summed by run; once past 60000 the game switches to screen
    * 74, and screen 75 shows the seconds left.
    */
   private long elapsedMs = 0L;

   /**
    * Cleared the first time key 5 leaves screen 67, which is also the only time elapsedMs is
    * zeroed.
    */
   private boolean firstRun = true;
   /**
    * introPending asks screen 57 to draw its full loading picture once; pausedBySound records that
    * sound 9 was playing when the canvas was hidden so showNotify can restart it.
    */
   boolean introPending = false, pausedBySound = false;
   /**
    * Stage picked on screen 21 while a different stage is in progress; applied if the switch is
    * confirmed on screen 66.
    */
   int wantedStage = 0;
	
    /**
     * Value of an application property read at construction; openUrl passes it to platformRequest.
     */
    static String appUrl = null;

      /**
       * Name of the RecordStore that holds progress records 1..8.
       */
      private static String saveStoreName = "AUGT3D DEMO";
      /**
       * Vertical shifts added to fixed drawing positions: menuOffset places the lower panels,
       * logoOffsetY the line under the title picture, and textColumnOffset the colon column of
       * stat lists.
       */
      public static int menuOffset = 160;
      public static int logoOffsetY = 80;
      public static int textColumnOffset = 56;
      
	/**
	 * heldKeys is the frame's mask of keys treated as down, built by pollKeys from the pressedKeys
	 * and releasedKeys masks the callbacks fill; extraKeys is ORed in on every poll.
	 */
	private static int heldKeys = 0;
	private static int pressedKeys = 0;
	private static int releasedKeys = 0;
	private static int extraKeys = 0;
	/**
	 * Frames left during which key callbacks and dispatch are ignored; counted down by pollKeys.
	 */
	private static int pauseTimer = 0;
	/** Key code, key bit, repeat count, unused, pressed, released, ignored while racing **/
	private static int[][] keyMap = new int[][]{{-1, 4096, 0, 0, 0, 0, 1}, {-2, 8192, 0, 0, 0, 0, 1}, {-3, 16384, 0, 0, 0, 0, 1}, {-4, 32768, 0, 0, 0, 0, 1}, {-5, 262144, 0, 0, 0, 0, 1}, {-6, 65536, 0, 0, 0, 0, 0}, {-7, 131072, 0, 0, 0, 0, 0}, {48, 1, 0, 0, 0, 0, 0}, {49, 2, 0, 0, 0, 0, 0}, {50, 4, 0, 0, 0, 0, 1}, {51, 8, 0, 0, 0, 0, 0}, {52, 16, 0, 0, 0, 0, 1}, {53, 32, 0, 0, 0, 0, 1}, {54, 64, 0, 0, 0, 0, 1}, {55, 128, 0, 0, 0, 0, 1}, {56, 256, 0, 0, 0, 0, 1}, {57, 512, 0, 0, 0, 0, 1}, {42, 1024, 0, 0, 0, 0, 0}, {35, 2048, 0, 0, 0, 0, 0}, {-11, 524288, 0, 0, 0, 0, 0}};
	/**
	 * GameCanvas key state of this frame and of the previous one, compared by handleKeyEdge.
	 */
	public static int keysCurrent = 0;
	public static int keysPrevious = 0;
	/**
	 * Twelve players and their backing streams indexed by sound number; playSound stops all
	 * players before creating one, so at most one exists at a time.
	 */
	private static Player[] players;
	static ByteArrayInputStream[] soundStreams;
	/**
	 * Non-null once loadTextTable has run; cleared to force a reload.
	 */
	static TextTable textTable = null;
        
    /**
     * Selects the list font and the palette indexes for normal, selected and disabled entries.
     */
    private void setTextStyle(BitmapFont newFont, int normal, int selected, int dim) {
        this.font = newFont;
        this.textColorNormal = normal;
        this.textColorSelected = selected;
        this.textColorDim = dim;
    }
    
    /**
     * Counts how many of columns 1..3 in a stageTable row hold an unlock; row 2 has a car and a
     * race kind, giving 2, and the unlock panel only shows arrows when the count exceeds 1.
     */
    private int countStageUnlocks(int stage) {
        int count = 0;
        for(int column = 1; column < 4; ++column) {
            if(this.stageTable[stage][column] != -1) {
                ++count;
            }
        }

        return count;
    }
    
    /**
     * True when the row has a completion flag and its stageUnlocked entry is set; stages outside
     * 0..stageCount give false.
     */
    private boolean isStageDone(int stage) {
        if(stage >= 0 && stage <= stageCount) {
            int flag;
            if((flag = this.stageTable[stage][flagColumn]) != -1 && this.stageUnlocked[flag]) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    /**
     * Maps race kind 25, 26, 27 to text ids 26, 27, 28; any other value gets text 9.
     */
    private String raceModeName(int kind) {
          switch(kind) {
              case 25:
                  return TextTable.get(0, 26);
              case 26:
                  return TextTable.get(0, 27);
              case 27:
                  return TextTable.get(0, 28);
              default:
                  return TextTable.get(0, 9);
          }
    }
    
    /**
     * Maps screen-4 ids 41, 42, 43 to text ids 29, 30, 31; any other value gets text 8.
     */
    private String trackName(int kind) {
        switch(kind) {
            case 41:
                return TextTable.get(0, 29);
            case 42:
                return TextTable.get(0, 30);
            case 43:
                return TextTable.get(0, 31);
            default:
                return TextTable.get(0, 8);
        }
    }
    
    /**
     * Maps race kind 25, 26, 27 to the longer texts 32, 33, 34, with text 8 as fallback.
     */
    private String raceModeText(int kind) {
        switch(kind) {
            case 25:
                return TextTable.get(0, 32);
            case 26:
                return TextTable.get(0, 33);
            case 27:
                return TextTable.get(0, 34);
            default:
                return TextTable.get(0, 8);
        }
      }
    
    /**
     * Starts a championship stage at its first race, clamping into 0..stageCount-1: setStage(2)
     * gives stageIndex 2 and progressIndex 3, setStage(9) gives 4 and 9; noStage is stored as is
     * and sets progressIndex to -1.
     */
    final void setStage(int stage) {
        if(stage == noStage) {
            this.stageIndex = noStage;
            progressIndex = -1;
        } else {
            if(stage < 0) {
                stage = 0;
            }
            if(stage >= stageCount) {
                stage = stageCount - 1;
            }
            this.stageIndex = stage;
            progressIndex = this.stageRanges[this.stageIndex][0];
        }

    }

    
    /**
     * True only on race 12, the last race of the last stage; stageIndex must be a valid stage for
     * the lookup.
     */
    public final boolean isChampionshipEnd() {
        return progressIndex == this.stageRanges[this.stageIndex][1] && this.stageIndex == lastStage;
    }
    
    /**
     * True when progressIndex is the last race of the current stage, e.g. 5 in stage 2.
     */
    public final boolean isStageEnd() {
        return progressIndex == this.stageRanges[this.stageIndex][1];
    }
    
    /**
     * Applies the unlocks listed in one stageTable row; for row 0 that is trackUnlocked[42 - 41] =
     * trackUnlocked[1], carUnlocked[secondCar] and stageUnlocked[1], while column 3 is -1 so race
     * modes stay as they are.
     */
    final void unlockStage(int row) {
        int trackItem;
        if((trackItem = this.stageTable[row][trackColumn]) != -1) {
            this.trackUnlocked[trackItem - 41] = true;
        }
        int car;
        if((car = this.stageTable[row][carColumn]) != -1) {
            this.carUnlocked[car] = true;
        }

        int raceModeItem;
        if((raceModeItem = this.stageTable[row][raceModeColumn]) != -1) {
            this.raceModeUnlocked[raceModeItem - 24] = true;
        }

        // wasUnlocked ends true when the row has no flag or the flag was already set, and false
        // only when this call sets it for the first time.
        int flag = this.stageTable[row][flagColumn];
        this.wasUnlocked = true;
        if(flag != -1) {
            this.wasUnlocked = this.stageUnlocked[flag];
            this.stageUnlocked[flag] = true;
        }
    }

    
     /**
      * Copies unlock flags into column 1 of screenItems so list menus skip and dim locked entries:
      * stageUnlocked drives championship items from screenLayout[19] (35), raceModeUnlocked
      * race-mode items from screenLayout[4] (5), trackUnlocked screen-4 items from screenLayout[16]
      * (24); must run after any flag change before menus show.
      */
     final void refreshUnlockStates() {
        for(int i = 0; i < stageCount; ++i) {
            if(this.stageUnlocked[i]) {
                this.screenItems[this.screenLayout[19] + i][1] = 1;
            } else {
                this.screenItems[this.screenLayout[19] + i][1] = 0;
            }
        }

        for(int i = 0; i < raceModeCount; ++i) {
            if(this.raceModeUnlocked[i]) {
                this.screenItems[this.screenLayout[4] + i][1] = 1;
            } else {
                this.screenItems[this.screenLayout[4] + i][1] = 0;
            }
        }

        for(int i = 0; i < trackCount; ++i) {
            if(this.trackUnlocked[i]) {
                this.screenItems[this.screenLayout[16] + i][1] = 1;
            } else {
                this.screenItems[this.screenLayout[16] + i][1] = 0;
            }
        }
    }
    
    /**
     * Keeps the lower time per index, in recordTime for kind 25, bestTime for 26 and penaltyTime
     * for 27, and reports a change; with recordTime[0] at 201000, a time of 195000 replaces it and
     * returns true, while an equal time returns false.
     */
    public final boolean updateRecord(int track, int kind, int time) {
        boolean changed = false;
        switch(kind) {
            case 25:
                if(time < recordTime[track]) {
                    this.recordTime[track] = time;
                    changed = true;
                }
                break;
            case 26:
                if(time  < this.bestTime[track]) {
                    this.bestTime[track] = time;
                    changed = true;
                }
                break;
            case 27:
                if(time < this.penaltyTime[track]) {
                    this.penaltyTime[track] = time;
                    changed = true;
                }
        }

        return changed;
    }
    
    /**
     * Called at the end of a race. A record run in a championship either marks the championship
     * won and returns without saving, or, on the last race of a stage, unlocks that stage and
     * refreshes the menus; either way short of the win it saves. Otherwise progress is saved only
     * when updateRecord improves a time.
     */
    public final void finishRun(int track, int kind, int time, boolean newRecord) {
        int handled = 0;
        if(newRecord && this.inChampionship) {
            if(this.isChampionshipEnd()) {
                this.championshipWon = true;
                return;
            }

            if(this.isStageEnd()) {
                this.unlockStage(this.stageIndex);
                this.refreshUnlockStates();
            }
            handled = 1;
        }

        // Short-circuit: updateRecord is evaluated only when the championship branch did not run,
        // so championship record runs never touch the time tables.
        if(handled != 0 || this.updateRecord(track, kind, time)) {
            this.saveProgress();
        }

    }

    
     /**
      * Loads any missing menu image by index, builds the BannerDrawer once from image 2 and then
      * drops that image, and loads the select and back icons; an exception ends the loading
      * silently and leaves the rest null.
      */
     private void loadMenuImages() {
        try {
            for(int i = 0; i < this.menuImages.length; ++i) {
                if(this.menuImages[i] == null) {
                    this.menuImages[i] = Image.createImage(new StringBuffer().append("/Res/Menu").append(i).append(".png").toString());
                }
            }

            if(this.bannerDrawer == null) {
                this.bannerDrawer = new BannerDrawer(this.menuImages[2]);
                this.bannerDrawer.prepare();
                this.menuImages[2] = null;
                System.gc();
            }

            if(this.selectIcon == null) {
                this.selectIcon = Image.createImage("/Res/select.png");
            }

            if(this.backIcon == null) {
                this.backIcon = Image.createImage("/Res/back.png");
            }
        } catch (Exception e) {
            ;
        }

    }
     /**
      * Called by the race to leave it: blocks keys for two frames and records which handleMenuItem
      * case to run. For mode 0 the current track, car and kind are copied back so a replay uses
      * them; trackNumber is one-based, hence the - 1.
      */
     public final void beginScreen(int mode) {
        this.setScreenPending(2);
        if(mode == 0) {
            this.raceTrack = this.raceScene.trackNumber - 1;
            this.raceCar = RaceScene.carIndex;
            this.raceMode = (short)this.raceScene.raceMode;
        }

        this.pendingAction = mode;
    }
    
    /**
     * Runs the action chosen in the race's end menu after updateFrame has released the RaceScene:
     * 0 replays through a loading screen, 1 advances progressIndex and saves, 2 continues to the
     * next stage or the ending, 3 starts the next scheduled race, 4 returns to the championship or
     * race-mode menu.
     */
    private void handleMenuItem(int item) {
        switch(item) {
            case 0:
                System.out.println("MI_PLAY_AGAIN");
                this.loadMenuImages();
                // Pushing -1 makes Back from the loading screen do nothing, since goBack only
                // switches when the popped id is 0 or more.
                this.pushState((short)-1);
                if(this.inChampionship) {
                    this.screenState = 58;
                } else {
                    this.screenState = 6;
                }
                return;
            case 1:
                // No screen change here; only the progress index moves and the menus are rebuilt.
                ++this.progressIndex;
                saveProgress();
                this.loadMenuAssets();
                break;
            case 2:
                System.out.println("MI_CONTINUE");
                if(isChampionshipEnd()) {
                    this.loadMenuImages();
                    this.screenState = 59;
                    System.out.println("CHAMPIONSHIP_FINISHED");
                } else {
                    // Pre-increments stageIndex and then resets progressIndex to the new stage's
                    // first race.
                    this.setStage(++this.stageIndex);
                    saveProgress();
                    this.loadMenuAssets();
                    // A newly set completion flag routes through the unlock panel 68 with 21
                    // beneath it; nextUnlock advances unlockColumn to the next column of the
                    // finished stage's row that holds an unlock.
                    if(!this.wasUnlocked) {
                        this.pushState((short)21);
                        this.screenState = 68;
                        this.nextUnlock();
                    } else {
                        this.pushState((short)1);
                        this.screenState = 21;
                        this.setItemRange(0, -1, 0);
                    }
                }

                // Three frames without key input so the key that chose this action does not also
                // act on the next screen.
                this.setScreenPending(3);
                return;
            case 3:
                System.out.println("MI_NEXT_REACE");
                // Loads the next race's car, raceTrack and kind from raceSchedule; progressIndex
                // must stay below its length of 13.
                ++this.progressIndex;
                this.raceTrack = this.raceSchedule[this.progressIndex][1];
                this.raceCar = this.raceSchedule[this.progressIndex][0];
                this.raceMode = (short)this.raceSchedule[this.progressIndex][2];
                this.inChampionship = true;
                this.loadMenuImages();
                this.screenState = 58;
                return;
            case 4:
                // Reading the key states three times with yields around them clears latched
                // GameCanvas presses before the menus return.
                try {
                    Thread.yield();
                    this.getKeyStates();
                    this.getKeyStates();
                    this.getKeyStates();
                    Thread.yield();
                } catch (Exception e) {
                    ;
                }

                System.out.println("MI_QUIT");
                this.setScreenPending(1);
                this.loadMenuAssets();
                // Quit leads to the championship list with its selection reset, or to the
                // race-mode menu; loadMenuAssets has just reset the back stack, so pushing 1 makes
                // Back go to the main menu.
                if(this.inChampionship) {
                    this.pushState((short)1);
                    this.screenState = 21;
                    this.setItemRange(0, -1, 0);
                } else {
                    this.pushState((short)1);
                    this.screenState = 20;
                }
            default:
        }
    }

      /**
       * Sets up the canvas and starts the game thread; the thread idles in run while runState is
       * 1, so nothing advances until showNotify or resume marks it running.
       */
      RacingCanvas() {
        // false keeps keyPressed and the other key callbacks active; they feed the key map.
        super(false);

        // Sets the scroll and selection fields to the same values their declarations give.
        this.scrollPos = 0;
        this.scrollStep = 2;
        this.textLine = null;
        this.versionText = null;
        this.unlockColumn = 1;
        appUrl = RacingMIDlet.instance.getAppProperty("MIDlet-Vodafone-Url");
        
        try {
            // A failed load leaves logoImage null and only prints the message.
            logoImage = Image.createImage("/Res/voda_dice.png");
        } catch (Exception e) {
               System.out.println(e.getMessage());
        }

        this.setFullScreenMode(true);
	   this.runState = 1;
	   this.splashTimer = 20;
	   this.splashImages = new Image[3];
	   this.menuImages = new Image[3];
	   this.trackImages = new Image[trackCount];
	   this.logoImages = new Image[5];
	   locale = System.getProperty("microedition.locale");
	   locale = locale.toUpperCase();
	   int i = 0;
	   
	   // Clears the image slots so loadMenuImages and loadSplashImages load them on first use.
	   for(i = 0; i < 3; ++i) {
			this.menuImages[i] = null;
			this.bannerDrawer = null;
	   }
	   
	   for(i = 0; i < 5; ++i) {
			this.logoImages[i] = null;
	   }
	   
	   this.flagImage = null;
	   
	   // Splash images are loaded here so screen 0 has its picture before loadGameData runs.
	   try {
		   this.loadSplashImages();
	   } catch (Exception e) {
		   ;
	   }

	   // The canvas becomes current before the thread starts, so hideNotify and showNotify govern
	   // runState from the first frame.
	   Display.getDisplay(RacingMIDlet.instance).setCurrent(this);
	   (new Thread(this)).start();
   }
	
	/**
	 * Brings the canvas back and lets a paused loop run again; runState 0 is left alone so a
	 * stopped game stays stopped.
	 */
	public final void resume() {
  		Display.getDisplay(RacingMIDlet.instance).setCurrent(this);
  		
  		if (this.runState == 1) {
  			this.runState = 2;
  		}
  	}
	
     /**
      * Pauses when the canvas loses the display: the loop idles, keys are blocked for three
      * frames, all sound stops and the next loading screen draws fully. A running race is paused
      * with its menu at the first entry, and the waiting screen 67 jumps straight to a paused
      * race.
      */
     protected final void hideNotify() {
    		this.runState = 1;
    		this.setScreenPending(3);
    		// Only sound 9 is remembered; showNotify restarts it on the list menus.
    		if(findPlayingSound() == 9) {
    			this.pausedBySound = true;
    		}

    		stopSound(32767);
    		this.introPending = true;
    		if(this.screenState == 7) {
    			// An already paused race keeps the entry its pause menu was on.
    			if(!this.raceScene.paused) {
    				this.raceScene.pauseMenuIndex = 0;
    			}

    			this.raceScene.paused = true;
    		}

    		if(this.screenState == 67) {
    			this.raceScene.paused = true;
    			this.raceScene.pauseMenuIndex = 0;
    			this.screenState = 7;
    		}

    	}
	
     /**
      * Resumes the loop and restarts the sound that belongs to the current screen: sound 9 on list
      * menus only if it was playing when hidden, sound 7 on the car and race-mode screens, 10 on
      * screen 4, 9 on screen 56.
      */
     protected final void showNotify() {
    		this.setScreenPending(3);
    		if(this.runState == 1) {
    			this.runState = 2;
    		}

    		if((this.screenState == 1 || this.screenState == 21 || this.screenState == 22 || this.screenState == 23 || this.screenState == 30 || this.screenState == 40 || this.screenState == 54 || this.screenState == 55) && this.pausedBySound) {
    			playSound(9, 1);
    			this.pausedBySound = false;
    		}

    		if(this.screenState == 2 || this.screenState == 20) {
    			playSound(7, -1);
    		}

    		if(this.screenState == 4) {
    			playSound(10, -1);
    		}

    		if(this.screenState == 56) {
    			playSound(9, 1);
    		}

    	}

	/**
	 * Frame loop: restores saved progress if a store exists, then each pass updates state, paints
	 * and flushes unless paused, and meters race time. It spins with Thread.yield while runState
	 * is 1, ends when runState is 0 or stopRequested is set, and then shuts down; any exception
	 * ends the loop silently.
	 */
	public final void run() {

		try {
			long startTime;
			if (hasSaveStore()) {
				this.loadSave();
			}

			while (runState != 0) {
				if (this.stopRequested) {
          		stopSound(32767);
          		runState = 0;
          		break;
				}
				// Checked after stopRequested: destroying the MIDlet hides the canvas, which pauses.
				if (runState == 1) {		// pause
   				Thread.yield();
   				continue;
  				}
				this.tickCount++;
				startTime = System.currentTimeMillis();
				updateFrame();
				// runState may have changed during updateFrame, so it is checked again before
				// painting.
				if (this.runState != 1) {
					this.paintScreen(this.getGraphics());
					this.flushGraphics();
				}
				// Each frame lasts at least 20 ms, so what counts frames (splash, blinking,
				// scrolling, race steps) keeps its pace on a host faster than the phone.
				long rest = 20L - (System.currentTimeMillis() - startTime);
				if (rest > 0L) {
					Thread.sleep(rest);
				}
               // Only unpaused race frames count, timed from before the update to the frame's end;
               // with 20 ms frames the sum passes 60000 on the 3001st frame and the game moves to
               // screen 74.
               if(runState != 1 && screenState == 7 && !this.raceScene.paused) {
                   this.elapsedMs += System.currentTimeMillis() - startTime;
                   if(this.elapsedMs > 60000L) {
                       this.screenState = 74;
                  }
               }
			}
			// Reached only after the loop ends without an exception.
			shutdown();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Releases the race and the car selector, disposes the shared texture, and asks the MIDlet to
	 * destroy itself with unconditional set to false.
	 */
	private void shutdown() {
		if (this.raceScene != null) {
			this.raceScene.release();
		}

      if(this.carSelector != null) {
          this.carSelector.release();
      }
			
      carTexture.dispose();
      carTexture = null;

			RacingMIDlet.instance.destroyApp(false);

	}
	
	/**
	 * Loads everything the menus need while the splash screen shows progress: car texture,
	 * strings, the five font entries, sounds, then progress. Defaults are set first and then
	 * replaced by the save when one exists; otherwise the defaults become the first save. The back
	 * stack and menu assets are rebuilt at the end.
	 */
	public final void loadGameData() {
  		  try {
                // A failed load leaves carTexture null.
                carTexture = new Texture("/Cars/cars.bmp", true);
            } catch(Exception e) {
                ;
            }

   	  setLoadProgress(0);
   	  loadTextTable();
   	  // Fonts are opened with keepData so readEntry returns each entry from memory; entry 0 is
   	  // stored in BitmapFont.sharedData and entries 1..4 go to the four fonts.
   	  openResource("/Res/fonts", true);
   	  
   	  BitmapFont.sharedData = readEntry(0, false);

      if (extendedMode) {
      	fontDigits = new BitmapFont(true, 32, 2, 8, fontColors[0].length, fontColors[0]);
      	fontTitle = new BitmapFont(true, 32, 0, 8, fontColors[1].length, fontColors[1]);
      	fontText = new BitmapFont(true, 32, 0, 8, fontColors[2].length, fontColors[2]);
      	fontAlt = new BitmapFont(true, 32, 0, 8, fontColors[3].length, fontColors[3]);
      } else {
      	fontDigits = new BitmapFont(true);
      	fontTitle = new BitmapFont(true);
      	fontText = new BitmapFont(true);
      	fontAlt = new BitmapFont(true);
      }
      
      // Each font is loaded, given default spacing and palette 0; palettes 0..1 of fontDigits and
      // 0..2 of fontTitle are initialised because paint code selects them, the other fonts only
      // palette 0.
      fontDigits.load(readEntry(1, false), 0);
      fontDigits.resetSpacing();
      fontDigits.setPalette(0);
      fontDigits.initPalette(0, 0, -1, -1);
      fontDigits.initPalette(1, 0, -1, -1);
      setLoadProgress(10);
      
      fontTitle.load(readEntry(2, false), 0);
      fontTitle.resetSpacing();
      fontTitle.setPalette(0);
      setLoadProgress(20);
      
      fontText.load(readEntry(3, false), 0);
      fontText.resetSpacing();
      fontText.setPalette(0);
      setLoadProgress(30);
      
      fontAlt.load(readEntry(4, false), 0);
      fontAlt.resetSpacing();
      fontAlt.setPalette(0);
      setLoadProgress(40);

      fontTitle.initPalette(0, 0, -1, -1);
      fontTitle.initPalette(1, 0, -1, -1);
      fontTitle.initPalette(2, 0, -1, -1);
      fontText.initPalette(0, 0, -1, -1);
      fontAlt.initPalette(0, 0, -1, -1);
      // Closed only after all five entries are read, since closing clears the kept entries.
      closeResource();
      setLoadProgress(60);

      setLoadProgress(75);
        loadSounds();
        
        setLoadProgress(90);
   	// Settings get defaults before the save is read so they hold when no save exists.
   	controlMode = 0;
   	soundEnabled = 1;
   	this.resetProgress();
   	if (this.hasSaveStore()) {
   		this.loadSave();
   	} else {
   		this.saveProgress();
   	}

   	// Ten-slot back stack with -1 at the bottom.
   	this.stateHistory = new short[10];
   	this.stateHistory[0] = -1;
   	this.historyTop = 0;
   	this.loadMenuAssets();
   	setLoadProgress(100);
   }
	   
	
     /**
      * Returns the uppercased title of the first screenItems entry whose target is key, using
      * textKeyIds at the same index, or null when no entry targets it; itemText(22) finds entry 3
      * and uses text 0x63, and ids listed twice, like 28, always use the first entry.
      */
     private final String itemText(int key) {
        for(int i = 0; i < this.screenItems.length; ++i) {
            if(this.screenItems[i][0] == key) {
                if(extendedMode && this.textKeyIds[i] == 2) {
                    return TextTable.get(0, 6).toUpperCase();
                }

                return TextTable.get(0, this.textKeyIds[i]).toUpperCase();
            }
        }

        return null;
    }

     /**
      * Sets the selection bounds for the current screen. A negative last derives it from the
      * layout row, so screen 22 (items 9..14) gets lastItem 5, and a screen without a row gets
      * first - 1; passing 1 gives the two-entry yes/no screens.
      */
     private void setItemRange(int first, int last, int selected) {
        this.firstItem = (short)first;
        this.selectedItem = (short)selected;
        if(last < 0) {
            int row;
            if((row = findLayoutRow(this.screenState)) >= 0) {
                this.lastItem = (short)(this.screenLayout[row + 2] - this.screenLayout[row + 1]);
            } else {
                this.lastItem = (short)(this.firstItem - 1);
            }
        } else {
            this.lastItem = (short)last;
        }
    }

    
     /**
      * Pushes a screen id unless ten entries are already stored, in which case the id is dropped.
      */
     private void pushState(short state) {
        if(this.historyTop < 9) {
            this.stateHistory[++this.historyTop] = state;
        }

    }
    
     /**
      * Pops the top id, or returns -1 once historyTop has fallen to -1.
      */
     private short popState() {
        short state;
        if(this.historyTop >= 0) {
            state = this.stateHistory[this.historyTop--];
        } else {
            state = -1;
        }

        return state;
    }
    
     /**
      * Empties the stack to slot 0, fills slots 0..8 with -1 and pushes one more -1, leaving
      * historyTop at 1 so two pops still return -1.
      */
     private void resetStateStack() {
        this.historyTop = 0;

        for(int i = 0; i < 9; ++i) {
            this.stateHistory[i] = -1;
        }

        this.pushState((short)-1);
    }
    
     /**
      * Linear search of screenLayout in steps of three; returns the array index of the matching id
      * rather than a row number, so callers add 1 and 2 for the item range, or -1 when the screen
      * has no list.
      */
     private int findLayoutRow(short key) {
        int row = -1;

        for(int i = 0; i < this.screenLayout.length; i += 3) {
            if(this.screenLayout[i] == key) {
                row = i;
                break;
            }
        }

        return row;
    }
    
     /**
      * Number of entries in a screen's list, inclusive: screen 4 (items 24..26) gives 3, and a
      * screen without a list gives 0.
      */
     private int layoutCount(short key) {
        int row;
        int count;
        if((row = findLayoutRow(key)) >= 0) {
            count = this.screenLayout[row + 2] - this.screenLayout[row + 1] + 1;
        } else {
            count = 0;
        }

        return count;
    }
    
     /**
      * Position of the entry leading to itemKey within screen key's list, used to put the cursor
      * back on it; (1, 22) finds item 3 and returns 3, and an absent entry gives 0, the first
      * position.
      */
     private int findItemIndex(short key, short itemKey) {
        int index = 0;
        int row;
        if((row = findLayoutRow(key)) >= 0) {
            for(int i = this.screenLayout[row + 1]; i <= this.screenLayout[row + 2]; ++i) {
                if(this.screenItems[i][0] == itemKey) {
                    return i - this.screenLayout[row + 1];
                }
            }
        }

        return index;
    }
    
     /**
      * Picks a random index among the three screen-4 entries whose trackUnlocked flag is set,
      * retrying until it hits one, so at least one flag must be set (the defaults set entry 0).
      */
     private int pickRandomTrack() {
        Random random = new Random();
        int abs;
        do {
            abs = Math.abs(random.nextInt(this.layoutCount((short)4)));
        } while(!this.trackUnlocked[abs]);

        return abs;
    }
    
     /**
      * Same retry scheme over carSelector.size() indexes, accepting only those with carUnlocked
      * set.
      */
     private int pickRandomCar() {
        Random random = new Random();
        int abs;
        do {
            abs = Math.abs(random.nextInt(this.carSelector.size()));
        } while(!this.carUnlocked[abs]);

        return abs;
    }
    
     /**
      * Draws race-mode indexes 1..3 until an unlocked one comes up and returns it plus 24, a race
      * kind 25..27; race mode 0 is never chosen, and a draw of 1 checks race mode 2 and returns 26.
      */
     private int pickRandomRaceMode() {
        Random random = new Random();
        int abs;
        do {
            abs = Math.abs(random.nextInt(3));
        } while(!this.raceModeUnlocked[abs + 1]);

        return abs + 1 + 24;
    }
    
    /**
     * Loads the race at progressIndex into the race parameters and moves to the championship
     * loading screen with the championship list beneath it; progressIndex must already point into
     * raceSchedule.
     */
    final void startChampionshipStage() {
        this.raceTrack = this.raceSchedule[this.progressIndex][1];
        this.raceCar = this.raceSchedule[this.progressIndex][0];
        this.raceMode = (short)this.raceSchedule[this.progressIndex][2];
        this.pushState((short)21);
        this.screenState = 58;
        this.inChampionship = true;
        stopSound(32767);
    }
    
    /**
     * Asks the platform to open appUrl and then destroys the MIDlet; a failure only prints its
     * message.
     */
    private void openUrl() {
   	    try {
   	    	RacingMIDlet.instance.platformRequest(appUrl);
   	    	RacingMIDlet.instance.destroyApp(true);
   	    } catch (Exception e) {
   	    	System.out.println(e.getMessage());
   	    }

   	}
    
    /**
     * Acts on the select key. On a list screen the chosen entry's target becomes the new screen
     * after the current one is pushed, and special targets are handled on arrival: 24 starts a
     * random race, 41..43 a single race, 25..27 open the car screen, 49..53 start or confirm a
     * championship stage, 44..48 swap strings, 28 toggles sound. Other screens act by their own
     * id. The new range comes from value and action.
     */
    private void handleSelect() {
        int row = findLayoutRow(this.screenState);
        int value = -1;
        int action = 0;
        // Rows slide in again on every screen change.
        for(int i = 0; i < scrollOffsets.length; ++i) {
            scrollOffsets[i][1] = scrollOffsets[i][0];
        }

        this.setScreenPending(3);
        if(row >= 0) {
            // Target 19 is handled here and never stored in screenState.
            if(this.screenItems[this.screenLayout[row + 1] + this.selectedItem][0] == 19) {
                this.openUrl();
                return;
            }

            this.pushState(this.screenState);
            this.screenState = this.screenItems[this.screenLayout[row + 1] + this.selectedItem][0];
            // The race-mode list opens on its second entry, the first one enabled by default.
            if(this.screenState == 20) {
                action = 1;
            }

            // Random race: track, car and kind come from the unlocked pools, and -1 is pushed so
            // Back on the loading screen does nothing.
            if(this.screenState == 24) {
                this.raceTrack = this.pickRandomTrack();
                this.raceCar = this.pickRandomCar();
                this.raceMode = (short)this.pickRandomRaceMode();
                this.pushState((short)-1);
                this.screenState = 6;
                this.inChampionship = false;
                stopSound(32767);
            } else if(this.screenState >= 41 && this.screenState <= 43) {
                this.raceTrack = this.screenState - 41;
                this.raceCar = this.carSelector.selected;
                this.pushState((short)-1);
                this.screenState = 6;
                stopSound(32767);
            } else if(this.screenState >= 25 && this.screenState <= 27) {
                this.raceMode = this.screenState;
                this.screenState = 2;
                this.carSelector.resetView();
                this.inChampionship = false;
                playSound(7, -1);
            } else if(this.screenState != 21) {
                if(this.screenState >= 49 && this.screenState <= 53) {
                    // With no championship running, the chosen stage becomes current; if a
                    // different stage is running, the switch must be confirmed on screen 66, and
                    // wantedStage remembers the choice.
                    if(this.stageIndex == noStage) {
                        this.setStage(this.screenState - 49);
                    }

                    System.out.println(new StringBuffer().append("championship index").append(this.stageIndex).append("wanted ").append(this.wantedStage).toString());
                    if(this.stageIndex != this.screenState - 49) {
                        this.wantedStage = this.screenState - 49;
                        this.screenState = 66;
                        this.setItemRange(0, -1, action);
                        return;
                    }

                    this.startChampionshipStage();
                } else {
                    // Control options: two entries starting on the stored controlMode; goBack
                    // stores and saves the new choice.
                    if(this.screenState == 29) {
                        action = controlMode;
                        value = 1;
                    } else if(this.screenState == 40) {
                        action = languageIndex;
                    } else if(this.screenState >= 44 && this.screenState <= 48) {
                        loaded = false;
                        TextTable.unload(0);
                        languageIndex = this.screenState - 44;
                        textTable = null;
                        System.gc();
                        loadTextTable();
                        this.saveProgress();
                        this.goBack();
                        this.goBack();
                        action = 2;
                    } else if(this.screenState != 23 && this.screenState != 30 && this.screenState != 66) {
                        if(this.screenState != 54 && this.screenState != 55) {
                            if(this.screenState == 28) {
                                soundEnabled = (byte)(1 - soundEnabled);
                                if(soundEnabled == 0) {
                                    stopSound(32767);
                                } else {
                                    playSound(9, 1);
                                }

                                this.saveProgress();
                                this.goBack();
                            }
                        } else {
                            this.scrollPos = 10;
                        }
                    } else {
                        value = 1;
                    }
                }
            }

            if(this.screenState == 55) {
                this.textLine = null;
                System.gc();
            }
        } else {
            // Screens without a list act by their own id.
            switch(this.screenState) {
                case 2:
                    // Car screen: a locked car cannot be chosen; in a championship the choice
                    // starts the race, otherwise screen 4 follows with its sound.
                    if(!this.carSelector.isUnlocked(this.carSelector.selected)) {
                        break;
                    }

                    if(this.inChampionship) {
                        this.raceCar = this.carSelector.selected;
                        this.pushState((short)-1);
                        this.screenState = 6;
                        stopSound(32767);
                    } else {
                        this.pushState(this.screenState);
                        this.screenState = 4;
                        playSound(10, -1);
                    }
                    break;
                case 3:
                    this.pushState(this.screenState);
                    this.screenState = 2;
                    this.carSelector.resetView();
                    break;
                case 23:
                    // Quit prompt: entry 0 sets runState 0, which ends run's loop and shuts down.
                    if(this.selectedItem == 0) {
                        this.runState = 0;
                    } else {
                        this.goBack();
                    }
                    break;
                case 30:
                    // Reset prompt: entry 0 restores defaults, saves them and passes the new car
                    // flags to the selector.
                    if(this.selectedItem == 0) {
                        this.resetProgress();
                        this.saveProgress();
                        if(this.carSelector != null) {
                            this.carSelector.setUnlocked(this.carUnlocked);
                        }
                    }

                    this.goBack();
                    break;
                case 59:
                    this.loadMenuAssets();
                    this.screenState = 21;
                    break;
                case 66:
                    // Switch prompt: entry 0 restarts at the wanted stage's first race, leaving
                    // the stage in progress.
                    if(this.selectedItem == 0) {
                        this.setStage(this.wantedStage);
                        this.startChampionshipStage();
                        return;
                    }

                    this.goBack();
                    break;
                case 68:
                    this.screenState = 1;
                    break;
                case 69:
                    // Startup sound prompt: entry 0 turns sound on, any other off; then the splash
                    // images are freed and the main menu opens with a fresh back stack.
                    if(this.selectedItem == 0) {
                        soundEnabled = 1;
                    } else {
                        soundEnabled = 0;
                    }

                    this.saveProgress();
                    playSound(9, 1);
                    this.splashImages[1] = null;
                    this.splashImages[2] = null;
                    System.gc();
                    this.screenState = 1;
                    this.setItemRange(0, -1, 0);
                    this.refreshUnlockStates();
                    this.resetStateStack();
                    // Drops any key still held so it does not act on the main menu.
                    consumeKey(-1, true);
                    this.setScreenPending(3);
            }
        }

        // value -1 derives the range from the layout and 1 makes a two-entry prompt; action is the
        // entry selected.
        this.setItemRange(0, value, action);
    }
    
    /**
     * Returns to the previous screen with the cursor on the entry that led away from it, restarts
     * row slide-in and that screen's sound; leaving screen 29 stores and saves the highlighted
     * control option and leaving 21 ends championship mode. Does nothing once stopRequested is set.
     */
    private void goBack() {
        if(!this.stopRequested) {
            for(int i = 0; i < scrollOffsets.length; ++i) {
                scrollOffsets[i][1] = scrollOffsets[i][0];
            }

            if(this.screenState == 29) {
                controlMode = (byte)this.selectedItem;
                this.saveProgress();
            } else if(this.screenState == 21) {
                this.inChampionship = false;
            }

            short previous = this.popState();
            int action;
            // Returning from the car screen always selects the second entry.
            if(this.screenState == 2) {
                action = 1;
            } else {
                action = this.findItemIndex(previous, this.screenState);
            }

            // A popped -1 leaves the screen unchanged, though the stack entry is consumed.
            if(previous >= 0) {
                this.screenState = previous;
                this.setItemRange(0, -1, action);
            }

            // Sound is restarted for the screen now shown, with the same choices as showNotify.
            if(this.screenState == 1 || this.screenState == 21) {
                playSound(9, 1);
            }

            if(this.screenState == 2 || this.screenState == 20) {
                playSound(7, -1);
            }

            if(this.screenState == 4) {
                playSound(10, -1);
            }

            if(this.screenState == 56) {
                playSound(9, 1);
            }

        }
    }
    
     /**
      * Steps the selection forward with wrap-around, skipping disabled entries; on screen 29 it
      * toggles between 0 and 1. At least one enabled entry must lie in the range or the loop does
      * not end.
      */
     private void moveSelectionUp() {
        if(29 == this.screenState) {
            if(this.selectedItem == 0) {
                this.selectedItem = 1;
            } else {
                this.selectedItem = 0;
            }

        } else {
            do {
                ++this.selectedItem;
                if(this.selectedItem > this.lastItem) {
                    this.selectedItem = this.firstItem;
                }
            } while(this.screenItems[this.screenLayout[this.findLayoutRow(this.screenState) + 1] + this.selectedItem][1] == 0);

        }
    }
    
     /**
      * Mirror of moveSelectionUp stepping backward, wrapping from firstItem to lastItem.
      */
     private void moveSelectionDown() {
        do {
            --this.selectedItem;
            if(this.selectedItem < this.firstItem) {
                this.selectedItem = this.lastItem;
            }
        } while(this.screenItems[this.screenLayout[this.findLayoutRow(this.screenState) + 1] + this.selectedItem][1] == 0);

    }
    
    /**
     * Returns the record's bytes, or null when the record is missing or the store fails.
     */
    public final byte[] readRecord(RecordStore store, int index) {
        byte[] data = null;

        try {
            data = store.getRecord(index);
        } catch (Exception e) {
            ;
        }

        return data;
    }
    
    /**
     * Writes a record by ID, first appending empty records until that ID exists, since RecordStore
     * assigns IDs in order from 1; writing record 5 to an empty store adds IDs 1..5 and then sets
     * 5. Returns false on any failure.
     */
    public final boolean writeRecord(RecordStore store, int index, byte[] data) {
        try {
            if(store.getNumRecords() < index) {
                while(store.addRecord(null, 0, 0) < index) {
                    ;
                }
            }

            store.setRecord(index, data, 0, data.length);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
     /**
      * Stores one byte per flag, 1 for true and 0 for false.
      */
     public final boolean writeRecord(RecordStore store, int index, boolean[] flags) {
         byte[] data = new byte[flags.length];

        for(int i = 0; i < flags.length; ++i) {
            data[i] = (byte)(flags[i]? 1 : 0);
        }

        return this.writeRecord(store, index, data);
     }
     
     /**
      * Stores each int as four little-endian bytes; 190000 (0x0002E630) becomes 0x30, 0xE6, 0x02,
      * 0x00.
      */
     public final boolean writeRecord(RecordStore store, int index, int[] values) {
     	byte[] data = new byte[values.length * 4];
        int pos = 0;
        for(int i = 0; i < values.length; ++i) {
            data[pos++] = (byte)(values[i] & 255);
            data[pos++] = (byte)(values[i] >> 8 & 255);
            data[pos++] = (byte)(values[i] >> 16 & 255);
            data[pos++] = (byte)(values[i] >> 24 & 255);
        }

        return this.writeRecord(store, index, data);
     }

     /**
      * Only a byte equal to 1 reads as true; null when the record is missing.
      */
     public final boolean[] readBooleans(RecordStore store, int index) {
     	byte[] data;
        if((data = this.readRecord(store, index)) == null) {
            return null;
        } else {
            boolean[] flags = new boolean[data.length];

            for(int i = 0; i < data.length; ++i) {
                flags[i] = data[i] == 1;
            }

            return flags;
        }
     }
     
     /**
      * Rebuilds little-endian ints; trailing bytes that do not fill four are ignored.
      */
     public final int[] readInts(RecordStore store, int index) {
     	byte[] data;
        if((data = this.readRecord(store, index)) == null) {
            return null;
        } else {
            int[] values = new int[data.length / 4];
            int pos = 0;

            for(int i = 0; i < data.length / 4; ++i) {
                values[i] = data[pos++] & 255 | (data[pos++] & 255) << 8 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 24;
            }

            return values;
        }
     }
     
     /**
      * Tests for the store by opening it without creating it; any failure counts as absent.
      */
     private boolean hasSaveStore() {
            try {
                RecordStore.openRecordStore(saveStoreName, false).closeRecordStore();
                return true;
            } catch(RecordStoreNotFoundException e) {
                return false;
            } catch(Exception e) {
                return false;
            }
        }
     
     /**
      * Reads records 1..8 back into the flags, settings and times in record order, so an exception
      * part way leaves the earlier fields loaded and the rest unchanged.
      */
     private void loadSave() {
            try {
                RecordStore store = RecordStore.openRecordStore(saveStoreName, false);
                this.carUnlocked = this.readBooleans(store, 1);
                this.trackUnlocked = this.readBooleans(store, 2);
                this.raceModeUnlocked = this.readBooleans(store, 3);
                this.stageUnlocked = this.readBooleans(store, 4);
                int[] values = this.readInts(store, 5);
                // Record 5 holds six ints: won flag, control mode, sound, stage index, progress
                // index and string-set index.
                this.championshipWon = values[0] == 1;
                controlMode = (byte)values[1];
                soundEnabled = (byte)values[2];
                this.stageIndex = values[3];
                this.progressIndex = values[4];
                languageIndex = values[5];
                this.bestTime = this.readInts(store, 6);
                this.penaltyTime = this.readInts(store, 7);
                this.recordTime = this.readInts(store, 8);
                store.closeRecordStore();
            } catch(Exception e) {
                ;
            }

            System.gc();
        }
     
     /**
      * Writes the whole progress state as records 1..8, creating the store if needed; errors are
      * ignored.
      */
     private void saveProgress() {
            try {
                RecordStore store = RecordStore.openRecordStore(saveStoreName, true);
                this.writeRecord(store, 1, this.carUnlocked);
                this.writeRecord(store, 2, this.trackUnlocked);
                this.writeRecord(store, 3, this.raceModeUnlocked);
                this.writeRecord(store, 4, this.stageUnlocked);
                int[] values = new int[6];
                values[0] = this.championshipWon?1:0;
                values[1] = controlMode;
                values[2] = soundEnabled;
                values[3] = this.stageIndex;
                values[4] = this.progressIndex;
                values[5] = languageIndex;
                this.writeRecord(store, 5, values);
                this.writeRecord(store, 6, this.bestTime);
                this.writeRecord(store, 7, this.penaltyTime);
                this.writeRecord(store, 8, this.recordTime);
                store.closeRecordStore();
            } catch(Exception e) {
                ;
            }

            System.gc();
        }
     
     /**
      * Rebuilds all progress from the default tables by copying, so the defaults never change;
      * refreshes menu enabling and clears any running championship.
      */
     private void resetProgress() {
        this.carUnlocked = new boolean[this.defaultCars.length];
        this.trackUnlocked = new boolean[this.defaultTracks.length];
        this.raceModeUnlocked = new boolean[this.defaultRaceModes.length];
        this.stageUnlocked = new boolean[this.defaultStages.length];
        this.championshipWon = false;
        System.arraycopy(this.defaultCars, 0, this.carUnlocked, 0, this.defaultCars.length);
        System.arraycopy(this.defaultTracks, 0, this.trackUnlocked, 0, this.defaultTracks.length);
        System.arraycopy(this.defaultRaceModes, 0, this.raceModeUnlocked, 0, this.defaultRaceModes.length);
        System.arraycopy(this.defaultStages, 0, this.stageUnlocked, 0, this.defaultStages.length);
        // Time arrays are sized trackCount (3), matching the default tables.
        this.bestTime = new int[trackCount];
        this.penaltyTime = new int[trackCount];
        this.recordTime = new int[trackCount];
        System.arraycopy(this.bestTimes, 0, this.bestTime, 0, this.bestTimes.length);
        System.arraycopy(this.penalties, 0, this.penaltyTime, 0, this.penalties.length);
        System.arraycopy(this.recordTimes, 0, this.recordTime, 0, this.recordTimes.length);
        this.refreshUnlockStates();
        this.setStage(noStage);
     }
     
     /**
      * Loads the splash picture only when missing and always reloads the other two splash images
      * and header image 1.
      */
     private void loadSplashImages() {
        try {
            if(this.splashImages[0] == null) {
                this.splashImages[0] = Image.createImage("/Res/Logo.png");
            }

            this.splashImages[1] = Image.createImage("/Res/splash.png");
            this.splashImages[2] = Image.createImage("/Res/gameloft_2004.png");
            this.menuImages[1] = Image.createImage("/Res/Menu1.png");
        } catch (Exception e) {
            ;
        }

     }
     
     /**
      * Reloads the menu art, builds a new CarSelector from carUnlocked, restarts the cursor blink
      * and resets selection, enabling, list text style and back stack; called whenever the menus
      * come back.
      */
     private void loadMenuAssets() {
        int i;
        try {
            this.loadMenuImages();

            for(i = 0; i < 5; ++i) {
                this.logoImages[i] = Image.createImage(new StringBuffer().append("/Res/logo_").append(CarSelector.logoNames[i]).append(".png").toString());
            }

            this.flagImage = Image.createImage("/Res/flag_car.png");

            for(i = 0; i < trackCount; ++i) {
                this.trackImages[i] = Image.createImage(new StringBuffer().append("/Res/it0").append(i + 1).append(".png").toString());
            }

            this.lockImage = Image.createImage("/Res/lock.png");
            this.copImage = Image.createImage("/Res/copchase.png");
        } catch (Exception e) {
            ;
        }

        // Cursor alpha starts at its top level and falls first.
        blinkPhase = 112;
        blinkStep = -16;
        this.carSelector = new CarSelector(this.carUnlocked);
        fpsFrames = 0;
        fpsWindowStart = 0L;
        this.setItemRange(0, -1, 0);
        this.refreshUnlockStates();
        this.setTextStyle(fontTitle, 0, 1, 2);
        this.resetStateStack();
     }
     
     /**
      * Drops menu art and the car selector before a race is built so the memory is free for it.
      */
     private void releaseMenuAssets() {
            int i = 0;

            for(i = 0; i < 5; ++i) {
                this.logoImages[i] = null;
            }

            for(i = 0; i < trackCount; ++i) {
                this.trackImages[i] = null;
            }

            this.flagImage = null;
            this.copImage = null;
            this.selectIcon = null;
            this.backIcon = null;
            if(this.carSelector != null) {
                this.carSelector.release();
            }

            this.carSelector = null;
            System.gc();
        }
     
     /**
      * Paints one frame synchronously from the calling thread so loading progress appears while
      * updateFrame is busy loading; waits in 1 ms sleeps while the canvas is paused.
      */
     public final void setLoadProgress(int progress) {
        while(this.runState == 1) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {
                ;
            }
        }

        loadProgress = progress;
        this.paintScreen(this.getGraphics());
        this.flushGraphics();
     }
     
     /**
      * One frame of logic: polls keys, completes a pending race-end action, then handles the
      * current screen; race frames update the scene and route its result on finish, other screens
      * run their timers and keys. Exceptions are printed and end the frame.
      */
     public final void updateFrame() {
     	try {
     		this.pollKeys();
              // The race sets actionPending after beginScreen; the scene and its assets are
              // dropped before the chosen action rebuilds the menus.
              if (this.raceScene != null && this.raceScene.actionPending) {
                  this.raceScene.release();
                  this.raceScene = null;
                  Assets.raceObjects = null;
                  Assets.raceResources = null;
                  this.handleMenuItem(this.pendingAction);
                  System.gc();
              }

              // While racing, frames are counted in one-second windows before the scene updates.
              if(this.screenState == 7) {
                  nowMillis = System.currentTimeMillis();
                  ++fpsFrames;
                  if(nowMillis - fpsWindowStart > 1000L) {
                      fpsWindowStart = nowMillis;
                      fpsFrames = 0;
                  }

                  this.raceScene.update();
                  // Result 4 returns to a fresh main menu, 3 shows screen 73, and any other
                  // reloads menu art and goes to a loading screen, 58 in a championship and 6
                  // otherwise.
                  if(this.raceScene.finished) {
                      int result = this.raceScene.pauseMenuIndex;
                      this.raceScene.release();
                      this.raceScene = null;
                      Assets.raceObjects = null;
                      Assets.raceResources = null;
                      this.frameBuffer = null;
                      System.gc();
                      if(result == 4) {
                          System.out.println("InitMenu()");
                          this.loadMenuAssets();
                          System.out.println(new StringBuffer().append("InitMenu() END:").append(this.screenState).toString());
                          this.screenState = 1;
                          this.setItemRange(0, -1, 0);
                          this.refreshUnlockStates();
                          this.resetStateStack();
                          this.loadSplashImages();
                          this.loadMenuImages();
                          return;
                      }

                      if(result == 3) {
                          this.screenState = 73;
                          this.setScreenPending(3);
                          return;
                      }

                      this.loadMenuImages();
                      if(this.inChampionship) {
                          this.screenState = 58;
                          return;
                      }

                      this.screenState = 6;
                      return;
                  }
              } else {
                  // Screen 57 builds the race: menu art and any old scene are freed first, keys
                  // are blocked for a frame, then the scene is created, started and the waiting
                  // screen 67 shown.
                  if(this.screenState == 57) {
                      this.releaseMenuAssets();
                      this.introPending = false;
                      if(this.raceScene != null) {
                          this.raceScene.release();
                      }

                      this.raceScene = null;
                      Assets.raceObjects = null;
                      Assets.raceResources = null;
                      System.gc();
                      this.setScreenPending(1);
                      this.raceScene = new RaceScene(this, this.raceTrack + 1, this.raceCar, this.raceMode, 3);
                      this.raceScene.start();
                      this.screenState = 67;
                      return;
                  }

                  // Screens 6 and 58 only reload menu art here; paintMenu draws them once and
                  // moves to 57, so the loading picture is on screen before the race is built.
                  if(this.screenState != 6 && this.screenState != 58) {
                      if(this.screenState == -1) {
                          this.screenState = 0;
                          return;
                      }

                      int i;
                      if(this.screenState == 0) {
                          // Extended mode trims screen 40 to its first two entries; this runs on
                          // every splash frame but writes the same value.
                          if(extendedMode) {
                              for(i = 0; i < this.screenLayout.length; i += 3) {
                                  if(this.screenLayout[i] == 40) {
                                      this.screenLayout[i + 2] = (short)(this.screenLayout[i + 1] + 1);
                                  }
                              }
                          }

                          // After 20 frames the data loads; loaded is set first and stays set, so
                          // startup continues to screen 40 with 69 pushed twice, and returning
                          // from the string choice lands on the sound prompt 69.
                          --this.splashTimer;
                          if(this.splashTimer < 0) {
                              loaded = true;
                              this.splashTimer = 0;
                              this.loadGameData();
                              this.splashImages[0] = null;
                              System.gc();
                              this.screenState = 69;
                              if(!loaded) {
                                  return;
                              }

                              this.pushState((short)69);
                              this.pushState((short)69);
                              this.screenState = 40;
                              this.setItemRange(0, -1, languageIndex);
                              return;
                          }

                          return;
                      }

                      // Title screen: any key opens the main menu with a fresh back stack; the
                      // timer only drives the blinking prompt.
                      if(this.screenState == 56) {
                          ++this.splashTimer;
                          if(consumeKey(-1, true)) {
                              this.splashImages[1] = null;
                              this.splashImages[2] = null;
                              System.gc();
                              this.screenState = 1;
                              this.setItemRange(0, -1, 0);
                              this.refreshUnlockStates();
                              this.resetStateStack();
                              consumeKey(-1, true);
                              this.setScreenPending(3);
                              return;
                          }

                          return;
                      }

                      // Sound prompt: key -7 answers entry 1, key -6 or any other held key entry
                      // 0, both through handleSelect.
                      if(this.screenState == 69) {
                          if(consumeKey(131072, true)) {
                              this.selectedItem = 1;
                              this.handleSelect();
                              return;
                          }

                          if(!consumeKey(65536, true) && !consumeKey(-1, true)) {
                              return;
                          }

                          this.selectedItem = 0;
                          this.handleSelect();
                          return;
                      }

                      // Waiting after the race is built: any key or key 5 shows screen 75, and key
                      // 5 on the first run also zeroes the play timer.
                      if(this.screenState == 67) {
                          ++this.splashTimer;
                          if(consumeKey(-1, true)) {
                              this.setScreenPending(3);
                              this.screenState = 75;
                          }

                          if(consumeKey(32, true)) {
                              this.screenState = 75;
                              this.setScreenPending(3);
                              if(this.firstRun) {
                                  this.elapsedMs = 0L;
                              }

                              this.firstRun = false;
                          }

                          return;
                      }

                      // Screen 75: key -6 starts the race, key -7 exits the MIDlet.
                      if(this.screenState == 75) {
                          if(consumeKey(65536, true)) {
                              this.screenState = 7;
                          }

                          if(consumeKey(131072, true)) {
                              RacingMIDlet.instance.destroyApp(true);
                          }

                          return;
                      }

                      // Screens 74 and 73 offer the URL on key -6 or exit on key -7.
                      if(this.screenState == 74) {
                          if(consumeKey(65536, true)) {
                              this.openUrl();
                          }

                          if(consumeKey(131072, true)) {
                              RacingMIDlet.instance.destroyApp(true);
                          }

                          return;
                      }

                      if(this.screenState == 73) {
                          if(consumeKey(65536, true)) {
                              this.openUrl();
                          }

                          if(consumeKey(131072, true)) {
                              RacingMIDlet.instance.destroyApp(true);
                          }

                          return;
                      }

                      // Unlock panel: keys -3 or 4 and -4 or 6 cycle the shown unlock, and the
                      // select keys continue to the main menu through handleSelect.
                      if(this.screenState == 68) {
                          ++this.splashTimer;
                          if(consumeKey(16400, true)) {
                              this.previousUnlock();
                          } else if(consumeKey(32832, true)) {
                              this.nextUnlock();
                          }

                          if(consumeKey(327712, true)) {
                              this.handleSelect();
                              return;
                          }

                          return;
                      }

                      // Navigation masks from keyMap: on the car and track screens left (-3 or 4)
                      // and right (-4 or 6) act; elsewhere 20484 (-1, -3, 2) steps back and 41216
                      // (-2, -4, 8) forward.
                      if(this.screenState == 2) {
                          if(consumeKey(16384, true) || consumeKey(16, true)) {
                              this.carSelector.scroll(false);
                          } else if(consumeKey(32768, true) || consumeKey(64, true)) {
                              this.carSelector.scroll(true);
                          }
                      } else if(this.screenState == 4) {
                          if(consumeKey(16400, true)) {
                              this.moveSelectionDown();
                          } else if(consumeKey(32832, true)) {
                              this.moveSelectionUp();
                          }
                      } else if(consumeKey(20484, true)) {
                          this.moveSelectionDown();
                      } else if(consumeKey(41216, true)) {
                          this.moveSelectionUp();
                      }

                      // 327712 covers keys -5, -6 and 5; on screen 21 the first press only
                      // dismisses the intro overlay, and on 29 it toggles instead of selecting.
                      if(consumeKey(327712, true)) {
                          if(this.screenState == 21 && !introShown) {
                              introShown = true;
                              showCursor = true;
                              return;
                          }

                          if(this.screenState == 29) {
                              this.moveSelectionUp();
                              return;
                          }

                          this.handleSelect();
                          return;
                      }

                      // Back is -7, or -11 which also dismisses the overlay; the main menu ignores
                      // Back unless stopRequested is set, and -7 on screen 21 before the overlay
                      // is dismissed does nothing.
                      if(!consumeKey(131072, true)) {
                          if(consumeKey(524288, true)) {
                              if(!introShown && this.screenState == 21) {
                                  introShown = true;
                                  showCursor = true;
                              }

                              if(this.screenState != 1 || this.screenState == 1 && this.stopRequested) {
                                  this.goBack();
                              }
                          }

                          return;
                      }

                      if(introShown || this.screenState != 21) {
                          if(this.screenState != 1 || this.screenState == 1 && this.stopRequested) {
                              this.goBack();
                          }

                          return;
                      }

                      return;
                  }

                  // Screens 6 and 58 reach this point.
                  this.loadMenuImages();
              }
     	} catch(Exception e) {
     		e.printStackTrace();
     	}

     }
     
     /**
      * Draws the current screen: the race through its scene into frameBuffer, the three text-only
      * screens 73..75 directly, and everything else through paintMenu; nothing is drawn while
      * paused, and exceptions are printed.
      */
     public final void paintScreen(Graphics graphics) {
        int unused = 0;
  
        try {
            switch(this.screenState) {
                case 7:
                    if(this.runState == 1) {
                        return;
                    }

                    if(this.frameBuffer == null) {
                        this.frameBuffer = Image.createImage(240, 240);
                    }

                    this.raceScene.paint(graphics, this.frameBuffer);
                    return;
                case 73:
                    // Red background with logo, title and text lines centred at x 120 (anchor 17
                    // is HCENTER|TOP); soft-key labels sit in the bottom corners (36 is
                    // BOTTOM|LEFT, 40 BOTTOM|RIGHT).
                    graphics.setColor(16711680);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setFont(Font.getFont(0, 1, 8));
                    graphics.drawImage(logoImage, 120, 50, 17);
                    graphics.setColor(16777215);
                    graphics.drawString("ASPHALT URBAN GT 3D", 120, 125, 17);
                    graphics.setFont(Font.getFont(0, 0, 8));
                    graphics.drawString(TextTable.get(0, 68), 120, 150, 17);
                    graphics.drawString(TextTable.get(0, 69), 120, 165, 17);
                    graphics.drawString(TextTable.get(0, 70), 120, 180, 17);
                    graphics.drawString(TextTable.get(0, 71), 120, 195, 17);
                    graphics.drawString(TextTable.get(0, 72), 3, 317, 36);
                    graphics.drawString(TextTable.get(0, 73), 237, 317, 40);
                    return;
                case 74:
                    graphics.setColor(16711680);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setFont(Font.getFont(0, 1, 8));
                    graphics.drawImage(logoImage, 120, 50, 17);
                    graphics.setColor(16777215);
                    graphics.drawString("ASPHALT URBAN GT 3D", 120, 125, 17);
                    graphics.drawString(TextTable.get(0, 67), 120, 150, 17);
                    graphics.setFont(Font.getFont(0, 0, 8));
                    graphics.drawString(TextTable.get(0, 68), 120, 165, 17);
                    graphics.drawString(TextTable.get(0, 69), 120, 180, 17);
                    graphics.drawString(TextTable.get(0, 70), 120, 195, 17);
                    graphics.drawString(TextTable.get(0, 71), 120, 210, 17);
                    graphics.drawString(TextTable.get(0, 72), 3, 317, 36);
                    graphics.drawString(TextTable.get(0, 73), 237, 317, 40);
                    return;
                case 75:
                    graphics.setColor(16711680);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setFont(Font.getFont(0, 1, 8));
                    graphics.drawImage(logoImage, 120, 50, 17);
                    graphics.setColor(16777215);
                    graphics.drawString("ASPHALT URBAN GT 3D", 120, 125, 17);
                    graphics.drawString(TextTable.get(0, 66), 120, 150, 17);
                    // Seconds left of the play limit, e.g. 60000 - 42500 = 17500 ms shows 17.
                    graphics.drawString(new StringBuffer().append((60000L - this.elapsedMs) / 1000L).append(" ").append(TextTable.get(0, 75)).toString(), 120, 110, 17);
                    graphics.setFont(Font.getFont(0, 0, 8));
                    graphics.drawString(TextTable.get(0, 77), 3, 317, 36);
                    graphics.drawString(TextTable.get(0, 73), 237, 317, 40);
                    return;
                default:
                    if(this.screenState != -1 && this.runState != 1) {
                        this.paintMenu(graphics);
                    }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("cGame:paint => ").append(unused).toString());
        }
     }
     
     /**
      * Draws every non-race screen: background, header, list rows with the pulsing cursor,
      * screen-specific panels, the bottom bar and the title from itemText(screenState). Screens 6
      * and 58 switch screenState to 57 while painting, so paint order matters.
      */
     public final void paintMenu(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if(this.screenState != 0) {
            int rowY;
            // Title screen 56 and sound prompt 69 share the splash background; 56 adds decorative
            // lines and a blinking prompt, 69 a centred message.
            if(this.screenState == 56 || this.screenState == 69) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(this.splashImages[1], 0, 0, 20);
                graphics.fillRect(0, 0, 240, 27);
                graphics.drawImage(this.menuImages[1], 120, 5, 17);
                fontText.drawString(graphics, TextTable.get(0, 66).toUpperCase(), 120, 35, 17);
                if(this.screenState == 56) {
                    graphics.drawImage(this.splashImages[2], 0, 320, 36);
                    graphics.setColor(8663345);
                    graphics.drawLine(0, 27, 240, 27);
                    graphics.drawLine(0, 28, 240, 28);
                    graphics.drawLine(0, 135 + menuOffset, 240, 135 + menuOffset);
                    graphics.drawLine(0, 136 + menuOffset, 240, 136 + menuOffset);
                    graphics.setColor(16743217);
                    graphics.drawLine(0, 142 + menuOffset, 240, 142 + menuOffset);
                    graphics.drawLine(0, 144 + menuOffset, 240, 144 + menuOffset);
                    graphics.drawLine(0, 146 + menuOffset, 240, 146 + menuOffset);
                    // Prompt visible for four frames and hidden for four, driven by splashTimer.
                    if((this.splashTimer & 4) == 0) {
                        fontDigits.drawText(graphics, 57, 120, 138 + menuOffset, 17);
                        return;
                    }
                } else {
                    RaceScene.drawMessage(graphics, TextTable.get(0, 125));
                }

            } else if(this.screenState == 57) {
                // The full loading picture is drawn once; later frames only clear the strip behind
                // the progress bar.
                if(introPending) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    if(this.inChampionship) {
                        this.drawChampionshipLoading(graphics);
                    } else {
                        this.drawRaceLoading(graphics);
                    }

                    introPending = false;
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, 304, 240, 16);
                }

                graphics.setColor(12045259);
                graphics.drawLine(0, 302, 240, 302);
                graphics.setColor(16711680);
                rowY = loadProgress * 240 / 100;
                graphics.drawLine(0, 302, rowY, 302);
                fontDigits.setPalette(0);
                fontDigits.drawText(graphics, 59, 2, 311, 6);
            } else if(this.screenState == 6) {
                this.drawRaceLoading(graphics);
                this.screenState = 57;
            } else if(this.screenState == 67) {
                this.drawWaiting(graphics);
            } else {
                graphics.drawImage(this.menuImages[0], 0, 0, 20);
                if(this.screenState != 2 && this.screenState != 4 && this.screenState != 59 && this.screenState != 58 && this.screenState != 55 && this.screenState != 54) {
                    graphics.drawImage(this.menuImages[1], 120, 5, 17);
                    fontText.drawString(graphics, TextTable.get(0, 66).toUpperCase(), 120, 35, 17);
                }

                // The banner is drawn on the loading and unlock screens.
                if(this.screenState == 6 || this.screenState == 58 || this.screenState == 68) {
                    BannerDrawer.draw(graphics, this.bannerDrawer, 240, 61, 24);
                }

                if(this.screenState == 58) {
                    this.drawChampionshipLoading(graphics);
                    this.screenState = 57;
                } else if(this.screenState == 59) {
                    if(this.menuImages[0] != null) {
                        graphics.drawImage(this.menuImages[0], 0, 0, 20);
                    }

                    fontDigits.drawParagraph(graphics, 53, 120, 160, 3);
                    graphics.setColor(0);
                    graphics.fillRect(0, 307, 240, 13);
                    graphics.setColor(12045259);
                    graphics.drawLine(0, 307, 240, 307);
                    if(this.selectIcon != null) {
                        graphics.drawImage(this.selectIcon, 0, 320, 36);
                    }

                } else if(this.screenState == 68) {
                    this.drawUnlockPanel(graphics);
                } else {
                    int top;
                    // Advance the slide-in: a row starting at 240 reaches 0 on the 14th frame (240
                    // - 13*18 = 6, then clamped), one at 290 on the 17th.
                    for(int i = 0; i < scrollOffsets.length; ++i) {
                        if(scrollOffsets[i][1] > 0) {
                            scrollOffsets[i][1] -= 18;
                        }

                        if(scrollOffsets[i][1] < 0) {
                            scrollOffsets[i][1] = 0;
                        }
                    }

                    // Top of the first row per screen; each row then adds 29.
                    switch(this.screenState) {
                        case 1:
                            top = 102;
                            break;
                        case 20:
                            top = 112;
                            break;
                        case 21:
                            top = 98;
                            break;
                        case 22:
                            top = 85;
                            break;
                        case 40:
                            top = 98;
                            break;
                        default:
                            top = 0;
                    }

                    int row = this.findLayoutRow(this.screenState);
                    String label;
                    int textX;
                    int textH;
                    short key;
                    int idx;
                    // Screen 4 has a list but is drawn as a carousel further down, so it skips the
                    // rows.
                    if(row >= 0 && this.screenState != 4) {
                        for(int item = this.screenLayout[row + 1]; item <= this.screenLayout[row + 2]; ++item) {
                            rowY = scrollOffsets[item - this.screenLayout[row + 1]][1];
                            label = this.itemText(this.screenItems[item][0]);
                            // On the championship list, the running stage shows text 60 instead of
                            // its name once it is past its first race.
                            if(this.screenState == 21 && this.stageIndex == item - this.screenLayout[row + 1] && this.stageRanges[this.stageIndex][0] < this.progressIndex) {
                                label = TextTable.get(0, 60).toUpperCase();
                            }

                            // The sound entry gets on/off text 130 + soundEnabled, before the
                            // label for string set 3 and after it otherwise.
                            if(this.screenItems[item][0] == 28) {
                                if(languageIndex == 3) {
                                    label = new StringBuffer().append(TextTable.get(0, 130 + soundEnabled).toUpperCase()).append(" ").append(label).toString();
                                } else {
                                    label = new StringBuffer().append(label).append(": ").append(TextTable.get(0, 130 + soundEnabled).toUpperCase()).toString();
                                }
                            }

                            // Main-menu rows are right-aligned to columnX with a per-string-set
                            // nudge for the first row and clamped at 0; other lists are centred on
                            // 120.
                            if(this.screenState == 1) {
                                idx = item - this.screenLayout[row + 1];
                                if(languageIndex == 0 && idx == 0) {
                                    textX = columnX[idx] - this.font.stringWidth(label.trim()) + 10;
                                } else if(languageIndex == 1 && idx == 0) {
                                    textX = columnX[idx] - this.font.stringWidth(label.trim()) + 25;
                                } else if(languageIndex == 2 && idx == 0) {
                                    textX = columnX[idx] - this.font.stringWidth(label.trim()) + 12;
                                } else if(languageIndex == 3 && idx == 0) {
                                    textX = columnX[idx] - this.font.stringWidth(label.trim()) + 12;
                                } else if(languageIndex == 4 && idx == 0) {
                                    textX = columnX[idx] - this.font.stringWidth(label.trim());
                                } else {
                                    textX = columnX[idx] - this.font.stringWidth(label.trim());
                                }

                                if(textX < 0) {
                                    textX = 0;
                                }

                                textH = 20;
                            } else {
                                textX = 120;
                                textH = 17;
                            }

                            if(this.screenState == 21 && !introShown) {
                                showCursor = false;
                            }

                            // The selected row's translucent bar pulses: alpha steps by 16 from
                            // 112 down to 0 and back, reversing at the ends, so a full cycle takes
                            // 14 painted frames.
                            if(item == this.screenLayout[row + 1] + this.selectedItem && showCursor) {
                                blinkPhase += blinkStep;
                                if(blinkPhase <= 0) {
                                    blinkStep = 16;
                                } else if(blinkPhase >= 112) {
                                    blinkStep = -16;
                                }

                                RaceScene.fillTranslucentRect(graphics, blinkPhase << 24, rowY, top + 2, 240, 25);
                                graphics.setColor(0);
                                graphics.drawLine(rowY, top + 1, 240, top + 1);
                                graphics.setColor(13087385);
                                graphics.drawLine(rowY, top + 25, 240, top + 25);
                                this.font.setPalette(this.textColorSelected);
                                this.font.drawString(graphics, label.trim(), rowY + textX, top + 4, textH);
                            } else {
                                // Disabled entries use the dim palette and get no separator lines.
                                if(this.screenItems[item][1] == 0) {
                                    this.font.setPalette(this.textColorDim);
                                } else {
                                    graphics.setColor(13087385);
                                    graphics.drawLine(rowY, top + 1, 240, top + 1);
                                    graphics.setColor(0);
                                    graphics.drawLine(rowY, top + 25, 240, top + 25);
                                    this.font.setPalette(this.textColorNormal);
                                }

                                RaceScene.fillTranslucentRect(graphics, 1879048192, rowY, top + 2, 240, 25);
                                this.font.drawString(graphics, label, rowY + textX, top + 4, textH);
                            }

                            top += 29;
                        }

                        // The main menu redraws banner and header over its rows and has only a
                        // select icon, returning before the common bottom bar.
                        if(this.screenState == 1) {
                            BannerDrawer.draw(graphics, this.bannerDrawer, 255, 61, 24);
                            graphics.drawImage(this.menuImages[1], 120, 5, 17);
                            graphics.setColor(0);
                            graphics.fillRect(0, 298, 240, 22);
                            graphics.setColor(12045259);
                            graphics.drawLine(0, 298, 240, 298);
                            graphics.drawImage(this.selectIcon, 0, 320, 36);
                            return;
                        }
                    } else if(this.screenState == 2) {
                        graphics.setColor(16777215);
                        this.carSelector.paint(graphics);
                        if(!this.carSelector.isUnlocked(this.carSelector.selected)) {
                            RaceScene.fillTranslucentRect(graphics, -1610597830, 0, 70, 240, 131);
                            graphics.drawImage(this.lockImage, 120, 135, 3);
                        }

                        RaceScene.fillTranslucentRect(graphics, -1610597830, 0, 0, 240, 70);
                        RaceScene.fillTranslucentRect(graphics, -1610597830, 0, 42 + menuOffset, 240, 96);
                        RaceScene.fillTranslucentRect(graphics, -2130706433, 0, 37, 240, 1);
                        RaceScene.fillTranslucentRect(graphics, -2130706433, 0, 70, 240, 1);
                        RaceScene.fillTranslucentRect(graphics, -2130706433, 0, 41 + menuOffset, 240, 1);
                        graphics.fillTriangle(3, 18, 6, 15, 6, 21);
                        graphics.fillTriangle(237, 18, 234, 15, 234, 21);
                        fontDigits.setSpacing(0);
                        if(extendedMode && hasExtendedLanguage()) {
                            fontDigits.setSpacing(-4);
                        }

                        fontDigits.drawText(graphics, this.carSelector.nameTextId(), 120, 36, 33);
                        fontDigits.resetSpacing();
                        fontText.drawText(graphics, CarSelector.countryTextIds[CarSelector.countryOfCar[this.carSelector.selected]], 222, 45, 24);
                        fontText.drawText(graphics, 35, 2, 42 + menuOffset, 20);
                        fontText.drawText(graphics, 36, 2, 66 + menuOffset, 20);
                        fontText.drawText(graphics, 37, 2, 90 + menuOffset, 20);
                        fontText.drawText(graphics, 38, 2, 114 + menuOffset, 20);
                        fontText.drawString(graphics, ":", 64 + textColumnOffset, 42 + menuOffset, 20);
                        fontText.drawString(graphics, ":", 64 + textColumnOffset, 66 + menuOffset, 20);
                        fontText.drawString(graphics, ":", 64 + textColumnOffset, 90 + menuOffset, 20);
                        fontText.drawString(graphics, ":", 64 + textColumnOffset, 114 + menuOffset, 20);
                        // Specs 0 and 1 print as V, spec 0, a dot and spec 1, followed by text 39.
                        fontText.drawString(graphics, new StringBuffer().append("V").append(CarSelector.carSpecs[this.carSelector.selected][0]).append(".").append(CarSelector.carSpecs[this.carSelector.selected][1]).append(TextTable.get(0, 39)).toString(), 238, 42 + menuOffset, 24);
                        fontText.drawString(graphics, new StringBuffer().append("").append(CarSelector.carSpecs[this.carSelector.selected][2]).append(TextTable.get(0, 41)).toString(), 238, 66 + menuOffset, 24);
                        // Spec 3 splits into hundreds and remainder, so 452 prints as 4"52.
                        idx = CarSelector.carSpecs[this.carSelector.selected][3] / 100;
                        fontText.drawString(graphics, new StringBuffer().append("").append(idx).append("\"").append(CarSelector.carSpecs[this.carSelector.selected][3] - idx * 100).toString(), 238, 90 + menuOffset, 24);
                        fontText.drawString(graphics, new StringBuffer().append("").append(CarSelector.carSpecs[this.carSelector.selected][4]).append(TextTable.get(0, 40)).toString(), 238, 114 + menuOffset, 24);
                        graphics.drawImage(this.logoImages[this.carSelector.selected], 2, 47, 20);
                        // Flag cells are 14 pixels wide, so country 3 starts at x 42 of the strip.
                        graphics.drawRegion(this.flagImage, CarSelector.countryOfCar[this.carSelector.selected] * 14, 0, 14, 10, 0, 238, 45, 24);
                    } else if(this.screenState == 29) {
                        graphics.setColor(16777215);
                        fontText.setSpacing(-1);
                        // Text 128 or 129 explains the highlighted control option.
                        fontText.drawWrapped(graphics, TextTable.get(0, 128 + this.selectedItem), 120, Layout.controlsTextY, 17);
                        fontText.resetSpacing();
                    } else if(this.screenState == 23) {
                        RaceScene.drawMessage(graphics, TextTable.get(0, 122));
                    } else if(this.screenState == 30) {
                        RaceScene.drawMessage(graphics, TextTable.get(0, 126));
                    } else if(this.screenState == 66) {
                        RaceScene.drawMessage(graphics, TextTable.get(0, 127));
                    }

                    // Track carousel: the selected entry's name on top, its two stats from
                    // trackStats, and the three track pictures with the selected one framed in
                    // white and the others darkened, more so when locked.
                    if(this.screenState == 4) {
                        RaceScene.fillTranslucentRect(graphics, -1610597830, 0, 0, 240, 24);
                        RaceScene.fillTranslucentRect(graphics, -2130706433, 0, 25, 240, 1);
                        RaceScene.fillTranslucentRect(graphics, -1610597830, 0, 73 + menuOffset, 240, 73);
                        RaceScene.fillTranslucentRect(graphics, -2130706433, 0, 72 + menuOffset, 240, 1);
                        graphics.setColor(16777215);
                        graphics.fillTriangle(3, 13, 7, 9, 7, 16);
                        graphics.fillTriangle(237, 13, 233, 9, 233, 16);
                        key = this.screenItems[this.screenLayout[row + 1] + this.selectedItem][0];
                        fontTitle.drawString(graphics, this.itemText(key), 120, 3, 17);
                        // Offset of the selected target id from the list's first target (41), i.e.
                        // 0..2.
                        idx = key - this.screenItems[this.screenLayout[row + 1]][0];
                        rowY = 80 + menuOffset;
                        fontText.drawString(graphics, TextTable.get(0, 140), 2, rowY, 20);
                        fontText.drawString(graphics, TextTable.get(0, 142), 2, rowY + 29, 20);
                        fontText.drawString(graphics, ":", 64 + textColumnOffset, rowY, 20);
                        fontText.drawString(graphics, ":", 64 + textColumnOffset, rowY + 29, 20);
                        fontText.drawString(graphics, TextTable.get(0, trackStats[idx][0]), 238, rowY, 24);
                        fontText.drawString(graphics, TextTable.get(0, trackStats[idx][2] + 143), 238, rowY + 29, 24);
                        textX = 49;

                        for(textH = 0; textH < trackCount; ++textH) {
                            graphics.drawImage(this.trackImages[textH], textX + 1, 47, 20);
                            if(textH != idx) {
                                if(!this.trackUnlocked[textH]) {
                                    RaceScene.fillTranslucentRect(graphics, -1610597830, textX + 1, 48, 40, 38);
                                    graphics.setColor(14906);
                                } else {
                                    RaceScene.fillTranslucentRect(graphics, Integer.MIN_VALUE, textX + 1, 48, 40, 38);
                                    graphics.setColor(12303291);
                                }
                            } else {
                                graphics.setColor(16777215);
                            }

                            graphics.drawRect(textX, 47, 41, 39);
                            textX += 43;
                        }
                    }

                    if(this.screenState == 54) {
                        this.drawVersionScroll(graphics);
                    }

                    if(this.screenState == 55) {
                        this.drawTextScroll(graphics);
                    }

                    // Common bottom bar: the select icon except for a locked car and the scrolling
                    // text screens, and always the back icon.
                    graphics.setColor(0);
                    graphics.fillRect(0, 298, 240, 22);
                    graphics.setColor(12045259);
                    graphics.drawLine(0, 298, 240, 298);
                    switch(this.screenState) {
                        case 2:
                            if(this.carSelector.isUnlocked(this.carSelector.selected)) {
                                graphics.drawImage(this.selectIcon, 0, 320, 36);
                            }
                            break;
                        case 54:
                        case 55:
                            break;
                        default:
                            graphics.drawImage(this.selectIcon, 0, 320, 36);
                    }

                    graphics.drawImage(this.backIcon, 240, 320, 40);
                    // Intro overlay on screen 21 covers the list until introShown is set.
                    if(this.screenState == 21 && !introShown) {
                        if(this.menuImages[0] != null && this.menuImages[1] != null) {
                            graphics.drawImage(this.menuImages[0], 0, 0, 20);
                            graphics.drawImage(this.menuImages[1], 120, 3, 17);
                        }

                        RaceScene.drawTranslucentPanel(graphics, -1608507360, 2, 37, 236, 256);
                        fontText.setPalette(0);
                        fontText.setSpacing(0);
                        fontText.drawParagraph(graphics, 7, 120, 165, 3);
                        graphics.setColor(0);
                        graphics.fillRect(0, 298, 240, 22);
                        graphics.setColor(12045259);
                        graphics.drawLine(0, 298, 240, 298);
                        graphics.drawImage(this.selectIcon, 0, 320, 36);
                    }

                    // Screen title from the first entry that leads to this screen.
                    if(this.screenState != 55) {
                        fontTitle.setPalette(0);
                        fontTitle.drawString(graphics, this.itemText(this.screenState), 120, 300, 17);
                    }

                }
            }
        } else {
            // Splash screen 0: the logo, and once the timer has run out and loading has reported
            // progress, the progress bar.
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            if(this.splashImages[0] != null) {
                graphics.drawImage(this.splashImages[0], 120, 160, 3);
            }

            if(this.splashTimer == 0 && loadProgress != 0) {
                graphics.setColor(12045259);
                graphics.drawLine(0, 302, 240, 302);
                graphics.setColor(16711680);
                int barWidth = loadProgress * 240 / 100;
                graphics.drawLine(0, 302, barWidth, 302);
                fontDigits.setPalette(0);
                fontDigits.drawText(graphics, 59, 2, 311, 6);
            }

        }
     }
     
     /**
      * Discards pending key input and blocks key callbacks for pause frames: latched GameCanvas
      * states are read away, and all masks and per-key counters cleared; called on screen changes
      * so the key that caused one does not carry over.
      */
     public final void setScreenPending(int pause) {
    	    try {
    	        this.getKeyStates();
    	    } catch (Exception e) {
    	        ;
    	    }

    	    pauseTimer = pause;
    	    heldKeys = 0;
    	    pressedKeys = 0;
    	    keysPrevious = 0;
    	    keysCurrent = 0;


    	    for(int i = 0; i < keyMap.length; ++i) {
    	        keyMap[i][2] = 0;
    	        keyMap[i][3] = 0;
    	        keyMap[i][4] = 0;
    	        keyMap[i][5] = 0;
    	    }

    	}
     
     /**
      * Records a press as a bit in pressedKeys and the key's pressed flag; ignored on loading
      * screens 57, 6 and 58, while paused, during the pause timer, and for unmapped keys.
      */
     protected final void keyPressed(int keyCode) {
        if(pauseTimer <= 0) {
            if (screenState != 57 && screenState != 6 && screenState != 58) {
               if (runState != 1) {
                  int index;
                  if ((index = keyIndex(keyCode)) >= 0) {
                     keyMap[index][2] = 0;
                     keyMap[index][3] = 0;
                     keyMap[index][4] = 1;
                     synchronized(keyMap) {
                        pressedKeys |= keyMap[index][1];
                     }
                     ++keyPressCount;
                  }
               }
            }
        }
 	}
     
     /**
      * Counts repeats per key in column 2; no mask is set.
      */
     protected final void keyRepeated(int keyCode) {
	   	   if(this.runState == 1) {
				return;
			}
			
			if(pauseTimer > 0) {
				return;
			}
			
			++keyRepeatCount;
			
			int index;
			if((index = keyIndex(keyCode)) >= 0) {
				++keyMap[index][2];
				keyMap[index][3] = 0;
			}
	}
	
     /**
      * Records a release in releasedKeys and the key's released flag, with the same pause checks
      * but no screen check.
      */
     protected final void keyReleased(int keyCode) {
		if(this.runState == 1) {
			return;
		}
		
		if(pauseTimer > 0) {
			return;
		}
		
		int index;
		if((index = keyIndex(keyCode)) >= 0) {
			keyMap[index][2] = 0;
			keyMap[index][3] = 0;
			keyMap[index][5] = 1;
			synchronized(keyMap) {
				releasedKeys |= keyMap[index][1];
			}
			++keyReleaseCount;
		}
	}
	
	/**
	 * Runs once per frame: folds the callback masks into heldKeys, then forwards events to the
	 * race.
	 */
	public final void pollKeys() {
		int i;
		if(this.runState == 1) {
			return;
		}

		if(pauseTimer > 0) {
			--pauseTimer;
		}
		
		// keys pressed and released within the same frame still count as held once; the
		// callbacks wait while the masks are folded and cleared, so no press falls in between
		synchronized(keyMap) {
			i = pressedKeys & releasedKeys;
			// Example: key 5 (bit 32) pressed and released within one frame gives i = 32, so
			// heldKeys keeps 32 this frame and releasedKeys stays 32; the next poll then clears it
			// unless it was pressed again.
			heldKeys |= pressedKeys | extraKeys;
			heldKeys &= ~releasedKeys;
			heldKeys |= i;
			pressedKeys = 0;
			releasedKeys = i;
		}

		dispatchKeys();
		
	}
	
     /**
      * Tests heldKeys against a key mask and, with clear, removes those bits so a press acts once;
      * -1 tests for any key and never clears.
      */
     public static final boolean consumeKey(int mask, boolean clear) {
	   	   boolean pressed;
	   	   if(mask == -1) {
	   		   pressed = heldKeys != 0;
	   	   } else if((pressed = (heldKeys & mask) != 0) && clear) {
	   		   heldKeys &= ~mask;
	   	   }

	   	   return pressed;
	   }
	   
     /**
      * Index in keyMap of a key code, or -1.
      */
     private static int keyIndex(int keyCode) {
	   	   for(int i = 0; i < keyMap.length; ++i) {
	   		   if(keyCode == keyMap[i][0]) {
	   			   return i;
	   		   }
	   	   }

	   	   return -1;
	   }
	   
     /**
      * Sends the race a down command when the mask appears in this frame's key state and an up
      * command when it disappears; returns true only on a change.
      */
     private boolean handleKeyEdge(int mask, int command) {
	   	   if((keysCurrent & mask) != 0) {
	   		   if((keysPrevious & mask) == 0) {
	   			   this.raceScene.onKeyDown(command);
	   			   return true;
	   		   }
	   	   } else if((keysPrevious & mask) != 0) {
	   		   this.raceScene.onKeyUp(command);
	   		   return true;
	   	   }

	   	   return false;
	   }
	   
     /**
      * Forwards race input: GameCanvas LEFT, RIGHT, FIRE, UP, DOWN, GAME_A and GAME_B become the
      * codes 52, 54, 53, 50, 56, 55, 57 on their edges, with controlMode 1 leaving out UP. Raw key
      * events from keyMap go to the race too, except that while racing, keys flagged in column 6
      * are dropped because the game actions already cover them.
      */
     private void dispatchKeys() {
	   	   if(this.runState == 1) {
				return;
			}
			
			if(pauseTimer > 0) {
				return;
			}
			
	 		// getKeyStates also clears latched presses, so each frame sees only presses since the
	 		// previous call.
	 		keysPrevious = keysCurrent;
			keysCurrent = this.getKeyStates();
			boolean raceActive = false;
			if(this.raceScene != null && this.screenState == 7 && !this.raceScene.paused) {
				raceActive = true;
	   		if(controlMode == 0) {
	   			this.handleKeyEdge(4, 52);
	   			this.handleKeyEdge(32, 54);
	   			this.handleKeyEdge(256, 53);
	   			this.handleKeyEdge(2, 50);
	   			this.handleKeyEdge(64, 56);
	   			this.handleKeyEdge(512, 55);
	   			this.handleKeyEdge(1024, 57);
	   		} else {
	   			this.handleKeyEdge(4, 52);
	   			this.handleKeyEdge(32, 54);
	   			this.handleKeyEdge(256, 53);
	   			this.handleKeyEdge(512, 55);
	   			this.handleKeyEdge(64, 56);
	   			this.handleKeyEdge(1024, 57);
	   		}
	   	}

	   	// Pressed and released flags are cleared after delivery, or discarded when a racing key is
	   	// filtered.
	   	for(int i = 0; i < keyMap.length; ++i) {
	   		if(raceActive && keyMap[i][6] > 0) {
	   			keyMap[i][5] = 0;
	   			keyMap[i][4] = 0;
	   		} else {
	   			if(keyMap[i][4] > 0) {
	   				if(this.raceScene != null && this.screenState == 7) {
	   					this.raceScene.onKeyDown(keyMap[i][0]);
	   				}

	   				keyMap[i][4] = 0;
	   			}

	   			if(keyMap[i][5] > 0) {
	   				if(this.raceScene != null && this.screenState == 7) {
	   					this.raceScene.onKeyUp(keyMap[i][0]);
	   				}

	   				keyMap[i][5] = 0;
	   				keyMap[i][4] = 0;
	   			}
	   		}
	   	}
	   }
    
    /**
     * Reads twelve sound entries from the packed sound file into memory streams; the file is
     * opened without keeping data, so each entry is read by reopening it. A failed entry leaves
     * its stream null and playSound skips it.
     */
    public static final void loadSounds() {
        int i = 0;
        openResource("/Res/sounds", false);

        players = new Player[12];
        soundStreams = new ByteArrayInputStream[12];

        for(i = 0; i < 12; ++i) {
             try {
                 byte[] data = readEntry(i, true);
                 soundStreams[i] = new ByteArrayInputStream(data);
             } catch (Exception e) {
                 e.printStackTrace();
             }
         }

        closeResource();
     }
    
    /** Stops one sound, or all of them when index is 32767 **/
    public static final void stopSound(int index) {
         int i;
         // A single sound's player is closed and dropped; its stream is not rewound here.
         if(index != 32767) {
             if(!isInvalidSound(index) && players != null && players[index] != null) {
                 try {
                     players[index].close();
                     players[index] = null;
                     return;
                 } catch (Exception e) {
                     ;
                 }
             }

         } else {
             // Stopping all also rewinds every stream to its start for the next player; a missing
             // player throws inside the try and that index is skipped.
             for(i = 0; i < 12; ++i) {
                 try {
                     players[i].stop();
                     players[i].close();
                     players[i] = null;
                     soundStreams[i].reset();
                 } catch (Exception e) {
                     ;
                 }
             }

         }
    }
    
     /**
      * True for indexes outside 0..11.
      */
     private static boolean isInvalidSound(int index) {
         return index < 0 || index >= 12;
     }
     
     /**
      * Plays one sound, replacing any other: all players are stopped and rewound, then a player of
      * type audio/midi is created from the sound's stream and started with the loop count, where
      * -1 loops until stopped. Does nothing with sound off or a bad index or missing stream.
      */
     public static final void playSound(int index, int loops) {
         if(soundEnabled == 0) {
        	 return;
         } else if(!isInvalidSound(index) && players != null && soundStreams[index] != null) {
             try {
                 stopSound(32767);
                 players[index] = Manager.createPlayer(soundStreams[index], "audio/midi");
                 players[index].prefetch();
                 players[index].setLoopCount(loops);
                 players[index].start();
             } catch (Exception e) {
                 e.printStackTrace();
             }

         }
    }
     
     /**
      * Lowest index holding a player, or -1, and always -1 with sound off; a player that finished
      * still counts until it is stopped.
      */
     public static final int findPlayingSound() {
        if (soundEnabled == 0) {
	       	return -1;
	       }
         for(int i = 0; i < 12; ++i) {
             try {
                 if(players != null && players[i] != null) {
                     return i;
                 }
             } catch (Exception e) {
                 ;
             }
         }

         return -1;
     }
     
     /**
      * Player state of a sound, or -1 when sound is off, the index is bad or no player exists.
      */
     public static final int soundState(int index) {
    	 if (soundEnabled == 0) {
    		 return -1;
    	 }
         return !isInvalidSound(index) && players != null && players[index] != null? players[index].getState() : -1;
     }
     
     /**
      * Returns entry index of the open packed file, or null for an index outside
      * 0..resourceCount-2 or an empty entry. With kept entries and copy false the stored array
      * itself is returned; without kept entries the file is reopened and read after skipping 2 +
      * 4*resourceCount header bytes plus the offset, so 6 offsets and offset 100 skip 126 bytes.
      */
     private static byte[] readEntry(int index, boolean copy) {
         if(index < 0 || index >= resourceCount - 1) {
             return null;
         } else {
             int size;
             if((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
                 return null;
             } else if(resourceData != null) {
                 if(copy) {
                     byte[] copied = new byte[size];
                     System.arraycopy(resourceData, index, copied, 0, size);
                     return copied;
                 }

                 return resourceData[index];
             } else {
                 byte[] data = null;

                 try {
                     DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(resourcePath));
                     in.skipBytes(2 + 4 * resourceCount + resourceOffsets[index]);
                     data = new byte[size];
                     in.readFully(data);
                     in.close();
                 } catch (Exception e) {
                     ;
                 }

                 System.gc();
                 return data;
             }
         }
     }
     
     /**
      * Opens a packed file: a 2-byte little-endian count, that many 4-byte little-endian offsets,
      * then the entries. With keepData every entry is read into memory; otherwise only the path
      * and offsets are kept for readEntry. Any earlier file is closed first; a failure is
      * reported and returns false.
      */
     private static boolean openResource(String path, boolean keepData) {
         int i = 0;
         closeResource();
         resourcePath = path;

         try {
             System.gc();
             DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(path));
             System.gc();
             resourceCount = in.read() & 255;
             resourceCount += (in.read() & 255) << 8;
             resourceOffsets = new int[resourceCount];

             for(i = 0; i < resourceCount; ++i) {
                 resourceOffsets[i] = in.read() & 255;
                 resourceOffsets[i] += (in.read() & 255) << 8;
                 resourceOffsets[i] += (in.read() & 255) << 16;
                 resourceOffsets[i] += (in.read() & 255) << 24;
             }

             if(keepData) {
                 resourceData = new byte[resourceCount][];

                 // Entries are read in order because the stream is sequential; empty entries stay
                 // null.
                 for(i = 0; i < resourceCount - 1; ++i) {
                     int size;
                     if((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                         resourceData[i] = new byte[size];
                         in.readFully(resourceData[i]);
                     }
                 }
             }

             in.close();
             System.gc();
             return true;
         } catch (Exception e) {
             ErrorLog.report(e, new StringBuffer().append("Lib_Open(").append(path).append(")").toString());
             return false;
         }
     }
     
     /**
      * Forgets the open file and its kept entries.
      */
     private static void closeResource() {
         resourcePath = null;
         resourceOffsets = null;
         resourceData = null;
         resourceCount = 0;
         System.gc();
     }
     
     /**
      * Loads string table 0 once, from entries 2*languageIndex and 2*languageIndex+1 of the packed
      * string file, e.g. 4 and 5 for index 2; returns at once while textTable is set, and errors
      * are ignored.
      */
     private static void loadTextTable() {
         try {
             if(textTable != null) {
                 return;
             }

             textTable = new TextTable();
             System.gc();
             openResource("/Res/str_all", true);
             TextTable.load(0, readEntry(languageIndex << 1, false), readEntry((languageIndex << 1) + 1, false));
             closeResource();
             System.gc();
         } catch (Exception e) {
             ;
         }

     }
     
     /**
      * Vertical scroll in pixels of the two scrolling text screens, advanced by scrollStep per
      * frame on screen 55 and by 1 on 54.
      */
     int scrollPos = 0;
  	int scrollStep = 2;
  	private int scrollLimit;
  	String textLine = null;
  	String versionText = null;
  	private int versionLimit;
  	/**
  	 * Column (1..3) of stageTable shown on the unlock panel.
  	 */
  	int unlockColumn = 1;
    
    /**
     * Scrolls text 146 up from the bottom of the 320-pixel screen; once scrollPos passes the text
     * height plus 320, the text has left the top and the screen goes back. The height is measured
     * with spacing 4 but drawn with spacing 0.
     */
    private void drawTextScroll(Graphics graphics) {
          this.textLine = TextTable.get(0, 146);
          fontText.setSpacing(4);
          fontText.measure(this.textLine);
          this.scrollLimit = BitmapFont.textHeight + 320;
          fontText.setSpacing(0);
          fontText.drawWrapped(graphics, this.textLine, 120, 320 - this.scrollPos, 17);
          fontText.resetSpacing();
          this.scrollPos += this.scrollStep;
          if(this.scrollPos > this.scrollLimit) {
              this.goBack();
          }

      }
    
    /**
     * Same scroll for text 147 at one pixel per frame, after replacing its %v marker with the
     * MIDlet-Version property; the text must contain %v.
     */
    private void drawVersionScroll(Graphics graphics) {
         this.versionText = TextTable.get(0, 147);
         int marker = this.versionText.indexOf("%v");
         this.versionText = new StringBuffer().append(this.versionText.substring(0, marker)).append(RacingMIDlet.instance.getAppProperty("MIDlet-Version")).append(this.versionText.substring(marker + 2)).toString();
         fontText.setSpacing(4);
         fontText.measure(this.versionText);
         this.versionLimit = BitmapFont.textHeight + 320;
         fontText.setSpacing(0);
         fontText.drawWrapped(graphics, this.versionText, 120, 320 - this.scrollPos, 17);
         fontText.resetSpacing();
         ++this.scrollPos;
         if(this.scrollPos > this.versionLimit) {
             this.goBack();
         }

     }
    
     /**
      * Championship loading screen: the next race's track picture, the stage name (text 111 +
      * stage), the race number within the stage, its race kind, and, while the stage is not done
      * and unlocks a car, a hint naming that car.
      */
     private void drawChampionshipLoading(Graphics graphics) {
         System.out.println("drawLoadingChampionship");
         if(this.menuImages[0] != null && this.bannerDrawer != null) {
             graphics.drawImage(this.menuImages[0], 0, 0, 20);
             BannerDrawer.draw(graphics, this.bannerDrawer, 240, 61, 24);
         }

         RaceScene.drawTranslucentPanel(graphics, -1608507360, 2, 49, 236, 88 + menuOffset);
         int n = this.stageRanges[this.stageIndex][0];
         int n2 = this.stageRanges[this.stageIndex][1];
         // Race position: for stage 2 and progressIndex 4, done = 4 - 3 + 1 = 2 and total = 5 - 3
         // + 1 = 3, shown as 2/3.
         int done = this.progressIndex - n + 1;
         int total = n2 - n + 1;
         Image image = null;

         try {
             image = Image.createImage(new StringBuffer().append("/Res/it0").append(this.raceSchedule[this.progressIndex][1] + 1).append(".png").toString());
         } catch (Exception e) {
             ;
         }

         if(image != null) {
             graphics.drawImage(image, 2, 6, 20);
         }

         graphics.setColor(16777215);
         graphics.drawRect(2, 6, image.getWidth(), image.getHeight());
         fontTitle.setPalette(1);
         fontTitle.setSpacing(1);
         fontTitle.drawWrapped(graphics, TextTable.get(0, 111 + this.stageIndex), 140, 6 + image.getHeight() / 2, 3);
         fontDigits.setPalette(1);
         fontDigits.drawString(graphics, new StringBuffer().append(TextTable.get(0, 61)).append(done).append("/").append(total).toString(), 120, 34 + logoOffsetY, 17);
         String classText = raceModeText(this.raceSchedule[this.progressIndex][2]);
         fontText.setPalette(0);
         fontText.setSpacing(4);
         fontText.measure(classText);
         // Centre of the text area: 49 + (88 + 160 + 23) / 2 = 184 with menuOffset 160.
         int textY = 49 + (88 + menuOffset + 23) / 2;
         int lineH = BitmapFont.textHeight;
         fontText.drawWrapped(graphics, classText, 120, textY, 3);
         int wantedIndex;
         if((wantedIndex = this.stageTable[this.stageIndex][carColumn]) != -1 && !this.isStageDone(this.stageIndex)) {
             String hint = new StringBuffer().append(TextTable.get(0, 62)).append(":\r\n").append(TextTable.get(0, 15 + wantedIndex)).toString();
             fontDigits.setPalette(1);
             fontDigits.drawWrapped(graphics, hint, 120, textY + lineH / 2 + 6, 17);
         }

     }
     
     /**
      * Single-race loading screen: the track picture, a heading, and the race kind's short and
      * long names.
      */
     private void drawRaceLoading(Graphics graphics) {
    	  if(this.menuImages[0] != null && this.bannerDrawer != null) {
              graphics.drawImage(this.menuImages[0], 0, 0, 20);
              BannerDrawer.draw(graphics, this.bannerDrawer, 240, 61, 24);
          }

          RaceScene.drawTranslucentPanel(graphics, -1608507360, 2, 45, 236, 70 + menuOffset);
          Image image = null;
          try {

              image = Image.createImage(new StringBuffer().append("/Res/it0").append(this.raceTrack + 1).append(".png").toString());
          } catch (Exception e) {
              ;
          }
   	
          if(image != null) {
              graphics.drawImage(image, 2, 2, 20);
          }

          graphics.setColor(16777215);
          graphics.drawRect(2, 2, image.getWidth(), image.getHeight());
          fontTitle.setPalette(1);
          fontTitle.drawWrapped(graphics, TextTable.get(0, 63).toUpperCase(), 140, 2 + image.getHeight() / 2, 3);
          fontDigits.setPalette(1);
          fontDigits.drawString(graphics, this.raceModeName(this.raceMode), 120, 28 + logoOffsetY, 17);
          String label = this.raceModeText(this.raceMode);
          fontText.setPalette(0);
          fontText.setSpacing(4);
          // Centre of the text area: 45 + (70 + 160 + 33) / 2 = 176 with menuOffset 160.
          int textY = 45 + (70 + menuOffset + 33) / 2;
          fontText.drawWrapped(graphics, label, 120, textY, 3);
      }
     
     /**
      * Blinks text 58 in the bottom strip, four frames on and four off.
      */
     private void drawWaiting(Graphics graphics) {
         graphics.setColor(0);
         graphics.fillRect(0, 304, 240, 16);
         if((this.splashTimer & 4) == 0) {
             fontDigits.setPalette(0);
             fontDigits.drawText(graphics, 58, 120, 312, 3);
         }

     }
     
    /**
     * Moves unlockColumn to the next column 1..3 of the finished stage's row (stageIndex - 1)
     * that holds an unlock, wrapping from 3 to 1; stageIndex must be 1 or more and the row must
     * hold at least one unlock.
     */
    final void nextUnlock() {
         do {
             ++this.unlockColumn;
             if(this.unlockColumn > 3) {
                 this.unlockColumn = 1;
             }
         } while(this.stageTable[this.stageIndex - 1][this.unlockColumn] == -1);

     }
     /**
      * Same as nextUnlock, moving backward and wrapping from 1 to 3.
      */
     final void previousUnlock() {
         do {
             --this.unlockColumn;
             if(this.unlockColumn < 1) {
                 this.unlockColumn = 3;
             }
         } while(this.stageTable[this.stageIndex - 1][this.unlockColumn] == -1);

     }
    
     /**
      * Name of the shown unlock: column 1 through trackName, column 2 as text 20 + car index,
      * column 3 through raceModeName.
      */
     final String unlockLabel() {
         switch(this.unlockColumn) {
             case 1:
                 return this.trackName(this.stageTable[this.stageIndex - 1][this.unlockColumn]);
             case 2:
             	return TextTable.get(0, 20 + this.stageTable[this.stageIndex - 1][this.unlockColumn]);
             case 3:
                 return this.raceModeName(this.stageTable[this.stageIndex - 1][this.unlockColumn]);
             default:
                 return TextTable.get(0, 8);
         }
     }
     
     /**
      * Picture of the shown unlock: the trackImages entry for column 1 (value - 41), the car logo
      * for column 2, and copImage for column 3.
      */
     final Image unlockImage() {
         switch(this.unlockColumn) {
             case 1:
                 return this.trackImages[this.stageTable[this.stageIndex - 1][this.unlockColumn] - 41];
             case 2:
             	 return this.logoImages[this.stageTable[this.stageIndex - 1][this.unlockColumn]];
             case 3:
                 return this.copImage;
             default:
                 return null;
         }
     }
 	
     /**
      * Stacks the unlock panel below the header image: a 24-pixel strip with the stage text (106 +
      * finished stage), a 120-pixel area with a caption, the picture 40 below the caption and the
      * name beneath it, then the bottom bar.
      */
     private void drawUnlockPanel(Graphics graphics) {
         RaceScene.fillTranslucentRect(graphics, -1610597830, 0, this.menuImages[1].getHeight() + 8, 240, 24);
         graphics.setColor(12045259);
         graphics.drawLine(0, this.menuImages[1].getHeight() + 8, 240, this.menuImages[1].getHeight() + 8);
         graphics.setColor(12045259);
         graphics.drawLine(0, this.menuImages[1].getHeight() + 8 + 30, 240, this.menuImages[1].getHeight() + 8 + 30);
         fontDigits.setPalette(0);
         fontDigits.drawText(graphics, 106 + this.stageIndex - 1, 120, this.menuImages[1].getHeight() + 8 + 15, 3);
         RaceScene.fillTranslucentRect(graphics, -1610597830, 0, this.menuImages[1].getHeight() + 8 + 30 + 30, 240, 120);
         graphics.setColor(12045259);
         graphics.drawLine(0, this.menuImages[1].getHeight() + 8 + 30 + 30, 240, this.menuImages[1].getHeight() + 8 + 30 + 30);
         graphics.setColor(12045259);
         graphics.drawLine(0, this.menuImages[1].getHeight() + 8 + 30 + 30 + 120, 240, this.menuImages[1].getHeight() + 8 + 30 + 30 + 120);
         fontDigits.setPalette(0);
         fontDigits.drawString(graphics, new StringBuffer().append(TextTable.get(0, 64)).append(":").toString(), 120, this.menuImages[1].getHeight() + 8 + 30 + 30 + 7, 17);
         int rowY = this.menuImages[1].getHeight() + 8 + 30 + 30 + 7;
         // Arrows blink only when the row offers more than one unlock to cycle through.
         if((this.splashTimer & 4) != 0 && this.countStageUnlocks(this.stageIndex - 1) > 1) {
             graphics.setColor(16777215);
             int arrowY = rowY + 40;
             graphics.fillTriangle(80, arrowY, 85, arrowY + 5, 85, arrowY - 5);
             graphics.fillTriangle(160, arrowY, 155, arrowY + 5, 155, arrowY - 5);
         }

         Image image;
         if((image = this.unlockImage()) != null) {
             graphics.drawImage(image, 120, rowY + 40, 3);
         }
         // The name goes 10 pixels below the picture, or 70 below the caption when there is none.
         if(image != null) {
             rowY += 40 + image.getHeight() / 2 + 10;
         } else {
             rowY += 70;
         }
         fontDigits.setPalette(0);
         fontDigits.drawWrapped(graphics, this.unlockLabel(), 120, rowY, 17);
         graphics.setColor(0);
         graphics.fillRect(0, 298, 240, 22);
         graphics.setColor(12045259);
         graphics.drawLine(0, 298, 240, 298);
         graphics.drawImage(this.selectIcon, 0, 320, 36);
         fontText.setPalette(0);
         fontText.drawText(graphics, 65, 0, 300, 24);
     }
     /**
      * Returns value unchanged while 1000 * value fits in an int (magnitude up to 2147483); e.g. 5
      * gives 5000 / 1000 = 5.
      */
     public static final int unitScale(int value) {
         return 1000 * value / 1000;
     }
     /**
      * True when extended mode is on and a string set other than 0 is active.
      */
     public static final boolean hasExtendedLanguage() {
         return extendedMode && languageIndex != 0;
     }
}
