/*
 * Plays a new game on the world map through Phone, holding direction keys until a condition on the
 * player's pixel position or the game state holds. It then checks money, followers, items and
 * flags read by reflection. Before each test the record stores are wiped and a new game is walked
 * to a loaded map 0, so every test starts at x 440 with 100 money. Texts show as game state 4 and
 * the shops use their own states. The helpers hold keys through MIDletBridge's display, so a key
 * stays down until it is released.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Jobs 7 and 8: walking the world map (pickups, walls, exits, the save on each load, the quest
 * text) and the NPCs on map0's row 27 with their shops.
 */
public class WorldMapTest {
    // String table ids: purchase done / failed, money pickup, mercenary hire, talker.
    private static final int BOUGHT = 43;
    private static final int SHORT_OF_MONEY = 41;
    // NPC sprite x on map0 row 27 (from the data notes).
    private static final int MERCENARY_X = 376;
    /**
     * Each NPC stands at one of these x values on row 27, and walkToNpc stops within 4 pixels to
     * the right of it.
     */
    private static final int POTION_X = 312;
    private static final int REQUEST_X = 248;
    private static final int EXCHANGE_X = 184;
    private static final int TALKER_X = 120;

    /**
     * The Phone and MIDlet of the current test, set again by newGame before each test.
     */
    private Phone phone;
    private Object game;

    @Before
    public void newGame() {
        Phone.wipeRecordStores();
        phone = Phone.startToMenu();
        game = phone.midlet();
        phone.press(Canvas.KEY_NUM5);
        phone.waitForGameState(12);
        phone.press(Canvas.KEY_NUM5);
        // Waits until map 0 is fully loaded and its effect has run out, so that keys reach the
        // map.
        waitForMap(0);
    }

    @Test
    public void walkPickUpMoneyLeaveByTheEastExitAndSeeTheQuestText() {
        // Walking left from x 440 picks up money: 100 becomes 120 and a text opens with actionType
        // 37.
        assertEquals(440, x());
        hold(Canvas.KEY_NUM4, new Phone.Check() {
            public boolean done(Phone p) {
                return phone.gameState() == 4;
            }
        });
        assertTrue(x() < 440);
        assertEquals(37, actionType());
        assertEquals(120, money());
        phone.press(Canvas.KEY_NUM5);
        assertEquals(2, phone.gameState());

        // Holding 6 walks out of the east exit until stage 4 loads. The load itself writes the
        // save, whose first byte is the stage.
        hold(Canvas.KEY_NUM6, new Phone.Check() {
            public boolean done(Phone p) {
                return stage() == 4;
            }
        });
        waitForMap(4);
        assertEquals("the stage is saved on load", 4, savedRecord()[0]);

        // A second of pressing up leaves y at or below tile row 9, which is 144 pixels.
        phone.hold(Canvas.KEY_NUM2, 1000);
        assertTrue("the wall above the west vestibule stops the player", y() >= 9 * 16);

        // # opens a text whose actionType matches chosenIndex, and 5 closes it.
        phone.press(Canvas.KEY_POUND);
        assertEquals(4, phone.gameState());
        assertEquals(intOf(game, "chosenIndex"), actionType());
        phone.press(Canvas.KEY_NUM5);
        assertEquals(2, phone.gameState());
    }

    @Test
    public void aType14TriggerSpriteIsBuiltOnTheNpcSheet() throws Exception {
        // Triggers other than type 10 get the sheet of Unit.TYPE_INDEX[14], slot 10.
        Image sheet = ((Image[]) phone.field(game, "unitImages"))[10];
        // Builds a Unit directly through its (int, int, Image) constructor by reflection; type 14
        // on sheet 10 must yield frames one fifth of the sheet's width.
        Object marker = phone.type("Unit").getConstructor(new Class[] {int.class, int.class, Image.class})
                .newInstance(new Object[] {new Integer(2), new Integer(14), sheet});
        assertEquals(sheet.getWidth() / 5, intOf(marker, "frameWidth"));
    }

    @Test
    public void aSecondTextInTheGameIsPaintedInItsBox() {
        // #, 5, # opens a text, closes it and opens another, so the second text is the one
        // checked.
        phone.press(Canvas.KEY_POUND);
        phone.press(Canvas.KEY_NUM5);
        phone.press(Canvas.KEY_POUND);
        assertEquals(4, phone.gameState());
        // 300 ms lets a frame be painted into backBuffer before it is read.
        Phone.pause(300);
        // showDialog(String) shows the in-game texts in this colour; a smoothed font gives its
        // strokes shades near it.
        int textColour = -12505831;
        int width = intOf(game, "panelWidth");
        int height = intOf(game, "panelHeight");
        int[] box = new int[width * height];
        ((Image) phone.field(game, "backBuffer")).getRGB(box, 0, width, intOf(game, "panelX"), intOf(game, "panelY"), width, height);
        boolean painted = false;
        // A pixel passes when its blue, green and red (shifts 0, 8 and 16) are each within 32 of
        // the text colour; alpha at shift 24 is ignored. The loop stops at the first passing
        // pixel.
        for (int i = 0; i < box.length && !painted; i++) {
            painted = true;
            for (int shift = 0; shift < 24; shift += 8) {
                painted &= Math.abs((box[i] >> shift & 255) - (textColour >> shift & 255)) <= 32;
            }
        }
        assertTrue("the second text's body is painted", painted);
    }

