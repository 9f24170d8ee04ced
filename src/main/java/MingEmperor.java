import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/***
 * 主游戏画布类。
 */
public class MingEmperor extends BaseCanvas implements GameListener {
    private static int[] sineTable = null;
    /**
     * 91 entries indexed by whole degrees 0..90, scaled by 4096; entry 60 is 2048. Index 91 or
     * above, or a negative index, is out of bounds.
     */
    static short[] cosByDegree = {4096, 4095, 4093, 4090, 4086, 4080, 4073, 4065, 4056, 4045, 4033, 4020, 4006, 3991, 3974, 3956,
            3937, 3917, 3895, 3872, 3848, 3823, 3797, 3770, 3741, 3712, 3681, 3649, 3616, 3582, 3547, 3510, 3473, 3435,
            3395, 3355, 3313, 3271, 3227, 3183, 3137, 3091, 3043, 2995, 2946, 2896, 2845, 2793, 2740, 2687, 2632, 2577,
            2521, 2465, 2407, 2349, 2290, 2230, 2170, 2109, 2048, 1985, 1922, 1859, 1795, 1731, 1665, 1600, 1534, 1467,
            1400, 1333, 1265, 1197, 1129, 1060, 990, 921, 851, 781, 711, 640, 570, 499, 428, 356, 285, 214, 142, 71, 0};
    /**
     * 91 entries indexed by whole degrees 0..90, scaled by 4096; entry 90 is 4096.
     */
    static short[] sinByDegree = {0, 71, 142, 214, 285, 356, 428, 499, 570, 640, 711, 781, 851, 921, 990, 1060, 1129, 1197, 1265,
            1333, 1400, 1467, 1534, 1600, 1665, 1731, 1795, 1859, 1922, 1985, 2047, 2109, 2170, 2230, 2290, 2349, 2407,
            2465, 2521, 2577, 2632, 2687, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313,
            3355, 3395, 3435, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3848, 3872, 3895,
            3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096};
    private Image[] unitImages = null;
    private Image backgroundImage = null;
    private Image frameImage = null;
    private Image panelImage = null;
    private Image iconImage = null;
    private Image titleImage = null;
    private Command backCommand = null;
    private int commandResult = 0;
    private static Unit[] drawList = null;
    private static int monsterAmount = 0;
    private static Random random = new Random();
    private static int stageIndex = 0;
    private static int currentScreenType = 0;
    private static int previousScreenType = 0;
    private int frameCounter = 0;
    private boolean done = false;
    private boolean paused = false;
    private int keyCode = 0;
    public static int gold = 0;
    public static int score = 0;
    public static int playerCoins = 0;
    public static int killCount = 0;
    private int menuIndex = 0;
    private int menuTop = 0;
    private int menuSize = 0;
    public static int chapter = 0;
    private int dialogLine = 0;
    private String[] dialogLines = null;
    private int dialogPage = 0;
    private int dialogTimer = 0;
    private int dialogSpeaker = 0;
    public static int mapIndex = 0;
    public static final int ITEM_SLOTS;
    private byte[] itemData = null;
    private byte[] eventData = null;
    public static int gameMode = 0;
    private int battleState = 0;
    public static int levelIndex = 0;
    private int shakeTimer = 0;
    private static int cameraX = 0;
    private static int cameraY = 0;
    public int health = 0;
    private int damageTaken = 0;
    public int mana = 0;
    public int targetIndex = 0;
    private int experience = 0;
    /**
     * Each of the three level tables holds 30 entries, one per level up to MAX_LEVEL, so valid
     * indices are 0..29.
     */
    private static final int[] LEVEL_EXP = {0, 10, 50, 100, 200, 400, 600, 850, 1100, 1400, 1700, 2000, 2300, 2600, 2900, 3200,
            3500, 3800, 4200, 4600, 5000, 5400, 5800, 6200, 6600, 7000, 7500, 8000, 8500, 9000};
    private static final int[] LEVEL_ATTACK = {1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13,
            14, 14, 15, 15, 16};
    private static final int[] LEVEL_DEFENCE = {1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6,
            7, 7};
    public static int level = 0;
    public static int[] effectX = null;
    public static int[] effectY = null;
    public static int effectCount = 0;
    public static int effectCursor = 0;
    public static int[] effectTimer = null;
    public static SoundManager sharedSound = null;
    private static int musicIndex = 0;
    private boolean inBattle = false;
    private boolean inShop = false;
    private boolean inDialog = false;
    public static boolean soundEnabled = false;
    private static Image[] arrowImages = new Image[2];
    private int selectionBoxWidth = 0;
    private int selFrameHeight = 0;
    private int selFrameX = 0;
    private int selFrameY = 0;
    private boolean selFrameVisible = false;
    private final int startX;
    private final int marginY;
    private final int startY;
    private int locX = 0;
    private int locY = 0;
    private int originalX = 0;
    private int originalY = 0;
    private int f_x1;
    private int f_y1;
    private int f_x2;
    private int f_y2;
    private int touchX = 0;
    private int touchY = 0;
    private boolean touchActive = false;
    private boolean showHud = true;
    private boolean showMap = true;
    private boolean autoMode = false;
    private int autoTimer = 0;
    private boolean blinking = false;
    private int blinkTimer = 0;
    private static Image[] statusIcons = new Image[7];
    private int pageRows = 4;
    private int rowHeight = 22;
    private int pageIndex = 0;
    private int listTop = 0;
    private int listCursor = 0;
    private int listSize = 0;
    private String[][] tabItems = null;
    private String[] tabNames = {"\u72b6\u6001", "\u9053\u5177", "\u6280\u80fd", "\u4f63\u5175"};
    private String[][] choiceLabels = null;
    private int selectedOption = 0;
    private int tabIndex = 0;
    private int pendingChoice = -1;
    private boolean choiceConfirmed = false;
    private boolean choiceVisible = false;
    private int choiceCount = 0;
    private int choiceTop = 0;
    private int choiceScroll = 0;
    private boolean messageVisible = false;
    private int messageTimer = 0;
    private String[] itemNames = null;
    private String[] itemInfos = null;
    private String[] itemCosts = null;
    private String[] skillTitles = null;
    private String[] skillInfos = null;
    private String[] skillCosts = null;
    private int textScroll = 0;
    private Font plainFont = null;
    private Font boldFont = null;
    private int lineHeight;
    private int boldHeight;
    private int playerX = 0;
    private int playerY = 0;
    private int walkFrame = 0;
    private int walkTimer = 0;
    private boolean moving = false;
    private int moveStep = 0;
    public static int saveSlot = 0;
    public static int saveCount = 0;
    private int portraitIndex = 0;
    private int portraitTimer = 0;
    private int cursorBlink = 0;
    private int cursorTimer = 0;
    private int[] counters = null;
    private static final byte RUNE_MAX = 6;
    private static byte[][] runeLayouts = {{8, 8, 5, 8, 11, 6, 3, 5, 13, 9, 8, 4}, {4, 6, 12, 6, 4, 10, 12, 10, 6, 9, 10, 7},
            {8, 4, 8, 8, 12, 4, 4, 4, 4, 10, 13, 10}, {8, 4, 4, 9, 11, 9, 3, 4, 12, 4, 8, 7},
            {8, 8, 8, 5, 4, 3, 12, 3, 3, 9, 13, 9}, {8, 7, 12, 7, 4, 7, 8, 3, 4, 3, 12, 3},
            {8, 8, 12, 5, 8, 3, 4, 5, 3, 8, 13, 8}, {8, 9, 5, 7, 11, 6, 8, 4, 3, 9, 12, 10},
            {8, 8, 4, 6, 13, 6, 8, 4, 3, 10, 12, 10}, {8, 8, 8, 4, 3, 6, 13, 6, 13, 9, 3, 9}};
    private static final byte[] DROP_ITEMS = {28, 29, 30, 31, 32, 33, 34, 35, 36, 37};
    private int runeIndex = 0;
    private static final byte[] RUNE_GROUPS = {-1, -1, -1, 0, 1, 2, 3, 2, 4, 5, 4, 5, 6, 7, 6, 7, 6, 8, 9, 8, 9, 8, 9, 0, 2, 4,
            6, 8};
    private byte[][] runeRecipes = {{12, 1, 2, 2}, {16, 2, 2, 2, 1, 1}, {18, 1, 1, 3}, {22, 2, 1, 2, 2, 2}, {24, 1, 3, 3},
            {26, 2, 1, 2, 3, 2}, {30, 3, 7, 2, 1, 2, 2, 2}, {36, 3, 7, 2, 3, 2, 1, 2}, {40, 1, 4, 4},
            {46, 3, 4, 2, 7, 2, 1, 2}, {52, 3, 4, 2, 3, 2, 2, 2}, {56, 1, 5, 4}, {60, 2, 5, 4, 7, 2},
            {62, 3, 5, 2, 4, 2, 3, 2}, {66, 1, 6, 4}, {68, 3, 6, 2, 3, 2, 4, 2}, {70, 3, 6, 2, 1, 2, 7, 2},
            {72, 1, 20, 4}, {76, 3, 20, 2, 4, 2, 3, 2}, {78, 3, 20, 2, 1, 2, 2, 2}, {80, 1, 0, 4},
            {82, 3, 0, 2, 6, 2, 4, 2}, {84, 3, 0, 2, 3, 2, 1, 2}, {80, 1, 8, 1}, {90, 1, 22, 1}, {100, 1, 23, 1},
            {110, 1, 10, 1}, {120, 1, 12, 1}};
    private static final byte[] BOSS_TABLE = {23, 4, 2, 0, 24, 7, 1, 0, 25, 11, 0, 0, 26, 16, 0, 0, 27, 22, 1, 0};
    private final int[] DROP_RATES = {80, 120, 180, 300, 500};
    private static int stepCount = 0;
    public static final int[] BOSS_ITEMS = {23, 24, 25, 26, 27};
    private int comboCount = 0;
    private byte[] dropTypes = {6, 5, 4, 7};
    private short[] dropTexts = {94, 93, 92, 95};
    public static String[] skillNames = {"\u5730\u70c8\u9f99\u5578", "\u66b4\u98ce\u7bad\u9635", "\u9b54\u5149\u76db\u5bb4",
            "\u98de\u9f99\u77ac\u95ea", "\u9f99\u9cde\u62a4\u76fe", "\u9f99\u4e34\u5929\u4e0b"};
    public static int activeSkill = -1;
    private static int skillTimer = 0;
    private Image[] skillImages = new Image[5];
    public static int skillLevel = 0;
    public static final byte MAX_LEVEL = 30;
    public static final byte MAX_SKILL_LEVEL = 5;
    public static final byte MAX_ITEM_COUNT = 35;
    private boolean shopOpen = false;
    private boolean buying = false;
    private int shopCursor = 0;
    private int shopTop = 0;
    public static int shopX = 0;
    public static int shopY = 0;
    private int[] rewardValues = new int[3];
    private int rewardExp = 0;
    private int rewardGold = 0;
    private int rewardTimer = 0;
    private int[][] trailPoints = new int[2][30];
    private int[][] particlePoints = new int[2][90];
    private static int[] weatherValues = new int[3];
    private static int weatherType = 0;
    private static int weatherTimer = 0;
    private int tickInterval = 1000;
    public static int elapsedSeconds = 0;
    public static int playTime = 0;
    private long lastTickTime = 0L;
    private int fps = 0;
    private int frameTime = 0;
    private int sleepTime = 0;
    public static final byte STATE_INIT = 0;
    public static final byte STATE_ENTER_GAME = 1;
    public static final byte STATE_PLAYING = 2;
    public static final byte STATE_PAUSE = 3;
    public static final byte STATE_MAP_SELECT = 6;
    public static final byte STATE_DIALOG = 5;
    public static final byte STATE_LEVEL_TRANSITION = 4;
    public static final byte STATE_LOAD_GAME = 7;
    public static int[] progressFlags = null;
    private int questStep = 0;
    private int questTimer = 0;
    private static int partyLimit = 6;
    private static final byte[] PORTRAIT_RECTS = {4, 0, 27, 30, 8, 0, 27, 30, 12, 0, 27, 30, 16, 0, 27, 30, 20, 0, 27, 30, 127, 127,
            127, 127};
    private static int sceneIndex = 0;
    private int sceneTimer = 0;
    private boolean compactFrame = false;
    private static final int RESULT_NONE = -1;
    private static final int RESULT_CANCEL = -2;
    private static final int RESULT_BACK = -3;
    private static final int RESULT_EXIT = -4;
    private static final int RESULT_ERROR = -5;
    private boolean loadingDone = false;
    private Image loadingImage = null;
    private Image loadingBar = null;
    private int loadTarget = 0;
    private int loadProgress = 0;
    private boolean fading = false;
    private int fadeLevel = 0;
    private int fadeStep = 0;
    private boolean fadeOut = false;
    private boolean fadeIn = false;
    private int fadeColor = 0;
    public static Unit player = null;
    public static Image playerImage = null;
    private int lastTouchX = 0;
    private int lastTouchY = 0;
    private int pathIndex = 0;
    private static final int DEFAULT_DIRECTION = 0;
    private boolean mapLoaded = false;
    private boolean mapScrolling = false;
    private boolean eventRunning = false;
    public static Unit[] eventUnits = null;
    private int eventIndex = 0;
    public static Image eventImage = null;
    public static int boss = -1;
    public static byte[][] bossData = null;
    private byte[][] blockTable = null;
    private static int blockCount = 0;
    private static int blockWidth = 0;
    private static int blockHeight = 0;
    private int blockIndex = 0;
    public static Unit[] itemUnits = null;
    private byte[] monsterData = null;
    private Image[] patternImages = null;
    private byte[] patternStrides = null;
    private byte[] patternBitCounts = null;
    private int patternCount = 0;
    private byte[] patternIds = null;
    private static Image tileBuffer = null;
    private static Graphics tileGraphics = null;
    private static int bufferCols = 0;
    private static int bufferRows = 0;
    public static byte[] patternBits = null;
    private static Image overlayImage = null;
    public static byte[] mapTiles = null;
    public static int mapWidthTiles = 0;
    public static int mapHeightTiles = 0;
    private static final byte[] PATTERN_NUMBERS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
    private static final int[] PATTERN_MASKS = {4095, 15, 262143, 0, 253903, 151519, 22527, 0, 163839, 2097151, 8255455, 4039,
            166383, 63};
    private static byte patternSlots = 12;
    private static byte patternTypes = 14;
    public static int tileSize = 16;
    private Image bitImg = null;
    private int[] screenPixels = null;
    private boolean screenDirty = false;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    private byte[] compressedData = null;
    private static boolean redrawAll = false;
    private int redrawTimer = 0;
    public static byte[] mapAttributes = null;
    private static byte[] collisionGrid = null;
    private static byte[][] npcTable = null;
    private static int npcCount = 0;
    public static byte[] npcFlags = null;
    public static int npcIndex = 0;
    public static byte[] npcData = null;
    public static final byte NPC_FIELDS = 8;
    private byte[] shopStock = null;
    private int shopIndex = 0;
    public static byte[] storyFlags = null;
    public static int storyIndex = 0;
    private static final int[] PRICE_LIMITS = {20, 550};
    public static int storyStep = 0;
    public static byte[] storyData = null;
    private static short[] equipSlots = null;
    private static byte[] equipLevels = null;
    public static int partySize = 2;
    public static final int MAX_PARTY = 6;
    public static Unit[] companions = new Unit[MingEmperor.partySize];
    public static Image[] companionImages = new Image[MingEmperor.partySize];
    public static int[][] companionStats = new int[MingEmperor.partySize][24];
    private int recruitIndex = 0;
    public static int[][] gradeStats = {{2, 10, 15, 60, 3, 10, 10, 80}, {4, 20, 20, 120, 5, 20, 15, 160},
            {6, 25, 25, 200, 8, 25, 18, 220}, {8, 30, 30, 300, 10, 30, 22, 350}, {10, 35, 35, 450, 12, 35, 26, 550}};
    public static String[] gradeNames = {"\u521d\u7ea7", "\u4e2d\u7ea7", "\u9ad8\u7ea7", "\u7279\u7ea7", "\u7ec8\u7ea7"};
    private static int[][] partyLayouts = {{6, 14}, {6, 14, 10, 14}, {5, 14, 8, 14, 11, 14}};
    /**
     * Depends on tileSize being initialized above it in textual order: 27*16 + 16/2 = 440, and
     * spawnY is 31*16 = 496.
     */
    private static int spawnX = 27 * MingEmperor.tileSize + MingEmperor.tileSize / 2;
    private static int spawnY = 31 * MingEmperor.tileSize;
    private static int homeTileX = 8;
    private static int homeTileY = 13;
    private static final int EVENT_UNIT_COUNT;
    private static final int DRAW_LIST_SIZE;
    private static final int TOUCH_MOVE = 1;
    private static final int TOUCH_CLICK = 2;
    private static final int TOUCH_STOP = 3;
    private static final int TOUCH_COLLECT = 4;
    private static final short TEXT_WEAPONS;
    private static final short TEXT_ARMORS;
    private static final short TEXT_ACCESSORIES;
    private static final short TEXT_POTIONS;
    private static final short TEXT_SKILL_FIRST;
    private static final short TEXT_SKILL_SECOND;
    private static final short TEXT_SKILL_THIRD;
    private static final short TEXT_SKILL_FOURTH;
    private static final short TEXT_MERCENARIES;
    private static final short TEXT_QUEST_FIRST;
    private static final short TEXT_QUEST_SECOND;
    private static final short TEXT_QUEST_THIRD;
    private static final short TEXT_DIALOG_FIRST;
    private static final short TEXT_DIALOG_SECOND;
    private static final short TEXT_DIALOG_THIRD;
    private static final short TEXT_TOWN_FIRST;
    private static final short TEXT_TOWN_SECOND;
    private static final short TEXT_TOWN_THIRD;
    private static final short TEXT_HELP;
    private static final short TEXT_END;

