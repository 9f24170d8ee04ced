/*
 * Drives the whole MIDlet through Phone, key by key. Each test writes a saved game with save,
 * continues it and walks into a monster group with enterTheGroup. It then fights with fight, which
 * holds the direction key toward the nearest living enemy. State is read from MingEmperor's static
 * fields and its objects by reflection: mode 0 is the world and 1 the battle stage, while state 2
 * is playing and 5 the result dialog. Every println(String) is copied into log for each test, so
 * assertQuietLog can fail on any logged error or exception.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 9 and 10: battles (field group, boss stage, skills, potions, victory, defeat) and the game
 * menu. Battles are fought by keys: the player walks into the nearest enemy (a bump is a hit).
 */
public class BattleTest {
    // enabledFlags: 0 sword, 1 guard, 2 potion (revive) charges, 4..7 the four skills.
    private static final int[] ALL_SKILLS = {1, 0, 2, 0, 1, 1, 1, 1};
    /**
     * Only flag 0 is set, so the player has no potion charge or skill; the defeat tests rely on
     * this.
     */
    private static final int[] NO_SKILLS = {1, 0, 0, 0, 0, 0, 0, 0};

    private PrintStream console;
    private ByteArrayOutputStream log;

    @Before
    public void watchTheLog() {
        // The real console is kept so that restoreTheConsole can put it back after each test.
        console = System.out;
        log = new ByteArrayOutputStream();
        final PrintStream copy = new PrintStream(log, true);
        // Only println(String) is overridden, so output through other print methods is not copied
        // into log.
        System.setOut(new PrintStream(console, true) {
            public void println(String line) {
                copy.println(line);
                super.println(line);
            }
        });
    }

    @After
    public void restoreTheConsole() {
        // Without this, every later test would write into this test's log.
        System.setOut(console);
    }

    @Test
    public void fieldBattleIsWonForExperienceMoneyAndALevel() {
        // A wiped store makes this start a first start, so the two 5 presses begin a new game.
        Phone.wipeRecordStores();
        Phone phone = Phone.startToMenu();
        phone.press(Canvas.KEY_NUM5);
        phone.press(Canvas.KEY_NUM5);
        waitForWorld(phone, 0);
        // Walking east for 1.5 s leaves stage 0; the wait then checks that stage 4's world map is
        // loaded.
        phone.hold(Canvas.KEY_NUM6, 1500);
        waitForWorld(phone, 4);
        enterTheGroup(phone, Canvas.KEY_NUM6);
        // The field group's arena is 29, while the boss test expects 28.
        assertEquals("battle arena", 29, ((Integer) phone.field(phone.midlet(), "seedOffset")).intValue());
        assertEquals(2, phone.intOf("MingEmperor", "enemyCount"));
        assertEquals(4, intField(phone, enemy(phone, 0), "hp"));

        // The new player starts at 15 hp, so a lowest value below 15 means at least one enemy hit
        // landed.
        int lowestHp = fight(phone);
        assertTrue("the bolts hit the player", lowestHp < 15);
        assertEquals(2, intField(phone, phone.midlet(), "killCount"));
        // The first 5 closes the result dialog and the second returns to the world map.
        phone.press(Canvas.KEY_NUM5);
        phone.press(Canvas.KEY_NUM5);
        waitForWorld(phone, 4);
        assertEquals(1, phone.intOf("MingEmperor", "clearCount"));
        assertEquals(10, intField(phone, phone.midlet(), "experience"));
        assertEquals(112, intField(phone, phone.midlet(), "money"));
        assertEquals("one level up", 1, intField(phone, phone.midlet(), "expLevel"));
        assertEquals(18, intField(phone, player(phone), "maxHp"));
        assertQuietLog();
    }

