/*
 * Jobs 7 and 8 (application properties from a JAD), and the rules of MainCanvas that the jobs
 * rest on, on one MIDlet in MicroEmulator's default 176x220 screen.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class PropertiesTest {
    static MainCanvas canvas;

    @BeforeClass
    public static void launch() throws Exception {
        // keys.jad supplies the application properties that both the key-code tests and the
        // debug-log tests read.
        canvas = Emulator.start("--propertiesjad", "src/test/resources/keys.jad");
    }

    @Test
    public void keySetupOverridesDetectedCodes() {
        // The codes from the JAD replace the detected ones, and -21 as the right soft key gets
        // that key's bit 16.
        assertEquals(-21, canvas.rightSoftCode);
        assertEquals(-6, canvas.leftSoftCode);
        assertEquals(-11, canvas.backCode);
        assertEquals(1 << 16, canvas.keyToMask(-21));
        // When a property is absent, readIntProperty returns the default it was given.
        assertEquals(7, canvas.readIntProperty("KeyCodeMissing", 7));
    }

    @Test
    public void debugOverlayLogsKeys() throws Exception {
        // The first log line is written at startup, and one key press adds two more lines, its
        // code and its name, so the test waits for logCount to reach 3.
        assertEquals("KeyboardType:0", canvas.logLines[0]);
        canvas.keyPressed(Canvas.KEY_NUM1);
        canvas.keyReleased(Canvas.KEY_NUM1);
        Emulator.waitFor(() -> canvas.logCount >= 3);
        assertEquals("KeyCode: 49", canvas.logLines[1]);
        assertEquals("KeyName: '1'", canvas.logLines[2]);
    }

    @Test
    public void blendColorClampsFactor() {
        // A factor of 128 lands halfway: 0xFF * 128 / 256 gives 0x7F in each channel. Factors
        // below 0 give the first color and factors above the range give the second.
        assertEquals(0x7F7F7F, canvas.blendColor(0x000000, 0xFFFFFF, 128));
        assertEquals(0x102030, canvas.blendColor(0x102030, 0xFFFFFF, -5));
        assertEquals(0xFFFFFF, canvas.blendColor(0x102030, 0xFFFFFF, 300));
    }

    @Test
    public void pickResolutionTakesSmallestWideEnough() {
        // The result is the smallest of 128, 176, 240 and 320 that is at least the width, so 200
        // gives 240. A width above all of them gives 320.
        assertEquals(128, canvas.pickResolution(100));
        assertEquals(176, canvas.pickResolution(176));
        assertEquals(240, canvas.pickResolution(200));
        assertEquals(320, canvas.pickResolution(480));
    }

    @Test
    public void approachMovesBySharesAndSnaps() {
        // The array holds the current value, the target and the share to move. A share of one half
        // moves 0 halfway to 1000.
        int[] value = {0, 1000, MathUtil.one >> 1};
        canvas.approach(value);
        assertEquals(500, value[0]);
        // The gap from 990 to 1000 is small, so the value snaps to the target instead of stopping
        // at 995.
        value = new int[]{990, 1000, MathUtil.one >> 1};
        canvas.approach(value);
        assertEquals(1000, value[0]);
        // A gap of 15 counts as settled, but a gap of 16 does not.
        assertTrue(canvas.isSettled(new int[]{0, 15}));
        assertFalse(canvas.isSettled(new int[]{0, 16}));
    }

    @Test
    public void keyToMaskGivesEachKindItsBit() {
        // KEY_NUM0 maps to bit 20, star to bit 30 and pound to bit 31. Game actions use their
        // Canvas constant as the bit, and an ordinary character such as 'a' falls to bit 19.
        assertEquals(1 << 20, canvas.keyToMask(Canvas.KEY_NUM0));
        assertEquals(1 << 30, canvas.keyToMask(Canvas.KEY_STAR));
        assertEquals(1 << 31, canvas.keyToMask(Canvas.KEY_POUND));
        assertEquals(1 << 15, canvas.keyToMask(-6));
        assertEquals(1 << 17, canvas.keyToMask(-8));
        assertEquals(1 << Canvas.UP, canvas.keyToMask(canvas.getKeyCode(Canvas.UP)));
        assertEquals(1 << Canvas.FIRE, canvas.keyToMask(canvas.getKeyCode(Canvas.FIRE)));
        assertEquals(1 << 19, canvas.keyToMask('a'));
    }

    @Test
    public void wrapTextBreaksAtWidthAndNewlines() {
        Font font = Font.getDefaultFont();
        String text = "one two three four five six\nseven";
        // The width is exactly that of "one two three", so the first break must come no later than
        // after "three".
        int width = font.stringWidth("one two three");
        int[] ends = new int[8];
        int count = canvas.wrapText(text, width, ends, font);
        assertTrue(count >= 3);
        String[] lines = new String[count];
        canvas.splitInto(lines, 0, text, ends, count);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < count - 1; i++) {
            assertTrue(font.stringWidth(lines[i]) <= width);
            joined.append(lines[i]);
        }
        assertEquals("seven", lines[count - 1]);
        // Joining every line but the last gives back the text before the newline exactly, so the
        // breaks lose no characters and the newline belongs to no line.
        assertEquals("one two three four five six", joined.toString());
    }

    @Test
    public void loadVolumeWithoutStoreGivesNull() {
        // This MIDlet run has no saved volume store, so loadVolume returns null.
        assertNull(canvas.loadVolume());
    }
}
