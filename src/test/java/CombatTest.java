/*
 * JUnit tests that play the game through Play. Each test starts a level with Play.start, feeds
 * keys with hold, press and release, and advances time with frames. It then checks the hero's and
 * other units' states, health, stats and the unit lists. All of this is static shared state in
 * GameWorld and Unit, so every test restarts a level before it reads or changes anything. The
 * helper put moves the hero and camera together, and count tallies the units of one type.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * The hero's weapons (shots, auto-target marker, weapon pickup and ammo, pole and hook) and the
 * enemy soldier (type 11) with its bullets, on level 0.
 */
public class CombatTest {
    /**
     * stateGroup values the tests compare against. GROUND and COMBAT share 0x10000 because one is
     * read on the hero and the other on the soldier.
     */
    private static final int GROUND = 0x10000, HANGING = 0x30000, COMBAT = 0x10000;

    /** Puts the hero at x on the ground and the camera on it at once, as a warp does. */
    private static void put(int x) {
        GameWorld.hero.setX(x);
        // The camera's left edge is put half the 176 px screen before x, so x 590 gives camera x
        // 502 and the hero is centred. cameraY is kept.
        GameWorld.moveCamera(x - Screen.screenWidth / 2, GameWorld.cameraY, -1, 3, 2);
    }

