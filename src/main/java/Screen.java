import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas. Everything the units use is static: the key state, the Graphics of the frame
 * being drawn, the screen size, 8.8 fixed-point maths, random numbers, the text table and
 * big-endian numbers in byte arrays.
 */
final class Screen extends Canvas {
    // Angles are whole degrees.
    static final int fullCircle = 360;
    static final int DEG_90 = 90;
    static final int DEG_180 = 180;
    static final int DEG_270 = 270;

    // ms per frame (20 frames per second)
    static final int frameTime = 50;

    static Graphics graphics;
    static int screenWidth = Settings.screenWidth;
    static int screenHeight = Settings.screenHeight;

    // crossing point of the last segmentHit
    static int hitX;
    static int hitY;

    // Key indices: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 special, 7..15 keypad 1..9,
    // 16 keypad 0. One bit per index.
    private static int down;      // keys down now (key events)
    private static int hits;      // keys that went down since the last updateKeys
    private static int pressed;   // this frame: went down
    private static int held;      // this frame: down

    // cosine(a) = 256 * cos(a), a in 0..359; tangent(i) = 256 * tan(i), i in 0..90
    private static final int[] cosTable = new int[fullCircle];
    private static final int[] tanTable = new int[91];

    private static final Random random = new Random();

    static {
        for (int i = 0; i < fullCircle; i++) {
            // Rounded to the nearest value: cos 60 = 0.5 gives 128, and cos 180 gives -256.
            cosTable[i] = (int) Math.floor(Math.cos(Math.toRadians(i)) * 256 + 0.5);
        }
        for (int i = 0; i < DEG_90; i++) {
            tanTable[i] = (int) Math.floor(Math.tan(Math.toRadians(i)) * 256 + 0.5);
        }
        // tan 90 is infinite: only a vertical vector reaches 90 (angleOf tests x == 0 first).
        tanTable[DEG_90] = Integer.MAX_VALUE;
    }

    Screen() {
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    protected void paint(Graphics g) {
        graphics = g;
        Main.draw();
    }

    protected void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        // Key events arrive on the event thread while updateKeys runs on the game thread. The lock
        // stops a press from being lost between the two.
        synchronized (Screen.class) {
            down |= bits;
            hits |= bits;
        }
    }

    protected void keyReleased(int keyCode) {
        int bits = keyBits(keyCode);
        synchronized (Screen.class) {
            down &= ~bits;
        }
    }

