import javax.microedition.lcdui.Graphics;

final class Unit implements Renderable, Settings, Updatable {
    private static boolean meleeTimerRunning = false;
    private static int meleeTimerStart = 0;

    static Unit[] lists = new Unit[4];
    private static Unit[] drawLists = new Unit[4];
    static Unit player;

    private static int[] viewArea = new int[4];

    private static Unit[] activeUnits = new Unit[25];
    static Unit[] updatedUnits = new Unit[25];
    static int[] roomIds = new int[25];
    static Unit[] roomUnits = new Unit[40];

    private static Unit focusRoom;

    private static boolean resetRequested = false;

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

    private static int targetingOverride = -1;
    int pendingMove = -86065491;

    // Links for the update lists and the draw-order lists
    Unit nextInList;
    Unit prevInList;
    private Unit nextInOther;
    private Unit prevInOther;

    int type;
    int unitId;
    int posX;
    int posY;
    int listOrder;
    int accelX;
    int accelY;
    int velX;
    int velY;

    // Position in 8-bit fixed point
    private int anchorX;
    private int anchorY;

    int flags;
    int attrFlags;

    int[] stats;
    int[] attributes = null;
    private Unit[] children = null;
    int[] bounds;

    int stateGroup;
    int state;
    private int prevModeState;

    public int phase;
    public int elapsed;

    Animator controller;

    private static int tempUnitCount = 0;
    private static int spawnCount = 0;

    static Unit[][] tempPools = new Unit[15][];
    private static int[] aimTmp = new int[4];
    private static int[] lineTiles = new int[150];
    private static int[] bitsByType = null;
    private static byte[] statsOffsets;
    private static byte[] childrenOffsets;

    private static int[] rectBuf = new int[4];
    private static int[] cameraRect = new int[4];
    private static int[] beamZone = new int[4];

    private static int tileAbove;
    private static int tileBelow;
    private static int tileLeft;
    private static int tileRight;
    private static int tileBelowLeft;
    private static int tileBelowRight;

    private static boolean blockedTop;
    private static boolean blockedLeft;
    private static boolean blockedRight;
    private static boolean snapVertical;

    static boolean fastFollow = false;

    public static int scrollCenter = 0;
    public static int camDrift = 0;

    public static boolean autoCenter = true;
    public static boolean debugMode = false;

    public static boolean scrollVertical = false;
    public static int axisFlipDelay = -86065491;
    public static long axisFlipStart = -86065491L;
    public static boolean scrollStopped = false;

    public static int scrollSpeed = 1280;
    private static boolean recentering = false;
    private static int recentersLeft = -86065491;
    private static int recenterDistance = -86065491;

    private static int recenterOrigin = -86065491;
    static int difficulty = 0;

    private static int[] damageScales = {300, 400, 500};
    static int speedLevel = 2;
    static final int[] defaultBounds = {-86065491, -86065491, 5};

    private static boolean busy = false;
    private static boolean isFrozen = false;
    private static boolean isHidden = false;
    private static boolean playerAboard = false;
    private static boolean skipGroupLogic = false;
    private static boolean noAirControl = false;
    private static boolean skipStep = false;

    static int hurtTimer = 0;
    private static boolean fireLatched = false;

    private static int playerScale = 256;
    public static boolean heroOnPlatform = false;
    private static boolean liftRideActive = false;
    private static int gravity = 768;
    private static int lastTileBelow;

    // Halves movement steps and animation speed
    private static boolean halfScale = false;

    private static int sideTimer = 0;
    private static int activeFlags = 0;
    private static int prevActiveFlags = 0;
    private static boolean[] keyToggles = new boolean[10];
    private static int stepPeriodX = 3;
    private static int stepPeriodY = 0;
    private static int fireLockTimer = 0;

    private static Unit lockedTarget = null;
    private static Unit hovered = null;

    private static Unit targetMarker = null;
    private static Unit[] targetCandidates = new Unit[15];
    private static Unit actionSource = null;

    private static int lastAction;
    private static int actionArg1;
    private static int actionArg2;
    private static int actionArg3;

    public static byte[] checkpointBuffer = new byte[64];
    private static int[] riderBox = new int[4];

    private static int launchDirBit = -1;
    private static int launchAngle = -1;
    private static int angleStep = 15 * Screen.fullCircle / 360;
    private static int[] rangeTable = {3, 0, 30, 2, 30, 100, 1, 100, 160, 0, 160, 200};
    private static boolean fastMode;
    private static int orderPeriod = Settings.FRAMES_PER_SECOND * 18 / 10;
    private static int[] orderPeriods = {Settings.FRAMES_PER_SECOND * 18 / 10, Settings.FRAMES_PER_SECOND * 14 / 10, Settings.FRAMES_PER_SECOND};
    static int liftVelY = 0;
    static boolean cinematic = false;
    private static int liftHeroOffset = 0;
    private static int[] stateRules;
    private static int[] ruleStates;
    private static int[] eventRules;
    private static int bonusAmount;
    private static boolean dropAsSprite;

    static {
        stateRules = new int[]{2, 1, 0, 3, 3, 0, 4, 1, 0, 1, 0, 0};
        ruleStates = new int[]{2, 3, 4};
        eventRules = new int[]{1001, 1, 0, 1002, 0, 0};
        bonusAmount = 0;
        dropAsSprite = false;
    }

    static void updateAll() {
        // After requestReset, one whole frame sees no input at all, including Screen's own key
        // state, instead of sampling keys.
        if (resetRequested) {
            resetRequested = false;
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
        viewArea[0] = GameWorld.cameraX - Settings.screenWidth / 4;
        viewArea[1] = GameWorld.cameraY - Settings.screenHeight / 4;
        viewArea[2] = GameWorld.cameraX + 5 * Settings.screenWidth / 4;
        viewArea[3] = GameWorld.cameraY + 5 * Settings.screenHeight / 4;
        // When the world is locked, on level type 2, or during a cinematic, the whole update list
        // is scanned. Otherwise only the room subset in roomUnits, built by collectRoomUnits, is
        // scanned.
        if (!GameWorld.isOutsideRooms() && GameWorld.levelModes[GameWorld.currentLevel] != 2 && !cinematic) {
            // roomUnits and updatedUnits are null-terminated. updatedUnits holds 25 slots including the
            // terminator, so at most 24 units may pass the filter or the store below throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < roomUnits.length && roomUnits[i] != null; i++) {
                Unit candidate = roomUnits[i];
                // && binds before ||: type 17 is kept only while overlapping the keep area, and
                // type 56 is always kept.
                if (candidate.type == 17 && rectsOverlap(viewArea, candidate.bounds) || candidate.type == 56) {
                    updatedUnits[count++] = candidate;
                } else if (candidate.type != 0 && !candidate.isNearView() && candidate.type != 501 && candidate.type != 500 && candidate.type != 5
                        && (candidate.type != 3 || candidate.attributes[10] != 41 && candidate.attributes[10] != 42)) {
                    if (candidate.type == 59 && candidate.children[0] != null && !candidate.children[0].hasStateFlag(4096)) {
                        candidate.children[0].keepAlive();
                    }
                } else {
                    updatedUnits[count++] = candidate;
                }
            }
        } else {
            for (; unit != null; unit = unit.nextInList) {
                if (unit.isNearView() || unit.type == 0 || unit.type == 13 || unit.type == 501 || unit.type == 500
                        || unit.type == 3 && (unit.attributes[10] == 41 || unit.attributes[10] == 42)) {
                    updatedUnits[count++] = unit;
                }
            }
        }
        updatedUnits[count] = null;
        int activeCount = 0;
        for (int i = 0; i < updatedUnits.length && updatedUnits[i] != null; i++) {
            Unit candidate = updatedUnits[i];
            // activeUnits holds the subset that is neither hidden (32), removed (4096) nor
            // one-frame (8192), and whose type is below 201 and not 8.
            if (!candidate.hasStateFlag(32) && !candidate.hasStateFlag(4096) && !candidate.hasStateFlag(8192) && (candidate.type < 201 && candidate.type != 8)) {
                activeUnits[activeCount++] = candidate;
            }
        }
        activeUnits[activeCount] = null;
        for (int i = 0; i < updatedUnits.length && updatedUnits[i] != null; i++) {
            Unit candidate = updatedUnits[i];
            if (!candidate.hasStateFlag(32) && !candidate.hasStateFlag(4096)) {
                // The ternary covers the whole && chain. The result is 0 (no move) only for units
                // that have neither flag 256 nor 32768 and whose type is 500 or 501. Those units
                // are marked 1024 below unless they have flag 512.
                if ((!candidate.hasStateFlag(256) && !candidate.hasStateFlag(32768)
                        && (candidate.hasStateFlag(32768) && GameWorld.currentRoom != null || candidate.type == 501 || candidate.type == 500) ? 0 : 1) != 0) {
                    if (candidate.hasStateFlag(2048)) {
                        candidate.setSkipTick(false);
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
        // Leaving the current room's bounds resets room state. exitCurrentRoom reads currentRoom,
        // so it must run before the null assignment.
        if (GameWorld.currentRoom != null && !pointInRect(GameWorld.hero.posX, GameWorld.hero.posY, GameWorld.currentRoom.bounds)) {
            exitCurrentRoom();
            GameWorld.currentRoom = null;
        }
        liftRideActive = false;
        GameWorld.cameraStatus.removeFlag(16);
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

    private static void exitCurrentRoom() {
        if (GameWorld.currentRoom.hasFlag(4)) {
            spawnEmpty(-6, 0, 0).stateGroup = 0;
        }
        GameWorld.cameraStatus.removeFlag(2);
        GameWorld.cameraStatus.removeFlag(4);
        GameWorld.roomCounter = 0;
    }

    static void markAllSkipped(int tick) {
        for (int i = 0; i < updatedUnits.length && updatedUnits[i] != null; i++) {
            Unit unit = updatedUnits[i];
            if (!unit.hasStateFlag(32) && !unit.hasStateFlag(4096)) {
                // Off-screen units not pinned by 512 skip drawing this frame. In modes 17 and 25
                // their animation speed is also reset.
                if (!unit.hasStateFlag(512) && !unit.isOnScreen()) {
                    unit.setStateFlag(1024);
                    if (GameWorld.mode == GameWorld.PLAY || GameWorld.mode == 25) {
                        applyAnimSpeed(unit);
                    }
                }
            } else {
                unit.setStateFlag(1024);
            }
        }
    }

    private boolean isNearView() {
        if (pointInRect(posX, posY, viewArea)) {
            return true;
        }
        // Only types 2, 17 and 57 also count when their bounds, not just their position, reach the
        // keep area.
        int wide = type != 2 && type != 17 && type != 57 ? 0 : 1;
        if (wide != 0) {
            return rectsOverlap(viewArea, bounds);
        }
        return false;
    }

    /**
     * Overwrites the shared viewArea with the camera rectangle, so afterwards it no longer holds the
     * keep area that isNearView reads. Any code that calls both must rebuild viewArea between them.
     */
    private boolean isOnScreen() {
        int[] area = viewArea;
        area[0] = GameWorld.cameraX;
        area[1] = GameWorld.cameraY;
        area[2] = GameWorld.cameraX + Settings.screenWidth;
        area[3] = GameWorld.cameraY + Settings.screenHeight;
        int[] box = getVisualBox();
        // The active box is preferred over bounds. With neither, the unit counts as off screen.
        if (box == null && bounds != null) {
            box = bounds;
        }
        if (box == null) {
            return false;
        }
        return rectsOverlap(area, box);
    }

    static void drawAll() {
        // The draw list is rebuilt from scratch each frame. Units with 1024 skip drawing once and
        // have the flag cleared; units with 128 are never drawn.
        drawLists[1] = null;
        for (int i = 0; i < updatedUnits.length && updatedUnits[i] != null; i++) {
            Unit unit = updatedUnits[i];
            if (unit.hasStateFlag(1024)) {
                unit.clearStateFlag(1024);
            } else if (!unit.hasStateFlag(128)) {
                unit.prevInOther = null;
                unit.nextInOther = null;
                // Insert into the draw list sorted by depth
                Unit before = null;
                Unit after;
                // The scan stops at the first unit of equal depth. A later unit of the same depth
                // is therefore drawn before the earlier ones.
                for (after = drawLists[1]; after != null && unit.getPriority() > after.getPriority(); after = after.nextInOther) {
                    before = after;
                }
                unit.prevInOther = before;
                unit.nextInOther = after;
                if (before == null) {
                    drawLists[1] = unit;
                } else {
                    before.nextInOther = unit;
                }
                if (after != null) {
                    after.prevInOther = unit;
                }
            }
        }
        for (Unit unit = drawLists[1]; unit != null; unit = unit.nextInOther) {
            unit.render();
        }
        if (GameWorld.showDebug) {
            Unit shown = player;
            if (GameWorld.controlHovered && hovered != null) {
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
            unit.controller.setSpeed(scale == 256 ? Settings.ANIM_SPEED : Settings.ANIM_SPEED * scale >> 8);
        }
    }

    static void removeAll() {
        // unlink on a list head always removes that head, because its prev link is null. Every
        // unit gets event 9. lists[i] is emptied first, so unlinking drawLists heads leaves it null.
        for (int i = 0; i < 4; i++) {
            while (lists[i] != null) {
                lists[i].unlink(i);
            }
            while (drawLists[i] != null) {
                drawLists[i].unlink(i);
            }
        }
    }

    /**
     * Matches the id against the unitId field, which initObject fills from attrs[0]. Negative ids
     * always give null, and the first match in list order wins.
     */
    public static Unit find(int id) {
        if (id >= 0) {
            for (Unit unit = lists[1]; unit != null; unit = unit.nextInList) {
                if (unit.unitId == id) {
                    return unit;
                }
            }
        }
        return null;
    }

    /**
     * Keeps the list in ascending packedKey. Here prevInList is the previous link, and a new unit
     * goes before existing ones of equal order.
     */
    private static void insertSorted(Unit unit, int listIndex) {
        Unit before = null;
        Unit after;
        for (after = lists[listIndex]; after != null && unit.packedKey() > after.packedKey(); after = after.nextInList) {
            before = after;
        }
        unit.prevInList = before;
        unit.nextInList = after;
        if (before == null) {
            lists[listIndex] = unit;
        } else {
            before.nextInList = unit;
        }
        if (after != null) {
            after.prevInList = unit;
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
        if (hasStateFlag(8192) && unitId < -1000) {
            tempUnitCount--;
        }
        flags |= 0x1000;
        if (prevInList != null) {
            prevInList.nextInList = nextInList;
        } else {
            lists[listIndex] = nextInList;
        }
        if (nextInList != null) {
            nextInList.prevInList = prevInList;
        }
        nextInList = null;
        prevInList = null;
        if (prevInOther != null) {
            prevInOther.nextInOther = nextInOther;
        } else {
            drawLists[listIndex] = nextInOther;
        }
        if (nextInOther != null) {
            nextInOther.prevInOther = prevInOther;
        }
        nextInOther = null;
        prevInOther = null;
    }

    static void focusRoomAtHero() {
        // roomIds ends at -1. If no room holds the hero, focusRoom keeps its old value.
        for (int i = 0; i < roomIds.length && roomIds[i] != -1; i++) {
            Unit room = find(roomIds[i]);
            if (room != null && pointInRect(GameWorld.hero.posX, GameWorld.hero.posY, room.bounds)) {
                focusRoom = room;
                return;
            }
        }
    }

    static void enterRoomAt(int x, int y) {
        for (int i = 0; i < roomIds.length && roomIds[i] != -1; i++) {
            Unit room = find(roomIds[i]);
            if (room != null && pointInRect(x, y, room.bounds)) {
                focusRoom = room;
                GameWorld.currentRoom = room;
                return;
            }
        }
    }

    /**
     * focusRoom must be set. Type 13 counts as a one-pixel-wide vertical strip from attributes[7] to
     * attributes[9], both offset by attributes[2]. roomUnits holds 40 slots including the
     * terminator.
     */
    static void collectRoomUnits() {
        int count = 0;
        for (Unit unit = lists[1]; unit != null; unit = unit.nextInList) {
            if (unit.type == 17 && rectsOverlap(focusRoom.bounds, unit.computeBox()) || pointInRect(unit.posX, unit.posY, focusRoom.bounds) || unit.type == 501 || unit.type == 500 || unit.type == 0) {
                roomUnits[count] = unit;
                count++;
            } else if (unit.type == 13) {
                viewArea[0] = unit.posX;
                viewArea[1] = unit.attributes[7] + unit.attributes[2];
                viewArea[2] = unit.posX + 1;
                viewArea[3] = unit.attributes[9] + unit.attributes[2];
                if (rectsOverlap(focusRoom.bounds, viewArea)) {
                    roomUnits[count] = unit;
                    count++;
                }
            }
        }
        roomUnits[count] = null;
    }

    private void resetForSpawn(int type, int[] attrs, Frame frame) {
        initObject(type, attrs, frame, true);
    }

    /**
     * attrs layout: [0] id kept in unitId, [1] x, [2] y, [3] movement scale, [4] flags, [5]
     * attrFlags. The array is stored by reference, not copied.
     */
    private void initObject(int type, int[] attrs, Frame frame, boolean firstTime) {
        this.type = type;
        unitId = attrs[0];
        baseX = posX = attrs[1];
        baseY = posY = attrs[2];
        // 8 fractional bits: posX 10 becomes anchor 2560.
        anchorX = posX << 8;
        anchorY = posY << 8;
        resetMotion();
        this.flags = attrs[4];
        this.attrFlags = attrs[5];
        this.listOrder = 200;
        this.attributes = attrs;

        // children and stats are sized only on the first init, and a reused unit keeps its old
        // arrays. On reuse with a frame, controller must already exist from an earlier init.
        if (firstTime) {
            int childCount = childrenOffset(this.type, 16);
            int statCount = statsOffset(this.type, 16);
            if (childCount > 0) {
                this.children = new Unit[childCount];
            }
            if (statCount > 0) {
                this.stats = new int[statCount];
            }
        }

        Frame useFrame = frame;
        // Sprite lookup covers only types 0 to 499 and skips entries of -1.
        if (frame == null && this.type > -1 && this.type < 500) {
            short spriteId = Updatable.TYPE_SPRITES[this.type];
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
                this.playAnimation(attrs[3]);
            }
        }

        this.computeBox();

        if (this.type > -1 && this.type < 500) {
            this.enterState(0, 0);
        }

        switch (this.type) {
            case -11:
            case -8:
            case -2:
                this.setStateFlag(0x8000);
                this.listOrder = 202;
                break;
            case -6:
                this.setStateFlag(0x300);
                this.listOrder = 1000;
                break;
            case -4:
                this.setStateFlag(0x200);
                this.playAnimationThen(getAnimation(), -1);
                break;
            case 0:
                GameWorld.hero = this;
                player = this;
                this.listOrder = 201;
                this.flags |= 0x100;
                if (GameWorld.levelModes[GameWorld.currentLevel] == 2) {
                    enterState(524288, 0);
                } else {
                    enterState(65536, 0);
                    if (GameWorld.startAtCheckpoint && GameWorld.currentLevel == 0) {
                        this.posX = 193;
                        this.posY = 245;
                    }
                    this.snapUp();
                }
                break;
            case 1:
                this.listOrder = 30;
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
                if (GameWorld.levelModes[GameWorld.currentLevel] == 2) {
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
                this.listOrder = this.attributes[12];
                break;
            case 44:
                this.listOrder = 1000;
                break;
            case 48:
                this.listOrder = 50;
                break;
            case 60:
                this.listOrder = 11;
                break;
            case 76:
                this.listOrder = 31;
                this.setStateFlag(0x8000);
                break;
            case 500:
                this.listOrder = 0;
                break;
            case 501:
                this.listOrder = 20;
                Animator.spawnEffect(0, this.posX, this.posY);
                break;
            case 503:
                this.listOrder = 31;
                Animator.spawnEffect(1, this.posX, this.posY);
                break;
            default:
                break;
        }
    }

    public static void requestReset() {
        resetRequested = true;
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
            int[] offset = getVelocityOffset();
            this.velX += offset[0];
            this.velY += offset[1];
        }
        // A unit with no speed and no acceleration keeps the posX/posY it already has, because the
        // anchor was resynced above. lastX/lastY are zeroed so later readers see no motion.
        if (this.velX == 0 && this.velY == 0 && this.accelX == 0 && this.accelY == 0) {
            this.lastY = 0;
            this.lastX = 0;
            return;
        }
        boolean onSlope = this.velX != 0
                && (this.type == 0
                && this.stateGroup == 65536 || this.type == 11 || this.type == 59);
        // Steps by the average of the speed before and after this frame's acceleration, i.e.
        // velX + accelX/2 rounded down. For example, velX 256 and accelX 64 give (512 +
        // 64) >> 1 = 288.
        this.lastX = (this.velX << 1) + this.accelX >> 1;
        this.lastY = (this.velY << 1) + this.accelY >> 1;
        if (halfScale) {
            this.lastX >>= 1;
            this.lastY >>= 1;
        }
        if (onSlope) {
            // Slope tiles under the feet turn horizontal motion into vertical motion
            int tile = tileAtPixel(this.posX, this.bounds[3] + 1);
            // When the tile just below the feet is empty, the tile one 20-pixel cell lower is
            // used, so slope handling still applies one cell above a slope.
            if (tile == 0) {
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
        this.velX += this.accelX;
        this.velY += this.accelY;
        this.posX = this.anchorX >> 8;
        this.posY = this.anchorY >> 8;
        // Takes off the offset added before the step. It has to stay after the accelX/accelY
        // update so the offset never builds up in the stored speed.
        if (hasStateFlag(0x100000)) {
            int[] offset = this.getVelocityOffset();
            this.velX -= offset[0];
            this.velY -= offset[1];
            this.clearStateFlag(0x100000);
        }
    }

    public static boolean restartAll(int type) {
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


    // Per-frame update and event dispatch; the behaviour is chosen by the unit type.
    public final boolean handleEvent(int event, int arg1, int arg2) {
        // The command mask is reset to -1 on every call, before dispatching, so no mask carries
        // over from a previous event.
        targetingOverride = -1;
        // phase and elapsed advance only on update events (0). In halfScale mode they advance on
        // even frames only, so animations run at half rate.
        if (event == 0) {
            if (!halfScale) {
                phase++;
                elapsed += Screen.frameTime;
            } else if (GameWorld.tick % 2 == 0) {
                phase++;
                elapsed += Screen.frameTime;
            }
        }
        // For most negative types every event other than update returns true without any work.
        switch (type) {
            case -13:
                return runTextLabel(event);
            case -8:
                if (event != 0) {
                    return true;
                }
                runPlayerShot();
                break;
            case -7:
                return runWeaponPickup();
            case -6:
                return true;
            case -5:
                if (event != 0) {
                    return true;
                }
                break;
            case -4:
                if (event != 0) {
                    return true;
                }
                if (!this.controller.isFinished()) {
                    keepAlive();
                }
                break;
            case -3:
                if (event != 0) {
                    return true;
                }
                updateTargetMarker();
                break;
            case -2:
                if (event != 0) {
                    return true;
                }
                checkFragmentHit();
                break;
            case -1:
                if (event != 0) {
                    return true;
                }
                remove();
                break;
            case 0:
                {
                    switch (event) {
                        case -2:
                            {
                                this.stateGroup = 0;
                                this.state = 0;
                                if (GameWorld.levelModes[GameWorld.currentLevel] == 2) {
                                    this.enterState(524288, 0);
                                } else {
                                    this.enterState(65536, 0);
                                }
                                this.computeBox();
                                this.removeFlag(Integer.MIN_VALUE);
                                GameWorld.menuState = 8;
                                GameWorld.menuTimer = 0;
                                // The two clearing loops act on this unit, but the restore loop below
                                // writes into player. The zeroing covers the unsaved stat slots
                                // only when this unit is player.
                                for (int k = 0; k < this.children.length; k++) {
                                    this.children[k] = null;
                                }
                                for (int k = 0; k < this.stats.length; k++) {
                                    this.stats[k] = 0;
                                }
                                // Save layout: 42 stat words at byte offsets k*4 (0 to 164), then
                                // flags at 168, attrFlags 172, activeFlags 176, prevActiveFlags 180,
                                // score 184 and a short stage at 188. Moving any field shifts
                                // every later offset.
                                for (int k = 0; k < 42; k++) {
                                    player.stats[k] = Screen.readInt(GameWorld.saveData, 0 + (k << 2));
                                }
                                player.flags = Screen.readInt(GameWorld.saveData, 168);
                                player.attrFlags = Screen.readInt(GameWorld.saveData, 172);
                                activeFlags = Screen.readInt(GameWorld.saveData, 176);
                                prevActiveFlags = Screen.readInt(GameWorld.saveData, 180);
                                GameWorld.playTime = Screen.readInt(GameWorld.saveData, 184);
                                GameWorld.savedStage = Screen.readShort(GameWorld.saveData, 188);
                                // enterState is repeated after the restore because the restored flags
                                // and stats may differ from what the first enterState and computeBox
                                // saw.
                                if (GameWorld.levelModes[GameWorld.currentLevel] == 2) {
                                    this.enterState(524288, 0);
                                } else {
                                    this.enterState(65536, 0);
                                }
                                this.computeBox();
                                this.stats[37] = 0;
                            }
                        // Case -2 has no break, so a restore also runs these -1 steps. That resets
                        // activeFlags to 0 after it was loaded from the save, so only prevActiveFlags
                        // from the save reaches the next edge check.
                        case -1:
                            GameWorld.cameraMover.updateCamera(this, 3);
                            this.initHealth(640);
                            this.setHealth(640);
                            activeFlags = 0;
                            this.clearStateFlag(2);
                            break;
                        case 0:
                            {
                                // Latches a fire press until it is used. It is cleared only once a
                                // shot completes (the phase checks further down), so a press
                                // shorter than the animation still fires.
                                fireLatched |= firePressed;
                                hovered = null;
                                targetMarker = null;
                                // Stepping is skipped for groups 5<<16 and 7<<16. skipStep is
                                // cleared a few lines below, so setting it holds the unit still
                                // for a single frame.
                                if (!skipStep && this.stateGroup != 327680 && this.stateGroup != 458752) {
                                    this.stepAndCollide(true);
                                }
                                // Keys 2 and 3 force the unit into group 7<<16 with state 701 or
                                // 703. The 458752 case below and the event-1 veto table handle how
                                // it leaves those states.
                                if (touchesTile(2)) {
                                    player.enterState(458752, 701);
                                } else if (touchesTile(3)) {
                                    player.enterState(458752, 703);
                                }
                                // skipStep is reset every frame. It only suppresses the
                                // stepAndCollide call for the update in which it was set.
                                skipStep = false;
                                // skipGroupLogic is cleared again at the end of this update, so setting
                                // it skips regeneration and all group logic for exactly one frame.
                                if (!skipGroupLogic) {
                                    // An entry equal to the sentinel constant turns regeneration
                                    // off for that difficulty. Stage type 2 doubles the wait
                                    // (<<1), so a delay of 60 frames becomes 120 since the time in
                                    // stats[34].
                                    if (Settings.regenDelays[difficulty] != -86065491 && (GameWorld.levelModes[GameWorld.currentLevel] != 2 && GameWorld.tick - this.stats[34] > Settings.regenDelays[difficulty]
                                            || GameWorld.levelModes[GameWorld.currentLevel] == 2 && GameWorld.tick - this.stats[34] > Settings.regenDelays[difficulty] << 1)
                                            && this.getHealth() < 640) {
                                        // The stat is capped at 640. For example, 630 plus a
                                        // regenAmount of 20 would give 650, so the stat is set to
                                        // exactly 640 instead.
                                        if (this.getHealth() + Settings.regenAmount < 640) {
                                            this.addHealth(Settings.regenAmount);
                                        } else {
                                            this.setHealth(640);
                                        }
                                    }
                                    // stateGroup holds a group value that is a multiple of 65536
                                    // (1<<16 to 8<<16), and state holds a sub-state within that
                                    // group. The nested switches dispatch on that pair.
                                    switch (this.stateGroup) {
                                        case 65536:
                                            {
                                                this.acquireTarget(true);
                                                switch (this.state) {
                                                    case 0:
                                                    case 4:
                                                    case 17:
                                                        {
                                                            // The countdown stops at 0 and never goes negative,
                                                            // so the zero test further down stays valid.
                                                            if (fireLockTimer > 0) {
                                                                fireLockTimer--;
                                                            }
                                                            // With no support (isOnGround() false) and no
                                                            // carrier, the unit switches to group 2<<16 state
                                                            // 204. The break skips all input handling for this
                                                            // frame.
                                                            Unit carrier = this.getCarrier();
                                                            if (!this.isOnGround() && carrier == null) {
                                                                this.enterState(131072, 204);
                                                                break;
                                                            }
                                                            // Aiming only happens in state 0, input mode 17,
                                                            // while pendingMove still equals its initial constant
                                                            // and the hovered unit is alive.
                                                            if (this.state == 0 && GameWorld.mode == GameWorld.PLAY && this.pendingMove == -86065491
                                                                    && hovered != null && hovered.isAlive()) {
                                                                // offsetByAngle is given base 39 and a 15-degree
                                                                // step (15*fullCircle/360). A result below 39 is
                                                                // shifted by 20 only when both units stand on the
                                                                // same 20-pixel tile row, judged by snapToGrid of
                                                                // bottom+1.
                                                                int angle = angleToStep(getTargetX(hovered) - getAnchorX(this), getTargetY(hovered) - getAnchorY(player), 39,
                                                                        15 * Screen.fullCircle / 360);
                                                                if (angle < 39 && (hovered != null
                                                                        && alignToGrid(hovered.bounds[3] + 1) == alignToGrid(this.bounds[3] + 1)
                                                                        ? 1 : 0) != 0) {
                                                                    angle += 20;
                                                                }
                                                                // Only results in 33..38 go through
                                                                // chooseBestFacing. Values shifted by 20 above are
                                                                // at least 53 when the offset result was 33 or more,
                                                                // so they skip it.
                                                                if (angle >= 33 && angle <= 38) {
                                                                    angle = this.nearestAimFrame(angle);
                                                                }
                                                                this.playAnimation(angle);
                                                            }
                                                            // Fire is ignored when nothing is pressed or held,
                                                            // or while the cooldown runs: stats[35] nonzero and
                                                            // no more than fireDelay(0) frames since
                                                            // stats[37].
                                                            if (!firePressed && !fireHeld || this.stats[35] != 0
                                                                    && GameWorld.tick - this.stats[37] <= this.fireDelay(0)) {
                                                                // cinematic bypasses the attack-order check, and
                                                                // each branch below also tests it, so in cinematic
                                                                // mode movement keys never change state here.
                                                                if (!upPressed && !upLeftPressed && !upRightPressed || cinematic) {
                                                                    if (rightHeld && !cinematic) {
                                                                        this.enterState(65536, 1);
                                                                        break;
                                                                    }
                                                                    if (leftHeld && !cinematic) {
                                                                        this.enterState(65536, 1);
                                                                        break;
                                                                    }
                                                                    if (!specialHeld && downPressed && !cinematic) {
                                                                        this.enterState(9);
                                                                    }
                                                                    break;
                                                                }
                                                                this.enterState(131072, 200);
                                                                break;
                                                            }
                                                            if (this.isTargetAdjacent()) {
                                                                this.enterState(14);
                                                                break;
                                                            }
                                                            // fireLockTimer is counted down at the top of this case.
                                                            // The unit can enter state 3 only once the timer has
                                                            // reached 0.
                                                            if (fireLockTimer == 0) {
                                                                this.enterState(65536, 3);
                                                            }
                                                            break;
                                                        }
                                                    case 1:
                                                        {
                                                            // In state 1 any attack order (upPressed, upLeftPressed,
                                                            // upRightPressed) overrides movement and switches to
                                                            // group 2<<16 state 200.
                                                            if (!upPressed && !upLeftPressed && !upRightPressed) {
                                                                if (!firePressed && !fireHeld) {
                                                                    if (downPressed) {
                                                                        if (!cinematic) {
                                                                            this.enterState(9);
                                                                        }
                                                                    } else if ((!rightHeld || !this.isFacingRight()) && (!leftHeld || !this.isFacingLeft())) {
                                                                        // isFacingRight() pairs with rightHeld and blockedRight,
                                                                        // and isFacingLeft() pairs with leftHeld and
                                                                        // blockedLeft. State 17 is entered only when the
                                                                        // held direction does not match the current side.
                                                                        this.enterState(65536, 17);
                                                                    }
                                                                } else if (this.isTargetAdjacent()) {
                                                                    this.enterState(14);
                                                                } else if ((!rightHeld || !this.isFacingRight()) && (!leftHeld || !this.isFacingLeft())) {
                                                                    // While the cooldown from stats[35] and stats[37] is
                                                                    // still running, firing returns to state 0 instead
                                                                    // of entering the firing state 3.
                                                                    if (this.stats[35] != 0
                                                                            && GameWorld.tick - this.stats[37] <= this.fireDelay(0)) {
                                                                        this.enterState(65536, 0);
                                                                    } else {
                                                                        this.enterState(65536, 3);
                                                                    }
                                                                }
                                                                // The unit is leaving its support. If the last tile
                                                                // below was walkable, Y is first snapped to the tile
                                                                // edge one row along gravity, and the fall state is
                                                                // entered only if support is still missing after the
                                                                // snap.
                                                                if (!this.isOnGround() && this.getCarrier() == null) {
                                                                    if (isWalkable(lastTileBelow)) {
                                                                        // The probe is 19 pixels past the edge that faces
                                                                        // gravity. With inverted gravity the snapped value
                                                                        // gets 20 added, so the unit lands on the far side
                                                                        // of that tile.
                                                                        if (gravity >= 0) {
                                                                            this.setY(alignToGrid(this.bounds[3] + 20 - 1));
                                                                        } else {
                                                                            this.setY(alignToGrid(this.bounds[1] - 20 + 1) + 20);
                                                                        }
                                                                    }
                                                                    if (!this.isOnGround()) {
                                                                        this.enterState(131072, 204);
                                                                    }
                                                                    break;
                                                                }
                                                                // Reached only while the unit has support or a
                                                                // carrier, so corner snapping is never applied in
                                                                // mid-air.
                                                                this.tryCornerSnap();
                                                                break;
                                                            }
                                                            this.enterState(131072, 200);
                                                            break;
                                                        }
                                                    case 3:
                                                        if (!this.isOnGround() && this.getCarrier() == null) {
                                                            this.enterState(131072, 204);
                                                            break;
                                                        }
                                                        // Motion is reset when the unit is moving too slowly
                                                        // to turn, is blocked on the side it faces, or
                                                        // already turns in the direction of accelX. This
                                                        // keeps residual drift out of the firing pose.
                                                        if (this.accelX != 0 && Math.abs(this.velX) <= Settings.minSpeed
                                                                || (this.isFacingLeft() ? blockedLeft : blockedRight) || sameSign(this.velX, this.accelX)) {
                                                            this.setAccel(0, this.accelY);
                                                            this.resetMotion();
                                                        }
                                                        // downPressed takes priority over firing and
                                                        // movement in state 3.
                                                        if (downPressed) {
                                                            if (!cinematic) {
                                                                this.enterState(9);
                                                            }
                                                            break;
                                                        }
                                                        if (!upPressed && !upLeftPressed && !upRightPressed) {
                                                            if (!rightHeld && !rightPressed) {
                                                                if (!leftHeld && !leftPressed) {
                                                                    // Firing proceeds only with no cooldown flag
                                                                    // (stats[35] == 0) and an expired fireLockTimer.
                                                                    // Otherwise the unit falls back to state 0.
                                                                    if (this.stats[35] == 0 && fireLockTimer == 0) {
                                                                        // firing is fixed before tryFire runs. A press
                                                                        // latched in fireLatched or a held button both count as
                                                                        // firing.
                                                                        int firing = !fireLatched && !fireHeld ? 0 : 1;
                                                                        int aimOffset = -86065491;
                                                                        int aimRange = 26;
                                                                        // The aim is re-applied only when the hovered unit
                                                                        // changed since lockedTarget was stored. The +27
                                                                        // shift mirrors the +20 shift used in state 0, with
                                                                        // base 26 here.
                                                                        if (lockedTarget != hovered && hovered != null && hovered.isAlive()) {
                                                                            int angle = angleToStep(getTargetX(hovered) - getAnchorX(this),
                                                                                    getTargetY(hovered) - getAnchorY(player), aimRange, 15 * Screen.fullCircle / 360);
                                                                            if (angle < 26 && (hovered != null
                                                                                    && alignToGrid(hovered.bounds[3] + 1)
                                                                                    == alignToGrid(this.bounds[3] + 1) ? 1 : 0) != 0) {
                                                                                angle += 27;
                                                                            }
                                                                            this.playAnimationThen(angle, aimOffset);
                                                                        }
                                                                        this.tryFire(0, 26, this.getAnimation(), this.controller.index,
                                                                                12);
                                                                        // A latched shot ends after 4 animation phases: the
                                                                        // latch is cleared and phase restarts so the next
                                                                        // shot times from 0.
                                                                        if (firing != 0 && this.phase >= 4) {
                                                                            fireLatched = false;
                                                                            this.phase = 0;
                                                                            break;
                                                                        }
                                                                        // Without fire input the unit returns to state 0 on
                                                                        // the same frame after its single tryFire.
                                                                        if (firing == 0) {
                                                                            this.enterState(0);
                                                                        }
                                                                        break;
                                                                    }
                                                                    this.enterState(0);
                                                                    break;
                                                                }
                                                                // leftPressed and leftHeld both face left before the
                                                                // walk state is entered. rightHeld and rightPressed
                                                                // face right instead.
                                                                this.turnLeft();
                                                                if (this.enterState(65536, 1)) {}
                                                                break;
                                                            }
                                                            this.turnRight();
                                                            if (this.enterState(65536, 1)) {}
                                                            break;
                                                        }
                                                        if (this.enterState(131072, 200)) {}
                                                        break;
                                                    case 5:
                                                        clearSelection();
                                                        break;
                                                    // State 7 lasts 250 time units of elapsed, which
                                                    // advances by Platform.frameTime per update.
                                                    case 7:
                                                        if (this.elapsed > 250) {
                                                            this.enterState(65536, 0);
                                                        }
                                                        break;
                                                    case 9:
                                                    case 10:
                                                    case 11:
                                                        {
                                                            // Only state 10 probes 60 pixels back across the
                                                            // body against gravity. After 3 phases, a
                                                            // non-walkable tile there ends the state.
                                                            if (this.state == 10) {
                                                                int probe = gravity >= 0 ? this.bounds[3] + 1 - 60
                                                                        : this.bounds[1] - 1 + 60;
                                                                int probeTile = tileAtPixel(this.posX, probe);
                                                                if (this.phase > 3 && !isWalkable(probeTile)) {
                                                                    this.enterState(11);
                                                                }
                                                            }
                                                            // Being blocked on the facing side ends states 9 to
                                                            // 11 at once through sub-state 11.
                                                            if (this.isFacingRight() ? blockedRight : blockedLeft) {
                                                                this.enterState(11);
                                                            }
                                                            // Door tiles count only when isFacingLeft() holds and
                                                            // wall tiles only when isFacingRight() holds, matching
                                                            // the side the scan runs toward.
                                                            int found = this.isFacingLeft() && isSlopeUpLeft(tileBelow) || this.isFacingRight() && isSlopeUpRight(tileBelow) ? 1 : 0;
                                                            int foundX = this.posX;
                                                            // The scan row is 10 pixels against gravity from
                                                            // posY, and the scan steps one 20-pixel tile at a
                                                            // time from posX to the body edge on the facing
                                                            // side.
                                                            int probeY = gravity >= 0 ? this.posY - 10 : this.posY + 10;
                                                            if (this.isFacingLeft()) {
                                                                for (int px = this.posX; px > this.bounds[0] - 1; px -= 20) {
                                                                    if (isSlopeUpLeft(tileAtPixel(px, probeY))) {
                                                                        found = 1;
                                                                        foundX = px;
                                                                        break;
                                                                    }
                                                                }
                                                            } else if (this.isFacingRight()) {
                                                                for (int px = this.posX; px < this.bounds[2] + 1; px += 20) {
                                                                    if (isSlopeUpRight(tileAtPixel(px, probeY))) {
                                                                        found = 1;
                                                                        foundX = px;
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                            if (found != 0) {
                                                                this.resetMotion();
                                                                // On the active side the snapped column is used as
                                                                // it is. On the other side one tile width (20) is
                                                                // added, so the unit lines up with the far edge of
                                                                // the found tile.
                                                                this.shiftX(this.isFacingRight() ? alignToGrid(foundX) : alignToGrid(foundX) + 20,
                                                                        this.isFacingRight() ? this.bounds[2] : this.bounds[0]);
                                                                break;
                                                            }
                                                            if (this.getCarrier() == null) {
                                                                if (!this.isOnGround()) {
                                                                    // With no support, the tile beyond the gravity-side
                                                                    // edge decides the outcome: blocked switches to the
                                                                    // fall state, free gives a velocity of 2048 along
                                                                    // gravity.
                                                                    if (!isWalkableAt(this.posX,
                                                                            gravity >= 0 ? this.bounds[3] + 20 : this.bounds[1] - 20)) {
                                                                        this.enterState(131072, 204);
                                                                    } else {
                                                                        this.setVelY(gravity >= 0 ? 2048 : -2048);
                                                                    }
                                                                } else if (this.velY > 0 && !isSlope(tileBelow)) {
                                                                    // Falling onto a non-solid tile while still
                                                                    // supported snaps Y to the tile edge one pixel past
                                                                    // the body and clears the offset.
                                                                    this.setY(alignToGrid(gravity >= 0 ? this.bounds[3] + 1 : this.bounds[1] - 1));
                                                                    this.stopVertical();
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                        case 131072:
                                            {
                                                switch (this.state) {
                                                    case 200:
                                                    case 201:
                                                        // States 200 and 201 switch to 202 only in state
                                                        // 201, once velY has the same sign as gravity,
                                                        // that is, once the unit moves with gravity.
                                                        if (sameSign(this.velY, gravity) && this.state == 201) {
                                                            this.enterState(202);
                                                        }
                                                        break;
                                                    case 202:
                                                    case 203:
                                                    case 204:
                                                    case 205:
                                                        {
                                                            // Landing is resolved only after hasLanded() or when
                                                            // a carrier supports the unit. Until then the fall
                                                            // states keep running.
                                                            if (!this.hasLanded() && this.getCarrier() == null) {
                                                                break;
                                                            }
                                                            // side is read before enterState changes the state.
                                                            // shiftY then receives the old and the new
                                                            // gravity-side edge, so the box change does not move
                                                            // the unit's footing.
                                                            int side = gravity >= 0 ? this.bounds[3] : this.bounds[1];
                                                            // The landing state depends on lastY. Below 4896 a
                                                            // held direction gives walk (1) and none gives state
                                                            // 4. From 4896 to below 7680 only a held direction
                                                            // gives walk. At 7680 or more it is always state 4.
                                                            if (this.lastY < 4896) {
                                                                if (!leftHeld && !rightHeld) {
                                                                    this.enterState(65536, 4);
                                                                } else {
                                                                    this.enterState(65536, 1);
                                                                }
                                                            } else if (this.lastY < 7680 && (leftHeld || rightHeld)) {
                                                                this.enterState(65536, 1);
                                                            } else {
                                                                this.enterState(65536, 4);
                                                            }
                                                            this.shiftY(side, gravity >= 0 ? this.bounds[3] : this.bounds[1]);
                                                            break;
                                                        }
                                                    default:
                                                        break;
                                                }
                                                // stateGroup is tested again because the landing code
                                                // above may already have moved the unit to group
                                                // 1<<16. Air control must not run on that frame.
                                                if (this.stateGroup == 131072) {
                                                    if (!noAirControl) {
                                                        // Braking or right input faces right and zeroes
                                                        // horizontal speed if isFacingLeft(). Accelerating or
                                                        // left input does the mirror. Right input takes
                                                        // precedence when both are held.
                                                        if (!upRightHeld && !rightHeld) {
                                                            if (upLeftHeld || leftHeld) {
                                                                if (this.isFacingRight()) {
                                                                    this.setVelX(0);
                                                                }
                                                                this.turnLeft();
                                                            }
                                                        } else {
                                                            if (this.isFacingLeft()) {
                                                                this.setVelX(0);
                                                            }
                                                            this.turnRight();
                                                        }
                                                        // Held fire shoots when the counter is 0 and wraps
                                                        // at fireDelay(3). With a value of 5, shots come
                                                        // on counts 0, 5, 10 and so on. Releasing fire
                                                        // resets the counter, so the next press shoots at
                                                        // once.
                                                        if (fireHeld) {
                                                            if (this.getRepeatTimer() == 0) {
                                                                this.fireAt(0, this.getAnimation());
                                                            }
                                                            this.setRepeatTimer(this.getRepeatTimer() + 1);
                                                            if (this.getRepeatTimer() >= this.fireDelay(3)) {
                                                                this.setRepeatTimer(0);
                                                            }
                                                        } else {
                                                            this.setRepeatTimer(0);
                                                        }
                                                    }
                                                    // Fall speed is capped only in the positive
                                                    // direction at 7680. Upward speed is not limited
                                                    // here.
                                                    if (this.velY > 7680) {
                                                        this.setVelY(7680);
                                                    }
                                                    this.tryCornerSnap();
                                                }
                                                break;
                                            }
                                        case 196608:
                                            switch (this.state) {
                                                // State 302 aims at the hovered unit with base 88.
                                                // Fire input moves it to 305, where the shot waits
                                                // for the stats[35] and stats[37] cooldown to pass.
                                                case 302:
                                                    {
                                                        clearSelection();
                                                        this.acquireTarget(false);
                                                        if (hovered != null && hovered.isAlive()) {
                                                            this.playAnimation(angleToStep(getTargetX(hovered) - getAnchorX(this), getTargetY(hovered) - getAnchorY(player), 88,
                                                                    15 * Screen.fullCircle / 360));
                                                        }
                                                        if (!firePressed && !fireHeld) {
                                                            break;
                                                        }
                                                        this.enterState(305);
                                                        break;
                                                    }
                                                case 305:
                                                    clearSelection();
                                                    if (this.stats[35] != 0 && GameWorld.tick - this.stats[37] <= this.fireDelay(0)) {
                                                        break;
                                                    }
                                                    this.fireAt(1, 75);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 458752:
                                            switch (this.state) {
                                                // State 703 changes the game state as soon as
                                                // isFrozenCheck() is false. State 706 waits until
                                                // phase reaches 15.
                                                case 703:
                                                    if (!this.isOnScreen()) {
                                                        GameWorld.changeState(GameWorld.DEAD);
                                                    }
                                                    break;
                                                case 706:
                                                    if (this.phase >= 15) {
                                                        GameWorld.changeState(GameWorld.DEAD);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 524288:
                                            {
                                                this.acquireTarget(true);
                                                // This condition reduces to the player being in
                                                // group 8<<16 while hurtTimer is positive.
                                                if (player.stateGroup == 524288 && (player.stateGroup != 524288 || hurtTimer > 0)) {
                                                    clearSelection();
                                                }
                                                // scrollStopped forces a zero target position.
                                                // Otherwise scrollVertical chooses whether scrollSpeed
                                                // applies to the second or the first axis.
                                                if (!scrollStopped) {
                                                    if (scrollVertical) {
                                                        this.storeVelocityOffset(0, scrollSpeed);
                                                    } else {
                                                        this.storeVelocityOffset(scrollSpeed, 0);
                                                    }
                                                } else {
                                                    this.storeVelocityOffset(0, 0);
                                                }
                                                int pos;
                                                // The re-centre runs while recentering is set and the
                                                // camera has moved at least recenterDistance from recenterOrigin.
                                                // The player and all typeGroups[15] units are
                                                // shifted back by that distance. For example,
                                                // recenterOrigin 1000 and cameraX 1030 shift posX by -30.
                                                if (recentering && Math.abs((pos = scrollVertical ? GameWorld.cameraY : GameWorld.cameraX) - recenterOrigin) >= recenterDistance) {
                                                    this.acquireTarget(true);
                                                    if (scrollVertical) {
                                                        player.setY(player.posY - (pos - recenterOrigin));
                                                        GameWorld.moveCamera(GameWorld.cameraX, recenterOrigin, 28, 3, 0);
                                                    } else {
                                                        player.setX(player.posX - (pos - recenterOrigin));
                                                        GameWorld.moveCamera(recenterOrigin, GameWorld.cameraY, 28, 3, 0);
                                                    }
                                                    GameWorld.refreshView();
                                                    Unit listed;
                                                    // The scan stops at the first null, so activeUnits
                                                    // must stay packed from index 0.
                                                    for (int unitIndex = 0; unitIndex < activeUnits.length && (listed = activeUnits[unitIndex]) != null; unitIndex++) {
                                                        int typeIndex = 0;
                                                        // A unit is shifted at most once: the inner loop
                                                        // breaks after the first matching type.
                                                        while (typeIndex < Updatable.groupMembers[15].length) {
                                                            if (Updatable.groupMembers[15][typeIndex] != listed.type) {
                                                                typeIndex++;
                                                                continue;
                                                            }
                                                            if (scrollVertical) {
                                                                listed.setY(listed.posY - (pos - recenterOrigin));
                                                            } else {
                                                                listed.setX(listed.posX - (pos - recenterOrigin));
                                                            }
                                                            break;
                                                        }
                                                    }
                                                    // recentersLeft counts how many re-centres remain. recentering
                                                    // is cleared when it reaches 0.
                                                    if (--recentersLeft <= 0) {
                                                        recentering = false;
                                                    }
                                                }
                                                // Speeds within toFixed(1) of zero are snapped to 0,
                                                // so the state checks on the sign of velX and
                                                // velY below do not react to tiny drift.
                                                if (Math.abs(this.velX) <= toFixed(1)) {
                                                    this.setVelX(0);
                                                }
                                                if (Math.abs(this.velY) <= toFixed(1)) {
                                                    this.setVelY(0);
                                                }
                                                switch (this.state) {
                                                    case 0:
                                                    case 17:
                                                        {
                                                            if (!scrollVertical) {
                                                                this.turnRight();
                                                            }
                                                            // restartAnimation(100) is refreshed once per full
                                                            // animation cycle, when phase is a multiple of the
                                                            // controller's frame count.
                                                            int period = this.controller.frameCount();
                                                            if (this.phase % period == 0) {
                                                                this.restartAnimation(100);
                                                            }
                                                            if (hovered != null) {
                                                                this.approachTarget(120, 0);
                                                            }
                                                            // In the idle states any fire input sets the offset
                                                            // to zero and enters firing state 3 before movement
                                                            // input is considered.
                                                            if (!firePressed && !fireHeld) {
                                                                if (!upHeld && !upLeftHeld && !upRightHeld) {
                                                                    if (!downHeld && !downLeftHeld && !downRightHeld) {
                                                                        // A direction starts the move state only if the
                                                                        // current speed does not oppose it. Otherwise the
                                                                        // unit stays idle this frame and keeps drifting.
                                                                        if (rightHeld) {
                                                                            if (this.velX >= 0) {
                                                                                this.enterState(524288, 1);
                                                                            }
                                                                            break;
                                                                        }
                                                                        if (leftHeld) {
                                                                            if (this.velX <= 0) {
                                                                                this.enterState(524288, 1);
                                                                            }
                                                                            break;
                                                                        }
                                                                        if (!specialHeld) {
                                                                            this.setVelX(0);
                                                                            this.setVelY(0);
                                                                        }
                                                                        break;
                                                                    }
                                                                    if (this.velY >= 0) {
                                                                        this.enterState(524288, 1);
                                                                    }
                                                                    break;
                                                                }
                                                                if (this.velY <= 0) {
                                                                    this.enterState(524288, 1);
                                                                }
                                                                break;
                                                            }
                                                            // The firing state starts with a zero offset, so the
                                                            // offset in the move states does not carry over.
                                                            this.setAccel(0, 0);
                                                            this.enterState(524288, 3);
                                                            break;
                                                        }
                                                    case 1:
                                                        {
                                                            if (!scrollVertical) {
                                                                this.turnRight();
                                                            }
                                                            this.restartAnimation(100);
                                                            int animation = this.getAnimation();
                                                            // The default offset opposes the current speed by
                                                            // 1024 on each moving axis. The input branches below
                                                            // replace it while a direction is held.
                                                            this.setAccel(this.velX == 0 ? 0 : this.velX > 0 ? -1024 : 1024,
                                                                    this.velY == 0 ? 0 : this.velY > 0 ? -1024 : 1024);
                                                            if (firePressed) {
                                                                this.enterState(524288, 3);
                                                            } else if (!upHeld && !upLeftHeld && !upRightHeld) {
                                                                if (!downHeld && !downLeftHeld && !downRightHeld) {
                                                                    if (rightHeld) {
                                                                        if (this.velX < 0) {
                                                                            break;
                                                                        }
                                                                        animation = 100;
                                                                        if (scrollVertical) {
                                                                            this.turnRight();
                                                                        }
                                                                        this.setAccel(1024, 0);
                                                                        stepPeriodX = 3;
                                                                        // The speed builds from phase % stepPeriod times the
                                                                        // acceleration, capped at 2304. With phase 5, a
                                                                        // period of 3 and an accelX of 256, the result is
                                                                        // 2*256 = 512.
                                                                        this.setVelX(this.velX >= 2304 ? 2304 : this.phase % stepPeriodX * this.accelX);
                                                                    } else if (leftHeld) {
                                                                        if (this.velX > 0) {
                                                                            break;
                                                                        }
                                                                        animation = 100;
                                                                        if (scrollVertical) {
                                                                            this.turnLeft();
                                                                        }
                                                                        this.setAccel(-1024, 0);
                                                                        stepPeriodX = 3;
                                                                        this.setVelX(this.velX <= -2304 ? -2304 : this.phase % 3 * this.accelX);
                                                                    } else if (this.velX == 0 && this.velY == 0) {
                                                                        this.setAccel(0, 0);
                                                                        this.enterState(524288, 17);
                                                                        break;
                                                                    }
                                                                } else {
                                                                    // Downward input is ignored while the unit still
                                                                    // moves up (velY < 0), and upward input while it
                                                                    // moves down. This stops direction flips in a single
                                                                    // frame.
                                                                    if (this.velY < 0) {
                                                                        break;
                                                                    }
                                                                    animation = 100;
                                                                    this.setAccel(0, 1024);
                                                                    if (downLeftHeld) {
                                                                        if (this.velX > 0) {
                                                                            break;
                                                                        }
                                                                        if (scrollVertical) {
                                                                            this.turnLeft();
                                                                        }
                                                                        this.setAccel(-1024, 1024);
                                                                        this.setVelX(this.velX <= -2304 ? -2304 : this.phase % 3 * this.accelX);
                                                                    } else if (downRightHeld) {
                                                                        if (this.velX < 0) {
                                                                            break;
                                                                        }
                                                                        if (scrollVertical) {
                                                                            this.turnRight();
                                                                        }
                                                                        this.setAccel(1024, 1024);
                                                                        this.setVelX(this.velX >= 2304 ? 2304 : this.phase % 3 * this.accelX);
                                                                    }
                                                                    stepPeriodY = 3;
                                                                    this.setVelY(this.velY >= 2304 ? 2304 : this.phase % stepPeriodY * this.accelY);
                                                                }
                                                            } else {
                                                                if (this.velY > 0) {
                                                                    break;
                                                                }
                                                                animation = 100;
                                                                this.setAccel(0, -1024);
                                                                if (upLeftHeld) {
                                                                    if (this.velX > 0) {
                                                                        break;
                                                                    }
                                                                    if (scrollVertical) {
                                                                        this.turnLeft();
                                                                    }
                                                                    this.setAccel(-1024, -1024);
                                                                    this.setVelX(this.velX <= -2304 ? -2304 : this.phase % stepPeriodX * this.accelX);
                                                                } else if (upRightHeld) {
                                                                    if (this.velX < 0) {
                                                                        break;
                                                                    }
                                                                    if (scrollVertical) {
                                                                        this.turnRight();
                                                                    }
                                                                    this.setAccel(1024, -1024);
                                                                    this.setVelX(this.velX >= 2304 ? 2304 : this.phase % stepPeriodX * this.accelX);
                                                                }
                                                                stepPeriodY = 3;
                                                                this.setVelY(this.velY <= -2304 ? -2304 : this.phase % stepPeriodY * this.accelY);
                                                            }
                                                            // A hovered unit overrides the computed animation,
                                                            // and approachTarget is used instead.
                                                            if (hovered != null) {
                                                                this.approachTarget(120, 1);
                                                            } else {
                                                                this.playAnimationThen(animation, 1);
                                                            }
                                                            // Final clamp: both axes are limited to ±2304,
                                                            // whatever the branches above produced.
                                                            if (this.velX <= -2304) {
                                                                this.setVelX(-2304);
                                                            }
                                                            if (this.velX >= 2304) {
                                                                this.setVelX(2304);
                                                            }
                                                            if (this.velY <= -2304) {
                                                                this.setVelY(-2304);
                                                            }
                                                            if (this.velY >= 2304) {
                                                                this.setVelY(2304);
                                                            }
                                                            break;
                                                        }
                                                    // State 3 repeats the movement rules of state 1 but
                                                    // keeps the firing state instead of returning to
                                                    // idle. Any change to the state 1 input handling
                                                    // must be made in both places.
                                                    case 3:
                                                        this.setAccel(this.velX == 0 ? 0 : this.velX > 0 ? -1024 : 1024,
                                                                this.velY == 0 ? 0 : this.velY > 0 ? -1024 : 1024);
                                                        if (!upHeld && !upLeftHeld && !upRightHeld) {
                                                            if (!downHeld && !downLeftHeld && !downRightHeld) {
                                                                if (rightHeld) {
                                                                    if (this.velX < 0) {
                                                                        break;
                                                                    }
                                                                    if (scrollVertical) {
                                                                        this.turnRight();
                                                                    }
                                                                    this.setAccel(1024, 0);
                                                                    stepPeriodX = 3;
                                                                    this.setVelX(this.velX >= 2304 ? 2304 : this.phase % stepPeriodX * this.accelX);
                                                                } else if (leftHeld) {
                                                                    if (this.velX > 0) {
                                                                        break;
                                                                    }
                                                                    if (scrollVertical) {
                                                                        this.turnLeft();
                                                                    }
                                                                    this.setAccel(-1024, 0);
                                                                    stepPeriodX = 3;
                                                                    this.setVelX(this.velX <= -2304 ? -2304 : this.phase % 3 * this.accelX);
                                                                } else if (this.velX == 0 && this.velY == 0) {
                                                                    this.setAccel(0, 0);
                                                                }
                                                            } else {
                                                                if (this.velY < 0) {
                                                                    break;
                                                                }
                                                                this.setAccel(0, 1024);
                                                                if (downLeftHeld) {
                                                                    if (this.velX > 0) {
                                                                        break;
                                                                    }
                                                                    if (scrollVertical) {
                                                                        this.turnLeft();
                                                                    }
                                                                    this.setAccel(-1024, 1024);
                                                                    this.setVelX(this.velX <= -2304 ? -2304 : this.phase % 3 * this.accelX);
                                                                } else if (downRightHeld) {
                                                                    if (this.velX < 0) {
                                                                        break;
                                                                    }
                                                                    if (scrollVertical) {
                                                                        this.turnRight();
                                                                    }
                                                                    this.setAccel(1024, 1024);
                                                                    this.setVelX(this.velX >= 2304 ? 2304 : this.phase % 3 * this.accelX);
                                                                }
                                                                stepPeriodY = 3;
                                                                this.setVelY(this.velY >= 2304 ? 2304 : this.phase % stepPeriodY * this.accelY);
                                                            }
                                                        } else {
                                                            if (this.velY > 0) {
                                                                break;
                                                            }
                                                            this.setAccel(0, -1024);
                                                            if (upLeftHeld) {
                                                                if (this.velX > 0) {
                                                                    break;
                                                                }
                                                                if (scrollVertical) {
                                                                    this.turnLeft();
                                                                }
                                                                this.setAccel(-1024, -1024);
                                                                this.setVelX(this.velX <= -2304 ? -2304 : this.phase % stepPeriodX * this.accelX);
                                                            } else if (upRightHeld) {
                                                                if (this.velX < 0) {
                                                                    break;
                                                                }
                                                                if (scrollVertical) {
                                                                    this.turnRight();
                                                                }
                                                                this.setAccel(1024, -1024);
                                                                this.setVelX(this.velX >= 2304 ? 2304 : this.phase % stepPeriodX * this.accelX);
                                                            }
                                                            stepPeriodY = 3;
                                                            this.setVelY(this.velY <= -2304 ? -2304 : this.phase % stepPeriodY * this.accelY);
                                                        }
                                                        // A held shot fires once per full animation cycle,
                                                        // then clears the latch and restarts phase.
                                                        if (fireHeld && this.phase >= this.controller.frameCount()) {
                                                            fireLatched = false;
                                                            this.phase = 0;
                                                            this.approachTarget(107, 0);
                                                            this.launchRocket(0, 107);
                                                        }
                                                        if (this.velX <= -2304) {
                                                            this.setVelX(-2304);
                                                        }
                                                        if (this.velX >= 2304) {
                                                            this.setVelX(2304);
                                                        }
                                                        if (this.velY <= -2304) {
                                                            this.setVelY(-2304);
                                                        }
                                                        if (this.velY >= 2304) {
                                                            this.setVelY(2304);
                                                        }
                                                        break;
                                                    // State 8 moves only while isAnimFinished() holds and the
                                                    // action key is held.
                                                    case 8:
                                                        if (this.isAnimFinished() && specialHeld) {
                                                            this.playAnimationThen(this.getAnimation(), 0);
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // Screen clamps: the body is held inside the camera
                                                // rectangle, inset by getVelocityOffset() shifted right
                                                // by 8. Each clamp stops only speed heading toward
                                                // that edge.
                                                if (this.bounds[1] - GameWorld.cameraY <= (this.getVelocityOffset()[1] >> 8) + 9 && this.velY < 0) {
                                                    this.setY(GameWorld.cameraY + (this.bounds[3] - this.bounds[1]));
                                                    this.setVelY(0);
                                                }
                                                // The lower limit allows for this frame's velY, so
                                                // the unit stops before passing worldBounds[3]
                                                // rather than after.
                                                if (this.bounds[3] - GameWorld.cameraY >= GameWorld.worldBounds[3] - fromFixed(this.velY) - GameWorld.cameraY
                                                        && this.velY > 0) {
                                                    this.setY(GameWorld.worldBounds[3] - fromFixed(this.velY));
                                                    this.setVelY(0);
                                                }
                                                if (this.bounds[0] - GameWorld.cameraX <= this.getVelocityOffset()[0] >> 8 && this.velX < 0) {
                                                    this.setX(this.posX + (this.getVelocityOffset()[0] >> 8));
                                                    this.setVelX(0);
                                                    this.setAccel(0, this.accelY);
                                                }
                                                // The right-edge test removes this frame's velX
                                                // from bounds[2] before comparing with screenWidth
                                                // minus the inset.
                                                if (this.bounds[2] - fromFixed(this.velX) - GameWorld.cameraX >= Settings.screenWidth - (this.getVelocityOffset()[0] >> 8)
                                                        && this.velX > 0) {
                                                    this.setX(this.posX - (this.getVelocityOffset()[0] >> 8));
                                                    this.setVelX(0);
                                                    this.setAccel(0, this.accelY);
                                                }
                                                if (hurtTimer > 0) {
                                                    clearSelection();
                                                }
                                                // Tile probes use pixel coordinates divided by 20,
                                                // sampled at the player's centre column. A tile
                                                // value of 1 blocks movement on that axis.
                                                tileAbove = tileAt(player.centerX() / 20, this.bounds[1] / 20);
                                                tileBelow = tileAt(player.centerX() / 20, this.bounds[3] / 20);
                                                // Vertical contact clears velY only when the speed
                                                // heads into the blocking tile, so the unit can
                                                // still move away from it.
                                                if (tileAbove == 1 && this.velY <= 0 || tileBelow == 1 && this.velY >= 0) {
                                                    this.setVelY(0);
                                                    this.setAccel(this.accelX, 0);
                                                }
                                                tileLeft = tileAt((this.bounds[0] - 1) / 20, player.centerY() / 20);
                                                tileRight = tileAt((this.bounds[2] + 1) / 20, player.centerY() / 20);
                                                // Horizontal contact pushes the unit back by the
                                                // inset minus this frame's velX, then stops
                                                // horizontal speed.
                                                if (tileLeft == 1 && this.velX < 0 || tileRight == 1 && this.velX > 0) {
                                                    if (tileLeft == 1 && this.velX < 0) {
                                                        this.setX(this.posX + (this.getVelocityOffset()[0] >> 8) - fromFixed(this.velX));
                                                    }
                                                    if (tileRight == 1 && this.velX > 0) {
                                                        this.setX(this.posX - (this.getVelocityOffset()[0] >> 8) - fromFixed(this.velX));
                                                    }
                                                    this.setVelX(0);
                                                    this.setAccel(0, this.accelY);
                                                }
                                                // Probes one tile beyond the right edge near the top
                                                // and the bottom of the body. If only one of them is
                                                // blocked, the unit steps 40 pixels (two tiles) away
                                                // from the blocked one.
                                                int tileRightHigh = tileAt((this.bounds[2] + 20) / 20, (player.bounds[1] + 20) / 20);
                                                tileBelowRight = tileAt((this.bounds[2] + 20) / 20, (player.bounds[3] - 20) / 20);
                                                if ((tileRightHigh == 1 || tileBelowRight == 1) && this.isFacingRight()) {
                                                    if (tileRightHigh == 1 && tileBelowRight != 1) {
                                                        this.setY(this.posY + 40);
                                                    }
                                                    if (tileRightHigh != 1 && tileBelowRight == 1) {
                                                        this.setY(this.posY - 40);
                                                    }
                                                }
                                                // At the left screen edge, a tile value of 20 in any
                                                // right-hand probe hurts the player with
                                                // runAction(1003, stats[5], ...). The mirrored
                                                // layout checks the top edge and tileAbove instead.
                                                if (this.bounds[0] - GameWorld.cameraX <= 0 && (tileRight == 20 || tileBelowRight == 20 || tileRightHigh == 20)) {
                                                    player.runAction(1003, this.stats[5], 0, 0, this);
                                                }
                                                if (scrollVertical && this.bounds[1] - GameWorld.cameraY <= 0 && tileAbove == 20) {
                                                    player.runAction(1003, this.stats[5], 0, 0, this);
                                                }
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                }
                                // The flags cleared below last one frame. Whatever sets them must
                                // do so again before every update, or the group logic above stops
                                // seeing them on the next frame.
                                lastTileBelow = tileBelow;
                                this.flushPending();
                                // Cleared after the group logic, so any code that sets these flags
                                // must run before the next update.
                                busy = false;
                                isFrozen = false;
                                isHidden = false;
                                skipGroupLogic = false;
                                playerAboard = false;
                                noAirControl = false;
                                // hurtTimer falls by one per frame and stops at 0. While it is
                                // positive, selection is cleared and event-1 requests 6 and 205
                                // are refused.
                                if (hurtTimer > 0) {
                                    hurtTimer--;
                                }
                                // Falling-edge detection: prevActiveFlags holds last frame's
                                // activeFlags, so this mask keeps only bits that were set last
                                // frame and are clear now. For example, prevActiveFlags 6 and
                                // activeFlags 4 give 6 & ~4 = 2, so only the bit-2 branch below
                                // runs.
                                if ((prevActiveFlags & ~activeFlags) != 0) {
                                    int newFlags = prevActiveFlags & ~activeFlags;
                                    // Bits 4 and 0x80 ending both turn half-rate animation off.
                                    // Bit 8 ending resets sideTimer except in group 5<<16.
                                    if ((newFlags & 4) != 0) {
                                        halfScale = false;
                                    }
                                    if ((newFlags & 0x80) != 0) {
                                        halfScale = false;
                                    }
                                    if ((newFlags & 8) != 0 && player.stateGroup != 327680) {
                                        sideTimer = 0;
                                    }
                                    // When bit 2 ends, gravity is set back to 768, and the sign of
                                    // direction then chooses which game callback runs.
                                    if ((newFlags & 2) != 0) {
                                        setGravity(768);
                                        if (gravity < 0) {
                                            GameWorld.onGravityInverted();
                                        } else {
                                            GameWorld.onGravityNormal();
                                        }
                                        // Returning to normal gravity with state flag 2 still set
                                        // re-anchors Y to the bottom edge and rebuilds the box
                                        // before the flag is dropped.
                                        if (gravity == 768 && this.hasStateFlag(2)) {
                                            this.setY(this.bounds[3]);
                                            this.clearStateFlag(2);
                                            this.computeBox();
                                        }
                                        // In the fall group the offset follows the new gravity. A
                                        // unit in state 3 is sent back to sub-state 0.
                                        if (this.stateGroup == 131072) {
                                            this.setAccel(0, gravity);
                                        } else if (this.state == 3) {
                                            this.enterState(0);
                                        }
                                    }
                                }
                                // This roll-over must come after the edge check above. It keeps
                                // this frame's bits for the next comparison and clears
                                // activeFlags, so a bit counts only if something sets it again
                                // before the next update.
                                prevActiveFlags = activeFlags;
                                activeFlags = 0;
                                // Group 7<<16 is never passed to the world update, so those units
                                // keep their world placement while the end-of-level states run.
                                if (this.stateGroup != 458752) {
                                    GameWorld.cameraMover.followCamera(this);
                                }
                                break;
                            }
                        // Event 1 asks whether the transition to arg1 and arg2 is allowed.
                        // Returning false vetoes it, and the result also depends on the current
                        // group and state.
                        case 1:
                            {
                                int flagsNow = this.stateGroup;
                                int stateNow = this.state;
                                switch (arg2) {
                                    case 6:
                                    case 205:
                                        // Requests 6 and 205 pass only when hurtTimer is 0 or
                                        // less, the state is not 18 or 19, at least fps<<1 frames
                                        // have passed since stats[32] (60 at 30 fps) or stats[32]
                                        // is 0, and the group is not 5<<16.
                                        if (hurtTimer <= 0 && this.state != 18 && this.state != 19
                                                && (GameWorld.tick - this.stats[32] >= Settings.FRAMES_PER_SECOND << 1 || this.stats[32] == 0)
                                                && this.stateGroup != 327680) {
                                            this.removeFlag(Integer.MIN_VALUE);
                                            break;
                                        }
                                        return false;
                                    // Request 7 is allowed only in groups 1<<16 to 3<<16.
                                    case 7:
                                        if (this.stateGroup != 65536 && this.stateGroup != 131072 && this.stateGroup != 196608) {
                                            return false;
                                        }
                                        return true;
                                    case 8:
                                        if (this.hasFlag(1) && hovered != null) {
                                            return true;
                                        }
                                        return false;
                                    // Request 9 is refused while playerAboard is set, or when door
                                    // tiles (inactive side) or wall tiles (active side) lie to the
                                    // side or below.
                                    case 9:
                                        {
                                            if (playerAboard) {
                                                return false;
                                            }
                                            if ((this.isFacingLeft() && (isSlopeUpLeft(tileRight) || isSlopeUpLeft(tileBelow))
                                                    || this.isFacingRight() && (isSlopeUpRight(tileLeft) || isSlopeUpRight(tileBelow)) ? 1 : 0) != 0) {
                                                return false;
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                boolean resultFlag;
                                // After the per-request checks, group 7<<16 allows leaving only
                                // state 701: to 706 in stage type 2, otherwise to 702.
                                switch (flagsNow) {
                                    case 458752:
                                        switch (stateNow) {
                                            case 701:
                                                if (GameWorld.levelModes[GameWorld.currentLevel] == 2) {
                                                    if (arg2 == 706) {
                                                        resultFlag = true;
                                                        return resultFlag;
                                                    }
                                                    return false;
                                                }
                                                if (arg2 == 702) {
                                                    resultFlag = true;
                                                    return resultFlag;
                                                }
                                                return false;
                                            default:
                                                return false;
                                        }
                                    default:
                                        switch (stateNow) {
                                            // Any allowed transition out of state 5 first centres
                                            // the unit on its visual box.
                                            case 5:
                                                this.centerOnVisualBox(true, false);
                                                break;
                                            default:
                                                break;
                                        }
                                        resultFlag = true;
                                        break;
                                }
                                return resultFlag;
                            }
                        case 2:
                            this.onPlayerStateChange(arg1, arg2);
                            break;
                        default:
                            this.handlePlayerMessage(event);
                            break;
                    }
                    return true;
                }
            case 1:
                return runWallSwitch(event, arg1, arg2);
            case 2:
                return handleLevelTrigger(event);
            case 3:
                return handleEventTrigger(event, arg1);
            case 4:
                return handleSwitchTrigger(event);
            case 5:
                return runLever(event, arg2);
            case 6:
                return runPlatform(event);
            case 7:
                return runBlock(event);
            // Timed two-step unit: state 1 lasts attributes[10] time units, state 2 lasts
            // attributes[7], and state 4 returns to 0 on the next update.
            case 8:
                {
                    switch (event) {
                        case -2:
                        case -1:
                            this.setStateFlag(32768);
                            break;
                        // Event 4 with bit 0x20 starts state 1 only when attributes[10] is
                        // nonzero, so a zero duration never enters the timed state.
                        case 4:
                            {
                                if ((arg1 & 0x20) != 0 && this.attributes[10] != 0) {
                                    this.enterState(1);
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    // The timers run only on update events. Other events only set flags.
                    if (event == 0) {
                        switch (this.state) {
                            case 1:
                                {
                                    if (this.elapsed >= this.attributes[10]) {
                                        this.enterState(0);
                                    }
                                    break;
                                }
                            case 2:
                                {
                                    if (this.elapsed >= this.attributes[7]) {
                                        this.enterState(4);
                                    }
                                    break;
                                }
                            case 4:
                                {
                                    this.enterState(0);
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                    return true;
                }
            // An animation of 8 makes this type ignore every event. Otherwise flag 2 chooses
            // between the two action handlers.
            case 9:
                if (getAnimation() == 8) {
                    return true;
                }
                if (hasFlag(2)) {
                    return runPole(event, arg2);
                }
                return runHook(event, arg2);
            case 10:
                return handleWarpTrigger(event);
            case 11:
                return runSoldier(event, arg1, arg2);
            case 12:
                return runHiddenArea(event);
            case 13:
                return runLift(event);
            case 15:
                return true;
            case 17:
                return updateCameraZone(event);
            case 25:
                return runScenery(event);
            case 27:
                return runMineOrWalker(event, arg1, arg2);
            case 29:
                return runDropper(event);
            case 30:
                return runTurret(event);
            case 32:
                return runPickup(event);
            case 33:
                return true;
            case 42:
                return runSpringPad(event);
            case 56:
                return runBoss(event);
            case 57:
                return handleCheckpointEvent(event);
            case 59:
                return runGrunt(event);
            case 62:
                return runHazard(event);
            case 63:
                return runFlyer(event);
            case 67:
                return runPlatformChain(event);
            case 70:
                {
                    switch (event) {
                        case -2:
                        case -1:
                            {
                                // The flip is taken from attributes[6] when the unit is created or
                                // restored: 0 flips, any other value does not.
                                if (this.attributes[6] == 0) {
                                    this.controller.flipped = 1;
                                    break;
                                }
                                this.controller.flipped = 0;
                                break;
                            }
                        case 0:
                            {
                                // When the player comes within toFixed(50) of the anchor, the
                                // formation spawns once and the unit finishes.
                                if (player != null && approxDistance(player.anchorX - this.anchorX, player.anchorY - this.anchorY) <= toFixed(50)) {
                                    this.dropLoot(1);
                                    this.finish();
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return true;
                }
            case 77:
                return runDecoration(event);
            default:
                switch (type) {
                    // Type 500 ends the level on its first update. Flag 2 takes precedence over
                    // flag 4, and with neither set the slot's result is left unchanged.
                    case 500:
                        if (event != 0) {
                            return true;
                        }
                        if (hasFlag(2)) {
                            GameWorld.results[GameWorld.slot] = 5;
                        } else if (hasFlag(4)) {
                            GameWorld.results[GameWorld.slot] = 6;
                        }
                        GameWorld.finishLevel();
                        return true;
                    default:
                        // Other types only keep the controller aligned with the position, offset
                        // by the animator's base values. A unit without a controller is left
                        // alone.
                        if (event == 0) {
                            int dx = posX - Animator.offsets[0][13];
                            int dy = posY - Animator.layerOffsetY(0);
                            if (this.controller != null) {
                                Animator anim = this.controller;
                                anim.x = dx;
                                anim.y = dy;
                            }
                        }
                        return true;
                }
        }
        return false;
    }

    // Drops the auto-target of this frame: hovered and the marker that targetMarker points at are
    // forgotten, as at the start of every player update, so later code aims at nothing.
    private static void clearSelection() {
        hovered = null;
        targetMarker = null;
    }


   private boolean enterState(int newState) {
      return this.applyState(this.stateGroup, newState, -1, -86065491, -86065491);
   }

   final boolean enterState(int newGroup, int newState) {
      return this.applyState(newGroup, newState, -1, -86065491, -86065491);
   }

   /**
    * Returns false with nothing changed when the pair already matches or when event 1 refuses the
    * move; otherwise event 2 gets -1 for each half that did not change.
    */
   private boolean applyState(int newGroup, int newState, int option, int pendingFrom, int pendingTo) {
      if(this.stateGroup == newGroup && this.state == newState) {
         return false;
      } else if(!this.handleEvent(1, newGroup, newState)) {
         return false;
      } else {
         int changedGroup = this.stateGroup != newGroup?newGroup:-1;
         int changedState = this.state != newState?newState:-1;
         // prevModeState holds the sum of the old pair, not a packed value, and getPrevState reads
         // its low 16 bits.
         this.prevModeState = this.stateGroup + this.state;
         this.stateGroup = newGroup;
         this.state = newState;
         this.phase = 0;
         this.elapsed = 0;
         // Any pending move is dropped here, so a move made directly cancels a queued one.
         this.pendingMove = -86065491;
         return this.handleEvent(2, changedGroup, changedState);
      }
   }

   private void flushPending() {
      if(this.controller != null && this.pendingMove != -86065491) {
         if(this.controller.isFinished()) {
            int pending = this.pendingMove;
            // The pending value holds its first half in the upper 16 bits, left unshifted, and its
            // second half in the lower 16. If it equals the current pair, state is lowered by one
            // so applyState does not return early and the events still fire.
            if((this.pendingMove & -65536) == this.stateGroup && (this.pendingMove & '\uffff') == this.state) {
               --this.state;
            }

            // Cleared before enterState so the pending value is gone even if the move is refused.
            this.pendingMove = -86065491;
            this.enterState(pending & -65536, pending & '\uffff');
         }
      }

   }

   private void moveBy(int vx, int vy) {
      int speedX = vx;
      int speedY = vy;
      if(this.isFacingLeft()) {
         // Each flip applies separately, so both conditions together reverse both speeds.
         speedX = -speedX;
      }

      if(this.hasStateFlag(2)) {
         speedY = -speedY;
      }

      this.setVelocity(speedX, speedY);
   }

   private void render() {
      if(this.controller != null) {
         this.controller.transform = this.flags & 7;
      }

      switch(this.type) {
      case -13:
         if(this.state == 2) {
            String title = GameWorld.lookupString(1 + GameWorld.currentLevel, this.stats[0]).toUpperCase();
            short[] lines = GameWorld.frames[69].wrapText(title, Settings.textWidth, false);
            short lineCount = lines[0];
            int boxWidth = Settings.textWidth + 4;
            // Each line takes 16 pixels: 3 lines give (3 + 2) * 16 = 80.
            int boxHeight = lineCount + 2 << 4;
            int boxX = (Settings.screenWidth - boxWidth) / 2 - 1;
            Screen.graphics.setColor(8280);
            Screen.graphics.fillRect(boxX, 33, boxWidth + 3, boxHeight + 3);
            Screen.graphics.setColor(63720);
            Screen.graphics.drawRect(boxX + 1, 34, boxWidth, boxHeight);
            Screen.graphics.setColor(16777215);
            Screen.graphics.drawRect(boxX + 2, 35, boxWidth - 2, boxHeight - 2);
            GameWorld.frames[69].drawString(Screen.graphics, Screen.getString(71), Settings.VIEW_HALF_WIDTH, 58, 33);
            // lines[0] is the line count and each line then takes three entries, so 3 lines read
            // index 7.
            this.stats[1] = lines[(lineCount - 1) * 3 + 1];
            GameWorld.frames[69].drawWrapped(Screen.graphics, title, lines, Settings.VIEW_HALF_WIDTH, 66, 0, 5, 17, this.stats[1]);
         }
         break;
      case -8:
         if(this.stats[7] != 0) {
            // The mode only lasts for this draw and goes back to 0 straight after.
            this.controller.drawMode = this.stats[7] == 4?2:1;
            this.syncAnimator();
            this.controller.drawMode = 0;
         } else {
            this.syncAnimator();
         }
         break;
      case -6:
      case 500:
      case 503:
         break;
      case -4:
         this.syncAnimator();
         break;
      case 0:
         // While hurtTimer is positive or state is 6, the unit is drawn only on odd ticks, unless
         // a redraw is forced.
         if(hurtTimer <= 0 && this.state != 6 || GameWorld.forceRedraw() || (GameWorld.tick & 1) != 0) {
            this.controller.drawMode = 0;
            this.getSprite().setVariant(0);
            this.controller.x = this.posX - Animator.offsets[0][13];
            this.controller.y = this.posY - Animator.layerOffsetY(0);
            this.controller.draw();
            if(!GameWorld.overlayHidden && player != null && player.phase % 2 == 1 && player.stats[35] != 3 && hurtTimer <= 0 && this.state != 6) {
               int rectMode = 0;
               int icon = 10;
               int iconTransform = player.isFacingRight()?0:1;
               boolean visible = false;
               int animation = player.controller.animation;
               // pick the marker frame from the player's current animation
               switch(player.state) {
               case 200:
               case 201:
               case 202:
               case 203:
                  // States 200..203 show the marker only while fireHeld is set; otherwise they fall
                  // through to case 3.
                  if(!fireHeld) {
                     break;
                  }
               case 3:
                  visible = true;
                  if(animation >= 47 && animation <= 48) {
                     icon = 11;
                  } else if(animation > 31 && animation <= 48) {
                     icon = 9;
                  } else {
                     icon = 10;
                  }
                  break;
               case 305:
                  rectMode = 1;
                  visible = true;
                  // The mirror bit is the reverse of the default for state 305.
                  iconTransform = player.isFacingRight()?1:0;
                  if(animation > 70) {
                     if(animation <= 80) {
                        icon = 10;
                     } else {
                        icon = 11;
                     }
                  } else {
                     icon = 9;
                  }
               }

               if(visible) {
                  // A negative gravity adds transform bit 2 to the mirror bit.
                  int drawTransform = gravity >= 0?iconTransform:iconTransform | 2;
                  if(player.stats[35] == 1) {
                     GameWorld.frames[10].setPalette(2);
                  }

                  int[] rect = player.partBoxAt(rectBuf, animation, player.controller.index, rectMode);
                  int markerX = rect[0] + rect[2] >> 1;
                  int markerY = rect[1] + rect[3] >> 1;
                  GameWorld.frames[10].drawFrame(Screen.graphics, icon, markerX - Animator.offsets[0][13], markerY - Animator.layerOffsetY(0), drawTransform, 0, 0);
                  // The sprite set is shared, so palette 0 is put back after drawing.
                  GameWorld.frames[10].setPalette(0);
               }
            }
         }
         break;
      case 1:
         this.syncAnimator();
         break;
      case 9:
         GameWorld.saveClip();
         Screen.clipRect(Screen.graphics, 0, GameWorld.HUD_HEIGHT, Settings.screenWidth, Settings.screenHeight - GameWorld.HUD_HEIGHT);
         if(this.controller != null) {
            this.controller.x = this.posX - Animator.offsets[0][13];
            this.controller.y = this.posY - Animator.layerOffsetY(0);
            this.controller.draw();
         }

         if((player.stateGroup == 458752?1:0) == 0 && this.state == 4 || this.state == 3 || this.state == 2) {
            // dotted line from the aim source towards this unit
            Unit source = GameWorld.aimSource;
            int startX = source.centerX();
            int startY = source.centerY();
            int endX = this.posX;
            int endY = this.posY;
            if(this.state == 2) {
               int[] rect = source.partBox(rectBuf, 0);
               startX = rect[0] + rect[2] >> 1;
               startY = rect[1] + rect[3] >> 1;
            }

            int angle = angleTo(startX, startY, endX, endY);
            if(this.state == 2) {
               // The line grows 24 pixels per phase and is held so it never passes this unit.
               // Phase 2 reaches 72.
               int[] offset = offsetAt((this.phase + 1) * 24, angle);
               int tipX = startX + offset[0];
               endX = tipX > startX?Math.min(tipX, this.posX):Math.max(tipX, this.posX);
               int tipY = startY + offset[1];
               endY = tipY > startY?Math.min(tipY, this.posY):Math.max(tipY, this.posY);
            }

            // Endpoints move to 1/256 units so the steps between dots keep their fractions.
            int fromX = startX << 8;
            int fromY = startY << 8;
            int toX = endX << 8;
            int toY = endY << 8;
            int fineAngle = angleTo(fromX, fromY, toX, toY);
            int dotWidth = GameWorld.frames[9].frameWidth(0);
            int dotHeight = GameWorld.frames[9].frameHeight(0);
            int dotX = fromX;
            int dotY = fromY;
            int left;
            int right;
            if(fromX < toX) {
               left = (fromX >> 8) - GameWorld.cameraX;
               right = (toX >> 8) - GameWorld.cameraX;
            } else {
               right = (fromX >> 8) - GameWorld.cameraX;
               left = (toX >> 8) - GameWorld.cameraX;
            }

            int top;
            int bottom;
            if(fromY < toY) {
               top = (fromY >> 8) - GameWorld.cameraY;
               bottom = (toY >> 8) - GameWorld.cameraY;
            } else {
               bottom = (fromY >> 8) - GameWorld.cameraY;
               top = (toY >> 8) - GameWorld.cameraY;
            }

            GameWorld.saveClip();
            // The clip never reaches into the top 30 rows, matching the outer clip set above.
            if(top < GameWorld.HUD_HEIGHT) {
               Screen.clipRect(Screen.graphics, left, GameWorld.HUD_HEIGHT, right - left, bottom - GameWorld.HUD_HEIGHT);
            } else {
               Screen.clipRect(Screen.graphics, left, top, right - left, bottom - top);
            }

            int dot = 0;
            // The larger span divided by the dot size, plus one, so at least one dot is drawn.
            // Example: a span of 100 by 40 with 8 by 8 dots gives 13.
            int steps = Math.max((right - left) / dotWidth, (bottom - top) / dotHeight) + 1;
            int stepX;
            int stepY;
            if(fineAngle > 768) {
               stepX = (right - left << 8) / steps;
               stepY = -(bottom - top << 8) / steps;
            } else {
               stepX = -(right - left << 8) / steps;
               stepY = -(bottom - top << 8) / steps;
            }

            do {
               GameWorld.frames[9].drawFrame(Screen.graphics, 0, (dotX >> 8) - GameWorld.cameraX, (dotY >> 8) - GameWorld.cameraY, 0, 0, 0);
               ++dot;
               dotX += stepX;
               dotY += stepY;
            } while(dot < steps);

            GameWorld.restoreClip();
         }

         // Pairs with the saveClip at the start of this case; the inner pair was restored above.
         GameWorld.restoreClip();
         break;
      case 11:
         switch(this.state) {
         case 114:
            // The shot is spawned once, when the animation reaches its second-to-last frame.
            if(this.controller.index == this.controller.frameCount() - 2) {
               Unit shot = allocate(-4, this.posX, this.posY, 13, 0, GameWorld.frames[21]);
               shot.listOrder = 401;
               int[] box = this.getVisualBox();
               shot.setPos(box[0] + box[2] >> 1, box[1] + box[3] >> 1);
            }
            break;
         default:
            break;
         }

         this.getSprite().setVariant(1);
         this.controller.drawMode = 0;
         int level = this.stats[statsOffset(this.type, 14)];
         // Only a positive level draws the extra variant, level - 1.
         if(level > 0 && 4 - level < 4) {
            this.drawSprite(0);
            this.drawVariant(0, level - 1);
         } else {
            this.drawSprite(0);
         }

         if(this.state != 112 && this.getCountdown() > 0) {
            this.setCountdown(this.getCountdown() - 1);
         }
         break;
      case 12:
         int drawX = this.posX - Animator.offsets[0][13];
         int drawY = this.posY - Animator.layerOffsetY(0);
         // With flag 2, the unit is drawn from bounds when attribute 13 has bit 4 set, and from
         // the first child otherwise.
         if(this.hasFlag(2)) {
            if((this.attributes[13] & 4) != 0) {
               drawX = this.bounds[0] - Animator.offsets[0][13];
               drawY = this.bounds[1] - Animator.layerOffsetY(0);
            } else {
               drawX = this.children[0].posX - Animator.offsets[0][13];
               drawY = this.children[0].bounds[1] - 30 - Animator.layerOffsetY(0);
            }
         }

         this.controller.x = drawX;
         this.controller.y = drawY;
         this.controller.draw();
         break;
      case 13:
         int spriteX = this.posX - Animator.offsets[0][13];
         int spriteY = this.posY - Animator.layerOffsetY(0);
         this.controller.x = spriteX;
         this.controller.y = spriteY;
         if(this.attributes[3] <= 2) {
            GameWorld.frames[17].draw(Screen.graphics, 0, 0, spriteX, spriteY, 0, 0, 0);
         }

         this.controller.draw();
         break;
      case 27:
         this.syncAnimator();
         break;
      case 32:
         if(dropAsSprite) {
            this.controller.x = this.posX - GameWorld.cameraX;
            this.controller.y = this.posY - GameWorld.cameraY;
            this.controller.draw();
            break;
         }

         this.controller.drawMode = 1;
         // One particle for each two bonus units, rounded up: 5 gives 3.
         int particles = bonusAmount / 2 + bonusAmount % 2;
         for(int particle = 0; particle < particles; particle++) {
            int particleX = this.posX + this.elapsed * this.stats[3] / 500 + Screen.randomInt(-10, 10);
            int particleY = this.posY + this.elapsed * this.stats[4] / 500 + Screen.randomInt(-10, 10);
            this.controller.sprite.drawFrame(Screen.graphics, 0, particleX - GameWorld.cameraX, particleY - GameWorld.cameraY, 0, 0, 0);
         }
         break;
      case 56:
         this.syncAnimator();
         break;
      case 59:
         int countdown = this.getCountdown();
         if(this.state != 116) {
            this.syncAnimator();
         }

         if(countdown > 0) {
            applyAnimSpeed(this, 128);
         } else {
            applyAnimSpeed(this);
         }

         if(this.children[0] != null && !this.children[0].hasStateFlag(4096)) {
            this.children[0].controller.transform = this.children[0].flags & 1;
            this.children[0].syncAnimator();
            applyAnimSpeed(this.children[0]);
         }
         // Returns without the screen 17/25 scaling below.
         return;
      case 62:
         if(this.getAnimation() != 6) {
            int[] offset = aimTmp;
            if(offset[2] > 0) {
               this.controller.x = this.posX - GameWorld.cameraX + offset[0];
               this.controller.y = this.posY - GameWorld.cameraY + offset[1];
               this.controller.draw();
            }

            applyAnimSpeed(this);
            this.syncAnimator();
         }
         break;
      case 63:
         this.getSprite().setVariant(1);
         this.controller.drawMode = 0;
         this.syncAnimator();
         break;
      case 67:
         if(this.controller != null) {
            this.controller.x = this.posX - Animator.offsets[0][13];
            this.controller.y = this.posY - Animator.layerOffsetY(0);
            this.controller.draw();
         }
         break;
      case 77:
         this.controller.drawMode = 0;
         this.syncAnimator();
         break;
      case 501:
         Animator.setLayerView(0, GameWorld.cameraX, GameWorld.cameraY);
         Screen.graphics.setClip(0, GameWorld.HUD_HEIGHT, Settings.screenWidth, Settings.screenHeight - GameWorld.HUD_HEIGHT);
         Animator.drawLayer(Screen.graphics, 0, GameWorld.HUD_HEIGHT, 0);
         break;
      case 506:
         Screen.graphics.setColor(0);
         Screen.fillRect(Screen.graphics, 0, 0, Settings.screenWidth, Settings.screenHeight);
         break;
      default:
         this.syncAnimator();
         break;
      }

      if(GameWorld.mode == GameWorld.PLAY || GameWorld.mode == 25) {
         applyAnimSpeed(this);
      }

   }

   /**
    * Draws like drawSprite, animation getAnimation() + animOffset, but with the given variant id:
    * the route's current id is swapped for this draw only and then restored.
    */
   private void drawVariant(int animOffset, int variant) {
      int x = this.posX - Animator.offsets[0][13];
      int y = this.posY - Animator.layerOffsetY(0);
      int savedId = this.getSprite().getVariant();
      this.getSprite().setCurrentId(variant);
      this.getSprite().draw(Screen.graphics, this.getAnimation() + animOffset, this.getAnimFrame(), x, y, this.controller.transform, 0, 0);
      this.getSprite().setCurrentId(savedId);
   }

   private void syncAnimator() {
      if(this.controller != null) {
         this.controller.x = this.posX - Animator.offsets[0][13];
         this.controller.y = this.posY - Animator.layerOffsetY(0);
         this.controller.draw();
      }

   }

   private int getPriority() {
      int priority;
      switch(this.type) {
      case -8:
      case -2:
         priority = 200;
         break;
      case -3:
         priority = 301;
         break;
      case 0:
         priority = 100;
         break;
      case 2:
      case 3:
      case 4:
      case 57:
         priority = 20;
         break;
      case 8:
         priority = 30;
         break;
      case 17:
         // Type 17 takes 900 only when attribute 10 is zero and flag 1 is set.
         if(this.attributes[10] != 0 || !this.hasFlag(1)) {
            priority = 899;
         } else {
            priority = 900;
         }
         break;
      case 500:
      case 501:
      case 503:
         priority = 15;
         break;
      default:
         if(this.isEnemy()) {
            priority = 300;
         } else {
            priority = 200;
         }
      }

      return priority;
   }

   private int packedKey() {
      // Each part gets 10 bits, so this stays unique only while both cell values are in 0..1023.
      // Example: listOrder 2, cell y 3, cell x 5 gives 2*1048576 + 3*1024 + 5 = 2100229.
      return (this.listOrder << 20) + (Screen.cellOf(this.posY) << 10) + Screen.cellOf(this.posX);
   }

   /**
    * The first argument is stored in posX and the second in posY.
    */
   final void setPos(int x, int y) {
      if(x != this.posX || y != this.posY) {
         this.setX(x);
         this.setY(y);
      }
   }

   private void shiftX(int to, int from) {
      // Moves by to - from. Example: posX 50, from 10, to 14 gives 54.
      this.setX(this.posX - from + to);
   }

   private void shiftY(int to, int from) {
      this.setY(this.posY - from + to);
   }

   final void setX(int x) {
      if(x != this.posX) {
         this.posX = x;
         this.baseX = x;
         // anchorX is the same coordinate in 1/256 units, so posX 10 gives 2560. posX, baseX and
         // anchorX always change together.
         this.anchorX = x << 8;
         this.refreshBox();
      }

   }

   final void setY(int y) {
      if(y != this.posY) {
         this.posY = y;
         this.baseY = y;
         this.anchorY = y << 8;
         this.refreshBox();
      }

   }

   private void centerOnVisualBox(boolean y, boolean x) {
      int[] box = this.getVisualBox();
      // Centres posX on the visual box and keeps posY.
      this.setPos(box[0] + box[2] >> 1, this.posY);
   }

   private void setVelX(int vx) {
      this.velX = vx;
   }

   final void setVelY(int vy) {
      this.velY = vy;
   }

   /**
    * Takes coordinates in 1/256 units and compares them with the anchors. Example: 2560 sets posX
    * to 10.
    */
   private void setFinePos(int fineX, int fineY) {
      if(fineX != this.anchorX || fineY != this.anchorY) {
         this.posX = fineX;
         this.anchorX = fineX;
         this.anchorY = fineY;
         this.posX = this.baseX = fineX >> 8;
         this.posY = this.baseY = fineY >> 8;
         this.refreshBox();
      }

   }

   private void refreshBox() {
      if(this.bounds != null) {
         this.computeBox();
      }

   }

   private void setVelocity(int vx, int vy) {
      this.velX = vx;
      this.velY = vy;
   }

   private void setAccel(int ax, int ay) {
      this.accelX = ax;
      this.accelY = ay;
   }

   private void stopVertical() {
      // Only the vertical offset and speed are cleared; accelX and velX stay.
      this.accelY = 0;
      this.velY = 0;
   }

   final void resetMotion() {
      this.accelY = 0;
      this.accelX = 0;
      this.velY = 0;
      this.velX = 0;
   }

   private int getPrevState() {
      return this.prevModeState & '\uffff';
   }

   public static Unit spawn(int type, int[] values) {
      return createAt(type, 1, values, null);
   }

   private static Unit spawnEmpty(int type, int x, int y) {
      return allocate(-6, 0, 0, 0, 0, null);
   }

   // reuses a pooled unit of the group that has state flag 4096 set, else creates a new one
   private static Unit allocate(int kind, int x, int y, int anim, int option, Frame sprite) {
      // Ids start at -1000 and go down by one for each allocation. spawnCount is set back to
      // tempUnitCount while both are zero or once it passes 1024.
      if(tempUnitCount == 0 || spawnCount > 1024) {
         spawnCount = tempUnitCount;
      }

      int id = -1000 - spawnCount;
      boolean shared = kind == 32;
      // kind 32 shares group 0. Any other kind must give -kind in 0..14 to index tempPools.
      int group = shared?0:-kind;
      if(tempPools[group] == null) {
         if(shared) {
            tempPools[0] = new Unit[10];
         } else {
            tempPools[group] = new Unit[10];
         }
      }

      Unit reused = null;
      int used = 0;

      // Slots fill from index 0 with no gaps, because nothing here clears them. The count of used
      // slots is therefore the next free index when no unit has flag 4096.
      for(int slot = 0; slot < 10; ++slot) {
         if(tempPools[group][slot] != null) {
            ++used;
            if(tempPools[group][slot].hasStateFlag(4096)) {
               reused = tempPools[group][slot];
               break;
            }
         }
      }

      Unit result;
      if(reused == null) {
         if(used < 10) {
            Unit created = createAt(kind, 3, new int[]{id, x, y, anim, 24576, 0}, sprite);
            tempPools[group][used] = created;
            result = created;
         } else {
            // The group already holds ten units, so this one is returned without being pooled and
            // is never reused here.
            result = createAt(kind, 3, new int[]{id, x, y, anim, 24576, 0}, sprite);
         }
      } else {
         // A reused unit leaves its current list, takes the same six values a new one would get,
         // and is put into list 3.
         unlink(reused);
         int[] values = reused.attributes;
         values[0] = id;
         values[1] = x;
         values[2] = y;
         values[3] = anim;
         values[4] = 24576;
         values[5] = 0;
         reused.initObject(kind, values, sprite, false);
         insertSorted(reused, 3);
         result = reused;
      }

      ++tempUnitCount;
      ++spawnCount;
      return result;
   }


    /**
     * Removes u from two doubly linked chains, nextInList/prevInList and nextInOther/prevInOther, then
     * zeroes its per-unit state so the object can be reused. The neighbours are saved in locals
     * before u's links are cleared, then spliced to each other; a list that starts at u then
     * starts at its next unit.
     */
    private static void unlink(Unit u) {
        Unit next = u.nextInList;
        Unit prev = u.prevInList;
        u.nextInList = null;
        u.prevInList = null;
        if (prev != null) prev.nextInList = next;
        else for (int i = 0; i < lists.length; i++) if (lists[i] == u) lists[i] = next;
        if (next != null) next.prevInList = prev;

        Unit nextOther = u.nextInOther;
        Unit prevOther = u.prevInOther;
        u.nextInOther = null;
        u.prevInOther = null;
        if (prevOther != null) prevOther.nextInOther = nextOther;
        if (nextOther != null) nextOther.prevInOther = prevOther;

        u.listOrder = 0;
        u.resetMotion();
        u.lastY = 0;
        u.lastX = 0;
        u.elapsed = 0;
        u.phase = 0;
        u.prevModeState = 0;
        u.state = 0;
        u.stateGroup = 0;
        u.pendingMove = -86065491;

        if (u.stats != null) {
            for (int i = 0; i < u.stats.length; i++) {
                u.stats[i] = 0;
            }
        }
        if (u.children != null) {
            for (int i = 0; i < u.children.length; i++) {
                u.children[i] = null;
            }
        }
        if (u.controller != null) {
            u.controller.reset();
        }
    }

    /**
     * resetForSpawn runs before insertSorted, so the unit is fully set up before it becomes
     * reachable through the list.
     */
    private static Unit createAt(int kind, int list, int[] data, Frame frame) {
        Unit u = new Unit();
        u.resetForSpawn(kind, data, frame);
        insertSorted(u, list);
        return u;
    }

    public final boolean hasFlag(int mask) {
        if ((attrFlags & mask) != 0) {
            return true;
        }
        return false;
    }

    private void addFlag(int mask) {
        attrFlags |= mask;
    }

    private void removeFlag(int mask) {
        attrFlags &= ~mask;
    }

    public final boolean hasStateFlag(int mask) {
        if ((flags & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Setting 32 or 4096 raises handleEvent(3, mask, 0). Other masks only change the bits.
     */
    public final void setStateFlag(int mask) {
        flags |= mask;

        if (mask == 32) {
            handleEvent(3, mask, 0);
            return;
        } else
        if (mask == 4096) {
            handleEvent(3, mask, 0);
            return;
        } else {
            return;
        }
    }

    /**
     * Only clearing 32 raises an event (4). Clearing 4096 is silent.
     */
    public final void clearStateFlag(int mask) {
        flags &= ~mask;
        if (mask == 32) {
            handleEvent(4, mask, 0);
        }
    }

    /**
     * Order: world and flag state first, then the caches and pool members, and only then the tick
     * counter and checkpointBuffer are zeroed.
     */
    static void resetAll() {
        resetState();
        resetCache();
        GameWorld.tick = 0;
        // the soldiers' shared melee timer counts in ticks, so it restarts with them
        meleeTimerRunning = false;
        for (int i = 0; i < checkpointBuffer.length; i++) {
            checkpointBuffer[i] = 0;
        }
    }

    static void resetState() {
        GameWorld.resetWorld();
        GameWorld.selection = null;
        GameWorld.pendingSelection = null;
        GameWorld.levelTimer = 0;
        GameWorld.comboTimer = 0;
        GameWorld.comboCount = 0;
        GameWorld.comboActive = false;
        GameWorld.eventCount = 0;
        GameWorld.lastEventTime = -86065491;
        lockedTarget = null;
        hurtTimer = 0;
        GameWorld.resetCamera();
        sideTimer = 0;
        autoCenter = true;
        debugMode = false;
        scrollVertical = false;
        scrollStopped = false;
        scrollSpeed = 1280;
        camDrift = 0;
        scrollCenter = 0;
        recentering = false;
        GameWorld.setFocus(null);
        // finish sets flags 4096 and 1024 on every pool member and may spawn formations.
        for (int i = 0; i < tempPools.length; i++) {
            if (tempPools[i] != null) {
                for (int j = 0; j < tempPools[i].length; j++) {
                    if (tempPools[i][j] != null) {
                        tempPools[i][j].finish();
                    }
                }
            }
        }
        gravity = 768;
    }

    static void resetCache() {
        for (int i = 0; i < targetCandidates.length; i++) {
            targetCandidates[i] = null;
        }
        for (int i = 0; i < activeUnits.length; i++) {
            activeUnits[i] = null;
        }
        actionSource = null;
        player = null;
        GameWorld.clearLayers();
        GameWorld.layerList = null;
        GameWorld.selection = null;

        // Each pool member is finished before unlink clears its links and state.
        for (int i = 0; i < tempPools.length; i++) {
            if (tempPools[i] != null) {
                for (int j = 0; j < tempPools[i].length; j++) {
                    if (tempPools[i][j] != null) {
                        tempPools[i][j].finish();
                        unlink(tempPools[i][j]);
                    }
                }
            }
        }
    }

    /**
     * Types 18 and 20 take data[0] as unitId and keep data itself as attributes. Every type is put
     * into list 2, which findTrigger searches by unitId.
     */
    public static Unit create(int type, int[] data) {
        Unit u = new Unit();
        switch(type) {
        case 18: case 20:
            u.unitId = data[0];
            u.attributes = data;
            /* fall through */
        default:
            insertSorted(u, 2);
            return u;
        }
    }

    private static Unit findTrigger(int id) {
        // A negative id returns null without walking list 2.
        if (id < 0) {
            return null;
        }
        Unit u = lists[2];
        while (u != null) {
            if (u.unitId == id) {
                return u;
            }
            u = u.nextInList;
        }
        return null;
    }

    /**
     * Positions use 8 fractional bits. For example, 2.5 is stored as 640. The shift floors, so
     * fromFixed(-1) is -1, not 0.
     */
    private static int fromFixed(int fp) {
        return fp >> 8;
    }

    private static int toFixed(int whole) {
        return whole << 8;
    }

    public final void setFlipped(boolean flipped) {
        if (flipped) {
            setStateFlag(1);
        } else {
            clearStateFlag(1);
        }
    }

    private void turnRight() {
        clearStateFlag(1);
    }

    private void turnLeft() {
        setStateFlag(1);
    }

    /**
     * Types 1 and 10 face right while flag 1 is set. Every other type faces right while
     * flag 1 is clear.
     */
    private boolean isFacingRight() {
        if (type != 1 && type != 10) {
            if (!hasStateFlag(1)) {
                return true;
            }
            return false;
        }
        return hasStateFlag(1);
    }

    public final boolean isFacingLeft() {
        if (!isFacingRight()) {
            return true;
        }
        return false;
    }

    private boolean isInSightOf(Unit other) {
        if (other.isFacingRight() && other.centerX() <= centerX()) {
            return true;
        }
        if (other.isFacingLeft() && other.centerX() >= centerX()) {
            return true;
        }
        return false;
    }

    /**
     * Turns round unless this unit already faces other.
     */
    private void turnToward(Unit other) {
        if (!other.isInSightOf(this)) {
            setFlipped(!hasStateFlag(1));
            return;
        }
    }

    private void turnAround() {
        setFlipped(!hasStateFlag(1));
    }

    public final void setSkipTick(boolean skip) {
        if (skip) {
            setStateFlag(2048);
        } else {
            clearStateFlag(2048);
        }
    }

    public final boolean isRemoved() {
        return hasStateFlag(4096);
    }

    /**
     * Setting 4096 raises event 3 before 1024 is set. Type 54 needs non-null attributes and spawns
     * only when attributes[3] is 1. The other listed types always spawn.
     */
    private void finish() {
        setStateFlag(4096);
        setStateFlag(1024);
        switch(type) {
        case 54:
            if (attributes[3] != 1) {
                return;
            }
            /* fall through */
        case 11: case 27: case 29: case 30: case 59:
            dropLoot(15);
            return;
        }
    }

    /**
     * 16384 is never set on a unit that already carries 4096.
     */
    private void keepAlive() {
        if (!hasStateFlag(4096)) {
            setStateFlag(16384);
        }
    }

    /**
     * Tile values of 12 and above count as walkable.
     */
    private static boolean isWalkableAt(int x, int y) {
        if (tileAtPixel(x, y) >= 12) {
            return true;
        }
        return false;
    }

    /**
     * Probes one pixel beyond the bottom edge (bounds[3]) when gravity is
     * non-negative, otherwise one pixel beyond the top edge.
     */
    private boolean isOnGround() {
        if (gravity >= 0) {
            return isWalkableAt(posX, bounds[3] + 1);
        }
        return isWalkableAt(posX, bounds[1] - 1);
    }

    // For each type, a bit mask of the groups whose member lists contain it.
    public static boolean buildGroupTable() {
        if (bitsByType == null) {
            bitsByType = new int[Updatable.typeCount + 14];
        }
        for (int t = -14; t < Updatable.typeCount; t++) {
            int idx = t >= 0 ? t : -t + Updatable.typeCount - 1;
            for (int lst = 0; lst < 16; lst++) {
                for (int i = 0; i < Updatable.groupMembers[lst].length; i++) {
                    if (Updatable.groupMembers[lst][i] == t) {
                        bitsByType[idx] = bitsByType[idx] | (1 << lst);
                    }
                }
            }
        }
        return false;
    }

    /**
     * bitsByType must be built first. Types below -14 give an index past the table and return
     * false.
     */
    public final boolean inGroup(int group) {
        int idx;

        if (type >= 0) {
            idx = type;
        } else {
            idx = -type + Updatable.typeCount - 1;
        }

        if (idx < Updatable.typeCount + 14) {
            if ((bitsByType[idx] & (1 << group)) != 0) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    // Builds per-type offset tables: one row per type, one column per group,
    // with the total size of the row in the last column.
    public static void buildOffsetTables() {
        // Built only once. Later calls return as soon as both tables exist.
        if (statsOffsets != null && childrenOffsets != null) {
            return;
        }

        // groupSizes holds one pair per group. Even entries size statsOffsets slots and odd entries
        // size childrenOffsets slots. The extra column holds the row total.
        int rowSize = (Updatable.groupSizes.length + 1) / 2 + 1;
        statsOffsets = new byte[(Updatable.typeCount + 14) * rowSize];
        childrenOffsets = new byte[(Updatable.typeCount + 14) * rowSize];

        for (int t = -14; t < Updatable.typeCount; t++) {
            int id = t;
            int row;

            if (id >= 0) {
                row = id;
            } else {
                row = -id + Updatable.typeCount - 1;
            }

            // groupLimit = 16 limits the total to groups 1 to 15. The column loop below has no such
            // limit.
            int groupLimit = 16;
            int base = 0;
            {
                int i = 0;
                // typeOffsets is read as triples: type, base for statsOffsets, base for childrenOffsets.
                while (i < Updatable.typeOffsets.length) {
                    if (id == Updatable.typeOffsets[i]) {
                        base = 0 + Updatable.typeOffsets[i + 1];
                        break;
                    }
                    i += 3;
                }
            }

            int cost = base;
            int limit = (Updatable.groupSizes.length + 1) / 2;

            int j = 0;
            while (j < limit) {
                if (groupLimit > j + 1) {
                    int k = 0;
                    while (k < Updatable.groupMembers[j + 1].length) {
                        if (Updatable.groupMembers[j + 1][k] == id) {
                            cost += Updatable.groupSizes[j << 1];
                            k = Updatable.groupMembers[j + 1].length;
                        } else {
                            k++;
                        }
                    }
                }
                j++;
            }
            int maxCost = cost;

            int columnBase = 0;
            for (int i = 0; i < Updatable.typeOffsets.length; i += 3) {
                if (id == Updatable.typeOffsets[i]) {
                    columnBase = 0 + Updatable.typeOffsets[i + 1];
                    break;
                }
            }

            // Column j (group j+1) gets the base plus the sizes of earlier groups that contain the
            // type, or -1 if the type is not a member. For example, with base 2, member groups 1
            // and 3, and sizes 3 and 4, the columns are 2, -1, 5 and the total is 9. Values are
            // stored as bytes, so they must stay within -128 to 127.
            int acc = 0;
            int groupCount = (Updatable.groupSizes.length + 1) / 2;
            for (j = 0; j < groupCount; j++) {
                statsOffsets[row * rowSize + j] = -1;
                for (int k = 0; k < Updatable.groupMembers[j + 1].length; k++) {
                    if (Updatable.groupMembers[j + 1][k] == id) {
                        statsOffsets[row * rowSize + j] = (byte) (columnBase + acc);
                        acc += Updatable.groupSizes[j << 1];
                        break;
                    }
                }
            }
            statsOffsets[row * rowSize + rowSize - 1] = (byte) maxCost;
        }

        for (int t = -14; t < Updatable.typeCount; t++) {
            int id = t;
            int row;

            if (id >= 0) {
                row = id;
            } else {
                row = -id + Updatable.typeCount - 1;
            }
            int groupLimit = 16;
            int base = 0;
            {
                int i = 0;
                while (i < Updatable.typeOffsets.length) {
                    if (id == Updatable.typeOffsets[i]) {
                        base = Updatable.typeOffsets[i + 2];
                        break;
                    }
                    i += 3;
                }
            }

            int cost = base;
            int limit = (Updatable.groupSizes.length + 1) / 2;

            int j = 0;
            while (j < limit) {
                if (groupLimit > j + 1) {
                    int k = 0;
                    while (k < Updatable.groupMembers[j + 1].length) {
                        if (Updatable.groupMembers[j + 1][k] == id) {
                            cost += Updatable.groupSizes[(j << 1) + 1];
                            k = Updatable.groupMembers[j + 1].length;
                        } else {
                            k++;
                        }
                    }
                }
                j++;
            }
            int maxCost = cost;

            int columnBase = 0;
            for (int i = 0; i < Updatable.typeOffsets.length; i += 3) {
                if (id == Updatable.typeOffsets[i]) {
                    columnBase = Updatable.typeOffsets[i + 2];
                    break;
                }
            }

            int acc = 0;
            int groupCount = (Updatable.groupSizes.length + 1) / 2;

            for (j = 0; j < groupCount; j++) {
                childrenOffsets[row * rowSize + j] = -1;
                for (int k = 0; k < Updatable.groupMembers[j + 1].length; k++) {
                    if (Updatable.groupMembers[j + 1][k] == id) {
                        childrenOffsets[row * rowSize + j] = (byte) (columnBase + acc);
                        acc += Updatable.groupSizes[(j << 1) + 1];
                        break;
                    }
                }
            }
            childrenOffsets[row * rowSize + rowSize - 1] = (byte) maxCost;
        }
    }

    /**
     * Same lookup as statsOffset, but read from childrenOffsets.
     */
    private static int childrenOffset(int unitType, int group) {
        int row = unitType >= 0 ? unitType : -unitType + Updatable.typeCount - 1;
        int rowSize = (Updatable.groupSizes.length + 1) / 2 + 1;
        if (row < Updatable.typeCount + 14) {
            return childrenOffsets[row * rowSize + group - 1];
        } else {
            return 0;
        }
    }

    /**
     * group is a 1-based group number and reads column group-1. -1 means the type is not in that
     * group. Types outside the table give 0.
     */
    public static int statsOffset(int unitType, int group) {
        int idx = unitType >= 0 ? unitType : -unitType + Updatable.typeCount - 1;
        int rowSize = (Updatable.groupSizes.length + 1) / 2 + 1;
        if (idx < Updatable.typeCount + 14) {
            return statsOffsets[idx * rowSize + group - 1];
        } else {
            return 0;
        }
    }

    // Integer approximation of sqrt(dx*dx + dy*dy) from the larger and smaller component.
    private static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int major;
        int minor;
        if (dx < dy) {
            minor = dx;
            major = dy;
        } else {
            minor = dy;
            major = dx;
        }
        return toFixed(major) + major * 8 + major * -16 + major * -2
                + minor * 128 + minor * -32 + minor * 8 + minor * -2 >> 8;
    }

    private boolean steerTo(int tx, int ty, int maxSpd, int threshold, boolean useX, boolean useY) {
        return moveToOffset(tx, ty, 10240, 5120, true, true, anchorX, anchorY);
    }

    /**
     * Coordinates are fixed-point. Flag 524288 marks an approach in progress, so the overshoot
     * test runs only from the second call on. Arrival clears the flag.
     */
    private boolean moveToOffset(int tx, int ty, int maxSpd, int threshold, boolean useX, boolean useY,
            int fromX, int fromY) {
        int dx = tx - fromX;
        int dy = ty - fromY;

        int ax = useX ? dx : 0;
        int ay = useY ? dy : 0;

        int dist = approxDistance(ax, ay);
        boolean arrived;

        if (dist <= threshold) {
            arrived = true;
        } else {
            arrived = false;
        }

        if (!arrived) {
            if (hasStateFlag(524288)) {
                // Overshoot check: the target lies behind the current heading.
                int sx = useX ? (fromX >> 8) - (tx >> 8) : 0;
                int sy = useY ? (fromY >> 8) - (ty >> 8) : 0;
                int vx = baseX - (anchorX >> 8);
                int vy = baseY - (anchorY >> 8);
                int dot = sx * vx + sy * vy;
                if (dot < 0) {
                    arrived = true;
                }
            }
            setStateFlag(524288);
        }

        if (arrived) {
            clearStateFlag(524288);
        }

        if (arrived) {
            // Type 6 keeps moving with the remaining offset as its velocity. Other types stop and
            // snap onto the target.
            switch (type) {
            case 6:
                if (useX) {
                    velX = dx;
                }
                if (useY) {
                    velY = dy;
                }
                break;
            default:
                resetMotion();
                if (useX) {
                    setFinePos(tx + anchorX - fromX, anchorY);
                }
                if (useY) {
                    setFinePos(anchorX, ty + anchorY - fromY);
                }
                break;
            }
            return true;
        } else {
            // Each axis gets maxSpd scaled by its share of dist. Here dist is above threshold, so
            // with a non-negative threshold the division never sees zero.
            if (dx != 0 && useX) {
                int speed = Screen.mul(maxSpd, dx);
                speed = Screen.div(speed, dist);
                velX = speed;
            }
            if (dy == 0 || !useY) {
                return false;
            }
            int speed = Screen.mul(maxSpd, dy);
            speed = Screen.div(speed, dist);
            velY = speed;
            return false;
        }
    }

    /**
     * Gap between the facing edges, bounds[0] and bounds[2]. A null other gives 0. Overlapping
     * boxes give the overlap size, because of abs.
     */
    private int distanceTo(Unit other) {
        int dx;
        if (other == null) {
            return 0;
        }
        if (other.centerX() > centerX()) {
            dx = other.bounds[0] - bounds[2];
        } else {
            dx = bounds[0] - other.bounds[2];
        }
        return Math.abs(dx);
    }

    /**
     * The allowed range is attributes[7..8] shifted by attributes[1], with inclusive ends.
     * attributes must be non-null.
     */
    private void clampPosition() {
        if (posX < attributes[7] + attributes[1]) {
            setX(attributes[7] + attributes[1]);
        } else if (posX > attributes[8] + attributes[1]) {
            setX(attributes[8] + attributes[1]);
        }
    }

    private boolean outsideRangeAt(int x) {
        if (x < attributes[7] + attributes[1]) {
            return true;
        } else if (x > attributes[8] + attributes[1]) {
            return true;
        }
        return false;
    }

    private boolean outsideRange() {
        if (posX < attributes[7] + attributes[1]) {
            return true;
        } else if (posX > attributes[8] + attributes[1]) {
            return true;
        }
        return false;
    }

    /**
     * Stat slots sit at this type's group-9 offset in stats. Slot B is the next one.
     */
    public final int getHealth() {
        return stats[statsOffset(type, 9)];
    }

    private void setHealth(int val) {
        stats[statsOffset(type, 9)] = val;
    }

    private void addHealth(int val) {
        int offset = statsOffset(type, 9);

        if (this == player) {
            if (val < 0) {
                stats[34] = GameWorld.tick;
                int incoming = val;
                // Scale damage to the player; a hit pushed past -640 is capped to 560..640.
                val = val * damageScales[difficulty] >> 8;
                if (val <= -640 && incoming > -640) {
                    int magnitude = -incoming;
                    if (magnitude < 560) {
                        magnitude = 560;
                    }
                    val = -magnitude;
                }
            }
            stats[offset] += val;
            return;
        } else {
            stats[offset] += val;
        }
    }

    public final int getMaxHealth() {
        return stats[1 + statsOffset(type, 9)];
    }

    /**
     * Writes both slot B and the main slot.
     */
    private void initHealth(int val) {
        stats[1 + statsOffset(type, 9)] = val;
        setHealth(val);
    }

    private int getCountdown() {
        return stats[statsOffset(type, 11)];
    }

    private void setCountdown(int val) {
        stats[statsOffset(type, 11)] = val;
    }

    private int getRepeatTimer() {
        return stats[statsOffset(type, 12)];
    }

    private void setRepeatTimer(int val) {
        stats[statsOffset(type, 12)] = val;
    }

    /**
     * While alive, the countdown drops by one per call. The frame is reset on every path.
     */
    private void tickCountdown(int delta, int slowdown) {
        int countdown = getCountdown();
        if (isAlive() && countdown > 0) {
            setCountdown(countdown - 1);
            if (countdown % 2 == 1) {
                controller.variant = 0;
                return;
            } else {
                controller.variant = 0;
                return;
            }
        }
        controller.variant = 0;
    }

    /**
     * Rects are [left, top, right, bottom] with inclusive edges, so touching rects overlap. A
     * zero-size rect never overlaps anything.
     */
    private static boolean rectsOverlap(int[] a, int[] b) {
        if (a == null || b == null) {
            return false;
        }
        if (a[0] > b[2]) {
            return false;
        }
        if (a[2] < b[0]) {
            return false;
        }
        if (a[1] > b[3]) {
            return false;
        }
        if (a[3] < b[1]) {
            return false;
        }
        if (a[0] == a[2] && a[1] == a[3]) {
            return false;
        }
        if (b[0] == b[2] && b[1] == b[3]) {
            return false;
        }
        return true;
    }

    private static boolean pointInRect(int x, int y, int[] r) {
        if (r == null) {
            return false;
        }
        if (x < r[0]) {
            return false;
        }
        if (x > r[2]) {
            return false;
        }
        if (y < r[1]) {
            return false;
        }
        if (y > r[3]) {
            return false;
        }
        return true;
    }

    /**
     * True when r overlaps the view at all. It shares rectBuf with rectInWindow, so the two
     * overwrite each other's window rectangle.
     */
    private static boolean pointInWindow(int[] r) {
        if (r == null) {
            return false;
        }
        rectBuf[0] = GameWorld.cameraX;
        rectBuf[1] = GameWorld.cameraY;
        rectBuf[2] = rectBuf[0] + Settings.screenWidth;
        rectBuf[3] = rectBuf[1] + Settings.screenHeight;
        return rectsOverlap(rectBuf, r);
    }

    /**
     * True only when all four corners of r lie inside the view, edges included.
     */
    private static boolean rectInWindow(int[] r) {
        if (r == null) {
            return false;
        }
        rectBuf[0] = GameWorld.cameraX;
        rectBuf[1] = GameWorld.cameraY;
        rectBuf[2] = rectBuf[0] + Settings.screenWidth;
        rectBuf[3] = rectBuf[1] + Settings.screenHeight;
        if (!pointInRect(r[0], r[1], rectBuf)) {
            return false;
        }
        if (!pointInRect(r[0], r[3], rectBuf)) {
            return false;
        }
        if (!pointInRect(r[2], r[1], rectBuf)) {
            return false;
        }
        if (!pointInRect(r[2], r[3], rectBuf)) {
            return false;
        }
        return true;
    }

    /**
     * True when x lies between a and b inclusive, in either order. For example, isBetween(5, 8, 2)
     * is true.
     */
    private static boolean isBetween(int x, int a, int b) {
        if (x < a || x > b) {
            if (x < b || x > a) {
                return false;
            }
        }
        return true;
    }

	// Tiles crossed by a line, packed as (tileX << 16) + tileY; entry 0 holds the count
	private static int[] computeLinePath(int originX, int originY, int targetX, int targetY)
	{
		if (originX < 0 || originY < 0 || targetX < 0 || targetY < 0)
		{
			lineTiles[0] = 0;
			return lineTiles;
		}
		int[] path = lineTiles;
		path[0] = 0;
		int pathLen = 1;
		boolean swapped = Math.abs(targetY - originY) > Math.abs(targetX - originX);
		// A steep line has its axes swapped so x is always the long axis. The tile is packed back
		// in the original axis order whenever swapped is set.
		if (swapped)
		{
			int tmp = originX;
			originX = originY;
			originY = tmp;
			tmp = targetX;
			targetX = targetY;
			targetY = tmp;
		}
		boolean flipped = originX > targetX;
		// The walk always runs toward larger x. The list is reversed at the end so it still starts
		// at the origin tile.
		if (flipped)
		{
			int tmp = originX;
			originX = targetX;
			targetX = tmp;
			tmp = originY;
			originY = targetY;
			targetY = tmp;
		}
		int dx = targetX - originX;
		int dy = Math.abs(targetY - originY);
		int x = originX;
		int y = originY;
		int encodedPoint;
		if (swapped)
		{
			encodedPoint = (y / 20 << 16) + x / 20;
		}
		else
		{
			encodedPoint = (x / 20 << 16) + y / 20;
		}
		path[pathLen++] = encodedPoint;
		path[0] = 1;
		// A purely vertical or single-point line in swapped space yields only the origin tile.
		if (dx == 0)
		{
			return path;
		}
		int stepX = 20 - x % 20;
		x += stepX;
		int remainder = (dx / 2) - dy * stepX;
		int stepChange = Math.abs(remainder / dx);
		if (remainder % dx != 0 && dy != 0)
		{
			stepChange++;
		}
		y += originY < targetY ? stepChange : -stepChange;
		remainder %= dx;
		int lastTileY = y / 20;
		int baseY = y;
		for (; x <= targetX; x += 20)
		{
			if (swapped)
			{
				encodedPoint = (y / 20 << 16) + x / 20;
			}
			else
			{
				encodedPoint = (x / 20 << 16) + y / 20;
			}
			path[pathLen++] = encodedPoint;
			path[0] = pathLen - 1;
			stepChange = Math.abs(((remainder -= dy * 20) - (dx - 1)) / dx);
			y = baseY + (originY < targetY ? stepChange : -stepChange);
			// When y enters a new tile row between two columns and stays inside the segment's
			// vertical span, that row's tile is recorded as well, so diagonal steps don't skip a
			// tile.
			if (y / 20 != lastTileY && y >= Math.min(originY, targetY) && y <= Math.max(originY, targetY))
			{
				if (originY < targetY ? y % 20 != 0 : Math.abs(y % 20) != 19)
				{
					if (swapped)
					{
						encodedPoint = (y / 20 << 16) + x / 20;
					}
					else
					{
						encodedPoint = (x / 20 << 16) + y / 20;
					}
					path[pathLen++] = encodedPoint;
					path[0] = pathLen - 1;
				}
				lastTileY = y / 20;
			}
		}
		// Both maxIndex and halfLen equal the count, so entries 1..count are swapped end to end.
		if (flipped)
		{
			int maxIndex = path[0];
			int halfLen = path[0];
			for (int i = 1; i < 1 + (halfLen / 2); i++)
			{
				int temp = path[i];
				path[i] = path[(maxIndex + 1) - i];
				path[(maxIndex + 1) - i] = temp;
			}
		}
		return path;
	}
	
	private static int angleToYUp(int originX, int originY, int targetX, int targetY)
	{
		// Negates dy so that positive y points upward.
		return angleOf(targetX - originX, -(targetY - originY));
	}
	
	private static int angleTo(int originX, int originY, int targetX, int targetY)
	{
		return angleOf(targetX - originX, targetY - originY);
	}
	
	private static int angleOf(int x, int y)
	{
		if (x == 0)
		{
			if (y >= 0)
			{
				return Screen.DEG_90;
			}
			return Screen.DEG_270;
		}
		boolean xSign = false;
		if (x < 0)
		{
			xSign = true;
			x = -x;
		}
		boolean ySign = false;
		if (y < 0)
		{
			ySign = true;
			y = -y;
		}
		// Slope in 8.8 fixed point. For example y=1, x=1 gives 256. The search below needs
		// Screen.tangent to rise over 0..DEG_90.
		int slope = (y << 8) / x;
		int lo = 0;
		int hi = Screen.DEG_90;
		// binary search in the slope table
		while ((lo + 1) < hi)
		{
			int mid = (lo + hi) >> 1;
			if (slope > Screen.tangent(mid))
			{
				lo = mid;
			}
			else
			{
				hi = mid;
			}
		}
		int lowIndex = slope >= Screen.tangent(hi) ? hi : lo;
		int angle = lowIndex;
		if (xSign)
		{
			// For negative x and negative y the angle is mirrored, and it drops by one when the
			// slope falls between two table entries.
			angle = Screen.DEG_180 - lowIndex;
			if (slope != Screen.tangent(lowIndex))
			{
				angle--;
			}
		}
		if (ySign)
		{
			angle = -angle;
			if (slope != Screen.tangent(lowIndex))
			{
				angle--;
			}
			angle += Screen.fullCircle;
		}
		return angle;
	}
	
	/**
	 * The cosine is 8.8 fixed point, so magnitude 10 at a cosine of 256 gives 10. The result lives in the
	 * shared aimTmp and is overwritten by the next call. Unlike offsetAt, the y component is
	 * negated here.
	 */
	private static int[] vectorFromAngle(int magnitude, int angle)
	{
		int[] vector = aimTmp;
		int vx = magnitude * Screen.cosine(angle) >> 8;
		int vy = -(magnitude * Screen.cosine(Screen.DEG_90 - angle)) >> 8;
		vector[0] = vx;
		vector[1] = vy;
		return vector;
	}
	
	private static int[] offsetAt(int magnitude, int angle)
	{
		int[] vector = aimTmp;
		int vx = magnitude * Screen.cosine(angle) >> 8;
		int vy = magnitude * Screen.cosine(Screen.DEG_90 - angle) >> 8;
		vector[0] = vx;
		vector[1] = vy;
		return vector;
	}
	
	final int getAnimation()
	{
		return controller.animation;
	}
	
	private int getAnimFrame()
	{
		return controller.index;
	}
	
	final void playAnimation(int anim)
	{
		playAndQueueState(anim, -86065491, -86065491);
	}
	
	final void replayAnimation(int anim)
	{
		controller.setAnim(-1, -1);
		playAnimation(anim);
		handleEvent(6, 0, 0);
	}
	
	private void playAnimationThen(int anim, int nextState)
	{
		if (nextState != -86065491)
		{
			playAndQueueState(anim, stateGroup, nextState);
		}
		else
		{
			playAnimation(anim);
		}
	}
	
	public final void playAndQueueState(int anim, int nextGroup, int nextState)
	{
		int previous = controller.animation;
		int move = -1;
		// -86065491 means no target. Only a full pair sets pendingMove and move 1, and it clears
		// flag 0x400000. A missing target sets that flag.
		if (nextGroup != -86065491 && nextState != -86065491)
		{
			controller.setAnim(-1, -1);
			pendingMove = nextGroup | (nextState & 0xFFFF);
			move = 1;
		}
		// Repeating the same animation without a target restarts the animation rather than continuing
		// it.
		if (previous == anim && !hasStateFlag(0x400000) && move == -1)
		{
			controller.setAnim(-1, -1);
		}
		if (move == -1)
		{
			setStateFlag(0x400000);
		}
		else
		{
			clearStateFlag(0x400000);
		}
		controller.setAnim(anim, move);
		// The step delay and the path refresh happen only on a real change to an animation other than
		// -1.
		if (previous != anim && anim != -1)
		{
			controller.setSpeed(Settings.ANIM_SPEED);
		}
		if (previous != anim && anim != -1)
		{
			refreshBox();
		}
	}
	
	private void restartAnimation(int anim)
	{
		pendingMove = -86065491;
		// Going through animation -1 first makes the next call see a changed animation, which forces the
		// delay and path refresh even when the animation is unchanged.
		playAnimation(-1);
		playAnimation(anim);
	}
	
	private void restartAnimationThen(int anim, int nextState)
	{
		pendingMove = -86065491;
		playAnimation(-1);
		playAnimationThen(anim, nextState);
	}
	
	private Frame getSprite()
	{
		if (controller != null)
		{
			return controller.sprite;
		}
		return null;
	}
	
	public final int centerX()
	{
		return bounds[0] + bounds[2] >> 1;
	}
	
	private int centerY()
	{
		return bounds[1] + bounds[3] >> 1;
	}
	
	private static int boxCenterX(int[] box)
	{
		return box[0] + box[2] >> 1;
	}
	
	private static int boxCenterY(int[] box)
	{
		return box[1] + box[3] >> 1;
	}
	
	private int[] getVisualBox()
	{
		// Type 9 in states 2 to 4 has no visual box. The shared empty box is returned instead.
		if (type == 9)
		{
			switch (state)
			{
				case 2: case 3: case 4:
				
				return GameWorld.emptyBox;
			}
		}
		// Uses the shared rectBuf, so the result is valid only until the next call. Returns null
		// when there is no controller frame.
		int[] box = rectBuf;
		Frame frame = getSprite();
		if (frame != null)
		{
			computePartBox(frame, box, getAnimation(), getAnimFrame(), -1, flags & 7);
			box[0] += posX;
			box[1] += posY;
			box[2] += posX;
			box[3] += posY;
			return box;
		}
		return null;
	}
	
	/**
	 * Fixed boxes are relative to the unit's position with its feet at y=0. For example -9..9 by
	 * -58..0 is an 18 by 58 box. Types or states that don't set updated fall through to the
	 * animation frame. That frame path returns null without a controller.
	 */
	private int[] computeBox()
	{
		boolean updated = false;
		if (bounds == null)
		{
			bounds = new int[4];
		}
		int[] box = bounds;
		switch (type)
		{
			case -2:
			box[0] = stats[0];
			box[1] = stats[1];
			box[2] = stats[2];
			box[3] = stats[3];
			updated = true;
			break;
			
			case 0:
			switch (stateGroup)
			{
				case 65536: case 196608:
				switch (state)
				{
					case 5:
					break;
					
					case 9: case 10:
					computePartBox(getSprite(), box, getAnimation(), getAnimFrame(), -1, 0);
					box[1] = -24;
					box[3] = 0;
					updated = true;
					break;
					
					case 301: case 302: case 304: case 305:
					if (getAnimation() != 64 && state != 302 && state != 305)
					{
						box[0] = -9;
						box[1] = -58;
						box[2] = 9;
						box[3] = 0;
						updated = true;
						break;
					}
					box[0] = -24;
					box[1] = -58;
					box[2] = -8;
					box[3] = 0;
					updated = true;
					break;
					
					default:
					box[0] = -9;
					box[1] = -58;
					box[2] = 9;
					box[3] = 0;
					updated = true;
					break;
				}
				break;
				
				case 131072:
				box[0] = -9;
				box[1] = -58;
				box[2] = 9;
				box[3] = 0;
				updated = true;
				break;
				
				default:
				box[0] = -9;
				box[1] = -58;
				box[2] = 9;
				box[3] = 0;
				updated = true;
				break;
			}
			break;
			
			case 17:
			box[0] = attributes[6];
			box[1] = attributes[7];
			box[2] = attributes[8];
			box[3] = attributes[9];
			updated = true;
			break;
			
			case 63:
			box[0] = -9;
			box[1] = -58;
			box[2] = 9;
			box[3] = 0;
			updated = true;
			break;
			
			case 8: case 54:
			box[0] = 0;
			box[1] = 0;
			box[2] = 1;
			box[3] = 1;
			updated = true;
			break;
			
			case 59:
			box[0] = -15;
			box[1] = -30;
			box[2] = 15;
			box[3] = 0;
			updated = true;
			break;
			
			case 11:
			box[0] = -9;
			box[1] = -58;
			box[2] = 9;
			box[3] = 0;
			updated = true;
			break;
			
			case 9:
			box[0] = -10;
			box[1] = -10;
			box[2] = 10;
			box[3] = 10;
			updated = true;
			break;
			
			case 56:
			if (state != 1)
			{
				box[0] = -16;
				box[1] = -68;
				box[2] = 16;
				box[3] = 5;
			}
			else
			{
				box[0] = 0;
				box[1] = 0;
				box[2] = 0;
				box[3] = 0;
			}
			updated = true;
			break;
			
			case 30:
			box[0] = -26;
			box[1] = -20;
			box[2] = 26;
			box[3] = 20;
			updated = true;
			break;
			
			case 2: case 3: case 4: case 57: case 10: case 76:
			box[0] = 0;
			box[1] = 0;
			box[2] = attributes[6];
			box[3] = attributes[7];
			updated = true;
			break;
			
			case 12:
			box[0] = attributes[6];
			box[1] = attributes[7];
			box[2] = attributes[6] + attributes[8];
			box[3] = attributes[7] + attributes[9];
			if (children[1] != null)
			{
				Unit child = children[1];
				int offsetX = child.posX - child.attributes[1];
				int offsetY = child.posY - child.attributes[2];
				box[0] += offsetX;
				box[1] += offsetY;
				box[2] += offsetX;
				box[3] += offsetY;
			}
			updated = true;
			break;
			
			case 1:
			if (getSprite().partCount(getSprite().frameIndex(getAnimation(), getAnimFrame())) == 0)
			{
				box[0] = 0;
				box[1] = 0;
				box[2] = 0;
				box[3] = 0;
				updated = true;
			}
			break;
		}
		if (updated)
		{
			// Flag 1 mirrors the box horizontally, except for type 10, and flag 2 mirrors it
			// vertically.
			if (type != 10 && hasStateFlag(1))
			{
				int tmp = box[0];
				box[0] = -box[2];
				box[2] = -tmp;
			}
			if (hasStateFlag(2))
			{
				int tmp = box[1];
				box[1] = -box[3];
				box[3] = -tmp;
			}
		}
		else
		{
			// no fixed box for this type: take it from the current animation frame
			if (controller == null)
			{
				return null;
			}
			if (bounds == null)
			{
				bounds = new int[4];
			}
			Frame frame = getSprite();
			int anim = getAnimation();
			int animFrame = getAnimFrame();
			if (frame.partCount(frame.frameIndex(anim, animFrame)) <= 0)
			{
				computePartBox(frame, bounds, anim, animFrame, -1, flags & 7);
			}
			else
			{
				computePartBox(frame, bounds, anim, animFrame, 0, flags & 7);
			}
		}
		bounds[0] += posX;
		bounds[1] += posY;
		bounds[2] += posX;
		bounds[3] += posY;
		// Mirroring can leave the corners reversed, so they are put back in min/max order.
		normalizeBox(bounds);
		return bounds;
	}
	
	private static void normalizeBox(int[] rect)
	{
		if (rect[0] > rect[2])
		{
			int tmp = rect[0];
			rect[0] = rect[2];
			rect[2] = tmp;
		}
		if (rect[1] > rect[3])
		{
			int tmp = rect[1];
			rect[1] = rect[3];
			rect[3] = tmp;
		}
	}
	
	private int[] partBox(int[] rect, int part)
	{
		computePartBox(getSprite(), rect, getAnimation(), getAnimFrame(), part, flags & 7);
		rect[0] += posX;
		rect[1] += posY;
		rect[2] += posX;
		rect[3] += posY;
		return rect;
	}
	
	private int[] partBoxAt(int[] rect, int anim, int animFrame, int part)
	{
		computePartBox(getSprite(), rect, anim, animFrame, part, flags & 7);
		rect[0] += posX;
		rect[1] += posY;
		rect[2] += posX;
		rect[3] += posY;
		return rect;
	}
	
	private boolean isAnimFinished()
	{
		return controller.isFinished();
	}
	
	private boolean isAtLastIndex()
	{
		if (controller.index == controller.frameCount() - 1)
		{
			return true;
		}
		return false;
	}
	
	private void computePartBox(Frame frame, int[] rect, int anim, int animFrame, int part, int transform)
	{
		// A part index at or past the part count gives an all-zero rect. An index of -1 goes to
		// frameBox instead of a single part.
		if (frame.partCount(frame.frameIndex(anim, animFrame)) <= part)
		{
			for (int i = 0; i < 4; i++)
			{
				rect[i] = 0;
			}
			return;
		}
		if (part != -1)
		{
			frame.partRect(anim, animFrame, part, rect, transform);
			int routeX = rect[0];
			int routeY = rect[1];
			int routeWidth = rect[2];
			int routeHeight = rect[3];
			int partFlags = frame.frameFlags(anim, animFrame);
			int offsetX = frame.offsetX(anim, animFrame);
			int offsetY = frame.offsetY(anim, animFrame);
			if (hasStateFlag(1))
			{
				offsetX = -offsetX;
			}
			if (hasStateFlag(2))
			{
				offsetY = -offsetY;
			}
			// bit 4 marks a part drawn rotated by a quarter turn
			if ((partFlags & 0x4) != 0)
			{
				rect[0] = routeX;
				rect[2] = routeX + routeWidth;
				rect[1] = routeY;
				rect[3] = routeY + routeHeight;
				// Quarter turn: (x0,y0,x1,y1) becomes (-y1,x0,-y0,x1). A part at x 2..6, y 1..4
				// becomes x -4..-1, y 2..6, and is then mirrored about routeX and routeY when
				// flags 1 or 2 are set.
				int oldBottom = rect[3];
				rect[3] = rect[2];
				rect[2] = -rect[1];
				rect[1] = rect[0];
				rect[0] = -oldBottom;
				if (hasStateFlag(1))
				{
					int tmp = rect[0];
					rect[0] = -(rect[2] - routeX) - routeX;
					rect[2] = -(tmp - routeX) - routeX;
				}
				if (hasStateFlag(2))
				{
					int tmp = rect[1];
					rect[1] = -(rect[3] - routeY) - routeY;
					rect[3] = -(tmp - routeY) - routeY;
				}
				rect[0] += offsetX;
				rect[2] += offsetX;
				rect[1] += offsetY;
				rect[3] += offsetY;
			}
			else
			{
				rect[0] = routeX + offsetX;
				rect[2] = routeX + routeWidth + offsetX;
				rect[1] = routeY + offsetY;
				rect[3] = routeY + routeHeight + offsetY;
			}
		}
		else
		{
			frame.frameBox(rect, anim, animFrame, 0, 0, transform);
		}
	}
	
	private void snapUp()
	{
		computeBox();
		int centerX = (bounds[0] + bounds[2]) >> 1;
		int targetY = bounds[3] + 1;
		// Scans the centre column downward in 20-pixel steps until a tile of 12 or more, or until
		// GameWorld.worldHeight is reached.
		while (targetY < GameWorld.worldHeight && !isWalkable(tileAtPixel(centerX, targetY)))
		{
			targetY += 20;
		}
		// Puts the box bottom one pixel above the found tile row. For a row of 2 the bottom lands
		// at y=39, and the position keeps its offset from the bottom.
		setPos(posX, (posY - bounds[3]) + (20 * (targetY / 20)) - 1);
		stopVertical();
	}
	
	private void snapDown()
	{
		computeBox();
		int centerX = (bounds[0] + bounds[2]) >> 1;
		int targetY = bounds[1] - 1;
		while (targetY > 0 && !isWalkable(tileAtPixel(centerX, targetY)))
		{
			targetY -= 20;
		}
		// Puts the box top at the found row's base plus 21. For row 1 the top lands at y=41.
		setPos(posX, (posY - bounds[1]) + (20 * (targetY / 20)) + 20 + 1);
	}
	
	private static int alignToGrid(int value)
	{
		return (value / 20) * 20;
	}
	
	private static boolean isWalkable(int tile)
	{
		// Tile values of 12 and above count as walkable.
		return tile >= 12;
	}
	
	private static int tileAt(int tileX, int tileY)
	{
		return GameWorld.getTile(tileX, tileY);
	}
	
	private static int tileAtPixel(int x, int y)
	{
		return GameWorld.getTile(x / 20, y / 20);
	}
	
	private static boolean isSlopeUpRight(int tile)
	{
		if (tile != 13 && tile != 17 && tile != 16)
		{
			return false;
		}
		return true;
	}
	
	private static boolean isSlopeUpLeft(int tile)
	{
		if (tile != 12 && tile != 14 && tile != 15)
		{
			return false;
		}
		return true;
	}
	
	private static boolean isSlope(int tile)
	{
		if (isSlopeUpRight(tile) || isSlopeUpLeft(tile))
		{
			return true;
		}
		return false;
	}
	
	private boolean tryCornerSnap()
	{
		int cornerCol; int innerCol; int outerCol;
		// The sign of gravity decides whether rows are probed below or above the box.
		int stepY = gravity >= 0 ? 1 : -1;
		int stepY2 = gravity >= 0 ? 2 : -2;
		int tileY = gravity >= 0 ? ((bounds[1] - 10) / 20) + 1 : ((bounds[3] + 10) / 20) - 1;
		if (isFacingLeft())
		{
			cornerCol = (bounds[0] - 10) / 20;
			innerCol = cornerCol + 1;
			outerCol = cornerCol - 1;
		}
		else
		{
			cornerCol = (bounds[2] + 10) / 20;
			innerCol = cornerCol - 1;
			outerCol = cornerCol + 1;
		}
		if (GameWorld.getTile(cornerCol, tileY) < 18)
		{
			tileY += gravity >= 0 ? 1 : -1;
		}
		int tile = GameWorld.getTile(cornerCol, tileY);
		if ((tile == 21 || tile == 25 || tile == 23) && GameWorld.getTile(cornerCol, tileY - stepY) < 12 && GameWorld.getTile(innerCol, tileY) < 12 && GameWorld.getTile(innerCol, tileY - stepY) < 12 && GameWorld.getTile(outerCol, tileY - stepY) < 18 && GameWorld.getTile(innerCol, tileY + stepY) < 12 && GameWorld.getTile(innerCol, tileY + stepY2) < 12)
		{
			// On a match the unit is placed 6 pixels inside the corner tile and one pixel past its
			// row edge.
			setX(isFacingLeft() ? (cornerCol * 20) + 20 - 6 : (cornerCol * 20) + 6);
			setY(gravity >= 0 ? (tileY * 20) - 1 : (tileY * 20) + 20 + 1);
			enterState(65536, 5);
			resetMotion();
			return true;
		}
		return false;
	}
	
	private static boolean touchesTile(int tile)
	{
		// Requires player to be set, since the tile under the player also counts as a goal.
		if (tileBelowLeft == tile || tileBelowRight == tile || tileBelow == tile || tileAbove == tile || tileLeft == tile || tileRight == tile || tileAtPixel(player.posX, player.posY) == tile) return true;
		return false;
	}
	
	private boolean hasLanded()
	{
		// Any vertical velocity against gravity rules out an opening. Otherwise the pixel
		// just past the leading edge is tested.
		if (gravity >= 0)
		{
			if (velY < 0)
			{
				return false;
			}
			return isWalkableAt(posX, bounds[3] + 1);
		}
		else
		{
			if (velY > 0)
			{
				return false;
			}
			return isWalkableAt(posX, bounds[1] - 1);
		}
	}

    /**
     * The collision helpers pass results through statics such as snapVertical, gravity and the key
     * fields, so calls on different units must not interleave.
     */


    /**
     * Returns how far the box reaches into the solid cell on the gravity side, which the caller
     * subtracts from posY to stand the box on it. The result is negated when gravity is negative
     * and is 0 when that cell is not solid. It also sets the static snapVertical, which stepAndCollide
     * reads straight after each call, so the call must come before that read.
     */
    public final int findStepHeight() {
        this.computeBox();
        int depth = 0;
        int farEdgeY = gravity >= 0 ? this.bounds[1] : this.bounds[3];
        int probeY = gravity >= 0 ? this.bounds[3] + 1 : this.bounds[1] - 1;
        snapVertical = this.lastY != 0;
        int farTile = GameWorld.getTile(this.posX / 20, farEdgeY / 20);
        int farTileNext = GameWorld.getTile(this.posX / 20, farEdgeY / 20 + 1);
        int floorTile = GameWorld.getTile(this.posX / 20, probeY / 20);
        int innerTile = GameWorld.getTile(this.posX / 20, probeY / 20 + (gravity >= 0 ? -1 : 1));
        int leftTile = GameWorld.getTile(this.posX / 20 - 1, probeY / 20);
        int rightTile = GameWorld.getTile(this.posX / 20 + 1, probeY / 20);
        // These values are recorded for GameWorld.hero only.
        if (this == GameWorld.hero) {
            tileAbove = farTile;
            tileBelow = floorTile;
            tileBelowLeft = leftTile;
            tileBelowRight = rightTile;
        }
        // The player with stateGroup 131072 moving against gravity gets no floor correction.
        if (this == player && this.stateGroup == 131072 && !sameSign(this.velY, gravity)) {
            return 0;
        }
        if (floorTile >= 12 && floorTile != 8 && floorTile != 9) {
            depth = (gravity >= 0 ? probeY % 20 : 19 - probeY % 20);
            // When the cells on the other side are also solid, the box is inside a wall rather
            // than on ground, so snapVertical is cleared.
            if (farTile >= 12 && farTileNext >= 12 && farTile != 8) {
                snapVertical = false;
            } else if (innerTile >= 12 && farTile != 8) {
                depth += 20;
                floorTile = innerTile;
            }
            final int cellX = this.posX % 20;
            if (floorTile >= 14 && floorTile <= 17) {
                // slope cells: offset within the cell decides the ground height
                int rampX = this.posX % 20;
                if (floorTile != 14) {
                    if (floorTile == 15) {
                        rampX += 20;
                    } else if (floorTile == 16) {
                        rampX = 40 - rampX;
                    } else if (floorTile == 17) {
                        rampX = 20 - rampX;
                    }
                }
                // The ramp rise is rampX*148/256, about 0.58 per unit of offset. For example rampX=20
                // gives 2960>>8 = 11, and rampX=40 gives 23. Types 14 and 15 span offsets 0..39
                // across two cells, and types 17 and 16 give the same ramp mirrored.
                depth -= (rampX << 7) + (rampX << 4) + (rampX << 2) >> 8;
                snapVertical = true;
            } else if (floorTile == 12 && this.velY >= 0) {
                depth -= 20 - (20 - cellX);
                snapVertical = true;
            } else if (floorTile == 13 && this.velY >= 0) {
                depth -= 20 - cellX;
                snapVertical = true;
            }
            if (gravity < 0) {
                depth = -depth;
            }
        }
        return depth;
    }

    private void stepAndCollide(final boolean b) {
        // 19 << 8 is 4864. Only movement at or above this per step takes the swept path below;
        // slower movement relies on the single-cell probes alone.
        final boolean fastX = Math.abs(this.lastX) >= 19 << 8;
        final boolean fastY = this.lastY >= 19 << 8 || Math.abs(this.lastY) >= 19 << 8;
        if (fastX || fastY) {
            // fast movement: walk the travelled path and stop at the first solid cell
            final boolean fastRise = fastY && this.type == 0 && (this.stateGroup == 131072 || this.stateGroup == 196608) && this.lastY < 0;
            final int[] lineSamples = fastRise ? computeLinePath(this.baseX + this.centerX() - this.posX, (this.lastY >= 0) ? this.baseY : (this.baseY + this.bounds[1] - this.posY), this.centerX(), (this.velY >= 0) ? this.posY : this.bounds[1]) : computeLinePath(this.baseX + this.centerX() - this.posX, this.baseY, this.centerX(), this.posY);
            // Each sample is packed as x << 16 | y, and index [0] holds the last valid index.
            // Reading starts at index 2, so index 1 is never tested. Only the first blocking cell
            // along the path counts.
            for (int i = 2; i <= lineSamples[0]; ++i) {
                final int tileX = lineSamples[i] >> 16;
                final int tileY = lineSamples[i] & '\uffff';
                final int cellType = GameWorld.getTile(tileX, tileY);
                if (cellType >= 12) {
                    final int cellX = tileX * 20;
                    final int cellY = tileY * 20;
                    int snapX;
                    int snapY;
                    if (isSlope(cellType) && !fastRise) {
                        snapX = cellX + 10;
                        snapY = cellY + 10;
                    } else {
                        // For non-solid hits the leading edge is placed inside the hit cell.
                        // Moving right, the right edge goes to cellX + 1; moving left, the left edge
                        // goes to cellX + 18.
                        snapX = ((this.lastX >= 0) ? (cellX + 1 + (this.posX - this.bounds[2])) : (cellX + 20 - 2 + (this.posX - this.bounds[0])));
                        if (fastRise) {
                            snapY = ((this.lastY >= 0) ? (cellY + 1 + (this.posY - this.bounds[3])) : (cellY + 20 - 2 + (this.posY - this.bounds[1])));
                        }
                        else {
                            snapY = cellY + 1 + (this.posY - this.bounds[3]);
                        }
                    }
                    // Only the axis that crossed the threshold is snapped, so a fast fall does not
                    // also move X.
                    if (fastX) {
                        this.setX(snapX);
                    }
                    if (fastY) {
                        this.setY(snapY);
                    }
                    break;
                }
            }
            this.computeBox();
        }
        final int stepHeight = this.findStepHeight();
        int leftTile = 0;
        final int oldTop = this.bounds[1];
        boolean hitCeiling = false;
        int rightTile = 0;
        int maxLeftTile = 0;
        int maxRightTile = 0;
        int ceilingCell = GameWorld.getTile(this.posX / 20, (this.bounds[1] - 1) / 20);
        int floorCell = GameWorld.getTile(this.posX / 20, (this.bounds[3] + 1) / 20);
        // Swapped so that floorCell is always the cell past the gravity-side edge and ceilingCell
        // the cell past the opposite edge.
        if (gravity < 0) {
            final int tmp = ceilingCell;
            ceilingCell = floorCell;
            floorCell = tmp;
        }
        if (snapVertical) {
            if (floorCell >= 12 && sameSign(this.velY, gravity)) {
                this.posY -= stepHeight;
                if (!sameSign(this.velY, gravity)) {
                    this.velY >>= 1;
                }
            }
            else if (ceilingCell >= 12 && ceilingCell != 23) {
                hitCeiling = true;
                // Pushes the box out of the cell past its top edge. For example, a top at 45 gives
                // (44 % 20) = 4, so it moves 16 to 61, and the row above the top (60) is no longer
                // in the blocked cell. With a negative gravity the cell lies past the bottom edge
                // and the box moves up by the mirrored amount: a bottom at 45 moves 7 to 38.
                this.posY += ((gravity >= 0) ? (20 - (oldTop - 1) % 20) : -((this.bounds[3] + 1) % 20 + 1));
                if (!sameSign(this.velY, gravity)) {
                    this.velY >>= 1;
                }
            }
        }
        this.computeBox();
        boolean leftBlocked = false;
        boolean rightBlocked = false;
        final int leftProbeX = this.bounds[0] - 1;
        final int rightProbeX = this.bounds[2] + 1;
        final int top = this.bounds[1];
        // The rows stop 10 short of the bottom edge so floor and slope cells under the box do not
        // count as side walls.
        final int lowestY = this.bounds[3] - 10;
        for (int row = top / 20; row <= lowestY / 20; ++row) {
            leftTile = GameWorld.getTile(leftProbeX / 20, row);
            if (leftTile > maxLeftTile) {
                maxLeftTile = leftTile;
                if (maxLeftTile >= 12 && !isSlope(maxLeftTile) && maxLeftTile != 23) {
                    leftBlocked = true;
                }
            }
            if (this.type == 0 && leftTile == 20) {
                leftBlocked = true;
            }
            rightTile = GameWorld.getTile(rightProbeX / 20, row);
            if (rightTile > maxRightTile) {
                maxRightTile = rightTile;
                if (maxRightTile >= 12 && !isSlope(maxRightTile) && maxRightTile != 23) {
                    rightBlocked = true;
                }
            }
            if (this.type == 0 && rightTile == 20) {
                rightBlocked = true;
            }
            if (leftBlocked || rightBlocked) {
                break;
            }
        }
        // When both sides or neither side are blocked, no horizontal correction is made.
        if (leftBlocked == rightBlocked) {
            leftBlocked = (rightBlocked = false);
        }
        else if (this.velX > 0) {
            if (rightBlocked) {
                this.posX -= rightProbeX % 20;
                final int stepHeight2 = this.findStepHeight();
                // After a horizontal push the floor height is measured again, and the box is
                // resettled only if it was standing.
                if (snapVertical && floorCell >= 12) {
                    this.posY -= stepHeight2;
                }
            }
            else {
                // Adding 20 keeps the % operand non-negative for probe columns -20..-1. For
                // example, probe 41 gives a shift of 18, so the left edge lands on 60, beside the
                // blocked cell 40..59.
                this.posX += 20 - (leftProbeX + 20) % 20 - 1;
                final int stepHeight3 = this.findStepHeight();
                if (snapVertical && floorCell >= 12) {
                    this.posY -= stepHeight3;
                }
            }
        }
        else if (leftBlocked) {
            this.posX += 20 - (leftProbeX + 20) % 20 - 1;
            final int stepHeight4 = this.findStepHeight();
            if (snapVertical && floorCell >= 12) {
                this.posY -= stepHeight4;
            }
        }
        else {
            // For example, probe 63 gives a shift of 3, so the right edge goes to 59, beside the
            // blocked cell starting at 60.
            this.posX -= rightProbeX % 20;
            final int stepHeight5 = this.findStepHeight();
            if (snapVertical && floorCell >= 12) {
                this.posY -= stepHeight5;
            }
        }
        this.computeBox();
        if (this == GameWorld.hero) {
            tileBelow = floorCell;
            tileLeft = maxLeftTile;
            tileRight = maxRightTile;
            blockedTop = hitCeiling;
            blockedLeft = leftBlocked;
            blockedRight = rightBlocked;
        }
    }

    private void followCamera(final Unit unit) {
        this.updateCamera(unit, 0);
    }

    private void updateCamera(final Unit unit, final int cameraMode) {
        if (unit == GameWorld.hero) {
            int mode = cameraMode;
            final Unit camTarget = GameWorld.hero;
            if (GameWorld.cameraUnit != null) {
                int camX = camTarget.posX - (camTarget.isFacingLeft() ? (Screen.screenWidth * 3 / 4) : (Screen.screenWidth / 4));
                int camY = camTarget.posY - Screen.screenHeight * 3 / 4;
                int camSpeed;
                if (GameWorld.lastTrackX != camTarget.posX) {
                    // Speed ramps through GameWorld.followSpeed while the target moves, faster for large
                    // velX or fastFollow. A still target uses a fixed 10.
                    camSpeed = ((Math.abs(camTarget.velX) > 2816 || Unit.fastFollow) ? boostSpeed(3) : boostSpeed(1));
                }
                else {
                    camSpeed = 10;
                }
                switch (camTarget.stateGroup) {
                    default: {
                        switch (camTarget.state) {
                            case 20: {
                                camX = camTarget.posX - (Screen.screenWidth >> 1);
                                break;
                            }
                            case 206: {
                                camX = camTarget.posX - ((Unit.player.velX < 0) ? (Screen.screenWidth * 3 / 4) : (Screen.screenWidth / 4));
                                break;
                            }
                            case 302:
                            case 303:
                            case 304:
                            case 305: {
                                camY -= 8;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    case 524288: {
                        // Mode 3 skips this whole scrolling block and keeps the position chosen
                        // above.
                        if (mode == 3) {
                            break;
                        }
                        // -86065491 marks axisFlipDelay and axisFlipStart as unset. Once set, axisFlipDelay is a
                        // duration measured from axisFlipStart. Each expiry flips scrollVertical and clears the
                        // timer, and scrollStopped stays true while it is running.
                        if (Unit.axisFlipDelay != -86065491) {
                            if (GameWorld.now() - Unit.axisFlipStart >= Unit.axisFlipDelay) {
                                Unit.scrollVertical = !Unit.scrollVertical;
                                Unit.axisFlipDelay = -86065491;
                                Unit.scrollStopped = false;
                                Unit.scrollCenter = 0;
                            }
                            else {
                                Unit.scrollStopped = true;
                            }
                        }
                        else {
                            Unit.axisFlipStart = GameWorld.now();
                        }
                        int lead = Unit.scrollSpeed;
                        if (Unit.halfScale) {
                            lead = Unit.scrollSpeed >> 1;
                        }
                        if (Unit.scrollVertical) {
                            camY = GameWorld.cameraY + (Unit.scrollStopped ? 0 : (lead >> 8));
                        }
                        else {
                            camX = GameWorld.cameraX + Screen.screenWidth + (lead >> 8);
                        }
                        if (Unit.autoCenter) {
                            if (Unit.scrollVertical) {
                                int leftStop = GameWorld.viewRect[0] + (GameWorld.viewRect[2] - GameWorld.viewRect[0]) / 2;
                                int rightStop = GameWorld.viewRect[0] + (GameWorld.viewRect[2] - GameWorld.viewRect[0]) / 2;
                                int leftTile = -86065491;
                                // Walks outward from the centre until the lookup returns 4 or the
                                // world edge is reached. The counter is post-decremented, so it
                                // ends one step past the matching position.
                                while (leftTile != 4 && leftStop > 0) {
                                    leftTile = tileAtPixel(leftStop--, GameWorld.cameraY + Screen.screenHeight / 2);
                                }
                                int rightTile = -86065491;
                                while (rightTile != 4 && rightStop < GameWorld.worldWidth) {
                                    rightTile = tileAtPixel(rightStop++, GameWorld.cameraY + Screen.screenHeight / 2);
                                }
                                // The view is centred between the two stops. For example, stops at
                                // 100 and 300 give 200 - screenWidth/2.
                                camX = leftStop + (rightStop - leftStop) / 2 - Screen.screenWidth / 2;
                                if (Unit.scrollCenter == 0 || (!Unit.scrollStopped && Unit.axisFlipStart != GameWorld.now())) {
                                    Unit.scrollCenter = camX;
                                }
                                if (camX != Unit.scrollCenter && Unit.camDrift != 0) {
                                    Unit.camDrift = 0;
                                }
                                // A jump in the centre becomes a drift that decays by 1 per call.
                                // For example, old 500 and new 480 give drift 20, so the camera
                                // shows 500, then 499, and so on down to 480.
                                if (Unit.camDrift == 0 && Unit.scrollCenter != 0) {
                                    Unit.camDrift = Unit.scrollCenter - camX;
                                    Unit.scrollCenter = camX;
                                }
                                if (Unit.camDrift != 0) {
                                    camX += Unit.camDrift;
                                    if (Unit.camDrift > 0 && --Unit.camDrift <= 0) {
                                        Unit.camDrift = 0;
                                    }
                                    if (Unit.camDrift < 0 && ++Unit.camDrift >= 0) {
                                        Unit.camDrift = 0;
                                    }
                                }
                            }
                            else {
                                int topStop = camTarget.posY;
                                int bottomStop = camTarget.posY;
                                int topTile = -86065491;
                                while (topTile != 4 && topStop > 0) {
                                    topTile = tileAtPixel(GameWorld.cameraX + Screen.screenWidth / 2, topStop--);
                                }
                                int bottomTile = -86065491;
                                while (bottomTile != 4 && bottomStop < GameWorld.worldHeight) {
                                    bottomTile = tileAtPixel(GameWorld.cameraX + Screen.screenWidth / 2, bottomStop++);
                                }
                                camY = topStop + (bottomStop - topStop) / 2 - Screen.screenHeight / 2;
                                if (Unit.scrollCenter == 0 || (!Unit.scrollStopped && Unit.axisFlipStart != GameWorld.now())) {
                                    Unit.scrollCenter = camY;
                                }
                                if (camY != Unit.scrollCenter && Unit.camDrift != 0) {
                                    Unit.camDrift = 0;
                                }
                                if (Unit.camDrift == 0 && Unit.scrollCenter != 0) {
                                    Unit.camDrift = Unit.scrollCenter - camY;
                                    Unit.scrollCenter = camY;
                                }
                                if (Unit.camDrift != 0) {
                                    camY += Unit.camDrift;
                                    if (Unit.camDrift > 0 && --Unit.camDrift <= 0) {
                                        Unit.camDrift = 0;
                                    }
                                    if (Unit.camDrift < 0 && ++Unit.camDrift >= 0) {
                                        Unit.camDrift = 0;
                                    }
                                }
                            }
                        }
                        else {
                            if (Unit.scrollVertical) {
                                camX = Unit.scrollCenter;
                            }
                            else {
                                camY = Unit.scrollCenter;
                            }
                            Unit.camDrift = 0;
                        }
                        // The speed here follows scrollSpeed: 1280 >> 8 = 5, or 2 with halfScale. It
                        // becomes 0 while scrollStopped is set.
                        camSpeed = Math.abs(Unit.scrollSpeed) >> 8;
                        if (Unit.halfScale) {
                            camSpeed >>= 1;
                        }
                        mode = 0;
                        if (Unit.scrollStopped) {
                            camSpeed = 0;
                        }
                        break;
                    }
                }
                Unit.fastFollow = false;
                Unit leftInner = null;
                Unit leftOuter = null;
                Unit rightInner = null;
                Unit rightOuter = null;
                // viewArea is the current view and cameraRect is the wanted one. A unit touching
                // either can pull the camera.
                Unit.viewArea[0] = GameWorld.cameraX;
                Unit.viewArea[1] = GameWorld.cameraY;
                Unit.viewArea[2] = GameWorld.cameraX + Settings.screenWidth;
                Unit.viewArea[3] = GameWorld.cameraY + Settings.screenHeight;
                Unit.cameraRect[0] = camX;
                Unit.cameraRect[1] = camY;
                Unit.cameraRect[2] = camX + Settings.screenWidth;
                Unit.cameraRect[3] = camY + Settings.screenHeight;
                // activeUnits is read up to its first null entry, so the entries must be packed
                // from the start.
                for (int i = 0; i < Unit.activeUnits.length; ++i) {
                    final Unit anotherUnit = Unit.activeUnits[i];
                    if (anotherUnit == null) {
                        break;
                    }
                    if ((anotherUnit.type == 11 || anotherUnit.type == 56) && anotherUnit.isAlive()) {
                        anotherUnit.computeBox();
                        // The wanted rect's X is rebuilt for each unit, leading toward the side
                        // away from that unit.
                        if (anotherUnit.posX < Unit.player.posX) {
                            Unit.cameraRect[0] = camTarget.posX - Screen.screenWidth * 3 / 4;
                        }
                        else {
                            Unit.cameraRect[0] = camTarget.posX - Screen.screenWidth / 4;
                        }
                        Unit.cameraRect[2] = Unit.cameraRect[0] + Settings.screenWidth;
                        final boolean inView = rectsOverlap(Unit.viewArea, anotherUnit.bounds);
                        final boolean inWanted = rectsOverlap(Unit.cameraRect, anotherUnit.bounds);
                        // Units more than 100 away vertically are ignored unless they are type 56.
                        if ((inView || inWanted) && (Math.abs(anotherUnit.posY - camTarget.posY) < 100 || anotherUnit.type == 56)) {
                            if (anotherUnit.posX > camTarget.posX) {
                                if (rightInner == null || rightInner.bounds[0] > anotherUnit.bounds[0]) {
                                    rightInner = anotherUnit;
                                }
                                if (rightOuter == null || rightOuter.bounds[2] < anotherUnit.bounds[2]) {
                                    rightOuter = anotherUnit;
                                }
                            }
                            else {
                                if (leftInner == null || leftInner.bounds[2] < anotherUnit.bounds[2]) {
                                    leftInner = anotherUnit;
                                }
                                if (leftOuter == null || leftOuter.bounds[0] > anotherUnit.bounds[0]) {
                                    leftOuter = anotherUnit;
                                }
                            }
                        }
                    }
                }
                // If units are found on one side only, that side's outermost unit is tracked. When
                // both sides have units, the decision falls to the pair check below.
                Unit neighbour = (rightOuter == null) ? leftOuter : ((leftOuter == null) ? rightOuter : null);
                if (rightInner != null && leftInner != null) {
                    // If the two inner units, with 10 units of margin each, fit in one box width,
                    // the camera frames both instead of tracking one.
                    if (rightInner.bounds[0] + 10 - (leftInner.bounds[2] - 10) <= Settings.screenWidth) {
                        neighbour = null;
                        if (rectsOverlap(Unit.viewArea, rightInner.bounds) && rectsOverlap(Unit.viewArea, leftInner.bounds)) {
                            camX = GameWorld.cameraX;
                        }
                        else if (rectsOverlap(Unit.cameraRect, rightInner.bounds) && rectsOverlap(Unit.cameraRect, leftInner.bounds)) {
                            camSpeed = boostSpeed(1);
                        }
                        else {
                            camX = rightInner.bounds[2] - leftInner.bounds[0];
                            if (Settings.screenWidth - camX >= 40) {
                                camX = (camTarget.isFacingLeft() ? (leftInner.bounds[0] - 20) : (rightInner.bounds[2] + 20 - Settings.screenWidth));
                                camSpeed = boostSpeed(1);
                            }
                            else {
                                camX = (rightInner.bounds[0] + leftInner.bounds[2] >> 1) - Settings.VIEW_HALF_WIDTH;
                                camSpeed = boostSpeed(1);
                            }
                        }
                    }
                    else {
                        neighbour = ((rightInner.distanceTo(camTarget) < leftInner.distanceTo(camTarget)) ? ((rightOuter == null) ? rightInner : rightOuter) : ((leftOuter == null) ? leftInner : leftOuter));
                    }
                }
                if (neighbour != null) {
                    // The camera leads away from the neighbour, but centres on it when it is
                    // within a quarter screen or is type 55.
                    camX = ((neighbour.posX > camTarget.posX) ? (camTarget.posX - Screen.screenWidth / 4) : (camTarget.posX - Screen.screenWidth * 3 / 4));
                    if (Math.abs(neighbour.posX - camTarget.posX) < Screen.screenWidth >> 2) {
                        camX = neighbour.posX - Settings.VIEW_HALF_WIDTH;
                    }
                    if (neighbour.type == 55) {
                        camX = neighbour.posX - Settings.VIEW_HALF_WIDTH;
                    }
                    camSpeed = boostSpeed(1);
                }
                GameWorld.lastTrackX = camTarget.posX;
                if (camTarget.stateGroup == 524288 && Unit.scrollVertical) {
                    GameWorld.moveCamera(camX, camY, camSpeed, 3, 0);
                }
                else {
                    GameWorld.moveCamera(camX, camY, camSpeed, mode, 0);
                }
            }
            return;
        }
        // Positions this unit a quarter screen behind and three quarters of the screen height
        // above the given unit, then moves the camera there.
        if (GameWorld.cameraUnit != null) {
            if (unit == GameWorld.hero) {
                this.posX = unit.posX - (unit.hasStateFlag(1) ? (Screen.screenWidth * 3 / 4) : (Screen.screenWidth / 4));
            }
            else {
                this.posX = unit.posX - Screen.screenWidth * 3 / 4;
            }
            this.posY = unit.posY - Screen.screenHeight * 3 / 4;
            int speed;
            if (GameWorld.lastTrackX != unit.posX) {
                speed = ((GameWorld.followSpeed < 28) ? ++GameWorld.followSpeed : 28);
            }
            else {
                speed = 10;
            }
            if (unit.velX == 0 && unit == GameWorld.hero) {
                speed = 0;
            }
            GameWorld.lastTrackX = unit.posX;
            GameWorld.moveCamera(this.posX, this.posY, speed, cameraMode, 0);
        }
    }

    private static int boostSpeed(final int amount) {
        // The cap is checked before adding, so followSpeed 27 with amount=3 stores and returns 30.
        return (GameWorld.followSpeed < 28) ? (GameWorld.followSpeed += amount) : 28;
    }

    private static void setGravity(final int newGravity) {
        Unit.gravity = newGravity;
    }

    static boolean trySkipGroupLogic() {
        // A win is refused while the player's stateGroup is 458752.
        if (player.stateGroup == 458752) {
            return false;
        }
        Unit.skipGroupLogic = true;
        return true;
    }

    private static void setSkipStep() {
        Unit.skipStep = true;
    }

    /**
     * A unit in the game world: the player, the other units and the projectiles they fire.
     */


    // ── Unit state machine ───────────────────────────────────────────────────────────────────

    /**
     * Runs the follow-up logic of a move into mode {@code newMode} and state {@code newState} (each
     * -1 when it did not change) for the current mode ({@link #stateGroup}) and state ({@link #state}).
     */
    private void onPlayerStateChange(final int newMode, final int newState) {
        // Cleared on every command. approachTarget and chaseTarget set lockedTarget again when a
        // unit is hovered.
        fireLatched=false;
        lockedTarget=null;
        // Entering mode 131072 resets the offset to gravity, halved by flag bit 4, before the
        // new state is handled.
        switch(newMode) {
            case 131072: {
                if (isSlowed(4)) {
                    this.setAccel(this.accelX, gravity >> 1);
                }
                else {
                    this.setAccel(this.accelX, gravity);
                }
                this.setRepeatTimer(0);
                break;
            }
        }
        switch(this.stateGroup) {
            case 131072: {
                final boolean half = isSlowed(4);
                switch (this.state) {
                    case 200: {
                        if (!this.isOnGround() && !heroOnPlatform) {
                            this.enterState(201);
                            break;
                        }
                        this.playAnimationThen(14, 201);
                        int push = 0;
                        // The 2048 horizontal push applies only while accelerating or braking.
                        // When both hold, braking runs last and clears state flag 1.
                        if (upLeftHeld || upRightHeld) {
                            push = 2048;
                        }
                        if (upLeftHeld) {
                            this.setStateFlag(1);
                        }
                        if (upRightHeld) {
                            this.clearStateFlag(1);
                        }
                        GameWorld.playSound(42);
                        // Only directions strictly between 256 and 512 use the curve, e.g. 384
                        // passes (384 << 16) / 768 = 32768.
                        if (gravity < 768 - (1 << 8) && gravity > 768 - (2 << 8)) {
                            final int rot = Screen.sqrt((gravity << 16) / 768);
                            this.moveBy(push * rot >> 8, rot * -4352 >> 8);
                        }
                        else {
                            // With flag bit 4 both the push and the lift are halved, -4352
                            // becoming -2176.
                            this.moveBy(half ? (push >> 1) : push, half ? -2176 : -4352);
                        }
                        break;
                    }
                    case 201: {
                        this.playAnimation(15);
                        break;
                    }
                    case 202:
                    case 204: {
                        this.playAnimationThen((this.getAnimation() == 62) ? 61 : 16, 203);
                        break;
                    }
                    case 203: {
                        this.playAnimation(17);
                        break;
                    }
                    case 205: {
                        this.setAccel(0, this.accelY);
                        this.restartAnimationThen(3, 202);
                        this.setVelocity(actionArg2, actionArg3);
                        // State 6 in mode 524288 uses 32 instead.
                        hurtTimer = 16;
                        this.addHealth(-actionArg1);
                        if (this.getHealth() <= 0) {
                            this.enterState(458752, 701);
                        }
                        spawnEmpty(-6, 0, 0).stateGroup = 6;
                        GameWorld.playSound(41);
                        break;
                    }
                }
                return;
            }
            case 524288: {
                switch (this.state) {
                    case 0: {
                        this.resetMotion();
                        this.playAnimation(100);
                        break;
                    }
                    case 1: {
                        if (hovered != null) {
                            this.approachTarget(120, 1);
                            break;
                        }
                        this.playAnimation(100);
                        break;
                    }
                    case 3: {
                        this.approachTarget(107, 0);
                        this.launchRocket(0,107);
                        break;
                    }
                    case 6: {
                        this.restartAnimationThen(132, 0);
                        this.resetMotion();
                        hurtTimer = 32;
                        this.addHealth(-actionArg1);
                        if (this.getHealth() <= 0) {
                            this.enterState(458752, 701);
                        }
                        GameWorld.playSound(41);
                        spawnEmpty(-6, 0, 0).stateGroup = 6;
                        break;
                    }
                    case 17: {
                        if (hovered != null) {
                            this.approachTarget(120, 0);
                            break;
                        }
                        this.playAnimationThen(100, 0);
                        break;
                    }
                }
                return;
            }
        }
        switch (this.state) {
            case 0: {
                this.resetMotion();
                if (this.getPrevState() != 3 && this.getPrevState() != 8) {
                    this.playAnimation(0);
                    return;
                }
                // Coming back from state 3 or 8, animations below 47 continue at the one 13 higher
                // (26 gives 39) and the others 6 higher (47 gives 53).
                if (this.getAnimation() < 47) {
                    this.playAnimation(this.getAnimation() + 39 - 26);
                }
                else {
                    this.playAnimation(this.getAnimation() + 58 - 52);
                }
                return;
            }
            case 1: {
                if (rightHeld) {
                    this.clearStateFlag(1);
                }
                else if (leftHeld) {
                    this.setStateFlag(1);
                }
                // Flag bit 4 halves the step, as in state 9 and in the lift of state 200.
                final int walkSpeed = isSlowed(4) ? 1408 : 2816;
                this.setAccel(0, 0);
                this.playAnimation(1);
                this.moveBy(walkSpeed, 0);
                return;
            }
            case 2: {
                this.playAnimationThen(0, 0);
                return;
            }
            case 3: {
                this.resetMotion();
                this.chaseTarget(26, -86065491);
                this.fireAt(0, 26);
                this.stats[40] = 0;
                ++this.phase;
                return;
            }
            case 4: {
                this.resetMotion();
                this.playAnimationThen(18, 0);
                return;
            }
            case 5: {
                skipStep = true;
                this.playAndQueueState(7, 65536, 0);
                return;
            }
            case 6: {
                if (lastAction == 1028) {
                    this.addFlag(Integer.MIN_VALUE);
                }
                this.restartAnimationThen(3, 0);
                this.resetMotion();
                hurtTimer = 16;
                this.addHealth(-actionArg1);
                if (this.getHealth() <= 0) {
                    this.enterState(458752, 701);
                }
                GameWorld.playSound(41);
                spawnEmpty(-6, 0, 0).stateGroup = 6;
                return;
            }
            case 7: {
                this.playAnimation(1);
                return;
            }
            case 8: {
                return;
            }
            case 9: {
                this.setAccel(0, 0);
                this.playAnimationThen(8, 10);
                this.stepAndCollide(true);
                // Turn back when blocked on the facing side.
                if (this.isFacingRight() ? blockedRight : blockedLeft) {
                    this.enterState(11);
                    return;
                }
                this.moveBy(isSlowed(4) ? 1792 : 3584, 0);
                GameWorld.playSound(43);
                return;
            }
            case 10: {
                this.playAnimation(9);
                return;
            }
            case 11: {
                this.resetMotion();
                this.playAnimationThen(10, 0);
                return;
            }
            case 14: {
                this.resetMotion();
                this.playAnimationThen(12, 0);
                return;
            }
            case 17: {
                this.resetMotion();
                this.playAnimation(0);
                return;
            }
            case 302: {
                skipStep = true;
                skipGroupLogic = false;
                // Coming from 305, this uses the same 13-higher mapping as state 0.
                if (this.getPrevState() == 305) {
                    this.playAnimation(this.getAnimation() + 39 - 26);
                }
                this.resetMotion();
                return;
            }
            case 305: {
                this.chaseTarget(75, 302);
                this.fireAt(1, 75);
                return;
            }
            case 701: {
                GameWorld.playSound(40);
                hurtTimer = 0;
                trySkipGroupLogic();
                this.resetMotion();
                // Level mode 2 ends in state 706, which creates the cursor; other levels go to
                // 702.
                if (GameWorld.levelModes[GameWorld.currentLevel] == 2) {
                    this.playAnimationThen(131, 706);
                    return;
                }
                this.playAnimationThen(4, 702);
                return;
            }
            case 702: {
                this.playAnimation(5);
                GameWorld.changeState(GameWorld.DEAD);
                return;
            }
            case 703: {
                GameWorld.playSound(40);
                hurtTimer = 0;
                this.playAnimation(6);
                // Ensures a vertical step when none was set.
                if (this.velY == 0) {
                    this.velY = 768;
                }
                this.setAccel(0, 768);
                break;
            }
            case 706: {
                this.spawnExplosion();
                return;
            }
            default:
                break;
        }
    }

    // ── Event and physics handlers ───────────────────────────────────────────────────────────

    /** Handles the event {@code event}; ids below 1000 are ignored. */
    private void handlePlayerMessage(final int event) {
        if (event < 1000) {
            return;
        }
        // Every id from 1000 on reads actionSource, so it must be non-null then. children needs at least
        // two slots when actionSource has type 3.
        if (actionSource.type==3){
            children[1]=actionSource;
        }
        switch (event) {
            case 1003:
            case 1028: {
                if (this.stateGroup == 393216 || this.stateGroup == 196608 || this.stateGroup == 131072) {
                    // Damage applies only once hurtTimer has run out, and it restarts the count at
                    // 16. In these three modes an event arriving while it still runs does nothing.
                    if (hurtTimer<=0){
                        hurtTimer=16;
                        this.addHealth(-actionArg1);
                        if (getHealth() <= 0) {
                            // Mode 196608 goes straight to state 702 and so skips the sound and
                            // trySkipGroupLogic of state 701.
                            if (this.stateGroup==196608){
                                this.enterState(458752, 702);
                            }
                            else{
                                this.enterState(458752, 701);
                            }
                        }
                        GameWorld.playSound(41);
                        spawnEmpty(-6, 0, 0).enterState(6, -86065491);
                        break;
                    }
                }
                else if (player.stateGroup==524288){
                    this.enterState(524288, 6);
                }
                else{
                    this.enterState(65536, 6);
                }
                break;
            }
            case 1006: {
                if (player.stateGroup==524288){
                    this.enterState(524288, 6);
                }
                else{
                    this.enterState(131072, 205);
                }
                break;
            }
            case 1012: {
                if (this.state == 10) {
                    if (this.velX != 0) {
                        this.phase = 2;
                        break;
                    }
                    break;
                }
                break;
            }
            case 1014: {
                applyFlags(2);
                break;
            }
            case 1019: {
                applyFlags(4);
                break;
            }
            case 1020: {
                applyFlags(8);
                break;
            }
            case 1025: {
                if (hurtTimer<=0){
                    hurtTimer=16;
                    this.addHealth(-actionArg1);
                    GameWorld.playSound(41);
                    if (getHealth() <= 0) {
                        this.enterState(458752, 701);
                        break;
                    }
                    // The hit animation replays on the player in its current state, while the
                    // damage above is taken by this unit.
                    player.playAnimationThen(3, player.state);
                    break;
                }
                break;
            }
            case 1033: {
                // Both 1033 and 1034 keep the previous stat 35 in stat 38. Stat 35 selects the
                // shot kind that tryFire reads, and 1034 sets it to 0.
                this.stats[36] = actionArg2;
                this.stats[38] = this.stats[35];
                this.stats[35] = actionArg1;
                break;
            }
            case 1034: {
                this.stats[38] = this.stats[35];
                this.stats[35] = 0;
                break;
            }
        }
    }

    /** Returns whether flag bit 4 is set in {@link #activeFlags}; the argument is not used. */
    private static boolean isSlowed(final int bit) {
        return (activeFlags & 4) != 0;
    }

    /**
     * Adds flag bits. Unless blocked, bit 0x80 turns on half scale and bit 2 updates the
     * gravity; bit 4 sets the player's scale unless bit 8 is also given.
     */
    private static void applyFlags(int newFlags) {
        // Bits only accumulate here; this method never clears any.
        activeFlags |= newFlags;
        // The test covers the whole new mask, so one blocked bit in newFlags skips the half-scale
        // and gravity effects of every bit in it. The bit 4 scale change further down ignores
        // prevActiveFlags.
        if ((newFlags & prevActiveFlags)==0) {
            if((newFlags & 0x80)!=0) {
                halfScale=true;
            }
            if ((newFlags & 2) != 0) {
                // A negative value sets Y to one less than the box top and sets state flag 2. A
                // positive one sets Y to one past the box bottom and clears the flag. Each runs
                // only when the flag actually changes, and the box is rebuilt so later reads of
                // bounds see the new position.
                if (actionArg1 < 0) {
                    if (!player.hasStateFlag(2)) {
                        player.setY(player.bounds[1] - 1);
                        player.setStateFlag(2);
                        player.computeBox();
                    }
                }
                else if (player.hasStateFlag(2)) {
                    player.setY(player.bounds[3] + 1);
                    player.clearStateFlag(2);
                    player.computeBox();
                }
                // Small values count whole units and large ones hundredths, both shifted left by
                // 8. For example, actionArg1 3 gives 768 and 300 gives 76800 / 100 = 768. A
                // value of -3 gives -768, which flips the view below.
                gravity = ((Math.abs(actionArg1) <= 32) ? (actionArg1 << 8) : (actionArg1 << 8) / 100);
                if (gravity < 0) {
                    GameWorld.onGravityInverted();
                }
                else {
                    GameWorld.onGravityNormal();
                }
                if (player.stateGroup == 131072) {
                    player.setAccel(0, gravity);
                }
                else if (player.state == 3) {
                    player.enterState(0);
                }
            }
        }
        // Bit 8 ends the call before the scale step, so it keeps bit 4 from changing playerScale
        // in the same call.
        if ((newFlags & 8) != 0) {
            return;
        }
        if ((newFlags & 4) != 0) {
            // The player gets 128 in mode 327680 and in states 0, 1, 9, 10 and 11, and 256
            // otherwise.
            if (player.stateGroup==327680||player.state==1||player.state==0||player.state==9||player.state==10||player.state==11){
                playerScale=128;
            }
            else{
                playerScale=256;
            }
        }
    }

    // ── Input polling ────────────────────────────────────────────────────────────────────────

    /**
     * Toggles each of the direction switches 1–9 whose mapped key was pressed and, while
     * free movement is on, moves the controlled unit (or the hovered unit) with the keys.
     */
    static void updateInput() {
        if (Screen.isPressed(6)) {
            GameWorld.controlHovered=!GameWorld.controlHovered;
        }
        for (int j = 1; j < 10; j++) {
            // The shift binds after the subtraction, so switch j tests bit j - 1 and listens to
            // key j + 6: switch 1 to key 7, switch 9 to key 15.
            final int mask = 1 << j - 1;
            boolean input=false;
            if ((mask & 0x1) != 0x0) {
                input|=Screen.isPressed(7);
            }
            if ((mask & 0x2) != 0x0) {
                input|=Screen.isPressed(8);
            }
            if ((mask & 0x4) != 0x0) {
                input|=Screen.isPressed(9);
            }
            if ((mask & 0x8) != 0x0) {
                input|=Screen.isPressed(10);
            }
            if ((mask & 0x10) != 0x0) {
                input|=Screen.isPressed(11);
            }
            if ((mask & 0x20) != 0x0) {
                input|=Screen.isPressed(12);
            }
            if ((mask & 0x40) != 0x0) {
                input|=Screen.isPressed(13);
            }
            if ((mask & 0x80) != 0x0) {
                input|=Screen.isPressed(14);
            }
            if ((mask & 0x100) != 0x0) {
                input|=Screen.isPressed(15);
            }
            if ((mask & 0x400) != 0x0) {
                input|=Screen.isPressed(7);
            }
            if (input) {
                Unit.keyToggles[j] = !Unit.keyToggles[j];
            }
        }
        Unit subject=GameWorld.controlledUnit;
        if (GameWorld.freeMove){
            if (GameWorld.controlHovered && hovered!=null){
                subject=hovered;
            }
            // Both steps are cleared on each call, so releasing the keys stops the unit. Key 10
            // wins over 12 and key 8 over 14 when both are held.
            subject.velX=0;
            subject.velY=0;
            if (Screen.isHeld(10)){
                subject.velX=-4096;
            }
            else if (Screen.isHeld(12)){
                subject.velX=4096;
            }
            if (Screen.isHeld(8)){
                subject.velY=-4096;
            }
            else if (Screen.isHeld(14)){
                subject.velY=4096;
            }
            subject.applyMovement();
            // The camera follows only the player.
            if (subject==player){
                player.updateCamera(player,0);
            }
            GameWorld.view.moveAndRefresh();
        }
    }

    /** Moves with {@code anim}, turned toward the hovered unit when it is within 3 steps. */
    private void approachTarget(final int anim, final int nextState) {
        final int fromX = this.centerX();
        final int fromY = getAnchorY(this);
        int toX;
        int toY = fromY;
        // With no hovered unit the aim point is 200 ahead on the side given by isFacingRight, at the
        // unit's own anchor height.
        if (this.isFacingRight()) {
            toX = fromX + 200;
        }
        else {
            toX = fromX - 200;
        }
        if (this==player){
            this.acquireTarget(true);
        }
        if (hovered!=null){
            lockedTarget=hovered;
            toX=getTargetX(hovered);
            toY=getTargetY(hovered);
        }
        int angle;
        // angleToStep runs only when a unit is hovered. Its result is kept only within 3 of anim;
        // otherwise anim is used unchanged.
        if (hovered==null||Math.abs((angle = angleToStep(toX - fromX, toY - fromY, anim, 15 * Screen.fullCircle / 360))-anim)>3){
            angle = anim;
        }
        this.playAnimationThen(angle, nextState);
    }


    /** Spawns a projectile from the current frame's route point, aimed at the hovered unit. */
    private void launchRocket(final int part, final int baseAnim) {
        if(this==player){
            acquireTarget(true);
        }
        if (this.controller.sprite.partCount(this.controller.sprite.frameIndex(this.getAnimation(), this.controller.index)) > 0) {
            final int[] rect = this.partBox(Unit.rectBuf, 0);
            // The sum is taken before the shift, so this is the midpoint of the route rectangle,
            // e.g. 10 and 30 give 20.
            final int originX = rect[0] + rect[2] >> 1;
            final int originY = rect[1] + rect[3] >> 1;
            // One step of 15/360 of Screen.fullCircle is taken per animation below 107, e.g.
            // animation 105 gives two steps. The sign follows gravity.
            int angle = (107 - this.getAnimation()) * (15 * Screen.fullCircle / 360);
            if (gravity < 0) {
                angle = -angle;
            }
            final int rightSide = (originX >= this.centerX()) ? 1 : 0;
            // Without a target the angle is zeroed before the mirror below, so a shot from the
            // left side still goes at Screen.DEG_180.
            if (hovered==null){
                angle=0;
            }
            if (rightSide==0){
                angle=Screen.DEG_180-angle;
            }
            // Java's % keeps the sign of the left operand, so a negative angle stays negative
            // here.
            angle %= Screen.fullCircle;
            final int[] offset = offsetAt(35, angle);
            final Unit projectile = this.spawnProjectile(originX - offset[0], originY - offset[1], angle, 0);
            projectile.rotateTowards(6, angle, 15 * Screen.fullCircle / 360);
            GameWorld.playSound(11);
            projectile.hitsWall();
        }
    }


    // ── Target geometry ──────────────────────────────────────────────────────────────────────

    /** True when the hovered unit is of type 11, at most 45 apart and on about the same bottom line. */
    private boolean isTargetAdjacent() {
        // The gap runs between facing box edges. It is the hovered left edge minus this right edge
        // when the hovered unit is further right, the reverse when it is further left, and 0 when
        // posX is equal.
        return this.hovered !=null && this.hovered.type==11 && (((this.hovered.posX - this.posX)>0)?(this.hovered.bounds[0]- this.bounds[2]):(((this.hovered.posX - this.posX)<0)?(this.bounds[0]-this.hovered.bounds[2]):(0))) + (this.hovered.centerX() > this.centerX()?(((this.hovered.velX>>8)-(this.velX>>8))):(-((this.hovered.velX>>8)-(this.velX>>8)))) <= 45 && Math.abs(this.hovered.bounds[3] - this.bounds[3]) <= 20;
    }

    /** Returns true for the states 200 and 201. */
    private static boolean isRisingState(final int stateId) {
        switch (stateId) {
            case 200:
	        case 201:
                return true;
            default:
                return false;
        }
    }

    private static int getTargetX(Unit unit){
        switch(unit.type){
            case 1:
                if(unit.isFacingRight()){
                    return(unit.bounds[2] - 10);
                }
                return(unit.bounds[0] + 10);
            default:
                return(unit.centerX());
        }
    }

    private static int getTargetY(Unit unit){
        switch(unit.type) {
            case 1:
                // Bottom line snapped to the 20-pixel grid, shifted like the player's anchor.
                return((isWalkableAt(unit.posX,unit.bounds[3])?(unit.bounds[3]):(unit.bounds[3] + 20))/20*20+(getAnchorY(player)-player.bounds[3]));

            default:
                if (player.stateGroup==524288){
                    return(unit.centerY());
                }
                // Same flip as getAnchorY, with an inset of 14.
                if (gravity>=0){
                    return(unit.bounds[1] + 14);
                }
                return(unit.bounds[3] - 14);
        }
    }

    private static int getAnchorX(Unit unit) {
        return unit.centerX();
    }

    /**
     * The anchor sits 10 inside the top of the box while gravity is not negative and 10 inside
     * the bottom when it is, matching the view flip in applyFlags.
     */
    private static int getAnchorY(Unit unit){
        if (gravity>=0){
            return(unit.bounds[1] + 10);
        }
        return(unit.bounds[3] - 10);
    }


    // ── Enemy / projectile AI ────────────────────────────────────────────────────────────────

    /** Moves with a direction turned from {@code baseAnim} toward the hovered unit. */
    private void chaseTarget(final int baseAnim, final int nextState) {
        final int fromX=this.centerX();
        final int fromY = getAnchorY(this);
        int aim;
        int toY=fromY;
        if(this.isFacingRight()){
            aim = fromX + 200;
        }
        else {
            aim = fromX - 200;
        }
        if (hovered!=null){
            lockedTarget=hovered;
            aim=getTargetX(hovered);
            toY=getTargetY(hovered);
        }
        // Animations 33–45 map down by 13 onto 20–32, e.g. 40 becomes 27, and 20–32 are kept. So
        // in modes 65536 and 393216 without firePressed the choice stays in 20–32 and skips the angle
        // search below. 33–38 are refined toward the hovered unit only while there is one.
        if ((stateGroup==65536||stateGroup==393216)&&(firePressed==false)){
            if (getAnimation()>=33&&getAnimation()<=45){
                int current = getAnimation();
                if (current>=33&&current<=38&&hovered!=null){
                    current=nearestAimFrame(current);
                }
                this.playAnimationThen(current + 26 - 39, nextState);
                return;
            }
            if (getAnimation()>=20&&getAnimation()<=32) {
                this.playAnimationThen(this.getAnimation(), nextState);
                return;
            }
        }
        aim = angleToStep(aim - fromX, toY - fromY, baseAnim, 15 * Screen.fullCircle / 360);
        // Values 20–25 here are animations 33–38 shifted down by 13. They are shifted up, passed
        // through nearestAimFrame and shifted back.
        if (aim+39-26>=33&&aim+39-26<=38){
            aim=nearestAimFrame(aim+39-26)-39+26;
        }
        // Rows are found as (bottom + 1) / 20 * 20, so bottoms of 19 and 39 fall into rows 20 and
        // 40. On the same row 27 is added, e.g. 22 becomes 49, inside the 47–52 range that tryFire
        // aims from 53.
        if(baseAnim == 26 && aim < 26) {
            // Same 20-pixel row as the hovered unit.
            if(hovered != null && ( hovered.bounds[3] + 1) / 20 * 20 == (this.bounds[3] + 1) / 20 * 20 ) {
                aim += 27;
            }
        }
        this.playAnimationThen(aim, nextState);
    }

    // ── Projectile / beam logic ──────────────────────────────────────────────────────────────

    /**
     * Spawns a projectile from the player's route point when the frame of animation
     * {@code anim} has more than {@code part} points.
     */
    private void tryFire(final int part, int baseAnim, final int anim, final int frame, final int spread) {
        // With half scale on, firing is skipped on odd frames, halving the rate unless firePressed is
        // set.
        if(halfScale&& (GameWorld.tick&1)==1&&(firePressed==false) ) {
            return;
        }
        // Animations 47–52 all aim from 53, so animation 50 gives three steps of 15/360 of
        // Screen.fullCircle.
        if(anim>=47&&anim<=52) {
            baseAnim=53;
        }
        if (this.controller.sprite.partCount(this.controller.sprite.frameIndex(anim, frame)) > part) {
            final int[] rect = player.partBoxAt(Unit.rectBuf, anim, frame, part);
            final int originX = rect[0] + rect[2] >> 1;
            final int originY = rect[1] + rect[3] >> 1;
            int step = (baseAnim - anim) * (15 * Screen.fullCircle / 360);
            if (gravity < 0) {
                step = -step;
            }
            if (((originX >= this.centerX()) ? 1 : 0) == 0) {
                step = Screen.DEG_180 - step;
            }
            final int[] offset = offsetAt(35, step);
            final Unit projectile = this.spawnProjectile(originX - offset[0], originY - offset[1], step, spread);
            this.stats[37] = GameWorld.tick;
            switch (this.stats[35]) {
                case 1: {
                    useAmmo();
                    GameWorld.playSound(34);
                    break;
                }
                // Type 3 returns early, so its projectile is not rotated and sound 11 is not
                // played. Type 1 counts down and then falls through to both.
                case 3: {
                    projectile.playAnimation(12);
                    useAmmo();
                    GameWorld.playSound(44);
                    return;
                }
            }
            projectile.rotateTowards(6, step, 15 * Screen.fullCircle / 360);
            GameWorld.playSound(11);
        }
    }

    /** Counts down the player's stat 36 and sends event 1034 once it runs out. */
    private static void useAmmo(){
        // Stat 36 holds the shot count loaded from actionArg2 by event 1033. Reaching zero or below sets
        // fireLockTimer to 5 before event 1034 clears stat 35.
        player.stats[36]--;
        if (player.stats[36]<=0){
            fireLockTimer=5;
            player.runAction(1034,-1,-1,-1,player);
        }
    }

    /** Fires from the current animation and frame. */
    private void fireAt(final int part, final int baseAnim) {
        this.tryFire(part, baseAnim, this.getAnimation(), this.controller.index,0);
    }

    // Game object shared by units, triggers and target markers.
    // Covers target selection, target marker behaviour and trigger handling.


	// targetingOverride: bit 2 forces every candidate distance to -100, bit 4 turns off the line-of-sight check.

	// Picks the closest visible unit in front of this one and puts a target marker on it.
	private void acquireTarget(boolean sameFacing) {
		// While a locked target exists but is flagged 4096 or dead, outside mode 524288 and with
		// firePressed lowered, the scan is skipped and hovered and targetMarker keep their
		// previous values.
		if (player.stateGroup != 524288 && !firePressed && lockedTarget != null
				&& (lockedTarget.hasStateFlag(4096) || !lockedTarget.isAlive())) {
			return;
		}
		int bestDist = 35344;
		Unit best = null;
		int count = 0;
		Unit candidate;
		for (int i = 0; i < activeUnits.length && (candidate = activeUnits[i]) != null; i++) {
			if (candidate.isShootable()) {
				boolean visible = true;
				boolean facing = isFacingRight();
				if (!sameFacing) {
					facing = !facing;
				}
				// Behind the unit, a candidate stays visible only in a narrow band of 262 to 270
				// degrees, or 270 to 278 on the mirrored side. Degrees are scaled to
				// Screen.fullCircle units before comparing.
				if (facing && centerX() > candidate.centerX()) {
					int angle = angleTo(centerX(), getAnchorY(this), getTargetX(candidate), getTargetY(candidate));
					if (angle < 262 * Screen.fullCircle / 360
							|| angle > 270 * Screen.fullCircle / 360) {
						visible = false;
					}
				} else if (!facing && centerX() < candidate.centerX()) {
					int angle = angleTo(centerX(), getAnchorY(this), getTargetX(candidate), getTargetY(candidate));
					if (angle > 278 * Screen.fullCircle / 360
							|| angle < 270 * Screen.fullCircle / 360) {
						visible = false;
					}
				}
				// In mode 524288 the candidate must also be in sight and within 45 degrees of the
				// facing direction: at most 45 or at least 315 when facing, 135 to 225 otherwise.
				if (player.stateGroup == 524288) {
					if (candidate.isInSightOf(this)) {
						int angle = angleTo(centerX(), getAnchorY(this), getTargetX(candidate), getTargetY(candidate));
						if (facing && angle < 315 * Screen.fullCircle / 360 && angle > 45 * Screen.fullCircle / 360) {
							visible = false;
						}
						if (!facing && (angle < 135 * Screen.fullCircle / 360 || angle > 225 * Screen.fullCircle / 360)) {
							visible = false;
						}
					} else {
						visible = false;
					}
				}
				// A candidate that fails the checks loses its marker slot, so a stale marker is
				// not left on it.
				if (!visible) {
					int slot = childrenOffset(candidate.type, 2);
					if (candidate.children[slot] != null) {
						candidate.children[slot] = null;
					}
				} else {
					boolean inView = candidate.handleEvent(7, -1, -1);
					int dx = candidate.centerX() - centerX();
					int dy = candidate.centerY() - centerY();
					int distSq = dx * dx + dy * dy;
					boolean checkLine = true;
					// Units that answer event 7 are tested against the window: the whole rect
					// normally, a single point in mode 524288. Others decide for themselves
					// through event 8 with the squared distance.
					boolean eligible = inView
							? player.stateGroup != 524288 ? rectInWindow(candidate.bounds) : pointInWindow(candidate.bounds)
							: candidate.handleEvent(8, distSq, -1);
					// The override is applied after eligibility is decided. Forcing -100 only
					// affects ranking: every distance ties, and the strict less-than keeps the
					// first accepted candidate.
					if (targetingOverride != -1) {
						if ((targetingOverride & 2) != 0) {
							distSq = -100;
						}
						if ((targetingOverride & 4) != 0) {
							checkLine = false;
						}
					}
					if (!eligible) {
						int slot = childrenOffset(candidate.type, 2);
						if (candidate.children[slot] != null) {
							candidate.children[slot] = null;
						}
					} else if (candidate.isAlive()) {
						boolean lineBlocked = false;
						// Tiles on the line to the candidate, count in [0], each packed as x << 16 | y.
						int[] tiles = computeLinePath(centerX(), getAnchorY(this), getTargetX(candidate), getTargetY(candidate));
						// A tile below 20 never blocks, except tile 1 in mode 524288. A blocking
						// tile whose centre (tile * 20 + 10) lies inside the candidate's bounds is
						// ignored only when the override clears checkLine.
						for (int t = 1; t <= tiles[0]; t++) {
							int tileX = tiles[t] >> 16;
							int tileY = tiles[t] & 0xffff;
							if (GameWorld.getTile(tileX, tileY) < 20) {
								if (player.stateGroup != 524288) {
									continue;
								}
								if (GameWorld.getTile(tileX, tileY) != 1) {
									continue;
								}
							}
							if (checkLine || !pointInRect(tileX * 20 + 10, tileY * 20 + 10, candidate.bounds)) {
								lineBlocked = true;
								break;
							}
						}
						if (!lineBlocked) {
							if (best == null) {
								best = candidate;
								bestDist = distSq;
							} else if (distSq < bestDist) {
								best = candidate;
								bestDist = distSq;
							}
							targetCandidates[count++] = candidate;
						}
					}
				}
			}
		}
		hovered = best;
		if (best != null) {
			int slot = childrenOffset(best.type, 2);
			// A marker flagged 4096 is dropped so that a fresh one is allocated below.
			if (best.children[slot] != null && best.children[slot].hasStateFlag(4096)) {
				best.children[slot] = null;
			}
			if (best.children[slot] == null) {
				int markerType = best.type == 1 ? 11 : 5;
				Unit marker = allocate(-3, getTargetX(best), getTargetY(best), markerType, 0, GameWorld.frames[6]);
				marker.playAnimationThen(markerType, 1);
				// updateTargetMarker follows the unit stored in children[0].
				marker.children[0] = best;
				if (isFacingLeft()) {
					marker.setStateFlag(1);
				}
				// State flag 2 means the marker should be shown. updateTargetMarker reads and
				// clears it on every update, so a marker that this method does not flag again
				// hides itself.
				marker.addFlag(2);
				marker.keepAlive();
				best.children[childrenOffset(best.type, 2)] = marker;
				marker.listOrder = 400;
			} else {
				best.children[slot].addFlag(2);
				best.children[slot].keepAlive();
			}
			// hovered is best here, so this is the slot that was just filled.
			targetMarker = best.children[childrenOffset(hovered.type, 2)];
			return;
		}
		targetMarker = null;
	}

	// Target marker: follows the unit it marks and shows or hides itself.
	private void updateTargetMarker() {
		// State flag 1 remembers whether the marker is currently shown, and flag 2 is the request
		// for this update.
		boolean shown = hasFlag(2);
		removeFlag(2);
		Unit marked = children[0];
		switch (state) {
			case 0:
				{
					if (shown && !hasFlag(1)) {
						if (marked.type != 1) {
							playAnimationThen(0, 1);
						}
						addFlag(1);
					} else if (!shown && hasFlag(1)) {
						playAnimationThen(5, 1);
						removeFlag(1);
						if (targetMarker != null) {
							// On hiding, the marker jumps to the current target marker's position
							// so that it animates out from there.
							setPos(targetMarker.posX, targetMarker.posY);
						}
					}
					// Once the intro animation ends, the marker steps one frame and idles in state
					// 1.
					if (controller.isFinished()) {
						playAnimation(getAnimation() + 1);
						enterState(1);
					}
					// Targets are shifted by 8 because movement works in fixed point with 8
					// fractional bits.
					steerTo(getTargetX(marked) << 8, getTargetY(marked) << 8, 10240, 5120, true, true);
					applyMovement();
					refreshBox();
					return;
				}
			case 1:
				{
					if (shown && !hasFlag(1)) {
						if (marked.type != 1) {
							playAnimation(1);
						}
						addFlag(1);
						if (targetMarker != null) {
							setPos(targetMarker.posX, targetMarker.posY);
						}
					} else if (!shown && hasFlag(1)) {
						playAnimationThen(6, 1);
						removeFlag(1);
					}
					steerTo(getTargetX(marked) << 8, getTargetY(marked) << 8, 10240, 5120, true, true);
					applyMovement();
					refreshBox();
					break;
				}
			default:
				break;
		}
	}

	// Among the aiming frames 33..38 next to the given one, returns the one pointing closest to the nearest target.
	private int nearestAimFrame(int frame) {
		int bestDiff = Integer.MAX_VALUE;
		int best = frame;
		for (int candidate = Math.max(33, frame - 1); candidate <= Math.min(38, frame + 1); candidate++) {
			int[] rect = player.partBoxAt(rectBuf, candidate + 26 - 39, 0, 0);
			// Frames 33..38 map to frame rects 20..25, and the angle is measured from the rect
			// centre.
			int angle = angleTo(rect[0] + rect[2] >> 1, rect[1] + rect[3] >> 1,
					getTargetX(hovered), getTargetY(hovered));
			// Each frame is 15 degrees apart: frame 33 is 90 degrees and frame 38 is 15.
			int frameAngle = (39 - candidate) * (15 * Screen.fullCircle / 360);
			if (isFacingLeft()) {
				// When flipped, frame angles are mirrored about 180, and target angles past 270
				// clamp to 180. Unflipped, target angles past 180 clamp to 0.
				frameAngle = Screen.DEG_180 - frameAngle;
				if (angle > Screen.DEG_270) {
					angle = Screen.DEG_180;
				}
			} else if (angle > Screen.DEG_180) {
				angle = 0;
			}
			if (Math.abs(angle - frameAngle) < bestDiff) {
				bestDiff = Math.abs(angle - frameAngle);
				best = candidate;
			}
		}
		return best;
	}

	// Converts a direction into a step index around base, one step per stepAngle.
	private static int angleToStep(int dx, int dy, int base, int stepAngle) {
		// dy is negated, and a negative direction negates it back. The lower half is then folded
		// up, and its sign is reapplied to the step.
		int y = -dy;
		if (gravity < 0) {
			y = -y;
		}
		boolean negative = false;
		if (y < 0) {
			y = -y;
			negative = true;
		}
		int angle = 0;
		if (dx != 0) {
			if (y > 0) {
				angle = angleOf(dx, y);
			}
		} else {
			angle = y >= 0 ? Screen.DEG_90 : Screen.DEG_270;
		}
		// Angles from 90 plus one step upward are mirrored, so left and right share step indices.
		if (angle >= Screen.DEG_90 + stepAngle) {
			angle = Screen.DEG_180 - angle;
		}
		// Adding half a step rounds to the nearest step. With stepAngle = DEG_90 / 4, an angle
		// just below DEG_90 + stepAngle rounds to 5 and is clamped to 4.
		int step = (angle + (angle > 0 ? stepAngle >> 1 : -stepAngle >> 1)) / stepAngle;
		if (step == Screen.DEG_90 / stepAngle + 1) {
			step = Screen.DEG_90 / stepAngle;
		}
		if (negative) {
			step = -step;
		}
		return base + step;
	}

	// Returns whether any signal selected by mask is raised; clear resets the selected ones.
	private static boolean keysPressed(int mask, boolean clear) {
		// Every selected bit is visited without short-circuiting, so clear resets all selected
		// signals, not only the first raised one.
		boolean raised = false;
		if ((mask & 1) != 0) {
			raised |= upLeftPressed;
			upLeftPressed &= !clear;
		}
		if ((mask & 2) != 0) {
			raised |= upPressed;
			upPressed &= !clear;
		}
		if ((mask & 4) != 0) {
			raised |= upRightPressed;
			upRightPressed &= !clear;
		}
		if ((mask & 8) != 0) {
			raised |= leftPressed;
			leftPressed &= !clear;
		}
		if ((mask & 0x10) != 0) {
			raised |= firePressed;
			firePressed &= !clear;
		}
		if ((mask & 0x20) != 0) {
			raised |= rightPressed;
			rightPressed &= !clear;
		}
		if ((mask & 0x40) != 0) {
			raised |= downLeftPressed;
			downLeftPressed &= !clear;
		}
		if ((mask & 0x80) != 0) {
			raised |= downPressed;
			downPressed &= !clear;
		}
		if ((mask & 0x100) != 0) {
			raised |= downRightPressed;
			downRightPressed &= !clear;
		}
		// Bits 0x200 and 0x400 read keys live and are never cleared.
		if ((mask & 0x400) != 0) {
			raised |= Screen.isHeld(16);
		}
		if ((mask & 0x200) != 0) {
			raised |= Screen.isHeld(6);
		}
		return raised;
	}

	// Trigger that switches to the area given in attributes[9].
	private boolean handleLevelTrigger(int event) {
		if (event == 1004) {
			// State flags 2 and 4 are passed as they are, and flag 8 is passed inverted. The
			// switch trigger passes flag 8 uninverted.
			boolean stateBit2 = hasFlag(2);
			if (hasFlag(1)) {
				GameWorld.prepareTransition();
			}
			boolean stateBit4 = hasFlag(4);
			boolean withoutBit8 = !hasFlag(8);
			GameWorld.loadArea(GameWorld.areaForId(attributes[9]), stateBit2, stateBit4, withoutBit8);
			// Flag 16 re-arms through state 2, which waits for the link to leave; otherwise the
			// trigger is retired.
			if (hasFlag(16)) {
				enterState(2);
			} else {
				finish();
			}
			return true;
		}
		if (event == -1) {
			// The link comes from the id in attributes[8], or is the hero when that id is 0 or
			// less.
			if (children[0] == null) {
				if (attributes[8] > 0) {
					children[0] = find(attributes[8]);
				} else {
					children[0] = GameWorld.hero;
				}
			}
			if (attributes[3] == 1) {
				setStateFlag(32768);
			}
			return true;
		}
		if (event != 0) {
			return true;
		}
		// Flag 64 retires the trigger once player.stats[34] reaches the last level.
		if (hasFlag(64) && player.stats[34] == GameWorld.levelCount - 1) {
			finish();
			return true;
		}
		Unit link = children[0];
		switch (state) {
			case 0:
				{
					boolean triggered = false;
					switch (attributes[3]) {
						case 0:
							if (rectsOverlap(link.bounds, bounds)) {
								triggered = true;
							}
							break;
						case 1:
							// Mode 1 polls only once phase reaches 5 and resets phase after each
							// poll. With no link, it fires at once.
							if (phase >= 5) {
								if (link == null) {
									triggered = true;
								} else {
									triggered = isTargetCleared(link);
								}
								phase = 0;
							}
							break;
						case 2:
							if (rectsOverlap(link.bounds, bounds) && keysPressed(attributes[10], true)) {
								triggered = true;
							}
							break;
						case 5:
							if (rectsOverlap(GameWorld.viewRect, bounds)) {
								triggered = true;
							}
							break;
						default:
							break;
					}
					if (triggered) {
						// Flag 32 defers firing to state 1 until the player is ready.
						boolean waitForPlayer = hasFlag(32) && !player.isShootable();
						if (!waitForPlayer) {
							runAction(1004, 0, 0, 0, this);
							break;
						}
						enterState(1);
					}
					break;
				}
			case 1:
				if (player.isShootable()) {
					runAction(1004, 0, 0, 0, this);
				}
				break;
			case 2:
				if (!rectsOverlap(link.bounds, bounds)) {
					enterState(0);
				}
				break;
			default:
				break;
		}
		return true;
	}

	// An area (type 17) is cleared when no live unit stands in it; any other unit when it is gone.
	private static boolean isTargetCleared(Unit area) {
		boolean cleared;
		if (area.type == 17) {
			area.computeBox();
			int inside = 0;
			// roomUnits is read up to its first null entry. Bounds are refreshed first so that
			// positions are tested against the current area.
			for (int i = 0; i < roomUnits.length && roomUnits[i] != null; i++) {
				Unit unit = roomUnits[i];
				if (unit.isEnemy() && !unit.hasStateFlag(4096) && !unit.hasStateFlag(32) && unit.isAlive()
						&& pointInRect(unit.posX, unit.posY, area.bounds)) {
					inside++;
				}
			}
			cleared = inside == 0;
		} else {
			cleared = area.hasStateFlag(4096) || area.isEnemy() && !area.isAlive() || area.hasStateFlag(32);
		}
		return cleared;
	}

	// Trigger that forwards its event from attributes[10..13] to another unit.
	private boolean handleEventTrigger(int event, int arg) {
		switch (event) {
			case -2:
			case -1:
				{
					if (children[0] == null) {
						if (attributes[8] > 0) {
							children[0] = find(attributes[8]);
						} else {
							children[0] = GameWorld.hero;
						}
					}
					if (attributes[3] == 1) {
						setStateFlag(32768);
					}
					int forwarded = attributes[10];
					// Forwarding one of these events makes the trigger repeatable: flag 1 sends it
					// back to state 0 after firing instead of retiring it.
					if (forwarded == 15 || forwarded == 41 || forwarded == 42 || forwarded == 46 || forwarded == 57 || forwarded == 70) {
						addFlag(1);
						setStateFlag(32768);
					}
					// Event 41 forces mode 4, which tests the link's position rather than its
					// bounds.
					if (forwarded == 41) {
						attributes[3] = 4;
					}
					break;
				}
			case 0:
				if (hasFlag(64) && player.stats[34] == GameWorld.levelCount - 1) {
					finish();
					break;
				}
				switch (state) {
					case 0:
						{
							Unit link = children[0];
							boolean triggered = false;
							switch (attributes[3]) {
								case 0:
									if (GameWorld.levelModes[GameWorld.currentLevel] == 2 && link == null) {
										if (rectsOverlap(GameWorld.viewRect, bounds)) {
											triggered = true;
										}
										break;
									}
									if (link != null && rectsOverlap(link.bounds, bounds)) {
										triggered = true;
									}
									break;
								case 1:
									if (phase >= 5) {
										triggered = isTargetCleared(link);
										phase = 0;
									}
									break;
								case 4:
									triggered = pointInRect(link.posX, link.posY, bounds);
									break;
								case 5:
									if (rectsOverlap(GameWorld.viewRect, bounds)) {
										triggered = true;
									}
									break;
								default:
									break;
							}
							if (triggered) {
								boolean waitForPlayer = hasFlag(32) && !player.isShootable();
								if (!waitForPlayer) {
									runAction(1004, 0, 0, 0, this);
								} else {
									enterState(1);
								}
							}
							return true;
						}
					case 1:
						if (player.isShootable()) {
							runAction(1004, 0, 0, 0, this);
						}
						return true;
					default:
						return true;
				}
			case 3:
			case 4:
				if (arg == 32) {
					int sign = attributes[11];
					// A positive attributes[11] matches event 3 and a negative one matches event
					// 4. Zero matches neither, which gives wanted frame 0.
					boolean matches = sign > 0 && event == 3 || sign < 0 && event == 4;
					int wantedFrame = matches ? 2 : 0;
					if (attributes[10] == 41) {
						Unit unit;
						for (int i = 0; i < activeUnits.length && (unit = activeUnits[i]) != null; i++) {
							// The unit's attributes[8] is compared with this trigger's unitId.
							if (unit.type == 5 && overlapsCurrentRoom(unit) && unit.getAnimation() >= 0 && unit.getAnimation() <= 3 && unit.attributes[8] == unitId
									&& unit.getAnimation() != wantedFrame && unit.state != 1) {
								unit.enterState(3);
							}
						}
					}
				}
				break;
			case 1004:
				{
					Unit receiver;
					// Event 99 addresses a trigger. Otherwise an id of 0 or less means the player,
					// and an unresolved receiver falls back to the link.
					if (attributes[10] == 99) {
						receiver = findTrigger(attributes[9]);
					} else if (attributes[9] <= 0) {
						receiver = player;
					} else {
						receiver = find(attributes[9]);
					}
					if (receiver == null) {
						receiver = children[0];
					}
					receiver.runAction(attributes[10], attributes[11], attributes[12], attributes[13], this);
					if (hasFlag(1)) {
						enterState(0);
						break;
					}
					finish();
					break;
				}
			default:
				break;
		}
		return true;
	}

	// Trigger that moves the hero to the linked destination.
	private boolean handleWarpTrigger(int event) {
		if (event != -1 && event != -2) {
			if (event == 2) {
				return true;
			}
			if (event != 0) {
				return true;
			}
			Unit hero = GameWorld.hero;
			Unit destination = children[0];
			Unit partner = children[1];
			switch (state) {
				case 0:
					if (GameWorld.levelModes[GameWorld.currentLevel] == 2 && rectsOverlap(GameWorld.viewRect, bounds)) {
						if (destination == null) {
							return false;
						}
						int x = destination.bounds[0];
						int y = hero.posY + (destination.posY - posY);
						// Screen x includes a lead of velX >> 8, so the camera keeps the hero
						// at the same place on screen after the jump.
						int screenX = hero.posX + (hero.velX >> 8) - GameWorld.cameraX;
						hero.setPos(x, y);
						GameWorld.moveCamera(x - screenX, scrollCenter + (destination.posY - posY), -1, 3, 2);
						GameWorld.refreshView();
						break;
					}
					if (rectsOverlap(GameWorld.hero.bounds, bounds)) {
						boolean facingRight = destination.isFacingRight();
						// The exit is snapped to the 20-pixel grid beside the destination. With
						// bounds[2] = 87, x = 100 facing right; with bounds[0] = 87, x = 80 facing
						// left. With bounds[3] = 95, y = 79.
						int x = facingRight ? destination.bounds[2] / 20 * 20 + 20 : destination.bounds[0] / 20 * 20;
						int y = destination.bounds[3] / 20 * 20 - 1;
						if (hasFlag(64)) {
							hero.setPos(x, y);
							updateCamera(hero, 0);
						} else {
							hero.enterState(65536, 7);
							hero.refreshBox();
							if (facingRight) {
								hero.clearStateFlag(1);
							} else {
								hero.setStateFlag(1);
							}
							hero.setPos(x, y);
							// 2816 in 8-bit fixed point is 11 pixels per update while the hero
							// walks out in state 7.
							hero.velX = facingRight ? 2816 : -2816;
							GameWorld.moveCamera(x - Settings.VIEW_HALF_WIDTH, y - Settings.VIEW_HALF_HEIGHT - (Settings.VIEW_HALF_HEIGHT >> 1), -1, 3, 2);
							GameWorld.playSound(25);
						}
						destination.enterState(1);
						if (partner != null) {
							partner.enterState(5);
						}
						if (destination.children[1] != null) {
							destination.children[1].enterState(4);
						}
					}
					break;
				case 1:
					// State 1 is set on this unit by the warp that sent the hero here, and it
					// re-arms once the hero leaves state 7.
					if (hero.state != 7) {
						enterState(0);
						if (children[1] != null && children[1].state != 6) {
							children[1].enterState(5);
						}
					}
					break;
				default:
					break;
			}
			return true;
		}
		// Unlike the other triggers, a missing id leaves the link null rather than falling back to
		// the hero.
		if (children[0] == null && attributes[8] > 0) {
			children[0] = find(attributes[8]);
		}
		if (children[1] == null && attributes[9] > 0) {
			children[1] = find(attributes[9]);
		}
		return true;
	}

	// Trigger that fires once its linked unit touches it and the configured signals are raised.
	private boolean handleSwitchTrigger(int event) {
		switch (event) {
			case -1:
				if (children[0] == null) {
					if (attributes[8] > 0) {
						children[0] = find(attributes[8]);
					} else {
						children[0] = GameWorld.hero;
					}
				}
				return true;
			case 0:
				{
					Unit link = children[0];
					switch (state) {
						case 0:
							{
								if (rectsOverlap(link.bounds, bounds)) {
									enterState(1);
								}
								break;
							}
						case 1:
							{
								boolean linkReady = true & !(hasFlag(32) && !link.isShootable());
								// Signals are only tested here, not cleared. An attributes[10] of
								// 0 needs no signal.
								boolean fire = linkReady & !(attributes[10] != 0 && !keysPressed(attributes[10], false));
								if (fire) {
									runAction(1004, 0, 0, 0, this);
									break;
								}
								if (!hasFlag(64) && !hasFlag(128)) {
									break;
								}
								if (hasFlag(64)) {
									unhideIfOnScreen();
								}
								Unit child = getChild(0);
								if (child != null) {
									// The hint is placed 30 pixels above the top of the link's
									// bounds.
									child.setPos(children[0].posX, children[0].bounds[1] - 30);
									child.keepAlive();
								}
								break;
							}
						case 2:
							// Flag 256 re-arms at once; otherwise the trigger waits until the link
							// leaves.
							if (!hasFlag(256) && !rectsOverlap(link.bounds, bounds) || hasFlag(256)) {
								enterState(0);
							}
							break;
						default:
							break;
					}
					break;
				}
			case 2:
				switch (state) {
					case 1:
						{
							if (!hasFlag(64) && !hasFlag(128)) {
								break;
							}
							if (hasFlag(64)) {
								unhideIfOnScreen();
							}
							// Index of the lowest signal bit in attributes[10], at most 9.
							int bit = 0;
							for (int mask = 1; bit < 9 && (attributes[10] & mask) == 0; mask <<= 1, bit++) {}
							spawnSprite(children[0].posX, children[0].bounds[1] - 30, bit + 5, 0);
							break;
						}
					default:
						break;
				}
				break;
			case 1004:
				{
					if (attributes[9] > 0) {
						Unit receiver = findTrigger(attributes[9]);
						if (receiver != null) {
							receiver.fireTrigger(this);
						} else {
							boolean stateBit2 = hasFlag(2);
							if (hasFlag(1)) {
								GameWorld.prepareTransition();
							}
							boolean stateBit4 = hasFlag(4);
							boolean stateBit8 = hasFlag(8);
							GameWorld.loadArea(GameWorld.areaForId(attributes[9]), stateBit2, stateBit4, stateBit8);
						}
					}
					if (hasFlag(16)) {
						enterState(2);
					} else {
						finish();
					}
					return true;
				}
			default:
				break;
		}
		return true;
	}


    public final void runAction(int action, int arg1, int arg2, int arg3, Unit source) {
        lastAction = action;
        actionArg1 = arg1;
        actionArg2 = arg2;
        actionArg3 = arg3;
        actionSource = source;
        switch (action) {
            case 1:
                activate();
                return;
            case 2:
                clearStateFlag(32);
                return;
            case 3:
                setStateFlag(32);
                return;
            case 4:
                {
                    handleEvent(1029, -1, -1);
                    return;
                }
            case 5:
                {
                    handleEvent(1022, -1, -1);
                    return;
                }
            case 6:
                {
                    Unit next;
                    // The successor is read before runAction is called, so the walk still reaches
                    // the rest of the list if the action unlinks the current unit.
                    for (Unit unit = lists[1]; unit != null; unit = next) {
                        next = unit.nextInList;
                        if (!unit.hasStateFlag(32) && !unit.hasStateFlag(4096) && unit.type == 13) {
                            unit.runAction(4, arg1, arg2, arg3, source);
                        }
                    }
                    break;
                }
            case 7:
                {
                    Unit next;
                    for (Unit unit = lists[1]; unit != null; unit = next) {
                        next = unit.nextInList;
                        if (!unit.hasStateFlag(32) && !unit.hasStateFlag(4096) && unit.type == 1 && unit.state == 6) {
                            unit.runAction(4, arg1, arg2, arg3, source);
                        }
                    }
                    break;
                }
            case 8:
                {
                    boolean clearFirst = arg2 != 0;
                    boolean lowBit = (arg3 & 1) != 0;
                    if (clearFirst) {
                        GameWorld.clearMessages();
                    }
                    boolean highBit = (arg3 & 2) != 0;
                    GameWorld.showMessage(GameWorld.getText(attributes[9]), lowBit, highBit, true);
                    GameWorld.showMessage(GameWorld.getText(arg1), lowBit, highBit, true);
                    return;
                }
            case 9:
                player.addFlag(1);
                return;
            case 13:
                GameWorld.triggerEffect(29);
                return;
            case 14:
                // arg1 of -1 stops panning and releases the lock flags. 0, 3, 6 and 9 pick the
                // sign of the pan speed and the flag to add, and a non-zero arg2 replaces the
                // default magnitude of 3. Any other arg1 leaves panSpeed alone but still sets or
                // clears flag 8 from arg3.
                if (arg1 == -1) {
                    GameWorld.panSpeed = 0;
                    GameWorld.focusUnit.removeFlag(attrFlags);
                    resetMotion();
                    removeFlag(attrFlags);
                    if (type == 74) {
                        enterState(2);
                        return;
                    }
                    break;
                }
                if (arg1 == 0) {
                    GameWorld.panSpeed = -3;
                    if (arg2 != 0) {
                        GameWorld.panSpeed = -arg2;
                    }
                    addFlag(4);
                } else if (arg1 == 3) {
                    GameWorld.panSpeed = 3;
                    if (arg2 != 0) {
                        GameWorld.panSpeed = arg2;
                    }
                    addFlag(2);
                } else if (arg1 == 6) {
                    GameWorld.panSpeed = 3;
                    if (arg2 != 0) {
                        GameWorld.panSpeed = arg2;
                    }
                    addFlag(4);
                } else if (arg1 == 9) {
                    GameWorld.panSpeed = -3;
                    if (arg2 != 0) {
                        GameWorld.panSpeed = -arg2;
                    }
                    addFlag(2);
                }
                if (arg3 == 1) {
                    addFlag(8);
                    return;
                }
                removeFlag(8);
                return;
            case 15:
                {
                    player.handleEvent(1012, 0, 0);
                    return;
                }
            case 20:
                player.addFlag(32);
                return;
            case 41:
                {
                    player.handleEvent(1014, arg1 << 8, 0);
                    return;
                }
            case 42:
                {
                    player.handleEvent(1019, arg1 << 8, 0);
                    return;
                }
            case 45:
                {
                    Unit unit;
                    // activeUnits is treated as null-terminated: the scan stops at the first
                    // empty slot even if later slots are filled.
                    for (int i = 0; i < activeUnits.length && (unit = activeUnits[i]) != null; i++) {
                        if (unit.type == 11 || unit.type == 37 || unit.type == 36 || unit.type == 77) {
                            unit.listOrder = 100;
                            unit.enterState(65536, 114);
                        }
                    }
                    break;
                }
            case 46:
                {
                    player.handleEvent(1020, arg1 << 8, 0);
                    return;
                }
            case 49:
                // Toggles autoCenter. The offsets are zeroed only when centring is switched
                // back on.
                autoCenter = !autoCenter;
                if (autoCenter) {
                    scrollCenter = 0;
                    camDrift = 0;
                    return;
                }
                break;
            case 50:
                {
                    debugMode = !debugMode;
                    // Shifting by 8 multiplies by 256, so arg1 of 5 gives 1280, the initial
                    // scrollSpeed.
                    scrollSpeed = arg1 << 8;
                    return;
                }
            case 51:
                axisFlipDelay = arg1;
                // arg2 of 1 forces the speed positive and 0 forces it negative. Any other value
                // keeps the current sign and only changes the target.
                if (arg2 == 1) {
                    scrollSpeed = Math.abs(scrollSpeed);
                }
                if (arg2 == 0) {
                    scrollSpeed = -Math.abs(scrollSpeed);
                    return;
                }
                break;
            case 52:
                scrollStopped = !scrollStopped;
                return;
            case 58:
                {
                    Unit label = allocate(-13, 0, 0, 0, 0, GameWorld.frames[13]);
                    label.stats[0] = arg1;
                    label.stats[1] = 0;
                    GameWorld.frames[69].layoutText(GameWorld.lookupString(1 + GameWorld.currentLevel, arg1), null);
                    label.stats[2] = Frame.textWidth + 10;
                    label.stats[3] = arg2;
                    label.setStateFlag(768);
                    label.enterState(1);
                    label.listOrder = 1001;
                    return;
                }
            case 64:
                {
                    GameWorld.transitionPending = true;
                    GameWorld.transitionTarget = arg1;
                    GameWorld.startTransition(0, 1 + GameWorld.currentLevel, arg2, arg3);
                    return;
                }
            case 65:
                recentering = true;
                recentersLeft = arg1;
                recenterDistance = arg2;
                // The start time is taken from the same clock that scrollVertical selects, so the
                // delay is measured against that clock.
                if (scrollVertical) {
                    recenterOrigin = GameWorld.cameraY;
                    return;
                }
                recenterOrigin = GameWorld.cameraX;
                return;
            case 66:
                {
                    enterState(65536, 114);
                    return;
                }
            case 69:
                if (arg1 == 1) {
                    player.enterState(65536, 0);
                    return;
                }
                if (arg1 == 0) {
                    player.enterState(524288, 0);
                    autoCenter = !autoCenter;
                    scrollSpeed = arg2 << 8;
                    if (autoCenter) {
                        scrollCenter = 0;
                        camDrift = 0;
                        return;
                    }
                }
                break;
            case 70:
                applyFlags(128);
                return;
            case 71:
                return;
            case 99:
                fireTrigger(this);
                return;
            default:
                // Unlisted actions of 1000 and above are passed on as events to this unit. Smaller
                // unlisted codes do nothing.
                if (action >= 1000) {
                    handleEvent(action, -1, -1);
                }
                break;
        }
    }

    // Script action 1: (re)activates this unit with event -1, the create/restart event that
    // restartAll sends to every list-1 unit. A removed unit (4096) is skipped, as there.
    private void activate() {
        if (!hasStateFlag(4096)) {
            handleEvent(-1, 0, 0);
        }
    }

    private void fireTrigger(Unit source) {
        if (!hasStateFlag(4096)) {
            int targetId = attributes[2];
            Unit receiver = targetId == -1 ? null : find(targetId);
            // A target id of -1, or an id that find() does not find, falls back to the unit that
            // caused the trigger.
            if (receiver == null) {
                receiver = source;
            }
            receiver.runAction(attributes[3], attributes[4], attributes[5], attributes[6], source);
            // A one-shot trigger disables itself after firing
            if ((attributes[1] & 1) != 0) {
                setStateFlag(4096);
            }
        }
        // The linked chain runs even when this trigger is already disabled by flag 4096. Only its
        // own action is skipped.
        fireLinked(source, attributes[7]);
    }

    /**
     * A target id of zero or below ends the chain. A trigger with that id is fired first.
     * Otherwise the unit with that id reacts by its type, and any other type shows the text with
     * the same index as the id.
     */
    private static void fireLinked(Unit source, int targetId) {
        if (targetId <= 0) {
            return;
        }
        Unit trigger = findTrigger(targetId);
        if (trigger != null) {
            trigger.fireTrigger(source);
            return;
        }
        Unit receiver = find(targetId);
        if (receiver != null) {
            if (receiver.type == 2) {
                receiver.runAction(1004, 0, 0, 0, source);
                return;
            }
            // Type 3 units only respond while they have flag 1, and then flag 32 is toggled.
            if (receiver.type == 3 && receiver.hasFlag(1)) {
                if (receiver.hasStateFlag(32)) {
                    receiver.clearStateFlag(32);
                    return;
                }
                receiver.setStateFlag(32);
                return;
            }
            GameWorld.showNotice(GameWorld.getText(targetId));
        }
    }

    /**
     * Always returns true. Only event 0 saves, and only while the trigger is enabled and overlaps
     * the active unit.
     */
    private boolean handleCheckpointEvent(int event) {
        switch (event) {
            case -2:
            case -1:
                return true;
            default:
                {
                    if (hasStateFlag(4096)) {
                        return true;
                    }
                    if (event != 0) {
                        return true;
                    }
                    if (!rectsOverlap(bounds, GameWorld.hero.bounds)) {
                        return true;
                    }
                    // Each value is cast to short, so only its low 16 bits reach checkpointBuffer,
                    // axisFlipStart included.
                    Screen.writeShort(checkpointBuffer, 0, (short) unitId);
                    Screen.writeShort(checkpointBuffer, 2, (short) GameWorld.hero.posX);
                    Screen.writeShort(checkpointBuffer, 4, (short) GameWorld.hero.posY);
                    Screen.writeShort(checkpointBuffer, 6, (short) GameWorld.hero.listOrder);
                    Screen.writeShort(checkpointBuffer, 8, (short) attributes[7]);
                    Screen.writeShort(checkpointBuffer, 10, (short) (GameWorld.hero.hasStateFlag(1) ? 1 : 0));
                    // The option settings are only stored for levels of mode 2
                    if (GameWorld.levelModes[GameWorld.currentLevel] == 2) {
                        Screen.writeShort(checkpointBuffer, 27, (short) (fastFollow ? 1 : 0));
                        Screen.writeShort(checkpointBuffer, 29, (short) scrollCenter);
                        Screen.writeShort(checkpointBuffer, 31, (short) (autoCenter ? 1 : 0));
                        Screen.writeShort(checkpointBuffer, 33, (short) (debugMode ? 1 : 0));
                        Screen.writeShort(checkpointBuffer, 35, (short) (scrollVertical ? 1 : 0));
                        Screen.writeShort(checkpointBuffer, 37, (short) axisFlipDelay);
                        Screen.writeShort(checkpointBuffer, 39, (short) (int) axisFlipStart);
                        Screen.writeShort(checkpointBuffer, 41, (short) (scrollStopped ? 1 : 0));
                        Screen.writeShort(checkpointBuffer, 43, (short) scrollSpeed);
                    }
                    // The checkpoint retires itself (flag 4096, tested above) before the
                    // records are written, so it saves only once.
                    finish();
                    Unit unit = lists[1];
                    GameWorld.resetUnitRecords();
                    // The 42 stats take 4 bytes each at offsets 0 to 164, so the extra fields
                    // begin at 168, ending with a short at 188.
                    for (int i = 0; i < 42; i++) {
                        Screen.writeInt(GameWorld.saveData, 0 + (i << 2), player.stats[i]);
                    }
                    Screen.writeInt(GameWorld.saveData, 168, player.flags);
                    Screen.writeInt(GameWorld.saveData, 172, player.attrFlags);
                    Screen.writeInt(GameWorld.saveData, 176, activeFlags);
                    Screen.writeInt(GameWorld.saveData, 180, prevActiveFlags);
                    Screen.writeInt(GameWorld.saveData, 184, (int) GameWorld.playTime);
                    Screen.writeShort(GameWorld.saveData, 188, (short) GameWorld.savedStage);
                    for (; unit != null; unit = unit.nextInList) {
                        // && binds tighter than ||, so this records every unit with a positive id
                        // other than the active unit, and always records the focus unit, whatever
                        // its id.
                        if (unit.unitId > 0 && unit != GameWorld.hero || unit == GameWorld.focusUnit) {
                            GameWorld.recordUnit(unit);
                        }
                    }
                    Unit item = lists[2];
                    GameWorld.resetItemRecords();
                    if (item != null) {
                        for (; item != null; item = item.nextInList) {
                            if (item.unitId > 0 && item != GameWorld.hero || item == GameWorld.focusUnit) {
                                GameWorld.recordItem(item);
                            }
                        }
                    }
                    return true;
                }
        }
    }

    private boolean runLever(int event, int newState) {
        int frame = this.controller.animation;
        switch (event) {
            case -1:
                if (children[0] == null) {
                    children[0] = find(attributes[6]);
                }
                setStateFlag(32768);
                break;
            case 0:
                if (getCountdown() > 0) {
                    setCountdown(getCountdown() - 1);
                }
                switch (state) {
                    case 1:
                    case 3:
                        flushPending();
                        break;
                    case 2:
                        // In state 2 the switch returns by itself once it is off frame
                        // attributes[3] and elapsed reaches attributes[7] × 1000. A negative
                        // attributes[7] turns this off.
                        if (frame != attributes[3] && attributes[7] >= 0 && elapsed >= attributes[7] * 1000) {
                            enterState(1);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // Only states 1 and 3 are answered with whether the queue is empty. Every other
                // state falls through to return true.
                if (newState != 1 && newState != 3) {
                    break;
                }
                if (getCountdown() <= 0) {
                    return true;
                }
                return false;
            case 2:
                switch (state) {
                    case 0:
                        playAnimation(frame - 1);
                        break;
                    case 1:
                    case 3:
                        {
                            setCountdown(Settings.SWITCH_DELAY);
                            int current = this.controller.animation;
                            // Only state 1 fires links: attributes[8] when leaving frame
                            // attributes[3], attributes[9] from any other frame.
                            if (state == 1) {
                                if (current == attributes[3]) {
                                    fireLinked(this, attributes[8]);
                                } else {
                                    fireLinked(this, attributes[9]);
                                }
                            }
                            // Step to the previous frame within the current group of four
                            playAnimationThen((current / 4 << 2) + (current % 4 + 3) % 4, current == attributes[3] ? 2 : 0);
                            break;
                        }
                    case 2:
                        playAnimation(frame - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 1002:
                {
                    enterState(1);
                    break;
                }
            default:
                break;
        }
        return true;
    }

    private Unit getCarrier() {
        return children[childrenOffset(type, 3)];
    }

    private void updateCarrying() {
        updatePlatform(true, true, true, 0);
    }

    private void updatePlatform(boolean allowLanding, boolean allowGrab, boolean allowPush, int reserved) {
        Unit rider = GameWorld.hero;
        // The link is kept on both sides: the platform's slot holds the rider, and the rider's
        // carrier slot holds the platform.
        boolean carrying = this.children[childrenOffset(type, 4)] == rider;
        int riderState = rider.state;
        if (carrying) {
            // Move the rider along with the platform
            rider.setX(posX - baseX + rider.posX);
            // Vertical following happens only for type 6 with flag 1, while the rider has no
            // vertical speed and the platform moves down.
            if (type == 6 && hasFlag(1) && rider.velY == 0 && posY > baseY) {
                rider.setY(posY - baseY + rider.posY);
            }
        }
        if (!carrying) {
            boolean landed = false;
            boolean grabbed = false;
            boolean push = false;
            int[] box = riderBox;
            box[0] = rider.bounds[0];
            box[1] = rider.bounds[1];
            box[2] = rider.bounds[2];
            box[3] = rider.bounds[3];
            // A landing needs the platform's top edge to lie within the rider's vertical span, and
            // the rider must not be in a locked state.
            if (allowLanding && !isRisingState(riderState) && rectsOverlap(box, bounds) && bounds[1] >= box[1] && bounds[1] <= box[3]) {
                landed = true;
            }
            if (!landed) {
                int[] grabBox = riderBox;
                grabBox[0] = rider.bounds[0] - 10;
                grabBox[1] = rider.bounds[1] - 20;
                grabBox[2] = rider.bounds[2] + 10;
                grabBox[3] = rider.bounds[3] - 20;
                if (allowGrab && (rider.velX != 0 || isRisingState(riderState)) && rectsOverlap(grabBox, bounds) && bounds[1] >= grabBox[1] && bounds[1] <= grabBox[3]
                        && (rider.isFacingRight() && rider.posX < bounds[0] || rider.isFacingLeft() && rider.posX > bounds[2])) {
                    grabbed = true;
                }
            }
            if (!landed && !grabbed) {
                push = allowPush;
            }
            if (landed) {
                this.children[childrenOffset(type, 4)] = rider;
                rider.children[childrenOffset(rider.type, 3)] = this;
                if (rider.stateGroup != 196608) {
                    if (rider.state == 203) {
                        rider.enterState(65536, 4);
                    } else {
                        rider.enterState(65536, 0);
                    }
                } else {
                    rider.landOnPlatform();
                }
                // This puts the rider's bottom 3 below the platform top. With posY 100, bottom 110
                // and top 105, posY becomes 98 and the bottom 108.
                rider.setY(rider.posY - rider.bounds[3] + bounds[1] + 3);
            } else if (grabbed) {
                this.children[childrenOffset(type, 4)] = rider;
                rider.children[childrenOffset(rider.type, 3)] = this;
                // The rider is placed 1 inside the platform edge it is facing.
                rider.setX(rider.isFacingRight() ? bounds[0] + 1 : bounds[2] - 1);
                rider.shiftY(bounds[1] + 1, rider.bounds[3]);
                rider.resetMotion();
                rider.enterState(65536, 5);
            } else if (push) {
                pushOut(false);
            }
        } else if (carrying) {
            if (allowLanding && rectsOverlap(rider.bounds, bounds)) {
                if (rider.getCarrier() == null) {
                    rider.children[childrenOffset(rider.type, 3)] = this;
                    // The platform's slot is filled here whenever the rider has no carrier, so the
                    // next call takes the carrying branch again.
                    this.children[childrenOffset(type, 4)] = rider;
                    if (rider.velY > 0) {
                        rider.enterState(65536, 0);
                    }
                }
                if (!isRisingState(riderState) && rider.state != 5) {
                    heroOnPlatform = true;
                    rider.setY(rider.posY - rider.bounds[3] + bounds[1] + 3);
                } else {
                    heroOnPlatform = false;
                }
            } else {
                // The link is cut from both sides once the boxes stop overlapping. The rider's
                // carrier is cleared only if it points at this platform, so a link to another
                // platform survives.
                this.children[childrenOffset(type, 4)] = null;
                if (rider.getCarrier() == this) {
                    rider.children[childrenOffset(rider.type, 3)] = null;
                    heroOnPlatform = false;
                }
            }
        }
        // The player counts as above the platform within half its width of posX and up to 160
        // above posY. A width of 60 allows 30 each side.
        if (player.posX >= posX - (bounds[2] - bounds[0] >> 1) && player.posX <= posX + (bounds[2] - bounds[0] >> 1) && player.posY <= posY && player.posY >= posY - 160) {
            player.stats[11] = bounds[1];
        }
    }

    // Landing of a rider in mode 196608 (hook states 300-305), whose mode updatePlatform keeps:
    // as when the hook's flight (304) reaches the ground, the motion stops and landing animation
    // 61 plays before the queued (65536, 0).
    private void landOnPlatform() {
        resetMotion();
        playAndQueueState(61, 65536, 0);
    }

    private void pushOut(boolean strict) {
        boolean movePlatform = false;
        Unit rider = GameWorld.hero;
        // + binds tighter than >>, so this is the midpoint: edges 40 and 100 give 70.
        int platformCenter = bounds[0] + bounds[2] >> 1;
        int riderCenter = rider.bounds[0] + rider.bounds[2] >> 1;
        // A zero-width platform never pushes.
        if (bounds[0] != bounds[2] && rectsOverlap(bounds, rider.bounds)) {
            if (riderCenter <= platformCenter && rider.velX > 0) {
                rider.posX -= rider.bounds[2] - bounds[0];
                // Dividing by 20 turns pixel positions into tile column and row.
                int column = (rider.bounds[0] - (rider.bounds[2] - bounds[0])) / 20;
                int row = rider.bounds[1] / 20;
                // Tiles from 12 up are solid: the platform gives way instead
                if (GameWorld.getTile(column, row) >= 12 && velX < 0) {
                    setX(baseX);
                }
            } else if (riderCenter >= platformCenter && rider.velX < 0) {
                rider.posX += bounds[2] - rider.bounds[0];
                int column = (rider.bounds[2] + (bounds[2] - rider.bounds[0])) / 20;
                int row = rider.bounds[1] / 20;
                if (GameWorld.getTile(column, row) >= 12 && velX > 0) {
                    setX(baseX);
                }
            } else if (movePlatform) {
                if (riderCenter <= platformCenter) {
                    posX += rider.bounds[2] - bounds[0];
                } else {
                    posX -= bounds[2] - rider.bounds[0];
                }
            } else if (riderCenter <= platformCenter) {
                int column = (rider.bounds[0] - (rider.bounds[2] - bounds[0])) / 20;
                int row = rider.bounds[1] / 20;
                if (GameWorld.getTile(column, row) >= 12 && velX < 0) {
                    posX += rider.bounds[2] - bounds[0];
                } else {
                    rider.posX -= rider.bounds[2] - bounds[0];
                }
            } else if (riderCenter >= platformCenter) {
                int column = (rider.bounds[2] + (bounds[2] - rider.bounds[0])) / 20;
                int row = rider.bounds[1] / 20;
                if (GameWorld.getTile(column, row) >= 12 && velX > 0) {
                    posX -= bounds[2] - rider.bounds[0];
                } else {
                    rider.posX += bounds[2] - rider.bounds[0];
                }
            }
            // Both boxes are rebuilt after the positions change, so later overlap checks see the
            // new positions.
            rider.computeBox();
            computeBox();
        }
    }


    /**
     * Event handler for waypoint-following platforms. Always returns true.
     */
    private boolean runPlatform(int event) {
        switch(event) {
            case -2:
            case -1:
                this.listOrder = 50;
                // The slot at childrenOffset(type, 5) holds the current waypoint; the chain starts at
                // the unit whose id is attributes[6].
                this.children[0 + childrenOffset(this.type, 5)] = find(this.attributes[6]);
                this.playAnimation(this.attributes[3]);
                this.setStateFlag(32768);
                break;
            case 0:
                switch(this.state) {
                    case 0:
                        if (this.children[0 + childrenOffset(this.type, 5)] != null && this.hasFlag(2)) {
                            if (this.children[0 + childrenOffset(this.type, 4)] == player) {
                                // With the sign-bit flag set, reaching a waypoint whose unitId
                                // equals attributes[6] advances the chain one step and clears the
                                // flag.
                                if (this.hasFlag(Integer.MIN_VALUE) && this.children[0 + childrenOffset(this.type, 5)].unitId == this.attributes[6]) {
                                    this.clearStateFlag(524288);
                                    this.children[0 + childrenOffset(this.type, 5)].enterState(0);
                                    this.children[0 + childrenOffset(this.type, 5)] = find(this.children[0 + childrenOffset(this.type, 5)].attributes[6]);
                                    this.removeFlag(Integer.MIN_VALUE);
                                    this.resetMotion();
                                }

                                this.followWaypoints(true, true);
                            } else if (this.children[0 + childrenOffset(this.type, 5)].unitId != this.attributes[6]) {
                                // Without the player aboard, a waypoint whose unitId differs from
                                // attributes[6] resets the waypoint to the chain start and sets
                                // the sign-bit flag.
                                this.clearStateFlag(524288);
                                this.children[0 + childrenOffset(this.type, 5)] = find(this.attributes[6]);
                                this.addFlag(Integer.MIN_VALUE);
                                this.resetMotion();
                                this.followWaypoints(true, true);
                            } else if (this.anchorX != this.children[0 + childrenOffset(this.type, 5)].anchorX || this.anchorY != this.children[0 + childrenOffset(this.type, 5)].anchorY) {
                                this.followWaypoints(true, true);
                            }
                        } else {
                            this.followWaypoints(true, true);
                        }

                        this.setFlipped(true);
                        if (!this.hasFlag(1)) {
                            // Four-phase bob: up, still, down, still. A negative phase gives a
                            // negative remainder and leaves velY unchanged.
                            switch(this.phase % 4) {
                                case 0:
                                    this.velY = -256;
                                    break;
                                case 1:
                                    this.velY = 0;
                                    break;
                                case 2:
                                    this.velY = 256;
                                    break;
                                case 3:
                                    this.velY = 0;
                                    break;
                                default:
                                    break;
                            }
                        }

                        this.updatePlatform(true, true, false, 0);
                        Unit rider = this.children[0 + childrenOffset(this.type, 4)];
                        if (rider == player) {
                            playerAboard = true;
                            // Keeps the player standing here: its bounds[3] edge is placed 3
                            // pixels past this unit's bounds[1], so the overlap test still holds
                            // next tick. Skipped while the player is under a move command or in
                            // state 5.
                            if (rectsOverlap(rider.bounds, this.bounds) && !isRisingState(rider.state) && rider.state != 5) {
                                rider.setY(rider.posY - rider.bounds[3] + this.bounds[1] + 3);
                            }
                        }

                        // Type-32 platforms keep the player from walking off the sides while its
                        // centre is inside a zone reachHeight tall above the platform, widened by
                        // half the player's width on each side.
                        if (this.attributes[3] == 32 && this.children[0 + childrenOffset(this.type, 5)] != null && this.children[0 + childrenOffset(this.type, 5)].state != 2) {
                            rectBuf[0] = this.bounds[0] - (player.bounds[2] - player.bounds[0] >> 1);
                            rectBuf[1] = this.bounds[1] - Settings.reachHeight;
                            rectBuf[2] = this.bounds[2] + (player.bounds[2] - player.bounds[0] >> 1);
                            rectBuf[3] = this.bounds[3];
                            if (pointInRect(player.centerX(), player.centerY(), rectBuf)) {
                                if (player.bounds[0] < this.bounds[0]) {
                                    player.setX(this.bounds[0] + (player.bounds[2] - player.bounds[0] >> 1));
                                } else if (player.bounds[2] > this.bounds[2]) {
                                    player.setX(this.bounds[2] - (player.bounds[2] - player.bounds[0] >> 1));
                                }
                            }
                        }
                        break;
                    case 2:
                        this.flushPending();
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch(this.state) {
                    case 2:
                        this.spawnExplosion();
                        this.playAnimationThen(4, 3);
                        // Detach the rider; if the player stood on this platform, the player's own
                        // link is cleared too so neither side keeps it.
                        this.children[0 + childrenOffset(this.type, 4)] = null;
                        if (player.getCarrier() == this) {
                            player.children[0 + childrenOffset(player.type, 3)] = null;
                            if (this.attributes[3] == 32) {
                                player.enterState(458752, 701);
                            }
                        }
                        break;
                    case 3:
                        this.playAnimation(5);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Handler for pushable 2x2 blocks. Units with attributes[3] of 0 or 8 are not handled: they
     * only get the init cooldown and the death on event 11, and false is returned. Handled events
     * return true except event 8.
     */
    private boolean runBlock(int event) {
        if (this.attributes[3] != 0 && this.attributes[3] != 8) {
            switch(event) {
                case -2:
                    this.initHealth(500);
                    // restore the 2x2 tiles covered by this block
                    if (!this.hasFlag(2)) {
                        // Tiles are 20 pixels; the block covers the column of posX / 20 and the
                        // one left of it, and the two rows above posY / 20, in the order kept in
                        // stats[0..3].
                        GameWorld.setTile(this.posX / 20, this.posY / 20 - 2, this.stats[0]);
                        GameWorld.setTile(this.posX / 20 - 1, this.posY / 20 - 2, this.stats[1]);
                        GameWorld.setTile(this.posX / 20, this.posY / 20 - 1, this.stats[2]);
                        GameWorld.setTile(this.posX / 20 - 1, this.posY / 20 - 1, this.stats[3]);
                    }

                    this.playAnimation(this.attributes[3]);
                    this.listOrder = 51;
                    break;
                case -1:
                    if (!this.hasFlag(2)) {
                        // Rounds to the nearest multiple of 20 for non-negative positions: 29
                        // becomes 20, 30 becomes 40.
                        this.setX((this.posX + 10) / 20 * 20);
                        this.setY((this.posY + 10) / 20 * 20);
                    }

                    // Only attributes[3] of 1 or 9 saves the covered tiles. Events -2 and 9
                    // restore from the same stats[0..3] slots, so the save and restore orders must
                    // match.
                    if (this.attributes[3] == 1 || this.attributes[3] == 9) {
                        this.initHealth(500);
                        this.setStateFlag(32768);
                        this.playAnimation(this.attributes[3]);
                        // remember the 2x2 tiles covered by this block
                        if (!this.hasFlag(2)) {
                            this.stats[0] = GameWorld.getTile(this.posX / 20, this.posY / 20 - 2);
                            this.stats[1] = GameWorld.getTile(this.posX / 20 - 1, this.posY / 20 - 2);
                            this.stats[2] = GameWorld.getTile(this.posX / 20, this.posY / 20 - 1);
                            this.stats[3] = GameWorld.getTile(this.posX / 20 - 1, this.posY / 20 - 1);
                        }
                    }

                    this.listOrder = 51;
                    break;
                case 0:
                    switch(this.state) {
                        case 0:
                            if (this.hasFlag(2)) {
                                // Standing on tile 2 triggers enterState(1) instead of moving.
                                if (tileAtPixel(this.posX, this.posY) == 2) {
                                    this.enterState(1);
                                } else {
                                    boolean moving = true;
                                    boolean onGround = this.isOnGround();
                                    boolean walkable = isWalkable(tileAtPixel(this.centerX(), this.baseY + (gravity >= 0 ? 1 : -1)));
                                    // When in range and either child is missing or overlapped, the
                                    // vertical offset is cleared; otherwise the block keeps moving
                                    // by direction.
                                    if (onGround && (this.children[0] == null || rectsOverlap(this.children[0].bounds, this.bounds) || this.children[1] == null || rectsOverlap(this.children[1].bounds, this.bounds))) {
                                        this.stopVertical();
                                    } else {
                                        this.setAccel(0, gravity);
                                    }

                                    if (gravity > 0) {
                                        // Probe box shifted 10 pixels in the travel direction, so
                                        // a child carrier is found before the block touches it.
                                        rectBuf[0] = this.bounds[0];
                                        rectBuf[1] = this.bounds[1] + 10;
                                        rectBuf[2] = this.bounds[2];
                                        rectBuf[3] = this.bounds[3] + 10;
                                    } else {
                                        rectBuf[0] = this.bounds[0];
                                        rectBuf[1] = this.bounds[1] - 10;
                                        rectBuf[2] = this.bounds[2];
                                        rectBuf[3] = this.bounds[3] - 10;
                                    }

                                    if (this.children[0] != null && rectsOverlap(this.children[0].bounds, rectBuf)) {
                                        // Lands one pixel past the child's bounds[1] edge so the
                                        // next tick's overlap test still sees the carrier.
                                        this.setY(this.children[0].bounds[1] + 1);
                                        this.stopVertical();
                                    } else if (this.children[1] != null && rectsOverlap(this.children[1].bounds, rectBuf)) {
                                        this.setY(this.children[1].bounds[1] + 1);
                                        this.stopVertical();
                                    } else if (!onGround || !walkable) {
                                        // Stops when both the point 10 pixels ahead and the
                                        // current point are unwalkable, unless the block is
                                        // already past GameWorld.boundaryUnit's bounds[3]. While
                                        // stopped, an overlapping player left of centre and not
                                        // standing on it takes 320 and the block triggers
                                        // enterState(1).
                                        if (!isWalkable(tileAtPixel(this.centerX(), this.posY + (gravity > 0 ? 10 : -10))) && !isWalkable(tileAtPixel(this.centerX(), this.posY)) && (GameWorld.boundaryUnit == null || this.posY < GameWorld.boundaryUnit.bounds[3])) {
                                            moving = false;
                                            if (rectsOverlap(player.bounds, this.bounds) && player.getCarrier() != this && player.centerX() < this.centerX()) {
                                                player.runAction(1003, 320, 0, 0, this);
                                                this.enterState(1);
                                            }
                                        } else {
                                            // Otherwise return to baseY and snap to the tile grid;
                                            // moving toward smaller y also subtracts one pixel
                                            // after snapping.
                                            this.setY(this.baseY);
                                            if (gravity > 0) {
                                                this.snapUp();
                                            } else {
                                                this.snapDown();
                                                this.setY(this.posY - 1);
                                            }

                                            this.stopVertical();
                                        }
                                    }

                                    this.setFlipped(true);
                                    if (this.children[0] != null && rectsOverlap(this.children[0].bounds, this.bounds)) {
                                        // Rides a horizontal carrier: speed is the child's
                                        // attributes[6] scaled by 256, negated when the child has
                                        // state flag 1.
                                        this.velX = this.children[0].hasStateFlag(1) ? -(this.children[0].attributes[6] << 8) : this.children[0].attributes[6] << 8;
                                    } else if (this.children[1] != null && rectsOverlap(this.children[1].bounds, this.bounds)) {
                                        this.velX = this.children[1].hasStateFlag(1) ? -(this.children[1].attributes[6] << 8) : this.children[1].attributes[6] << 8;
                                    } else {
                                        this.accelX = 0;
                                        this.velX = 0;
                                    }

                                    this.updatePlatform(moving, moving, true, 0);
                                }
                            }
                            break;
                        case 1:
                            this.flushPending();
                            if (this.phase == 1 && !this.hasFlag(4)) {
                                GameWorld.startShake(15, 7, false);
                            }

                            if (this.phase > 1) {
                                int index = 0;
                                // Scans activeUnits only up to the first null slot, so units after
                                // a gap are never reached; the length check ends the scan on a
                                // full array.
                                while (activeUnits[index] != null) {
                                    // Within 70, idle type-7 units with state flag 32768 that
                                    // overlap the focus are triggered.
                                    if (activeUnits[index].type == 7 && activeUnits[index].hasStateFlag(32768) && overlapsCurrentRoom(activeUnits[index]) && activeUnits[index].state == 0 && approxDistance(activeUnits[index].posX - this.posX, activeUnits[index].posY - this.posY) <= 70) {
                                        activeUnits[index].enterState(1);
                                    }

                                    if (activeUnits[index].isEnemy() && approxDistance(activeUnits[index].centerX() - this.centerX(), activeUnits[index].centerY() - this.centerY()) <= 70) {
                                        // Airborne units within 70 get a horizontal push of 2048
                                        // away from this unit's centre and a vertical push of
                                        // -2176.
                                        activeUnits[index].runAction(1017, activeUnits[index].getHealth(), activeUnits[index].centerX() > this.centerX() ? 2048 : -2048, -2176, this);
                                    }

                                    ++index;
                                    if (index >= activeUnits.length) {
                                        break;
                                    }
                                }

                                // The player within 50 takes 320 unless flag 64 or 256 is set, the
                                // same flags that pick debris on destruction.
                                if (approxDistance(player.posX - this.posX, player.posY - this.posY) <= 50 && !this.hasFlag(64) && !this.hasFlag(256)) {
                                    player.runAction(1003, 320, 0, 0, this);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch(this.state) {
                        case 1:
                            this.spawnExplosion();
                            this.resetMotion();
                            if (this.hasFlag(2)) {
                                if (player.getCarrier() == this) {
                                    this.children[0 + childrenOffset(this.type, 4)] = null;
                                    player.children[0 + childrenOffset(player.type, 3)] = null;
                                }
                            } else {
                                GameWorld.setTile(this.posX / 20, this.posY / 20 - 2, 0);
                                GameWorld.setTile(this.posX / 20 - 1, this.posY / 20 - 2, 0);
                                GameWorld.setTile(this.posX / 20, this.posY / 20 - 1, 0);
                                GameWorld.setTile(this.posX / 20 - 1, this.posY / 20 - 1, 0);
                            }

                            this.playAnimationThen(3, 2);
                            break;
                        case 2:
                            if (this.hasFlag(64)) {
                                // Debris follows flag priority 64, then 256, then 16; finish
                                // runs even when none is set.
                                this.spawnWeaponPickup(1, this.attributes[9]);
                            } else if (this.hasFlag(256)) {
                                this.spawnWeaponPickup(3, this.attributes[9]);
                            } else if (this.hasFlag(16)) {
                                this.dropLoot(this.attributes[9]);
                            }

                            finish();
                            break;
                        default:
                            break;
                    }
                    break;
                case 7:
                    targetingOverride = 4;
                    return true;
                case 8:
                    return false;
                case 9:
                    if (!this.hasFlag(2)) {
                        GameWorld.setTile(this.posX / 20, this.posY / 20 - 2, this.stats[0]);
                        GameWorld.setTile(this.posX / 20 - 1, this.posY / 20 - 2, this.stats[1]);
                        GameWorld.setTile(this.posX / 20, this.posY / 20 - 1, this.stats[2]);
                        GameWorld.setTile(this.posX / 20 - 1, this.posY / 20 - 1, this.stats[3]);
                    }
                    break;
                case 1002:
                case 1005:
                    // Each hit lowers the stat by actionArg1; at zero or below the block
                    // triggers enterState(1).
                    this.addHealth(-actionArg1);
                    if (this.getHealth() <= 0) {
                        this.enterState(1);
                    }
                    break;
                default:
                    break;
            }

            return true;
        }

        if (event == -1 || event == -2) {
            this.listOrder = 51;
        }

        if (event == 11) {
            this.setSkipTick(false);
        }

        return false;
    }

    /**
     * Moves toward the current waypoint. Returns true when there is none, or the chain ends at a
     * unit with state flag 32; false while moving, waiting or after a stop. Waypoints in state 4
     * are skipped; states 1 and 2 make it wait.
     */
    private boolean followWaypoints(boolean allowX, boolean allowY) {
        Unit next = this.children[0 + childrenOffset(this.type, 5)];
        if (next == null) {
            return true;
        } else if (next.hasStateFlag(32)) {
            return true;
        } else {
            if (next.state == 4) {
                next = find(next.attributes[6]);
                this.children[0 + childrenOffset(this.type, 5)] = next;
            }

            if (next != null && !next.hasStateFlag(32)) {
                if (next.state != 1 && next.state != 2) {
                    // Base speed from attributes[8] plus attributes[9] per phase, each scaled by
                    // 256 / speedScale and truncated separately.
                    int speed = (next.attributes[8] << 8) / Settings.speedScale + (next.attributes[9] << 8) / Settings.speedScale * this.phase;
                    // Arrival tolerance is about 5/8 of |speed| plus 1: speed 256 gives 128 + 32 +
                    // 1 = 161.
                    if (this.moveToOffset(next.anchorX, next.anchorY, speed, (Math.abs(speed) >> 1) + (Math.abs(speed) >> 3) + 1, true, true, this.anchorX, this.anchorY)) {
                        // A waypoint with attributes[7] set, or any waypoint for a type-46 unit,
                        // is a stop: snap onto it, trigger it, halt.
                        if (next.attributes[7] != 0 || this.type == 46) {
                            if (this.inGroup(4)) {
                                // With link 4, baseX survives the snap and a player standing here
                                // is moved so its bounds[3] stays 1 pixel past this unit's
                                // bounds[1].
                                int savedX = this.baseX;
                                this.setPos(next.posX, next.posY);
                                this.baseX = savedX;
                                if (player.children[0 + childrenOffset(player.type, 3)] == this && !isRisingState(player.state) && player.state != 5) {
                                    player.setY(player.posY - player.bounds[3] + this.bounds[1] + 1);
                                }
                            } else {
                                this.setPos(next.posX, next.posY);
                            }

                            next.enterState(2);
                            this.resetMotion();
                            return false;
                        }

                        // Pass-through waypoint: advance to the next one in the chain.
                        next = find(next.attributes[6]);
                        this.children[0 + childrenOffset(this.type, 5)] = next;
                        if (next == null || next.hasStateFlag(32)) {
                            return true;
                        }
                    }

                    return false;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        }
    }

    /**
     * Spawns a fragment moving at speed along angle; it is allocated at this unit's position and
     * moved to (x, y) last.
     */
    private Unit spawnUnit(int kind, int speed, int x, int y, int angle) {
        // The cosine of DEG_90 - angle is the sine, so x uses the cosine and y the sine; the 8-bit shift
        // removes the product's scale.
        int velocityX = speed * Screen.cosine(angle) >> 8;
        int velocityY = speed * Screen.cosine(Screen.DEG_90 - angle) >> 8;
        int templateIndex = 10;
        switch(kind) {
            case 4:
                templateIndex = 5;
                break;
            default:
                break;
        }

        Unit unit = this.allocate(-2, this.posX, this.posY, 0, 0, GameWorld.frames[templateIndex]);
        unit.velX = velocityX;
        unit.velY = velocityY;
        // stats[0..3] is the hitbox around the position: 8x8 by default, 22x22 for kind 4.
        // stats[4] holds the kind and stats[5] the damage.
        unit.stats[4] = kind;
        unit.stats[5] = 100;
        unit.stats[0] = -4;
        unit.stats[1] = -4;
        unit.stats[2] = 4;
        unit.stats[3] = 4;
        switch(kind) {
            case 0:
                unit.controller.drawMode = 1;
                unit.rotateTowards(6, angle, 15 * Screen.fullCircle / 360);
                break;
            case 4:
                unit.playAnimation(1);
                unit.controller.drawMode = 0;
                unit.stats[0] = -11;
                unit.stats[1] = -11;
                unit.stats[2] = 11;
                unit.stats[3] = 11;
                break;
            default:
                break;
        }

        unit.setPos(x, y);
        return unit;
    }

    private void rotateTowards(int frame, int angle, int step) {
        int baseFrame = 6;
        int folded = angle;
        if (angle < 0) {
            folded += Screen.fullCircle;
        }

        // fold the angle into one quadrant, remembering whether it was mirrored
        boolean pastHalfTurn = folded > Screen.DEG_180;
        if (pastHalfTurn) {
            folded = Screen.fullCircle - folded;
        }

        if (folded > Screen.DEG_90) {
            folded = Screen.DEG_180 - folded;
        }

        // Adding half a step before dividing rounds to the nearest step: 2.6 steps becomes 3.
        folded += folded > 0 ? step >> 1 : -step >> 1;
        int offset = folded / step;
        // Mirrored angles pick frames below 6, the rest frames from 6 up.
        if (pastHalfTurn) {
            offset = -offset;
        }

        this.playAnimation(baseFrame + offset);
        if (angle < 0) {
            angle += Screen.fullCircle;
        }

        // Strictly between a quarter and three quarters of a turn sets state flag 1; it is never
        // cleared here.
        if (angle > Screen.DEG_90 && angle < Screen.DEG_270) {
            this.setStateFlag(1);
        }

    }

    /**
     * Hit check for a fragment. Does nothing once liftRideActive is set; outside the range only kind 4 keeps
     * checking.
     */
    private void checkFragmentHit() {
        if (liftRideActive) {
            return;
        }

        boolean outOfRange = this.hitsWall();
        if (this.stats[4] != 4 && outOfRange) {
            return;
        }

        if (!this.hasStateFlag(1024)) {
            // The impact effect runs on every call unless state flag 1024 is set, hit or not.
            keepAlive();
        }

        boolean hit = false;
        if (rectsOverlap(this.bounds, player.bounds)) {
            hit = true;
        }

        if (hit) {
            // A hit sends event 1003 with stats[5] as damage, stops the fragment and sets state
            // flag 4096.
            player.runAction(1003, this.stats[5], 0, 0, this);
            this.resetMotion();
            this.setStateFlag(4096);
        }

    }

    /**
     * Tiles of 20 and above count as outside. A level stats[35] of 0 tests two opposite corners of
     * the bounds, otherwise only the centre. Leaving clears state flag 16384; returns true when
     * outside.
     */
    private boolean hitsWall() {
        boolean outside = false;
        int x = this.centerX();
        int y = this.centerY();
        if (GameWorld.hero.stats[35] == 0) {
            if (tileAtPixel(this.bounds[0], this.bounds[1]) >= 20 || tileAtPixel(this.bounds[2], this.bounds[3]) >= 20) {
                outside = true;
            }
        } else if (tileAtPixel(x, y) >= 20) {
            outside = true;
        }

        if (outside) {
            this.clearStateFlag(16384);
        }

        return outside;
    }

    /**
     * stats[35] of 1 and 3 give fixed 5 and 12; any other returns defaultDelay unchanged.
     */
    private int fireDelay(int defaultDelay) {
        switch(this.stats[35]) {
            case 1:
                return 5;
            case 2:
            default:
                return defaultDelay;
            case 3:
                return 12;
        }
    }

    /**
     * stats[35] picks the shot: 1 gives effect 4 and 500 damage; 3 a slower 5120 shot with effect
     * 5, template 5 and 1000 damage; otherwise speed 9216 and 200 damage.
     */
    private Unit spawnProjectile(int x, int y, int angle, int spread) {
        int speed = 9216;
        int templateIndex = 10;
        int damage = 200;
        int effect = 0;
        switch(this.stats[35]) {
            case 1:
                effect = 4;
                damage = 500;
                break;
            case 3:
                speed = 5120;
                effect = 5;
                templateIndex = 5;
                damage = 1000;
                break;
            default:
                break;
        }

        // Direction is random within angle plus or minus spread.
        int[] velocity = offsetAt(speed, Screen.randomInt(angle - spread, angle + spread));
        int velocityX = velocity[0];
        int velocityY = velocity[1];
        // When the player's stateGroup is exactly 524288, damage is 180 for every shot kind.
        int amount = player.stateGroup == 524288 ? 180 : damage;
        Unit shot = this.allocate(-8, x, y, 0, 0, GameWorld.frames[templateIndex]);
        shot.stats[4] = -8;
        shot.stats[5] = amount;
        // Shots from any unit other than the player deal no damage.
        if (this != player) {
            shot.stats[5] = 0;
        }

        shot.stats[7] = effect;
        shot.velX = velocityX;
        shot.velY = velocityY;
        // Cooldown comes from the player, minus one, even for shots fired by other units.
        shot.listOrder = player.listOrder - 1;
        return shot;
    }

    /**
     * Unit is one game object: per-instance state plus shared static tables. activeUnits is scanned
     * only up to its first null slot.
     */


	private void runPlayerShot()
	{
		if (player.stateGroup == 0x80000)
		{
			if (!scrollStopped)
			{
				if (scrollVertical)
				{
					storeVelocityOffset(0, scrollSpeed);
				}
				else
				{
					storeVelocityOffset(scrollSpeed, 0);
				}
			}
			else
			{
				storeVelocityOffset(0, 0);
			}
		}
		listOrder = player.listOrder + 1;
		boolean hit = false;
		Unit match = null;
		Unit enemy;
		// The scan stops at the first null, so activeUnits must be packed from index 0; units
		// stored after a gap are never hit-tested.
		for (int i = 0; i < activeUnits.length && (enemy = activeUnits[i]) != null; i++)
		{
			if (!enemy.isShootable() || !enemy.isAlive())
			{
				continue;
			}
			// A unit that already has flag 1024, or lies off camera, gets flag 1024 set. It is
			// then skipped here until something clears that flag.
			if (!enemy.hasStateFlag(1024) && enemy.isOnScreen())
			{
				if (rectsOverlap(bounds, enemy.bounds))
				{
					hit = true;
				}
				if (hit)
				{
					match = enemy;
					break;
				}
			}
			else
			{
				enemy.setStateFlag(1024);
			}
		}
		// Only the first overlapping unit takes the hit, because the loop breaks on it, so one
		// attack posts at most one 1002 event.
		if (hit)
		{
			match.runAction(1002, stats[5], 0, 0, this);
			if (GameWorld.hero.stats[35] == 3)
			{
				Unit shape = allocate(-4, getTargetX(match), getTargetY(match), 8, 0, GameWorld.frames[21]);
				shape.playAndQueueState(8, 0, 0);
				shape.listOrder = 401;
			}
			resetMotion();
			setStateFlag(4096);
			return;
		}
		else if (hitsWall())
		{
			return;
		}
		else if (!hasStateFlag(1024))
		{
			keepAlive();
			return;
		}
	}

	private void spawnWeaponPickup(int shotKind, int ammo)
	{
		allocate(-7, posX, bounds[1], shotKind + 3 - 1, 0, GameWorld.frames[66]).enterState(shotKind, ammo);
	}

	private boolean runWeaponPickup()
	{
		if (player != null)
		{
			if (rectsOverlap(bounds, player.bounds))
			{
				// The first argument is getAnimation() - 2. State 0 is sent as 20 and any other
				// state as itself.
				player.runAction(1033, getAnimation() - 3 + 1, state == 0 ? 20 : state, 0, this);
				GameWorld.playSound(12);
			}
			else if (hasStateFlag(8192))
			{
				keepAlive();
			}
		}
		return true;
	}

	private boolean runHook(int event, int newState)
	{
		Unit boss = GameWorld.hero;
		int[] rect = rectBuf;
		rect[0] = attributes[8] + posX;
		rect[1] = attributes[9] + posY;
		rect[2] = attributes[8] + attributes[6] + posX;
		rect[3] = attributes[9] + attributes[7] + posY;
		normalizeBox(rect);
		// Event 1 is a query that changes no state: newState 1 reports boss.hasFlag(1), and every
		// other newState answers true.
		if (event == 1)
		{
			switch (newState)
			{
				case 1:
					return boss.hasFlag(1);
				default:
					return true;
			}
		}
		else if (event == -1 || event == -2)
		{
			// Events -1 and -2 reset to state 0, clear both stored key values to -1 and relink the
			// child slot from the id in attributes[11].
			enterState(0);
			launchAngle = -1;
			launchDirBit = -1;
			children[0 + childrenOffset(type, 5)] = find(attributes[11]);
			if (children[0 + childrenOffset(type, 5)] != null)
			{
				setStateFlag(32768);
			}
		}
		else if (event == 2)
		{
			if (getAnimation() <= 1)
			{
				playAnimation(state == 5 ? 1 : 0);
			}
			else
			{
				playAnimation(state == 5 ? 2 : 3);
			}
			switch (state)
			{
				case 1:
					spawnSprite(posX, posY + 30, 14, 0);
					spawnChild(posX, posY, 6, 8, 1);
					break;
				case 2:
					trySkipGroupLogic();
					if (boss.enterState(196608, 300))
					{
						aimAtTarget();
						boss.playAndQueueState(boss.getAnimation(), 196608, 301);
						GameWorld.playSound(16);
					}
					else
					{
						enterState(0);
					}
					break;
				case 5:
					int bit = 1;
					int i = 0;
					if (!hasFlag(1))
					{
						// Bits 0..7 of attributes[10] each spawn one effect of type i + 27 into
						// children[i]. For example, mask 5 fills children[0] with type 27 and
						// children[2] with type 29. Nothing spawns while hasFlag(1) is set.
						for (; i < 8; i++)
						{
							if ((attributes[10] & bit) != 0)
							{
								Unit sprite = allocate(-5, posX, posY, i + 27, 0, GameWorld.frames[13]);
								sprite.listOrder = 400;
								children[i + 0] = sprite;
							}
							bit <<= 1;
						}
					}
					if (hasFlag(2))
					{
						boss.playAnimation(63);
					}
					else
					{
						boss.playAnimation(64);
					}
					int[] routeBox = boss.partBox(rectBuf, 0);
					// + binds tighter than >>, so this is the midpoint of the route box. For
					// example, {10, 20, 30, 40} gives cx 20 and cy 30.
					int cx = routeBox[0] + routeBox[2] >> 1;
					int cy = routeBox[1] + routeBox[3] >> 1;
					boss.shiftX(centerX(), cx);
					boss.shiftY(centerY(), cy);
					GameWorld.cameraUnit.updateCamera(boss, 0);
					break;
				case 4:
					trySkipGroupLogic();
					skipStep = true;
					boss.resetMotion();
					break;
			}
		}
		// Only event 0 acts below; every other event falls through and returns true.
		switch (event)
		{
			case 0:
				int dirMask = attributes[10];
				boolean overlap = rectsOverlap(rect, boss.bounds);
				boolean inSight = isInSightOf(boss);
				// && binds tighter than ||, so the state-19 exclusion applies only to stateGroup
				// 65536.
				boolean grabbable = boss.stateGroup == 65536 && boss.state != 19 || boss.stateGroup == 0x20000 || boss.stateGroup == 0x80000;
				if (attributes[11] > 0)
				{
					followWaypoints(true, true);
				}
				switch (state)
				{
					case 0:
						if (grabbable && overlap && (inSight || boss.stateGroup == 65536))
						{
							enterState(1);
						}
						else if (boss.state == 304)
						{
							int[] routeBox = boss.partBox(rectBuf, 0);
							// The grab needs box overlap and no more than 45 units between this
							// center and the boss route center.
							if (rectsOverlap(bounds, boss.bounds) && approxDistance(centerX() - (routeBox[0] + routeBox[2]) / 2, centerY() - (routeBox[1] + routeBox[3]) / 2) <= 45)
							{
								// The boss's facing flag 1 follows the sign of velX: set when
								// velX is zero or less.
								if (boss.velX > 0)
								{
									boss.clearStateFlag(1);
								}
								else
								{
									boss.setStateFlag(1);
								}
								enterState(5);
								boss.enterState(0x30000, 302);
								boss.turnToward(this);
								boss.computeBox();
								routeBox = boss.partBox(rectBuf, 0);
								if (hasFlag(2))
								{
									boss.playAnimation(63);
								}
								else
								{
									boss.playAnimation(64);
								}
								int cx = routeBox[0] + routeBox[2] >> 1;
								int cy = routeBox[1] + routeBox[3] >> 1;
								boss.shiftX(centerX(), cx);
								boss.shiftY(centerY(), cy);
							}
						}
						break;
					case 1:
						Unit sprite = getChild(0);
						if (sprite != null)
						{
							sprite.setPos(posX, posY + 30);
							sprite.keepAlive();
						}
						sprite = getChild(1);
						if (sprite != null)
						{
							sprite.setPos(posX, posY);
							sprite.keepAlive();
							if (sprite.controller.index == sprite.controller.frameCount() - 1)
							{
								sprite.playAnimation(9);
							}
						}
						if (overlap && (inSight || boss.stateGroup == 65536))
						{
							if (specialPressed && boss.state != 10 && boss.state != 9 && boss.state != 11)
							{
								if (!inSight)
								{
									boss.turnToward(this);
								}
								enterState(2);
							}
						}
						else
						{
							enterState(0);
						}
						break;
					case 2:
						if (boss.stateGroup == 196608)
						{
							trySkipGroupLogic();
							if (boss.controller.isFinished())
							{
								enterState(4);
								boss.playAndQueueState(60, 196608, 301);
							}
						}
						else
						{
							enterState(0);
						}
						break;
					case 4:
						if (trySkipGroupLogic())
						{
							if (boss.getAnimation() == 60 && boss.isAtLastIndex())
							{
								boss.enterState(301);
								boss.playAnimation(62);
							}
							skipStep = true;
							int[] routeBox = boss.partBox(rectBuf, 0);
							int cx = routeBox[0] + routeBox[2] >> 1;
							int cy = routeBox[1] + routeBox[3] >> 1;
							int targetX = centerX();
							int targetY = centerY();
							// The shift by 8 moves both points to fixed point with 8 fraction
							// bits; for example, 100 becomes 25600.
							targetX <<= 8;
							targetY <<= 8;
							int originX = cx;
							int originY = cy;
							originX <<= 8;
							originY <<= 8;
							// At phase 2, speed is 4096 and the tolerance is 2048 + 512 + 1 = 2561.
							int speed = 3072 + 512 * phase;
							if (boss.moveToOffset(targetX, targetY, speed, (Math.abs(speed) >> 1) + (Math.abs(speed) >> 3) + 1, true, true, originX, originY))
							{
								boss.enterState(0x30000, 302);
								enterState(5);
							}
						}
						break;
					case 5:
						if (boss.state == 302 || boss.state == 305)
						{
							if (attributes[11] > 0)
							{
								int[] routeBox = boss.partBox(rectBuf, 0);
								int cx = routeBox[0] + routeBox[2] >> 1;
								int cy = routeBox[1] + routeBox[3] >> 1;
								boss.shiftX(centerX(), cx);
								boss.shiftY(centerY(), cy);
							}
							int bit = 1;
							int i = 0;
							if (!hasFlag(1))
							{
								for (; i < 8; i++)
								{
									if ((attributes[10] & bit) != 0)
									{
										if (children[0 + i] != null)
										{
											children[0 + i].keepAlive();
										}
									}
									bit <<= 1;
								}
							}
							int launch = 1;
							// The first matching branch wins, in this order: bits 1, 2, 4, 8, then
							// downPressed, then bits 0x20, 0x40, 0x80. Each stores its angle in
							// launchAngle and its bit in launchDirBit. For example, bit 2 gives 45
							// degrees and bit 0x40 gives 180.
							if ((dirMask & 1) != 0 && specialPressed)
							{
								launchAngle = Screen.DEG_90;
								launchDirBit = 1;
							}
							else if ((dirMask & 2) != 0 && specialPressed)
							{
								// Multiplying before dividing by 360 keeps integer precision for
								// each angle.
								launchAngle = 45 * Screen.fullCircle / 360;
								launchDirBit = 2;
							}
							else if ((dirMask & 4) != 0 && specialPressed)
							{
								launchAngle = 0 * Screen.fullCircle / 360;
								launchDirBit = 4;
							}
							else if ((dirMask & 8) != 0 && specialPressed)
							{
								launchAngle = 315 * Screen.fullCircle / 360;
								launchDirBit = 8;
							}
							else if (downPressed)
							{
								enterState(0);
								boss.enterState(131072, 204);
								boss.stepAndCollide(true);
								// This break leaves state 5 without running the launch != 0
								// block.
								break;
							}
							else if ((dirMask & 0x20) != 0 && specialPressed)
							{
								launchAngle = 225 * Screen.fullCircle / 360;
								launchDirBit = 32;
							}
							else if ((dirMask & 0x40) != 0 && specialPressed)
							{
								launchAngle = 180 * Screen.fullCircle / 360;
								launchDirBit = 64;
							}
							else if ((dirMask & 0x80) != 0 && specialPressed)
							{
								launchAngle = 135 * Screen.fullCircle / 360;
								launchDirBit = 128;
							}
							else
							{
								launch = 0;
							}
							if (launch != 0)
							{
								int[] routeBox = boss.partBox(rectBuf, 0);
								int cy = routeBox[1] + routeBox[3] >> 1;
								enterState(6);
								boss.enterState(303);
								boss.setX(boss.centerX());
								boss.playAnimationThen(60, 304);
								boss.setY(boss.posY + cy - boss.centerY());
								trySkipGroupLogic();
							}
						}
						else
						{
							enterState(0);
						}
						break;
					case 6:
						trySkipGroupLogic();
						skipStep = true;
						if (boss.isAtLastIndex())
						{
							// The launch speed is 9216 along the stored angle. Only the x part of
							// the -512 vector is used as the offset.
							int[] vector = vectorFromAngle(9216, launchAngle);
							boss.setVelocity(vector[0], vector[1]);
							vector = vectorFromAngle(-512, launchAngle);
							boss.setAccel(vector[0], 0);
							boss.playAnimation(62);
							boss.enterState(196608, 304);
							boss.setAccel(boss.accelX, boss.accelY + 768);
							enterState(7);
							if (boss.velX < 0)
							{
								boss.setStateFlag(1);
							}
							else if (boss.velX > 0)
							{
								boss.clearStateFlag(1);
							}
							setStateFlag(32768);
						}
						break;
					case 7:
						if (boss.stateGroup == 196608 && boss.state == 304)
						{
							if (trySkipGroupLogic() && player.getAnimation() != 61)
							{
								Unit hero = GameWorld.hero;
								// Each stored direction bit cancels the launch only while the boss
								// still moves the matching way. Bits 8 and 0x20 are not checked
								// here.
								if ((launchDirBit & 1) != 0 && hero.velY >= 0)
								{
									hero.setAccel(0, 0x300);
									hero.enterState(131072, 204);
								}
								if ((launchDirBit & 2) != 0 && hero.velX <= 0)
								{
									hero.velX = 0;
									hero.setAccel(0, 0x300);
									hero.enterState(131072, 204);
								}
								if ((launchDirBit & 4) != 0 && hero.velX <= 0)
								{
									hero.velX = 0;
									hero.setAccel(0, 0x300);
									hero.enterState(131072, 204);
								}
								if ((launchDirBit & 0x40) != 0 && hero.velX >= 0)
								{
									hero.velX = 0;
									hero.setAccel(0, 0x300);
									hero.enterState(131072, 204);
								}
								if ((launchDirBit & 0x80) != 0 && hero.velX >= 0)
								{
									hero.velX = 0;
									hero.setAccel(0, 0x300);
									hero.enterState(131072, 204);
								}
								if (hero.hasLanded() && hero.velX != 0 && hero.velY != 0)
								{
									hero.resetMotion();
								}
								else if (isWalkableAt(hero.posX, hero.bounds[3] + 1 + 40))
								{
									hero.playAndQueueState(61, 65536, 0);
								}
							}
						}
						else
						{
							enterState(0);
							clearStateFlag(32768);
						}
						break;
				}
		}
		return true;
	}

	private void aimAtTarget()
	{
		// When the player has flag 1 set, the angle is mirrored to DEG_180 - angle before the
		// 60/45/30-degree bands pick the pose.
		int angle = angleToYUp(player.centerX(), player.centerY(), posX, posY);
		if (player.hasStateFlag(1))
		{
			angle = 180 * Screen.fullCircle / 360 - angle;
		}
		if (angle > 60 * Screen.fullCircle / 360)
		{
			player.playAnimation(66);
		}
		else if (angle > 45 * Screen.fullCircle / 360)
		{
			player.playAnimation(67);
		}
		else if (angle > 30 * Screen.fullCircle / 360)
		{
			player.playAnimation(68);
		}
		else
		{
			player.playAnimation(64);
		}
	}

	private boolean runPole(int event, int newState)
	{
		Unit boss = GameWorld.hero;
		int[] rect = rectBuf;
		rect[0] = attributes[8] + posX;
		rect[1] = attributes[9] + posY;
		rect[2] = attributes[8] + attributes[6] + posX;
		rect[3] = attributes[9] + attributes[7] + posY;
		normalizeBox(rect);
		if (event == 1)
		{
			switch (newState)
			{
				case 1:
					return boss.hasFlag(1);
				default:
					return true;
			}
		}
		else if (event == 2)
		{
			switch (state)
			{
				case 1:
					int spriteY = posY + 30;
					if (GameWorld.hoverTarget != null && !pointInRect(posX, spriteY - 15, GameWorld.hoverTarget.bounds))
					{
						spriteY = posY + 22;
					}
					spawnSprite(posX, spriteY, 14, 0);
					spawnChild(posX, posY, 6, 8, 1);
					break;
				case 2:
					if (boss.enterState(196608, 300))
					{
						if (boss.stateGroup == 196608 && boss.getPrevState() == 302)
						{
							boss.turnAround();
							boss.playAnimation(65);
						}
						else
						{
							aimAtTarget();
						}
						boss.playAndQueueState(boss.getAnimation(), 196608, 301);
						GameWorld.playSound(16);
					}
					else
					{
						enterState(0);
					}
					break;
				case 4:
					// stats 0..3 hold the swing: start angle, angular step, radius, current angle
					stats[0] = angleToYUp(posX, posY, boss.centerX(), boss.centerY());
					stats[2] = boss.posY - posY;
					// The step sign comes from which side the boss is on, shifted into 8-bit fixed
					// point.
					stats[1] = (boss.posX > posX ? -swingStep : swingStep) << 8;
					stats[3] = stats[0];
					trySkipGroupLogic();
					skipStep = true;
					boss.resetMotion();
					boss.enterState(0x30000, 300);
					boss.playAndQueueState(60, 196608, 301);
					break;
				case 7:
					int dx = boss.centerX() - posX;
					int dy = boss.centerY() - posY;
					int[] velocity = aimTmp;
					int dist = approxDistance(dx, dy);
					// A zero distance yields a zero velocity instead of dividing by zero.
					// Otherwise the boss moves at 2560 toward this unit, with y negated.
					if (dist == 0)
					{
						velocity[0] = 0;
						velocity[1] = 0;
					}
					else
					{
						velocity[0] = Screen.div(Screen.mul(2560, dx), dist);
						velocity[1] = Screen.div(Screen.mul(2560, dy), dist);
					}
					boss.setVelocity(velocity[0], -velocity[1]);
					boss.enterState(131072, 201);
					break;
			}
		}
		if (event != 0)
		{
			return true;
		}
		boolean overlap = rectsOverlap(rect, boss.bounds);
		boolean inSight = isInSightOf(boss);
		boolean grabbable = boss.stateGroup == 65536 && boss.state != 19 || boss.stateGroup == 0x20000 || boss.stateGroup == 0x80000;
		// While the boss has stateGroup 196608 and state 302, the inSight test is inverted and grabbing
		// is always allowed.
		if (boss.stateGroup == 196608 && boss.state == 302)
		{
			inSight = !inSight;
			grabbable = true;
		}
		switch (state)
		{
			case 0:
				if (grabbable && overlap && inSight)
				{
					enterState(1);
				}
				break;
			case 1:
				Unit sprite = getChild(0);
				if (sprite != null)
				{
					sprite.keepAlive();
				}
				sprite = getChild(1);
				if (sprite != null)
				{
					sprite.keepAlive();
					if (sprite.controller.index == sprite.controller.frameCount() - 1)
					{
						sprite.playAnimation(9);
					}
				}
				if (overlap && inSight)
				{
					if (specialPressed)
					{
						enterState(2);
					}
				}
				else
				{
					enterState(0);
				}
				break;
			case 2:
				if (boss.stateGroup == 196608)
				{
					if (boss.controller.isFinished())
					{
						enterState(4);
					}
				}
				else
				{
					enterState(0);
				}
				break;
			case 4:
				if (trySkipGroupLogic())
				{
					fastFollow = true;
					if (boss.getAnimation() == 60 && boss.controller.isFinished())
					{
						boss.playAnimation(62);
					}
					// Each frame the angle advances by the base step plus phase * swingAcceleration / 3,
					// added or subtracted according to the boss facing flag.
					stats[3] += (stats[1] >> 8) + (!boss.hasStateFlag(1) ? phase * swingAcceleration / 3 : -phase * swingAcceleration / 3);
					int angle = stats[3];
					// cos(DEG_90 - angle) equals sin(angle), so the boss is placed on a circle of
					// radius stats[2] around this unit, with y negated.
					boss.setPos((stats[2] * Screen.cosine(angle) >> 8) + posX, -(stats[2] * Screen.cosine(Screen.DEG_90 - angle) >> 8) + posY);
					boss.stepAndCollide(true);
					int endAngle = !boss.hasStateFlag(1) ? 300 * Screen.fullCircle / 360 : 240 * Screen.fullCircle / 360;
					// The swing ends when any side is blocked, or at 300 degrees facing one way
					// and 240 the other. Only an unblocked end snaps the boss to the exact end
					// angle.
					if (blockedLeft || blockedRight || blockedTop || (angle >= 300 * Screen.fullCircle / 360 && !boss.hasStateFlag(1)) || (angle <= 240 * Screen.fullCircle / 360 && boss.hasStateFlag(1)))
					{
						if (!blockedLeft && !blockedRight && !blockedTop)
						{
							boss.setPos((stats[2] * Screen.cosine(endAngle) >> 8) + posX, -(stats[2] * Screen.cosine(Screen.DEG_90 - endAngle) >> 8) + posY);
						}
						enterState(7);
					}
				}
				break;
			case 7:
				// State 7 holds until phase exceeds Settings.swingCooldown.
				if (phase <= Settings.swingCooldown)
				{
					break;
				}
				enterState(0);
				break;
		}
		return true;
	}

	/**
	 * Enemy types are alive except in states 114 and 115; all other types always are.
	 */
	private boolean isAlive()
	{
		if (isEnemy())
		{
			if (state != 114 && state != 115)
			{
				return true;
			}
			return false;
		}
		return true;
	}

	private boolean isEnemy()
	{
		if (type != 11 && type != 27 && type != 29 && type != 30 && type != 35 && type != 54 && type != 56 && type != 59 && type != 63)
		{
			return false;
		}
		return true;
	}

	private boolean isShootable()
	{
		// Type 56 in state 1 is never ready; any other unit is ready exactly when inGroup(2) is.
		if (type == 56 && state == 1)
		{
			return false;
		}
		return inGroup(2);
	}

	private void setOverlayLevel(int index, int value)
	{
		stats[0 + statsOffset(type, 14)] = value;
	}

	public final int getEnergy()
	{
		// Energy sits at stats offset 1 from the per-type base statsOffset(type, 14).
		return stats[1 + statsOffset(type, 14)];
	}

	public final void setEnergy(int value)
	{
		stats[1 + statsOffset(type, 14)] = value;
	}

	private void issueOrder(int rangeClass, boolean canSee)
	{
		resetMotion();
		// Without sight, a negative range class calls enterState(0, 1); any other range class
		// turns toward the player.
		if (!canSee)
		{
			if (rangeClass < 0)
			{
				enterState(0, 1);
			}
			else
			{
				turnToward(player);
			}
			return;
		}
		// Range classes 2 and 110 become 1 unless attributes[6] is 1.
		if (attributes[6] != 1 && (rangeClass == 2 || rangeClass == 110))
		{
			rangeClass = 1;
		}
		// Once liftRideActive is set, every accepted order ends in state 111.
		if (!liftRideActive)
		{
			if (attributes[6] == 2)
			{
				enterState(65536, 121);
			}
			else if (rangeClass == 3)
			{
				// Order 3 acts only when more than 10 ticks have passed since meleeTimerStart.
				if (GameWorld.tick - meleeTimerStart > 10)
				{
					enterState(105);
				}
			}
			else if (rangeClass == 2)
			{
				// The check is one unit ahead in the facing direction; isFacingLeft() reverses it.
				if (outsideRangeAt(isFacingLeft() ? posX + 1 : posX - 1))
				{
					enterState(109);
					return;
				}
				enterState(107);
				int[] routeBox = partBox(rectBuf, 0);
				// The spawn starts at the route-box center, heading DEG_180 when inactive and 0
				// otherwise.
				spawnUnit(0, 2560, routeBox[0] + routeBox[2] >> 1, routeBox[1] + routeBox[3] >> 1, isFacingLeft() ? Screen.DEG_180 : 0);
			}
			else if (rangeClass == 1)
			{
				int prevState = getPrevState();
				// Only a previous state of 110 or 107 leads to 106; any other leads to 109.
				if (prevState != 110 && prevState != 107)
				{
					enterState(109);
				}
				else
				{
					enterState(106);
				}
			}
			else if (rangeClass == 0)
			{
				if (outsideRangeAt(isFacingLeft() ? posX - 1 : posX + 1))
				{
					enterState(109);
				}
				else
				{
					enterState(110);
				}
			}
		}
		else
		{
			enterState(111);
		}
	}

    // Per-unit behaviour: the state machine that drives movement, attacks and state
    // changes on each tick, sprite drawing, and the follower behaviour.

    /**
     * A single static timer is shared by every Unit, so any live unit in close range can
     * start or reset it for all of them.
     */

    /**
     * This is the main tick and event handler. Event -1 sets the unit up and event 1 vets a
     * requested state. Events 1001, 1002 and 1017 force a state, while 0 and 2 run the
     * per-tick logic and state-entry logic.
     */
    private boolean runSoldier(int event, int newGroup, int newState) {
        switch (event) {
            case -1:
                snapUp();
                enterState(1);
                setStateFlag(32768);
                initHealth(attributes[10]);
                if (hasFlag(4) && attributes[9] == 0) {
                    controller.variant = 0;
                } else {
                    controller.variant = attributes[9];
                }
                // difficulty must be 0..2 to index orderPeriods, and any non-zero level turns on
                // fast mode.
                fastMode = difficulty != 0;
                orderPeriod = orderPeriods[difficulty];
                return true;
            case 1:
                if (newState == 112) {
                    // Returning false refuses the request for state 112. This happens when the unit is
                    // not alive, already in state 112, or still has queued entries.
                    if (!isAlive() || state == 112 || getCountdown() > 0) {
                        return false;
                    }
                    // In state 109, the request is also refused while the stat would stay above
                    // zero after paying actionArg1.
                    if (state == 109 && getHealth() - actionArg1 > 0) {
                        return false;
                    }
                } else if (state == 113) {
                    return newState == 115 || newState == 106;
                }
                return true;
            case 1001:
            case 1002:
                setOverlayLevel(0, 4);
                enterState(0x10000, 112);
                break;
            case 1017:
                addHealth(-actionArg1);
                enterState(0x10000, 113);
                break;
            default:
                break;
        }

        // Only events 0 and 2 go on to the range and sight checks; every other event ends here
        // once its own case has run.
        if (event != 0 && event != 2) {
            return true;
        }

        // Classify the distance to the opponent and check the line of sight
        Unit opponent = GameWorld.hero;
        int[] ranges = rangeTable;
        int distance = distanceTo(GameWorld.hero);
        int row = 0;
        int rangeClass;
        while (true) {
            // Rows are {class, min, max} with max exclusive: a distance of 45 falls in row 1
            // (30..100) and gives class 2, while 200 or more matches no row and gives -1.
            if (row >= ranges.length / 3) {
                rangeClass = -1;
                break;
            }
            if (distance >= ranges[row * 3 + 1] && distance < ranges[row * 3 + 2]) {
                rangeClass = ranges[row * 3];
                break;
            }
            row++;
        }
        boolean canSee = !hasFlag(2) && rangeClass >= 0;
        if (canSee) {
            Unit sightTarget = GameWorld.hero;
            int fromX = centerX();
            int fromY = gravity > 0 ? bounds[1] + 5 : bounds[3] - 5;
            int toX = sightTarget.centerX();
            int toY = sightTarget.centerY();
            boolean clear;
            // In close range (class 3), sight is only traced when the bottom edge is at or below
            // the target centre; otherwise it is treated as blocked.
            if (rangeClass != 3 || bounds[3] >= toY) {
                int[] linePath = computeLinePath(fromX, fromY, toX, toY);
                clear = true;
                // Element 0 holds the point count, and each later entry packs x in the high 16
                // bits and y in the low 16 bits; any cell with occupancy 20 or more blocks sight.
                for (int i = 1; i <= linePath[0]; i++) {
                    if (GameWorld.getTile(linePath[i] >> 16, linePath[i] & 0xffff) >= 20) {
                        clear = false;
                        break;
                    }
                }
            } else {
                clear = false;
            }
            canSee = clear;
        }
        // Even a clear line of sight is dropped unless the opponent ranks above this unit.
        if (!opponent.isInSightOf(this)) {
            canSee = false;
        }

        switch (event) {
            case 2:
                // The one-time setup for the new state runs only when newGroup equals 0x10000.
                if (newGroup == 0x10000) {
                    switch (newState) {
                        case 112:
                            if (fastMode) {
                                setRepeatTimer(orderPeriod);
                            }
                            break;
                        case 113:
                            moveBy(-actionArg2, actionArg3);
                            break;
                        default:
                            turnToward(opponent);
                            break;
                    }
                }
                switch (newState) {
                    case 1:
                        turnAround();
                        if (attributes[6] == 1) {
                            enterState(2);
                            break;
                        }
                        playAndQueueState(0, stateGroup, 1);
                        break;
                    case 2:
                        playAnimation(1);
                        moveBy(1280, 0);
                        break;
                    case 3:
                        turnAround();
                        playAnimationThen(1, 4);
                        break;
                    case 4:
                        resetMotion();
                        playAnimation(0);
                        break;
                    case 5:
                        turnAround();
                        playAndQueueState(0, 0x10000, 106);
                        break;
                    case 105:
                        restartAnimationThen(12, 106);
                        break;
                    case 106: {
                        int animation = 0;
                        if (rangeClass == 1 || getPrevState() == 109) {
                            animation = angleToStep(opponent.centerX() - centerX(), opponent.centerY() - centerY(), 39, angleStep);
                        }
                        playAnimation(animation);
                        break;
                    }
                    case 109:
                        playAnimationThen(angleToStep(opponent.centerX() - centerX(), opponent.centerY() - centerY(), 26, 15 * Screen.fullCircle / 360), 106);
                        break;
                    case 110:
                        restartAnimation(1);
                        moveBy(1280, 0);
                        break;
                    case 111:
                        playAnimation(0);
                        turnAround();
                        break;
                    case 112:
                        addHealth(-actionArg1);
                        turnAround();
                        // Each entry into state 112 costs actionArg1. At zero or below, the unit
                        // runs 114, then 115, then 116, which finishes it.
                        if (getHealth() <= 0) {
                            enterState(114);
                            break;
                        }
                        restartAnimationThen(3, 106);
                        turnToward(opponent);
                        setCountdown(5);
                        break;
                    case 114:
                        playAnimationThen(4, 115);
                        break;
                    case 115:
                        playAnimationThen(5, 116);
                        break;
                    case 116:
                        finish();
                        break;
                    case 118:
                        // A hit costs 200 either way: a stat above 200 is drained and a lower one
                        // is reduced, and a result of zero or below leads into the 114 finishing
                        // chain.
                        if (getHealth() > 200) {
                            addHealth(-200);
                        } else {
                            addHealth(-200);
                        }
                        setCountdown(8);
                        if (getHealth() <= 0) {
                            enterState(114);
                            break;
                        }
                        playAnimation(3);
                        // Knocked back away from the opponent
                        if (opponent.posX < posX) {
                            velX = 2560;
                        } else {
                            velX = -2560;
                        }
                        break;
                    case 119:
                        setY(bounds[1]);
                        setStateFlag(2);
                        restartAnimation(0);
                        break;
                    case 120:
                        setY(bounds[3]);
                        clearStateFlag(2);
                        restartAnimation(0);
                        break;
                    case 121:
                        playAnimation(1);
                        moveBy(1280, 0);
                        break;
                    default:
                        break;
                }
                return true;
            default:
                if (event != 0) {
                    return true;
                }
                if (state != 112 && getCountdown() > 0) {
                    setCountdown(getCountdown() - 1);
                }
                if (isAlive()) {
                    setSkipTick(false);
                }
                // Flag 2 records which way the unit faces vertically: state 119 sets it and state
                // 120 clears it. A transition is requested only when the sign of gravity and the
                // flag disagree.
                if (gravity < 0) {
                    if (!hasStateFlag(2) && isAlive()) {
                        enterState(stateGroup, 119);
                    }
                } else if (hasStateFlag(2) && isAlive()) {
                    enterState(stateGroup, 120);
                }
                boolean onGround = isOnGround();
                // This probes the pixel one step past the previous y in the current vertical
                // direction.
                boolean aheadWalkable = isWalkable(tileAtPixel(centerX(), baseY + (gravity >= 0 ? 1 : -1)));
                if (!onGround) {
                    setAccel(0, gravity);
                } else {
                    stopVertical();
                }
                // If the next pixel is blocked, or the target is out of range, but the cell 10
                // pixels ahead is walkable, y is restored to the last position and snapped to the
                // surface.
                if ((!onGround || !aheadWalkable) && isWalkable(tileAtPixel(centerX(), posY + (gravity > 0 ? 10 : -10)))) {
                    setY(baseY);
                    if (gravity > 0) {
                        snapUp();
                    } else {
                        snapDown();
                        // After snapping down, the unit is lifted one pixel so it rests just above
                        // the surface.
                        setY(posY - 1);
                    }
                    stopVertical();
                }
                // enterState can refuse the transition, and only an accepted hit updates the selection
                // and ends this tick.
                if (opponent.state == 14 && rectsOverlap(bounds, opponent.partBox(rectBuf, 0)) && getCountdown() <= 0 && enterState(0x10000, 118)) {
                    turnToward(opponent);
                    return true;
                }

                modeSwitch:
                switch (stateGroup) {
                    case 0:
                        switch (state) {
                            case 2:
                                if (outsideRange()) {
                                    clampPosition();
                                    enterState(3);
                                }
                                break;
                            case 4:
                                enterState(2);
                                break;
                            case 119: {
                                if (isOnGround()) {
                                    enterState(stateGroup == 0 ? 1 : 106);
                                }
                                // The swept path runs along the top edge from the previous
                                // position to the current one, and crossing a cell of occupancy 2
                                // sends the unit to state 115.
                                int[] wallPath = computeLinePath(baseX, baseY + bounds[1] - posY, posX, bounds[1]);
                                for (int i = 1; i <= wallPath[0]; i++) {
                                    if (GameWorld.getTile(wallPath[i] >> 16, wallPath[i] & 0xffff) == 2) {
                                        enterState(115);
                                        return true;
                                    }
                                }
                                break;
                            }
                            case 120:
                                if (isOnGround()) {
                                    enterState(stateGroup == 0 ? 1 : 106);
                                }
                                break;
                            default:
                                flushPending();
                                break;
                        }
                        if (canSee && stateGroup == 0 && state != 5) {
                            enterState(5);
                        }
                        break;
                    case 0x10000:
                        // In close range the attack starts once the opponent has stayed close for more than 10 ticks
                        if (rangeClass == 3 && canSee && state != 118 && attributes[6] != 2) {
                            if (isAlive() && state != 105) {
                                if (!meleeTimerRunning) {
                                    meleeTimerStart = GameWorld.tick;
                                    meleeTimerRunning = true;
                                } else if (GameWorld.tick - meleeTimerStart > 10 && enterState(105)) {
                                    // This break leaves the stateGroup switch, not just the if, so the
                                    // state handling and the counter bump below are skipped on the
                                    // tick the attack starts.
                                    break;
                                }
                            } else {
                                meleeTimerRunning = false;
                            }
                        }
                        switch (state) {
                            case 105: {
                                int[] attackRect = partBox(rectBuf, 0);
                                // A zero-width route rectangle means no active hit area on this
                                // frame, so no hit is sent.
                                if (attackRect[0] != attackRect[2] && rectsOverlap(attackRect, opponent.bounds)) {
                                    // Horizontal knockback of 2048 points away from this unit,
                                    // with an upward push of 4352.
                                    opponent.runAction(1006, 125, centerX() > opponent.centerX() ? -2048 : 2048, -4352, this);
                                }
                                flushPending();
                                break modeSwitch;
                            }
                            case 106:
                                // The condition reduces to getRepeatTimer() < orderPeriod && getPrevState() !=
                                // 5, so a new order is issued once the counter reaches orderPeriod,
                                // or at once when getPrevState() returns 5; the counter restarts at 0
                                // afterwards.
                                if (getRepeatTimer() < orderPeriod && (getPrevState() != 5 || getRepeatTimer() >= orderPeriod)) {
                                    break;
                                }
                                issueOrder(rangeClass, canSee);
                                setRepeatTimer(0);
                                break;
                            case 107: {
                                int opponentDistance = distanceTo(opponent);
                                if (outsideRange()) {
                                    clampPosition();
                                    issueOrder(rangeClass, canSee);
                                    break modeSwitch;
                                }
                                // The unit re-issues an order only once the opponent is 150 or
                                // more away.
                                if (opponentDistance >= 150) {
                                    issueOrder(rangeClass, canSee);
                                }
                                break modeSwitch;
                            }
                            case 109:
                                if (controller.isFinished() || phase == 1 && hasFlag(16)) {
                                    int[] spawnRect = partBox(rectBuf, 0);
                                    int spawnX = (spawnRect[0] + spawnRect[2]) >> 1;
                                    int spawnY = (spawnRect[1] + spawnRect[3]) >> 1;
                                    // The spread turns by angleStep for each column that
                                    // getAnimation() lies below 26. A value of 24 gives 2 steps,
                                    // which is 30 degrees when angleStep covers 15 degrees.
                                    int steps = 26 - getAnimation();
                                    int spreadAngle = 0 + angleStep * steps;
                                    // Mirrored units reflect the angle: a becomes DEG_180 - a
                                    // for non-negative a, and -DEG_180 - a otherwise.
                                    if (isFacingLeft()) {
                                        if (spreadAngle >= 0) {
                                            spreadAngle = Screen.DEG_180 - spreadAngle;
                                        } else {
                                            spreadAngle = -Screen.DEG_180 - spreadAngle;
                                        }
                                    }
                                    spawnUnit(0, 2560, spawnX, spawnY, spreadAngle);
                                }
                                flushPending();
                                break modeSwitch;
                            case 110:
                                if (outsideRange()) {
                                    clampPosition();
                                    issueOrder(rangeClass, canSee);
                                    break modeSwitch;
                                }
                                // Any range class above 0 means a distance under 160, which
                                // re-issues an order.
                                if (rangeClass > 0) {
                                    issueOrder(rangeClass, canSee);
                                }
                                break modeSwitch;
                            case 111:
                                issueOrder(rangeClass, canSee);
                                break modeSwitch;
                            case 112:
                                break;
                            case 113:
                                // The outcome is decided only from phase 3 onward. A stat at zero
                                // or below ends in 115; otherwise the unit returns to 106.
                                if (phase >= 3) {
                                    if (getHealth() <= 0) {
                                        enterState(115);
                                    } else {
                                        if (stateGroup != 0) {
                                            enterState(0x10000, 106);
                                        }
                                        setCountdown(4);
                                    }
                                }
                                break modeSwitch;
                            case 118:
                                if (phase == 5) {
                                    enterState(106);
                                    turnAround();
                                }
                                stepAndCollide(true);
                                break modeSwitch;
                            case 119: {
                                if (isOnGround()) {
                                    enterState(stateGroup == 0 ? 1 : 106);
                                }
                                int[] wallPath = computeLinePath(baseX, baseY + bounds[1] - posY, posX, bounds[1]);
                                for (int i = 1; i <= wallPath[0]; i++) {
                                    if (GameWorld.getTile(wallPath[i] >> 16, wallPath[i] & 0xffff) == 2) {
                                        enterState(115);
                                        return true;
                                    }
                                }
                                break modeSwitch;
                            }
                            case 120: {
                                if (isOnGround()) {
                                    enterState(stateGroup == 0 ? 1 : 106);
                                }
                                int[] wallPath = computeLinePath(baseX, baseY, posX, posY);
                                for (int i = 1; i <= wallPath[0]; i++) {
                                    if (GameWorld.getTile(wallPath[i] >> 16, wallPath[i] & 0xffff) == 2) {
                                        enterState(115);
                                        return true;
                                    }
                                }
                                break modeSwitch;
                            }
                            case 121:
                                if (rectsOverlap(bounds, opponent.bounds)) {
                                    opponent.runAction(1006, 125, centerX() > opponent.centerX() ? -2048 : 2048, -4352, this);
                                    spawnExplosion();
                                    turnAround();
                                    finish();
                                }
                                break modeSwitch;
                            default:
                                flushPending();
                                break modeSwitch;
                        }
                        // Only the state cases that break out of the inner switch (106 and 112)
                        // reach this point. In 112 without fast mode the counter is set to half of
                        // orderPeriod (orderPeriod 18 gives 9); otherwise it grows by one per tick.
                        if (!fastMode && state == 112) {
                            setRepeatTimer(orderPeriod >> 1);
                        } else {
                            setRepeatTimer(getRepeatTimer() + 1);
                        }
                        flushPending();
                        break;
                    default:
                        break;
                }
                return true;
        }
    }

    private void drawSprite(int animOffset) {
        int spriteScreenX = posX - Animator.offsets[0][13];
        int spriteScreenY = posY - Animator.layerOffsetY(0);
        // The route's current id is swapped to controller.variant only for this draw and then
        // restored. A variant of -1 draws with whatever id the route already holds.
        if (controller.variant != -1) {
            int frameId = getSprite().getVariant();
            getSprite().setCurrentId(controller.variant);
            getSprite().draw(Screen.graphics, getAnimation() + animOffset, getAnimFrame(), spriteScreenX, spriteScreenY, controller.transform, 0, 0);
            getSprite().setCurrentId(frameId);
            return;
        }
        getSprite().draw(Screen.graphics, getAnimation() + animOffset, getAnimFrame(), spriteScreenX, spriteScreenY, controller.transform, 0, 0);
    }

    /**
     * children must already hold at least two slots. Slot 0 is the unit to follow and slot 1 is an
     * optional linked unit.
     */
    private boolean runHiddenArea(int event) {
        switch (event) {
            case -2:
            case -1:
                setStateFlag(128);
                if (attributes[10] > 0) {
                    children[0] = find(attributes[10]);
                }
                // The opponent becomes the target when attributes[10] is not positive or the
                // lookup finds nothing.
                if (children[0] == null) {
                    children[0] = GameWorld.hero;
                }
                if (attributes[11] > 0) {
                    children[1] = find(attributes[11]);
                    addFlag(2);
                }
                break;
            case 0:
                switch (state) {
                    case 0:
                        enterState(1);
                        break;
                    case 1: {
                        Unit followed = children[0];
                        // The move from state 1 to 2 is held back while the followed unit is the player
                        // and the player is in state 5.
                        if (rectsOverlap(bounds, followed.bounds) && (followed != player || player.state != 5)) {
                            clearStateFlag(128);
                            enterState(2);
                        }
                        break;
                    }
                    case 2: {
                        Unit followed = children[0];
                        if (rectsOverlap(bounds, followed.bounds)) {
                            clearStateFlag(128);
                            if (recentering && GameWorld.levelModes[GameWorld.currentLevel] == 2 && !isOnScreen()) {
                                enterState(3);
                                setStateFlag(4096);
                            }
                            break;
                        }
                        setStateFlag(128);
                        // Bit 1 of attributes[13] sends a separated unit to state 3 instead of
                        // back to state 1.
                        if ((attributes[13] & 1) != 0) {
                            enterState(3);
                            setStateFlag(4096);
                            break;
                        }
                        enterState(1);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 6:
                clearStateFlag(128);
                break;
            default:
                break;
        }
        return true;
    }


	// -86065491 marks an unset value throughout this class

	private boolean runLift(int event) {
		int attackFlag;

		Unit hero = GameWorld.hero;
		// These sums are taken before event -1 rewrites attributes 2, 7 and 9, but that event
		// returns before they are read.
		int upLimitY = attributes[7] + attributes[2];
		int downLimitY = attributes[9] + attributes[2];

		if (event == -1) {
			liftHeroOffset = 0;
			if (getAnimation() == 7) {
				enterState(0);
			} else {
				enterState(1);
			}

			// children[0] exists only when attributes[3] <= 2; the per-frame code tests the same
			// condition before touching it.
			if (this.attributes[3] <= 2) {

				Unit sprite = createAt(-5, 1, new int[6], GameWorld.frames[18]);
				sprite.attributes = null;
				sprite.unitId = -10;
				sprite.listOrder = 400;

				this.children[0] = sprite;

			}

			int scanY = this.bounds[1];
			int rightX = this.bounds[2] + 20;
			int leftX = this.bounds[0] - 20;
			int k = 0;

			// look up to four tile rows down for a blocked tile beside the unit
			for (k = 0; k < 4; k++) {

				if (tileAtPixel(leftX, scanY) < 20) {
					if (tileAtPixel(rightX, scanY) < 20) {
						scanY += 20;
						continue;
					}
				}

				// Integer division snaps the row down to a multiple of 20, e.g. 47 becomes 40.
				int rowTop = scanY;

				rowTop = rowTop / 20;
				rowTop = rowTop * 20;

				shiftY(rowTop - 3 - 1, this.bounds[1]);

				this.attributes[2] = this.posY;
				// Setting k to 5 ends the loop and keeps the fallback below from running.
				k = 5;
			}

			// k stays 4 only when all four scanned rows were open on both sides.
			if (k == 4) {

				int rowTop = this.bounds[1];

				rowTop = rowTop / 20;
				rowTop = rowTop * 20;
				rowTop--;

				shiftY(rowTop, this.bounds[1]);

				this.attributes[2] = this.posY;
			}

			if (this.attributes[7] != 0) {
				// This re-expresses the limit relative to attributes[2] after snapping to a row.
				// For example, a7=50, a2=100, posY=100 and bounds[1]=80 give 140-1+100-80-100 =
				// 59.
				int limit = this.attributes[7] + this.attributes[2];
				limit = limit / 20;
				limit = limit * 20;
				limit--;
				limit = limit + this.posY;
				limit = limit - this.bounds[1];
				limit = limit - this.attributes[2];

				this.attributes[7] = limit;
			}

			if (this.attributes[9] != 0) {
				int limit = this.attributes[9] + this.attributes[2];
				limit = limit / 20;
				limit = limit * 20;
				limit--;
				limit = limit + this.posY;
				limit = limit - this.bounds[1];
				limit = limit - this.attributes[2];

				this.attributes[9] = limit;
			}
		}

		if (event == 1022) {
			this.enterState(0);
			return true;
		}

		if (event == 1029) {
			this.enterState(1);
			return true;
		}

		if (event == 2) {
			if (this.attributes[3] <= 2) {
				attackFlag = 1;
			} else {
				attackFlag = 0;
			}

			switch (this.state) {
				default:
					break;

				case 1: {
					if (attackFlag != 0) {
						playAnimation(0);
					} else {
						playAnimation(4);
					}

					this.velY = 0;
					break;
				}

				case 7:
				case 9: {

					trySkipGroupLogic();

					this.setStateFlag(256);

					break;
				}

				case 8:
				case 10: {

					trySkipGroupLogic();

					this.clearStateFlag(256);

					int oldY = this.posY;
					int oldX = this.posX;

					int destX = this.posX;

					if (this.velY < 0) {
						if (this.stats[0] == this.attributes[2]) {
							destX = 0;
						} else {
							destX = this.attributes[6];
						}

						destX = destX + this.attributes[1];

						this.setPos(destX, this.stats[0] + 30);
					}

					if (this.velY > 0) {
						if (this.stats[1] == this.attributes[2]) {
							destX = 0;
						} else {
							destX = this.attributes[8];
						}

						destX = destX + this.attributes[1];

						this.setPos(destX, this.stats[1] - 30);
					}

					int targetY;

					if (this.velY > 0) {
						targetY = GameWorld.currentRoom.bounds[1];
						targetY = targetY + 30 + 30;
					} else {
						targetY = GameWorld.currentRoom.bounds[3];
						targetY = targetY - 30;
						targetY = targetY + 10;
					}

					this.setPos(destX, targetY);

					// The hero moves by the same delta as this unit, so its offset to the unit is
					// kept.
					hero.setPos(hero.posX + this.posX - oldX,
							hero.posY + this.posY - oldY);

					GameWorld.currentRoom.handleEvent(0, -1, -1);

					clearSelection();

					return true;
				}

				case 5: {

					GameWorld.playSound(24);

					trySkipGroupLogic();
					clearSelection();

					hero.playAndQueueState(138, 65536, 0);

					int oldY = posY;

					if (velY < 0) {
						this.setPos(this.posX, this.stats[0]);
					} else {
						this.setPos(this.posX, this.stats[1]);
					}

					this.velY = 0;

					// The hero's vertical delta is applied only when it is the unit stored in this
					// child slot.
					if (this.children[0 + childrenOffset(type, 4)] == hero) {
						hero.setY(hero.posY + this.posY - oldY);
						hero.velY = 0;
					}

					break;
				}

				case 4: {

					GameWorld.playSound(24);

					// When both destinations are set, stats[1] decides the direction.
					if (this.stats[1] != -86065491) {
						if (this.stats[1] < this.posY) {
							// 52*64 = 3328; shifted right by 8 elsewhere, this gives 13.
							this.velY = -52 * 64;
						} else {
							this.velY = 52 * 64;
						}
					} else if (this.stats[0] != -86065491) {
						if (this.stats[0] < this.posY) {
							this.velY = -52 * 64;
						} else {
							this.velY = 52 * 64;
						}
					}

					if (this.velY > 0) {

						if (attackFlag != 0) {
							playAnimation(2);
						} else {
							playAnimation(6);
						}

					} else {

						if (attackFlag != 0) {
							playAnimation(1);
						} else {
							playAnimation(5);
						}
					}

					GameWorld.hero.enterState(65536 * 1, 0);

					hero.playAnimation(137);

					GameWorld.hero.velY = this.velY;
					hero.setY(this.posY);
					break;
				}

				case 2: {

					// The offset is taken only on the first pass; event -1 clears liftHeroOffset back to
					// 0.
					if (liftHeroOffset == 0) {
						liftHeroOffset = this.posY - hero.posY;
					}

					setChild(0, null);

					setChild(1, null);

					// && binds tighter than ||, so this reads (a7 set and at a2) or below a2.
					if (this.attributes[7] != 0 && this.posY == this.attributes[2] || this.posY > this.attributes[2]) {
						int spriteY = GameWorld.cameraY + 10;
						// Math.max keeps the sprite no more than 140 above posY.
						spriteY = Math.max(this.posY - 140, spriteY);
						spawnSprite(this.posX, spriteY, 6, 0);
					}

					if (this.attributes[9] != 0 && this.posY == this.attributes[2] || this.posY < this.attributes[2]) {
						int spriteY = GameWorld.cameraY + Settings.VIEW_BOTTOM - 15;
						// Math.min keeps the sprite no more than 40 below posY.
						spriteY = Math.min(this.posY + 40, spriteY);
						spawnSprite(this.posX, spriteY, 12, 1);
					}

					playerAboard = true;
					break;
				}
			}
		}

		// Only event 0 goes on to the per-frame state logic; every other event returns here.
		if (event != 0) {
			return true;
		}

		if (attributes[3] <= 2) {
			children[0].setPos(posX, posY);
		}

		this.computeBox();

		Unit head = children[0 + childrenOffset(type, 4)];

		switch (this.state) {
			default:
				break;

			case 0: {
				if (this.attributes[3] <= 2) {
					this.children[0].setStateFlag(128);
				}

				break;
			}

			case 1: {
				if (this.attributes[3] <= 2) {
					this.children[0].clearStateFlag(128);
				}

				if (head != null && Math.abs(GameWorld.hero.posX - this.posX)
						< Math.abs(GameWorld.hero.bounds[2] - GameWorld.hero.bounds[0])) {
					enterState(2);
				}

				break;
			}

			case 2: {
				playerAboard = true;

				Unit sprite = getChild(0);
				if (sprite != null) {
					sprite.keepAlive();
				}
				sprite = getChild(1);
				if (sprite != null) {
					sprite.keepAlive();
				}

				// Both destinations are reset to unset every frame in state 2, then refilled only
				// if still allowed.
				this.stats[0] = -86065491;
				this.stats[1] = -86065491;

				// An upward destination needs upPressed and a hero not in state 3; downward uses
				// downPressed instead.
				if (this.posY != upLimitY && upPressed && hero.state != 3) {
					if (this.posY > this.attributes[2]) {
						this.stats[0] = this.attributes[2];
					} else if (this.attributes[7] != 0 && this.posY > upLimitY) {
						this.stats[0] = upLimitY;
					}
				}

				if (this.posY != downLimitY && downPressed && hero.state != 3) {
					if (this.posY < this.attributes[2]) {
						this.stats[1] = this.attributes[2];
					} else if (this.attributes[9] != 0 && this.posY < downLimitY) {
						this.stats[1] = downLimitY;
					}
				}

				if (this.stats[1] == -86065491 && this.stats[0] == -86065491) {
					if (head == null) {
						enterState(1);
					}
					break;
				}

				trySkipGroupLogic();

				enterState(3);

				hero.resetMotion();
				hero.playAndQueueState(136, 300, 0);
				hero.shiftX(this.centerX(), hero.centerX());
				break;
			}

			case 3: {
				trySkipGroupLogic();
				cinematic = true;

				if (hero.isAtLastIndex()) {
					enterState(4);
				}

				liftRideActive = true;
				break;
			}

			case 4: {
				liftVelY = this.velY;
				cinematic = true;

				trySkipGroupLogic();
				if (this.velY < 0) {
					if (outsideCurrentRoom(hero.centerX(), hero.bounds[1])) {
						GameWorld.playEffect(27);
						enterState(7);
						break;
					}
				}

				if (this.velY > 0) {
					if (outsideCurrentRoom(hero.centerX(), hero.bounds[3])) {
						GameWorld.playEffect(27);
						enterState(7);
						break;
					}
				}

				if (this.velY < 0 && this.posY <= this.stats[0]) {
					enterState(5);
				}

				if (this.velY > 0 && this.posY >= this.stats[1]) {
					enterState(5);
				}

				liftRideActive = true;
				break;
			}

			case 5: {
				trySkipGroupLogic();

				if (!hero.controller.isFinished()
						&& hero.getAnimation() == 137) {
					break;
				}

				enterState(6);
				break;
			}

			case 6: {
				cinematic = false;

				enterRoomAt(centerX(), centerY());

				collectRoomUnits();

				enterState(1);
				break;
			}

			case 8: {
				trySkipGroupLogic();

				// velY >> 8 divides by 256 rounding toward negative infinity, e.g. 3328 gives 13
				// and -3328 gives -13.
				GameWorld.trackVertical(hero.centerY() + (this.velY >> 8), 0);
			}
			// falls through

			case 10: {
				trySkipGroupLogic();

				// State 8 falls into this body, so the state is tested again here.
				if (this.state == 10) {

					if (this.velY < 0) {
						if (this.posY <= this.stats[0]) {
							enterState(5);
						}
					}

					if (this.velY > 0) {
						if (this.posY >= this.stats[1]) {
							enterState(5);
						}
					}

				} else {

					if (this.velY < 0) {
						if (outsideCurrentRoom(hero.centerX(), hero.bounds[1])) {
							GameWorld.playEffect(27);
							enterState(9);
						}
					}

					if (this.velY > 0) {
						// This checks the hero's bottom edge plus one step of its own vertical
						// speed.
						int probeY = hero.velY >> 8;
						probeY = hero.bounds[3] + probeY;

						if (outsideCurrentRoom(hero.centerX(), probeY)) {
							GameWorld.playEffect(27);
							enterState(9);
						}
					}

				}

				break;
			}

			case 7: {
				trySkipGroupLogic();

				if (GameWorld.screenMode != 27) {

					enterState(8);

				} else {

					GameWorld.moveCamera(GameWorld.cameraX, GameWorld.cameraY, 0, 4, 3);

				}

				liftRideActive = true;
				break;
			}

			case 9: {
				trySkipGroupLogic();

				if (GameWorld.screenMode != 27) {

					enterState(10);

				} else {

					GameWorld.moveCamera(GameWorld.cameraX, GameWorld.cameraY, 0, 4, 3);

				}

				liftRideActive = true;
				break;
			}
		}

		updatePlatform(true, false, false, 0);

		return true;
	}

	private boolean runWallSwitch(int event, int distSq, int newState) {
		int frame = this.controller.animation;
		int entryState = this.state;

		switch (event) {
			default: {
				break;
			}

			case 1022: {
				enterState(6);
				break;
			}

			case 1029: {
				enterState(2);
				break;
			}

			case -2: {

				switch (entryState) {

					case 5:
					case 4:
					case 3: {

						enterState(2);
						break;
					}

					default:
						break;
				}

				break;
			}

			case 1:
				switch (newState) {
					case 4:
						if (entryState != 6) {
							return true;
						}

						return false;

					case 3:
						if (entryState != 6) {
							return true;
						}

						return false;

					default:
						break;
				}

				return true;

			case -1: {
				// The child is looked up by the id in attributes[6] only while the slot is empty;
				// -1 means there is no id.
				if (this.children[0] == null && attributes[6] != -1) {
					this.children[0] = find(attributes[6]);
				}

				if (frame != 14 && frame != 4) {
					this.enterState(0, 2);
				} else {
					this.enterState(0, 6);
				}

				break;
			}

			case 7:
				return false;

			case 8: {
				if (entryState != 2 || distSq > 35344
						|| !rectInWindow(bounds)) {
					return false;
				}

				return true;
			}

			case 1002:
			case 1001: {
				if (entryState != 7) {
					enterState(3);
				}

				return true;
			}

			case 2: {

				boolean faceLeft = getAnimation() <= 3 || getAnimation() == 14;

				switch (entryState) {
					default:
						break;

					case 7: {
						if (!faceLeft) {
							playAnimation(9);
							break;
						}

						playAnimation(4);
						break;
					}

					case 2: {
						if (faceLeft) {
							playAnimation(0);
							// Both flag bits must be set.
							if (hasFlag(0x00000002) && hasFlag(0x80000000)) {
								enterState(7);
							}
							break;
						}

						playAnimation(5);

						if (hasFlag(0x00000002) && hasFlag(0x80000000)) {
							enterState(7);
						}
						break;

					}

					case 3: {

						if (faceLeft) {
							playAnimationThen(2, 4);
							GameWorld.playSound(23);
							break;
						}

						playAnimationThen(7, 4);
						GameWorld.playSound(23);
						break;
					}

					case 5: {

						if (faceLeft) {
							playAnimationThen(1, 2);
							if (GameWorld.modeMirror == 0x00000019) {
								break;
							}
							GameWorld.playSound(23);
							break;
						}

						playAnimationThen(6, 2);
						if (GameWorld.modeMirror == 0x00000019) {
							break;
						}
						GameWorld.playSound(23);
						break;
					}

					case 4: {
						addFlag(0x80000000);
						if (faceLeft) {
							playAnimation(3);
							break;
						}
						playAnimation(8);
						break;
					}
				}

				break;
			}

			case 6: {
				if (frame == 5 || frame == 14) {

					this.enterState(0, 6);

				} else {

					if (frame == 8) {

						this.enterState(4);

					} else {

						this.enterState(2);

					}

				}

				break;
			}
		}

		// Only event 0 reaches the auto-mode reset below.
		if (event != 0) {
			return true;
		}

		switch (entryState) {
			default:
				break;

			case 5:
			case 6:
			case 7:
				setSkipTick(false);
				break;

			case 1:
				setSkipTick(false);
				break;

			case 2:
				setSkipTick(false);
				break;
		}

		flushPending();

		return true;
	}

	private int[] getVelocityOffset() {
		// This returns the shared static aimTmp, so each call overwrites the previous result.
		int[] pos = aimTmp;
		int index = 0 + statsOffset(type, 10);
		pos[0] = stats[index];
		pos[1] = stats[index + 1];
		return pos;
	}

	private void storeVelocityOffset(int x, int y) {
		// Once the flag is set, new values are added to the stored position unless the selected
		// tile kind is 2.
		if (hasStateFlag(0x00100000) && GameWorld.levelModes[GameWorld.currentLevel] != 2) {
			x = x + getVelocityOffset()[0];
			y = y + getVelocityOffset()[1];
		}

		int index = 0 + statsOffset(type, 10);
		stats[index] = x;
		stats[index + 1] = y;
		// Setting the flag makes the next call accumulate onto this value.
		setStateFlag(0x00100000);
	}

	/**
	 * Returns true when no room is current or the point lies outside the current room's bounds.
	 */
	private static boolean outsideCurrentRoom(int x, int y) {
		if (GameWorld.currentRoom != null
				&& pointInRect(x, y, GameWorld.currentRoom.bounds)) {
			return false;
		}

		return true;
	}

	private static boolean overlapsCurrentRoom(Unit other) {
		if (GameWorld.currentRoom != null
				&& rectsOverlap(other.bounds, GameWorld.currentRoom.bounds)) {
			return true;
		}

		return false;
	}

	private boolean updateCameraZone(int event) {
		if (event != 0) {
			return true;
		}

		Unit hero = GameWorld.hero;
		switch (this.attributes[10]) {
			case 0: {
				if (hasFlag(256) && pointInRect((hero.anchorX - hero.lastX) >> 8,
						(hero.anchorY - hero.lastY) >> 8, bounds)) {
					if (!pointInRect(hero.posX, hero.posY, bounds)) {
						hero.setX((hero.anchorX - hero.lastX) >> 8);
						hero.syncPosition();
					}

					Unit other;
					// activeUnits is scanned up to its first null entry.
					for (int i = 0; i < activeUnits.length && (other = activeUnits[i]) != null; i++) {
						if ((other.inGroup(14) || other.type == 71)
								&& pointInRect((other.anchorX - other.lastX) >> 8, (other.anchorY - other.lastY) >> 8, bounds)
								&& !pointInWindow(other.bounds)) {
							// A unit crossing the zone edge is pushed back to that edge; the left
							// edge is checked first.
							if (other.bounds[0] <= bounds[0]) {
								other.shiftX(bounds[0], other.bounds[0]);
							} else if (other.bounds[2] >= bounds[2]) {
								other.shiftX(bounds[2], other.bounds[2]);
							}
							other.syncPosition();
						}
					}
				}

				if (pointInRect(hero.posX, hero.posY, bounds)) {
					int camX = GameWorld.camera[0];
					int camY = GameWorld.camera[GameWorld.cameraYIndex];
					int lock = GameWorld.camera[GameWorld.cameraLockIndex];
					int lockX = lock;
					int lockY = lock;

					// Bits of attributes[11] clamp the camera: 1 left, 4 right, 2 top, 8 bottom.
					if ((this.attributes[11] & 1) != 0) {
						int max = Math.max(GameWorld.camera[0], bounds[0]);
						if (GameWorld.cameraX < bounds[0]) {
							lockX = 1;
						}
						camX = max;
					}

					if ((this.attributes[11] & 4) != 0) {
						// Keeps the view's right edge inside the zone: camX is at most bounds[2]
						// minus the view width.
						int min = Math.min(camX, bounds[2] - Settings.screenWidth);
						if (GameWorld.cameraX > bounds[2] - Settings.screenWidth) {
							lockX = 1;
						}
						camX = min;
					}

					if ((this.attributes[11] & 2) != 0) {
						int max = Math.max(GameWorld.camera[GameWorld.cameraYIndex], bounds[1]);
						if (GameWorld.cameraY < bounds[1]) {
							lockY = 2;
						}
						camY = max;
					}

					if ((this.attributes[11] & 8) != 0) {
						int min = Math.min(camY, bounds[3] - Settings.screenHeight);
						if (GameWorld.cameraY > bounds[3] - Settings.screenHeight) {
							lockY = 2;
						}
						camY = min;
					}

					// combine horizontal (1) and vertical (2) locks into 3
					if (lockX != 3) {
						if (lockX == 1 && lockY == 2) {
							lock = 3;
						} else if (lock == 1 && lockY == 2) {
							lock = 3;
						} else if (lock == 2 && lockX == 1) {
							lock = 3;
						} else if (lockX == 1) {
							lock = 1;
						} else if (lockY == 2) {
							lock = 2;
						}
					}

					GameWorld.moveCamera(camX, camY, GameWorld.camera[GameWorld.cameraParamIndex], lock, 1);

					// Zone entry runs once, when this zone is not already the current room.
					if (hasFlag(1) && !GameWorld.transitioning && GameWorld.currentRoom != this) {
						if (GameWorld.currentRoom != null) {
							// The previous zone is left before this one takes its place.
							exitCurrentRoom();
						}

						GameWorld.currentRoom = this;

						if (hasFlag(4)) {
							spawnEmpty(-6, 0, 0).stateGroup = 0;
						}

						if (GameWorld.currentRoom.hasFlag(64)) {
							GameWorld.applyZoneMode();
						} else {
							GameWorld.resetZoneMode();
						}

						// restart the units waiting inside the newly entered zone
						for (Unit unit = lists[1]; unit != null; unit = unit.nextInList) {
							if (unit.hasStateFlag(16)
									&& pointInRect(unit.attributes[1], unit.attributes[2], GameWorld.currentRoom.bounds)
									&& unit.hasStateFlag(4096)) {
								unit.handleEvent(9, 0, 0);
								// The state is reset before init and event -1, so the unit
								// restarts from state 0.
								unit.state = 0;
								unit.stateGroup = 0;
								unit.resetForSpawn(unit.type, unit.attributes, null);
								unit.handleEvent(-1, 0, 0);
							}
						}
					}
				}

				break;
			}

			case 1:
				if (pointInRect(hero.posX, hero.posY, bounds)) {
					// The camera follows the hero at the offset stored in attributes 12 and 13.
					GameWorld.camera[0] = hero.posX + this.attributes[12];
					GameWorld.camera[GameWorld.cameraYIndex] = hero.posY + this.attributes[13];
				}
				break;

			default:
				break;
		}

		return true;
	}

	/**
	 * Aligns the animator with the position after a push back to a zone edge. setX and shiftX
	 * already move posX, the anchor and the box; the controller is the one part left behind.
	 */
	private void syncPosition() {
		if (this.controller != null) {
			this.controller.x = this.posX - Animator.offsets[0][13];
			this.controller.y = this.posY - Animator.layerOffsetY(0);
		}
	}

	private Unit getChild(int slot) {
		return children[0 + childrenOffset(type, slot + 6)];
	}

	private void setChild(int slot, Unit child) {
		children[0 + childrenOffset(type, slot + 6)] = child;
	}

	private Unit spawnSprite(int x, int y, int anim, int slot) {
		return spawnChild(x, y, 13, anim, slot);
	}

	private Unit spawnChild(int x, int y, int templateIdx, int anim, int slot) {
		Unit child = allocate(-5, x, y, anim, 0, GameWorld.frames[templateIdx]);
		setChild(slot, child);
		child.listOrder = 400;
		return child;
	}

	private void applyRules(int[] rules) {
		applyRuleList(rules, -86065491, -86065491);
	}

	private void applyRulesWith(int[] rules, int nextState) {
		applyRuleList(rules, -86065491, nextState);
	}

	// rules are triples of (current state, next state, flags)
	private void applyRuleList(int[] rules, int unused, int nextState) {
		// Only complete triples are read; the first triple whose state matches wins, and any
		// trailing partial triple is ignored.
		for (int i = 0; i < rules.length / 3; i++) {
			if (state == rules[(i * 3) + 0]) {
				// An unset nextState means a plain playAnimation without an offset.
				if (nextState != -86065491) {
					playAnimationThen(rules[(i * 3) + 1], nextState);
				} else {
					playAnimation(rules[(i * 3) + 1]);
				}

				// Bit 0 of the flags keeps the current motion; when it is clear, motion is reset.
				if ((rules[(i * 3) + 2] & 0x00000001) == 0) {
					resetMotion();
				}

				return;
			}
		}
	}

	private static boolean containsValue(int value, int[] values) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return true;
			}
		}

		return false;
	}

	private Unit spawnExplosion() {
		Unit cursor = allocate(-4, posX, posY, 13, 0, GameWorld.frames[21]);
		cursor.listOrder = 401;
		int[] box = getVisualBox();
		// Falls back to the collision bounds when there is no visual box.
		if (box == null) {
			box = bounds;
		}
		// >> 1 halves the sum, e.g. (10 + 31) >> 1 = 20.
		cursor.setPos((box[0] + box[2]) >> 1, (box[1] + box[3]) >> 1);
		return cursor;
	}


    private boolean runMineOrWalker(int event, int newGroup, int newState) {
        int handled = 0;
        if (this.attributes[6] != 0) {
            // Doubles the step when attributes[6] is 2 and stateGroup is exactly 65536.
            int speed = (this.attributes[6] == 2 && this.stateGroup == 65536) ? 2048 : 1024;
            switch (event) {
                case 0:
                    // Only states listed in ruleStates are handled here. For any other state,
                    // handled stays 0 and the general handling below runs.
                    if (containsValue(this.state, ruleStates)) {
                        switch (this.state) {
                            case 6: {
                                if (this.controller.isFinished()) {
                                    centerOnVisualBox(true, false);
                                    if (outsideRange()) {
                                        enterState(3);
                                        break;
                                    }
                                    flushPending();
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                // Tile values of 20 or more are the blocking threshold also used
                                // by the approach scan. The tile sampled is one pixel past the
                                // edge the unit faces, chosen by the sign of velX.
                                int near = ((this.velX > 0
                                        ? tileAtPixel(this.bounds[2] + 1, centerY())
                                        : tileAtPixel(this.bounds[0] - 1, centerY())) >= 20) ? 1 : 0;
                                if (!outsideRange() && near == 0) {
                                    break;
                                }
                                clampPosition();
                                enterState(3);
                                break;
                            }
                            default:
                                flushPending();
                                break;
                        }
                        handled = 1;
                        break;
                    } else {
                        handled = 0;
                        break;
                    }
                case 2:
                    if (containsValue(newState, ruleStates)) {
                        switch (newState) {
                            case 6:
                                applyRulesWith(stateRules, 7);
                                break;
                            case 7:
                                applyRulesWith(stateRules, 6);
                                break;
                            case 3:
                                resetMotion();
                                applyRulesWith(stateRules, 4);
                                break;
                            case 2:
                                applyRules(stateRules);
                                moveBy(speed, 0);
                                break;
                            case 4:
                                turnAround();
                                // Whether 2 is listed in ruleStates decides between state 2 and
                                // state 6.
                                if (containsValue(2, ruleStates)) {
                                    enterState(2);
                                    break;
                                }
                                enterState(6);
                                break;
                            default:
                                applyRules(stateRules);
                                break;
                        }
                        handled = 1;
                        break;
                    } else {
                        handled = 0;
                        break;
                    }
                default:
                    handled = 0;
                    break;
            }
        }
        // This event-0 block runs even when the first switch already handled the event. handled
        // only decides the early return below.
        int countdown = getCountdown();
        switch (event) {
            case 0:
                if (isAlive() && countdown > 0) {
                    setCountdown(countdown - 1);
                }
                // children must already be allocated here, since children[0] is read directly. A
                // type 6 unit in that slot suppresses the fall.
                if ((!isOnGround() || !isWalkable(tileAtPixel(centerX(), this.posY + 10))) && (this.children[0] == null || this.children[0].type != 6)) {
                    // Snaps up when the tile 10 px below the centre is walkable, otherwise drops
                    // 10 px per tick.
                    if (isWalkable(tileAtPixel(centerX(), this.posY + 10))) {
                        snapUp();
                    } else {
                        setY(this.posY + 10);
                    }
                }
                stepAndCollide(true);
                // Contact with the player reaches player.runAction in every state except 112 and
                // 1.
                if (isAlive() && this.state != 112 && this.state != 1 && rectsOverlap(this.bounds, player.bounds)) {
                    player.runAction(1003, 125, 0, 0, this);
                    break;
                }
                break;
            default:
                break;
        }
        if (handled != 0) {
            return true;
        }
        switch (event) {
            case -1:
                if (this.attributes[9] > 0) {
                    // Links the unit whose id is attributes[9]. State 1 later follows that unit's
                    // offset from its base.
                    this.children[0] = find(this.attributes[9]);
                } else {
                    snapUp();
                }
                setStateFlag(32768);
                if (this.attributes[6] == 0) {
                    enterState(1);
                } else {
                    enterState(2);
                }
                if (this.attributes[6] != 0) {
                    initHealth(600);
                    break;
                } else {
                    initHealth(100);
                    break;
                }
            case 0:
                switch (this.state) {
                    case 112:
                        if (countdown <= 0) {
                            enterState(65536, 1);
                        }
                        return true;
                    case 1: {
                        if (this.children[0] != null) {
                            // Moves by the linked unit's offset from its base: posX 130 with baseX
                            // 100 moves this unit 30 px right.
                            setX((this.children[0].posX - this.children[0].baseX) + this.posX);
                            setY((this.children[0].posY - this.children[0].baseY) + this.posY);
                        }
                        // rectBuf is shared static scratch. The copy is only valid until the next
                        // call that fills it.
                        int[] box = rectBuf;
                        System.arraycopy(this.bounds, 0, box, 0, 4);
                        if (rectsOverlap(box, player.bounds)) {
                            enterState(115);
                            // Pushes the player away from this unit's centre: -1024 when this unit
                            // is to the player's right, 1024 otherwise.
                            player.runAction(1006, 125, centerX() > player.centerX() ? -1024 : 1024, -4352, this);
                        }
                        return true;
                    }
                    default:
                        flushPending();
                        return true;
                }
            case 2:
                switch (this.state) {
                    case 1:
                        playAnimation(0);
                        break;
                    case 112:
                        if (this.attributes[6] == 2) {
                            moveBy(0, 0);
                            break;
                        }
                        break;
                    case 115:
                        spawnExplosion();
                        finish();
                        break;
                    default:
                        break;
                }
                return true;
            case 1002:
            case 1005:
            case 1017:
            case 1027:
                // Hit events subtract actionArg1. At zero or below the unit goes to state 115;
                // otherwise it stays alive with statJ 8.
                addHealth(-actionArg1);
                if (getHealth() <= 0) {
                    enterState(115);
                    break;
                } else {
                    if (this.attributes[6] == 2) {
                        enterState(65536, 112);
                    }
                    setCountdown(8);
                    break;
                }
            default:
                break;
        }
        return true;
    }

    private boolean runDropper(int event) {
        switch (event) {
            case -1: {
                keepAlive();
                enterState(1000);
                initHealth(this.attributes[6]);
                playAnimation(0);
                int midX = (this.bounds[0] + this.bounds[2]) >> 1;
                int probeY;
                // Probes down in 20-px tile steps from just below the unit until a walkable tile
                // is found. If none is found, probeY ends at or past GameWorld.height and the
                // floor row is taken from there.
                for (probeY = this.bounds[3] + 1; probeY < GameWorld.worldHeight; probeY += 20) {
                    if (isWalkable(tileAtPixel(midX, probeY))) {
                        break;
                    }
                }
                // Rounds down to the top of the tile row: probeY 247 gives 240.
                int rowY = (probeY / 20) * 20;
                // stats[0..3] is used as a trigger rect [x0, y0, x1, y1] by rectsOverlap in state
                // 1000. It starts 60 px below the unit's bottom edge and ends at the floor row.
                this.stats[1] = this.bounds[3] + 60;
                this.stats[3] = rowY;
                // 2304 >> 8 is 9 and 1536 >> 8 is 6, the fall speed set in state 1002 and the
                // sideways speed set toward the player. Adding 9 - 1 before dividing rounds the
                // drop up to whole 9-px steps. Each step allows 6 px of horizontal reach.
                int gap = (((this.stats[3] - this.bounds[3]) - (player.bounds[3] - player.bounds[1])) + (2304 >> 8)) - 1;
                // For a 100 px drop to the floor row, a 28 px tall player and a 32 px wide unit:
                // 100 - 28 + 8 = 80, 80 / 9 = 8, 8 * 6 = 48, plus 16 gives a left edge 64 px left
                // of posX.
                this.stats[0] = (this.posX - (((gap / (2304 >> 8)) * (1536 >> 8)) + ((this.bounds[2] - this.bounds[0]) >> 1)));
                // Pull the left edge in to the first column blocked by terrain.
                int scanX = this.posX;
                // Checks at most 10 columns, 20 px apart, starting at posX itself. A column counts
                // as blocked when at least two of its three samples (top, middle, last row above
                // the floor) are tile values of 20 or more.
                for (int iter = 0; iter < 10 && scanX > this.stats[0]; iter++) {
                    scanX = this.posX - (iter * 20);
                    int topTile = tileAtPixel(scanX, this.stats[1]);
                    int lowTile = tileAtPixel(scanX, this.stats[3] - 20);
                    int midTile = tileAtPixel(scanX, (this.stats[1] + this.stats[3]) - 20 >> 1);
                    int hits = 0;
                    if (topTile >= 20) {
                        hits = 0 + 1;
                    }
                    if (lowTile >= 20) {
                        hits++;
                    }
                    if (midTile >= 20) {
                        hits++;
                    }
                    if (hits >= 2) {
                        this.stats[0] = scanX;
                        break;
                    }
                }
                this.stats[2] = this.posX + ((gap / (2304 >> 8)) * (1536 >> 8)) + ((this.bounds[2] - this.bounds[0]) >> 1);
                // Same for the right edge.
                int scanX2 = this.posX;
                for (int iter2 = 0; iter2 < 10 && scanX2 < this.stats[2]; iter2++) {
                    scanX2 = this.posX + (iter2 * 20);
                    int topTile = tileAtPixel(scanX2, this.stats[1]);
                    int lowTile = tileAtPixel(scanX2, this.stats[3] - 20);
                    int midTile = tileAtPixel(scanX2, (this.stats[1] + this.stats[3]) - 20 >> 1);
                    int hits2 = 0;
                    if (topTile >= 20) {
                        hits2 = 0 + 1;
                    }
                    if (lowTile >= 20) {
                        hits2++;
                    }
                    if (midTile >= 20) {
                        hits2++;
                    }
                    if (hits2 >= 2) {
                        this.stats[2] = scanX2;
                        break;
                    }
                }
                playAnimation(0);
                break;
            }
            case 0: {
                int countdown = getCountdown();
                if (isAlive() && countdown > 0) {
                    setCountdown(countdown - 1);
                } else {
                    this.controller.variant = 0;
                }
                switch (this.state) {
                    case 115:
                        enterState(116);
                        break;
                    case 1000:
                        if (rectsOverlap(this.stats, player.bounds)) {
                            int drop = ((player.bounds[1] - this.bounds[3]) + (2304 >> 8)) - 1;
                            int reach = ((drop / (2304 >> 8)) * (1536 >> 8)) + ((this.bounds[2] - this.bounds[0]) >> 1);
                            // Fires when either vertical edge of the player lies within posX ± reach.
                            // reach is the same formula as the setup, measured from the
                            // player's top.
                            if ((player.bounds[0] <= this.posX + reach && player.bounds[0] >= this.posX - reach) || (player.bounds[2] <= this.posX + reach && player.bounds[2] >= this.posX - reach)) {
                                enterState(1002);
                                break;
                            }
                        }
                        break;
                    case 1002:
                        // Flag 1073741824 marks velocity cut to 1/8 by a surviving hit. The
                        // original speed is restored with << 3 once the queue drains: 1536 >> 3 =
                        // 192 and 192 << 3 = 1536. Low bits are lost for values not divisible by
                        // 8.
                        if (hasFlag(1073741824)) {
                            if (countdown <= 0) {
                                removeFlag(1073741824);
                                setVelocity(this.velX << 3, this.velY << 3);
                            }
                        } else if (isBetween(player.posX + (player.velX >> 8), this.bounds[0], this.bounds[2])) {
                            this.velX = 0;
                        } else if (Math.abs(this.velX) < 6) {
                            this.velX = this.posX > player.posX ? -1536 : 1536;
                        }
                        if (rectsOverlap(this.bounds, player.bounds)) {
                            player.runAction(1003, 125, 0, 0, this);
                            resetMotion();
                            enterState(115);
                            break;
                        } else if (hasLanded()) {
                            snapUp();
                            resetMotion();
                            enterState(115);
                            break;
                        }
                        break;
                    case 1003:
                        if (countdown <= 1) {
                            enterState(1002);
                            break;
                        }
                        break;
                    default:
                        flushPending();
                        break;
                }
                break;
            }
            case 2:
                switch (this.state) {
                    case 115: {
                        spawnExplosion().setY(centerY());
                        break;
                    }
                    case 116:
                        finish();
                        break;
                    case 1001:
                        applyRulesWith(eventRules, 1002);
                        break;
                    case 1002: {
                        applyRules(eventRules);
                        this.velY = 2304;
                        if (getHealth() < getMaxHealth()) {
                            int gapY = (this.stats[3] - this.bounds[3]) - (player.bounds[3] - player.bounds[1]);
                            int gapX = player.posX - this.posX;
                            // Splits the 2304 speed by the horizontal share of the distance. With
                            // gapX 30 and gapY 40, the distance is about 50, so 30 * 2304 / 51 =
                            // 1355. The + 1 keeps the divisor nonzero when both gaps are 0.
                            this.velX = (gapX * 2304) / (approxDistance(gapX, gapY) + 1);
                            break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 1002:
            case 1005:
            case 1027:
                addHealth(-actionArg1);
                if (getHealth() <= 0) {
                    enterState(115);
                    break;
                } else {
                    setCountdown(4);
                    if (this.state == 1000) {
                        enterState(1003);
                        break;
                    } else if (!hasFlag(1073741824) && this.state == 1002 && (this.velX != 0 || this.velY != 0)) {
                        addFlag(1073741824);
                        setVelocity(this.velX >> 3, this.velY >> 3);
                        break;
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    private boolean runTurret(int event) {
        switch (event) {
            case -2:
            case -1:
                enterState(0);
                initHealth(this.attributes[10]);
                setHealth(this.attributes[10]);
                if (this.attributes[6] == 0 && this.attributes[7] == 0 && this.attributes[8] == 0 && this.attributes[9] == 0) {
                    // Flag 134217728 marks a unit with all four range attributes zero. On levels
                    // whose tile type is 2, it drifts at attributes[11] << 8, so 3 becomes 768.
                    addFlag(134217728);
                    if (GameWorld.levelModes[GameWorld.currentLevel] == 2) {
                        this.velX = this.attributes[11] << 8;
                        return true;
                    }
                }
                return true;
            case 0:
                switch (this.state) {
                    case 0:
                        if (this.attributes[3] != 6) {
                            // Builds a 249 px square centred on the unit and hanging down from its
                            // top. For bounds x 300..332, (632 - 249) >> 1 gives 191..440.
                            rectBuf[0] = ((this.bounds[0] + this.bounds[2]) - 249) >> 1;
                            rectBuf[1] = this.bounds[1];
                            rectBuf[2] = rectBuf[0] + 249;
                            rectBuf[3] = rectBuf[1] + 249;
                            // Flagged units only react to the focus unit on tile-type-2 levels and
                            // never patrol.
                            if (hasFlag(134217728)) {
                                if (GameWorld.levelModes[GameWorld.currentLevel] == 2 && rectsOverlap(rectBuf, GameWorld.hero.bounds)) {
                                    enterState(1);
                                }
                                break;
                            }
                            if (rectsOverlap(rectBuf, GameWorld.hero.bounds)) {
                                enterState(1);
                                break;
                            }
                            if (this.attributes[3] == 7) {
                                resetMotion();
                                break;
                            }
                            if (isFacingRight()) {
                                // Patrols between attributes[1] + attributes[6] and attributes[1]
                                // + attributes[8] at 1280. It clamps to the limit and stops on
                                // reaching it. Flags Integer.MIN_VALUE and 1073741824 record the
                                // heading.
                                if (this.posX >= this.attributes[1] + this.attributes[8]) {
                                    setX(this.attributes[1] + this.attributes[8]);
                                    setStateFlag(1);
                                    this.velX = 0;
                                    removeFlag(536870912);
                                } else {
                                    this.velX = 1280;
                                }
                                removeFlag(Integer.MIN_VALUE);
                                addFlag(1073741824);
                                break;
                            }
                            if (this.posX <= this.attributes[1] + this.attributes[6]) {
                                setX(this.attributes[1] + this.attributes[6]);
                                clearStateFlag(1);
                                this.velX = 0;
                                removeFlag(536870912);
                            } else {
                                this.velX = -1280;
                            }
                            removeFlag(1073741824);
                            addFlag(Integer.MIN_VALUE);
                        }
                        break;
                    case 1: {
                        // Waits attributes[12] ticks for type 7 and 1000 for every other type
                        // before firing.
                        if (this.attributes[3] == 7 && elapsed <= this.attributes[12] || this.attributes[3] != 7 && elapsed <= 1000) {
                            return true;
                        }
                        if (hasFlag(134217728) && GameWorld.levelModes[GameWorld.currentLevel] == 2 && this.attributes[11] != 0) {
                            int[] rect = partBox(rectBuf, 0);
                            int cx = rect[0] + rect[2] >> 1;
                            int cy = rect[1] + rect[3] >> 1;
                            if (isFacingLeft()) {
                                Unit shot = spawnUnit(0, 2560, cx, cy, 135 * Screen.fullCircle / 360);
                                shot.playAnimation(31);
                                shot.setFlipped(false);
                            } else {
                                Unit shot = spawnUnit(0, 2560, cx, cy, 45 * Screen.fullCircle / 360);
                                shot.playAnimation(31);
                                shot.setFlipped(true);
                            }
                        } else {
                            int[] rect = partBox(rectBuf, 0);
                            int cx = rect[0] + rect[2] >> 1;
                            int cy = rect[1] + rect[3] >> 1;
                            // The animation picks the pattern: 1 fires at 45°, 2 at 90°, 3 at
                            // 135°, and 7 fires both diagonals from emitters 0 and 1. Any other
                            // value fires nothing but still returns to state 0.
                            switch (getAnimation()) {
                                case 1: {
                                    Unit shot = spawnUnit(0, 2560, cx, cy, 45 * Screen.fullCircle / 360);
                                    shot.playAnimation(31);
                                    shot.setFlipped(true);
                                    break;
                                }
                                case 2: {
                                    spawnUnit(0, 2560, cx, cy, 90 * Screen.fullCircle / 360).playAnimation(30);
                                    break;
                                }
                                case 3: {
                                    Unit shot = spawnUnit(0, 2560, cx, cy, 135 * Screen.fullCircle / 360);
                                    shot.playAnimation(31);
                                    shot.setFlipped(false);
                                    break;
                                }
                                case 7: {
                                    Unit shot = spawnUnit(0, 2560, cx, cy, 135 * Screen.fullCircle / 360);
                                    shot.playAnimation(31);
                                    shot.setFlipped(false);
                                    int[] rect2 = partBox(rectBuf, 1);
                                    Unit shot2 = spawnUnit(0, 2560, rect2[0] + rect2[2] >> 1,
                                            rect2[1] + rect2[3] >> 1, 45 * Screen.fullCircle / 360);
                                    shot2.playAnimation(31);
                                    shot2.setFlipped(true);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        if (this.attributes[3] != 7) {
                            addFlag(536870912);
                        }
                        enterState(0);
                        break;
                    }
                    case 2:
                        finish();
                        spawnExplosion();
                        break;
                    default:
                        break;
                }
                // Contact with the player is passed on in every state except 2.
                if (this.state != 2 && rectsOverlap(this.bounds, player.bounds)) {
                    player.runAction(1003, 125, 0, 0, this);
                }
                return true;
            case 2:
                break;
            case 1002:
            case 1017:
            case 1027:
                addHealth(-actionArg1);
                if (getHealth() <= 0) {
                    enterState(2);
                    break;
                } else {
                    this.stats[2] = 9;
                    break;
                }
            default:
                return true;
        }
        // Only event 2 and surviving or fatal hit events reach this state switch.
        switch (this.state) {
            case 0:
                rectBuf[0] = ((this.bounds[0] + this.bounds[2]) - 249) >> 1;
                rectBuf[1] = this.bounds[1];
                rectBuf[2] = rectBuf[0] + 249;
                rectBuf[3] = rectBuf[1] + 249;
                if (hasFlag(134217728)) {
                    if (GameWorld.levelModes[GameWorld.currentLevel] == 2) {
                        this.velX = this.attributes[11] << 8;
                        break;
                    }
                } else if (this.attributes[3] == 7) {
                    resetMotion();
                    break;
                }
                break;
            case 1:
                if (hasFlag(134217728) && GameWorld.levelModes[GameWorld.currentLevel] == 2 && this.attributes[11] != 0) {
                    break;
                } else if (this.attributes[3] == 7) {
                    resetMotion();
                    break;
                } else {
                    this.velX = 0;
                    clearStateFlag(1);
                    // The comparison is dx against (dy >> 1). For dx 40 and dy 100, 40 > 50 fails
                    // and pattern 2 is chosen. A wider horizontal gap picks 1 to the right or 3 to
                    // the left.
                    if (this.posX < GameWorld.hero.posX) {
                        if (GameWorld.hero.posX - this.posX > GameWorld.hero.posY - this.posY >> 1) {
                            playAnimation(1);
                            break;
                        } else {
                            playAnimation(2);
                            break;
                        }
                    } else if (this.posX - GameWorld.hero.posX > GameWorld.hero.posY - this.posY >> 1) {
                        playAnimation(3);
                        break;
                    } else {
                        playAnimation(2);
                        break;
                    }
                }
            default:
                break;
        }
        return true;
    }

    /**
     * Zero counts as sharing the sign of any value.
     */
    private static boolean sameSign(int a, int b) {
        if ((a >= 0 && b >= 0) || (a <= 0 && b <= 0)) {
            return true;
        }
        return false;
    }

    private boolean runPickup(int event) {
        if (event != 0) {
            return true;
        }
        Unit hero = GameWorld.hero;
        // The hero's height shifted into the same 8-bit fixed point as the anchors. The aim point
        // is one height above the hero's anchor.
        int dy = hero.bounds[3] - hero.bounds[1] << 8;
        int dist = approxDistance(hero.anchorX - this.anchorX, (hero.anchorY - this.anchorY) - dy);
        // States 0 to 2 keep the pickup alive on every tick.
        if (this.state < 3) {
            keepAlive();
        }
        switch (this.state) {
            case 0:
                if (GameWorld.levelModes[GameWorld.currentLevel] == 2 && getAnimation() == 6) {
                    if (elapsed > 100) {
                        // 17920 is 70 px and 5120 is 20 px per tick in 8-bit fixed point.
                        if (dist < 17920) {
                            this.velY = -5120;
                            enterState(1);
                            break;
                        } else {
                            enterState(2);
                            break;
                        }
                    }
                } else if (elapsed < 500) {
                    // Glides for the first 500 ticks. With elapsed 250 and stats[3] = 40, the step
                    // is 20.
                    setX(this.posX + ((elapsed * this.stats[3]) / 500));
                    setY(this.posY + ((elapsed * this.stats[4]) / 500));
                    this.velX = 0;
                    this.velY = 0;
                    break;
                } else if (elapsed < 550) {
                    // Between 500 and 550 ticks, animations 0 to 2 are shifted once to 3 to 5.
                    if (getAnimation() < 3) {
                        playAnimation(getAnimation() + 3);
                        break;
                    }
                } else if (hasFlag(2)) {
                    this.velY = -5120;
                    enterState(1);
                    break;
                } else if (dist <= 15360) {
                    if (dist < 17920) {
                        this.velY = -5120;
                        enterState(1);
                        break;
                    } else {
                        enterState(2);
                        break;
                    }
                }
                break;
            case 1:
                if (hero.anchorY - this.anchorY > 90) {
                    enterState(2);
                    break;
                }
                break;
            case 2: {
                int aimX = (hero.bounds[0] + ((hero.bounds[2] - hero.bounds[0]) / 2)) << 8;
                // Scales the direction to a speed of 5120. Offset 3000 at distance 5000 gives
                // 3072. A zero distance leaves the unit still instead of dividing by zero.
                this.velX = (dist == 0 ? 0 : ((aimX - this.anchorX) * 5120) / dist);
                this.velY = dist == 0 ? 0 : ((((hero.bounds[3] << 8) - dy) - this.anchorY) * 5120) / dist;
                // Adds the hero's own velocity only when it moves away from this unit along
                // that axis.
                if (GameWorld.hero.velX != 0 && sameSign(GameWorld.hero.velX, GameWorld.hero.anchorX - this.anchorX)) {
                    this.velX += GameWorld.hero.velX;
                }
                if (GameWorld.hero.velY != 0 && sameSign(GameWorld.hero.velY, GameWorld.hero.anchorY - this.anchorY)) {
                    this.velY += GameWorld.hero.velY;
                }
                // Pixel distance as a percentage of 65, capped at 100: dist 13000 is 50 px, which
                // gives 76.
                int pct = (dist >> 8) * 100 / 65;
                this.stats[2] = pct > 100 ? 100 : pct;
                if (this.controller.variant == 0) {
                    int base = this.stats[0];
                    // Caps the gain at statB: stat 90, max 100 and base 25 add only 10.
                    int amount = (base + GameWorld.hero.getHealth() <= GameWorld.hero.getMaxHealth())
                            ? base : (GameWorld.hero.getMaxHealth() - GameWorld.hero.getHealth());
                    GameWorld.hero.addHealth(amount);
                } else if (this.controller.variant == 1) {
                    GameWorld.hero.stats[10] += bonusAmount;
                }
                // A hero stats[3] of zero or below is raised to 2.
                if (GameWorld.hero.stats[3] <= 0) {
                    GameWorld.hero.stats[3] = 2;
                }
                enterState(3);
                long now = GameWorld.now();
                // Event 12 plays at most once per 1000 ms, however many units reach this state.
                if (now - GameWorld.lastEventTime >= 1000L) {
                    GameWorld.playSound(12);
                    GameWorld.lastEventTime = now;
                    break;
                }
                break;
            }
            case 3:
                finish();
                break;
            case 4:
                // State 4 stops both axes after 3 ticks and moves to state 2.
                if (elapsed >= 3) {
                    this.velX = 0;
                    this.velY = 0;
                    enterState(2);
                    break;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * One class serves every unit kind. Shared scratch arrays such as viewArea, aimTmp, rectBuf and
     * beamZone are static, so their contents only hold until the next call that writes them.
     */


   /**
    * Spawns one drop at this unit. Type 70 always drops exactly one, drawn as its sprite, and uses heading 6.
    * Every other type has a 70% chance to drop. It then gets one bonus for each of `bonusRolls`
    * further 70% rolls, so it can end up with zero.
    */
   private void dropLoot(int bonusRolls) {
      // Type 70 drops do not count toward GameWorld.dropCount.
      if (this.type != 70) {
         GameWorld.dropCount = GameWorld.dropCount + 1;
      }

      int spawn = Screen.randomInt(0, 100) < 70 ? 1 : 0;
      if (this.type == 70) {
         spawn = 1;
      }

      if (spawn != 0) {
         if (this.type == 70) {
            bonusAmount = 1;
         } else {
            bonusAmount = 0;

            for(int attempt = 0; attempt < bonusRolls; ++attempt) {
               if (Screen.randomInt(0, 100) < 70) {
                  bonusAmount = bonusAmount + 1;
               }
            }
         }

         Unit drop = allocate(32, this.posX, this.posY, 0, 0, GameWorld.frames[26]);
         dropAsSprite = false;
         if (this.type == 70) {
            dropAsSprite = true;
         }

         drop.stats[0] = 125;
         drop.stats[1] = 76800;
         drop.stats[2] = 100;
         drop.stats[3] = Screen.randomInt(-10, 10);
         drop.stats[4] = Screen.randomInt(-10, 10);
         // Addition binds tighter than the shift, so this is the midpoint of the bounds. For
         // example, bounds 40 and 60 give 50.
         drop.posX = drop.bounds[0] + drop.bounds[2] >> 1;
         drop.posY = drop.bounds[1] + drop.bounds[3] >> 1;
         drop.addFlag(2);
         int heading = Screen.randomInt(0, 3);
         if (this.type == 70) {
            heading = 6;
         }

         drop.playAnimation(heading);
         int roll = Screen.randomInt(0, 100);
         // The shift binds tighter than the comparison, so the threshold is a quarter of the
         // player's missing health in percent. At 60 of 100, that is 100*40/100 >> 2 = 10, so
         // frame 0 is chosen on about 10% of rolls. Type 70 never takes this branch and copies its
         // own frame instead.
         if (this.type != 70 && roll < 100 * (player.getMaxHealth() - player.getHealth()) / player.getMaxHealth() >> 2) {
            drop.controller.variant = 0;
         } else {
            drop.controller.variant = this.type == 70 ? this.controller.variant : 1;
         }
      }

   }

   /**
    * States 0 to 3 advance on player overlap during event 0 and on animation ends during event 2.
    * State 0 leaves on overlap, while states 1 and 2 leave once the overlap stops. The result is
    * always true.
    */
   private boolean runScenery(int event) {
      switch(event) {
      case 0:
         switch(this.state) {
         case 0:
            if (rectsOverlap(this.bounds, player.bounds)) {
               this.enterState(1);
            }
            break;
         case 1:
            if (!rectsOverlap(this.bounds, player.bounds)) {
               this.enterState(3);
            }

            this.flushPending();
            break;
         case 2:
            if (!rectsOverlap(this.bounds, player.bounds)) {
               this.enterState(3);
            }
            break;
         case 3:
            this.flushPending();
         }
         break;
      case 2:
         switch(this.state) {
         case 0:
            this.playAnimation(0);
            break;
         case 1:
            this.playAnimationThen(1, 2);
            break;
         case 2:
            this.playAnimation(2);
            break;
         case 3:
            this.playAnimationThen(3, 0);
         }
         break;
      case 6:
         if (this.getAnimation() == 4) {
            this.enterState(4);
         }
         break;
      default:
         break;
      }

      return true;
   }

   private boolean runSpringPad(int event) {
      switch(event) {
      // This case falls through into 9 on purpose, so a -2 also restores the saved cells.
      case -2:
         this.playAnimation(8);
      case 9:
         // put the saved cells back
         GameWorld.setTile(this.posX / 20 - 1, this.posY / 20, this.stats[0]);
         GameWorld.setTile(this.posX / 20, this.posY / 20, this.stats[1]);
         GameWorld.setTile(this.posX / 20 + 1, this.posY / 20, this.stats[2]);
         GameWorld.setTile(this.posX / 20 + 2, this.posY / 20, this.stats[3]);
         break;
      case -1:
         this.listOrder = 50;
         // These cells must be saved before anything clears them in state 2. Events 9 and -2 write
         // them back from stats[0..3].
         this.stats[0] = GameWorld.getTile(this.posX / 20 - 1, this.posY / 20);
         this.stats[1] = GameWorld.getTile(this.posX / 20, this.posY / 20);
         this.stats[2] = GameWorld.getTile(this.posX / 20 + 1, this.posY / 20);
         this.stats[3] = GameWorld.getTile(this.posX / 20 + 2, this.posY / 20);
         this.playAnimation(8);
         this.setStateFlag(32768);
         break;
      case 0:
         switch(this.state) {
         case 0:
            // The player must stand on this unit, not moving vertically, not in state 5, and with
            // the bottom edge above this unit's bottom edge.
            if (rectsOverlap(this.bounds, player.bounds) && player.velY == 0 && player.state != 5 && player.bounds[3] < this.bounds[3]) {
               this.enterState(1);
            }

            if (GameWorld.cameraUnit.hasFlag(4) && this.posY > GameWorld.viewBottom + crumbleMargin) {
               this.enterState(2);
               this.playAnimationThen(4, 3);
            }
            break;
         case 1:
            if (player.stateGroup != 458752) {
               trySkipGroupLogic();
               player.velX = 0;
               player.velY = 0;
               if (this.controller.isFinished()) {
                  this.enterState(4);
               }
            }
            break;
         case 2:
            this.flushPending();
            break;
         case 3:
            this.finish();
            break;
         case 4:
            if (player.stateGroup == 131072) {
               if (player.velY >= 0) {
                  player.setAccel(0, gravity);
                  this.enterState(5);
               } else {
                  noAirControl = true;
                  // gravity*169/100 is 768*169/100 = 1297. The stronger offset is only used
                  // while it does not overshoot the player's upward speed.
                  if (player.velY + gravity * 169 / 100 >= 0) {
                     player.setAccel(0, gravity);
                  } else {
                     player.setAccel(0, gravity * 169 / 100);
                  }
               }
            }
            break;
         case 5:
            if (player.velY > 0 && player.stateGroup == 131072) {
               player.velX = 0;
            } else {
               this.enterState(0);
            }
         }
         break;
      default:
         break;
      case 2:
         switch(this.state) {
         case 0:
            this.playAnimation(8);
            break;
         case 1:
            this.playAnimationThen(9, 0);
            trySkipGroupLogic();
            if (player.stateGroup != 458752) {
               player.restartAnimationThen(11, -86065491);
            }
            break;
         case 2:
            // This clears the same four cells that event -1 saved. Event 9 or -2 can still restore
            // them afterwards.
            GameWorld.setTile(this.posX / 20 - 1, this.posY / 20, 0);
            GameWorld.setTile(this.posX / 20, this.posY / 20, 0);
            GameWorld.setTile(this.posX / 20 + 1, this.posY / 20, 0);
            GameWorld.setTile(this.posX / 20 + 2, this.posY / 20, 0);
            this.spawnExplosion();
            this.playAnimationThen(4, 3);
            break;
         case 3:
            this.playAnimation(5);
            this.finish();
            break;
         case 4:
            noAirControl = true;
            GameWorld.playSoundEffect(15);
            player.enterState(131072, 200);
            // For example, attributes[6] = 10 gives (1380 << 8) / 100 = 3532.
            player.velY = ((this.attributes[6] * 138) << 8) / 100;
            player.setAccel(0, gravity * 169 / 100);
            this.playAnimation(8);
         }
         break;
      case 6:
         if (this.getAnimation() == 4) {
            this.enterState(2);
         }
      }

      return true;
   }

   private boolean runBoss(int event) {
      // Inside the stateGroup 65536 branch, a plain `break` only leaves the state switch and reaches
      // flushPending below. `break outer` skips flushPending.
      outer:
      switch(event) {
      case -2:
      case -1:
         this.setStateFlag(32768);
         this.initHealth(40000);
         this.enterState(65536, 0);
         this.stats[0] = 0;
         this.snapUp();
         break;
      case 0:
         GameWorld.track(this);
         if (!this.isOnScreen() && this.state != 1) {
            int fromX = this.posX;
            int fromY = this.posY;
            int toX = player.posX;
            int toY = player.posY;
            int[] box = viewArea;
            int[] hit = aimTmp;
            int nearest = -1;
            boolean found = false;
            // nearest point where the line towards the player crosses an edge of the box
            if (Screen.segmentHit(fromX, fromY, toX, toY, box[0], box[1], box[2], box[1]) == 1) {
               int crossX = Screen.hitX;
               int crossY = Screen.hitY;
               nearest = approxDistance(fromX - crossX, fromY - crossY);
               hit[0] = crossX;
               hit[1] = crossY;
               found = true;
            }

            if (Screen.segmentHit(fromX, fromY, toX, toY, box[2], box[1], box[2], box[3]) == 1) {
               int crossX = Screen.hitX;
               int crossY = Screen.hitY;
               int distance = approxDistance(fromX - crossX, fromY - crossY);
               if (nearest == -1 || nearest > distance) {
                  nearest = distance;
                  hit[0] = crossX;
                  hit[1] = crossY;
               }

               found = true;
            }

            if (Screen.segmentHit(fromX, fromY, toX, toY, box[2], box[3], box[0], box[3]) == 1) {
               int crossX = Screen.hitX;
               int crossY = Screen.hitY;
               int distance = approxDistance(fromX - crossX, fromY - crossY);
               if (nearest == -1 || nearest > distance) {
                  nearest = distance;
                  hit[0] = crossX;
                  hit[1] = crossY;
               }

               found = true;
            }

            if (Screen.segmentHit(fromX, fromY, toX, toY, box[0], box[3], box[0], box[1]) == 1) {
               int crossX = Screen.hitX;
               int crossY = Screen.hitY;
               int distance = approxDistance(fromX - crossX, fromY - crossY);
               if (nearest == -1 || nearest > distance) {
                  hit[0] = crossX;
                  hit[1] = crossY;
               }

               found = true;
            }

            // When the line to the player crosses a box edge, a marker is placed there. An
            // existing spark is reused when it is still alive, on route 13, and facing the same
            // side. Otherwise the child slot is cleared.
            int[] crossing = found ? hit : null;
            if (crossing != null) {
               Unit spark = this.getChild(1);
               int side = this.posX < player.posX ? 3 : 4;
               if (spark != null && !spark.hasStateFlag(4096) && spark.getSprite() == GameWorld.frames[13] && spark.getAnimation() == side) {
                  spark.setPos(crossing[0], crossing[1]);
                  spark.keepAlive();
               } else {
                  this.spawnSprite(crossing[0], crossing[1], side, 1);
               }
            } else {
               this.children[childrenOffset(this.type, 7)] = null;
            }
         }

         // stats[0] accumulates time in the states handled by event 1. Contact only hurts the
         // player once the total reaches 3000.
         if (rectsOverlap(this.bounds, player.bounds) && this.stats[0] + this.elapsed >= 3000) {
            player.runAction(1003, 75, 0, 0, this);
         }

         switch(this.stateGroup) {
         case 65536:
            if (this.children[3] != null && !this.children[3].hasStateFlag(4096) && this.children[3].type == -2 && this.children[3].stats[4] == 4) {
               // Child 3's rectangle is widened by 80 on the side it is heading toward, and
               // vertically by the parity of stats[2]. If the player enters this zone, a beam is
               // shown above the child.
               beamZone[0] = this.children[3].bounds[0] - (this.children[3].velX > 0 ? 0 : 80);
               beamZone[1] = this.children[3].bounds[1] - ((this.stats[2] & 1) != 0 ? 0 : 80);
               beamZone[2] = this.children[3].bounds[2] + (this.children[3].velX < 0 ? 0 : 80);
               beamZone[3] = this.children[3].bounds[3] + ((this.stats[2] & 1) != 0 ? 80 : 0);
               if (rectsOverlap(player.bounds, beamZone)) {
                  Unit beam = this.getChild(0);
                  if (beam != null && !beam.hasStateFlag(4096)) {
                     beam.keepAlive();
                     beam.setPos(this.children[3].posX, this.children[3].bounds[1] - 30);
                  } else {
                     this.spawnSprite(this.children[3].posX, this.children[3].bounds[1] - 30, (this.stats[2] & 1) != 0 ? 12 : 6, 0);
                  }
               }
            }

            switch(this.state) {
            case 0:
               this.turnToward(player);
               if (this.stats[2] >= 2) {
                  this.enterState(1);
               } else if (this.stats[0] + this.elapsed >= 3000) {
                  this.enterState(3);
               } else if (approxDistance(this.centerX() - player.centerX(), this.centerY() - player.centerY()) < 120 && this.stats[1] < 1) {
                  this.stats[0] += this.elapsed;
                  this.enterState(1);
                  this.stats[1]++;
               }
               break outer;
            case 1:
               // While the volley count is low, this falls through to flushPending at once. After
               // two volleys, it waits at least 1000.
               if (this.stats[2] >= 2 && this.elapsed >= 1000 || this.stats[2] < 2) {
                  break;
               }
               break outer;
            case 2:
               this.flushPending();
               break outer;
            case 3: {
               int partCount = this.controller.sprite.partCount(this.controller.sprite.frameIndex(this.getAnimation(), this.controller.index));
               if (partCount > 1) {
                  int[] part = this.partBox(rectBuf, 1);
                  int midX = part[0] + part[2] >> 1;
                  int midY = part[1] + part[3] >> 1;
                  this.children[3] = this.spawnUnit(4, 1792, midX, midY, this.isFacingRight() ? 0 : Screen.DEG_180);
               }
               break;
            }
            default:
               break outer;
            }

            this.flushPending();
            break;
         case 131072:
            switch(this.state) {
            case 0:
               this.turnToward(player);
               if (this.getPrevState() != 2) {
                  this.enterState(1);
               } else if (this.elapsed >= 1500) {
                  this.enterState(3);
               }
               break;
            case 1:
               if (this.stats[2] >= 2 && this.elapsed >= 3000) {
                  this.flushPending();
                  break;
               }

               if (this.stats[2] < 2 && this.elapsed >= 1000) {
                  this.flushPending();
               }
               break;
            case 2:
               this.flushPending();
               break;
            case 3:
               if (this.controller.isFinished()) {
                  // three shots fanned out around the aim at the player
                  int[] part = this.partBox(rectBuf, 1);
                  int midX = part[0] + part[2] >> 1;
                  int midY = part[1] + part[3] >> 1;
                  int aim = angleTo(midX, midY, player.centerX(), player.centerY());
                  this.spawnUnit(4, 3840, midX, midY, aim);
                  int[] leftPart = this.partBox(rectBuf, 0);
                  int leftX = leftPart[0] + leftPart[2] >> 1;
                  int leftY = leftPart[1] + leftPart[3] >> 1;
                  // The side shots are 35 degrees to one side of the aim and 45 degrees to the
                  // other. The angle units come from Screen.fullCircle, and the sign is mirrored by
                  // isFacingRight().
                  int leftAim = aim - (this.isFacingRight() ? 35 * Screen.fullCircle / 360 : -(35 * Screen.fullCircle / 360));
                  this.spawnUnit(4, 3840, leftX, leftY, leftAim);
                  int[] rightPart = this.partBox(rectBuf, 2);
                  this.spawnUnit(4, 3840, rightPart[0] + rightPart[2] >> 1, rightPart[1] + rightPart[3] >> 1,
                        leftAim + (this.isFacingRight() ? 80 * Screen.fullCircle / 360 : -(80 * Screen.fullCircle / 360)));
                  // stats[2] counts attack cycles. At 2, state 2 switches stateGroup between 65536 and
                  // 131072.
                  this.stats[2]++;
               }

               this.flushPending();
               break;
            default:
               this.enterState(0);
            }
            break;
         default:
            break;
         }
         break;
      case 1:
         switch(this.stateGroup) {
         case 65536:
            switch(this.state) {
            case 1:
               this.stats[0] += this.elapsed;
               break;
            case 2:
               this.stats[0] += this.elapsed;
               break;
            case 3:
               this.stats[0] = 0;
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
         break;
      case 2:
         switch(this.stateGroup) {
         case 65536:
            switch(this.state) {
            case 0:
               this.playAnimation(0);
               break;
            case 1:
               this.playAnimationThen(3, 2);
               break;
            case 2:
               GameWorld.playSoundEffect(21);
               if (this.stats[2] >= 2) {
                  this.stats[0] = 0;
                  this.setY(this.posY - 106);
                  if (this.posX > player.posX) {
                     // The unit reappears 120 from the player on the side it came from. If that
                     // lands within 60 of a stage edge, it is pushed to 113 inside that edge
                     // instead.
                     this.setX(player.posX - 120);
                     if (this.posX < GameWorld.stage.bounds[0] + 60) {
                        this.setX(GameWorld.stage.bounds[0] + 60 + 53);
                     }
                  } else {
                     this.setX(player.posX + 120);
                     if (this.posX > GameWorld.stage.bounds[2] - 60) {
                        this.setX(GameWorld.stage.bounds[2] - 60 - 53);
                     }
                  }

                  this.stats[1] = 0;
                  this.stats[2] = 0;
                  this.playAndQueueState(4, 131072, 0);
                  break;
               }

               if (this.posX > player.posX) {
                  this.setX(player.posX - 120);
                  if (this.posX < GameWorld.stage.bounds[0] + 60) {
                     this.setX(GameWorld.stage.bounds[0] + 60 + 53);
                  }
               } else {
                  this.setX(player.posX + 120);
                  if (this.posX > GameWorld.stage.bounds[2] - 60) {
                     this.setX(GameWorld.stage.bounds[2] - 60 - 53);
                  }
               }

               this.playAnimationThen(4, 0);
               break;
            case 3:
               // The parity of stats[2] alternates between offsets 1 and 2 on successive cycles.
               this.playAnimationThen(1 + (this.stats[2] & 1), 1);
               ++this.stats[2];
               this.stats[1] = 0;
               break;
            default:
               break;
            }
            break;
         case 131072:
            switch(this.state) {
            case 0:
               this.playAnimation(5);
               break;
            case 1:
               this.playAnimationThen(3, 2);
               break;
            case 2:
               GameWorld.playSoundEffect(21);
               if (this.stats[2] >= 2) {
                  this.snapUp();
                  this.setX(GameWorld.stage.bounds[0] + GameWorld.stage.bounds[2] >> 1);
                  this.playAndQueueState(4, 65536, 0);
                  this.stats[2] = 0;
                  Unit partner;
                  if (this.attributes[7] > 0 && (partner = find(this.attributes[7])) != null && partner.type == 2) {
                     partner.runAction(1004, 0, 0, 0, partner);
                  }
                  break;
               }

               if (this.posX > player.posX) {
                  this.setX(player.posX - 120);
                  if (this.posX < GameWorld.stage.bounds[0] + 60) {
                     this.setX(GameWorld.stage.bounds[0] + 60 + 53);
                  }
               } else {
                  this.setX(player.posX + 120);
                  if (this.posX > GameWorld.stage.bounds[2] - 60) {
                     this.setX(GameWorld.stage.bounds[2] - 60 - 53);
                  }
               }

               this.playAnimationThen(4, 0);
               break;
            case 3:
               this.playAnimationThen(6, 0);
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
         break;
      case 6:
         if (this.getAnimation() == 4) {
            this.enterState(4);
         }
         break;
      case 7:
      case 8:
         // Returning false here signals that events 7 and 8 are declined while stateGroup is 196608,
         // or while state 1 is still animating.
         if (this.stateGroup == 196608) {
            return false;
         }

         if (this.state == 1 && this.controller.isFinished()) {
            return false;
         }

         return true;
      case 1001:
      case 1002:
         // Hits are ignored in state 1 once its animation has stopped. Otherwise each hit
         // subtracts actionArg1, and dropping below zero ends the unit.
         if (this.state == 1 && !this.controller.isFinished()) {
            break;
         }

         this.addHealth(-actionArg1);
         this.setCountdown(4);
         if (this.getHealth() < 0) {
            this.spawnExplosion();
            this.finish();
         }
         break;
      default:
         break;
      }

      return true;
   }

   /**
    * Nothing is drawn when attributes[6] is zero or negative.
    */
   public final void drawHealthBar() {
      if (this.attributes[6] <= 0) {
         return;
      }
      Graphics g = Screen.graphics;
      int w = Settings.barWidth;
      int x = Settings.barX;
      int y = Settings.barY;

      // Contour externe vert
      g.setColor(0xFF00FF00);
      g.fillRect(x, y, w + 2, 10);
      // Barre rouge = santé
      g.setColor(0xFFFF0000);
      // The fill width scales with current over maximum health. For example, 30 of 60 with w = 100
      // gives 50.
      g.fillRect(x + 1, y + 1, getHealth() * w / getMaxHealth(), 8);
   }

    /**
     * Game object driven by per-behaviour state handlers; the static arrays hold shared unit lists,
     * and stats and attributes serve as per-behaviour scratch storage whose slot meaning depends on
     * the handler.
     */


    /**
     * Each case of event returns true, except event 7 outside state 1006 and event 8, which both
     * return false.
     */
    private boolean runGrunt(int event) {
        eventSwitch:
        switch(event) {
        case -2:
        case -1:
            // When attributes[6] is 3 the unit starts with state flag 2 and snaps down; every
            // other variant snaps up.
            if(this.attributes[6] == 3) {
                this.setStateFlag(2);
                this.snapDown();
            } else {
                this.snapUp();
            }

            this.initHealth(this.attributes[9]);
            this.enterState(1);
            this.listOrder = 202;
            break;
        case 0:
            if(player.stateGroup == 458752) {
                return true;
            }

            if(this.children[0] != null && !this.children[0].hasStateFlag(4096)) {
                this.children[0].phase++;
                this.children[0].applyMovement();
                this.children[0].computeBox();
                // Landing needs phase above 6 and a downward velocity, so a projectile that has
                // just been launched is not treated as landed on its first frames.
                if(this.children[0].phase > 6 && this.children[0].velY > 0
                        && tileAtPixel(this.children[0].centerX(), this.children[0].centerY()) >= 20) {
                    this.children[0].setY(this.children[0].posY - 100);
                    this.children[0].snapUp();
                }

                if(rectsOverlap(this.children[0].bounds, player.bounds)) {
                    player.runAction(1025, 125, 0, 0, this);
                }
            }

            // State 116 waits until the projectile is null or carries flag 4096 before finishing,
            // so the unit does not disappear while its shot is still live.
            if(this.state == 116) {
                if(this.children[0] == null || this.children[0].hasStateFlag(4096)) {
                    this.finish();
                }

                return true;
            }

            this.moveBy(0, 0);
            boolean nearY = Math.abs(this.posY - player.posY) <= 60;
            if(this.attributes[6] == 3) {
                // Variant 3 replaces the symmetric 60-pixel test with a range test against
                // Settings.verticalReach.
                nearY = isBetween(player.posY - this.posY, 20, Settings.verticalReach);
            }

            switch(this.state) {
            case 1:
                boolean shouldChase = !outsideRangeAt(player.bounds[0]) || !outsideRangeAt(player.bounds[2]);
                if(this.attributes[6] == 2 || this.attributes[6] == 3) {
                    // Variants 2 and 3 also chase when the player is within 80 pixels, whatever
                    // tileAt reports.
                    shouldChase |= this.distanceTo(player) < 80;
                }

                if(shouldChase && nearY) {
                    this.enterState(110);
                }
                break;
            case 106:
                // Waits 15 phases in state 106 before deciding again; damage while in 106 resets
                // phase to 0, which restarts this wait.
                if(this.phase >= 15) {
                    if(this.distanceTo(player) > 20 && (!outsideRangeAt(player.bounds[0]) || !outsideRangeAt(player.bounds[2]))) {
                        this.enterState(110);
                        break;
                    }

                    if(this.attributes[6] != 2 && this.attributes[6] != 3) {
                        this.turnToward(player);
                        this.phase = 0;
                        if(this.distanceTo(player) < 20 && nearY) {
                            this.enterState(109);
                        }
                    } else if(this.phase > Settings.throwDelay) {
                        this.enterState(1000);
                    }
                }
                break;
            case 109:
                if(rectsOverlap(this.bounds, player.bounds)) {
                    player.runAction(1025, 125, 0, 0, this);
                } else {
                    this.enterState(1);
                }
                break;
            case 110:
                if(this.outsideRange()) {
                    this.turnToward(player);
                    if(this.attributes[6] == 0) {
                        this.clampPosition();
                        this.enterState(106);
                        break;
                    }
                }

                if(this.attributes[6] == 1) {
                    if(this.distanceTo(player) < 80) {
                        this.enterState(1001);
                    }
                    break;
                }

                if(this.attributes[6] == 2) {
                    if(this.distanceTo(player) < 80) {
                        this.enterState(1000);
                    }
                    break;
                }

                if(this.attributes[6] == 3) {
                    if(this.distanceTo(player) < 160 && pointInRect(this.posX, this.posY, GameWorld.attackZone.bounds)) {
                        this.enterState(1000);
                    }
                    break;
                }

                if(this.attributes[6] == 4) {
                    if(this.distanceTo(player) < 120 && rectInWindow(this.bounds)) {
                        this.enterState(1008);
                    } else if(this.outsideRange()) {
                        this.enterState(1010);
                    }
                    break;
                }

                if(rectsOverlap(this.bounds, player.bounds)) {
                    this.enterState(109);
                    break;
                }

                // Walks at 256 instead of 1024, a quarter of the speed, while getCountdown is
                // positive.
                if(this.getCountdown() > 0) {
                    this.moveBy(256, 0);
                } else {
                    this.moveBy(1024, 0);
                }

                if(!nearY) {
                    this.enterState(1);
                } else if(!player.isInSightOf(this)) {
                    this.enterState(106);
                }
                break;
            case 115:
                if(this.phase == 4) {
                    this.spawnExplosion();
                }
                break;
            case 1000:
                // The projectile is created once and then reused; clearing flag 4096 makes it
                // count as live again, since the checks above treat that flag as gone.
                if(this.children[0] == null) {
                    int[] spawnData = new int[]{-10, this.posX, this.posY, 0, this.flags & 1, 0};
                    this.children[0] = new Unit();
                    this.children[0].resetForSpawn(-5, spawnData, this.getSprite());
                } else {
                    this.children[0].setStateFlag(this.flags);
                    this.children[0].clearStateFlag(4096);
                }

                Unit projectile = this.children[0];
                projectile.playAnimation(19);
                int[] box = this.bounds;
                projectile.setPos(boxCenterX(box), boxCenterY(box));
                int dx = player.posX - boxCenterX(box);
                // Aims 20 pixels below the top edge of the player's box.
                int dy = player.bounds[1] + 20 - boxCenterY(box);
                int frames = Settings.throwDelay + 3;
                if(this.attributes[6] == 2) {
                    // Lob that reaches the target after a fixed number of frames under gravity 384
                    projectile.setVelocity((dx << 8) / frames, ((dy << 8) - (frames * 384 * frames >> 1)) / frames);
                    projectile.setAccel(0, 384);
                    break;
                }

                // Horizontal throw timed to the fall height
                int fallTime = Screen.sqrt((dy << 8 << 9) / 384) >> 4;
                projectile.setVelocity((dx << 8) / (fallTime + 1), 0);
                projectile.setAccel(0, 384);
                break;
            case 1001:
            case 1002:
                if(rectsOverlap(this.bounds, player.bounds)) {
                    this.enterState(1003);
                } else if(this.isOnGround()) {
                    this.enterState(110);
                }
                break;
            case 1003:
                trySkipGroupLogic();
                if(rectsOverlap(this.bounds, player.bounds)) {
                    // While the boxes overlap, the grab repeats at phases 14, 30, 46 and so on,
                    // moving to 1004 and pushing the player.
                    if(this.phase % 16 == 14) {
                        this.enterState(1004);
                        player.runAction(1025, 125, 0, 0, this);
                    }
                } else {
                    this.enterState(1);
                }

                if(player.getAnimation() == 3 && player.isAtLastIndex()) {
                    player.playAnimation(0);
                }

                if(firePressed) {
                    this.enterState(1005);
                } else if(rightHeld || leftHeld) {
                    player.enterState(65536, 1);
                }
                break;
            case 1004:
                if(player.getAnimation() == 3) {
                    if(player.isAtLastIndex()) {
                        player.playAnimation(0);
                    }
                } else if(player.getAnimation() != 0) {
                    player.playAnimation(3);
                }

                if(!nearY) {
                    this.enterState(1);
                } else if(!player.isInSightOf(this)) {
                    this.enterState(106);
                }

                trySkipGroupLogic();
                break;
            case 1005:
                trySkipGroupLogic();
                if(player.getAnimation() == 12 && player.isAtLastIndex()) {
                    this.enterState(1006);
                }
                break;
            case 1006:
                if(this.getAnimation() == 10 && this.isAtLastIndex()) {
                    this.addHealth(-200);
                    if(this.getHealth() > 0) {
                        this.snapUp();
                        this.enterState(106);
                    } else {
                        this.finish();
                        this.spawnExplosion();
                    }
                } else {
                    this.playAnimation(10);
                    // 2560 is 10 pixels per frame in 1/256 units, signed so the unit moves away
                    // from the player.
                    if(player.posX < this.posX) {
                        this.velX = 2560;
                    } else {
                        this.velX = -2560;
                    }

                    if(player.isFacingLeft()) {
                        this.clearStateFlag(1);
                    } else {
                        this.setStateFlag(1);
                    }

                    this.snapUp();
                }

                player.playAnimationThen(0, 0);
                break;
            default:
                break;
            }

            // States 1001 and above keep their skip-tick setting here.
            if(this.isAlive() && this.state < 1001) {
                this.setSkipTick(false);
            }

            // Reuses child 0 while it is still the route-13 sprite at cursor 23; otherwise a new
            // one is placed 30 pixels above the player's box.
            if(this.state == 1003 || this.state == 1005 || this.state == 1004) {
                Unit marker = this.getChild(0);
                if(marker != null && !marker.hasStateFlag(4096)
                        && marker.getSprite() == GameWorld.frames[13] && marker.getAnimation() == 23) {
                    marker.keepAlive();
                } else {
                    this.spawnChild(player.posX, player.bounds[1] - 30, 13, 23, 0);
                }
            }

            this.flushPending();
            break;
        case 2:
            // Cases that leave through eventSwitch skip the shared playAnimation(0) and resetMotion
            // below; only states 1, 106 and 1005 fall through to them.
            switch(this.state) {
            case 1:
                break;
            case 106:
                this.turnToward(player);
                break;
            case 109:
                this.resetMotion();
                this.turnToward(player);
                this.playAnimationThen(2, 106);
                break eventSwitch;
            case 110:
                this.turnToward(player);
                this.playAnimation(1);
                this.moveBy(1024, 0);
                break eventSwitch;
            case 115:
                this.resetMotion();
                this.playAnimationThen(3, 116);
                break eventSwitch;
            case 116:
                this.finish();
                break eventSwitch;
            case 119:
                this.setY(this.bounds[1]);
                this.setStateFlag(2);
                break eventSwitch;
            case 120:
                this.setY(this.bounds[3]);
                this.clearStateFlag(2);
                break eventSwitch;
            case 1000:
                this.resetMotion();
                this.turnToward(player);
                this.playAnimationThen(18, 106);
                break eventSwitch;
            case 1001:
                this.resetMotion();
                this.playAnimationThen(2, 1002);
                break eventSwitch;
            case 1002:
                this.playAnimation(2);
                break eventSwitch;
            case 1003:
                this.resetMotion();
                this.restartAnimation(2);
                player.resetMotion();
                player.snapUp();
                break eventSwitch;
            case 1004:
                this.playAnimationThen(2, 1003);
                player.playAnimation(3);
                break eventSwitch;
            case 1005:
                trySkipGroupLogic();
                player.turnToward(this);
                player.playAnimation(12);
                this.stats[0] = 0;
                this.stats[1] = 0;
                break eventSwitch;
            default:
                break eventSwitch;
            }

            this.playAnimation(0);
            this.resetMotion();
            break;
        case 7:
            if(this.state != 1006) {
                return true;
            }
            return false;
        case 8:
            return false;
        case 11:
            this.moveBy(0, 0);
            this.setSkipTick(false);
            break;
        case 1002:
        case 1017:
            // While flag 65536 is set, a hit that would bring the stat to zero or below is not
            // applied; only setCountdown(4) runs.
            if(this.hasStateFlag(65536) && this.getHealth() - actionArg1 <= 0) {
                this.setCountdown(4);
                break;
            }

            if(this.isAlive() && this.state != 116) {
                this.addHealth(-actionArg1);
                if(this.getHealth() <= 0) {
                    // Reaching zero moves to 115, which creates a cursor at phase 4 and later
                    // passes through 116 to finish.
                    this.enterState(115);
                    break;
                }

                this.setCountdown(4);
                if(this.state == 106) {
                    this.phase = 0;
                }
            }
            break;
        default:
            break;
        }

        return true;
    }

    private boolean runHazard(int event) {
        if(this.stats[5] == 1) {
            this.stepAndCollide(true);
        }

        this.setSkipTick(false);

        switch(event) {
        case -2:
        case -1:
            this.stats[0] = this.attributes[6];
            // Velocities are stored in 1/256 fixed point, so attribute 3 becomes 768.
            this.stats[1] = this.attributes[7] << 8;
            this.stats[2] = this.attributes[8] << 8;
            this.stats[5] = this.attributes[11];
            this.initHealth(this.attributes[9]);
            this.stats[4] = this.attributes[10];
            this.setVelocity(this.stats[1], this.stats[2]);
            break;
        case 0:
            this.computeBox();
            this.setVelocity(this.stats[1], this.stats[2]);

            Unit other;
            // The scan stops at the first null, so live entries in activeUnits must be packed from
            // index 0.
            for(int i = 0; i < activeUnits.length && (other = activeUnits[i]) != null; i++) {
                other.computeBox();
                // Overlapping another type-62 unit zeroes both stats, so both are removed by the
                // check below on the same tick.
                if(other != this && other.type == 62 && rectsOverlap(this.bounds, other.bounds)) {
                    this.setHealth(0);
                    other.setHealth(0);
                }
            }

            if(this.getHealth() <= 0) {
                this.spawnExplosion();
                this.playAnimation(6);
                if(this.stats[4] != 0) {
                    this.dropLoot(3);
                }

                this.finish();
            }
            break;
        case 1002:
            if(this.stats[0] == 0) {
                this.setHealth(this.getHealth() - 30);
            }
            break;
        default:
            break;
        }

        // Runs for every event, not only ticks; the zeroed stat makes the unit finish on its next
        // tick.
        if(player != null && rectsOverlap(this.bounds, player.bounds)) {
            player.runAction(1003, 106, 0, 0, this);
            this.setHealth(0);
        }

        return true;
    }

    private boolean runFlyer(int event) {
        Unit tracked = GameWorld.hero;
        if(scrollVertical) {
            this.storeVelocityOffset(0, tracked.getVelocityOffset()[1]);
        } else {
            this.storeVelocityOffset(tracked.getVelocityOffset()[0], 0);
        }

        boolean insideView = this.bounds[0] > GameWorld.viewRect[0] && this.bounds[1] > GameWorld.viewRect[1]
                && this.bounds[2] < GameWorld.viewRect[2] && this.bounds[3] < GameWorld.viewRect[3];
        // && binds tighter than ||, so the target is cleared whenever the level mode is not 2,
        // mirrored or not.
        if(scrollVertical && (!insideView || this.attributes[6] == 1) || GameWorld.levelModes[GameWorld.currentLevel] != 2) {
            this.storeVelocityOffset(0, 0);
        }

        // Waypoints are stored four values apart in stats, indexed by stats[12]
        switch(event) {
        case -2:
        case -1:
        case 4:
            // Copies attributes[11..20] into stats[0..9]; each waypoint k reads x from stats[4k],
            // y from stats[4k + 1] and the speed divisor from stats[4k + 3].
            for(int i = 0; i < 10; i++) {
                this.stats[i] = this.attributes[i + 11];
            }

            this.enterState(131072, 0);
            this.stats[14] = 0;
            this.initHealth(this.attributes[10]);
            this.controller.animation = this.attributes[9];
            break;
        case 0:
            if(this.stats[14] == 0 && this.stats[12] > 1) {
                this.stepAndCollide(true);
            }

            patrolBlock: {
                switch(this.stateGroup) {
                case 65536:
                    break;
                case 131072:
                    switch(this.state) {
                    case 0:
                        this.playAnimationThen(100, 0);
                        if(GameWorld.levelModes[GameWorld.currentLevel] != 2 && this.stats[12] >= 2) {
                            this.enterState(65536, 6);
                            break;
                        }

                        this.enterState(131072, 1);
                        break;
                    case 1:
                    case 2:
                        int relX = this.posX - GameWorld.cameraX;
                        int relY = this.posY - GameWorld.cameraY;
                        int dx = this.stats[0 + 4 * this.stats[12]] - relX;
                        int dy = this.stats[1 + 4 * this.stats[12]] - relY;
                        // Keeps the stored velocity while both axes are farther than one frame's
                        // step (velocity >> 8); once either axis is within a step, the waypoint
                        // counts as reached.
                        if(Math.abs(dx) > Math.abs(this.stats[10] >> 8) && Math.abs(dy) > Math.abs(this.stats[11] >> 8)) {
                            this.setVelocity(this.stats[10], this.stats[11]);
                            break;
                        }

                        // stats[14] is set when the waypoint lies outside the screen; in level
                        // mode 2 reaching such a point finishes the unit.
                        if(this.stats[14] == 1 && GameWorld.levelModes[GameWorld.currentLevel] == 2) {
                            this.finish();
                            break;
                        }

                        this.enterState(65536, 6);
                        this.turnToward(tracked);
                        this.setVelocity(0, 0);
                        break;
                    default:
                        this.flushPending();
                        break;
                    }
                    break;
                default:
                    break patrolBlock;
                }

                switch(this.state) {
                case 6:
                    // Waits until elapsed reaches stats[8], then restarts the stats[13]
                    // accumulator.
                    if(this.elapsed >= this.stats[8]) {
                        this.stats[13] = 0;
                        this.enterState(65536, 7);
                    }
                    break;
                case 7:
                    this.stats[13] += this.elapsed;
                    break;
                case 8:
                    if(this.stats[13] >= this.stats[2 + 4 * this.stats[12]]) {
                        this.enterState(131072, 0);
                        this.stats[12]++;
                        break;
                    }

                    this.stats[13] += this.elapsed;
                    // stats[9] caps the phase count of state 8 before it returns to 7.
                    if(this.phase >= this.stats[9]) {
                        this.enterState(65536, 7);
                    }
                    break;
                default:
                    this.flushPending();
                    break;
                }
            }

            this.flushPending();
            break;
        case 2:
            switch(this.state) {
            case 1:
            case 2:
                int relX = this.posX - GameWorld.cameraX;
                int relY = this.posY - GameWorld.cameraY;
                int dx = this.stats[0 + 4 * this.stats[12]] - relX;
                int dy = this.stats[1 + 4 * this.stats[12]] - relY;
                if(this.stats[0 + 4 * this.stats[12]] < 0 || this.stats[0 + 4 * this.stats[12]] > Screen.screenWidth
                        || this.stats[1 + 4 * this.stats[12]] < 0 || this.stats[1 + 4 * this.stats[12]] > Screen.screenHeight) {
                    this.stats[14] = 1;
                }

                int steps = Screen.sqrt(dx * dx + dy * dy) / this.stats[3 + 4 * this.stats[12]];
                // Example: dx 60, dy 80, divisor 10 gives distance 100, steps 10, velocity (6 <<
                // 8, 8 << 8) = (1536, 2048); a distance below the divisor gives 0 steps and stops
                // instead of dividing by zero.
                if(steps != 0) {
                    this.setVelocity((dx / steps) << 8, (dy / steps) << 8);
                } else {
                    this.resetMotion();
                }

                // stats[10] and stats[11] keep this velocity for the arrival test in the tick
                // branch.
                this.stats[10] = this.velX;
                this.stats[11] = this.velY;
                this.playAnimation(127);
                if(this.velX <= 0) {
                    this.setFlipped(true);
                    break;
                }

                this.setFlipped(false);
                break;
            case 3:
                this.playAnimationThen(131, 5);
                this.spawnExplosion();
                break;
            case 4:
                this.playAnimationThen(131, 3);
                break;
            case 5:
                this.dropLoot(10);
                this.finish();
                break;
            case 6:
                this.playAnimation(100);
                break;
            case 7:
                if(GameWorld.levelModes[GameWorld.currentLevel] != 2) {
                    this.turnToward(tracked);
                }

                int aimStep = angleToStep(tracked.centerX() - this.centerX(), tracked.centerY() - this.centerY(), 107, angleStep);
                // Mode 2 accepts cursors 105..109, two 15-degree steps either side of 107; other
                // modes accept 101..113, six steps or 90 degrees either side.
                int minStep = GameWorld.levelModes[GameWorld.currentLevel] == 2 ? 105 : 101;
                int maxStep = GameWorld.levelModes[GameWorld.currentLevel] == 2 ? 109 : 113;
                if(aimStep >= minStep && aimStep <= maxStep) {
                    this.playAnimationThen(aimStep, 8);
                    int[] muzzle = this.partBox(rectBuf, 0);
                    // + binds tighter than >>, so this is the midpoint of the route rectangle.
                    int muzzleX = muzzle[0] + muzzle[2] >> 1;
                    int muzzleY = muzzle[1] + muzzle[3] >> 1;
                    int angle = angleStep * (107 - this.getAnimation());
                    // An inactive unit reflects the angle about the half turn, so the shot leaves
                    // on the opposite side.
                    if(this.isFacingLeft()) {
                        if(angle >= 0) {
                            angle = Screen.DEG_180 - angle;
                        } else {
                            angle = -Screen.DEG_180 - angle;
                        }
                    }

                    this.spawnUnit(0, 2560, muzzleX, muzzleY, angle);
                    break;
                }

                this.playAnimationThen(100, 8);
                break;
            case 8:
                this.playAnimation(100);
                break;
            default:
                break;
            }
            break;
        case 1002:
        case 1005:
            this.addHealth(-actionArg1);
            if(this.getHealth() <= 0) {
                this.enterState(3);
                break;
            }

            if(this.stateGroup == 0) {
                this.enterState(65536, 106);
            }

            this.setCountdown(0);
            break;
        case 1017:
            this.addHealth(-actionArg1);
            this.enterState(65536, 113);
            break;
        default:
            break;
        }

        return true;
    }

    private boolean runPlatformChain(int event) {
        switch(event) {
        case -2:
        case -1:
            this.listOrder = 50;
            this.setStateFlag(32768);
            this.velY = this.attributes[7] << 8;
            // Segments carry the Integer.MIN_VALUE flag, and this check skips track building for
            // them.
            if(!this.hasFlag(Integer.MIN_VALUE)) {
                // Extra segments fill the track between the start and end positions
                int span = Math.abs(this.attributes[2] - this.attributes[8]);
                // attributes[6] is the segment spacing and must be nonzero; span 100 and spacing
                // 30 give 3 + 2 = 5 units, span 90 gives 3 + 1 = 4, this unit included.
                int segmentCount = span / this.attributes[6] + (span % this.attributes[6] == 0 ? 1 : 2);

                for(int i = 1; i < segmentCount; i++) {
                    Unit segment = this.createAt(67, 1, this.attributes, null);
                    segment.setStateFlag(32768);
                    segment.setStateFlag(2097152);
                    segment.velY = this.attributes[7] << 8;
                    // Places segment i at i spacings from attributes[2] in the travel direction:
                    // start 100 and spacing 30 give 130, 160 and so on.
                    segment.setY(this.attributes[2] + (this.attributes[7] > 0 ? 1 : -1) * i * this.attributes[6]);
                    segment.addFlag(Integer.MIN_VALUE);
                    segment.wrapSegment();
                }
            }
            break;
        case 0:
            this.wrapSegment();
            this.updateCarrying();
            break;
        default:
            break;
        }

        return true;
    }

    // Wraps a segment that has run past the end of its track back to the other end
    private void wrapSegment() {
        // Both branches keep the position modulo the spacing, so the segments stay evenly spaced
        // after wrapping.
        if(this.attributes[7] < 0) {
            if(this.posY <= this.attributes[8]) {
                int offset = this.attributes[6] - (this.attributes[2] - this.posY) % this.attributes[6];
                offset %= this.attributes[6];
                this.setY(this.attributes[2] + this.attributes[6] + offset);
            }
        } else if(this.attributes[7] > 0 && this.posY >= this.attributes[8] + this.attributes[6]) {
            // Example: start 0, spacing 30, y 340 gives offset 10 and new y -20, which is also 10
            // modulo 30.
            int offset = (this.posY - this.attributes[2]) % this.attributes[6];
            this.setY(this.attributes[2] - (this.attributes[6] - offset));
        }
    }

    private boolean runTextLabel(int event) {
        switch(event) {
        case 0:
            switch(this.state) {
            case 2:
                this.keepAlive();
                // State 2 lasts until elapsed passes 2000, then moves to 3.
                if(this.elapsed > 2000) {
                    this.enterState(3);
                }
                break;
            case 5:
                this.finish();
                break;
            default:
                this.keepAlive();
                this.flushPending();
                break;
            }
            break;
        case 2:
            // Event 2 chains 0 to 1 to 2 and 3 to 4 to 5; state 5 finishes on its next tick.
            switch(this.state) {
            case 0:
                this.enterState(1);
                break;
            case 1:
                this.enterState(2);
                break;
            case 3:
                this.enterState(4);
                break;
            case 4:
                this.enterState(5);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }

        return true;
    }

    private boolean runDecoration(int event) {
        switch(event) {
        case -1:
            // attributes[7] sets the cooldown and attributes[6] the animation.
            this.listOrder = this.attributes[7];
            this.controller.animation = this.attributes[6];
            break;
        case 0:
            this.flushPending();
            break;
        case 2:
            switch(this.state) {
            case 114:
                this.playAnimationThen(25, 115);
                return true;
            case 115:
                this.playAnimationThen(68, 116);
                this.spawnExplosion();
                return true;
            case 116:
                this.finish();
                return true;
            default:
                return true;
            }
        default:
            break;
        }

        return true;
    }
}
