import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MingEmperor
    extends BaseCanvas
    implements GameListener {

    private Image titleImage = null;
    private Command backCommand = null;
    private int commandResult = 0;
    private static Unit[] drawList = null;
    private static int drawCount = 0;
    private static int state = 0;
    private static int screenType = 0;
    private static int pendingIndex = 0;
    private int loadStep = 0;
    private boolean finished = false;
    private boolean introShown = false;
    private int frameTicks = 0;
    public static int victoryTimer = 0;
    public static int cooldownTimer = 0;
    public static int effectTimer = 0;
    public static int pickupTimer = 0;
    private int energy = 0;
    private int floorIndex = 0;
    private int actionType = 0;
    private String[] strInfo = null;
    private int warpFlag = 0;
    public static int eventSpriteCount = 0;
    public static int mode = 0;
    public static int mapIndex = 0;
    public int money = 0;
    public int energyLevel = 0;
    public int levelNo = 0;
    public static int friendCount = 0;
    public static int[] friendCooldowns = null;
    public static Screen soundPlayer = null;
    private static int currentMusic = 0;
    private boolean musicOn = false;
    private boolean resumeMusic = false;
    public static boolean cheatEnabled = false;
    private int panelWidth = 0;
    private int panelHeight = 0;
    private int panelX = 0;
    private int panelY = 0;
    private boolean dialogRestored = false;
    private final int width;
    private static Image[] guiImages = new Image[7];
    private int tabCount = 4;
    private int tabSpacing = 22;
    private int panelInnerWidth = 0;
    private int animTicks = 0;
    private String[][] tabTitles = null;
    private int cycleStep = 0;
    private int itemOffset = 0;
    private int selectedSlot = -1;
    private boolean hasSelection = false;
    private int cursorIndex = 0;
    private Font tabFont = null;
    public static int enemyCount = 0;
    public static int enemiesRemaining = 0;
    private int[] statTable = null;
    private int magicSlot = 0;
    /**
     * Maps a magic slot to its enabledFlags index: slot 0 to 6, 1 to 5, 2 to 4, 3 to 7.
     */
    private byte[] slotOrder = {
        6, 5, 4, 7};
    private Image[] magicImages = new Image[5];
    public static int freezeTimer = 0;
    private boolean spawnPhaseActive = false;
    private boolean bonusPhaseActive = false;
    public static int slotCount = 0;
    private int[] counters = new int[3];
    private static int counterIndex = 0;
    private static int counterTick = 0;
    private int hitCooldown = 1000;
    public static int chargeTimer = 0;
    public static int chargeStage = 0;
    private long lastRedrawMillis = 0L;
    private int localTimer = 0;
    public static int[] enabledFlags = null;
    private int fadeLevel = 0;
    private int fadeDirection = 0;
    /**
     * Four bytes per stage: the clearCount threshold, the map index, and the start tile x and y.
     * The last row holds 127 in every byte.
     */
    private static final byte[] stageSettings = {
        4, 0, 27, 30, 8, 0, 27, 30, 12, 0, 27, 30, 16, 0, 27, 30, 20, 0, 27, 30,
        127, 127, 127, 127};
    private static int stage = 0;
    private int transitionPhase = 0;
    private boolean drawStageText = false;
    private boolean screenPressed = false;
    private Image splashImage1 = null;
    private Image splashImage2 = null;
    private int nextTime = 0;
    private int splashPhase = 0;
    private boolean keyHandled = false;
    private boolean keyReady = false;
    private boolean keyRepeat = false;
    private int pendingKey = 0;
    public static Unit player = null;
    private boolean noRevive = false;
    private boolean awaitingInput = false;
    private boolean warpPending = false;
    public static Unit[] eventSprites = null;
    private int talkTarget = 0;
    public static byte[][] levelData = null;
    private int lastEventId = 0;
    public static Unit[] enemies = null;
    private byte[] eventBytes = null;
    private Image[] stageImages = null;
    private static Image backgroundImage = null;
    public static byte[] mapData = null;
    private static final byte[] tileTypes = {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
    public static int tileSize = 16;
    private static int viewWidth = 0;
    private static int viewHeight = 0;
    private byte[] dialogTriggers = null;
    private static boolean dialogPending = false;
    private int dialogDelay = 0;
    public static byte[] monsterTable = null;
    public static byte[] itemData = null;
    public static byte[] mapItems = null;
    public static int clearCount = 0;
    public static byte[] mapProgress = null;
    private static short[] itemIds = null;
    private static byte[] itemCounts = null;
    public static int maxFriends = 2;
    public static Unit[] friendObjects = new Unit[MingEmperor.maxFriends];
    private static int cellScale = 8;
    private static final int drawListSize;
    private static final short LIMIT_PRIMARY;
    private static final short LIMIT_SECONDARY;
    private static final short LIMIT_TERTIARY;
    private static final short LIMIT_QUATERNARY;

    private void changeState(int idx) {
        // A request made while state is already 1 is ignored, so the first requested screen wins.
        // pendingIndex keeps the state left behind.
        if (state != 1) {
            pendingIndex = state;
            state = 1;
            screenType = idx;
            loadStep = 0;
            DialogBox.savedCount = 0;
        }
    }

    /* Fades the flash color toward blue while the energy is full and the current magic is owned */
    private int fadeColor(int normalColor, int flashColor) {

       if ((this.energy >= 8000) && (enabledFlags[slotOrder[magicSlot]] != 0)) {
           int i = this.energy;

           // Past full energy the excess is taken modulo 1024 and capped at 400, so the color
           // cycles. It starts at (200, 200, 255), reaches flashColor 400 units later and holds it
           // for the other 624. Energy 8200 gives j = k = 200, an even mix.
           i = 8000 + (this.energy - 8000 & 0x3ff);

           if (i > 8400)
               i = 8400;
           int j = 8400 - i;
           int k = 400 - j;
           // Shifts bind looser than addition, so each channel's sum is computed before it is
           // shifted into place. The top byte of flashColor is masked away.
           return

        (((flashColor >> 16 & 0xFF) * k / 400 + j * 200 / 400 << 16) |
                    ((flashColor & 0xFF00) >> 8) * k / 400 + j * 200 / 400 << 8) |
                   (flashColor & 0xFF) * k / 400 + j * 255 / 400;
       }

       return normalColor;
    }

    private void drawHealthBar(int offsetX, int offsetY, Graphics g) {

       int i = offsetX + 2;
       int j = offsetY + 2;

       g.setClip(0, 0, viewWidth, viewHeight);

       g.setColor(16531777);
       // Width scales to 36 pixels at full hp; hp 50 of 100 gives 18.
       g.fillRect(i, j, player.hp * 36 / player.maxHp, 2);
    }

    private void drawEnergyBar(int offsetX, int offsetY, Graphics g) {
        int x = offsetX + 2;
        int y = offsetY + 2;
        int v = this.energy;

        // The bar never shows less than energyLevel tenths of full. With energyLevel 5 and energy
        // 1000 it shows 4000, 13 of 26 pixels, filled upward from the bottom.
        if (v > 8000)
            v = 8000;
        else {
            int min = 8000 * energyLevel / 10;
            if (v < min) {
                v = min;
            }
        }

        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(fadeColor(-12993537, -14090241));

        int height = 26;
        g.fillRect(x, y + height - v * height / 8000, 2, v * height / 8000);
    }

    private void setMusicTrack(int trackId) {
        // The same track is not restarted. initScreen sets currentMusic to an unused value so the
        // next call always plays.
        if (currentMusic != trackId) {
            soundPlayer.play(trackId, -1); // loop endlessly
            currentMusic = trackId;
        }
    }

    private void updateGame(int dt) {
        if (fadeDirection == 0) {
            fadeLevel -= dt;
        }
        else {
            fadeLevel += dt;
        }

        // Called every frame while the threshold is met. stepTransition advances its own phases,
        // and phases 2 and 5 wait for other code to move them on.
        if (clearCount >= stageSettings[stage * 4]) {
            stepTransition();
        }

        cooldownTimer -= dt;

        effectTimer -= dt;

        localTimer -= dt;

        if (counters[0] > 0) {
            counterTick++;
            // counterTick counts frames, not time, so counters are armed ten frames apart until
            // counterIndex reaches 3.
            if (counterTick % 10 == 0 && counterIndex < 3) {
                counters[counterIndex] = 1000;
                counterIndex++;
            }
        }

        for (int i = 0; i < 3; i++) {
            if (counters[i] > 0) {
                // Counters decay at a quarter of elapsed time, so 1000 lasts about 4000 ms.
                counters[i] -= (dt / 4);
            }
        }

        // Decremented by frameTicks, not dt.
        dialogDelay -= frameTicks;

        if (victoryTimer > 0) {
            victoryTimer -= dt;
            if (victoryTimer <= 0) {
                finishStage();
                // Using -1 instead of 0 keeps the victory check below, which needs exactly 0, from
                // arming the timer again.
                victoryTimer = -1;
            }
        }

        if (pickupTimer > 0) {
            pickupTimer -= dt;
            if (pickupTimer <= 0) {
                // itemData has six bytes per item. Byte 3 set means the pickup advances the stage,
                // and byte 4 picks the kind of advance.
                if (itemData[player.itemIndex * 6 + 3] == 1) {

                    if (itemData[player.itemIndex * 6 + 4] == 1) {
                        advanceStage(false);
                    }
                    else {
                        advanceStage(true);
                    }
                }
                // Shows the text chosen at pickup. It then marks the map's item slot (8 per map)
                // and the player's index as 127, meaning none.
                changeState(4);
                mapItems[mapIndex * 8 + player.itemIndex] = 127;
                player.itemIndex = 127;
            }
        }

        chargeTimer -= dt;

        // visited flags are cleared before any update, so every update starts from false.
        for (int i = 0; i < enemyCount; i++) {
            enemies[i].visited = false;
        }
        for (int i = 0; i < eventSpriteCount; i++) {
            eventSprites[i].visited = false;
        }
        player.update(dt, mapData);

        if (mode == 0) {
            if (player.hasMoved() && (player.followerCount > 0)) {
                shiftCells();
            }
        }

        freezeTimer -= dt;
        if (freezeTimer > 0) {
            setFreezeTime(freezeTimer);
        }

        if (spawnPhaseActive) {
            spawnStep();
        }

        if (bonusPhaseActive) {
            // Paced by the wall clock, at most once per 100 ms, whatever dt is.
            if ((System.currentTimeMillis() - this.lastRedrawMillis) > 100L) {
                this.lastRedrawMillis = System.currentTimeMillis();
                spawnBonusStep();
            }
        }

        /* once no follower slot is active any more, the pending strike hits the enemies */
        if (player.strikePending) {
            boolean allIdle = true;
            // Any follower slot still flagged active in FriendManager puts the strike off to a
            // later frame.
            for (int i = 0; i < slotCount; i++) {
                int slotId = player.slots[i];

                if (FriendManager.activeFlags[slotId] == 1) {
                    allIdle = false;
                }
            }

            if (allIdle) {
                player.strikePending = false;
                for (int i = 0; i < enemyCount; i++) {
                    Unit p = enemies[i];
                    // Enemies in state 4 are skipped, as are enemies with 1 to 1000 ms of stun
                    // left.
                    if (p.state != 4 &&
                        ((p.stunTime <= 0) || (p.stunTime > 1000))) {
                        p.takeDamage(40);
                        p.applyKnockback(0);
                    }
                }
            }
        }

        for (int i = 0; i < enemyCount; i++) {
            enemies[i].update(dt, mapData);
        }

        for (int i = 0; i < eventSpriteCount; i++) {
            eventSprites[i].update(dt, mapData);
        }

        if (mode == 1) {

            try {
                for (int i = 0; i < player.followerCount; i++) {
                    friendObjects[player.followerIds[i]].update(dt, mapData);
                }
            } catch (Exception e) {
                System.out.println("friend engine error:" + e);
            }

            FriendManager.updateAll(dt);

            for (int i = 0; i < friendCount; i++) {
                // Cooldowns run down at twice the elapsed time.
                friendCooldowns[i] -= 2 * dt;
            }

        }

        // energy has no cap here. The bar caps it at 8000, and fadeColor uses the excess.
        energy += dt / 2;

        if (enemiesRemaining == 0) {
            // With no enemies left, energy falls back to its floor, which ends the full-energy
            // color.
            energy = 8000 * energyLevel / 10;
        }

        try {
            sortGameObjects();
        }
        catch (Exception ex) {
            System.out.println("sortGameObject error:" + ex);
        }

        // Only one of these outcomes is handled per frame, in this order: warp, blocked trigger,
        // event, item pickup, then the default checks.
        if (player.wallHit) {
            mapIndex = player.eventArg;

            warpFlag = 1;
            warpPending = true;
            changeState(2);

            player.wallHit = false;
        }
        else if (player.triggerSkipped) {
            actionType = Resources.blockedTextId;
            strInfo = null; // no params

            changeState(4);
            player.triggerSkipped = false;
        }
        else if (player.eventId != -1) {
            // Activate event with given EventId
            actionType = player.eventId;
            if (mapIndex == 0) {
                lastEventId = actionType;
            }
            strInfo = null; // no params

            changeState(4);

            player.eventId = -1;
        }
        else if (player.itemIndex != 127 && pickupTimer <= 0) {
            byte evType = itemData[player.itemIndex * 6 + 2];
            strInfo = null;
            int id = -1;
            int addMoney = 0;
            // Cases 4 to 7 select the slot whose slotOrder entry is the flag just set, so
            // fadeColor treats the new magic as owned.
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
                    // Counted rather than set: each unit is one revive, spent below.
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

                // A matching id stacks in its slot; otherwise the first slot holding -1 takes the
                // item. With all four slots holding other ids, nothing is stored.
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

            // Money replaces the text chosen above with the money text, passing the amount as its
            // parameter.
            if (addMoney > 0) {
                String[] ss = {"" + addMoney};
                this.actionType = Resources.moneyTextId;
                strInfo = ss;

                money += addMoney;
            }

            // The pickup text waits out this one-second freeze.
            pickupTimer = 1000;
            setFreezeTime(1000);

        }
        else {
            if (player.defeatTimer != -1) {

                if (mode == 0) {
                    state = 8;
                }
                else if (player.isAlive() == false) {
                    if (noRevive == false) {
                        if (enabledFlags[2] != 0) {
                            // A revive charge restores half of maxHp and is spent. Without one,
                            // the sound plays only on the frame when reviveTimer is exactly 2000.
                            player.heal(player.maxHp >> 1);
                            enabledFlags[2]--;
                            player.reviveTimer = 0;
                        }
                        else {
                            if (player.reviveTimer == 2000) {
                                super.soundManager.play(53, 1);
                            }
                            if (player.reviveTimer <= 0) {
                                handleDefeat();
                            }
                        }
                    }
                }
                else if (enemiesRemaining == 0 && victoryTimer == 0) {
                    victoryTimer = 2000;
                    setFreezeTime(2000);
                    super.soundManager.play(51, 1);
                    musicOn = false;
                }
            } else {
                if (dialogPending && dialogDelay <= 0) {
                    try {
                        this.promptDialog();
                    } catch (Exception e) {
                        System.out.println("promptDialog() error:" + e);
                    }
                }

                boolean canTalk = false;

                if (this.transitionPhase == 0) {

                    for (int i = 0; i < eventSpriteCount; i++) {
                        // Positions are 16.16 fixed point, so this is one and a half tiles on each
                        // axis. With tileSize 16 that is 24 pixels.
                        if (Math.abs(player.posX - eventSprites[i].posX) <=
                            (tileSize << 16) + (tileSize << 15) &&
                            Math.abs(player.posY - eventSprites[i].posY) <=
                            (tileSize << 16) + (tileSize << 15)) {
                            // Each levelData row starts with a schedule index, then three bytes
                            // per schedule. The sprite is present while start <= clearCount < end.
                            byte schedule = levelData[i][0];
                            byte start = levelData[i][1 + schedule * 3 + 0];
                            byte end = levelData[i][1 + schedule * 3 + 1];

                            if (clearCount >= start && clearCount < end &&
                                eventSprites[i].type != 13 &&
                                eventSprites[i].type != 14) {
                                this.talkTarget = i;
                                canTalk = true;
                                break;
                            }
                        }
                    }
                }
                if (canTalk == false) {
                    talkTarget = -1;
                }
            }
            try {
                heroOutOfMap();
            }
            catch (Exception ex1) {
                System.out.println("heroOutOfMap() error:" + ex1);
            }
        }
    }

    private void stepTransition() {
        switch (transitionPhase) {
            case 0: /* Start fade out */
                super.soundManager.stop();
                musicOn = false;
                Resources.clearImages();
                for (int i = 0; i < stageImages.length; i++) {
                    if (stageImages[i] != null) {
                        stageImages[i] = null;
                    }
                }
                System.gc();
                break;

            case 1:
                break;

            case 3:
                fadeLevel = 0;
                fadeDirection = 0;
                // Phase 3 only resets the fade and moves to loading, skipping the tail.
                transitionPhase = 4;
                return;

            case 4: /* Load the next stage */
                player.hp = player.maxHp;

                mapIndex = stageSettings[stage * 4 + 1];

                warpPending = false;
                changeState(2);

                // The x offset of 8 is half a 16-pixel tile, and y is the tile's bottom edge. With
                // tileSize 16, tile (27, 30) gives (440, 496).
                player.setTile(stageSettings[stage * 4 + 2] * tileSize + 8,
                               stageSettings[stage * 4 + 3] * tileSize + tileSize);

                player.facing = 1;
                player.resetAnimation();

                // From the fifth stage on the player starts facing direction 2.
                if (stage >= 4)
                    player.facing = 2;

                transitionPhase = 5;
                fadeLevel = 2048;
                return;

            case 6: /* Show the stage number text */
                // The shown number is one-based, so after the increment stage 1 shows "2".
                stage++;
                this.actionType = Resources.stageTextId;
                strInfo = new String[]{"" + (stage + 1)};
                drawStageText = true;
                changeState(4);
                // Must come after changeState, which resets savedCount to 0.
                DialogBox.savedCount = 1;
                transitionPhase = 0;
                return;

            default:
                return;
        }
        // Phases 0 and 1 end here: start fading in from 0 and wait in phase 2.
        fadeDirection = 1;
        fadeLevel = 0;
        transitionPhase = 2;
        state = 2;
    }

    /**
     * Starts the first dialog whose trigger value matches the cleared count
     * or the progress of the current map.
     */
    private void promptDialog() {

        // Cleared first, so only one check runs even when no trigger matches.
        dialogPending = false;

        int idx = 0;
        int len = dialogTriggers.length / 3;
        for (int i = 0; i < len; i++, idx += 3) {
            boolean byProgress = true;
            if (dialogTriggers[idx + 2] == 1) {
                byProgress = false;
            }
            // && binds tighter than ||, so the two tests stand apart. A trigger of kind 1 matches
            // the current map's progress; any other kind matches clearCount.
            if (byProgress &&
                (dialogTriggers[idx + 0] == clearCount) ||
                (byProgress == false) &&
                (dialogTriggers[idx + 0] == mapProgress[mapIndex])) {

                if (byProgress) {
                    advanceStage(true);
                }
                else {
                    advanceStage(false);
                }

                actionType = dialogTriggers[idx + 1];

                lastEventId = actionType;

                strInfo = null;

                changeState(4);

                break;
            }
        }
    }

    /**
     * Order is followers, player, event sprites whose window contains clearCount, then enemies;
     * drawListSize must cover the total. Clearing first drops references left over from a longer
     * list.
     */
    private static void buildDrawList() {
        /* First, set everything to null */
        for (int i = 0; i < drawListSize; i++) {
            drawList[i] = null;
        }

        System.gc();

        /* Followers come first */
        for (int i = 0; i < player.followerCount; i++) {
            drawList[i] = friendObjects[player.followerIds[i]];
        }

        drawList[player.followerCount] = player;
        drawCount = player.followerCount + 1;

        for (int i = 0; i < eventSpriteCount; i++) {
            byte schedule = levelData[i][0];
            byte start = levelData[i][1 + schedule * 3 + 0];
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

    protected void loadImages() {

        splashImage1 = Resources.getImage(45);

        splashImage2 = Resources.getImage(47);
    }

    protected boolean updateSplash(int elapsed, int nowTime) {
       boolean bool = true;

       // Phases run -1, 0, 2 and back to -1. Each image stays for 2000 ms or until the screen is
       // pressed, and false is returned once the second is done.
       if (splashPhase == -1) {
           nextTime = nowTime + 2000;

           splashPhase = 0;

       }       else if ((splashPhase == 0) &&
                  (nextTime < nowTime || this.screenPressed == true)) {
           nextTime = nowTime + 2000;

           splashPhase = 2;
           screenPressed = false;

           // Dropped once shown so it can be collected.
           splashImage1 = null;
       }       else if ((splashPhase == 2) &&
                  (nextTime < nowTime || this.screenPressed == true)) {
           splashPhase = -1;
           bool = false;

           screenPressed = false;
           // Setting 9 equal to 0 means sound is on, as in applySoundSetting.
           if (Settings.get(9) == 0) {
               super.soundManager.play(49, -1);
           }
           splashImage2 = null;
           System.gc();
       }

       return bool;
    }

    protected void drawSplash(Graphics g) {

        if (splashPhase == 0) {
            g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            g.setColor(-1);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            if (splashImage1 != null) {
                g.drawImage(splashImage1, BaseCanvas.screenWidth >> 1,
                            BaseCanvas.screenHeight >> 1,
                            Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if (splashPhase == 2) {
            g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            g.setColor(-1);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            if (splashImage2 != null) {
                g.drawImage(splashImage2, BaseCanvas.screenWidth >> 1,
                            BaseCanvas.screenHeight >> 1,
                            Graphics.HCENTER | Graphics.VCENTER);
            }
        }

    }

    protected void applySoundSetting() {
        boolean soundOn = false;
        if (Settings.get(9) == 0) {
            soundOn = true;
        }
        super.soundManager.setEnabled(soundOn);
    }

    /**
     * Get the distance level of the given offset
     * @param x int
     * @param y int
     * @return int
     */
    public static int getDistanceLevel(int x, int y) {
        int tmpX = Math.abs(x);
        int tmpY = Math.abs(y);

        // Offsets are 16.16 fixed point. Level 0 is within one tile on both axes and 1 within two
        // tiles; anything else is 2. With tileSize 16, an offset of (20 px, 5 px) gives level 1.
        if (tmpX <= tileSize << 16 &&
            tmpY <= tileSize << 16) {
            return 0;
        }
        else if ((tmpX <= tileSize << 17 &&
                  tmpY <= tileSize << 17)) {
            return 1;
        }
        else {
            return 2;
        }
    }

    public void initScreen() {
        commandResult = 0;
        keyReady = true;
        keyHandled = false;
        keyRepeat = false;
        pendingKey = 0;

        super.commandBar.addCommand(backCommand, titleImage);

        try {
            Settings.prepare(15, 0);
        }
        catch (Exception ex) {
            System.out.println("MingEmperor.initGUI()" + ex);
        }

        awaitingInput = true;

        // Setting 16 of 0 starts a new game: the stored record is deleted and intro text 45 is
        // shown in state 12.
        if (Settings.get(16) == 0) {
            Settings.set(8, 1);

            deleteGameRecord();

            finished = false;
            actionType = 45;
            strInfo = null; // no params
            changeState(12);
            introShown = false;

        }        else {
            if (DialogBox.needsRedraw) {

                dialogRestored = true;

                DialogBox.showDialog(DialogBox.savedX, DialogBox.savedY, DialogBox.savedWidth,
                                     DialogBox.savedHeight, DialogBox.savedPadding, DialogBox.savedCount,
                                     DialogBox.savedTime);

                DialogBox.setText(DialogBox.title);

                // Replays the saved number of selection moves so the restored dialog points where
                // it did.
                for (int i = 0; i < cycleStep; i++) {
                    DialogBox.moveSelection(1);
                }
            }

            // startLevel is skipped while the intro state 12 is showing.
            if (finished == false && state != 12) {
                startLevel();
            }
        }

        super.soundManager.stop();
        if (musicOn) {
            resumeMusic = true;
        }

        /* force the music to be restarted */
        currentMusic = -65535;

    }

    protected void paintBackground(Graphics g) {
        if (Settings.getMode() != 1) {
            g.setColor(2166800);
            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
    }

    public void handlePendingAction() {
        if (commandResult == 1) {
            super.commandBar.removeCommand(backCommand);

            super.navigator.showTab(1);

        }        else if (commandResult == 2) {
            if (state != 1 &&
                state != 12) {
                player.clearKeys();
            }
            super.soundManager.stop();

            super.commandBar.removeCommand(backCommand);

            super.navigator.showTab(2);

        }

        // Reset so each command is handled once.
        commandResult = 0;
    }

    private void drawTabBar(Graphics g) {

        g.setClip(0, 0, viewWidth, viewHeight);

        int tabWidth = guiImages[2].getWidth();
        int tabHeight = 24;

        // Centers the strip of tabs, each tabSpacing apart, then moves to the selected tab. With
        // viewWidth 176, tabWidth 40 and the defaults, (176 - 106) / 2 = 35, and cursorIndex 2
        // gives 79.
        int sx = (viewWidth - ((this.tabCount - 1) * this.tabSpacing +
                               tabWidth) >> 1) +
                 cursorIndex * this.tabSpacing;

        int sy = panelY - tabHeight + 4;

        g.clipRect(sx, sy, tabWidth, tabHeight);

        /* Tab: Open part */
        g.drawImage(guiImages[2], sx, sy, Graphics.TOP | Graphics.LEFT);

        sy += 5;

        g.setClip(0, 0, viewWidth, viewHeight);
        g.setFont(tabFont);
        g.setColor(-12505831);

        /* TEXT */
        int len = tabTitles[cursorIndex].length;
        for (int i = 0; i < len; i++) {
            String str = tabTitles[cursorIndex][i];
            // Title lines stack by font height, each centred in the tab width.
            int strYoff = tabFont.getHeight() * i;
            int strXoff = (tabWidth - tabFont.stringWidth(str)) >> 1;
            g.drawString(str, sx + strXoff, sy + strYoff, Graphics.TOP | Graphics.LEFT);
        }

        /* Tab content */
        sy = panelY + 6;
        sx = panelX + 6;

        tabWidth = this.panelInnerWidth;
        tabHeight = panelHeight - 12;

        g.setClip(sx, sy, tabWidth, tabHeight);

        if (cursorIndex == 0) {
            drawActionTab(sx, sy, tabWidth, tabHeight, g);
        }
        else if (cursorIndex == 1) {
            drawMagicTab(sx, sy, tabWidth, tabHeight, g);
        }
        else if (cursorIndex == 2) {
            drawItemTab(sx, sy, tabWidth, tabHeight, g);
        }
        else if (cursorIndex == 3) {
            // An error in the friend tab is logged so the arrows still draw.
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

        // The low 9 bits of animTicks, scaled by 13/1024, give 0 to 6 pixels. The arrows move
        // outward and snap back every 512 ticks.
        int pos = (animTicks & 0x1ff) * 13 >> 10;

        sx -= pos;
        g.setClip(sx, sy, arrowWidth, arrowHeight);

        // guiImages[2] holds the tab in its top 24 rows. Shifting the image up 24 under a 12 by 10
        // clip shows the left arrow, and shifting it 12 further left shows the right one.
        g.drawImage(guiImages[2], sx, sy - 24,
                    Graphics.TOP | Graphics.LEFT);

        sx = panelX + panelWidth - arrowWidth - 10 + pos;

        g.setClip(sx, sy, arrowWidth, arrowHeight);
        g.drawImage(guiImages[2], sx - 12, sy - 24,
                    Graphics.TOP | Graphics.LEFT);
    }
}
