/*
 * Checks the path from launch to the main menu and the menu's own screens by pressing keys through
 * Phone and reading the MIDlet's fields by reflection. Each test starts from wiped record stores,
 * so the menu has five items without continue and the sound option begins at 0. Calling
 * startToMenu a second time shows what survives a restart.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 1-4 and 13: start, main menu, help and about, settings, exit.
 */
public class StartAndMenuTest {
    // Without a saved game the menu reads 新游戏, 设置, 帮助, 关于, 退出.
    private static final int SETTINGS = 1;
    /**
     * These are cursor indices: a press of 8 moves down one, so pressing 8 index times from the
     * top reaches the item.
     */
    private static final int HELP = 2;
    private static final int ABOUT = 3;
    private static final int EXIT = 4;

    @Before
    public void firstStart() {
        Phone.wipeRecordStores();
    }

    @Test
    public void startShowsBothSplashesStartsTheMusicAndReachesTheMenu() {
        Phone phone = Phone.start();
        final Object game = phone.midlet();
        // The first splash is splashPhase 0 with its image loaded. Key 1 skips to phase 2, and key
        // 1 again skips to the cover animation, which ends at introPhase 9.
        phone.waitFor("first splash", new Phone.Check() {
            public boolean done(Phone p) {
                return ((Integer) p.field(game, "splashPhase")).intValue() == 0;
            }
        });
        assertNotNull(phone.field(game, "splashImage1"));
        phone.press(Canvas.KEY_NUM1);
        phone.waitFor("second splash", new Phone.Check() {
            public boolean done(Phone p) {
                return ((Integer) p.field(game, "splashPhase")).intValue() == 2;
            }
        });
        phone.press(Canvas.KEY_NUM1);
        phone.waitFor("cover animation done", new Phone.Check() {
            public boolean done(Phone p) {
                return p.introPhase() == 9;
            }
        });
        // The menu is state 0, screen 1, with the music looping on sound id 49.
        assertEquals(0, phone.state());
        assertEquals(1, phone.screen());
        Object sound = phone.field(game, "sound");
        assertEquals(49, ((Integer) phone.field(sound, "loopingId")).intValue());
    }

    @Test
    public void cursorStaysWithinTheItems() {
        Phone phone = Phone.startToMenu();
        int[] visible = (int[]) phone.field(phone.field(phone.midlet(), "mainMenu"), "visibleItems");
        assertEquals("继续游戏 is hidden without a saved game", 5, visible.length);
        // From 0, one 8 gives 1. Three presses of 2 stop at 0 rather than wrapping. Eight presses
        // of 8 stop at index 4, the last of five.
        phone.press(Canvas.KEY_NUM8);
        assertEquals(1, phone.cursor());
        phone.press(Canvas.KEY_NUM2, 3);
        assertEquals(0, phone.cursor());
        phone.press(Canvas.KEY_NUM8, 8);
        assertEquals(visible.length - 1, phone.cursor());
    }

    @Test
    public void helpAndAboutOpenAndGoBack() {
        Phone phone = Phone.startToMenu();
        phone.press(Canvas.KEY_NUM8, HELP);
        phone.press(Canvas.KEY_NUM5);
        assertEquals(MainMenuScreens.HELP, phone.screen());
        // An 8 pressed inside help, then the right soft key, still returns to the menu.
        phone.press(Canvas.KEY_NUM8);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(MainMenuScreens.MENU, phone.screen());
        // The cursor is still on help after coming back, so ABOUT - HELP = 1 press reaches about,
        // and the left soft key opens it.
        phone.press(Canvas.KEY_NUM8, ABOUT - HELP);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(MainMenuScreens.ABOUT, phone.screen());
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(MainMenuScreens.MENU, phone.screen());
    }

    @Test
    public void soundSettingTogglesAndIsKeptAcrossARestart() {
        Phone phone = Phone.startToMenu();
        phone.press(Canvas.KEY_NUM8, SETTINGS);
        phone.press(Canvas.KEY_NUM5);
        assertEquals(MainMenuScreens.SETTINGS, phone.screen());
        // Option 9 is 0 at first start; 5 on the settings screen flips it to 1 and disables sound.
        assertEquals(0, phone.option(9));
        phone.press(Canvas.KEY_NUM5);
        assertEquals(1, phone.option(9));
        Object sound = phone.field(phone.midlet(), "sound");
        assertFalse(((Boolean) phone.field(sound, "enabled")).booleanValue());

        // After a restart the stored 1 keeps sound off, and a second toggle sets it back to 0 and
        // turns sound on.
        phone = Phone.startToMenu();
        assertEquals(1, phone.option(9));
        sound = phone.field(phone.midlet(), "sound");
        assertFalse(((Boolean) phone.field(sound, "enabled")).booleanValue());
        phone.press(Canvas.KEY_NUM8, SETTINGS);
        phone.press(Canvas.KEY_NUM5);
        phone.press(Canvas.KEY_NUM5);
        assertEquals(0, phone.option(9));
        assertTrue(((Boolean) phone.field(sound, "enabled")).booleanValue());
    }

    @Test
    public void exitFromTheMenuAndFromTheSoftKeyEndTheMIDlet() {
        Phone phone = Phone.startToMenu();
        // Both routes, item 4 with 5 and the right soft key on the menu, must end the run loop.
        phone.press(Canvas.KEY_NUM8, EXIT);
        phone.press(Canvas.KEY_NUM5);
        assertEnded(phone);
        phone = Phone.startToMenu();
        phone.press(Phone.SOFT_RIGHT);
        assertEnded(phone);
    }

    private static void assertEnded(Phone phone) {
        final Object game = phone.midlet();
        phone.waitFor("the run loop to end", new Phone.Check() {
            public boolean done(Phone p) {
                // Waits for exitRequested and for the loop thread to have died, then expects state
                // 4.
                return ((Boolean) p.field(game, "exitRequested")).booleanValue()
                        && !((Thread) p.field(game, "thread")).isAlive();
            }
        });
        assertEquals(4, phone.state());
    }
}
