import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

/** The core rules the gameplay rests on: tiles, state changes, lists, stats slots, maths. */
public class RulesTest {

    /** The hero comes down on flat ground, climbs a 45-degree slope, and stops at a wall. */
    @Test
    public void tilesCarryAndStopTheHero() {
        // level 0: floor row 12 (y 240), a hill of 13 / 12 slopes from x 240, wall column 0.
        Play.start(0);
        Unit hero = GameWorld.hero;
        hero.setPos(100, 150);
        Play.frames(30);
        assertEquals("lands on the floor, feet one pixel above row 12", 239, hero.bounds[3]);
        assertEquals(0, hero.velY);

        // Dropped above the hill's 13 slope (rising to the right), it lands on the slope's
        // surface at its x: 20 - x % 20 below the top of the slope cell.
        for (int x = 243; x < 260; x += 8) {
            hero.setPos(x, 120);
            Play.frames(20);
            int row = 0;
            // This finds the first tile numbered 12 or more from the top of the column. The next
            // assertion requires it to be the 13 slope.
            while (GameWorld.getTile(x / 20, row) < 12) {
                row++;
            }
            assertEquals(13, GameWorld.getTile(x / 20, row));
            assertEquals("x " + x, row * 20 + 20 - x % 20, hero.bounds[3] + 1);
        }

        // Walking right over the hill, every frame's step right is the same step up on the 13
        // slope and the same step down on the 12 slope beyond the top.
        hero.setPos(180, 239);
        Play.frames(1);
        Play.press(Play.RIGHT);
        int up = 0;
        int down = 0;
        for (int i = 0; i < 30 && hero.posX < 440; i++) {
            int x = hero.posX;
            int y = hero.posY;
            Play.frames(1);
            // (y + 1) / 20 is the row under the feet, so y 239 reads row 12.
            int from = GameWorld.getTile(x / 20, (y + 1) / 20);
            int to = GameWorld.getTile(hero.posX / 20, (hero.posY + 1) / 20);
            // Only frames that begin and end on the same kind of slope tile count. Steps onto flat
            // tiles or over the top are skipped.
            if ((from == 12 || from == 13) && from == to) {
                // On the 13 slope y falls as x grows, and on the 12 slope it rises.
                int drop = from == 12 ? hero.posY - y : y - hero.posY;
                assertEquals("45 degrees at x " + x, hero.posX - x, drop);
                if (from == 12) {
                    down++;
                } else {
                    up++;
                }
            }
        }
        Play.release(Play.RIGHT);
        assertTrue(up >= 3 && down >= 3);
        assertEquals("down on the floor again", 239, hero.bounds[3]);

        // Back over the hill into the left wall (cells x 0..19): the box stops at its face.
        Play.hold(Play.LEFT, 60);
        // Wall column 0 covers x 0..19, so the left edge stops at 20.
        assertEquals(20, hero.bounds[0]);
        assertEquals(239, hero.bounds[3]);

        // A cell turned solid in the hero's way is a wall too, and the box stops at its face.
        GameWorld.setTile(4, 11, 20);
        Play.hold(Play.RIGHT, 20);
        assertEquals(79, hero.bounds[2]);
    }

    /** enterState(mode, state): no-op on the same pair, vetoed by event 1, otherwise applied. */
    @Test
    public void stateChangesPassTheVetoAndTheQueue() {
        Play.start(0);
        Play.frames(2);
        Unit hero = GameWorld.hero;
        assertEquals(65536, hero.stateGroup);
        int state = hero.state;
        assertFalse("same pair", hero.enterState(65536, state));

        // Request 8 needs the hook (energy flag 1) and a hovered target: refused, nothing changes.
        hero.phase = 7;
        assertFalse(hero.enterState(65536, 8));
        assertEquals(state, hero.state);
        assertEquals(65536, hero.stateGroup);
        assertEquals(7, hero.phase);

        // Request 6 is refused while the hero is invulnerable, allowed once that is over.
        Unit.hurtTimer = 5;
        assertFalse(hero.enterState(65536, 6));
        assertEquals(state, hero.state);
        Unit.hurtTimer = 0;
        assertTrue(hero.enterState(65536, 6));
        assertEquals(6, hero.state);
        assertEquals(0, hero.phase);

        // A queued pair waits for its animation to end; a direct move before that drops it.
        Play.start(0);
        Play.frames(2);
        hero = GameWorld.hero;
        hero.playAndQueueState(3, 65536, 6);
        assertEquals(0, hero.state);
        Play.frames(12);
        assertEquals(6, hero.state);
        Play.start(0);
        Play.frames(2);
        hero = GameWorld.hero;
        hero.playAndQueueState(3, 65536, 6);
        // A direct change made before the animation ends drops the queued pair.
        hero.enterState(65536, 1);
        Play.frames(12);
        assertTrue(hero.state != 6);
    }

