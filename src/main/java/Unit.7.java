/**
 * A unit in the game world: the player, the other units and the projectiles they fire.
 */
final class Unit implements Renderable, Settings,Updatable
{
    private static boolean initialized=false;

    static Unit[] lists=new Unit[4];

    private static Unit[] reserve=new Unit[4];

    /** The player unit. */
    static Unit player;

    private static Unit[] activeUnits=new Unit[25];

    static Unit[] allUnits=new Unit[40];

    private static boolean canAttack;
    private static boolean paused2;
    private static boolean flagO;
    private static boolean flagP;
    private static boolean altHeld;
    private static boolean autoAttack;
    private static boolean busy2;
    private static boolean attackOrder;
    private static boolean accelerating;
    private static boolean braking;
    private static boolean flagC;

    // ── Per-unit instance fields ─────────────────────────────────────────────────────────────

    Unit linkedUnit;

    int type;

    int posX;

    int posY;

    int cooldown;

    int accelX;

    int accelY;

    /** Horizontal step; set to +/-4096 by the free-move keys in {@link #updateInput()}. */
    int turnRate;

    /** Vertical step; set to +/-4096 by the free-move keys in {@link #updateInput()}. */
    int velY;

    int[] stats;

    private Unit[] children=null;

    /** Bounding box {@code [minX, minY, maxX, maxY]}. */
    int[] bounds;

    int flags2;

    int state;

    public int phase;

    Animator controller;

    /** Scratch buffer passed to {@link #applyRoute} and {@link #applyRouteRange}. */
    private static int[] rectBuf=new int[4];

    private static boolean blockedB;
    private static boolean blockedRight;
    private static boolean canJump;

    static boolean allowOverlap=false;
    public static boolean enabled=true;
    public static boolean debugMode=false;
    private static boolean gameWon=false;
    private static boolean gameOver=false;
    static int busyCount=0;
    private static boolean hasBombs=false;
    private static int playerScale = 256;

    public static boolean muted=false;
    private static int direction = 768;
    private static boolean halfScale=false;

    // ── Player flag bits ──────────────────────────────────────────────────────────────────────

    /** Flag bits set by {@link #applyFlags(int)}. */
    private static int activeFlags = 0;

    /** Flag bits whose direction and scale effects {@link #applyFlags(int)} skips. */
    private static int blockedFlags = 0;

    /** Per-direction switches toggled by {@link #updateInput()}. */
    private static boolean[] boolsTen = new boolean[10];

    private static int dashTimer = 0;

    private static Unit cursorObject = null;

    private static Unit hovered = null;

    private static Unit[] heroes=new Unit[15];

    private static Unit focusD=null;

    private static int modeA;
    private static int cooldownTicks;
    private static int aimX;
    private static int aimY;

    static boolean debugDraw = false;

    // ── Unit state machine ───────────────────────────────────────────────────────────────────

