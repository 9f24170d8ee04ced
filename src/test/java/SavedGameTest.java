/*
 * Drives the game through Phone to check what a save in record store "s" does. A hand-built record
 * is written before a restart so the menu gains its continue item. Key presses and waits then move
 * through the notice, the opening text, the map and the ending, while the game's fields are read
 * by reflection. Each test begins from wiped record stores, so startWithSave's addRecord creates
 * record 1 and a plain start has no save. The back-key and interruption tests compare the player's
 * pixel position before leaving with the position after continuing.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 5, 6, 11, 12 and 14: new game over a saved game, continue, the back soft key in the game,
 * the ending, and an interruption (a call).
 */
public class SavedGameTest {
    // With a saved game the menu reads 继续游戏, 新游戏, 设置, 帮助, 关于, 退出.
    private static final int NEW_GAME_UNDER_CONTINUE = 1;
    /**
     * Four empty item slots as id, count pairs: id -1 with count 0, in the order record writes
     * them into itemIds and itemCounts.
     */
    private static final int[] NO_ITEMS = {-1, 0, -1, 0, -1, 0, -1, 0};

    @Before
    public void firstStart() {
        Phone.wipeRecordStores();
    }

    @Test
    public void newGameOverASavedGameWarnsThenDeletesItAndShowsTheOpeningText() throws Exception {
        // A save on stage 4, chapter 0, with three clears and one follower, entered over the west
        // edge (entryKind 0).
        Phone phone = startWithSave(record(4, 0, 3, 1, 0, NO_ITEMS));
        // One press of 8 moves the cursor from continue, item 0, down to new game.
        phone.press(Canvas.KEY_NUM8, NEW_GAME_UNDER_CONTINUE);
        phone.press(Canvas.KEY_NUM5);
        assertEquals(MainMenuScreens.NOTICE, phone.screen());
        // Accepting the notice with the left soft key leads on to state 12, and by then the save
        // is gone.
        phone.press(Phone.SOFT_LEFT);
        phone.waitForGameState(12);
        assertEquals(45, ((Integer) phone.field(phone.midlet(), "actionType")).intValue());
        assertFalse("the old save is deleted", hasSave());
        phone.press(Canvas.KEY_NUM5);
        phone.waitForGameState(2);
        // Stage and clear count both read 0, so nothing of the deleted save carried over into the
        // new game.
        assertEquals(0, phone.intOf("MingEmperor", "stageIndex"));
        assertEquals(0, phone.intOf("MingEmperor", "clearCount"));
    }

    @Test
    public void noticeBackReturnsToTheMenuAndKeepsTheSave() throws Exception {
        Phone phone = startWithSave(record(4, 0, 3, 1, 0, NO_ITEMS));
        phone.press(Canvas.KEY_NUM8, NEW_GAME_UNDER_CONTINUE);
        phone.press(Canvas.KEY_NUM5);
        // The right soft key backs out of the notice: the menu screen returns, Flags state is 0
        // and store s is still listed.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(MainMenuScreens.MENU, phone.screen());
        assertEquals(0, flagsState(phone));
        assertTrue(hasSave());
    }

    @Test
    public void continueReadsTheSavedGameBack() throws Exception {
        // Stage 4 entered through the west gap: exit side 3, offsets as checkEdgeExit writes them.
        Phone phone = startWithSave(record(4, 0, 3, 2, 0, new int[] {494, 2, 508, 1, -1, 0, -1, 0}));
        // With a save the cursor starts on continue, so 5 selects it.
        phone.press(Canvas.KEY_NUM5);
        phone.waitForGameState(2);
        Object game = phone.midlet();
        Object player = phone.get("MingEmperor", "player");
        assertEquals(4, phone.intOf("MingEmperor", "stageIndex"));
        assertEquals("1,176", position(phone));
        assertEquals(3, phone.intOf("MingEmperor", "clearCount"));
        // Each value below is one field of the record built by record(): level 4, money 345, hp 33
        // of 40, and two followers giving ids 0 and 1 with -1 in the unused third slot. It also
        // covers the item pairs split into ids and counts, and the eight skill flag bytes.
        assertEquals(4, ((Integer) phone.field(game, "level")).intValue());
        assertEquals(345, ((Integer) phone.field(game, "money")).intValue());
        assertEquals(33, ((Integer) phone.field(player, "hp")).intValue());
        assertEquals(40, ((Integer) phone.field(player, "maxHp")).intValue());
        assertEquals(2, ((Number) phone.field(player, "companionCount")).intValue());
        assertEquals("[0, 1, -1]", Arrays.toString((byte[]) phone.field(player, "companionIds")));
        assertEquals("[494, 508, -1, -1]", Arrays.toString((short[]) phone.get("MingEmperor", "itemIds")));
        assertEquals("[2, 1, 0, 0]", Arrays.toString((byte[]) phone.get("MingEmperor", "itemCounts")));
        assertEquals("[1, 0, 0, 0, 1, 0, 0, 0]", Arrays.toString((int[]) phone.get("MingEmperor", "enabledFlags")));
    }

