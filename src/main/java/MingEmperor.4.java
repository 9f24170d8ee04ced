import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MingEmperor extends GameScreen implements GameConstants {
    private Image panelImage = null;
    private Image cardImage = null;
    private static Random rnd = new Random();
    private static int globalTick = 0;
    private int itemIndex = 0;
    public int bonusCount2 = 0;
    private int currentCap = 0;
    public int level = 0;
    public int difficulty = 0;
    /**
     * expThresholds, levelTier and levelGrade all have 30 entries and are indexed by difficulty.
     * buildDialogText reads difficulty + 1, so difficulty must stay at 28 or below there.
     */
    private static final int[] expThresholds = {0, 10, 50, 100, 200, 400, 600, 850, 1100, 1400, 1700, 2000, 2300, 2600, 2900, 3200, 3500, 3800, 4200, 4600, 5000, 5400, 5800, 6200, 6600, 7000, 7500, 8000, 8500, 9000};
    private static final int[] levelTier = {1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 16};
    private static final int[] levelGrade = {1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 7, 7};
    private int panelWidth = 0;
    private int panelHeight = 0;
    private int panelY = 0;
    private boolean scrollAtEnd = false;
    private int dialogMode = 0;
    private static Image[] guiImages = new Image[7];
    private int scrollBase = 0;
    private int visibleRows = 0;
    private int maxCount = 0;
    private String[][] tabTitleLines = null;
    private String[] tabTitles = {"状态", "道具", "技能", "佣兵"};
    private String[][] descriptionLines = (String[][]) null;
    private int cycleStep = 0;
    private int itemLimit = 0;
    private int selectedSlot = -1;
    private boolean hasSelection = false;
    private boolean active = false;
    private int pageIndex = 0;
    private int linesPerPage = 0;
    private int totalLines = 0;
    private boolean lastPage = false;
    private int rowCount = 0;
    private String[] names = null;
    private String[] prefixes = null;
    private String[] hintLines = null;
    private String[] descriptionLines2 = null;
    private String[] nameLines = null;
    private String[] statPrefixes = null;
    private int cursorIndex = 0;
    private Font font2 = null;
    private int rowHeight;
    private int bonus = 0;
    private int bonusDelta = 0;
    /**
     * slotOrder and slotTextKeys run in parallel by display position. slotOrder picks both the
     * enabledFlags index and the panelImage column.
     */
    private byte[] slotOrder = {6, 5, 4, 7};
    private short[] slotTextKeys = {94, 93, 92, 95};
    public static int[] enabledFlags = null;
    private static int baseSeed = 0;
    public static Player player = null;
    public static Image bannerImage = null;
    private static Image bufferImage = null;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    private static short[] itemIds = null;
    private static byte[] itemCounts = null;
    public static Image[] bankOfImages = new Image[MingEmperor.bankSize];
    /**
     * One row per rank, matching the five rankNames and indexed by baseSeed. Columns 0-3 belong to
     * type 0 and 4-7 to type 1; only the first three of each group are shown here.
     */
    public static int[][] unitStats = {new int[]{2, 10, 15, 60, 3, 10, 10, 80}, new int[]{4, 20, 20, 120, 5, 20, 15, 160}, new int[]{6, 25, 25, 200, 8, 25, 18, 220}, new int[]{8, 30, 30, 300, 10, 30, 22, 350}, new int[]{10, 35, 35, 450, 12, 35, 26, 550}};
    public static String[] rankNames = {"初级", "中级", "高级", "特级", "终级"};
    private static int cellPadding = 8;
    private static int cellHeightBase = 13;

    private void drawEnemyList(int xOffset, int yOffset, int width, int height, Graphics g) {
        Font font3 = Font.getFont(0, 1, 8);
        // Each entry takes three text lines plus an 8 px gap.
        int rowSpacing = 3 * font3.getHeight() + 8;
        if (player.count > 0) {
            for (int i5 = 0; i5 < player.count; i5++) {
                g.setFont(font3);
                int y = yOffset + rowSpacing * i5;
                byte type = player.data[i5];
                if (type == 0) {
                    // animation frame cycles 6, 7, 6, 8
                    int frame = 6;
                    // The phase changes every 128 ms, so the four-frame cycle repeats every 512
                    // ms. frameOffsets[15] must hold an entry at frame + 1 for the clip width.
                    int phase = (int) (System.currentTimeMillis() >> 7) & 3;
                    if (phase == 0) {
                        frame++;
                    } else if (phase == 2) {
                        frame += 2;
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // The clip is one frame wide, taken from consecutive offsets. Shifting the
                    // strip left by the frame's offset lands that frame at xOffset.
                    g.clipRect(xOffset, y, Player.frameOffsets[15][frame + 1] - Player.frameOffsets[15][frame], 31);
                    g.drawImage(bankOfImages[0], xOffset - Player.frameOffsets[15][frame], y, 20);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawString(new StringBuffer().append(rankNames[baseSeed]).append("猎户").toString(), xOffset, y + 2 * font3.getHeight(), 20);
                } else {
                    // The time is positive, so this gives frame 4 or 5, alternating every 128 ms.
                    int frame = 4 + (int) (System.currentTimeMillis() >> 7) % 2;
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.clipRect(xOffset, y, Player.frameOffsets[16][frame + 1] - Player.frameOffsets[16][frame], 29);
                    g.drawImage(bankOfImages[1], xOffset - Player.frameOffsets[16][frame], y, 20);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawString(new StringBuffer().append(rankNames[baseSeed]).append("道士").toString(), xOffset, y + 2 * font3.getHeight(), 20);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                // Columns type * 4 + 0..2 are read, so type must be 0 or 1 to stay inside the
                // 8-entry row. The text starts past twice the rank name's width plus 5 px, leaving
                // room for the name and its two-character suffix.
                g.drawString(new StringBuffer().append("普通攻击：").append(unitStats[baseSeed][type * 4 + 0]).toString(), xOffset + 2 * font3.stringWidth(rankNames[baseSeed]) + 5, y, 20);
                g.drawString(new StringBuffer().append("必杀机率：").append(unitStats[baseSeed][type * 4 + 1]).append("%").toString(), xOffset + 2 * font3.stringWidth(rankNames[baseSeed]) + 5, y + font3.getHeight(), 20);
                g.drawString(new StringBuffer().append("必杀伤害：").append(unitStats[baseSeed][type * 4 + 2]).toString(), xOffset + 2 * font3.stringWidth(rankNames[baseSeed]) + 5, y + 2 * font3.getHeight(), 20);
            }
            return;
        }
    }

    private void loadDescription(short[] strArr, int i, int i2, int i3, Font font3) {
        if (this.selectedSlot == -1) {
            return;
        }
        String str;
        try {
            str = Texts.get(strArr[i]);
        } catch (Exception e) {
            str = "";
        }
        // The first six characters of the text are dropped. drawTabBar reads the result as
        // [page][line], with at most i2 lines per page at width i3.
        this.descriptionLines = Ui.paginate(str.substring(6), i2, i3, font3);
    }

    private void drawTabBar(int i, int i2, int i3, int i4, Graphics graphics) {
        // banner animation frame cycles 10, 11, 10, 12
        int frame = 10;
        int phase = (int) (System.currentTimeMillis() >> 7) & 3;
        if (phase == 0) {
            frame++;
        } else if (phase == 2) {
            frame += 2;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(i, i2, Player.frameOffsets[9][frame + 1] - Player.frameOffsets[9][frame], 36);
        if (bannerImage != null) {
            graphics.drawImage(bannerImage, i - Player.frameOffsets[9][frame], i2, 20);
        }
        int slotWidth = 24;
        int slotHeight = 24;
        // A 31 px left margin and four 24 px slots leave the rest for five gaps. For i3 = 176 the
        // gap is 9 and x = i + 44. Math.max keeps the slots right of the margin when the gap is
        // small or negative.
        int gap = (i3 - 31 - slotWidth * 4) / 5;
        int x = Math.max(i + 31, i + i3 - (slotWidth + gap) * 4);
        int y = i2 + 5;
        for (int i5 = 0; i5 < 4; i5++) {
            graphics.setClip(i, i2, i3, 36);
            graphics.clipRect(x + 1, y + 1, slotWidth + 1, slotHeight + 1);
            graphics.setColor(-7437198);
            graphics.fillRect(x + 1, y + 1, slotWidth + 1, slotHeight + 1);
            graphics.setClip(i, i2, i3, 36);
            graphics.clipRect(x - 1, y - 1, slotWidth + 1, slotHeight + 1);
            graphics.setColor(-1323953);
            graphics.drawRect(x - 1, y - 1, slotWidth + 1, slotHeight + 1);
            graphics.setColor(-2263245);
            if (enabledFlags[this.slotOrder[i5]] != 0) {
                graphics.setColor(-83151);
            }
            graphics.fillRect(x, y, slotWidth, slotHeight);
            if (enabledFlags[this.slotOrder[i5]] != 0) {
                if (i5 == this.selectedSlot && this.active) {
                    graphics.setColor(-83151);
                    graphics.setColor(16776960);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.fillRect(x, y, slotWidth, slotHeight);
                }
                int i14 = y + 1;
                int i15 = x + 1;
                graphics.clipRect(i15, i14, slotWidth - 2, slotHeight - 2);
                // panelImage is a strip of 22 px icons, and icon n starts at x = n * 22.
                graphics.drawImage(this.panelImage, i15 - this.slotOrder[i5] * (slotWidth - 2), i14, 20);
            }
            if (i5 == this.selectedSlot) {
                drawCorners(graphics, x, y, slotWidth, slotHeight);
            }
            x += slotWidth + gap;
        }
        int textX = i;
        int textY = i2 + 36;
        int textWidth = i3;
        int textHeight = i4 - 36;
        graphics.setClip(textX, textY, textWidth, textHeight);
        graphics.setColor(0);
        graphics.fillRect(textX, textY, textWidth, textHeight);
        try {
            // With selectedSlot at -1 this index throws, and the empty catch below ends drawing,
            // so the text area stays black.
            if (enabledFlags[this.slotOrder[this.selectedSlot]] != 0) {
                Font font3 = Font.getFont(0, 1, 8);
                int height = font3.getHeight();
                // The margin is 2/5 of a line; a 15 px font gives 6 px.
                int margin = (height << 1) / 5;
                if (this.active) {
                    if (this.pageIndex > 0) {
                        Ui.drawUpArrow(graphics, textX + (textWidth >> 1), textY - 6, true);
                    }
                    if (!this.lastPage) {
                        Ui.drawDownArrow(graphics, textX + (textWidth >> 1), textY + textHeight - 6, false);
                    }
                }
                // Recomputed every frame before the selection check, so the page size follows the
                // current text area.
                this.linesPerPage = (textHeight - margin * 2) / height;
                // hasSelection is a one-shot flag. The text is re-wrapped and the page reset only
                // on the first frame after a new selection.
                if (this.hasSelection) {
                    this.hasSelection = false;
                    String str;
                    try {
                        str = Texts.get(this.slotTextKeys[this.selectedSlot]);
                    } catch (Exception e) {
                        str = "";
                    }
                    this.totalLines = Ui.wrap(str, textWidth, font3).length;
                    // When the whole text fits, the page shrinks to the line count and lastPage is
                    // set, so no down arrow is drawn.
                    if (this.linesPerPage > this.totalLines) {
                        this.linesPerPage = this.totalLines;
                        this.lastPage = true;
                    } else {
                        this.lastPage = false;
                    }
                    loadDescription(this.slotTextKeys, this.selectedSlot, this.linesPerPage, textWidth, font3);
                    this.pageIndex = 0;
                }
                if (this.descriptionLines != null) {
                    graphics.setFont(font3);
                    graphics.setColor(-1);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    for (int i16 = 0; i16 < this.descriptionLines[this.pageIndex].length; i16++) {
                        graphics.drawString(this.descriptionLines[this.pageIndex][i16], textX, textY + margin, 20);
                        textY += height;
                    }
                    return;
                }
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Draws four L-shaped corner brackets with 5 px arms, a black outer line and a white inner
     * line.
     */
    private void drawCorners(Graphics graphics, int i, int i2, int i3, int i4) {
        // blinking: shrink the frame every other tick while not active
        if (!this.active && (System.currentTimeMillis() >> 7) % 2 == 0) {
            i++;
            i2++;
            i3 -= 2;
            i4 -= 2;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int i5 = 5;
        int i6 = i - 1;
        int i7 = i2 - 1;
        graphics.setColor(0);
        graphics.fillRect(i6 + 1, i7, i5, 1);
        graphics.fillRect(i6, i7 + 1, 1, i5);
        graphics.setColor(-1);
        graphics.fillRect(i6 + 1, i7 + 1, i5 - 1, 1);
        graphics.fillRect(i6 + 1, i7 + 1, 1, i5 - 1);
        int i8 = i - 1;
        int i9 = i2 + i4;
        graphics.setColor(0);
        graphics.fillRect(i8, i9 - i5, 1, i5);
        graphics.fillRect(i8 + 1, i9, i5, 1);
        graphics.setColor(-1);
        graphics.fillRect(i8 + 1, i9 - i5, 1, i5 - 1);
        graphics.fillRect(i8 + 1, i9 - 1, i5 - 1, 1);
        int i10 = i + i3;
        int i11 = i2 - 1;
        graphics.setColor(0);
        graphics.fillRect(i10 - i5, i11, i5, 1);
        graphics.fillRect(i10, i11 + 1, 1, i5);
        graphics.setColor(-1);
        graphics.fillRect(i10 - i5, i11 + 1, i5 - 1, 1);
        graphics.fillRect(i10 - 1, i11 + 1, 1, i5 - 1);
        int i12 = i + i3;
        int i13 = i2 + i4;
        graphics.setColor(0);
        graphics.fillRect(i12 - i5, i13, i5, 1);
        graphics.fillRect(i12, i13 - i5, 1, i5);
        graphics.setColor(-1);
        graphics.fillRect(i12 - i5, i13 - 1, i5, 1);
        graphics.fillRect(i12 - 1, i13 - i5, 1, i5);
    }

    private void drawThreeSlots(int i, int i2, int i3, int i4, Graphics graphics) {
        int frame = 10;
        int phase = (int) (System.currentTimeMillis() >> 7) & 3;
        if (phase == 0) {
            frame++;
        } else if (phase == 2) {
            frame += 2;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(i, i2, Player.frameOffsets[9][frame + 1] - Player.frameOffsets[9][frame], 36);
        if (bannerImage != null) {
            graphics.drawImage(bannerImage, i - Player.frameOffsets[9][frame], i2, 20);
        }
        int i7 = 24;
        int i8 = 24;
        int i9 = (i3 - 31 - i7 * 3) / 4;
        int i10 = i + 31;
        int i11 = i + i3 - (i7 + i9) * 3;
        int max = Math.max(i10, i11);
        int i12 = i2 + 5;
        for (int i13 = 0; i13 < 3; i13++) {
            graphics.setClip(i, i2, i3, 36);
            graphics.clipRect(max + 1, i12 + 1, i7 + 1, i8 + 1);
            graphics.setColor(-7437198);
            graphics.fillRect(max + 1, i12 + 1, i7 + 1, i8 + 1);
            graphics.setClip(i, i2, i3, 36);
            graphics.clipRect(max - 1, i12 - 1, i7 + 1, i8 + 1);
            graphics.setColor(-1323953);
            graphics.drawRect(max - 1, i12 - 1, i7 + 1, i8 + 1);
            graphics.setColor(-2263245);
            if (enabledFlags[i13] != 0) {
                graphics.setColor(-83151);
            }
            graphics.fillRect(max, i12, i7, i8);
            if (enabledFlags[i13] != 0) {
                // Slot 0 shows icon 3 instead of icon 0 while enabledFlags[3] is set.
                if (i13 == 0 && enabledFlags[3] != 0) {
                    int i14 = i12 + 1;
                    int i15 = Math.max(i10, i11) + 1;
                    graphics.clipRect(i15, i14, i7 - 2, i8 - 2);
                    graphics.drawImage(this.panelImage, i15 - 3 * (i7 - 2), i14, 20);
                } else {
                    int i14 = i12 + 1;
                    int i15 = max + 1;
                    graphics.clipRect(i15, i14, i7 - 2, i8 - 2);
                    graphics.drawImage(this.panelImage, i15 - i13 * (i7 - 2), i14, 20);
                }
                graphics.setClip(i, i2, i3, 36);
                graphics.clipRect(max + 17, i12 + 12, 9, 10);
                if (i13 == 2 || i13 == 0) {
                    // guiImages[1] is a strip of 9 px glyphs. The flag value picks the glyph at
                    // value * 9, and only slots 0 and 2 show it.
                    graphics.drawImage(guiImages[1], max + 17 - enabledFlags[i13] * 9, i12 + 12, 20);
                }
            }
            max += i7 + i9;
        }
        int i13 = i;
        int i14 = i2 + 36;
        int i15 = i3;
        int i16 = i4 - 36 - 10;
        // Rows start below the banner, lowered by a third of the space left after the item row and
        // the text rows.
        int i17 = i14 + (i16 - 28 - this.rowCount * this.rowHeight) / 3;
        this.visibleRows = i16 / this.rowHeight;
        int i18 = (this.rowHeight << 1) / 5;
        this.scrollAtEnd = false;
        // Total content height is the 28 px item row, the margin, every text row and 1 px. If it
        // fits in i16 nothing scrolls and cycleStep returns to 0.
        int i19 = 28 + i18 + this.rowCount * this.rowHeight + 1;
        if (i19 <= i16) {
            this.scrollAtEnd = true;
            this.cycleStep = 0;
        } else if (i19 - this.cycleStep * 28 < i16) {
            this.cycleStep = Math.abs(i19 - i16);
            this.cycleStep /= 28;
            if (i19 - this.cycleStep * 28 >= i16) {
                this.cycleStep++;
            }
            this.scrollAtEnd = true;
        }
        drawSlotPanel(i13, i17, i15, i16, this.cycleStep * 28 - 1, graphics);
    }

    private void drawSlotPanel(int i, int i2, int i3, int i4, int i5, Graphics graphics) {
        int i6 = 16;
        int i7 = 24;
        int i8 = (i3 - i6 * 4) / 5;
        if (i8 > 10) {
            i8 = 15;
        }
        // Start x is two thirds of the slack. For i = 0 and i3 = 176 the gap caps to 15, the span
        // is 124 and x = 34.
        int i10 = ((i + i3 - (i6 + i8) * 4) << 1) / 3;
        int i11 = i2 - i5;
        for (int i12 = 0; i12 < 4; i12++) {
            graphics.setClip(i, i2, i3, i4);
            graphics.setColor(9917747);
            graphics.fillRect(i10 - 1, i11 - 1, i6 + 2, i7 + 2);
            graphics.setColor(0);
            graphics.fillRect(i10, i11, i6, i7);
            // -1 marks an empty slot. Any other id is used directly as the pixel x offset into
            // cardImage.
            if (itemIds[i12] != -1) {
                graphics.clipRect(i10 + 1, i11 + 5, 14, 18);
                graphics.drawImage(this.cardImage, i10 + 1 - itemIds[i12], i11 + 5, 20);
                graphics.setClip(i10 + 1, i11 + 1, 17, 24);
                graphics.clipRect(i10 + 8, i11 + 14, 9, 10);
                // A count is shown only above 1, using the 9 px glyph at count * 9.
                if (itemCounts[i12] > 1) {
                    graphics.drawImage(guiImages[1], i10 + 8 - itemCounts[i12] * 9, i11 + 14, 20);
                }
            }
            i10 += i6 + i8;
        }
        // The row backgrounds take 7/8 of the width, centred; for 176 px that is 154 px with an 11
        // px inset.
        int i13 = (i3 * 7) / 8;
        int i14 = i + ((i3 - i13) >> 1);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int height = this.rowHeight / 5;
        // The rows sit below the 28 px item row, shifted up by the scroll. Each black bar extends
        // height px above and below its row.
        int height2 = i2 - this.cycleStep * 28 + 1 + (28 + height);
        int height3 = height2;
        graphics.setColor(0);
        for (int i16 = 0; i16 < this.rowCount; i16++) {
            graphics.fillRect(i14, height2 - height, i13, this.rowHeight + (height << 1));
            height2 += this.rowHeight;
        }
        int i17 = height3;
        graphics.setColor(-1);
        // This is about 3.4% of the screen width plus 4 px. For 176 px it gives 9, and half of it
        // insets the text on the left.
        int i18 = ((screenWidth * 2234) >> 16) + 4;
        int i19 = i14 + (i18 >> 1);
        int i20 = i13 - i18;
        for (int i21 = 0; i21 < this.rowCount; i21++) {
            drawTextRow(this.names[i21], this.prefixes[i21], this.hintLines[i21], graphics, i19, i20, i17);
            i17 += this.rowHeight;
        }
    }

    private void drawScrollList(int i, int i2, int i3, int i4, Graphics graphics) {
        int frame = 10;
        int phase = (int) (System.currentTimeMillis() >> 7) & 3;
        if (phase == 0) {
            frame++;
        } else if (phase == 2) {
            frame += 2;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(i, i2, Player.frameOffsets[9][frame + 1] - Player.frameOffsets[9][frame], 36);
        if (bannerImage != null) {
            graphics.drawImage(bannerImage, i - Player.frameOffsets[9][frame], i2, 20);
        }
        int i7 = i + 40;
        int i8 = i2 + 5;
        int i9 = i3 - 40;
        int i10 = i4 - 10;
        if (this.cycleStep > 0) {
            Ui.drawUpArrow(graphics, (screenWidth - 10) >> 1, i8 + 2, true);
        }
        if (!this.scrollAtEnd) {
            Ui.drawDownArrow(graphics, (screenWidth - 12) >> 1, i8 + i10 - 2 - 12, false);
        }
        int height = Font.getFont(0, 1, 8).getHeight();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int i11 = i8 + (height >> 1);
        // One line height is reserved, and the count is capped at the number of stat lines.
        this.visibleRows = (i10 - height) / height;
        if (this.visibleRows > this.maxCount) {
            this.visibleRows = this.maxCount;
        }
        this.itemLimit = this.cycleStep + this.visibleRows;
        this.scrollAtEnd = false;
        // This clamps the start so the last page is full. It stays non-negative because
        // visibleRows never exceeds maxCount.
        if (this.itemLimit >= this.maxCount) {
            this.cycleStep = this.maxCount - this.visibleRows;
            this.itemLimit = this.maxCount;
            this.scrollAtEnd = true;
        }
        graphics.setColor(0);
        int i13 = ((screenWidth * 2234) >> 16) + 4;
        int i14 = i7 + (i13 >> 1);
        int i15 = i9 - i13;
        int i16 = i11;
        for (int row = this.cycleStep; row < this.itemLimit; row++) {
            drawTextRow(this.descriptionLines2[row], this.statPrefixes[row], this.nameLines[row], graphics, i14, i15, i16);
            i16 += height;
        }
    }

    /**
     * str is drawn left-aligned at i and str3 right-aligned to i + i2, with str2 placed just left
     * of str3. Empty strings are skipped.
     */
    private void drawTextRow(String str, String str2, String str3, Graphics graphics, int i, int i2, int i3) {
        Font font3 = Font.getFont(0, 1, 8);
        graphics.setFont(font3);
        int stringWidth2 = i + i2 - font3.stringWidth(str3);
        if (str.length() > 0) {
            graphics.drawString(str, i, i3, 20);
        }
        if (str3.length() > 0) {
            graphics.drawString(str3, stringWidth2, i3, 20);
        }
        if (str2.length() > 0) {
            graphics.setFont(font3);
            graphics.drawString(str2, stringWidth2 - font3.stringWidth(str2), i3, 20);
        }
    }

    private void showDialog(String str) {
        updatePanelLayout();
        // The dialog is 9/10 of the panel width, centred, with 2 px left above and below inside
        // the panel.
        int i = (this.panelWidth * 9) / 10;
        int i2 = (screenWidth - i) >> 1;
        int i3 = this.panelHeight - 4;
        Ui.drawFrame(i2, this.panelY + ((this.panelHeight - i3) >> 1), i, i3, 0, Ui.frameStyle, -12505831);
        Ui.showText(str);
    }

    private void buildDialogText() {
        String a;
        if (this.dialogMode == 0) {
            String[] strArr = {"" + this.bonus, "" + this.bonusDelta};
            a = Texts.format(Texts.BONUS_MESSAGE, strArr);
        } else if (this.dialogMode == 1) {
            // difficulty is zero-based and shown plus one, so the new level is difficulty + 2.
            String[] strArr2 = {"" + (this.difficulty + 2)};
            String text = Texts.format(Texts.LEVEL_UP_MESSAGE, strArr2);
            // For example, difficulty 0 to 1 raises the tier from 1 to 2, so the tier text is
            // added. Difficulty 1 to 2 keeps tier 2 but raises the grade from 1 to 2.
            if (levelTier[this.difficulty + 1] > levelTier[this.difficulty]) {
                text = new StringBuffer().append(text).append(Texts.get(Texts.TIER_UP_MESSAGE)).toString();
            }
            if (levelGrade[this.difficulty + 1] > levelGrade[this.difficulty]) {
                text = new StringBuffer().append(text).append(Texts.get(Texts.GRADE_UP_MESSAGE)).toString();
            }
            a = new StringBuffer().append(text).append(Texts.get(Texts.LEVEL_UP_SUFFIX)).toString();
        } else {
            a = Texts.get(Texts.DEFAULT_MESSAGE);
        }
        // Set before showDialog, because it passes Ui.frameStyle to drawFrame.
        Ui.frameStyle = 1;
        showDialog(a);
    }

    private void resetLayout() {
        this.scrollBase = this.panelWidth - 12;
        wrapTabTitles();
    }

    private void wrapTabTitles() {
        // The cursor resets on every call, but the titles are wrapped only once and then reused.
        // guiImages[2] and font2 must be set by the first call.
        this.cursorIndex = 0;
        if (this.tabTitleLines == null) {
            int width = guiImages[2].getWidth();
            this.tabTitleLines = new String[this.tabTitles.length][];
            for (int i = 0; i < this.tabTitles.length; i++) {
                this.tabTitleLines[i] = Ui.wrap(this.tabTitles[i], width, this.font2);
            }
            return;
        }
    }

    private void buildStatLines() {
        // All 18 rows are filled with "" first, so drawTextRow's length checks never see null.
        this.descriptionLines2 = new String[18];
        this.nameLines = new String[18];
        this.statPrefixes = new String[18];
        for (int i = 0; i < 18; i++) {
            this.descriptionLines2[i] = "";
            this.nameLines[i] = "";
            this.statPrefixes[i] = "";
        }
        this.maxCount = 0;
        // Each call starts at the current count and stores the returned count. The fixed caps /16
        // and /7 equal the largest values in levelTier and levelGrade.
        this.maxCount = wrapLines(Texts.get(Texts.DAMAGE_LABEL), new StringBuffer().append("").append(player.damage).toString(), "/16", this.descriptionLines2, this.statPrefixes, this.nameLines, this.maxCount);
        this.maxCount = wrapLines(Texts.get(Texts.LEVEL_LABEL), new StringBuffer().append("").append(this.level).toString(), "/7", this.descriptionLines2, this.statPrefixes, this.nameLines, this.maxCount);
        this.maxCount = wrapLines(Texts.get(Texts.HP_LABEL), new StringBuffer().append("").append(player.hp).toString(), new StringBuffer().append("/").append(player.maxHp).toString(), this.descriptionLines2, this.statPrefixes, this.nameLines, this.maxCount);
        String str = "";
        // On the last difficulty there is no next threshold, so experience is shown without a "/"
        // part.
        if (this.difficulty < expThresholds.length - 1) {
            str = new StringBuffer().append("/").append(expThresholds[this.difficulty + 1]).toString();
        }
        this.maxCount = wrapLines(Texts.get(Texts.EXP_LABEL), new StringBuffer().append("").append(this.currentCap).toString(), str, this.descriptionLines2, this.statPrefixes, this.nameLines, this.maxCount);
        this.maxCount = wrapLines(Texts.get(Texts.DIFFICULTY_LABEL), new StringBuffer().append("").append(this.difficulty + 1).toString(), "", this.descriptionLines2, this.statPrefixes, this.nameLines, this.maxCount);
    }

    private void buildSkillLines() {
        this.names = new String[3];
        this.prefixes = new String[3];
        this.hintLines = new String[3];
        for (int i = 0; i < 3; i++) {
            this.names[i] = "";
            this.prefixes[i] = "";
            this.hintLines[i] = "";
        }
        this.rowCount = 0;
        this.rowCount = wrapLines(Texts.get(Texts.BONUS_COUNT_LABEL), new StringBuffer().append("").append(this.bonusCount2).toString(), "", this.names, this.prefixes, this.hintLines, this.rowCount);
    }
}
