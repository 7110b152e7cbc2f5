/**
 * The collision helpers pass results through statics such as canJump, direction and the key
 * fields, so calls on different units must not interleave.
 */
final class Unit implements Renderable, Settings, Updatable {
    static Unit[] lists;
    private static Unit[] reserve;
    static Unit player;
    private static int[] hitBox;
    private static Unit[] activeUnits;
    static Unit[] unitPool;
    Unit target;
    int type;
    int health;
    int posX;
    int posY;
    int accelX;
    int accelY;
    int turnRate;
    int velY;
    int[] bounds;
    int flags2;
    int state;
    private int baseX;
    private int baseY;
    private int lastX;
    private int lastY;
    private static int[] cameraRect;
    private static int keyA;
    private static int keyB;
    private static int keyC;
    private static int keyD;
    private static int keyE;
    private static int keyF;
    private static boolean active;
    private static boolean blockedB;
    private static boolean blockedRight;
    private static boolean canJump;
    static boolean allowOverlap;
    public static int bonusCount;
    public static int camDrift;
    public static boolean enabled;
    public static boolean debugMode;
    public static boolean mirrored;
    public static int highScore;
    public static long seed;
    public static boolean flagF3;
    public static int viewWidth;
    static final int[] defaultBounds;
    private static boolean gameWon;
    private static boolean gameOver;
    private static int direction;
    private static boolean halfScale;
    static Unit[][] groups;
    private static boolean flagT;
    private static Unit[] slotUnits;
    private static Unit pendingUnit;
    public static byte[] buffer;

    /**
     * Returns how far the box reaches into the solid cell on the gravity side, which the caller
     * subtracts from posY to stand the box on it. The result is negated when direction is negative
     * and is 0 when that cell is not solid. It also sets the static canJump, which stepAndCollide
     * reads straight after each call, so the call must come before that read.
     */
    public final int findStepHeight() {
        this.computeBox();
        int n = 0;
        int n2 = direction >= 0 ? this.bounds[1] : this.bounds[3];
        int n3 = direction >= 0 ? this.bounds[3] + 1 : this.bounds[1] - 1;
        canJump = this.lastY != 0;
        int n4 = GameWorld.cellType(this.posX / 20, n2 / 20);
        int n5 = GameWorld.cellType(this.posX / 20, n2 / 20 + 1);
        int type = GameWorld.cellType(this.posX / 20, n3 / 20);
        int n6 = GameWorld.cellType(this.posX / 20, n3 / 20 + (direction >= 0 ? -1 : 1));
        int n7 = GameWorld.cellType(this.posX / 20 - 1, n3 / 20);
        int n8 = GameWorld.cellType(this.posX / 20 + 1, n3 / 20);
        // These values are recorded for GameWorld.camTarget only.
        if (this == GameWorld.camTarget) {
            keyA = n4;
            keyB = type;
            keyE = n7;
            keyF = n8;
        }
        // The player with flags2 131072 moving against gravity gets no floor correction.
        if (this == player && this.flags2 == 131072 && !sameSign(this.velY, direction)) {
            return 0;
        }
        if (type >= 12 && type != 8 && type != 9) {
            n = (direction >= 0 ? n3 % 20 : 19 - n3 % 20);
            // When the cells on the other side are also solid, the box is inside a wall rather
            // than on ground, so canJump is cleared.
            if (n4 >= 12 && n5 >= 12 && n4 != 8) {
                canJump = false;
            } else if (n6 >= 12 && n4 != 8) {
                n += 20;
                type = n6;
            }
            final int n9 = this.posX % 20;
            if (type >= 14 && type <= 17) {
                // slope cells: offset within the cell decides the ground height
                int n10 = this.posX % 20;
                if (type != 14) {
                    if (type == 15) {
                        n10 += 20;
                    } else if (type == 16) {
                        n10 = 40 - n10;
                    } else if (type == 17) {
                        n10 = 20 - n10;
                    }
                }
                // The ramp rise is n10*148/256, about 0.58 per unit of offset. For example n10=20
                // gives 2960>>8 = 11, and n10=40 gives 23. Types 14 and 15 span offsets 0..39
                // across two cells, and types 17 and 16 give the same ramp mirrored.
                n -= (n10 << 7) + (n10 << 4) + (n10 << 2) >> 8;
                canJump = true;
            } else if (type == 12 && this.velY >= 0) {
                n -= 20 - (20 - n9);
                canJump = true;
            } else if (type == 13 && this.velY >= 0) {
                n -= 20 - n9;
                canJump = true;
            }
            if (direction < 0) {
                n = -n;
            }
        }
        return n;
    }

