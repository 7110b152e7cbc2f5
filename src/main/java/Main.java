import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows Screen and runs one frame of the game every Screen.frameTime ms.
 */
public final class Main extends MIDlet implements Runnable {
    private static Screen screen;
    private boolean running;

    protected void startApp() {
        // startApp runs again after every pause; only the first call builds the screen and starts
        // the frame thread.
        if (screen == null) {
            screen = new Screen();
            // The tables and the first area must exist before the thread runs its first step.
            start();
            running = true;
            new Thread(this).start();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            step();
            screen.repaint();
            // Blocks until paint has finished, so drawing never overlaps the changes of the next
            // step.
            screen.serviceRepaints();
            // Time left in the 50 ms frame: a 30 ms step sleeps 20. A slow frame does not sleep,
            // and the lost time is not made up.
            long wait = Screen.frameTime - (System.currentTimeMillis() - begin);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    // The per-type tables are built once, then the first level is loaded.
    static void start() {
        Unit.buildGroupTable();
        Unit.buildOffsetTables();
        GameWorld.loadArea(GameWorld.areaForId(0), false, false, false);
    }

    // One frame of play: keys, the units, the camera and transitions, then the off-screen units
    // are marked so that they skip drawing. Once the hero is dead the units stand still until the
    // restart.
    static void step() {
        Screen.updateKeys();
        if (GameWorld.mode != GameWorld.DEAD) {
            Unit.updateAll();
        }
        GameWorld.update();
        Unit.markAllSkipped(GameWorld.tick);
    }

    // Called by Screen.paint once Screen.graphics is set: the units in depth order (the tile layer
    // is drawn by the type-501 unit), then the HUD in the top 30 px.
    static void draw() {
        Graphics g = Screen.graphics;
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        Unit.drawAll();
        // Units may narrow the clip while drawing, so it is reset before the HUD is drawn.
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        g.setColor(0x202020);
        g.fillRect(0, 0, Screen.screenWidth, GameWorld.HUD_HEIGHT);
        // The hero's health, then the bar of a unit that shows one (type 56 with attributes[6] > 0).
        Unit hero = GameWorld.hero;
        if (hero != null && hero.stats != null) {
            g.setColor(0xFFFFFF);
            g.drawString(Math.max(0, hero.getHealth()) + "/" + hero.getMaxHealth(), 2, 2, Graphics.TOP | Graphics.LEFT);
        }
        // The list ends at the first null slot or at the end of the array.
        for (int i = 0; i < Unit.updatedUnits.length && Unit.updatedUnits[i] != null; i++) {
            if (Unit.updatedUnits[i].type == 56) {
                Unit.updatedUnits[i].drawHealthBar();
            }
        }
        if (GameWorld.message != null) {
            g.setColor(0xFFFF00);
            g.drawString(GameWorld.message, 2, 16, Graphics.TOP | Graphics.LEFT);
        }
    }
}
