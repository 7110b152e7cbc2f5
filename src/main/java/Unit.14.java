final class Unit implements Renderable, Settings, Updatable {
    static Unit[] lists = new Unit[4];

    private static Unit[] reserve = new Unit[4];

    static Unit player;

    private static Unit[] activeUnits = new Unit[25];

    static Unit[] allies = new Unit[25];

    static Unit[] allUnits = new Unit[40];

    private static boolean paused = false;

    private static boolean paused2;

    private static boolean flagO;

    private static boolean flagP;

    private static boolean flagQ;

    private static boolean flagT;

    private static boolean braking;

    private static boolean altActionPressed;

    private static boolean altActionHeld;

    private static boolean flagB;

    private static boolean flagC;

    private static boolean dirtyD;

    private int baseX;

    private int baseY;

    int type;

    int posX;

    int posY;

    int turnRate;

    int velY;

    private int anchorX;

    private int anchorY;

    int[] stats;

    int[] attributes = null;

    private Unit[] children = null;

    // Bounding box [x0, y0, x1, y1].
    int[] bounds;

    int flags2;

    int state;

    public int elapsed;

    Animator controller;

    static Unit[][] groups = new Unit[15][];

    private static byte[] tileData;

    private static int[] rectBuf = new int[4];

    private static int[] cameraRect = new int[4];

    private static boolean active;

    private static boolean blockedB;

    public static boolean enabled = true;

    public static boolean debugMode = false;

    public static long seed = -86065491L;

    static final int[] defaultBounds = {-86065491, -86065491, 5};

    public static boolean muted = false;

    private static Unit hovered = null;

    private static Unit focusC = null;

    private static Unit[] heroes = new Unit[15];

    private static int cooldownTicks;

    static boolean debugDraw = false;

    private static int[] savedBox;

    private static int[] scoreTable;

    private static int[] pathBuffer;

    private static int bonusAmount;

    private boolean updateWithInput(int action, int detail, int extra) {
        int handled = 0;
        if (this.attributes[6] != 0) {
            int[] scores = scoreTable;
            int[] saved = savedBox;
            // Doubles the step when attributes[6] is 2 and flags2 is exactly 65536.
            int speed = (this.attributes[6] == 2 && this.flags2 == 65536) ? 2048 : 1024;
            int[] ruleList = saved;
            int[] route = scores;
            int[] rules = route;
            int kind = action;
            int arg = extra;
            Unit unit = this;
            switch (kind) {
                case 0:
                    // Only states listed in scoreTable are handled here. For any other state,
                    // handled stays 0 and the general handling below runs.
                    if (containsValue(unit.state, rules)) {
                        switch (unit.state) {
                            case 6: {
                                Unit unit1 = unit;
                                if (unit.controller.isFinished()) {
                                    unit.snapToGround(true, false);
                                    if (unit.outsideRange()) {
                                        unit.moveHorizontal(3);
                                        break;
                                    }
                                    unit.flushPending();
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                // Tile values of 20 or more are the blocking threshold also used
                                // by the approach scan. The tile sampled is one pixel past the
                                // edge the unit faces, chosen by the sign of turnRate.
                                int near = ((unit.turnRate > 0
                                        ? tileAtPixel(unit.bounds[2] + 1, unit.centerY())
                                        : tileAtPixel(unit.bounds[0] - 1, unit.centerY())) >= 20) ? 1 : 0;
                                if (!unit.outsideRange() && near == 0) {
                                    break;
                                }
                                unit.clampPosition();
                                unit.moveHorizontal(3);
                                break;
                            }
                            default:
                                unit.flushPending();
                                break;
                        }
                        handled = 1;
                        break;
                    } else {
                        handled = 0;
                        break;
                    }
                case 2:
                    if (containsValue(arg, rules)) {
                        switch (arg) {
                            case 6:
                                unit.applyRulesWith(ruleList, 7);
                                break;
                            case 7:
                                unit.applyRulesWith(ruleList, 6);
                                break;
                            case 3:
                                unit.resetMotion();
                                unit.applyRulesWith(ruleList, 4);
                                break;
                            case 2:
                                unit.applyRules(ruleList);
                                unit.moveBy(speed, 0);
                                break;
                            case 4:
                                unit.refreshSelection();
                                // Whether 2 is listed in scoreTable decides between state 2 and
                                // state 6.
                                if (containsValue(2, rules)) {
                                    unit.moveHorizontal(2);
                                    break;
                                }
                                unit.moveHorizontal(6);
                                break;
                            default:
                                unit.applyRules(ruleList);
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
        // This action-0 block runs even when the first switch already handled the event. handled
        // only decides the early return below.
        int queued = getQueueSize();
        switch (action) {
            case 0:
                if (isSelectable() && queued > 0) {
                    setStatJ(queued - 1);
                }
                // children must already be allocated here, since children[0] is read directly. A
                // type 6 unit in that slot suppresses the fall.
                if ((!inRangeOfTarget() || !isWalkable(tileAtPixel(centerX(), this.posY + 10))) && (this.children[0] == null || this.children[0].type != 6)) {
                    // Snaps up when the tile 10 px below the centre is walkable, otherwise drops
                    // 10 px per tick.
                    if (isWalkable(tileAtPixel(centerX(), this.posY + 10))) {
                        snapUp();
                    } else {
                        setY(this.posY + 10);
                    }
                }
                stepAndCollide(true);
                // Contact with the player reaches player.setPosition in every state except 112 and
                // 1.
                if (isSelectable() && this.state != 112 && this.state != 1 && rectsOverlap(this.bounds, player.bounds)) {
                    player.setPosition(1003, 125, 0, 0, this);
                    break;
                }
                break;
            default:
                break;
        }
        if (handled != 0) {
            return true;
        }
        switch (action) {
            case -1:
                if (this.attributes[9] > 0) {
                    // Links the unit whose id is attributes[9]. State 1 later follows that unit's
                    // offset from its base.
                    this.children[0] = findById(this.attributes[9]);
                } else {
                    snapUp();
                }
                setStateFlag(32768);
                if (this.attributes[6] == 0) {
                    moveHorizontal(1);
                } else {
                    moveHorizontal(2);
                }
                if (this.attributes[6] != 0) {
                    setStatB(600);
                    break;
                } else {
                    setStatB(100);
                    break;
                }
            case 0:
                switch (this.state) {
                    case 112:
                        if (queued <= 0) {
                            moveTo(65536, 1);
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
                            moveHorizontal(115);
                            // Pushes the player away from this unit's centre: -1024 when this unit
                            // is to the player's right, 1024 otherwise.
                            player.setPosition(1006, 125, centerX() > player.centerX() ? -1024 : 1024, -4352, this);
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
                        moveToward(0);
                        break;
                    case 112:
                        if (this.attributes[6] == 2) {
                            moveBy(0, 0);
                            break;
                        }
                        break;
                    case 115:
                        createCursor();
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
                // Hit events subtract cooldownTicks. At zero or below the unit goes to state 115;
                // otherwise it stays alive with statJ 8.
                addStat(-cooldownTicks);
                if (getStat() <= 0) {
                    moveHorizontal(115);
                    break;
                } else {
                    if (this.attributes[6] == 2) {
                        moveTo(65536, 112);
                    }
                    setStatJ(8);
                    break;
                }
            default:
                break;
        }
        return true;
    }

    private boolean updateApproach(int action) {
        switch (action) {
            case -1: {
                markDone();
                moveHorizontal(1000);
                setStatB(this.attributes[6]);
                moveToward(0);
                int midX = (this.bounds[0] + this.bounds[2]) >> 1;
                int probeY;
                // Probes down in 20-px tile steps from just below the unit until a walkable tile
                // is found. If none is found, probeY ends at or past GameWorld.height and the
                // floor row is taken from there.
                for (probeY = this.bounds[3] + 1; probeY < GameWorld.height; probeY += 20) {
                    if (isWalkable(tileAtPixel(midX, probeY))) {
                        break;
                    }
                }
                int foundY = probeY;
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
                    int f41 = tileAtPixel(scanX, this.stats[1]);
                    int f42 = tileAtPixel(scanX, this.stats[3] - 20);
                    int f43 = tileAtPixel(scanX, (this.stats[1] + this.stats[3]) - 20 >> 1);
                    int hits = 0;
                    if (f41 >= 20) {
                        hits = 0 + 1;
                    }
                    if (f42 >= 20) {
                        hits++;
                    }
                    if (f43 >= 20) {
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
                    int f41 = tileAtPixel(scanX2, this.stats[1]);
                    int f42 = tileAtPixel(scanX2, this.stats[3] - 20);
                    int f43 = tileAtPixel(scanX2, (this.stats[1] + this.stats[3]) - 20 >> 1);
                    int hits2 = 0;
                    if (f41 >= 20) {
                        hits2 = 0 + 1;
                    }
                    if (f42 >= 20) {
                        hits2++;
                    }
                    if (f43 >= 20) {
                        hits2++;
                    }
                    if (hits2 >= 2) {
                        this.stats[2] = scanX2;
                        break;
                    }
                }
                moveToward(0);
                break;
            }
            case 0: {
                int queued = getQueueSize();
                if (isSelectable() && queued > 0) {
                    setStatJ(queued - 1);
                } else {
                    Animator anim;
                    (anim = this.controller).phase = 0;
                }
                switch (this.state) {
                    case 115:
                        moveHorizontal(116);
                        break;
                    case 1000:
                        if (rectsOverlap(this.stats, player.bounds)) {
                            int d1 = ((player.bounds[1] - this.bounds[3]) + (2304 >> 8)) - 1;
                            int d2 = ((d1 / (2304 >> 8)) * (1536 >> 8)) + ((this.bounds[2] - this.bounds[0]) >> 1);
                            // Fires when either vertical edge of the player lies within posX ± d2.
                            // d2 is the same reach formula as the setup, measured from the
                            // player's top.
                            if ((player.bounds[0] <= this.posX + d2 && player.bounds[0] >= this.posX - d2) || (player.bounds[2] <= this.posX + d2 && player.bounds[2] >= this.posX - d2)) {
                                moveHorizontal(1002);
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
                            if (queued <= 0) {
                                removeFlag(1073741824);
                                setVelocity(this.turnRate << 3, this.velY << 3);
                            }
                        } else if (inRange3(player.posX + (player.turnRate >> 8), this.bounds[0], this.bounds[2])) {
                            Unit unit = this;
                            this.turnRate = 0;
                        } else if (Math.abs(this.turnRate) < 6) {
                            (this).turnRate = this.posX > player.posX ? -1536 : 1536;
                        }
                        if (rectsOverlap(this.bounds, player.bounds)) {
                            player.setPosition(1003, 125, 0, 0, this);
                            resetMotion();
                            moveHorizontal(115);
                            break;
                        } else if (isTargetAdjacent()) {
                            snapUp();
                            resetMotion();
                            moveHorizontal(115);
                            break;
                        }
                        break;
                    case 1003:
                        if (queued <= 1) {
                            moveHorizontal(1002);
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
                        Unit unit = createCursor();
                        unit.setY(centerY());
                        break;
                    }
                    case 116:
                        finish();
                        break;
                    case 1001:
                        applyRulesWith(pathBuffer, 1002);
                        break;
                    case 1002: {
                        applyRules(pathBuffer);
                        int speed = 2304;
                        Unit unit2 = this;
                        this.velY = speed;
                        if (getStat() < getStatB()) {
                            int gapY = (this.stats[3] - this.bounds[3]) - (player.bounds[3] - player.bounds[1]);
                            int gapX = player.posX - this.posX;
                            // Splits the 2304 speed by the horizontal share of the distance. With
                            // gapX 30 and gapY 40, the distance is about 50, so 30 * 2304 / 51 =
                            // 1355. The + 1 keeps the divisor nonzero when both gaps are 0.
                            int turn = (gapX * 2304) / (approxDistance(gapX, gapY) + 1);
                            Unit unit3 = this;
                            this.turnRate = turn;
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
                addStat(-cooldownTicks);
                if (getStat() <= 0) {
                    moveHorizontal(115);
                    break;
                } else {
                    setStatJ(4);
                    if (this.state == 1000) {
                        moveHorizontal(1003);
                        break;
                    } else if (!hasFlag(1073741824) && this.state == 1002 && (this.turnRate != 0 || this.velY != 0)) {
                        addFlag(1073741824);
                        setVelocity(this.turnRate >> 3, this.velY >> 3);
                        break;
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    private boolean updateRetreat(int action) {
        switch (action) {
            case -2:
            case -1:
                moveHorizontal(0);
                setStatB(this.attributes[10]);
                setStat(this.attributes[10]);
                if (this.attributes[6] == 0 && this.attributes[7] == 0 && this.attributes[8] == 0 && this.attributes[9] == 0) {
                    // Flag 134217728 marks a unit with all four range attributes zero. On levels
                    // whose tile type is 2, it drifts at attributes[11] << 8, so 3 becomes 768.
                    addFlag(134217728);
                    if (GameWorld.tileTypes[GameWorld.currentLevel] == 2) {
                        int turn = this.attributes[11] << 8;
                        Unit unit = this;
                        this.turnRate = turn;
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
                                if (GameWorld.tileTypes[GameWorld.currentLevel] == 2 && rectsOverlap(rectBuf, GameWorld.focusUnit.bounds)) {
                                    moveHorizontal(1);
                                }
                                break;
                            }
                            if (rectsOverlap(rectBuf, GameWorld.focusUnit.bounds)) {
                                moveHorizontal(1);
                                break;
                            }
                            if (this.attributes[3] == 7) {
                                resetMotion();
                                break;
                            }
                            if (isActive()) {
                                // Patrols between attributes[1] + attributes[6] and attributes[1]
                                // + attributes[8] at 1280. It clamps to the limit and stops on
                                // reaching it. Flags Integer.MIN_VALUE and 1073741824 record the
                                // heading.
                                if (this.posX >= this.attributes[1] + this.attributes[8]) {
                                    setX(this.attributes[1] + this.attributes[8]);
                                    Unit unit2 = this;
                                    setStateFlag(1);
                                    int zero2 = 0;
                                    Unit unit3 = this;
                                    this.turnRate = 0;
                                    removeFlag(536870912);
                                } else {
                                    int turn2 = 1280;
                                    Unit unit4 = this;
                                    this.turnRate = 1280;
                                }
                                removeFlag(Integer.MIN_VALUE);
                                addFlag(1073741824);
                                break;
                            }
                            if (this.posX <= this.attributes[1] + this.attributes[6]) {
                                setX(this.attributes[1] + this.attributes[6]);
                                Unit unit5 = this;
                                clearStateFlag(1);
                                int zero3 = 0;
                                Unit unit6 = this;
                                this.turnRate = 0;
                                removeFlag(536870912);
                            } else {
                                int turn3 = -1280;
                                Unit unit7 = this;
                                this.turnRate = -1280;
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
                        Unit unit = this;
                        if (hasFlag(134217728) && GameWorld.tileTypes[GameWorld.currentLevel] == 2 && unit.attributes[11] != 0) {
                            int[] rect;
                            int cx = (rect = unit.getEmitterRect(rectBuf, 0))[0] + rect[2] >> 1;
                            int cy = rect[1] + rect[3] >> 1;
                            if (unit.isFacingLeft()) {
                                Unit shot;
                                (shot = unit.spawnProjectile(0, 2560, cx, cy, 135 * Trig.fullCircle / 360)).moveToward(31);
                                shot.setFlipped(false);
                            } else {
                                Unit shot;
                                (shot = unit.spawnProjectile(0, 2560, cx, cy, 45 * Trig.fullCircle / 360)).moveToward(31);
                                shot.setFlipped(true);
                            }
                        } else {
                            int[] rect;
                            int cx = (rect = unit.getEmitterRect(rectBuf, 0))[0] + rect[2] >> 1;
                            int cy = rect[1] + rect[3] >> 1;
                            // The cursor value picks the pattern: 1 fires at 45°, 2 at 90°, 3 at
                            // 135°, and 7 fires both diagonals from emitters 0 and 1. Any other
                            // value fires nothing but still returns to state 0.
                            switch (unit.getCursorX()) {
                                case 1: {
                                    Unit shot;
                                    (shot = unit.spawnProjectile(0, 2560, cx, cy, 45 * Trig.fullCircle / 360)).moveToward(31);
                                    shot.setFlipped(true);
                                    break;
                                }
                                case 2: {
                                    Unit shot;
                                    (shot = unit.spawnProjectile(0, 2560, cx, cy, 90 * Trig.fullCircle / 360)).moveToward(30);
                                    break;
                                }
                                case 3: {
                                    Unit shot;
                                    (shot = unit.spawnProjectile(0, 2560, cx, cy, 135 * Trig.fullCircle / 360)).moveToward(31);
                                    shot.setFlipped(false);
                                    break;
                                }
                                case 7: {
                                    Unit shot;
                                    (shot = unit.spawnProjectile(0, 2560, cx, cy, 135 * Trig.fullCircle / 360)).moveToward(31);
                                    shot.setFlipped(false);
                                    int[] rect2;
                                    Unit shot2;
                                    (shot2 = unit.spawnProjectile(0, 2560, (rect2 = unit.getEmitterRect(rectBuf, 1))[0] + rect2[2] >> 1,
                                            rect2[1] + rect2[3] >> 1, 45 * Trig.fullCircle / 360)).moveToward(31);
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
                        moveHorizontal(0);
                        break;
                    }
                    case 2:
                        finish();
                        createCursor();
                        break;
                    default:
                        break;
                }
                // Contact with the player is passed on in every state except 2.
                if (this.state != 2 && rectsOverlap(this.bounds, player.bounds)) {
                    player.setPosition(1003, 125, 0, 0, this);
                }
                return true;
            case 2:
                break;
            case 1002:
            case 1017:
            case 1027:
                addStat(-cooldownTicks);
                if (getStat() <= 0) {
                    moveHorizontal(2);
                    break;
                } else {
                    this.stats[2] = 9;
                    break;
                }
            default:
                return true;
        }
        // Only action 2 and surviving or fatal hit events reach this state switch.
        switch (this.state) {
            case 0:
                rectBuf[0] = ((this.bounds[0] + this.bounds[2]) - 249) >> 1;
                rectBuf[1] = this.bounds[1];
                rectBuf[2] = rectBuf[0] + 249;
                rectBuf[3] = rectBuf[1] + 249;
                if (hasFlag(134217728)) {
                    if (GameWorld.tileTypes[GameWorld.currentLevel] == 2) {
                        int turn = this.attributes[11] << 8;
                        Unit unit = this;
                        this.turnRate = turn;
                        break;
                    }
                } else if (this.attributes[3] == 7) {
                    resetMotion();
                    break;
                }
                break;
            case 1:
                if (hasFlag(134217728) && GameWorld.tileTypes[GameWorld.currentLevel] == 2 && this.attributes[11] != 0) {
                    break;
                } else if (this.attributes[3] == 7) {
                    resetMotion();
                    break;
                } else {
                    int zero4 = 0;
                    Unit unit8 = this;
                    this.turnRate = 0;
                    clearStateFlag(1);
                    // The comparison is dx against (dy >> 1). For dx 40 and dy 100, 40 > 50 fails
                    // and pattern 2 is chosen. A wider horizontal gap picks 1 to the right or 3 to
                    // the left.
                    if (this.posX < GameWorld.focusUnit.posX) {
                        if (GameWorld.focusUnit.posX - this.posX > GameWorld.focusUnit.posY - this.posY >> 1) {
                            moveToward(1);
                            break;
                        } else {
                            moveToward(2);
                            break;
                        }
                    } else if (this.posX - GameWorld.focusUnit.posX > GameWorld.focusUnit.posY - this.posY >> 1) {
                        moveToward(3);
                        break;
                    } else {
                        moveToward(2);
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

    private boolean updateAim(int action) {
        if (action != 0) {
            return true;
        }
        Unit focus;
        // Focus height shifted into the same 8-bit fixed point as the anchors. The aim point is
        // one height above the focus anchor.
        int dy = (focus = GameWorld.focusUnit).bounds[3] - focus.bounds[1] << 8;
        int dist = approxDistance(focus.anchorX - this.anchorX, (focus.anchorY - this.anchorY) - dy);
        // States 0 to 2 deselect on every tick.
        if (this.state < 3) {
            deselect();
        }
        switch (this.state) {
            case 0:
                if (GameWorld.tileTypes[GameWorld.currentLevel] == 2 && getCursorX() == 6) {
                    if (elapsed > 100) {
                        // 17920 is 70 px and 5120 is 20 px per tick in 8-bit fixed point.
                        if (dist < 17920) {
                            int vy = -5120;
                            Unit unit = this;
                            this.velY = -5120;
                            moveHorizontal(1);
                            break;
                        } else {
                            moveHorizontal(2);
                            break;
                        }
                    }
                } else if (elapsed < 500) {
                    // Glides for the first 500 ticks. With elapsed 250 and stats[3] = 40, the step
                    // is 20.
                    setX(this.posX + ((elapsed * this.stats[3]) / 500));
                    setY(this.posY + ((elapsed * this.stats[4]) / 500));
                    int zero = 0;
                    Unit unit2 = this;
                    this.turnRate = 0;
                    int zero2 = 0;
                    Unit unit3 = this;
                    this.velY = 0;
                    break;
                } else if (elapsed < 550) {
                    // Between 500 and 550 ticks, cursor values 0 to 2 are shifted once to 3 to 5.
                    if (getCursorX() < 3) {
                        moveToward(getCursorX() + 3);
                        break;
                    }
                } else if (hasFlag(2)) {
                    int vy2 = -5120;
                    Unit unit4 = this;
                    this.velY = -5120;
                    moveHorizontal(1);
                    break;
                } else if (dist <= 15360) {
                    if (dist < 17920) {
                        int vy3 = -5120;
                        Unit unit5 = this;
                        this.velY = -5120;
                        moveHorizontal(1);
                        break;
                    } else {
                        moveHorizontal(2);
                        break;
                    }
                }
                break;
            case 1:
                if (focus.anchorY - this.anchorY > 90) {
                    moveHorizontal(2);
                    break;
                }
                break;
            case 2: {
                int aimX = (focus.bounds[0] + ((focus.bounds[2] - focus.bounds[0]) / 2)) << 8;
                // Scales the direction to a speed of 5120. Offset 3000 at distance 5000 gives
                // 3072. A zero distance leaves the unit still instead of dividing by zero.
                int vx = (dist == 0 ? 0 : ((aimX - this.anchorX) * 5120) / dist);
                Unit unit6 = this;
                this.turnRate = vx;
                int vy5 = dist == 0 ? 0 : ((((focus.bounds[3] << 8) - dy) - this.anchorY) * 5120) / dist;
                Unit unit7 = this;
                this.velY = vy5;
                // Adds the focus unit's own velocity only when it moves away from this unit along
                // that axis.
                if (GameWorld.focusUnit.turnRate != 0 && sameSign(GameWorld.focusUnit.turnRate, GameWorld.focusUnit.anchorX - this.anchorX)) {
                    this.turnRate += GameWorld.focusUnit.turnRate;
                }
                if (GameWorld.focusUnit.velY != 0 && sameSign(GameWorld.focusUnit.velY, GameWorld.focusUnit.anchorY - this.anchorY)) {
                    this.velY += GameWorld.focusUnit.velY;
                }
                // Pixel distance as a percentage of 65, capped at 100: dist 13000 is 50 px, which
                // gives 76.
                int pct = (dist >> 8) * 100 / 65;
                this.stats[2] = pct > 100 ? 100 : pct;
                Unit unit8 = this;
                Animator anim;
                if ((anim = this.controller).phase == 0) {
                    int base;
                    // Caps the gain at statB: stat 90, max 100 and base 25 add only 10.
                    int amount = ((base = unit8.stats[0]) + GameWorld.focusUnit.getStat() <= GameWorld.focusUnit.getStatB())
                            ? base : (GameWorld.focusUnit.getStatB() - GameWorld.focusUnit.getStat());
                    GameWorld.focusUnit.addStat(amount);
                } else if ((anim = unit8.controller).phase == 1) {
                    GameWorld.focusUnit.stats[10] += bonusAmount;
                }
                // A focus stats[3] of zero or below is raised to 2.
                if (GameWorld.focusUnit.stats[3] <= 0) {
                    GameWorld.focusUnit.stats[3] = 2;
                }
                unit8.moveHorizontal(3);
                long now;
                // Event 12 plays at most once per 1000 ms, however many units reach this state.
                if ((now = GameWorld.nowMillis()) - GameWorld.lastEventTime >= 1000L) {
                    GameWorld.playEvent(12);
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
                    int zero3 = 0;
                    Unit unit9 = this;
                    this.turnRate = 0;
                    int zero4 = 0;
                    Unit unit10 = this;
                    this.velY = 0;
                    moveHorizontal(2);
                    break;
                }
                break;
            default:
                break;
        }
        return true;
    }
}
