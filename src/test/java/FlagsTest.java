/*
 * Exercises Flags against the emulator's record store. It checks that options survive being read
 * back from storage, that applyState raises dirty, and that a raw record written through
 * openOutput and close reads back through openInput.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class FlagsTest {
    @BeforeClass
    public static void startEmulator() {
        Emulator.start();
    }

    @Test
    public void optionIsKeptWhenTheStoreIsReadAgain() {
        // Each setOption rewrites all 20 options, and load then rereads them, so the check reads
        // storage rather than the cached array.
        Flags.setOption(9, 1);
        Flags.setOption(16, 1);
        Flags.load();
        assertEquals(1, Flags.getOption(9));
        assertEquals(1, Flags.getOption(16));
        Flags.setOption(9, 0);
        Flags.load();
        assertEquals(0, Flags.getOption(9));
    }

    @Test
    public void stateSwitchAsksForARedraw() {
        Flags.dirty = false;
        Flags.applyState(1);
        assertEquals(1, Flags.getState());
        assertTrue(Flags.dirty);
        Flags.applyState(0);
        assertEquals(0, Flags.getState());
    }

    @Test
    public void recordWrittenThroughOutputReadsBackAndMissingStoreIsNull() throws Exception {
        assertNull(Flags.readRecord("none", 1));
        // readRecord and openInput leave the store open, so close follows each one.
        Flags.close();
        DataOutputStream out = Flags.openOutput("t", 1);
        out.writeInt(1234);
        // The record is written only here; before close the bytes sit in memory.
        Flags.close();
        DataInputStream in = Flags.openInput("t", 1);
        assertEquals(1234, in.readInt());
        Flags.close();
    }
}