    private static int key(Unit u) {
        // The key sorts by listOrder, then by the cell row, then by the cell column. Each cell
        // index must stay below 1024. Example: order 200, row 12, column 35 gives (200<<20) +
        // (12<<10) + 35.
        return (u.listOrder << 20) + (Screen.cellOf(u.posY) << 10) + Screen.cellOf(u.posX);
    }

    /** Walks list l checking the back links and that it ends; returns its length. */
    private static int checkList(int l) {
        int n = 0;
        Unit prev = null;
        for (Unit u = Unit.lists[l]; u != null; u = u.nextInList) {
            assertSame("back link in list " + l, prev, u.prevInList);
            // The 500 bound stops a looping list from running forever.
            assertTrue("list " + l + " ends", ++n < 500);
            prev = u;
        }
        return n;
    }

    /** The update list is kept in order; removing head, middle and tail keeps it whole. */
    @Test(timeout = 20000)
    public void listsStaySortedAndWholeOnRemoval() {
        Play.start(0);
        int n = checkList(1);
        assertTrue(n >= 8);
        // Units change their order value (cooldown) after set-up; the level objects keep 200.
        Unit last = null;
        for (Unit u = Unit.lists[1]; u != null; u = u.nextInList) {
            // Only units still at order 200 are compared, since the others change order after
            // set-up.
            if (u.listOrder == 200) {
                assertTrue("sorted by draw order", last == null || key(last) <= key(u));
                last = u;
            }
        }
        Unit head = Unit.lists[1];
        Unit middle = head;
        for (int i = 0; i < n / 2; i++) {
            middle = middle.nextInList;
        }
        Unit tail = middle;
        while (tail.nextInList != null) {
            tail = tail.nextInList;
        }
        Unit second = head.nextInList;
        head.remove();
        assertSame(second, Unit.lists[1]);
        middle.remove();
        tail.remove();
        assertEquals(n - 3, checkList(1));
        for (Unit u = Unit.lists[1]; u != null; u = u.nextInList) {
            assertTrue(u != head && u != middle && u != tail);
        }
        assertTrue(head.isRemoved() && middle.isRemoved() && tail.isRemoved());
        // A removed tail must keep no forward link.
        assertNull(tail.nextInList);

        // Pooled shots fired point-blank at the soldier: a shot that hits in its first frame can
        // stay linked, flagged removed, at the head of list 3 for a frame, and the pool reuses
        // removed shots. The effects list never loops on itself.
        Play.start(0);
        GameWorld.hero.setPos(695, 239);
        // One frame of Right turns the hero toward the soldier at x 715, 20 px away.
        Play.hold(Play.RIGHT, 1);
        int hp = Play.find(11).getHealth();
        for (int i = 0; i < 80; i++) {
            // Released and pressed again each frame, so every frame is a new Fire press.
            Play.release(Play.FIRE);
            Play.press(Play.FIRE);
            Play.frames(1);
            checkList(3);
        }
        Play.release(Play.FIRE);
        assertTrue("the shots hit", Play.find(11).getHealth() < hp);
    }