    // Key indices of a key code: the keypad digit itself, plus the game action (the arrows, and
    // on most phones the digits 2/4/6/8/5 too). '#' and '0' are the special key; '0' is also 16.
    private int keyBits(int keyCode) {
        int bits = 0;
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            bits |= 1 << (7 + keyCode - KEY_NUM1);
        } else if (keyCode == KEY_NUM0) {
            // Keypad 0 sets two indices: the special key 6 and index 16.
            bits |= 1 << 6 | 1 << 16;
        } else if (keyCode == KEY_POUND) {
            bits |= 1 << 6;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // not a key of this device
        }
        switch (action) {
        case UP:
            bits |= 1 << 1;
            break;
        case DOWN:
            bits |= 1 << 2;
            break;
        case LEFT:
            bits |= 1 << 3;
            break;
        case RIGHT:
            bits |= 1 << 4;
            break;
        case FIRE:
            bits |= 1 << 5;
            break;
        }
        return bits;
    }

    // Once per frame, before Unit.updateAll: the keys that went down since the last call are
    // pressed this frame, and count as held too even when they were already released.
    static synchronized void updateKeys() {
        pressed = hits;
        // A key pressed and released within one frame still counts as held for that frame, so
        // short taps are not missed.
        held = down | hits;
        hits = 0;
    }

    static synchronized void clearKeys() {
        pressed = 0;
        held = 0;
        hits = 0;
    }

    static boolean isPressed(int key) {
        return (pressed & 1 << key) != 0;
    }

    static boolean isHeld(int key) {
        return (held & 1 << key) != 0;
    }

    // 8.8 cosine: cosine(0) = 256, cosine(90) = 0. Any angle, negative too.
    static int cosine(int angle) {
        // % keeps the sign of the angle, so -90 stays -90 and then becomes 270.
        angle %= fullCircle;
        if (angle < 0) {
            angle += fullCircle;
        }
        return cosTable[angle];
    }

    // tangent in 8.8, rising over angle = 0..DEG_90
    static int tangent(int angle) {
        // There is no wrapping here. The angle must be 0..DEG_90, and DEG_90 gives
        // Integer.MAX_VALUE.
        return tanTable[angle];
    }

    static int mul(int a, int b) {
        // The long product stops 8.8 values from overflowing before the shift: mul(384, 512) =
        // 768, that is 1.5 * 2 = 3.
        return (int) ((long) a * b >> 8);
    }

    static int div(int a, int b) {
        // div(256, 512) = 128, that is 1 / 2 = 0.5. A b of 0 throws ArithmeticException.
        return (int) (((long) a << 8) / b);
    }

    // Integer square root, rounded down: the root of a 16.16 value is 8.8.
    static int sqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        // The two loops leave r with r*r <= n < (r+1)*(r+1), whatever the double root rounds to:
        // sqrt(65536) = 256 and sqrt(65535) = 255.
        long r = (long) Math.sqrt(n);
        while (r * r > n) {
            r--;
        }
        while ((r + 1) * (r + 1) <= n) {
            r++;
        }
        return (int) r;
    }

    // Random int from lo to hi, both included.
    static int randomInt(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        // The mask drops the sign bit, so the remainder is 0..hi-lo. For example, randomInt(1, 6)
        // gives 1..6.
        return lo + (random.nextInt() & 0x7fffffff) % (hi - lo + 1);
    }

    static int cellOf(int px) {
        // Cells are 20 px wide, so px 45 falls in cell 2.
        return px / 20;
    }

    static int readInt(byte[] b, int at) {
        // & 255 stops a negative byte from spreading its sign into the higher bytes.
        return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | b[at + 3] & 255;
    }

    static short readShort(byte[] b, int at) {
        // The short cast makes the result signed, so the bytes FF FE read as -2.
        return (short) ((b[at] & 255) << 8 | b[at + 1] & 255);
    }

    static void writeInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 24);
        b[at + 1] = (byte) (v >> 16);
        b[at + 2] = (byte) (v >> 8);
        b[at + 3] = (byte) v;
    }

    static void writeShort(byte[] b, int at, short v) {
        b[at] = (byte) (v >> 8);
        b[at + 1] = (byte) v;
    }

    // UI string by id (/text.txt, read by GameWorld); "" when missing.
    static String getString(int id) {
        return GameWorld.getText(id);
    }

    // Clip to the rectangle inside the current clip.
    static void clipRect(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    // 1 if segment (x1,y1)-(x2,y2) crosses segment (x3,y3)-(x4,y4), ends included; the crossing
    // goes to hitX/hitY. Parallel segments give 0.
    static int segmentHit(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        long dx = x2 - x1, dy = y2 - y1, ex = x4 - x3, ey = y4 - y3;
        // d is the cross product of the two directions. A d of 0 means the segments are parallel
        // or on one line, so overlapping collinear segments also give 0.
        long d = dx * ey - dy * ex;
        if (d == 0) {
            return 0;
        }
        long t = (x3 - x1) * ey - (y3 - y1) * ex;
        long u = (x3 - x1) * dy - (y3 - y1) * dx;
        // All three signs are flipped together so that d is positive and the range test below
        // works for either orientation.
        if (d < 0) {
            d = -d;
            t = -t;
            u = -u;
        }
        // t/d is how far along the first segment the crossing lies, and u/d how far along the
        // second. Both must be in 0..1.
        if (t < 0 || t > d || u < 0 || u > d) {
            return 0;
        }
        // For (0,0)-(10,0) against (5,-5)-(5,5): d = 100 and t = 50, so the hit is (5,0).
        hitX = x1 + (int) (dx * t / d);
        hitY = y1 + (int) (dy * t / d);
        return 1;
    }
}
