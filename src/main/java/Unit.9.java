final class Unit implements ActionTarget, UnitConstants, Tickable {
    static Unit[] lists = new Unit[4];
    private static Unit[] listTails = new Unit[4];
    static Unit player;
    private static Unit[] trackedUnits = new Unit[25];
    static Unit[] indexedUnits = new Unit[25];
    static int[] indexedIds = new int[25];
    static Unit[] unitPool = new Unit[40];
    private static boolean ready = false;
    private static boolean suspended;
    private static boolean silent;
    private static boolean frozen;
    private static boolean dirty;
    private static boolean locked;
    private static boolean blocked;
    private static boolean shaking;
    private static boolean fading;
    private int prevX;
    private int prevY;
    Unit nextInList;
    Unit prevInList;
    int type;
    int id;
    int posX;
    int posY;
    int lifetime;
    int originX;
    int originY;
    int speedX;
    int speedY;
    int extraState;
    int lockFlags;
    int[] stats;
    int[] attributes = null;
    private Unit[] children = null;
    int[] bounds;
    int mode;
    int state;
    public int timeOffset;
    public int elapsedTime;
    Animator animator;
    static Unit[][] unitGroups = new Unit[15][];
    static boolean flipped = false;
    public static int centerOffsetX = 0;
    public static int centerOffsetY = 0;
    public static boolean autoCenter = true;
    public static boolean scrollEnabled = false;
    public static boolean useAltClock = false;
    public static int scrollTarget = -86065491;
    public static long scrollTimer = -86065491L;
    public static boolean scrollPaused = false;
    public static int scrollSpeed = 1280;
    private static boolean delayActive = false;
    private static int delayEvent = -86065491;
    private static int delayArg = -86065491;
    private static int delayStart = -86065491;
    private static boolean pending = false;
    public static boolean standingOnPlatform = false;
    private static int checkpointX = 0;
    private static int checkpointY = 0;
    private static Unit pendingUnit = null;
    private static Unit[] groupBuffer = new Unit[15];
    private static Unit actionSource = null;
    private static int lastAction;
    private static int lastArg1;
    private static int lastArg2;
    private static int lastArg3;
    public static byte[] buffer = new byte[64];
    private static int[] tempBox = new int[4];
    private static int[] rangeTable = {3, 0, 30, 2, 30, 100, 1, 100, 160, 0, 160, 200};

    public final void runAction(int action, int arg1, int arg2, int arg3, Unit source) {
        lastAction = action;
        lastArg1 = arg1;
        lastArg2 = arg2;
        lastArg3 = arg3;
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
                    postEvent(1029, -1, -1);
                    return;
                }
            case 5:
                {
                    postEvent(1022, -1, -1);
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
                    GameWorld.focusUnit.removeFlag(lockFlags);
                    stopMotion();
                    removeFlag(lockFlags);
                    if (type == 74) {
                        enterMode(2);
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
                    player.postEvent(1012, 0, 0);
                    return;
                }
            case 20:
                player.addFlag(32);
                return;
            case 41:
                {
                    player.postEvent(1014, arg1 << 8, 0);
                    return;
                }
            case 42:
                {
                    player.postEvent(1019, arg1 << 8, 0);
                    return;
                }
            case 45:
                {
                    Unit unit;
                    // trackedUnits is treated as null-terminated: the scan stops at the first
                    // empty slot even if later slots are filled.
                    for (int i = 0; i < trackedUnits.length && (unit = trackedUnits[i]) != null; i++) {
                        if (unit.type == 11 || unit.type == 37 || unit.type == 36 || unit.type == 77) {
                            unit.lifetime = 100;
                            unit.changeState(65536, 114);
                        }
                    }
                    break;
                }
            case 46:
                {
                    player.postEvent(1020, arg1 << 8, 0);
                    return;
                }
            case 49:
                // This assignment toggles autoCenter and tests the new value. The offsets are
                // zeroed only when centring is switched back on.
                if (autoCenter = !autoCenter) {
                    centerOffsetX = 0;
                    centerOffsetY = 0;
                    return;
                }
                break;
            case 50:
                {
                    scrollEnabled = !scrollEnabled;
                    // Shifting by 8 multiplies by 256, so arg1 of 5 gives 1280, the initial
                    // scrollSpeed.
                    scrollSpeed = arg1 << 8;
                    return;
                }
            case 51:
                scrollTarget = arg1;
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
                scrollPaused = !scrollPaused;
                return;
            case 58:
                {
                    Unit label = spawn(-13, 0, 0, 0, 0, GameWorld.graphics[13]);
                    label.stats[0] = arg1;
                    label.stats[1] = 0;
                    Graphic font = GameWorld.graphics[69];
                    String text = GameWorld.formatText(1 + GameWorld.levelIndex, arg1);
                    font.layoutText(text, null);
                    label.stats[2] = Graphic.textWidth + 10;
                    label.stats[3] = arg2;
                    label.setStateFlag(768);
                    label.enterMode(1);
                    label.lifetime = 1001;
                    return;
                }
            case 64:
                {
                    GameWorld.transitionPending = true;
                    GameWorld.transitionTarget = arg1;
                    GameWorld.startTransition(0, 1 + GameWorld.levelIndex, arg2, arg3);
                    return;
                }
            case 65:
                delayActive = true;
                delayEvent = arg1;
                delayArg = arg2;
                // The start time is taken from the same clock that useAltClock selects, so the
                // delay is measured against that clock.
                if (useAltClock) {
                    delayStart = GameWorld.altTicks;
                    return;
                }
                delayStart = GameWorld.gameTicks;
                return;
            case 66:
                {
                    changeState(65536, 114);
                    return;
                }
            case 69:
                if (arg1 == 1) {
                    player.changeState(65536, 0);
                    return;
                }
                if (arg1 == 0) {
                    player.changeState(524288, 0);
                    autoCenter = !autoCenter;
                    scrollSpeed = arg2 << 8;
                    if (autoCenter) {
                        centerOffsetX = 0;
                        centerOffsetY = 0;
                        return;
                    }
                }
                break;
            case 70:
                signalGlobal(128);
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
                    postEvent(action, -1, -1);
                }
                break;
        }
    }

    private void fireTrigger(Unit source) {
        if (!hasStateFlag(4096)) {
            int targetId;
            Unit target;
            // A target id of -1, or an id that findById does not find, falls back to the unit that
            // caused the trigger.
            if ((target = (targetId = attributes[2]) == -1 ? null : findById(targetId)) == null) {
                target = source;
            }
            target.runAction(attributes[3], attributes[4], attributes[5], attributes[6], source);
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
        Unit trigger;
        if ((trigger = findById2(targetId)) != null) {
            trigger.fireTrigger(source);
            return;
        }
        Unit target;
        if ((target = findById(targetId)) != null) {
            if (target.type == 2) {
                target.runAction(1004, 0, 0, 0, source);
                return;
            }
            // Type 3 units only respond while they have flag 1, and then flag 32 is toggled.
            if (target.type == 3 && target.hasFlag(1)) {
                if (target.hasStateFlag(32)) {
                    target.clearStateFlag(32);
                    return;
                }
                target.setStateFlag(32);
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
                    if (!intersects(bounds, GameWorld.activeUnit.bounds)) {
                        return true;
                    }
                    // Each value is cast to short, so only its low 16 bits reach the buffer,
                    // scrollTimer included.
                    Screen.writeShort(buffer, 0, (short) id);
                    Screen.writeShort(buffer, 2, (short) GameWorld.activeUnit.posX);
                    Screen.writeShort(buffer, 4, (short) GameWorld.activeUnit.posY);
                    Screen.writeShort(buffer, 6, (short) GameWorld.activeUnit.lifetime);
                    Screen.writeShort(buffer, 8, (short) attributes[7]);
                    Screen.writeShort(buffer, 10, (short) (GameWorld.activeUnit.hasStateFlag(1) ? 1 : 0));
                    // The option settings are only stored for levels of mode 2
                    if (GameWorld.levelModes[GameWorld.levelIndex] == 2) {
                        Screen.writeShort(buffer, 27, (short) (flipped ? 1 : 0));
                        Screen.writeShort(buffer, 29, (short) centerOffsetX);
                        Screen.writeShort(buffer, 31, (short) (autoCenter ? 1 : 0));
                        Screen.writeShort(buffer, 33, (short) (scrollEnabled ? 1 : 0));
                        Screen.writeShort(buffer, 35, (short) (useAltClock ? 1 : 0));
                        Screen.writeShort(buffer, 37, (short) scrollTarget);
                        Screen.writeShort(buffer, 39, (short) (int) scrollTimer);
                        Screen.writeShort(buffer, 41, (short) (scrollPaused ? 1 : 0));
                        Screen.writeShort(buffer, 43, (short) scrollSpeed);
                    }
                    syncState();
                    Unit unit = lists[1];
                    GameWorld.resetUnitRecords();
                    // The 42 stats take 4 bytes each at offsets 0 to 164, so the extra fields
                    // begin at 168, ending with a short at 188.
                    for (int i = 0; i < 42; i++) {
                        Screen.writeInt(GameWorld.saveBuffer, 0 + (i << 2), player.stats[i]);
                    }
                    Screen.writeInt(GameWorld.saveBuffer, 168, player.extraState);
                    Screen.writeInt(GameWorld.saveBuffer, 172, player.lockFlags);
                    Screen.writeInt(GameWorld.saveBuffer, 176, checkpointX);
                    Screen.writeInt(GameWorld.saveBuffer, 180, checkpointY);
                    Screen.writeInt(GameWorld.saveBuffer, 184, (int) GameWorld.playTime);
                    Screen.writeShort(GameWorld.saveBuffer, 188, (short) GameWorld.collectedCount);
                    for (; unit != null; unit = unit.nextInList) {
                        // && binds tighter than ||, so this records every unit with a positive id
                        // other than the active unit, and always records the focus unit, whatever
                        // its id.
                        if (unit.id > 0 && unit != GameWorld.activeUnit || unit == GameWorld.focusUnit) {
                            GameWorld.recordUnit(unit);
                        }
                    }
                    Unit item = lists[2];
                    GameWorld.resetItemRecords();
                    if (item != null) {
                        for (; item != null; item = item.nextInList) {
                            if (item.id > 0 && item != GameWorld.activeUnit || item == GameWorld.focusUnit) {
                                GameWorld.recordItem(item);
                            }
                        }
                    }
                    return true;
                }
        }
    }

    private boolean handleSwitchEvent(int event, int arg) {
        int frame = this.animator.frame;
        switch (event) {
            case -1:
                if (children[0] == null) {
                    children[0] = findById(attributes[6]);
                }
                setStateFlag(32768);
                break;
            case 0:
                if (getQueueSize() > 0) {
                    setStat(getQueueSize() - 1);
                }
                switch (state) {
                    case 1:
                    case 3:
                        tick();
                        break;
                    case 2:
                        // In state 2 the switch returns by itself once it is off frame
                        // attributes[3] and elapsedTime reaches attributes[7] × 1000. A negative
                        // attributes[7] turns this off.
                        if (frame != attributes[3] && attributes[7] >= 0 && elapsedTime >= attributes[7] * 1000) {
                            enterMode(1);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // Only args 1 and 3 are answered with whether the queue is empty. Every other arg
                // falls through to return true.
                if (arg != 1 && arg != 3) {
                    break;
                }
                if (getQueueSize() <= 0) {
                    return true;
                }
                return false;
            case 2:
                switch (state) {
                    case 0:
                        moveToward(frame - 1);
                        break;
                    case 1:
                    case 3:
                        {
                            setStat(UnitConstants.SWITCH_DELAY);
                            int current = this.animator.frame;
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
                            moveWithOffset((current / 4 << 2) + (current % 4 + 3) % 4, current == attributes[3] ? 2 : 0);
                            break;
                        }
                    case 2:
                        moveToward(frame - 1);
                        break;
                    default:
                        break;
                }
                break;
            case 1002:
                {
                    enterMode(1);
                    break;
                }
            default:
                break;
        }
        return true;
    }

    private Unit getCarrier() {
        return children[distanceAlt(type, 3)];
    }

    private void updateCarrying() {
        updatePlatform(true, true, true, 0);
    }

    private void updatePlatform(boolean allowLanding, boolean allowGrab, boolean allowPush, int reserved) {
        Unit rider = GameWorld.activeUnit;
        Unit[] slots = this.children;
        // The link is kept on both sides: the platform's slot holds the rider, and the rider's
        // carrier slot holds the platform.
        boolean carrying = slots[distanceAlt(type, 4)] == rider;
        int riderState = rider.state;
        if (carrying) {
            // Move the rider along with the platform
            rider.setX(posX - prevX + rider.posX);
            // Vertical following happens only for type 6 with flag 1, while the rider has no
            // vertical speed and the platform moves down.
            if (type == 6 && hasFlag(1) && rider.speedY == 0 && posY > prevY) {
                rider.setY(posY - prevY + rider.posY);
            }
        }
        if (!carrying) {
            boolean landed = false;
            boolean grabbed = false;
            boolean push = false;
            int[] box;
            (box = tempBox)[0] = rider.bounds[0];
            box[1] = rider.bounds[1];
            box[2] = rider.bounds[2];
            box[3] = rider.bounds[3];
            // A landing needs the platform's top edge to lie within the rider's vertical span, and
            // the rider must not be in a locked state.
            if (allowLanding && !isLockedState(riderState) && intersects(box, bounds) && bounds[1] >= box[1] && bounds[1] <= box[3]) {
                landed = true;
            }
            if (!landed) {
                int[] grabBox;
                (grabBox = tempBox)[0] = rider.bounds[0] - 10;
                grabBox[1] = rider.bounds[1] - 20;
                grabBox[2] = rider.bounds[2] + 10;
                grabBox[3] = rider.bounds[3] - 20;
                if (allowGrab && (rider.speedX != 0 || isLockedState(riderState)) && intersects(grabBox, bounds) && bounds[1] >= grabBox[1] && bounds[1] <= grabBox[3]
                        && (rider.isFacingRight() && rider.posX < bounds[0] || rider.isFacingLeft() && rider.posX > bounds[2])) {
                    grabbed = true;
                }
            }
            if (!landed && !grabbed) {
                push = allowPush;
            }
            if (landed) {
                this.children[distanceAlt(type, 4)] = rider;
                rider.children[distanceAlt(rider.type, 3)] = this;
                if (rider.mode != 196608) {
                    if (rider.state == 203) {
                        rider.changeState(65536, 4);
                    } else {
                        rider.changeState(65536, 0);
                    }
                } else {
                    rider.landOnPlatform();
                }
                // This puts the rider's bottom 3 below the platform top. With posY 100, bottom 110
                // and top 105, posY becomes 98 and the bottom 108.
                rider.setY(rider.posY - rider.bounds[3] + bounds[1] + 3);
            } else if (grabbed) {
                this.children[distanceAlt(type, 4)] = rider;
                rider.children[distanceAlt(rider.type, 3)] = this;
                // The rider is placed 1 inside the platform edge it is facing.
                rider.setX(rider.isFacingRight() ? bounds[0] + 1 : bounds[2] - 1);
                rider.alignTo(bounds[1] + 1, rider.bounds[3]);
                rider.stopMotion();
                rider.changeState(65536, 5);
            } else if (push) {
                pushOut(false);
            }
        } else if (carrying) {
            if (allowLanding && intersects(rider.bounds, bounds)) {
                if (rider.getCarrier() == null) {
                    rider.children[distanceAlt(rider.type, 3)] = this;
                    // The platform's slot is filled here whenever the rider has no carrier, so the
                    // next call takes the carrying branch again.
                    this.children[distanceAlt(type, 4)] = this;
                    if (rider.speedY > 0) {
                        rider.changeState(65536, 0);
                    }
                }
                if (!isLockedState(riderState) && rider.state != 5) {
                    standingOnPlatform = true;
                    rider.setY(rider.posY - rider.bounds[3] + bounds[1] + 3);
                } else {
                    standingOnPlatform = false;
                }
            } else {
                // The link is cut from both sides once the boxes stop overlapping. The rider's
                // carrier is cleared only if it points at this platform, so a link to another
                // platform survives.
                this.children[distanceAlt(type, 4)] = null;
                if (rider.getCarrier() == this) {
                    rider.children[distanceAlt(rider.type, 3)] = null;
                    standingOnPlatform = false;
                }
            }
        }
        // The player counts as above the platform within half its width of posX and up to 160
        // above posY. A width of 60 allows 30 each side.
        if (player.posX >= posX - (bounds[2] - bounds[0] >> 1) && player.posX <= posX + (bounds[2] - bounds[0] >> 1) && player.posY <= posY && player.posY >= posY - 160) {
            player.stats[11] = bounds[1];
        }
    }

    private void pushOut(boolean strict) {
        boolean movePlatform = false;
        Unit rider = GameWorld.activeUnit;
        // + binds tighter than >>, so this is the midpoint: edges 40 and 100 give 70.
        int platformCenter = bounds[0] + bounds[2] >> 1;
        int riderCenter = rider.bounds[0] + rider.bounds[2] >> 1;
        // A zero-width platform never pushes.
        if (bounds[0] != bounds[2] && intersects(bounds, rider.bounds)) {
            if (riderCenter <= platformCenter && rider.speedX > 0) {
                rider.posX -= rider.bounds[2] - bounds[0];
                // Dividing by 20 turns pixel positions into tile column and row.
                int column = (rider.bounds[0] - (rider.bounds[2] - bounds[0])) / 20;
                int row = rider.bounds[1] / 20;
                // Tiles from 12 up are solid: the platform gives way instead
                if (GameWorld.getTile(column, row) >= 12 && speedX < 0) {
                    setX(prevX);
                }
            } else if (riderCenter >= platformCenter && rider.speedX < 0) {
                rider.posX += bounds[2] - rider.bounds[0];
                int column = (rider.bounds[2] + (bounds[2] - rider.bounds[0])) / 20;
                int row = rider.bounds[1] / 20;
                if (GameWorld.getTile(column, row) >= 12 && speedX > 0) {
                    setX(prevX);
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
                if (GameWorld.getTile(column, row) >= 12 && speedX < 0) {
                    posX += rider.bounds[2] - bounds[0];
                } else {
                    rider.posX -= rider.bounds[2] - bounds[0];
                }
            } else if (riderCenter >= platformCenter) {
                int column = (rider.bounds[2] + (bounds[2] - rider.bounds[0])) / 20;
                int row = rider.bounds[1] / 20;
                if (GameWorld.getTile(column, row) >= 12 && speedX > 0) {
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
}
