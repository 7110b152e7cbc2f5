import javax.microedition.lcdui.Graphics;

/**
 * Plays the animations of one unit's sprite set and draws its current frame at x, y. The
 * animation runs on GameWorld.tick: it catches up with the ticks gone by whenever it is drawn or
 * asked whether it has finished, and before a new speed or animation is set. The statics hold the
 * view of the tile layer and draw it.
 */
final class Animator {
    // view of each tile layer: [layer][13] = x scroll, [layer][14] = y scroll
    static int[][] offsets = new int[1][15];

    // the one-shot effect of spawnEffect, drawn over the tile layer for a few frames
    private static int effectKind;
    private static int effectX;
    private static int effectY;
    private static int effectTicks;

    Frame sprite;
    int animation = -1;   // current animation id, -1 = none
    int index;            // current frame of the animation
    int variant;            // variant/palette of the draw, 0 = the set's own
    int transform;        // mirror bits: 1 = mirror x, 2 = mirror y
    int flipped;          // 1 = mirrored in x on top of transform (type 70)
    int drawMode;             // draw mode: 0 filled box, 1 and 2 its outline
    int x;                // screen position of the next draw
    int y;

    private int speed = Settings.ANIM_SPEED;  // 256 = normal speed, 128 = half
    private int loops;                // cycles still to play, -1 = loop for ever
    private boolean finished = true;  // the animation has ended (or none is set)
    private int time;                 // time spent in the current frame, 1/256 ticks
    private int lastTick;             // GameWorld.tick the animation has run up to

    Animator(Frame f, int x, int y) {
        sprite = f;
        this.x = x;
        this.y = y;
        lastTick = GameWorld.tick;
    }

    void setFrame(Frame f) {
        sprite = f;
        animation = -1;
        index = 0;
        time = 0;
        finished = true;
    }

    void setSpeed(int s) {
        // Ticks already gone by are played at the old speed before the new one applies.
        step();
        speed = s;
    }

    // Starts animation anim; -1 stops. loops -1 = loop, n > 0 = play n times. The animation that
    // is already playing keeps running and only takes the new loop count.
    void setAnim(int anim, int loops) {
        // The catch-up runs first, so the finished test below sees the current state.
        step();
        this.loops = loops;
        if (anim == animation && !finished) {
            return;
        }
        animation = anim;
        index = 0;
        time = 0;
        finished = anim == -1;
    }

    void reset() {
        setFrame(sprite);
        variant = 0;
        transform = 0;
        flipped = 0;
        drawMode = 0;
        speed = Settings.ANIM_SPEED;
        // Ticks from before the reset are skipped, not played.
        lastTick = GameWorld.tick;
    }

    boolean isFinished() {
        step();
        return finished;
    }

    int frameCount() {
        return sprite.frames(animation);
    }

    void draw() {
        step();
        // flipped toggles the x-mirror bit of transform, so a set flipped cancels a transform that
        // already mirrors x.
        sprite.paint(Screen.graphics, x, y, transform ^ flipped, variant != 0 ? variant : sprite.getVariant(), drawMode != 0);
    }

    // Runs the animation for the ticks since the last step: each tick adds speed to the time in
    // the frame; a frame lasts ticks * 256. At the last frame it loops or ends.
    private void step() {
        // lastTick moves on before the loop, so each tick is played once even when the animation
        // ends partway and the loop stops early.
        int ticks = GameWorld.tick - lastTick;
        lastTick = GameWorld.tick;
        for (; ticks > 0 && !finished; ticks--) {
            time += speed;
            // Frame ticks are at least 1, so length is at least 256 and the while loop ends. With
            // speed 256 and 2 ticks per frame, length is 512 and the frame changes every 2 ticks;
            // at speed 128 it changes every 4.
            int length = sprite.ticks(animation) << 8;
            while (time >= length && !finished) {
                time -= length;
                if (index < frameCount() - 1) {
                    index++;
                } else if (loops > 0 && --loops == 0) {
                    finished = true;
                } else {
                    index = 0;
                }
            }
        }
    }

    // One-shot effect at world x, y: a flash drawn by drawLayer for the next 10 frames.
    static void spawnEffect(int kind, int x, int y) {
        effectKind = kind;
        effectX = x;
        effectY = y;
        effectTicks = 10;
    }

    static int layerOffsetY(int layer) {
        return offsets[layer][14];
    }

    static void setLayerView(int layer, int x, int y) {
        offsets[layer][13] = x;
        offsets[layer][14] = y;
    }

    // Draws the tile map as one 20-px square of one colour per tile code, scrolled by the layer's
    // view and shifted by dx, from screen row `top` down.
    static void drawLayer(Graphics g, int layer, int top, int dx) {
        int viewX = offsets[layer][13] - dx;
        int viewY = offsets[layer][14];
        // The +1 covers a partly visible tile at the right edge; the min keeps cells inside the
        // map. With viewX 30 and a 240-px screen, cols is 270 / 20 + 1 = 14.
        int cols = Math.min(GameWorld.worldWidth / 20, (viewX + Screen.screenWidth) / 20 + 1);
        int rows = Math.min(GameWorld.worldHeight / 20, (viewY + Screen.screenHeight) / 20 + 1);
        // Rows above screen row `top` are not drawn.
        for (int cy = Math.max(0, (viewY + top) / 20); cy < rows; cy++) {
            for (int cx = Math.max(0, viewX / 20); cx < cols; cx++) {
                int tile = GameWorld.getTile(cx, cy);
                // empty and the camera stop marker are not drawn
                if (tile != 0 && tile != 4) {
                    g.setColor(tileColour(tile));
                    g.fillRect(cx * 20 - viewX, cy * 20 - viewY, 20, 20);
                }
            }
        }
        // The flash counts draws of the layer, not ticks, so 10 calls of drawLayer show it.
        if (effectTicks > 0) {
            effectTicks--;
            g.setColor(effectKind == 0 ? 0xFFFFFF : 0xFFFF00);
            g.drawRect(effectX - viewX - 10, effectY - viewY - 10, 20, 20);
        }
    }

    private static int tileColour(int tile) {
        switch (tile) {
        case 1:
            return 0x6070A0;   // wall
        case 2:
            return 0xE02020;   // deadly
        case 3:
            return 0x702020;   // fall-death
        case 20:
            return 0x909090;   // plain solid
        }
        if (tile >= 12 && tile <= 17) {
            // Codes 12 to 17 step each of red and green by 8 from 0x805020. Code 17 gives 0x805020
            // + 5 * 0x080800 = 0xA87820.
            return 0x805020 + (tile - 12) * 0x080800;   // ground and slopes
        }
        // The 0x7F7F7F mask keeps each channel at or below 0x7F, so adding 0x404040 never carries
        // into the next channel.
        return 0x404040 + (tile * 0x1F3D5B & 0x7F7F7F);
    }
}
