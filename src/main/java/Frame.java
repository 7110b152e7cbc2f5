import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite set: its animations (frame count and ticks per frame), one box for every frame, the
 * parts of the frames (emitter points and rectangles) and one colour. There is no art: a frame is
 * drawn as a filled rectangle of its box. Set 69 is the font (plain Graphics text). The sets come
 * from /sprites.txt; a set or an animation that is not listed gets the defaults, and a set
 * without parts gets its box as part 0.
 */
final class Frame {
    // width of the text measured by the last layoutText
    static int textWidth;

    // the listed sets by id, read on first use
    private static Hashtable sets;

    private int colour;
    // box of every frame, relative to the unit's position: default centred, feet at y 0
    private int left = -8;
    private int top = -16;
    private int width = 16;
    private int height = 16;
    // animation id -> {frames, ticks per frame}; the rest use the set's default
    private Hashtable anims = new Hashtable();
    private int defaultFrames = 6;
    private int defaultTicks = 1;
    // parts: {anim, frame, left, top, width, height}; anim or frame -1 = every one
    private Vector parts = new Vector();
    // variant/palette of the following draws: 0 is the set's colour
    private int variant;

    private Frame(int id) {
        // one colour for each set that /sprites.txt does not colour
        colour = 0x303030 + (id * 37 % 200 << 16) + (id * 73 % 200 << 8) + id * 151 % 200;
    }

    // The set of a sprite id, a default set when /sprites.txt has no entry for it.
    static Frame load(int id) {
        if (sets == null) {
            sets = new Hashtable();
            read();
        }
        // read fills sets on the first call only. An unlisted id is created here and stored, so
        // later loads of that id return the same instance.
        Frame f = (Frame) sets.get(new Integer(id));
        if (f == null) {
            f = new Frame(id);
            sets.put(new Integer(id), f);
        }
        // a set without parts has one: its box (hit box and emitter at its middle)
        if (f.parts.size() == 0) {
            f.parts.addElement(new int[] {-1, -1, f.left, f.top, f.width, f.height});
        }
        return f;
    }

    // Reads /sprites.txt. Lines after "sprite" add to that set:
    //   sprite <id> <colour hex> <width> <height> [<left> <top>]
    //   anim <id> <frames> <ticks per frame>          id -1 = default of the set
    //   part <anim> <frame> <left> <top> <width> <height>
    private static void read() {
        Vector lines = GameWorld.readLines("/sprites.txt");
        Frame set = null;
        for (int i = 0; i < lines.size(); i++) {
            // The current set carries from line to line. anim and part lines before any sprite
            // line, and lines with too few words, are ignored. A bad number throws
            // NumberFormatException out of load.
            set = readLine(GameWorld.split((String) lines.elementAt(i)), set);
        }
    }

    private static Frame readLine(String[] w, Frame set) {
        if (w[0].equals("sprite") && w.length >= 5) {
            int id = Integer.parseInt(w[1]);
            set = new Frame(id);
            set.colour = Integer.parseInt(w[2], 16);
            set.width = Math.max(1, Integer.parseInt(w[3]));
            set.height = Math.max(1, Integer.parseInt(w[4]));
            // Without left and top, the box is centred in x with its bottom at y 0. Width 16 and
            // height 16 give left -8 and top -16.
            set.left = w.length >= 7 ? Integer.parseInt(w[5]) : -set.width / 2;
            set.top = w.length >= 7 ? Integer.parseInt(w[6]) : -set.height;
            // A second sprite line with the same id replaces the earlier set.
            sets.put(new Integer(id), set);
        } else if (w[0].equals("anim") && w.length >= 4 && set != null) {
            int frames = Math.max(1, Integer.parseInt(w[2]));
            int ticks = Math.max(1, Integer.parseInt(w[3]));
            if (w[1].equals("-1")) {
                set.defaultFrames = frames;
                set.defaultTicks = ticks;
            } else {
                set.anims.put(new Integer(Integer.parseInt(w[1])), new int[] {frames, ticks});
            }
        } else if (w[0].equals("part") && w.length >= 7 && set != null) {
            int[] p = new int[6];
            for (int i = 0; i < 6; i++) {
                p[i] = Integer.parseInt(w[i + 1]);
            }
            set.parts.addElement(p);
        }
        return set;
    }

    // number of frames of an animation (at least 1)
    int frames(int anim) {
        int[] a = (int[]) anims.get(new Integer(anim));
        return a != null ? a[0] : defaultFrames;
    }

    // ticks each frame of an animation lasts at normal speed
    int ticks(int anim) {
        int[] a = (int[]) anims.get(new Integer(anim));
        return a != null ? a[1] : defaultTicks;
    }

    // Frame-data id of frame `frame` of animation `anim`.
    int frameIndex(int anim, int frame) {
        // anim goes in the upper bits and the frame in the low 8. Frame 3 of anim 2 gives 515;
        // partCount decodes it with >> 8 and & 255. Frames above 255 wrap, and anim -1 survives
        // the arithmetic shift.
        return anim << 8 | frame & 255;
    }

    // Number of parts of a frame-data id.
    int partCount(int id) {
        int n = 0;
        for (int i = 0; i < parts.size(); i++) {
            if (isPartOf((int[]) parts.elementAt(i), id >> 8, id & 255)) {
                n++;
            }
        }
        return n;
    }

    private static boolean isPartOf(int[] p, int anim, int frame) {
        return (p[0] == -1 || p[0] == anim) && (p[1] == -1 || p[1] == frame);
    }