    @Test
    public void gameMenuSwitchesTabsAndItsListsStayInBounds() throws IOException {
        // With maxHp 15, save writes expLevel 0 and level 1, the fresh-player values.
        Phone phone = Phone.continueSavedGame(save(4, 15, 15, new int[0], ALL_SKILLS));
        Object game = phone.midlet();
        // Key 0 opens the game menu (state 3), and at the end of the test it closes it again
        // (state 2).
        phone.press(Canvas.KEY_NUM0);
        phone.waitForGameState(3);
        assertEquals(0, intField(phone, game, "cursorIndex"));
        phone.press(Canvas.KEY_NUM8, 3);
        assertEquals("the status list fits, so it does not scroll", 0, intField(phone, game, "cycleStep"));
        // Key 3 moves one tab forward and key 1 one tab back across four tabs: 0 becomes 2 here, 2
        // becomes 0 further on, and 0 becomes 3 on the way back.
        phone.press(Canvas.KEY_NUM3, 2);
        assertEquals("skill tab", 2, intField(phone, game, "cursorIndex"));
        phone.press(Canvas.KEY_NUM6);
        assertEquals(1, intField(phone, game, "selectedSlot"));
        // From slot 1, two presses left give 0 and then 3, so the four slots wrap.
        phone.press(Canvas.KEY_NUM4, 2);
        assertEquals("slots wrap", 3, intField(phone, game, "selectedSlot"));
        phone.press(Canvas.KEY_NUM5);
        assertTrue(((Boolean) phone.field(game, "active")).booleanValue());
        phone.press(Canvas.KEY_NUM8);
        assertEquals(0, intField(phone, game, "pageIndex"));
        phone.press(Canvas.KEY_NUM5);
        phone.press(Canvas.KEY_NUM3, 2);
        assertEquals("tabs wrap forward", 0, intField(phone, game, "cursorIndex"));
        phone.press(Canvas.KEY_NUM1);
        assertEquals("and back", 3, intField(phone, game, "cursorIndex"));
        phone.press(Canvas.KEY_NUM0);
        phone.waitForGameState(2);
        assertQuietLog();
    }

    @Test
    public void skillsSwitchCastOnlyWhenChargedAndPotionsHealOnlyTheHurt() throws IOException {
        // Hp 99 of 99 starts the player at full health, so the first potion press must not be
        // spent.
        Phone phone = Phone.continueSavedGame(save(23, 99, 99, new int[0], ALL_SKILLS));
        Object game = phone.midlet();
        enterTheGroup(phone, Canvas.KEY_NUM8);
        // One '*' moves magicSlot from 0 to 1.
        phone.press('*');
        assertEquals(1, intField(phone, game, "magicSlot"));
        phone.press(Canvas.KEY_NUM9);
        assertEquals("full hp spends no potion", 2, flags(phone)[2]);
        // Energy just after loading is below the 8000 that waitForCharge treats as charged, so the
        // next 5 must leave the state at 2.
        assertTrue(intField(phone, game, "energy") < 8000);
        phone.press(Canvas.KEY_NUM5);
        assertEquals("not charged: no cast", 2, phone.intOf("MingEmperor", "state"));

        waitForCharge(phone);
        Object cos = phone.call("MingEmperor", "cosFixed", new Object[] {new Integer(0)});
        assertTrue("the charge ring starts to the right", ((Integer) cos).intValue() > 32000);
        phone.press(Canvas.KEY_NUM5);
        // A charged cast switches to state 10 and spends the energy, bringing it back below 8000.
        assertEquals("the skill name banner", 10, phone.intOf("MingEmperor", "state"));
        assertTrue(intField(phone, game, "energy") < 8000);

        // setInt only reaches public fields; after this the test waits for the banner to end
        // (state 2) before using a potion.
        setInt(phone, player(phone), "hp", 50);
        phone.waitForGameState(2);
        phone.press(Canvas.KEY_NUM9);
        // A potion at 50 of 99 hp restores the full 99 and takes the charges from 2 to 1.
        assertEquals(99, intField(phone, player(phone), "hp"));
        assertEquals(1, flags(phone)[2]);
        assertQuietLog();
    }

