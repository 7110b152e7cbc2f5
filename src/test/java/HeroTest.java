import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The hero (type 0): on foot (walk, jump, fall, land, slide, ledge grab) and its life (damage,
 * knock-back, invulnerability, regeneration, death and the restart that follows).
 * Groups: GROUND 1<<16 (0 idle, 1 walk, 4 landed, 5 ledge climb, 6 hit, 9..11 slide),
 * AIR 2<<16 (200 jump, 202 fall, 204 fall off an edge, 205 knocked back), END 7<<16 (701 death,
 * 702 dead, 703 fall death).
 */
public class HeroTest {
    /**
     * The group values as stateGroup holds them: 65536 = 1<<16, 131072 = 2<<16 and 458752 = 7<<16,
     * matching the groups in the class comment.
     */
    private static final int GROUND = 65536, AIR = 131072, END = 458752;

    private static Unit hero() {
        return GameWorld.hero;
    }

    private static void assertPhase(int group, int state) {
        assertEquals("group", group, hero().stateGroup);
        assertEquals("state", state, hero().state);
    }

    /** Puts the hero at x on the ground of the level and lets the camera catch up. */
    private static void standAt(int x) {
        // A y of 239 puts the feet one pixel above floor row 12, which starts at y 240.
        hero().setPos(x, 239);
        Play.frames(50);
    }

    /** Runs frames until the hero leaves the air, at most n. */
    private static void landAfter(int n) {
        // This stops as soon as the group is no longer AIR. After n frames it returns even if the
        // hero is still in the air, so callers check the state themselves.
        for (int i = 0; i < n && hero().stateGroup == AIR; i++) {
            Play.frames(1);
        }
    }

    /** An enemy's hit, as the enemies send it (e.g. `player.runAction(1003, 125, 0, 0, this)`). */
    private static void hit(int event, int vx, int vy) {
        // The soldier, the first unit of type 11, is the sender. Level 0 has one; find returns
        // null on a level without one.
        hero().runAction(event, 125, vx, vy, Play.find(11));
    }

    // The hero on foot. Right walks 11 px a frame, Up jumps, the hero falls back and lands.
    @Test
    public void walksJumpsAndLands() {
        Play.start(0);
        assertEquals(40, hero().posX);
        assertEquals(239, hero().posY);
        Play.press(Play.RIGHT);
        Play.frames(2);
        assertPhase(GROUND, 1);
        int x = hero().posX;
        Play.frames(1);
        assertEquals(x + 11, hero().posX);
        // One frame of Up is enough to start the jump.
        Play.hold(Play.UP, 1);
        assertPhase(AIR, 200);
        x = hero().posX;
        int top = hero().posY;
        // y grows downward, so the apex is the smallest posY. 239 - 191 gives a 48 px jump, and
        // the 20-frame bound ends the loop if the hero never lands.
        for (int i = 0; i < 20 && hero().stateGroup == AIR; i++) {
            Play.frames(1);
            top = Math.min(top, hero().posY);
        }
        assertEquals("jump apex", 191, top);
        assertTrue("moved on in the air", hero().posX > x + 40);
        // landed on the ground tiles, Right still held: walking again
        assertPhase(GROUND, 1);
        assertEquals(239, hero().posY);
    }

    // The hero on foot, under inverted gravity (action 41 with -3, as a gravity zone's
    // trigger sends it each frame): it falls up to the slab, and its jump down stops at the ground.
    @Test
    public void jumpsDownUnderInvertedGravityAndStopsAtTheGround() {
        Play.start(0);
        Play.heroAt(990, 239);
        int bottom = 0;
        for (int i = 0; i < 40; i++) {
            // Sent before every frame, as the zone's trigger does. bounds[1] is the box's top edge
            // and bounds[3] its bottom edge.
            hero().runAction(41, -3, 0, 0, hero());
            // Up goes down on frame 10, after the hero has fallen up to the slab, and stays held
            // for the 30 frames left.
            if (i == 10) {
                Play.press(Play.UP);
            }
            Play.frames(1);
            bottom = Math.max(bottom, hero().bounds[3]);
        }
        Play.release(Play.UP);
        assertEquals("stands under the slab", 140, hero().bounds[1]);
        // The ground starts at y 240, so a bottom edge of 239 or less keeps the hero out of it.
        assertTrue("the head stays out of the ground, got " + bottom, bottom < 240);
    }

