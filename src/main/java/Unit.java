final class Unit implements GameConstants, ViewConfig, SpriteIndex {
    private static boolean initialized = false;
    private static int lastFireTime = 0;

    static Unit[] lists = new Unit[4];
    private static Unit[] reserve = new Unit[4];
    static Unit player;

    private static int[] hitBox = new int[4];

    private static Unit[] activeUnits = new Unit[25];
    static Unit[] allies = new Unit[25];
    static int[] unitIds = new int[25];
    static Unit[] allUnits = new Unit[40];

    private static Unit focus;

    private static boolean paused = false;

    // Key indices polled each frame
    private static int keyUpLeft = 7;
    private static int keyDownLeft = 13;
    private static int keyDownRight = 15;
    private static int keyUpRight = 9;
    private static int keyUp = 1;
    private static int keyDown = 2;
    private static int keySpecial = 6;

    // Input state sampled in updateAll
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean upHeld;
    private static boolean downHeld;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean specialHeld;
    private static boolean specialPressed;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean upLeftPressed;
    private static boolean upRightPressed;
    private static boolean upLeftHeld;
    private static boolean upRightHeld;
    private static boolean downLeftHeld;
    private static boolean downRightHeld;
    private static boolean downLeftPressed;
    private static boolean downRightPressed;
    private static boolean firePressed;
    private static boolean fireHeld;

    private int baseX;
    private int baseY;
    private int lastX;
    private int lastY;

    private static int commandMask = -1;
    int colorSeed = -86065491;

    // Links for the update lists and the draw-order lists
    Unit nextInList;
    Unit target;
    private Unit nextInOther;
    private Unit prevInOther;

    int type;
    int health;
    int posX;
    int posY;
    int cooldown;
    int accelX;
    int accelY;
    int turnRate;
    int velY;

    // Position in 8-bit fixed point
    private int anchorX;
    private int anchorY;

    int flags;
    int energy;

    int[] stats;
    int[] attributes = null;
    private Unit[] children = null;
    int[] bounds;

    int flags2;
    int state;
    private int extra;

    public int phase;
    public int elapsed;

    Animator controller;

    private static int tempUnitCount = 0;
    private static int spawnCount = 0;

    static Unit[][] groups = new Unit[15][];
    private static int[] tmpRect = new int[4];
    private static int[] lookup = new int[150];
    private static int[] auxTable = null;
    private static byte[] distTable;
    private static byte[] tileData;

    private static int[] rectBuf = new int[4];
    private static int[] cameraRect = new int[4];
    private static int[] clipRect = new int[4];

    private static int tempLeft;
    private static int tempTop;
    private static int tempRight;
    private static int tempBottom;
    private static int tempWidth;
    private static int tempHeight;

    private static boolean active;
    private static boolean blockedBelow;
    private static boolean blockedRight;
    private static boolean airborne;

    static boolean stopped = false;

    public static int bonusCount = 0;
    public static int camDrift = 0;

    public static boolean enabled = true;
    public static boolean debugMode = false;

    public static boolean mirrored = false;
    public static int highScore = -86065491;
    public static long seed = -86065491L;
    public static boolean suspended = false;

    public static int viewWidth = 1280;
    private static boolean dirty = false;
    private static int pendingX = -86065491;
    private static int pendingY = -86065491;

    private static int lastBound = -86065491;
    static int creationCount = 0;

    private static int[] speedSteps = {300, 400, 500};
    static int speedLevel = 2;
    static final int[] thresholds = {-86065491, -86065491, 5};

    private static boolean isFrozen = false;
    private static boolean isHidden = false;
    private static boolean gameWon = false;
    private static boolean dying = false;
    private static boolean gameOver = false;
    private static boolean exiting = false;
    private static boolean respawning = false;

    static int peakSpawn = 0;
    private static boolean holding = false;

    private static int playerScale = 256;
    public static boolean muted = false;
    private static boolean needsRefresh = false;
    private static int maxSpeed = 768;
    private static int direction;

    // Halves movement steps and animation speed
    private static boolean halfScale = false;

    private static int sideTimer = 0;
    private static int activeFlags = 0;
    private static int blockedFlags = 0;
    private static boolean[] boolsTen = new boolean[10];
    private static int lastFrameA = 0;
    private static int lastFrameB = 0;
    private static int lastFrameC = 0;

    private static Unit cursorObject = null;
    private static Unit hovered = null;

    private static Unit licenseTag = null;
    private static Unit[] heroes = new Unit[15];
    private static Unit carried = null;

    private static int cooldownTicks;
    private static int aimX;
    private static int aimY;
    private static int aimAngle;

    public static byte[] buffer = new byte[64];
    private static int[] deltaBuffer = new int[4];

    private static int pendingKey = -1;
    private static int pendingAction = -1;
    private static int angleStep = 15 * Screen.height / 360;
    private static int[] rangeTable = {3, 0, 30, 2, 30, 100, 1, 100, 160, 0, 160, 200};
    private static boolean touching;
    private static int jumpSpeed = ViewConfig.UNIT_SPEED * 18 / 10;
    private static int[] jumpSpeeds = {ViewConfig.UNIT_SPEED * 18 / 10, ViewConfig.UNIT_SPEED * 14 / 10, ViewConfig.UNIT_SPEED};
    static int comboCount = 0;
    static boolean cinematic = false;
    private static int frameCounter = 0;
    private static int[] comboSequence;
    private static int[] comboKeys;
    private static int[] eventPairs;
    private static int scriptIndex;
    private static boolean scriptDone;

    static {
        int[] startScript = {3, 0, 0, 1, 0, 160};
        int[] startOffsets = {0, 0, 150};
        int[] startEvents = {1, 0, 0, 5, 4, 0, 110, 33, 0, 112, 24, 0, 114, 25, 0};
        comboSequence = new int[]{2, 1, 0, 3, 3, 0, 4, 1, 0, 1, 0, 0};
        comboKeys = new int[]{2, 3, 4};
        eventPairs = new int[]{1001, 1, 0, 1002, 0, 0};
        scriptIndex = 0;
        scriptDone = false;
    }

    static void updateAll() {
        // After requestReset, one whole frame sees no input at all, including Screen's own key
        // state, instead of sampling keys.
        if (paused) {
            paused = false;
            clearInputFlags();
        } else {
            // Key indices are reassigned every frame, so any change made to them elsewhere lasts
            // only until the next sample.
            keyUpLeft = 7;
            keyDownLeft = 13;
            keyDownRight = 15;
            keyUpRight = 9;
            keyUp = 1;
            keyDown = 2;
            upPressed = Screen.isPressed(keyUp) || Screen.isPressed(8);
            downPressed = Screen.isPressed(keyDown) || Screen.isPressed(14);
            upHeld = Screen.isHeld(keyUp) || Screen.isHeld(8);
            downHeld = Screen.isHeld(keyDown) || Screen.isHeld(14);
            specialHeld = Screen.isHeld(keySpecial);
            specialPressed = Screen.isPressed(keySpecial);
            upLeftPressed = Screen.isPressed(keyUpLeft);
            upRightPressed = Screen.isPressed(keyUpRight);
            // A diagonal counts as held through its own key or through both of its direction keys
            // together. The pressed forms check only the diagonal key.
            upLeftHeld = Screen.isHeld(keyUpLeft) || Screen.isHeld(3) && Screen.isHeld(1);
            upRightHeld = Screen.isHeld(keyUpRight) || Screen.isHeld(4) && Screen.isHeld(1);
            leftHeld = Screen.isHeld(3) || Screen.isHeld(10);
            rightHeld = Screen.isHeld(4) || Screen.isHeld(12);
            leftPressed = Screen.isPressed(3) || Screen.isPressed(10);
            rightPressed = Screen.isPressed(4) || Screen.isPressed(12);
            firePressed = Screen.isPressed(5) || Screen.isPressed(11);
            fireHeld = Screen.isHeld(5) || Screen.isHeld(11);
            downLeftHeld = Screen.isHeld(keyDownLeft) || Screen.isHeld(3) && Screen.isHeld(2);
            downRightHeld = Screen.isHeld(keyDownRight) || Screen.isHeld(4) && Screen.isHeld(2);
            downLeftPressed = Screen.isPressed(keyDownLeft);
            downRightPressed = Screen.isPressed(keyDownRight);
        }
        int count = 0;
        Unit unit = lists[1];
        // Area around the camera in which units are kept alive
        hitBox[0] = GameWorld.cameraX - ViewConfig.VIEW_WIDTH / 4;
        hitBox[1] = GameWorld.cameraY - ViewConfig.VIEW_HEIGHT / 4;
        hitBox[2] = GameWorld.cameraX + 5 * ViewConfig.VIEW_WIDTH / 4;
        hitBox[3] = GameWorld.cameraY + 5 * ViewConfig.VIEW_HEIGHT / 4;
        // When the world is locked, on level type 2, or during a cinematic, the whole update list
        // is scanned. Otherwise only the room subset in allUnits, built by collectRoomUnits, is
        // scanned.
        if (!GameWorld.isLocked() && GameWorld.levelTypes[GameWorld.level] != 2 && !cinematic) {
            // allUnits and allies are null-terminated. allies holds 25 slots including the
            // terminator, so at most 24 units may pass the filter or the store at 280 throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < allUnits.length && allUnits[i] != null; i++) {
                Unit candidate;
                // && binds before ||: type 17 is kept only while overlapping the keep area, and
                // type 56 is always kept.
                if ((candidate = allUnits[i]).type == 17 && overlaps(hitBox, candidate.bounds) || candidate.type == 56) {
                    allies[count++] = candidate;
                } else if (candidate.type != 0 && !candidate.isNearView() && candidate.type != 501 && candidate.type != 500 && candidate.type != 5
                        && (candidate.type != 3 || candidate.attributes[10] != 41 && candidate.attributes[10] != 42)) {
                    Unit child;
                    if (candidate.type == 59 && candidate.children[0] != null && !(child = candidate.children[0]).hasStateFlag(4096)) {
                        candidate.children[0].activate();
                    }
                } else {
                    allies[count++] = candidate;
                }
            }
        } else {
            for (; unit != null; unit = unit.nextInList) {
                if (unit.isNearView() || unit.type == 0 || unit.type == 13 || unit.type == 501 || unit.type == 500
                        || unit.type == 3 && (unit.attributes[10] == 41 || unit.attributes[10] == 42)) {
                    allies[count++] = unit;
                }
            }
        }
        allies[count] = null;
        int activeCount = 0;
        for (int i = 0; i < allies.length && allies[i] != null; i++) {
            Unit candidate;
            // activeUnits holds the subset that is neither hidden (32), removed (4096) nor
            // one-frame (8192), and whose type is below 201 and not 8.
            if (!(candidate = allies[i]).hasStateFlag(32) && !candidate.hasStateFlag(4096) && !candidate.hasStateFlag(8192) && (candidate.type < 201 && candidate.type != 8)) {
                activeUnits[activeCount++] = candidate;
            }
        }
        activeUnits[activeCount] = null;
        for (int i = 0; i < allies.length && allies[i] != null; i++) {
            Unit candidate;
            if (!(candidate = allies[i]).hasStateFlag(32) && !candidate.hasStateFlag(4096)) {
                int needsUpdate;
                // The ternary covers the whole && chain. The result is 0 (no move) only for units
                // that have neither flag 256 nor 32768 and whose type is 500 or 501. Those units
                // are marked 1024 below unless they have flag 512.
                if ((needsUpdate = !candidate.hasStateFlag(256) && !candidate.hasStateFlag(32768)
                        && (candidate.hasStateFlag(32768) && GameWorld.currentRoom != null || candidate.type == 501 || candidate.type == 500) ? 0 : 1) != 0) {
                    if (candidate.hasStateFlag(2048)) {
                        candidate.setActive(false);
                        candidate.handleEvent(11, -1, -1);
                    } else {
                        candidate.moveAndRefresh();
                    }
                } else if (!candidate.hasStateFlag(512)) {
                    candidate.setStateFlag(1024);
                }
            } else {
                candidate.setStateFlag(1024);
                if (candidate.hasStateFlag(2097152)) {
                    continue;
                }
            }
            // Units with 8192 live one frame at a time. Flag 16384 buys exactly one more frame and
            // is consumed. Otherwise the unit is marked 4096 and taken off update list 1.
            if (candidate.hasStateFlag(8192)) {
                if (candidate.hasStateFlag(16384)) {
                    candidate.clearStateFlag(16384);
                } else {
                    candidate.setStateFlag(4096);
                    candidate.unlink(1);
                }
            }
        }
        // Leaving the current room's bounds resets room state. resetPlayerState reads currentRoom,
        // so it must run before the null assignment.
        if (GameWorld.currentRoom != null && !contains(GameWorld.hero.posX, GameWorld.hero.posY, GameWorld.currentRoom.bounds)) {
            resetPlayerState();
            GameWorld.currentRoom = null;
        }
        needsRefresh = false;
        GameWorld.status.clearFlag(16);
        Unit next;
        for (Unit effect = lists[3]; effect != null; effect = next) {
            // The next link must be read first, because unlink below clears nextInList.
            next = effect.nextInList;
            if (effect.isOnScreen() || effect.type == -7) {
                effect.moveAndRefresh();
            }
            // Type -13 effects are never expired here. They are moved a second time in the else
            // branch, even when already moved above.
            if (effect.type != -13) {
                if (effect.hasStateFlag(16384)) {
                    effect.clearStateFlag(16384);
                } else {
                    effect.setStateFlag(4096);
                    effect.unlink(3);
                }
            } else {
                effect.moveAndRefresh();
            }
        }
    }

    private void unhideIfOnScreen() {
        if (hasStateFlag(1024) && isOnScreen()) {
            clearStateFlag(1024);
        }
    }

    private static void resetPlayerState() {
        if (GameWorld.currentRoom.hasTrait(4)) {
            Unit spawned = spawnEmpty(-6, 0, 0);
            spawned.flags2 = 0;
        }
        GameWorld.status.clearFlag(2);
        GameWorld.status.clearFlag(4);
        GameWorld.roomCounter = 0;
    }

    static void markAllSkipped(int tick) {
        for (int i = 0; i < allies.length && allies[i] != null; i++) {
            Unit unit;
            if (!(unit = allies[i]).hasStateFlag(32) && !unit.hasStateFlag(4096)) {
                // Off-screen units not pinned by 512 skip drawing this frame. In modes 17 and 25
                // their animation speed is also reset.
                if (!unit.hasStateFlag(512) && !unit.isOnScreen()) {
                    unit.setStateFlag(1024);
                    if (GameWorld.mode == 17 || GameWorld.mode == 25) {
                        applyAnimSpeed(unit);
                    }
                }
            } else {
                unit.setStateFlag(1024);
            }
        }
    }

    private boolean isNearView() {
        int[] area = hitBox;
        boolean inside;
        if (inside = contains(posX, posY, area)) {
            return true;
        }
        int kind;
        // Only types 2, 17 and 57 also count when their bounds, not just their position, reach the
        // keep area.
        int wide = (kind = type) != 2 && kind != 17 && kind != 57 ? 0 : 1;
        if (wide != 0) {
            return overlaps(area, bounds);
        }
        return false;
    }

    /**
     * Overwrites the shared hitBox with the camera rectangle, so afterwards it no longer holds the
     * keep area that isNearView reads. Any code that calls both must rebuild hitBox between them.
     */
    private boolean isOnScreen() {
        int[] area = hitBox;
        area[0] = GameWorld.cameraX;
        area[1] = GameWorld.cameraY;
        area[2] = GameWorld.cameraX + ViewConfig.VIEW_WIDTH;
        area[3] = GameWorld.cameraY + ViewConfig.VIEW_HEIGHT;
        int[] box;
        // The active box is preferred over bounds. With neither, the unit counts as off screen.
        if ((box = getActiveBox()) == null && bounds != null) {
            box = bounds;
        }
        if (box == null) {
            return false;
        }
        return overlaps(area, box);
    }

    static void drawAll() {
        // The draw list is rebuilt from scratch each frame. Units with 1024 skip drawing once and
        // have the flag cleared; units with 128 are never drawn.
        reserve[1] = null;
        for (int i = 0; i < allies.length && allies[i] != null; i++) {
            Unit unit;
            if ((unit = allies[i]).hasStateFlag(1024)) {
                unit.clearStateFlag(1024);
            } else if (!unit.hasStateFlag(128)) {
                unit.prevInOther = null;
                unit.nextInOther = null;
                // Insert into the draw list sorted by depth
                Unit before = null;
                Unit after;
                // The scan stops at the first unit of equal depth. A later unit of the same depth
                // is therefore drawn before the earlier ones.
                for (after = reserve[1]; after != null && unit.drawDepth() > after.drawDepth(); after = after.nextInOther) {
                    before = after;
                }
                unit.prevInOther = before;
                unit.nextInOther = after;
                if (before == null) {
                    reserve[1] = unit;
                } else {
                    before.nextInOther = unit;
                }
                if (after != null) {
                    after.prevInOther = unit;
                }
            }
        }
        for (Unit unit = reserve[1]; unit != null; unit = unit.nextInOther) {
            unit.render();
        }
        if (GameWorld.showDebug) {
            Unit shown = player;
            if (GameWorld.debugHovered && hovered != null) {
                shown = hovered;
            }
            Screen.graphics.setColor(-16777216);
            Screen.graphics.fillRect(0, 0, 80, 40);
            Screen.graphics.setColor(-65536);
            // The debug overlay expects player to be set.
            Screen.graphics.drawString(new StringBuffer().append(shown.posX).append(",").append(shown.posY).toString(), 0, 0, 0);
        }
        for (Unit unit = lists[3]; unit != null; unit = unit.nextInList) {
            if (unit.hasStateFlag(1024)) {
                unit.clearStateFlag(1024);
            } else {
                unit.render();
            }
        }
    }

    static void applyAnimSpeed(Unit unit) {
        if (unit == player) {
            applyAnimSpeed(unit, playerScale);
            // playerScale is one-shot: it reverts to 256 (normal speed) once applied.
            playerScale = 256;
            return;
        }
        applyAnimSpeed(unit, 256);
    }

    private static void applyAnimSpeed(Unit unit, int scale) {
        if (halfScale) {
            scale = 128;
        }
        if (unit.controller != null) {
            // scale is in 1/256 units: 256 keeps ANIM_SPEED unchanged, and 128 (forced by
            // halfScale) halves it.
            int speed = scale == 256 ? ViewConfig.ANIM_SPEED : ViewConfig.ANIM_SPEED * scale >> 8;
            unit.controller.setSpeed(speed);
        }
    }

    static void removeAll() {
        // unlink on a list head always removes that head, because its prev link is null. Every
        // unit gets event 9. lists[i] is emptied first, so unlinking reserve heads leaves it null.
        for (int i = 0; i < 4; i++) {
            while (lists[i] != null) {
                lists[i].unlink(i);
            }
            while (reserve[i] != null) {
                reserve[i].unlink(i);
            }
        }
    }

    /**
     * Matches the id against the health field, which initObject fills from attrs[0]. Negative ids
     * always give null, and the first match in list order wins.
     */
    public static Unit find(int id) {
        if (id >= 0) {
            for (Unit unit = lists[1]; unit != null; unit = unit.nextInList) {
                if (unit.health == id) {
                    return unit;
                }
            }
        }
        return null;
    }

    /**
     * Keeps the list in ascending listOrder. Here target acts as the previous link, and a new unit
     * goes before existing ones of equal order.
     */
    private static void insertSorted(Unit unit, int listIndex) {
        Unit before = null;
        Unit after;
        for (after = lists[listIndex]; after != null && unit.listOrder() > after.listOrder(); after = after.nextInList) {
            before = after;
        }
        unit.target = before;
        unit.nextInList = after;
        if (before == null) {
            lists[listIndex] = unit;
        } else {
            before.nextInList = unit;
        }
        if (after != null) {
            after.target = unit;
        }
    }

    final void remove() {
        unlink(1);
    }

    /**
     * Event 9 is sent while the unit is still linked. Flag 0x1000 is the 4096 that the update
     * loops treat as removed. The same index is used for both the update and draw lists.
     */
    private void unlink(int listIndex) {
        handleEvent(9, 0, 0);
        if (hasStateFlag(8192) && health < -1000) {
            tempUnitCount--;
        }
        flags |= 0x1000;
        if (target != null) {
            target.nextInList = nextInList;
        } else {
            lists[listIndex] = nextInList;
        }
        if (nextInList != null) {
            nextInList.target = target;
        }
        nextInList = null;
        target = null;
        if (prevInOther != null) {
            prevInOther.nextInOther = nextInOther;
        } else {
            reserve[listIndex] = nextInOther;
        }
        if (nextInOther != null) {
            nextInOther.prevInOther = prevInOther;
        }
        nextInOther = null;
        prevInOther = null;
    }

    static void focusRoomAtHero() {
        // unitIds ends at -1. If no room holds the hero, focus keeps its old value.
        for (int i = 0; i < unitIds.length && unitIds[i] != -1; i++) {
            Unit room;
            if ((room = find(unitIds[i])) != null && contains(GameWorld.hero.posX, GameWorld.hero.posY, room.bounds)) {
                focus = room;
                return;
            }
        }
    }

    static void enterRoomAt(int x, int y) {
        for (int i = 0; i < unitIds.length && unitIds[i] != -1; i++) {
            Unit room;
            if ((room = find(unitIds[i])) != null && contains(x, y, room.bounds)) {
                focus = room;
                GameWorld.currentRoom = room;
                return;
            }
        }
    }

    /**
     * focus must be set. Type 13 counts as a one-pixel-wide vertical strip from attributes[7] to
     * attributes[9], both offset by attributes[2]. allUnits holds 40 slots including the
     * terminator.
     */
    static void collectRoomUnits() {
        int count = 0;
        for (Unit unit = lists[1]; unit != null; unit = unit.nextInList) {
            if (unit.type == 17 && overlaps(focus.bounds, unit.computeBox()) || contains(unit.posX, unit.posY, focus.bounds) || unit.type == 501 || unit.type == 500 || unit.type == 0) {
                allUnits[count] = unit;
                count++;
            } else if (unit.type == 13) {
                hitBox[0] = unit.posX;
                hitBox[1] = unit.attributes[7] + unit.attributes[2];
                hitBox[2] = unit.posX + 1;
                hitBox[3] = unit.attributes[9] + unit.attributes[2];
                if (overlaps(focus.bounds, hitBox)) {
                    allUnits[count] = unit;
                    count++;
                }
            }
        }
        allUnits[count] = null;
    }

    private void resetForSpawn(int type, int[] attrs, Frame frame) {
        initObject(type, attrs, frame, true);
    }

    /**
     * attrs layout: [0] id kept in health, [1] x, [2] y, [3] movement scale, [4] flags, [5]
     * energy. The array is stored by reference, not copied.
     */
    private void initObject(int type, int[] attrs, Frame frame, boolean firstTime) {
        this.type = type;
        health = attrs[0];
        baseX = posX = attrs[1];
        baseY = posY = attrs[2];
        // 8 fractional bits: posX 10 becomes anchor 2560.
        anchorX = posX << 8;
        anchorY = posY << 8;
        resetMotion();
        this.flags = attrs[4];
        this.energy = attrs[5];
        this.cooldown = 200;
        this.attributes = attrs;

        // children and stats are sized only on the first init, and a reused unit keeps its old
        // arrays. On reuse with a frame, controller must already exist from an earlier init.
        if (firstTime) {
            int fCount = distanceAlt(this.type, 16);
            int statCount = distance(this.type, 16);
            if (fCount > 0) {
                this.children = new Unit[fCount];
            }
            if (statCount > 0) {
                this.stats = new int[statCount];
            }
        }

        Frame useFrame = frame;
        // Sprite lookup covers only types 0 to 499 and skips entries of -1.
        if (frame == null && this.type > -1 && this.type < 500) {
            short spriteId = SpriteIndex.TYPE_SPRITES[this.type];
            if (spriteId != -1) {
                useFrame = GameWorld.frames[spriteId];
            }
        }

        if (useFrame != null) {
            if (firstTime) {
                this.controller = new Animator(useFrame, this.posX, this.posY);
            } else {
                this.controller.setFrame(useFrame);
            }
            if (this.controller != null) {
                this.applyMovementScale(attrs[3]);
            }
        }

        this.computeBox();

        if (this.type > -1 && this.type < 500) {
            this.moveTo(0, 0);
        }

        switch (this.type) {
            case -11:
            case -8:
            case -2:
                this.setStateFlag(0x8000);
                this.cooldown = 202;
                break;
            case -6:
                this.setStateFlag(0x300);
                this.cooldown = 1000;
                break;
            case -4:
                this.setStateFlag(0x200);
                this.moveWithOffset(getCursorX(), -1);
                break;
            case 0:
                GameWorld.hero = this;
                player = this;
                this.cooldown = 201;
                this.flags |= 0x100;
                if (GameWorld.levelTypes[GameWorld.level] == 2) {
                    moveTo(524288, 0);
                } else {
                    moveTo(65536, 0);
                    if (GameWorld.startAtCheckpoint && GameWorld.level == 0) {
                        this.posX = 193;
                        this.posY = 245;
                    }
                    this.snapUp();
                }
                break;
            case 1:
                this.cooldown = 30;
                break;
            case 9: {
                // Snap to the 20-pixel grid away from the side that is fully blocked
                this.computeBox();
                // Tile 20 counts as solid here, and tile 1 on level type 2. A side counts only
                // when both of its corners are blocked. Left and right take precedence over top,
                // and nothing moves when both or neither side is blocked.
                boolean leftBlocked = tileAtPixel(this.bounds[0], this.bounds[1]) == 20
                        && tileAtPixel(this.bounds[0], this.bounds[3]) == 20;
                boolean rightBlocked = tileAtPixel(this.bounds[2], this.bounds[1]) == 20
                        && tileAtPixel(this.bounds[2], this.bounds[3]) == 20;
                boolean topBlocked = tileAtPixel(this.bounds[0], this.bounds[1]) == 20
                        && tileAtPixel(this.bounds[2], this.bounds[1]) == 20;
                boolean bottomBlocked = tileAtPixel(this.bounds[0], this.bounds[3]) == 20
                        && tileAtPixel(this.bounds[2], this.bounds[3]) == 20;
                if (GameWorld.levelTypes[GameWorld.level] == 2) {
                    leftBlocked = tileAtPixel(this.bounds[0], this.bounds[1]) == 1
                            && tileAtPixel(this.bounds[0], this.bounds[3]) == 1;
                    rightBlocked = tileAtPixel(this.bounds[2], this.bounds[1]) == 1
                            && tileAtPixel(this.bounds[2], this.bounds[3]) == 1;
                    topBlocked = tileAtPixel(this.bounds[0], this.bounds[1]) == 1
                            && tileAtPixel(this.bounds[2], this.bounds[1]) == 1;
                    bottomBlocked = tileAtPixel(this.bounds[0], this.bounds[3]) == 1
                            && tileAtPixel(this.bounds[2], this.bounds[3]) == 1;
                }
                if (leftBlocked && !rightBlocked) {
                    // Integer division snaps down before stepping a cell: posX 47 gives 40 + 20 =
                    // 60. Negative positions round toward zero.
                    this.setX(this.posX / 20 * 20 + 20);
                } else if (!leftBlocked && rightBlocked) {
                    this.setX(this.posX / 20 * 20);
                } else if (topBlocked && !bottomBlocked) {
                    this.addFlag(2);
                    this.setY(this.posY / 20 * 20 + 20);
                }
                break;
            }
            case 12:
                this.cooldown = this.attributes[12];
                break;
            case 44:
                this.cooldown = 1000;
                break;
            case 48:
                this.cooldown = 50;
                break;
            case 60:
                this.cooldown = 11;
                break;
            case 76:
                this.cooldown = 31;
                this.setStateFlag(0x8000);
                break;
            case 500:
                this.cooldown = 0;
                break;
            case 501:
                this.cooldown = 20;
                Animator.spawnEffect(0, this.posX, this.posY);
                break;
            case 503:
                this.cooldown = 31;
                Animator.spawnEffect(1, this.posX, this.posY);
                break;
            default:
                break;
        }
    }

    public static void requestReset() {
        paused = true;
    }

    private static void clearInputFlags() {
        upPressed = false;
        downPressed = false;
        upHeld = false;
        downHeld = false;
        specialHeld = false;
        specialPressed = false;
        upLeftPressed = false;
        upRightPressed = false;
        upLeftHeld = false;
        upRightHeld = false;
        leftHeld = false;
        rightHeld = false;
        leftPressed = false;
        rightPressed = false;
        firePressed = false;
        fireHeld = false;
        downLeftHeld = false;
        downRightHeld = false;
        downLeftPressed = false;
        downRightPressed = false;
        Screen.clearKeys();
    }

    private void moveAndRefresh() {
        this.applyMovement();
        this.computeBox();
        this.handleEvent(0, -1, -1);
    }

    private void applyMovement() {
        this.baseX = this.posX;
        this.baseY = this.posY;
        // Moves the anchor's whole part onto posX while keeping its 8 fractional bits, so a posX
        // set from outside since the last step is not lost. The shift binds after the subtraction:
        // anchorX 0x1280 (18.5) with posX 20 becomes 0x1480 (20.5).
        this.anchorX += this.posX - (this.anchorX >> 8) << 8;
        this.anchorY += this.posY - (this.anchorY >> 8) << 8;
        // The target offset is added to the speed only for this step and taken off again below.
        // The flag is cleared there, so each request affects a single frame.
        if (hasStateFlag(0x100000)) {
            int[] offset = getTargetPos();
            this.turnRate += offset[0];
            this.velY += offset[1];
        }
        // A unit with no speed and no acceleration keeps the posX/posY it already has, because the
        // anchor was resynced above. lastX/lastY are zeroed so later readers see no motion.
        if (this.turnRate == 0 && this.velY == 0 && this.accelX == 0 && this.accelY == 0) {
            this.lastY = 0;
            this.lastX = 0;
            return;
        }
        boolean onSlope = this.turnRate != 0
                && (this.type == 0
                && this.flags2 == 65536 || this.type == 11 || this.type == 59);
        // Steps by the average of the speed before and after this frame's acceleration, i.e.
        // turnRate + accelX/2 rounded down. For example, turnRate 256 and accelX 64 give (512 +
        // 64) >> 1 = 288.
        this.lastX = (this.turnRate << 1) + this.accelX >> 1;
        this.lastY = (this.velY << 1) + this.accelY >> 1;
        if (halfScale) {
            this.lastX >>= 1;
            this.lastY >>= 1;
        }
        if (onSlope) {
            // Slope tiles under the feet turn horizontal motion into vertical motion
            int tile;
            // When the tile just below the feet is empty, the tile one 20-pixel cell lower is
            // used, so slope handling still applies one cell above a slope.
            if ((tile = tileAtPixel(this.posX, this.bounds[3] + 1)) == 0) {
                tile = tileAtPixel(this.posX, this.bounds[3] + 20 + 1);
            }
            switch (tile) {
                case 12:
                    this.lastY = this.lastX;
                    break;
                case 13:
                    this.lastY = -this.lastX;
                    break;
                case 14:
                case 15:
                    // 128 + 16 + 4 = 148, so the vertical step is 148/256 (about 0.58) of the
                    // horizontal one. For example, lastX 256 gives 148. The arithmetic shift
                    // rounds negative steps down, not toward zero.
                    this.lastY = (this.lastX << 7) + (this.lastX << 4) + (this.lastX << 2) >> 8;
                    break;
                case 16:
                case 17:
                    this.lastY = -((this.lastX << 7) + (this.lastX << 4) + (this.lastX << 2) >> 8);
                    break;
                default:
                    break;
            }
        }
        this.anchorX += this.lastX;
        this.anchorY += this.lastY;
        this.turnRate += this.accelX;
        this.velY += this.accelY;
        this.posX = this.anchorX >> 8;
        this.posY = this.anchorY >> 8;
        // Takes off the offset added before the step. It has to stay after the accelX/accelY
        // update so the offset never builds up in the stored speed.
        if (hasStateFlag(0x100000)) {
            int[] offset = this.getTargetPos();
            this.turnRate -= offset[0];
            this.velY -= offset[1];
            this.clearStateFlag(0x100000);
        }
    }

    public static boolean deactivateAll(int type) {
        Unit next;
        for (Unit unit = lists[1]; unit != null; unit = next) {
            // The next link is read first in case the event handler unlinks the unit. The method
            // always returns true.
            next = unit.nextInList;
            if (!unit.hasStateFlag(4096)) {
                unit.handleEvent(-1, 0, 0);
            }
        }
        return true;
    }
}