    @Test
    public void bossStageRunsItsEffectsAndIsWon() throws IOException {
        // Followers 0 and 1 are hired, so the boss stage starts with company.
        Phone phone = Phone.continueSavedGame(save(23, 99, 99, new int[] {0, 1}, ALL_SKILLS));
        Object game = phone.midlet();
        enterTheGroup(phone, Canvas.KEY_NUM8);
        assertEquals("boss arena", 28, intField(phone, game, "seedOffset"));
        Object boss = enemy(phone, 0);
        assertEquals(8, intField(phone, boss, "type"));
        assertEquals(80, intField(phone, boss, "hp"));
        byte[] map = (byte[]) phone.get("MingEmperor", "mapData");
        int width = phone.intOf("MingEmperor", "mapWidthTiles");
        int height = phone.intOf("MingEmperor", "mapHeightTiles");
        // mapData is row-major, so this is the middle tile of the bottom row; with width 20 and
        // height 10 it would be 9 * 20 + 10 = 190.
        assertEquals("the escape hole", 0, map[(height - 1) * width + width / 2]);

        // Skill slot 3 (flag 7): the wave drawn turned through DirectGraphics, then 40 to all.
        phone.press('*', 3);
        // Three '*' presses from slot 0 select slot 3.
        assertEquals(3, intField(phone, game, "magicSlot"));
        waitForCharge(phone);
        // Final copies of these locals let the anonymous Check read them.
        final Object target = boss;
        final int before = intField(phone, boss, "hp");
        phone.press(Canvas.KEY_NUM5);
        // A drop of at least 30 from the hp before the cast shows the wave landed.
        phone.waitFor("the wave to hit the boss", new Phone.Check() {
            public boolean done(Phone p) {
                return intField(p, target, "hp") <= before - 30;
            }
        });

        // The rest of the 80 hp would take long: lowered by reflection, then finished by bumps.
        setInt(phone, boss, "hp", 1);
        fight(phone);
        phone.press(Canvas.KEY_NUM5);
        phone.press(Canvas.KEY_NUM5);
        // The two 5 presses close the result dialog, and the player returns to stage 23's world
        // map.
        waitForWorld(phone, 23);
        // The money rises from the saved 100 to 180.
        assertEquals(180, intField(phone, game, "money"));
        assertTrue(intField(phone, game, "experience") >= 30);
        assertQuietLog();
    }

    @Test
    public void defeatSavesHalfHpAndReloadsTheStage() throws Exception {
        // At 2 of 15 hp, with no potion to revive, the fight ends in defeat.
        Phone phone = Phone.continueSavedGame(save(4, 2, 15, new int[0], NO_SKILLS));
        enterTheGroup(phone, Canvas.KEY_NUM6);
        fight(phone);
        assertEquals("defeat dialog", 4, intField(phone, phone.midlet(), "dialogMode"));
        // 7 is half of maxHp 15, rounded down, written into byte 20 of the save.
        assertEquals("hp in the save", 7, savedHp());
        phone.press(Canvas.KEY_NUM5);
        waitForWorld(phone, 4);
        assertEquals(7, intField(phone, player(phone), "hp"));
        // clearCount stays 0, so a lost battle does not count as a clear.
        assertEquals(0, phone.intOf("MingEmperor", "clearCount"));
        assertQuietLog();
    }

    @Test
    public void lostBossSendsThePlayerToTheFieldDoor() throws Exception {
        Phone phone = Phone.continueSavedGame(save(23, 2, 15, new int[0], NO_SKILLS));
        enterTheGroup(phone, Canvas.KEY_NUM8);
        fight(phone);
        assertEquals(4, intField(phone, phone.midlet(), "dialogMode"));
        phone.press(Canvas.KEY_NUM5);
        waitForWorld(phone, 4);
        // posX >> 16 drops the 16 fraction bits; 21 * 16 + 8 = 344 pixels is where the door puts
        // the player.
        assertEquals("at door D2 of map4", 21 * 16 + 8, intField(phone, player(phone), "posX") >> 16);
        assertEquals(7, intField(phone, player(phone), "hp"));
    }

    @Test
    public void hiredFollowersHitTheEnemies() throws IOException {
        // At 99 hp with two followers, the player is never in danger while only the followers
        // attack.
        Phone phone = Phone.continueSavedGame(save(4, 99, 99, new int[] {0, 1}, NO_SKILLS));
        enterTheGroup(phone, Canvas.KEY_NUM6);
        phone.waitFor("a follower's hit while the player stands", new Phone.Check() {
            public boolean done(Phone p) {
                // Both enemies start at 4 hp in this group, so a total under 8 means someone hit
                // one.
                return intField(p, enemy(p, 0), "hp") + intField(p, enemy(p, 1), "hp") < 8;
            }
        });
        assertQuietLog();
    }

