final class Unit implements Renderable, Settings, Updatable {
    static Unit[] lists = new Unit[4];
    private static Unit[] reserve = new Unit[4];
    static Unit player;
    private static Unit[] activeUnits = new Unit[25];
    static Unit[] allies = new Unit[25];
    static Unit[] allUnits = new Unit[40];
    private static Unit focus;
    private static boolean paused2;
    private static boolean flagO;
    private static boolean flagP;
    private static boolean flagQ;
    private static boolean flagT;
    private static boolean braking;
    private static boolean flagB;
    private static boolean flagC;
    private int baseX;
    private int baseY;
    private static int commandMask = -1;
    int colorSeed = -86065491;
    Unit target;
    int type;
    int health;
    int posX;
    int posY;
    int cooldown;
    int accelX;
    int turnRate;
    int velY;
    private int anchorX;
    private int anchorY;
    int[] stats;
    int[] attributes = null;
    private Unit[] children = null;
    int[] bounds;
    int flags2;
    int state;
    public int phase;
    Animator controller;
    private static byte[] tileData;
    private static int[] rectBuf = new int[4];
    private static boolean active;
    private static boolean blockedB;
    public static boolean debugMode = false;
    static final int[] defaultBounds = new int[]{-86065491, -86065491, 5};
    private static boolean followLeader = false;
    public static boolean muted = false;
    private static boolean done = false;
    /**
     * Only the sign is read by the block logic; it picks the vertical direction blocks probe and
     * move in.
     */
    private static int direction = 768;
    private static Unit hovered = null;
    private static int cooldownTicks;
    /**
     * Falloff from 1.8x to 1x of baseRange, truncated by integer division: a baseRange of 100
     * gives 180, 140 and 100.
     */
    private static int[] rangeTable = new int[]{Settings.baseRange * 18 / 10, Settings.baseRange * 14 / 10, Settings.baseRange};
    static boolean debugDraw = false;
    private static int[] savedBox;

