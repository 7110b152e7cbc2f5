final class Unit implements Renderable, Settings, Updatable {
    private static boolean initialized = false;
    static Unit[] lists = new Unit[4];
    private static Unit[] reserve = new Unit[4];
    static Unit player;
    private static Unit[] activeUnits = new Unit[25];
    static Unit[] allies = new Unit[25];
    static Unit[] allUnits = new Unit[40];
    private static boolean canAttack;
    private static boolean builderOrder;
    private static boolean paused2;
    private static boolean boostRight;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean actionHeld;
    private static boolean altHeld;
    private static boolean autoAttack;
    private static boolean rightPressed;
    private static boolean busy2;
    private static boolean attackOrder;
    private static boolean accelerating;
    private static boolean braking;
    private static boolean altActionPressed;
    private static boolean downRightHeld;
    private static boolean altActionHeld;
    private static boolean secondaryPressed;
    private static boolean firePressed;
    private static boolean fireHeld;
    private int lastY;
    private static int commandMask = -1;
    int colorSeed = -86065491;
    Unit nextInList;
    Unit target;
    int type;
    int posX;
    int posY;
    int cooldown;
    int accelX;
    int accelY;
    int turnRate;
    int velY;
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
    public int phase;
    public int elapsed;
    Animator controller;
    static Unit[][] groups = new Unit[15][];
    private static int[] lookup = new int[150];
    private static int[] bitsByType = null;
    private static byte[] tileData;
    private static int[] rectBuf = new int[4];
    private static int[] cameraRect = new int[4];
    private static int tileAbove;
    private static int tileBelow;
    private static int tileLeft;
    private static int tileRight;
    private static int tileRightLow;
    private static boolean active;
    private static boolean blockedLeft;
    private static boolean blockedRight;
    private static boolean canJump;
    static boolean allowOverlap = false;
    public static boolean enabled = true;
    public static boolean debugMode = false;
    public static boolean mirrored = false;
    public static boolean scrollStopped = false;
    public static int viewWidth = 1280;
    private static boolean dirty = false;
    private static int pendingX = -86065491;
    private static int pendingY = -86065491;
    private static int lastBound = -86065491;
    static int creationCount = 0;
    private static int[] scaleTable = {300, 400, 500};
    static int difficulty = 2;
    static final int[] defaultBounds = {-86065491, -86065491, 5};
    private static boolean busy = false;
    private static boolean isFrozen = false;
    private static boolean isHidden = false;
    private static boolean followLeader = false;
    private static boolean gameWon = false;
    private static boolean dying = false;
    private static boolean gameOver = false;
    static int busyCount = 0;
    private static boolean hasBombs = false;
    public static boolean muted = false;
    private static int direction = 768;
    private static int lastDirection;
    private static boolean halfScale = false;
    private static int sideTimer = 0;
    private static int activeFlags = 0;
    private static int blockedFlags = 0;
    private static int stepPeriodX = 0;
    private static int stepPeriodY = 0;
    private static int dashTimer = 0;
    private static Unit cursorObject = null;
    private static Unit hovered = null;
    private static Unit selectedUnit = null;
    private static Unit[] heroes = new Unit[15];
    private static Unit lastSelected = null;
    public static byte[] buffer = new byte[64];
    private static int[] deltaBuffer = new int[4];
    private static int[] accelTable = {3, 0, 30, 2, 30, 100, 1, 100, 160, 0, 160, 200};
    private static int[] rangeTable = {Settings.fps * 18 / 10, Settings.fps * 14 / 10, Settings.fps};
    static boolean debugDraw = false;
    private static int[] savedBox;
    private static int[] scoreTable;
    private static int[] pathBuffer;

    // Per-frame update and event dispatch; the behaviour is chosen by the unit type.
    public final boolean handleEvent(int event, int state, int commands) {
        // The command mask is reset to -1 on every call, before dispatching, so no mask carries
        // over from a previous event.
        commandMask = -1;
        // phase and elapsed advance only on update events (0). In halfScale mode they advance on
        // even frames only, so animations run at half rate.
        if (event == 0) {
            if (!halfScale) {
                phase++;
                elapsed += Platform.frameTime;
            } else if (Game.frame % 2 == 0) {
                phase++;
                elapsed += Platform.frameTime;
            }
        }
        // For most negative types every event other than update returns true without any work.
        switch (type) {
            case -13:
                return runSelectState(event);
            case -8:
                if (event != 0) {
                    return true;
                }
                updateAttack();
                break;
            case -7:
                return handleLinkedTarget();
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
                if (!this.controller.deactivateAll()) {
                    markDone();
                }
                break;
            case -3:
                if (event != 0) {
                    return true;
                }
                updateState();
                break;
            case -2:
                if (event != 0) {
                    return true;
                }
                reportArrival();
                break;
            case -1:
                if (event != 0) {
                    return true;
                }
                removeFromActive();
                break;
            case 0:
                {
                    int arg2Copy = commands;
                    int arg1Copy = state;
                    int eventCopy = event;
                    Unit self = this;
                    switch (eventCopy) {
                        case -2:
                            {
                                self.flags2 = 0;
                                self.state = 0;
                                if (Game.stageTypes[Game.stage] == 2) {
                                    self.moveTo(524288, 0);
                                } else {
                                    self.moveTo(65536, 0);
                                }
                                self.computeBox();
                                self.removeFlag(Integer.MIN_VALUE);
                                Game.menuState = 8;
                                Game.menuTimer = 0;
                                // The two clearing loops act on self, but the restore loop below
                                // writes into player. The zeroing covers the unsaved stat slots
                                // only when self is player.
                                for (int k = 0; k < self.children.length; k++) {
                                    self.children[k] = null;
                                }
                                for (int k = 0; k < self.stats.length; k++) {
                                    self.stats[k] = 0;
                                }
                                // Save layout: 42 stat words at byte offsets k*4 (0 to 164), then
                                // flags at 168, energy 172, activeFlags 176, blockedFlags 180,
                                // score 184 and a short stage at 188. Moving any field shifts
                                // every later offset.
                                for (int k = 0; k < 42; k++) {
                                    player.stats[k] = Platform.readInt(Game.saveData, 0 + (k << 2));
                                }
                                player.flags = Platform.readInt(Game.saveData, 168);
                                player.energy = Platform.readInt(Game.saveData, 172);
                                activeFlags = Platform.readInt(Game.saveData, 176);
                                blockedFlags = Platform.readInt(Game.saveData, 180);
                                Game.savedScore = Platform.readInt(Game.saveData, 184);
                                Game.savedStage = Platform.readShort(Game.saveData, 188);
                                // moveTo is repeated after the restore because the restored flags
                                // and stats may differ from what the first moveTo and computeBox
                                // saw.
                                if (Game.stageTypes[Game.stage] == 2) {
                                    self.moveTo(524288, 0);
                                } else {
                                    self.moveTo(65536, 0);
                                }
                                self.computeBox();
                                self.stats[37] = 0;
                            }
                        // Case -2 has no break, so a restore also runs these -1 steps. That resets
                        // activeFlags to 0 after it was loaded from the save, so only blockedFlags
                        // from the save reaches the next edge check.
                        case -1:
                            Game.world.insert(self, 3);
                            self.setStatB(640);
                            self.setStat(640);
                            activeFlags = 0;
                            self.clearStateFlag(2);
                            break;
                        case 0:
                            {
                                // Latches a fire press until it is used. It is cleared only once a
                                // shot completes (the phase checks further down), so a press
                                // shorter than the animation still fires.
                                hasBombs |= firePressed;
                                Unit self1 = self;
                                hovered = null;
                                selectedUnit = null;
                                // Stepping is skipped for groups 5<<16 and 7<<16. gameOver is
                                // cleared a few lines below, so setting it holds the unit still
                                // for a single frame.
                                if (!gameOver && self1.flags2 != 327680 && self1.flags2 != 458752) {
                                    self1.stepAndCollide(true);
                                }
                                // Keys 2 and 3 force the unit into group 7<<16 with state 701 or
                                // 703. The 458752 case below and the event-1 veto table handle how
                                // it leaves those states.
                                if (selectedKey(2)) {
                                    player.moveTo(458752, 701);
                                } else if (selectedKey(3)) {
                                    player.moveTo(458752, 703);
                                }
                                // gameOver is reset every frame. It only suppresses the
                                // stepAndCollide call for the update in which it was set.
                                gameOver = false;
                                // gameWon is cleared again at the end of this update, so setting
                                // it skips regeneration and all group logic for exactly one frame.
                                if (!gameWon) {
                                    // An entry equal to the sentinel constant turns regeneration
                                    // off for that creationCount. Stage type 2 doubles the wait
                                    // (<<1), so a delay of 60 frames becomes 120 since the time in
                                    // stats[34].
                                    if (Settings.regenDelays[creationCount] != -86065491 && (Game.stageTypes[Game.stage] != 2 && Game.frame - self1.stats[34] > Settings.regenDelays[creationCount]
                                            || Game.stageTypes[Game.stage] == 2 && Game.frame - self1.stats[34] > Settings.regenDelays[creationCount] << 1)
                                            && self1.getStat() < 640) {
                                        // The stat is capped at 640. For example, 630 plus a
                                        // regenAmount of 20 would give 650, so the stat is set to
                                        // exactly 640 instead.
                                        if (self1.getStat() + Settings.regenAmount < 640) {
                                            self1.addStat(Settings.regenAmount);
                                        } else {
                                            self1.setStat(640);
                                        }
                                    }
                                    // flags2 holds a group value that is a multiple of 65536
                                    // (1<<16 to 8<<16), and state holds a sub-state within that
                                    // group. The nested switches dispatch on that pair.
                                    switch (self1.flags2) {
                                        case 65536:
                                            {
                                                self1.selectTarget(true);
                                                Unit self2 = self1;
                                                switch (self1.state) {
                                                    case 0:
                                                    case 4:
                                                    case 17:
                                                        {
                                                            // The countdown stops at 0 and never goes negative,
                                                            // so the zero test further down stays valid.
                                                            if (dashTimer > 0) {
                                                                dashTimer--;
                                                            }
                                                            // With no support (inRangeOfTarget() false) and no
                                                            // neighbour, the unit switches to group 2<<16 state
                                                            // 204. The break skips all input handling for this
                                                            // frame.
                                                            Unit neighbour = self2.findNeighbour();
                                                            if (!self2.inRangeOfTarget() && neighbour == null) {
                                                                self2.moveTo(131072, 204);
                                                                break;
                                                            }
                                                            // Aiming only happens in state 0, input mode 17,
                                                            // while colorSeed still equals its initial constant
                                                            // and the hovered unit is selectable.
                                                            if (self2.state == 0 && Game.inputMode == 17 && self2.colorSeed == -86065491
                                                                    && hovered != null && hovered.isSelectable()) {
                                                                int angle;
                                                                int sel;
                                                                // offsetByAngle is given base 39 and a 15-degree
                                                                // step (15*fullCircle/360). A result below 39 is
                                                                // shifted by 20 only when both units stand on the
                                                                // same 20-pixel tile row, judged by snapToGrid of
                                                                // bottom+1.
                                                                if ((angle = offsetByAngle(getTargetX(hovered) - getX(self2), getTargetY(hovered) - getAnchorY(player), 39,
                                                                        15 * Platform.fullCircle / 360)) < 39 && (sel = hovered != null
                                                                        && snapToGrid(hovered.bounds[3] + 1) == snapToGrid(self2.bounds[3] + 1)
                                                                        ? 1 : 0) != 0) {
                                                                    angle += 20;
                                                                }
                                                                // Only results in 33..38 go through
                                                                // chooseBestFacing. Values shifted by 20 above are
                                                                // at least 53 when the offset result was 33 or more,
                                                                // so they skip it.
                                                                if (angle >= 33 && angle <= 38) {
                                                                    angle = self2.chooseBestFacing(angle);
                                                                }
                                                                self2.moveToward(angle);
                                                            }
                                                            // Fire is ignored when nothing is pressed or held,
                                                            // or while the cooldown runs: stats[35] nonzero and
                                                            // no more than scaledValue(0) frames since
                                                            // stats[37].
                                                            if (!firePressed && !fireHeld || self2.stats[35] != 0
                                                                    && Game.frame - self2.stats[37] <= self2.scaledValue(0)) {
                                                                // debugDraw bypasses the attack-order check, and
                                                                // each branch below also tests it, so in debugDraw
                                                                // mode movement keys never change state here.
                                                                if (!canAttack && !busy2 && !attackOrder || debugDraw) {
                                                                    if (rightHeld && !debugDraw) {
                                                                        self2.moveTo(65536, 1);
                                                                        break;
                                                                    }
                                                                    if (leftHeld && !debugDraw) {
                                                                        self2.moveTo(65536, 1);
                                                                        break;
                                                                    }
                                                                    if (!actionHeld && builderOrder && !debugDraw) {
                                                                        self2.moveHorizontal(9);
                                                                    }
                                                                    break;
                                                                }
                                                                self2.moveTo(131072, 200);
                                                                break;
                                                            }
                                                            if (self2.shouldUseSpecial()) {
                                                                self2.moveHorizontal(14);
                                                                break;
                                                            }
                                                            // dashTimer is counted down at the top of this case.
                                                            // The unit can enter state 3 only once the timer has
                                                            // reached 0.
                                                            if (dashTimer == 0) {
                                                                self2.moveTo(65536, 3);
                                                            }
                                                            break;
                                                        }
                                                    case 1:
                                                        {
                                                            // In state 1 any attack order (canAttack, busy2,
                                                            // attackOrder) overrides movement and switches to
                                                            // group 2<<16 state 200.
                                                            if (!canAttack && !busy2 && !attackOrder) {
                                                                if (!firePressed && !fireHeld) {
                                                                    if (builderOrder) {
                                                                        if (!debugDraw) {
                                                                            self2.moveHorizontal(9);
                                                                        }
                                                                    } else if ((!rightHeld || !self2.isActive()) && (!leftHeld || !self2.isInactive())) {
                                                                        // isActive() pairs with rightHeld and blockedRight,
                                                                        // and isInactive() pairs with leftHeld and
                                                                        // blockedLeft. State 17 is entered only when the
                                                                        // held direction does not match the current side.
                                                                        self2.moveTo(65536, 17);
                                                                    }
                                                                } else if (self2.shouldUseSpecial()) {
                                                                    self2.moveHorizontal(14);
                                                                } else if ((!rightHeld || !self2.isActive()) && (!leftHeld || !self2.isInactive())) {
                                                                    // While the cooldown from stats[35] and stats[37] is
                                                                    // still running, firing returns to state 0 instead
                                                                    // of entering the firing state 3.
                                                                    if (self2.stats[35] != 0
                                                                            && Game.frame - self2.stats[37] <= self2.scaledValue(0)) {
                                                                        self2.moveTo(65536, 0);
                                                                    } else {
                                                                        self2.moveTo(65536, 3);
                                                                    }
                                                                }
                                                                // The unit is leaving its support. If the last tile
                                                                // below was walkable, Y is first snapped to the tile
                                                                // edge one row along gravity, and the fall state is
                                                                // entered only if support is still missing after the
                                                                // snap.
                                                                if (!self2.inRangeOfTarget() && self2.findNeighbour() == null) {
                                                                    if (isWalkableDir(lastDirection)) {
                                                                        // The probe is 19 pixels past the edge that faces
                                                                        // gravity. With inverted gravity the snapped value
                                                                        // gets 20 added, so the unit lands on the far side
                                                                        // of that tile.
                                                                        if (direction >= 0) {
                                                                            self2.setY(snapToGrid(self2.bounds[3] + 20 - 1));
                                                                        } else {
                                                                            self2.setY(snapToGrid(self2.bounds[1] - 20 + 1) + 20);
                                                                        }
                                                                    }
                                                                    if (!self2.inRangeOfTarget()) {
                                                                        self2.moveTo(131072, 204);
                                                                    }
                                                                    break;
                                                                }
                                                                // Reached only while the unit has support or a
                                                                // neighbour, so corner snapping is never applied in
                                                                // mid-air.
                                                                self2.tryCornerSnap();
                                                                break;
                                                            }
                                                            self2.moveTo(131072, 200);
                                                            break;
                                                        }
                                                    case 3:
                                                        if (!self2.inRangeOfTarget() && self2.findNeighbour() == null) {
                                                            self2.moveTo(131072, 204);
                                                            break;
                                                        }
                                                        // Motion is reset when the unit is moving too slowly
                                                        // to turn, is blocked on the side it faces, or
                                                        // already turns in the direction of accelX. This
                                                        // keeps residual drift out of the firing pose.
                                                        if (self2.accelX != 0 && Math.abs(self2.turnRate) <= Settings.minSpeed
                                                                || (self2.isInactive() ? blockedLeft : blockedRight) || sameSign(self2.turnRate, self2.accelX)) {
                                                            self2.setOffset(0, self2.accelY);
                                                            self2.resetMotion();
                                                        }
                                                        // builderOrder takes priority over firing and
                                                        // movement in state 3.
                                                        if (builderOrder) {
                                                            if (!debugDraw) {
                                                                self2.moveHorizontal(9);
                                                            }
                                                            break;
                                                        }
                                                        if (!canAttack && !busy2 && !attackOrder) {
                                                            if (!rightHeld && !rightPressed) {
                                                                if (!leftHeld && !autoAttack) {
                                                                    // Firing proceeds only with no cooldown flag
                                                                    // (stats[35] == 0) and an expired dashTimer.
                                                                    // Otherwise the unit falls back to state 0.
                                                                    if (self2.stats[35] == 0 && dashTimer == 0) {
                                                                        // firing is fixed before tryFire runs. A press
                                                                        // latched in hasBombs or a held button both count as
                                                                        // firing.
                                                                        int firing = !hasBombs && !fireHeld ? 0 : 1;
                                                                        int fireRange = 26;
                                                                        Unit shooter = self2;
                                                                        int aimOffset = -86065491;
                                                                        int aimRange = 26;
                                                                        Unit aimer = self2;
                                                                        // The aim is re-applied only when the hovered unit
                                                                        // changed since cursorObject was stored. The +27
                                                                        // shift mirrors the +20 shift used in state 0, with
                                                                        // base 26 here.
                                                                        if (cursorObject != hovered && hovered != null && hovered.isSelectable()) {
                                                                            int angle;
                                                                            int sel;
                                                                            if ((angle = offsetByAngle(getTargetX(hovered) - getX(aimer),
                                                                                    getTargetY(hovered) - getAnchorY(player), aimRange, 15 * Platform.fullCircle / 360))
                                                                                    < 26 && (sel = hovered != null
                                                                                    && snapToGrid(hovered.bounds[3] + 1)
                                                                                    == snapToGrid(aimer.bounds[3] + 1) ? 1 : 0) != 0) {
                                                                                angle += 27;
                                                                            }
                                                                            aimer.moveWithOffset(angle, aimOffset);
                                                                        }
                                                                        Animator anim;
                                                                        self2.tryFire(0, 26, self2.getCursorX(), (anim = self2.controller).currentFrame,
                                                                                12);
                                                                        // A latched shot ends after 4 animation phases: the
                                                                        // latch is cleared and phase restarts so the next
                                                                        // shot times from 0.
                                                                        if (firing != 0 && self2.phase >= 4) {
                                                                            hasBombs = false;
                                                                            self2.phase = 0;
                                                                            break;
                                                                        }
                                                                        // Without fire input the unit returns to state 0 on
                                                                        // the same frame after its single tryFire.
                                                                        if (firing == 0) {
                                                                            self2.moveHorizontal(0);
                                                                        }
                                                                        break;
                                                                    }
                                                                    self2.moveHorizontal(0);
                                                                    break;
                                                                }
                                                                // autoAttack and leftHeld both face left before the
                                                                // walk state is entered. rightHeld and rightPressed
                                                                // face right instead.
                                                                self2.faceLeft();
                                                                if (self2.moveTo(65536, 1)) {}
                                                                break;
                                                            }
                                                            self2.faceRight();
                                                            if (self2.moveTo(65536, 1)) {}
                                                            break;
                                                        }
                                                        if (self2.moveTo(131072, 200)) {}
                                                        break;
                                                    case 5:
                                                        clearSelection();
                                                        break;
                                                    // State 7 lasts 250 time units of elapsed, which
                                                    // advances by Platform.frameTime per update.
                                                    case 7:
                                                        if (self2.elapsed > 250) {
                                                            self2.moveTo(65536, 0);
                                                        }
                                                        break;
                                                    case 9:
                                                    case 10:
                                                    case 11:
                                                        {
                                                            // Only state 10 probes 60 pixels back across the
                                                            // body against gravity. After 3 phases, a
                                                            // non-walkable tile there ends the state.
                                                            if (self2.state == 10) {
                                                                int probe = direction >= 0 ? self2.bounds[3] + 1 - 60
                                                                        : self2.bounds[1] - 1 + 60;
                                                                int probeTile = tileAt(self2.posX, probe);
                                                                if (self2.phase > 3 && !isWalkableDir(probeTile)) {
                                                                    self2.moveHorizontal(11);
                                                                }
                                                            }
                                                            boolean blockedAhead;
                                                            // Being blocked on the facing side ends states 9 to
                                                            // 11 at once through sub-state 11.
                                                            if (blockedAhead = self2.isActive() ? blockedRight : blockedLeft) {
                                                                self2.moveHorizontal(11);
                                                            }
                                                            // Door tiles count only when isInactive() holds and
                                                            // wall tiles only when isActive() holds, matching
                                                            // the side the scan runs toward.
                                                            int found = self2.isInactive() && isDoorType(tileBelow) || self2.isActive() && isWallType(tileBelow) ? 1 : 0;
                                                            int foundX = self2.posX;
                                                            // The scan row is 10 pixels against gravity from
                                                            // posY, and the scan steps one 20-pixel tile at a
                                                            // time from posX to the body edge on the facing
                                                            // side.
                                                            int probeY = direction >= 0 ? self2.posY - 10 : self2.posY + 10;
                                                            if (self2.isInactive()) {
                                                                for (int px = self2.posX; px > self2.bounds[0] - 1; px -= 20) {
                                                                    if (isDoorType(tileAt(px, probeY))) {
                                                                        found = 1;
                                                                        foundX = px;
                                                                        break;
                                                                    }
                                                                }
                                                            } else if (self2.isActive()) {
                                                                for (int px = self2.posX; px < self2.bounds[2] + 1; px += 20) {
                                                                    if (isWallType(tileAt(px, probeY))) {
                                                                        found = 1;
                                                                        foundX = px;
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                            if (found != 0) {
                                                                self2.resetMotion();
                                                                // On the active side the snapped column is used as
                                                                // it is. On the other side one tile width (20) is
                                                                // added, so the unit lines up with the far edge of
                                                                // the found tile.
                                                                self2.setPos(self2.isActive() ? snapToGrid(foundX) : snapToGrid(foundX) + 20,
                                                                        self2.isActive() ? self2.bounds[2] : self2.bounds[0]);
                                                                break;
                                                            }
                                                            if (self2.findNeighbour() == null) {
                                                                if (!self2.inRangeOfTarget()) {
                                                                    // With no support, the tile beyond the gravity-side
                                                                    // edge decides the outcome: blocked switches to the
                                                                    // fall state, free gives a velocity of 2048 along
                                                                    // gravity.
                                                                    if (!isFreeAt(self2.posX,
                                                                            direction >= 0 ? self2.bounds[3] + 20 : self2.bounds[1] - 20)) {
                                                                        self2.moveTo(131072, 204);
                                                                    } else {
                                                                        self2.setVelY(direction >= 0 ? 2048 : -2048);
                                                                    }
                                                                } else if (self2.velY > 0 && !isSolidType(tileBelow)) {
                                                                    // Falling onto a non-solid tile while still
                                                                    // supported snaps Y to the tile edge one pixel past
                                                                    // the body and clears the offset.
                                                                    self2.setY(snapToGrid(direction >= 0 ? self2.bounds[3] + 1 : self2.bounds[1] - 1));
                                                                    self2.clearOffset();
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
                                                Unit self2 = self1;
                                                switch (self1.state) {
                                                    case 200:
                                                    case 201:
                                                        // States 200 and 201 switch to 202 only in state
                                                        // 201, once velY has the same sign as direction,
                                                        // that is, once the unit moves with gravity.
                                                        if (sameSign(self2.velY, direction) && self2.state == 201) {
                                                            self2.moveHorizontal(202);
                                                        }
                                                        break;
                                                    case 202:
                                                    case 203:
                                                    case 204:
                                                    case 205:
                                                        {
                                                            // Landing is resolved only after hasLanded() or when
                                                            // a neighbour supports the unit. Until then the fall
                                                            // states keep running.
                                                            if (!self2.hasLanded() && self2.findNeighbour() == null) {
                                                                break;
                                                            }
                                                            // side is read before moveTo changes the state.
                                                            // shiftY then receives the old and the new
                                                            // gravity-side edge, so the box change does not move
                                                            // the unit's footing.
                                                            int side = direction >= 0 ? self2.bounds[3] : self2.bounds[1];
                                                            // The landing state depends on lastY. Below 4896 a
                                                            // held direction gives walk (1) and none gives state
                                                            // 4. From 4896 to below 7680 only a held direction
                                                            // gives walk. At 7680 or more it is always state 4.
                                                            if (self2.lastY < 4896) {
                                                                if (!leftHeld && !rightHeld) {
                                                                    self2.moveTo(65536, 4);
                                                                } else {
                                                                    self2.moveTo(65536, 1);
                                                                }
                                                            } else if (self2.lastY < 7680 && (leftHeld || rightHeld)) {
                                                                self2.moveTo(65536, 1);
                                                            } else {
                                                                self2.moveTo(65536, 4);
                                                            }
                                                            self2.shiftY(side, direction >= 0 ? self2.bounds[3] : self2.bounds[1]);
                                                            break;
                                                        }
                                                    default:
                                                        break;
                                                }
                                                // flags2 is tested again because the landing code
                                                // above may already have moved the unit to group
                                                // 1<<16. Air control must not run on that frame.
                                                if (self1.flags2 == 131072) {
                                                    if (!dying) {
                                                        // Braking or right input faces right and zeroes
                                                        // horizontal speed if isInactive(). Accelerating or
                                                        // left input does the mirror. Right input takes
                                                        // precedence when both are held.
                                                        if (!braking && !rightHeld) {
                                                            if (accelerating || leftHeld) {
                                                                if (self1.isActive()) {
                                                                    self1.setVelX(0);
                                                                }
                                                                self1.faceLeft();
                                                            }
                                                        } else {
                                                            if (self1.isInactive()) {
                                                                self1.setVelX(0);
                                                            }
                                                            self1.faceRight();
                                                        }
                                                        // Held fire shoots when the counter is 0 and wraps
                                                        // at scaledValue(3). With a value of 5, shots come
                                                        // on counts 0, 5, 10 and so on. Releasing fire
                                                        // resets the counter, so the next press shoots at
                                                        // once.
                                                        if (fireHeld) {
                                                            if (self1.getStatK() == 0) {
                                                                self1.shoot(0, self1.getCursorX());
                                                            }
                                                            self1.setStatK(self1.getStatK() + 1);
                                                            if (self1.getStatK() >= self1.scaledValue(3)) {
                                                                self1.setStatK(0);
                                                            }
                                                        } else {
                                                            self1.setStatK(0);
                                                        }
                                                    }
                                                    // Fall speed is capped only in the positive
                                                    // direction at 7680. Upward speed is not limited
                                                    // here.
                                                    if (self1.velY > 7680) {
                                                        self1.setVelY(7680);
                                                    }
                                                    self1.tryCornerSnap();
                                                }
                                                break;
                                            }
                                        case 196608:
                                            switch (self1.state) {
                                                // State 302 aims at the hovered unit with base 88.
                                                // Fire input moves it to 305, where the shot waits
                                                // for the stats[35] and stats[37] cooldown to pass.
                                                case 302:
                                                    {
                                                        clearSelection();
                                                        self1.selectTarget(false);
                                                        if (hovered != null && hovered.isSelectable()) {
                                                            self1.moveToward(offsetByAngle(getTargetX(hovered) - getX(self1), getTargetY(hovered) - getAnchorY(player), 88,
                                                                    15 * Platform.fullCircle / 360));
                                                        }
                                                        if (!firePressed && !fireHeld) {
                                                            break;
                                                        }
                                                        self1.moveHorizontal(305);
                                                        break;
                                                    }
                                                case 305:
                                                    clearSelection();
                                                    if (self1.stats[35] != 0 && Game.frame - self1.stats[37] <= self1.scaledValue(0)) {
                                                        break;
                                                    }
                                                    self1.shoot(1, 75);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 458752:
                                            switch (self1.state) {
                                                // State 703 changes the game state as soon as
                                                // isFrozenCheck() is false. State 706 waits until
                                                // phase reaches 15.
                                                case 703:
                                                    if (!self1.isFrozenCheck()) {
                                                        Game.changeState(24);
                                                    }
                                                    break;
                                                case 706:
                                                    if (self1.phase >= 15) {
                                                        Game.changeState(24);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 524288:
                                            {
                                                self1.selectTarget(true);
                                                Unit self2 = self1;
                                                // This condition reduces to the player being in
                                                // group 8<<16 while busyCount is positive.
                                                if (player.flags2 == 524288 && (player.flags2 != 524288 || busyCount > 0)) {
                                                    clearSelection();
                                                }
                                                // scrollStopped forces a zero target position.
                                                // Otherwise mirrored chooses whether viewWidth
                                                // applies to the second or the first axis.
                                                if (!scrollStopped) {
                                                    if (mirrored) {
                                                        self2.storeTargetPos(0, viewWidth);
                                                    } else {
                                                        self2.storeTargetPos(viewWidth, 0);
                                                    }
                                                } else {
                                                    self2.storeTargetPos(0, 0);
                                                }
                                                int pos;
                                                int delta;
                                                // The re-centre runs while dirty is set and the
                                                // camera has moved at least pendingY from lastBound.
                                                // The player and all typeGroups[15] units are
                                                // shifted back by that distance. For example,
                                                // lastBound 1000 and cameraX 1030 shift posX by -30.
                                                if (dirty && Math.abs(delta = (pos = mirrored ? Game.cameraY : Game.cameraX) - lastBound) >= pendingY) {
                                                    self2.selectTarget(true);
                                                    if (mirrored) {
                                                        player.setY(player.posY - (pos - lastBound));
                                                        Game.scrollTo(Game.cameraX, lastBound, 28, 3, 0);
                                                    } else {
                                                        player.setX(player.posX - (pos - lastBound));
                                                        Game.scrollTo(lastBound, Game.cameraY, 28, 3, 0);
                                                    }
                                                    Game.refreshView();
                                                    Unit listed;
                                                    // The scan stops at the first null, so activeUnits
                                                    // must stay packed from index 0.
                                                    for (int unitIndex = 0; unitIndex < activeUnits.length && (listed = activeUnits[unitIndex]) != null; unitIndex++) {
                                                        int typeIndex = 0;
                                                        // A unit is shifted at most once: the inner loop
                                                        // breaks after the first matching type.
                                                        while (typeIndex < Updatable.typeGroups[15].length) {
                                                            if (Updatable.typeGroups[15][typeIndex] != listed.type) {
                                                                typeIndex++;
                                                                continue;
                                                            }
                                                            if (mirrored) {
                                                                listed.setY(listed.posY - (pos - lastBound));
                                                            } else {
                                                                listed.setX(listed.posX - (pos - lastBound));
                                                            }
                                                            break;
                                                        }
                                                    }
                                                    // pendingX counts how many re-centres remain. dirty
                                                    // is cleared when it reaches 0.
                                                    if (--pendingX <= 0) {
                                                        dirty = false;
                                                    }
                                                }
                                                int velXAbs;
                                                // Speeds within toFixed(1) of zero are snapped to 0,
                                                // so the state checks on the sign of turnRate and
                                                // velY below do not react to tiny drift.
                                                if (Math.abs(velXAbs = self2.turnRate) <= toFixed(1)) {
                                                    self2.setVelX(0);
                                                }
                                                int velYAbs;
                                                if (Math.abs(velYAbs = self2.velY) <= toFixed(1)) {
                                                    self2.setVelY(0);
                                                }
                                                switch (self2.state) {
                                                    case 0:
                                                    case 17:
                                                        {
                                                            if (!mirrored) {
                                                                self2.faceRight();
                                                            }
                                                            // storeTargetRate(100) is refreshed once per full
                                                            // animation cycle, when phase is a multiple of the
                                                            // controller's frame count.
                                                            int period = self2.controller.frameCount();
                                                            if (self2.phase % period == 0) {
                                                                self2.storeTargetRate(100);
                                                            }
                                                            if (hovered != null) {
                                                                self2.approachTarget(120, 0);
                                                            }
                                                            // In the idle states any fire input sets the offset
                                                            // to zero and enters firing state 3 before movement
                                                            // input is considered.
                                                            if (!firePressed && !fireHeld) {
                                                                if (!paused2 && !accelerating && !braking) {
                                                                    if (!boostRight && !altActionPressed && !downRightHeld) {
                                                                        // A direction starts the move state only if the
                                                                        // current speed does not oppose it. Otherwise the
                                                                        // unit stays idle this frame and keeps drifting.
                                                                        if (rightHeld) {
                                                                            if (self2.turnRate >= 0) {
                                                                                self2.moveTo(524288, 1);
                                                                            }
                                                                            break;
                                                                        }
                                                                        if (leftHeld) {
                                                                            if (self2.turnRate <= 0) {
                                                                                self2.moveTo(524288, 1);
                                                                            }
                                                                            break;
                                                                        }
                                                                        if (!actionHeld) {
                                                                            self2.setVelX(0);
                                                                            self2.setVelY(0);
                                                                        }
                                                                        break;
                                                                    }
                                                                    if (self2.velY >= 0) {
                                                                        self2.moveTo(524288, 1);
                                                                    }
                                                                    break;
                                                                }
                                                                if (self2.velY <= 0) {
                                                                    self2.moveTo(524288, 1);
                                                                }
                                                                break;
                                                            }
                                                            // The firing state starts with a zero offset, so the
                                                            // offset in the move states does not carry over.
                                                            self2.setOffset(0, 0);
                                                            self2.moveTo(524288, 3);
                                                            break;
                                                        }
                                                    case 1:
                                                        {
                                                            if (!mirrored) {
                                                                self2.faceRight();
                                                            }
                                                            self2.storeTargetRate(100);
                                                            int moveSpeed = self2.getCursorX();
                                                            // The default offset opposes the current speed by
                                                            // 1024 on each moving axis. The input branches below
                                                            // replace it while a direction is held.
                                                            self2.setOffset(self2.turnRate == 0 ? 0 : self2.turnRate > 0 ? -1024 : 1024,
                                                                    self2.velY == 0 ? 0 : self2.velY > 0 ? -1024 : 1024);
                                                            if (firePressed) {
                                                                self2.moveTo(524288, 3);
                                                            } else if (!paused2 && !accelerating && !braking) {
                                                                if (!boostRight && !altActionPressed && !downRightHeld) {
                                                                    if (rightHeld) {
                                                                        if (self2.turnRate < 0) {
                                                                            break;
                                                                        }
                                                                        moveSpeed = 100;
                                                                        if (mirrored) {
                                                                            self2.faceRight();
                                                                        }
                                                                        self2.setOffset(1024, 0);
                                                                        stepPeriodX = 3;
                                                                        // The speed builds from phase % stepPeriod times the
                                                                        // acceleration, capped at 2304. With phase 5, a
                                                                        // period of 3 and an accelX of 256, the result is
                                                                        // 2*256 = 512.
                                                                        self2.setVelX(self2.turnRate >= 2304 ? 2304 : self2.phase % stepPeriodX * self2.accelX);
                                                                    } else if (leftHeld) {
                                                                        if (self2.turnRate > 0) {
                                                                            break;
                                                                        }
                                                                        boolean mirroredCopy = mirrored;
                                                                        moveSpeed = 100;
                                                                        if (mirrored) {
                                                                            self2.faceLeft();
                                                                        }
                                                                        self2.setOffset(-1024, 0);
                                                                        stepPeriodX = 3;
                                                                        self2.setVelX(self2.turnRate <= -2304 ? -2304 : self2.phase % 3 * self2.accelX);
                                                                    } else if (self2.turnRate == 0 && self2.velY == 0) {
                                                                        self2.setOffset(0, 0);
                                                                        self2.moveTo(524288, 17);
                                                                        break;
                                                                    }
                                                                } else {
                                                                    // Downward input is ignored while the unit still
                                                                    // moves up (velY < 0), and upward input while it
                                                                    // moves down. This stops direction flips in a single
                                                                    // frame.
                                                                    if (self2.velY < 0) {
                                                                        break;
                                                                    }
                                                                    moveSpeed = 100;
                                                                    self2.setOffset(0, 1024);
                                                                    if (altActionPressed) {
                                                                        if (self2.turnRate > 0) {
                                                                            break;
                                                                        }
                                                                        if (mirrored) {
                                                                            self2.faceLeft();
                                                                        }
                                                                        self2.setOffset(-1024, 1024);
                                                                        self2.setVelX(self2.turnRate <= -2304 ? -2304 : self2.phase % 3 * self2.accelX);
                                                                    } else if (downRightHeld) {
                                                                        if (self2.turnRate < 0) {
                                                                            break;
                                                                        }
                                                                        if (mirrored) {
                                                                            self2.faceRight();
                                                                        }
                                                                        self2.setOffset(1024, 1024);
                                                                        self2.setVelX(self2.turnRate >= 2304 ? 2304 : self2.phase % 3 * self2.accelX);
                                                                    }
                                                                    stepPeriodY = 3;
                                                                    self2.setVelY(self2.velY >= 2304 ? 2304 : self2.phase % stepPeriodY * self2.accelY);
                                                                }
                                                            } else {
                                                                if (self2.velY > 0) {
                                                                    break;
                                                                }
                                                                moveSpeed = 100;
                                                                self2.setOffset(0, -1024);
                                                                if (accelerating) {
                                                                    if (self2.turnRate > 0) {
                                                                        break;
                                                                    }
                                                                    if (mirrored) {
                                                                        self2.faceLeft();
                                                                    }
                                                                    self2.setOffset(-1024, -1024);
                                                                    self2.setVelX(self2.turnRate <= -2304 ? -2304 : self2.phase % stepPeriodX * self2.accelX);
                                                                } else if (braking) {
                                                                    if (self2.turnRate < 0) {
                                                                        break;
                                                                    }
                                                                    if (mirrored) {
                                                                        self2.faceRight();
                                                                    }
                                                                    self2.setOffset(1024, -1024);
                                                                    self2.setVelX(self2.turnRate >= 2304 ? 2304 : self2.phase % stepPeriodX * self2.accelX);
                                                                }
                                                                stepPeriodY = 3;
                                                                self2.setVelY(self2.velY <= -2304 ? -2304 : self2.phase % stepPeriodY * self2.accelY);
                                                            }
                                                            // A hovered unit overrides the computed moveSpeed,
                                                            // and approachTarget is used instead.
                                                            if (hovered != null) {
                                                                self2.approachTarget(120, 1);
                                                            } else {
                                                                self2.moveWithOffset(moveSpeed, 1);
                                                            }
                                                            // Final clamp: both axes are limited to ±2304,
                                                            // whatever the branches above produced.
                                                            if (self2.turnRate <= -2304) {
                                                                self2.setVelX(-2304);
                                                            }
                                                            if (self2.turnRate >= 2304) {
                                                                self2.setVelX(2304);
                                                            }
                                                            if (self2.velY <= -2304) {
                                                                self2.setVelY(-2304);
                                                            }
                                                            if (self2.velY >= 2304) {
                                                                self2.setVelY(2304);
                                                            }
                                                            break;
                                                        }
                                                    // State 3 repeats the movement rules of state 1 but
                                                    // keeps the firing state instead of returning to
                                                    // idle. Any change to the state 1 input handling
                                                    // must be made in both places.
                                                    case 3:
                                                        self2.setOffset(self2.turnRate == 0 ? 0 : self2.turnRate > 0 ? -1024 : 1024,
                                                                self2.velY == 0 ? 0 : self2.velY > 0 ? -1024 : 1024);
                                                        if (!paused2 && !accelerating && !braking) {
                                                            if (!boostRight && !altActionPressed && !downRightHeld) {
                                                                if (rightHeld) {
                                                                    if (self2.turnRate < 0) {
                                                                        break;
                                                                    }
                                                                    if (mirrored) {
                                                                        self2.faceRight();
                                                                    }
                                                                    self2.setOffset(1024, 0);
                                                                    stepPeriodX = 3;
                                                                    self2.setVelX(self2.turnRate >= 2304 ? 2304 : self2.phase % stepPeriodX * self2.accelX);
                                                                } else if (leftHeld) {
                                                                    if (self2.turnRate > 0) {
                                                                        break;
                                                                    }
                                                                    if (mirrored) {
                                                                        self2.faceLeft();
                                                                    }
                                                                    self2.setOffset(-1024, 0);
                                                                    stepPeriodX = 3;
                                                                    self2.setVelX(self2.turnRate <= -2304 ? -2304 : self2.phase % 3 * self2.accelX);
                                                                } else if (self2.turnRate == 0 && self2.velY == 0) {
                                                                    self2.setOffset(0, 0);
                                                                }
                                                            } else {
                                                                if (self2.velY < 0) {
                                                                    break;
                                                                }
                                                                self2.setOffset(0, 1024);
                                                                if (altActionPressed) {
                                                                    if (self2.turnRate > 0) {
                                                                        break;
                                                                    }
                                                                    if (mirrored) {
                                                                        self2.faceLeft();
                                                                    }
                                                                    self2.setOffset(-1024, 1024);
                                                                    self2.setVelX(self2.turnRate <= -2304 ? -2304 : self2.phase % 3 * self2.accelX);
                                                                } else if (downRightHeld) {
                                                                    if (self2.turnRate < 0) {
                                                                        break;
                                                                    }
                                                                    if (mirrored) {
                                                                        self2.faceRight();
                                                                    }
                                                                    self2.setOffset(1024, 1024);
                                                                    self2.setVelX(self2.turnRate >= 2304 ? 2304 : self2.phase % 3 * self2.accelX);
                                                                }
                                                                stepPeriodY = 3;
                                                                self2.setVelY(self2.velY >= 2304 ? 2304 : self2.phase % stepPeriodY * self2.accelY);
                                                            }
                                                        } else {
                                                            if (self2.velY > 0) {
                                                                break;
                                                            }
                                                            self2.setOffset(0, -1024);
                                                            if (accelerating) {
                                                                if (self2.turnRate > 0) {
                                                                    break;
                                                                }
                                                                if (mirrored) {
                                                                    self2.faceLeft();
                                                                }
                                                                self2.setOffset(-1024, -1024);
                                                                self2.setVelX(self2.turnRate <= -2304 ? -2304 : self2.phase % stepPeriodX * self2.accelX);
                                                            } else if (braking) {
                                                                if (self2.turnRate < 0) {
                                                                    break;
                                                                }
                                                                if (mirrored) {
                                                                    self2.faceRight();
                                                                }
                                                                self2.setOffset(1024, -1024);
                                                                self2.setVelX(self2.turnRate >= 2304 ? 2304 : self2.phase % stepPeriodX * self2.accelX);
                                                            }
                                                            stepPeriodY = 3;
                                                            self2.setVelY(self2.velY <= -2304 ? -2304 : self2.phase % stepPeriodY * self2.accelY);
                                                        }
                                                        // A held shot fires once per full animation cycle,
                                                        // then clears the latch and restarts phase.
                                                        if (fireHeld && self2.phase >= self2.controller.frameCount()) {
                                                            hasBombs = false;
                                                            self2.phase = 0;
                                                            self2.approachTarget(107, 0);
                                                            self2.launchRocket(0, 107);
                                                        }
                                                        if (self2.turnRate <= -2304) {
                                                            self2.setVelX(-2304);
                                                        }
                                                        if (self2.turnRate >= 2304) {
                                                            self2.setVelX(2304);
                                                        }
                                                        if (self2.velY <= -2304) {
                                                            self2.setVelY(-2304);
                                                        }
                                                        if (self2.velY >= 2304) {
                                                            self2.setVelY(2304);
                                                        }
                                                        break;
                                                    // State 8 moves only while hasNext() holds and the
                                                    // action key is held.
                                                    case 8:
                                                        if (self2.hasNext() && actionHeld) {
                                                            self2.moveWithOffset(self2.getCursorX(), 0);
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                int bottomGap;
                                                // Screen clamps: the body is held inside the camera
                                                // rectangle, inset by getTargetPos() shifted right
                                                // by 8. Each clamp stops only speed heading toward
                                                // that edge.
                                                if ((bottomGap = self2.bounds[1] - Game.cameraY) <= (self2.getTargetPos()[1] >> 8) + 9 && self2.velY < 0) {
                                                    self2.setY(Game.cameraY + (self2.bounds[3] - self2.bounds[1]));
                                                    self2.setVelY(0);
                                                }
                                                int topGap;
                                                // The lower limit allows for this frame's velY, so
                                                // the unit stops before passing worldBounds[3]
                                                // rather than after.
                                                if ((topGap = self2.bounds[3] - Game.cameraY) >= Game.worldBounds[3] - fromFixedVal(self2.velY) - Game.cameraY
                                                        && self2.velY > 0) {
                                                    self2.setY(Game.worldBounds[3] - fromFixedVal(self2.velY));
                                                    self2.setVelY(0);
                                                }
                                                int leftGap;
                                                if ((leftGap = self2.bounds[0] - Game.cameraX) <= self2.getTargetPos()[0] >> 8 && self2.turnRate < 0) {
                                                    self2.setX(self2.posX + (self2.getTargetPos()[0] >> 8));
                                                    self2.setVelX(0);
                                                    self2.setOffset(0, self2.accelY);
                                                }
                                                int rightGap;
                                                // The right-edge test removes this frame's turnRate
                                                // from bounds[2] before comparing with screenWidth
                                                // minus the inset.
                                                if ((rightGap = self2.bounds[2] - fromFixedVal(self2.turnRate) - Game.cameraX) >= Settings.screenWidth - (self2.getTargetPos()[0] >> 8)
                                                        && self2.turnRate > 0) {
                                                    self2.setX(self2.posX - (self2.getTargetPos()[0] >> 8));
                                                    self2.setVelX(0);
                                                    self2.setOffset(0, self2.accelY);
                                                }
                                                if (busyCount > 0) {
                                                    clearSelection();
                                                }
                                                // Tile probes use pixel coordinates divided by 20,
                                                // sampled at the player's centre column. A tile
                                                // value of 1 blocks movement on that axis.
                                                tileAbove = angleOf(player.centerX() / 20, self2.bounds[1] / 20);
                                                tileBelow = angleOf(player.centerX() / 20, self2.bounds[3] / 20);
                                                // Vertical contact clears velY only when the speed
                                                // heads into the blocking tile, so the unit can
                                                // still move away from it.
                                                if (tileAbove == 1 && self2.velY <= 0 || tileBelow == 1 && self2.velY >= 0) {
                                                    self2.setVelY(0);
                                                    self2.setOffset(self2.accelX, 0);
                                                }
                                                tileLeft = angleOf((self2.bounds[0] - 1) / 20, player.centerY() / 20);
                                                tileRight = angleOf((self2.bounds[2] + 1) / 20, player.centerY() / 20);
                                                // Horizontal contact pushes the unit back by the
                                                // inset minus this frame's turnRate, then stops
                                                // horizontal speed.
                                                if (tileLeft == 1 && self2.turnRate < 0 || tileRight == 1 && self2.turnRate > 0) {
                                                    if (tileLeft == 1 && self2.turnRate < 0) {
                                                        self2.setX(self2.posX + (self2.getTargetPos()[0] >> 8) - fromFixedVal(self2.turnRate));
                                                    }
                                                    if (tileRight == 1 && self2.turnRate > 0) {
                                                        self2.setX(self2.posX - (self2.getTargetPos()[0] >> 8) - fromFixedVal(self2.turnRate));
                                                    }
                                                    self2.setVelX(0);
                                                    self2.setOffset(0, self2.accelY);
                                                }
                                                // Probes one tile beyond the right edge near the top
                                                // and the bottom of the body. If only one of them is
                                                // blocked, the unit steps 40 pixels (two tiles) away
                                                // from the blocked one.
                                                int tileRightHigh = angleOf((self2.bounds[2] + 20) / 20, (player.bounds[1] + 20) / 20);
                                                tileRightLow = angleOf((self2.bounds[2] + 20) / 20, (player.bounds[3] - 20) / 20);
                                                if ((tileRightHigh == 1 || tileRightLow == 1) && self2.isActive()) {
                                                    if (tileRightHigh == 1 && tileRightLow != 1) {
                                                        self2.setY(self2.posY + 40);
                                                    }
                                                    if (tileRightHigh != 1 && tileRightLow == 1) {
                                                        self2.setY(self2.posY - 40);
                                                    }
                                                }
                                                // At the left screen edge, a tile value of 20 in any
                                                // right-hand probe moves the player with
                                                // setPosition(1003, stats[5], ...). The mirrored
                                                // layout checks the top edge and tileAbove instead.
                                                if (self2.bounds[0] - Game.cameraX <= 0 && (tileRight == 20 || tileRightLow == 20 || tileRightHigh == 20)) {
                                                    player.setPosition(1003, self2.stats[5], 0, 0, self2);
                                                }
                                                if (mirrored && self2.bounds[1] - Game.cameraY <= 0 && tileAbove == 20) {
                                                    player.setPosition(1003, self2.stats[5], 0, 0, self2);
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
                                lastDirection = tileBelow;
                                self.flushPending();
                                // Cleared after the group logic, so any code that sets these flags
                                // must run before the next update.
                                busy = false;
                                isFrozen = false;
                                isHidden = false;
                                gameWon = false;
                                followLeader = false;
                                dying = false;
                                // busyCount falls by one per frame and stops at 0. While it is
                                // positive, selection is cleared and event-1 requests 6 and 205
                                // are refused.
                                if (busyCount > 0) {
                                    busyCount--;
                                }
                                // Falling-edge detection: blockedFlags holds last frame's
                                // activeFlags, so this mask keeps only bits that were set last
                                // frame and are clear now. For example, blockedFlags 6 and
                                // activeFlags 4 give 6 & ~4 = 2, so only the bit-2 branch below
                                // runs.
                                if ((blockedFlags & ~activeFlags) != 0) {
                                    int newFlags = blockedFlags & ~activeFlags;
                                    Unit playerRef = player;
                                    int flagsCopy = newFlags;
                                    Unit self2 = playerRef;
                                    // Bits 4 and 0x80 ending both turn half-rate animation off.
                                    // Bit 8 ending resets sideTimer except in group 5<<16.
                                    if ((flagsCopy & 4) != 0) {
                                        halfScale = false;
                                    }
                                    if ((flagsCopy & 0x80) != 0) {
                                        halfScale = false;
                                    }
                                    if ((flagsCopy & 8) != 0 && self2.flags2 != 327680) {
                                        sideTimer = 0;
                                    }
                                    // When bit 2 ends, gravity is set back to 768, and the sign of
                                    // direction then chooses which game callback runs.
                                    if ((flagsCopy & 2) != 0) {
                                        setGravity(768);
                                        if (direction < 0) {
                                            Game.onGravityInverted();
                                        } else {
                                            Game.onGravityNormal();
                                        }
                                        // Returning to normal gravity with state flag 2 still set
                                        // re-anchors Y to the bottom edge and rebuilds the box
                                        // before the flag is dropped.
                                        if (direction == 768 && self2.hasStateFlag(2)) {
                                            self2.setY(self2.bounds[3]);
                                            self2.clearStateFlag(2);
                                            self2.computeBox();
                                        }
                                        // In the fall group the offset follows the new gravity. A
                                        // unit in state 3 is sent back to sub-state 0.
                                        if (self2.flags2 == 131072) {
                                            self2.setOffset(0, direction);
                                        } else if (self2.state == 3) {
                                            self2.moveHorizontal(0);
                                        }
                                    }
                                }
                                // This roll-over must come after the edge check above. It keeps
                                // this frame's bits for the next comparison and clears
                                // activeFlags, so a bit counts only if something sets it again
                                // before the next update.
                                blockedFlags = activeFlags;
                                activeFlags = 0;
                                // Group 7<<16 is never passed to the world update, so those units
                                // keep their world placement while the end-of-level states run.
                                if (self.flags2 != 458752) {
                                    Game.world.update(self);
                                }
                                break;
                            }
                        // Event 1 asks whether the transition named by commands is allowed.
                        // Returning false vetoes it, and the result also depends on the current
                        // group and state.
                        case 1:
                            {
                                int eventArg = arg2Copy;
                                int argCopy = arg1Copy;
                                Unit self1 = self;
                                int flagsNow = self.flags2;
                                int stateNow = self1.state;
                                switch (eventArg) {
                                    case 6:
                                    case 205:
                                        // Requests 6 and 205 pass only when busyCount is 0 or
                                        // less, the state is not 18 or 19, at least fps<<1 frames
                                        // have passed since stats[32] (60 at 30 fps) or stats[32]
                                        // is 0, and the group is not 5<<16.
                                        if (busyCount <= 0 && self1.state != 18 && self1.state != 19
                                                && (Game.frame - self1.stats[32] >= Settings.fps << 1 || self1.stats[32] == 0)
                                                && self1.flags2 != 327680) {
                                            self1.removeFlag(Integer.MIN_VALUE);
                                            break;
                                        }
                                        return false;
                                    // Request 7 is allowed only in groups 1<<16 to 3<<16.
                                    case 7:
                                        if (self1.flags2 != 65536 && self1.flags2 != 131072 && self1.flags2 != 196608) {
                                            return false;
                                        }
                                        return true;
                                    case 8:
                                        if (self1.hasFlag(1) && hovered != null) {
                                            return true;
                                        }
                                        return false;
                                    // Request 9 is refused while followLeader is set, or when door
                                    // tiles (inactive side) or wall tiles (active side) lie to the
                                    // side or below.
                                    case 9:
                                        {
                                            if (followLeader) {
                                                return false;
                                            }
                                            int blockedCheck;
                                            if ((blockedCheck = self1.isInactive() && (isDoorType(tileRight) || isDoorType(tileBelow))
                                                    || self1.isActive() && (isWallType(tileLeft) || isWallType(tileBelow)) ? 1 : 0) != 0) {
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
                                                if (Game.stageTypes[Game.stage] == 2) {
                                                    if (eventArg == 706) {
                                                        resultFlag = true;
                                                        return resultFlag;
                                                    }
                                                    return false;
                                                }
                                                if (eventArg == 702) {
                                                    resultFlag = true;
                                                    return resultFlag;
                                                }
                                                return false;
                                            default:
                                                return false;
                                        }
                                    default:
                                        switch (stateNow) {
                                            // Any allowed transition out of state 5 first snaps
                                            // the unit to the ground.
                                            case 5:
                                                self1.snapToGround(true, false);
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
                            self.processCommand(arg1Copy, arg2Copy);
                            break;
                        default:
                            self.handleExtraEvent(eventCopy);
                            break;
                    }
                    return true;
                }
            case 1:
                return handleAction(event, state, commands);
            case 2:
                return handleSimpleEvent(event);
            case 3:
                return handleMessage(event, state);
            case 4:
                return handleRequest(event);
            case 5:
                return onStateEvent(event, commands);
            case 6:
                return runState(event);
            case 7:
                return runAltState(event);
            // Timed two-step unit: state 1 lasts attributes[10] time units, state 2 lasts
            // attributes[7], and state 4 returns to 0 on the next update.
            case 8:
                {
                    int arg1Copy = state;
                    int eventCopy = event;
                    Unit self = this;
                    switch (eventCopy) {
                        case -2:
                        case -1:
                            self.setStateFlag(32768);
                            break;
                        // Event 4 with bit 0x20 starts state 1 only when attributes[10] is
                        // nonzero, so a zero duration never enters the timed state.
                        case 4:
                            {
                                int flagCheck;
                                if ((arg1Copy & 0x20) != 0 && (flagCheck = self.attributes[10]) != 0) {
                                    self.moveHorizontal(1);
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    // The timers run only on update events. Other events only set flags.
                    if (eventCopy == 0) {
                        switch (self.state) {
                            case 1:
                                {
                                    int limit = self.attributes[10];
                                    if (self.elapsed >= limit) {
                                        self.moveHorizontal(0);
                                    }
                                    break;
                                }
                            case 2:
                                {
                                    int limit = self.attributes[7];
                                    if (self.elapsed >= limit) {
                                        self.moveHorizontal(4);
                                    }
                                    break;
                                }
                            case 4:
                                {
                                    self.moveHorizontal(0);
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                    return true;
                }
            // A cursor value of 8 makes this type ignore every event. Otherwise flag 2 chooses
            // between the two action handlers.
            case 9:
                if (getCursorX() == 8) {
                    return true;
                }
                if (hasFlag(2)) {
                    return handleFlaggedAction(event, commands);
                }
                return handleUnflaggedAction(event, commands);
            case 10:
                return handleMove(event);
            case 11:
                return processAction(event, state, commands);
            case 12:
                return acquireTarget(event);
            case 13:
                return onEvent(event);
            case 15:
                return true;
            case 17:
                return updateDrag(event);
            case 25:
                return updateIdleState(event);
            case 27:
                return updateWithInput(event, state, commands);
            case 29:
                return updateApproach(event);
            case 30:
                return updateRetreat(event);
            case 32:
                return updateAim(event);
            case 33:
                return true;
            case 42:
                return updateAttackState(event);
            case 56:
                return updateMoveState(event);
            case 57:
                return runTriggerState(event);
            case 59:
                return runCombatState(event);
            case 62:
                return runFollowState(event);
            case 63:
                return runPatrolState(event);
            case 67:
                return runSpawnState(event);
            case 70:
                {
                    int eventCopy = event;
                    Unit self = this;
                    switch (eventCopy) {
                        case -2:
                        case -1:
                            {
                                // The flip is taken from attributes[6] when the unit is created or
                                // restored: 0 flips, any other value does not.
                                if (self.attributes[6] == 0) {
                                    Animator anim;
                                    (anim = self.controller).flipped = 1;
                                    break;
                                }
                                Animator anim;
                                (anim = self.controller).flipped = 0;
                                break;
                            }
                        case 0:
                            {
                                // When the player comes within toFixed(50) of the anchor, the
                                // formation spawns once and the unit finishes.
                                int dist = approxDistance(player.anchorX - self.anchorX, player.anchorY - self.anchorY);
                                if (player != null && dist <= toFixed(50)) {
                                    self.spawnFormation(1);
                                    self.finish();
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return true;
                }
            case 77:
                return runRetreatState(event);
            default:
                switch (type) {
                    // Type 500 ends the level on its first update. Flag 2 takes precedence over
                    // flag 4, and with neither set the slot's result is left unchanged.
                    case 500:
                        if (event != 0) {
                            return true;
                        }
                        if (hasFlag(2)) {
                            Game.results[Game.slot] = 5;
                        } else if (hasFlag(4)) {
                            Game.results[Game.slot] = 6;
                        }
                        Game.finishLevel();
                        return true;
                    default:
                        // Other types only keep the controller aligned with the position, offset
                        // by the animator's base values. A unit without a controller is left
                        // alone.
                        if (event == 0) {
                            int dx = posX - Animator.offsets[0][13];
                            int dy = posY - Animator.baseY(0);
                            if (this.controller != null) {
                                Animator anim;
                                (anim = this.controller).x = dx;
                                anim.y = dy;
                            }
                        }
                        return true;
                }
        }
        return false;
    }
}