    /**
     * Leaves the state {@code state1} and runs the follow-up logic for the current mode
     * ({@link #flags2}) and state ({@link #state}).
     */
    private void processCommand(final int state1, final int state2) {
        // Cleared on every command. approachTarget and chaseTarget set cursorObject again when a
        // unit is hovered.
        hasBombs=false;
        cursorObject=null;
        // Leaving state 131072 resets the offset to direction, halved by flag bit 4, before the
        // new state is handled.
        switch(state1) {
            case 131072: {
                if (isFlagSet(4)) {
                    this.setOffset(this.accelX, direction >> 1);
                }
                else {
                    this.setOffset(this.accelX, direction);
                }
                this.setStatK(0);
                break;
            }
        }
        switch(this.flags2) {
            case 131072: {
                final boolean half = isFlagSet(4);
                switch (this.state) {
                    case 200: {
                        if (!this.inRangeOfTarget() && !muted) {
                            this.moveHorizontal(201);
                            break;
                        }
                        this.moveWithOffset(14, 201);
                        int temp = 0;
                        // The 2048 horizontal push applies only while accelerating or braking.
                        // When both hold, braking runs last and clears state flag 1.
                        if (accelerating || braking) {
                            temp = 2048;
                        }
                        if (accelerating) {
                            this.setStateFlag(1);
                        }
                        if (braking) {
                            this.clearStateFlag(1);
                        }
                        Game.playSound(42);
                        // Only directions strictly between 256 and 512 use the curve, e.g. 384
                        // passes (384 << 16) / 768 = 32768.
                        if (direction < 768 - (1 << 8) && direction > 768 - (2 << 8)) {
                            final int rot = Device.curve((direction << 16) / 768);
                            this.moveBy(temp * rot >> 8, rot * -4352 >> 8);
                        }
                        else {
                            // With flag bit 4 both the push and the lift are halved, -4352
                            // becoming -2176.
                            this.moveBy(half ? (temp >> 1) : temp, half ? -2176 : -4352);
                        }
                        break;
                    }
                    case 201: {
                        this.moveToward(15);
                        break;
                    }
                    case 202:
                    case 204: {
                        this.moveWithOffset((this.getStateB() == 62) ? 61 : 16, 203);
                        break;
                    }
                    case 203: {
                        this.moveToward(17);
                        break;
                    }
                    case 205: {
                        this.setOffset(0, this.accelY);
                        this.resetAndMoveWith(3, 202);
                        this.setVelocity(aimX, aimY);
                        // State 6 in mode 524288 uses 32 instead.
                        busyCount = 16;
                        this.addStat(-cooldownTicks);
                        if (this.getHealth() <= 0) {
                            this.moveTo(458752, 701);
                        }
                        final Unit unit = spawnEmpty(-6, 0, 0);
                        unit.flags2 = 6;
                        Game.playSound(41);
                        break;
                    }
                }
                return;
            }
            case 524288: {
                final Unit p0 = this;
                switch (p0.state) {
                    case 0: {
                        p0.resetMotion();
                        p0.moveToward(100);
                        break;
                    }
                    case 1: {
                        if (hovered != null) {
                            p0.approachTarget(120, 1);
                            break;
                        }
                        p0.moveToward(100);
                        break;
                    }
                    case 3: {
                        p0.approachTarget(107, 0);
                        p0.launchRocket(0,107);
                        break;
                    }
                    case 6: {
                        p0.resetAndMoveWith(132, 0);
                        p0.resetMotion();
                        busyCount = 32;
                        p0.addStat(-cooldownTicks);
                        if (p0.getHealth() <= 0) {
                            p0.moveTo(458752, 701);
                        }
                        Game.playSound(41);
                        final Unit unit = spawnEmpty(-6, 0, 0);
                        unit.flags2 = 6;
                        break;
                    }
                    case 17: {
                        if (hovered != null) {
                            p0.approachTarget(120, 0);
                            break;
                        }
                        p0.moveWithOffset(100, 0);
                        break;
                    }
                }
                return;
            }
        }
        final Unit p = this;
        switch (p.state) {
            case 0: {
                p.resetMotion();
                if (p.getPreviousState() != 3 && p.getPreviousState() != 8) {
                    p.moveToward(0);
                    return;
                }
                // Coming back from state 3 or 8, animations below 47 continue at the one 13 higher
                // (26 gives 39) and the others 6 higher (47 gives 53).
                if (p.getStateB() < 47) {
                    p.moveToward(p.getStateB() + 39 - 26);
                }
                else {
                    p.moveToward(p.getStateB() + 58 - 52);
                }
                return;
            }
            case 1: {
                if (flagP) {
                    p.clearStateFlag(1);
                }
                else if (flagO) {
                    p.setStateFlag(1);
                }
                // Flag bit 4 halves the step, as in state 9 and in the lift of state 200.
                final int temp = isFlagSet(4) ? 1408 : 2816;
                p.setOffset(0, 0);
                p.moveToward(1);
                p.moveBy(temp, 0);
                return;
            }
            case 2: {
                p.moveWithOffset(0, 0);
                return;
            }
            case 3: {
                p.resetMotion();
                p.chaseTarget(26, -86065491);
                p.fireAt(0, 26);
                p.stats[40] = 0;
                ++p.phase;
                return;
            }
            case 4: {
                p.resetMotion();
                p.moveWithOffset(18, 0);
                return;
            }
            case 5: {
                gameOver = true;
                p.queueState(7, 65536, 0);
                return;
            }
            case 6: {
                if (modeA == 1028) {
                    p.addFlag(Integer.MIN_VALUE);
                }
                p.resetAndMoveWith(3, 0);
                p.resetMotion();
                busyCount = 16;
                p.addStat(-cooldownTicks);
                if (p.getHealth() <= 0) {
                    p.moveTo(458752, 701);
                }
                Game.playSound(41);
                final Unit unit = spawnEmpty(-6, 0, 0);
                unit.flags2 = 6;
                return;
            }
            case 7: {
                p.moveToward(1);
                return;
            }
            case 8: {
                return;
            }
            case 9: {
                p.setOffset(0, 0);
                p.moveWithOffset(8, 10);
                p.stepAndCollide(true);
                // Turn back when blocked on the facing side.
                boolean reverse = false;
                if (p.isActive() ? blockedRight : blockedB) {
                    reverse = true;
                }
                if (reverse) {
                    p.moveHorizontal(11);
                    return;
                }
                p.moveBy(isFlagSet(4) ? 1792 : 3584, 0);
                Game.playSound(43);
                return;
            }
            case 10: {
                p.moveToward(9);
                return;
            }
            case 11: {
                p.resetMotion();
                p.moveWithOffset(10, 0);
                return;
            }
            case 14: {
                p.resetMotion();
                p.moveWithOffset(12, 0);
                return;
            }
            case 17: {
                p.resetMotion();
                p.moveToward(0);
                return;
            }
            case 302: {
                gameOver = true;
                gameWon = false;
                // Coming from 305, this uses the same 13-higher mapping as state 0.
                if (p.getPreviousState() == 305) {
                    p.moveToward(p.getStateB() + 39 - 26);
                }
                p.resetMotion();
                return;
            }
            case 305: {
                p.chaseTarget(75, 302);
                p.fireAt(1, 75);
                return;
            }
            case 701: {
                Game.playSound(40);
                busyCount = 0;
                tryWin();
                p.resetMotion();
                // Level mode 2 ends in state 706, which creates the cursor; other levels go to
                // 702.
                if (Game.levelModes[Game.level] == 2) {
                    p.moveWithOffset(131, 706);
                    return;
                }
                p.moveWithOffset(4, 702);
                return;
            }
            case 702: {
                p.moveToward(5);
                Game.triggerEvent(24);
                return;
            }
            case 703: {
                Game.playSound(40);
                busyCount = 0;
                p.moveToward(6);
                // Ensures a vertical step when none was set.
                if (p.velY == 0) {
                    p.velY = 768;
                }
                p.setOffset(0, 768);
                break;
            }
            case 706: {
                p.createCursor();
                return;
            }
            default:
                break;
        }
    }