    @Test
    public void hiredMercenaryFollowsAndThePotionShopRefusesWhenMoneyIsShort() {
        // Hiring (state 11, key 1) costs 60 of the starting 100, which leaves 40 money and one
        // follower.
        walkToNpc(MERCENARY_X);
        phone.press(Canvas.KEY_NUM5);
        assertEquals(11, phone.gameState());
        phone.press(Canvas.KEY_NUM1);
        assertEquals(4, phone.gameState());
        assertEquals(BOUGHT, actionType());
        assertEquals(100 - 60, money());
        assertEquals(1, followers());
        // Two presses of 5 close the texts and return to the map.
        phone.press(Canvas.KEY_NUM5);
        phone.press(Canvas.KEY_NUM5);
        assertEquals(2, phone.gameState());

        walkLeftTo(POTION_X);
        Object follower = ((Object[]) phone.get("MingEmperor", "friendObjects"))[0];
        // After the walk, the follower stays within 32 pixels of the player on both axes.
        assertTrue(Math.abs(pos(follower, "posX") - x()) <= 32);
        assertTrue(Math.abs(pos(follower, "posY") - y()) <= 32);

        phone.press(Canvas.KEY_NUM5);
        assertEquals(6, phone.gameState());
        // At 40 money the potion is refused, and the potion count enabledFlags[2] stays 0.
        phone.press(Canvas.KEY_NUM1);
        assertEquals(SHORT_OF_MONEY, actionType());
        assertEquals(40, money());
        assertEquals(0, enabledFlag(2));
        phone.press(Canvas.KEY_NUM5);
        assertEquals(2, phone.gameState());
    }

    @Test
    public void secondMercenaryIsRefusedWithoutTakingMoneyWhenShort() {
        walkToNpc(MERCENARY_X);
        phone.press(Canvas.KEY_NUM5);
        phone.press(Canvas.KEY_NUM1);
        phone.press(Canvas.KEY_NUM5);
        assertEquals(11, phone.gameState());
        // Key 3 asks for a second mercenary; at 40 money it is refused, and neither the money nor
        // the follower count changes.
        phone.press(Canvas.KEY_NUM3);
        assertEquals(4, phone.gameState());
        assertEquals(SHORT_OF_MONEY, actionType());
        assertEquals(40, money());
        assertEquals(1, followers());
    }

    @Test
    public void potionsAreSoldUntilTheMoneyRunsOut() {
        walkToNpc(POTION_X);
        phone.press(Canvas.KEY_NUM5);
        assertEquals(6, phone.gameState());
        // Two potions take 100 money to 0, so each costs 50 here, counting 1 and then 2 in
        // enabledFlags[2]; the third is refused.
        for (int i = 1; i <= 2; i++) {
            phone.press(Canvas.KEY_NUM1);
            assertEquals(BOUGHT, actionType());
            assertEquals(i, enabledFlag(2));
            phone.press(Canvas.KEY_NUM5);
        }
        phone.press(Canvas.KEY_NUM1);
        assertEquals(SHORT_OF_MONEY, actionType());
        assertEquals(0, money());
        assertEquals(2, enabledFlag(2));
    }

    @Test
    public void requestWithoutTheItemIsRefused() {
        walkToNpc(REQUEST_X);
        phone.press(Canvas.KEY_NUM5);
        assertEquals(7, phone.gameState());
        // Without the item the request is refused: money stays 100 and enabledFlags[0] stays 1.
        phone.press(Canvas.KEY_NUM1);
        assertEquals(SHORT_OF_MONEY, actionType());
        assertEquals(100, money());
        assertEquals(1, enabledFlag(0));
    }

