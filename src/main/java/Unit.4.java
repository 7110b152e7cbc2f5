final class Unit implements Renderable, Settings, Updatable {
    private static boolean initialized = false;

    static Unit[] lists = new Unit[4];
    private static Unit[] reserve = new Unit[4];

    static Unit player;

    private static Unit[] activeUnits = new Unit[25];
    static Unit[] allies = new Unit[25];

    static int[] unitIds = new int[25];

    static Unit[] allUnits = new Unit[40];

    private static Unit focus;
    private static boolean paused = false;

    private static boolean canAttack;
    private static boolean paused2;
    private static boolean flagO;
    private static boolean flagP;
    private static boolean flagQ;
    private static boolean altHeld;
    private static boolean altActionPressed;
    private static boolean dirtyZ;
    private static boolean altActionHeld;
    private static boolean flagB;
    private static boolean flagC;
    private static boolean dirtyD;
    private int baseX;
    private int baseY;
    private int lastX;
    private int lastY;
    int colorSeed = -86065491;
    Unit nextInList;
    Unit target;
    private Unit nextInOther;
    private Unit prevInOther;
    int type;
    int health;
    int posX;
    int cooldown;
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
    private int extra;
    public int phase;
    public int elapsed;

    Animator controller;
    static Unit[][] groups = new Unit[15][];
    private static int[] aimTmp = new int[4];
    private static int[] bitsByType = null;
    private static byte[] distTable;
    private static byte[] tileData;
    private static int[] rectBuf = new int[4];
    static boolean allowOverlap = false;
    public static int bonusCount = 0;
    public static int camDrift = 0;
    public static boolean enabled = true;
    public static boolean debugMode = false;
    public static boolean mirrored = false;
    public static long seed = -86065491L;
    public static boolean flagF3 = false;
    public static int viewWidth = 1280;
    private static boolean dirty = false;
    static int creationCount = 0;
    private static int[] scaleTable = {300, 400, 500};
    static final int[] defaultBounds = {-86065491, -86065491, 5};

    static int busyCount = 0;
    private static int direction = 768;
    private static int sideTimer = 0;
    private static boolean[] boolsTen = new boolean[10];
    private static Unit cursorObject = null;
    private static Unit hovered = null;
    private static Unit focusC = null;
    private static Unit[] heroes = new Unit[15];
    private static Unit focusD = null;
    public static byte[] buffer = new byte[64];
    static int frameCount = 0;
    static boolean debugDraw = false;

    /**
     * Removes u from two doubly linked chains, nextInList/target and nextInOther/prevInOther, then
     * zeroes its per-unit state so the object can be reused. The neighbours are saved in locals
     * before u's links are cleared, then spliced to each other.
     */
    private static void unlink(Unit u) {
        Unit o1 = u.nextInList;
        Unit o2 = u.target;
        u.nextInList = null;
        u.target = null;
        if (o2 != null) o2.nextInList = o1;
        if (o1 != null) o1.target = o2;

        Unit o3 = u.nextInOther;
        Unit o4 = u.prevInOther;
        u.nextInOther = null;
        u.prevInOther = null;
        if (o4 != null) o4.nextInOther = o3;
        if (o3 != null) o3.prevInOther = o4;

        u.cooldown = 0;
        u.resetMotion();
        u.lastY = 0;
        u.lastX = 0;
        u.elapsed = 0;
        u.phase = 0;
        u.extra = 0;
        u.state = 0;
        u.flags2 = 0;
        u.colorSeed = -86065491;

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
     * resetObject runs before insertIntoList, so the unit is fully set up before it becomes
     * reachable through the list.
     */
    private static Unit createAt(int x, int list, int[] data, Frame frame) {
        Unit u = new Unit();
        u.resetObject(x, data, frame);
        insertIntoList(u, list);
        return u;
    }

    public final boolean hasFlag(int mask) {
        if ((energy & mask) != 0) {
            return true;
        }
        return false;
    }

    private void addFlag(int mask) {
        energy |= mask;
    }

    private void removeFlag(int mask) {
        energy &= ~mask;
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
     * Order: world and flag state first, then the caches and group members, and only then the tick
     * counter and buffer are zeroed.
     */
    static void resetAll() {
        resetState();
        resetCache();
        GameWorld.ticks = 0;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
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
        cursorObject = null;
        busyCount = 0;
        GameWorld.resetCamera();
        sideTimer = 0;
        enabled = true;
        debugMode = false;
        mirrored = false;
        flagF3 = false;
        viewWidth = 1280;
        camDrift = 0;
        bonusCount = 0;
        dirty = false;
        GameWorld.setFocus((Unit)null);
        // finish sets flags 4096 and 1024 on every group member and may spawn formations.
        for (int i = 0; i < groups.length; i++) {
            if (groups[i] != null) {
                for (int j = 0; j < groups[i].length; j++) {
                    if (groups[i][j] != null) {
                        groups[i][j].finish();
                    }
                }
            }
        }
        direction = 768;
    }

    static void resetCache() {
        for (int i = 0; i < heroes.length; i++) {
            heroes[i] = null;
        }
        for (int i = 0; i < activeUnits.length; i++) {
            activeUnits[i] = null;
        }
        focusD = null;
        player = null;
        GameWorld.clearLayers();
        GameWorld.layerList = null;
        GameWorld.selection = null;

        // Each group member is finished before unlink clears its links and state.
        for (int i = 0; i < groups.length; i++) {
            if (groups[i] != null) {
                for (int j = 0; j < groups[i].length; j++) {
                    if (groups[i][j] != null) {
                        groups[i][j].finish();
                        Unit u = groups[i][j];
                        unlink(u);
                    }
                }
            }
        }
    }

    /**
     * Types 18 and 20 take data[0] as health and keep data itself as attributes. Every type is put
     * into list 2, which findById2 searches by health.
     */
    public static Unit create(int type, int[] data) {
        Unit u = new Unit();
        int i = type;
        switch(i) {
        case 18: case 20:
            u.health = data[0];
            u.attributes = data;
            /* fall through */
        default:
            insertIntoList(u, 2);
            return u;
        }
    }

    private static Unit findById2(int id) {
        // A negative id returns null without walking list 2.
        if (id < 0) {
            return null;
        }
        Unit u = lists[2];
        while (u != null) {
            if (u.health == id) {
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

    public final void setSelected(boolean sel) {
        if (sel) {
            setStateFlag(1);
        } else {
            clearStateFlag(1);
        }
    }

    private void deselect() {
        clearStateFlag(1);
    }

    private void select() {
        setStateFlag(1);
    }

    /**
     * Types 1 and 10 count as active while flag 1 is set. Every other type counts as active while
     * flag 1 is clear.
     */
    private boolean isActive() {
        if (type != 1 && type != 10) {
            if (!hasStateFlag(1)) {
                return true;
            }
            return false;
        }
        return hasStateFlag(1);
    }

    public final boolean isInactive() {
        if (!isActive()) {
            return true;
        }
        return false;
    }

    private boolean isBetterThan(Unit other) {
        if (other.isActive() && other.centerX() <= centerX()) {
            return true;
        }
        if (other.isInactive() && other.centerX() >= centerX()) {
            return true;
        }
        return false;
    }

    /**
     * Toggles selection unless other beats this unit.
     */
    private void updateSelection(Unit other) {
        if (!other.isBetterThan(this)) {
            Unit u = this;
            u.setSelected(!u.hasStateFlag(1));
            return;
        }
    }

    private void refreshSelection() {
        Unit u = this;
        u.setSelected(!u.hasStateFlag(1));
    }

    public final void setHidden(boolean hidden) {
        if (hidden) {
            setStateFlag(2048);
        } else {
            clearStateFlag(2048);
        }
    }

    public final boolean isHiddenFlag() {
        return hasStateFlag(4096);
    }

    /**
     * Setting 4096 raises event 3 before 1024 is set. Type 54 needs non-null attributes and spawns
     * only when attributes[3] is 1. The other listed types always spawn.
     */
    private void finish() {
        setStateFlag(4096);
        setStateFlag(1024);
        int i = type;
        switch(i) {
        case 54:
            if (attributes[3] != 1) {
                return;
            }
            /* fall through */
        case 11: case 27: case 29: case 30: case 59:
            Unit u = this;
            u.spawnFormation(15);
            return;
        }
    }

    /**
     * 16384 is never set on a unit that already carries 4096.
     */
    private void markDone() {
        if (!hasStateFlag(4096)) {
            setStateFlag(16384);
        }
    }

    /**
     * Tile values of 12 and above count as free.
     */
    private static boolean isFree(int x, int y) {
        if (tileAtPixel(x, y) >= 12) {
            return true;
        }
        return false;
    }

    /**
     * Probes one pixel beyond the bottom edge (bounds[3]) when the shared direction is
     * non-negative, otherwise one pixel beyond the top edge.
     */
    private boolean inRangeOfTarget() {
        if (direction >= 0) {
            return isFree(posX, bounds[3] + 1);
        }
        return isFree(posX, bounds[1] - 1);
    }

    // For each type, a bit mask of the groups whose member lists contain it.
    public static boolean buildKnownTable() {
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
    public final boolean hasLink(int listId) {
        int i = type;
        int idx;

        if (i >= 0) {
            idx = i;
        } else {
            idx = -i + Updatable.typeCount - 1;
        }

        if (idx < Updatable.typeCount + 14) {
            if ((bitsByType[idx] & (1 << listId)) != 0) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    // Builds per-type offset tables: one row per type, one column per group,
    // with the total size of the row in the last column.
    public static void buildDistanceTables() {
        // Built only once. Later calls return as soon as both tables exist.
        if (distTable != null && tileData != null) {
            return;
        }

        // groupSizes holds one pair per group. Even entries size distTable slots and odd entries
        // size tileData slots. The extra column holds the row total.
        int rowSize = (Updatable.groupSizes.length + 1) / 2 + 1;
        distTable = new byte[(Updatable.typeCount + 14) * rowSize];
        tileData = new byte[(Updatable.typeCount + 14) * rowSize];

        for (int t = -14; t < Updatable.typeCount; t++) {
            int id = t;
            int row;

            if (id >= 0) {
                row = id;
            } else {
                row = -id + Updatable.typeCount - 1;
            }

            // cls = 16 limits the total to groups 1 to 15. The column loop below has no such
            // limit.
            int cls = 16;
            int key = id;
            int kx = 0;
            {
                int i = 0;
                // typeOffsets is read as triples: type, base for distTable, base for tileData.
                while (i < Updatable.typeOffsets.length) {
                    if (key == Updatable.typeOffsets[i]) {
                        kx = 0 + Updatable.typeOffsets[i + 1];
                        break;
                    }
                    i += 3;
                }
            }

            int cost = kx;
            int limit = (Updatable.groupSizes.length + 1) / 2;

            int j = 0;
            while (j < limit) {
                if (cls > j + 1) {
                    int k = 0;
                    while (k < Updatable.groupMembers[j + 1].length) {
                        if (Updatable.groupMembers[j + 1][k] == key) {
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

            int rem = 0;
            for (int i = 0; i < Updatable.typeOffsets.length; i += 3) {
                if (id == Updatable.typeOffsets[i]) {
                    rem = 0 + Updatable.typeOffsets[i + 1];
                    break;
                }
            }

            // Column j (group j+1) gets the base plus the sizes of earlier groups that contain the
            // type, or -1 if the type is not a member. For example, with base 2, member groups 1
            // and 3, and sizes 3 and 4, the columns are 2, -1, 5 and the total is 9. Values are
            // stored as bytes, so they must stay within -128 to 127.
            int acc = 0;
            int n = (Updatable.groupSizes.length + 1) / 2;
            for (j = 0; j < n; j++) {
                distTable[row * rowSize + j] = -1;
                for (int k = 0; k < Updatable.groupMembers[j + 1].length; k++) {
                    if (Updatable.groupMembers[j + 1][k] == id) {
                        distTable[row * rowSize + j] = (byte) (rem + acc);
                        acc += Updatable.groupSizes[j << 1];
                        break;
                    }
                }
            }
            distTable[row * rowSize + rowSize - 1] = (byte) maxCost;
        }

        for (int t = -14; t < Updatable.typeCount; t++) {
            int id = t;
            int row;

            if (id >= 0) {
                row = id;
            } else {
                row = -id + Updatable.typeCount - 1;
            }
            int cls = 16;
            int key = id;
            int kx = 0;
            {
                int i = 0;
                while (i < Updatable.typeOffsets.length) {
                    if (key == Updatable.typeOffsets[i]) {
                        kx = Updatable.typeOffsets[i + 2];
                        break;
                    }
                    i += 3;
                }
            }

            int cost = kx;
            int limit = (Updatable.groupSizes.length + 1) / 2;

            int j = 0;
            while (j < limit) {
                if (cls > j + 1) {
                    int k = 0;
                    while (k < Updatable.groupMembers[j + 1].length) {
                        if (Updatable.groupMembers[j + 1][k] == key) {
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

            int rem = 0;
            for (int i = 0; i < Updatable.typeOffsets.length; i += 3) {
                if (id == Updatable.typeOffsets[i]) {
                    rem = Updatable.typeOffsets[i + 2];
                    break;
                }
            }

            int acc = 0;
            int n = (Updatable.groupSizes.length + 1) / 2;

            for (j = 0; j < n; j++) {
                tileData[row * rowSize + j] = -1;
                for (int k = 0; k < Updatable.groupMembers[j + 1].length; k++) {
                    if (Updatable.groupMembers[j + 1][k] == id) {
                        tileData[row * rowSize + j] = (byte) (rem + acc);
                        acc += Updatable.groupSizes[(j << 1) + 1];
                        break;
                    }
                }
            }
            tileData[row * rowSize + rowSize - 1] = (byte) maxCost;
        }
    }

    /**
     * Same lookup as distance, but read from tileData.
     */
    private static int distanceAlt(int a, int b) {
        int row = a >= 0 ? a : -a + Updatable.typeCount - 1;
        int rowSize = (Updatable.groupSizes.length + 1) / 2 + 1;
        if (row < Updatable.typeCount + 14) {
            return tileData[row * rowSize + b - 1];
        } else {
            return 0;
        }
    }

    /**
     * b is a 1-based group number and reads column b-1. -1 means the type is not in that group.
     * Types outside the table give 0.
     */
    public static int distance(int a, int b) {
        int idx = a >= 0 ? a : -a + Updatable.typeCount - 1;
        int rowSize = (Updatable.groupSizes.length + 1) / 2 + 1;
        if (idx < Updatable.typeCount + 14) {
            return distTable[idx * rowSize + b - 1];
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

    private boolean moveTo(int tx, int ty, int maxSpd, int thr, boolean ux, boolean uy) {
        return moveToOffset(tx, ty, 10240, 5120, true, true, anchorX, anchorY);
    }

    /**
     * Coordinates are fixed-point. Flag 524288 marks an approach in progress, so the overshoot
     * test runs only from the second call on. Arrival clears the flag.
     */
    private boolean moveToOffset(int tx, int ty, int maxSpd, int thr, boolean ux, boolean uy,
            int ox, int oy) {
        int dx = tx - ox;
        int dy = ty - oy;

        int ax = ux ? dx : 0;
        int ay = uy ? dy : 0;

        int dist = approxDistance(ax, ay);
        boolean arrived;

        if (dist <= thr) {
            arrived = true;
        } else {
            arrived = false;
        }

        if (!arrived) {
            if (hasStateFlag(524288)) {
                // Overshoot check: the target lies behind the current heading.
                int sx = ux ? (ox >> 8) - (tx >> 8) : 0;
                int sy = uy ? (oy >> 8) - (ty >> 8) : 0;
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
            int i = type;
            // Type 6 keeps moving with the remaining offset as its velocity. Other types stop and
            // snap onto the target.
            switch (i) {
            case 6:
                if (ux) {
                    int dxCopy = dx;
                    Unit u = this;
                    u.turnRate = dxCopy;
                }
                if (uy) {
                    int dyCopy = dy;
                    Unit u = this;
                    u.velY = dyCopy;
                }
                break;
            default:
                resetMotion();
                if (ux) {
                    setFinePos(tx + anchorX - ox, anchorY);
                }
                if (uy) {
                    setFinePos(anchorX, ty + anchorY - oy);
                }
                break;
            }
            return true;
        } else {
            // Each axis gets maxSpd scaled by its share of dist. Here dist is above thr, so with a
            // non-negative thr the division never sees zero.
            if (dx != 0 && ux) {
                int speed = Screen.mul(maxSpd, dx);
                speed = Screen.div(speed, dist);
                Unit u = this;
                u.turnRate = speed;
            }
            if (dy == 0 || !uy) {
                return false;
            }
            int speed = Screen.mul(maxSpd, dy);
            speed = Screen.div(speed, dist);
            Unit u = this;
            u.velY = speed;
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

    private boolean outsideBounds(int x) {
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
    public final int getStat() {
        int i = type;
        int j = 9;
        int offset = 0 + distance(i, j);
        return stats[offset];
    }

    private void setStat(int val) {
        int i = type;
        int j = 9;
        int offset = 0 + distance(i, j);
        stats[offset] = val;
    }

    private void addStat(int val) {
        int i = type;
        int j = 9;
        int offset = 0 + distance(i, j);

        if (this == player) {
            if (val < 0) {
                stats[34] = GameWorld.ticks;
                int incoming = val;
                // Scale damage to the player; a hit pushed past -640 is capped to 560..640.
                val = val * scaleTable[creationCount] >> 8;
                if (val <= -640 && incoming > -640) {
                    int v = -incoming;
                    if (v < 560) {
                        v = 560;
                    }
                    val = -v;
                }
            }
            stats[offset] += val;
            return;
        } else {
            stats[offset] += val;
        }
    }

    public final int getStatB() {
        int i = type;
        int j = 9;
        int offset = 1 + distance(i, j);
        return stats[offset];
    }

    /**
     * Writes both slot B and the main slot.
     */
    private void setStatB(int val) {
        int i = type;
        int j = 9;
        int offset = 1 + distance(i, j);
        stats[offset] = val;
        setStat(val);
    }

    private int getQueueSize() {
        int i = type;
        int j = 11;
        int offset = 0 + distance(i, j);
        return stats[offset];
    }

    private void setStatJ(int val) {
        int i = type;
        int j = 11;
        int offset = 0 + distance(i, j);
        stats[offset] = val;
    }

    private int getStatK() {
        int i = type;
        int j = 12;
        int offset = 0 + distance(i, j);
        return stats[offset];
    }

    private void setStatK(int val) {
        int i = type;
        int j = 12;
        int offset = 0 + distance(i, j);
        stats[offset] = val;
    }

    /**
     * While selectable, the queue drops by one per call. The frame is reset on every path.
     */
    private void updateState(int delta, int slowdown) {
        int queue = getQueueSize();
        if (isSelectable() && queue > 0) {
            setStatJ(queue - 1);
            if (queue % 2 == 1) {
                Animator c = controller;
                c.frame = 0;
                return;
            } else {
                Animator c = controller;
                c.frame = 0;
                return;
            }
        }
        Animator c = controller;
        c.frame = 0;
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
        rectBuf[0] = GameWorld.viewX;
        rectBuf[1] = GameWorld.viewY;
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
        rectBuf[0] = GameWorld.viewX;
        rectBuf[1] = GameWorld.viewY;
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
     * True when x lies between a and b inclusive, in either order. For example, inRange3(5, 8, 2)
     * is true.
     */
    private static boolean inRange3(int x, int a, int b) {
        if (x < a || x > b) {
            if (x < b || x > a) {
                return false;
            }
        }
        return true;
    }

}
