/*
 * Jobs 1-6, 9 and 10 of the MIDlet, run in order on one MIDlet in MicroEmulator's 240x320 screen.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletTest {
    static MainCanvas canvas;

    @BeforeClass
    public static void launch() throws Exception {
        canvas = Emulator.start("--resizableDevice", "240", "320");
    }

    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    static Object played(String field) throws Exception {
        Field f = Logger.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(canvas.logger);
    }

    /** Job 1: one canvas, eight frames loaded and doubled on a 240-wide screen, WAV sounds. */
    @Test
    public void step1Launch() throws Exception {
        Emulator.waitFor(() -> canvas.screenState == MainCanvas.SCREEN_MENU);
        assertSame(canvas, ((Start) Emulator.midlet).canvas);
        assertSame(canvas, Display.getDisplay(Emulator.midlet).getCurrent());
        assertTrue(canvas.highRes);
        for (int i = 0; i < 8; i++) {
            assertEquals(24, canvas.idleFrames[i].getWidth());
            assertEquals(24, canvas.outlineFrames[i].getHeight());
            assertEquals("/" + (i + 1) + ".wav", canvas.soundPaths[i]);
        }
        int[] corner = new int[1];
        canvas.idleFrames[0].getRGB(corner, 0, 1, 23, 23, 1, 1);
        assertEquals(0xFF, corner[0] >>> 24);
    }

    /** Job 2: the panels slide into place; a key sends them away and opens the play screen. */
    @Test
    public void step2MenuIntro() throws Exception {
        // The frame thread fills panelSlides one entry at a time after creating it.
        Emulator.waitFor(() -> canvas.panelSlides != null && canvas.panelSlides[3] != null
                && canvas.panelSlides[3][0] == 0 && canvas.menuDrawPositions[5][0] == canvas.menuPositions[5][0]);
        assertEquals(240, canvas.menuImages[0].getWidth());
        for (int i = 2; i < 6; i++) {
            assertArrayEquals(canvas.menuPositions[i], canvas.menuDrawPositions[i]);
        }
        press(Canvas.KEY_NUM0);
        Emulator.waitFor(() -> canvas.screenState == MainCanvas.SCREEN_PLAY && canvas.itemImages != null);
        assertEquals(2, canvas.menuImages.length);
    }

    /** Job 3: Left wraps 0 to 7, Right comes back, a number key jumps; the ring comes to rest. */
    @Test
    public void step3Carousel() throws Exception {
        assertEquals(0, canvas.selectedIndex);
        press(canvas.getKeyCode(Canvas.LEFT));
        Emulator.waitFor(() -> canvas.selectedIndex == 7);
        press(canvas.getKeyCode(Canvas.RIGHT));
        Emulator.waitFor(() -> canvas.selectedIndex == 0);
        press(Canvas.KEY_NUM3);
        Emulator.waitFor(() -> canvas.selectedIndex == 2);
        Emulator.waitFor(() -> canvas.carouselAngle[0] == 2 * MathUtil.twoPi / 8 && canvas.carouselAngle[1] == canvas.carouselAngle[0]);
    }

    /** Job 4: Fire plays the selected item's sound, a number key that item's. */
    @Test
    public void step4PlaySound() throws Exception {
        final int before = (Integer) played("requestId");
        press(canvas.getKeyCode(Canvas.FIRE));
        Emulator.waitFor(() -> (Integer) played("requestId") == before + 1);
        assertEquals("/3.wav", played("resourcePath"));
        press(Canvas.KEY_NUM6);
        Emulator.waitFor(() -> "/6.wav".equals(played("resourcePath")));
        assertEquals(5, canvas.selectedIndex);
    }

    /** Job 5: Up adds 5, the hint goes, the value is saved when the bar goes. */
    @Test
    public void step5Volume() throws Exception {
        assertEquals(50, Logger.volume);
        assertNotNull(canvas.overlayImage);
        press(canvas.getKeyCode(Canvas.UP));
        Emulator.waitFor(() -> Logger.volume == 55 && canvas.overlayImage == null);
        assertTrue(canvas.volumeTimer > 0);
        Emulator.waitFor(() -> canvas.volumeTimer == 0);
        RecordStore store = RecordStore.openRecordStore("volume", false);
        assertArrayEquals(new byte[]{55}, store.getRecord(1));
        store.closeRecordStore();
        press(canvas.getKeyCode(Canvas.DOWN));
        Emulator.waitFor(() -> Logger.volume == 50 && canvas.volumeTimer == 0);
    }

    /** Job 9: after pause and resume the same canvas goes on with its state. */
    @Test
    public void step6PauseResume() throws Exception {
        Start start = (Start) Emulator.midlet;
        start.pauseApp();
        start.startApp();
        Thread.sleep(300);
        assertSame(canvas, start.canvas);
        assertSame(canvas, Display.getDisplay(start).getCurrent());
        assertEquals(MainCanvas.SCREEN_PLAY, canvas.screenState);
        assertEquals(5, canvas.selectedIndex);
        press(canvas.getKeyCode(Canvas.RIGHT));
        Emulator.waitFor(() -> canvas.selectedIndex == 6);
    }

    /** Job 10, as MicroEmulator's Resize does it; the play screen reads the saved volume back. */
    @Test
    public void step7Resize() throws Exception {
        Logger.volume = 0;
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 320, 240));
        MIDletBridge.getMIDletAccess(Emulator.midlet).getDisplayAccess().sizeChanged();
        Emulator.waitFor(() -> canvas.selectedIndex == 0 && Logger.volume == 50);
        assertEquals(240, canvas.shortSide);
        assertEquals(320, canvas.longSide);
        assertEquals(40, canvas.menuPositions[0][0]);
        assertEquals(240 - canvas.menuImages[0].getHeight(), canvas.menuPositions[0][1]);
        Thread.sleep(300);
        Image shot = Image.createImage(320, 240);
        canvas.paint(shot.getGraphics());
        int[] pixel = new int[1];
        shot.getRGB(pixel, 0, 1, 41, 1, 1, 1);
        assertEquals(0xC8C8C8, pixel[0] & 0xFFFFFF);
    }

    /** Job 6: the right soft key shows the exit and ends the MIDlet. */
    @Test
    public void step8Exit() throws Exception {
        press(canvas.rightSoftCode);
        Emulator.waitFor(() -> canvas.screenState == MainCanvas.SCREEN_EXIT);
        Emulator.waitFor(() -> MIDletBridge.getMIDletContext(Emulator.midlet) == null);
    }
}
