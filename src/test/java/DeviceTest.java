import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Devices of the levels: platforms, blocks, the spring, breakable walls, triggers, levers, switches, messages. */
public class DeviceTest {

    /** How many floating labels (type -13) show level text `id`. */
    private static int labels(int id) {
        int n = 0;
        // Labels are on list 3 only.
        for (Unit u = Unit.lists[3]; u != null; u = u.nextInList) {
            n += u.type == -13 && u.stats[0] == id ? 1 : 0;
        }
        return n;
    }

    // The moving platform over the spike pit carries the hero standing on it.
    @Test
    public void platformCarriesTheHero() {
        Play.start(1);
        Unit platform = Unit.find(40);
        Unit hero = Play.heroAt(830, 200);
        Play.frames(40);
        assertTrue("the platform moved", platform.posX > 860);
        // The rider keeps a fixed offset from the platform: 8 px left of it and 13 px above.
        assertEquals("the hero stands on the platform", platform.posX - 8, hero.posX);
        assertEquals(platform.posY - 13, hero.posY);
    }

    // A platform with flag 2 moves only with the hero aboard; left, it goes back to its
    // first waypoint and waits there, also on a level track.
    @Test
    public void platformLeftByTheHeroGoesBackToItsStart() {
        Play.start(1);
        Unit platform = Unit.find(40);
        // Flag 2 is set on the loaded unit before the hero boards it.
        platform.attrFlags |= 2;
        Play.heroAt(830, 200);
        Play.frames(40);
        assertTrue("the platform moved", platform.posX > 860);
        // The hero stands on the ground at 239, off the platform.
        Play.heroAt(790, 239);
        Play.frames(80);
        // 830 is the platform's first waypoint, where it now waits.
        assertEquals(830, platform.posX);
    }

    // The lift takes the hero standing on it up to its upper stop and back home.
    @Test
    public void liftRidesUpAndBack() {
        Play.start(1);
        Unit lift = Unit.find(51);
        Unit hero = Play.heroAt(1720, 200);
        Play.frames(10);
        // Home is read after 10 frames, once the lift has settled.
        int home = lift.posY;
        Play.hold(Play.UP, 2);
        Play.frames(30);
        assertEquals("the upper stop", 155, lift.posY);
        // As on the platform, the rider stands 13 px above the lift.
        assertEquals("the hero rode up", lift.posY - 13, hero.posY);
        Play.hold(Play.DOWN, 2);
        Play.frames(30);
        assertEquals(home, lift.posY);
        assertEquals(239, hero.posY);
    }

    // The movable block is solid to the hero: walking into it, the hero climbs onto it.
    @Test
    public void blockStopsAndBearsTheHero() {
        Play.start(1);
        Unit block = Unit.find(13);
        Unit hero = Play.heroAt(510, 239);
        Play.hold(Play.RIGHT, 8);
        assertEquals(540, block.posX);
        // The hero's y is one more than the block's top bound, so he stands on it.
        assertEquals(block.bounds[1] + 1, hero.posY);
    }

    // The spring pad launches the hero upward.
    @Test
    public void springLaunchesTheHero() {
        Play.start(1);
        Unit hero = Play.heroAt(1500, 239);
        Play.press(Play.RIGHT);
        int top = hero.posY;
        for (int i = 0; i < 20; i++) {
            Play.frames(1);
            top = Math.min(top, hero.posY);
        }
        Play.release(Play.RIGHT);
        // From y 239, a top under 140 is more than 99 px up.
        assertTrue("launched 100 px up, got " + top, top < 140);
    }

    // The breakable wall breaks when shot, its 2x2 cells clear and it leaves the level.
    @Test
    public void wallBreaksWhenShot() {
        Play.start(0);
        Play.heroAt(440, 239);
        Play.frames(3);
        // With 20 px tiles, cells 24..25 by 10..11 cover x 480..520, y 200..240.
        assertEquals(20, GameWorld.getTile(24, 10));
        assertEquals(20, GameWorld.getTile(25, 11));
        Play.hold(Play.FIRE, 2);
        Play.frames(10);
        for (int c = 24; c <= 25; c++) {
            for (int r = 10; r <= 11; r++) {
                assertEquals("cell " + c + "," + r, 0, GameWorld.getTile(c, r));
            }
        }
        assertTrue("the wall is removed", Unit.find(13).hasStateFlag(4096));
    }

    // The hero entering trigger zone 10 shows level text 1 as a floating label.
    @Test
    public void triggerZoneShowsText() {
        Play.start(0);
        assertEquals(0, labels(1));
        Play.hold(Play.RIGHT, 6);
        assertEquals(1, labels(1));
    }