    @Test
    public void aSideHitAfterAnUpwardOnePushesStraightSideways() throws Exception {
        Phone phone = Phone.continueSavedGame(save(4, 99, 99, new int[0], NO_SKILLS));
        enterTheGroup(phone, Canvas.KEY_NUM6);
        Object me = player(phone);
        Object target = enemy(phone, 0);
        // setKnockback is private, so it is reached by reflection with the player's own class as
        // its parameter type.
        java.lang.reflect.Method hit = me.getClass().getDeclaredMethod("setKnockback", new Class[] {me.getClass()});
        hit.setAccessible(true);
        // Facing 1 pushes up, shown by the negative knockY.
        setInt(phone, me, "facing", 1);
        hit.invoke(me, new Object[] {target});
        assertEquals(-5984, intField(phone, target, "knockY"));
        // Facing 3 must set knockX and also zero the knockY left by the hit before.
        setInt(phone, me, "facing", 3);
        hit.invoke(me, new Object[] {target});
        assertEquals(5984, intField(phone, target, "knockX"));
        assertEquals(0, intField(phone, target, "knockY"));
    }

    /** Walks into the monster group until the battle stage is playing. */
    private static void enterTheGroup(Phone phone, int key) {
        phone.pause(2200); // the player is busy for 2 s after a load
        // At most 16 holds of 400 ms, stopping as soon as mode leaves 0.
        for (int i = 0; i < 16 && phone.intOf("MingEmperor", "mode") == 0; i++) {
            phone.hold(key, 400);
        }
        // The stage switches mode before it starts playing, so the wait also needs state 2.
        phone.waitFor("the battle stage", new Phone.Check() {
            public boolean done(Phone p) {
                return p.intOf("MingEmperor", "mode") == 1 && p.intOf("MingEmperor", "state") == 2;
            }
        });
    }

    /** Walks into the nearest living enemy until the result dialog (state 5); the lowest hp seen. */
    private static int fight(Phone phone) {
        int lowest = intField(phone, player(phone), "hp");
        // Up to 200 steps of about 350 ms each; the loop ends early once the result dialog (state
        // 5) appears.
        for (int i = 0; i < 200 && phone.intOf("MingEmperor", "state") != 5; i++) {
            Object me = player(phone);
            int x = intField(phone, me, "posX") >> 16;
            int y = intField(phone, me, "posY") >> 16;
            int best = Integer.MAX_VALUE;
            int key = 0;
            // Picks the living enemy with the smallest |dx| + |dy|. The key follows the larger
            // axis, and a tie goes vertical: dx 3, dy -5 gives KEY_NUM2, moving up because y grows
            // downward.
            for (int k = 0; k < phone.intOf("MingEmperor", "enemyCount"); k++) {
                Object e = enemy(phone, k);
                int dx = (intField(phone, e, "posX") >> 16) - x;
                int dy = (intField(phone, e, "posY") >> 16) - y;
                if (intField(phone, e, "hp") > 0 && Math.abs(dx) + Math.abs(dy) < best) {
                    best = Math.abs(dx) + Math.abs(dy);
                    key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4)
                            : (dy > 0 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
                }
            }
            // key stays 0 when no enemy is alive, so the step only waits for the result.
            if (key != 0) {
                phone.hold(key, 250);
            } else {
                phone.pause(250);
            }
            lowest = Math.min(lowest, intField(phone, player(phone), "hp"));
        }
        // Still waits here, because the loop may have stopped at 200 steps; waitFor fails after 15
        // s.
        phone.waitForGameState(5);
        return lowest;
    }

    private static void waitForCharge(Phone phone) {
        final Object game = phone.midlet();
        phone.waitFor("a charged skill", new Phone.Check() {
            public boolean done(Phone p) {
                // state 2 is required too, so energy read during a cast banner does not count.
                return intField(p, game, "energy") >= 8000 && p.intOf("MingEmperor", "state") == 2;
            }
        });
    }