    static {
        TEXT_WEAPONS = 0;
        // Each offset in a chain is the previous one plus a group size: armors 22, accessories 44,
        // potions 71; skills 98, 108, 118, 128; quests 156, 189, 222; dialog 255, 278, 301; town
        // 324, 347, 370. Resizing one group moves only the later members of its own chain. The
        // fixed starts such as 98, 138 and 255 stay put.
        TEXT_ARMORS = (short) (TEXT_WEAPONS + 22);
        TEXT_ACCESSORIES = (short) (TEXT_ARMORS + 22);
        TEXT_POTIONS = (short) (TEXT_ACCESSORIES + 27);
        TEXT_SKILL_FIRST = 98;
        TEXT_SKILL_SECOND = (short) (TEXT_SKILL_FIRST + 10);
        TEXT_SKILL_THIRD = (short) (TEXT_SKILL_SECOND + 10);
        TEXT_SKILL_FOURTH = (short) (TEXT_SKILL_THIRD + 10);
        TEXT_MERCENARIES = 138;
        TEXT_QUEST_FIRST = 156;
        TEXT_QUEST_SECOND = (short) (TEXT_QUEST_FIRST + 33);
        TEXT_QUEST_THIRD = (short) (TEXT_QUEST_SECOND + 33);
        TEXT_DIALOG_FIRST = 255;
        TEXT_DIALOG_SECOND = (short) (TEXT_DIALOG_FIRST + 23);
        TEXT_DIALOG_THIRD = (short) (TEXT_DIALOG_SECOND + 23);
        TEXT_TOWN_FIRST = 324;
        TEXT_TOWN_SECOND = (short) (TEXT_TOWN_FIRST + 23);
        TEXT_TOWN_THIRD = (short) (TEXT_TOWN_SECOND + 23);
        TEXT_HELP = 393;
        TEXT_END = 480;
        ITEM_SLOTS = 8;
        EVENT_UNIT_COUNT = 5;
        // 主角 + 队员 + 道具 + 事件单位
        DRAW_LIST_SIZE = 1 + partySize + ITEM_SLOTS + EVENT_UNIT_COUNT;
    }