    @Test
    public void aNewGameForgetsTheMercenaryOfTheLastGame() {
        walkToNpc(MERCENARY_X);
        phone.press(Canvas.KEY_NUM5);
        phone.press(Canvas.KEY_NUM1);
        phone.press(Canvas.KEY_NUM5, 2);
        assertEquals(1, followers());
        // The right soft key leaves for the menu, which is ready once the state is 0 and
        // introPhase is 9.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("main menu", new Phone.Check() {
            public boolean done(Phone p) {
                return p.state() == 0 && p.introPhase() == 9;
            }
        });
        // 8 moves past continue to new game, and the two presses of 5 select it and get past the
        // notice.
        phone.press(Canvas.KEY_NUM8);
        phone.press(Canvas.KEY_NUM5);
        phone.press(Canvas.KEY_NUM5);
        phone.waitForGameState(12);
        phone.press(Canvas.KEY_NUM5);
        waitForMap(0);
        // The new game starts with no follower, and hiring works again.
        assertEquals(0, followers());
        walkToNpc(MERCENARY_X);
        phone.press(Canvas.KEY_NUM5);
        phone.press(Canvas.KEY_NUM1);
        assertEquals(BOUGHT, actionType());
        assertEquals(1, followers());
    }

    @Test
    public void requestTakesThePickedUpItemAndTheMoney() {
        // The first walk left stops at the money pickup text. After that text is closed, the
        // second walk stops at the item pickup, which fills slot 0 with item 494.
        hold(Canvas.KEY_NUM4, untilText());
        phone.press(Canvas.KEY_NUM5);
        hold(Canvas.KEY_NUM4, untilText());
        assertEquals(494, ((short[]) phone.field(game, "itemIds"))[0]);
        phone.press(Canvas.KEY_NUM5);
        walkToNpc(REQUEST_X);
        phone.press(Canvas.KEY_NUM5);
        assertEquals(7, phone.gameState());
        // The request takes 100 of the 120 money along with the item, which clears slot 0 to -1
        // and raises enabledFlags[0] from 1 to 2.
        phone.press(Canvas.KEY_NUM1);
        assertEquals(BOUGHT, actionType());
        assertEquals(120 - 100, money());
        assertEquals(-1, ((short[]) phone.field(game, "itemIds"))[0]);
        assertEquals(2, enabledFlag(0));
    }

    @Test
    public void exchangeAndTalkerShowTheirTextsAndCloseWith8Or5() {
        walkToNpc(EXCHANGE_X);
        phone.press(Canvas.KEY_NUM5);
        assertEquals(4, phone.gameState());
        assertEquals(40, actionType());
        // The exchange text (actionType 40) closes with 8, and the talker's text (56) closes with
        // 5.
        phone.press(Canvas.KEY_NUM8);
        assertEquals(2, phone.gameState());
        walkLeftTo(TALKER_X);
        phone.press(Canvas.KEY_NUM5);
        assertEquals(4, phone.gameState());
        assertEquals(56, actionType());
        phone.press(Canvas.KEY_NUM5);
        assertEquals(2, phone.gameState());
    }

    private Phone.Check untilText() {
        return new Phone.Check() {
            public boolean done(Phone p) {
                return phone.gameState() == 4;
            }
        };
    }

    private void walkToNpc(int npcX) {
        // Walks up until y is 468 or less, then walks left, so the player is on the NPCs' row
        // before closing in.
        hold(Canvas.KEY_NUM2, new Phone.Check() {
            public boolean done(Phone p) {
                return y() <= 468;
            }
        });
        walkLeftTo(npcX);
    }

    private void walkLeftTo(final int targetX) {
        hold(Canvas.KEY_NUM4, new Phone.Check() {
            public boolean done(Phone p) {
                // Stops once x is targetX + 4 or less, so a step that passes the target still ends
                // the walk.
                return x() <= targetX + 4;
            }
        });
    }

    private void hold(int key, Phone.Check until) {
        // Presses through the display directly so the key stays held while waitFor polls. The
        // finally block releases the key even when the wait fails, so no key stays down for later
        // steps.
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        try {
            phone.waitFor("walking with key " + key, until);
        } finally {
            display.keyReleased(key);
        }
        // Waits 150 ms after the release before the caller reads positions or presses again.
        Phone.pause(150);
    }

    private void waitForMap(final int stage) {
        phone.waitFor("map " + stage + " loaded", new Phone.Check() {
            public boolean done(Phone p) {
                // The map counts as loaded when the game is in state 2 on the wanted stage,
                // finished is set, and effectTimer is down to 0 or less.
                return phone.gameState() == 2 && stage() == stage
                        && ((Boolean) p.field(game, "finished")).booleanValue()
                        && intOf(game, "effectTimer") <= 0;
            }
        });
    }

    private byte[] savedRecord() {
        // Reads record 1 of store s through the game's own Flags.readRecord.
        return (byte[]) phone.call("Flags", "readRecord", new Object[] {"s", new Integer(1)});
    }

    private int stage() {
        return phone.intOf("MingEmperor", "stageIndex");
    }

    private int actionType() {
        return intOf(game, "actionType");
    }

    private int money() {
        return intOf(game, "money");
    }

    private int enabledFlag(int i) {
        return ((int[]) phone.get("MingEmperor", "enabledFlags"))[i];
    }

    private int followers() {
        return intOf(phone.get("MingEmperor", "player"), "companionCount");
    }

    private int x() {
        return pos(phone.get("MingEmperor", "player"), "posX");
    }

    private int y() {
        return pos(phone.get("MingEmperor", "player"), "posY");
    }

    private int pos(Object unit, String name) {
        // Shifting right by 16 turns a 16.16 fixed-point coordinate into whole pixels.
        return intOf(unit, name) >> 16;
    }

    private int intOf(Object owner, String name) {
        // Going through Number covers Integer, Short or Byte fields alike.
        return ((Number) phone.field(owner, name)).intValue();
    }
}
