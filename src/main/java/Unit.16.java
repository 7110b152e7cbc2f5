/**
 * Game object driven by per-behaviour state handlers; the static arrays hold shared unit lists,
 * and stats and attributes serve as per-behaviour scratch storage whose slot meaning depends on
 * the handler.
 */
final class Unit implements Renderable, Settings, Updatable {

    private static boolean initialized = false;
    static Unit[] lists = new Unit[4];
    private static Unit[] reserve = new Unit[4];
    static Unit player;
    private static Unit[] active = new Unit[25];
    static Unit[] allies = new Unit[25];
    static Unit[] allUnits = new Unit[40];

    private static boolean paused = false;
    private static boolean paused2;
    private static boolean flagO;
    private static boolean flagP;
    private static boolean flagQ;
    private static boolean autoAttack;
    private static boolean flagT;
    private static boolean flagB;
    private static boolean flagC;
    private static boolean dirtyD;
    Unit target;
    int type;
    int posX, posY;
    int cooldown;
    int accelX, accelY;
    int velX;
    int velY;
    int flags;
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
    private static int[] rectBuf = new int[4];

    private static boolean active2;
    private static boolean blockedB;
    private static boolean blockedRight;
    private static boolean canJump;
    public static boolean enabled = true;
    public static boolean debugMode = false;
    public static boolean mirrored = false;
    public static long seed = -86065491L;
    public static boolean flagF3 = false;
    static final int[] defaultBounds = {-86065491, -86065491, 5};
    private static boolean busy = false;
    public static boolean muted = false;

    private static Unit hovered = null;
    private static Unit focusC = null;
    private static int cooldownTicks;
    public static byte[] buffer = new byte[64];
    /**
     * Fifteen degrees expressed in Screen.fullAngle units; multiplying before dividing keeps
     * integer truncation to a single step.
     */
    private static int aimRange = 15 * Screen.fullAngle / 360;
    static boolean debugDraw = false;