    public MingEmperor() {
        loadProgress = -1;
        loadTarget = -1;
        loadingDone = false;
        loadingImage = null;
        loadingBar = null;
        unitImages = null;
        frameImage = null;
        eventData = null;
        itemData = null;
        commandResult = 0;
        compressedData = null;
        lastTouchX = -65536000;
        lastTouchY = -65536000;
        backCommand = new Command("", 2, 1);
        titleImage = ResourceLoader.getImage(19);
        patternBits = new byte[256];
        effectX = new int[32];
        effectY = new int[32];
        effectTimer = new int[32];
        shopStock = new byte[20];
        storyFlags = new byte[30];
        collisionGrid = new byte[49];
        eventUnits = new Unit[EVENT_UNIT_COUNT];
        npcFlags = new byte[48];
        drawList = new Unit[DRAW_LIST_SIZE];
        itemUnits = new Unit[ITEM_SLOTS];
        itemData = new byte[ITEM_SLOTS * 3];
        unitImages = new Image[Unit.sprites.length];
        patternStrides = new byte[patternTypes];
        patternBitCounts = new byte[patternTypes];
        patternImages = new Image[patternTypes];
        patternIds = new byte[patternSlots];
        for (int j = 0; j < patternIds.length; j++) {
            // Every slot starts at 127, outside the 0..13 range of PATTERN_MASKS.
            patternIds[j] = 127;
        }

        // sin and cos are static but read sineTable, which stays null until this runs. Any call
        // before the first MingEmperor is constructed throws NullPointerException.
        buildSineTable();

        progressFlags = new int[8];
        equipSlots = new short[4];
        equipLevels = new byte[4];
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int height = plainFont.getHeight();
        boldHeight = boldFont.getHeight();
        // 行高取两种字体中较高者
        lineHeight = height;
        // The taller of the two fonts sets the line height, so mixed plain and bold rows do not
        // overlap.
        if (boldHeight > height) {
            lineHeight = boldHeight;
        }

        done = false;
        Flags.setFlag(8, 1);
        // 没有“继续游戏”存档时删除对应记录
        if (!hasContinueRecord()) {
            try {
                Flags.deleteRecord(15, 1);
            } catch (Exception exception) {
                System.out.println(new StringBuffer().append("MingEmperor delete 'continue game' error:").append(exception).toString());
            }
            Flags.setFlag(8, 0);
        }
        sharedSound = super.sound;
        // Preloads sound ids 49 through 53 inclusive, five in all.
        for (int j = 49; j <= 53; j++) {
            super.sound.preload(j);
        }

        counters = new int[6];
        screenWidth = BaseCanvas.canvasWidth;
        screenHeight = BaseCanvas.canvasHeight;

        if (bitImg == null) {
            bitImg = Image.createImage(screenWidth, screenHeight);
        }

        // One int per screen pixel: 240x320 needs 76800.
        screenPixels = new int[screenWidth * screenHeight];
        monsterData = ResourceLoader.readByteGrid("monsters");
        blockTable = ResourceLoader.readRgbBlocks("a");
        // startX and marginY are 1/32 of width and height. startY sits 1/32 above the bottom: at
        // 320 px high that is 310, which puts f_y1 at 292.
        startX = screenWidth >> 5;
        marginY = screenHeight >> 5;
        startY = screenHeight - (screenHeight >> 5);
        f_x1 = startX;
        f_y1 = startY - 18;
        f_x2 = startX + 8;
        f_y2 = screenHeight - 18;
        locX = f_x1;
        locY = f_y1;
        originalX = f_x2;
        originalY = f_y2;
    }