    /** Every unit of every level has a stats array holding all the group blocks its type uses. */
    @Test
    public void statsSlotsFitEveryUnitOfTheLevels() {
        for (int level = 0; level < 3; level++) {
            Play.start(level);
            Play.press(Play.RIGHT);
            Play.press(Play.FIRE);
            Play.frames(60);
            Play.release(Play.RIGHT);
            Play.release(Play.FIRE);
            int checked = 0;
            // list 2 holds the level's scripts, which have no stats
            for (int l = 1; l < Unit.lists.length; l += 2) {
                for (Unit u = Unit.lists[l]; u != null; u = u.nextInList) {
                    // Types outside -14 .. typeCount - 1 have no offsets and are skipped.
                    if (u.type < -14 || u.type >= Updatable.typeCount) {
                        continue;
                    }
                    int own = 0;
                    // Entries come in threes: type, then the length of the type's own block. If a
                    // type appears twice, the last entry wins.
                    for (int i = 0; i < Updatable.typeOffsets.length; i += 3) {
                        if (Updatable.typeOffsets[i] == u.type) {
                            own = Updatable.typeOffsets[i + 1];
                        }
                    }
                    int end = own;
                    // Groups 1..15 must follow the own block in group order with no gaps, and the
                    // stats array must end where the last group ends.
                    for (int g = 1; g <= 15; g++) {
                        // groupSizes holds two values per group, with the size first.
                        int size = Updatable.groupSizes[2 * (g - 1)];
                        int at = Unit.statsOffset(u.type, g);
                        if (at >= 0 && size > 0) {
                            assertEquals("type " + u.type + " group " + g + " after the blocks before", end, at);
                            end = at + size;
                        }
                    }
                    int length = u.stats == null ? 0 : u.stats.length;
                    assertEquals("type " + u.type + " stats length", end, length);
                    checked++;
                }
            }
            assertTrue(checked > 5);
            Unit hero = GameWorld.hero;
            assertEquals("hero health is group 9 slot 0", hero.stats[42], hero.getHealth());
            assertEquals(hero.stats[43], hero.getMaxHealth());
        }
    }

    /** 8.8 maths: cosine, mul/div, sqrt, the angle of a vector, big-endian numbers. */
    @Test
    public void fixedPointMaths() throws Exception {
        assertEquals(256, Screen.cosine(0));
        assertEquals(0, Screen.cosine(90));
        assertEquals(-256, Screen.cosine(180));
        assertEquals(0, Screen.cosine(-90));
        assertEquals(-256, Screen.cosine(-180));
        // 256 is 1.0, and 181 is 256 × 0.7071 rounded down.
        assertEquals(181, Screen.cosine(-45));
        assertEquals(Screen.cosine(30), Screen.cosine(390));
        // 3.0 × 0.5 = 1.5, which is 384 in 8.8.
        assertEquals(384, Screen.mul(768, 128));
        assertEquals(-768, Screen.mul(-512, 384));
        // The raw product 2^33 does not fit in an int, so this checks that mul keeps it in range.
        assertEquals(1 << 25, Screen.mul(1 << 24, 512));
        assertEquals(384, Screen.div(768, 512));
        assertEquals(-128, Screen.div(256, -512));
        // The dividend shifted by 8 would be 2^32, past the int range.
        assertEquals(1 << 16, Screen.div(1 << 24, 1 << 16));
        assertEquals(256, Screen.sqrt(65536));
        // sqrt works on a plain int and rounds down, so 65535 gives 255 and a negative input gives
        // 0.
        assertEquals(255, Screen.sqrt(65535));
        assertEquals(46340, Screen.sqrt(Integer.MAX_VALUE));
        assertEquals(0, Screen.sqrt(-4));

        // angleOf is private; the aiming code reaches it only through live targets.
        Method angleOf = Unit.class.getDeclaredMethod("angleOf", int.class, int.class);
        angleOf.setAccessible(true);
        // Angles are whole degrees from 0 to 359, with positive y at 90. 174 / 100 is about tan
        // 60°.
        int[][] cases = {{5, 0, 0}, {0, 5, 90}, {-5, 0, 180}, {0, -5, 270}, {3, 3, 45},
            {-3, 3, 135}, {-3, -3, 225}, {3, -3, 315}, {100, 174, 60}};
        for (int[] c : cases) {
            assertEquals(c[0] + "," + c[1], c[2], angleOf.invoke(null, c[0], c[1]));
        }

        byte[] b = new byte[6];
        // Big-endian: the high byte 0x01 goes to b[1] and the low byte 0x04 to b[4].
        Screen.writeInt(b, 1, 0x01020304);
        assertEquals(1, b[1]);
        assertEquals(4, b[4]);
        Screen.writeInt(b, 1, -123456789);
        assertEquals(-123456789, Screen.readInt(b, 1));
        Screen.writeShort(b, 4, (short) -2);
        // -2 as a short is 0xFFFE, whose high byte reads as -1 when signed.
        assertEquals(-1, b[4]);
        assertEquals(-2, Screen.readShort(b, 4));
        // b[3] holds bits 8..15 of the int written at offset 1.
        assertEquals(-123456789 >> 8 & 0xFF, b[3] & 0xFF);
    }
}