    // The hero's life. A hit costs health, a second hit in the window after it costs none,
    // health comes back after 60 quiet frames, and health 0 kills: DEAD, then the level restarts.
    @Test
    public void isHurtRegeneratesDiesAndRestarts() {
        Play.start(0);
        Play.frames(20);
        hit(1003, 0, 0);
        Play.frames(1);
        assertPhase(GROUND, 6);
        // Health starts at 640, and one hit takes 147.
        assertEquals(493, hero().getHealth());
        Play.frames(10);
        assertPhase(GROUND, 0);
        // This second hit comes 11 frames after the first, inside the 16-frame window.
        hit(1003, 0, 0);
        Play.frames(1);
        assertPhase(GROUND, 0);
        assertEquals("invulnerable for 16 frames after a hit", 493, hero().getHealth());
        Play.frames(40);
        assertEquals(493, hero().getHealth());
        Play.frames(40);
        assertEquals("regenerated", 640, hero().getHealth());
        // hits 41 frames apart: out of the window, too close for regeneration
        for (int i = 0; i < 4; i++) {
            hit(1003, 0, 0);
            Play.frames(41);
        }
        assertEquals(52, hero().getHealth());
        // 52 - 147 goes below zero, hence the <= 0 check rather than an exact value.
        hit(1003, 0, 0);
        Play.frames(1);
        assertTrue(hero().getHealth() <= 0);
        assertPhase(END, 701);
        for (int i = 0; i < 20 && GameWorld.mode == GameWorld.PLAY; i++) {
            Play.frames(1);
        }
        assertEquals(GameWorld.DEAD, GameWorld.mode);
        // DEAD lasts 40 updates, and then the level loads again.
        Play.frames(40);
        // the level is loaded again: a live hero with full health
        assertEquals(GameWorld.PLAY, GameWorld.mode);
        assertEquals(640, hero().getHealth());
        assertPhase(GROUND, 0);
    }

    // The feet follow the 45-degree slope (x 240..300) up to the plateau (y 180), a jump landing
    // on the slope stands on its surface, and the shallow slopes of level 1 (x 1280..1320) lift
    // the hero by 20 px.
    @Test
    public void feetFollowSlopesWhenWalkingAndLanding() {
        Play.start(0);
        standAt(200);
        Play.press(Play.RIGHT);
        for (int i = 0; i < 12; i++) {
            Play.frames(1);
            int x = hero().posX;
            // Only x strictly inside the slope is checked. Example: x 260 must stand at y 219.
            if (x > 240 && x < 300) {
                assertEquals("on the slope at x " + x, 239 - (x - 240), hero().posY);
            }
        }
        assertTrue("up on the plateau", hero().posX > 300 && hero().posY <= 180);
        // A new start resets the level and the hero before the jump check.
        Play.start(0);
        standAt(200);
        Play.press(Play.RIGHT);
        Play.frames(1);
        Play.hold(Play.UP, 1);
        landAfter(40);
        int x = hero().posX;
        assertTrue("landed on the slope", x > 240 && x < 300);
        assertEquals(239 - (x - 240), hero().posY);
        Play.start(1);
        standAt(1230);
        Play.press(Play.RIGHT);
        Play.frames(10);
        // The bump lifts the feet by 20 px, from 239 to 219, with 1 px of slack.
        assertTrue("on top of the bump", Math.abs(hero().posY - 219) <= 1);
    }

    // A wall stops the walk (the breakable wall at x 480); Down while running slides low and
    // fast (14 px a frame), and the hero stands up again on its own.
    @Test
    public void wallStopsWalkAndSlideEnds() {
        Play.start(0);
        standAt(440);
        Play.press(Play.RIGHT);
        Play.frames(10);
        assertPhase(GROUND, 1);
        // The wall's face is at x 480, so the right edge stops one pixel short. Without the wall,
        // 10 frames at 11 px would carry the hero past it.
        assertEquals(479, hero().bounds[2]);
        Play.start(0);
        Play.press(Play.RIGHT);
        Play.frames(2);
        Play.hold(Play.DOWN, 1);
        // Right is let go, so the 14 px step below comes from the slide itself.
        Play.release(Play.RIGHT);
        assertPhase(GROUND, 9);
        // The slide box is 24 px high, against 58 standing.
        assertEquals(24, hero().bounds[3] - hero().bounds[1]);
        int x = hero().posX;
        Play.frames(1);
        assertEquals(x + 14, hero().posX);
        Play.frames(30);
        assertPhase(GROUND, 0);
        assertEquals(58, hero().bounds[3] - hero().bounds[1]);
        assertEquals(239, hero().posY);
    }