    public void layoutSelectionFrame() {
        // Each layout resets the highlighted option to the first.
        selectedOption = 0;
        // Multiplication binds before the shift, so this is 124/128 of the width: 240 px gives
        // 232.
        selectionBoxWidth = 124 * screenWidth >> 7;
        // Three text lines plus three 12-pixel gaps.
        selFrameHeight = 3 * plainFont.getHeight() + 12 + 12 + 12;
        // compactFrame takes precedence over the screen-type sizes. It is cleared here, so it
        // affects only this one layout.
        if (compactFrame) {
            selFrameHeight = 2 * plainFont.getHeight() + 12 + 12 + 12;
            compactFrame = false;
        } else if (currentScreenType == 3) {
            // At 320 px high this is 76*320>>7 = 190.
            selFrameHeight = 76 * screenHeight >> 7;
        } else if ((currentScreenType == 4
                || currentScreenType == 6
                || currentScreenType == 7)
                && boss != -1
                && boss < 6) {
            selFrameHeight = 48 * screenHeight >> 7;
        }
        // The subtraction binds before the shift, so the frame is centred: (240-232)>>1 = 4.
        selFrameX = screenWidth - selectionBoxWidth >> 1;
        // Leaves one eighth of the height free below the frame.
        selFrameY = screenHeight - selFrameHeight - (screenHeight >> 3);
        selFrameVisible = true;
    }

