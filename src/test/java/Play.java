import java.lang.reflect.Proxy;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: MicroEmulator's default device and an in-memory record store without a window,
 * the game's Screen, and frames run and drawn as Main runs them.
 */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private static final int[] KEYS = {UP, DOWN, LEFT, RIGHT, FIRE, Canvas.KEY_POUND, Canvas.KEY_NUM0,
            Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5,
            Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9};

    static Screen screen;
    static Image frame;

    /**
     * Runs once per JVM. Every test shares this emulator, screen and in-memory store.
     */
    private static void setUp() {
        if (screen != null) {
            return;
        }
        // Headless AWT keeps the J2SE device from opening a window.
        System.setProperty("java.awt.headless", "true");
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        // The context and the display refer to each other. The one-slot array lets the context
        // return a display built after it.
        final DeviceDisplay[] display = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() {
                return null;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display[0];
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return Play.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        display[0] = new J2SEDeviceDisplay(context);
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        DeviceFactory.setDevice(device);
        final MemoryRecordStoreManager records = new MemoryRecordStoreManager();
        // Only getRecordStoreManager is answered. Every other emulator call gets null.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Play.class.getClassLoader(),
                new Class[] {MicroEmulator.class},
                (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? records : null));
        screen = new Screen();
        frame = Image.createImage(Screen.screenWidth, Screen.screenHeight);
        // Drawing goes to the off-screen image, which pixel() reads back.
        Screen.graphics = frame.getGraphics();
        try {
            RecordStore.deleteRecordStore("save");
        } catch (Exception e) {
            // no save yet
        }
        Main.start();
    }

    /** A new game on `level`, all keys up, not yet updated: as Main.start does, then a level load. */
    static void start(int level) {
        setUp();
        // Keys held at the end of the last test would otherwise carry into the new one.
        for (int i = 0; i < KEYS.length; i++) {
            screen.keyReleased(KEYS[i]);
        }
        Screen.clearKeys();
        GameWorld.loadArea(level, false, false, false);
        Main.step();
    }

    /** `n` frames of play, each drawn. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            Main.step();
            screen.paint(Screen.graphics);
        }
    }

    static void press(int keyCode) {
        screen.keyPressed(keyCode);
    }

    static void release(int keyCode) {
        screen.keyReleased(keyCode);
    }

    /** Holds a key down for `n` frames, then lets it go. */
    static void hold(int keyCode, int n) {
        press(keyCode);
        frames(n);
        release(keyCode);
    }

    /** Puts the hero at x, y with the camera on it, so the units there are updated. */
    static Unit heroAt(int x, int y) {
        Unit hero = GameWorld.hero;
        hero.setPos(x, y);
        // The camera is put 88 px up and left of the hero, so that x 990 gives a camera x of 902.
        GameWorld.moveCamera(x - 88, y - 88, -1, 3, 2);
        return hero;
    }

    /** The first unit of `type` in the lists, or null. */
    static Unit find(int type) {
        for (int l = 0; l < Unit.lists.length; l++) {
            // The lists are searched in index order, so a match in a lower list wins.
            for (Unit u = Unit.lists[l]; u != null; u = u.nextInList) {
                if (u.type == type) {
                    return u;
                }
            }
        }
        return null;
    }

    /** The colour of the drawn frame at x, y. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, leaving 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }
}
