// Per-unit behaviour: the state machine that drives movement, attacks and state
// changes on each tick, sprite drawing, and the follower behaviour.
final class Unit implements Renderable, Settings, Updatable {
    /**
     * A single static timer is shared by every Unit, so any selectable unit in close range can
     * start or reset it for all of them.
     */
    private static boolean atkTimerRunning = false;
    private static int atkTimer = 0;
    static Unit[] slots = new Unit[4];
    private static Unit[] spareSlots = new Unit[4];
    static Unit player;
    private static Unit[] allyPool = new Unit[25];
    static Unit[] allies = new Unit[25];
    static Unit[] allUnits = new Unit[40];
    private static boolean initialised = false;
    private static boolean resourcesLoaded;
    private static boolean levelLoaded;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean paused;
    private static boolean gameOver;
    private static boolean levelComplete;
    private static boolean showHud;
    private static boolean inputLocked;
    private static boolean scrollLocked;
    private static boolean cameraLocked;
    private static boolean spawnBlocked;
    private static boolean exitOpen;
    private static boolean bossActive;
    private int prevX;
    private int prevY;
    Unit next;
    Unit previous;
    int x;
    int y;
    int layer;
    int velocityX;
    int[] attributes = null;
    private Unit[] children = null;
    int[] bounds;
    int flags2;
    int state;
    public int phase;
    Animator controller;
    static Unit[][] levelUnits = new Unit[15][];
    private static int[] pathCache = null;
    private static int[] rectBuf = new int[4];
    private static boolean tutorialShown;
    private static boolean cheatMode;
    public static boolean running = true;
    public static boolean targetMode = false;
    public static long checkValue = -86065491L;
    private static boolean flipped = false;
    static int speedLevel = 0;
    static final int[] checkTable = {-86065491, -86065491, 5};
    public static boolean framePending = false;
    private static int direction = 768;
    private static Unit pendingUnit = null;
    private static Unit heldUnit = null;
    private static int attackCost;
    private static int knockbackX;
    private static int knockbackY;
    public static byte[] musicData = new byte[64];
    /**
     * This is 15 degrees expressed in Screen.fullTurn units: with a fullTurn of 360 it is 15.
     */
    private static int angleStep = 15 * Screen.fullTurn / 360;
    // Rows of {range class, minimum distance, maximum distance}
    private static int[] rangeTable = {3, 0, 30, 2, 30, 100, 1, 100, 160, 0, 160, 200};
    private static boolean fastMode;
    private static int runSpeed = Settings.baseSize * 18 / 10;
    /**
     * With a baseSize of 10 these are 18, 14 and 10, with integer division rounding down.
     */
    private static int[] speedTable = {Settings.baseSize * 18 / 10, Settings.baseSize * 14 / 10, Settings.baseSize};
    static boolean highlight = false;
    private static int[] scratchTable;