    // ── Event and physics handlers ───────────────────────────────────────────────────────────

    /** Handles the event {@code nd}; ids below 1000 are ignored. */
    private void handleEvent2(final int nd) {
        if (nd < 1000) {
            return;
        }
        // Every id from 1000 on reads focusD, so it must be non-null then. children needs at least
        // two slots when focusD has type 3.
        if (focusD.type==3){
            children[1]=focusD;
        }
        switch (nd) {
            case 1003:
            case 1028: {
                if (this.flags2 == 393216 || this.flags2 == 196608 || this.flags2 == 131072) {
                    // Damage applies only once busyCount has run out, and it restarts the count at
                    // 16. In these three modes an event arriving while it still runs does nothing.
                    if (busyCount<=0){
                        busyCount=16;
                        this.addStat(-cooldownTicks);
                        if (getHealth() <= 0) {
                            // Mode 196608 goes straight to state 702 and so skips the sound and
                            // tryWin of state 701.
                            if (this.flags2==196608){
                                this.moveTo(458752, 702);
                            }
                            else{
                                this.moveTo(458752, 701);
                            }
                        }
                        Game.playSound(41);
                        final Unit unit = spawnEmpty(-6, 0, 0);
                        unit.moveTo(6, -86065491);
                        break;
                    }
                }
                else if (player.flags2==524288){
                    this.moveTo(524288, 6);
                }
                else{
                    this.moveTo(65536, 6);
                }
                break;
            }
            case 1006: {
                if (player.flags2==524288){
                    this.moveTo(524288, 6);
                }
                else{
                    this.moveTo(131072, 205);
                }
                break;
            }
            case 1012: {
                if (this.state == 10) {
                    if (this.turnRate != 0) {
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
                if (busyCount<=0){
                    busyCount=16;
                    this.addStat(-cooldownTicks);
                    Game.playSound(41);
                    if (getHealth() <= 0) {
                        this.moveTo(458752, 701);
                        break;
                    }
                    // The hit animation replays on the player in its current state, while the
                    // damage above is taken by this unit.
                    player.moveWithOffset(3, player.state);
                    break;
                }
                break;
            }
            case 1033: {
                // Both 1033 and 1034 keep the previous stat 35 in stat 38. Stat 35 selects the
                // shot kind that tryFire reads, and 1034 sets it to 0.
                this.stats[36] = aimX;
                this.stats[38] = this.stats[35];
                this.stats[35] = cooldownTicks;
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
    private static boolean isFlagSet(final int n2) {
        return (activeFlags & 4) != 0;
    }

    /**
     * Adds flag bits. Unless blocked, bit 0x80 turns on half scale and bit 2 updates the
     * player's direction; bit 4 sets the player's scale unless bit 8 is also given.
     */
    private static void applyFlags(int newFlags) {
        // Bits only accumulate here; this method never clears any.
        activeFlags |= newFlags;
        // The test covers the whole new mask, so one blocked bit in newFlags skips the half-scale
        // and direction effects of every bit in it. The bit 4 scale change further down ignores
        // blockedFlags.
        if ((newFlags & blockedFlags)==0) {
            final Unit unit1 = player;
            final int n2 = newFlags;
            if((n2 & 0x80)!=0) {
                halfScale=true;
            }
            if ((n2 & 2) != 0) {
                // A negative value sets Y to one less than the box top and sets state flag 2. A
                // positive one sets Y to one past the box bottom and clears the flag. Each runs
                // only when the flag actually changes, and the box is rebuilt so later reads of
                // bounds see the new position.
                if (cooldownTicks < 0) {
                    if (!unit1.hasStateFlag(2)) {
                        unit1.setY(unit1.bounds[1] - 1);
                        unit1.setStateFlag(2);
                        unit1.computeBox();
                    }
                }
                else if (unit1.hasStateFlag(2)) {
                    unit1.setY(unit1.bounds[3] + 1);
                    unit1.clearStateFlag(2);
                    unit1.computeBox();
                }
                // Small values count whole units and large ones hundredths, both shifted left by
                // 8. For example, cooldownTicks 3 gives 768 and 300 gives 76800 / 100 = 768. A
                // value of -3 gives -768, which flips the view below.
                direction = ((Math.abs(cooldownTicks) <= 32) ? (cooldownTicks << 8) : (cooldownTicks << 8) / 100);
                if (direction < 0) {
                    Game.reverseView();
                }
                else {
                    Game.normalView();
                }
                if (unit1.flags2 == 131072) {
                    unit1.setOffset(0, direction);
                }
                else if (unit1.state == 3) {
                    unit1.moveHorizontal(0);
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
            if (player.flags2==327680||player.state==1||player.state==0||player.state==9||player.state==10||player.state==11){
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
        if (Device.keyPressed(6)) {
            Game.controlHovered=!Game.controlHovered;
        }
        for (int j = 1; j < 10; j++) {
            // The shift binds after the subtraction, so switch j tests bit j - 1 and listens to
            // key j + 6: switch 1 to key 7, switch 9 to key 15.
            final int mask = 1 << j - 1;
            boolean input=false;
            if ((mask & 0x1) != 0x0) {
                input|=Device.keyPressed(7);
            }
            if ((mask & 0x2) != 0x0) {
                input|=Device.keyPressed(8);
            }
            if ((mask & 0x4) != 0x0) {
                input|=Device.keyPressed(9);
            }
            if ((mask & 0x8) != 0x0) {
                input|=Device.keyPressed(10);
            }
            if ((mask & 0x10) != 0x0) {
                input|=Device.keyPressed(11);
            }
            if ((mask & 0x20) != 0x0) {
                input|=Device.keyPressed(12);
            }
            if ((mask & 0x40) != 0x0) {
                input|=Device.keyPressed(13);
            }
            if ((mask & 0x80) != 0x0) {
                input|=Device.keyPressed(14);
            }
            if ((mask & 0x100) != 0x0) {
                input|=Device.keyPressed(15);
            }
            if ((mask & 0x400) != 0x0) {
                input|=Device.keyPressed(7);
            }
            if (input) {
                Unit.boolsTen[j] = !Unit.boolsTen[j];
            }
        }
        Unit subject=Game.controlledUnit;
        if (Game.freeMove){
            if (Game.controlHovered && hovered!=null){
                subject=hovered;
            }
            // Both steps are cleared on each call, so releasing the keys stops the unit. Key 10
            // wins over 12 and key 8 over 14 when both are held.
            subject.turnRate=0;
            subject.velY=0;
            if (Device.keyDown(10)){
                subject.turnRate=-4096;
            }
            else if (Device.keyDown(12)){
                subject.turnRate=4096;
            }
            if (Device.keyDown(8)){
                subject.velY=-4096;
            }
            else if (Device.keyDown(14)){
                subject.velY=4096;
            }
            subject.applyMovement();
            // The camera follows only the player.
            if (subject==player){
                player.updateCamera(player,0);
            }
            Game.view.moveAndRefresh();
        }
    }

    /** Moves with {@code n}, turned toward the hovered unit when it is within 3 steps. */
    private void approachTarget(final int n, final int n2) {
        final Unit p1 = this;
        final int n3 = p1.centerX();
        final int anchorY = getAnchorY(this);
        int n4;
        int n5 = anchorY;
        // With no hovered unit the aim point is 200 ahead on the side given by isActive, at the
        // unit's own anchor height.
        if (p1.isActive()) {
            n4 = n3 + 200;
        }
        else {
            n4 = n3 - 200;
        }
        if (this==player){
            p1.selectTarget(true);
        }
        if (hovered!=null){
            cursorObject=hovered;
            n4=getTargetX(hovered);
            n5=getTargetY(hovered);
        }
        int angle;
        // offsetByAngle runs only when a unit is hovered. Its result is kept only within 3 of n;
        // otherwise n is used unchanged.
        if (hovered==null||Math.abs((angle = offsetByAngle(n4 - n3, n5 - anchorY, n, 15 * Device.fullCircle / 360))-n)>3){
            angle = n;
        }
        p1.moveWithOffset(angle, n2);
    }


    /** Spawns a projectile from the current frame's route point, aimed at the hovered unit. */
    private void launchRocket(final int n, final int magnitude) {
        final Unit p3=this;
        if(this==player){
            selectTarget(true);
        }
        int n2;
        if ((n2 = p3.controller.sprite.pointCount(p3.controller.sprite.frameAt(p3.getStateB(), p3.controller.frame))) > 0) {
            final int[] applyRoute = this.applyRoute(Unit.rectBuf, 0);
            // The sum is taken before the shift, so this is the midpoint of the route rectangle,
            // e.g. 10 and 30 give 20.
            final int n3 = applyRoute[0] + applyRoute[2] >> 1;
            final int n4 = applyRoute[1] + applyRoute[3] >> 1;
            // One step of 15/360 of Device.fullCircle is taken per animation below 107, e.g.
            // animation 105 gives two steps. The sign follows direction.
            int n5 = (107 - this.getStateB()) * (15 * Device.fullCircle / 360);
            if (direction < 0) {
                n5 = -n5;
            }
            final int n6 = (n3 >= this.centerX()) ? 1 : 0;
            // Without a target the angle is zeroed before the mirror below, so a shot from the
            // left side still goes at Device.halfCircle.
            if (hovered==null){
                n5=0;
            }
            if (n6==0){
                n5=Device.halfCircle-n5;
            }
            // Java's % keeps the sign of the left operand, so a negative angle stays negative
            // here.
            n5 %= Device.angleWrap;
            final int[] offsetAt = offsetAt(35, n5);
            final Unit spawnProjectile = this.spawnProjectile(n3 - offsetAt[0], n4 - offsetAt[1], n5, 0);
            spawnProjectile.rotateTowards(6, n5, 15 * Device.fullCircle / 360);
            Game.playSound(11);
            spawnProjectile.checkRange();
        }
    }


    // ── Target geometry ──────────────────────────────────────────────────────────────────────

    /** True when the hovered unit is of type 11, at most 45 apart and on about the same bottom line. */
    private boolean isTargetAdjacent() {
        // The gap runs between facing box edges. It is the hovered left edge minus this right edge
        // when the hovered unit is further right, the reverse when it is further left, and 0 when
        // posX is equal.
        final boolean hovered =this.hovered !=null && this.hovered.type==11 && (((this.hovered.posX - this.posX)>0)?(this.hovered.bounds[0]- this.bounds[2]):(((this.hovered.posX - this.posX)<0)?(this.bounds[0]-this.hovered.bounds[2]):(0))) + (this.hovered.centerX() > this.centerX()?(((this.turnRate>>8)-(this.turnRate>>8))):(-((this.turnRate>>8)-(this.turnRate>>8)))) <= 45 && Math.abs(this.hovered.bounds[3] - this.bounds[3]) <= 20;
        return hovered;
    }

    /** Returns true for the states 200 and 201. */
    private static boolean isMoveCommand(final int n) {
        switch (n) {
            case 200:
	        case 201:
                return true;
            default:
                return false;
        }
    }

    private static int getTargetX(Unit arg0){
        switch(arg0.type){
            case 1:
                if(arg0.isActive()){
                    return(arg0.bounds[2] - 10);
                }
                return(arg0.bounds[0] + 10);
            default:
                return(arg0.centerX());
        }
    }

    private static int getTargetY(Unit arg0){
        switch(arg0.type) {
            case 1:
                // Bottom line snapped to the 20-pixel grid, shifted like the player's anchor.
                final int nn42=(isRowAligned(arg0.posX,arg0.bounds[3])?(arg0.bounds[3]):(arg0.bounds[3] + 20))/20*20+(getAnchorY(player)-player.bounds[3]);
                return(nn42);

            default:
                if (player.flags2==524288){
                    return(arg0.centerY());
                }
                // Same flip as getAnchorY, with an inset of 14.
                if (direction>=0){
                    return(arg0.bounds[1] + 14);
                }
                return(arg0.bounds[3] - 14);
        }
    }

    private static int getX(Unit arg0) {
        return arg0.centerX();
    }

    /**
     * The anchor sits 10 inside the top of the box while direction is not negative and 10 inside
     * the bottom when it is, matching the view flip in applyFlags.
     */
    private static int getAnchorY(Unit arg0){
        if (direction>=0){
            return(arg0.bounds[1] + 10);
        }
        return(arg0.bounds[3] - 10);
    }


    // ── Enemy / projectile AI ────────────────────────────────────────────────────────────────

    /** Moves with a direction turned from {@code magnitude} toward the hovered unit. */
    private void chaseTarget(final int magnitude, final int n) {
        final Unit p2 = this;
        final int n3=p2.centerX();
        final int anchorY = getAnchorY(this);
        int n4;
        int n5=anchorY;
        if(p2.isActive()){
            n4 = n3 + 200;
        }
        else {
            n4 = n3 - 200;
        }
        if (hovered!=null){
            cursorObject=hovered;
            n4=getTargetX(hovered);
            n5=getTargetY(hovered);
        }
        // Animations 33–45 map down by 13 onto 20–32, e.g. 40 becomes 27, and 20–32 are kept. So
        // in modes 65536 and 393216 without flagC the choice stays in 20–32 and skips the angle
        // search below.
        if ((flags2==65536||flags2==393216)&&(flagC==false)){
            if (getStateB()>=33&&getStateB()<=45){
                int current = getStateB();
                if (current>=33&&current<=38){
                    current=chooseBestFacing(current);
                }
                this.moveWithOffset(current + 26 - 39, n);
                return;
            }
            if (getStateB()>=20&&getStateB()<=32) {
                this.moveWithOffset(this.getStateB(), n);
                return;
            }
        }
        n4 = offsetByAngle(n4 - n3, n5 - anchorY, magnitude, 15 * Device.fullCircle / 360);
        // Values 20–25 here are animations 33–38 shifted down by 13. They are shifted up, passed
        // through chooseBestFacing and shifted back.
        if (n4+39-26>=33&&n4+39-26<=38){
            n4=chooseBestFacing(n4+39-26)-39+26;
        }
        // Rows are found as (bottom + 1) / 20 * 20, so bottoms of 19 and 39 fall into rows 20 and
        // 40. On the same row 27 is added, e.g. 22 becomes 49, inside the 47–52 range that tryFire
        // aims from 53.
        if(magnitude == 26 && n4 < 26) {
            // Same 20-pixel row as the hovered unit.
            if(hovered != null && ( hovered.bounds[3] + 1) / 20 * 20 == (this.bounds[3] + 1) / 20 * 20 ) {
                n4 += 27;
            }
        }
        this.moveWithOffset(n4, n);
    }

    // ── Projectile / beam logic ──────────────────────────────────────────────────────────────

    /**
     * Spawns a projectile from the player's route point when the frame of animation
     * {@code n3} has more than {@code range} points.
     */
    private void tryFire(final int range, int n2, final int n3, final int n4, final int n5) {
        // With half scale on, firing is skipped on odd frames, halving the rate unless flagC is
        // set.
        if(halfScale&& (Game.frameCount&1)==1&&(flagC==false) ) {
            return;
        }
        // Animations 47–52 all aim from 53, so animation 50 gives three steps of 15/360 of
        // Device.fullCircle.
        if(n3>=47&&n3<=52) {
            n2=53;
        }
        final int magnitude2;
        if ((magnitude2 = this.controller.sprite.pointCount(this.controller.sprite.frameAt(n3, n4))) > range) {
            final int[] applyRouteRange = player.applyRouteRange(Unit.rectBuf, n3, n4, range);
            final int bombOwner = applyRouteRange[0] + applyRouteRange[2] >> 1;
            final int flags = applyRouteRange[1] + applyRouteRange[3] >> 1;
            int step = (n2 - n3) * (15 * Device.fullCircle / 360);
            if (direction < 0) {
                step = -step;
            }
            int rightSide;
            if ((rightSide = ((bombOwner >= this.centerX()) ? 1 : 0)) == 0) {
                step = Device.halfCircle - step;
            }
            final int[] offsetAt = offsetAt(35, step);
            final Unit spawnProjectile = this.spawnProjectile(bombOwner - offsetAt[0], flags - offsetAt[1], step, n5);
            this.stats[37] = Game.frameCount;
            switch (this.stats[35]) {
                case 1: {
                    decrementCounter();
                    Game.playSound(34);
                    break;
                }
                // Type 3 returns early, so its projectile is not rotated and sound 11 is not
                // played. Type 1 counts down and then falls through to both.
                case 3: {
                    spawnProjectile.moveToward(12);
                    decrementCounter();
                    Game.playSound(44);
                    return;
                }
            }
            spawnProjectile.rotateTowards(6, step, 15 * Device.fullCircle / 360);
            Game.playSound(11);
        }
    }

    /** Counts down the player's stat 36 and sends event 1034 once it runs out. */
    private static void decrementCounter(){
        // Stat 36 holds the shot count loaded from aimX by event 1033. Reaching zero or below sets
        // dashTimer to 5 before event 1034 clears stat 35.
        player.stats[36]--;
        if (player.stats[36]<=0){
            dashTimer=5;
            player.sendEvent(1034,-1,-1,-1,player);
        }
    }

    /** Fires from the current animation and frame. */
    private void fireAt(final int n, final int n2) {
        final int cursorX = this.getStateB();
        final int cy;
        this.tryFire(n, n2, cursorX, (cy=this.controller.frame),0);
    }

}
