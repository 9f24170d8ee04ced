import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MingEmperor extends BaseCanvas
    implements GameListener {

  /** 效果帧集合 */
  private Image bankImages[] = null;
  /** 下方面板 */
  private Image panelImage = null;

  /** 返回命令 */
  private Command backCommand = null;
  /** 指令参数 */
  private int commandResult = 0;

  /** 主状态 */
  private static int state = 0;
  private static int pendingIndex = 0;
  public static int cooldownS = 0;

  public static int coins = 0;
  /** 提示文字编号 */
  private int actionType = 0;
  /** 提示文字参数 */
  private String choiceLabels[] = null;

  private int bufferSize = 0;

  private int keyCollected = 0;

  /** 触发NPC总数 */
  public static int enemyCount2 = 0;
  public static final int gridWidth = 20;
  private byte triggerFlags[] = null;
  /** 清除标志 */
  private byte clearedFlags[] = null;
  public static int mode = 0;
  private int lastMode = 0;
  /** 当前大地图 */
  public static int stageIndex = 0;
  public int bonusCount2 = 0;

  private int currentCap = 0;
  public int difficulty = 0;
  private int killCount = 0;
  private int dialogMode = 0;
  private int itemLimit = 0;
  private boolean active = false;
  private int cursorX = 0;
  private int cursorY = 0;
  private int savedLevelStatus = 0;

  private int savedMode = 0;

  private boolean flagB = false;
  private int eventIndex = 0;

  /** 敌人个数 */
  public static int enemyCount = 0;
  private int pendingX = 0;
  private int pendingY = 0;

  private int bonus = 0;

  private int bonusDelta = 0;
  /** 敌人出现位置（高16位X，低16位Y） */
  private int buildingCosts[] = null;
  private int patternIndex = 0;

  private static final byte tileSetTable[] = {
      -1, -1, -1, 0, 1, 2, 3, 2, 4, 5, 4, 5, 6, 7, 6, 7, 6, 8, 9, 8, 9, 8, 9, 0,
      2, 4, 6, 8 };

  private static final byte levelTable[] = {23, 4, 2, 0, 24, 7, 1, 0, 25, 11,
      0, 0, 26, 16, 0, 0, 27, 22, 1, 0 };

  private final int dropRates[] = {80, 120, 180, 300, 500};
  private static int difficultyIndex = 0;
  public static final int dayNumbers[] = {23, 24, 25, 26, 27};
  private static int lastKey = 0;
  private Image[] magicImages = new Image[5];

  public static final byte MAX_TRIES = 1;
  public static final byte MODE_FIVE = 5;

  public static int[] enabledFlags = null;
  private static int maxTurns = 6;
  private static int baseSeed = 0;
  private int lastResult = 0;
  private boolean keyReady = false;
  private boolean dirty2 = false;
  private int pendingCount = 0;
  /** 主角 */
  public static Unit player = null;
  private int currentKind = 0;

  private boolean isHalfSize = false;

  private boolean cleanupNeeded = false;

  /** 触发NPC */
  public static Unit[] eventSprites = null;
  private int lockSlot = 0;
  public static int bossStep = -1;

  public static byte[][] levelData = null;

  private byte[][] blockTable = null;

  private static int screenWidth2 = 0;
  private static int screenHeight2 = 0;
  private static int focusIndex = 0;
  private int chosenIndex = 0;

  /** 敌人集合 */
  public static Unit enemies[] = null;
  /** 敌人属性表 */
  private byte cellTypes[] = null;
  private Image glyphImages[] = null;

  private byte glyphHeights[] = null;

  private byte glyphWidths[] = null;

  private int mapLength = 0;

  private byte cellCache[] = null;

  private static int cameraBase = 0;

  /** 画板绘制图 */
  private static Image bufferImage = null;

  public static byte mapData2[] = null;
  public static int mapWidthTiles = 0;
  public static int mapHeightTiles = 0;

  private static final byte glyphIds[] = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
  private static byte glyphTotal = 14;
  public static int tileSize2 = 16;
  private int lookupTable[] = null;
  private static int screenWidth = 0;

  private static int screenHeight = 0;
  private byte tileFlags[] = null;
  private static boolean loadedFlag = false;

  public static byte monsterTable[] = null;

  private static byte blockData2[] = null;

  private static byte blockTiles2[][] = null;
  private static int blockCount2 = 0;

  public static byte entityData[] = null;
  public static int entityCount = 0;

  public static byte cellFlags[] = null;

  private byte itemData[] = null;
  private int hpRecord = 0;

  public static byte objectTable[] = null;
  public static int objectCount = 0;
  public static int clearCount = 0;

  public static byte dataD[] = null;

  private static short itemIds[] = null;

  private static byte itemCounts[] = null;

  public static int friendCount = 2;

  public static Unit friendObjects[] = new Unit[MingEmperor.friendCount];
  private static int layoutPositions[][] = {{6, 14}, {6, 14, 10, 14},
      {5, 14, 8, 14, 11, 14}};

  private static int startCol = 8;
  private static int startRow = 13;
  private static final int glyphCount = 10;
  private static final short dotOffsetA = 0;
  private static final short dotOffsetB = 0;

  /**
   * 与触发NPC交互
   */
  private void triggerEvent() {
    bossStep = -1;
    int eventId = -1;
    byte count = levelData[lockSlot][0];
    int n = 0;
    // Triples must be sorted by ascending turn threshold, because the loop stops at the first
    // threshold above clearCount and eventId keeps the last one passed. With thresholds 0, 2, 5
    // and clearCount 3, the event of the second triple is used.
    for (int p = 1; n < count && clearCount >= levelData[lockSlot][p + 0]; p += 3, n++) {
      eventId = levelData[lockSlot][p + 1] & 0xff;
      // An exact-turn triple flagged 1 calls advanceStage(true), which raises clearCount. The
      // break is needed so the scan does not go on against the new turn.
      if (clearCount == levelData[lockSlot][p + 0] && levelData[lockSlot][p + 2] == 1) {
        chosenIndex = eventId;
        advanceStage(true);
        break;
      }
    }
    choiceLabels = null;
    // eventId stays -1 only when the row has no triples or its first threshold is above
    // clearCount. The reply is then chosen by the NPC's kind.
    if (eventId == -1) {
      if (eventSprites[lockSlot].kind == 1) {
        bossStep = 1;
        actionType = ResourceLoader.MSG_EXCHANGE;
        int slotA = -1;
        int slotB = -1;
        // If an id sits in several slots, the last slot found is used.
        for (int k = 0; k < itemIds.length; k++) {
          if (itemIds[k] == 536) {
            slotA = k;
          }
          if (itemIds[k] == 508) {
            slotB = k;
          }
        }
        if (slotA != -1 || slotB != -1) {
          // At least five items are needed. Item 536 wins over 508 when both qualify, and the
          // whole stack is removed, not just five.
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
      } else if (eventSprites[lockSlot].kind == 2) {
        bossStep = 2;
        actionType = ResourceLoader.MSG_QUESTION;
        changeState(6);
      } else if (eventSprites[lockSlot].kind == 3) {
        bossStep = 3;
        if (enabledFlags[0] == 5) {
          actionType = ResourceLoader.MSG_DONE;
          changeState(4);
        } else {
          actionType = ResourceLoader.MSG_REQUEST;
          choiceLabels = new String[] {"" + 1};
          changeState(7);
        }
      } else if (eventSprites[lockSlot].kind == 4) {
        bossStep = 4;
        if (baseSeed >= 0 && baseSeed < 5) {
          if (baseSeed == 0) {
            actionType = 50;
          } else {
            // baseSeed 1 to 4 maps to 80 to 83. For example, 3 gives 82, and every other value
            // outside 0 also ends on 83.
            actionType = 79 + baseSeed;
          }
        } else {
          actionType = 83;
        }
        changeState(11);
      }
    } else {
      bossStep = eventSprites[lockSlot].kind;
      actionType = eventId;
      changeState(4);
    }
    // Cleared on every path, including the exact-turn advance.
    lockSlot = -1;
  }

  /**
   * 查找当前回合可触发的NPC
   */
  private static void locateTrigger() {
    focusIndex = -1;
    screenWidth2 = -100;
    screenHeight2 = -100;
    for (int k = 0; k < enemyCount2; k++) {
      byte count = levelData[k][0];
      // From and to are the last two bytes of the row. The turn range is from inclusive and to
      // exclusive.
      byte from = levelData[k][1 + count * 3 + 0];
      byte to = levelData[k][1 + count * 3 + 1];
      if (clearCount >= from && clearCount < to) {
        int p = 1;
        for (int m = 0; m < count; m++) {
          if (clearCount == levelData[k][p + 0] && levelData[k][p + 2] == 1) {
            focusIndex = k;
            screenWidth2 = eventSprites[k].tileX;
            // The marker sits 22 pixels above the sprite. -100 is kept when no NPC qualifies.
            screenHeight2 = eventSprites[k].getY() - 22;
            return;
          }
          p += 3;
        }
      }
    }
  }

  public void onPointerDragged(int x, int y) {}

  public void onPointerPressed(int x, int y) {
    lastResult = keyToDirection(x, y);
    if (lastResult != -1) {
      pendingCount--;
    }
    dirty2 = true;
  }

  public void onPointerReleased() {
    if (keyReady) {
      // Walking starts only when presses have brought the count to zero or below, and never in
      // state 12.
      if (pendingCount <= 0 && state != 12) {
        player.startWalking();
      }
      dirty2 = false;
    }
  }

  public void onCommand(Command command) {
    if (command == backCommand) {
      commandResult = 2;
    }
  }

  /**
   * 按剩余宽度靠右绘制图片
   */
  private void drawImageRightAligned(Image image, int trimLeft, int trimRight,
      int x, int y, Graphics g) {
    // x is the right edge. A 40-pixel image with trims 4 and 6 is drawn at x - 30. Anchor 20 is
    // TOP | LEFT.
    g.drawImage(image, x - (image.getWidth() - trimLeft - trimRight), y, 20);
  }

  /**
   * 设置裁剪区域，纵向限制在屏幕内
   */
  private void setClipRegion(Graphics g, int x, int y, int w, int h) {
    // Shrinks h by the overflow so the bottom edge stays put. y -10 with h 30 becomes y 0, h 20.
    if (y < 0) {
      h += y;
      y = 0;
    }
    // Only the vertical extent is clamped, and x and w pass through unchanged.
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
    // Allocated only on the first call. Later calls change bufferSize but keep the old arrays, so
    // indices still assume the first size (28 * 20 * 6 = 3360 bytes).
    if (clearedFlags == null) {
      int len = bufferSize * gridWidth * maxTurns;
      clearedFlags = new byte[len];
      for (int i = 0; i < len; i++) clearedFlags[i] = 0;
      len = bufferSize * 8;
      cellFlags = new byte[len];
      for (int i = 0; i < len; i++) {
        cellFlags[i] = 1;
      }
      dataD = new byte[bufferSize];
      for (int i = 0; i < bufferSize; i++) dataD[i] = 0;
      return;
    }
  }

  /** 初始化地图
   * @throws IOException */
  public void loadMap(int stageIdx)
      throws IOException {

    // The stream's glyph count must not exceed glyphTotal (14).
    byte bWorldMapID[] = new byte[glyphTotal];
    // Holds at most gridWidth (20) monster records of three bytes.
    byte monsters[] = new byte[gridWidth * 3];
    // Holds at most glyphCount (10) NPC records, the same as levelData rows.
    byte triggers[] = new byte[glyphCount * 3];
    levelData = null;
    levelData = new byte[glyphCount][];
    blockTiles2 = null;
    blockTiles2 = new byte[7][];
    int eventCount = 0;
    int monsterCount = 0;
    hpRecord = 0;
    objectCount = 0;
    enemyCount2 = 0;
    entityCount = 0;
    blockCount2 = 0;
    enemyCount = 0;
    DataInputStream dis = null;
    int dataLength = 0;
    tileFlags = null;
    if (tileFlags == null) {
      tileFlags = new byte[60];
    }
    for (int i = 0; i < tileFlags.length; i++) {
      // -1 marks entries no type-4 record filled. 60 bytes hold 20 three-byte records.
      tileFlags[i] = (byte) -1;
    }
    int rowCount = 0;
    monsterTable = null;
    // Ten bytes per type-5 record, so two records fit.
    monsterTable = new byte[20];

    initMapBuffers(28);
    if (!isSpecialId(stageIndex)) {
      currentKind = stageIndex;
    }

    if (stageIdx >= 0 && stageIdx < tileSetTable.length) {
      patternIndex = tileSetTable[stageIdx];
    }

    // Stages mapped to -1 skip this, and out-of-range stage ids keep the previous patternIndex.
    if (patternIndex >= 0
        && patternIndex < patternRows.length) {
      int j = 0;
      for (int i = 0; i < patternRows[patternIndex].length; i += 2) {
        buildingCosts[j] = patternRows[patternIndex][i] << 16;
        buildingCosts[j] |= patternRows[patternIndex][i + 1];
        j++;
      }
    }
    dis = ResourceLoader.openStream("map" + stageIdx);
    // 地图需要用到的图块
    mapLength = dis.read();
    for (int j = 0; j < mapLength; j++) {
      bWorldMapID[j] = (byte) dis.read();
    }
    // 替换为图块表中的下标
    for (int j = 0; j < mapLength; j++) {
      // Ids not found in glyphIds keep their raw value. A found id becomes its table position, so
      // id 5 becomes 4.
      for (byte index = 0; index < glyphIds.length; index++) {
        if (bWorldMapID[j] == glyphIds[index]) {
          bWorldMapID[j] = index;
          break;
        }
      }
    }

    mapWidthTiles = dis.read();
    mapHeightTiles = dis.read();
    int size = mapWidthTiles * mapHeightTiles;
    mapData2 = null;
    mapData2 = new byte[size];
    // Two header bytes after the dimensions are skipped.
    dis.read();
    dis.read();
    for (int j = 0; j < size; j++) {
      mapData2[j] = dis.readByte();
    }
    int recordCount = dis.read();

    for (int j = 0; j < recordCount; j++) {
      // 每条记录以类型字节开头
      switch (dis.readByte()) {
        case 1:
          {
            dataLength = hpRecord * 5;
            itemData[dataLength++] = dis.readByte();
            itemData[dataLength++] = dis.readByte();
            itemData[dataLength++] = dis.readByte();
            itemData[dataLength++] = dis.readByte();
            itemData[dataLength] = dis.readByte();
            hpRecord++;
            break;
          }
        case 2:
          {
            dataLength = objectCount * 6;
            if (isSpecialId(stageIndex)) {
              // The special-stage layout still reads six bytes. The two discarded reads keep the
              // stream aligned with the next record.
              objectTable[dataLength++] = dis.readByte();
              objectTable[dataLength++] = dis.readByte();
              dis.readByte();
              // levelTable rows are 4 bytes per difficultyIndex. Byte 0 is the monster kind, bytes
              // 1 and 2 the stage and entry point used by startMove, and byte 3 this object field.
              // difficultyIndex must stay in 0..4, since levelTable and dropRates hold five rows.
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
            dataLength = blockCount2 * 7;
            for (int k = 0; k < 7; k++) {
              blockData2[dataLength] = dis.readByte();
              dataLength++;
            }
            blockCount2++;
            break;
          }
        case 4:
          tileFlags[rowCount++] = dis.readByte();
          tileFlags[rowCount++] = dis.readByte();
          tileFlags[rowCount++] = dis.readByte();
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
            dataLength = enemyCount2 * 3;
            triggers[dataLength++] = (byte) dis.read();
            triggers[dataLength++] = (byte) dis.read();
            triggers[dataLength] = (byte) dis.read();
            int tableId = dis.read();
            int idy;
            // 复制对应的触发表，末尾两字节为出现回合范围
            if (tableId > 0) {
              int textLength = blockTable[tableId - 1].length;
              // Row layout: [0] holds the triple count, then count triples of (turn threshold,
              // event id, flag), then two bytes for the turn range. A 6-byte table gives a 9-byte
              // row with [0] = 2.
              levelData[enemyCount2] = new byte[1 + textLength + 2];
              levelData[enemyCount2][0] = (byte) (textLength / 3);
              idy = 1;
              for (int m = 0; m < textLength; m++) {
                levelData[enemyCount2][idy++] = blockTable[tableId - 1][m];
              }
            } else {
              levelData[enemyCount2] = new byte[3];
              levelData[enemyCount2][0] = 0;
              idy = 1;
            }
            levelData[enemyCount2][idy++] = dis.readByte();
            levelData[enemyCount2][idy] = dis.readByte();
            enemyCount2++;
            break;
          }
        case 7:
          {
            int tileX = dis.read();
            int tileY = dis.read();
            int kind = dis.read();
            if (isSpecialId(stageIndex)) {
              // On special stages every monster takes the kind from levelTable. difficultyIndex 1
              // gives 24.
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
    Graphics bG = bufferImage.getGraphics();

    short skipID[] = new short[256];
    short skipStartID[] = new short[glyphTotal];
    short skipIndex = 0;
    int x1 = 0;
    for (int i = 0; i < mapLength; i++) {
      byte bID = bWorldMapID[i];
      // Glyphs are stacked vertically in bufferImage, one tile row per cache slot, and a glyph is
      // redrawn only when its slot holds a different index. A 32x48 image at 16-pixel tiles takes
      // 3 rows and counts 6 tiles.
      if (cellCache[x1] != bID) {
        cellCache[x1] = bID;
        if (glyphImages[bID] == null) {
          glyphImages[bID] = ResourceLoader.createImageUncached(
            glyphIds[bID]);
        }
        int rows = glyphImages[bID].getHeight() / tileSize2;
        glyphHeights[bID] = (byte) rows;
        glyphWidths[bID] = (byte) (rows *
                                   (glyphImages[bID].getWidth() /
                                    tileSize2));
        bG.drawImage(glyphImages[bID], 0, x1 * tileSize2, 20);
        // The source image is dropped once copied into the buffer. Only the buffer keeps the
        // pixels.
        glyphImages[bID] = null;
        System.gc();
      }
      skipStartID[bID] = skipIndex;
      for (int j = 0; j < glyphWidths[bID]; j++) {
        skipID[skipIndex] = (short) bID;
        skipIndex++;
      }
      for (int j = 1; j < glyphHeights[bID]; j++) {
        // 127 matches no glyph index, so slots covered by a taller glyph are redrawn if a later
        // map puts a glyph there.
        cellCache[x1 + j] = 127;
      }
      x1 += glyphHeights[bID];
    }
    bWorldMapID = null;
    skipID = null;
    skipStartID = null;
    System.gc();

    prepareCells();
    if (!isSpecialId(stageIndex)) {
      try {
        if (baseSeed < dayNumbers.length) {
          // Column 23 to 27 by baseSeed fits within the 28 columns of the buffer. Failures are
          // only printed.
          clearedFlags[cellIndex(0, dayNumbers[baseSeed], baseSeed)] = 0;
        }
      }
      catch (Exception ex) {
        System.out.println("allDayMonstersState error:" + ex);
      }
    }
    int cIndex = 0;
    for (int i = 0; i < monsterCount; i++) {
      byte xx = monsters[cIndex++];
      byte yy = monsters[cIndex++];
      byte kind = monsters[cIndex++];
      // A monster spawns only if not cleared for this stage and turn.
      if (clearedFlags[cellIndex(i, stageIndex, baseSeed)] == 0) {
        placeMonster(kind, i, xx, yy);
      }
    }
    monsters = null;
    // 生成触发NPC
    if (enemyCount2 > 0) {
      cIndex = 0;
      for (int i = 0; i < enemyCount2; i++) {
        byte xx = triggers[cIndex++];
        byte yy = triggers[cIndex++];
        byte et = triggers[cIndex++];
        byte bkid = Unit.TYPE_INDEX[14];
        if (et == 10) {
          bkid = Unit.TYPE_INDEX[18];
        }

        loadImage(bkid);
        eventSprites[i] = new Unit(2, et, bankImages[bkid]);
        // X is half a 16-pixel tile in from the left. Y is the bottom edge of the tile.
        eventSprites[i].setTile(xx * tileSize2 + 8, yy * tileSize2 + tileSize2);
      }
    }
    triggers = null;

    if (flagB) {
      int index = findStageIndex(eventIndex);
      enemies[index].setPos(pendingX, pendingY);
    }

    if (isSpecialId(lastMode)
        && !isSpecialId(stageIndex)) {
      // Counts each exit from a special stage to a normal one.
      difficultyIndex++;
    }
    if (cleanupNeeded && lastMode >= 3 && lastMode <= 22) {
      dataD[lastMode] = 0;
    }
    // Updated last so the checks above compare the previous stage with the new one.
    lastMode = stageIndex;
  }

  private int cellIndex(int row, int col, int turn) {
    if (turn > 5) turn = 5;
    // Turns above 5 share slot 5. Row must stay below gridWidth and col below bufferSize for
    // indices not to overlap. With bufferSize 28, row 2, col 3, turn 1 gives 2 + 60 + 560 = 622.
    return row + gridWidth * col + turn * gridWidth * bufferSize;
  }

  private void placeMonster(int kind, int mIndex, int xx, int yy) {
    byte step = 0;
    int p = 1;
    // 取规则中第一个字节的最大值
    for (int index = enemyRules[kind][p++]; index > 0; index--) {
      byte mch = enemyRules[kind][p];
      p += 2;
      if (mch > step) {
        step = mch;
      }
    }

    drawAnimatedTiles(mIndex, kind, step, 1);
    // Refers to the last unit added by drawAnimatedTiles.
    enemies[enemyCount - 1].spawn(mIndex, kind, xx, yy);
  }

  /**
   * 按属性表生成敌人
   */
  private void drawAnimatedTiles(int idx, int kind, int n,
                                    int c) {
    int sel = 0;
    int imgIndex;
    switch (n) {
      case 20:
        imgIndex = 13;
        break;
      case 21:
        imgIndex = 0;
        break;
      case 22:
        imgIndex = 14;
        break;
      case 23:
        imgIndex = 15;
        break;
      default:
        imgIndex = n;
        break;
    }

    // Records are 17 bytes. Monster kinds 20 to 23 are remapped to records 13, 0, 14 and 15, so
    // kind 22 reads from offset 238.
    int offset = imgIndex * 17; // 每项17字节数据
    byte w = cellTypes[offset++];
    byte h = cellTypes[offset++];
    int money = cellTypes[offset++] & 0xFF;
    if (isSpecialId(stageIndex)) {
      // On special stages the money comes from dropRates by difficultyIndex and ignores the
      // record.
      money = dropRates[difficultyIndex];
    }
    int bd = cellTypes[offset++] & 0xFF;

    byte moveRange = cellTypes[offset++];
    int hp = cellTypes[offset++] * 10;
    byte atk = cellTypes[offset++];
    byte dedath = cellTypes[offset++];
    byte hitRate = cellTypes[offset++];
    int mp = cellTypes[offset++] * 1000;
    int convertMp = cellTypes[offset++] * 10;
    byte level = cellTypes[offset++];
    byte meleeDamage = cellTypes[offset++];
    byte rangedDamage = cellTypes[offset++];
    byte magicDamage = cellTypes[offset++];
    byte defend = cellTypes[offset++];
    byte avoid = cellTypes[offset];

    for (int i = 0; i < c; i++) {
      if (mode == 1) {
        // The position is indexed by enemyCount before addSprite raises it. High 16 bits are X and
        // low 16 bits are Y, as packed in loadMap.
        addSprite(idx, kind, n, buildingCosts[enemyCount] >> 16,
                 buildingCosts[enemyCount] & 0xFFFF);
      }
      else {
        addSprite(idx, kind, n, 0, 0);
      }
      idx++;
      // addSprite has already incremented enemyCount, so enemyCount - 1 is the unit just added.
      enemies[enemyCount - 1].configure(w, h, money, moveRange, hp, atk,
                               dedath, hitRate, mp, convertMp, level,
                               meleeDamage, rangedDamage, magicDamage,
                               defend, avoid);
      // Summed here and added to currentCap only when applyTile runs.
      bonus += bd;
    }
  }

  /**
   * 新建一个敌人并加入数组
   */
  private void addSprite(int x, int y, int n, int p, int q) {
    byte bkid = Unit.TYPE_INDEX[n];
    loadImage(bkid);

    enemies[enemyCount] = new Unit(1, n, bankImages[bkid]);
    enemies[enemyCount].spawn(x, y, p, q);
    enemyCount++;
  }

  private void loadImage(int idx) {
    if (bankImages[idx] == null) {
      bankImages[idx] = ResourceLoader.getImage(Unit.TYPE_FRAMES[idx]);
    }
  }

  /**
   * 保存主角状态并把队伍放到起始位置
   */
  private void enterSavedState() {
    cursorX = player.tileX;
    cursorY = player.tileY;
    savedMode = player.facing;
    savedLevelStatus = player.computeFrame();
    // Position, facing and frame are saved first, because this overwrites them. Column 8, row 13
    // gives pixels (136, 208).
    player.setTile(startCol * tileSize2 + 8, startRow * tileSize2);
    player.facing = 1;
    for (int i = 0; i < player.count; i++) {
      // player.count must not exceed friendCount. With friendCount 2, members go to columns 6 and
      // 10 on row 14.
      friendObjects[player.data[i]].setTile(
          layoutPositions[friendCount - 1][2 * i + 0] * tileSize2 + 8,
          layoutPositions[friendCount - 1][2 * i + 1] * tileSize2);
      friendObjects[player.data[i]].facing = 1;
    }
    setFreezeTime(300);
  }

  private void finishTurn() {
    applyTile();
    startTransition();
    flagB = false;
  }

  private void markCleared() {
    clearedFlags[cellIndex(eventIndex, stageIndex, baseSeed)] = 1;
    killCount += enemyCount;
    dialogMode = 0;
    changeState(5);
  }

  private void startMove() {
    dialogMode = 4;
    changeState(5);
    isHalfSize = true;

    if (isSpecialId(stageIndex)) {
      stageIndex = levelTable[difficultyIndex * 4 + 1];
      player.entryPoint = levelTable[difficultyIndex * 4 + 2];
      keyCollected = 1;
    }
    resetLevel();
  }

  /**
   * 执行当前事件的标志
   */
  private void applyTile() {
    int index = eventIndex * 3;

    // Flag 0 advances the state. Flag 1 picks whether clearCount is kept (1) or raised. Flag 2
    // hides the event from the current turn through the last one.
    if (triggerFlags[index + 0] == 1) {
      if (triggerFlags[index + 1] == 1) {
        advanceStage(false);
      }
      else {
        advanceStage(true);
      }
    }

    // 之后所有回合都不再出现
    if (triggerFlags[index + 2] == 1) {
      for (int k = baseSeed; k < maxTurns; k++) {
        clearedFlags[cellIndex(eventIndex, stageIndex, k)] = 1;
      }
    }

    currentCap += bonus;
    bonusCount2 += bonusDelta;
  }

  /** 重新设置当前地图对象状态
   * @param b 是否推进回合 */
  public static void advanceStage(boolean b) {
    if (b) {
      // Turns 0, 4, 8, 12 and 16 also bump the stage counter when advancing. Any non-advancing
      // call always bumps it.
      if (clearCount == 0 || clearCount == 4 || clearCount == 8 || clearCount == 12 || clearCount == 16)
        dataD[stageIndex]++;
      clearCount++;
    } else {
      dataD[stageIndex]++;
    }
    loadedFlag = true;
    buildDrawList();
    drawObjects();
    // Runs after clearCount changes so the NPC search uses the new turn.
    locateTrigger();
    removeItems();
  }

  private void buildTileBlocks() {
    int k1 = 0;
    for (int k = 0; k < blockCount2; k++) {
      byte p = blockData2[k1 + 0]; // x-index
      int q = blockData2[k1 + 1]; // y-index
      byte width = blockData2[k1 + 2]; // width in tiles
      byte height = blockData2[k1 + 3]; // height in tiles

      blockTiles2[k] = new byte[width * height];

      int mx = width + p;
      int my = height + q;

      int cellIdx = 0;
      for (; q < my; q++) {
        // Only the first four bytes of each 7-byte record are used. The block must lie inside the
        // map, and it is copied row by row.
        for (int m = blockData2[k1 + 0]; m < mx; m++) {
          blockTiles2[k][cellIdx] = mapData2[q * mapWidthTiles + m];
          cellIdx++;
        }
      }
      k1 += 7;
    }
  }
}
