/**
 * View, timing and tuning constants shared by the units. The canvas is 176 x 176 px with the
 * HUD in the top 30 px, the game runs at 20 frames per second and tiles are 20 px. Speeds are
 * 8.8 fixed point (256 = 1 px per frame), angles are degrees (360 = full turn).
 */
interface Settings {
    // View (camera rectangle) size in px: the whole canvas.
    static final int screenWidth = 176;
    /**
     * The canvas is square, and the HUD's top 30 px are part of this height.
     */
    static final int screenHeight = 176;
    // Half the view width: screen centre x, used to centre the camera and the message box.
    static final int VIEW_HALF_WIDTH = screenWidth / 2;
    /**
     * Screen centre y, 176 / 2 = 88.
     */
    static final int VIEW_HALF_HEIGHT = screenHeight / 2;
    // Distance from the camera top to the bottom edge; the "down" arrow is drawn 15 px above it.
    static final int VIEW_BOTTOM = screenHeight;

    // Frames per second. Base of the difficulty table {x18/10, x14/10, x1} (enemy order period
    // in ticks) and also a frame count: FRAMES_PER_SECOND << 1 is two seconds.
    static final int FRAMES_PER_SECOND = 20;
    // Default animator speed in 1/256: 256 plays one animation step per frame duration.
    static final int ANIM_SPEED = 256;

    // Wrap width of the message box text in px (box = width + 4, centred on the canvas).
    static final int textWidth = 150;

    // Health regeneration of the player, by difficulty: frames without damage before health
    // comes back (doubled on flying stages). -86065491 turns it off.
    static final int[] regenDelays = {60, 100, -86065491};
    // Health added per frame while regenerating (health is capped at 640).
    static final int regenAmount = 8;

    // In the firing pose, a drift of at most this speed (8.8) is stopped.
    static final int minSpeed = 256;

    // Swing pole: base angle step in degrees per frame, and the per-phase acceleration
    // (phase * swingAcceleration / 3 degrees).
    static final int swingStep = 3;
    /**
     * For example, phase 3 adds 3 * 2 / 3 = 2 degrees to the base step of 3.
     */
    static final int swingAcceleration = 2;
    // Frames the pole waits after a launch before it can be used again.
    static final int swingCooldown = 20;

    // Height in px of the zone above an edge-guard platform that keeps the player on it.
    static final int reachHeight = 40;
    // Divisor of the waypoint speeds: attribute 10 is 1 px per frame.
    static final int speedScale = 10;

    // Thrower (type 59): vertical reach in px below it for variant 3, and the throw wait in
    // ticks (the lob takes throwDelay + 3 frames).
    static final int verticalReach = 100;
    /**
     * With throwDelay 18 a lob lasts 18 + 3 = 21 frames, just over a second at 20 fps.
     */
    static final int throwDelay = 18;

    // Boss health bar in the HUD: inner width, left and top edge in px.
    static final int barWidth = 100;
    /**
     * The 2 px are the bar's frame around the inner width, so (176 - 100 - 2) / 2 = 37 centres it.
     */
    static final int barX = (screenWidth - barWidth - 2) / 2;
    /**
     * This row is inside the 30 px HUD.
     */
    static final int barY = 16;

    // Lever cool-down in ticks after it moves.
    static final int SWITCH_DELAY = 10;

    // Distance in px past the scrolling edge line at which pads crumble.
    static final int crumbleMargin = 20;
}
