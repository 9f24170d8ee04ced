import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * State shared by the menus and the game: numbered options kept in the record store across
 * restarts, the run-loop state, the main-menu screen and cursor, the redraw flags and the helpers
 * that read and write one record of a named store.
 */
public final class Flags {
    /**
     * Option ids are 0..OPTION_COUNT-1: 8 a saved game exists, 9 sound (0 on), 12 the string
     * group, 15 hides 继续游戏, 16 new game (0) or continue (1).
     */
    private static final int OPTION_COUNT = 20;
    private static final String OPTION_STORE = "o";
    private static int[] options = null;
    // 0 the main menu, 1 the game, 4 exit; read by GameMIDlet.selectScreen.
    private static int state = 0;
    public static int screen = 0;
    public static int cursor = 0;
    public static int[] savedCursors = null;
    // dirty asks for a full redraw, visible lets the menu body be painted.
    public static boolean dirty = false;
    public static boolean visible = false;
    // Set while the intro's option list waits for a choice.
    public static boolean choosing = false;
    private static RecordStore store = null;
    private static ByteArrayOutputStream pendingOutput = null;
    private static int pendingRecord = 0;

    private Flags() {
    }

    /**
     * Reads the options from the record store; missing or unreadable ones stay 0.
     */
    public static void load() {
        options = new int[OPTION_COUNT];
        byte[] data = readRecord(OPTION_STORE, 1);
        close();
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int i = 0; i < OPTION_COUNT; i++) {
                    options[i] = in.readInt();
                }
            } catch (Exception ex) {
                System.out.println("Flags.load error:" + ex);
            }
        }
    }

    public static int getOption(int id) {
        if (options == null) {
            load();
        }
        return options[id];
    }

    /**
     * Sets one option and writes all of them back to the record store.
     */
    public static void setOption(int id, int value) {
        if (options == null) {
            load();
        }
        options[id] = value;
        close();
        DataOutputStream out = openOutput(OPTION_STORE, 1);
        try {
            for (int i = 0; i < OPTION_COUNT; i++) {
                out.writeInt(options[i]);
            }
        } catch (Exception ex) {
            System.out.println("Flags.setOption error:" + ex);
        }
        close();
    }

    public static int getState() {
        return state;
    }

    /**
     * Hands the run loop to another state and asks for a full redraw.
     */
    public static void applyState(int newState) {
        state = newState;
        dirty = true;
        visible = true;
    }

    /**
     * Returns record id of the named store, or null when the store or record is missing. The
     * store stays open until close.
     */
    public static byte[] readRecord(String name, int id) {
        try {
            store = RecordStore.openRecordStore(name, false);
            return store.getRecord(id);
        } catch (Exception ex) {
            return null;
        }
    }

    public static DataInputStream openInput(String name, int id) {
        byte[] data = readRecord(name, id);
        if (data == null) {
            return null;
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * What is written to the stream becomes record id of the named store on close.
     */
    public static DataOutputStream openOutput(String name, int id) {
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception ex) {
            System.out.println("Flags.openOutput error:" + ex);
        }
        pendingOutput = new ByteArrayOutputStream();
        pendingRecord = id;
        return new DataOutputStream(pendingOutput);
    }

    /**
     * Writes any pending output, then closes the open store.
     */
    public static void close() {
        try {
            if (store != null && pendingOutput != null) {
                byte[] data = pendingOutput.toByteArray();
                if (store.getNumRecords() >= pendingRecord) {
                    store.setRecord(pendingRecord, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            }
        } catch (Exception ex) {
            System.out.println("Flags.close error:" + ex);
        }
        pendingOutput = null;
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        store = null;
    }
}