    private static void waitForWorld(Phone phone, final int stage) {
        phone.waitFor("the world map of stage " + stage, new Phone.Check() {
            public boolean done(Phone p) {
                // A non-null player, state 2 and mode 0 together mark a loaded world map on the
                // given stage.
                return p.get("MingEmperor", "player") != null && p.intOf("MingEmperor", "state") == 2
                        && p.intOf("MingEmperor", "mode") == 0 && p.intOf("MingEmperor", "stageIndex") == stage;
            }
        });
    }

    private void assertQuietLog() {
        String[] lines = log.toString().split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].toLowerCase();
            // The match ignores case; the one exempted line is matched by its exact text.
            if ((line.indexOf("error") >= 0 || line.indexOf("exception") >= 0)
                    && lines[i].indexOf("deletaGameRecord error") < 0) {
                fail("logged: " + lines[i]);
            }
        }
    }

    private static Object player(Phone phone) {
        return phone.get("MingEmperor", "player");
    }

    private static Object enemy(Phone phone, int index) {
        return ((Object[]) phone.get("MingEmperor", "enemies"))[index];
    }

    private static int[] flags(Phone phone) {
        return (int[]) phone.get("MingEmperor", "enabledFlags");
    }

    private static int intField(Phone phone, Object owner, String name) {
        return ((Integer) phone.field(owner, name)).intValue();
    }

    private static void setInt(Phone phone, Object owner, String name, int value) {
        try {
            // getField finds public fields only, unlike Phone.field, so setInt works only on
            // public int fields.
            java.lang.reflect.Field f = owner.getClass().getField(name);
            f.setInt(owner, value);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** The hp byte of the saved game (offset 20 in saveGameRecords' order). */
    private static int savedHp() throws Exception {
        // Reads the emulator's file store directly, the same one the running MIDlet writes.
        RecordStore store = RecordStore.openRecordStore("s", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // & 0xff reads the byte as 0..255 instead of a signed value.
        return record[20] & 0xff;
    }

    /**
     * Record 1 of store "s" in saveGameRecords' order: chapter 0, clearCount 0, money 100, level 7
     * (expLevel 28); on stage 23 the player stands at its door, elsewhere at the west gap.
     */
    private static byte[] save(int stage, int hp, int maxHp, int[] followers, int[] flags) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The byte order must match saveGameRecords exactly; stage is written first.
        out.writeByte(stage);
        // Stages below 23 are copied into the second byte, and 23 writes 0 there.
        out.writeByte(stage < 23 ? stage : 0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeInt(0);
        out.writeByte(0);
        out.writeInt(100);
        out.writeInt(0);
        // Each pair of writes depends only on maxHp 15 versus any other value.
        out.writeByte(maxHp == 15 ? 0 : 28);
        out.writeByte(maxHp == 15 ? 1 : 7);
        out.writeByte(1);
        out.writeByte(hp);
        out.writeByte(maxHp);
        // A count is followed by exactly three follower slots, with -1 padding the unused ones.
        out.writeByte(followers.length);
        for (int i = 0; i < 3; i++) {
            out.writeByte(i < followers.length ? followers[i] : -1);
        }
        // flags must have at least 8 entries; each is written as one byte.
        for (int i = 0; i < 8; i++) {
            out.writeByte(flags[i]);
        }
        for (int i = 0; i < 4; i++) {
            out.writeShort(-1);
            out.writeByte(0);
        }
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        // Each block is an int length followed by that many bytes: 28 * 20 * 6 = 3360 zeros, then
        // 28 * 8 = 224 ones.
        out.writeInt(28 * 20 * 6);
        out.write(new byte[28 * 20 * 6]);
        out.writeInt(28 * 8);
        for (int i = 0; i < 28 * 8; i++) {
            out.writeByte(1);
        }
        out.writeByte(28);
        out.write(new byte[28]);
        // Both bytes are 1 only on stage 23, which places the player at its door.
        boolean door = stage == 23;
        out.writeByte(door ? 1 : 0);
        out.writeByte(door ? 1 : 0);
        out.writeByte(3);
        out.writeInt(-8);
        out.writeInt(-32);
        return bytes.toByteArray();
    }
}