    // A slide that meets a slope tile stops with the hero's edge at the tile's edge.
    @Test
    public void slideStopsAtTheFootOfASlope() {
        Play.start(1);
        standAt(1150);
        Play.press(Play.RIGHT);
        Play.frames(3);
        Play.hold(Play.DOWN, 1);
        Play.release(Play.RIGHT);
        Play.frames(30);
        assertPhase(GROUND, 0);
        // The slope tile starts at x 1280, and the right edge must not pass it.
        assertTrue(hero().bounds[2] <= 1280);
        assertTrue(Math.abs(hero().posY - 239) <= 2);
    }

    // Jumping at the pillar x 1100..1140 (ledge corners tile 21 at y 160) puts the hero on the
    // corner (state 5), then it stands on top; walking off the edge falls (204) and lands.
    @Test
    public void grabsLedgeThenFallsOffAndLands() {
        Play.start(0);
        standAt(1000);
        Play.press(Play.RIGHT);
        Play.frames(3);
        Play.hold(Play.UP, 1);
        Play.release(Play.RIGHT);
        landAfter(40);
        assertPhase(GROUND, 5);
        // The hero lands on the corner with its feet one pixel above the ledge row at y 160.
        assertEquals(1106, hero().posX);
        assertEquals(159, hero().posY);
        Play.frames(8);
        assertPhase(GROUND, 0);
        assertEquals(159, hero().posY);
        Play.press(Play.RIGHT);
        Play.frames(5);
        assertPhase(AIR, 204);
        landAfter(40);
        assertEquals(GROUND, hero().stateGroup);
        assertEquals(239, hero().posY);
    }

    // An enemy's knock-back (event 1006) throws the hero up and along its push, costs health and
    // lands it; a hit (1003) in the air during the window after it costs nothing.
    @Test
    public void knockBackThrowsHeroAndProtectsItInTheAir() {
        Play.start(0);
        Play.frames(20);
        // A negative vy throws the hero upward, since y grows downward. A positive vx pushes it
        // right.
        hit(1006, 1024, -4352);
        Play.frames(1);
        assertPhase(AIR, 205);
        assertEquals(493, hero().getHealth());
        assertTrue(hero().posY < 239 && hero().posX > 40);
        hit(1003, 0, 0);
        Play.frames(1);
        assertEquals(493, hero().getHealth());
        landAfter(40);
        assertEquals(239, hero().posY);
        // The push carries the hero at least 40 px from its start at x 40.
        assertTrue(hero().posX >= 80);
    }

    // Deadly tile 2 (level 1 spike pit) kills at once whatever the health; fall-death tile 3
    // (level 0 pit) lets the hero fall away and the game is DEAD only once it is off screen.
    @Test
    public void deadlyTilesKill() {
        Play.start(1);
        standAt(790);
        Play.press(Play.RIGHT);
        Play.frames(8);
        assertPhase(END, 701);
        // Full health at death: the spikes kill at once, not through damage.
        assertEquals(640, hero().getHealth());
        Play.frames(10);
        assertEquals(GameWorld.DEAD, GameWorld.mode);
        Play.start(0);
        standAt(590);
        Play.press(Play.RIGHT);
        Play.frames(8);
        assertPhase(END, 703);
        assertEquals(GameWorld.PLAY, GameWorld.mode);
        // The hero keeps falling while the game is still in PLAY, for at most 40 frames.
        for (int i = 0; i < 40 && GameWorld.mode == GameWorld.PLAY; i++) {
            Play.frames(1);
        }
        assertTrue("off screen", hero().bounds[1] > GameWorld.cameraY + Settings.screenHeight);
        // END_DELAY: 40 updates of DEAD, counting the one that set it
        Play.frames(38);
        assertEquals(GameWorld.DEAD, GameWorld.mode);
        Play.frames(1);
        // back at the level's start or at a checkpoint saved by an earlier run, before the pit
        assertEquals(GameWorld.PLAY, GameWorld.mode);
        assertEquals(GROUND, hero().stateGroup);
        assertEquals(239, hero().posY);
        assertTrue(hero().posX < 590);
    }
}
