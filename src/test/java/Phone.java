import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MingEmperor in MicroEmulator's headless device (record store kept in files under the
 * test user.home) and drives it through the device's key path, as a player does. The MIDlet's
 * classes live in the emulator's MIDlet class loader, so their state is read by reflection.
 */
public class Phone {
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    private static Phone current = null;
    private Object midlet;

    /**
     * Starts the MIDlet and waits for the main menu with its cover animation finished.
     */
    public static Phone start() {
        stopCurrent();
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320", "MingEmperor"});
        Phone phone = new Phone();
        phone.midlet = MIDletBridge.getCurrentMIDlet();
        current = phone;
        return phone;
    }

    /**
     * Ends the running MIDlet while its display still serves repaints; the next start would
     * otherwise end it after the display is replaced.
     */
    private static void stopCurrent() {
        javax.microedition.midlet.MIDlet running = current == null ? null : (javax.microedition.midlet.MIDlet) current.midlet;
        if (running != null && MIDletBridge.getMIDletContext(running) != null) {
            try {
                MIDletBridge.getMIDletAccess(running).destroyApp(true);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        current = null;
    }

    /**
     * Starts the MIDlet, skips both splash screens with a key and waits for the menu.
     */
    public static Phone startToMenu() {
        Phone phone = start();
        for (int i = 0; i < 100 && phone.introPhase() != 9; i++) {
            phone.press(Canvas.KEY_NUM0);
        }
        phone.waitFor("main menu", new Check() {
            public boolean done(Phone p) {
                return p.introPhase() == 9;
            }
        });
        return phone;
    }

    /**
     * Forgets every record store, so the next start is a first start. A running MIDlet is ended
     * first, since it could write its stores again.
     */
    public static void wipeRecordStores() {
        stopCurrent();
        deleteTree(new java.io.File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void deleteTree(java.io.File file) {
        java.io.File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }

    public interface Check {
        boolean done(Phone phone);
    }

    public void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 15000;
        while (!check.done(this)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    public void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        pause(60);
        display.keyReleased(keyCode);
        pause(140);
    }

    public void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Hides the canvas behind another screen and shows it again, as an incoming call does. */
    public void interrupt() {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Object canvas = display.getCurrent();
        display.setCurrent(new javax.microedition.lcdui.Form("call"));
        pause(300);
        display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
        pause(300);
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    public Object midlet() {
        return midlet;
    }

    public Class type(String name) {
        try {
            return midlet.getClass().getClassLoader().loadClass(name);
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** A static field of a game class. */
    public Object get(String className, String field) {
        return read(type(className), null, field);
    }

    /** A field of the running MIDlet or of one of its objects. */
    public Object field(Object owner, String field) {
        return read(owner.getClass(), owner, field);
    }

    public int intOf(String className, String field) {
        return ((Number) get(className, field)).intValue();
    }

    public void set(String className, String field, Object value) {
        try {
            Field f = findField(type(className), field);
            f.set(null, value);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public Object call(String className, String method, Object[] args) {
        try {
            Method[] methods = type(className).getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(method) && methods[i].getParameterTypes().length == args.length) {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(null, args);
                }
            }
            throw new RuntimeException("no method " + method);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public int option(int id) {
        return ((Integer) call("Flags", "getOption", new Object[] {new Integer(id)})).intValue();
    }

    public int state() {
        return ((Integer) call("Flags", "getState", new Object[0])).intValue();
    }

    public int screen() {
        return intOf("Flags", "screen");
    }

    public int cursor() {
        return intOf("Flags", "cursor");
    }

    public int introPhase() {
        Object menu = field(midlet, "mainMenu");
        return menu == null ? -1 : ((Integer) field(menu, "introPhase")).intValue();
    }

    private static Object read(Class type, Object owner, String name) {
        try {
            return findField(type, name).get(owner);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static Field findField(Class type, String name) throws NoSuchFieldException {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** MingEmperor's own state: 2 the map, 3 the game menu, 4 a text, 5 a result, 12 a story. */
    public int gameState() {
        return intOf("MingEmperor", "state");
    }

    public void waitForGameState(final int state) {
        waitFor("game state " + state, new Check() {
            public boolean done(Phone p) {
                return p.gameState() == state;
            }
        });
    }

    /** Holds a key down for ms milliseconds, as a player walking does. */
    public void hold(int keyCode, long ms) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        pause(ms);
        display.keyReleased(keyCode);
        pause(100);
    }

    /** Replaces record 1 of the saved-game store "s", as the game's saveGameRecords writes it. */
    public static void writeSavedGame(byte[] record) {
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("s", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Plays a new game up to the world map (the game writes its save and shows 继续游戏 from then
     * on), replaces the save with record, restarts and continues it; returns in the world map.
     */
    public static Phone continueSavedGame(byte[] record) {
        wipeRecordStores();
        Phone phone = startToMenu();
        phone.press(Canvas.KEY_NUM5);
        phone.press(Canvas.KEY_NUM5);
        phone.waitFor("the world map", new Check() {
            public boolean done(Phone p) {
                return p.get("MingEmperor", "player") != null && p.intOf("MingEmperor", "state") == 2;
            }
        });
        writeSavedGame(record);
        phone = startToMenu();
        phone.press(Canvas.KEY_NUM5);
        phone.waitFor("the saved game", new Check() {
            public boolean done(Phone p) {
                return p.get("MingEmperor", "player") != null && p.intOf("MingEmperor", "state") == 2;
            }
        });
        return phone;
    }
}
