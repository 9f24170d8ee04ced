/*
 * Loads the string table once after starting the emulator, then checks that entries carry their id
 * tag, that arguments fill their markers in order, and that id -1 gives null.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceLoaderTest {
    @BeforeClass
    public static void load() {
        Emulator.start();
        ResourceLoader.loadResources();
    }

    @Test
    public void stringsComeFromTheTableAndArgumentsFillTheirMarkers() {
        assertEquals("[19]", ResourceLoader.getString(19).substring(0, 4));
        assertEquals("[23] 7", ResourceLoader.getFormattedString(23, new String[] {"7"}));
        assertEquals("[22] 3 4", ResourceLoader.getFormattedString(22, new String[] {"3", "4"}));
        assertNull(ResourceLoader.getString(-1));
    }
}