    private void stepAndCollide(final boolean b) {
        // 19 << 8 is 4864. Only movement at or above this per step takes the swept path below;
        // slower movement relies on the single-cell probes alone.
        final boolean n = Math.abs(this.lastX) >= 19 << 8;
        final boolean b2 = this.lastY >= 19 << 8 || Math.abs(this.lastY) >= 19 << 8;
        if (n || b2) {
            // fast movement: walk the travelled path and stop at the first solid cell
            final boolean b3 = b2 && this.type == 0 && (this.flags2 == 131072 || this.flags2 == 196608) && this.lastY < 0;
            final int[] lineSamples = b3 ? computeLinePath(this.baseX + this.centerX() - this.posX, (this.lastY >= 0) ? this.baseY : (this.baseY + this.bounds[1] - this.posY), this.centerX(), (this.velY >= 0) ? this.posY : this.bounds[1]) : computeLinePath(this.baseX + this.centerX() - this.posX, this.baseY, this.centerX(), this.posY);
            // Each sample is packed as x << 16 | y, and index [0] holds the last valid index.
            // Reading starts at index 2, so index 1 is never tested. Only the first blocking cell
            // along the path counts.
            for (int n2 = 2; n2 <= lineSamples[0]; ++n2) {
                final int n3 = lineSamples[n2] >> 16;
                final int n4 = lineSamples[n2] & '\uffff';
                final int cellType = GameWorld.cellType(n3, n4);
                if (cellType >= 12) {
                    final int n5 = n3 * 20;
                    final int n6 = n4 * 20;
                    int n7;
                    int n8;
                    if (isSolidType(cellType) && !b3) {
                        n7 = n5 + 10;
                        n8 = n6 + 10;
                    } else {
                        // For non-solid hits the leading edge is placed inside the hit cell.
                        // Moving right, the right edge goes to n5 + 1; moving left, the left edge
                        // goes to n5 + 18.
                        n7 = ((this.lastX >= 0) ? (n5 + 1 + (this.posX - this.bounds[2])) : (n5 + 20 - 2 + (this.posX - this.bounds[0])));
                        if (b3) {
                            n8 = ((this.lastY >= 0) ? (n6 + 1 + (this.posY - this.bounds[3])) : (n6 + 20 - 2 + (this.posY - this.bounds[1])));
                        }
                        else {
                            n8 = n6 + 1 + (this.posY - this.bounds[3]);
                        }
                    }
                    // Only the axis that crossed the threshold is snapped, so a fast fall does not
                    // also move X.
                    if (n) {
                        this.setX(n7);
                    }
                    if (b2) {
                        this.setY(n8);
                    }
                    break;
                }
            }
            this.computeBox();
        }
        final int stepHeight = this.findStepHeight();
        int n9 = 0;
        final int n10 = this.bounds[1];
        boolean b6 = false;
        int n11 = 0;
        int n12 = 0;
        int type = 0;
        final int n13 = this.posX / 20;
        int cellType2 = GameWorld.cellType(n13, (this.bounds[1] - 1) / 20);
        final int n14 = this.posX / 20;
        int cellType3 = GameWorld.cellType(n14, (this.bounds[3] + 1) / 20);
        // Swapped so that cellType3 is always the cell past the gravity-side edge and cellType2
        // the cell past the opposite edge.
        if (direction < 0) {
            final int n15 = cellType2;
            cellType2 = cellType3;
            cellType3 = n15;
        }
        if (canJump) {
            if (cellType3 >= 12 && sameSign(this.velY, direction)) {
                this.posY -= stepHeight;
                if (!sameSign(this.velY, direction)) {
                    this.velY >>= 1;
                }
            }
            else if (cellType2 >= 12 && cellType2 != 23) {
                b6 = true;
                // Pushes the box out of the cell past its top edge. For example, a top at 45 gives
                // (44 % 20) = 4, so it moves 16 to 61, and the row above the top (60) is no longer
                // in the blocked cell.
                this.posY += ((direction >= 0) ? (20 - (n10 - 1) % 20) : ((this.bounds[3] + 1) % 20));
                if (!sameSign(this.velY, direction)) {
                    this.velY >>= 1;
                }
            }
        }
        this.computeBox();
        boolean b7 = false;
        boolean b8 = false;
        final int n16 = this.bounds[0] - 1;
        final int n17 = this.bounds[2] + 1;
        final int n18 = this.bounds[1];
        // The rows stop 10 short of the bottom edge so floor and slope cells under the box do not
        // count as side walls.
        final int n19 = this.bounds[3] - 10;
        for (int n20 = n18 / 20; n20 <= n19 / 20; ++n20) {
            n9 = GameWorld.cellType(n16 / 20, n20);
            if (n9 > n12) {
                n12 = n9;
                if (n12 >= 12 && !isSolidType(n12) && n12 != 23) {
                    b7 = true;
                }
            }
            if (this.type == 0 && n9 == 20) {
                b7 = true;
            }
            n11 = GameWorld.cellType(n17 / 20, n20);
            if (n11 > type) {
                type = n11;
                if (type >= 12 && !isSolidType(type) && type != 23) {
                    b8 = true;
                }
            }
            if (this.type == 0 && n11 == 20) {
                b8 = true;
            }
            if (b7 || b8) {
                break;
            }
        }
        // When both sides or neither side are blocked, no horizontal correction is made.
        if (b7 == b8) {
            b7 = (b8 = false);
        }
        else if (this.turnRate > 0) {
            if (b8) {
                this.posX -= n17 % 20;
                final int stepHeight2 = this.findStepHeight();
                // After a horizontal push the floor height is measured again, and the box is
                // resettled only if it was standing.
                if (canJump && cellType3 >= 12) {
                    this.posY -= stepHeight2;
                }
            }
            else {
                // Adding 20 keeps the % operand non-negative for probe columns -20..-1. For
                // example, probe 41 gives a shift of 18, so the left edge lands on 60, beside the
                // blocked cell 40..59.
                this.posX += 20 - (n16 + 20) % 20 - 1;
                final int stepHeight3 = this.findStepHeight();
                if (canJump && cellType3 >= 12) {
                    this.posY -= stepHeight3;
                }
            }
        }
        else if (b7) {
            this.posX += 20 - (n16 + 20) % 20 - 1;
            final int stepHeight4 = this.findStepHeight();
            if (canJump && cellType3 >= 12) {
                this.posY -= stepHeight4;
            }
        }
        else {
            // For example, probe 63 gives a shift of 3, so the right edge goes to 59, beside the
            // blocked cell starting at 60.
            this.posX -= n17 % 20;
            final int stepHeight5 = this.findStepHeight();
            if (canJump && cellType3 >= 12) {
                this.posY -= stepHeight5;
            }
        }
        this.computeBox();
        if (this == GameWorld.camTarget) {
            keyB = cellType3;
            keyC = n12;
            keyD = type;
            active = b6;
            blockedB = b7;
            blockedRight = b8;
        }
    }

