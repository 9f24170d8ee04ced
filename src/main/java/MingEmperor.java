/*
 * Runs the main game screen as a state machine. changeState puts the screen into loading state 1
 * with a target nextState, engine then calls runLoadStep once per frame to perform numbered load
 * steps, and step 17 commits nextState. Outside loading, engine gathers elapsed time into ticks of
 * at least 25 ms, applies the key stored by keyPressed through onAction, and in state 2 calls
 * updateGame to move the player, followers, enemies, NPCs and pooled magic effects over a byte
 * tile map built by loadMap. draw renders the current state into backBuffer, using a ring tile
 * buffer for the map, tab panels, dialogs and the HUD, then copies the result to the screen.
 * Progress lives in fields shared with other classes (player, enemies, mapData, clearCount,
 * stageTargets); saveGameRecords writes it to record store "s" and loadGameRecords reads it back
 * in the same fixed field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

/***
 * 主游戏画布类。
 */
public class MingEmperor extends GameMIDlet {

    /**
     * Filled once by buildSineTable with 512 samples of one full turn at amplitude 32768. sinFixed
     * and cosFixed read it, so it must be built before either is called.
     */
    private static int[] sineTable = null;
    public static short[] cosTable = {4096, 4095, 4093, 4090, 4086, 4080, 4073, 4065, 4056, 4045, 4033, 4020, 4006, 3991, 3974, 3956,
            3937, 3917, 3895, 3872, 3848, 3823, 3797, 3770, 3741, 3712, 3681, 3649, 3616, 3582, 3547, 3510, 3473, 3435,
            3395, 3355, 3313, 3271, 3227, 3183, 3137, 3091, 3043, 2995, 2946, 2896, 2845, 2793, 2740, 2687, 2632, 2577,
            2521, 2465, 2407, 2349, 2290, 2230, 2170, 2109, 2048, 1985, 1922, 1859, 1795, 1731, 1665, 1600, 1534, 1467,
            1400, 1333, 1265, 1197, 1129, 1060, 990, 921, 851, 781, 711, 640, 570, 499, 428, 356, 285, 214, 142, 71, 0};
    public static short[] sinTable = {0, 71, 142, 214, 285, 356, 428, 499, 570, 640, 711, 781, 851, 921, 990, 1060, 1129, 1197, 1265,
            1333, 1400, 1467, 1534, 1600, 1665, 1731, 1795, 1859, 1922, 1985, 2047, 2109, 2170, 2230, 2290, 2349, 2407,
            2465, 2521, 2577, 2632, 2687, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313,
            3355, 3395, 3435, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3848, 3872, 3895,
            3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096};
    /** 效果帧集合 */
    private Image[] unitImages = null;
    /**
     * Halo drawn centred on a unit whose height is positive, by drawRoleIcon. Loaded once in load
     * step 5 and kept across stages.
     */
    private Image haloImage = null;
    /** 下方面板 */
    private Image panelImage = null;
    /**
     * Sheet of four equal-width frames that drawRingEffect steps through as a dead enemy's
     * deadTime grows. Loaded in load step 8 together with cardImage.
     */
    private Image iconImage = null;
    /**
     * Sprite sheet addressed purely by pixel x offsets. The *_FRAME and *Offset constants, item
     * ids such as 494 and the entity type offsets all index columns of it. Each draw clips to one
     * frame and then shifts the sheet left by the offset.
     */
    private Image cardImage = null;
    /**
     * Passed with backCommand to the canvas soft command in activate.
     */
    private Image titleImage = null;
    /** 返回命令 */
    private Command backCommand = null;
    /** 指令参数 */
    private int commandResult = 0;
    /**
     * Units painted by drawMap in array order. buildDrawList fills it with followers, the player,
     * scheduled NPCs and enemies, and sortGameObjects reorders it each update so that units lower
     * on screen paint last. Only the first drawCount entries are meaningful.
     */
    private static Unit[] drawList = null;
    private static int drawCount = 0;
    // 随机数生成器
    private static Random random = new Random();
    /** 主状态 */
    private static int state = 0;
    /**
     * Target of a pending state change. runLoadStep branches on it to choose which load sequence
     * to run, and copies it into state at step 17.
     */
    private static int nextState = 0;
    /**
     * State that was left when changeState, showTimedMessage or handleHeroAction switched away.
     * resumePreviousState returns to it when a dialog closes. The shop paths overwrite it with 2
     * when a purchase is refused, so the refusal text leads back to play.
     */
    private static int previousState = 0;
    /**
     * Step counter driving runLoadStep, reset to 0 by changeState. After loading, engine uses the
     * values 18 and 19 to spend two frames zeroing frameTicks and calling resetTimer, so time
     * spent loading is not replayed as game time.
     */
    private int loadStep = 0;
    /**
     * Becomes true at the end of the game load sequence (step 16). While it is false, load step 4
     * resets and reloads the whole game, and draw paints only the progress bar and the story
     * screen.
     */
    private boolean finished = false;
    private boolean storyScrolled = false;
    /**
     * Milliseconds gathered from engine calls. The tick body runs once this reaches 25 and then
     * resets it to 0.
     */
    private int frameTicks = 0;
    /**
     * Countdown started at 2000 when the last enemy falls. When it runs out, markCleared opens the
     * result dialog and the value is parked at -1, because the victory check only starts a new
     * countdown from exactly 0.
     */
    public static int victoryTimer = 0;
    public static int healTimer = 0;
    /**
     * Freeze countdown written by setFreezeTime. onAction ignores play input while it is above 0,
     * and updateGame keeps refreshing it while a magic cooldown runs.
     */
    public static int effectTimer = 0;
    /**
     * Set to 1000 when an item stop is touched. While it is positive, drawEntities lifts the item
     * above the player. When it expires, updateGame may advance the stage, opens the item dialog
     * and marks the stop collected.
     */
    public static int pickupTimer = 0;
    /**
     * Magic gauge, full at 8000. It gains dt / 2 per update and never shows below 8000 * level /
     * 10. In state 9 it is reused as a flag: 0 while the ending text waits and 1 once that text
     * may be drawn.
     */
    private int energy = 0;
    /**
     * Set to 300 by skipToNextSlot and lowered by each tick's frameTicks. While it is positive,
     * drawHud brightens the hero circle through tintColor, and the brightening fades as the value
     * falls.
     */
    private int slotFlashTimer = 0;
    /**
     * Accumulator for the state 8 cover animation. In mode 0 it grows, so the covers close faster
     * each tick. In mode 1 it starts at 700 and shrinks, so the covers open fast at first and then
     * slow down.
     */
    private int coverSlide = 0;
    /**
     * Game-time counter advanced only while state is 2. Sprite animations take their frame from
     * shifted values of it, such as animTick >> 6 for a change every 64 ms.
     */
    public static int animTick = 0;
    /** 提示文字编号 */
    private int actionType = 0;
    /** 提示文字参数 */
    private String[] textArgs = null;
    /**
     * Map edge the player walked off, as set by checkEdgeExit: 0 left, 1 top, 2 bottom, 3 right.
     * It is saved with the game, and placeAtEntry uses it to find the matching exit on the
     * opposite edge of the next map.
     */
    private int exitSide = 0;
    /**
     * Number of stage columns passed to initMapBuffers, which this class always sets to 28.
     * cellIndex uses it as the stride between chapters.
     */
    private int bufferSize = 0;
    /**
     * How the next field map is entered. 0 means through a map edge, handled by matching exitData
     * in placeAtEntry. 1 means at the objectTable point whose byte 3 equals player.eventParam.
     */
    private int entryKind = 0;
    /** 触发NPC总数 */
    public static int npcCount = 0;
    /**
     * Assigned 8 in the static block. It sizes enemies and triggerFlags and is part of
     * DRAW_LIST_SIZE.
     */
    public static final int MAX_ENEMIES;
    // Max monster records per map (3 bytes each).
    public static final int MAX_MONSTERS = 20;
    /**
     * Three bytes per monster group, copied from map records of type 7. Byte 0 set means a win
     * advances the stage, byte 1 picks which counter advances, and byte 2 set hides the group in
     * every later chapter. applyBattleFlags reads the row for eventIndex.
     */
    private byte[] triggerFlags = null;
    /** 清除标志 */
    private byte[] clearedFlags = null;
    /**
     * 0 while walking the field map, 1 during an arena battle. enterStage sets 1 before the arena
     * loads and returnFromBattle sets 0. Many branches of updating, loading and drawing test it.
     */
    public static int mode = 0;
    /**
     * Stage loaded before the current one. loadMap uses it to raise difficultyIndex when leaving a
     * special stage and to reset that stage's stageTargets entry.
     */
    private int previousStage = 0;
    /** 当前大地图 */
    public static int stageIndex = 0;
    private int seedOffset = 0;
    // 地图绘制起始列
    private static int viewX = 0;
    /**
     * viewX and viewY are the tile position of the window last painted into tileBuffer.
     * drawScrollingMap compares the new window with it to decide between painting one edge and a
     * full repaint, and setTile only repaints tiles inside it.
     */
    private static int viewY = 0;
    public int money = 0;
    public int experience = 0;
    /**
     * Value from levelGrade for the current expLevel. It sets the energy floor, 8000 * level / 10,
     * used on entry, after casting magic and whenever no enemies remain.
     */
    public int level = 0;
    // 当前等级
    public int expLevel = 0;
    /**
     * Enemies defeated. markCleared adds a whole battle's enemyCount, and the ending text shows
     * the total.
     */
    private int killCount = 0;
    /**
     * Each of the three level tables holds 30 entries, one per level up to MAX_LEVEL, so valid
     * indices are 0..29.
     *
     * expThresholds, levelTier and levelGrade all have 30 entries and are indexed by expLevel.
     * buildDialogText reads expLevel + 1, so expLevel must stay at 28 or below there.
     */
    // 升级经验需求表(30级)
    private static final int[] expThresholds = {0, 10, 50, 100, 200, 400, 600, 850, 1100, 1400, 1700, 2000, 2300, 2600, 2900, 3200,
            3500, 3800, 4200, 4600, 5000, 5400, 5800, 6200, 6600, 7000, 7500, 8000, 8500, 9000};
    // 等级->伤害值映射表
    private static final int[] levelTier = {1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13,
            14, 14, 15, 15, 16};
    // 等级->level映射表
    private static final int[] levelGrade = {1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6,
            7, 7};
    /**
     * Trail dots drawn by drawTrail: trailCount entries, each with a world position and a timer.
     * Only timers strictly between 0 and 1000 are shown, and updateGame lowers them by 2 * dt
     * during battle.
     */
    public static int trailCount = 0;
    public static int[] trailX = null;
    public static int[] trailY = null;
    public static int trailStepX = 0;
    public static int trailStepY = 0;
    public static int[] trailTimers = null;
    /**
     * Static copy of the inherited sound manager, so that static code and setMusicTrack can play
     * tracks.
     */
    public static SoundManager sharedSound = null;
    /**
     * Track last started by setMusicTrack. activate sets it to a value no track uses, so the next
     * request always plays.
     */
    private static int currentMusic = 0;
    /**
     * Set on every load step and cleared at several points, such as when a dialog sound starts or
     * victory begins. activate uses it to decide whether music should resume after an
     * interruption.
     */
    private boolean menuOpen = false;
    /**
     * Asks the next engine tick to start track 52 in battle or track 49 on the field, then clears
     * itself. Load step 9 and activate set it.
     */
    private boolean resumeMusic = false;
    private boolean actionFlag = false;
    public static boolean dialogSoundPlayed = false;
    /**
     * Index 0 is the 3 x 3 border sheet that drawTiledFrame tiles into panels. It is loaded in
     * load step 6.
     */
    private static Image[] dialogImages = new Image[2];
    /**
     * Panel geometry recomputed by updatePanelLayout. Dialogs, tab screens and portrait placement
     * all read it.
     */
    private int panelWidth = 0;
    private int panelHeight = 0;
    private int panelX = 0;
    private int panelY = 0;
    /**
     * Marks that the panel or text screen needs painting. draw repaints dialogs and the ending and
     * story screens only on dirty frames and then clears the flag, so the previous content stays
     * in backBuffer otherwise.
     */
    private boolean dirty = false;
    /**
     * HUD anchors fixed in the constructor. iconX and iconY are 1/32 of the screen size, and
     * bottomY sits 1/32 of the height above the bottom.
     */
    private final int iconX;
    private final int iconY;
    private final int bottomY;
    /**
     * curX/curY place the HUD icon of the next magic slot, and altSlotX/altSlotY place the current
     * one. startX/startY and endX/endY are where each icon should rest. stepTowardTarget and
     * stepPosition move the icons toward those spots, and a slot change swaps the two pairs.
     */
    private int curX = 0;
    private int curY = 0;
    private int altSlotX = 0;
    private int altSlotY = 0;
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    /**
     * Resting rows saved before the idle slide pushes both icons 30 px down. They are restored
     * when input interrupts the slide.
     */
    private int savedStartY = 0;
    private int savedEndY = 0;
    /**
     * Set when the slot key is pressed and cleared on key release. While it is set, the icons
     * slide back and the idle timer stops.
     */
    private boolean inputHeld = false;
    /**
     * visible, armed, moving and idleTime drive the HUD slot icon animation. After 3000 ms without
     * input the icons slide down, input brings them back, and a slide that ends disarmed cycles to
     * the next owned magic.
     */
    private boolean visible = true;
    private boolean armed = true;
    private boolean moving = false;
    private int idleTime = 0;
    /**
     * Set when the visible list reaches its last row. It hides the down marker on the status tab.
     */
    private boolean scrollAtEnd = false;
    /**
     * Selects the state 5 text in buildDialogText: 0 battle rewards, 1 level-up, 4 defeat,
     * anything else TAG_27. onAction moves it from 0 to 1 and then finishes the battle.
     */
    private int dialogMode = 0;
    /**
     * Loaded from gui0.png to gui6.png in load step 6. By use: [0] backs the health bar, [1] is a
     * strip of 9 px digit and sign cells, [2] is the tab graphic, [3] frames the hero circle, [4]
     * and [5] are the skill and slot icon strips, and [6] is the empty gauge.
     */
    private static Image[] guiImages = new Image[7];
    /**
     * Tab count and the horizontal step between tabs. drawTabBar, drawTiledFrame and the cursor
     * wrapping in onAction all use them.
     */
    private int tabCount = 4;
    private int tabSpacing = 22;
    private int panelInnerWidth = 0;
    /**
     * Rows that fit the current list, recomputed every time the status or item tab is drawn.
     */
    private int visibleRows = 0;
    /**
     * Number of filled rows in the stat arrays, as returned by the last wrapLines call in
     * buildStatLines.
     */
    private int maxCount = 0;
    /**
     * Milliseconds advanced on every engine tick in every state except loading. It drives the
     * swing of the tab arrows.
     */
    private int animTicks = 0;
    private String[][] tabTitleLines = null;
    /**
     * Four captions, one per tab. Their count matches tabCount, and wrapTabTitles wraps them to
     * the tab width once.
     */
    private String[] tabTitles = {"\u72b6\u6001", "\u9053\u5177", "\u6280\u80fd", "\u4f63\u5175"};
    /**
     * Pages of wrapped description text for the selected skill, indexed [page][line]. It stays
     * null until the first description loads.
     */
    private String[][] descriptionLines = null;
    /**
     * Scroll or selection position shared by several screens: lines moved in MenuScreen dialogs,
     * rows scrolled in the status list and 28 px steps in the item tab. activate replays it
     * through MenuScreen.moveSelection to restore a saved dialog position.
     */
    private int cycleStep = 0;
    /**
     * One past the last status row drawn. onAction compares it with maxCount to stop scrolling
     * down.
     */
    private int itemLimit = 0;
    /**
     * Magic slot highlighted on the skill tab, 0 to 3, or -1 before any slot has been chosen.
     */
    private int selectedSlot = -1;
    /**
     * Set whenever selectedSlot changes. The next drawSkillTab then re-wraps the description,
     * returns to page 0 and clears the flag.
     */
    private boolean hasSelection = false;
    /**
     * Toggled by key 4 in the pause menu when the highlighted magic is owned. While it is set, up
     * and down page the skill description instead of the keys for left and right moving the
     * highlighted slot.
     */
    private boolean active = false;
    /**
     * Paging state of the skill description: the current page, the lines per page, the total
     * wrapped lines, and whether the current page is the last one.
     */
    private int pageIndex = 0;
    private int linesPerPage = 0;
    private int totalLines = 0;
    private boolean lastPage = false;
    /**
     * Number of filled money rows, from buildMoneyLines.
     */
    private int rowCount = 0;
    /**
     * Parallel row arrays. Each row has a label, a value placed just before the suffix, and a
     * right-aligned suffix. wrapLines fills them and drawTextRow draws them.
     */
    private String[] moneyLabels = null;
    private String[] moneyValues = null;
    private String[] moneySuffixes = null;
    private String[] statLabels = null;
    private String[] statSuffixes = null;
    private String[] statValues = null;
    /**
     * Current tab: 0 status, 1 items, 2 skills, 3 companions. wrapTabTitles resets it to 0 each
     * time the pause menu opens.
     */
    private int cursorIndex = 0;
    private Font plainFont = null;
    private Font boldFont = null;
    /**
     * Height of the taller of the plain and bold fonts. It is used as the row pitch of the item
     * tab's text rows and to place them.
     */
    private int lineHeight;
    private int boldHeight;
    /**
     * Field position, frame and facing saved by enterBattlePositions and restored by
     * returnFromBattle.
     */
    private int playerX = 0;
    private int playerY = 0;
    private int savedFrame = 0;
    private int savedFacing = 0;
    /**
     * Set by returnFromBattle so that the next loadMap puts the fought monster group back at
     * pendingX/pendingY. Other loads clear it.
     */
    private boolean positionRestored = false;
    /**
     * Group number of the monster being fought, set by enterStage. It indexes triggerFlags and
     * clearedFlags and identifies the enemy restored after the battle.
     */
    private int eventIndex = 0;
    /** 敌人个数 */
    public static int enemyCount = 0;
    /**
     * Enemies still alive in the battle. It is set to enemyCount when an arena loads and to 0 on
     * field maps. While it is 0 the energy gauge is held at its floor and the HUD hides the gauge
     * fill.
     */
    public static int enemiesLeft = 0;
    /**
     * Field position of the fought enemy, saved by enterStage and reapplied by loadMap after
     * returning.
     */
    private int pendingX = 0;
    private int pendingY = 0;
    /**
     * Experience and money won by the current battle. battleMoney comes from the spawnTable row
     * and battleExp is summed by addEnemies. applyBattleFlags adds both to the totals.
     */
    private int battleExp = 0;
    private int battleMoney = 0;
    /** 敌人出现位置（高16位X，低16位Y） */
    private int[] spawnPositions = null;
    private static final byte RUNE_MAX = 6;
    /**
     * Ten arena layouts of six tile (x, y) pairs each. loadMap packs the layout chosen by
     * arenaIndex into spawnPositions, and addEnemies gives battle enemy n position n.
     */
    private static byte[][] spawnLayouts = {{8, 8, 5, 8, 11, 6, 3, 5, 13, 9, 8, 4}, {4, 6, 12, 6, 4, 10, 12, 10, 6, 9, 10, 7},
            {8, 4, 8, 8, 12, 4, 4, 4, 4, 10, 13, 10}, {8, 4, 4, 9, 11, 9, 3, 4, 12, 4, 8, 7},
            {8, 8, 8, 5, 4, 3, 12, 3, 3, 9, 13, 9}, {8, 7, 12, 7, 4, 7, 8, 3, 4, 3, 12, 3},
            {8, 8, 12, 5, 8, 3, 4, 5, 3, 8, 13, 8}, {8, 9, 5, 7, 11, 6, 8, 4, 3, 9, 12, 10},
            {8, 8, 4, 6, 13, 6, 8, 4, 3, 10, 12, 10}, {8, 8, 8, 4, 3, 6, 13, 6, 13, 9, 3, 9}};
    /**
     * Map id loaded for each arena index. enterStage adds it to seedOffset to choose the battle
     * map.
     */
    private static final byte[] arenaMaps = {28, 29, 30, 31, 32, 33, 34, 35, 36, 37};
    private int arenaIndex = 0;
    /**
     * Arena index for each stage id. -1 means the stage has no spawn layout, and spawnPositions
     * then stay as they were.
     */
    private static final byte[] stageArenas = {-1, -1, -1, 0, 1, 2, 3, 2, 4, 5, 4, 5, 6, 7, 6, 7, 6, 8, 9, 8, 9, 8, 9, 0, 2, 4,
            6, 8};
    /**
     * One row per monster group kind, selected by the player's targetFlag or a map record's kind
     * byte. createMonsters reads the whole row for a battle, while placeMonster only scans the
     * row's pairs for the largest type to show on the field.
     */
    private byte[][] spawnTable = {{12, 1, 2, 2}, {16, 2, 2, 2, 1, 1}, {18, 1, 1, 3}, {22, 2, 1, 2, 2, 2}, {24, 1, 3, 3},
            {26, 2, 1, 2, 3, 2}, {30, 3, 7, 2, 1, 2, 2, 2}, {36, 3, 7, 2, 3, 2, 1, 2}, {40, 1, 4, 4},
            {46, 3, 4, 2, 7, 2, 1, 2}, {52, 3, 4, 2, 3, 2, 2, 2}, {56, 1, 5, 4}, {60, 2, 5, 4, 7, 2},
            {62, 3, 5, 2, 4, 2, 3, 2}, {66, 1, 6, 4}, {68, 3, 6, 2, 3, 2, 4, 2}, {70, 3, 6, 2, 1, 2, 7, 2},
            {72, 1, 20, 4}, {76, 3, 20, 2, 4, 2, 3, 2}, {78, 3, 20, 2, 1, 2, 2, 2}, {80, 1, 0, 4},
            {82, 3, 0, 2, 6, 2, 4, 2}, {84, 3, 0, 2, 3, 2, 1, 2}, {80, 1, 8, 1}, {90, 1, 22, 1}, {100, 1, 23, 1},
            {110, 1, 10, 1}, {120, 1, 12, 1}};
    private static final byte[] levelTable = {23, 4, 2, 0, 24, 7, 1, 0, 25, 11, 0, 0, 26, 16, 0, 0, 27, 22, 1, 0};
    /**
     * Health given to every monster on a special stage, by difficultyIndex. It has five rows,
     * matching the five special stages.
     */
    private final int[] specialHealth = {80, 120, 180, 300, 500};
    /**
     * Starts at 0 and rises by one each time the player leaves a special stage for a normal one.
     * It selects the row of levelTable and specialHealth.
     */
    private static int difficultyIndex = 0;
    public static final int[] specialStageIds = {23, 24, 25, 26, 27};
    /**
     * Current magic slot, 0 to 3, cycled by the slot key and by the idle slide. It selects the HUD
     * icon and the effect in handleHeroAction.
     */
    private int magicSlot = 0;
    /**
     * Maps a magic slot to its enabledFlags index: slot 0 to 6, 1 to 5, 2 to 4, 3 to 7.
     *
     * slotOrder and slotTextKeys run in parallel by display position. slotOrder picks both the
     * enabledFlags index and the panelImage column.
     *
     * Maps magicSlot 0..3 to an index into enabledFlags.
     *
     * Slot i of the magic bar reads its availability from enabledFlags[slotOrder[i]].
     */
    private byte[] slotOrder = {6, 5, 4, 7};
    /**
     * Text ids of the skill descriptions, in the same display order as slotOrder.
     */
    private short[] slotTextKeys = {94, 93, 92, 95};
    /**
     * Six names shown by showTimedMessage, indexed by magicIndex.
     */
    public static String[] magicNames = {"\u5730\u70c8\u9f99\u5578", "\u66b4\u98ce\u7bad\u9635", "\u9b54\u5149\u76db\u5bb4",
            "\u98de\u9f99\u77ac\u95ea", "\u9f99\u9cde\u62a4\u76fe", "\u9f99\u4e34\u5929\u4e0b"};
    /**
     * Index into magicNames, chosen when magic is cast. selectHero also maps it to the unit that
     * acts when the banner times out.
     */
    public static int magicIndex = -1;
    /**
     * Countdown of the state 10 banner, set to 1200 ms by showTimedMessage. When it drops below 0,
     * engine hands control to handleHeroAction.
     */
    private static int bannerTimer = 0;
    /**
     * Effect sheets. [0] is the hit flash with six frames; [1] wave units, [2] charge orbs, [3]
     * crosshairs and [4] kind 4 projectiles have three frames each. All are loaded in load step 7.
     */
    private Image[] magicImages = new Image[5];
    /**
     * Milliseconds the current magic effect lasts. While it is positive, updateGame keeps play
     * frozen and drawMap also draws pool slots 0 to 34, which hold the magic units.
     */
    public static int cooldown = 0;
    public static final byte MAX_LEVEL = 30;
    public static final byte MAX_SKILL_LEVEL = 5;
    public static final byte MAX_ITEM_COUNT = 35;
    /**
     * Set while spawnStep is releasing wave units one per update, and while launchBombStep is
     * releasing bombs one per 100 ms.
     */
    private boolean spawnPhaseActive = false;
    private boolean bombVolleyActive = false;
    private int waveCounter = 0;
    private int bombsLaunched = 0;
    /**
     * Number of wave slots reserved by initWaveUnits, 30. spawnStep releases that many, and
     * updateGame checks that many before dealing the strike.
     */
    public static int spawnCount = 0;
    /**
     * Bombs reserved by addBombs, used as the size of one volley. It counts up while addBombs
     * fills slots 30 to 34.
     */
    public static int bombCounter = 0;
    /**
     * Remaining time of each of three beams, counting down from 1000 by dt / 4. 0 means the beam
     * is not running.
     */
    private int[] beamTimers = new int[3];
    private int beamX = 0;
    private int beamY = 0;
    private int beamAngle = 0;
    /**
     * Ray direction table for the shot beam: [0] holds the x and [1] the y components of 30 rays,
     * three angle units apart. initShotRays fills it.
     */
    private int[][] rayDirections = new int[2][30];
    /**
     * Points of the rays: 30 per beam for three beams, [0] x and [1] y. drawShotRays recomputes
     * them every draw.
     */
    private int[][] beamPositions = new int[2][90];
    private static int[] beamLength = new int[3];
    private static int beamsStarted = 0;
    private static int beamTick = 0;
    /**
     * Frames drawn of the current hit flash. drawHitFlash raises it and stops drawing after 5, and
     * drawShotRays resets it to 0 on a hit.
     */
    private int hitFlashFrame = 1000;
    /**
     * chargeTimer counts the charge magic down from 15000, and chargeStage picks how many orbs
     * drawChargeRing shows.
     */
    public static int chargeTimer = 0;
    public static int chargeStage = 0;
    private long lastBombMillis = 0L;
    /**
     * World position and countdown of the rings that drawMap draws through drawTargetRings while
     * alertTimer is positive.
     */
    private int alertX = 0;
    private int alertY = 0;
    private int alertTimer = 0;
    public static final byte STATE_INIT = 0;
    public static final byte STATE_ENTER_GAME = 1;
    public static final byte STATE_PLAYING = 2;
    public static final byte STATE_PAUSE = 3;
    public static final byte STATE_MAP_SELECT = 6;
    public static final byte STATE_DIALOG = 5;
    public static final byte STATE_LEVEL_TRANSITION = 4;
    public static final byte STATE_LOAD_GAME = 7;
    /**
     * Eight counters saved with the game. [2] holds charges spent on healing or revival, bought in
     * state 6 up to 5. [4] to [7] mark owned magic and are read through slotOrder. [0] is raised
     * by the state 7 trade, and at 5 the state 7 NPC switches to TAG_42 text.
     */
    public static int[] enabledFlags = null;
    /**
     * Fade amount: draw darkens the frame by delayTicks >> 3 out of 255, so 2048 is fully dark.
     * With fadeDirection 0 updateGame lowers it; any other fadeDirection raises it.
     */
    private int delayTicks = 0;
    private int fadeDirection = 0;
    /**
     * Number of chapters tracked per monster in clearedFlags. cellIndex caps the chapter at 5 to
     * stay inside that range.
     */
    private static int maxTurns = 6;
    /**
     * Four bytes per chapter: the clearCount that starts the next chapter, the stage to load, and
     * the tile column and row where the player is placed. The last row of 127 is a threshold that
     * a byte counter below 127 does not reach.
     */
    private static final byte[] stageSettings = {4, 0, 27, 30, 8, 0, 27, 30, 12, 0, 27, 30, 16, 0, 27, 30, 20, 0, 27, 30, 127, 127,
            127, 127};
    /**
     * Chapter number, raised by stepTransition. It picks rows of stageSettings, unitStats and
     * rankNames and the chapter slot of clearedFlags.
     */
    private static int chapter = 0;
    /**
     * Step of the chapter transition. stepTransition runs phases 0, 3, 4 and 6, and draw advances
     * 2 to 3 when the fade-out completes and 5 to 6 when the fade-in completes.
     */
    private int transitionPhase = 0;
    /**
     * Makes the next updatePanelLayout use a two-line panel for the chapter number text.
     */
    private boolean drawStageText = false;
    private static final int RESULT_NONE = -1;
    private static final int RESULT_CANCEL = -2;
    private static final int RESULT_BACK = -3;
    private static final int RESULT_EXIT = -4;
    private static final int RESULT_ERROR = -5;
    /**
     * Set by any key press. updateIntro uses it to skip a splash early.
     */
    private boolean screenPressed = false;
    private Image splashImage1 = null;
    private Image splashImage2 = null;
    /**
     * Deadline for the current splash image, and the splash phase: -1 not started, 0 first image,
     * 2 second image.
     */
    private int nextTime = 0;
    private int splashPhase = 0;
    /**
     * Input hand-off between the key callbacks and engine. keyPressed stores lastInput and sets
     * keyHandled, engine calls onAction, and onAction sets keyReady again. pendingCount counts
     * keys still held, and releasePending asks engine to process a release.
     */
    private boolean keyHandled = false;
    private int lastInput = 0;
    private int releasedInput = 0;
    private boolean keyReady = false;
    private boolean releasePending = false;
    private int pendingCount = 0;
    /** 主角 */
    // 玩家单位
    public static Unit player = null;
    /**
     * Player's sprite sheet, also drawn as the animated figure at the top of the status, item and
     * skill tabs.
     */
    public static Image bannerImage = null;
    // 场景偏移
    private int offsetX = 0;
    // 场景偏移
    private int offsetY = 0;
    /**
     * Last stage that was not special, updated by loadMap.
     */
    private int lastNormalStage = 0;
    private static final int DEFAULT_DIRECTION = 0;
    /**
     * Set after a defeat. saveGameRecords then stores half of maxHp instead of hp, and load step
     * 16 clears the flag.
     */
    private boolean isHalfSize = false;
    /**
     * Makes draw render the map and HUD for one frame even while another state is set. draw clears
     * it at the end of each frame once finished is true.
     */
    private boolean awaitingInput = false;
    /**
     * Set when a map is entered from another map or from a save. Load step 13 then places the
     * player at the entry point, and loadMap resets stageTargets of the previous stage if that
     * stage was 3 to 22.
     */
    private boolean cleanupNeeded = false;
    /** 触发NPC */
    public static Unit[] eventSprites = null;
    /**
     * Index of the NPC in talking range, or -1. updateGame sets it each update. onAction lets key
     * 8 cycle magic slots only while it is -1, and tryTalk starts the conversation.
     */
    private int talkNpc = 0;
    public static Image portraitImage = null;
    /**
     * Portrait frame shown over dialogs: 0 to 4 at the panel's right, 5 at its left, -1 for none.
     * Values 0 to 5 also give a shorter panel in updatePanelLayout.
     */
    public static int portraitIndex = -1;
    /**
     * One row per NPC, built by loadMap. Byte 0 is the number of schedule entries, then come three
     * bytes per entry (clearCount, text id, advance flag), then two bytes giving the clearCount
     * window in which the NPC appears.
     */
    public static byte[][] levelData = null;
    /**
     * Schedule tables loaded once from resource "a". An NPC record's table id picks one, counting
     * from 1.
     */
    private byte[][] eventTables = null;
    /**
     * Position and index of the NPC that shows the marker, set by findMarkedNpc. An index of -1
     * hides the marker.
     */
    private static int markerX = 0;
    private static int markerY = 0;
    private static int markerIndex = 0;
    /**
     * Last text id shown by an NPC or trigger. It is saved, and key 5 on the field shows that text
     * again.
     */
    private int chosenIndex = 0;
    /** 敌人集合 */
    public static Unit[] enemies = null;
    /** 敌人属性表 */
    private byte[] monsterData = null;
    /**
     * Pattern images and per-pattern data filled while loadMap builds the atlas: rows per image
     * (stride), tiles per image, and which pattern occupies each atlas row slot (127 for none or
     * for a continuation row).
     */
    private Image[] patternImages = null;
    private byte[] patternStrides = null;
    private byte[] patternBitCounts = null;
    private int patternCount = 0;
    private byte[] patternIds = null;
    // 地图缓冲图
    private static Image tileBuffer = null;
    // 缓冲图的Graphics(用于绘制)
    private static Graphics tileGraphics = null;
    // 缓冲区宽度(瓦片数)
    private static int bufferCols = 0;
    // 缓冲区高度(瓦片数)
    private static int bufferRows = 0;
    /**
     * One byte per atlas tile, 0 or 1, expanded from PATTERN_MASKS by expandPatternBits in the
     * same order in which the tiles sit in the atlas.
     */
    public static byte[] cellTypeMap = null;
    /** 画板绘制图 */
    // 瓦片图集
    private static Image tileAtlas = null;
    // 地图瓦片ID数组
    public static byte[] mapData = null;
    // 地图宽度(瓦片数)
    public static int mapWidthTiles = 0;
    // 地图高度(瓦片数)
    public static int mapHeightTiles = 0;
    /**
     * Resource numbers of the tile pattern images. loadMap turns a map's pattern ids into
     * positions in this array and loads images by these numbers. PATTERN_MASKS holds one bit per
     * tile of each pattern, in the same order.
     */
    private static final byte[] PATTERN_NUMBERS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
    private static final int[] PATTERN_MASKS = {4095, 15, 262143, 0, 253903, 151519, 22527, 0, 163839, 2097151, 8255455, 4039,
            166383, 63};
    /**
     * Atlas rows available (12) and the number of pattern kinds (14).
     */
    private static byte patternSlots = 12;
    private static byte patternTypes = 14;
    // 瓦片大小(16x16像素)
    public static int tileSize = 16;
    /**
     * Off-screen image that every frame is drawn into before one copy to the screen. screenPixels
     * is the scratch array that drawFadeOverlay reads it into.
     */
    private Image backBuffer = null;
    private int[] screenPixels = null;
    /**
     * Set while a fade overlay is drawn. onAction ignores play input while it is set.
     */
    private boolean dimmed = false;
    /**
     * Three bytes per map trigger from records of type 4: the value to match, the text id, and a
     * source flag where 1 compares with the stage's stageTargets entry and any other value with
     * clearCount. Rows not filled by the map stay -1.
     */
    private byte[] dialogTriggers = null;
    /**
     * Asks updateGame to run promptDialog once dialogDelay has run out. advanceStage and load step
     * 1 set it.
     */
    private static boolean dialogCheckPending = false;
    private int dialogDelay = 0;
    /**
     * Ten bytes per map record of type 5, stored as read.
     */
    public static byte[] monsterTable = null;
    // 每7字节一组: x, y, w, h, 计数下限, 计数上限, 计数来源标志
    // 方块数据
    private static byte[] blockData = null;
    // 各块的原瓦片数据
    private static byte[][] blockTiles = null;
    // 方块数量
    private static int blockCount = 0;
    /**
     * Six bytes per item stop from map records of type 8, at most eight per map. entityCount
     * counts them.
     */
    public static byte[] entityData = null;
    public static int entityCount = 0;
    /**
     * Eight flags per stage, one per item stop: 1 means the item is still present and 127 means it
     * was collected. initMapBuffers allocates it with every stop present, and it is saved with the
     * game.
     */
    public static byte[] cellFlags = null;
    public static final byte NPC_FIELDS = 8;
    // 出口区域(每组5字节: x, y, w, h, 目标索引)
    private byte[] exitData = null;
    // 出口数量
    private int exitCount = 0;
    // 事件点记录(每组6字节)
    public static byte[] objectTable = null;
    // 事件点数量
    public static int objectCount = 0;
    /**
     * Pairs of (clearCount, item id). removeItems drops the item from the inventory when
     * clearCount equals the first value.
     */
    private static final int[] stagePairs = {20, 550};
    /**
     * Global story progress, raised by advanceStage(true). It gates NPC windows, blocks and
     * triggers; at 22 the story ends and the save is deleted.
     */
    public static int clearCount = 0;
    /**
     * Progress counter per stage, raised by advanceStage. Dialog triggers and blocks with source
     * flag 1 compare with it.
     */
    public static byte[] stageTargets = null;
    /**
     * Four inventory slots. Each holds an item id, which is also the item's x offset in cardImage,
     * or -1 when empty, alongside a count in itemCounts.
     */
    private static short[] itemIds = null;
    private static byte[] itemCounts = null;
    /**
     * Number of follower units. The arrays sized from it are created during class initialization,
     * so changing it later does not resize them.
     */
    public static int maxFriends = 2;
    public static final int MAX_PARTY = 6;
    public static Unit[] friendObjects = new Unit[MingEmperor.maxFriends];
    public static Image[] friendImages = new Image[MingEmperor.maxFriends];
    /**
     * Pose history for followers: one row per follower, six poses of four ints each.
     */
    public static int[][] poseHistory = new int[MingEmperor.maxFriends][24];
    /**
     * Ring position in poseHistory that recordPlayerPose writes next, 0 to 5.
     */
    private int poseSlot = 0;
    /**
     * One row per rank, matching the five rankNames and indexed by chapter. Columns 0-3 belong to
     * type 0 and 4-7 to type 1; only the first three of each group are shown here.
     *
     * Rows are picked by chapter, capped at row 4. Columns 3 and 7 are read as purchase prices.
     */
    public static int[][] unitStats = {{2, 10, 15, 60, 3, 10, 10, 80}, {4, 20, 20, 120, 5, 20, 15, 160},
            {6, 25, 25, 200, 8, 25, 18, 220}, {8, 30, 30, 300, 10, 30, 22, 350}, {10, 35, 35, 450, 12, 35, 26, 550}};
    /**
     * Rank labels indexed by chapter in drawFriendInfo.
     */
    public static String[] rankNames = {"\u521d\u7ea7", "\u4e2d\u7ea7", "\u9ad8\u7ea7", "\u7279\u7ea7", "\u7ec8\u7ea7"};
    /**
     * Tile positions for followers in battle, one row per party size: row n holds n + 1 (column,
     * row) pairs. enterBattlePositions uses row maxFriends - 1.
     */
    private static int[][] layoutPositions = {{6, 14}, {6, 14, 10, 14}, {5, 14, 8, 14, 11, 14}};
    /**
     * Depends on tileSize being initialized above it in textual order: 27*16 + 16/2 = 440, and
     * spawnY is 31*16 = 496.
     *
     * Pixel spawn point for stage 0: tile column 27 centred, 27 * 16 + 8 = 440, and row 31, 31 *
     * 16 = 496.
     */
    private static int spawnX = 27 * MingEmperor.tileSize + MingEmperor.tileSize / 2;
    private static int spawnY = 31 * MingEmperor.tileSize;
    /**
     * Tile where the player stands at the start of a battle. With 16 px tiles that is x = 8 * 16 +
     * 8 = 136 and y = 13 * 16 = 208.
     */
    private static int startCol = 8;
    private static int startRow = 13;
    // Max NPC records per map, the same as levelData rows.
    private static final int MAX_NPCS = 10;
    /**
     * Fixed in the static block: 5 event units, and a draw list of 1 + 2 + 8 + 5 = 16 entries.
     */
    private static final int EVENT_UNIT_COUNT;
    private static final int DRAW_LIST_SIZE;
    private static final int TOUCH_MOVE = 1;
    private static final int TOUCH_CLICK = 2;
    private static final int TOUCH_STOP = 3;
    private static final int TOUCH_COLLECT = 4;
    /**
     * X offsets of frames in cardImage, assigned in the static block.
     */
    private static final short shadowOffsetA;
    private static final short shadowOffsetB;
    private static final short shadowOffsetC;
    private static final short shadowOffsetD;
    private static final short SHOT_IDLE_FRAME;
    private static final short SHOT_FRAME_1;
    private static final short SHOT_FRAME_2;
    private static final short SHOT_FRAME_3;
    private static final short coinOffset;
    private static final short damageOffsetA;
    private static final short damageOffsetB;
    private static final short damageOffsetC;
    private static final short BOLT_FRAME_0;
    private static final short BOLT_FRAME_1;
    private static final short BOLT_FRAME_2;
    private static final short BOMB_FRAME_0;
    private static final short BOMB_FRAME_1;
    private static final short BOMB_FRAME_2;
    private static final short MARKER_FRAME;
    private static final short fireOffset;