    /**
     * This is the main tick and event handler. Action -1 sets the unit up and action 1 vets a
     * requested child state. Actions 1001, 1002 and 1017 force a state, while 0 and 2 run the
     * per-tick logic and state-entry logic.
     */
    private boolean processAction(int action, int timer, int child) {
        switch (action) {
            case -1:
                snapUp();
                moveHorizontal(1);
                setStateFlag(32768);
                setLinkId(attributes[10]);
                if (hasFlag(4) && attributes[9] == 0) {
                    controller.frame = 0;
                } else {
                    controller.frame = attributes[9];
                }
                // speedLevel must be 0..2 to index speedTable, and any non-zero level turns on
                // fast mode.
                fastMode = speedLevel != 0;
                runSpeed = speedTable[speedLevel];
                return true;
            case 1:
                if (child == 112) {
                    // Returning false refuses the child 112 request. This happens when the unit is
                    // not selectable, already in state 112, or still has queued entries.
                    if (!isSelectable() || state == 112 || getQueueSize() > 0) {
                        return false;
                    }
                    // In state 109, the request is also refused while the stat would stay above
                    // zero after paying attackCost.
                    if (state == 109 && getStat() - attackCost > 0) {
                        return false;
                    }
                } else if (state == 113) {
                    return child == 115;
                }
                return true;
            case 1001:
            case 1002:
                setStat(0, 4);
                moveTo(0x10000, 112);
                break;
            case 1017:
                addStat(-attackCost);
                moveTo(0x10000, 113);
                break;
            default:
                break;
        }

        // Only actions 0 and 2 go on to the range and sight checks; every other action ends here
        // once its own case has run.
        if (action != 0 && action != 2) {
            return true;
        }

        // Classify the distance to the opponent and check the line of sight
        Unit opponent = GameWorld.opponent;
        int[] ranges = rangeTable;
        int distance = distanceTo(GameWorld.opponent);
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
            Unit target = GameWorld.opponent;
            int fromX = centerX();
            int fromY = direction > 0 ? bounds[1] + 5 : bounds[3] - 5;
            int toX = target.centerX();
            int toY = target.centerY();
            boolean clear;
            // In close range (class 3), sight is only traced when the bottom edge is at or below
            // the target centre; otherwise it is treated as blocked.
            if (rangeClass != 3 || bounds[3] >= toY) {
                int[] linePath = computeLinePath(fromX, fromY, toX, toY);
                clear = true;
                // Element 0 holds the point count, and each later entry packs x in the high 16
                // bits and y in the low 16 bits; any cell with occupancy 20 or more blocks sight.
                for (int i = 1; i <= linePath[0]; i++) {
                    if (GameWorld.occupancyAt(linePath[i] >> 16, linePath[i] & 0xffff) >= 20) {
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
        if (!opponent.isBetterThan(this)) {
            canSee = false;
        }

        switch (action) {
            case 2:
                // The one-time setup for the child runs only when timer equals 0x10000.
                if (timer == 0x10000) {
                    switch (child) {
                        case 112:
                            if (fastMode) {
                                setStatK(runSpeed);
                            }
                            break;
                        case 113:
                            setVelocity(-knockbackX, knockbackY);
                            break;
                        default:
                            updateSelection(opponent);
                            break;
                    }
                }
                switch (child) {
                    case 1:
                        refreshSelection();
                        if (attributes[6] == 1) {
                            moveHorizontal(2);
                            break;
                        }
                        setPosition(0, flags2, 1);
                        break;
                    case 2:
                        playAnimation(1);
                        setVelocity(1280, 0);
                        break;
                    case 3:
                        refreshSelection();
                        playAnimationThen(1, 4);
                        break;
                    case 4:
                        stopMotion();
                        playAnimation(0);
                        break;
                    case 5:
                        refreshSelection();
                        setPosition(0, 0x10000, 106);
                        break;
                    case 105:
                        scheduleState(12, 106);
                        break;
                    case 106: {
                        int animation = 0;
                        if (rangeClass == 1 || getPrevY() == 109) {
                            animation = angleIndex(opponent.centerX() - centerX(), opponent.centerY() - centerY(), 39, angleStep);
                        }
                        playAnimation(animation);
                        break;
                    }
                    case 109:
                        playAnimationThen(angleIndex(opponent.centerX() - centerX(), opponent.centerY() - centerY(), 26, 15 * Screen.fullTurn / 360), 106);
                        break;
                    case 110:
                        setStance(1);
                        setVelocity(1280, 0);
                        break;
                    case 111:
                        playAnimation(0);
                        refreshSelection();
                        break;
                    case 112:
                        addStat(-attackCost);
                        refreshSelection();
                        // Each entry into state 112 costs attackCost. At zero or below, the unit
                        // runs 114, then 115, then 116, which finishes it.
                        if (getStat() <= 0) {
                            moveHorizontal(114);
                            break;
                        }
                        scheduleState(3, 106);
                        updateSelection(opponent);
                        setStatJ(5);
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
                        if (getStat() > 200) {
                            drainStat(200);
                        } else {
                            addStat(-200);
                        }
                        setStatJ(8);
                        if (getStat() <= 0) {
                            moveHorizontal(114);
                            break;
                        }
                        playAnimation(3);
                        // Knocked back away from the opponent
                        if (opponent.x < x) {
                            velocityX = 2560;
                        } else {
                            velocityX = -2560;
                        }
                        break;
                    case 119:
                        setY(bounds[1]);
                        setStateFlag(2);
                        setStance(0);
                        break;
                    case 120:
                        setY(bounds[3]);
                        clearStateFlag(2);
                        setStance(0);
                        break;
                    case 121:
                        playAnimation(1);
                        setVelocity(1280, 0);
                        break;
                    default:
                        break;
                }
                return true;
            default:
                if (action != 0) {
                    return true;
                }
                if (state != 112 && getQueueSize() > 0) {
                    setStatJ(getQueueSize() - 1);
                }
                if (isSelectable()) {
                    setMoving(false);
                }
                // Flag 2 records which way the unit faces vertically: state 119 sets it and state
                // 120 clears it. A transition is requested only when the sign of direction and the
                // flag disagree.
                if (direction < 0) {
                    if (!hasStateFlag(2) && isSelectable()) {
                        moveTo(flags2, 119);
                    }
                } else if (hasStateFlag(2) && isSelectable()) {
                    moveTo(flags2, 120);
                }
                boolean inRange = inRangeOfTarget();
                // This probes the pixel one step past the previous y in the current vertical
                // direction.
                boolean aheadWalkable = isWalkable(tileAtPixel(centerX(), prevY + (direction >= 0 ? 1 : -1)));
                if (!inRange) {
                    setOffset(0, direction);
                } else {
                    clearOffset();
                }
                // If the next pixel is blocked, or the target is out of range, but the cell 10
                // pixels ahead is walkable, y is restored to the last position and snapped to the
                // surface.
                if ((!inRange || !aheadWalkable) && isWalkable(tileAtPixel(centerX(), y + (direction > 0 ? 10 : -10)))) {
                    setY(prevY);
                    if (direction > 0) {
                        snapUp();
                    } else {
                        snapDown();
                        // After snapping down, the unit is lifted one pixel so it rests just above
                        // the surface.
                        setY(y - 1);
                    }
                    clearOffset();
                }
                // moveTo can refuse the transition, and only an accepted hit updates the selection
                // and ends this tick.
                if (opponent.state == 14 && rectsOverlap(bounds, opponent.applyRoute(rectBuf, 0)) && getQueueSize() <= 0 && moveTo(0x10000, 118)) {
                    updateSelection(opponent);
                    return true;
                }

                modeSwitch:
                switch (flags2) {
                    case 0:
                        switch (state) {
                            case 2:
                                if (isInactive()) {
                                    clearFocus();
                                    moveHorizontal(3);
                                }
                                break;
                            case 4:
                                moveHorizontal(2);
                                break;
                            case 119: {
                                if (inRangeOfTarget()) {
                                    moveHorizontal(flags2 == 0 ? 1 : 106);
                                }
                                // The swept path runs along the top edge from the previous
                                // position to the current one, and crossing a cell of occupancy 2
                                // sends the unit to state 115.
                                int[] wallPath = computeLinePath(prevX, prevY + bounds[1] - y, x, bounds[1]);
                                for (int i = 1; i <= wallPath[0]; i++) {
                                    if (GameWorld.occupancyAt(wallPath[i] >> 16, wallPath[i] & 0xffff) == 2) {
                                        moveHorizontal(115);
                                        return true;
                                    }
                                }
                                break;
                            }
                            case 120:
                                if (inRangeOfTarget()) {
                                    moveHorizontal(flags2 == 0 ? 1 : 106);
                                }
                                break;
                            default:
                                flushPending();
                                break;
                        }
                        if (canSee && flags2 == 0 && state != 5) {
                            moveHorizontal(5);
                        }
                        break;
                    case 0x10000:
                        // In close range the attack starts once the opponent has stayed close for more than 10 ticks
                        if (rangeClass == 3 && canSee && state != 118 && attributes[6] != 2) {
                            if (isSelectable() && state != 105) {
                                if (!atkTimerRunning) {
                                    atkTimer = GameWorld.gameTick;
                                    atkTimerRunning = true;
                                } else if (GameWorld.gameTick - atkTimer > 10 && moveHorizontal(105)) {
                                    // This break leaves the flags2 switch, not just the if, so the
                                    // state handling and the counter bump below are skipped on the
                                    // tick the attack starts.
                                    break;
                                }
                            } else {
                                atkTimerRunning = false;
                            }
                        }
                        switch (state) {
                            case 105: {
                                int[] attackRect = applyRoute(rectBuf, 0);
                                // A zero-width route rectangle means no active hit area on this
                                // frame, so no hit is sent.
                                if (attackRect[0] != attackRect[2] && rectsOverlap(attackRect, opponent.bounds)) {
                                    // Horizontal knockback of 2048 points away from this unit,
                                    // with an upward push of 4352.
                                    opponent.sendEvent(1006, 125, centerX() > opponent.centerX() ? -2048 : 2048, -4352, this);
                                }
                                flushPending();
                                break modeSwitch;
                            }
                            case 106:
                                // The condition reduces to getStatK() < runSpeed && getPrevY() !=
                                // 5, so a new order is issued once the counter reaches runSpeed,
                                // or at once when getPrevY() returns 5; the counter restarts at 0
                                // afterwards.
                                if (getStatK() < runSpeed && (getPrevY() != 5 || getStatK() >= runSpeed)) {
                                    break;
                                }
                                issueOrder(rangeClass, canSee);
                                setStatK(0);
                                break;
                            case 107: {
                                int pickerDist = distanceTo(opponent);
                                if (isInactive()) {
                                    clearFocus();
                                    issueOrder(rangeClass, canSee);
                                    break modeSwitch;
                                }
                                // The unit re-issues an order only once the opponent is 150 or
                                // more away.
                                if (pickerDist >= 150) {
                                    issueOrder(rangeClass, canSee);
                                }
                                break modeSwitch;
                            }
                            case 109:
                                if (controller.isFinished() || phase == 1 && hasFlag(16)) {
                                    int[] spawnRect = applyRoute(rectBuf, 0);
                                    int spawnX = (spawnRect[0] + spawnRect[2]) >> 1;
                                    int spawnY = (spawnRect[1] + spawnRect[3]) >> 1;
                                    // The spread turns by angleStep for each column that
                                    // getCursorX() lies below 26. A value of 24 gives 2 steps,
                                    // which is 30 degrees when angleStep covers 15 degrees.
                                    int steps = 26 - getCursorX();
                                    int spreadAngle = 0 + angleStep * steps;
                                    // Mirrored units reflect the angle: a becomes halfWidth - a
                                    // for non-negative a, and -halfWidth - a otherwise.
                                    if (isMirrored()) {
                                        if (spreadAngle >= 0) {
                                            spreadAngle = Screen.halfWidth - spreadAngle;
                                        } else {
                                            spreadAngle = -Screen.halfWidth - spreadAngle;
                                        }
                                    }
                                    spawnUnit(0, 2560, spawnX, spawnY, spreadAngle);
                                }
                                flushPending();
                                break modeSwitch;
                            case 110:
                                if (isInactive()) {
                                    clearFocus();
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
                                    if (getStat() <= 0) {
                                        moveHorizontal(115);
                                    } else {
                                        if (flags2 == 0) {
                                            moveTo(0x10000, 106);
                                        }
                                        setStatJ(4);
                                    }
                                }
                                break modeSwitch;
                            case 118:
                                if (phase == 5) {
                                    moveHorizontal(106);
                                    refreshSelection();
                                }
                                stepAndCollide(true);
                                break modeSwitch;
                            case 119: {
                                if (inRangeOfTarget()) {
                                    moveHorizontal(flags2 == 0 ? 1 : 106);
                                }
                                int[] wallPath = computeLinePath(prevX, prevY + bounds[1] - y, x, bounds[1]);
                                for (int i = 1; i <= wallPath[0]; i++) {
                                    if (GameWorld.occupancyAt(wallPath[i] >> 16, wallPath[i] & 0xffff) == 2) {
                                        moveHorizontal(115);
                                        return true;
                                    }
                                }
                                break modeSwitch;
                            }
                            case 120: {
                                if (inRangeOfTarget()) {
                                    moveHorizontal(flags2 == 0 ? 1 : 106);
                                }
                                int[] wallPath = computeLinePath(prevX, prevY, x, y);
                                for (int i = 1; i <= wallPath[0]; i++) {
                                    if (GameWorld.occupancyAt(wallPath[i] >> 16, wallPath[i] & 0xffff) == 2) {
                                        moveHorizontal(115);
                                        return true;
                                    }
                                }
                                break modeSwitch;
                            }
                            case 121:
                                if (rectsOverlap(bounds, opponent.bounds)) {
                                    opponent.sendEvent(1006, 125, centerX() > opponent.centerX() ? -2048 : 2048, -4352, this);
                                    createCursor();
                                    refreshSelection();
                                    finish();
                                }
                                break modeSwitch;
                            default:
                                flushPending();
                                break modeSwitch;
                        }
                        // Only the state cases that break out of the inner switch (106 and 112)
                        // reach this point. In 112 without fast mode the counter is set to half of
                        // runSpeed (runSpeed 18 gives 9); otherwise it grows by one per tick.
                        if (!fastMode && state == 112) {
                            setStatK(runSpeed >> 1);
                        } else {
                            setStatK(getStatK() + 1);
                        }
                        flushPending();
                        break;
                    default:
                        break;
                }
                return true;
        }
    }

    private void drawSprite(int frameOffset) {
        int spriteScreenX = x - Animator.offsets[0][13];
        int spriteScreenY = y - Animator.offsetY(0);
        // The route's current id is swapped to controller.frame only for this draw and then
        // restored. A frame of -1 draws with whatever id the route already holds.
        if (controller.frame != -1) {
            int frameId = getRoute().currentId();
            getRoute().setCurrentId(controller.frame);
            getRoute().draw(Screen.spriteSheet, getCursorX() + frameOffset, getCursorY(), spriteScreenX, spriteScreenY, controller.sprite, 0, 0);
            getRoute().setCurrentId(frameId);
            return;
        }
        getRoute().draw(Screen.spriteSheet, getCursorX() + frameOffset, getCursorY(), spriteScreenX, spriteScreenY, controller.sprite, 0, 0);
    }

    /**
     * children must already hold at least two slots. Slot 0 is the unit to follow and slot 1 is an
     * optional linked unit.
     */
    private boolean acquireTarget(int inputChar) {
        switch (inputChar) {
            case -2:
            case -1:
                setStateFlag(128);
                if (attributes[10] > 0) {
                    children[0] = findById(attributes[10]);
                }
                // The opponent becomes the target when attributes[10] is not positive or the
                // lookup finds nothing.
                if (children[0] == null) {
                    children[0] = GameWorld.opponent;
                }
                if (attributes[11] > 0) {
                    children[1] = findById(attributes[11]);
                    addFlag(2);
                }
                break;
            case 0:
                switch (state) {
                    case 0:
                        moveHorizontal(1);
                        break;
                    case 1: {
                        Unit target = children[0];
                        // The move from state 1 to 2 is held back while the target is the player
                        // and the player is in state 5.
                        if (rectsOverlap(bounds, target.bounds) && (target != player || player.state != 5)) {
                            clearStateFlag(128);
                            moveHorizontal(2);
                        }
                        break;
                    }
                    case 2: {
                        Unit target = children[0];
                        if (rectsOverlap(bounds, target.bounds)) {
                            clearStateFlag(128);
                            if (flipped && GameWorld.cellTypes[GameWorld.turn] == 2 && !overlapsCamera()) {
                                moveHorizontal(3);
                                setStateFlag(4096);
                            }
                            break;
                        }
                        setStateFlag(128);
                        // Bit 1 of attributes[13] sends a separated unit to state 3 instead of
                        // back to state 1.
                        if ((attributes[13] & 1) != 0) {
                            moveHorizontal(3);
                            setStateFlag(4096);
                            break;
                        }
                        moveHorizontal(1);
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
}