    /**
     * Event handler for waypoint-following platforms. Always returns true.
     */
    private boolean runState(int event) {
        switch(event) {
            case -2:
            case -1:
                this.cooldown = 50;
                // The slot at distanceAlt(type, 5) holds the current waypoint; the chain starts at
                // the unit whose id is attributes[6].
                this.children[0 + distanceAlt(this.type, 5)] = findById(this.attributes[6]);
                this.moveToward(this.attributes[3]);
                this.setStateFlag(32768);
                break;
            case 0:
                switch(this.state) {
                    case 0:
                        if (this.children[0 + distanceAlt(this.type, 5)] != null && this.hasFlag(2)) {
                            if (this.children[0 + distanceAlt(this.type, 4)] == player) {
                                // With the sign-bit flag set, reaching a waypoint whose health
                                // equals attributes[6] advances the chain one step and clears the
                                // flag.
                                if (this.hasFlag(Integer.MIN_VALUE) && this.children[0 + distanceAlt(this.type, 5)].health == this.attributes[6]) {
                                    this.clearStateFlag(524288);
                                    this.children[0 + distanceAlt(this.type, 5)].moveHorizontal(0);
                                    this.children[0 + distanceAlt(this.type, 5)] = findById(this.children[0 + distanceAlt(this.type, 5)].attributes[6]);
                                    this.removeFlag(Integer.MIN_VALUE);
                                    this.resetMotion();
                                }

                                this.tryAttack(true, true);
                            } else if (this.children[0 + distanceAlt(this.type, 5)].health != this.attributes[6]) {
                                // Without the player aboard, a waypoint whose health differs from
                                // attributes[6] resets the waypoint to the chain start and sets
                                // the sign-bit flag.
                                this.clearStateFlag(524288);
                                this.children[0 + distanceAlt(this.type, 5)] = findById(this.attributes[6]);
                                this.addFlag(Integer.MIN_VALUE);
                                this.resetMotion();
                                this.tryAttack(true, true);
                            } else if (this.anchorX != this.children[0 + distanceAlt(this.type, 5)].anchorX && this.anchorY != this.children[0 + distanceAlt(this.type, 5)].anchorY) {
                                this.tryAttack(true, true);
                            }
                        } else {
                            this.tryAttack(true, true);
                        }

                        this.setSelected(true);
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

                        this.steer(true, true, false, 0);
                        Unit rider;
                        if ((rider = this.children[0 + distanceAlt(this.type, 4)]) == player) {
                            followLeader = true;
                            // Keeps the player standing here: its bounds[3] edge is placed 3
                            // pixels past this unit's bounds[1], so the overlap test still holds
                            // next tick. Skipped while the player is under a move command or in
                            // state 5.
                            if (rectsOverlap(rider.bounds, this.bounds) && !isMoveCommand(rider.state) && rider.state != 5) {
                                rider.setY(rider.posY - rider.bounds[3] + this.bounds[1] + 3);
                            }
                        }

                        // Type-32 platforms keep the player from walking off the sides while its
                        // centre is inside a zone reachHeight tall above the platform, widened by
                        // half the player's width on each side.
                        if (this.attributes[3] == 32 && this.children[0 + distanceAlt(this.type, 5)] != null && this.children[0 + distanceAlt(this.type, 5)].state != 2) {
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
                        this.createCursor();
                        this.moveWithOffset(4, 3);
                        // Detach the rider; if the player stood on this platform, the player's own
                        // link is cleared too so neither side keeps it.
                        this.children[0 + distanceAlt(this.type, 4)] = null;
                        if (player.findNeighbour() == this) {
                            player.children[0 + distanceAlt(player.type, 3)] = null;
                            if (this.attributes[3] == 32) {
                                player.moveTo(458752, 701);
                            }
                        }
                        break;
                    case 3:
                        this.moveToward(5);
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
    private boolean runBlockState(int event) {
        if (this.attributes[3] != 0 && this.attributes[3] != 8) {
            switch(event) {
                case -2:
                    this.setStatB(500);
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

                    this.moveToward(this.attributes[3]);
                    this.cooldown = 51;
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
                        this.setStatB(500);
                        this.setStateFlag(32768);
                        this.moveToward(this.attributes[3]);
                        // remember the 2x2 tiles covered by this block
                        if (!this.hasFlag(2)) {
                            this.stats[0] = GameWorld.getTile(this.posX / 20, this.posY / 20 - 2);
                            this.stats[1] = GameWorld.getTile(this.posX / 20 - 1, this.posY / 20 - 2);
                            this.stats[2] = GameWorld.getTile(this.posX / 20, this.posY / 20 - 1);
                            this.stats[3] = GameWorld.getTile(this.posX / 20 - 1, this.posY / 20 - 1);
                        }
                    }

                    this.cooldown = 51;
                    break;
                case 0:
                    switch(this.state) {
                        case 0:
                            if (this.hasFlag(2)) {
                                // Standing on tile 2 triggers moveHorizontal(1) instead of moving.
                                if (tileAtPixel(this.posX, this.posY) == 2) {
                                    this.moveHorizontal(1);
                                } else {
                                    boolean moving = true;
                                    boolean inRange = this.inRangeOfTarget();
                                    boolean walkable = isWalkable(tileAtPixel(this.centerX(), this.baseY + (direction >= 0 ? 1 : -1)));
                                    // When in range and either child is missing or overlapped, the
                                    // vertical offset is cleared; otherwise the block keeps moving
                                    // by direction.
                                    if (inRange && (this.children[0] == null || rectsOverlap(this.children[0].bounds, this.bounds) || this.children[1] == null || rectsOverlap(this.children[1].bounds, this.bounds))) {
                                        this.clearOffset();
                                    } else {
                                        this.setOffset(0, direction);
                                    }

                                    if (direction > 0) {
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
                                        this.clearOffset();
                                    } else if (this.children[1] != null && rectsOverlap(this.children[1].bounds, rectBuf)) {
                                        this.setY(this.children[1].bounds[1] + 1);
                                        this.clearOffset();
                                    } else if (!inRange || !walkable) {
                                        // Stops when both the point 10 pixels ahead and the
                                        // current point are unwalkable, unless the block is
                                        // already past GameWorld.boundaryUnit's bounds[3]. While
                                        // stopped, an overlapping player left of centre and not
                                        // standing on it takes 320 and the block triggers
                                        // moveHorizontal(1).
                                        if (!isWalkable(tileAtPixel(this.centerX(), this.posY + (direction > 0 ? 10 : -10))) && !isWalkable(tileAtPixel(this.centerX(), this.posY)) && (GameWorld.boundaryUnit == null || this.posY < GameWorld.boundaryUnit.bounds[3])) {
                                            moving = false;
                                            if (rectsOverlap(player.bounds, this.bounds) && player.findNeighbour() != this && player.centerX() < this.centerX()) {
                                                player.sendEvent(1003, 320, 0, 0, this);
                                                this.moveHorizontal(1);
                                            }
                                        } else {
                                            // Otherwise return to baseY and snap to the tile grid;
                                            // moving toward smaller y also subtracts one pixel
                                            // after snapping.
                                            this.setY(this.baseY);
                                            if (direction > 0) {
                                                this.snapUp();
                                            } else {
                                                this.snapDown();
                                                this.setY(this.posY - 1);
                                            }

                                            this.clearOffset();
                                        }
                                    }

                                    this.setSelected(true);
                                    if (this.children[0] != null && rectsOverlap(this.children[0].bounds, this.bounds)) {
                                        // Rides a horizontal carrier: speed is the child's
                                        // attributes[6] scaled by 256, negated when the child has
                                        // state flag 1.
                                        this.turnRate = this.children[0].hasStateFlag(1) ? -(this.children[0].attributes[6] << 8) : this.children[0].attributes[6] << 8;
                                    } else if (this.children[1] != null && rectsOverlap(this.children[1].bounds, this.bounds)) {
                                        this.turnRate = this.children[1].hasStateFlag(1) ? -(this.children[1].attributes[6] << 8) : this.children[1].attributes[6] << 8;
                                    } else {
                                        this.accelX = 0;
                                        this.turnRate = 0;
                                    }

                                    this.steer(moving, moving, true, 0);
                                }
                            }
                            break;
                        case 1:
                            this.flushPending();
                            if (this.phase == 1 && !this.hasFlag(4)) {
                                GameWorld.setTileFlag(15, 7, false);
                            }

                            if (this.phase > 1) {
                                int index = 0;
                                // Scans activeUnits only up to the first null slot, so units after
                                // a gap are never reached; the length check ends the scan on a
                                // full array.
                                while (activeUnits[index] != null) {
                                    // Within 70, idle type-7 units with state flag 32768 that
                                    // overlap the focus are triggered.
                                    if (activeUnits[index].type == 7 && activeUnits[index].hasStateFlag(32768) && overlapsFocus(activeUnits[index]) && activeUnits[index].state == 0 && approxDistance(activeUnits[index].posX - this.posX, activeUnits[index].posY - this.posY) <= 70) {
                                        activeUnits[index].moveHorizontal(1);
                                    }

                                    if (activeUnits[index].isAirborne() && approxDistance(activeUnits[index].centerX() - this.centerX(), activeUnits[index].centerY() - this.centerY()) <= 70) {
                                        // Airborne units within 70 get a horizontal push of 2048
                                        // away from this unit's centre and a vertical push of
                                        // -2176.
                                        activeUnits[index].sendEvent(1017, activeUnits[index].getStat(), activeUnits[index].centerX() > this.centerX() ? 2048 : -2048, -2176, this);
                                    }

                                    ++index;
                                    if (index >= activeUnits.length) {
                                        break;
                                    }
                                }

                                // The player within 50 takes 320 unless flag 64 or 256 is set, the
                                // same flags that pick debris on destruction.
                                if (approxDistance(player.posX - this.posX, player.posY - this.posY) <= 50 && !this.hasFlag(64) && !this.hasFlag(256)) {
                                    player.sendEvent(1003, 320, 0, 0, this);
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
                            this.createCursor();
                            this.resetMotion();
                            if (this.hasFlag(2)) {
                                if (player.findNeighbour() == this) {
                                    this.children[0 + distanceAlt(this.type, 4)] = null;
                                    player.children[0 + distanceAlt(player.type, 3)] = null;
                                }
                            } else {
                                GameWorld.setTile(this.posX / 20, this.posY / 20 - 2, 0);
                                GameWorld.setTile(this.posX / 20 - 1, this.posY / 20 - 2, 0);
                                GameWorld.setTile(this.posX / 20, this.posY / 20 - 1, 0);
                                GameWorld.setTile(this.posX / 20 - 1, this.posY / 20 - 1, 0);
                            }

                            this.moveWithOffset(3, 2);
                            break;
                        case 2:
                            if (this.hasFlag(64)) {
                                // Debris follows flag priority 64, then 256, then 16; markDone
                                // runs even when none is set.
                                this.spawnDebris(1, this.attributes[9]);
                            } else if (this.hasFlag(256)) {
                                this.spawnDebris(3, this.attributes[9]);
                            } else if (this.hasFlag(16)) {
                                this.spawnFormation(this.attributes[9]);
                            }

                            markDone();
                            break;
                        default:
                            break;
                    }
                    break;
                case 7:
                    commandMask = 4;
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
                    // Each hit lowers the stat by cooldownTicks; at zero or below the block
                    // triggers moveHorizontal(1).
                    this.adjustStat(-cooldownTicks);
                    if (this.getStat() <= 0) {
                        this.moveHorizontal(1);
                    }
                    break;
                default:
                    break;
            }

            return true;
        }

        if (event == -1 || event == -2) {
            this.cooldown = 51;
        }

        if (event == 11) {
            this.setAlive(false);
        }

        return false;
    }

    /**
     * Moves toward the current waypoint. Returns true when there is none, or the chain ends at a
     * unit with state flag 32; false while moving, waiting or after a stop. Waypoints in state 4
     * are skipped; states 1 and 2 make it wait.
     */
    private boolean tryAttack(boolean allowX, boolean allowY) {
        Unit next;
        if ((next = this.children[0 + distanceAlt(this.type, 5)]) == null) {
            return true;
        } else if (next.hasStateFlag(32)) {
            return true;
        } else {
            if (next.state == 4) {
                next = findById(next.attributes[6]);
                this.children[0 + distanceAlt(this.type, 5)] = next;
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
                            if (this.hasLink(4)) {
                                // With link 4, baseX survives the snap and a player standing here
                                // is moved so its bounds[3] stays 1 pixel past this unit's
                                // bounds[1].
                                int savedX = this.baseX;
                                this.setPos(next.posX, next.posY);
                                this.baseX = savedX;
                                if (player.children[0 + distanceAlt(player.type, 3)] == this && !isMoveCommand(player.state) && player.state != 5) {
                                    player.setY(player.posY - player.bounds[3] + this.bounds[1] + 1);
                                }
                            } else {
                                this.setPos(next.posX, next.posY);
                            }

                            next.moveHorizontal(2);
                            this.resetMotion();
                            return false;
                        }

                        // Pass-through waypoint: advance to the next one in the chain.
                        next = findById(next.attributes[6]);
                        this.children[0 + distanceAlt(this.type, 5)] = next;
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
        // Sine of quarterTurn - angle is the cosine, so x uses sine and y cosine; the 8-bit shift
        // removes the product's scale.
        int velocityX = speed * Screen.sin(angle) >> 8;
        int velocityY = speed * Screen.sin(Screen.quarterTurn - angle) >> 8;
        int templateIndex = 10;
        switch(kind) {
            case 4:
                templateIndex = 5;
                break;
            default:
                break;
        }

        Unit unit;
        (unit = this.allocate(-2, this.posX, this.posY, 0, 0, GameWorld.templates[templateIndex])).turnRate = velocityX;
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
                unit.controller.mode = 1;
                unit.rotateTowards(6, angle, 15 * Screen.angleUnits / 360);
                break;
            case 4:
                unit.moveToward(1);
                unit.controller.mode = 0;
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
            folded += Screen.fullTurn;
        }

        // fold the angle into one quadrant, remembering whether it was mirrored
        boolean mirrored = folded > Screen.halfTurn;
        if (mirrored) {
            folded = Screen.fullTurn - folded;
        }

        if (folded > Screen.quarterTurn) {
            folded = Screen.halfTurn - folded;
        }

        // Adding half a step before dividing rounds to the nearest step: 2.6 steps becomes 3.
        folded += folded > 0 ? step >> 1 : -step >> 1;
        int offset = folded / step;
        // Mirrored angles pick frames below 6, the rest frames from 6 up.
        if (mirrored) {
            offset = -offset;
        }

        this.moveToward(baseFrame + offset);
        if (angle < 0) {
            angle += Screen.fullTurn;
        }

        // Strictly between a quarter and three quarters of a turn sets state flag 1; it is never
        // cleared here.
        if (angle > Screen.quarterTurn && angle < Screen.threeQuarterTurn) {
            this.setStateFlag(1);
        }

    }

    /**
     * Hit check for a fragment. Does nothing once done is set; outside the range only kind 4 keeps
     * checking.
     */
    private void reportArrival() {
        if (done) {
            return;
        }

        boolean outOfRange = this.checkRange();
        if (this.stats[4] != 4 && outOfRange) {
            return;
        }

        if (!this.hasStateFlag(1024)) {
            // The impact effect runs on every call unless state flag 1024 is set, hit or not.
            onImpact();
        }

        boolean hit = false;
        if (rectsOverlap(this.bounds, player.bounds)) {
            hit = true;
        }

        if (hit) {
            // A hit sends event 1003 with stats[5] as damage, stops the fragment and sets state
            // flag 4096.
            player.sendEvent(1003, this.stats[5], 0, 0, this);
            this.resetMotion();
            this.setStateFlag(4096);
        }

    }

    /**
     * Tiles of 20 and above count as outside. A level stats[35] of 0 tests two opposite corners of
     * the bounds, otherwise only the centre. Leaving clears state flag 16384; returns true when
     * outside.
     */
    private boolean checkRange() {
        boolean outside = false;
        int x = this.centerX();
        int y = this.centerY();
        if (GameWorld.levelUnit.stats[35] == 0) {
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
     * stats[35] of 1 and 3 give fixed 5 and 12; any other value returns value unchanged.
     */
    private int scaledValue(int value) {
        switch(this.stats[35]) {
            case 1:
                return 5;
            case 2:
            default:
                return value;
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
        int[] velocity = offsetAt(speed, Screen.randomBetween(angle - spread, angle + spread));
        int velocityX = velocity[0];
        int velocityY = velocity[1];
        // When the player's flags2 is exactly 524288, damage is 180 for every shot kind.
        int amount = player.flags2 == 524288 ? 180 : damage;
        Unit shot;
        (shot = this.allocate(-8, x, y, 0, 0, GameWorld.templates[templateIndex])).stats[4] = -8;
        shot.stats[5] = amount;
        // Shots from any unit other than the player deal no damage.
        if (this != player) {
            shot.stats[5] = 0;
        }

        shot.stats[7] = effect;
        shot.turnRate = velocityX;
        shot.velY = velocityY;
        // Cooldown comes from the player, minus one, even for shots fired by other units.
        shot.cooldown = player.cooldown - 1;
        return shot;
    }
}