    static {
        // Each offset is the previous one plus the width of the previous frame. The shadow frames
        // start at 0, 22, 44 and 71, the shots at 98 to 128, the damage frames at 156, 189 and
        // 222, the bolts at 255, 278 and 301, and the bombs at 324, 347 and 370.
        shadowOffsetA = 0;
        shadowOffsetB = (short) (shadowOffsetA + 22);
        shadowOffsetC = (short) (shadowOffsetB + 22);
        shadowOffsetD = (short) (shadowOffsetC + 27);
        SHOT_IDLE_FRAME = 98;
        SHOT_FRAME_1 = (short) (SHOT_IDLE_FRAME + 10);
        SHOT_FRAME_2 = (short) (SHOT_FRAME_1 + 10);
        SHOT_FRAME_3 = (short) (SHOT_FRAME_2 + 10);
        coinOffset = 138;
        damageOffsetA = 156;
        damageOffsetB = (short) (damageOffsetA + 33);
        damageOffsetC = (short) (damageOffsetB + 33);
        BOLT_FRAME_0 = 255;
        BOLT_FRAME_1 = (short) (BOLT_FRAME_0 + 23);
        BOLT_FRAME_2 = (short) (BOLT_FRAME_1 + 23);
        BOMB_FRAME_0 = 324;
        BOMB_FRAME_1 = (short) (BOMB_FRAME_0 + 23);
        BOMB_FRAME_2 = (short) (BOMB_FRAME_1 + 23);
        MARKER_FRAME = 393;
        fireOffset = 480;
        MAX_ENEMIES = 8;
        EVENT_UNIT_COUNT = 5;
        // 主角 + 队员 + 道具 + 事件单位
        DRAW_LIST_SIZE = 1 + maxFriends + MAX_ENEMIES + EVENT_UNIT_COUNT;
    }


    /**
     * Builds everything that does not depend on a stage: fixed-size record arrays, the sine table,
     * fonts, the back buffer and the HUD anchors. Stage data, unit images and the player are
     * created later by the load steps.
     */
    public MingEmperor() {
        splashPhase = -1;
        nextTime = -1;
        screenPressed = false;
        splashImage1 = null;
        splashImage2 = null;
        unitImages = null;
        panelImage = null;
        clearedFlags = null;
        triggerFlags = null;
        commandResult = 0;
        dialogTriggers = null;
        offsetX = -65536000;
        offsetY = -65536000;
        // Command type 2 is Command.BACK, with priority 1. commandAction compares against this
        // instance.
        backCommand = new Command("", 2, 1);
        titleImage = ResourceLoader.getImage(19);
        cellTypeMap = new byte[256];
        trailX = new int[32];
        trailY = new int[32];
        trailTimers = new int[32];
        // exitData holds four exits of 5 bytes, objectTable five points of 6 bytes, blockData
        // seven blocks of 7 bytes and entityData eight stops of 6 bytes. loadMap writes map
        // records into these arrays without resizing them.
        exitData = new byte[20];
        objectTable = new byte[30];
        blockData = new byte[49];
        eventSprites = new Unit[EVENT_UNIT_COUNT];
        entityData = new byte[48];
        drawList = new Unit[DRAW_LIST_SIZE];
        enemies = new Unit[MAX_ENEMIES];
        // Three flag bytes per monster group, one row for each of the MAX_ENEMIES groups.
        triggerFlags = new byte[MAX_ENEMIES * 3];
        unitImages = new Image[Unit.TYPE_FRAMES.length];
        patternStrides = new byte[patternTypes];
        patternBitCounts = new byte[patternTypes];
        patternImages = new Image[patternTypes];
        patternIds = new byte[patternSlots];
        // 127 is not a valid pattern index, so the first loadMap finds every atlas slot different
        // from its pattern and draws all patterns.
        for (int j = 0; j < patternIds.length; j++) {
            patternIds[j] = 127;
        }

        // Must run before any sinFixed or cosFixed call, since both read the static table.
        buildSineTable();

        enabledFlags = new int[8];
        itemIds = new short[4];
        itemCounts = new byte[4];
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int height = plainFont.getHeight();
        boldHeight = boldFont.getHeight();
        // 行高取两种字体中较高者
        lineHeight = height;
        if (boldHeight > height) {
            lineHeight = boldHeight;
        }

        finished = false;
        // Option 8 ends at 1 only when hasSavedGame finds a record; otherwise option 15 is set and
        // option 8 is reset.
        Flags.setOption(8, 1);
        // 没有“继续游戏”存档时删除对应记录
        if (!hasSavedGame()) {
            try {
                Flags.setOption(15, 1);
            } catch (Exception exception) {
                System.out.println(new StringBuffer().append("MingEmperor delete 'continue game' error:").append(exception).toString());
            }
            Flags.setOption(8, 0);
        }
        sharedSound = super.sound;
        // Preloads tracks 49 to 53, the ones played by setMusicTrack, updateIntro, and the
        // victory, defeat and dialog sounds.
        for (int j = 49; j <= 53; j++) {
            super.sound.preload(j);
        }

        spawnPositions = new int[6];
        screenWidth = GameMIDlet.screenWidth;
        screenHeight = GameMIDlet.screenHeight;

        if (backBuffer == null) {
            // backBuffer matches the screen size, so draw can copy it to the screen in one call.
            backBuffer = Image.createImage(screenWidth, screenHeight);
        }

        screenPixels = new int[screenWidth * screenHeight];
        // Monster attribute records of 17 bytes each, read by addEnemies.
        monsterData = ResourceLoader.readByteGrid("monsters");
        eventTables = ResourceLoader.readRgbBlocks("a");
        // iconX and iconY are 1/32 of width and height. bottomY sits 1/32 above the bottom: at
        // 320 px high that is 310, which puts startY at 292.
        iconX = screenWidth >> 5;
        iconY = screenHeight >> 5;
        bottomY = screenHeight - (screenHeight >> 5);
        startX = iconX;
        startY = bottomY - 18;
        endX = iconX + 8;
        endY = screenHeight - 18;
        curX = startX;
        curY = startY;
        altSlotX = endX;
        altSlotY = endY;
    }


    /**
     * Computes the panel used by dialogs and the pause menu. Width is 124/128 of the screen, for
     * example 170 px on a 176 px screen, centred so that panelX is 3. Height defaults to three
     * text lines plus 36 px, and the panel's bottom sits 1/8 of the screen above the bottom edge.
     */
    public void updatePanelLayout() {
        cycleStep = 0;
        panelWidth = 124 * screenWidth >> 7;
        panelHeight = 3 * plainFont.getHeight() + 12 + 12 + 12;
        // drawStageText takes precedence over the screen-type sizes. It is cleared here, so it
        // affects only this one layout.
        if (drawStageText) {
            panelHeight = 2 * plainFont.getHeight() + 12 + 12 + 12;
            drawStageText = false;
        } else if (nextState == 3) {
            panelHeight = 76 * screenHeight >> 7;
        } else if ((nextState == 4
                || nextState == 6
                || nextState == 7)
                && portraitIndex != -1
                && portraitIndex < 6) {
            panelHeight = 48 * screenHeight >> 7;
        }
        panelX = screenWidth - panelWidth >> 1;
        panelY = screenHeight - panelHeight - (screenHeight >> 3);
        // dirty makes draw paint the panel on the next frame.
        dirty = true;
    }


    /**
     * Returns to field mode and requests state 2, which runs the whole game load sequence. With
     * finished false, that sequence includes resetting and reloading the saved game.
     */
    private void startLevel() {
        cleanupNeeded = false;
        mode = 0;
        positionRestored = false;
        transitionPhase = 0;
        changeState(2);
    }


    /**
     * Sets new-game values before a save is read over them. Starting expLevel at -1 lets
     * advanceLevel produce level 0 stats: maxHp 15, damage levelTier[0] = 1 and level
     * levelGrade[0] = 1. The player must already exist, which load step 3 ensures.
     */
    private void resetGameState() {
        stageIndex = 0;
        previousStage = 0;
        lastNormalStage = 0;
        clearCount = 0;
        chapter = 0;
        difficultyIndex = 0;
        player.setPixelPos(spawnX, spawnY);
        playerX = spawnX;
        playerY = spawnY;
        killCount = 0;
        money = 100;
        experience = 0;
        expLevel = -1;
        advanceLevel();
        magicSlot = 0;
        // Direction is set before resetFollowerPoses, which receives it together with the current action.
        player.facing = 1;
        player.resetAnimation();
        resetFollowerPoses(spawnX, spawnY, player.computeFrame(), player.facing);
        // Nulling these makes the next loadMap allocate fresh progress arrays through
        // initMapBuffers.
        clearedFlags = null;
        stageTargets = null;
        cellFlags = null;
        effectTimer = 0;
        for (int j = 0; j < 8; j++) {
            enabledFlags[j] = 0;
        }

        enabledFlags[0] = 1;
        descriptionLines = null;
        for (int j = 0; j < 4; j++) {
            itemIds[j] = -1;
            itemCounts[j] = 0;
        }
        delayTicks = 0;
        fadeDirection = 0;
        player.clearData();
        // Every element of companions must be non-null. The array length was fixed at class
        // initialization from maxFriends.
        for (int j = 0; j < friendObjects.length; j++) {
            friendObjects[j].companionCount = 0;
        }
        pickupTimer = 0;
        menuOpen = false;
    }


    /**
     * 按 depth 升序排列绘制列表
     */
    private void sortGameObjects() {
        // After pass i, slot i holds the largest depth among slots 0..i, so the first
        // drawCount entries end in ascending depth. Entries from drawCount on are never
        // touched. Every entry below drawCount must be non-null.
        for (int i = drawCount - 1; i >= 0; i--) {
            for (int j = 0; j < i; j++) {
                if (drawList[j].pixelY > drawList[i].pixelY) {
                    Unit tmp = drawList[j];
                    drawList[j] = drawList[i];
                    drawList[i] = tmp;
                }
            }
        }
    }


    /**
     * 将各图案的位掩码展开到 cellTypeMap，每位一个字节
     */
    private void expandPatternBits() {
        int out = 0;
        int slot = 0;
        for (int n = 0; n < patternCount; n++) {
            byte pattern = patternIds[slot];
            int mask = PATTERN_MASKS[pattern];
            for (int bit = 0; bit < patternBitCounts[pattern]; bit++) {
                // Writes bit `bit` of the mask as 0 or 1, lowest bit first. A mask of 15 with a
                // count of 4 yields 1,1,1,1. Bits beyond the mask's highest set bit come out 0.
                // The total written must fit the 256 bytes of cellTypeMap.
                cellTypeMap[out] = (byte) ((mask & 1 << bit) >> bit);
                out++;
            }
            slot += patternStrides[pattern];
        }
    }


