import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The world: level start, update and draw order, the camera and its rooms and zones, the
 * checkpoint save, death and the level exit.
 */
public class WorldTest {
    /**
     * Colours as Play.pixel returns them, without alpha.
     */
    private static final int HERO = 0x40A0FF;
    private static final int SOLDIER = 0xFF6060;

    // The game reads the record store once, when it first starts: a new run is simulated by
    // reading it again (private, hence reflection). With the store deleted this drops the save.
    private static void readSave() throws Exception {
        Method read = GameWorld.class.getDeclaredMethod("readSave");
        read.setAccessible(true);
        read.invoke(null);
    }

    // No save left over from other tests, and none left behind for them.
    @Before
    @After
    public void dropSave() throws Exception {
        try {
            RecordStore.deleteRecordStore("save");
        } catch (Exception e) {
            // nothing saved
        }
        readSave();
    }

    // Puts the hero at x, y and plays until the camera has caught up with it.
    private static void placeHero(int x, int y) {
        // Written directly, without setPos. Play then runs until cameraX has stayed still for 5
        // frames, at most 300.
        GameWorld.hero.posX = x;
        GameWorld.hero.posY = y;
        int last = Integer.MIN_VALUE;
        for (int i = 0, still = 0; i < 300 && still < 5; i++) {
            Play.frames(1);
            still = GameWorld.cameraX == last ? still + 1 : 0;
            last = GameWorld.cameraX;
        }
    }

    @Test
    public void gameStartsAndUpdatesAndDrawsTheUnitsNearTheCamera() {
        Play.start(0);
        Unit hero = GameWorld.hero;
        Unit soldier = Unit.find(14);
        assertEquals(0, hero.type);
        assertEquals(40, hero.posX);
        assertEquals(11, soldier.type);
        assertEquals(500, Unit.find(31).type);

        // the soldier at x 715 is far off screen: it does not update
        Play.frames(30);
        // The soldier is far from the camera, so it neither moves nor changes state.
        assertEquals(0, GameWorld.cameraX);
        assertEquals(715, soldier.posX);
        assertEquals(2, soldier.state);

        // with the camera near it, it patrols
        placeHero(560, 239);
        Play.frames(10);
        // 560 - 44 = 516: the view trails the hero by a quarter of its 176 px width.
        assertEquals(516, GameWorld.cameraX);
        assertTrue(soldier.posX != 715);

        // hero (depth 100) and soldier (an enemy, deeper) overlap: the soldier is drawn over it
        hero.posX = soldier.posX - 8;
        Play.frames(1);
        // A row 10 px above the soldier's feet on screen, sampled 2 px inside each box's left
        // edge.
        int y = soldier.bounds[3] - GameWorld.cameraY - 10;
        assertTrue(hero.bounds[2] > soldier.bounds[0] + 2);
        assertEquals(SOLDIER, Play.pixel(soldier.bounds[0] - GameWorld.cameraX + 2, y));
        assertEquals(HERO, Play.pixel(hero.bounds[0] - GameWorld.cameraX + 2, y));
    }

    @Test
    public void cameraFollowsTheHeroAndRoomsClampIt() {
        Play.start(1);
        Unit hero = GameWorld.hero;
        // at the left edge the view stays at 0; walking, it follows a quarter view behind
        Play.frames(5);
        assertEquals(0, GameWorld.cameraX);
        Play.hold(Play.RIGHT, 8);
        assertTrue(GameWorld.cameraX > 0);
        Play.frames(20);
        assertEquals(hero.posX - 44, GameWorld.cameraX);
        assertEquals(hero.posY - 132, GameWorld.cameraY);

        // by the edge x 1760 of room A the view stays inside room A
        placeHero(1740, 239);
        assertSame(Unit.find(3), GameWorld.currentRoom);
        // The view is 176 px wide.
        assertTrue(GameWorld.cameraX + 176 <= 1760);
        // walking into room B (the arena) selects it, and the view jumps inside it
        Play.hold(Play.RIGHT, 4);
        assertTrue(hero.posX > 1760);
        assertSame(Unit.find(4), GameWorld.currentRoom);
        assertSame(Unit.find(4), GameWorld.boundaryUnit);
        // 1760 is room B's left edge.
        assertEquals(1760, GameWorld.cameraX);
    }

    // Inside a kind-1 zone the camera sits at the hero plus the zone's offset, still
    // clamped by the room.
    @Test
    public void cameraZoneOfKindOneOffsetsTheView() {
        Play.start(1);
        // zone 5 (x 1520..1760): the view sits at the hero plus (-88, -150) instead of (-44, -132)
        placeHero(1600, 239);
        // 1600 - 88 = 1512, and 239 - 150 = 89.
        assertEquals(1512, GameWorld.cameraX);
        assertEquals(89, GameWorld.cameraY);
        // the room still clamps it
        placeHero(1740, 239);
        // 1760 - 176 = 1584, the rightmost view inside room A.
        assertEquals(1760 - 176, GameWorld.cameraX);
    }