    /**
     * Walks every list's nextInList chain and matches on type only. A unit still linked but
     * flagged 4096 still counts.
     */
    private static int count(int type) {
        int n = 0;
        for (int l = 0; l < Unit.lists.length; l++) {
            for (Unit u = Unit.lists[l]; u != null; u = u.nextInList) {
                n += u.type == type ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void fireShootsAProjectileThatFliesAhead() {
        Play.start(0);
        assertNull(Play.find(-8));
        // Two frames of FIRE are enough for the hero to reach state 3 and spawn a -8 shot.
        Play.hold(Play.FIRE, 2);
        assertEquals(3, GameWorld.hero.state);
        Unit shot = Play.find(-8);
        assertNotNull(shot);
        int x = shot.posX;
        Play.frames(3);
        assertEquals(-8, shot.type);
        // 90 px in 3 frames means the shot moves at least 30 px per frame.
        assertTrue("the shot flies right: " + x + " -> " + shot.posX, shot.posX >= x + 90);
    }

    @Test
    public void theAutoTargetMarkerSitsOnTheSoldierAndFollowsIt() {
        Play.start(0);
        Play.frames(5);
        // No marker exists until the hero comes near the soldier.
        assertNull(Play.find(-3));
        put(590);
        Unit soldier = Play.find(11);
        Play.frames(7);
        Unit marker = Play.find(-3);
        assertNotNull(marker);
        int x = soldier.posX;
        assertEquals(x, marker.posX);
        Play.frames(1);
        // The soldier has moved this frame, so equal x proves the marker followed it in the same
        // frame.
        assertTrue(soldier.posX != x);
        assertEquals(soldier.posX, marker.posX);
    }

    @Test
    public void theBrokenWallDropsAWeaponWhoseAmmoRunsOut() {
        Play.start(0);
        Unit hero = GameWorld.hero;
        Play.hold(Play.RIGHT, 45);
        Play.hold(Play.FIRE, 20);
        // Walking 45 frames and firing 20 puts the wall (type 7) in state 2 and leaves a -7
        // pickup.
        assertEquals(2, Play.find(7).state);
        assertNotNull(Play.find(-7));
        assertEquals(0, hero.stats[35]);
        Play.hold(Play.RIGHT, 3);
        // Three more steps right walk over the pickup: it is gone, weapon kind stats[35] becomes 1
        // and ammo stats[36] is 20.
        assertEquals(0, count(-7));
        assertEquals(1, hero.stats[35]);
        assertEquals(20, hero.stats[36]);
        Play.press(Play.FIRE);
        Play.frames(60);
        assertEquals(1, hero.stats[35]);
        assertTrue("ammo used: " + hero.stats[36], hero.stats[36] > 0 && hero.stats[36] < 20);
        Play.frames(75);
        assertEquals(0, hero.stats[36]);
        // When ammo reaches 0 the weapon kind drops back to 0 by itself.
        assertEquals("back to the plain gun", 0, hero.stats[35]);
        assertTrue("the plain gun still fires", count(-8) >= 3);
    }

    @Test
    public void theWeaponHeldOnAfterItsTargetDies() {
        // level 1: the mine on platform 6 dies under held fire, and the hero aims with no target
        Play.start(1);
        Unit hero = Play.heroAt(760, 239);
        hero.stats[35] = 1;
        // Weapon 1 with 40 rounds, so below 25 means at least 16 rounds went out after the mine
        // died.
        hero.stats[36] = 40;
        Play.frames(3);
        Play.hold(Play.FIRE, 120);
        assertTrue("the mine died", Unit.find(43).hasStateFlag(4096));
        assertTrue("fired on in the aim it had: " + hero.stats[36], hero.stats[36] < 25);
    }

    @Test
    public void theScriptGivesTheHookThenThePoleAndTheHookAreGrabbed() {
        Play.start(0);
        Unit hero = GameWorld.hero;
        put(930);
        Play.frames(2);
        assertEquals(0, hero.attrFlags & 1);
        // Four steps from 930 cross x 950, where the level script sets attrFlags bit 1.
        Play.hold(Play.RIGHT, 4);
        assertEquals("the script at x 950 gives flag 1", 1, hero.attrFlags & 1);
        Play.frames(3);
        // Holding # near the pole at 990 grabs it.
        Play.hold(Canvas.KEY_POUND, 10);
        assertEquals(HANGING, hero.stateGroup);
        Unit pole = Play.find(9);
        assertEquals(990, pole.posX);
        Play.frames(16);
        assertEquals("swung over and landed beyond the pole", GROUND, hero.stateGroup);
        assertTrue(hero.posX > 1060);
        assertEquals(239, hero.posY);
        Play.hold(Canvas.KEY_POUND, 12);
        assertEquals(HANGING, hero.stateGroup);
        assertEquals(302, hero.state);
        // A second # hold catches the hook, in state 302 within 10 px of x 1080 and above the
        // ground.
        assertTrue("held up at the hook", hero.posY < 239 && Math.abs(hero.posX - 1080) <= 10);
    }

    @Test
    public void theSoldierShootsTheHeroAndDiesOfTheHerosShots() {
        Play.start(0);
        Unit hero = GameWorld.hero;
        Unit soldier = Play.find(11);
        assertEquals(300, soldier.getHealth());
        put(590);
        Play.frames(14);
        assertEquals("sees the hero", COMBAT, soldier.stateGroup);
        Unit bullet = Play.find(-2);
        assertNotNull(bullet);
        int x = bullet.posX;
        Play.frames(3);
        // The bullet flies left at 10 px per frame: 30 px in 3 frames.
        assertEquals(x - 30, bullet.posX);
        Play.frames(5);
        assertEquals(6, hero.state);
        assertTrue("hurt: " + hero.getHealth(), hero.getHealth() < 640);
        // The bullet that hit the hero (state 6) is gone, and no other is in flight.
        assertEquals(0, count(-2));
        Play.press(Play.FIRE);
        Play.frames(12);
        // Twelve frames of fire cost the soldier 200 of its 300.
        assertEquals(100, soldier.getHealth());
        Play.frames(20);
        assertEquals(116, soldier.state);
        // At 100 health the next hits kill it: state 116 and flag 4096.
        assertTrue("retired", soldier.hasStateFlag(4096));
    }

    // A shot steps 36 px a tick: from 579 its box must still meet the soldier's 18 px on the way.
    @Test
    public void theShotsCannotStepOverTheSoldier() {
        Play.start(0);
        Unit soldier = Play.find(11);
        // The soldier is set 96 px ahead of the hero, more than one 36 px shot step but less than
        // three.
        soldier.setPos(675, 239);
        Play.heroAt(579, 239);
        Play.frames(3);
        Play.hold(Play.FIRE, 40);
        assertTrue("hit: " + soldier.getHealth(), soldier.getHealth() < 300);
    }

    // The hero's melee (state 14) costs the soldier 200 of its 300.
    @Test
    public void theHerosMeleeCosts200() {
        Play.start(0);
        Unit soldier = Play.find(11);
        // Eighteen px is close enough that FIRE gives the melee state 14 instead of a shot.
        put(soldier.posX - 18);
        Play.hold(Play.FIRE, 2);
        assertEquals(14, GameWorld.hero.state);
        Play.frames(10);
        assertEquals(100, soldier.getHealth());
    }

    // A knock-back that leaves health ends back in combat (113 to 106), a lethal one in death.
    @Test
    public void theKnockBackEndsInCombatOrInDeath() {
        Play.start(0);
        Unit soldier = Play.find(11);
        put(590);
        Play.frames(8);
        assertEquals(COMBAT, soldier.stateGroup);
        // A 100-point knock-back: 300 becomes 200 and state 113.
        soldier.runAction(1017, 100, 2048, -2176, GameWorld.hero);
        assertEquals(113, soldier.state);
        assertEquals(200, soldier.getHealth());
        Play.frames(5);
        assertEquals("back to the aim pose", 106, soldier.state);
        // 200 more takes the remaining 200, so the knock-back ends in 115, not 106.
        soldier.runAction(1017, 200, 2048, -2176, GameWorld.hero);
        Play.frames(5);
        assertEquals(115, soldier.state);
    }

    @Test
    public void theSoldierNeedsASightLineAndPicksItsAttackByRange() {
        Play.start(0);
        Unit soldier = Play.find(11);
        int facing = soldier.flags & 1;
        // a wall of two solid cells at x 600..620, y 200..240, between the hero and the soldier
        GameWorld.setTile(30, 10, 20);
        GameWorld.setTile(30, 11, 20);
        put(585);
        // Wait at most 15 frames for the soldier to leave state 2.
        for (int i = 0; i < 15 && soldier.state == 2; i++) {
            Play.frames(1);
        }
        assertEquals("the wall hides the hero", 0, soldier.stateGroup);
        assertEquals("turns at the end of its patrol", 3, soldier.state);
        // With no sight line it keeps patrolling, turns at x 710 and flips facing bit 1.
        assertEquals(710, soldier.posX);
        assertTrue(facing != (soldier.flags & 1));
        // close: melee, also after a level restart that came while a soldier counted down to one
        Play.start(0);
        Play.frames(300);
        put(695);
        Play.frames(10);
        // Restarting mid-countdown must not carry the old soldier's state into the new level.
        Play.start(0);
        soldier = Play.find(11);
        put(695);
        boolean melee = false;
        for (int i = 0; i < 40; i++) {
            Play.frames(1);
            melee |= soldier.state == 105;
            // This is checked every frame, so no bullet may appear even briefly when the hero is
            // close.
            assertEquals("close: no shots", 0, count(-2));
        }
        assertTrue("close: melee", melee);
        assertTrue("the melee hurts: " + GameWorld.hero.getHealth(), GameWorld.hero.getHealth() < 640);
    }

    @Test
    public void shotsEndAtAWall() {
        Play.start(0);
        put(120);
        // Two frames of LEFT turn the hero to face the wall side before firing.
        Play.hold(Play.LEFT, 2);
        Play.press(Play.FIRE);
        int shots = 0;
        for (int i = 0; i < 20; i++) {
            Play.frames(1);
            // Shots live in list 3. Each frame adds every live shot, so shots counts shot-frames,
            // not distinct shots.
            for (Unit u = Unit.lists[3]; u != null; u = u.nextInList) {
                if (u.type == -8) {
                    shots++;
                    // No shot is ever seen at an x below 20.
                    assertTrue("shot at " + u.posX, u.posX >= 20);
                }
            }
        }
        assertTrue(shots > 10);
    }

    @Test
    public void withoutTheScriptFlagThePoleCannotBeGrabbed() {
        for (int flag = 0; flag <= 1; flag++) {
            Play.start(0);
            Unit hero = GameWorld.hero;
            put(1040);
            // attrFlags is overwritten, so flag 0 also clears the script bit.
            hero.attrFlags = flag;
            Play.frames(2);
            Play.hold(Play.LEFT, 2);
            Play.frames(3);
            Play.hold(Canvas.KEY_POUND, 3);
            // Only with bit 1 does # from x 1040, facing left toward the pole, leave the hero
            // hanging.
            assertEquals(flag == 1 ? HANGING : GROUND, hero.stateGroup);
        }
    }
}
