/**
 * Per-type tables. Unit.buildGroupTable() turns groupMembers into a membership mask per type
 * (inGroup(g)), and Unit.buildOffsetTables() lays out each type's stats[] and children[]:
 * first the type's own slots (base from typeOffsets), then one block per group the type is a
 * member of, in group order 1..15 (sizes from groupSizes). statsOffset(type, g) and
 * childrenOffset(type, g) give the start of group g, statsOffset(type, 16) the total size.
 */
interface Updatable {
    // Types 0..typeCount-1 have rows; the temporaries -1..-14 use the rows after them. Types
    // typeCount..typeCount+13 must not be used (they would read a temporary's row); types 500
    // and up have no row and get no stats or children.
    static final int typeCount = 78;

    // Triples (type, own stats slots, own children slots), addressed by absolute index before
    // the group blocks.
    static final int[] typeOffsets = {
        0, 42, 2,   // player: stats[0..41] saved with the game, children[1] = event trigger
        1, 0, 1,    // children[0] linked unit
        2, 0, 1,    // level trigger: children[0] watched unit
        3, 0, 1,    // event trigger: children[0] watched unit
        4, 0, 1,    // switch trigger: children[0] watched unit
        5, 0, 1,    // lever: children[0] linked trigger
        7, 4, 2,    // block: stats[0..3] covered tiles, children[0..1] carriers
        9, 4, 8,    // grab point: stats[0..3] swing, children[0..7] direction arrows
        10, 0, 2,   // warp: children[0] watched unit, children[1] partner
        12, 0, 2,   // follower: children[0] target, children[1] second link
        13, 2, 1,   // lift: stats[0..1] stops, children[0] sub-unit
        27, 0, 1,   // children[0] ridden unit
        29, 4, 0,   // stats[0..3] trigger rect
        30, 3, 0,   // stats[2] scale
        32, 5, 0,   // drop: stats[0..4] heal, -, scale, drift x, drift y
        42, 4, 0,   // stats[0..3] saved map cells
        56, 3, 4,   // boss: stats[0..2] time, dodges, volleys; children[3] shot
        59, 2, 1,   // thrower: stats[0..1], children[0] projectile
        62, 6, 0,   // stats[0..5] invulnerable, vx, vy, -, loot, collide
        63, 15, 0,  // stats[0..9] waypoints, [10..11] velocity, [12] index, [13] time, [14] off
        -2, 6, 0,   // enemy bullet: stats[0..3] box, [4] kind, [5] damage
        -3, 0, 1,   // target marker: children[0] marked unit
        -8, 8, 0,   // player shot: stats[4] kind, [5] damage, [7] effect
        -13, 4, 0,  // text label: stats[0..3] text id, offset, width, arg
    };

    // Row g lists the member types of group g. Rows 1..15 also lay out slots (groupSizes).
    static final int[][] groupMembers = {
        {},
        // 1: unused
        {},
        // 2: can be targeted and hit by the player's shots (isShootable); children: target marker
        {1, 5, 7, 11, 27, 29, 30, 56, 59, 62, 63},
        // 3: can ride a platform; children: carrier
        {0},
        // 4: platforms the player rides (inGroup(4)); children: rider
        {6, 7, 13, 67},
        // 5: waypoint followers; children: current waypoint or link
        {6, 9},
        // 6, 7: children: effect slots 0 and 1 (getChild/setChild)
        {4, 9, 13, 56, 59},
        {9, 13, 56},
        // 8: unused
        {},
        // 9: stats: health [current, max]
        {0, 7, 11, 27, 29, 30, 35, 54, 56, 59, 62, 63},
        // 10: stats: one-frame velocity offset [x, y] (storeVelocityOffset)
        {0, 63, -8},
        // 11: stats: queue / blink countdown
        {5, 11, 27, 29, 56, 59, 63},
        // 12: stats: K counter
        {0, 11},
        // 13: unused
        {},
        // 14: stats: hit overlay level, energy; pushed back at camera zone edges
        {11},
        // 15: shifted with the player when a looping flying stage re-centres
        {30, 32, 62, 63, -2, -4, -5, -7, -8},
    };

    // Per group 1..15: stats slots, children slots.
    static final int[] groupSizes = {
        0, 0,   // 1
        0, 1,   // 2 marker
        0, 1,   // 3 carrier
        0, 1,   // 4 rider
        0, 1,   // 5 waypoint
        0, 1,   // 6 effect slot 0
        0, 1,   // 7 effect slot 1
        0, 0,   // 8
        2, 0,   // 9 health
        2, 0,   // 10 velocity offset
        1, 0,   // 11 queue
        1, 0,   // 12 K counter
        0, 0,   // 13
        2, 0,   // 14 level, energy
        0, 0,   // 15
    };

    // Sprite set (index into GameWorld.frames) of each type 0..499, -1 = none (logic-only
    // types: triggers, zones, timers). Ids 5, 6, 9, 10, 13, 17, 18, 21, 26, 66 and 69 are the
    // sets the code names directly; type 32 shares the pickup set 26 with its drops.
    static final short[] TYPE_SPRITES = {
        /*   0 */ 0, 1, -1, -1, -1, 2, 3, 7, -1, 4, -1, 11, 12, 8, -1, 15, -1, -1, -1, -1,
        /*  20 */ -1, -1, -1, -1, -1, 25, -1, 27, -1, 29, 30, -1, 26, 33, -1, 35, 36, 37, -1, -1,
        /*  40 */ -1, -1, 42, -1, 44, -1, 46, -1, 48, -1, -1, -1, -1, -1, 54, 55, 56, -1, -1, 59,
        /*  60 */ 60, -1, 62, 63, -1, -1, -1, 67, -1, -1, 70, 71, -1, -1, 74, -1, 76, 77, -1, -1,
        /*  80 */ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        /* 100 */ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        /* 120 */ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        /* 140 */ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        /* 160 */ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        /* 180 */ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        /* 200 */ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        /* 220 */ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        /* 240 */ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        /* 260 */ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        /* 280 */ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        /* 300 */ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        /* 320 */ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        /* 340 */ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        /* 360 */ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        /* 380 */ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        /* 400 */ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        /* 420 */ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        /* 440 */ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        /* 460 */ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        /* 480 */ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
}
