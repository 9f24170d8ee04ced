import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MingEmperor extends BaseCanvas implements GameConstants{
    private Image[] bankImages = null;
    private Image haloImage = null;
    private Image panelImage = null;
    private Image iconImage = null;
    private Image cardImage = null;
    private static Random random = new Random();
    private static int state = 0;
    private static int screenType = 0;
    private static int pendingIndex = 0;
    private int loadStep = 0;
    private boolean finished = false;
    private boolean bonusDone = false;
    private int frameTicks = 0;
    public static int killCount2 = 0;
    public static int cooldownS = 0;
    public static int coins = 0;
    private int comboTimer = 0;
    private int scrollOffset = 0;
    private int itemIndex = 0;
    public static int animTick = 0;
    private int actionType = 0;
    private String[] choiceLabels = null;
    private int exitSide = 0;
    private int keyCollected = 0;
    private byte[] clearedFlags = null;
    public static int mode = 0;
    private int lastMode = 0;
    public static int stageIndex = 0;
    private int seedOffset = 0;
    private static int counter = 0;
    public int bonusCount2 = 0;
    private int currentCap = 0;
    public int level = 0;
    public int difficulty = 0;
    private int killCount = 0;
    private boolean menuOpen = false;
    private boolean needsRedraw = false;
    private boolean actionFlag = false;
    public static boolean cheatEnabled = false;
    private static Image[] dialogImages = new Image[2];
    private boolean dirty = false;
    private final int iconX;
    private final int baseSize;
    private int curX = 0;
    private int curY = 0;
    private int altSlotX = 0;
    private int altSlotY = 0;
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private int homeY = 0;
    private int homeX = 0;
    private boolean inputHeld = false;
    private boolean visible = true;
    private boolean armed = true;
    private boolean moving = false;
    private int totalTime = 0;
    private static Image[] guiImages = new Image[7];
    private int animTicks = 0;
    private int cycleStep = 0;
    private int selectedSlot = -1;
    private boolean hasSelection = false;
    private boolean flagB = false;
    private int eventIndex = 0;
    public static int enemyCount = 0;
    public static int bonusTimer = 0;
    private int pendingX = 0;
    private int pendingY = 0;
    private int bonus = 0;
    private int bonusDelta = 0;
    private static final byte[] levelPattern = new byte[]{28, 29, 30, 31, 32, 33, 34, 35, 36, 37};
    private int patternIndex = 0;
    private static int difficultyIndex = 0;
    public static final int[] dayNumbers = new int[]{23, 24, 25, 26, 27};
    private int magicSlot = 0;
    private byte[] slotOrder = new byte[]{6, 5, 4, 7};
    public static int emptyValue = -1;
    private static int lastKey = 0;
    private Image[] magicImages = new Image[5];
    private int hitCooldown = 1000;
    public static int chargeTimer = 0;
    public static int chargeStage = 0;
    private int alertTimer = 0;
    public static final byte MODE_FIVE = 5;
    public static int[] enabledFlags = null;
    private int delayTicks = 0;
    private int doneFlag = 0;
    private static int baseSeed = 0;
    private boolean handled = false;
    private boolean dirty2 = false;
    public static Unit player = null;
    public static Image bannerImage = null;
    private int offsetX = 0;
    private int offsetY = 0;
    private int currentKind = 0;
    private boolean isHalfSize = false;
    private boolean awaitingInput = false;
    private boolean cleanupNeeded = false;
    public static Unit[] eventSprites = null;
    private int lockSlot = 0;
    public static Image bossImage = null;
    public static int bossStep = -1;
    public static byte[][] levelData = null;
    private int chosenIndex = 0;
    public static Unit[] enemies = null;
    private static Image bufferImage = null;
    public static byte[] mapData = null;
    public static int mapWidthTiles = 0;
    public static int mapHeightTiles = 0;
    private static byte tileSize = 12;
    public static int tileSize2 = 16;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    private static boolean loadedFlag = false;
    private int pendingScore2 = 0;
    public static byte[] monsterTable = null;
    public static byte[] cellFlags = null;
    private int hpRecord = 0;
    public static byte[] objectTable = null;
    public static int clearCount = 0;
    public static byte[] dataD = null;
    private static short[] itemIds = null;
    private static byte[] itemCounts = null;
    public static Unit[] friendObjects = new Unit[MingEmperor.FOLLOWER_COUNT];
    public static Image[] bankOfImages = new Image[MingEmperor.FOLLOWER_COUNT];
    public static int[][] cellBuffer = new int[MingEmperor.FOLLOWER_COUNT][24];
    private int rotation = 0;
    /**
     * Pixel spawn point for stage 0: tile column 27 centred, 27 * 16 + 8 = 440, and row 31, 31 *
     * 16 = 496.
     */
    private static int xPos = 27 * MingEmperor.tileSize2 + MingEmperor.tileSize2 / 2;
    private static int yPos = 31 * MingEmperor.tileSize2;
    private static int cellPadding = 8;
    private static int cellHeightBase = 13;

    /**
     * Does nothing without a saved game. A read error is logged, and fields read before it keep
     * their new values.
     */
    private void loadGameRecords() {
        if (this.hasSavedGame()) {
            RecordHelper.close();

            try {
                // Fields are read in exactly the order saveGameRecords writes them. read() gives
                // 0..255 while readByte() gives -128..127, so each field's reader decides whether
                // it comes back unsigned.
                DataInputStream stream = RecordHelper.openInput("s", 1);
                stageIndex =  stream.read();
                lastMode = stageIndex;
                currentKind = stream.read();
                baseSeed = stream.read();
                clearCount = stream.read();
                killCount = stream.readInt();
                magicSlot = stream.readByte();
                bonusCount2 = stream.readInt();
                currentCap = stream.readInt();
                difficulty = stream.read();
                level = stream.read();
                player.damage = stream.read();
                player.hp = stream.read();
                player.maxHp = stream.read();
                player.count = stream.readByte();

                for (int k = 0; k < 3; ++k) {
                    player.data[k] = stream.readByte();
                }

                int unused = 0;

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

                // The length is one unsigned byte, so dataD round-trips only with at most 255
                // entries.
                int dataLength  = stream.read();
                dataD = new byte[dataLength];

                for (int k = 0; k < dataLength; ++k) {
                    dataD[k] = stream.readByte();
                }

                // Stage 0 always starts at the fixed spawn point. Other stages restore the key
                // flag and event parameter, and restore the exit side and offsets only when no key
                // was collected.
                if (stageIndex == 0) {
                    cleanupNeeded = false;
                    player.setTile(xPos, yPos);
                    player.facing = 1 ;
                    this.initCells(xPos,  yPos, player.computeFrame(), player.facing);
                } else {
                    cleanupNeeded = true;
                    keyCollected = stream.read();
                    player.eventParam = stream.read();
                    if (keyCollected == 0) {
                        exitSide = stream.read();
                        offsetX = stream.readInt();
                        offsetY = stream.readInt();
                        player.facing = exitSide;
                    }
                }
                RecordHelper.close();
            } catch (Exception ex) {
                System.out.println(new StringBuffer("readGameRecords error:").append(ex).toString());
            }
        }

    }

    /**
     * The write order must match loadGameRecords field by field. writeByte keeps only the low 8
     * bits, so byte fields must stay in 0..255, or -128..127 for those read back with readByte, to
     * survive a reload.
     */
    private void saveGameRecords() {
        RecordHelper.close();
        DataOutputStream stream = RecordHelper.openOutput("s", 1);

        try {
            stream.writeByte(stageIndex);
            stream.writeByte(currentKind);
            stream.writeByte(baseSeed);
            stream.writeByte(clearCount);
            stream.writeInt(killCount);
            stream.writeByte(magicSlot);
            stream.writeInt(bonusCount2);
            stream.writeInt(currentCap);

            stream.writeByte(difficulty);
            stream.writeByte(level);
            stream.writeByte(player.damage);
            // In half-size mode the saved hp is half of maxHp, e.g. maxHp 200 saves hp 100.
            if (isHalfSize) {
                stream.writeByte(player.maxHp >> 1);
            } else {
                stream.writeByte(player.hp);
            }

            stream.writeByte(player.maxHp);
            stream.writeByte(player.count);

            for (int k = 0; k < 3; ++k) {
                stream.writeByte(player.data[k]);
            }

            int unused = 0;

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

            int dataLength = dataD.length;
            stream.writeByte(dataLength);

            for (int k = 0; k < dataLength; ++k) {
                stream.writeByte(dataD[k]);
            }

            stream.writeByte(keyCollected);
            stream.writeByte(player.eventParam );
            stream.writeByte(exitSide);
            stream.writeInt(offsetX);
            stream.writeInt(offsetY);

        } catch (Exception ex) {
            System.out.println(new StringBuffer("writeGameRecords error:").append(ex).toString());
        }

        RecordHelper.close();
    }

    /**
     * Removes the whole "s" store; any failure, such as the store not existing, is only logged.
     */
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
    public void update(int elapsed, int arg) {


        int storyStep;
        if (state != 1) {
            // Capping the step at 150 ms keeps a long stall from advancing timers and movement in
            // one jump.
            if (elapsed > 150) {
                elapsed = 150;
            }

            frameTicks += elapsed;
            // Once loading reaches 18, one more pass moves to 19, which refreshes the canvas and
            // returns loadStep to 0.
            if (loadStep == 18) {
                frameTicks = 0;
                ++loadStep;
            } else if (loadStep == 19) {
                loadStep = 0;
                ((BaseCanvas) this).refresh();
                frameTicks = 0;
            }

            // Logic runs only once at least 25 ms have built up; the whole amount is spent and
            // frameTicks reset at the end of this block.
            if (frameTicks >= 25) {
                scrollOffset -= frameTicks;
                if (handled) {
                    try {
                        onAction();
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer("acceptKeyAction:").append(ex).toString());
                    }
                }
                if (needsRedraw) {
                    if (mode == 1) {
                        setMusicTrack(52);
                    } else {
                        setMusicTrack(49);
                    }
                    needsRedraw = false;
                }

                if (state == 12) {
                    if (!bonusDone && MessageBox.advance(frameTicks)) {
                        bonusDone = true;
                    }

                    dirty = true;
                    awaitingInput = false;
                } else if (state == 10) {
                    MessageBox.scroll(frameTicks);
                    lastKey -= frameTicks;
                    // When the countdown drops below zero a choice is made automatically through
                    // selectHero(emptyValue).
                    if (lastKey < 0) {
                        chooseHero(selectHero(emptyValue));
                    }
                } else if (state == 2) {
                    try {
                        updateGame(frameTicks);
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer("gameEngine():").append(ex).toString());
                    }

                    animTick += frameTicks;
                } else if (state == 9) {
                    // Runs once: after 2040 ms comboTimer becomes 1, so the wait does not repeat
                    // until comboTimer is zeroed again.
                    if (comboTimer == 0) {
                        delayTicks += frameTicks;
                        awaitingInput = true;
                        if (delayTicks >= 2040) {
                            dirty = true;
                            awaitingInput = false;
                            delayTicks = 0;
                            doneFlag = 0;
                            comboTimer = 1;
                        }
                    }
                } else if (state == 8) {
                    if (mode == 0) {
                        // The slide speeds up as itemIndex grows. With itemIndex 80 each cover
                        // moves 80 >> 3 = 10 pixels per tick until it reaches its resting x.
                        itemIndex += frameTicks;
                        MainMenu.coverOffsets[3] += itemIndex >> 3;
                        if (MainMenu.coverOffsets[3] > MainMenu.coverPositions[0][0]) {
                            MainMenu.coverOffsets[3] = MainMenu.coverPositions[0][0];
                        }

                        MainMenu.coverOffsets[4] -= itemIndex >> 3;
                        if (MainMenu.coverOffsets[4] < MainMenu.coverPositions[1][0]) {
                            MainMenu.coverOffsets[4] = MainMenu.coverPositions[1][0];
                        }
                    } else {
                        // In mode 1 itemIndex starts at 700 and falls, so the first tick moves
                        // each cover 700 >> 4 = 43 pixels. Each cover is held at one cover width
                        // past its resting x.
                        itemIndex -= frameTicks;
                        MainMenu.coverOffsets[3] -= itemIndex >> 4;
                        if (MainMenu.coverOffsets[3] < MainMenu.coverPositions[0][0] - MainMenu.coverImages[0].getWidth()) {
                            MainMenu.coverOffsets[3] = MainMenu.coverPositions[0][0] - MainMenu.coverImages[0].getWidth();
                        }

                        MainMenu.coverOffsets[4] += itemIndex >> 4;
                        if (MainMenu.coverOffsets[4] > MainMenu.coverPositions[1][0] + MainMenu.coverImages[0].getWidth()) {
                            MainMenu.coverOffsets[4] = MainMenu.coverPositions[1][0] + MainMenu.coverImages[0].getWidth();
                        }
                    }

                    awaitingInput = true;
                }

                if (dirty2) {
                    flushPendingAction();
                    if (inputHeld && state != 12) {
                        inputHeld = false;
                        visible = false;
                        // Once the 3000 ms slide has happened, held input disarms it and puts
                        // startY and endY back to the kept values, but only when homeY and endY
                        // are both non-zero.
                        if (armed && totalTime > 3000) {
                            armed = false;
                            if (homeY != 0 && endY != 0) {
                                startY = homeY;
                                endY = homeX;
                                moving = true;
                            }
                        }
                    }
                }

                if (state == 2) {
                    try {
                        if (mode == 0) {
                            // After 3000 ms without input, the current startY and endY are kept in
                            // homeY and homeX, then both shift down 30 and the slide begins.
                            if (armed && totalTime < 3000 && !inputHeld) {
                                totalTime += frameTicks;
                                if (totalTime > 3000) {
                                    homeY = startY;
                                    homeX = endY;
                                    startY += 30;
                                    endY += 30;
                                    moving = true;
                                }
                            }

                            if (moving) {
                                moving = stepTowardTarget(2);
                                if (!armed && !moving) {
                                    visible = false;
                                    storyStep = 4;

                                    // Moves to the next magic slot whose flag, found through
                                    // slotOrder, is non-zero, trying at most four times. With no
                                    // slot enabled it comes back to where it started.
                                    do {
                                        magicSlot = (magicSlot + 1) % 4;
                                    } while (--storyStep > 0 && enabledFlags[slotOrder[magicSlot]] == 0);

                                    // 交换当前槽位与备用槽位的坐标
                                    storyStep = curX;
                                    int savedY = curY;
                                    curX = altSlotX;
                                    curY = altSlotY;
                                    altSlotX = storyStep;
                                    altSlotY = savedY;
                                }
                            }
                        }

                        if (!moving && !visible) {
                            visible = stepPosition();
                            if (visible) {
                                armed = true;
                                totalTime = 0;
                            }
                        }

                        if (inputHeld && totalTime < 3000) {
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
                processDisplayState();
            } catch (Exception ex) {
                System.out.println(new StringBuffer("loadResource error:").append(ex).toString());
            }
        }

    }
    /**
     * Each row of cellBuffer holds six poses of four ints (tile x, tile y, frame, facing), so rows
     * are 24 wide. Filling every slot with one pose starts all followers stacked on that spot
     * instead of replaying stale positions.
     */
    private void initCells(int tileX, int tileY, int frame, int facing) {
        for(int row = 0; row < cellBuffer.length; ++row) {
            for(int slot = 0; slot < 6; ++slot) {
                cellBuffer[row][slot * 4 + 0] = tileX;
                cellBuffer[row][slot * 4 + 1] = tileY;
                cellBuffer[row][slot * 4 + 2] = frame;
                cellBuffer[row][slot * 4 + 3] = facing;
            }
        }

        this.rotation = 0;

        // Rows are indexed by follower order k while the unit comes from player.data[k]. So
        // player.count must not exceed the row count or the three entries kept in player.data.
        for(int k = 0; k < player.count; ++k) {
            friendObjects[player.data[k]].setTile(cellBuffer[k][this.rotation * 4 + 0], cellBuffer[k][this.rotation * 4 + 1]);
            friendObjects[player.data[k]].facing = cellBuffer[k][this.rotation * 4 + 3];
            friendObjects[player.data[k]].cachedFrame = this.computeSlotValue(cellBuffer[k][this.rotation * 4 + 2], cellBuffer[k][this.rotation * 4 + 3], player.data[k]);
        }

    }

    /**
     * Maps a pose frame to the frame a follower kind draws. Frames from 256 up are special: kind 0
     * keeps them, and kind 1 folds them to 256 or 257 by parity. Otherwise kind 0 gives frame - 2
     * * facing (frame 7, facing 2 gives 3). Kind 1 gives 2 * (frame / 5) + frame % 2 (frame 13
     * gives 5). Any other kind gets 0.
     */
    private int computeSlotValue(int frame, int facing, int kind) {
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
     * rotation. After a call, row k at that slot holds the pose from 6k calls back. Follower k
     * then reads the next slot, so it lags 5 + 6k calls and follower 0 lags 5.
     */
    private void shiftCells() {
        for(int row = cellBuffer.length - 1; row > 0; --row) {
            cellBuffer[row][this.rotation * 4 + 0] = cellBuffer[row - 1][this.rotation * 4 + 0];
            cellBuffer[row][this.rotation * 4 + 1] = cellBuffer[row - 1][this.rotation * 4 + 1];
            cellBuffer[row][this.rotation * 4 + 2] = cellBuffer[row - 1][this.rotation * 4 + 2];
            cellBuffer[row][this.rotation * 4 + 3] = cellBuffer[row - 1][this.rotation * 4 + 3];
        }

        cellBuffer[0][this.rotation * 4 + 0] = player.tileX;
        cellBuffer[0][this.rotation * 4 + 1] = player.tileY;
        cellBuffer[0][this.rotation * 4 + 2] = player.computeFrame();
        cellBuffer[0][this.rotation * 4 + 3] = player.facing;
        this.rotation = ++this.rotation % 6;

        for(int k = 0; k < player.count; ++k) {
            friendObjects[player.data[k]].setTile(cellBuffer[k][this.rotation * 4 + 0], cellBuffer[k][this.rotation * 4 + 1]);
            friendObjects[player.data[k]].cachedFrame = this.computeSlotValue(cellBuffer[k][this.rotation * 4 + 2], cellBuffer[k][this.rotation * 4 + 3], player.data[k]);
        }

    }

    /**
     *  进入新地图
     */
    public void enterStage(int eventIndex) {
        // An enemy whose group equals eventIndex must be among the first enemyCount entries, since
        // findStageIndex returns -1 otherwise.
        this.eventIndex = eventIndex;
        int enemyIndex = this.findStageIndex(eventIndex);
        this.pendingX = enemies[enemyIndex].posX;
        this.pendingY = enemies[enemyIndex].posY;
        mode = 1;
        moving = false;
        this.totalTime = 0;
        this.startX = iconX;
        this.startY = baseSize - 18;
        this.endX = iconX + 8;
        this.endY = screenHeight - 18;
        this.curX = this.startX;
        this.curY = this.startY;
        this.altSlotX = this.endX;
        this.altSlotY = this.endY;
        awaitingInput = true;
        this.seedOffset = this.eventIndex + baseSeed;
        this.seedOffset %= 1;
        this.seedOffset += levelPattern[patternIndex];
        cleanupNeeded = false;
        switchScreen(2);
    }

    /**
     * Returns the first match, or -1 when no enemy in the first enemyCount has the group.
     */
    private int findStageIndex(int group) {
        int notFound = -1;

        for(int k = 0; k < enemyCount; ++k) {
            if (enemies[k].group == group) {
                return k;
            }
        }

        return notFound;
    }

    private void releaseAll() {
        this.releaseSprites(eventSprites);
        this.releaseSprites(enemies);
    }

    /**
     * Entries are set to null so later loads see the slots as empty. A collection is then
     * requested to reclaim the released images.
     */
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

        for(int k = 0; k < dayNumbers.length; ++k) {
            if (id == dayNumbers[k]) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Runs one numbered step per call. processDisplayState bumps loadStep, so the branches execute
     * in numeric order 1 to 16 whatever their order here.
     */
    private void processLoadState() {
        if (loadStep == 1) {
            releaseAll();
            loadedFlag = true;
            lockSlot = -1;
            bossStep = -1;
            if (bufferImage == null) {
                // Sized 6 by 12 tiles of 16 pixels, 96 by 192, created once and then reused.
                bufferImage = Image.createImage(6 * tileSize2, tileSize * tileSize2);
            }
        } else if (loadStep == 2) {
            loadImage(Unit.TYPE_INDEX[13]);
        } else {
            byte typeIndex;
            if (loadStep == 3) {
                // The player must exist before step 4, because loadGameRecords writes straight
                // into its fields.
                if (player == null) {
                    typeIndex = Unit.TYPE_INDEX[13];
                    bannerImage = bankImages[typeIndex];
                    player = new Unit(0, 0, bankImages[typeIndex]);
                    this.addBonusTargets();
                    this.hideObjectsOrNothing();
                }

                for(int k = 0; k < friendObjects.length; ++k) {
                    if (friendObjects[k] == null) {
                        bankOfImages[k] = null;
                        typeIndex = Unit.TYPE_INDEX[15 + k];
                        loadImage(typeIndex);
                        bankOfImages[k] = bankImages[typeIndex];
                        friendObjects[k] = new Unit(0, k + 1, bankImages[typeIndex]);
                    }

                    friendObjects[k].resetLayout();
                }

                player.resetLayout();
                itemIndex = 0;
                MainMenu.coverOffsets[3] = MainMenu.coverPositions[0][0] - BaseCanvas.canvasWidth / 2;
                MainMenu.coverOffsets[4] = MainMenu.coverPositions[1][0] + BaseCanvas.canvasWidth / 2;
                player.actionTimer = -500;
                player.actionPhase = 0;
                player.lastTrigger = 127;
                pendingScore2 = 0;
                alertTimer = 0;
                chargeTimer = 0;
                // e.g. level 5 gives 8000 * 5 / 10 = 4000.
                comboTimer = 8000 * level / 10;
                killCount2 = 0;
                cooldownS = 0;
                if (isSpecialId(stageIndex)) {
                    setFreezeTime(2000);
                    pendingScore2 = 2000;
                }
            } else if (loadStep == 4 && !finished) {
                player.resetDestination();
                followTarget();
                loadGameRecords();
            } else if (loadStep == 5 && haloImage == null) {
                haloImage = ResourceLoader.getImage(20);
            } else if (loadStep == 9) {
                try {
                    clearTrail();
                    bonusTimer = 0;
                    cheatEnabled = false;
                    needsRedraw = true;
                    // Mode 0 loads the map for stageIndex, which step 4 may have restored. Mode 1
                    // uses the seed set by enterStage and spawns that stage's monsters.
                    if (mode == 0) {
                        Scenario.resetFrom(35);
                        loadMap(stageIndex);
                    } else {
                        loadMap(seedOffset);
                        createMonsters(player.targetFlag);
                        enterSavedState();
                        if (isSpecialId(stageIndex)) {
                            // Clears the middle cell of the bottom row; for a 20 by 15 map that is
                            // index 14 * 20 + 10 = 290.
                            mapData[(mapHeightTiles - 1) * mapWidthTiles + (mapWidthTiles >> 1)] = 0;
                        }

                        bonusTimer = enemyCount;
                    }
                } catch (Exception ex) {
                    System.out.println(new StringBuffer("loadingState == 9 error:").append(ex).toString());
                }

                flagB = false;
            } else if (loadStep == 10) {
                this.hideObjects();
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
                prepareScene();
            } else if (loadStep == 11) {
                buildDrawList();
            } else if (loadStep == 12) {
                this.locateTrigger();
            } else if (loadStep == 7 && bossImage == null) {
                bossImage = ResourceLoader.getImage(22);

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
                    this.stepTowardTargetSetup();
                    this.initCells(player.tileX, player.tileY, player.computeFrame(), player.facing);
                }
            } else if (loadStep == 14) {
                // From 22 clears the save is deleted instead of written, so the next start finds
                // no saved game.
                if (clearCount >= 22) {
                    RecordHelper.writeSetting(8, 0);
                    deleteGameRecord();
                } else {
                    saveGameRecords();
                }
            } else if (loadStep == 16) {
                if (mode == 1) {
                    itemIndex = 700;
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
        // A spawnTable row holds the bonus step as an unsigned byte, then a signed monster count,
        // then one kind/place byte pair per monster. A count of zero or less spawns nothing. A
        // monster that fails is logged and skipped so the rest still spawn.
        int pos = 0;
        this.bonusDelta = spawnTable[groupIndex][pos++] & 0xff;
        int remaining = spawnTable[groupIndex][pos++];
        this.bonus = 0;
        int monsterIndex = 0;

        while(remaining > 0) {
            byte kind = spawnTable[groupIndex][pos++];
            byte place = spawnTable[groupIndex][pos++];

            try {
                buildStatLines(monsterIndex, groupIndex, kind, place);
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
    private void processDisplayState() {
        menuOpen = true;
        if (screenType == 12) {
            if (loadStep == 1) {
                cycleStep = 0;
                // boxHeight is four fifths of the screen height, e.g. 320 gives 256.
                int boxHeight = (screenHeight << 2) / 5;
                MessageBox.open(0, screenHeight, screenWidth, 4 * boxHeight, 0, 0, -1);
                MessageBox.setText(ResourceLoader.getText(actionType));
                // Jumping to 16 lets the increment below reach 17 on the next call, which enters
                // the screen.
                loadStep = 16;
            }
        } else if (screenType != 4 && screenType != 6 && screenType != 7 && screenType != 11) {
            if (screenType == 9) {
                if (loadStep == 1) {
                    cycleStep = 0;
                    int boxHeight = (screenHeight << 2) / 5;
                    // Shift binds looser than minus, so this centres the box: (320 - 256) >> 1 =
                    // 32.
                    MessageBox.open(0, screenHeight - boxHeight >> 1, screenWidth, boxHeight, 0, 1, -1);
                    String[] args = {new StringBuffer().append("").append(killCount).toString()};
                    MessageBox.setText(ResourceLoader.format(ResourceLoader.resultTextId, args));
                    doneFlag = 1;
                    delayTicks = 0;
                    comboTimer = 0;
                    loadStep = 16;
                }
            } else if (screenType == 3) {
                if (loadStep == 1) {
                    prepareMenu();
                } else if (loadStep == 2) {
                    loadMenuImages();
                }

                if (loadStep == 3) {
                    buildMenu();
                } else if (loadStep == 4) {
                    refreshMenu();
                    // Preselects the first slot in slotOrder order whose flag is set. With none
                    // set, selectedSlot keeps its previous value.
                    for (int k = 0; k < 4; k++) {
                        if (enabledFlags[slotOrder[k]] != 0) {
                            selectedSlot = k;
                            hasSelection = true;
                            break;
                        }
                    }
                    loadStep = 16;
                }
            } else if (screenType == 5) {
                actionFlag = false;
                menuOpen = false;
                if (loadStep == 1) {
                    prepareOptions();
                    loadStep = 16;
                }
            } else {
                try {
                    processLoadState();
                } catch (Exception ex) {
                    System.out.println(new StringBuffer("initGame error:").append(ex).toString());
                }
            }
        } else if (loadStep == 1) {
            // bossStep becomes 5 for the first set of dialog texts and 0 for the second set. It
            // becomes -1 for the ending or result text and is left as it is otherwise.
            if (actionType != 96 && actionType != 98 && actionType != 100 && actionType != 103 && actionType != 105
                    && actionType != 106 && actionType != 107 && actionType != 108 && actionType != 109
                    && actionType != 111 && actionType != 112 && actionType != 114 && actionType != 115
                    && actionType != 117 && actionType != 118) {
                if (actionType != 47 && actionType != 97 && actionType != 99 && actionType != 101
                        && actionType != 110 && actionType != 113 && actionType != 116) {
                    if (actionType == ResourceLoader.endingTextId || actionType == ResourceLoader.resultTextId) {
                        bossStep = -1;
                    }
                } else {
                    bossStep = 0;
                }
            } else {
                bossStep = 5;
            }

            // 读取的字节值按无符号处理
            if (actionType < 0) {
                actionType += 256;
            }

            try {
                // A failure to show the dialog is ignored so loading still reaches step 17.
                showDialog(ResourceLoader.format(actionType, choiceLabels));
            } catch (Exception ex) {}
            loadStep = 16;
        }

        // Step 17 ends loading by switching state to the requested screen.
        if (loadStep == 17) {
            awaitingInput = true;
            state = screenType;
        }

        loadStep++;
    }
}
