import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MingEmperor extends GameScreen implements TouchHandler {

    private static int[] frameDelays = null;
    private Image haloImage = null;
    private Image iconImage = null;
    private Image cardImage = null;
    private static int state = 0;
    private static int pendingIndex = 0;
    private boolean finished = false;
    private boolean bonusDone = false;
    private int frameTicks = 0;
    public static int coins = 0;
    private int comboTimer = 0;
    private int scrollOffset = 0;
    public static int animTick = 0;
    private int actionType = 0;
    private String[] choiceLabels = null;
    public static int mode = 0;
    public int bonusCount2 = 0;
    public int level = 0;
    private boolean dirty = false;
    private final int baseSize;
    private int curX = 0;
    private int curY = 0;
    private int altSlotX = 0;
    private int altSlotY = 0;
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private boolean inputHeld = false;
    private int totalTime = 0;
    private int dialogMode = 0;
    private int lifeCount = 4;
    private int maxCount = 0;
    private String[][] descriptionLines = null;
    private int cycleStep = 0;
    private int itemLimit = 0;
    private int selectedSlot = -1;
    private boolean hasSelection = false;
    private boolean active = false;
    private int pageIndex = 0;
    private boolean lastPage = false;
    private int cursorIndex = 0;
    public static final int[] dayNumbers = {23, 24, 25, 26, 27};
    private int magicSlot = 0;
    /**
     * Slot i of the magic bar reads its availability from enabledFlags[slotOrder[i]].
     */
    private byte[] slotOrder = {6, 5, 4, 7};
    public static String[] magicNames = {"地烈龙啸", "暴风箭阵", "魔光盛宴", "飞龙瞬闪", "龙鳞护盾", "龙临天下"};
    public static int emptyValue = -1;
    private static int lastKey = 0;
    private boolean bonusPhaseActive = false;
    public static final byte MAX_TRIES = 1;
    public static int[] enabledFlags = null;
    private static int baseSeed = 0;
    private boolean pressed = false;
    private boolean handled = false;
    private int lastKeyCode = 0;
    private boolean keyReady = false;
    private int pendingCount = 0;
    public static Role player = null;
    private boolean awaitingInput = false;
    private int lockSlot = 0;
    private static int screenWidth2 = 0;
    private static int screenHeight2 = 0;
    private int chosenIndex = 0;
    private byte[] cellTypes = null;
    private static int cameraBase = 0;
    private static Image bufferImage = null;
    private boolean dimmed = false;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    public static byte[] monsterTable = null;
    public static int clearCount = 0;
    private static short[] itemIds = null;
    private static byte[] itemCounts = null;
    private int rotation = 0;
    /**
     * Rows are picked by baseSeed, capped at row 4. Columns 3 and 7 are read as purchase prices.
     */
    public static int[][] unitStats = {
            {2, 10, 15, 60, 3, 10, 10, 80},
            {4, 20, 20, 120, 5, 20, 15, 160},
            {6, 25, 25, 200, 8, 25, 18, 220},
            {8, 30, 30, 300, 10, 30, 22, 350},
            {10, 35, 35, 450, 12, 35, 26, 550}
    };
    private static int cellPadding = 8;
    private static int cellHeightBase = 13;
    private static final short shadowOffsetA;
    private static final short shadowOffsetB;
    private static final short shadowOffsetC;
    private static final short shadowOffsetD;
    private static final short coinOffset;
    private static final short healOffsetA;
    private static final short healOffsetB;
    private static final short healOffsetC;
    private static final short fireOffset;

    private void drawArrow(int cell, int x, int y, Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // (m, n) is used as a direction scaled by 128. Each offset is the vector (length along it,
        // width across it) rotated and shifted right by 7. With m = 128 and n = 0 the shaft is 11
        // px and the head points sit 2 px back and 2 px to either side.
        int px = Vectors.velX[cell] / 96;
        int py = Vectors.velY[cell] / 96;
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

    private void drawCoinIcon(int x, int y, Graphics g) {
        x = screenWidth2 - 7 - x;
        // sine here is used on a 32768 scale, the same as the >>15 shifts elsewhere, and 229376 =
        // 7 * 32768. The icon therefore bobs by about 18/7, roughly 2 px.
        y = screenHeight2 - y + 18 * sine(animTick >> 3) / 229376;
        if (isOnScreen(x, y, 14, 18)) {
            // Sprite sheets are drawn by clipping to the cell's size and shifting the whole image
            // left by the cell's offset, so only that cell lands in the clip. Anchor 20 is TOP |
            // LEFT.
            setClipRegion(g, x, y, 14, 18);
            g.drawImage(cardImage, x - MingEmperor.fireOffset, y, 20);
        }
    }

    private void drawRole(Role unit, int cameraX, int cameraY, Graphics g) {
        if (unit.isAlive() && unit.height > 0) {
            drawRoleIcon(unit, cameraX, cameraY, g);
        }
        byte dataType = 0;
        if (unit.team == 0) {
            if (unit.type == 0) {
                dataType = 9;
            } else {
                dataType = Role.TYPE_INDEX[14 + unit.type];
            }

        } else if (unit.team == 1) {
            dataType = Role.TYPE_INDEX[unit.type];

        } else if (unit.team == 2) {
            if (unit.type == 10) {
                dataType = 17;
            } else {
                dataType = 10;
            }

        }
        int frameIndex = unit.getFrame();
        // Bit 0x100 marks a mirrored frame whose index counts from the end. With 5 cells, 0x101
        // becomes 5 - 1 - 1 = 3.
        if ((frameIndex & 0x100) == 0x100) {
            frameIndex = Role.TYPE_CELL_WIDTHS[dataType] - (frameIndex & 0xFF) - 1;
        }

        int x = unit.getRangeOffset(dataType, frameIndex) - cameraX;
        int y = unit.getDrawY() - cameraY;

        int nImgW = unit.frameWidth;
        int nImgH = unit.frameHeight;
        // Team 0 units are still drawn after death; other teams only while alive.
        if ((unit.isAlive() || unit.team == 0) && isOnScreen(x, y, nImgW, nImgH)) {
            if (unit.recallTimer > 0) {
                drawTargetRings(cameraX, cameraY, unit.recallX, unit.recallY, unit.recallTimer, g, false);
            }
            try {
                int nM = 0;
                short newValue = Role.LEVEL_OFFSETS[dataType][frameIndex];
                // The cell width is the gap between consecutive LEVEL_OFFSETS entries, so each row
                // needs one more entry than it has frames.
                setClipRegion(g, x, y, Role.LEVEL_OFFSETS[dataType][frameIndex + 1] - Role.LEVEL_OFFSETS[dataType][frameIndex], nImgH);
                g.drawImage(unit.image, x - newValue, y, 20);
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
            int timer_MAX = 750;
            if (unit.team == 1 && unit.isAlive()) {
                // The bar is 17 px at full hp and turns green above 11 px. 70/100 hp gives 11
                // (red) and 71/100 gives 12 (green).
                int l = 17 * unit.hp / unit.maxHp;
                int barY = y - 17;
                int barX = unit.tileX - cameraX - 8;
                g.setClip(0, 0, screenWidth, screenHeight);
                int color = 0xffff0000;
                if (l > 11) {
                    color = 0xff00ff00;
                }
                g.setColor(color);
                g.fillRect(barX, barY, l, 2);
            }
            // The number rises as elapsed falls. hurtTimer 0 gives elapsed 500 and (250 * 10) >> 9
            // = 4, so y - 19. hurtTimer -499 gives (749 * 10) >> 9 = 14, so y - 29.
            int numberY = y - (15 + ((timer_MAX - elapsed) * 10 >> 9));
            drawNumber(unit.tileX - cameraX - 4, numberY, unit.hpDelta, g, true);
            // The effect is shown only while hurtTimer is positive and hpDelta is negative.
            if (hurtTimer > 0 && unit.hpDelta < 0 && unit.isAlive()) {
                drawHealEffect(unit, cameraX, cameraY, hurtTimer, g);
            }
        }
    }

    private void drawHealEffect(Role unit, int cameraX, int cameraY, int nTime, Graphics g) {
        int x = unit.tileX - cameraX;
        int y = unit.getDrawY() + (unit.frameHeight >> 1) - cameraY;
        x = x - 16;
        y = y - 16;
        int width = 33, height = 33;
        if (isOnScreen(x, y, width, height)) {
            short dx = MingEmperor.healOffsetA;
            // Three frames over time: under 83 uses healOffsetC, under 166 uses healOffsetB, and
            // otherwise healOffsetA.
            int timeInterval = 83;
            if (nTime < timeInterval) {
                dx = MingEmperor.healOffsetC;
            } else if (nTime < timeInterval * 2) {
                dx = MingEmperor.healOffsetB;
            }
            setClipRegion(g, x, y, width, height);
            g.drawImage(cardImage, x - dx, y, 20);
        }
    }

    private void drawRingEffect(Role unit, int cameraX, int cameraY, Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int life = unit.idleTime;
        // iconImage holds four frames side by side.
        int fw = iconImage.getWidth() / 4;
        int fh = iconImage.getHeight();
        int centerX = unit.tileX - cameraX;
        int centerY = unit.getDrawY() + (unit.frameHeight >> 1) - cameraY + unit.height;

        if (life < 100) {
            // During the first 100 ticks of idleTime a grey disc grows from 4/3 of a frame width
            // by up to fw/6. It darkens from 255 to 255 - (99 << 6) / 100 = 192.
            int radiusStep = fw / 6;
            int radius = (fw << 2) / 3 + life * radiusStep / 100;
            int corlorValue = 255 - (life << 6) / 100;
            g.setColor(corlorValue | (corlorValue << 16 | corlorValue << 8));
            g.fillArc(centerX - (radius >> 1), centerY - (radius >> 1), radius,
                    radius, 0, 360);
            int distance = (radius << 2) / 3;
            int shift = 0;
            int angle = 0;
            for (int i = 1; i <= 4; i++) {
                // shift is 0, so spoke i turns at i times the animTick rate.
                angle = i * 128 + animTick * (i << shift);
                g.drawLine(centerX, centerY, centerX + (((cosine(angle) * distance)) >> 15),
                        (centerY + (((sine(angle) * distance)) >> 15)));
            }
        }

        int x = centerX - (fw >> 1);
        int y = centerY - (fh >> 1);
        if (isOnScreen(x, y, fw, fh)) {
            setClipRegion(g, x, y, fw, fh);
            // The division comes before the multiply by fw so the shift is a whole frame. life
            // 0–124 picks frame 0, 250 picks frame 2 (1000 / 500), and frames 0–3 cover life
            // 0–499.
            x -= (life) * 4 / 500 * fw;
            g.drawImage(iconImage, x, y, 20);
        }
    }

    private void drawCoinEffect(Role unit, int cameraX, int cameraY, Graphics g) {
        int cx = unit.tileX - cameraX;
        int cy = unit.tileY - cameraY - unit.frameHeight - 8;
        // Adding group puts each unit's wobble at a different phase. The parity of offset also
        // picks which of two 9 px frames is shown.
        int offset = (animTick >> 8) + unit.group;
        int x = cx + (cosine(offset * 1233) * 4 >> 15);
        int y = cy + (sine(offset * 1293) * 4 >> 15);
        x += (cosine(animTick >> 3) * 9 >> 15) >> 1;
        y += (sine(animTick >> 3) * 10 >> 15) >> 1;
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

    private void drawStatusIcon(Role unit, int cameraX, int cameraY, Graphics g) {
        // Only team 1 units with retreatTimer running get this icon. Below 100 ticks the
        // same-sized cell switches to its second frame.
        if ((unit.retreatTimer > 0) && (unit.team == 1)) {
            int cx = unit.tileX - cameraX;
            int cy = unit.tileY - cameraY;
            int i = 0;
            int j = 0;
            int k = 0;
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
            // The icon sits on top of the tile, centred horizontally. It is mirrored through
            // drawImageRightAligned when the unit was not facing right.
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

    private void drawRoleIcon(Role unit, int cameraX, int cameraY, Graphics g) {
        int imgW = haloImage.getWidth();
        int imgH = haloImage.getHeight();
        int fw = imgW, fh = imgH;
        // The halo is centred on the unit's tile.
        int x = unit.tileX - (imgW >> 1) - cameraX;
        int y = unit.tileY - (imgH >> 1) - cameraY;
        if (isOnScreen(x, y, fw, fh)) {
            setClipRegion(g, x, y, fw, fh);
            g.drawImage(haloImage, x, y, 20);
        }
    }

    private void skipToNextSlot() {
        scrollOffset = 300;
        inputHeld = true;
        if (totalTime < 3000) {
            int tries = 4; //寻找下一个可用
            // Steps forward at most four times. If no slot is enabled, four steps bring magicSlot
            // back to where it started.
            do {
                magicSlot = (magicSlot + 1) % 4;
            } while (--tries > 0 && enabledFlags[slotOrder[magicSlot]] == 0);

            // The two slot positions are swapped only when totalTime is under 3000. scrollOffset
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
        // Each step moves both points halfway to their targets, e.g. a 64 px gap goes 32, 16, 8,
        // 4, 2. Because >>1 floors, a point one below its target stays there (4 and 5 give 9>>1 =
        // 4). The "< 2" test above accepts that 1 px remainder as arrival.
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

    /**
     * Only the Y axes move here: a fixed speed while farther than speed, then halving. The method
     * reports false only when both Ys equal their targets exactly.
     */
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

    private void openMagicMenu() {
        if (pendingIndex == 6) {
            actionType = ResourceLoader.TAG_48;
            choiceLabels = null;
            changeState(6);
        } else if (pendingIndex == 7) {
            if (enabledFlags[0] == 5) {
                state = 2;
            } else {
                actionType = ResourceLoader.TAG_49;
                choiceLabels = new String[]{"" + 1};
                changeState(7);
            }
        } else {
            // Other indices are stored straight into state without going through changeState.
            state = pendingIndex;
        }
    }

    public void onPointerPressed(int x, int y) {
        pressed = true;
        int keyCode = keyToDirection(x, y);
        // Input is ignored in state 1, for points that map to no key (-1), and while an earlier
        // key is still waiting for onAction. keyReady stays false until onAction runs, so only one
        // key is pending at a time.
        if (state == 1 || !keyReady || keyCode == -1) {
            return;
        }
        // The count is lifted back to zero before it is incremented, so a negative value never
        // swallows a press.
        if (pendingCount < 0) {
            pendingCount = 0;
        }
        pendingCount++;
        keyReady = false;
        lastKeyCode = keyCode;
        handled = true;
        player.clearKeys();
    }

    /**
     * Every path out of this method must end with handled = false and keyReady = true, as the
     * early returns in state 12 do. Otherwise onPointerPressed keeps rejecting input, because it
     * accepts a new key only while keyReady is set.
     */
    public void onAction() {
        int value = lastKeyCode;
        if (state == 12) {
            if (value == 2 || value == 4) {
                if (clearCount != 22) {
                    finishRound();
                    handled = false;
                    keyReady = true;
                    return;
                }
                awaitingInput = true;
                changeState(9);
            }
            handled = false;
            keyReady = true;
            return;
        }
        player.clearKeys();
        if (state != 1) {
            // A value of 8 with lockSlot at -1 cycles the magic slot before any per-state
            // handling, in every state except 1 and 12.
            if (value == 8 && lockSlot == -1) {
                skipToNextSlot();
            } else if (state == 9) {
                if (comboTimer == 1) {
                    if (value == 0 && cycleStep > 0) {
                        Menu.moveSelection(-1);
                        dirty = true;
                        cycleStep--;
                    } else if (!Menu.isAtEnd() && (value == 2 || value == 4)) {
                        Menu.moveSelection(1);
                        dirty = true;
                        cycleStep++;
                    }
                }
            } else if (state == 2) {
                // setFreezeTime stores its argument in coins, so this screen ignores input while
                // coins is above zero or while dimmed is set.
                if (coins <= 0 && !dimmed) {
                    if (value == 5) {
                        if (mode == 0 && state != 4) {
                            actionType = chosenIndex;
                            changeState(4);
                        }
                    } else if (value == 7) {
                        changeState(3);
                    } else if (player.isAlive()) {
                        if (value < 9) {
                            player.handleDirection(value);
                        }
                        // Each use refills hp to maxHp and spends one charge of enabledFlags[2].
                        // Nothing is spent when hp is already full.
                        if (value == 11 && enabledFlags[2] != 0 && player.maxHp != player.hp) {
                            player.restoreHp(player.maxHp - player.hp);
                            enabledFlags[2]--;
                        }
                        if (value == 4) {
                            if (player.immuneTimer <= 0 && comboTimer >= 8000
                                    && enabledFlags[slotOrder[magicSlot]] != 0 && mode == 1) {
                                // slotOrder maps slot to flag: slot 0 -> flag 6 -> name 0, slot 1
                                // -> flag 5 -> name 3, slot 2 -> flag 4 -> name 4, slot 3 -> flag
                                // 7 -> name 5.
                                if (magicSlot == 0 && enabledFlags[6] != 0) {
                                    emptyValue = 0;
                                } else if (magicSlot == 1 && enabledFlags[5] != 0) {
                                    emptyValue = 3;
                                } else if (magicSlot == 2 && enabledFlags[4] != 0) {
                                    emptyValue = 4;
                                } else if (magicSlot == 3 && enabledFlags[7] != 0) {
                                    emptyValue = 5;
                                }
                                try {
                                    if (emptyValue >= 0 && emptyValue < magicNames.length) {
                                        showMessage(magicNames[emptyValue]);
                                    }
                                } catch (Exception e) {
                                    System.out.println("initMagic error:" + e);
                                }
                                // The cooldown restarts below the 8000 needed, e.g. level 5 gives
                                // 3500 and level 0 gives -500.
                                comboTimer = 8000 * level / 10 - 500;
                            }
                            // This runs on every press of 4, whether or not a spell was cast.
                            checkLevelUp();
                        }
                    }
                }
            } else if (state == 6) {
                if (value == 0 && cycleStep > 0) {
                    Menu.moveSelection(-1);
                    dirty = true;
                    cycleStep--;
                } else if (value != 2 && value != 4) {
                    if (value == 6) {
                        choiceLabels = null;
                        // One charge costs 50 and stops at 5. On failure pendingIndex is set to 2,
                        // so closing the dialog returns to state 2. On success pendingIndex is
                        // left as it is.
                        if (bonusCount2 >= 50 && enabledFlags[2] < 5) {
                            bonusCount2 -= 50;
                            enabledFlags[2]++;
                            actionType = ResourceLoader.TAG_43;
                            changeState(4);
                        } else {
                            actionType = ResourceLoader.TAG_41;
                            changeState(4);
                            pendingIndex = 2;
                        }
                    }
                } else if (Menu.isAtEnd()) {
                    pendingIndex = 2;
                    openMagicMenu();
                } else {
                    Menu.moveSelection(1);
                    cycleStep++;
                    dirty = true;
                }
            } else if (state == 7) {
                if (value == 0 && cycleStep > 0) {
                    Menu.moveSelection(-1);
                    dirty = true;
                    cycleStep--;
                } else if (value != 2 && value != 4) {
                    if (value == 6) {

                        int price = 100;

                        int count = 1;
                        byte monsterAmount = 0;
                        int index = -1;
                        // A purchase needs 100 plus one held item with id 494. If none is found,
                        // index stays -1, the amount stays 0, and the purchase fails before
                        // itemCounts is indexed.
                        for (int i = 0; i < itemIds.length; ++i) {
                            if (itemIds[i] == 494) {
                                index = i;
                                break;
                            }
                        }
                        if (index != -1) {
                            monsterAmount = itemCounts[index];
                        }
                        choiceLabels = null;
                        if (bonusCount2 >= price && monsterAmount >= count) {
                            bonusCount2 -= price;
                            itemCounts[index] -= count;
                            // An emptied stack frees its slot by setting its id to -1.
                            if (itemCounts[index] < 1) {
                                itemIds[index] = -1;
                            }
                            ++enabledFlags[0];
                            actionType = ResourceLoader.TAG_43;
                            changeState(4);
                        } else {
                            actionType = ResourceLoader.TAG_41;
                            changeState(4);
                            pendingIndex = 2;
                        }

                    }
                } else if (Menu.isAtEnd()) {
                    pendingIndex = 2;
                    openMagicMenu();
                } else {
                    Menu.moveSelection(1);
                    cycleStep++;
                    dirty = true;
                }
            } else if (state == 11) {
                if (value == 0 && cycleStep > 0) {
                    Menu.moveSelection(-1);
                    dirty = true;
                    cycleStep--;
                } else if (value != 2 && value != 4) {
                    if (value == 6) {
                        int spare = 0;
                        int price;

                        // Prices come from unitStats column 3 for data 0 and column 7 for data 1.
                        // baseSeed is capped at row 4, e.g. baseSeed 2 costs 200 or 220.
                        if (baseSeed < 5) {
                            price = MingEmperor.unitStats[baseSeed][3];
                        } else {
                            price = MingEmperor.unitStats[4][3];
                        }

                        choiceLabels = null;
                        if (bonusCount2 >= price && !player.containsData(0)) {
                            bonusCount2 -= price;

                            for (int i = 0, amount = player.data.length; i < amount; ++i) {

                                // In player.data, -1 marks a free entry. Only the first free one
                                // is filled, and the draw list is rebuilt afterwards.
                                if (player.data[i] == -1) {
                                    player.data[i] = 0;
                                    ++player.count;
                                    break;
                                }
                            }
                            buildDrawList();
                            actionType = ResourceLoader.TAG_43;
                            changeState(4);
                        } else {
                            actionType = ResourceLoader.TAG_41;
                            changeState(4);
                            pendingIndex = 2;
                        }

                    } else if (value == 9) {
                        int spare = 0;
                        int price;
                        if (baseSeed < 5) {
                            price = MingEmperor.unitStats[baseSeed][7];
                        } else {
                            price = MingEmperor.unitStats[4][7];
                        }

                        choiceLabels = null;
                        if (bonusCount2 >= price && !player.containsData(1)) {
                            bonusCount2 -= price;

                            for (int i = 0, amount = player.data.length; i < amount; ++i) {

                                if (player.data[i] == -1) {
                                    player.data[i] = 1;
                                    ++player.count;
                                    break;
                                }
                            }
                            buildDrawList();
                            actionType = ResourceLoader.TAG_43;
                            changeState(4);
                        } else {
                            actionType = ResourceLoader.TAG_41;
                            changeState(4);
                            pendingIndex = 2;
                        }
                    }
                } else if (Menu.isAtEnd()) {
                    pendingIndex = 2;
                    openMagicMenu();
                } else {
                    Menu.moveSelection(1);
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
                        // The cursor wraps across lifeCount entries in both directions.
                        if (cursorIndex < 0) cursorIndex = lifeCount - 1;
                        cycleStep = 0;
                    } else if (value == 9) {
                        ++cursorIndex;
                        if (cursorIndex > lifeCount - 1) cursorIndex = 0;
                        cycleStep = 0;
                    } else if (value == 7) {
                        clearTextLines();
                        openMagicMenu();

                    } else if (value == 0) {
                        if (cursorIndex == 0) {
                            if (cycleStep > 0) {
                                --cycleStep;
                            }
                        } else if (cursorIndex == 2 && active) {
                            pageIndex--;
                            pageIndex = Math.max(0, pageIndex);
                            // pageIndex is clamped to the description pages, and lastPage is kept
                            // in step with it.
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
                                    // Adding 4 before % keeps the index from going negative when
                                    // stepping back from slot 0.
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
            } else if ((value == 5 && state == 4) || (Menu.isAtEnd() && (value == 2 || value == 4))) {
                if (state == 4) {
                    openMagicMenu();
                    // After the dialog closes, clearCount 22 sends play to state 12 instead.
                    if (clearCount == 22) {
                        actionType = 79;
                        choiceLabels = null;
                        changeState(12);
                        bonusDone = false;
                    }
                } else {
                    // The first confirm only moves dialogMode from 0 to 1. Later confirms advance
                    // a level while canLevelUp allows it.
                    if (dialogMode == 0) {
                        dialogMode = 1;
                    } else if (canLevelUp()) {
                        advanceLevel();
                    }
                    if (!canLevelUp() && dialogMode == 1) {
                        finishTurn();
                    } else if (dialogMode == 4) {
                        this.finished = false;
                        finishRound();
                    } else {
                        changeState(5);
                    }
                }
            } else if (value == 0 && cycleStep > 0) {
                Menu.moveSelection(-1);
                dirty = true;
                cycleStep--;
            } else if (value == 2 || value == 4) {
                Menu.moveSelection(1);
                dirty = true;
                cycleStep++;
            }
        }
        handled = false;
        keyReady = true;
    }

    private boolean isSlotUsable(int a) {
        int n = 0;
        // The argument plays no part. selectedSlot is clamped to 0..3, so a -1 selection becomes
        // slot 0 on the first check.
        selectedSlot = Math.max(selectedSlot, n);
        this.selectedSlot = Math.min(selectedSlot, slotOrder.length - 1);
        return enabledFlags[slotOrder[this.selectedSlot]] != 0;
    }

    private void checkLevelUp() {
        // chooseAction is called only while the player is not immune and lockSlot is not -1.
        if (player.immuneTimer <= 0 && lockSlot != -1) {
            chooseAction();
        }
    }

    private void setFreezeTime(int n) {
        coins = n;
        player.clearKeys();
    }
}