    private void menuState() {
        eventRunning = false;
        gameMode = 0;
        moving = false;
        sceneTimer = 0;
        changeScreen(2);
    }

    private void gameState() {
        levelIndex = 0;
        battleState = 0;
        pathIndex = 0;
        storyStep = 0;
        sceneIndex = 0;
        stepCount = 0;
        player.setPosition(spawnX, spawnY);
        playerX = spawnX;
        playerY = spawnY;
        experience = 0;
        health = 100;
        damageTaken = 0;
        targetIndex = -1;
        resetPlayerStatus();
        comboCount = 0;
        // Direction is set before placePlayer, which receives it together with the current action.
        player.direction = 1;
        player.resetAnimation();
        placePlayer(spawnX, spawnY, player.getAction(), player.direction);
        eventData = null;
        storyData = null;
        npcData = null;
        playerCoins = 0;
        for (int j = 0; j < 8; j++) {
            // Flags are cleared before flag 0 is set to 1. Swapping the two steps would leave flag
            // 0 at 0.
            progressFlags[j] = 0;
        }

        progressFlags[0] = 1;
        choiceLabels = null;
        for (int j = 0; j < 4; j++) {
            // Every equipment slot becomes -1 with level 0.
            equipSlots[j] = -1;
            equipLevels[j] = 0;
        }
        questStep = 0;
        questTimer = 0;
        player.x = 0;
        // Every element of companions must be non-null. The array length was fixed at class
        // initialization from partySize.
        for (int j = 0; j < companions.length; j++) {
            companions[j].x = 0;
        }
        killCount = 0;
        inBattle = false;
    }