    private void buildTileBuffer() {
        if (tileBuffer == null) {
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
        // Row-major walk: tile (col,row) is mapData[row*mapWidthTiles + col]. mapData must hold
        // at least mapWidthTiles*mapHeightTiles entries.
        for (int row = 0; row < mapHeightTiles; row++) {
            for (int col = 0; col < mapWidthTiles; col++) {
                setTile(col, row, mapData[index++]);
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
    public static int sinFixed(int angle) {
        return sineTable[angle & 0x1ff];
    }


    /**
     * 按 sin(angle + 128) 取值
     * 
     * @param angle 角度，一周为512
     * @return 放大32768倍的结果
     */
    public static int cosFixed(int angle) {
        return sinFixed(angle + 128);
    }


    protected void release() {
        releaseAll();
    }


    protected void onInterrupt() {
        commandResult = 2;
    }


    private boolean hasSavedGame() {
        Flags.close();
        if (Flags.readRecord("s", 1) == null) {
            return false;
        }
        Flags.close();
        return true;
    }


    private void loadGameRecords() {
        if (this.hasSavedGame()) {
            Flags.close();

            try {
                DataInputStream stream = Flags.openInput("s", 1);
                stageIndex =  stream.read();
                previousStage = stageIndex;
                lastNormalStage = stream.read();
                chapter = stream.read();
                clearCount = stream.read();
                killCount = stream.readInt();
                magicSlot = stream.readByte();
                money = stream.readInt();
                experience = stream.readInt();
                expLevel = stream.read();
                level = stream.read();
                player.damage = stream.read();
                player.hp = stream.read();
                player.maxHp = stream.read();
                player.companionCount = stream.readByte();

                for (int k = 0; k < 3; ++k) {
                    player.companionIds[k] = stream.readByte();
                }

                for (int k = 0; k < 8; ++k) {
                    enabledFlags[k] = stream.read();
                }

                for (int k = 0; k < 4; ++k) {
                    itemIds[k] = stream.readShort();
                    itemCounts[k] = stream.readByte();
                }

                difficultyIndex = stream.readByte();
                chosenIndex = stream.read();
                actionType = stream.read();
                int clearedLength  = stream.readInt();
                clearedFlags = new byte[clearedLength];

                for (int k = 0; k < clearedLength; ++k) {
                    clearedFlags[k] = stream.readByte();
                }

                int cellLength  = stream.readInt();
                cellFlags = new byte[cellLength];

                for (int k = 0; k < cellLength; ++k) {
                    cellFlags[k] = stream.readByte();
                }

                // The length is one unsigned byte, so stageTargets round-trips only with at most 255
                // entries.
                int dataLength  = stream.read();
                stageTargets = new byte[dataLength];

                for (int k = 0; k < dataLength; ++k) {
                    stageTargets[k] = stream.readByte();
                }

                if (stageIndex == 0) {
                    cleanupNeeded = false;
                    player.setPixelPos(spawnX, spawnY);
                    player.facing = 1 ;
                    this.resetFollowerPoses(spawnX,  spawnY, player.computeFrame(), player.facing);
                } else {
                    cleanupNeeded = true;
                    entryKind = stream.read();
                    player.eventParam = stream.read();
                    if (entryKind == 0) {
                        exitSide = stream.read();
                        offsetX = stream.readInt();
                        offsetY = stream.readInt();
                        player.facing = exitSide;
                    }
                }
                Flags.close();
            } catch (Exception ex) {
                System.out.println(new StringBuffer("readGameRecords error:").append(ex).toString());
            }
        }

    }


    private void saveGameRecords() {
        Flags.close();
        DataOutputStream stream = Flags.openOutput("s", 1);

        try {
            stream.writeByte(stageIndex);
            stream.writeByte(lastNormalStage);
            stream.writeByte(chapter);
            stream.writeByte(clearCount);
            stream.writeInt(killCount);
            stream.writeByte(magicSlot);
            stream.writeInt(money);
            stream.writeInt(experience);

            stream.writeByte(expLevel);
            stream.writeByte(level);
            stream.writeByte(player.damage);
            if (isHalfSize) {
                stream.writeByte(player.maxHp >> 1);
            } else {
                stream.writeByte(player.hp);
            }

            stream.writeByte(player.maxHp);
            stream.writeByte(player.companionCount);

            for (int k = 0; k < 3; ++k) {
                stream.writeByte(player.companionIds[k]);
            }

            for (int k = 0; k < 8; ++k) {
                stream.writeByte(enabledFlags[k]);
            }

            for (int k = 0; k < 4; ++k) {
                stream.writeShort(itemIds[k] );
                stream.writeByte(itemCounts[k]);
            }

            stream.writeByte(difficultyIndex);
            stream.writeByte(chosenIndex);
            stream.writeByte(actionType);
            int clearedLength = clearedFlags.length;
            stream.writeInt(clearedLength);

            for (int k = 0; k < clearedLength; ++k) {
                stream.writeByte(clearedFlags[k]);
            }

            int cellLength = cellFlags.length;
            stream.writeInt(cellLength);

            for (int k = 0; k < cellLength; ++k) {
                stream.writeByte(cellFlags[k]);
            }

            int dataLength = stageTargets.length;
            stream.writeByte(dataLength);

            for (int k = 0; k < dataLength; ++k) {
                stream.writeByte(stageTargets[k]);
            }

            stream.writeByte(entryKind);
            stream.writeByte(player.eventParam );
            stream.writeByte(exitSide);
            stream.writeInt(offsetX);
            stream.writeInt(offsetY);

        } catch (Exception ex) {
            System.out.println(new StringBuffer("writeGameRecords error:").append(ex).toString());
        }

        Flags.close();
    }


    private void deleteGameRecord() {
        try {
            RecordStore.deleteRecordStore("s");
        } catch (Exception ex) {
            System.out.println(new StringBuffer("deletaGameRecord error:").append(ex).toString());
        }

    }


    /**
     * 游戏 各种逻辑运行
     */
    public void engine(int elapsed, int nowTime) {


        int tmp;
        if (state != 1) {
            if (elapsed > 150) {
                elapsed = 150;
            }

            frameTicks += elapsed;
            if (loadStep == 18) {
                frameTicks = 0;
                ++loadStep;
            } else if (loadStep == 19) {
                loadStep = 0;
                resetTimer();
                frameTicks = 0;
            }

            if (frameTicks >= 25) {
                slotFlashTimer -= frameTicks;
                if (keyHandled) {
                    try {
                        onAction();
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer("acceptKeyAction:").append(ex).toString());
                    }
                }
                if (resumeMusic) {
                    if (mode == 1) {
                        setMusicTrack(52);
                    } else {
                        setMusicTrack(49);
                    }
                    resumeMusic = false;
                }

                if (state == 12) {
                    if (!storyScrolled && MenuScreen.canScroll(frameTicks)) {
                        storyScrolled = true;
                    }

                    dirty = true;
                    awaitingInput = false;
                } else if (state == 10) {
                    MenuScreen.scroll(frameTicks);
                    bannerTimer -= frameTicks;
                    // When the countdown drops below zero a choice is made automatically through
                    // selectHero(magicIndex).
                    if (bannerTimer < 0) {
                        handleHeroAction(selectHero(magicIndex));
                    }
                } else if (state == 2) {
                    try {
                        updateGame(frameTicks);
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer("gameEngine():").append(ex).toString());
                    }

                    animTick += frameTicks;
                } else if (state == 9) {
                    // Runs once: after 2040 ms energy becomes 1, so the wait does not repeat
                    // until energy is zeroed again.
                    if (energy == 0) {
                        delayTicks += frameTicks;
                        awaitingInput = true;
                        if (delayTicks >= 2040) {
                            dirty = true;
                            awaitingInput = false;
                            delayTicks = 0;
                            fadeDirection = 0;
                            energy = 1;
                        }
                    }
                } else if (state == 8) {
                    if (mode == 0) {
                        // The slide speeds up as coverSlide grows. With coverSlide 80 each cover
                        // moves 80 >> 3 = 10 pixels per tick until it reaches its resting x.
                        coverSlide += frameTicks;
                        MainMenu.coverOffsets[3] += coverSlide >> 3;
                        if (MainMenu.coverOffsets[3] > MainMenu.coverPositions[0][0]) {
                            MainMenu.coverOffsets[3] = MainMenu.coverPositions[0][0];
                        }

                        MainMenu.coverOffsets[4] -= coverSlide >> 3;
                        if (MainMenu.coverOffsets[4] < MainMenu.coverPositions[1][0]) {
                            MainMenu.coverOffsets[4] = MainMenu.coverPositions[1][0];
                        }
                    } else {
                        // In mode 1 coverSlide starts at 700 and falls, so the first tick moves
                        // each cover 700 >> 4 = 43 pixels. Each cover is held at one cover width
                        // past its resting x.
                        coverSlide -= frameTicks;
                        MainMenu.coverOffsets[3] -= coverSlide >> 4;
                        if (MainMenu.coverOffsets[3] < MainMenu.coverPositions[0][0] - MainMenu.coverImages[0].getWidth()) {
                            MainMenu.coverOffsets[3] = MainMenu.coverPositions[0][0] - MainMenu.coverImages[0].getWidth();
                        }

                        MainMenu.coverOffsets[4] += coverSlide >> 4;
                        if (MainMenu.coverOffsets[4] > MainMenu.coverPositions[1][0] + MainMenu.coverImages[0].getWidth()) {
                            MainMenu.coverOffsets[4] = MainMenu.coverPositions[1][0] + MainMenu.coverImages[0].getWidth();
                        }
                    }

                    awaitingInput = true;
                }

                if (releasePending) {
                    flushPendingAction();
                    if (inputHeld && state != 12) {
                        inputHeld = false;
                        visible = false;
                        // Once the 3000 ms slide has happened, held input disarms it and puts
                        // startY and endY back to the kept values, but only when savedStartY and endY
                        // are both non-zero.
                        if (armed && idleTime > 3000) {
                            armed = false;
                            if (savedStartY != 0 && endY != 0) {
                                startY = savedStartY;
                                endY = savedEndY;
                                moving = true;
                            }
                        }
                    }
                }

                if (state == 2) {
                    try {
                        if (mode == 0) {
                            // After 3000 ms without input, the current startY and endY are kept in
                            // savedStartY and savedEndY, then both shift down 30 and the slide begins.
                            if (armed && idleTime < 3000 && !inputHeld) {
                                idleTime += frameTicks;
                                if (idleTime > 3000) {
                                    savedStartY = startY;
                                    savedEndY = endY;
                                    startY += 30;
                                    endY += 30;
                                    moving = true;
                                }
                            }

                            if (moving) {
                                moving = stepTowardTarget(2);
                                if (!armed && !moving) {
                                    visible = false;
                                    tmp = 4;

                                    do {
                                        magicSlot = (magicSlot + 1) % 4;
                                    } while (--tmp > 0 && enabledFlags[slotOrder[magicSlot]] == 0);

                                    // 交换当前槽位与备用槽位的坐标
                                    tmp = curX;
                                    int savedY = curY;
                                    curX = altSlotX;
                                    curY = altSlotY;
                                    altSlotX = tmp;
                                    altSlotY = savedY;
                                }
                            }
                        }

                        if (!moving && !visible) {
                            visible = stepPosition();
                            if (visible) {
                                armed = true;
                                idleTime = 0;
                            }
                        }

                        if (inputHeld && idleTime < 3000) {
                            stepTowardTarget(2);
                        }
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer("switchBox error:").append(ex).toString());
                    }
                }

                animTicks += frameTicks;
                frameTicks = 0;
            }
        } else {
            try {
                runLoadStep();
            } catch (Exception ex) {
                System.out.println(new StringBuffer("loadResource error:").append(ex).toString());
            }
        }

    }


    /**
     * Each row of poseHistory holds six poses of four ints (tile x, tile y, frame, facing), so rows
     * are 24 wide. Filling every slot with one pose starts all followers stacked on that spot
     * instead of replaying stale positions.
     */
    private void resetFollowerPoses(int pixelX, int pixelY, int frame, int facing) {
        for(int row = 0; row < poseHistory.length; ++row) {
            for(int slot = 0; slot < 6; ++slot) {
                poseHistory[row][slot * 4] = pixelX;
                poseHistory[row][slot * 4 + 1] = pixelY;
                poseHistory[row][slot * 4 + 2] = frame;
                poseHistory[row][slot * 4 + 3] = facing;
            }
        }

        this.poseSlot = 0;

        // Rows are indexed by follower order k while the unit comes from player.companionIds[k]. So
        // player.companionCount must not exceed the row count or the three entries kept in player.companionIds.
        for(int k = 0; k < player.companionCount; ++k) {
            friendObjects[player.companionIds[k]].setPixelPos(poseHistory[k][this.poseSlot * 4], poseHistory[k][this.poseSlot * 4 + 1]);
            friendObjects[player.companionIds[k]].facing = poseHistory[k][this.poseSlot * 4 + 3];
            friendObjects[player.companionIds[k]].cachedFrame = this.followerFrame(poseHistory[k][this.poseSlot * 4 + 2], poseHistory[k][this.poseSlot * 4 + 3], player.companionIds[k]);
        }

    }


    private int followerFrame(int frame, int facing, int kind) {
        int result = 0;
        if (kind == 0) {
            if (frame >= 256) {
                result = frame;
            } else {
                result = frame - 2 * facing;
            }
        } else if (kind == 1) {
            if (frame >= 256) {
                result = (frame - 256) % 2 + 256;
            } else {
                result = 2 * (frame / 5) + frame % 2;
            }
        }

        return result;
    }


    /**
     * Followers trail the player through a ring of six poses per row. Each call stores the
     * player's pose in row 0 at the current slot, pushes that slot down one row and then advances
     * poseSlot. After a call, row k at that slot holds the pose from 6k calls back. Follower k
     * then reads the next slot, so it lags 5 + 6k calls and follower 0 lags 5.
     */
    private void recordPlayerPose() {
        for(int row = poseHistory.length - 1; row > 0; --row) {
            poseHistory[row][this.poseSlot * 4] = poseHistory[row - 1][this.poseSlot * 4];
            poseHistory[row][this.poseSlot * 4 + 1] = poseHistory[row - 1][this.poseSlot * 4 + 1];
            poseHistory[row][this.poseSlot * 4 + 2] = poseHistory[row - 1][this.poseSlot * 4 + 2];
            poseHistory[row][this.poseSlot * 4 + 3] = poseHistory[row - 1][this.poseSlot * 4 + 3];
        }

        poseHistory[0][this.poseSlot * 4] = player.pixelX;
        poseHistory[0][this.poseSlot * 4 + 1] = player.pixelY;
        poseHistory[0][this.poseSlot * 4 + 2] = player.computeFrame();
        poseHistory[0][this.poseSlot * 4 + 3] = player.facing;
        this.poseSlot = ++this.poseSlot % 6;

        for(int k = 0; k < player.companionCount; ++k) {
            friendObjects[player.companionIds[k]].setPixelPos(poseHistory[k][this.poseSlot * 4], poseHistory[k][this.poseSlot * 4 + 1]);
            friendObjects[player.companionIds[k]].cachedFrame = this.followerFrame(poseHistory[k][this.poseSlot * 4 + 2], poseHistory[k][this.poseSlot * 4 + 3], player.companionIds[k]);
        }

    }


    /**
     *  进入新地图
     */
    public void enterStage(int eventIndex) {
        // An enemy whose group equals eventIndex must be among the first enemyCount entries, since
        // findEnemyByGroup returns -1 otherwise.
        this.eventIndex = eventIndex;
        int enemyIndex = this.findEnemyByGroup(eventIndex);
        this.pendingX = enemies[enemyIndex].posX;
        this.pendingY = enemies[enemyIndex].posY;
        mode = 1;
        moving = false;
        this.idleTime = 0;
        this.startX = iconX;
        this.startY = bottomY - 18;
        this.endX = iconX + 8;
        this.endY = screenHeight - 18;
        this.curX = this.startX;
        this.curY = this.startY;
        this.altSlotX = this.endX;
        this.altSlotY = this.endY;
        awaitingInput = true;
        this.seedOffset = this.eventIndex + chapter;
        this.seedOffset %= 1;
        this.seedOffset += arenaMaps[arenaIndex];
        cleanupNeeded = false;
        changeState(2);
    }


    private int findEnemyByGroup(int group) {
        for(int k = 0; k < enemyCount; ++k) {
            if (enemies[k].group == group) {
                return k;
            }
        }

        return -1;
    }


    private void releaseAll() {
        this.releaseSprites(eventSprites);
        this.releaseSprites(enemies);
    }


    private void releaseSprites(Unit[] units) {
        int length = units.length;

        for(int k = 0; k < length; ++k) {
            if (units[k] != null) {
                units[k].releaseResources();
                units[k] = null;
            }
        }

        System.gc();
    }


    public static boolean isSpecialId(int id) {
        boolean found = false;

        for(int k = 0; k < specialStageIds.length; ++k) {
            if (id == specialStageIds[k]) {
                found = true;
                break;
            }
        }

        return found;
    }


    /**
     * Runs one numbered step per call. runLoadStep bumps loadStep, so the branches execute
     * in numeric order 1 to 16 whatever their order here.
     */
    private void runGameLoadStep() {
        if (loadStep == 1) {
            releaseAll();
            dialogCheckPending = true;
            talkNpc = -1;
            portraitIndex = -1;
            if (tileAtlas == null) {
                tileAtlas = Image.createImage(6 * tileSize, patternSlots * tileSize);
            }
        } else if (loadStep == 2) {
            loadImage(Unit.TYPE_INDEX[13]);
        } else {
            byte typeIndex;
            if (loadStep == 3) {
                if (player == null) {
                    typeIndex = Unit.TYPE_INDEX[13];
                    bannerImage = unitImages[typeIndex];
                    player = new Unit(0, 0, unitImages[typeIndex]);
                    this.initWaveUnits();
                    this.addBombs();
                }

                for(int k = 0; k < friendObjects.length; ++k) {
                    if (friendObjects[k] == null) {
                        friendImages[k] = null;
                        typeIndex = Unit.TYPE_INDEX[15 + k];
                        loadImage(typeIndex);
                        friendImages[k] = unitImages[typeIndex];
                        friendObjects[k] = new Unit(0, k + 1, unitImages[typeIndex]);
                    }

                    friendObjects[k].clearKeys();
                }

                player.clearKeys();
                coverSlide = 0;
                MainMenu.coverOffsets[3] = MainMenu.coverPositions[0][0] - GameMIDlet.screenWidth / 2;
                MainMenu.coverOffsets[4] = MainMenu.coverPositions[1][0] + GameMIDlet.screenWidth / 2;
                player.hurtTimer = -500;
                player.deadTime = 0;
                player.lastTrigger = 127;
                dialogDelay = 0;
                alertTimer = 0;
                chargeTimer = 0;
                energy = 8000 * level / 10;
                victoryTimer = 0;
                healTimer = 0;
                if (isSpecialId(stageIndex)) {
                    setFreezeTime(2000);
                    dialogDelay = 2000;
                }
            } else if (loadStep == 4 && !finished) {
                player.resetDestination();
                resetGameState();
                loadGameRecords();
            } else if (loadStep == 5 && haloImage == null) {
                haloImage = ResourceLoader.getImage(20);
            } else if (loadStep == 9) {
                try {
                    resetTrail();
                    enemiesLeft = 0;
                    dialogSoundPlayed = false;
                    resumeMusic = true;
                    if (mode == 0) {
                        ProjectilePool.resetFrom(35);
                        loadMap(stageIndex);
                    } else {
                        loadMap(seedOffset);
                        createMonsters(player.targetFlag);
                        enterBattlePositions();
                        if (isSpecialId(stageIndex)) {
                            mapData[(mapHeightTiles - 1) * mapWidthTiles + (mapWidthTiles >> 1)] = 0;
                        }

                        enemiesLeft = enemyCount;
                    }
                } catch (Exception ex) {
                    System.out.println(new StringBuffer("loadingState == 9 error:").append(ex).toString());
                }

                positionRestored = false;
            } else if (loadStep == 10) {
                this.clearActiveBlocks();
            } else if (loadStep == 6) {
                if (panelImage == null) {
                    panelImage = ResourceLoader.getImage(24);
                }

                try {
                    if (dialogImages[0] == null) {
                        dialogImages[0] = Image.createImage("/dlgBg0.png");
                    }

                    for(int k = 0; k < guiImages.length; ++k) {
                        if (guiImages[k] == null) {
                            guiImages[k] = Image.createImage(new StringBuffer("/gui").append(k).append(".png").toString());
                        }
                    }
                } catch (Exception ex) {
                    System.out.println(new StringBuffer("create gui Image error:").append(ex).toString());
                }
            } else if (loadStep == 15) {
                buildTileBuffer();
            } else if (loadStep == 11) {
                buildDrawList();
            } else if (loadStep == 12) {
                this.findMarkedNpc();
            } else if (loadStep == 7 && portraitImage == null) {
                portraitImage = ResourceLoader.getImage(22);

                try {
                    if (magicImages[0] == null) {
                        magicImages[0] = Image.createImage("/magicAttack.png");
                    }

                    if (magicImages[1] == null) {
                        magicImages[1] = Image.createImage("/magicAttack2.png");
                    }

                    if (magicImages[2] == null) {
                        magicImages[2] = Image.createImage("/magicAttack3.png");
                    }

                    if (magicImages[3] == null) {
                        magicImages[3] = Image.createImage("/magicAttack4.png");
                    }

                    if (magicImages[4] == null) {
                        magicImages[4] = Image.createImage("/magicAttack1.png");
                    }
                } catch (Exception ex) {
                    System.out.println(new StringBuffer("create magic Image error:").append(ex).toString());
                }
            } else if (loadStep == 8 && cardImage == null) {
                cardImage = ResourceLoader.getImage(43);
                if (iconImage == null) {
                    iconImage = ResourceLoader.getImage(44);
                }
            } else if (loadStep == 13) {
                if (mode == 0 && cleanupNeeded) {
                    this.placeAtEntry();
                    this.resetFollowerPoses(player.pixelX, player.pixelY, player.computeFrame(), player.facing);
                }
            } else if (loadStep == 14) {
                if (clearCount >= 22) {
                    Flags.setOption(8, 0);
                    deleteGameRecord();
                } else {
                    saveGameRecords();
                }
            } else if (loadStep == 16) {
                if (mode == 1) {
                    coverSlide = 700;
                    MainMenu.coverOffsets[3] = MainMenu.coverPositions[0][0];
                    MainMenu.coverOffsets[4] = MainMenu.coverPositions[1][0];
                    state = 8;
                }

                isHalfSize = false;
                finished = true;
            }

        }
    }


    /**
     * 生成怪物
     */
    private void createMonsters(int groupIndex) {
        // A spawnTable row holds the money reward as an unsigned byte, then a signed pair count,
        // then one kind/count byte pair per monster. A count of zero or less spawns nothing. A
        // monster that fails is logged and skipped so the rest still spawn.
        int pos = 0;
        this.battleMoney = spawnTable[groupIndex][pos++] & 0xff;
        int remaining = spawnTable[groupIndex][pos++];
        this.battleExp = 0;
        int monsterIndex = 0;

        while(remaining > 0) {
            byte kind = spawnTable[groupIndex][pos++];
            byte count = spawnTable[groupIndex][pos++];

            try {
                addEnemies(monsterIndex, groupIndex, kind, count);
            } catch (Exception ex) {
                System.out.println(new StringBuffer("createMonsters error:").append(ex).toString());
            }

            --remaining;
            ++monsterIndex;
        }

    }


    /**
     * 按加载步骤加载资源
     */
    private void runLoadStep() {
        menuOpen = true;
        if (nextState == 12) {
            if (loadStep == 1) {
                cycleStep = 0;
                int boxHeight = (screenHeight << 2) / 5;
                MenuScreen.showDialog(0, screenHeight, screenWidth, 4 * boxHeight, 0, 0, -1);
                MenuScreen.setText(ResourceLoader.getString(actionType));
                loadStep = 16;
            }
        } else if (nextState != 4 && nextState != 6 && nextState != 7 && nextState != 11) {
            if (nextState == 9) {
                if (loadStep == 1) {
                    cycleStep = 0;
                    int boxHeight = (screenHeight << 2) / 5;
                    MenuScreen.showDialog(0, screenHeight - boxHeight >> 1, screenWidth, boxHeight, 0, 1, -1);
                    String[] args = {new StringBuffer().append("").append(killCount).toString()};
                    MenuScreen.setText(ResourceLoader.getFormattedString(ResourceLoader.TAG_39, args));
                    fadeDirection = 1;
                    delayTicks = 0;
                    energy = 0;
                    loadStep = 16;
                }
            } else if (nextState == 3) {
                if (loadStep == 1) {
                    updatePanelLayout();
                } else if (loadStep == 2) {
                    resetLayout();
                }

                if (loadStep == 3) {
                    buildStatLines();
                } else if (loadStep == 4) {
                    buildMoneyLines();
                    for (int k = 0; k < 4; k++) {
                        if (enabledFlags[slotOrder[k]] != 0) {
                            selectedSlot = k;
                            hasSelection = true;
                            break;
                        }
                    }
                    loadStep = 16;
                }
            } else if (nextState == 5) {
                actionFlag = false;
                menuOpen = false;
                if (loadStep == 1) {
                    buildDialogText();
                    loadStep = 16;
                }
            } else {
                try {
                    runGameLoadStep();
                } catch (Exception ex) {
                    System.out.println(new StringBuffer("initGame error:").append(ex).toString());
                }
            }
        } else if (loadStep == 1) {
            // portraitIndex becomes 5 for the first set of dialog texts and 0 for the second set. It
            // becomes -1 for the ending or result text and is left as it is otherwise.
            if (actionType != 96 && actionType != 98 && actionType != 100 && actionType != 103 && actionType != 105
                    && actionType != 106 && actionType != 107 && actionType != 108 && actionType != 109
                    && actionType != 111 && actionType != 112 && actionType != 114 && actionType != 115
                    && actionType != 117 && actionType != 118) {
                if (actionType != 47 && actionType != 97 && actionType != 99 && actionType != 101
                        && actionType != 110 && actionType != 113 && actionType != 116) {
                    if (actionType == 79 || actionType == ResourceLoader.TAG_39) {
                        portraitIndex = -1;
                    }
                } else {
                    portraitIndex = 0;
                }
            } else {
                portraitIndex = 5;
            }

            // 读取的字节值按无符号处理
            if (actionType < 0) {
                actionType += 256;
            }

            try {
                showDialog(ResourceLoader.getFormattedString(actionType, textArgs));
            } catch (Exception ex) {}
            loadStep = 16;
        }

        if (loadStep == 17) {
            awaitingInput = true;
            state = nextState;
        }

        loadStep++;
    }


    private void changeState(int idx) {
        // A request made while state is already 1 is ignored, so the first requested screen wins.
        // previousState keeps the state left behind.
        if (state != 1) {
            previousState = state;
            state = 1;
            nextState = idx;
            loadStep = 0;
            MenuScreen.savedAlign = 0;
        }
    }


    /* Fades the flash color toward blue while the energy is full and the current magic is owned */
    private int fadeColor(int normalColor, int flashColor) {

       if ((this.energy >= 8000) && (enabledFlags[slotOrder[magicSlot]] != 0)) {
           int capped = this.energy;

           // Past full energy the excess is taken modulo 1024 and capped at 400, so the color
           // cycles. It starts at (200, 200, 255), reaches flashColor 400 units later and holds it
           // for the other 624. Energy 8200 gives baseWeight = flashWeight = 200, an even mix.
           capped = 8000 + (this.energy - 8000 & 0x3ff);

           if (capped > 8400)
               capped = 8400;
           int baseWeight = 8400 - capped;
           int flashWeight = 400 - baseWeight;
           return

        (((flashColor >> 16 & 0xFF) * flashWeight / 400 + baseWeight * 200 / 400 << 16) |
                    ((flashColor & 0xFF00) >> 8) * flashWeight / 400 + baseWeight * 200 / 400 << 8) |
                   (flashColor & 0xFF) * flashWeight / 400 + baseWeight * 255 / 400;
       }

       return normalColor;
    }


    private void drawHealthBar(int offsetX, int offsetY, Graphics g) {

       int x = offsetX + 2;
       int y = offsetY + 2;

       g.setClip(0, 0, screenWidth, screenHeight);

       g.setColor(16531777);
       g.fillRect(x, y, player.hp * 36 / player.maxHp, 2);
    }


    private void drawEnergyBar(int offsetX, int offsetY, Graphics g) {
        int x = offsetX + 2;
        int y = offsetY + 2;
        int shown = this.energy;

        // The bar never shows less than level tenths of full. With level 5 and energy
        // 1000 it shows 4000, 13 of 26 pixels, filled upward from the bottom.
        if (shown > 8000)
            shown = 8000;
        else {
            int min = 8000 * level / 10;
            if (shown < min) {
                shown = min;
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(fadeColor(-12993537, -14090241));

        int height = 26;
        g.fillRect(x, y + height - shown * height / 8000, 2, shown * height / 8000);
    }


    private void setMusicTrack(int trackId) {
        // The same track is not restarted. activate sets currentMusic to an unused value so the
        // next call always plays.
        if (currentMusic != trackId) {
            sharedSound.play(trackId, -1); // loop endlessly
            currentMusic = trackId;
        }
    }


    private void updateGame(int dt) {
        if (fadeDirection == 0) {
            delayTicks -= dt;
        }
        else {
            delayTicks += dt;
        }

        if (clearCount >= stageSettings[chapter * 4]) {
            stepTransition();
        }

        healTimer -= dt;

        effectTimer -= dt;

        alertTimer -= dt;

        if (beamTimers[0] > 0) {
            beamTick++;
            // beamTick counts frames, not time, so beamTimers are armed ten frames apart until
            // beamsStarted reaches 3.
            if (beamTick % 10 == 0 && beamsStarted < 3) {
                beamTimers[beamsStarted] = 1000;
                beamsStarted++;
            }
        }

        for (int i = 0; i < 3; i++) {
            if (beamTimers[i] > 0) {
                beamTimers[i] -= (dt / 4);
            }
        }

        dialogDelay -= frameTicks;

        if (victoryTimer > 0) {
            victoryTimer -= dt;
            if (victoryTimer <= 0) {
                markCleared();
                victoryTimer = -1;
            }
        }

        if (pickupTimer > 0) {
            pickupTimer -= dt;
            if (pickupTimer <= 0) {
                // entityData has six bytes per item. Byte 3 set means the pickup advances the stage,
                // and byte 4 picks the kind of advance.
                if (entityData[player.lastTrigger * 6 + 3] == 1) {

                    if (entityData[player.lastTrigger * 6 + 4] == 1) {
                        advanceStage(false);
                    }
                    else {
                        advanceStage(true);
                    }
                }
                changeState(4);
                cellFlags[stageIndex * 8 + player.lastTrigger] = 127;
                player.lastTrigger = 127;
            }
        }

        chargeTimer -= dt;

        // collided flags are cleared before any update, so every update starts from false.
        for (int i = 0; i < enemyCount; i++) {
            enemies[i].collided = false;
        }
        for (int i = 0; i < npcCount; i++) {
            eventSprites[i].collided = false;
        }
        player.tick(dt, mapData);

        if (mode == 0) {
            if (player.hasMoved() && (player.companionCount > 0)) {
                recordPlayerPose();
            }
        }

        cooldown -= dt;
        if (cooldown > 0) {
            setFreezeTime(cooldown);
        }

        if (spawnPhaseActive) {
            spawnStep();
        }

        if (bombVolleyActive) {
            if ((System.currentTimeMillis() - this.lastBombMillis) > 100L) {
                this.lastBombMillis = System.currentTimeMillis();
                launchBombStep();
            }
        }

        /* once no follower slot is active any more, the pending strike hits the enemies */
        if (player.angleSet) {
            boolean allIdle = true;
            // Any follower slot still flagged active in ProjectilePool puts the strike off to a
            // later frame.
            for (int i = 0; i < spawnCount; i++) {
                int slotId = player.slots[i];

                if (ProjectilePool.state[slotId] == 1) {
                    allIdle = false;
                }
            }

            if (allIdle) {
                player.angleSet = false;
                for (int i = 0; i < enemyCount; i++) {
                    Unit p = enemies[i];
                    if (p.state != 4 &&
                        ((p.chargeTime <= 0) || (p.chargeTime > 1000))) {
                        p.takeDamage(40);
                        p.applyKnockback(0);
                    }
                }
            }
        }

        for (int i = 0; i < enemyCount; i++) {
            enemies[i].tick(dt, mapData);
        }

        for (int i = 0; i < npcCount; i++) {
            eventSprites[i].tick(dt, mapData);
        }

        if (mode == 1) {

            try {
                for (int i = 0; i < player.companionCount; i++) {
                    friendObjects[player.companionIds[i]].tick(dt, mapData);
                }
            } catch (Exception e) {
                System.out.println("friend engine error:" + e);
            }

            ProjectilePool.updateAll(dt);

            for (int i = 0; i < trailCount; i++) {
                trailTimers[i] -= 2 * dt;
            }

        }

        energy += dt / 2;

        if (enemiesLeft == 0) {
            energy = 8000 * level / 10;
        }

        try {
            sortGameObjects();
        }
        catch (Exception ex) {
            System.out.println("sortGameObject error:" + ex);
        }

        if (player.wallHit) {
            stageIndex = player.eventArg;

            entryKind = 1;
            cleanupNeeded = true;
            changeState(2);

            player.wallHit = false;
        }
        else if (player.triggerSkipped) {
            actionType = ResourceLoader.TAG_36;
            textArgs = null; // no params

            changeState(4);
            player.triggerSkipped = false;
        }
        else if (player.eventId != -1) {
            // Activate event with given EventId
            actionType = player.eventId;
            if (stageIndex == 0) {
                chosenIndex = actionType;
            }
            textArgs = null; // no params

            changeState(4);

            player.eventId = -1;
        }
        else if (player.lastTrigger != 127 && pickupTimer <= 0) {
            byte evType = entityData[player.lastTrigger * 6 + 2];
            textArgs = null;
            int id = -1;
            int addMoney = 0;
            switch (evType) {
                case 0:
                    actionType = 91;
                    enabledFlags[0] = 1;
                    break;
                case 1:
                    actionType = 90;
                    enabledFlags[1] = 1;
                    break;
                case 2:
                    actionType = 84;
                    enabledFlags[2]++;
                    break;
                case 3:
                    actionType = 89;
                    enabledFlags[3] = 1;
                    break;
                case 4:
                    actionType = 92;
                    enabledFlags[4] = 1;
                    magicSlot = 2;
                    selectedSlot = 2;
                    hasSelection = true;
                    break;
                case 5:
                    actionType = 93;
                    enabledFlags[5] = 1;
                    magicSlot = 1;
                    selectedSlot = 1;
                    hasSelection = true;
                    break;
                case 6:
                    actionType = 94;
                    enabledFlags[6] = 1;
                    magicSlot = 0;
                    selectedSlot = 0;
                    hasSelection = true;
                    break;
                case 7:
                    actionType = 95;
                    enabledFlags[7] = 1;
                    magicSlot = 3;
                    selectedSlot = 3;
                    hasSelection = true;
                    break;
                case 10:
                    actionType = 85;
                    id = 494;
                    break;
                case 11:
                    actionType = 86;
                    id = 508;
                    break;
                case 12:
                    addMoney = 20;
                    break;
                case 13:
                    actionType = 87;
                    id = 536;
                    break;
                case 14:
                    actionType = 88;
                    id = 550;
                    break;
                default:
                    break;
            }
            if (id != -1) {
                boolean added = false;

                for (int i = 0; i < 4; i++) {
                    if (itemIds[i] == id) {
                        itemCounts[i]++;
                        added = true;
                        break;
                    }
                }

                if (added == false) {
                    for (int i = 0; i < 4; i++) {
                        if (itemIds[i] == -1) {
                            itemIds[i] = (short) id;
                            itemCounts[i] = 1;
                            break;
                        }
                    }
                }
            }

            if (addMoney > 0) {
                String[] args = {"" + addMoney};
                this.actionType = ResourceLoader.TAG_37;
                textArgs = args;

                money += addMoney;
            }

            pickupTimer = 1000;
            setFreezeTime(1000);

        }
        else {
            if (player.targetGroup != -1) {

                if (mode == 0) {
                    state = 8;
                }
                else if (player.isAlive() == false) {
                    if (isHalfSize == false) {
                        if (enabledFlags[2] != 0) {
                            // A revive charge restores half of maxHp and is spent. Without one,
                            // the sound plays only on the frame when immuneTimer is exactly 2000.
                            player.heal(player.maxHp >> 1);
                            enabledFlags[2]--;
                            player.immuneTimer = 0;
                        }
                        else {
                            if (player.immuneTimer == 2000) {
                                super.sound.play(53, 1);
                            }
                            if (player.immuneTimer <= 0) {
                                handleDefeat();
                            }
                        }
                    }
                }
                else if (enemiesLeft == 0 && victoryTimer == 0) {
                    victoryTimer = 2000;
                    setFreezeTime(2000);
                    super.sound.play(51, 1);
                    menuOpen = false;
                }
            } else {
                if (dialogCheckPending && dialogDelay <= 0) {
                    try {
                        this.promptDialog();
                    } catch (Exception e) {
                        System.out.println("promptDialog() error:" + e);
                    }
                }

                boolean canTalk = false;

                if (this.transitionPhase == 0) {

                    for (int i = 0; i < npcCount; i++) {
                        if (Math.abs(player.posX - eventSprites[i].posX) <=
                            (tileSize << 16) + (tileSize << 15) &&
                            Math.abs(player.posY - eventSprites[i].posY) <=
                            (tileSize << 16) + (tileSize << 15)) {
                            byte schedule = levelData[i][0];
                            byte start = levelData[i][1 + schedule * 3];
                            byte end = levelData[i][1 + schedule * 3 + 1];

                            if (clearCount >= start && clearCount < end &&
                                eventSprites[i].type != 13 &&
                                eventSprites[i].type != 14) {
                                this.talkNpc = i;
                                canTalk = true;
                                break;
                            }
                        }
                    }
                }
                if (canTalk == false) {
                    talkNpc = -1;
                }
            }
            try {
                checkEdgeExit();
            }
            catch (Exception ex1) {
                System.out.println("heroOutOfMap() error:" + ex1);
            }
        }
    }


    private void stepTransition() {
        switch (transitionPhase) {
            case 0: /* Start fade out */
                super.sound.stop();
                menuOpen = false;
                ResourceLoader.clearImages();
                for (int i = 0; i < patternImages.length; i++) {
                    if (patternImages[i] != null) {
                        patternImages[i] = null;
                    }
                }
                System.gc();
                break;

            case 1:
                break;

            case 3:
                delayTicks = 0;
                fadeDirection = 0;
                transitionPhase = 4;
                return;

            case 4: /* Load the next stage */
                player.hp = player.maxHp;

                stageIndex = stageSettings[chapter * 4 + 1];

                cleanupNeeded = false;
                changeState(2);

                player.setPixelPos(stageSettings[chapter * 4 + 2] * tileSize + 8,
                               stageSettings[chapter * 4 + 3] * tileSize + tileSize);

                player.facing = 1;
                player.resetAnimation();

                if (chapter >= 4)
                    player.facing = 2;

                transitionPhase = 5;
                delayTicks = 2048;
                return;

            case 6: /* Show the stage number text */
                chapter++;
                this.actionType = ResourceLoader.TAG_38;
                textArgs = new String[]{"" + (chapter + 1)};
                drawStageText = true;
                changeState(4);
                // Must come after changeState, which resets savedAlign to 0.
                MenuScreen.savedAlign = 1;
                transitionPhase = 0;
                return;

            default:
                return;
        }
        fadeDirection = 1;
        delayTicks = 0;
        transitionPhase = 2;
        state = 2;
    }


    /**
     * Starts the first dialog whose trigger value matches the cleared count
     * or the progress of the current map.
     */
    private void promptDialog() {

        dialogCheckPending = false;

        int idx = 0;
        int len = dialogTriggers.length / 3;
        for (int i = 0; i < len; i++, idx += 3) {
            boolean byProgress = true;
            if (dialogTriggers[idx + 2] == 1) {
                byProgress = false;
            }
            if (byProgress &&
                (dialogTriggers[idx] == clearCount) ||
                (byProgress == false) &&
                (dialogTriggers[idx] == stageTargets[stageIndex])) {

                if (byProgress) {
                    advanceStage(true);
                }
                else {
                    advanceStage(false);
                }

                actionType = dialogTriggers[idx + 1];

                chosenIndex = actionType;

                textArgs = null;

                changeState(4);

                break;
            }
        }
    }


    /**
     * Order is followers, player, event sprites whose window contains clearCount, then enemies;
     * DRAW_LIST_SIZE must cover the total. Clearing first drops references left over from a longer
     * list.
     */
    private static void buildDrawList() {
        /* First, set everything to null */
        for (int i = 0; i < DRAW_LIST_SIZE; i++) {
            drawList[i] = null;
        }

        System.gc();

        /* Followers come first */
        for (int i = 0; i < player.companionCount; i++) {
            drawList[i] = friendObjects[player.companionIds[i]];
        }

        drawList[player.companionCount] = player;
        drawCount = player.companionCount + 1;

        for (int i = 0; i < npcCount; i++) {
            byte schedule = levelData[i][0];
            byte start = levelData[i][1 + schedule * 3];
            byte end = levelData[i][1 + schedule * 3 + 1];

            if (clearCount >= start && clearCount < end) {
                drawList[drawCount] = eventSprites[i];
                drawCount++;
            }
        }

        for (int i = 0; i < enemyCount; i++) {
            drawList[drawCount] = enemies[i];
            drawCount++;
        }
    }


    protected void loadResources() {

        splashImage1 = ResourceLoader.getImage(45);

        splashImage2 = ResourceLoader.getImage(47);
    }


    protected boolean updateIntro(int elapsed, int nowTime) {
       boolean running = true;

       if (splashPhase == -1) {
           nextTime = nowTime + 2000;

           splashPhase = 0;

       }       else if ((splashPhase == 0) &&
                  (nextTime < nowTime || this.screenPressed == true)) {
           nextTime = nowTime + 2000;

           splashPhase = 2;
           screenPressed = false;

           splashImage1 = null;
       }       else if ((splashPhase == 2) &&
                  (nextTime < nowTime || this.screenPressed == true)) {
           splashPhase = -1;
           running = false;

           screenPressed = false;
           // Setting 9 equal to 0 means sound is on, as in onGameFrame.
           if (Flags.getOption(9) == 0) {
               super.sound.play(49, -1);
           }
           splashImage2 = null;
           System.gc();
       }

       return running;
    }


    protected void drawIntro(Graphics g) {

        if (splashPhase == 0) {
            g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            g.setColor(-1);
            g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if (splashImage1 != null) {
                g.drawImage(splashImage1, GameMIDlet.screenWidth >> 1,
                            GameMIDlet.screenHeight >> 1,
                            Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if (splashPhase == 2) {
            g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            g.setColor(-1);
            g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if (splashImage2 != null) {
                g.drawImage(splashImage2, GameMIDlet.screenWidth >> 1,
                            GameMIDlet.screenHeight >> 1,
                            Graphics.HCENTER | Graphics.VCENTER);
            }
        }

    }


    protected void onGameFrame() {
        boolean soundOn = false;
        if (Flags.getOption(9) == 0) {
            soundOn = true;
        }
        super.sound.setEnabled(soundOn);
    }


    /**
     * Get the distance level of the given offset
     * @param x int
     * @param y int
     * @return int
     */
    public static int getDistanceLevel(int x, int y) {
        int absX = Math.abs(x);
        int absY = Math.abs(y);

        if (absX <= tileSize << 16 &&
            absY <= tileSize << 16) {
            return 0;
        }
        else if ((absX <= tileSize << 17 &&
                  absY <= tileSize << 17)) {
            return 1;
        }
        else {
            return 2;
        }
    }


    public void activate() {
        commandResult = 0;
        keyReady = true;
        keyHandled = false;
        releasePending = false;
        pendingCount = 0;

        super.canvas.setSoftCommand(backCommand, titleImage);

        try {
            Flags.setOption(15, 0);
        }
        catch (Exception ex) {
            System.out.println("MingEmperor.initGUI()" + ex);
        }

        awaitingInput = true;

        if (Flags.getOption(16) == 0) {
            Flags.setOption(8, 1);

            deleteGameRecord();

            finished = false;
            actionType = 45;
            textArgs = null; // no params
            changeState(12);
            storyScrolled = false;

        }        else {
            if (MenuScreen.dialogSaved) {

                dirty = true;

                MenuScreen.showDialog(MenuScreen.savedX, MenuScreen.savedY, MenuScreen.savedWidth,
                                     MenuScreen.savedHeight, MenuScreen.savedStyle, MenuScreen.savedAlign,
                                     MenuScreen.savedColor);

                MenuScreen.setText(MenuScreen.savedText);

                for (int i = 0; i < cycleStep; i++) {
                    MenuScreen.moveSelection(1);
                }
            }

            if (finished == false && state != 12) {
                startLevel();
            }
        }

        super.sound.stop();
        if (menuOpen) {
            resumeMusic = true;
        }

        /* force the music to be restarted */
        currentMusic = -65535;

    }


    protected void clearScreen(Graphics g) {
        if (Flags.getState() != 1) {
            g.setColor(2166800);
            g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        }
    }


    public void beforeEngine() {
        if (commandResult == 1) {
            super.canvas.removeSoftCommand(backCommand);

            super.mainMenu.handleBackKey(1);

        }        else if (commandResult == 2) {
            if (state != 1 &&
                state != 12) {
                player.clearKeys();
            }
            super.sound.stop();

            super.canvas.removeSoftCommand(backCommand);

            super.mainMenu.handleBackKey(2);

        }

        commandResult = 0;
    }


    private void drawTabBar(Graphics g) {

        g.setClip(0, 0, screenWidth, screenHeight);

        int tabWidth = guiImages[2].getWidth();
        int tabHeight = 24;

        // Centers the strip of tabs, each tabSpacing apart, then moves to the selected tab. With
        // screenWidth 176, tabWidth 40 and the defaults, (176 - 106) / 2 = 35, and cursorIndex 2
        // gives 79.
        int sx = (screenWidth - ((this.tabCount - 1) * this.tabSpacing +
                               tabWidth) >> 1) +
                 cursorIndex * this.tabSpacing;

        int sy = panelY - tabHeight + 4;

        g.clipRect(sx, sy, tabWidth, tabHeight);

        /* Tab: Open part */
        g.drawImage(guiImages[2], sx, sy, Graphics.TOP | Graphics.LEFT);

        sy += 5;

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(plainFont);
        g.setColor(-12505831);

        /* TEXT */
        int len = tabTitleLines[cursorIndex].length;
        for (int i = 0; i < len; i++) {
            String title = tabTitleLines[cursorIndex][i];
            int strYoff = plainFont.getHeight() * i;
            int strXoff = (tabWidth - plainFont.stringWidth(title)) >> 1;
            g.drawString(title, sx + strXoff, sy + strYoff, Graphics.TOP | Graphics.LEFT);
        }

        /* Tab content */
        sy = panelY + 6;
        sx = panelX + 6;

        tabWidth = this.panelInnerWidth;
        tabHeight = panelHeight - 12;

        g.setClip(sx, sy, tabWidth, tabHeight);

        if (cursorIndex == 0) {
            drawStatusTab(sx, sy, tabWidth, tabHeight, g);
        }
        else if (cursorIndex == 1) {
            drawItemTab(sx, sy, tabWidth, tabHeight, g);
        }
        else if (cursorIndex == 2) {
            drawSkillTab(sx, sy, tabWidth, tabHeight, g);
        }
        else if (cursorIndex == 3) {
            try {
                drawFriendInfo(sx, sy + 10, tabWidth, tabHeight, g);
            } catch (Exception ex) {
                System.out.println("drawFriendInfo error:" + ex);
            }
        }

        /* Arrows on both sides, swinging with the animation ticks */
        int arrowWidth = 12;
        int arrowHeight = 10;

        sx = panelX + 10;
        sy = panelY - arrowHeight - 2;

        int pos = (animTicks & 0x1ff) * 13 >> 10;

        sx -= pos;
        g.setClip(sx, sy, arrowWidth, arrowHeight);

        g.drawImage(guiImages[2], sx, sy - 24,
                    Graphics.TOP | Graphics.LEFT);

        sx = panelX + panelWidth - arrowWidth - 10 + pos;

        g.setClip(sx, sy, arrowWidth, arrowHeight);
        g.drawImage(guiImages[2], sx - 12, sy - 24,
                    Graphics.TOP | Graphics.LEFT);
    }


    private void drawFriendInfo(int xOffset, int yOffset, int width, int height, Graphics g) {
        Font font = Font.getFont(0, 1, 8);
        int rowSpacing = 3 * font.getHeight() + 8;
        if (player.companionCount > 0) {
            for (int k = 0; k < player.companionCount; k++) {
                g.setFont(font);
                int y = yOffset + rowSpacing * k;
                byte type = player.companionIds[k];
                if (type == 0) {
                    // animation frame cycles 6, 7, 6, 8
                    int frame = 6;
                    // The phase changes every 128 ms, so the four-frame cycle repeats every 512
                    // ms. LEVEL_OFFSETS[15] must hold an entry at frame + 1 for the clip width.
                    int phase = (int) (System.currentTimeMillis() >> 7) & 3;
                    if (phase == 0) {
                        frame++;
                    } else if (phase == 2) {
                        frame += 2;
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.clipRect(xOffset, y, Unit.LEVEL_OFFSETS[15][frame + 1] - Unit.LEVEL_OFFSETS[15][frame], 31);
                    g.drawImage(friendImages[0], xOffset - Unit.LEVEL_OFFSETS[15][frame], y, 20);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawString(new StringBuffer().append(rankNames[chapter]).append("猎户").toString(), xOffset, y + 2 * font.getHeight(), 20);
                } else {
                    // Frame 4 or 5, alternating every 128 ms.
                    int frame = 4 + ((int) (System.currentTimeMillis() >> 7) & 1);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.clipRect(xOffset, y, Unit.LEVEL_OFFSETS[16][frame + 1] - Unit.LEVEL_OFFSETS[16][frame], 29);
                    g.drawImage(friendImages[1], xOffset - Unit.LEVEL_OFFSETS[16][frame], y, 20);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawString(new StringBuffer().append(rankNames[chapter]).append("道士").toString(), xOffset, y + 2 * font.getHeight(), 20);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawString(new StringBuffer().append("普通攻击：").append(unitStats[chapter][type * 4]).toString(), xOffset + 2 * font.stringWidth(rankNames[chapter]) + 5, y, 20);
                g.drawString(new StringBuffer().append("必杀机率：").append(unitStats[chapter][type * 4 + 1]).append("%").toString(), xOffset + 2 * font.stringWidth(rankNames[chapter]) + 5, y + font.getHeight(), 20);
                g.drawString(new StringBuffer().append("必杀伤害：").append(unitStats[chapter][type * 4 + 2]).toString(), xOffset + 2 * font.stringWidth(rankNames[chapter]) + 5, y + 2 * font.getHeight(), 20);
            }
        }
    }


    private void loadDescription(short[] textKeys, int slot, int maxLines, int maxWidth, Font font) {
        if (this.selectedSlot == -1) {
            return;
        }
        String text;
        try {
            text = ResourceLoader.getString(textKeys[slot]);
        } catch (Exception e) {
            text = "";
        }
        // The first six characters of the text are dropped. drawTabBar reads the result as
        // [page][line], with at most maxLines lines per page at width maxWidth.
        this.descriptionLines = MenuScreen.wrapLines(text.substring(6), maxLines, maxWidth, font);
    }


    private void drawSkillTab(int left, int top, int width, int height, Graphics graphics) {
        // banner animation frame cycles 10, 11, 10, 12
        int frame = 10;
        int phase = (int) (System.currentTimeMillis() >> 7) & 3;
        if (phase == 0) {
            frame++;
        } else if (phase == 2) {
            frame += 2;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(left, top, Unit.LEVEL_OFFSETS[9][frame + 1] - Unit.LEVEL_OFFSETS[9][frame], 36);
        if (bannerImage != null) {
            graphics.drawImage(bannerImage, left - Unit.LEVEL_OFFSETS[9][frame], top, 20);
        }
        int slotWidth = 24;
        int slotHeight = 24;
        // A 31 px left margin and four 24 px slots leave the rest for five gaps. For width = 176 the
        // gap is 9 and x = left + 44. Math.max keeps the slots right of the margin when the gap is
        // small or negative.
        int gap = (width - 31 - slotWidth * 4) / 5;
        int x = Math.max(left + 31, left + width - (slotWidth + gap) * 4);
        int y = top + 5;
        for (int slot = 0; slot < 4; slot++) {
            graphics.setClip(left, top, width, 36);
            graphics.clipRect(x + 1, y + 1, slotWidth + 1, slotHeight + 1);
            graphics.setColor(-7437198);
            graphics.fillRect(x + 1, y + 1, slotWidth + 1, slotHeight + 1);
            graphics.setClip(left, top, width, 36);
            graphics.clipRect(x - 1, y - 1, slotWidth + 1, slotHeight + 1);
            graphics.setColor(-1323953);
            graphics.drawRect(x - 1, y - 1, slotWidth + 1, slotHeight + 1);
            graphics.setColor(-2263245);
            if (enabledFlags[this.slotOrder[slot]] != 0) {
                graphics.setColor(-83151);
            }
            graphics.fillRect(x, y, slotWidth, slotHeight);
            if (enabledFlags[this.slotOrder[slot]] != 0) {
                if (slot == this.selectedSlot && this.active) {
                    graphics.setColor(-83151);
                    graphics.setColor(16776960);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.fillRect(x, y, slotWidth, slotHeight);
                }
                int iconY = y + 1;
                int iconX = x + 1;
                graphics.clipRect(iconX, iconY, slotWidth - 2, slotHeight - 2);
                graphics.drawImage(this.panelImage, iconX - this.slotOrder[slot] * (slotWidth - 2), iconY, 20);
            }
            if (slot == this.selectedSlot) {
                drawCorners(graphics, x, y, slotWidth, slotHeight);
            }
            x += slotWidth + gap;
        }
        int textX = left;
        int textY = top + 36;
        int textWidth = width;
        int textHeight = height - 36;
        graphics.setClip(textX, textY, textWidth, textHeight);
        graphics.setColor(0);
        graphics.fillRect(textX, textY, textWidth, textHeight);
        try {
            if (enabledFlags[this.slotOrder[this.selectedSlot]] != 0) {
                Font font = Font.getFont(0, 1, 8);
                int fontHeight = font.getHeight();
                int margin = (fontHeight << 1) / 5;
                if (this.active) {
                    if (this.pageIndex > 0) {
                        MenuScreen.drawArrow(graphics, textX + (textWidth >> 1), textY - 6, true);
                    }
                    if (!this.lastPage) {
                        MenuScreen.drawMarker(graphics, textX + (textWidth >> 1), textY + textHeight - 6, false);
                    }
                }
                this.linesPerPage = (textHeight - margin * 2) / fontHeight;
                if (this.hasSelection) {
                    this.hasSelection = false;
                    String text;
                    try {
                        text = ResourceLoader.getString(this.slotTextKeys[this.selectedSlot]);
                    } catch (Exception e) {
                        text = "";
                    }
                    this.totalLines = MenuScreen.wrapText(text, textWidth, font).length;
                    if (this.linesPerPage >= this.totalLines) {
                        this.linesPerPage = this.totalLines;
                        this.lastPage = true;
                    } else {
                        this.lastPage = false;
                    }
                    loadDescription(this.slotTextKeys, this.selectedSlot, this.linesPerPage, textWidth, font);
                    this.pageIndex = 0;
                }
                if (this.descriptionLines != null) {
                    graphics.setFont(font);
                    graphics.setColor(-1);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    for (int line = 0; line < this.descriptionLines[this.pageIndex].length; line++) {
                        graphics.drawString(this.descriptionLines[this.pageIndex][line], textX, textY + margin, 20);
                        textY += fontHeight;
                    }
                    return;
                }
            }
        } catch (Exception e2) {
        }
    }


    private void drawCorners(Graphics graphics, int x, int y, int width, int height) {
        // blinking: shrink the frame every other tick while not active
        if (!this.active && (System.currentTimeMillis() >> 7) % 2 == 0) {
            x++;
            y++;
            width -= 2;
            height -= 2;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int arm = 5;
        int tlX = x - 1;
        int tlY = y - 1;
        graphics.setColor(0);
        graphics.fillRect(tlX + 1, tlY, arm, 1);
        graphics.fillRect(tlX, tlY + 1, 1, arm);
        graphics.setColor(-1);
        graphics.fillRect(tlX + 1, tlY + 1, arm - 1, 1);
        graphics.fillRect(tlX + 1, tlY + 1, 1, arm - 1);
        int blX = x - 1;
        int blY = y + height;
        graphics.setColor(0);
        graphics.fillRect(blX, blY - arm, 1, arm);
        graphics.fillRect(blX + 1, blY, arm, 1);
        graphics.setColor(-1);
        graphics.fillRect(blX + 1, blY - arm, 1, arm - 1);
        graphics.fillRect(blX + 1, blY - 1, arm - 1, 1);
        int trX = x + width;
        int trY = y - 1;
        graphics.setColor(0);
        graphics.fillRect(trX - arm, trY, arm, 1);
        graphics.fillRect(trX, trY + 1, 1, arm);
        graphics.setColor(-1);
        graphics.fillRect(trX - arm, trY + 1, arm - 1, 1);
        graphics.fillRect(trX - 1, trY + 1, 1, arm - 1);
        int brX = x + width;
        int brY = y + height;
        graphics.setColor(0);
        graphics.fillRect(brX - arm, brY, arm, 1);
        graphics.fillRect(brX, brY - arm, 1, arm);
        graphics.setColor(-1);
        graphics.fillRect(brX - arm, brY - 1, arm, 1);
        graphics.fillRect(brX - 1, brY - arm, 1, arm);
    }


    private void drawItemTab(int left, int top, int width, int height, Graphics graphics) {
        int frame = 10;
        int phase = (int) (System.currentTimeMillis() >> 7) & 3;
        if (phase == 0) {
            frame++;
        } else if (phase == 2) {
            frame += 2;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(left, top, Unit.LEVEL_OFFSETS[9][frame + 1] - Unit.LEVEL_OFFSETS[9][frame], 36);
        if (bannerImage != null) {
            graphics.drawImage(bannerImage, left - Unit.LEVEL_OFFSETS[9][frame], top, 20);
        }
        int slotWidth = 24;
        int slotHeight = 24;
        int gap = (width - 31 - slotWidth * 3) / 4;
        int marginX = left + 31;
        int fitX = left + width - (slotWidth + gap) * 3;
        int slotX = Math.max(marginX, fitX);
        int slotY = top + 5;
        for (int slot = 0; slot < 3; slot++) {
            graphics.setClip(left, top, width, 36);
            graphics.clipRect(slotX + 1, slotY + 1, slotWidth + 1, slotHeight + 1);
            graphics.setColor(-7437198);
            graphics.fillRect(slotX + 1, slotY + 1, slotWidth + 1, slotHeight + 1);
            graphics.setClip(left, top, width, 36);
            graphics.clipRect(slotX - 1, slotY - 1, slotWidth + 1, slotHeight + 1);
            graphics.setColor(-1323953);
            graphics.drawRect(slotX - 1, slotY - 1, slotWidth + 1, slotHeight + 1);
            graphics.setColor(-2263245);
            if (enabledFlags[slot] != 0) {
                graphics.setColor(-83151);
            }
            graphics.fillRect(slotX, slotY, slotWidth, slotHeight);
            if (enabledFlags[slot] != 0) {
                if (slot == 0 && enabledFlags[3] != 0) {
                    int iconY = slotY + 1;
                    int iconX = Math.max(marginX, fitX) + 1;
                    graphics.clipRect(iconX, iconY, slotWidth - 2, slotHeight - 2);
                    graphics.drawImage(this.panelImage, iconX - 3 * (slotWidth - 2), iconY, 20);
                } else {
                    int iconY = slotY + 1;
                    int iconX = slotX + 1;
                    graphics.clipRect(iconX, iconY, slotWidth - 2, slotHeight - 2);
                    graphics.drawImage(this.panelImage, iconX - slot * (slotWidth - 2), iconY, 20);
                }
                graphics.setClip(left, top, width, 36);
                graphics.clipRect(slotX + 17, slotY + 12, 9, 10);
                if (slot == 2 || slot == 0) {
                    graphics.drawImage(guiImages[1], slotX + 17 - enabledFlags[slot] * 9, slotY + 12, 20);
                }
            }
            slotX += slotWidth + gap;
        }
        int listX = left;
        int listY = top + 36;
        int listWidth = width;
        int listHeight = height - 36 - 10;
        int rowsY = listY + (listHeight - 28 - this.rowCount * this.lineHeight) / 3;
        this.visibleRows = listHeight / this.lineHeight;
        int margin = (this.lineHeight << 1) / 5;
        this.scrollAtEnd = false;
        // Total content height is the 28 px item row, the margin, every text row and 1 px. If it
        // fits in listHeight nothing scrolls and cycleStep returns to 0.
        int contentHeight = 28 + margin + this.rowCount * this.lineHeight + 1;
        if (contentHeight <= listHeight) {
            this.scrollAtEnd = true;
            this.cycleStep = 0;
        } else if (contentHeight - this.cycleStep * 28 < listHeight) {
            this.cycleStep = Math.abs(contentHeight - listHeight);
            this.cycleStep /= 28;
            if (contentHeight - this.cycleStep * 28 >= listHeight) {
                this.cycleStep++;
            }
            this.scrollAtEnd = true;
        }
        drawSlotPanel(listX, rowsY, listWidth, listHeight, this.cycleStep * 28 - 1, graphics);
    }


    private void drawSlotPanel(int left, int top, int width, int height, int scroll, Graphics graphics) {
        int cellWidth = 16;
        int cellHeight = 24;
        int gap = (width - cellWidth * 4) / 5;
        if (gap > 10) {
            gap = 15;
        }
        // Start x is two thirds of the slack. For left = 0 and width = 176 the gap caps to 15, the span
        // is 124 and x = 34.
        int cellX = ((left + width - (cellWidth + gap) * 4) << 1) / 3;
        int cellY = top - scroll;
        for (int slot = 0; slot < 4; slot++) {
            graphics.setClip(left, top, width, height);
            graphics.setColor(9917747);
            graphics.fillRect(cellX - 1, cellY - 1, cellWidth + 2, cellHeight + 2);
            graphics.setColor(0);
            graphics.fillRect(cellX, cellY, cellWidth, cellHeight);
            if (itemIds[slot] != -1) {
                graphics.clipRect(cellX + 1, cellY + 5, 14, 18);
                graphics.drawImage(this.cardImage, cellX + 1 - itemIds[slot], cellY + 5, 20);
                graphics.setClip(cellX + 1, cellY + 1, 17, 24);
                graphics.clipRect(cellX + 8, cellY + 14, 9, 10);
                if (itemCounts[slot] > 1) {
                    graphics.drawImage(guiImages[1], cellX + 8 - itemCounts[slot] * 9, cellY + 14, 20);
                }
            }
            cellX += cellWidth + gap;
        }
        int rowWidth = (width * 7) / 8;
        int rowX = left + ((width - rowWidth) >> 1);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int barPad = this.lineHeight / 5;
        // The rows sit below the 28 px item row, shifted up by the scroll. Each black bar extends
        // barPad px above and below its row.
        int rowY = top - this.cycleStep * 28 + 1 + (28 + barPad);
        int firstRowY = rowY;
        graphics.setColor(0);
        for (int row = 0; row < this.rowCount; row++) {
            graphics.fillRect(rowX, rowY - barPad, rowWidth, this.lineHeight + (barPad << 1));
            rowY += this.lineHeight;
        }
        int textY = firstRowY;
        graphics.setColor(-1);
        int inset = ((screenWidth * 2234) >> 16) + 4;
        int textX = rowX + (inset >> 1);
        int textWidth = rowWidth - inset;
        for (int row = 0; row < this.rowCount; row++) {
            drawTextRow(this.moneyLabels[row], this.moneyValues[row], this.moneySuffixes[row], graphics, textX, textWidth, textY);
            textY += this.lineHeight;
        }
    }


    private void drawStatusTab(int left, int top, int width, int height, Graphics graphics) {
        int frame = 10;
        int phase = (int) (System.currentTimeMillis() >> 7) & 3;
        if (phase == 0) {
            frame++;
        } else if (phase == 2) {
            frame += 2;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(left, top, Unit.LEVEL_OFFSETS[9][frame + 1] - Unit.LEVEL_OFFSETS[9][frame], 36);
        if (bannerImage != null) {
            graphics.drawImage(bannerImage, left - Unit.LEVEL_OFFSETS[9][frame], top, 20);
        }
        int listX = left + 40;
        int listY = top + 5;
        int listWidth = width - 40;
        int listHeight = height - 10;
        if (this.cycleStep > 0) {
            MenuScreen.drawArrow(graphics, (screenWidth - 10) >> 1, listY + 2, true);
        }
        if (!this.scrollAtEnd) {
            MenuScreen.drawMarker(graphics, (screenWidth - 12) >> 1, listY + listHeight - 2 - 12, false);
        }
        int fontHeight = Font.getFont(0, 1, 8).getHeight();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int firstY = listY + (fontHeight >> 1);
        this.visibleRows = (listHeight - fontHeight) / fontHeight;
        if (this.visibleRows > this.maxCount) {
            this.visibleRows = this.maxCount;
        }
        this.itemLimit = this.cycleStep + this.visibleRows;
        this.scrollAtEnd = false;
        if (this.itemLimit >= this.maxCount) {
            this.cycleStep = this.maxCount - this.visibleRows;
            this.itemLimit = this.maxCount;
            this.scrollAtEnd = true;
        }
        graphics.setColor(0);
        int inset = ((screenWidth * 2234) >> 16) + 4;
        int textX = listX + (inset >> 1);
        int textWidth = listWidth - inset;
        int textY = firstY;
        for (int row = this.cycleStep; row < this.itemLimit; row++) {
            drawTextRow(this.statLabels[row], this.statValues[row], this.statSuffixes[row], graphics, textX, textWidth, textY);
            textY += fontHeight;
        }
    }


    /**
     * label is drawn left-aligned at x and suffix right-aligned to x + width, with value placed just left
     * of suffix. Empty strings are skipped.
     */
    private void drawTextRow(String label, String value, String suffix, Graphics graphics, int x, int width, int y) {
        Font font = Font.getFont(0, 1, 8);
        graphics.setFont(font);
        int suffixX = x + width - font.stringWidth(suffix);
        if (label.length() > 0) {
            graphics.drawString(label, x, y, 20);
        }
        if (suffix.length() > 0) {
            graphics.drawString(suffix, suffixX, y, 20);
        }
        if (value.length() > 0) {
            graphics.setFont(font);
            graphics.drawString(value, suffixX - font.stringWidth(value), y, 20);
        }
    }


    private void showDialog(String text) {
        updatePanelLayout();
        int width = (this.panelWidth * 9) / 10;
        int x = (screenWidth - width) >> 1;
        int height = this.panelHeight - 4;
        MenuScreen.showDialog(x, this.panelY + ((this.panelHeight - height) >> 1), width, height, 0, MenuScreen.savedAlign, -12505831);
        MenuScreen.setText(text);
    }


    private void buildDialogText() {
        String message;
        if (this.dialogMode == 0) {
            String[] args = {"" + this.battleExp, "" + this.battleMoney};
            message = ResourceLoader.getFormattedString(ResourceLoader.TAG_22, args);
        } else if (this.dialogMode == 1) {
            // expLevel is zero-based and shown plus one, so the new level is expLevel + 2.
            String[] args = {"" + (this.expLevel + 2)};
            String text = ResourceLoader.getFormattedString(ResourceLoader.TAG_23, args);
            // For example, expLevel 0 to 1 raises the tier from 1 to 2, so the tier text is
            // added. expLevel 1 to 2 keeps tier 2 but raises the grade from 1 to 2.
            if (levelTier[this.expLevel + 1] > levelTier[this.expLevel]) {
                text = new StringBuffer().append(text).append(ResourceLoader.getString(ResourceLoader.TAG_24)).toString();
            }
            if (levelGrade[this.expLevel + 1] > levelGrade[this.expLevel]) {
                text = new StringBuffer().append(text).append(ResourceLoader.getString(ResourceLoader.TAG_25)).toString();
            }
            message = new StringBuffer().append(text).append(ResourceLoader.getString(ResourceLoader.TAG_26)).toString();
        } else {
            message = ResourceLoader.getString(ResourceLoader.TAG_27);
        }
        // Set before showDialog, because it passes MenuScreen.savedAlign to MenuScreen.showDialog.
        MenuScreen.savedAlign = 1;
        showDialog(message);
    }


    private void resetLayout() {
        this.panelInnerWidth = this.panelWidth - 12;
        wrapTabTitles();
    }


    private void wrapTabTitles() {
        // The cursor resets on every call, but the titles are wrapped only once and then reused.
        // guiImages[2] and plainFont must be set by the first call.
        this.cursorIndex = 0;
        if (this.tabTitleLines == null) {
            int width = guiImages[2].getWidth();
            this.tabTitleLines = new String[this.tabTitles.length][];
            for (int i = 0; i < this.tabTitles.length; i++) {
                this.tabTitleLines[i] = MenuScreen.wrapText(this.tabTitles[i], width, this.plainFont);
            }
        }
    }


    private void buildStatLines() {
        this.statLabels = new String[18];
        this.statSuffixes = new String[18];
        this.statValues = new String[18];
        for (int i = 0; i < 18; i++) {
            this.statLabels[i] = "";
            this.statSuffixes[i] = "";
            this.statValues[i] = "";
        }
        this.maxCount = 0;
        this.maxCount = wrapLines(ResourceLoader.getString(ResourceLoader.TAG_30), new StringBuffer().append("").append(player.damage).toString(), "/16", this.statLabels, this.statValues, this.statSuffixes, this.maxCount);
        this.maxCount = wrapLines(ResourceLoader.getString(ResourceLoader.TAG_31), new StringBuffer().append("").append(this.level).toString(), "/7", this.statLabels, this.statValues, this.statSuffixes, this.maxCount);
        this.maxCount = wrapLines(ResourceLoader.getString(ResourceLoader.TAG_32), new StringBuffer().append("").append(player.hp).toString(), new StringBuffer().append("/").append(player.maxHp).toString(), this.statLabels, this.statValues, this.statSuffixes, this.maxCount);
        String expSuffix = "";
        // On the last level there is no next threshold, so experience is shown without a "/"
        // part.
        if (this.expLevel < expThresholds.length - 1) {
            expSuffix = new StringBuffer().append("/").append(expThresholds[this.expLevel + 1]).toString();
        }
        this.maxCount = wrapLines(ResourceLoader.getString(ResourceLoader.TAG_33), new StringBuffer().append("").append(this.experience).toString(), expSuffix, this.statLabels, this.statValues, this.statSuffixes, this.maxCount);
        this.maxCount = wrapLines(ResourceLoader.getString(ResourceLoader.TAG_34), new StringBuffer().append("").append(this.expLevel + 1).toString(), "", this.statLabels, this.statValues, this.statSuffixes, this.maxCount);
    }


    private void buildMoneyLines() {
        this.moneyLabels = new String[3];
        this.moneyValues = new String[3];
        this.moneySuffixes = new String[3];
        for (int i = 0; i < 3; i++) {
            this.moneyLabels[i] = "";
            this.moneyValues[i] = "";
            this.moneySuffixes[i] = "";
        }
        this.rowCount = 0;
        this.rowCount = wrapLines(ResourceLoader.getString(ResourceLoader.TAG_35), new StringBuffer().append("").append(this.money).toString(), "", this.moneyLabels, this.moneyValues, this.moneySuffixes, this.rowCount);
    }


	private int wrapLines(String text, String first, String second,
			String[] lines, String[] firstParts, String[] secondParts, int index) {
		int iconWidth = screenWidth * 2234 >> 16;
		int textWidth = panelInnerWidth - 8 - iconWidth;
		String[] wrapped = MenuScreen.wrapText(text, textWidth, plainFont);
		int count = wrapped.length;
		int i;
		for (i = 0; i < count - 1; i++) {
			lines[index++] = wrapped[i];
		}
		int lastWidth = plainFont.stringWidth(wrapped[i] + " ");
		int firstWidth = plainFont.stringWidth(first);
		int secondWidth = plainFont.stringWidth(second);
		lines[index] = wrapped[i];

		int total = lastWidth + firstWidth;
		if (total <= textWidth) {
			firstParts[index] = first;
			if (total + secondWidth <= textWidth) {
				secondParts[index] = second;
			} else {
				secondParts[++index] = second;
			}
		} else {
			firstParts[++index] = first;
			secondParts[index] = second;
		}
		index++;
		return index;
	}


	private void clearTextLines() {
		statLabels = null;
		statSuffixes = null;
		statValues = null;
		moneyLabels = null;
		moneyValues = null;
		moneySuffixes = null;
	}


	/**
	 * Draws a panel tiled from a 16-pixel border image.
	 */
	public void drawTiledFrame(int x, int y, int width, int height,
			Image image, Graphics g, boolean drawTabs) {
		int right = x + width;
		int bottom = y + height;
		int borderSize = 16;
		if (drawTabs && state == 3) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(-2263245);
			g.drawRect(panelX - 2, panelY - 22, panelWidth + 4,
					panelHeight + 23);
			g.setColor(0);
			g.fillRect(panelX - 1, panelY - 21, panelWidth + 2,
					panelHeight + 22);
			int tabWidth = guiImages[2].getWidth();
			int tabHeight = 24;
			int tabsY = panelY - tabHeight / 2 + 2;
			// Centers the row of tabs. With 4 tabs, a spacing of 22 and a 20-pixel icon, the row
			// is 86 pixels wide. Tab n is drawn at slot tabCount - 1 - n, so the tabs fill from
			// right to left.
			int tabsX = (screenWidth - ((tabCount - 1) * tabSpacing + tabWidth)) >> 1;
			for (int n = 0; n < tabCount; n++) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.clipRect(tabsX + (tabCount - 1 - n) * tabSpacing,
						tabsY, tabWidth, tabHeight);
				g.drawImage(guiImages[2], tabsX + (tabCount - 1 - n)
						* tabSpacing, tabsY, 20);
			}
		}
		this.dirty = false;
		int tileY = y;
		int tileX = x;
		while (tileY < bottom - borderSize) {
			int dy = tileY == y ? 0 : 1;
			while (tileX < right - borderSize) {
				int dx = tileX == x ? 0 : 1;
				g.setClip(tileX, tileY, borderSize, borderSize);
				g.drawImage(image, tileX - dx * borderSize, tileY - dy
						* borderSize, 20);
				tileX += borderSize;
			}
			g.setClip(right - borderSize, tileY, borderSize, borderSize);
			g.drawImage(image, right - borderSize - 2 * borderSize, tileY - dy
					* borderSize, 20);
			tileX = x;
			tileY += borderSize;
		}
		while (tileX < right - borderSize) {
			int dx = tileX == x ? 0 : 1;
			g.setClip(tileX, bottom - borderSize, borderSize, borderSize);
			g.drawImage(image, tileX - dx * borderSize, bottom - borderSize
					- 2 * borderSize, 20);
			tileX += borderSize;
		}
		g.setClip(right - borderSize, bottom - borderSize, borderSize,
				borderSize);
		g.drawImage(image, right - borderSize - 2 * borderSize, bottom
				- borderSize - 2 * borderSize, 20);
	}


	/**
	 * Draws a number of up to three digits, optionally preceded by a sign.
	 */
	private void drawNumber(int x, int y, int value, Graphics g, boolean hasSign) {
		int signedValue = value;
		int absValue = Math.abs(value);
		if (hasSign) {
			x -= absValue >= 10 ? 9 : 4;
			int signDigit;
			if (signedValue > 0) {
				signDigit = 10;
			} else {
				signDigit = 11;
			}
			drawDigit(x, y, signDigit, g);
			x += 9;
		} 
		if (absValue >= 100) {
			if (!hasSign) {
				x -= 4;
			}
			int hundreds = absValue / 100;
			drawDigit(x, y, hundreds, g);
			absValue -= 100 * hundreds;
			x += 9;
			int tens = absValue / 10;
			drawDigit(x, y, tens, g);
			absValue -= 10 * tens;
			x += 9;
		} else if (absValue >= 10) {
			if (!hasSign) {
				x -= 4;
			}
			int tens = absValue / 10;
			drawDigit(x, y, tens, g);
			absValue -= 10 * tens;
			x += 9;
		}
		drawDigit(x, y, absValue, g);
	}


	/**
	 * Draws a single digit at the given position
	 */
	private void drawDigit(int x, int y, int value, Graphics g) {
		if (isOnScreen(x, y, 9, 10)) {
			setClipRegion(g, x, y, 9, 10);
			g.drawImage(guiImages[1], x - value * 9, y, 20);
		}
	}


	private int tintColor(int color) {
		int percent = slotFlashTimer;
		int red = color >> 16 & 255, green = (color & 65280) >> 8, blue = color & 255;

		// Raises each channel by slotFlashTimer / 300 of itself and clamps it at 255. For example, a
		// channel of 150 with slotFlashTimer 100 becomes 200. The alpha byte is not kept.
		red += red * percent / 300;
		green += green * percent / 300;
		blue += blue * percent / 300;

		if (red > 255)
			red = 255;
		if (green > 255)
			green = 255;
		if (blue > 255)
			blue = 255;

		return red << 16 | green << 8 | blue;
	}


	/**
	 * Draws the HUD at the top of the screen.
	 */
	private void drawHud(Graphics g) {
		final int heroX = iconX;
		final int heroY = iconY;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(heroX, heroY, 32, 32);
		g.drawImage(guiImages[3], heroX, heroY, 20);
		if (slotFlashTimer > 0) {
			g.setColor(fadeColor(tintColor(-7904196), tintColor(-13472609)));
		} else {
			g.setColor(fadeColor(0, -13472609));
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillArc(heroX + 5, heroY + 5, 22, 22, 0, 360);

		int x;
		// Skill icon
		x = heroX + 7;
		int y = iconY + 6;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(x, y, 18, 21);
		if (energy < 8000 || enabledFlags[slotOrder[magicSlot]] == 0)
			g.drawImage(guiImages[4], x - 36, y, 20);
		else
			g.drawImage(guiImages[4], x - 18, y, 20);
		// Health bar outline
		x = iconX + 32 + 1;
		y = iconY + 13;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(x, y, 40, 6);
		g.drawImage(guiImages[0], x, y, 20);
		drawHealthBar(x, y, g);

		// Vertical energy gauge
		x = iconX - 2 - 1;
		y = iconY + 2;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(x, y, 5 + 1, 30);
		// Draw empty background of the gauge
		g.drawImage(guiImages[6], x, y, 20);

		if (enemiesLeft > 0 && enabledFlags[slotOrder[magicSlot]] != 0)
			drawEnergyBar(x, y, g);

		// Next slot
		x = curX;
		y = curY;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(x, y, 16 + 2, 16 + 2);
		// First draw the empty space
		g.drawImage(guiImages[4], x, y, 20);

		// Slot icon, taken from the lower row when disabled
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(x + 2, y + 2, 16 - 2, 16 - 2);
		if (enabledFlags[slotOrder[(magicSlot + 1) % 4]] != 0)
			g.drawImage(guiImages[5], x + 2 - (magicSlot + 1) % 4 * 14,
					y + 2, 20);
		else
			g.drawImage(guiImages[5], x + 2 - (magicSlot + 1) % 4 * 14, y
					+ 2 - 14, 20);
		// Current slot
		x = altSlotX;
		y = altSlotY;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(x, y, 16 + 2, 16 + 2);
		// First draw the empty space
		g.drawImage(guiImages[4], x, y, 20);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(x + 2, y + 2, 16 - 2, 16 - 2);

		if (enabledFlags[slotOrder[(magicSlot + 4) % 4]] != 0)
			g.drawImage(guiImages[5], x + 2 - (magicSlot + 4) % 4 * 14,
					y + 2, 20);
		else
			g.drawImage(guiImages[5], x + 2 - (magicSlot + 4) % 4 * 14, y
					+ 2 - 14, 20);
		// Draws the current health
		x = heroX + 32 + 1;
		y = x + 32 - 23;
		if (player.hp >= 100) {
			x += 8;
			y += 20;
		} else if (player.hp >= 10) {
			x += 4;
			y += 9;
		}

		drawNumber(x, iconY, player.hp, g, false);
		// Separator between the two health figures
		drawDigit(y, iconY, 12, g);
		// Maximum health
		y += 6 + 1;
		if (player.maxHp >= 100) {
			y += 8;
		} else if (player.maxHp >= 10) {
			y += 4;
		}
		drawNumber(y, iconY, player.maxHp, g, false);
		// Counter icon in the top right
		int boxWidth = 17, boxHeight = 14, ox = screenWidth - 33 - 27 + 13
				- boxWidth, oy = iconY;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.clipRect(ox, oy, boxWidth, boxHeight);
		g.drawImage(guiImages[1], ox - 117, oy, 20);
		// Counter value, drawn digit by digit
		int baseX = ox + boxWidth + 3;
		int baseY = oy + (boxHeight - 10);

		int value = money;
		int unit = 1;
		if (value >= 1000) {
			unit = 1000;
		} else if (value >= 100) {
			unit = 100;
		} else if (value >= 10) {
			unit = 10;
		}
		int digit = 0;
		do {
			digit = value / unit;
			drawNumber(baseX, baseY, digit, g, false);
			value -= digit * unit;
			baseX += 9;
		} while ((unit /= 10) != 0);
	}


	/**
	 * Draws the stage transition screen.
	 */
	private void drawBattleTransition(Graphics g) {

		int offset = coverSlide;

		if (offset > 700)
			offset = 700;
		else if (offset < 0)
			offset = 0;
		// Draws the background screen
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x211010);
		g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		// Draws the cover halves
		int imgY = MainMenu.coverPositions[0][1] + 10;
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		g.clipRect(MainMenu.coverOffsets[3], imgY,
				MainMenu.coverImages[0].getWidth() / 2,
				MainMenu.coverImages[0].getHeight());
		g.drawImage(MainMenu.coverImages[0], MainMenu.coverOffsets[3], imgY, 20);
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		g.clipRect(MainMenu.coverOffsets[3] + 17, imgY + 10,
				MainMenu.coverImages[1].getWidth() / 2,
				MainMenu.coverImages[1].getHeight());
		g.drawImage(MainMenu.coverImages[1], MainMenu.coverOffsets[3] + 17,
				imgY + 10, 20);
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		g.clipRect(MainMenu.coverOffsets[4], imgY,
				MainMenu.coverImages[0].getWidth() / 2,
				MainMenu.coverImages[0].getHeight());
		g.drawImage(MainMenu.coverImages[0], MainMenu.coverOffsets[4]
				- MainMenu.coverImages[0].getWidth() / 2, imgY, 20);
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		g.clipRect(MainMenu.coverOffsets[4], imgY + 10,
				MainMenu.coverImages[1].getWidth() / 2,
				MainMenu.coverImages[1].getHeight());
		g.drawImage(MainMenu.coverImages[1], MainMenu.coverOffsets[4]
				- MainMenu.coverImages[1].getWidth() / 2, imgY + 10, 20);

		if (mode == 0) {
			// This check runs on every paint while coverSlide stays at or above 700, because the
			// value is clamped there.
			if (offset == 700) {
				ProjectilePool.resetFrom(35);
				enterStage(player.targetGroup);
				for (int i = 0; i < friendObjects.length; i++) {
					friendObjects[i].initFight(i, chapter);
				}
			}
		} else {
			if (offset == 0) {
				state = 2;
			}
		}
	}


	/**
	 * Renders the current state into the back buffer and copies it to the
	 * screen.
	 */
	public void draw(Graphics screen, boolean flush) {
		Graphics g = backBuffer.getGraphics();

		if (finished) {
			// A dirty frame has MenuScreen paint its text's body again.
			if (dirty) {
				Flags.visible = true;
			}
			if (state == 9 && energy == 1) {
				if (dirty) {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(80);
					g.fillRect(0, 0, screenWidth, screenHeight);
					MenuScreen.drawScreen(g);
					if (MenuScreen.isAtEnd()) {
						int y = MenuScreen.savedHeight + MenuScreen.savedY - 13;
						g.setColor(80);
						g.fillRect(0, y, screenWidth, screenHeight - y);
					}
					dirty = false;
					awaitingInput = false;
				}
			} else if (state == 2 || awaitingInput) {
				drawMap(g);

				if (transitionPhase >= 1) {
					if (delayTicks >= 2048 && transitionPhase == 2) {
						transitionPhase = 3;
					} else if (delayTicks <= 0 && transitionPhase == 5) {
						transitionPhase = 6;
					}

					if (transitionPhase == 3 || transitionPhase == 4) {
						g.setColor(80);
						g.setClip(0, 0, screenWidth, screenHeight);
						g.fillRect(0, 0, screenWidth, screenHeight);
					}
				}
			}

			int brightness = delayTicks >> 3;
			if (delayTicks > 0) {
				drawFadeOverlay(brightness, 80, g);
			} else {
				dimmed = false;
			}

			if (state == 3) {
				drawMap(g);
				drawTiledFrame(panelX, panelY, panelWidth, panelHeight,
						dialogImages[0], g, true);
				drawTabBar(g);
			}

			if ((dirty)
					&& ((state == 4 || state == 5 || state == 6) || ((state == 7) || (state == 11)))) {
				// portraitIndex 0 to 4 shows frame portraitIndex at the panel's right side, and 5 shows it
				// at the left. -1 hides the image.
				if (portraitIndex != -1 && portraitIndex < 5) {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0);
					for (int y = 0; y < screenHeight; y += 2) {
						for (int x = 0; x < screenWidth; x += 2) {
							g.fillRect(x, y, 1, 1);
						}
					}
					g.setClip(0, 0, screenWidth, screenHeight);
					g.clipRect(panelX + panelWidth - 50, panelY
							- portraitImage.getHeight(), 40, portraitImage.getHeight());
					g.drawImage(portraitImage, panelX + panelWidth - 50 - portraitIndex
							* 40, panelY - portraitImage.getHeight(), 20);
				} else if (portraitIndex != -1 && portraitIndex == 5) {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0);
					for (int y = 0; y < screenHeight; y += 2) {
						for (int x = 0; x < screenWidth; x += 2) {
							g.fillRect(x, y, 1, 1);
						}
					}
					g.setClip(0, 0, screenWidth, screenHeight);
					g.clipRect(panelX + 10, panelY - portraitImage.getHeight(), 40,
							portraitImage.getHeight());
					g.drawImage(portraitImage, panelX + 10 - portraitIndex * 40, panelY
							- portraitImage.getHeight(), 20);
				}
				drawTiledFrame(panelX, panelY, panelWidth, panelHeight,
						dialogImages[0], g, false);
				MenuScreen.drawScreen(g);

				if (state == 5 && dialogMode == 1) {
					if (!actionFlag) {
						actionFlag = true;
						menuOpen = false;
					}
				} else if (state == 4) {
					// dialogSoundPlayed is set before the command is sent, so sound.play(49, 1) is
					// issued only once while it stays true.
					if (!dialogSoundPlayed) {
						dialogSoundPlayed = true;
						super.sound.play(49, 1);
						menuOpen = false;
					}
				}
			}

			if (state == 10) {
				drawMap(g);
				drawTimedBanner(g);
			}

			if ((state != 1 || awaitingInput) && (state != 9) && (state != 12)) {
				drawHud(g);
			}

			if (state == 8) {
				drawBattleTransition(g);
			}
			awaitingInput = false;

		}
		if (state == 1) {
			drawProgressBar(g);
		} else if (state == 12) {
			if (dirty) {
				Flags.visible = true;
			}
			if (dirty) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(80);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
				g.drawImage(MainMenu.coverImages[0], GameMIDlet.screenWidth >> 1,
						GameMIDlet.screenHeight >> 1, 3);
				g.drawImage(MainMenu.coverImages[1], GameMIDlet.screenWidth >> 1,
						GameMIDlet.screenHeight >> 1, 3);
				MenuScreen.drawPageText(g);
				if (MenuScreen.isAtEnd()) {
					int y = MenuScreen.savedHeight + MenuScreen.savedY - 13;
					g.setColor(80);
					g.fillRect(0, y, screenWidth, screenHeight - y);
				}
				dirty = false;
				awaitingInput = false;
			}
		}

		screen.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		screen.drawImage(this.backBuffer, 0, 0, 20);
	}


	private void drawFadeOverlay(int brightness, int color, Graphics g) {
		if (brightness <= 0)
			return;
		
		dimmed = true;
		final int maxAlpha = 255;
		if (brightness > maxAlpha) {
			brightness = maxAlpha;
		}
		
		g.setClip(0, 0, screenWidth, screenHeight);
		// screenPixels must hold at least screenWidth * screenHeight ints. The blend reads back
		// whatever is already in the back buffer, so only content drawn before this call is
		// dimmed.
		backBuffer.getRGB(screenPixels, 0, screenWidth, 0, 0, screenWidth,
				screenHeight);

		int srcAlpha = brightness;
		int dstAlpha = 255 - brightness;
		int srcRed = srcAlpha * (color & 0xFF0000) >> 8 & 0xFF0000;
		int srcGreen = srcAlpha * (color & 0xFF00) >> 8 & 0xFF00;
		int srcBlue = srcAlpha * (color & 0xFF) >> 8 & 0xFF;

		int pixels = screenWidth * screenHeight;
		for (int n = 0; n < pixels; n++) {
			int argb = screenPixels[n];
			int red = dstAlpha * (argb & 0xFF0000) >> 8 & 0xFF0000;
			int green = dstAlpha * (argb & 0xFF00) >> 8 & 0xFF00;
			int blue = dstAlpha * (argb & 0xFF) >> 8;
			screenPixels[n] = red + srcRed | green + srcGreen | blue + srcBlue;
		}

		g.drawRGB(screenPixels, 0, screenWidth, 0, 0, screenWidth, screenHeight, false);
	}


	
	private void drawProgressBar(Graphics g) {
		int barWidth = screenWidth >> 2, barHeight = screenHeight / 42, y = screenHeight
				- screenHeight / 21, x = (screenWidth - barWidth) >> 1, progress = barWidth
				* loadStep / 17;

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(15761536);
		g.drawRect(x - 1, y - 1, 1 + barWidth, barHeight + 1);
		g.setColor(16724016);
		g.fillRect(x + 1, y + 1, progress - 2, barHeight - 2);
	}


	private void drawMap(Graphics g) {
		int camX = player.pixelX - (screenWidth >> 1);
		int camY = player.pixelY
				- (screenHeight + player.frameHeight >> 1);

		if (camX < 0) {
			camX = 0;
		} else if (camX + screenWidth > mapWidthTiles * tileSize) {
			camX = mapWidthTiles * tileSize - screenWidth;
		}

		if (camY < 0) {
			camY = 0;
		} else if (camY + screenHeight > mapHeightTiles * tileSize) {
			camY = mapHeightTiles * tileSize - screenHeight;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		drawScrollingMap(g, 0, 0, screenWidth, screenHeight, camX, camY);
		drawEntities(camX, camY, g, true);
		for (int n = 0; n < drawCount; n++) {
			if (drawList[n].state == 4)
				continue;
			drawRole(drawList[n], camX, camY, g);
		}

		int startIndex = ProjectilePool.count;
		int endIndex = 35;
		if (cooldown > 0) {
			endIndex = 0;
		}

		for (int n = startIndex - 1; n >= endIndex; n--) {
			drawObjectSprite(n, camX, camY, g);
			if (n >= 35) {
				drawTrail(n, camX, camY, g);
			}
		}

		if (cooldown > 0 && beamTimers[0] > 0)
			drawShotRays(camX, camY, g);

		if (pickupTimer > 0) {
			drawEntities(camX, camY, g, false);
		}

		if (alertTimer > 0) {
			drawTargetRings(camX, camY, alertX, alertY, alertTimer, g, true);
		}

		if (chargeTimer > 0) {
			drawChargeRing(camX, camY, g);
		}

		if (markerIndex != -1) {
			drawNpcMarker(camX, camY, g);
		}

	}


	private Unit selectHero(int attackType) {
		Unit hero = null;

		switch (attackType) {
		case 0:
		case 3:
		case 4:
		case 5:
			hero = MingEmperor.player;
			break;
		case 1:
			hero = MingEmperor.friendObjects[0];
			break;
		case 2:
			hero = MingEmperor.friendObjects[1];
			break;
		}
		return hero;
	}


	/**
	 * Shows a banner with the given text in the middle of the screen.
	 */
	private static void showBanner(String text) {
		int width = screenWidth;
		MenuScreen.showDialog(-screenWidth, screenHeight / 2 - 25, width, 50,
				1, 1, 0xFFFFFF);
		MenuScreen.setText(text);
	}


	/**
	 * Shows a timed message banner and switches to state 10.
	 **/
	public static void showTimedMessage(String message) {
		bannerTimer = 1200;
		showBanner(message);
		// The state before the banner is kept in previousState.
		previousState = MingEmperor.state;
		MingEmperor.state = 10;
		MingEmperor.nextState = MingEmperor.state;
	}


	/**
	 * Starts the action of the given unit and switches to state 2.
	 */
	public void handleHeroAction(Unit hero) {
		MingEmperor.previousState = MingEmperor.state;
		MingEmperor.state = 2;
		MingEmperor.nextState = MingEmperor.state;
		switch (hero.type) {
		case 0:
			MingEmperor.cooldown = 2500;
			switch (magicSlot) {
			case 0:
				armBombVolley();
				break;
			case 1:
				initShotRays();
				break;
			case 2:
				resetCharge();
				MingEmperor.cooldown = 0;
				break;
			case 3:
				armSpawnPhase();
				break;
			default:
				break;
			}
			break;
		case 1:
		case 2:
		case 3:
			hero.selectTarget(hero.type);
			break;
		default:
			break;
		}
	}


   private void initShotRays() {
      for(int k = 0; k < this.beamTimers.length; ++k) {
         this.beamTimers[k] = 0;
         beamLength[k] = 0;
      }

      // Only beam 0 starts. drawShotRays uses 1000 minus this counter as the beam length, so 1000
      // here means length 0.
      this.beamTimers[0] = 1000;
      beamTick = 0;
      beamsStarted = 1;
      this.beamX = player.pixelX;
      this.beamY = player.pixelY;
      if (player.facing == 0) {
         this.beamY -= player.frameHeight >> 1;
         this.beamAngle = 135;
      } else if (player.facing == 1) {
         this.beamY = player.getDrawY() + player.frameHeight / 2;
         this.beamAngle = 45;
      } else if (player.facing == 3) {
         this.beamY -= player.frameHeight >> 1;
         this.beamAngle = 315;
      } else {
         this.beamY -= player.frameHeight / 2;
         this.beamAngle = 225;
      }

      for(int k = 0; k < this.rayDirections[0].length; ++k) {
         this.rayDirections[0][k] = ProjectilePool.cosOf(k * 3 + this.beamAngle);
         this.rayDirections[1][k] = -ProjectilePool.sinOf(k * 3 + this.beamAngle);
      }

   }


   // reset the 30 wave units and start launching them
   private void armSpawnPhase() {
      int slot = 0;

      for(int k = 0; k < 30; ++k) {
         // Marks every wave unit dead and dirty before spawnStep reactivates them one per call.
         slot = player.slots[k];
         ProjectilePool.markDead(slot);
         ProjectilePool.dirty[slot] = true;
      }

      this.waveCounter = 0;
      this.spawnPhaseActive = true;
      player.angleSet = true;
   }


   private void spawnStep() {
      if (this.waveCounter < spawnCount) {
         int slot = this.waveCounter;
         ProjectilePool.velX[slot] = 0;
         ProjectilePool.velY[slot] = 0;
         ProjectilePool.dirty[slot] = false;
         ProjectilePool.timer[slot] = 2500;
         ProjectilePool.state[slot] = 1;
         cooldown = ProjectilePool.timer[slot];
         ++this.waveCounter;
         if (this.waveCounter == spawnCount) {
            this.spawnPhaseActive = false;
            this.waveCounter = 0;
         }
      }

   }


   private void initWaveUnits() {
      int slot;

      if (player.slots == null) {
         // Slot layout: 0 to 29 hold the wave units spawned below, and 30 to 34 hold the five
         // bombs added by addBombs.
         player.slots = new int[35];
      }

      spawnCount = 0;
      slot = ProjectilePool.spawn(6);
      player.slots[spawnCount++] = slot;

      int k;
      for(k = 0; k < 28; ++k) {
         player.slots[spawnCount++] = ProjectilePool.spawn(7);
      }

      player.slots[spawnCount++] = ProjectilePool.spawn(8);

      int spacing = 546;
      int speed = 30;

      for(k = 0; k < 30; ++k) {
         slot = player.slots[k];
         ProjectilePool.speed[slot] = speed;
         ProjectilePool.distance[slot] = spacing * k;
         ProjectilePool.velX[slot] = 0;
         ProjectilePool.velY[slot] = 0;
      }
      this.waveCounter = 0;
   }


   private void resetCharge() {
      chargeTimer = 15000;
      chargeStage = 3;
   }


   private void drawChargeRing(int camX, int camY, Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      int orbitRadius = 26;
      int phase = (15000 - chargeTimer);
      phase >>= 2;
      // 93206 / 65536 is 512/360. Example: chargeTimer 11000 gives phase 1000 and orbitAngle
      // 1422. resetCharge sets it to 15000, so the orbit restarts at angle 0.
      int orbitAngle = phase * 93206 >> 16;  // 1,42222
      int x = player.pixelX - camX;
      int y = (Unit.getBodyY(player) >> 16) - camY;
      graphics.setColor(-1);
      int dx = x + (cosFixed(orbitAngle) * orbitRadius >> 16);
      int dy = y + (sinFixed(orbitAngle) * orbitRadius >> 16);

      int frameW = this.magicImages[2].getWidth() / 3;
      final int frameH = this.magicImages[2].getHeight();

      final int frameX = (animTick >> 7) % 3 * frameW;

      int orbX;
      int orbY;
      orbX = dx - (frameW >> 1);
      orbY = dy - (frameH >> 1);

      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.clipRect(orbX, orbY, frameW, frameH);
      // 20 is TOP | LEFT. The sheet is shifted left by frameX so the clip shows only one frame.
      graphics.drawImage(this.magicImages[2], orbX - frameX, orbY, 20);

      if (chargeStage > 2) {
         orbitAngle = phase * 93206 >> 16;
         dx = x + (cosFixed(orbitAngle + 170) * orbitRadius >> 16);
         dy = y + (sinFixed(orbitAngle + 170) * orbitRadius >> 16);
         orbX = dx - (frameW >> 1);
         orbY = dy - (frameH >> 1);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.clipRect(orbX, orbY, frameW, frameH);
         graphics.drawImage(this.magicImages[2], orbX - frameX, orbY, 20);
         dx = x + (cosFixed(orbitAngle + 341) * orbitRadius >> 16);
         dy = y + (sinFixed(orbitAngle + 341) * orbitRadius >> 16);
         orbX = dx - (frameW >> 1);
         orbY = dy - (frameH >> 1);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.clipRect(orbX, orbY, frameW, frameH);
         graphics.drawImage(this.magicImages[2], orbX - frameX, orbY, 20);
      } else if (chargeStage > 1) {
         orbitAngle = phase * 93206 >> 16;
         dx = x + (cosFixed(orbitAngle + 170) * orbitRadius >> 16);
         dy = y + (sinFixed(orbitAngle + 170) * orbitRadius >> 16);
         orbX = dx - (frameW >> 1);
         orbY = dy - (frameH >> 1);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.clipRect(orbX, orbY, frameW, frameH);
         graphics.drawImage(this.magicImages[2], orbX - frameX, orbY, 20);
      }

   }


   private void armBombVolley() {
      int k;
      for(k = 30; k < 35; ++k) {
         int slot = player.slots[k];
         ProjectilePool.markDead(slot);
         ProjectilePool.dirty[slot] = true;
      }

      this.bombVolleyActive = true;
      this.bombsLaunched = 0;
   }


   private void launchBombStep() {
      int slot = -1;
      if (this.bombsLaunched < bombCounter) {
         for(int k = 30; k < 35; ++k) {
            slot = player.slots[k];
            if (ProjectilePool.dirty[slot]) {
               break;
            }
         }
      }

      if (slot != -1) {
         int value = 0;
         value = Unit.getBodyY(player) >> 16;// bomb y pos
         ProjectilePool.setPosition(player.posX, value << 16, slot);
         ProjectilePool.power[slot] = 20;
         value = 0;
         if (player.facing == 0) {// launch angle
            value = 180;
         } else if (player.facing == 1) {
            value = 270;
         } else if (player.facing == 2) {
            value = 90;
         }

         ProjectilePool.launch(value, 75, slot);// launch bomb
         ++this.bombsLaunched;
         if (this.bombsLaunched == bombCounter) {
            this.bombsLaunched = 0;
            this.bombVolleyActive = false;
         }
      }

   }


   private void addBombs() {
      for(int k = 0; k < 5; ++k) {
         player.slots[30 + bombCounter++] = ProjectilePool.spawn(9);
      }

      this.bombsLaunched = 0;
   }


   private void drawCrosshair(int slot, int centerX, int centerY, Graphics graphics) {
      int frameW = this.magicImages[3].getWidth() / 3;
      int frameH = this.magicImages[3].getHeight();
      int drawX = centerX - (frameW >> 1);
      int drawY = centerY - (frameH >> 1);
      // Adding slot shifts each crosshair's frame so that neighbours are out of phase.
      int frame = (Math.abs(animTick >> 7) % 3 + slot) % 3;
      int frameX = frame * frameW;
      if (isOnScreen(drawX, drawY, frameW, frameH)) {
         setClipRegion(graphics, drawX, drawY, frameW, frameH);
         graphics.drawImage(this.magicImages[3], drawX - frameX, drawY, 20);
      }

   }


   public static int quadrantOf(int fromX, int fromY, int toX, int toY) {
      int quadrant;
      int distX = Math.abs(toX - fromX);
      int distY = Math.abs(toY - fromY);

      // dir (vector) -> quadrant
      if (distX != 0) {
         // Integer division: distY / distX > 0 means |dy| >= |dx|, so ties go vertical (1 above, 2
         // below), and only strictly wider offsets give 3 (right) or 0 (left). For example, dx 5
         // and dy 5 give 1 or 2, while dx 6 and dy 5 give 0 or 3.
         if (distY / distX > 0) {
            if (toY < fromY) {
               quadrant = 1;
            } else {
               quadrant = 2;
            }
         } else if (toX > fromX) {
            quadrant = 3;
         } else {
            quadrant = 0;
         }
      } else if (toY < fromY) {
         quadrant = 1;
      } else {
         quadrant = 2;
      }

      return quadrant;
   }


   private void drawShotRays(int camX, int camY, Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // for each of the 3 beams
      for(int beam = 0; beam < 3; ++beam) {
         if (this.beamTimers[beam] != 0) {
            beamLength[beam] = 1000 - this.beamTimers[beam];

            int r;
            // hit the enemies reached by the beam front
            for(r = 0; r < enemyCount; ++r) {
               if (enemies[r].isAlive() && player.facing == quadrantOf(this.beamX, this.beamY, enemies[r].pixelX, enemies[r].pixelY)) {
                  int gap = Math.abs(approxDistance(this.beamX - enemies[r].pixelX, this.beamY - enemies[r].pixelY) - beamLength[beam]);
                  // hitFlashFrame gates hits. It is set to 0 here and drawHitFlash counts it up, so a
                  // new hit lands only after drawHitFlash has passed frame 5. Its start value of 1000
                  // lets the first hit through at once.
                  if (gap < 16 && (this.hitFlashFrame > 5 || this.hitFlashFrame <= 0)) {
                     enemies[r].takeDamage(10);
                     enemies[r].extra = 2600;
                     this.hitFlashFrame = 0;

                     if ((enemies[r].priority & 2) == 2) {
                        enemies[r].extra = 1300;
                     }

                     if (enemies[r].type == 1) {
                        enemies[r].height = 0;
                        enemies[r].heightFixed = 0;
                     }
                     enemies[r].resetMove();
                  }
               }
            }

            for(r = 0; r < this.beamPositions[0].length / 3; ++r) {
               // Ray points are packed per beam at beam * 30 + r. The >>12 treats table entries
               // as having 12 fraction bits, e.g. length 500 at entry 4096 lands 500 px from the
               // origin.
               this.beamPositions[0][beam * 30 + r] = this.beamX + (beamLength[beam] * this.rayDirections[0][r] >> 12);
               this.beamPositions[1][beam * 30 + r] = this.beamY + (beamLength[beam] * this.rayDirections[1][r] >> 12);
            }

            int[] colors = new int[]{-11045213, -10056510, -8870425, -7420673};
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int dotW = screenWidth >> 6;
            int dotH = screenHeight >> 6;
            int pr = beamLength[beam] / 96;
            int pl = beamLength[beam] / 96;
            int px = 11 * pr;
            int py = 5 * pl;
            int spreadX = px >> 7;
            int spreadY = py >> 7;
            camX += dotW / 2;
            camY += dotH / 2;

            for(int ray = 0; ray < this.beamPositions[0].length / 3; ++ray) {
               int len = beamLength[beam];
               // randomInt() & 18 is 0, 2, 16 or 18, so colorIdx below is only ever 0 or 2.
               int jitter = (this.rayDirections[1][ray] > 0 ? 1 : -1) * (randomInt() & 18);
               int colorIdx = Math.abs(jitter) % 4;
               int screenX = this.beamPositions[0][beam * 30 + ray] - camX;
               int screenY = this.beamPositions[1][beam * 30 + ray] - camY + jitter;
               if (screenX < 0 || screenX > GameMIDlet.screenWidth) {
                  this.beamPositions[0][beam * 30 + ray] = 0;
               }

               if (screenY < 0 || screenY > GameMIDlet.screenHeight) {
                  this.beamPositions[1][beam * 30 + ray] = 0;
               }

               if (this.beamPositions[1][beam * 30 + ray] != 0 && this.beamPositions[0][beam * 30 + ray] != 0) {
                  int ix = screenX + (spreadX * len >> 9);
                  int offY = spreadY * len >> 9;
                  int iy;
                  if ((ray & 1) == 0) {
                     iy = screenY + offY;
                  } else {
                     iy = screenY - offY;
                  }

                  graphics.setColor(colors[colorIdx]);
                  graphics.fillRect(ix, iy, dotW, dotH);
               }
            }
         }
      }

   }


   private void drawTimedBanner(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, screenHeight / 2 - 25, screenWidth, 50);
      MenuScreen.drawBody(graphics, false, false);
   }


   private void drawHitFlash(Unit unit, int camX, int camY, Graphics graphics) {
      ++this.hitFlashFrame;
      if (this.hitFlashFrame > 5) {
         return;
      }
      int frameW = this.magicImages[0].getWidth() / 6;
      int frameH = this.magicImages[0].getHeight();
      int drawX = unit.pixelX - camX - frameW / 2;
      int drawY = unit.pixelY - camY - frameH * 3 / 4;
      if (isOnScreen(drawX, drawY, frameW, frameH)) {
         setClipRegion(graphics, drawX, drawY, frameW, frameH);
         int imageX = drawX - frameW * this.hitFlashFrame;
         graphics.drawImage(this.magicImages[0], imageX, drawY, 20);
      }

   }


   private void drawTargetRings(int camX, int camY, int worldX, int worldY, int timer, Graphics graphics, boolean withMarker) {
      int drawX, drawY;
      drawX = worldX - camX;
      drawY = worldY - camY;
      graphics.setClip(0, 0, screenWidth, screenHeight);
      int radius;
      int timerMax=300;
      int maxRadius = 68;
      if (!withMarker) {
    	  timerMax = 300;
    	  maxRadius=62;
    	  timer>>=2;
      }
      // The ring shrinks linearly as timer grows toward 300. With withMarker set and timer
      // 150, the rings are 34, 25 and 18. Without withMarker, timer is quartered first and the
      // largest ring is 62 at timer 0.
      radius= ((timerMax - timer) * maxRadius)/timerMax;
      // three concentric rings, each 3/4 of the previous one
      graphics.setColor(-21672);
      graphics.drawArc(drawX - (radius>>1), drawY - (radius>>1) - 12, radius, radius, 0, 360);
      radius=(radius*3)>>2;
      graphics.setColor(-2329833);
      graphics.drawArc(drawX - (radius>>1), drawY - (radius>>1) - 12, radius, radius, 0, 360);
      radius=(radius*3)>>2;
      graphics.setColor(-9817600);
      graphics.drawArc(drawX - (radius>>1), drawY - (radius>>1) - 12, radius, radius, 0, 360);
      if (withMarker){
    	  drawX -= 14;
    	  drawY -= 25;
    	  if(isOnScreen(drawX,drawY,29,25)) {
    		  setClipRegion(graphics, drawX, drawY, 29, 25);
    		  if (timer < 2*timerMax/3) drawX-=2*29;
    		  else if(timer<timerMax/3) drawX-=29;
    		  drawX -= MARKER_FRAME;
    		  graphics.drawImage(this.cardImage, drawX, drawY, 20);
    	  }
      }
   }


   private void drawEntities(int camX, int camY, Graphics graphics, boolean drawAll) {

      for(int n = 0; n < entityCount; ++n) {
         // entityData holds 6 bytes per stop: [0] tile x, [1] tile y, [2] type, [5] the clearCount
         // at which it appears. cellFlags holds 8 flags per stage, one per stop.
         if (cellFlags[8 * stageIndex + n] == 1 && entityData[n * 6 + 5] <= clearCount) {
            if (drawAll || n == player.lastTrigger) {
               int unitType = entityData[n * 6 + 2];
               boolean usePanel = true;
               int frameW = 22;
               int frameH = 22;
               if (unitType >= 10 && unitType <= 14) {
                  usePanel = false;
                  frameW = 14;
                  frameH = 18;
               }
               int drawX = entityData[n * 6] * tileSize - camX + (tileSize - frameW >> 1);
               int baseY = entityData[n * 6 + 1] * tileSize - camY + (tileSize - frameH >> 1);
               int drawY;
               int imageX;
               if (n == player.lastTrigger) {
                  drawX = player.pixelX - camX - (frameW >> 1);
                  // The triggered stop rides above Ming and rises by up to half its height as
                  // pickupTimer falls from 1000 to 0.
                  drawY = player.pixelY - camY - (frameH >> 1) - player.frameHeight - (1000 - pickupTimer) * frameH / 2000;
               } else {// bob up and down
                  int phase = animTick + n * 1234;
                  // With sinFixed in 16.16 as drawChargeRing uses it, 229376 is 3.5 * 65536, so the
                  // bob is about 4 px either way at tileSize 16. The n * 1234 phase keeps
                  // stops out of step.
                  drawY = baseY + tileSize * sinFixed(phase >> 3) / 229376;
               }

               if (isOnScreen(drawX, drawY, frameW, frameH)) {
                  switch(unitType) {
                  case 0:
                     unitType = 0;
                     break;
                  case 1:
                     unitType = 22;
                     break;
                  case 2:
                     unitType = 44;
                     break;
                  case 3:
                     unitType = 66;
                     break;
                  case 4:
                     unitType = 88;
                     break;
                  case 5:
                     unitType = 110;
                     break;
                  case 6:
                     unitType = 132;
                     break;
                  case 7:
                     unitType = 154;
                     break;
                  case 8:
                  case 9:
                  default:
                     break;
                  case 10:
                     unitType = 494;
                     break;
                  case 11:
                     unitType = 508;
                     break;
                  case 12:
                     unitType = 522;
                     break;
                  case 13:
                     unitType = 536;
                     break;
                  case 14:
                     unitType = 550;
                  }

                  setClipRegion(graphics, drawX, drawY, frameW, frameH);
                  imageX = drawX - unitType;
                  Image unitImage = null;
                  if (entityData[n * 6 + 2] >= 10) {
                     unitImage = this.cardImage;
                  }
                  if(usePanel) {
                	  unitImage = this.panelImage;
        	      }

                  graphics.drawImage(unitImage, imageX, drawY, 20);
               }
            }
         }
      }

   }


   private void drawObjectSprite(int slot, int camX, int camY, Graphics graphics) {
      if (ProjectilePool.state[slot] != 2) {
         byte kind = ProjectilePool.kind[slot];
         byte slotState = ProjectilePool.state[slot];
         int centerX = ProjectilePool.shortX[slot] - camX;
         int centerY = ProjectilePool.shortY[slot] - camY;
         int spriteW = 0;
         int spriteH = 0;
         short frameX = 0;
         int frame;
         // Kinds 6 to 8 in state 1 are the wave units, drawn from magicImages[1] and rotated by
         // their quadrant around Ming. dir stays 0, and nothing is drawn, for a unit exactly left
         // of Ming or exactly below it.
         if (ProjectilePool.state[slot] == 1 && kind >= 6 && kind <= 8) {
            byte frameW = (byte)(this.magicImages[1].getWidth() / 3);
            byte frameH = (byte)this.magicImages[1].getHeight();
            int dx = ProjectilePool.shortX[slot] - player.pixelX;
            int dy = player.pixelY - ProjectilePool.shortY[slot];
            int dir = 0;
            if (dx >= 0 && dy >= 0) {
               dir = 1;
            } else if (dx < 0 && dy > 0) {
               dir = 2;
            } else if (dx < 0 && dy < 0) {
               dir = 3;
            } else if (dx > 0 && dy < 0) {
               dir = 4;
            }

            if (kind == 6) {
               frame = 0;
            } else if (kind == 7) {
               frame = 1;
            } else {
               frame = 2;
            }

            short frameOffset = (short)(frame * frameW);
            int ox = centerX - (frameW >> 1);
            int oy = centerY - (frameH >> 1);
            // sprite rotated according to its quadrant around Ming
            if (isOnScreen(ox, oy, frameW, frameH)) {
               DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
               switch(dir) {
               case 1:
                  setClipRegion(graphics, ox, oy, frameH, frameW);
                  dg.drawImage(this.magicImages[1], ox, oy - frameOffset, 20, 270);
                  break;
               case 2:
                  setClipRegion(graphics, ox, oy, frameW, frameH);
                  graphics.drawImage(this.magicImages[1], ox - frameOffset, oy, 20);
                  break;
               case 3:
                  setClipRegion(graphics, ox, oy, frameH, frameW);
                  dg.drawImage(this.magicImages[1], ox, oy - (this.magicImages[1].getWidth() - frameW - frameOffset), 20, 90);
                  break;
               case 4:
                  setClipRegion(graphics, ox, oy, frameW, frameH);
                  dg.drawImage(this.magicImages[1], ox - (this.magicImages[1].getWidth() - frameW - frameOffset), oy, 20, 180);
                  break;
               default:
                  break;
               }
            }
         } else {
            if (kind == 0) {
               if (slotState == 1) {
                  spriteW = 10;
                  spriteH = 10;
                  frameX = SHOT_FRAME_2;
                  frame = animTick >> 6 & 3;
                  if (frame == 1) {
                     frameX = SHOT_FRAME_1;
                  } else if (frame == 2) {
                     frameX = SHOT_FRAME_2;
                  } else if (frame == 3) {
                     frameX = SHOT_FRAME_3;
                  }
               } else {
                  spriteW = 10;
                  spriteH = 10;
                  frameX = SHOT_IDLE_FRAME;
               }
            } else if (kind == 3) {
               if (slotState != 1) {
                  return;
               }

               spriteW = 23;
               spriteH = 23;
               frameX = BOMB_FRAME_0;
               frame = Math.abs(animTick / 83) % 3;
               if (frame == 1) {
                  frameX = BOMB_FRAME_1;
               } else if (frame == 2) {
                  frameX = BOMB_FRAME_2;
               }
            } else if (kind != 1 && kind != 10) {
               if (kind == 2) {
                  if (slotState == 1) {
                     drawArrow(slot, centerX, centerY, graphics);
                  }

                  return;
               }

               if (kind == 9) {
                  if (slotState == 1) {
                     drawCrosshair(slot, centerX, centerY, graphics);
                  }

                  return;
               }

               if (kind == 4) {
                  if (slotState == 1) {
                     byte frameW = (byte)(this.magicImages[4].getWidth() / 3);
                     byte frameH = (byte)this.magicImages[4].getHeight();
                     short anim = (short)(Math.abs(animTick >> 6) % 3);
                     int ox = centerX - (frameW >> 1);
                     int oy = centerY - (frameH >> 1);
                     short offX = (short)(anim * frameW);
                     if (isOnScreen(ox, oy, frameW, frameH)) {
                        setClipRegion(graphics, ox, oy, frameW, frameH);
                        graphics.drawImage(this.magicImages[4], ox - offX, oy, 20);
                     }

                     return;
                  }

                  return;
               }

               if (kind == 5) {
                  if (slotState != 1) {
                     return;
                  }

                  spriteW = 23;
                  spriteH = 23;
                  frameX = BOMB_FRAME_0;
                  frame = Math.abs(animTick / 83) % 3;
                  if (frame == 1) {
                     frameX = BOMB_FRAME_1;
                  } else if (frame == 2) {
                     frameX = BOMB_FRAME_2;
                  }
               }
            } else {
               if (slotState != 1) {
                  return;
               }

               spriteW = 23;
               spriteH = 23;
               frameX = BOLT_FRAME_0;
               frame = Math.abs(animTick >> 6) % 3;
               if (frame == 1) {
                  frameX = BOLT_FRAME_1;
               } else if (frame == 2) {
                  frameX = BOLT_FRAME_2;
               }
            }

            int ox = centerX - (spriteW >> 1);
            int oy = centerY - (spriteH >> 1);
            if (isOnScreen(ox, oy, spriteW, spriteH)) {
               setClipRegion(graphics, ox, oy, spriteW, spriteH);
               graphics.drawImage(this.cardImage, ox - frameX, oy, 20);
            }

         }
      }
   }


   private void resetTrail() {
      trailCount = 0;

      for(int k = 0; k < trailTimers.length; ++k) {
         // -1 marks a trail slot as unused. drawTrail draws only entries strictly between 0
         // and 1000.
         trailTimers[k] = -1;
      }

   }


   private void drawTrail(int slot, int camX, int camY, Graphics graphics) {
      if (trailCount > 0) {
         int[] colors = new int[]{-11045213, -10056510, -8870425, -7420673};
         graphics.setClip(0, 0, screenWidth, screenHeight);
         int dotW = screenWidth >> 6;
         int dotH = screenHeight >> 6;
         int pr = ProjectilePool.velX[slot] / 96;
         int pl = ProjectilePool.velY[slot] / 96;
         int px = 11 * pr;
         int py = 5 * pl;
         int spreadX = px >> 7;
         int spreadY = py >> 7;
         int originX = camX + dotW / 2;
         int originY = camY + dotH / 2;

         for(int k = 0; k < trailCount; ++k) {
            if (trailTimers[k] > 0 && trailTimers[k] < 1000) {
               int age = 1000 - trailTimers[k];
               int tx = trailX[k] - originX;
               int ty = trailY[k] - originY;
               int ix = tx + (spreadX * age >> 9);
               int offY = spreadY * age >> 9;
               int iy;
               if ((k & 1) == 0) {
                  iy = ty + offY;
               } else {
                  iy = ty - offY;
               }

               graphics.setColor(colors[k & 3]);
               graphics.fillRect(ix, iy, dotW, dotH);
            }
         }
      }

   }


    private void drawArrow(int cell, int x, int y, Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int px = ProjectilePool.velX[cell] / 96;
        int py = ProjectilePool.velY[cell] / 96;
        int[] xPoints = null;
        int[] yPoints = null;
        int m = px, n = py, length = 11, width = 0;
        int vx = m * length - n * width;
        int vy = n * length + m * width;
        int shaftX = vx >> 7;
        int shaftY = vy >> 7;
        g.setColor(0x000000);
        g.drawLine(x, y, x - shaftX, y - shaftY);
        // arrow head
        xPoints = new int[3];
        yPoints = new int[3];
        xPoints[0] = x;
        yPoints[0] = y;
        length = 2;
        width = 2;
        vx = m * length - n * width;
        vy = n * length + m * width;
        int leftX = vx >> 7;
        int leftY = vy >> 7;
        xPoints[1] = x - leftX;
        yPoints[1] = y - leftY;
        length = 2;
        width = -2;
        vx = m * length - n * width;
        vy = n * length + m * width;
        int rightX = vx >> 7;
        int rightY = vy >> 7;
        xPoints[2] = x - rightX;
        yPoints[2] = y - rightY;
        g.setColor(0x808080);
        g.fillTriangle(xPoints[0], yPoints[0], xPoints[1], yPoints[1], xPoints[2], yPoints[2]);
        g.setColor(0x000000);
        // fletching at the tail of the shaft
        int tailX = x - shaftX;
        int tailY = y - shaftY;
        int stepX = shaftX / 4;
        int stepY = shaftY / 4;
        for (int i = 0; i < 2; i++) {
            g.drawLine(tailX, tailY, tailX - leftX, tailY - leftY);
            g.drawLine(tailX, tailY, tailX - rightX, tailY - rightY);
            tailX += stepX;
            tailY += stepY;
        }
        xPoints = null;
        yPoints = null;
        System.gc();
    }


    private void drawNpcMarker(int x, int y, Graphics g) {
        x = markerX - 7 - x;
        y = markerY - y + 18 * sinFixed(animTick >> 3) / 229376;
        if (isOnScreen(x, y, 14, 18)) {
            setClipRegion(g, x, y, 14, 18);
            g.drawImage(cardImage, x - MingEmperor.fireOffset, y, 20);
        }
    }


    private void drawRole(Unit unit, int cameraX, int cameraY, Graphics g) {
        if (unit.isAlive() && unit.height > 0) {
            drawRoleIcon(unit, cameraX, cameraY, g);
        }
        byte dataType = 0;
        if (unit.team == 0) {
            if (unit.type == 0) {
                dataType = 9;
            } else {
                dataType = Unit.TYPE_INDEX[14 + unit.type];
            }

        } else if (unit.team == 1) {
            dataType = Unit.TYPE_INDEX[unit.type];

        } else if (unit.team == 2) {
            if (unit.type == 10) {
                dataType = 17;
            } else {
                dataType = 10;
            }

        }
        int frameIndex = unit.getFrame();
        if ((frameIndex & 0x100) == 0x100) {
            frameIndex = Unit.TYPE_CELL_WIDTHS[dataType] - (frameIndex & 0xFF) - 1;
        }

        int x = unit.getDrawX(dataType, frameIndex) - cameraX;
        int y = unit.getDrawY() - cameraY;

        int frameW = unit.frameWidth;
        int frameH = unit.frameHeight;
        if ((unit.isAlive() || unit.team == 0) && isOnScreen(x, y, frameW, frameH)) {
            if (unit.recallTimer > 0) {
                drawTargetRings(cameraX, cameraY, unit.recallX, unit.recallY, unit.recallTimer, g, false);
            }
            try {
                short frameX = Unit.LEVEL_OFFSETS[dataType][frameIndex];
                setClipRegion(g, x, y, Unit.LEVEL_OFFSETS[dataType][frameIndex + 1] - Unit.LEVEL_OFFSETS[dataType][frameIndex], frameH);
                g.drawImage(unit.image, x - frameX, y, 20);
            } catch (Exception e) {
                System.out.println("drawGameRole error:" + e);
                System.out.println("imageID = " + dataType + ", imgFrame = " + frameIndex);
            }
        }
        if (unit.isAlive()) {
            if (unit.immuneTimer > 0) {
                drawCoinEffect(unit, cameraX, cameraY, g);
            }
            if (unit.extra > 0) {
                drawHitFlash(unit, cameraX, cameraY, g);
            }
            drawStatusIcon(unit, cameraX, cameraY, g);
        } else {
            if (unit.team == 0) {
                if (unit.type == 0) {
                    drawCoinEffect(unit, cameraX, cameraY, g);
                }
            } else if (unit.team == 1) {
                drawRingEffect(unit, cameraX, cameraY, g);
            }
        }

        int hurtTimer = unit.hurtTimer;
        if (hurtTimer > -500) {
            int elapsed = 500 + hurtTimer;
            int maxTime = 750;
            if (unit.team == 1 && unit.isAlive()) {
                int barWidth = 17 * unit.hp / unit.maxHp;
                int barY = y - 17;
                int barX = unit.pixelX - cameraX - 8;
                g.setClip(0, 0, screenWidth, screenHeight);
                int color = 0xffff0000;
                if (barWidth > 11) {
                    color = 0xff00ff00;
                }
                g.setColor(color);
                g.fillRect(barX, barY, barWidth, 2);
            }
            int numberY = y - (15 + ((maxTime - elapsed) * 10 >> 9));
            drawNumber(unit.pixelX - cameraX - 4, numberY, unit.hpDelta, g, true);
            if (hurtTimer > 0 && unit.hpDelta < 0 && unit.isAlive()) {
                drawDamageEffect(unit, cameraX, cameraY, hurtTimer, g);
            }
        }
    }


    private void drawDamageEffect(Unit unit, int cameraX, int cameraY, int timeLeft, Graphics g) {
        int x = unit.pixelX - cameraX;
        int y = unit.getDrawY() + (unit.frameHeight >> 1) - cameraY;
        x = x - 16;
        y = y - 16;
        int width = 33, height = 33;
        if (isOnScreen(x, y, width, height)) {
            short dx = MingEmperor.damageOffsetA;
            // Three frames over time: under 83 uses damageOffsetC, under 166 uses damageOffsetB, and
            // otherwise damageOffsetA.
            int timeInterval = 83;
            if (timeLeft < timeInterval) {
                dx = MingEmperor.damageOffsetC;
            } else if (timeLeft < timeInterval * 2) {
                dx = MingEmperor.damageOffsetB;
            }
            setClipRegion(g, x, y, width, height);
            g.drawImage(cardImage, x - dx, y, 20);
        }
    }


    private void drawRingEffect(Unit unit, int cameraX, int cameraY, Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int life = unit.deadTime;
        int fw = iconImage.getWidth() / 4;
        int fh = iconImage.getHeight();
        int centerX = unit.pixelX - cameraX;
        int centerY = unit.getDrawY() + (unit.frameHeight >> 1) - cameraY + unit.height;

        if (life < 100) {
            int radiusStep = fw / 6;
            int radius = (fw << 2) / 3 + life * radiusStep / 100;
            int grey = 255 - (life << 6) / 100;
            g.setColor(grey | (grey << 16 | grey << 8));
            g.fillArc(centerX - (radius >> 1), centerY - (radius >> 1), radius,
                    radius, 0, 360);
            int distance = (radius << 2) / 3;
            int shift = 0;
            int angle = 0;
            for (int i = 1; i <= 4; i++) {
                angle = i * 128 + animTick * (i << shift);
                g.drawLine(centerX, centerY, centerX + (((cosFixed(angle) * distance)) >> 15),
                        (centerY + (((sinFixed(angle) * distance)) >> 15)));
            }
        }

        int x = centerX - (fw >> 1);
        int y = centerY - (fh >> 1);
        if (isOnScreen(x, y, fw, fh)) {
            setClipRegion(g, x, y, fw, fh);
            x -= (life) * 4 / 500 * fw;
            g.drawImage(iconImage, x, y, 20);
        }
    }


    private void drawCoinEffect(Unit unit, int cameraX, int cameraY, Graphics g) {
        int cx = unit.pixelX - cameraX;
        int cy = unit.pixelY - cameraY - unit.frameHeight - 8;
        int offset = (animTick >> 8) + unit.group;
        int x = cx + (cosFixed(offset * 1233) * 4 >> 15);
        int y = cy + (sinFixed(offset * 1293) * 4 >> 15);
        x += (cosFixed(animTick >> 3) * 9 >> 15) >> 1;
        y += (sinFixed(animTick >> 3) * 10 >> 15) >> 1;
        int width = 9, height = 10;
        if (isOnScreen(x, y, width, height)) {
            setClipRegion(g, x, y, width, height);
            int drawX = x - coinOffset;
            if ((offset & 1) == 0) {
                drawX -= 9;
            }
            g.drawImage(cardImage, drawX, y, 20);
        }
    }


    private void drawStatusIcon(Unit unit, int cameraX, int cameraY, Graphics g) {
        if ((unit.retreatTimer > 0) && (unit.team == 1)) {
            int cx = unit.pixelX - cameraX;
            int cy = unit.pixelY - cameraY;
            int width;
            int height;
            short dx;
            if (unit.searching) {
                width = 22;
                height = 24;
                dx = shadowOffsetA;
                if (unit.retreatTimer < 100) {
                    width = 22;
                    dx = shadowOffsetB;
                }

            } else {
                width = 27;
                height = 27;
                dx = shadowOffsetC;
                if (unit.retreatTimer < 100) {
                    width = 27;
                    dx = shadowOffsetD;
                }
            }
            int y = cy - height;
            int x = cx - (width >> 1);
            if (isOnScreen(x, y, width, height)) {
                setClipRegion(g, x, y, width, height);
                if (unit.wasFacingRight) {
                    g.drawImage(cardImage, x - dx, y, 20);
                } else {
                    drawImageRightAligned(cardImage, dx, width, x, y, g);
                }
            }
        }
    }


    private void drawRoleIcon(Unit unit, int cameraX, int cameraY, Graphics g) {
        int imgW = haloImage.getWidth();
        int imgH = haloImage.getHeight();
        int fw = imgW, fh = imgH;
        int x = unit.pixelX - (imgW >> 1) - cameraX;
        int y = unit.pixelY - (imgH >> 1) - cameraY;
        if (isOnScreen(x, y, fw, fh)) {
            setClipRegion(g, x, y, fw, fh);
            g.drawImage(haloImage, x, y, 20);
        }
    }


    private void skipToNextSlot() {
        slotFlashTimer = 300;
        inputHeld = true;
        if (idleTime < 3000) {
            int tries = 4; //寻找下一个可用
            do {
                magicSlot = (magicSlot + 1) % 4;
            } while (--tries > 0 && enabledFlags[slotOrder[magicSlot]] == 0);

            // The two slot positions are swapped only when idleTime is under 3000. slotFlashTimer
            // and inputHeld above are set either way.
            int tmpX = curX, tmpY = curY;
            curX = altSlotX;
            curY = altSlotY;
            altSlotX = tmpX;
            altSlotY = tmpY;
        }

    }


    private boolean stepPosition() {
        if (Math.abs(altSlotX - endX) < 2 && Math.abs(altSlotY - endY) < 2
                && Math.abs(curX - startX) < 2 && Math.abs(curY - startY) < 2) {
            return true;
        }
        altSlotX += endX;
        altSlotX >>= 1;
        altSlotY += endY;
        altSlotY >>= 1;
        curX += startX;
        curX >>= 1;
        curY += startY;
        curY >>= 1;
        return false;
    }


    private boolean stepTowardTarget(int speed) {
        if (altSlotY == endY && curY == startY) {
            return false;
        }
        if (Math.abs(altSlotY - endY) > speed) {
            altSlotY += (altSlotY < endY ? speed : -speed);
        } else {
            altSlotY += endY;
            altSlotY >>= 1;
        }
        if (Math.abs(curY - startY) > speed) {
            curY += (curY < startY ? speed : -speed);
        } else {
            curY += startY;
            curY >>= 1;
        }
        return true;
    }


    private void resumePreviousState() {
        if (previousState == 6) {
            actionType = ResourceLoader.TAG_48;
            textArgs = null;
            changeState(6);
        } else if (previousState == 7) {
            if (enabledFlags[0] == 5) {
                state = 2;
            } else {
                actionType = ResourceLoader.TAG_49;
                textArgs = new String[]{"" + 1};
                changeState(7);
            }
        } else {
            state = previousState;
        }
    }


    public void keyPressed(int keyCode, int gameAction) {
        screenPressed = true;
        int input = keyToDirection(keyCode, gameAction);
        if (state == 1 || !keyReady || input == -1) {
            return;
        }
        if (pendingCount < 0) {
            pendingCount = 0;
        }
        pendingCount++;
        keyReady = false;
        lastInput = input;
        keyHandled = true;
        player.clearKeys();
    }


    /**
     * Every path out of this method must end with keyHandled = false and keyReady = true, as the
     * early returns in state 12 do. Otherwise keyPressed keeps rejecting input, because it
     * accepts a new key only while keyReady is set.
     */
    public void onAction() {
        int value = lastInput;
        if (state == 12) {
            if (value == 2 || value == 4) {
                if (clearCount != 22) {
                    startLevel();
                    keyHandled = false;
                    keyReady = true;
                    return;
                }
                awaitingInput = true;
                changeState(9);
            }
            keyHandled = false;
            keyReady = true;
            return;
        }
        player.clearKeys();
        if (state != 1) {
            // A value of 8 with talkNpc at -1 cycles the magic slot before any per-state
            // handling, in every state except 1 and 12.
            if (value == 8 && talkNpc == -1) {
                skipToNextSlot();
            } else if (state == 9) {
                if (energy == 1) {
                    if (value == 0 && cycleStep > 0) {
                        MenuScreen.moveSelection(-1);
                        dirty = true;
                        cycleStep--;
                    } else if (!MenuScreen.isAtEnd() && (value == 2 || value == 4)) {
                        MenuScreen.moveSelection(1);
                        dirty = true;
                        cycleStep++;
                    }
                }
            } else if (state == 2) {
                // setFreezeTime stores its argument in effectTimer, so this screen ignores input while
                // effectTimer is above zero or while dimmed is set.
                if (effectTimer <= 0 && !dimmed) {
                    if (value == 5) {
                        if (mode == 0 && state != 4) {
                            actionType = chosenIndex;
                            changeState(4);
                        }
                    } else if (value == 7) {
                        changeState(3);
                    } else if (player.isAlive()) {
                        if (value < 9) {
                            player.pressKey(value);
                        }
                        if (value == 11 && enabledFlags[2] != 0 && player.maxHp != player.hp) {
                            player.heal(player.maxHp - player.hp);
                            enabledFlags[2]--;
                        }
                        if (value == 4) {
                            if (player.immuneTimer <= 0 && energy >= 8000
                                    && enabledFlags[slotOrder[magicSlot]] != 0 && mode == 1) {
                                if (magicSlot == 0 && enabledFlags[6] != 0) {
                                    magicIndex = 0;
                                } else if (magicSlot == 1 && enabledFlags[5] != 0) {
                                    magicIndex = 3;
                                } else if (magicSlot == 2 && enabledFlags[4] != 0) {
                                    magicIndex = 4;
                                } else if (magicSlot == 3 && enabledFlags[7] != 0) {
                                    magicIndex = 5;
                                }
                                try {
                                    if (magicIndex >= 0 && magicIndex < magicNames.length) {
                                        showTimedMessage(magicNames[magicIndex]);
                                    }
                                } catch (Exception e) {
                                    System.out.println("initMagic error:" + e);
                                }
                                energy = 8000 * level / 10 - 500;
                            }
                            tryTalk();
                        }
                    }
                }
            } else if (state == 6) {
                if (value == 0 && cycleStep > 0) {
                    MenuScreen.moveSelection(-1);
                    dirty = true;
                    cycleStep--;
                } else if (value != 2 && value != 4) {
                    if (value == 6) {
                        textArgs = null;
                        // One charge costs 50 and stops at 5. On failure previousState is set to 2,
                        // so closing the dialog returns to state 2. On success previousState is
                        // left as it is.
                        if (money >= 50 && enabledFlags[2] < 5) {
                            money -= 50;
                            enabledFlags[2]++;
                            actionType = ResourceLoader.TAG_43;
                            changeState(4);
                        } else {
                            actionType = ResourceLoader.TAG_41;
                            changeState(4);
                            previousState = 2;
                        }
                    }
                } else if (MenuScreen.isAtEnd()) {
                    previousState = 2;
                    resumePreviousState();
                } else {
                    MenuScreen.moveSelection(1);
                    cycleStep++;
                    dirty = true;
                }
            } else if (state == 7) {
                if (value == 0 && cycleStep > 0) {
                    MenuScreen.moveSelection(-1);
                    dirty = true;
                    cycleStep--;
                } else if (value != 2 && value != 4) {
                    if (value == 6) {

                        int price = 100;

                        int count = 1;
                        byte heldCount = 0;
                        int index = -1;
                        for (int i = 0; i < itemIds.length; ++i) {
                            if (itemIds[i] == 494) {
                                index = i;
                                break;
                            }
                        }
                        if (index != -1) {
                            heldCount = itemCounts[index];
                        }
                        textArgs = null;
                        if (money >= price && heldCount >= count) {
                            money -= price;
                            itemCounts[index] -= count;
                            if (itemCounts[index] < 1) {
                                itemIds[index] = -1;
                            }
                            ++enabledFlags[0];
                            actionType = ResourceLoader.TAG_43;
                            changeState(4);
                        } else {
                            actionType = ResourceLoader.TAG_41;
                            changeState(4);
                            previousState = 2;
                        }

                    }
                } else if (MenuScreen.isAtEnd()) {
                    previousState = 2;
                    resumePreviousState();
                } else {
                    MenuScreen.moveSelection(1);
                    cycleStep++;
                    dirty = true;
                }
            } else if (state == 11) {
                if (value == 0 && cycleStep > 0) {
                    MenuScreen.moveSelection(-1);
                    dirty = true;
                    cycleStep--;
                } else if (value != 2 && value != 4) {
                    if (value == 6) {
                        int price;

                        // Prices come from unitStats column 3 for data 0 and column 7 for data 1.
                        // chapter is capped at row 4, e.g. chapter 2 costs 200 or 220.
                        if (chapter < 5) {
                            price = MingEmperor.unitStats[chapter][3];
                        } else {
                            price = MingEmperor.unitStats[4][3];
                        }

                        textArgs = null;
                        if (money >= price && !player.containsData(0)) {
                            money -= price;

                            for (int i = 0, amount = player.companionIds.length; i < amount; ++i) {

                                // In player.companionIds, -1 marks a free entry. Only the first free one
                                // is filled, and the draw list is rebuilt afterwards.
                                if (player.companionIds[i] == -1) {
                                    player.companionIds[i] = 0;
                                    ++player.companionCount;
                                    break;
                                }
                            }
                            buildDrawList();
                            actionType = ResourceLoader.TAG_43;
                            changeState(4);
                        } else {
                            actionType = ResourceLoader.TAG_41;
                            changeState(4);
                            previousState = 2;
                        }

                    } else if (value == 9) {
                        int price;
                        if (chapter < 5) {
                            price = MingEmperor.unitStats[chapter][7];
                        } else {
                            price = MingEmperor.unitStats[4][7];
                        }

                        textArgs = null;
                        if (money >= price && !player.containsData(1)) {
                            money -= price;

                            for (int i = 0, amount = player.companionIds.length; i < amount; ++i) {

                                if (player.companionIds[i] == -1) {
                                    player.companionIds[i] = 1;
                                    ++player.companionCount;
                                    break;
                                }
                            }
                            buildDrawList();
                            actionType = ResourceLoader.TAG_43;
                            changeState(4);
                        } else {
                            actionType = ResourceLoader.TAG_41;
                            changeState(4);
                            previousState = 2;
                        }
                    }
                } else if (MenuScreen.isAtEnd()) {
                    previousState = 2;
                    resumePreviousState();
                } else {
                    MenuScreen.moveSelection(1);
                    cycleStep++;
                    dirty = true;
                }
            } else if (state != 4 && state != 5) {
                if (state == 3) {
                    int slot;
                    if (value == 4) {
                        if (isSlotUsable(cursorIndex)) {
                            active = !active;
                        }
                    } else if (value == 6) {
                        --cursorIndex;
                        // The cursor wraps across tabCount entries in both directions.
                        if (cursorIndex < 0) cursorIndex = tabCount - 1;
                        cycleStep = 0;
                    } else if (value == 9) {
                        ++cursorIndex;
                        if (cursorIndex > tabCount - 1) cursorIndex = 0;
                        cycleStep = 0;
                    } else if (value == 7) {
                        clearTextLines();
                        resumePreviousState();

                    } else if (value == 0) {
                        if (cursorIndex == 0) {
                            if (cycleStep > 0) {
                                --cycleStep;
                            }
                        } else if (cursorIndex == 2 && active) {
                            pageIndex--;
                            pageIndex = Math.max(0, pageIndex);
                            if (descriptionLines != null) {
                                lastPage = pageIndex == descriptionLines.length - 1;
                            }
                        }
                        dirty = true;
                    } else if (value == 2) {
                        if (cursorIndex == 0) {
                            if (itemLimit < maxCount) {
                                ++cycleStep;
                            }
                        } else if (cursorIndex == 2 && active) {
                            ++pageIndex;
                            if (descriptionLines != null) {
                                pageIndex = Math.min(descriptionLines.length - 1, pageIndex);
                                lastPage = pageIndex == descriptionLines.length - 1;
                            }
                        }
                        dirty = true;
                    }
                    if (!active) {
                        if (value == 3) {
                            if (this.selectedSlot != -1) {
                                slot = this.selectedSlot;
                                int i = 4;//尝试了多少次
                                do {
                                    slot = (slot - 1 + 4) % 4;
                                } while (--i >= 1 && enabledFlags[slotOrder[slot]] == 0);
                                this.selectedSlot = slot;
                                hasSelection = true;
                            }
                        } else if (value == 1) {
                            if (this.selectedSlot != -1) {
                                slot = this.selectedSlot;
                                int i = 4;//尝试了多少次
                                do {
                                    slot = (slot + 1) % 4;
                                } while (--i >= 1 && enabledFlags[slotOrder[slot]] == 0);
                                this.selectedSlot = slot;
                                hasSelection = true;
                            }
                        }
                    }
                }
            } else if ((value == 5 && state == 4) || (MenuScreen.isAtEnd() && (value == 2 || value == 4))) {
                if (state == 4) {
                    resumePreviousState();
                    if (clearCount == 22) {
                        actionType = 79;
                        textArgs = null;
                        changeState(12);
                        storyScrolled = false;
                    }
                } else {
                    if (dialogMode == 0) {
                        dialogMode = 1;
                    } else if (canLevelUp()) {
                        advanceLevel();
                    }
                    if (!canLevelUp() && dialogMode == 1) {
                        finishBattle();
                    } else if (dialogMode == 4) {
                        this.finished = false;
                        startLevel();
                    } else {
                        changeState(5);
                    }
                }
            } else if (value == 0 && cycleStep > 0) {
                MenuScreen.moveSelection(-1);
                dirty = true;
                cycleStep--;
            } else if (value == 2 || value == 4) {
                MenuScreen.moveSelection(1);
                dirty = true;
                cycleStep++;
            }
        }
        keyHandled = false;
        keyReady = true;
    }


    private boolean isSlotUsable(int tabIndex) {
        selectedSlot = Math.max(selectedSlot, 0);
        this.selectedSlot = Math.min(selectedSlot, slotOrder.length - 1);
        return enabledFlags[slotOrder[this.selectedSlot]] != 0;
    }


    private void tryTalk() {
        // talkToNpc is called only while the player is not immune and talkNpc is not -1.
        if (player.immuneTimer <= 0 && talkNpc != -1) {
            talkToNpc();
        }
    }


    private void setFreezeTime(int n) {
        effectTimer = n;
        player.clearKeys();
    }


  /**
   * 与触发NPC交互
   */
  private void talkToNpc() {
    portraitIndex = -1;
    int eventId = -1;
    byte count = levelData[talkNpc][0];
    int n = 0;
    for (int p = 1; n < count && clearCount >= levelData[talkNpc][p]; p += 3, n++) {
      eventId = levelData[talkNpc][p + 1] & 0xff;
      if (clearCount == levelData[talkNpc][p] && levelData[talkNpc][p + 2] == 1) {
        chosenIndex = eventId;
        advanceStage(true);
        break;
      }
    }
    textArgs = null;
    if (eventId == -1) {
      if (eventSprites[talkNpc].type == 1) {
        portraitIndex = 1;
        actionType = ResourceLoader.TAG_40;
        int slotA = -1;
        int slotB = -1;
        for (int k = 0; k < itemIds.length; k++) {
          if (itemIds[k] == 536) {
            slotA = k;
          }
          if (itemIds[k] == 508) {
            slotB = k;
          }
        }
        if (slotA != -1 || slotB != -1) {
          if (slotA != -1 && itemCounts[slotA] > 4) {
            actionType = 96;
            enabledFlags[1] = 1;
            itemIds[slotA] = -1;
            itemCounts[slotA] = 0;
          } else if (slotB != -1 && itemCounts[slotB] > 4) {
            actionType = 96;
            enabledFlags[3] = 1;
            itemIds[slotB] = -1;
            itemCounts[slotB] = 0;
          }
        }
        changeState(4);
      } else if (eventSprites[talkNpc].type == 2) {
        portraitIndex = 2;
        actionType = ResourceLoader.TAG_48;
        changeState(6);
      } else if (eventSprites[talkNpc].type == 3) {
        portraitIndex = 3;
        if (enabledFlags[0] == 5) {
          actionType = ResourceLoader.TAG_42;
          changeState(4);
        } else {
          actionType = ResourceLoader.TAG_49;
          textArgs = new String[] {"" + 1};
          changeState(7);
        }
      } else if (eventSprites[talkNpc].type == 4) {
        portraitIndex = 4;
        if (chapter >= 0 && chapter < 5) {
          if (chapter == 0) {
            actionType = 50;
          } else {
            // chapter 1 to 4 maps to 80 to 83. For example, 3 gives 82, and every other value
            // outside 0 also ends on 83.
            actionType = 79 + chapter;
          }
        } else {
          actionType = 83;
        }
        changeState(11);
      }
    } else {
      portraitIndex = eventSprites[talkNpc].type;
      actionType = eventId;
      changeState(4);
    }
    talkNpc = -1;
  }


  /**
   * 查找当前回合可触发的NPC
   */
  private static void findMarkedNpc() {
    markerIndex = -1;
    markerX = -100;
    markerY = -100;
    for (int k = 0; k < npcCount; k++) {
      byte count = levelData[k][0];
      byte from = levelData[k][1 + count * 3];
      byte to = levelData[k][1 + count * 3 + 1];
      if (clearCount >= from && clearCount < to) {
        int p = 1;
        for (int m = 0; m < count; m++) {
          if (clearCount == levelData[k][p] && levelData[k][p + 2] == 1) {
            markerIndex = k;
            markerX = eventSprites[k].pixelX;
            markerY = eventSprites[k].getDrawY() - 22;
            return;
          }
          p += 3;
        }
      }
    }
  }


  public void keyRepeated(int keyCode, int gameAction) {}


  public void keyReleased(int keyCode, int gameAction) {
    releasedInput = keyToDirection(keyCode, gameAction);
    if (releasedInput != -1) {
      pendingCount--;
    }
    releasePending = true;
  }


  public void flushPendingAction() {
    if (keyReady) {
      if (pendingCount <= 0 && state != 12) {
        player.clearKeys();
      }
      releasePending = false;
    }
  }


  public void commandAction(Command command) {
    if (command == backCommand) {
      commandResult = 2;
    }
  }


  /**
   * 按剩余宽度靠右绘制图片
   */
  private void drawImageRightAligned(Image image, int trimLeft, int trimRight,
      int x, int y, Graphics g) {
    g.drawImage(image, x - (image.getWidth() - trimLeft - trimRight), y, 20);
  }


  /**
   * 设置裁剪区域，纵向限制在屏幕内
   */
  private void setClipRegion(Graphics g, int x, int y, int w, int h) {
    if (y < 0) {
      h += y;
      y = 0;
    }
    if (y + h >= screenHeight) {
      h = screenHeight - y;
    }
    g.setClip(x, y, w, h);
  }


  /**
   * 矩形是否在屏幕内
   */
  private boolean isOnScreen(int x, int y, int w, int h) {
    return x + w > 0 && x < screenWidth
        && y + h > 0 && y < screenHeight;
  }


  private void initMapBuffers(int size) {
    bufferSize = size;
    if (clearedFlags == null) {
      int len = bufferSize * MAX_MONSTERS * maxTurns;
      clearedFlags = new byte[len];
      for (int i = 0; i < len; i++) clearedFlags[i] = 0;
      len = bufferSize * 8;
      cellFlags = new byte[len];
      for (int i = 0; i < len; i++) {
        cellFlags[i] = 1;
      }
      stageTargets = new byte[bufferSize];
      for (int i = 0; i < bufferSize; i++) stageTargets[i] = 0;
    }
  }


  /** 初始化地图
   * @throws IOException */
  public void loadMap(int stageIdx)
      throws IOException {

    // The stream's glyph count must not exceed patternTypes (14).
    byte mapPatterns[] = new byte[patternTypes];
    // Holds at most MAX_MONSTERS (20) monster records of three bytes.
    byte monsters[] = new byte[MAX_MONSTERS * 3];
    // Holds at most MAX_NPCS (10) NPC records, the same as levelData rows.
    byte triggers[] = new byte[MAX_NPCS * 3];
    levelData = null;
    levelData = new byte[MAX_NPCS][];
    blockTiles = null;
    blockTiles = new byte[7][];
    int eventCount = 0;
    int monsterCount = 0;
    exitCount = 0;
    objectCount = 0;
    npcCount = 0;
    entityCount = 0;
    blockCount = 0;
    enemyCount = 0;
    DataInputStream dis = null;
    int dataLength = 0;
    dialogTriggers = null;
    if (dialogTriggers == null) {
      dialogTriggers = new byte[60];
    }
    for (int i = 0; i < dialogTriggers.length; i++) {
      dialogTriggers[i] = -1;
    }
    int rowCount = 0;
    monsterTable = null;
    monsterTable = new byte[20];

    initMapBuffers(28);
    if (!isSpecialId(stageIndex)) {
      lastNormalStage = stageIndex;
    }

    if (stageIdx >= 0 && stageIdx < stageArenas.length) {
      arenaIndex = stageArenas[stageIdx];
    }

    // Stages mapped to -1 skip this, and out-of-range stage ids keep the previous arenaIndex.
    if (arenaIndex >= 0
        && arenaIndex < spawnLayouts.length) {
      int j = 0;
      for (int i = 0; i < spawnLayouts[arenaIndex].length; i += 2) {
        spawnPositions[j] = spawnLayouts[arenaIndex][i] << 16;
        spawnPositions[j] |= spawnLayouts[arenaIndex][i + 1];
        j++;
      }
    }
    dis = ResourceLoader.openStream("map" + stageIdx);
    // 地图需要用到的图块
    patternCount = dis.read();
    for (int j = 0; j < patternCount; j++) {
      mapPatterns[j] = (byte) dis.read();
    }
    // 替换为图块表中的下标
    for (int j = 0; j < patternCount; j++) {
      // Ids not found in PATTERN_NUMBERS keep their raw value. A found id becomes its table position, so
      // id 5 becomes 4.
      for (byte index = 0; index < PATTERN_NUMBERS.length; index++) {
        if (mapPatterns[j] == PATTERN_NUMBERS[index]) {
          mapPatterns[j] = index;
          break;
        }
      }
    }

    mapWidthTiles = dis.read();
    mapHeightTiles = dis.read();
    int size = mapWidthTiles * mapHeightTiles;
    mapData = null;
    mapData = new byte[size];
    dis.read();
    dis.read();
    for (int j = 0; j < size; j++) {
      mapData[j] = dis.readByte();
    }
    int recordCount = dis.read();

    for (int j = 0; j < recordCount; j++) {
      // 每条记录以类型字节开头
      switch (dis.readByte()) {
        case 1:
          {
            dataLength = exitCount * 5;
            exitData[dataLength++] = dis.readByte();
            exitData[dataLength++] = dis.readByte();
            exitData[dataLength++] = dis.readByte();
            exitData[dataLength++] = dis.readByte();
            exitData[dataLength] = dis.readByte();
            exitCount++;
            break;
          }
        case 2:
          {
            dataLength = objectCount * 6;
            if (isSpecialId(stageIndex)) {
              objectTable[dataLength++] = dis.readByte();
              objectTable[dataLength++] = dis.readByte();
              dis.readByte();
              // levelTable rows are 4 bytes per difficultyIndex. Byte 0 is the monster kind, bytes
              // 1 and 2 the stage and entry point used by handleDefeat, and byte 3 this object field.
              // difficultyIndex must stay in 0..4, since levelTable and specialHealth hold five rows.
              objectTable[dataLength++] = levelTable[difficultyIndex * 4 + 3];
              objectTable[dataLength++] = dis.readByte();
              dis.readByte();
              objectTable[dataLength++] = 0;
              objectTable[dataLength] = dis.readByte();
            } else {
              objectTable[dataLength++] = dis.readByte();
              objectTable[dataLength++] = dis.readByte();
              objectTable[dataLength++] = dis.readByte();
              objectTable[dataLength++] = dis.readByte();
              objectTable[dataLength++] = dis.readByte();
              objectTable[dataLength] = dis.readByte();
            }
            objectCount++;
            break;
          }
        case 3:
          {
            dataLength = blockCount * 7;
            for (int k = 0; k < 7; k++) {
              blockData[dataLength] = dis.readByte();
              dataLength++;
            }
            blockCount++;
            break;
          }
        case 4:
          dialogTriggers[rowCount++] = dis.readByte();
          dialogTriggers[rowCount++] = dis.readByte();
          dialogTriggers[rowCount++] = dis.readByte();
          break;
        case 5:
          {
            int k = eventCount * 10;
            monsterTable[k++] = dis.readByte();
            monsterTable[k++] = dis.readByte();
            monsterTable[k++] = dis.readByte();
            monsterTable[k++] = dis.readByte();
            monsterTable[k++] = dis.readByte();
            monsterTable[k++] = dis.readByte();
            monsterTable[k++] = dis.readByte();
            monsterTable[k++] = dis.readByte();
            monsterTable[k++] = dis.readByte();
            monsterTable[k] = dis.readByte();
            eventCount++;
            break;
          }
        case 6:
          {
            dataLength = npcCount * 3;
            triggers[dataLength++] = (byte) dis.read();
            triggers[dataLength++] = (byte) dis.read();
            triggers[dataLength] = (byte) dis.read();
            int tableId = dis.read();
            int pos;
            // 复制对应的触发表，末尾两字节为出现回合范围
            if (tableId > 0) {
              int textLength = eventTables[tableId - 1].length;
              levelData[npcCount] = new byte[1 + textLength + 2];
              levelData[npcCount][0] = (byte) (textLength / 3);
              pos = 1;
              for (int m = 0; m < textLength; m++) {
                levelData[npcCount][pos++] = eventTables[tableId - 1][m];
              }
            } else {
              levelData[npcCount] = new byte[3];
              levelData[npcCount][0] = 0;
              pos = 1;
            }
            levelData[npcCount][pos++] = dis.readByte();
            levelData[npcCount][pos] = dis.readByte();
            npcCount++;
            break;
          }
        case 7:
          {
            int tileX = dis.read();
            int tileY = dis.read();
            int kind = dis.read();
            if (isSpecialId(stageIndex)) {
              kind = levelTable[difficultyIndex * 4];
            }
            dataLength = monsterCount * 3;
            monsters[dataLength++] = (byte) tileX;
            monsters[dataLength++] = (byte) tileY;
            monsters[dataLength] = (byte) kind;
            int k = monsterCount * 3;
            triggerFlags[k++] = dis.readByte();
            triggerFlags[k++] = dis.readByte();
            triggerFlags[k] = dis.readByte();
            monsterCount++;
            break;
          }
        case 8:
          {
            dataLength = entityCount * 6;
            for (int k = 0; k < 6; k++) {
              entityData[dataLength++] = dis.readByte();
            }
            entityCount++;
            break;
          }
        default:
          break;
      }
    }
    dis.close();

    // 把用到的图块依次画到缓存图上，多行图块占用的后续行标记为127
    Graphics bufferG = tileAtlas.getGraphics();

    short tilePatterns[] = new short[256];
    short patternStarts[] = new short[patternTypes];
    short tileCount = 0;
    int slot = 0;
    for (int i = 0; i < patternCount; i++) {
      byte pattern = mapPatterns[i];
      // Glyphs are stacked vertically in tileAtlas, one tile row per cache slot, and a glyph is
      // redrawn only when its slot holds a different index. A 32x48 image at 16-pixel tiles takes
      // 3 rows and counts 6 tiles.
      if (patternIds[slot] != pattern) {
        patternIds[slot] = pattern;
        if (patternImages[pattern] == null) {
          patternImages[pattern] = ResourceLoader.createImageUncached(
            PATTERN_NUMBERS[pattern]);
        }
        int rows = patternImages[pattern].getHeight() / tileSize;
        patternStrides[pattern] = (byte) rows;
        patternBitCounts[pattern] = (byte) (rows *
                                   (patternImages[pattern].getWidth() /
                                    tileSize));
        bufferG.drawImage(patternImages[pattern], 0, slot * tileSize, 20);
        patternImages[pattern] = null;
        System.gc();
      }
      patternStarts[pattern] = tileCount;
      for (int j = 0; j < patternBitCounts[pattern]; j++) {
        tilePatterns[tileCount] = pattern;
        tileCount++;
      }
      for (int j = 1; j < patternStrides[pattern]; j++) {
        patternIds[slot + j] = 127;
      }
      slot += patternStrides[pattern];
    }
    mapPatterns = null;
    tilePatterns = null;
    patternStarts = null;
    System.gc();

    expandPatternBits();
    if (!isSpecialId(stageIndex)) {
      try {
        if (chapter < specialStageIds.length) {
          // Column 23 to 27 by chapter fits within the 28 columns of the buffer. Failures are
          // only printed.
          clearedFlags[cellIndex(0, specialStageIds[chapter], chapter)] = 0;
        }
      }
      catch (Exception ex) {
        System.out.println("allDayMonstersState error:" + ex);
      }
    }
    int cIndex = 0;
    for (int i = 0; i < monsterCount; i++) {
      byte cellX = monsters[cIndex++];
      byte cellY = monsters[cIndex++];
      byte kind = monsters[cIndex++];
      if (clearedFlags[cellIndex(i, stageIndex, chapter)] == 0) {
        placeMonster(kind, i, cellX, cellY);
      }
    }
    monsters = null;
    // 生成触发NPC
    if (npcCount > 0) {
      cIndex = 0;
      for (int i = 0; i < npcCount; i++) {
        byte cellX = triggers[cIndex++];
        byte cellY = triggers[cIndex++];
        byte npcType = triggers[cIndex++];
        byte imageIndex = Unit.TYPE_INDEX[14];
        if (npcType == 10) {
          imageIndex = Unit.TYPE_INDEX[18];
        }

        loadImage(imageIndex);
        eventSprites[i] = new Unit(2, npcType, unitImages[imageIndex]);
        eventSprites[i].setPixelPos(cellX * tileSize + 8, cellY * tileSize + tileSize);
      }
    }
    triggers = null;

    if (positionRestored) {
      int index = findEnemyByGroup(eventIndex);
      enemies[index].setPos(pendingX, pendingY);
    }

    if (isSpecialId(previousStage)
        && !isSpecialId(stageIndex)) {
      difficultyIndex++;
    }
    if (cleanupNeeded && previousStage >= 3 && previousStage <= 22) {
      stageTargets[previousStage] = 0;
    }
    previousStage = stageIndex;
  }


  private int cellIndex(int row, int col, int turn) {
    if (turn > 5) turn = 5;
    // Turns above 5 share slot 5. Row must stay below MAX_MONSTERS and col below bufferSize for
    // indices not to overlap. With bufferSize 28, row 2, col 3, turn 1 gives 2 + 60 + 560 = 622.
    return row + MAX_MONSTERS * col + turn * MAX_MONSTERS * bufferSize;
  }


  private void placeMonster(int kind, int group, int tileX, int tileY) {
    byte maxType = 0;
    int p = 1;
    // 取规则中第一个字节的最大值
    for (int index = spawnTable[kind][p++]; index > 0; index--) {
      byte type = spawnTable[kind][p];
      p += 2;
      if (type > maxType) {
        maxType = type;
      }
    }

    addEnemies(group, kind, maxType, 1);
    // Refers to the last unit added by addEnemies.
    enemies[enemyCount - 1].spawn(group, kind, tileX, tileY);
  }


  /**
   * 按属性表生成敌人
   */
  private void addEnemies(int idx, int kind, int type,
                                    int count) {
    int record;
    switch (type) {
      case 20:
        record = 13;
        break;
      case 21:
        record = 0;
        break;
      case 22:
        record = 14;
        break;
      case 23:
        record = 15;
        break;
      default:
        record = type;
        break;
    }

    int offset = record * 17; // 每项17字节数据
    byte speed = monsterData[offset++];
    byte damage = monsterData[offset++];
    int health = monsterData[offset++] & 0xFF;
    if (isSpecialId(stageIndex)) {
      // On special stages the health comes from specialHealth by difficultyIndex and ignores the
      // record.
      health = specialHealth[difficultyIndex];
    }
    int exp = monsterData[offset++] & 0xFF;

    byte moveMode = monsterData[offset++];
    int interval = monsterData[offset++] * 10;
    byte aiType = monsterData[offset++];
    byte radius = monsterData[offset++];
    byte projectileSpeed = monsterData[offset++];
    int delay = monsterData[offset++] * 1000;
    int period = monsterData[offset++] * 10;
    byte projectileCount = monsterData[offset++];
    byte orbitCount = monsterData[offset++];
    byte projectileKind = monsterData[offset++];
    byte orbitSpeed = monsterData[offset++];
    byte scale = monsterData[offset++];
    byte priority = monsterData[offset];

    for (int i = 0; i < count; i++) {
      if (mode == 1) {
        // The position is indexed by enemyCount before addEnemy raises it. High 16 bits are X and
        // low 16 bits are Y, as packed in loadMap.
        addEnemy(idx, kind, type, spawnPositions[enemyCount] >> 16,
                 spawnPositions[enemyCount] & 0xFFFF);
      }
      else {
        addEnemy(idx, kind, type, 0, 0);
      }
      idx++;
      // addEnemy has already incremented enemyCount, so enemyCount - 1 is the unit just added.
      enemies[enemyCount - 1].configure(speed, damage, health, moveMode, interval, aiType,
                               radius, projectileSpeed, delay, period, projectileCount,
                               orbitCount, projectileKind, orbitSpeed,
                               scale, priority);
      // Summed here and added to experience only when applyBattleFlags runs.
      battleExp += exp;
    }
  }


  /**
   * 新建一个敌人并加入数组
   */
  private void addEnemy(int group, int tag, int type, int tileX, int tileY) {
    byte imageIndex = Unit.TYPE_INDEX[type];
    loadImage(imageIndex);

    enemies[enemyCount] = new Unit(1, type, unitImages[imageIndex]);
    enemies[enemyCount].spawn(group, tag, tileX, tileY);
    enemyCount++;
  }


  private void loadImage(int idx) {
    if (unitImages[idx] == null) {
      unitImages[idx] = ResourceLoader.getImage(Unit.TYPE_FRAMES[idx]);
    }
  }


  /**
   * 保存主角状态并把队伍放到起始位置
   */
  private void enterBattlePositions() {
    playerX = player.pixelX;
    playerY = player.pixelY;
    savedFacing = player.facing;
    savedFrame = player.computeFrame();
    player.setPixelPos(startCol * tileSize + 8, startRow * tileSize);
    player.facing = 1;
    for (int i = 0; i < player.companionCount; i++) {
      // player.companionCount must not exceed trailCount. With trailCount 2, members go to columns 6 and
      // 10 on row 14.
      friendObjects[player.companionIds[i]].setPixelPos(
          layoutPositions[maxFriends - 1][2 * i] * tileSize + 8,
          layoutPositions[maxFriends - 1][2 * i + 1] * tileSize);
      friendObjects[player.companionIds[i]].facing = 1;
    }
    setFreezeTime(300);
  }


  private void finishBattle() {
    applyBattleFlags();
    returnFromBattle();
    positionRestored = false;
  }


  private void markCleared() {
    clearedFlags[cellIndex(eventIndex, stageIndex, chapter)] = 1;
    killCount += enemyCount;
    dialogMode = 0;
    changeState(5);
  }


  private void handleDefeat() {
    dialogMode = 4;
    changeState(5);
    isHalfSize = true;

    if (isSpecialId(stageIndex)) {
      stageIndex = levelTable[difficultyIndex * 4 + 1];
      player.eventParam = levelTable[difficultyIndex * 4 + 2];
      entryKind = 1;
    }
    saveGameRecords();
  }


  /**
   * 执行当前事件的标志
   */
  private void applyBattleFlags() {
    int index = eventIndex * 3;

    if (triggerFlags[index] == 1) {
      if (triggerFlags[index + 1] == 1) {
        advanceStage(false);
      }
      else {
        advanceStage(true);
      }
    }

    // 之后所有回合都不再出现
    if (triggerFlags[index + 2] == 1) {
      for (int k = chapter; k < maxTurns; k++) {
        clearedFlags[cellIndex(eventIndex, stageIndex, k)] = 1;
      }
    }

    experience += battleExp;
    money += battleMoney;
  }


  /** 重新设置当前地图对象状态
   * @param advanceTurn 是否推进回合 */
  public static void advanceStage(boolean advanceTurn) {
    if (advanceTurn) {
      if (clearCount == 0 || clearCount == 4 || clearCount == 8 || clearCount == 12 || clearCount == 16)
        stageTargets[stageIndex]++;
      clearCount++;
    } else {
      stageTargets[stageIndex]++;
    }
    dialogCheckPending = true;
    buildDrawList();
    restoreExpiredBlocks();
    findMarkedNpc();
    removeItems();
  }


  private void buildTileBlocks() {
    int cursor = 0;
    for (int k = 0; k < blockCount; k++) {
      byte left = blockData[cursor]; // x-index
      int row = blockData[cursor + 1]; // y-index
      byte width = blockData[cursor + 2]; // width in tiles
      byte height = blockData[cursor + 3]; // height in tiles

      blockTiles[k] = new byte[width * height];

      int right = width + left;
      int bottom = height + row;

      int cellIdx = 0;
      for (; row < bottom; row++) {
        for (int m = blockData[cursor]; m < right; m++) {
          blockTiles[k][cellIdx] = mapData[row * mapWidthTiles + m];
          cellIdx++;
        }
      }
      cursor += 7;
    }
  }


    /**
     * 清空当前关卡中计数落在时间窗口内的瓦片块(按 blockData)
     */
    private void clearActiveBlocks() {
        buildTileBlocks();
        int cursor = 0;
        for (int i = 0; i < blockCount; i++) {
            // 第7字节为1时用dataD[stageIndex]计数,否则用全局clearCount
            int countToCheck = clearCount;
            // Each record is 7 bytes. Byte 6 chooses the counter: 1 means the per-stage stageTargets
            // entry, anything else means clearCount.
            if (blockData[cursor + 6] == 1) {
                countToCheck = stageTargets[stageIndex];
            }
            if (countToCheck < blockData[cursor + 4] || countToCheck > blockData[cursor + 5])
                ;
            else {
                // 取瓦片块坐标
                int tileX = blockData[cursor];
                int tileY = blockData[cursor + 1];
                int blockW = blockData[cursor + 2];
                int blockH = blockData[cursor + 3];
                // 计算块边界
                int fromX = tileX;
                int fromY = tileY;
                int toX = fromX + blockW;
                int toY = fromY + blockH;
                // 遍历块内所有瓦片
                for (int r = fromY; r < toY; r++) {
                    for (int c = blockData[cursor]; c < toX; c++) {
                        mapData[r * mapWidthTiles + c] = 0;
                    }
                }
            }
            cursor += 7;
        }
    }


    /**
     * 计数刚越过时间窗口末尾的瓦片块恢复原瓦片
     */
    private static void restoreExpiredBlocks() {
        int cursor = 0;
        for (int i = 0; i < blockCount; i++) {
            int countToCheck = clearCount;
            if (blockData[cursor + 6] == 1) {
                countToCheck = stageTargets[stageIndex];
            }
            if (countToCheck - 1 != blockData[cursor + 5])
                ;
            else {
                int fromX = blockData[cursor];
                int fromY = blockData[cursor + 1];
                int toX = fromX + blockData[cursor + 2];
                int toY = fromY + blockData[cursor + 3];
                int idx = 0;
                for (int r = fromY; r < toY; r++) {
                    for (int c = fromX; c < toX; c++) {
                        setTile(c, r, blockTiles[i][idx]);
                        idx++;
                    }
                }
            }
            cursor += 7;
        }
    }


    /**
     * 检查玩家是否越过地图边缘
     * 1. 判断越界方向
     * 2. mode不为0时恢复保存的位置,否则按出口表查找目标
     */
    public void checkEdgeExit() {
        int side = 0;
        int exiting = 0;
        // Player positions are in pixels, while the map size is in tiles and is scaled by
        // tileSize.
        int px = player.pixelX;
        int py = player.pixelY;
        // 1. 检查超出哪个方向
        if (px < 0) {// 左侧
            side = 0;
            exiting = 1;
        } else if (py < 0) {// 上侧
            side = 1;
            exiting = 1;
        } else if (py >= mapHeightTiles * tileSize) {// 下侧
            side = 2;
            exiting = 1;
        } else if (px >= mapWidthTiles * tileSize) {// 右侧
            side = 3;
            exiting = 1;
        }
        if (exiting != 0) {
            // 2. 根据出口方向设置目标索引
            if (mode != 0)
                returnFromBattle();
            else {
                entryKind = 0;
                exitSide = side;
                // 遍历出口列表找匹配方向
                int cursor = 0;
                for (int i = 0; i < exitCount; i++) {
                    int startTileX = exitData[cursor];
                    int startTileY = exitData[cursor + 1];
                    int endX = exitData[cursor + 2] + startTileX;
                    int endY = exitData[cursor + 3] + startTileY;
                    // An exit record matches only if it touches the edge being left. The first
                    // matching record wins. If none matches, exitSide and entryKind are still
                    // updated.
                    if ((exitSide != 3 || endX != mapWidthTiles) && (exitSide != 0 || startTileX != 0)
                            && (exitSide != 1 || startTileY != 0) && (exitSide != 2 || endY != mapHeightTiles))
                        ;
                    else {
                        offsetX = startTileX * tileSize - px;
                        offsetY = startTileY * tileSize - py;
                        if (offsetX > -8)
                            offsetX = -8;
                        stageIndex = exitData[cursor + 4];
                        cleanupNeeded = true;
                        changeState(2);// set as mode 2
                        return;
                    }
                    cursor += 5;
                }
                return;
            }
        }
    }


    private void returnFromBattle() {
        positionRestored = true;
        player.setPixelPos(playerX, playerY);
        player.facing = savedFacing;
        resetFollowerPoses(playerX, playerY, savedFrame, savedFacing);
        changeState(2);
        mode = 0;
        player.resetDestination();
    }


    private void placeAtEntry() {
        int targetX;
        int targetY = 0;
        int mapPixelW = mapWidthTiles * tileSize;
        int mapPixelH = mapHeightTiles * tileSize;
        if (entryKind == 0) {// 1:搜索坐标匹配的出入口标记,直接把玩家吸附过去
            int pos = 0;
            for (int i = 0; i < exitCount; i++) {
                int sx = exitData[pos] * tileSize;
                int sy = exitData[pos + 1] * tileSize;
                int ex = exitData[pos + 2] * tileSize + sx;
                int ey = exitData[pos + 3] * tileSize + sy;
                pos += 5;
                if (exitSide == 3 && sx == 0) {
                    player.setPixelPos(1, sy - offsetY);
                } else if (exitSide == 0 && ex == mapPixelW) {
                    player.setPixelPos(mapPixelW - 1, sy - offsetY);
                } else {
                    int adjX = sx - offsetX;
                    if (exitSide == 2 && sy == 0) {
                        player.setPixelPos(adjX, 8);
                    } else if (exitSide == 1 && ey == mapPixelH) {
                        player.setPixelPos(adjX, mapPixelH - 1);
                    }
                }
            }
            return;
        } else {
            if (entryKind == 1) {// 2:在事件表里找匹配行, 将玩家设到目标坐标
                int idx = 0;
                for (int j = 0; j < objectCount; j++) {
                    if (objectTable[idx + 3] == player.eventParam) {
                        targetX = objectTable[idx] * tileSize;
                        targetY = objectTable[idx + 1] * tileSize;
                        player.setPixelPos(targetX + tileSize / 2, targetY + 3 * tileSize / 2);
                        player.facing = 2;
                        if (isSpecialId(stageIndex)) {
                            player.facing = 1;
                        }
                        return;
                    }
                    idx += 6;
                }
                return;
            }
        }
    }


    public static int randomInt() {
        // The mask keeps the low 24 bits and drops the sign of a negative nextInt.
        return random.nextInt() & 0xFFFFFF;
    }


    // 升级
    private void advanceLevel() {
        // All three tables have 30 entries, so expLevel must stay at 29 or below; canLevelUp
        // enforces this.
        expLevel++;
        // For example, expLevel 4 gives maxHp 27 and refills hp to it.
        player.maxHp = 15 + expLevel * 3;
        player.damage = levelTier[expLevel];
        level = levelGrade[expLevel];
        player.hp = player.maxHp;
    }


    private boolean canLevelUp() {
        // Only the next level is tested: at expLevel 1, experience 40 plus battleExp 10 reaches the
        // threshold of 50. Several level-ups need repeated calls.
        if (expLevel < expThresholds.length - 1) {
            int threshold = expThresholds[expLevel + 1];
            if (experience + battleExp >= threshold) {
                return true;
            }
        }
        return false;

    }


    /**
     * 按clearCount匹配stagePairs,清除对应的道具
     */
    private static void removeItems() {
        for (int i = 0; i < stagePairs.length; i += 2) {
            if (stagePairs[i] == clearCount) {
                for (int idx = 0; idx < itemIds.length; idx++) {
                    if (itemIds[idx] == stagePairs[i + 1]) {
                        itemIds[idx] = -1;
                        itemCounts[idx] = 0;
                    }
                }
            }
        }
    }


    /**
     * 根据按键和游戏动作计算方向(0=上,1=右,2=下,3=左,...)
     * 支持数字键、游戏动作和设备方向键的映射
     */
    public static final int keyToDirection(int keyCode, int gameAction) {
        // 1. 优先匹配键盘按键
        if (keyCode == 50) {// 上
            return 0;
        }
        if (keyCode == 56) {// 下
            return 2;
        }
        if (keyCode == 52) {// 左
            return 3;
        }
        if (keyCode == 54) {// 右
            return 1;
        }
        if (keyCode == 53) {
            return 4;
        }
        if (keyCode == 49)
            return 6;
        if (keyCode == 51)
            return 9;
        if (keyCode == 55)
            return 10;
        if (keyCode == 57)
            return 11;
        if (keyCode == 42)
            return 8;
        if (keyCode == 35)
            return 5;
        if (keyCode == 48)
            return 7;
        // 2. 游戏动作值
        if (gameAction == 1)// 上
            return 0;
        // gameAction values follow Canvas game actions: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8.
        if (gameAction == 6)// 下
            return 2;
        if (gameAction == 2)// 左
            return 3;
        if (gameAction == 5)// 右
            return 1;

        // 3. 设备按键(负值特殊键码)
        if (keyCode == -1)// 上
            return 0;
        if (keyCode == -2)// 下
            return 2;
        if (keyCode == -3)// 左
            return 3;
        if (keyCode == -4)// 右
            return 1;
        if (keyCode == -5)
            return 4;
        if (gameAction != 8)
            return -1;
        return 4;
    }


    /**
     * 估算两点距离(欧氏距离的近似算法)
     * return = 大值 + 小值 >> 1
     * 用于快速距离比较,不需要sqrt
     */
    public static int approxDistance(int dx, int dy) {
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        return Math.max(absX, absY) + (Math.min(absX, absY) >> 1);
    }


    /**
     * 设置地图瓦片
     * 瓦片在缓冲区范围内时同时重绘到缓冲图
     */
    public static void setTile(int x, int y, byte value) {
        // The buffer is a ring of bufferCols by bufferRows tiles, so a tile is repainted only while
        // it lies inside the current window, at its position modulo the ring size.
        mapData[x + y * mapWidthTiles] = value;
        if (x < viewX || x >= viewX + bufferCols || y < viewY || y >= viewY + bufferRows)
            ;
        else {
            int destX = x % bufferCols * tileSize;
            int destY = y % bufferRows * tileSize;
            tileGraphics.setClip(destX, destY, tileSize, tileSize);
            // The byte is masked so tile ids read as 0..255. The id times tileSize is a pixel run
            // through the atlas: with 16-pixel tiles and a 128-pixel-wide atlas, id 10 gives
            // offset 160, which is atlas x 32 and row 1 (y 16).
            int offset = (value & 0xFF) * tileSize;
            int imgX = destX - offset % tileAtlas.getWidth();
            int imgY = destY - offset / tileAtlas.getWidth() * tileSize;
            tileGraphics.drawImage(tileAtlas, imgX, imgY, 20);
        }
    }


    /**
     * 绘制可滚动的地图瓦片
     * 
     * @param graphics Graphics对象
     * @param srcX     绘制目标X
     * @param srcY     绘制目标Y
     * @param width    绘制宽度(像素)
     * @param height   绘制高度(像素)
     * @param scrollX  当前滚动X(像素)
     * @param scrollY  当前滚动Y(像素)
     */
    public void drawScrollingMap(Graphics graphics, int srcX, int srcY, int width, int height, int scrollX, int scrollY) {
        if (scrollX < 0) {
            scrollX = 0;
        } else {
            int maxX = mapWidthTiles * tileSize - width;
            if (scrollX > maxX) {
                scrollX = maxX;
            }
        }
        if (scrollY < 0) {
            scrollY = 0;
        } else {
            int maxY = mapHeightTiles * tileSize - height;
            if (scrollY > maxY) {
                scrollY = maxY;
            }
        }
        int tx = scrollX / tileSize;
        int ty = scrollY / tileSize;
        int offX = scrollX - tx * tileSize;
        int offY = scrollY - ty * tileSize;
        int shiftX = tx - viewX;
        int shiftY = ty - viewY;
        // A shift of at most one tile per axis from the last window only needs the newly exposed
        // column and/or row painted. Any bigger jump, or viewX == -1, repaints the whole ring.
        if (viewX != -1 && shiftX <= 1 && shiftX >= -1 && shiftY <= 1 && shiftY >= -1) {
            if (shiftX != 0 || shiftY != 0) {
                Graphics bufG = tileGraphics;
                int edgeRow = -1;
                int edgeCol = -1;
                // Scrolling left brings in the column at the window's left edge; scrolling right
                // brings in column bufferCols-1.
                if (tx < viewX)
                    edgeCol = 0;
                else if (tx > viewX)
                    edgeCol = bufferCols - 1;
                if (ty < viewY)
                    edgeRow = 0;
                else if (ty > viewY)
                    edgeRow = bufferRows - 1;
                if (edgeCol != -1) {
                    int col = (tx + edgeCol) % mapWidthTiles;
                    int startX = scrollX - offX + edgeCol * tileSize;
                    int startY = scrollY - offY;
                    int baseX = startX % tileBuffer.getWidth();
                    int baseY = startY % tileBuffer.getHeight();
                    int pos = col + ty * mapWidthTiles;
                    int rowCount = bufferRows;
                    if (ty + rowCount > mapHeightTiles)
                        rowCount = mapHeightTiles - ty;
                    for (int k = 0; k < bufferRows; k++) {
                        bufG.setClip(baseX, baseY, tileSize, tileSize);
                        int tileOffset = (mapData[pos] & 0xFF) * tileSize;
                        int atlasRow = tileOffset / tileAtlas.getWidth();
                        int imgCol = baseX - tileOffset + atlasRow * tileAtlas.getWidth();
                        int imgRow = baseY - atlasRow * tileSize;
                        bufG.drawImage(tileAtlas, imgCol, imgRow, 20);
                        pos += mapWidthTiles;
                        baseY += tileSize;
                        if (baseY >= tileBuffer.getHeight())
                            baseY = 0;
                        if (k == rowCount - 1)
                            pos %= mapWidthTiles;
                    }
                }
                if (edgeRow != -1) {
                    int rowBase = (ty + edgeRow) % mapHeightTiles;
                    int originX = scrollX - offX;
                    int originY = scrollY - offY + edgeRow * tileSize;
                    int startX = originX % tileBuffer.getWidth();
                    int startY = originY % tileBuffer.getHeight();
                    int pos = tx + rowBase * mapWidthTiles;
                    int colCount = bufferCols;
                    if (tx + colCount > mapWidthTiles)
                        colCount = mapWidthTiles - tx;
                    for (int col = 0; col < bufferCols; col++) {
                        int tileOffset = (mapData[pos] & 0xFF) * tileSize;
                        bufG.setClip(startX, startY, tileSize, tileSize);
                        int atlasRow = tileOffset / tileAtlas.getWidth();
                        int imgCol = startX - tileOffset + atlasRow * tileAtlas.getWidth();
                        int imgRow = startY - atlasRow * tileSize;
                        bufG.drawImage(tileAtlas, imgCol, imgRow, 20);
                        pos++;
                        startX += tileSize;
                        if (startX >= tileBuffer.getWidth())
                            startX = 0;
                        if (col == colCount - 1)
                            pos -= mapWidthTiles;
                    }
                }
            }
        } else {
            Graphics bufG = tileGraphics;
            int startX = scrollX - offX;
            int startY = scrollY - offY;
            int baseX = startX % tileBuffer.getWidth();
            int baseY = startY % tileBuffer.getHeight();
            // Full repaint in four quadrants. For example, with bufferCols 16 and tx 20, buffer
            // columns 4..15 get map columns 20..31 and buffer columns 0..3 get map columns 32..35;
            // rows split the same way.
            int colOffset = tx % bufferCols;
            int rowOffset = ty % bufferRows;
            int colEnd = bufferCols - colOffset;
            int rowEnd = bufferRows - rowOffset;
            drawTileRegion(bufG, baseX, baseY, tx, ty, colEnd, rowEnd);
            drawTileRegion(bufG, baseX, baseY - rowOffset * tileSize, tx, ty + rowEnd, colEnd, rowOffset);
            drawTileRegion(bufG, baseX - colOffset * tileSize, baseY, tx + colEnd, ty, colOffset, rowEnd);
            drawTileRegion(bufG, baseX - colOffset * tileSize, baseY - rowOffset * tileSize, tx + colEnd, ty + rowEnd,
                    colOffset, rowOffset);
        }
        viewX = tx;
        viewY = ty;
        int startX = scrollX - offX;
        int startY = scrollY - offY;
        int baseX = startX % tileBuffer.getWidth();
        int baseY = startY % tileBuffer.getHeight();
        int drawX = srcX - offX - baseX;
        int drawY = srcY - offY - baseY;
        graphics.drawImage(tileBuffer, drawX, drawY, 20);
        graphics.drawImage(tileBuffer, drawX, drawY + tileBuffer.getHeight(), 20);
        int rightX = drawX + tileBuffer.getWidth();
        graphics.drawImage(tileBuffer, rightX, drawY, 20);
        graphics.drawImage(tileBuffer, rightX, drawY + tileBuffer.getHeight(), 20);
    }


    /**
     * 瓦片区域
     * 
     * @param g      Graphics对象
     * @param startX 起始像素X
     * @param startY 起始像素Y
     * @param tileX  瓦片X坐标
     * @param tileY  瓦片Y坐标
     * @param tilesW 宽(瓦片数)
     * @param tilesH 高(瓦片数)
     */
    private void drawTileRegion(Graphics g, int startX, int startY, int tileX, int tileY, int tilesW, int tilesH) {
        if (tileX + tilesW > mapWidthTiles) {
            tilesW--;
        }
        if (tileY + tilesH > mapHeightTiles) {
            tilesH--;
        }
        int destY = startY;
        int idx = tileX + tileY * mapWidthTiles;
        for (int row = 0; row < tilesH; row++) {
            int destX = startX;
            int n = 0;
            int tileIdx = idx;
            while (n < tilesW) {
                int offset = (mapData[tileIdx] & 0xFF) * tileSize;
                int atlasRow = offset / tileAtlas.getWidth();
                g.setClip(destX, destY, tileSize, tileSize);
                int imgX = destX - (offset - atlasRow * tileAtlas.getWidth());
                int imgY = destY - atlasRow * tileSize;
                g.drawImage(tileAtlas, imgX, imgY, 20);
                destX += tileSize;
                n++;
                tileIdx++;
            }
            destY += tileSize;
            idx += mapWidthTiles;
        }
    }
}
