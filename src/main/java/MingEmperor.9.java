import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MingEmperor extends BaseCanvas implements GameListener {
    private static Random random = new Random(); // 随机数生成器
    private static int pendingIndex = 0;
    private boolean finished = false;
    private int frameTicks = 0;
    private int exitSide = 0;
    private int keyCollected = 0;

    // ============ 目标与位置 ============
    public static int mode = 0;
    public static int stageIndex = 0;
    private static int counter = 0;// 地图绘制起始列
    private static int viewY = 0;
    private int currentCap = 0;

    // ============ 等级系统(代码中称difficulty) ============
    public int level = 0;
    public int difficulty = 0; // 当前等级
    // 升级经验需求表(30级)
    private static final int[] expThresholds = { 0, 10, 50, 100, 200, 400, 600, 850, 1100, 1400, 1700, 2000, 2300, 2600,
            2900, 3200, 3500, 3800, 4200, 4600, 5000, 5400, 5800, 6200, 6600, 7000, 7500, 8000, 8500, 9000 };
    // 等级->伤害值映射表
    private static final int[] levelTier = { 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12,
            13, 13, 14, 14, 15, 15, 16 };
    // 等级->level映射表
    private static final int[] levelGrade = { 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 6, 6, 6,
            6, 6, 6, 7, 7 };

    private final int baseSize;

    // ============ 移动与交互 ============
    private int itemLimit = 0;
    private boolean active = false;
    private int cursorX = 0;
    private int cursorY = 0;
    private int savedLevelStatus = 0;
    private int savedMode = 0;
    private boolean positionRestored = false;
    private int bonus = 0;

    private static int lastKey = 0;
    private Image[] magicImages = new Image[5];

    // ============ 游戏核心对象 ============
    public static Unit player = null; // 玩家单位
    private int offsetX = 0; // 场景偏移
    private int offsetY = 0; // 场景偏移
    private boolean cleanupNeeded = false;

    // ============ 地图数据 ============
    public static byte[][] levelData = null;
    private static Image tileImage = null; // 地图缓冲图
    private static Graphics tileGraphics = null; // 缓冲图的Graphics(用于绘制)
    private static int viewWidth = 0; // 缓冲区宽度(瓦片数)
    private static int cameraBase = 0; // 缓冲区高度(瓦片数)
    private static Image bufferImage = null;// 瓦片图集
    public static byte[] mapData = null; // 地图瓦片ID数组
    public static int mapWidthTiles = 0; // 地图宽度(瓦片数)
    public static int mapHeightTiles = 0; // 地图高度(瓦片数)
    public static int tileSize2 = 16; // 瓦片大小(16x16像素)

    /* ============================= 图块动画 ============================ */
    // 每7字节一组: x, y, w, h, 计数下限, 计数上限, 计数来源标志
    private static byte[] blockData = null; // 方块数据
    private static byte[][] blockTiles = null; // 各块的原瓦片数据
    private static int blockCount = 0; // 方块数量
    /* ----- 地图出口区域序列 ---------- */
    private byte[] itemData = null; // 出口区域(每组5字节: x, y, w, h, 目标索引)
    private int hpRecord = 0; // 出口数量

    public static byte[] objectTable = null; // 事件点记录(每组6字节)
    public static int objectCount = 0; // 事件点数量
    /* -------------------------------------------------------------------- */
    private static final int[] stagePairs = { 20, 550 };
    public static int clearCount = 0;
    public static byte[] dataD = null;
    /* ------- 道具栏索引&数量 --- */
    private static short[] itemIds = null;
    private static byte[] itemCounts = null;

    /**
     * 清空当前关卡中计数落在时间窗口内的瓦片块(按 blockData)
     */
    private void hideObjects() {
        // buildTileBlocks runs before any tile in the loop below is zeroed.
        buildTileBlocks();
        int cursor = 0;
        for (int i = 0; i < blockCount; i++) {
            // 第7字节为1时用dataD[stageIndex]计数,否则用全局clearCount
            int countToCheck = clearCount;
            // Each record is 7 bytes. Byte 6 chooses the counter: 1 means the per-stage dataD
            // entry, anything else means clearCount.
            if (blockData[cursor + 6] == 1) {
                countToCheck = dataD[stageIndex];
            }
            // The window is inclusive at both ends, and the block is cleared only while the count
            // lies inside it.
            if (countToCheck < blockData[cursor + 4] || countToCheck > blockData[cursor + 5])
                ;
            else {
                // 取瓦片块坐标
                int tileX = blockData[cursor + 0];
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
                    for (int c = blockData[cursor + 0]; c < toX; c++) {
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
    private static void drawObjects() {
        int cursor = 0;
        for (int i = 0; i < blockCount; i++) {
            int countToCheck = clearCount;
            if (blockData[cursor + 6] == 1) {
                countToCheck = dataD[stageIndex];
            }
            // A block is restored once, on the count just past the window's upper bound: with a
            // bound of 5 that is count 6.
            if (countToCheck - 1 != blockData[cursor + 5])
                ;
            else {
                int fromX = blockData[cursor + 0];
                int fromY = blockData[cursor + 1];
                int toX = fromX + blockData[cursor + 2];
                int toY = fromY + blockData[cursor + 3];
                int idx = 0;
                for (int r = fromY; r < toY; r++) {
                    for (int c = fromX; c < toX; c++) {
                        // blockTiles[i] holds the block's tiles row by row, w*h of them. setTile
                        // also repaints whatever is visible.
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
        int exitTile = 0;
        int exitFlag = 0;
        // Player positions are in pixels, while the map size is in tiles and is scaled by
        // tileSize2.
        int px = player.tileX;
        int py = player.tileY;
        // 1. 检查超出哪个方向
        if (px < 0) {// 左侧
            exitTile = 0;
            exitFlag = 1;
        } else if (py < 0) {// 上侧
            exitTile = 1;
            exitFlag = 1;
        } else if (py >= mapHeightTiles * tileSize2) {// 下侧
            exitTile = 2;
            exitFlag = 1;
        } else if (px >= mapWidthTiles * tileSize2) {// 右侧
            exitTile = 3;
            exitFlag = 1;
        }
        if (exitFlag != 0) {
            // 2. 根据出口方向设置目标索引
            if (mode != 0)
                startTransition();
            else {
                keyCollected = 0;
                exitSide = exitTile;
                // 遍历出口列表找匹配方向
                int cursor = 0;
                for (int i = 0; i < hpRecord; i++) {
                    int startTileX = itemData[cursor + 0];
                    int startTileY = itemData[cursor + 1];
                    int endX = itemData[cursor + 2] + startTileX;
                    int endY = itemData[cursor + 3] + startTileY;
                    // An exit record matches only if it touches the edge being left. The first
                    // matching record wins. If none matches, exitSide and keyCollected are still
                    // updated.
                    if ((exitSide != 3 || endX != mapWidthTiles) && (exitSide != 0 || startTileX != 0)
                            && (exitSide != 1 || startTileY != 0) && (exitSide != 2 || endY != mapHeightTiles))
                        ;
                    else {
                        offsetX = startTileX * tileSize2 - px;
                        offsetY = startTileY * tileSize2 - py;
                        // offsetX is capped at -8.
                        if (offsetX > -8)
                            offsetX = -8;
                        stageIndex = itemData[cursor + 4];
                        cleanupNeeded = true;
                        // Walking off the edge is ignored while mode is nonzero; in that case the
                        // saved position is restored instead.
                        changeState(2);// set as mode 2
                        return;
                    }
                    cursor += 5;
                }
                return;
            }
        }
    }

    private void startTransition() {
        positionRestored = true;
        player.setTile(cursorX, cursorY);
        player.facing = savedMode;
        initCells(cursorX, cursorY, savedLevelStatus, savedMode);
        changeState(2);
        // mode is cleared after the state change, so the next edge exit goes through the exit
        // table.
        mode = 0;
        player.resetDestination();
        return;
    }

    private void followTarget() {
        int targetX;
        int targetY = 0;
        int mapPixelW = mapWidthTiles * tileSize2;
        int mapPixelH = mapHeightTiles * tileSize2;
        if (keyCollected == 0) {// 1:搜索坐标匹配的出入口标记,直接把玩家吸附过去
            int pos = 0;
            for (int i = 0; i < hpRecord; i++) {
                int sx = itemData[pos + 0] * tileSize2;
                int sy = itemData[pos + 1] * tileSize2;
                int ex = itemData[pos + 2] * tileSize2 + sx;
                int ey = itemData[pos + 3] * tileSize2 + sy;
                pos += 5;
                // The entrance is placed on the opposite edge: leaving right lands at x 1 of a
                // record at x 0. The loop does not stop, so the last matching record decides the
                // position.
                if (exitSide == 3 && sx == 0) {
                    player.setTile(1, sy - offsetY);
                } else if (exitSide == 0 && ex == mapPixelW) {
                    player.setTile(mapPixelW - 1, sy - offsetY);
                } else {
                    int adjX = sx - offsetX;
                    if (exitSide == 2 && sy == 0) {
                        player.setTile(adjX, 8);
                    } else if (exitSide == 1 && ey == mapPixelH) {
                        player.setTile(adjX, mapPixelH - 1);
                    }
                }
            }
            return;
        } else {
            if (keyCollected == 1) {// 2:在事件表里找匹配行, 将玩家设到目标坐标
                int idx = 0;
                for (int j = 0; j < objectCount; j++) {
                    // Event records are 6 bytes, and byte 3 is matched against player.eventParam.
                    if (objectTable[idx + 3] == player.eventParam) {
                        targetX = objectTable[idx + 0] * tileSize2;
                        targetY = objectTable[idx + 1] * tileSize2;
                        // The player is centred on the tile horizontally, 1.5 tiles below its top:
                        // tile (5,3) at 16 pixels gives (88, 72).
                        player.setTile(targetX + tileSize2 / 2, targetY + 3 * tileSize2 / 2);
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

    public static int randomColor() {
        // The mask keeps 24 RGB bits and drops the sign of a negative nextInt.
        return random.nextInt() & 0xFFFFFF;
    }

    // 升级
    private void advanceLevel() {
        // All three tables have 30 entries, so difficulty must stay at 29 or below; canLevelUp
        // enforces this.
        difficulty++;
        // For example, difficulty 4 gives maxHp 27 and refills hp to it.
        player.maxHp = 15 + difficulty * 3;
        player.damage = levelTier[difficulty];
        level = levelGrade[difficulty];
        player.hp = player.maxHp;
    }

    private boolean canLevelUp() {
        // Only the next level is tested: at difficulty 1, currentCap 40 plus bonus 10 reaches the
        // threshold of 50. Several level-ups need repeated calls.
        if (difficulty < expThresholds.length - 1) {
            int nextT = expThresholds[difficulty + 1];
            if (currentCap + bonus >= nextT) {
                return true;
            }
        }
        return false;

    }

    /**
     * 按clearCount匹配stagePairs,清除对应的道具
     */
    private static void removeItems() {
        // stagePairs holds (clearCount, item id) pairs and must have an even length.
        for (int i = 0; i < stagePairs.length; i += 2) {
            if (stagePairs[i + 0] == clearCount) {
                for (int idx = 0; idx < itemIds.length; idx++) {
                    if (itemIds[idx] == stagePairs[i + 1]) {
                        // Every slot holding the id is emptied, with -1 marking a free slot.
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
    public static final int keyToDirection(int key, int turn) {
        // 1. 优先匹配键盘按键
        if (key == 50) {// 上
            // Numeric key codes are the character codes of '0'..'9', '*' and '#'. They are checked
            // first, so they take precedence over the game action.
            return 0;
        }
        if (key == 56) {// 下
            return 2;
        }
        if (key == 52) {// 左
            return 3;
        }
        if (key == 54) {// 右
            return 1;
        }
        if (key == 53) {
            return 4;
        }
        if (key == 49)
            return 6;
        if (key == 51)
            return 9;
        if (key == 55)
            return 10;
        if (key == 57)
            return 11;
        if (key == 42)
            return 8;
        if (key == 35)
            return 5;
        if (key == 48)
            return 7;
        // 2. 游戏动作值
        if (turn == 1)// 上
            return 0;
        // turn values follow Canvas game actions: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8.
        if (turn == 6)// 下
            return 2;
        if (turn == 2)// 左
            return 3;
        if (turn == 5)// 右
            return 1;

        // 3. 设备按键(负值特殊键码)
        if (key == -1)// 上
            return 0;
        if (key == -2)// 下
            return 2;
        if (key == -3)// 左
            return 3;
        if (key == -4)// 右
            return 1;
        if (key == -5)
            return 4;
        // Unmapped input returns -1, and FIRE returns 4, the same as key 5.
        if (turn != 8)
            return -1;
        return 4;
    }

    /**
     * 估算两点距离(欧氏距离的近似算法)
     * return = 大值 + 小值 >> 1
     * 用于快速距离比较,不需要sqrt
     */
    public static int approxDistance(int dx, int dy) {
        int a = Math.abs(dx);
        int b = Math.abs(dy);
        // This is never below the true distance and at most about 12% above it: (3,4) gives 5, and
        // (10,10) gives 15 against 14.1.
        return Math.max(a, b) + (Math.min(a, b) >> 1);
    }

    /**
     * 设置地图瓦片
     * 瓦片在缓冲区范围内时同时重绘到缓冲图
     */
    public static void setTile(int x, int y, byte value) {
        // The buffer is a ring of viewWidth by cameraBase tiles, so a tile is repainted only while
        // it lies inside the current window, at its position modulo the ring size.
        mapData[x + y * mapWidthTiles] = value;
        if (x < counter || x >= counter + viewWidth || y < viewY || y >= viewY + cameraBase)
            ;
        else {
            int destX = x % viewWidth * tileSize2;
            int destY = y % cameraBase * tileSize2;
            tileGraphics.setClip(destX, destY, tileSize2, tileSize2);
            // The byte is masked so tile ids read as 0..255. The id times tileSize2 is a pixel run
            // through the atlas: with 16-pixel tiles and a 128-pixel-wide atlas, id 10 gives
            // offset 160, which is atlas x 32 and row 1 (y 16).
            int offset = (value & 0xFF) * tileSize2;
            int imgX = destX - offset % bufferImage.getWidth();
            int imgY = destY - offset / bufferImage.getWidth() * tileSize2;
            // Anchor 20 is TOP|LEFT. The clip set above limits the whole atlas draw to this one
            // cell.
            tileGraphics.drawImage(bufferImage, imgX, imgY, 20);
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
            int maxX = mapWidthTiles * tileSize2 - width;
            if (scrollX > maxX) {
                scrollX = maxX;
            }
        }
        if (scrollY < 0) {
            scrollY = 0;
        } else {
            int maxY = mapHeightTiles * tileSize2 - height;
            if (scrollY > maxY) {
                scrollY = maxY;
            }
        }
        int tx = scrollX / tileSize2;
        int ty = scrollY / tileSize2;
        int offX = scrollX - tx * tileSize2;
        int offY = scrollY - ty * tileSize2;
        int hiddenX = tx - counter;
        int hiddenY = ty - viewY;
        // A shift of at most one tile per axis from the last window only needs the newly exposed
        // column and/or row painted. Any bigger jump, or counter == -1, repaints the whole ring.
        if (counter != -1 && hiddenX <= 1 && hiddenX >= -1 && hiddenY <= 1 && hiddenY >= -1) {
            if (hiddenX != 0 || hiddenY != 0) {
                Graphics bufG = tileGraphics;
                int deltaY = -1;
                int deltaX = -1;
                // Scrolling left brings in the column at the window's left edge; scrolling right
                // brings in column viewWidth-1.
                if (tx < counter)
                    deltaX = 0;
                else if (tx > counter)
                    deltaX = viewWidth - 1;
                if (ty < viewY)
                    deltaY = 0;
                else if (ty > viewY)
                    deltaY = cameraBase - 1;
                if (deltaX != -1) {
                    int col = (tx + deltaX) % mapWidthTiles;
                    int startX = scrollX - offX + deltaX * tileSize2;
                    int startY = scrollY - offY;
                    // Pixel positions are taken modulo the buffer size because the buffer wraps
                    // instead of being shifted.
                    int baseX = startX % tileImage.getWidth();
                    int baseY = startY % tileImage.getHeight();
                    int pos = col + ty * mapWidthTiles;
                    int rowCount = cameraBase;
                    if (ty + rowCount > mapHeightTiles)
                        rowCount = mapHeightTiles - ty;
                    for (int k = 0; k < cameraBase; k++) {
                        bufG.setClip(baseX, baseY, tileSize2, tileSize2);
                        int m = (mapData[pos] & 0xFF) * tileSize2;
                        int rows = m / bufferImage.getWidth();
                        int imgCol = baseX - m + rows * bufferImage.getWidth();
                        int imgRow = baseY - rows * tileSize2;
                        bufG.drawImage(bufferImage, imgCol, imgRow, 20);
                        pos += mapWidthTiles;
                        baseY += tileSize2;
                        if (baseY >= tileImage.getHeight())
                            baseY = 0;
                        // Rows below the map bottom are read from the top of the map (pos drops
                        // back to row 0), which keeps the index inside mapData.
                        if (k == rowCount - 1)
                            pos %= mapWidthTiles;
                    }
                }
                if (deltaY != -1) {
                    int rowBase = (ty + deltaY) % mapHeightTiles;
                    int originX = scrollX - offX;
                    int originY = scrollY - offY + deltaY * tileSize2;
                    int startX = originX % tileImage.getWidth();
                    int startY = originY % tileImage.getHeight();
                    int pos = tx + rowBase * mapWidthTiles;
                    int colCount = viewWidth;
                    if (tx + colCount > mapWidthTiles)
                        colCount = mapWidthTiles - tx;
                    for (int col = 0; col < viewWidth; col++) {
                        int mVal = (mapData[pos] & 0xFF) * tileSize2;
                        bufG.setClip(startX, startY, tileSize2, tileSize2);
                        int rows = mVal / bufferImage.getWidth();
                        int imgCol = startX - mVal + rows * bufferImage.getWidth();
                        int imgRow = startY - rows * tileSize2;
                        bufG.drawImage(bufferImage, imgCol, imgRow, 20);
                        pos++;
                        startX += tileSize2;
                        if (startX >= tileImage.getWidth())
                            startX = 0;
                        // Past the map's right edge the index steps back one map width, to the
                        // start of the same row.
                        if (col == colCount - 1)
                            pos -= mapWidthTiles;
                    }
                }
            }
        } else {
            Graphics bufG = tileGraphics;
            int startX = scrollX - offX;
            int startY = scrollY - offY;
            int baseX = startX % tileImage.getWidth();
            int baseY = startY % tileImage.getHeight();
            // Full repaint in four quadrants. For example, with viewWidth 16 and tx 20, buffer
            // columns 4..15 get map columns 20..31 and buffer columns 0..3 get map columns 32..35;
            // rows split the same way.
            int colOffset = tx % viewWidth;
            int rowOffset = ty % cameraBase;
            int colEnd = viewWidth - colOffset;
            int rowEnd = cameraBase - rowOffset;
            drawTileRegion(bufG, baseX, baseY, tx, ty, colEnd, rowEnd);
            drawTileRegion(bufG, baseX, baseY - rowOffset * tileSize2, tx, ty + rowEnd, colEnd, rowOffset);
            drawTileRegion(bufG, baseX - colOffset * tileSize2, baseY, tx + colEnd, ty, colOffset, rowEnd);
            drawTileRegion(bufG, baseX - colOffset * tileSize2, baseY - rowOffset * tileSize2, tx + colEnd, ty + rowEnd,
                    colOffset, rowOffset);
        }
        // The window origin is stored only after painting, so the next call can compare against
        // it.
        counter = tx;
        viewY = ty;
        int startX = scrollX - offX;
        int startY = scrollY - offY;
        int baseX = startX % tileImage.getWidth();
        int baseY2 = startY % tileImage.getHeight();
        // Four copies of the wrapped buffer are drawn so the seam always falls inside them.
        // Subtracting baseX puts map column tx at srcX - offX.
        int x2 = srcX - offX - baseX;
        int y2 = srcY - offY - baseY2;
        graphics.drawImage(tileImage, x2, y2, 20);
        graphics.drawImage(tileImage, x2, y2 + tileImage.getHeight(), 20);
        int rightX = x2 + tileImage.getWidth();
        graphics.drawImage(tileImage, rightX, y2, 20);
        graphics.drawImage(tileImage, rightX, y2 + tileImage.getHeight(), 20);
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
        // Only one tile is trimmed, so a region may overrun the map edge by at most one tile.
        if (tileX + tilesW > mapWidthTiles) {
            tilesW--;
        }
        if (tileY + tilesH > mapHeightTiles) {
            tilesH--;
        }
        // col carries the destination y and rShade the destination x.
        int col = startY;
        int idx = tileX + tileY * mapWidthTiles;
        for (int row = 0; row < tilesH; row++) {
            int rShade = startX;
            int lastRow = 0;
            int tempIdx = idx;
            while (lastRow < tilesW) {
                int k = (mapData[tempIdx] & 0xFF) * tileSize2;
                int m = k / bufferImage.getWidth();
                g.setClip(rShade, col, tileSize2, tileSize2);
                int j = rShade - (k - m * bufferImage.getWidth());
                int h = col - m * tileSize2;
                g.drawImage(bufferImage, j, h, 20);
                rShade += tileSize2;
                lastRow++;
                tempIdx++;
            }
            col += tileSize2;
            idx += mapWidthTiles;
        }
    }
}
