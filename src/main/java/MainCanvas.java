/*
 * A full-screen MIDP game canvas that runs its own frame loop and moves through a loading screen,
 * an animated menu and a play screen showing a spinning carousel of eight images. Key, pointer and
 * command callbacks record input into bit masks under the canvas lock, and each frame `pollKeys`
 * copies them into `keyState` and `currentKey` before `tick` dispatches to the draw routine for
 * `screenState`. A screen routine gets `render` true on its first frame and after a resize, builds
 * its layout then, and requests the next screen through `nextState`. The constructor must run
 * `resize`, read `DebugEnabled` and call `initKeys` before `showNotify` starts the loop; the
 * volume level lives in `Logger.volume` and is kept in a record store.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Input bits used throughout: game actions keep their `GameCanvas` bits (mask 0x1F66), bit 15 is
 * left soft, 16 right soft, 17 clear or backspace, 18 back, 19 an unrecognised key, 20 to 29
 * digits 0 to 9, 30 star and 31 pound.
 */
public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {

    /**
     * Screen ids held in `screenState` and `nextState`; `SCREEN_EXIT` reuses `drawMenu`, which
     * then plays the menu leaving and destroys the MIDlet.
     */
    public final static int SCREEN_LOAD = 0;
    public final static int SCREEN_MENU = 1;
    public final static int SCREEN_PLAY = 2;
    public final static int SCREEN_EXIT = 5;

    /**
     * Values of `platformType`; in this class only `KEYBOARD_TYPE_TOUCH` changes behaviour,
     * turning off upscaling and soft labels.
     */
    private final static byte KEYBOARD_TYPE_QWERTY = 0;
    private final static byte KEYBOARD_TYPE_ITUT2 = 1;
    private final static byte KEYBOARD_TYPE_HALF = 2;
    private final static byte KEYBOARD_TYPE_TOUCH = 3;
    private final static byte KEYBOARD_TYPE_ITUT = 4;

    /**
     * Set by the constructor so the static `logToConsole` can reach the live canvas.
     */
    public static MainCanvas instance;

    private MIDlet midlet;
    private Graphics graphics;

    /**
     * The frame loop runs only while this holds its own thread, so assigning a new thread or null
     * ends any older loop at its next check.
     */
    private volatile Thread thread;

    public int width;
    public int height;
    /**
     * `shortSide` and `longSide` are the smaller and larger of width and height, set together in
     * `resize`.
     */
    public int shortSide;
    public int longSide;

    /**
     * Eight frames filled one per frame by the loading screen; the play screen shows `idleFrames`
     * as carousel items and `outlineFrames` for the selected one.
     */
    public Image[] idleFrames;
    public Image[] outlineFrames;

    /**
     * Resource paths for sounds 1 to 8, chosen in the constructor; index 0 belongs to key '1'.
     */
    public String[] soundPaths;
    /**
     * Starts at -1 so the first `tick` sees a change and draws the loading screen with `render`
     * true.
     */
    public int screenState = -1;
    public int nextState = SCREEN_LOAD;
    /**
     * Set by `resize` so the current screen rebuilds its layout on the next frame.
     */
    public volatile boolean needsRedraw = false;

    public int frameIndex = 0;

    /**
     * Slots 0 and 1 are the two backgrounds; slots 2 to 5 are the menu panels, dropped when the
     * menu hands over to play.
     */
    public Image[] menuImages;
    /**
     * `menuPositions` are resting positions and `menuDrawPositions` the positions after this
     * frame's slide offsets.
     */
    public int[][] menuPositions;
    public int[][] menuDrawPositions;
    /**
     * Each slide is an {current, target, rate} triple stepped by `approach`; `panelSlides[4]`
     * moves no image and only times the start of the exit animation.
     */
    public int[][] panelSlides;
    public int[] leaveSlide;
    /**
     * 0 while panels arrive and the menu waits for a key, 1 once the leaving animation has been
     * requested.
     */
    public int menuPhase = 0;

    /**
     * Frames the volume box stays visible; the level is saved on the frame it reaches 1.
     */
    public int volumeTimer = 0;
    public Image overlayImage;

    /**
     * Animated {current, target, rate} triples for the ring's spin, its shrink toward the centre
     * and its horizontal shift.
     */
    public int[] carouselAngle = {0, 0, 0};
    public int[] carouselShrink = {0, 0, 0};
    public int[] carouselShift = {0, 0, 0};
    public int selectedIndex = 0;

    public Image[] itemImages;
    public Image[] selectedImages;
    /**
     * Pixel buffers kept between `drawScaled` calls and regrown only when too small;
     * `resetCarousel` drops them.
     */
    public int[] sourceBuffer;
    public int[] scaledBuffer;

    public Font smallFont;
    public String leftLabel;
    public String rightLabel;

    public Logger logger = new Logger();
    public boolean debugEnabled = false;
    public Font logFont;
    /**
     * `logLines` is a ring of wrapped log lines, `logCount` the total ever written, and
     * `logLineEnds` receives line end offsets from `wrapText`.
     */
    public String[] logLines = new String[32];
    public int logCount = 0;
    public int[] logLineEnds = new int[64];

    /**
     * `pressedBits` collects presses since the last poll, `heldBits` keys still down, and
     * `keyEventCount` presses minus releases.
     */
    public int lastKeyCode = 0;
    public int pressedBits = 0;
    public int heldBits = 0;
    public int keyEventCount = 0;

    /**
     * Key codes matched by `keyToMask`; 999 marks a slot with no assigned key, and the defaults
     * may be replaced by platform detection, by app properties or by `keyToMask` itself.
     */
    public int leftSoftCode = -6;
    public int leftSoftCode2 = 999;
    public int rightSoftCode = -7;
    public int rightSoftCode2 = 999;
    public int fireCode = 999;
    public int clearCode = -8;
    public int backspaceCode = 999;
    public int backCode = -11;
    public int fireCode2 = 999;

    public boolean debugKeysOn = false;
    /**
     * Once set, each press clears `heldBits` first, so only the latest key counts as held.
     */
    public boolean keysBuggy = false;

    /**
     * Per-frame snapshot written by `pollKeys` and read by the screen routines.
     */
    public int currentKey = 0;
    public int prevKeys = 0;
    public int keyState = 0;

    public int platformType = KEYBOARD_TYPE_QWERTY;
    public boolean hasExitCommand = false;
    public int pointerX = 0;
    public int pointerY = 0;

    /**
     * Added to the canvas only when platform detection sets `hasExitCommand`.
     */
    private static Command exitCommand = new Command("Exit", Command.EXIT, 1);

    /**
     * When true, carousel frames are loaded at double size and `drawSlotAt` halves its scale to
     * match.
     */
    public boolean highRes = false;

    public MainCanvas(MIDlet mid) {
        // Passing false leaves key events flowing to `keyPressed` and `keyReleased`, which feed
        // the input masks.
        super(false);

        this.setTitle(null);
        this.setFullScreenMode(true);

        try {
            Thread.sleep(500);
        } catch (Exception e) {
        }

        // Both must be set before `readIntProperty` and `initKeys`, which read app properties
        // through `midlet` and log through `instance`.
        MainCanvas.instance = this;
        this.midlet = mid;

        smallFont = Font.getDefaultFont();
        logFont = Font.getDefaultFont();

        // Runs before platform detection, so the touch branch of `detectPlatform` can still clear
        // the `highRes` set here.
        resize(this.getWidth(), this.getHeight());

        graphics = this.getGraphics();
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, width, height);
        this.flushGraphics();
        this.flushGraphics();

        // Read before `clearLog` and `initKeys` so the keyboard-type line is recorded only when
        // debugging is on and `KeyCodeDebug` defaults to the same setting.
        debugEnabled = readIntProperty("DebugEnabled", debugEnabled ? 1 : 0) == 1;
        this.clearLog();
        this.initKeys();

        // prefer an MP3 resource for each sound, fall back to WAV when it is missing or empty
        soundPaths = new String[8];
        for (int i = 1; i <= 8; i++) {
            boolean found = true;
            String path = "/" + i + ".mp3";
            try {
                // A missing resource gives null, so `read` throws and lands in the catch; an empty
                // one returns -1; both choose the WAV path.
                InputStream in = getClass().getResourceAsStream(path);
                if (in.read() < 0) {
                    found = false;
                }
                in.close();
            } catch (Exception e) {
                found = false;
            }
            if (!found) {
                path = "/" + i + ".wav";
            }
            soundPaths[i - 1] = path;
            System.out.println(path);
        }
    }

    public final void run() {

        this.setFullScreenMode(true);
        // Drops any input recorded before this thread started.
        resetKeys();

        while (thread == Thread.currentThread()) {

            final long startTime = System.currentTimeMillis();

            // Input is sampled before `tick` so the screen sees this frame's keys, and labels and
            // log are drawn after it so they sit on top.
            pollKeys();
            tick();
            drawSoftLabels();
            drawLog();
            this.flushGraphics();

            // Aims at a 50 ms frame: a frame that took 30 ms sleeps 20, and one that took 60 gives
            // -10, raised to 2 so the thread still sleeps briefly.
            long delay = 50L - (System.currentTimeMillis() - startTime);

            if (delay < 2) {
                delay = 2;
            }

            try {
                Thread.sleep(delay);
            } catch (InterruptedException ex) {
            }
        }
    }

    public final void showNotify() {
        // A fresh thread each time the canvas is shown; replacing the field makes any loop still
        // running from before exit.
        thread = new Thread(this);
        thread.start();
    }

    public final void hideNotify() {
        // MicroEmulator calls this after showNotify when the canvas, already current, is set
        // current again on resume; the canvas is still shown then and keeps its frame thread.
        if (!isShown()) {
            // Clearing the field stops the loop after its current frame.
            thread = null;
        }
    }

    public final void sizeChanged(final int w, final int h) {
        // The runtime may give the canvas a new off-screen buffer of the new size.
        graphics = this.getGraphics();
        resize(w, h);
    }

    /**
     * Acts only on a real size change; for example 240x320 gives `shortSide` 240 and `longSide`
     * 320 and turns on `highRes` unless the platform is touch, while 176x208 leaves it as it was.
     * Nothing here turns `highRes` off.
     */
    public final void resize(final int w, final int h) {
        if (w != width || h != height) {
            width = w;
            shortSide = width;
            height = h;
            longSide = height;
            if (shortSide > longSide) {
                shortSide = height;
                longSide = width;
            }
            needsRedraw = true;
            if (shortSide >= 240) {
                if (platformType != KEYBOARD_TYPE_TOUCH) {
                    highRes = true;
                }
            }
        }
    }

    /**
     * Applies the anchor by hand and draws with anchor 0, skipping images wholly off screen; a
     * 40x20 image at (100, 50) with HCENTER|VCENTER is drawn from (80, 40). Returns false for null
     * or off-screen images.
     */
    public final boolean drawAligned(Image image, int x, int y, int anchor) {

        if (image == null) {
            return false;
        }

        int width = image.getWidth();
        int height = image.getHeight();

        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= (width >> 1);
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= (height >> 1);
        }

        if (this.width < x || this.height < y || x + width < 0 || y + height < 0) {
            return false;
        }

        this.graphics.drawImage(image, x, y, 0);
        return true;
    }

    public final void tick() {

        // The plain `|` evaluates both sides; `render` is true on the first frame of a new screen
        // or after a resize.
        boolean render = (nextState != screenState | needsRedraw);
        needsRedraw = false;
        // Updated before the draw call so `drawMenu` can tell a menu entry from an exit on its
        // first frame.
        screenState = nextState;

        switch (screenState) {
            case SCREEN_LOAD:
                drawLoadScreen(render);
                break;
            case SCREEN_MENU:
            case SCREEN_EXIT:
                drawMenu(render);
                break;
            case SCREEN_PLAY:
                drawPlay(render);
                break;
        }
    }

    public final void drawLoadScreen(boolean render) {
        // A resize during loading also lands here and restarts loading from the first frame.
        if (render) {
            idleFrames = new Image[8];
            outlineFrames = new Image[8];
            frameIndex = 0;
        }

        // One image pair per frame, so loading spreads over eight frames while the screen keeps
        // redrawing.
        idleFrames[frameIndex] = this.loadImage("/i" + (frameIndex + 1) + ".png");
        outlineFrames[frameIndex] = this.loadImage("/o" + (frameIndex + 1) + ".png");

        if (highRes) {
            idleFrames[frameIndex] = upscale2x(idleFrames[frameIndex]);
            outlineFrames[frameIndex] = upscale2x(outlineFrames[frameIndex]);
        }

        // Fades the fill from black toward white: factor 0, 32, ... 224, so the last frame is
        // 0xDFDFDF.
        int color = blendColor(0x000000, 0xFFFFFF, frameIndex << 5);
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        frameIndex += 1;
        if (frameIndex >= 8) {
            nextState = SCREEN_MENU;
        }
    }

    /**
     * Returns the smallest listed size not below `width`, or 320 when `width` exceeds all: the
     * loop walks the descending list and keeps overwriting, so 200 gives 240, 100 gives 128 and
     * 400 gives 320.
     */
    public final int pickResolution(int width) {
        int[] resolutions = {320, 240, 176, 128};
        int adequateRes = resolutions[0];

        for (int i = 0; i < resolutions.length; i++) {
            if (resolutions[i] >= width) {
                adequateRes = resolutions[i];
            }
        }
        return adequateRes;
    }

    public final void drawMenu(boolean render) {
        if (render) {
            setSoftLabels(null, null);
            // Backgrounds are picked by screen width and panels by the short side, so the panels
            // fit either orientation.
            String bgPrefix = "/" + pickResolution(width) + "_";
            String panelPrefix = "/" + pickResolution(shortSide) + "_";

            menuImages = loadImages(null, new String[]{
                bgPrefix + "bg0.png",
                bgPrefix + "bg1.png",
                panelPrefix + "bot.png",
                panelPrefix + "stealth.png",
                panelPrefix + "sound.png",
                panelPrefix + "system.png"
            });

            menuPositions = new int[menuImages.length][2];
            // A missing image leaves null and throws here, leaving the remaining positions at
            // zero.
            try {
                // The bottom background is centred and sits on the bottom edge, clamped to the top
                // when taller than the screen.
                menuPositions[0][0] = (width - menuImages[0].getWidth()) >> 1;
                menuPositions[0][1] = height - menuImages[0].getHeight();
                if (menuPositions[0][1] < 0) {
                    menuPositions[0][1] = 0;
                }

                menuPositions[1][0] = (width - menuImages[1].getWidth()) >> 1;
                menuPositions[1][1] = 0;
                // When the bottom background starts higher than the top one is tall, the top one
                // is lifted so its lower edge meets the bottom one's upper edge.
                if (menuPositions[0][1] < menuImages[1].getHeight()) {
                    menuPositions[1][1] = menuPositions[0][1] - menuImages[1].getHeight();
                }

                // Gap between panels is an eighth of the first panel's width; panel 2 sits left
                // with the column of panels 3, 4 and 5 to its right, the pair centred horizontally
                // and placed at a quarter of the free height.
                int offset = menuImages[2].getWidth() >> 3;
                menuPositions[2][0] = (width - (menuImages[2].getWidth() + offset + menuImages[3].getWidth())) >> 1;
                menuPositions[2][1] = (height - menuImages[2].getHeight()) >> 2;

                menuPositions[3][0] = menuPositions[2][0] + menuImages[2].getWidth() + offset;
                menuPositions[3][1] = menuPositions[2][1] + ((menuImages[2].getHeight() - menuImages[3].getHeight() * 2 - offset * 2) >> 2);

                menuPositions[4][0] = menuPositions[3][0];
                menuPositions[4][1] = menuPositions[3][1] + offset + menuImages[3].getHeight();
                menuPositions[5][0] = menuPositions[4][0];
                menuPositions[5][1] = menuPositions[4][1] + offset + menuImages[4].getHeight();
            } catch (Exception e) {
            }

            menuDrawPositions = new int[menuImages.length][2];

            for (int i = 0; i < menuPositions.length; i++) {
                for (int j = 0; j < 2; j++) {
                    menuDrawPositions[i][j] = menuPositions[i][j];
                }
            }

            panelSlides = new int[5][];

            // Entering the menu: panel 2's slide starts at one and heads to 0 so it drops in,
            // while the others are held off at one until the chain below releases them.
            if (this.screenState == SCREEN_MENU) {
                panelSlides[0] = new int[]{MathUtil.one, 0, MathUtil.one >> 1};
                panelSlides[1] = new int[]{MathUtil.one, MathUtil.one, MathUtil.one >> 1};
                panelSlides[2] = new int[]{MathUtil.one, MathUtil.one, MathUtil.one >> 1};
                panelSlides[3] = new int[]{MathUtil.one, MathUtil.one, MathUtil.one >> 1};
                panelSlides[4] = new int[]{MathUtil.one, MathUtil.one, MathUtil.one >> 1};
                menuPhase = 0;
            } else {
                panelSlides[0] = new int[]{0, 0, MathUtil.one >> 1};
                panelSlides[1] = new int[]{0, 0, MathUtil.one >> 1};
                panelSlides[2] = new int[]{0, 0, MathUtil.one >> 1};
                panelSlides[3] = new int[]{0, 0, MathUtil.one >> 1};
                panelSlides[4] = new int[]{0, MathUtil.one, MathUtil.one >> 1};
                menuPhase = 1;
            }
            // All zero, so `approach` holds it still until a target and rate are set.
            leaveSlide = new int[3];
        }

        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, width, height);

        for (int i = 0; i < panelSlides.length; i++) {
            approach(panelSlides[i]);
        }

        approach(leaveSlide);

        // Leaving progress as a fraction of the long side in pixels, added to every panel so they
        // all move off together.
        int offset = MathUtil.toInt(leaveSlide[0] * this.longSide);

        menuDrawPositions[2][0] = menuPositions[2][0];
        // Panel 2 moves up by its slide times the screen height; panels 3 to 5 move right by their
        // slide times the long side.
        menuDrawPositions[2][1] = menuPositions[2][1] - MathUtil.toInt(panelSlides[0][0] * this.height) - offset;

        menuDrawPositions[3][0] = menuPositions[3][0] + MathUtil.toInt(panelSlides[1][0] * this.longSide) + offset;
        menuDrawPositions[3][1] = menuPositions[3][1];

        menuDrawPositions[4][0] = menuPositions[4][0] + MathUtil.toInt(panelSlides[2][0] * this.longSide) + offset;
        menuDrawPositions[4][1] = menuPositions[4][1];

        menuDrawPositions[5][0] = menuPositions[5][0] + MathUtil.toInt(panelSlides[3][0] * this.longSide) + offset;
        menuDrawPositions[5][1] = menuPositions[5][1];

        // Backgrounds keep their copied resting positions; only panel entries were shifted above.
        for (int i = 0; i < menuImages.length; i++) {
            this.drawAligned(menuImages[i], menuDrawPositions[i][0], menuDrawPositions[i][1], Graphics.TOP | Graphics.LEFT);
        }

        if (menuPhase == 0) {
            // Chains the arrivals: once a panel's slide rests at 0, the next panel's target
            // becomes 0, so panels 3, 4 and 5 come in one after another.
            if (panelSlides[0][0] == 0 && panelSlides[0][1] == 0) {
                panelSlides[1][1] = 0;
            }
            if (panelSlides[1][0] == 0 && panelSlides[1][1] == 0) {
                panelSlides[2][1] = 0;
            }
            if (panelSlides[2][0] == 0 && panelSlides[2][1] == 0) {
                panelSlides[3][1] = 0;
            }

            if (this.screenState == SCREEN_MENU) {
                // Any key during the menu starts the leaving animation.
                if (this.keyState != 0) {
                    leaveSlide[1] = MathUtil.one;
                    leaveSlide[2] = MathUtil.one >> 2;
                    menuPhase = 1;
                }
            } else {
                if (this.keyState != 0) {
                    panelSlides[0] = new int[]{0, 0, MathUtil.one >> 1};
                    panelSlides[1] = new int[]{0, 0, MathUtil.one >> 1};
                    panelSlides[2] = new int[]{0, 0, MathUtil.one >> 1};
                    panelSlides[3] = new int[]{0, MathUtil.one, MathUtil.one >> 1};
                    menuPhase = 1;
                }
            }
        } else if (menuPhase == 1) {
            // On the menu path this slide already rests at one, so the leaving animation simply
            // keeps its target; on the exit path it first waits for the slide to arrive.
            if (panelSlides[4][0] == MathUtil.one && panelSlides[4][1] == MathUtil.one) {
                leaveSlide[1] = MathUtil.one;
                leaveSlide[2] = MathUtil.one >> 2;
            }

            // Done once panel 2 is fully above the top edge and panel 3 past the right edge.
            if (menuDrawPositions[2][1] + menuImages[2].getHeight() < 0 && menuDrawPositions[3][0] > this.width) {
                if (this.screenState == SCREEN_MENU) {
                    nextState = SCREEN_PLAY;
                    // Only the backgrounds are kept; `drawPlay` reuses them.
                    for (int i = 2; i < menuImages.length; i++) {
                        menuImages[i] = null;
                    }
                    panelSlides = null;
                } else {
                    midlet.notifyDestroyed();
                    // Clearing `thread` ends the frame loop after this frame.
                    thread = null;
                    logger.stop();
                }
            }
        }
    }

    public final void drawPlay(boolean render) {
        if (render) {
            overlayImage = loadImage("/a.png");
            String bgPrefix = "/" + pickResolution(width) + "_";

            // Cuts the array to the two backgrounds; `loadImages` fills only empty slots, so
            // backgrounds still held from the menu are kept instead of reloaded.
            if (menuImages.length > 2) {
                Image[] temp = new Image[2];
                temp[0] = menuImages[0];
                temp[1] = menuImages[1];
                menuImages = temp;
            }

            menuImages = loadImages(menuImages, new String[]{
                bgPrefix + "bg0.png",
                bgPrefix + "bg1.png"
            });

            // Same background layout as the menu, reusing the first two rows of `menuPositions`.
            menuPositions[0][0] = (width - menuImages[0].getWidth()) >> 1;
            menuPositions[0][1] = height - menuImages[0].getHeight();
            if (menuPositions[0][1] < 0) {
                menuPositions[0][1] = 0;
            }

            menuPositions[1][0] = (width - menuImages[1].getWidth()) >> 1;
            menuPositions[1][1] = 0;
            if (menuPositions[0][1] < menuImages[1].getHeight()) {
                menuPositions[1][1] = menuPositions[0][1] - menuImages[1].getHeight();
            }

            resetCarousel();
            byte[] volData = loadVolume();

            // A stored single byte replaces the current level; with no stored value the level is
            // left as it is.
            if (volData != null && volData.length == 1) {
                Logger.volume = volData[0];
            }
        }

        int bits = this.keyState;

        // Bit 19 marks an unrecognised key; its name is checked for UP or DOWN, skipping the bare
        // names "UP" and "DOWN" by length, and mapped to UP_PRESSED or DOWN_PRESSED.
        if ((bits & (1 << 19)) != 0) {
            try {
                String keyName = getKeyName(currentKey).toUpperCase();
                if (keyName.indexOf("UP") >= 0 && keyName.length() != 2) {
                    bits |= GameCanvas.UP_PRESSED;
                }

                if (keyName.indexOf("DOWN") >= 0 && keyName.length() != 4) {
                    bits |= GameCanvas.DOWN_PRESSED;
                }
            } catch (Throwable t) {
            }
        }

        // Each press moves the level 5 within 0 to 100; at 98 another UP would give 103, so the
        // level stays 98.
        if ((bits & (GameCanvas.DOWN_PRESSED | GameCanvas.UP_PRESSED)) != 0) {
            if ((bits & GameCanvas.UP_PRESSED) != 0) {
                if (Logger.volume + 5 <= 100) {
                    Logger.volume += 5;

                }
            }
            if ((bits & GameCanvas.DOWN_PRESSED) != 0) {
                if (Logger.volume - 5 >= 0) {
                    Logger.volume -= 5;

                }
            }
            // Fifteen frames of the volume box; the hint image is dropped for the rest of this
            // play screen.
            volumeTimer = 15;
            overlayImage = null;
        }

        if (volumeTimer == 1) {
            // On the last frame the box shows, so a burst of presses is saved once.
            saveVolume(new byte[]{(byte) Logger.volume});
        }

        // Right soft key leaves the play screen through the exit animation.
        if ((keyState & (1 << 16)) != 0) {
            nextState = SCREEN_EXIT;
        }

        int key = 999;
        // FIRE plays the sound for the selected item, '1' plus its index.
        if ((keyState & GameCanvas.FIRE_PRESSED) != 0) {
            key = '1' + selectedIndex;
        }

        // A digit key 1 to 8 overrides FIRE: it plays its own sound and turns the ring to that
        // item, e.g. '3' selects index 2 with a target of two slots.
        if (keyState != 0 && (currentKey >= '1') && (currentKey <= '8')) {
            key = currentKey;
            selectedIndex = MathUtil.abs(currentKey - '1') % itemImages.length;
            carouselAngle[1] = (selectedIndex * MathUtil.twoPi) / itemImages.length;
        }

        if (key != 999) {
            playSound(soundPaths[key - '1']);
        }

        // Runs after input handling so left and right presses reach the spin target in this frame.
        updateCarousel();
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());

        for (int i = 0; i < 2; i++) {
            this.drawAligned(menuImages[i], menuPositions[i][0], menuPositions[i][1], Graphics.TOP | Graphics.LEFT);
        }

        drawCarousel();

        int volume = Logger.volume;

        if (volumeTimer > 0) {
            volumeTimer -= 1;
            // Sizes scale with the short side: at 240x240, `margin` 15 and `border` 2 give an
            // outer box 214 wide from x 13, and at volume 50 a bar (210 - 4) * 50 / 100 = 103
            // pixels wide.
            int margin = shortSide / 16;
            int border = (margin / 10) + 1;
            Font font = Font.getDefaultFont();
            graphics.setFont(font);
            int boxHeight = font.getHeight() + (margin / 2);
            int boxX = margin - border;
            int boxY = margin;

            graphics.setColor(0x000000);
            graphics.fillRect(boxX, boxY, (width - (margin << 1)) + (border << 1), (boxHeight) + (border << 1));
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(boxX + border, boxY + border, (width - (margin << 1)), boxHeight);

            if (volume > 0) {
                int valueWidth = ((width - (margin << 1)) - (border << 1)) * volume / 100;
                graphics.setColor(0x000000);
                graphics.fillRect(boxX + (border << 1), boxY + (border << 1), valueWidth, boxHeight - (border << 1));
            }

            String text = "Volume: " + volume + "%";
            drawOutlinedText(text, width >> 1, boxY + (margin >> 2) + border, Graphics.HCENTER | Graphics.TOP);
        }

        if (overlayImage != null) {
            int y = overlayImage.getHeight() >> 1;
            // Bit 0x200 of the clock flips every 512 ms, so the hint image jumps between half and
            // full its height above the bottom edge.
            if ((System.currentTimeMillis() & 0x200) != 0) {
                y <<= 1;
            }
            graphics.drawImage(overlayImage, width >> 1, height - y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Each animated value is {current, target, rate}: current moves by (target - current) scaled
     * by rate each frame, e.g. rate MathUtil.half halves the gap per frame.
     */
    public final void approach(int[] val) {

        if (val == null || val.length != 3) {
            return;
        }

        // Fixed-point step toward the target: from 0 toward `MathUtil.one` at rate `one >> 1` the
        // value goes to one half, then three quarters, and so on.
        int delta = (MathUtil.multiply(val[1] - val[0], val[2]));
        val[0] += delta;

        // A step that rounds to zero would never close the gap, so the value snaps to the target.
        if (delta == 0) {
            val[0] = val[1];
        }
        if (isSettled(val)) {
            val[0] = val[1];
        }
    }

    /**
     * True within 16 fixed-point units of the target; null counts as unsettled.
     */
    public final boolean isSettled(int[] val) {

        if (val == null) {
            return false;
        }

        int delta = MathUtil.abs(val[0] - val[1]);

        if (delta < 16) {
            return true;
        } else {
            return false;
        }
    }

    public final void resetCarousel() {
        // Buffers are regrown on demand by `drawScaled`.
        sourceBuffer = null;
        scaledBuffer = null;

        // The ring enters spinning half a turn from `minusPi` to 0, sliding in from one screen
        // width to the left and growing from zero radius as the shrink goes from one to 0.
        carouselAngle = new int[]{(MathUtil.minusPi), (0), (MathUtil.one >> 2)};
        carouselShift = new int[]{(-MathUtil.one * width), (0), (MathUtil.one >> 2)};
        carouselShrink = new int[]{(MathUtil.one), (0), (MathUtil.one >> 3)};

        selectedIndex = 0;
        itemImages = idleFrames;
        selectedImages = outlineFrames;
        // The right label names the right soft key, which leaves the play screen.
        setSoftLabels(null, "Exit");
    }

    public final void updateCarousel() {
        if ((keyState & GameCanvas.RIGHT_PRESSED) != 0) {
            // Each press moves one slot and shifts the target angle by one slot's share of a full
            // turn.
            selectedIndex = (selectedIndex + 1) % itemImages.length;
            carouselAngle[1] += (MathUtil.twoPi) / itemImages.length;
        }
        if ((keyState & GameCanvas.LEFT_PRESSED) != 0) {
            selectedIndex = (selectedIndex + itemImages.length - 1) % itemImages.length;
            carouselAngle[1] -= (MathUtil.twoPi) / itemImages.length;
        }

        approach(carouselAngle);
        approach(carouselShrink);
        approach(carouselShift);

        // Once settled, the angle is reset to the selection's own slot, so spins past a full turn
        // don't keep growing; with eight items, index 7 plus RIGHT targets a full turn and then
        // settles back to 0.
        if (isSettled(carouselAngle)) {
            carouselAngle[0] = carouselAngle[1] = (selectedIndex * MathUtil.twoPi) / itemImages.length;
        }
    }

    public final void drawCarousel() {
        // Draws back to front: it starts half the ring away from the selection and walks toward it
        // from both sides, drawing the selection last; with eight items and selection 0 the order
        // is 4, 3, 5, 2, 6, 1, 7, 0.
        int nextIndex = (selectedIndex + (itemImages.length >> 1)) % itemImages.length;
        int prevIndex = (selectedIndex + (itemImages.length >> 1) - 1) % itemImages.length;

        while (nextIndex != selectedIndex || prevIndex != selectedIndex) {
            if (nextIndex != selectedIndex) {
                drawSlot(nextIndex);
                nextIndex = (nextIndex + 1) % itemImages.length;
            }
            if (prevIndex != selectedIndex) {
                drawSlot(prevIndex);
                prevIndex = (prevIndex + itemImages.length - 1) % itemImages.length;
            }
        }
        drawSlot(selectedIndex);
    }

    public final void drawSlot(final int i) {
        drawSlotAt(i);
    }

    public final void drawSlotAt(int i) {
        // Each item sits at an even share of the full cycle, offset by half of minusPi and rotated
        // by the current spin angle.
        final int angle = (((MathUtil.minusPi >> 1)) + (i * MathUtil.twoPi / itemImages.length)) - carouselAngle[0];
        final int cosX = MathUtil.cos(angle);
        final int sinY = MathUtil.sin(angle);
        // With the ring settled, the selected slot's angle is `minusPi >> 1`, so it sits at the
        // centre of the x range and in front.
        final int depth = (sinY >> 6);
        // Ranges from 2·one at the back to 4·one at the front, giving a scale of 6·one to 12·one,
        // so nearer items are drawn larger.
        final int perspective = MathUtil.one * 3 - sinY;
        final int radiusY = MathUtil.multiply(depth + MathUtil.one, MathUtil.one - perspective / 5);
        final int y = ((radiusY << 1) - MathUtil.one);
        // The ring's radius is three eighths of the short side, cut toward zero as
        // `carouselShrink` rises toward one.
        final int spread = (shortSide * 3) >> 3;
        final int radius = (spread * (MathUtil.one - carouselShrink[0]));
        // `MathUtil.half` rounds the fixed-point position before conversion; both positions are
        // relative to the screen centre.
        final int x = MathUtil.half + carouselShift[0] + MathUtil.multiply(cosX, radius);
        final int y2 = MathUtil.half + MathUtil.multiply(y, radius);
        int x2 = MathUtil.toInt(x) + (width >> 1);
        int y3 = MathUtil.toInt(y2) + (height >> 1);
        int scale = MathUtil.max(MathUtil.one, perspective) * 3;

        if (i == selectedIndex) {
            // The selected item at index 4 shakes sideways with a sine of the clock; any other
            // selected item swells on the positive half of the sine by up to a quarter of one and
            // rests on the negative half.
            if (selectedIndex == 4) {
                int wobble = (int) System.currentTimeMillis() << 6;
                wobble = MathUtil.sin(wobble) * 5;
                x2 += MathUtil.multiply(this.shortSide, wobble >> 7);
            } else {
                int pulse = (int) System.currentTimeMillis() << 5;
                pulse = MathUtil.sin(pulse);
                if (pulse < 0) {
                    pulse = 0;
                }
                scale += MathUtil.multiply(pulse, pulse) >> 2;
            }
        }

        // Scale is relative to a 320-pixel short side: the front value 12·one at a short side of
        // 240 becomes 9·one, and `highRes` halves it to make up for the doubled frames.
        scale = (scale * this.shortSide) / 320;
        if (highRes) {
            scale >>= 1;
        }

        if (i == selectedIndex) {
            drawScaled(selectedImages[i], x2, y3, scale);
        } else {
            drawScaled(itemImages[i], x2, y3, scale);
        }
    }

    // nearest-neighbour scaling of the image into an RGB buffer centred on (cx, cy)
    public final void drawScaled(Image image, int cx, int cy, int factor) {

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        // `factor` is fixed point, so a value of 1 or less is a near-zero scale and nothing is
        // drawn.
        if (factor <= 1) {
            return;
        }

        int w = imageWidth * factor;
        int h = imageHeight * factor;

        // Width is capped at the short side; height is not.
        int w2 = MathUtil.toInt(w);
        int h2 = MathUtil.toInt(h);

        if (w2 > shortSide) {
            w2 = shortSide;
        }

        int x = cx - (w2 >> 1);
        int y = cy - (h2 >> 1);

        if (this.width < x || this.height < y || x + w2 < 0 || y + h2 < 0) {
            return;
        }

        if (w2 == imageWidth) {
            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }

        try {
            int[] pixels;
            // Sized as the square of the larger side plus one, because pixels are read into the
            // buffer from offset 1 and `sourceIndex` adds the same 1.
            if (sourceBuffer == null || sourceBuffer.length < (imageWidth * imageHeight) + 1) {
                sourceBuffer = null;
                System.gc();
                int size = (imageWidth >= imageHeight) ? imageWidth : imageHeight;
                sourceBuffer = new int[(size * size) + 1];
            }
            pixels = sourceBuffer;

            // Fixed-point source step per output pixel; e.g. a 40-pixel image drawn 80 wide gives
            // roughly MathUtil.half, so every source pixel is used twice.
            int stepFixed = MathUtil.one * imageWidth / (w2 + 1);

            // When the output is at least as large as the source on any axis, or the step reaches
            // one, results go to `scaledBuffer`; otherwise they are written over `sourceBuffer`.
            boolean separateOutput = (w2 >= imageWidth || h2 >= imageHeight || stepFixed >= MathUtil.one);
            int[] sourcePixels = sourceBuffer;

            if (separateOutput) {
                if (scaledBuffer == null || scaledBuffer.length < (w2 * h2) + 1) {
                    scaledBuffer = null;
                    System.gc();
                    int size = (w2 >= h2) ? w2 : h2;
                    scaledBuffer = new int[(size * size) + 1];
                }
                pixels = scaledBuffer;
            }

            image.getRGB(sourcePixels, 1, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

            // Sampling starts one step in rather than at 0, for both rows and columns.
            int tempY = stepFixed;
            int sampleY = stepFixed >> MathUtil.precision;
            int sampleX = stepFixed;
            // Left clipping starts the columns further into the source: with x at -10 the first
            // sample is 11 steps in, the width drops by 10 and drawing starts at x 0.
            if (x < 0) {
                sampleX *= 1 - x;
                w2 += x;
                x = 0;
            }

            for (int row = 0; row < h2; row++) {
                int sourceIndex = (sampleY * imageWidth) + 1;
                int accumulatedX = sampleX;
                int pixelX = sampleX >> MathUtil.precision;
                // Output rows use the clipped width as their stride, matching the scan length
                // given to `drawRGB`.
                int targetIndex = w2 * row;
                // A row reading past the source buffer stops there and keeps the pixels already
                // written.
                try {
                    for (int col = 0; col < w2; col++) {
                        pixels[targetIndex++] = sourcePixels[sourceIndex + pixelX];
                        accumulatedX += stepFixed;
                        pixelX = accumulatedX >> MathUtil.precision;
                    }
                } catch (Throwable t) {
                }
                tempY += stepFixed;
                sampleY = tempY >> MathUtil.precision;
            }

            graphics.drawRGB(pixels, 0, w2, x, y, w2, h2, true);

        } catch (Throwable t) {
        }
    }

    public final void setSoftLabels(String left, String right) {
        leftLabel = left;
        rightLabel = right;
        // Touch platforms get no labels; they get an Exit command from `initKeys` instead.
        if (platformType == KEYBOARD_TYPE_TOUCH) {
            leftLabel = null;
            rightLabel = null;
        }
    }

    public final void drawOutlinedText(String text, int x, int y, int anchor) {
        if (text == null || text.length() == 0) {
            return;
        }
        // Black copies at the eight one-pixel offsets, then white on top, give the text a black
        // outline.
        graphics.setColor(0x000000);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(text, x, y, anchor);
    }

    public final void drawSoftLabels() {
        // Labels sit in the bottom corners, inset by a sixty-fourth of the short side.
        final int pad = shortSide >> 6;
        graphics.setFont(smallFont);
        if (leftLabel != null) {
            drawOutlinedText(leftLabel, pad, height - pad, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightLabel != null) {
            drawOutlinedText(rightLabel, width - pad, height - pad, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public final void playSound(String path) {
        // The level changed on the play screen is `Logger.volume`.
        logger.play(path);
    }

    /**
     * Stores in `out` the end offset of each line that fits in `width` and returns how many it
     * stored. A line grows one character at a time until it is too wide or reaches '\n', and is
     * then cut before the character that made it too wide; one '\n' and one '\r' are skipped after
     * each line. For "ab\ncd" that fits, `out` gets 2 and 5 and the result is 2. A width of 0 or
     * less means the canvas width.
     */
    public final int wrapText(String text, int width, int[] out, Font font) {
        int count = 0;

        if (text == null) {
            return 0;
        }

        if (width <= 0) {
            width = this.getWidth();
        }

        int start = 0;

        while (start < text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != '\n') {
                int lineWidth = font.substringWidth(text, start, end - start);
                if (lineWidth > width) {
                    end -= 1;
                    break;
                }
                end += 1;
            }
            start = end;
            out[count++] = start;
            if (start < text.length() && text.charAt(start) == '\n') {
                start += 1;
            }
            if (start < text.length() && text.charAt(start) == '\r') {
                start += 1;
            }
        }
        return count;
    }

    /**
     * Copies `count` wrapped lines into the ring `out` from `startIndex`, wrapping at its end;
     * each line starts after any control characters left by the previous one, and an empty slice
     * becomes "".
     */
    public final void splitInto(String[] out, int startIndex, String text, int[] lineEnds, int count) {
        int textPos = 0;
        int writeIndex = startIndex;

        for (int i = 0; i < count; i++) {
            while (textPos < text.length() && text.charAt(textPos) < ' ') {
                textPos += 1;
            }

            int lineStart = textPos;
            int lineEnd = lineEnds[i];

            if (lineStart < lineEnd) {
                out[writeIndex] = text.substring(lineStart, lineEnd);
            } else {
                out[writeIndex] = "";
            }

            textPos = lineEnd;
            writeIndex = (writeIndex + 1) % out.length;
        }
    }

    public final void clearLog() {
        // A new array drops old lines, and `logCount` 0 means `drawLog` draws nothing.
        logLines = new String[logLines.length];
        logCount = 0;
        System.gc();
    }

    public static final void logToConsole(String text) {
        instance.logLine(text);
    }

    /**
     * Appends `text` to the on-screen log only when debugging is on. With `logCount` 30 and three
     * wrapped lines, they go to slots 30, 31 and 0 and `logCount` becomes 33.
     */
    public final void logLine(String text) {
        if (!debugEnabled) {
            return;
        }

        System.out.println(text);

        int wrapped = wrapText(text, width, logLineEnds, logFont);

        // Locks the same array as `drawLog` so the ring is not read halfway through an update.
        synchronized (logLines) {
            int startIndex = logCount % logLines.length;
            splitInto(logLines, startIndex, text, logLineEnds, wrapped);
            logCount += wrapped;
        }
    }

    public final void drawLog() {
        if (logCount == 0) {
            return;
        }

        int paddingY = 0;
        int lineHeight = logFont.getHeight();

        graphics.setFont(logFont);

        // Shows the newest lines that fit with one line's height spare, at most the ring size and
        // at most the lines written; a 320-pixel screen with 16-pixel lines shows up to 19.
        int visibleLines = logLines.length;
        if (visibleLines > (height / lineHeight) - 1) {
            visibleLines = (height / lineHeight) - 1;
        }

        synchronized (logLines) {
            if (visibleLines > logCount) {
                visibleLines = logCount;
            }

            for (int outIndex = 0, readIndex = logCount - visibleLines; outIndex < visibleLines; outIndex++, readIndex++) {
                readIndex %= logLines.length;
                if (logLines[readIndex] != null) {
                    graphics.setColor(0x000000);
                    // Black one pixel down and right, then green on top, so the log stays readable
                    // over any background.
                    graphics.drawString(logLines[readIndex], 1, paddingY + 1, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(0xFF00);
                    graphics.drawString(logLines[readIndex], 0, paddingY, Graphics.TOP | Graphics.LEFT);
                }
                paddingY += lineHeight;
            }
        }
    }

    /**
     * False when `getKeyName` throws, as it does for codes the device doesn't know.
     */
    private boolean isKeyNamed(int keyCode, String expected) {
        try {
            return expected.equals(getKeyName(keyCode).toUpperCase());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets `platformType` and default key codes; the first vendor class found decides and returns,
     * and otherwise key names are scanned to find the soft keys and Back.
     */
    private void detectPlatform() {
        // Siemens
        if (classExists("com.siemens.mp.game.Light")) {
            platformType = KEYBOARD_TYPE_ITUT2;
            leftSoftCode = -1;
            rightSoftCode = -4;
            clearCode = -12;
            return;
        }

        // Motorola
        if (classExists("com.motorola.phonebook.PhoneBookRecord")) {
            platformType = KEYBOARD_TYPE_HALF;
            leftSoftCode = -21;
            rightSoftCode = -22;
            return;
        }

        // Nokia
        if (classExists("com.nokia.mid.ui.FullCanvas")) {
            platformType = KEYBOARD_TYPE_HALF;
            return;
        }

        // BlackBerry
        if (classExists("net.rim.device.api.system.Application")) {
            platformType = KEYBOARD_TYPE_TOUCH;
            // resize ran before this in the constructor and may have turned upscaling on.
            highRes = false;
            hasExitCommand = true;
            leftSoftCode = 999;
            leftSoftCode2 = 999;
            rightSoftCode = 999;
            rightSoftCode2 = 999;
            clearCode = 8;
            Logger.volume = 90;
            return;
        }

        // Motorola iDEN
        if (classExists("com.mot.iden.util.Base64")) {
            platformType = KEYBOARD_TYPE_ITUT;
            try {
                try {
                    getKeyCode(0);
                } catch (Exception e) {
                }
                leftSoftCode = -20;
                rightSoftCode = -21;
                clearCode = 999;
                fireCode2 = -23;
                return;
            } catch (Throwable t) {
            }
        }

        // This branch only changes the clear key and goes on to the name checks.
        if (classExists("mmpp.media.MediaPlayer")) {
            clearCode = -204;
        }

        // A key -6 named exactly "SOFT" keeps the default codes and skips the scan.
        if (isKeyNamed(-6, "SOFT")) {
            return;
        }
        if (isKeyNamed(21, "SOFT1")) {
            leftSoftCode = 21;
            rightSoftCode = 22;
        }

        boolean foundLeft = false;
        boolean foundRight = false;
        boolean foundBack = false;

        final int end = 127;
        // Tries every code from -127 to 126: a name with "SOFT" and "1" gives the left soft key,
        // "SOFT" and "2" the right one, and the first name equal to "BACK" gives the back key.
        for (int keyCode = -127; keyCode < end; keyCode++) {
            try {
                String name = getKeyName(keyCode).toUpperCase();
                if (!foundLeft || !foundRight) {
                    if (name.indexOf("SOFT") >= 0) {
                        if (name.indexOf("1") >= 0) {
                            leftSoftCode = keyCode;
                            foundLeft = true;
                        }
                        if (name.indexOf("2") >= 0) {
                            rightSoftCode = keyCode;
                            foundRight = true;
                        }
                    }
                }
                if (!foundBack) {
                    if (name.equals("BACK")) {
                        backCode = keyCode;
                        foundBack = true;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public final void initKeys() {
        detectPlatform();

        // Touch platforms leave through this command, which `commandAction` handles.
        if (hasExitCommand) {
            this.addCommand(exitCommand);
            this.setCommandListener(this);
        }

        try {
            String name = getKeyName(8).toUpperCase();
            if (name.indexOf("BACKSPACE") >= 0) {
                backspaceCode = 8;
            }
        } catch (Exception e) {
        }

        try {
            // `keyToMask` checks `backCode` and `clearCode` before game actions, so a code that
            // also maps to a direction, FIRE or GAME_A to D would lose that action; such codes are
            // cleared to 999. A code with no game action gives 1 << 0, outside the mask, and is
            // kept.
            if (((1 << this.getGameAction(backCode)) & 0x1F66) != 0) {
                backCode = 999;
            }
        } catch (Exception e) {
        }
        try {
            if (((1 << this.getGameAction(clearCode)) & 0x1F66) != 0) {
                clearCode = 999;
            }
        } catch (Exception e) {
        }

        // App properties override anything detected; missing or non-numeric values keep the
        // current code.
        rightSoftCode = readIntProperty("KeyCodeRightSK", rightSoftCode);
        rightSoftCode2 = readIntProperty("KeyCodeRightSK2", rightSoftCode2);
        leftSoftCode = readIntProperty("KeyCodeLeftSK", leftSoftCode);
        leftSoftCode2 = readIntProperty("KeyCodeLeftSK2", leftSoftCode2);
        backCode = readIntProperty("KeyCodeBack", backCode);
        clearCode = readIntProperty("KeyCodeClear", clearCode);

        // Turns on logging of every key code and name in `pollKeys`.
        debugKeysOn = readIntProperty("KeyCodeDebug", debugEnabled ? 1 : 0) == 1;
        keysBuggy = readIntProperty("KeyCodeBuggy", 0) == 1;

        logToConsole("KeyboardType:" + platformType);
    }

    public final synchronized void resetKeys() {
        heldBits = 0;
        prevKeys = 0;
        pressedBits = 0;
        keyState = 0;
        lastKeyCode = 0;
        currentKey = 0;
    }

    public final void pollKeys() {
        // Copies and clears under the canvas lock that the key and pointer callbacks also hold, so
        // a press lands in one frame's `keyState` and presses during a frame wait for the next.
        synchronized (this) {
            prevKeys = heldBits;
            keyState = pressedBits;
            currentKey = lastKeyCode;
            pressedBits = 0;
        }

        // More than four net presses, held bits with a net count of 0, or a negative count mean
        // presses and releases don't pair up; the flag is never cleared here.
        if (keyEventCount > 4) {
            keysBuggy = true;
        }

        if (keyEventCount == 0 && heldBits != 0 || keyEventCount < 0) {
            keysBuggy = true;
        }

        if (debugKeysOn && keyState != 0) {
            String msg = "KeyCode: " + currentKey;
            try {
                msg += "\nKeyName: '" + getKeyName(currentKey) + "'";
            } catch (Exception e) {
            }
            logToConsole(msg);
        }
    }

    /**
     * Maps a key code to one input bit in this order: digits, star and pound, then the configured
     * codes, then its game action, then a name check. For example `KEY_NUM5` gives 1 << 25.
     */
    public final int keyToMask(int keyCode) {
        int ga = 0;
        try {
            // Computed first but used only after the configured codes, so a configured code wins
            // over its game action.
            ga = (1 << this.getGameAction(keyCode)) & 0x1F66;
        } catch (Exception e) {
        }

        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return 1 << ((keyCode - Canvas.KEY_NUM0) + 20);
        }
        if (keyCode == Canvas.KEY_STAR) {
            return 1 << 30;
        }
        if (keyCode == Canvas.KEY_POUND) {
            return 1 << 31;
        }

        if (keyCode == leftSoftCode) {
            return 1 << 15;
        }
        if (keyCode == leftSoftCode2) {
            return 1 << 15;
        }
        if (keyCode == rightSoftCode) {
            return 1 << 16;
        }
        if (keyCode == rightSoftCode2) {
            return 1 << 16;
        }
        if (keyCode == fireCode) {
            return GameCanvas.FIRE_PRESSED;
        }
        if (keyCode == clearCode) {
            return 1 << 17;
        }
        if (keyCode == backspaceCode) {
            return 1 << 17;
        }
        if (keyCode == backCode) {
            return 1 << 18;
        }
        if (keyCode == fireCode2) {
            return GameCanvas.FIRE_PRESSED;
        }

        if (ga != 0) {
            return ga;
        }

        // An unknown code whose name has "SOFT" and "1" or "2" is learned as the left or right
        // soft key, so later presses match directly; anything else gives bit 19.
        try {
            String name = getKeyName(keyCode).toUpperCase();
            if (name.indexOf("SOFT") < 0) {
                return 1 << 19;
            }
            if (name.indexOf("1") >= 0) {
                leftSoftCode = keyCode;
                return 1 << 15;
            }
            if (name.indexOf("2") < 0) {
                return 1 << 19;
            }
            rightSoftCode = keyCode;
            return 1 << 16;
        } catch (Exception e) {
        }
        return 1 << 19;
    }

    public final synchronized void keyPressed(final int keyCode) {

        final int mask = keyToMask(keyCode);

        // With unreliable release events, only the latest key is treated as held.
        if (keysBuggy) {
            heldBits = 0;
        }

        lastKeyCode = keyCode;
        pressedBits |= mask;
        heldBits |= mask;
        keyEventCount += 1;
    }

    public final synchronized void keyReleased(final int keyCode) {

        final int mask = keyToMask(keyCode);

        // Clears the held bits only; the press stays in `pressedBits` until the next poll.
        heldBits &= ~mask;
        keyEventCount -= 1;
    }

    public final synchronized void pointerPressed(final int x, final int y) {
        pointerX = x;
        pointerY = y;
    }

    /**
     * A tap counts only if the pointer moved less than a thirty-second of the short side on each
     * axis. Taps in the bottom strip, one and a half times a sixteenth of the short side high,
     * press a soft key: at 240x320, `pad` is 15, the strip is below y 298, left soft is x below
     * 112, right soft is x above 127, and the middle does nothing.
     */
    public final synchronized void pointerReleased(final int x, final int y) {
        int pad = shortSide >> 4;
        int dx = MathUtil.abs(pointerX - x);
        int dy = MathUtil.abs(pointerY - y);
        if (!(dx < shortSide >> 5 && dy < shortSide >> 5)) {
            return;
        }
        if (pointerY > height - ((pad * 3) >> 1)) {
            if (pointerX < width - pad >> 1) {
                lastKeyCode = leftSoftCode;
                pressedBits |= (1 << 15);
            }
            if (pointerX > width + pad >> 1) {
                lastKeyCode = rightSoftCode;
                pressedBits |= (1 << 16);
            }
        }
    }

    public final void commandAction(final Command comm, final Displayable disp) {
        if (comm == null) {
            return;
        }

        // Ignored during loading; on the menu or play screen it starts the exit animation.
        if (comm == exitCommand && screenState >= SCREEN_MENU) {
            nextState = SCREEN_EXIT;
        }
    }

    /**
     * Reads an app property as a decimal int; missing, empty or non-numeric values give `def`.
     */
    public final int readIntProperty(String key, int def) {
        try {
            String value = midlet.getAppProperty(key);
            if (value == null || "".equals(value)) {
                return def;
            }
            return Integer.valueOf(value).intValue();
        } catch (Exception e) {
        }
        return def;
    }

    public final boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Blends each ARGB channel as c0·(256 - factor) + c1·factor over 256, with `factor` clamped to
     * 0 to 256; factor 0 gives c0, and 128 from black to white gives 0x7F7F7F.
     */
    public final int blendColor(int c0, int c1, int factor) {
        int a1 = (c0 >> 24) & 0xFF;
        int a2 = (c1 >> 24) & 0xFF;

        int r1 = (c0 >> 16) & 0xFF;
        int r2 = (c1 >> 16) & 0xFF;

        int g1 = (c0 >> 8) & 0xFF;
        int g2 = (c1 >> 8) & 0xFF;

        int b1 = c0 & 0xFF;
        int b2 = c1 & 0xFF;

        if (factor < 0) {
            factor = 0;
        }
        if (factor > 256) {
            factor = 256;
        }

        int invFactor = 256 - factor;

        int alpha = (a1 * invFactor) + (a2 * factor);
        alpha >>= 8;

        int red = (r1 * invFactor) + (r2 * factor);
        red >>= 8;

        int green = (g1 * invFactor) + (g2 * factor);
        green >>= 8;

        int blue = (b1 * invFactor) + (b2 * factor);
        blue >>= 8;

        if (alpha < 0) {
            alpha = 0;
        }
        if (alpha > 255) {
            alpha = 255;
        }
        if (red < 0) {
            red = 0;
        }
        if (red > 255) {
            red = 255;
        }
        if (green < 0) {
            green = 0;
        }
        if (green > 255) {
            green = 255;
        }
        if (blue < 0) {
            blue = 0;
        }
        if (blue > 255) {
            blue = 255;
        }

        return (((alpha & 0xFF) << 24)
                | ((red & 0xFF) << 16)
                | ((green & 0xFF) << 8)
                | (blue & 0xFF));
    }

    /**
     * Reuses `out` when large enough and loads only its empty slots, so images already present
     * stay; returns the array it filled.
     */
    public final Image[] loadImages(Image[] out, String[] filenames) {
        if (out == null || out.length < filenames.length) {
            out = new Image[filenames.length];
        }
        for (int i = 0; i < out.length; i++) {
            if (out[i] == null) {
                out[i] = loadImage(filenames[i]);
            }
        }
        return out;
    }

    /**
     * Returns null on any failure, so callers must allow missing images.
     */
    public final Image loadImage(String filename) {
        try {
            return Image.createImage(filename);
        } catch (Throwable e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the image at twice the width and height, or null on any failure such as running out
     * of memory. Each output pixel is a source pixel or a per-channel average: masking with
     * 0x7F7F7F7F after the shift halves every channel, alpha included, without bits crossing into
     * the next channel.
     */
    public final Image upscale2x(Image img) {
        try {
            int srcW = img.getWidth();
            int srcH = img.getHeight();

            int[] rgb = new int[srcW * srcH];
            int[] out = new int[(srcW * 2) * (srcH * 2)];
            int r = srcW * 2;
            int pos = 0;

            img.getRGB(rgb, 0, srcW, 0, 0, srcW, srcH);
            int wr = 0;
            // Output row 0 is made from the first source row, with each pixel followed by its
            // average with its right neighbour.
            out[wr++] = out[wr++] = rgb[pos++];

            for (int x = 1; x < srcW; x++) {
                int p = rgb[pos - 1];
                int c = rgb[pos];

                int mc = ((p >> 1) & 0x7F7F7F7F)
                        + ((c >>> 1) & 0x7F7F7F7F);

                mc += (mc >> 7) & 0x01010101;

                out[wr] = p;
                out[wr + 1] = mc;

                pos++;
                wr += 2;
            }

            // Each further source row y fills two output rows: row 2y-1 blends with the output row
            // above, and row 2y holds source pixels interleaved with horizontal averages.
            for (int y = 1; y < srcH; y++) {
                int c = rgb[pos];
                int up = out[wr - r];

                int mc = ((c >> 1) & 0x7F7F7F7F)
                        + ((up >> 1) & 0x7F7F7F7F);

                mc += (mc >> 7) & 0x01010101;

                out[wr] = out[wr + 1] = mc;
                out[wr + r] = out[wr + r + 1] = c;

                wr += 2;
                pos++;

                for (int x = 1; x < srcW; x++, wr += 2, pos++) {
                    int prev = rgb[pos - 1];
                    int curr = rgb[pos];
                    int pUp = out[wr - r];
                    int pUpRight = out[wr - r + 1];

                    int mCenter = ((prev >> 1) & 0x7F7F7F7F)
                            + ((curr >> 1) & 0x7F7F7F7F);

                    mCenter += (mCenter >> 7) & 0x01010101;

                    int mLeft = ((prev >> 1) & 0x7F7F7F7F)
                            + ((pUp >> 1) & 0x7F7F7F7F);

                    mLeft += (mLeft >> 7) & 0x01010101;

                    int mRight = ((mCenter >> 1) & 0x7F7F7F7F)
                            + ((pUpRight >> 1) & 0x7F7F7F7F);

                    mRight += (mRight >> 7) & 0x01010101;

                    out[wr] = mLeft;
                    out[wr + 1] = mRight;
                    out[wr + r] = prev;
                    out[wr + r + 1] = mCenter;
                }
                // Skips the second row of the band, which was written through the `+ r` offsets.
                wr += srcW << 1;
            }

            // The last output row has no band of its own and copies the row above.
            for (int i = 0; i < r; i++, wr++) {
                out[wr] = out[wr - r];
            }

            return Image.createRGBImage(out,
                    (srcW << 1), (srcH << 1), true);

        } catch (Throwable e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads record 1 of the "volume" store without creating it; a missing store or record leaves
     * null, which `drawPlay` ignores.
     */
    public final byte[] loadVolume() {
        byte[] data = null;
        RecordStore record = null;
        try {
            record = RecordStore.openRecordStore("volume", false);
        } catch (Exception e) {
        }
        try {
            data = record.getRecord(1);
        } catch (Exception e) {
        }
        try {
            record.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Creates the store if needed and overwrites record 1; when that record doesn't exist yet,
     * `addRecord` stores it, and a new store's first record gets id 1.
     */
    public final void saveVolume(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        RecordStore record = null;
        try {
            record = RecordStore.openRecordStore("volume", true);
        } catch (Exception e) {
        }
        try {
            record.setRecord(1, data, 0, data.length);
        } catch (Exception e) {
            try {
                record.addRecord(data, 0, data.length);
            } catch (Exception e1) {
            }
        }
        try {
            record.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