    /**
     * Each case of event returns true, except event 7 outside state 1006 and event 8, which both
     * return false.
     */
    private boolean runCombatState(int event) {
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

            this.setStatB(this.attributes[9]);
            this.moveHorizontal(1);
            this.cooldown = 202;
            break;
        case 0:
            if(player.flags2 == 458752) {
                return true;
            }

            if(this.children[0] != null && !this.children[0].hasStateFlag(4096)) {
                this.children[0].phase++;
                this.children[0].applyMovement();
                this.children[0].computeBox();
                boolean landed = false;
                // Landing needs phase above 6 and a downward velocity, so a projectile that has
                // just been launched is not treated as landed on its first frames.
                if(this.children[0].phase > 6 && this.children[0].velY > 0
                        && tileAtPixel(this.children[0].centerX(), this.children[0].centerY()) >= 20) {
                    landed = true;
                    this.children[0].setY(this.children[0].posY - 100);
                    this.children[0].snapUp();
                }

                boolean hit;
                if(((hit = rectsOverlap(this.children[0].bounds, player.bounds)) || landed) && hit) {
                    player.setPosition(1025, 125, 0, 0, this);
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
                nearY = inRange3(player.posY - this.posY, 20, Settings.verticalReach);
            }

            switch(this.state) {
            case 1:
                boolean shouldChase = !tileAt(player.bounds[0]) || !tileAt(player.bounds[2]);
                if(this.attributes[6] == 2 || this.attributes[6] == 3) {
                    // Variants 2 and 3 also chase when the player is within 80 pixels, whatever
                    // tileAt reports.
                    shouldChase |= this.distanceTo(player) < 80;
                }

                if(shouldChase && nearY) {
                    this.moveHorizontal(110);
                }
                break;
            case 106:
                // Waits 15 phases in state 106 before deciding again; damage while in 106 resets
                // phase to 0, which restarts this wait.
                if(this.phase >= 15) {
                    if(this.distanceTo(player) > 20 && (!tileAt(player.bounds[0]) || !tileAt(player.bounds[2]))) {
                        this.moveHorizontal(110);
                        break;
                    }

                    if(this.attributes[6] != 2 && this.attributes[6] != 3) {
                        this.updateSelection(player);
                        this.phase = 0;
                        if(this.distanceTo(player) < 20 && nearY) {
                            this.moveHorizontal(109);
                        }
                    } else if(this.phase > Settings.throwDelay) {
                        this.moveHorizontal(1000);
                    }
                }
                break;
            case 109:
                if(rectsOverlap(this.bounds, player.bounds)) {
                    player.setPosition(1025, 125, 0, 0, this);
                } else {
                    this.moveHorizontal(1);
                }
                break;
            case 110:
                if(this.focusOutside()) {
                    this.updateSelection(player);
                    if(this.attributes[6] == 0) {
                        this.markDone();
                        this.moveHorizontal(106);
                        break;
                    }
                }

                if(this.attributes[6] == 1) {
                    if(this.distanceTo(player) < 80) {
                        this.moveHorizontal(1001);
                    }
                    break;
                }

                if(this.attributes[6] == 2) {
                    if(this.distanceTo(player) < 80) {
                        this.moveHorizontal(1000);
                    }
                    break;
                }

                if(this.attributes[6] == 3) {
                    if(this.distanceTo(player) < 160 && pointInRect(this.posX, this.posY, GameWorld.attackZone.bounds)) {
                        this.moveHorizontal(1000);
                    }
                    break;
                }

                if(this.attributes[6] == 4) {
                    if(this.distanceTo(player) < 120 && rectInWindow(this.bounds)) {
                        this.moveHorizontal(1008);
                    } else if(this.focusOutside()) {
                        this.moveHorizontal(1010);
                    }
                    break;
                }

                if(rectsOverlap(this.bounds, player.bounds)) {
                    this.moveHorizontal(109);
                    break;
                }

                // Walks at 256 instead of 1024, a quarter of the speed, while getQueueSize is
                // positive.
                if(this.getQueueSize() > 0) {
                    this.setWalkSpeed(256, 0);
                } else {
                    this.setWalkSpeed(1024, 0);
                }

                if(!nearY) {
                    this.moveHorizontal(1);
                } else if(!player.isBetterThan(this)) {
                    this.moveHorizontal(106);
                }
                break;
            case 115:
                if(this.phase == 4) {
                    this.createCursor();
                }
                break;
            case 1000:
                // The projectile is created once and then reused; clearing flag 4096 makes it
                // count as live again, since the checks above treat that flag as gone.
                if(this.children[0] == null) {
                    int[] spawnData = new int[]{-10, this.posX, this.posY, 0, this.flags & 1, 0};
                    this.children[0] = new Unit();
                    this.children[0].resetObject(-5, spawnData, this.getRoute());
                } else {
                    this.children[0].setStateFlag(this.flags);
                    this.children[0].clearStateFlag(4096);
                }

                Unit projectile = this.children[0];
                projectile.moveToward(19);
                int[] box = this.bounds;
                projectile.setPos(boxCenterX(box), boxCenterY(box));
                int dx = player.posX - boxCenterX(box);
                // Aims 20 pixels below the top edge of the player's box.
                int dy = player.bounds[1] + 20 - boxCenterY(box);
                int frames = Settings.throwDelay + 3;
                if(this.attributes[6] == 2) {
                    // Lob that reaches the target after a fixed number of frames under gravity 384
                    projectile.setVelocity((dx << 8) / frames, ((dy << 8) - (frames * 384 * frames >> 1)) / frames);
                    projectile.setOffset(0, 384);
                    break;
                }

                // Horizontal throw timed to the fall height
                int fallTime = Screen.sqrt((dy << 8 << 9) / 384) >> 4;
                projectile.setVelocity((dx << 8) / (fallTime + 1), 0);
                projectile.setOffset(0, 384);
                break;
            case 1001:
            case 1002:
                if(rectsOverlap(this.bounds, player.bounds)) {
                    this.moveHorizontal(1003);
                } else if(this.inRangeOfTarget()) {
                    this.moveHorizontal(110);
                }
                break;
            case 1003:
                tryWin();
                if(rectsOverlap(this.bounds, player.bounds)) {
                    // While the boxes overlap, the grab repeats at phases 14, 30, 46 and so on,
                    // moving to 1004 and pushing the player.
                    if(this.phase % 16 == 14) {
                        this.moveHorizontal(1004);
                        player.setPosition(1025, 125, 0, 0, this);
                    }
                } else {
                    this.moveHorizontal(1);
                }

                if(player.getCursorX() == 3 && player.isAtLastIndex()) {
                    player.moveToward(0);
                }

                if(flagC) {
                    this.moveHorizontal(1005);
                } else if(flagP || flagO) {
                    player.moveTo(65536, 1);
                }
                break;
            case 1004:
                if(player.getCursorX() == 3) {
                    if(player.isAtLastIndex()) {
                        player.moveToward(0);
                    }
                } else if(player.getCursorX() != 0) {
                    player.moveToward(3);
                }

                if(!nearY) {
                    this.moveHorizontal(1);
                } else if(!player.isBetterThan(this)) {
                    this.moveHorizontal(106);
                }

                tryWin();
                break;
            case 1005:
                tryWin();
                if(player.getCursorX() == 12 && player.isAtLastIndex()) {
                    this.moveHorizontal(1006);
                }
                break;
            case 1006:
                if(this.getCursorX() == 10 && this.isAtLastIndex()) {
                    this.addStat(-200);
                    if(this.getStat() > 0) {
                        this.snapUp();
                        this.moveHorizontal(106);
                    } else {
                        this.finish();
                        this.createCursor();
                    }
                } else {
                    this.moveToward(10);
                    // 2560 is 10 pixels per frame in 1/256 units, signed so the unit moves away
                    // from the player.
                    if(player.posX < this.posX) {
                        this.velX = 2560;
                    } else {
                        this.velX = -2560;
                    }

                    if(player.isInactive()) {
                        this.clearStateFlag(1);
                    } else {
                        this.setStateFlag(1);
                    }

                    this.snapUp();
                }

                player.moveWithOffset(0, 0);
                break;
            default:
                break;
            }

            // States 1001 and above keep their paused setting here.
            if(this.isSelectable() && this.state < 1001) {
                this.setPaused(false);
            }

            // Reuses child 0 while it is still the route-13 sprite at cursor 23; otherwise a new
            // one is placed 30 pixels above the player's box.
            if(this.state == 1003 || this.state == 1005 || this.state == 1004) {
                Unit marker;
                if((marker = this.getChild(0)) != null && !marker.hasStateFlag(4096)
                        && marker.getRoute() == GameWorld.routes[13] && marker.getCursorX() == 23) {
                    marker.keepAlive();
                } else {
                    this.createSprite(player.posX, player.bounds[1] - 30, 13, 23, 0);
                }
            }

            this.flushPending();
            break;
        case 2:
            // Cases that leave through eventSwitch skip the shared moveToward(0) and resetMotion
            // below; only states 1, 106 and 1005 fall through to them.
            switch(this.state) {
            case 1:
                break;
            case 106:
                this.updateSelection(player);
                break;
            case 109:
                this.resetMotion();
                this.updateSelection(player);
                this.moveWithOffset(2, 106);
                break eventSwitch;
            case 110:
                this.updateSelection(player);
                this.moveToward(1);
                this.setWalkSpeed(1024, 0);
                break eventSwitch;
            case 115:
                this.resetMotion();
                this.moveWithOffset(3, 116);
                break eventSwitch;
            case 116:
                this.finish();
                this.spawnFormation(15);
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
                this.updateSelection(player);
                this.moveWithOffset(18, 106);
                break eventSwitch;
            case 1001:
                this.resetMotion();
                this.moveWithOffset(2, 1002);
                break eventSwitch;
            case 1002:
                this.moveToward(2);
                break eventSwitch;
            case 1003:
                this.resetMotion();
                this.setGrip(2);
                player.resetMotion();
                player.snapUp();
                break eventSwitch;
            case 1004:
                this.moveWithOffset(2, 1003);
                player.moveToward(3);
                break eventSwitch;
            case 1005:
                tryWin();
                player.updateSelection(this);
                player.moveToward(12);
                this.stats[0] = 0;
                this.stats[1] = 0;
                break eventSwitch;
            default:
                break eventSwitch;
            }

            this.moveToward(0);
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
            this.setPaused(false);
            break;
        case 1002:
        case 1017:
            // While flag 65536 is set, a hit that would bring the stat to zero or below is not
            // applied; only setStatJ(4) runs.
            if(this.hasStateFlag(65536) && this.getStat() - cooldownTicks <= 0) {
                this.setStatJ(4);
                break;
            }

            if(this.isSelectable() && this.state != 116) {
                this.addStat(-cooldownTicks);
                if(this.getStat() <= 0) {
                    // Reaching zero moves to 115, which creates a cursor at phase 4 and later
                    // passes through 116 to finish.
                    this.moveHorizontal(115);
                    break;
                }

                this.setStatJ(4);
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

    private boolean runFollowState(int event) {
        if(this.stats[5] == 1) {
            this.stepAndCollide(true);
        }

        this.setPaused(false);

        switch(event) {
        case -2:
        case -1:
            this.stats[0] = this.attributes[6];
            // Velocities are stored in 1/256 fixed point, so attribute 3 becomes 768.
            this.stats[1] = this.attributes[7] << 8;
            this.stats[2] = this.attributes[8] << 8;
            this.stats[5] = this.attributes[11];
            this.setStatB(this.attributes[9]);
            this.stats[4] = this.attributes[10];
            this.setVelocity(this.stats[1], this.stats[2]);
            break;
        case 0:
            this.computeBox();
            this.setVelocity(this.stats[1], this.stats[2]);

            Unit other;
            // The scan stops at the first null, so live entries in active must be packed from
            // index 0.
            for(int i = 0; i < active.length && (other = active[i]) != null; i++) {
                other.computeBox();
                // Overlapping another type-62 unit zeroes both stats, so both are removed by the
                // check below on the same tick.
                if(other != this && other.type == 62 && rectsOverlap(this.bounds, other.bounds)) {
                    this.setStat(0);
                    other.setStat(0);
                }
            }

            if(this.getStat() <= 0) {
                this.createCursor();
                this.moveToward(6);
                if(this.stats[4] != 0) {
                    this.spawnFormation(3);
                }

                this.finish();
            }
            break;
        case 1002:
            if(this.stats[0] == 0) {
                this.setStat(this.getStat() - 30);
            }
            break;
        default:
            break;
        }

        // Runs for every event, not only ticks; the zeroed stat makes the unit finish on its next
        // tick.
        if(player != null && rectsOverlap(this.bounds, player.bounds)) {
            player.setPosition(1003, 106, 0, 0, this);
            this.setStat(0);
        }

        return true;
    }

    private boolean runPatrolState(int event) {
        Unit tracked = GameWorld.patrolTarget;
        if(mirrored) {
            this.storeTargetPos(0, tracked.getTargetPos()[1]);
        } else {
            this.storeTargetPos(tracked.getTargetPos()[0], 0);
        }

        boolean insideView = this.bounds[0] > GameWorld.viewRect[0] && this.bounds[1] > GameWorld.viewRect[1]
                && this.bounds[2] < GameWorld.viewRect[2] && this.bounds[3] < GameWorld.viewRect[3];
        // && binds tighter than ||, so the target is cleared whenever the level mode is not 2,
        // mirrored or not.
        if(mirrored && (!insideView || this.attributes[6] == 1) || GameWorld.levelModes[GameWorld.currentLevel] != 2) {
            this.storeTargetPos(0, 0);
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

            this.moveTo(131072, 0);
            this.stats[14] = 0;
            this.setStatB(this.attributes[10]);
            this.controller.animation = this.attributes[9];
            break;
        case 0:
            if(this.stats[14] == 0 && this.stats[12] > 1) {
                this.stepAndCollide(true);
            }

            patrolBlock: {
                switch(this.flags2) {
                case 65536:
                    break;
                case 131072:
                    switch(this.state) {
                    case 0:
                        this.moveWithOffset(100, 0);
                        if(GameWorld.levelModes[GameWorld.currentLevel] != 2 && this.stats[12] >= 2) {
                            this.moveTo(65536, 6);
                            break;
                        }

                        this.moveTo(131072, 1);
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

                        this.moveTo(65536, 6);
                        this.updateSelection(tracked);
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
                        this.moveTo(65536, 7);
                    }
                    break;
                case 7:
                    this.stats[13] += this.elapsed;
                    break;
                case 8:
                    if(this.stats[13] >= this.stats[2] + 4 * this.stats[12]) {
                        this.moveTo(131072, 0);
                        this.stats[12]++;
                        break;
                    }

                    this.stats[13] += this.elapsed;
                    // stats[9] caps the phase count of state 8 before it returns to 7.
                    if(this.phase >= this.stats[9]) {
                        this.moveTo(65536, 7);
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
                if(this.stats[0 + 4 * this.stats[12]] < 0 || this.stats[0 + 4 * this.stats[12]] > Screen.width
                        || this.stats[1 + 4 * this.stats[12]] < 0 || this.stats[1 + 4 * this.stats[12]] > Screen.height) {
                    this.stats[14] = 1;
                }

                int steps;
                // Example: dx 60, dy 80, divisor 10 gives distance 100, steps 10, velocity (6 <<
                // 8, 8 << 8) = (1536, 2048); a distance below the divisor gives 0 steps and stops
                // instead of dividing by zero.
                if((steps = Screen.sqrt(dx * dx + dy * dy) / this.stats[3 + 4 * this.stats[12]]) != 0) {
                    this.setVelocity((dx / steps) << 8, (dy / steps) << 8);
                } else {
                    this.resetMotion();
                }

                // stats[10] and stats[11] keep this velocity for the arrival test in the tick
                // branch.
                this.stats[10] = this.velX;
                this.stats[11] = this.velY;
                this.moveToward(127);
                if(this.velX <= 0) {
                    this.setSelected(true);
                    break;
                }

                this.setSelected(false);
                break;
            case 3:
                this.moveWithOffset(131, 5);
                this.createCursor();
                break;
            case 4:
                this.moveWithOffset(131, 3);
                break;
            case 5:
                this.spawnFormation(10);
                this.finish();
                break;
            case 6:
                this.moveToward(100);
                break;
            case 7:
                if(GameWorld.levelModes[GameWorld.currentLevel] != 2) {
                    this.updateSelection(tracked);
                }

                int aimStep = offsetByAngle(tracked.centerX() - this.centerX(), tracked.centerY() - this.centerY(), 107, aimRange);
                // Mode 2 accepts cursors 105..109, two 15-degree steps either side of 107; other
                // modes accept 101..113, six steps or 90 degrees either side.
                int minStep = GameWorld.levelModes[GameWorld.currentLevel] == 2 ? 105 : 101;
                int maxStep = GameWorld.levelModes[GameWorld.currentLevel] == 2 ? 109 : 113;
                if(aimStep >= minStep && aimStep <= maxStep) {
                    this.moveWithOffset(aimStep, 8);
                    int[] muzzle = this.applyRoute(rectBuf, 0);
                    // + binds tighter than >>, so this is the midpoint of the route rectangle.
                    int muzzleX = muzzle[0] + muzzle[2] >> 1;
                    int muzzleY = muzzle[1] + muzzle[3] >> 1;
                    int angle = aimRange * (107 - this.getCursorX());
                    // An inactive unit reflects the angle about the half turn, so the shot leaves
                    // on the opposite side.
                    if(this.isInactive()) {
                        if(angle >= 0) {
                            angle = Screen.halfAngle - angle;
                        } else {
                            angle = -Screen.halfAngle - angle;
                        }
                    }

                    this.spawnUnit(0, 2560, muzzleX, muzzleY, angle);
                    break;
                }

                this.moveWithOffset(100, 8);
                break;
            case 8:
                this.moveToward(100);
                break;
            default:
                break;
            }
            break;
        case 1002:
        case 1005:
            this.addStat(-cooldownTicks);
            if(this.getStat() <= 0) {
                this.moveHorizontal(3);
                break;
            }

            if(this.flags2 == 0) {
                this.moveTo(65536, 106);
            }

            this.setStatJ(0);
            break;
        case 1017:
            this.addStat(-cooldownTicks);
            this.moveTo(65536, 113);
            break;
        default:
            break;
        }

        return true;
    }

    private boolean runSpawnState(int event) {
        switch(event) {
        case -2:
        case -1:
            this.cooldown = 50;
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
                    Frame route = null;
                    Unit segment = this.createAt(67, 1, this.attributes, route);
                    segment.setStateFlag(32768);
                    segment.setStateFlag(2097152);
                    segment.velY = this.attributes[7] << 8;
                    // Places segment i at i spacings from attributes[2] in the travel direction:
                    // start 100 and spacing 30 give 130, 160 and so on.
                    segment.setY(this.attributes[2] + (this.attributes[7] > 0 ? 1 : -1) * i * this.attributes[6]);
                    segment.addFlag(Integer.MIN_VALUE);
                    segment.alignToGrid();
                }
            }
            break;
        case 0:
            this.alignToGrid();
            this.advanceSpawn();
            break;
        default:
            break;
        }

        return true;
    }

    // Wraps a segment that has run past the end of its track back to the other end
    private void alignToGrid() {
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

    private boolean runSelectState(int event) {
        switch(event) {
        case 0:
            switch(this.state) {
            case 2:
                this.keepAlive();
                // State 2 lasts until elapsed passes 2000, then moves to 3.
                if(this.elapsed > 2000) {
                    this.moveHorizontal(3);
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
                this.moveHorizontal(1);
                break;
            case 1:
                this.moveHorizontal(2);
                break;
            case 3:
                this.moveHorizontal(4);
                break;
            case 4:
                this.moveHorizontal(5);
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

    private boolean runRetreatState(int event) {
        switch(event) {
        case -1:
            // attributes[7] sets the cooldown and attributes[6] the animation.
            this.cooldown = this.attributes[7];
            this.controller.animation = this.attributes[6];
            break;
        case 0:
            this.flushPending();
            break;
        case 2:
            switch(this.state) {
            case 114:
                this.moveWithOffset(25, 115);
                return true;
            case 115:
                this.moveWithOffset(68, 116);
                this.createCursor();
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
