import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * The enemies of level 1 and their loot, and the flying stage of level 2.
 */
public class EnemyTest {

    // Loot is dropped on a 70% roll of Screen's java.util.Random; a fixed seed makes the drop certain
    // for this run (the field is private, so reflection is the only way in).
    private static void seedRandom(long seed) throws Exception {
        // The name must match Screen's private field, or getDeclaredField throws.
        Field field = Screen.class.getDeclaredField("random");
        field.setAccessible(true);
        ((Random) field.get(null)).setSeed(seed);
    }

    // The grunt (59, id 47) comes for the hero and hits him, the hero's shots kill it, it
    // leaves loot (type-32 pickups) and the loot flies to the hero and is collected.
    @Test
    public void gruntAttacksDiesAndLeavesLootTheHeroCollects() throws Exception {
        // The seed is set before start, so every roll of this run is fixed.
        seedRandom(1);
        Play.start(1);
        Unit hero = GameWorld.hero;
        Unit grunt = Play.find(59);
        // Only posX is set and the camera is left behind, hence the 150 frames below.
        hero.posX = 1380; // inside the grunt's territory 1380..1500
        Play.frames(150); // the camera catches up and the grunt wakes
        assertTrue("grunt approached the hero", grunt.posX < 1440);
        int hurt = hero.getHealth();
        assertTrue("grunt hit the hero", hurt < 640);

        Play.press(Play.FIRE);
        Play.frames(15);
        // Flag 4096 marks a retired unit.
        assertTrue("grunt killed", (grunt.flags & 4096) != 0);
        Unit loot = Play.find(32);
        assertNotNull("loot dropped", loot);
        Play.frames(15);
        Play.release(Play.FIRE);
        assertTrue("loot flew to the hero and was taken", (loot.flags & 4096) != 0);
        // stats[10] holds the bonus the loot gave.
        assertTrue("the hero holds its bonus", hero.stats[10] > 0);
    }

    // The drop 70 gives a pickup that flies to a hurt hero and heals him.
    @Test
    public void dropHealsTheHero() {
        Play.start(0);
        Unit hero = GameWorld.hero;
        Play.frames(20);
        // Action 1003 with 125 hurts the hero, leaving 493 after the knock-back.
        hero.runAction(1003, 125, 0, 0, Play.find(11));
        Play.frames(10);
        assertEquals(493, hero.getHealth());
        Play.heroAt(330, 179);
        Play.frames(20);
        assertTrue("drop used", Play.find(70).hasStateFlag(4096));
        // The drop heals 125: 493 + 125 = 618, under the 640 cap.
        assertEquals(618, hero.getHealth());
    }

    // On the flying stage the hero flies in both axes (the diagonal keypad keys too), the
    // screen scrolls by itself and carries him, he stays in the view and the walls stop him.
    @Test
    public void heroFliesOnTheAutoScrollingStage() {
        Play.start(2);
        Unit hero = GameWorld.hero;
        // up-right first, before any plain left/right input (it divided by zero once)
        int y = hero.posY;
        // Screen x is used because the camera scrolls on its own.
        int screenX = hero.posX - GameWorld.cameraX;
        Play.hold(Canvas.KEY_NUM3, 6);
        assertTrue("3 goes up", hero.posY < y);
        assertTrue("3 goes right", hero.posX - GameWorld.cameraX > screenX);
        Play.frames(10); // drift to a stop: a reverse input is refused while still moving
        y = hero.posY;
        screenX = hero.posX - GameWorld.cameraX;
        Play.hold(Canvas.KEY_NUM7, 6);
        assertTrue("7 goes down", hero.posY > y);
        assertTrue("7 goes left", hero.posX - GameWorld.cameraX < screenX);

        Play.frames(10); // drift to a stop
        int camera = GameWorld.cameraX;
        screenX = hero.posX - GameWorld.cameraX;
        y = hero.posY;
        Play.frames(20);
        // 100 px in 20 frames is 5 px a frame.
        assertEquals("scrolls by itself", camera + 100, GameWorld.cameraX);
        assertEquals("the hero is carried", screenX, hero.posX - GameWorld.cameraX);
        assertEquals(y, hero.posY);

        Play.hold(Play.UP, 30);
        // With 20 px tiles, row 1 spans y 20..40.
        assertTrue("the top wall (row 1) stops him", hero.bounds[1] > 20 && hero.bounds[1] < 40);
        Play.hold(Play.DOWN, 40);
        // Row 8 spans y 160..180.
        assertTrue("the bottom wall (row 8) stops him", hero.bounds[3] > 160 && hero.bounds[3] < 180);
        Play.hold(Play.LEFT, 40);
        assertTrue("kept within the view", hero.bounds[0] >= GameWorld.cameraX);
    }

    // The flyer (63) hovers at each waypoint for that waypoint's own dwell, stats[2 + 4k] (it once
    // read the first dwell plus 4k), then heads for the next point (group 131072).
    @Test
    public void flyerDwellsAtTheSecondWaypointForItsOwnDwell() {
        Play.start(2);
        Unit flyer = Play.find(63); // id 11: waypoints (130,60) 1500 ms and (110,110)
        // For k = 1, stats[2 + 4k] is stats[6]; 6000 ms is 120 frames at 20 fps.
        flyer.stats[6] = 6000; // the second waypoint's dwell, now unlike the first
        Play.frames(140); // at the second waypoint since frame 101; 1500 ms would end by 128
        // The deltas of 4 and 12 px allow for the hover.
        assertEquals(110, flyer.posX - GameWorld.cameraX, 4);
        assertEquals(110, flyer.posY - GameWorld.cameraY, 12);
        assertEquals("still hovering", 65536, flyer.stateGroup);
        assertEquals(1, flyer.stats[12]);
        Play.frames(20);
        assertEquals("on its way after its own dwell", 131072, flyer.stateGroup);
        assertEquals(2, flyer.stats[12]);
    }
}