    @Test
    public void checkpointIsRestoredOnDeathAndTheExitLeadsToTheNextLevel() {
        Play.start(0);
        // walk through the checkpoint at x 180..200
        Play.press(Play.RIGHT);
        for (int i = 0; i < 30 && GameWorld.hero.posX < 200; i++) {
            Play.frames(1);
        }
        Play.release(Play.RIGHT);
        int savedX = GameWorld.hero.posX;
        assertEquals(GameWorld.getText(4), GameWorld.message);

        // fall into the pit: the game dies, then restarts at the checkpoint
        GameWorld.hero.posX = 640;
        GameWorld.hero.posY = 200;
        // 20 frames of falling reach DEAD, and 40 more restart the level.
        Play.frames(20);
        assertEquals(GameWorld.DEAD, GameWorld.mode);
        Play.frames(40);
        assertEquals(GameWorld.PLAY, GameWorld.mode);
        assertEquals(0, GameWorld.currentLevel);
        // at the x where it touched the checkpoint box, not at the level start (40)
        assertTrue(GameWorld.hero.posX >= 180 - 9 && GameWorld.hero.posX <= savedX);
        assertEquals(239, GameWorld.hero.posY);

        // the exit trigger at x 1190 wakes the exit, and the next level follows
        placeHero(1120, 239);
        Play.hold(Play.RIGHT, 10);
        assertEquals(GameWorld.LEVEL_DONE, GameWorld.mode);
        Play.frames(40);
        assertEquals(1, GameWorld.currentLevel);
        assertEquals(GameWorld.PLAY, GameWorld.mode);
        assertEquals(40, GameWorld.hero.posX);
    }

    @Test
    public void deathInThePitNearTheSoldierRestarts() {
        // the soldier patrols beside the pit while the dead hero is out of sight below the map
        Play.start(0);
        Play.find(11).setPos(520, 239);
        Play.heroAt(600, 239);
        Play.frames(5);
        GameWorld.hero.setPos(640, 200);
        // 60 frames cover both the death and the 40-update DEAD phase.
        Play.frames(60);
        assertEquals(GameWorld.PLAY, GameWorld.mode);
        assertEquals(0, GameWorld.currentLevel);
    }

    @Test
    public void deathRestartsFromTheSaveThatANewRunReadsBack() throws Exception {
        // no checkpoint yet: a death (over the spike pit) restarts the level at its start
        Play.start(1);
        placeHero(600, 239);
        GameWorld.hero.posX = 860;
        GameWorld.hero.posY = 230;
        for (int i = 0; i < 200 && GameWorld.mode != GameWorld.DEAD; i++) {
            Play.frames(1);
        }
        assertEquals(GameWorld.DEAD, GameWorld.mode);
        Play.frames(40);
        assertEquals(1, GameWorld.currentLevel);
        assertEquals(40, GameWorld.hero.posX);

        // checkpoint 48 of level 1 (x 1480..1500); the store gets it within a second
        placeHero(1490, 239);
        int x = GameWorld.hero.posX;
        DataInputStream in = null;
        // A wall-clock limit of 3 s, since the save reaches the store within a second of the
        // checkpoint.
        long end = System.currentTimeMillis() + 3000;
        while (in == null && System.currentTimeMillis() < end) {
            Play.frames(1);
            try {
                RecordStore store = RecordStore.openRecordStore("save", false);
                in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                store.closeRecordStore();
            } catch (Exception e) {
                // not written yet
            }
        }
        // level, checkpoint flag, 190 bytes of hero data, then the checkpoint: id, hero x, y
        assertNotNull(in);
        assertEquals(1, in.readInt());
        assertTrue(in.readBoolean());
        in.skipBytes(190);
        assertEquals(48, in.readShort());
        // Coordinates are stored as shorts, so x must stay within 32767.
        assertEquals(x, in.readShort());
        assertEquals(239, in.readShort());

        // a new run starts on the saved level, at the checkpoint
        readSave();
        // Cleared so that the posX checked below comes from the new start, not from the old hero.
        GameWorld.hero = null;
        Main.start();
        assertEquals(1, GameWorld.currentLevel);
        assertEquals(x, GameWorld.hero.posX);
    }

    @Test
    public void cameraStopsAtTheTopOfTheRoom() {
        Play.start(0);
        // on the high slab (y 100) the view would start 33 px above the room (and the map)
        placeHero(960, 99);
        assertEquals(99, GameWorld.hero.posY);
        assertEquals(0, GameWorld.cameraY);
    }
}