    private void followCamera(final Unit unit) {
        this.updateCamera(unit, 0);
    }

    private void updateCamera(final Unit unit, final int n) {
        if (unit == GameWorld.camTarget) {
            int mode = n;
            final Unit camTarget = GameWorld.camTarget;
            if (GameWorld.findNeighbour != null) {
                int n2 = camTarget.posX - (camTarget.isInactive() ? (Screen.screenWidth * 3 / 4) : (Screen.screenWidth / 4));
                int n3 = camTarget.posY - Screen.screenHeight * 3 / 4;
                int n4;
                if (GameWorld.lastTrackX != camTarget.posX) {
                    // Speed ramps through zoomStep while the target moves, faster for large
                    // turnRate or allowOverlap. A still target uses a fixed 10.
                    n4 = ((Math.abs(camTarget.turnRate) > 2816 || Unit.allowOverlap) ? boostSpeed(3) : boostSpeed(1));
                }
                else {
                    n4 = 10;
                }
                switch (camTarget.flags2) {
                    default: {
                        switch (camTarget.state) {
                            case 20: {
                                n2 = camTarget.posX - (Screen.screenWidth >> 1);
                                break;
                            }
                            case 206: {
                                n2 = camTarget.posX - ((Unit.player.turnRate < 0) ? (Screen.screenWidth * 3 / 4) : (Screen.screenWidth / 4));
                                break;
                            }
                            case 302:
                            case 303:
                            case 304:
                            case 305: {
                                n3 -= 8;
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
                        // -86065491 marks highScore and seed as unset. Once set, highScore is a
                        // duration measured from seed. Each expiry flips mirrored and clears the
                        // timer, and flagF3 stays true while it is running.
                        if (Unit.highScore != -86065491) {
                            if (GameWorld.now() - Unit.seed >= Unit.highScore) {
                                Unit.mirrored = !Unit.mirrored;
                                Unit.highScore = -86065491;
                                Unit.flagF3 = false;
                                Unit.bonusCount = 0;
                            }
                            else {
                                Unit.flagF3 = true;
                            }
                        }
                        else {
                            Unit.seed = GameWorld.now();
                        }
                        int n5 = Unit.viewWidth;
                        if (Unit.halfScale) {
                            n5 = Unit.viewWidth >> 1;
                        }
                        if (Unit.mirrored) {
                            n3 = GameWorld.cameraY + (Unit.flagF3 ? 0 : (n5 >> 8));
                        }
                        else {
                            n2 = GameWorld.cameraX + Screen.screenWidth + (n5 >> 8);
                        }
                        if (Unit.enabled) {
                            if (Unit.mirrored) {
                                int n6 = GameWorld.viewBounds[0] + (GameWorld.viewBounds[2] - GameWorld.viewBounds[0]) / 2;
                                int n7 = GameWorld.viewBounds[0] + (GameWorld.viewBounds[2] - GameWorld.viewBounds[0]) / 2;
                                int j = -86065491;
                                // Walks outward from the centre until the lookup returns 4 or the
                                // world edge is reached. The counter is post-decremented, so it
                                // ends one step past the matching position.
                                while (j != 4 && n6 > 0) {
                                    final int k = n6--;
                                    j = defaultBoundsLookup(k, GameWorld.cameraY + Screen.screenHeight / 2);
                                }
                                int l = -86065491;
                                while (l != 4 && n7 < GameWorld.worldWidth) {
                                    final int i = n7++;
                                    l = defaultBoundsLookup(i, GameWorld.cameraY + Screen.screenHeight / 2);
                                }
                                // The view is centred between the two stops. For example, stops at
                                // 100 and 300 give 200 - screenWidth/2.
                                n2 = n6 + (n7 - n6) / 2 - Screen.screenWidth / 2;
                                if (Unit.bonusCount == 0 || (!Unit.flagF3 && Unit.seed != GameWorld.now())) {
                                    Unit.bonusCount = n2;
                                }
                                if (n2 != Unit.bonusCount && Unit.camDrift != 0) {
                                    Unit.camDrift = 0;
                                }
                                // A jump in the centre becomes a drift that decays by 1 per call.
                                // For example, old 500 and new 480 give drift 20, so the camera
                                // shows 500, then 499, and so on down to 480.
                                if (Unit.camDrift == 0 && Unit.bonusCount != 0) {
                                    Unit.camDrift = Unit.bonusCount - n2;
                                    Unit.bonusCount = n2;
                                }
                                if (Unit.camDrift != 0) {
                                    n2 += Unit.camDrift;
                                    if (Unit.camDrift > 0 && --Unit.camDrift <= 0) {
                                        Unit.camDrift = 0;
                                    }
                                    if (Unit.camDrift < 0 && ++Unit.camDrift >= 0) {
                                        Unit.camDrift = 0;
                                    }
                                }
                            }
                            else {
                                int n8 = camTarget.posY;
                                int n9 = camTarget.posY;
                                int b = -86065491;
                                while (b != 4 && n8 > 0) {
                                    final int k = n8--;
                                    b = defaultBoundsLookup(GameWorld.cameraX + Screen.screenWidth / 2, k);
                                }
                                int b2 = -86065491;
                                while (b2 != 4 && n9 < GameWorld.worldHeight) {
                                    final int i = n9++;
                                    b2 = defaultBoundsLookup(GameWorld.cameraX + Screen.screenWidth / 2, i);
                                }
                                n3 = n8 + (n9 - n8) / 2 - Screen.screenHeight / 2;
                                if (Unit.bonusCount == 0 || (!Unit.flagF3 && Unit.seed != GameWorld.now())) {
                                    Unit.bonusCount = n3;
                                }
                                if (n3 != Unit.bonusCount && Unit.camDrift != 0) {
                                    Unit.camDrift = 0;
                                }
                                if (Unit.camDrift == 0 && Unit.bonusCount != 0) {
                                    Unit.camDrift = Unit.bonusCount - n3;
                                    Unit.bonusCount = n3;
                                }
                                if (Unit.camDrift != 0) {
                                    n3 += Unit.camDrift;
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
                            if (Unit.mirrored) {
                                n2 = Unit.bonusCount;
                            }
                            else {
                                n3 = Unit.bonusCount;
                            }
                            Unit.camDrift = 0;
                        }
                        // The speed here follows viewWidth: 1280 >> 8 = 5, or 2 with halfScale. It
                        // becomes 0 while flagF3 is set.
                        n4 = Math.abs(Unit.viewWidth) >> 8;
                        if (Unit.halfScale) {
                            n4 >>= 1;
                        }
                        mode = 0;
                        if (Unit.flagF3) {
                            n4 = 0;
                        }
                        break;
                    }
                }
                Unit.allowOverlap = false;
                Unit unit3 = null;
                Unit unit4 = null;
                Unit unit5 = null;
                Unit unit6 = null;
                // hitBox is the current view and cameraRect is the wanted one. A unit touching
                // either can pull the camera.
                Unit.hitBox[0] = GameWorld.cameraX;
                Unit.hitBox[1] = GameWorld.cameraY;
                Unit.hitBox[2] = GameWorld.cameraX + Settings.boxWidth;
                Unit.hitBox[3] = GameWorld.cameraY + Settings.boxHeight;
                Unit.cameraRect[0] = n2;
                Unit.cameraRect[1] = n3;
                Unit.cameraRect[2] = n2 + Settings.boxWidth;
                Unit.cameraRect[3] = n3 + Settings.boxHeight;
                // activeUnits is read up to its first null entry, so the entries must be packed
                // from the start.
                for (int n10 = 0; n10 < Unit.activeUnits.length; ++n10) {
                    final Unit anotherUnit = Unit.activeUnits[n10];
                    if (anotherUnit == null) {
                        break;
                    }
                    if ((anotherUnit.type == 11 || anotherUnit.type == 56) && anotherUnit.isSelectable()) {
                        anotherUnit.computeBox();
                        // The wanted rect's X is rebuilt for each unit, leading toward the side
                        // away from that unit.
                        if (anotherUnit.posX < Unit.player.posX) {
                            Unit.cameraRect[0] = camTarget.posX - Screen.screenWidth * 3 / 4;
                        }
                        else {
                            Unit.cameraRect[0] = camTarget.posX - Screen.screenWidth / 4;
                        }
                        Unit.cameraRect[2] = Unit.cameraRect[0] + Settings.boxWidth;
                        final boolean rectsOverlap = rectsOverlap(Unit.hitBox, anotherUnit.bounds);
                        final boolean rectsOverlap2 = rectsOverlap(Unit.cameraRect, anotherUnit.bounds);
                        // Units more than 100 away vertically are ignored unless they are type 56.
                        if ((rectsOverlap || rectsOverlap2) && (Math.abs(anotherUnit.posY - camTarget.posY) < 100 || anotherUnit.type == 56)) {
                            if (anotherUnit.posX > camTarget.posX) {
                                if (unit5 == null || unit5.bounds[0] > anotherUnit.bounds[0]) {
                                    unit5 = anotherUnit;
                                }
                                if (unit6 == null || unit6.bounds[2] < anotherUnit.bounds[2]) {
                                    unit6 = anotherUnit;
                                }
                            }
                            else {
                                if (unit3 == null || unit3.bounds[2] < anotherUnit.bounds[2]) {
                                    unit3 = anotherUnit;
                                }
                                if (unit4 == null || unit4.bounds[0] > anotherUnit.bounds[0]) {
                                    unit4 = anotherUnit;
                                }
                            }
                        }
                    }
                }
                // If units are found on one side only, that side's outermost unit is tracked. When
                // both sides have units, the decision falls to the pair check below.
                Unit findNeighbour = (unit6 == null) ? unit4 : ((unit4 == null) ? unit6 : null);
                if (unit5 != null && unit3 != null) {
                    // If the two inner units, with 10 units of margin each, fit in one box width,
                    // the camera frames both instead of tracking one.
                    if (unit5.bounds[0] + 10 - (unit3.bounds[2] - 10) <= Settings.boxWidth) {
                        findNeighbour = null;
                        if (rectsOverlap(Unit.hitBox, unit5.bounds) && rectsOverlap(Unit.hitBox, unit3.bounds)) {
                            n2 = GameWorld.cameraX;
                        }
                        else if (rectsOverlap(Unit.cameraRect, unit5.bounds) && rectsOverlap(Unit.cameraRect, unit3.bounds)) {
                            n4 = boostSpeed(1);
                        }
                        else {
                            n2 = unit5.bounds[2] - unit3.bounds[0];
                            if (Settings.boxWidth - n2 >= 40) {
                                n2 = (camTarget.prefersLeftView() ? (unit3.bounds[0] - 20) : (unit5.bounds[2] + 20 - Settings.boxWidth));
                                n4 = boostSpeed(1);
                            }
                            else {
                                n2 = (unit5.bounds[0] + unit3.bounds[2] >> 1) - Settings.boxOffset;
                                n4 = boostSpeed(1);
                            }
                        }
                    }
                    else {
                        findNeighbour = ((unit5.distanceTo(camTarget) < unit3.distanceTo(camTarget)) ? ((unit6 == null) ? unit5 : unit6) : ((unit4 == null) ? unit3 : unit4));
                    }
                }
                if (findNeighbour != null) {
                    // The camera leads away from the neighbour, but centres on it when it is
                    // within a quarter screen or is type 55.
                    n2 = ((findNeighbour.posX > camTarget.posX) ? (camTarget.posX - Screen.screenWidth / 4) : (camTarget.posX - Screen.screenWidth * 3 / 4));
                    if (Math.abs(findNeighbour.posX - camTarget.posX) < Screen.screenWidth >> 2) {
                        n2 = findNeighbour.posX - Settings.boxOffset;
                    }
                    if (findNeighbour.type == 55) {
                        n2 = findNeighbour.posX - Settings.boxOffset;
                    }
                    n4 = boostSpeed(1);
                }
                GameWorld.lastTrackX = camTarget.posX;
                if (camTarget.flags2 == 524288 && Unit.mirrored) {
                    GameWorld.moveCamera(n2, n3, n4, 3, 0);
                }
                else {
                    GameWorld.moveCamera(n2, n3, n4, mode, 0);
                }
            }
            return;
        }
        // Positions this unit a quarter screen behind and three quarters of the screen height
        // above the given unit, then moves the camera there.
        if (GameWorld.findNeighbour != null) {
            if (unit == GameWorld.camTarget) {
                this.posX = unit.posX - (unit.hasStateFlag(1) ? (Screen.screenWidth * 3 / 4) : (Screen.screenWidth / 4));
            }
            else {
                this.posX = unit.posX - Screen.screenWidth * 3 / 4;
            }
            this.posY = unit.posY - Screen.screenHeight * 3 / 4;
            int zoomStep;
            if (GameWorld.lastTrackX != unit.posX) {
                zoomStep = ((GameWorld.zoomStep < 28) ? ++GameWorld.zoomStep : 28);
            }
            else {
                zoomStep = 10;
            }
            if (unit.turnRate == 0 && unit == GameWorld.camTarget) {
                zoomStep = 0;
            }
            GameWorld.lastTrackX = unit.posX;
            GameWorld.moveCamera(this.posX, this.posY, zoomStep, n, 0);
        }
    }

    private static int boostSpeed(final int n) {
        // The cap is checked before adding, so zoomStep 27 with n=3 stores and returns 30.
        return (GameWorld.zoomStep < 28) ? (GameWorld.zoomStep += n) : 28;
    }

    private static void setGravity(final int directX) {
        Unit.direction = directX;
    }

    static boolean tryWin() {
        // A win is refused while the player's flags2 is 458752.
        if (player.flags2 == 458752) {
            return false;
        }
        Unit.gameWon = true;
        return true;
    }

    private static void setGameOver() {
        Unit.gameOver = true;
    }

    static {
        Unit.lists = new Unit[4];
        Unit.reserve = new Unit[4];
        Unit.hitBox = new int[4];
        Unit.activeUnits = new Unit[25];
        Unit.unitPool = new Unit[40];
        Unit.cameraRect = new int[4];
        Unit.allowOverlap = false;
        Unit.bonusCount = 0;
        Unit.camDrift = 0;
        Unit.enabled = true;
        Unit.debugMode = false;
        Unit.mirrored = false;
        Unit.highScore = -86065491;
        Unit.seed = -86065491L;
        Unit.flagF3 = false;
        Unit.viewWidth = 1280;
        defaultBounds = new int[] { -86065491, -86065491, 5 };
        Unit.gameWon = false;
        Unit.gameOver = false;
        // Starts positive, so findStepHeight treats bounds[3] as the floor side.
        Unit.direction = 768;
        Unit.halfScale = false;
        Unit.slotUnits = new Unit[15];
        Unit.pendingUnit = null;
        Unit.buffer = new byte[64];
        Unit.groups = new Unit[15][];
    }
}