    /**
     * 按 depth 升序排列绘制列表
     */
    private void monsterIntoWindow() {
        // After pass i, slot i holds the largest depth among slots 0..i, so the first
        // monsterAmount entries end in ascending depth. Entries from monsterAmount on are never
        // touched. Every entry below monsterAmount must be non-null.
        for (int i = monsterAmount - 1; i >= 0; i--) {
            for (int j = 0; j < i; j++) {
                if (drawList[j].depth > drawList[i].depth) {
                    Unit tmp = drawList[j];
                    drawList[j] = drawList[i];
                    drawList[i] = tmp;
                }
            }
        }
    }

    /**
     * 将各图案的位掩码展开到 patternBits，每位一个字节
     */
    private void expandPatternBits() {
        int out = 0;
        int slot = 0;
        for (int n = 0; n < patternCount; n++) {
            // Every slot visited must hold a pattern number 0..13 to index PATTERN_MASKS. The
            // constructor fills slots with 127, so a slot must be assigned before this reads it.
            byte pattern = patternIds[slot];
            int mask = PATTERN_MASKS[pattern];
            for (int bit = 0; bit < patternBitCounts[pattern]; bit++) {
                // Writes bit `bit` of the mask as 0 or 1, lowest bit first. A mask of 15 with a
                // count of 4 yields 1,1,1,1. Bits beyond the mask's highest set bit come out 0.
                // The total written must fit the 256 bytes of patternBits.
                patternBits[out] = (byte) ((mask & 1 << bit) >> bit);
                out++;
            }
            // The next pattern's slot is found by stride, not by n. A stride of 0 makes the next
            // pattern reread the same slot.
            slot += patternStrides[pattern];
        }
    }