    // Part `part` of a frame as {left, top, width, height}, mirrored by transform; zeros when the
    // frame has no such part.
    void partRect(int anim, int frame, int part, int[] rect, int transform) {
        rect[0] = rect[1] = rect[2] = rect[3] = 0;
        for (int i = 0; i < parts.size(); i++) {
            int[] p = (int[]) parts.elementAt(i);
            // part counts down only on matching parts, so part n is the n-th matching entry in
            // file order.
            if (isPartOf(p, anim, frame & 255) && part-- == 0) {
                // Mirroring maps the span left..left+width to -left-width..-left. left 0, width 10
                // becomes -10.
                rect[0] = (transform & 1) != 0 ? -p[2] - p[4] : p[2];
                rect[1] = (transform & 2) != 0 ? -p[3] - p[5] : p[3];
                rect[2] = p[4];
                rect[3] = p[5];
                return;
            }
        }
    }

    // The whole frame as {x0, y0, x1, y1}, mirrored by transform.
    void frameBox(int[] rect, int anim, int frame, int unusedA, int unusedB, int transform) {
        rect[0] = (transform & 1) != 0 ? -left - width : left;
        rect[1] = (transform & 2) != 0 ? -top - height : top;
        rect[2] = rect[0] + width;
        rect[3] = rect[1] + height;
    }

    // No part is drawn rotated.
    int frameFlags(int anim, int frame) {
        return 0;
    }

    // The parts are already relative to the unit's position: no frame offset.
    int offsetX(int anim, int frame) {
        return 0;
    }

    int offsetY(int anim, int frame) {
        return 0;
    }

    int frameWidth(int id) {
        return width;
    }

    int frameHeight(int id) {
        return height;
    }

    void setVariant(int v) {
        variant = v;
    }

    void setPalette(int v) {
        variant = v;
    }

    int getVariant() {
        return variant;
    }

    void setCurrentId(int v) {
        variant = v;
    }

    // Draws a frame of an animation at x, y (the two last ints are 0 at every call and unused).
    void draw(Graphics g, int anim, int frame, int x, int y, int transform, int unusedA, int unusedB) {
        paint(g, x, y, transform, variant, false);
    }

    // Draws a frame-data id at x, y.
    void drawFrame(Graphics g, int id, int x, int y, int transform, int unusedA, int unusedB) {
        paint(g, x, y, transform, variant, false);
    }

    // The box at x, y, mirrored by transform: filled, or only its outline.
    void paint(Graphics g, int x, int y, int transform, int v, boolean outline) {
        int l = (transform & 1) != 0 ? -left - width : left;
        int t = (transform & 2) != 0 ? -top - height : top;
        g.setColor(colour(v));
        if (outline) {
            // drawRect covers width + 1 pixels, so the -1 makes the outline cover the same area as
            // the fill.
            g.drawRect(x + l, y + t, width - 1, height - 1);
        } else {
            g.fillRect(x + l, y + t, width, height);
        }
    }

    // Variant 0 is the set's colour; variants 1..3 flip the high bits of each channel.
    private int colour(int v) {
        // & binds tighter than ^. v 1, 2 and 3 flip 0x40, 0x80 and 0xC0 in each channel. v 4 masks
        // to 0 and gives the set's colour unchanged, as v <= 0 does.
        return v <= 0 ? colour : colour ^ v * 0x404040 & 0xC0C0C0;
    }

    // Text of the font set: the default font in the set's colour.

    // Breaks s into lines no wider than width, at spaces where it can. [0] = line count, then per
    // line: end offset, start offset, width in px. The flag is not needed here.
    short[] wrapText(String s, int width, boolean unused) {
        Font f = Font.getDefaultFont();
        int len = s.length();
        // Each line uses at least one character or one newline, so there are at most len + 1
        // lines. 1 + 3 * (len + 1) fits in 4 + 3 * len.
        short[] lines = new short[4 + 3 * len];
        int n = 0;
        int start = 0;
        do {
            int end = start;
            int space = -1;
            // The scan grows while the text up to and including `end` fits. A newline always ends
            // the line.
            while (end < len && s.charAt(end) != '\n' && f.substringWidth(s, start, end + 1 - start) <= width) {
                if (s.charAt(end) == ' ') {
                    space = end;
                }
                end++;
            }
            // A break inside a word moves back to the last space after start. That space is
            // skipped by the step below.
            if (end < len && s.charAt(end) != ' ' && s.charAt(end) != '\n' && space > start) {
                end = space;
            }
            // A character wider than `width` still takes one character, so every pass moves on.
            if (end == start && end < len && s.charAt(end) != '\n') {
                end++;
            }
            lines[1 + 3 * n] = (short) end;
            lines[2 + 3 * n] = (short) start;
            lines[3 + 3 * n] = (short) f.substringWidth(s, start, end - start);
            n++;
            start = end;
            if (start < len && (s.charAt(start) == ' ' || s.charAt(start) == '\n')) {
                start++;
            }
        } while (start < len);
        lines[0] = (short) n;
        return lines;
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(Font.getDefaultFont());
        g.setColor(colour(variant));
        g.drawString(s, x, y, anchor);
    }

    // Draws up to `count` lines of a wrapText result from line `first`, 16 px apart, showing at
    // most the characters before offset `limit`.
    void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor, int limit) {
        g.setFont(Font.getDefaultFont());
        g.setColor(colour(variant));
        for (int i = first; i < lines[0] && i < first + count; i++) {
            int end = Math.min(lines[1 + 3 * i], limit);
            int start = lines[2 + 3 * i];
            // Lines that start at or after `limit` have end <= start and are skipped.
            if (end > start) {
                g.drawString(s.substring(start, end), x, y + (i - first) * 16, anchor);
            }
        }
    }

    // Measures s on one line into textWidth (the second argument is null at the call site).
    void layoutText(String s, Object unused) {
        textWidth = Font.getDefaultFont().stringWidth(s);
    }
}