    @Test
    public void aSaveMadeAfterADoorPutsThePlayerBelowTheArrivalDoor() throws Exception {
        // Door D0 of the town arrives at own id 1 of stage 4 (D1 at tile 17,0).
        Phone phone = startWithSave(record(4, 0, 3, 0, 1, NO_ITEMS));
        phone.press(Canvas.KEY_NUM5);
        phone.waitForGameState(2);
        // 280 = 17 * 16 + 8 and 24 = 1 * 16 + 8, the middle of the 16-pixel tile one row under D1
        // at tile 17,0.
        assertEquals("280,24", position(phone));
    }

    @Test
    public void backSoftKeyLeavesForTheMenuAndContinueResumesInPlace() {
        Phone phone = startNewGame();
        // Walks up for 300 ms first; the resumed position must match wherever that left the
        // player.
        phone.hold(Canvas.KEY_NUM2, 300);
        String place = position(phone);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, flagsState(phone));
        assertEquals(MainMenuScreens.MENU, phone.screen());
        assertEquals("继续游戏 is listed", 6, visibleItems(phone));
        // The cursor is on continue, so 5 resumes: Flags state goes back to 1 and the position is
        // unchanged.
        phone.press(Canvas.KEY_NUM5);
        phone.waitForGameState(2);
        assertEquals(1, flagsState(phone));
        assertEquals(place, position(phone));
    }

    @Test
    public void endingShowsTheClosingTextAndDeletesTheSave() throws Exception {
        // The last clear (22) on the town stage, chapter 5.
        byte[] ending = record(0, 5, 22, 0, 0, NO_ITEMS);
        Phone phone = startWithSave(ending);
        phone.press(Canvas.KEY_NUM5);
        // Continuing goes straight into the ending: state 4 is reached with no key pressed on the
        // map, and the save is already deleted there.
        phone.waitForGameState(4);
        assertFalse("the save is deleted", hasSave());
        assertEquals(54, ((Integer) phone.field(phone.midlet(), "actionType")).intValue());
        phone.press(Canvas.KEY_NUM5);
        // Each 5 steps on through the closing texts, actionType 54 then 79, until state 9.
        phone.waitForGameState(12);
        assertEquals(79, ((Integer) phone.field(phone.midlet(), "actionType")).intValue());
        phone.press(Canvas.KEY_NUM5);
        phone.waitForGameState(9);

        // After a restart the menu lists 5 items, and 5 on the first item starts a new game into
        // state 12, as it would from a first start.
        phone = Phone.startToMenu();
        assertEquals("继续游戏 is hidden after the ending", 5, visibleItems(phone));
        phone.press(Canvas.KEY_NUM5);
        phone.waitForGameState(12);
    }

    @Test
    public void callDuringTheGameLeavesForTheMenuAndContinueResumes() {
        Phone phone = startNewGame();
        // The loop thread is kept so the test can show that the interruption neither replaces it
        // nor stops it.
        Thread loop = (Thread) phone.field(phone.midlet(), "thread");
        String place = position(phone);
        // The simulated call drops the game to the menu with Flags state 0.
        phone.interrupt();
        assertEquals(0, flagsState(phone));
        assertEquals(MainMenuScreens.MENU, phone.screen());
        assertSame("the run loop goes on", loop, phone.field(phone.midlet(), "thread"));
        assertTrue(loop.isAlive());
        phone.press(Canvas.KEY_NUM5);
        phone.waitForGameState(2);
        assertEquals(place, position(phone));
    }

    @Test
    public void callDuringTheOpeningTextComesBackToIt() {
        Phone phone = Phone.startToMenu();
        phone.press(Canvas.KEY_NUM5);
        phone.waitForGameState(12);
        phone.interrupt();
        assertEquals(0, flagsState(phone));
        // While the opening text shows, the first 5 after the call only resumes (Flags state 1)
        // and leaves state 12 in place. A second 5 is needed to go on to state 2.
        phone.press(Canvas.KEY_NUM5);
        assertEquals(1, flagsState(phone));
        assertEquals(12, phone.gameState());
        phone.press(Canvas.KEY_NUM5);
        phone.waitForGameState(2);
    }

    // A new game from a first start, on the world map once the 2 s start freeze is over.
    private static Phone startNewGame() {
        Phone phone = Phone.startToMenu();
        phone.press(Canvas.KEY_NUM5);
        phone.waitForGameState(12);
        phone.press(Canvas.KEY_NUM5);
        phone.waitForGameState(2);
        // 2200 ms clears the 2 s start freeze with 200 ms to spare, so that held keys move the
        // player.
        Phone.pause(2200);
        return phone;
    }

    /**
     * Writes record 1 of store "s" and restarts to the menu. Option 15 is 0 as the game leaves it
     * once it has been entered, which is the only way a save comes about.
     */
    private static Phone startWithSave(byte[] data) throws Exception {
        // A first start brings the MIDlet up so that Flags can be called before any save exists.
        Phone phone = Phone.startToMenu();
        phone.call("Flags", "setOption", new Object[] {new Integer(15), new Integer(0)});
        // The @Before wipe leaves store s empty, so this addRecord creates record 1, the record
        // the game reads.
        RecordStore store = RecordStore.openRecordStore("s", true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
        // Restarting makes the game find the save at start, which gives the six-item menu.
        return Phone.startToMenu();
    }

    /**
     * A record in saveGameRecords' order: level 4, hp 33/40, money 345, skill flags 0 and 4.
     * entryKind 0 means the stage was entered over its west edge, 1 through a door.
     */
    private static byte[] record(int stage, int chapter, int clearCount, int followers, int entryKind, int[] items) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Bytes 0 to 3 are the stage, a zero, the chapter and the clear count; each is cast to
            // a byte.
            out.write(new byte[] {(byte) stage, 0, (byte) chapter, (byte) clearCount});
            // Next come int 7, a zero byte, money 345 as an int, and int 67.
            out.writeInt(7);
            out.writeByte(0);
            out.writeInt(345);
            out.writeInt(67);
            // Six bytes follow: 2, level 4, 3, hp 33, maxHp 40, then the follower count.
            out.write(new byte[] {2, 4, 3, 33, 40, (byte) followers});
            // Three companion id slots: slot k holds k for each of the first followers slots and
            // -1 after, so followers 2 gives 0, 1, -1.
            for (int k = 0; k < 3; k++) {
                out.writeByte(k < followers ? k : -1);
            }
            // Eight skill flag bytes, set at positions 0 and 4.
            out.write(new byte[] {1, 0, 0, 0, 1, 0, 0, 0});
            // Four item slots, each a short id and a byte count taken pairwise from items, so
            // items needs at least 8 entries or the loop throws ArrayIndexOutOfBoundsException.
            for (int k = 0; k < 4; k++) {
                out.writeShort(items[k * 2]);
                out.writeByte(items[k * 2 + 1]);
            }
            // Three zero bytes, then all-zero blocks each preceded by its length: 3360 and 224
            // bytes under int lengths, and 28 bytes under a byte length.
            out.write(new byte[] {0, 0, 0});
            out.writeInt(3360);
            out.write(new byte[3360]);
            out.writeInt(224);
            out.write(new byte[224]);
            out.writeByte(28);
            out.write(new byte[28]);
            // The tail is entryKind, 1, exit side 3, then the ints -8 and -32; the whole record
            // comes to 3681 bytes.
            out.write(new byte[] {(byte) entryKind, 1, 3});
            out.writeInt(-8);
            out.writeInt(-32);
            return bytes.toByteArray();
        } catch (IOException ex) {
            // ByteArrayOutputStream never fails a write, but DataOutputStream declares
            // IOException, so the exception is rethrown unchecked to keep callers free of throws
            // clauses.
            throw new RuntimeException(ex);
        }
    }

    private static boolean hasSave() throws Exception {
        // Checks for the store itself by name, not for a record inside it.
        return Arrays.asList(RecordStore.listRecordStores()).contains("s");
    }

    // Flags and MingEmperor state are read as fields: many reflective calls of one method make
    // the JDK generate an accessor class that the MIDlet class loader cannot load.
    private static int flagsState(Phone phone) {
        return phone.intOf("Flags", "state");
    }

    private static int visibleItems(Phone phone) {
        // The array has 5 entries without a save and 6 when continue is listed.
        return ((int[]) phone.field(phone.field(phone.midlet(), "mainMenu"), "visibleItems")).length;
    }

    private static String position(Phone phone) {
        Object player = phone.get("MingEmperor", "player");
        // posX and posY are 16.16 fixed point; shifting right by 16 keeps the whole pixel, so 176
        // * 65536 + 30000 reads as 176.
        return (((Integer) phone.field(player, "posX")).intValue() >> 16) + ","
                + (((Integer) phone.field(player, "posY")).intValue() >> 16);
    }
}