    // The lever, pulled, shows the timed device and crumbles the decoration (triggers 100,
    // 101); after a7 = 5 s it returns home and trigger 102 hides the device again.
    @Test
    public void leverFiresItsTriggersAndReturns() {
        Play.start(0);
        Unit lever = Unit.find(15);
        Unit device = Unit.find(17);
        Unit decoration = Unit.find(16);
        Play.heroAt(820, 239);
        Play.frames(3);
        // Flag 32 is hidden.
        assertTrue(device.hasStateFlag(32));
        Play.hold(Play.FIRE, 2);
        Play.frames(20);
        assertEquals(2, lever.state);
        assertTrue("device shown", !device.hasStateFlag(32));
        assertTrue("decoration crumbled", decoration.hasStateFlag(4096));
        // 23 frames after the pull plus 80 is under a7 = 5 s = 100 frames at 20 fps, so the lever
        // is still out.
        Play.frames(80);
        assertEquals(2, lever.state);
        Play.frames(30);
        // After 133 frames it is home, and 102 has fired.
        assertEquals(0, lever.state);
        assertTrue("device hidden again", device.hasStateFlag(32));
    }

    // The wall switch closes when shot from across the room.
    @Test
    public void wallSwitchClosesWhenShot() {
        Play.start(0);
        Unit wallSwitch = Unit.find(23);
        Play.heroAt(1140, 239);
        Play.frames(3);
        assertEquals(2, wallSwitch.state);
        Play.hold(Play.FIRE, 2);
        Play.frames(15);
        // State 2 is open and 4 is closed.
        assertEquals(4, wallSwitch.state);
    }

    // Holding # in switch trigger 15 shows text 2 and the hidden scenery 16.
    @Test
    public void switchTriggerHeldWithPound() {
        Play.start(1);
        Unit scenery = Unit.find(16);
        Play.heroAt(710, 239);
        Play.frames(3);
        assertTrue(scenery.hasStateFlag(32));
        Play.hold(Canvas.KEY_POUND, 5);
        Play.frames(2);
        assertEquals(1, labels(2));
        assertTrue("scenery shown", !scenery.hasStateFlag(32));
    }

    // Rules under the labels: a finished label at the head of list 3 is reused for the next
    // one, and the game goes on (the level-1 welcome label, then the switch's).
    @Test(timeout = 20000)
    public void finishedLabelReusedAtListHead() {
        Play.start(1);
        Play.hold(Play.RIGHT, 3);
        Play.frames(100);
        // This precondition makes the next label take the reuse path at the list head.
        assertTrue("the welcome label is finished", Unit.lists[3].type == -13 && Unit.lists[3].hasStateFlag(4096));
        Play.heroAt(710, 239);
        Play.frames(3);
        Play.hold(Canvas.KEY_POUND, 5);
        int tick = GameWorld.tick;
        Play.frames(5);
        // Exactly 5 ticks in 5 frames shows the game did not stall; the timeout catches a hang.
        assertEquals(tick + 5, GameWorld.tick);
        assertEquals(1, labels(2));
    }

    // A kept message stays up until FIRE, or keypad 5, closes it.
    @Test
    public void messageBoxClosedWithFire() {
        Play.start(0);
        GameWorld.showMessage("HELLO", true, false, false);
        Play.frames(100);
        // 100 frames are 5 s, and a kept message is still up.
        assertEquals("HELLO", GameWorld.message);
        Play.hold(Play.FIRE, 2);
        assertNull(GameWorld.message);
        GameWorld.showMessage("HELLO", true, false, false);
        // Keypad 5 closes it too.
        Play.hold(Canvas.KEY_NUM5, 2);
        assertNull(GameWorld.message);
    }

    // Rules under the triggers: a one-shot zone fires once only; the lever ignores a second
    // shot while its lock counts down, and takes one after it, returning early and firing 102.
    @Test
    public void oneShotTriggerAndLeverLock() {
        Play.start(0);
        Play.hold(Play.RIGHT, 6);
        Play.hold(Play.LEFT, 6);
        Play.hold(Play.RIGHT, 6);
        // In, out and in again shows text 1 only once.
        assertEquals(1, labels(1));

        Unit lever = Unit.find(15);
        Unit device = Unit.find(17);
        Play.heroAt(820, 239);
        Play.frames(3);
        Play.hold(Play.FIRE, 2);
        Play.frames(3);
        // The second shot comes about 5 frames after the first, inside the 10-tick lock.
        Play.hold(Play.FIRE, 2);
        Play.frames(10);
        assertEquals("locked: the second shot is ignored", 2, lever.state);
        Play.frames(10);
        Play.hold(Play.FIRE, 2);
        Play.frames(20);
        // Home after 20 frames, well before the 100 of a full wait.
        assertEquals("back home early", 0, lever.state);
        assertTrue(device.hasStateFlag(32));
    }

    // Rules under the switch trigger: standing in it does nothing without #; it fires once per
    // hold, and re-arms (flag 16) only after the hero has left its box.
    @Test
    public void switchTriggerNeedsPoundAndRearms() {
        Play.start(1);
        Play.heroAt(710, 239);
        Play.frames(10);
        assertEquals(0, labels(2));
        Play.hold(Canvas.KEY_POUND, 10);
        // A second hold without leaving the box must not fire.
        Play.hold(Canvas.KEY_POUND, 5);
        assertEquals("once until the hero leaves", 1, labels(2));
        Play.hold(Play.LEFT, 5);
        Play.hold(Play.RIGHT, 5);
        Play.hold(Canvas.KEY_POUND, 5);
        assertEquals("re-armed", 2, labels(2));
    }
}