    private void buildTileBuffer() {
        // The buffer is created once and kept in a static. Later calls reuse it, so a change of
        // screen size or tileSize afterwards is not reflected.
        if (tileBuffer == null) {
            // Columns cover the width rounded up to whole tiles, plus one more. 240 px at 16 gives
            // 15+1 = 16 columns; 170 px gives 10+1+1 = 12.
            bufferCols = screenWidth / tileSize + 1;
            if (screenWidth % tileSize != 0) {
                bufferCols++;
            }
            bufferRows = screenHeight / tileSize + 1;
            if (screenHeight % tileSize != 0) {
                bufferRows++;
            }
            tileBuffer = Image.createImage(bufferCols * tileSize, bufferRows * tileSize);
            tileGraphics = tileBuffer.getGraphics();
        }
        int index = 0;
        // Row-major walk: tile (col,row) is mapTiles[row*mapWidthTiles + col]. mapTiles must hold
        // at least mapWidthTiles*mapHeightTiles entries.
        for (int row = 0; row < mapHeightTiles; row++) {
            for (int col = 0; col < mapWidthTiles; col++) {
                drawTile(col, row, mapTiles[index++]);
            }
        }
    }

    /**
     * 用旋转递推生成正弦表：一周 512 步，幅值 32768
     */
    private void buildSineTable() {
        int sinValue = 0;
        int cosValue = 32768;
        sineTable = new int[512];
        for (int k = 0; k < 512; k++) {
            sineTable[k] = sinValue;
            // The new cos is computed first and then used for sin. This keeps the amplitude near
            // 32768 over the full 512 steps; updating both from the old values makes it grow each
            // turn. 402 is about 2π/512 scaled by 32768. Example: step 0 stores 0, cos stays
            // 32768, sin becomes 32768*402>>15 = 402; step 1 stores 402.
            cosValue -= sinValue * 402 >> 15;
            sinValue += cosValue * 402 >> 15;
        }
    }

    /**
     * 正弦函数值
     * 
     * @param angle 角度，一周为512
     * @return 放大32768倍的正弦值
     */
    public static int sin(int angle) {
        // Masking with 0x1ff maps any int into 0..511, negatives included: -1 gives 511 and -128
        // gives 384. This lets callers pass unbounded angles.
        return sineTable[angle & 0x1ff];
    }

    /**
     * 按 sin(angle - 128) 取值
     * 
     * @param angle 角度，一周为512
     * @return 放大32768倍的结果
     */
    public static int cos(int angle) {
        return sin(angle - 128);
    }

    protected void onPause() {
        releaseAll();
    }

    protected void onResume() {
        commandResult = 2;
    }

    private boolean hasContinueRecord() {
        Flags.close();
        // Returns true only when the read gives a non-null record.
        if (Flags.readRecord("s", 1) == null) {
            return false;
        }
        Flags.close();
        return true;
    }
}
