/*
 * Checks MenuScreen.wrapLines, which breaks text into pages of lines measured with a Font. A
 * literal backslash-n ends a line and backslash-p a page, words wrap at the pixel width, and a
 * word too wide for a line is cut.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuScreenTest {
    private static Font font;

    @BeforeClass
    public static void startEmulator() {
        Emulator.start();
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    @Test
    public void lineAndPageBreaks() {
        // The Java literal holds the two characters backslash and n (or p), not a newline.
        String[][] pages = MenuScreen.wrapLines("a\\nb\\pc", -1, 200, font);
        assertEquals(2, pages.length);
        assertArrayEquals(new String[] {"a", "b"}, pages[0]);
        assertArrayEquals(new String[] {"c"}, pages[1]);
    }

    @Test
    public void wordsWrapAtTheWidthAndPagesCloseAtTheLineLimit() {
        // One pixel wider than "aaa bbb", so that pair fits but adding " ccc" does not; the limit
        // of 2 lines then pushes "eee" to a second page.
        int width = font.stringWidth("aaa bbb") + 1;
        String[][] pages = MenuScreen.wrapLines("aaa bbb ccc ddd eee", 2, width, font);
        assertArrayEquals(new String[] {"aaa bbb", "ccc ddd"}, pages[0]);
        assertArrayEquals(new String[] {"eee"}, pages[1]);
    }

    @Test
    public void wordWiderThanTheLineIsCut() {
        int width = font.stringWidth("abc") + 1;
        String[][] pages = MenuScreen.wrapLines("abcdefg", -1, width, font);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < pages[0].length; i++) {
            // Each piece must be strictly narrower than the width, and the pieces must rejoin to
            // the whole word.
            assertTrue(font.stringWidth(pages[0][i]) < width);
            joined.append(pages[0][i]);
        }
        assertEquals("abcdefg", joined.toString());
    }

    /**
     * The timeout fails the test if wrapping never advances when no character fits; one character
     * per line must still be placed.
     */
    @Test(timeout = 10000)
    public void widthBelowOneCharacterStillGivesOneCharacterALine() {
        String[][] pages = MenuScreen.wrapLines("abc", -1, 1, font);
        assertArrayEquals(new String[] {"a", "b", "c"}, pages[0]);
    }
}
