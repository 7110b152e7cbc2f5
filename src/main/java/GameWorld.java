import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;

/**
 * The game's state: the level and its tile map, the camera, level loading, the checkpoint save,
 * text, sound and the screen modes. Everything is static. The MIDlet starts the game with
 * loadArea(areaForId(0), false, false, false) and calls update() once per frame after
 * Unit.updateAll().
 */
final class GameWorld {
    // Game modes (mode): 17 in play, 24 dead (restart follows), 25 demo, 26 level finished
    static final int PLAY = 17;
    static final int DEAD = 24;
    static final int LEVEL_DONE = 26;

    // Height of the HUD over the top of the view; the camera may go that far above the map
    static final int HUD_HEIGHT = 30;

    // Frames a finished level or a death waits before the next load
    private static final int END_DELAY = 40;

    private static final String STORE = "save";

    // ---- level state ----
    static int currentLevel;
    static int[] levelModes = new int[1];
    static int levelCount;
    static int mode;
    // mirror of mode, read by the lift (25 = demo, no lift sound)
    static int modeMirror;
    static int tick;
    static Unit hero;
    static Unit currentRoom;
    static Unit stage;
    static Unit attackZone;
    static Unit hoverTarget;
    static Unit boundaryUnit;
    static Unit aimSource;
    static Unit controlledUnit;
    static Unit view;
    static Unit selection;
    static Unit pendingSelection;
    static Object layerList;
    static boolean startAtCheckpoint;
    static int roomCounter;
    static int levelTimer;
    static int comboTimer;
    static int comboCount;
    static boolean comboActive;
    static int eventCount;
    static long lastEventTime = -86065491;
    static int dropCount;
    static int[] results = new int[1];
    static int slot;
    static int menuState;
    static int menuTimer;
    static int[] emptyBox = new int[4];

    // debug switches
    static boolean showDebug;
    static boolean controlHovered;
    static boolean freeMove;
    static boolean overlayHidden;

    // set while gravity points up; the renderer may flip the view
    static boolean gravityInverted;

    // ---- screen modes and transitions ----
    // 27 while a room transition runs, 29 for the script flash, 0 otherwise
    static int screenMode;
    private static int screenTimer;
    private static int modeTimer;
    static boolean transitioning;
    static boolean transitionPending;
    static int transitionTarget;
    private static int transitionTimer;
    private static int pendingArea = -1;
    private static boolean pendingKeep;
    private static boolean pendingRestore;
    private static boolean pendingSave;

    // ---- tile map ----
    private static int[] map;
    private static int mapCols;
    private static int mapRows;
    static int worldWidth;
    static int worldHeight;

    // ---- camera ----
    static int cameraX;
    static int cameraY;
    // camera record {x, y, lock mode, speed} of the last follow request; zones read and clamp it
    static int[] camera = new int[4];
    // camera[0] once a room has read the record this frame
    private static final int RECORD_READ = Integer.MIN_VALUE / 2;
    private static int recordX;
    static int cameraYIndex = 1;
    static int cameraLockIndex = 2;
    static int cameraParamIndex = 3;
    static int[] viewRect = new int[4];
    static int[] worldBounds = new int[4];
    static int lastTrackX = -86065491;
    static int followSpeed;
    static int panSpeed;
    static int viewBottom;
    // The camera unit: its updateCamera places the view. cameraMover, cameraStatus and focusUnit
    // are the same unit; its attrFlags 2 and 4 say that the view pans across or up and down.
    static Unit cameraUnit;
    static Unit cameraMover;
    static Unit cameraStatus;
    static Unit focusUnit;
    private static int targetX;
    private static int targetY;
    private static int cameraSpeed;
    private static int restX;
    // tick of the last zone or lift placement; a follow request in the same tick is ignored
    private static int placedTick = -1;
    private static int lastPanSpeed;
    private static int panPos;
    private static int shakeTimer;
    private static int shakeSize;
    private static boolean shakeAcross;
    private static int shakeOffset;

    // ---- rooms and zones ----
    private static Unit room;
    private static Unit mapUnit;
    private static Unit zone;
    private static boolean zoneMode;
    // boss whose health bar the HUD draws this frame (null = none)
    static Unit tracked;
    private static int trackedTick;

    // ---- checkpoint and save ----
    // 42 stat ints at 0..164, flags 168, attrFlags 172, two flag words 176/180, play time 184, collected 188
    static byte[] saveData = new byte[190];
    static long playTime;
    static int savedStage;
    // copy of Unit.checkpointBuffer taken at the checkpoint: id, hero x, y, order, attribute 7, facing, options
    private static byte[] checkpoint = new byte[64];
    private static int saveLevel = -1;
    private static boolean checkpointSaved;
    private static Vector unitRecords = new Vector();
    private static Vector itemRecords = new Vector();
    private static boolean saveDirty;
    private static long lastSaveTime;
    private static int lastCheckpointId = -1;

    // ---- text, sound, drawing ----
    private static Hashtable texts = new Hashtable();
    // message line drawn by the HUD (null = none)
    static String message;
    static boolean messageTop;
    private static int messageTimer;
    private static int soundTick = -1;
    private static int[][] clips = new int[4][4];
    private static int clipDepth;

    static Frame[] frames = new Frame[80];
    private static Level[] levels;
    private static boolean started;

    /** One level of /levels.txt. */
    private static final class Level {
        int mode;
        int cols;
        int rows;
        boolean start;
        int[] tiles;
        int rowCount;
        Vector units = new Vector();
        Vector triggers = new Vector();
        int[] rooms = new int[0];
    }

    private GameWorld() {
    }

    // ---- Start-up and level loading ----

    // Loads the frames, the texts, the level table and the save, once.
    private static void init() {
        // init runs once. areaForId and loadArea both call it, whichever comes first.
        if (started) {
            return;
        }
        started = true;
        // Frame.load reads /sprites.txt on its first call.
        for (int i = 0; i < frames.length; i++) {
            frames[i] = Frame.load(i);
        }
        Vector lines = readLines("/text.txt");
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            String[] words = split(line);
            // The first word must be a number, or NumberFormatException leaves init with `started`
            // already set.
            texts.put(textKey(0, Integer.parseInt(words[0])), restAfter(line, 1));
        }
        readLevels();
        cameraUnit = new Unit();
        cameraMover = cameraUnit;
        cameraStatus = cameraUnit;
        focusUnit = cameraUnit;
        mapUnit = new Unit();
        mapUnit.bounds = new int[4];
        // readSave checks the saved level against levelCount and levels, so it must follow
        // readLevels.
        readSave();
    }

    private static void readLevels() {
        Vector lines = readLines("/levels.txt");
        Vector found = new Vector();
        Level lv = null;
        int index = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            String[] w = split(line);
            try {
                if (w[0].equals("level")) {
                    lv = new Level();
                    index = Integer.parseInt(w[1]);
                    lv.mode = Integer.parseInt(w[2]);
                    lv.cols = Integer.parseInt(w[3]);
                    lv.rows = Integer.parseInt(w[4]);
                    lv.start = w.length > 5 && w[5].equals("1");
                    lv.tiles = new int[lv.cols * lv.rows];
                    // Level numbers may skip. The gaps stay null, and areaForId returns -1 for
                    // them.
                    while (found.size() <= index) {
                        found.addElement(null);
                    }
                    found.setElementAt(lv, index);
                } else if (lv == null) {
                    // A line outside a level block fails like a bad number, reported with its
                    // text.
                    throw new RuntimeException();
                } else if (w[0].equals("row")) {
                    // A short row leaves zeros; extra words are ignored. More rows than declared
                    // run past tiles and fail as a levels.txt error.
                    for (int c = 0; c < lv.cols && c + 1 < w.length; c++) {
                        lv.tiles[lv.rowCount * lv.cols + c] = Integer.parseInt(w[c + 1]);
                    }
                    lv.rowCount++;
                } else if (w[0].equals("unit")) {
                    lv.units.addElement(numbers(w));
                } else if (w[0].equals("trigger")) {
                    lv.triggers.addElement(numbers(w));
                } else if (w[0].equals("rooms")) {
                    lv.rooms = new int[w.length - 1];
                    for (int k = 1; k < w.length; k++) {
                        lv.rooms[k - 1] = Integer.parseInt(w[k]);
                    }
                } else if (w[0].equals("text")) {
                    // Text lines are only accepted inside a level block; after "end", lv is null
                    // and the line fails. The bank is 1 + that level's number.
                    texts.put(textKey(1 + index, Integer.parseInt(w[1])), restAfter(line, 2));
                } else if (w[0].equals("end")) {
                    lv = null;
                }
            } catch (RuntimeException e) {
                throw new RuntimeException("levels.txt: " + line);
            }
        }
        levelCount = found.size();
        levels = new Level[levelCount];
        found.copyInto(levels);
        // There is at least one entry, so getTile can read levelModes[currentLevel] even with no
        // levels.
        levelModes = new int[Math.max(1, levelCount)];
        for (int i = 0; i < levelCount; i++) {
            if (levels[i] != null) {
                levelModes[i] = levels[i].mode;
            }
        }
        results = new int[Math.max(1, levelCount)];
    }

    // Words 1.. of a "unit"/"trigger" line as ints: [0] type, then the attributes
    private static int[] numbers(String[] w) {
        int[] values = new int[w.length - 1];
        for (int i = 1; i < w.length; i++) {
            values[i - 1] = Integer.parseInt(w[i]);
        }
        return values;
    }

    /** The level index for an area id, or -1 when the level data has no such level. */
    static int areaForId(int id) {
        init();
        if (id >= 0 && id < levelCount && levels[id] != null) {
            return id;
        }
        return -1;
    }

    /**
     * Switches to level `area`. keepHero carries the hero's stats and attrFlags over; restore
     * continues from the save when it belongs to that level (checkpoint units and position, hero
     * stats); save writes the new level's start as the save. The first call loads at once (and
     * resumes a saved game); later calls, made by triggers during the frame, load at update().
     */
    static void loadArea(int area, boolean keepHero, boolean restore, boolean save) {
        init();
        // the first level of a run is the saved one, when there is a save
        if (hero == null && saveLevel >= 0) {
            // A run always begins in the saved level, whatever area was asked for.
            area = saveLevel;
            restore = true;
        }
        if (area < 0) {
            return;
        }
        // Later calls only queue the load. update() performs it at its start, after Unit.updateAll
        // has finished the frame.
        if (hero == null) {
            load(area, keepHero, restore, save);
            return;
        }
        pendingArea = area;
        pendingKeep = keepHero;
        pendingRestore = restore;
        pendingSave = save;
        transitioning = true;
    }

    private static void load(int index, boolean keepHero, boolean restore, boolean save) {
        Level lv = levels[index];
        int[] carried = null;
        int carriedEnergy = 0;
        if (keepHero && hero != null && hero.stats != null) {
            // The stats are copied before resetAll and removeAll drop the old hero.
            carried = new int[hero.stats.length];
            System.arraycopy(hero.stats, 0, carried, 0, carried.length);
            carriedEnergy = hero.attrFlags;
        }
        // A save of another level is not restored. Without a checkpoint, restore does only event
        // -2, at the level's start position.
        restore = restore && saveLevel == index;
        boolean atCheckpoint = restore && checkpointSaved;

        Unit.resetAll();
        Unit.removeAll();
        hero = null;

        currentLevel = index;
        slot = index;
        startAtCheckpoint = lv.start;
        mapCols = lv.cols;
        mapRows = lv.rows;
        map = new int[lv.tiles.length];
        System.arraycopy(lv.tiles, 0, map, 0, map.length);
        worldWidth = mapCols * 20;
        worldHeight = mapRows * 20;
        mapUnit.bounds[2] = worldWidth - 1;
        mapUnit.bounds[3] = worldHeight - 1;
        // The last slot of roomIds is kept for the -1 end marker; extra rooms are dropped.
        int roomCount = Math.min(lv.rooms.length, Unit.roomIds.length - 1);
        for (int i = 0; i < roomCount; i++) {
            Unit.roomIds[i] = lv.rooms[i];
        }
        Unit.roomIds[roomCount] = -1;

        // level objects go to list 1, triggers to list 2; each gets its own copy of the data
        for (int i = 0; i < lv.units.size(); i++) {
            int[] line = (int[]) lv.units.elementAt(i);
            Unit.spawn(line[0], attributes(line));
        }
        for (int i = 0; i < lv.triggers.size(); i++) {
            int[] line = (int[]) lv.triggers.elementAt(i);
            Unit.create(line[0], attributes(line));
        }
        hero = Unit.player;
        controlledUnit = hero;
        view = hero;
        aimSource = hero;

        if (atCheckpoint) {
            // Records and the hero's position are applied before restartAll, so the set-up of
            // event -1 starts from them.
            applyRecords();
            if (hero != null) {
                hero.posX = Screen.readShort(checkpoint, 2);
                hero.posY = Screen.readShort(checkpoint, 4);
                if (Screen.readShort(checkpoint, 10) == 1) {
                    hero.flags |= 1;
                } else {
                    hero.flags &= ~1;
                }
            }
        }
        // event -1 sets every unit up (the hero places the camera); -2 then restores the hero
        Unit.restartAll(0);
        if (hero != null) {
            if (restore) {
                hero.handleEvent(-2, 0, 0);
                if (atCheckpoint && levelModes[index] == 2) {
                    restoreScrollState();
                }
            } else if (carried != null && hero.stats != null) {
                System.arraycopy(carried, 0, hero.stats, 0, Math.min(carried.length, hero.stats.length));
                hero.attrFlags = carriedEnergy;
            }
            room = roomAt(hero.posX, hero.posY);
            if (room != null) {
                Unit.focusRoomAtHero();
                Unit.collectRoomUnits();
            }
        }
        refreshZones();
        refreshView();
        changeState(PLAY);
        if (save) {
            saveLevelStart();
        }
        Unit.requestReset();
    }

    // Attributes of a level line, padded with zeros so that unused slots read 0
    private static int[] attributes(int[] line) {
        // Slots are padded to at least 32. A line of a type and 5 values gives 32 attributes, the
        // first 5 set.
        int[] attrs = new int[Math.max(32, line.length - 1)];
        System.arraycopy(line, 1, attrs, 0, line.length - 1);
        return attrs;
    }

    /** Called before an area change: starts the room transition screen. */
    static void prepareTransition() {
        playEffect(27);
        transitioning = true;
    }

    /**
     * Script transition to the area in transitionTarget: shows text `id` of text bank `bank`
     * (when there is one), then loads the area after `time` frames (20 when 0), keeping the hero.
     */
    static void startTransition(int kind, int bank, int id, int time) {
        String text = lookupString(bank, id);
        if (text.length() > 0) {
            showNotice(text);
        }
        // A time of 0 or less waits 20 frames.
        transitionTimer = time > 0 ? time : 20;
        transitionPending = true;
        transitioning = true;
    }

    static void changeState(int newMode) {
        // repeated requests (the dying hero asks every frame) keep the timer running
        if (mode != newMode) {
            mode = newMode;
            modeMirror = newMode;
            modeTimer = 0;
            if (newMode == DEAD) {
                showNotice(getText(3));
            }
        }
    }

    /** Type 500 reached: the level is finished and the next one follows. */
    static void finishLevel() {
        if (mode != LEVEL_DONE) {
            changeState(LEVEL_DONE);
            showNotice(getText(2));
        }
    }

    private static void nextLevel() {
        int next = currentLevel + 1;
        if (next < levelCount && levels[next] != null) {
            load(next, true, false, true);
            return;
        }
        // the last level is done: the save is dropped and a new game starts
        deleteSave();
        playTime = 0;
        savedStage = 0;
        load(0, false, false, false);
        showNotice(getText(5));
    }

    // ---- Per frame ----

    /** The world's part of a frame; the MIDlet calls it after Unit.updateAll(). */
    static void update() {
        if (pendingArea >= 0) {
            int area = pendingArea;
            pendingArea = -1;
            load(area, pendingKeep, pendingRestore, pendingSave);
        }
        if (screenTimer > 0 && --screenTimer == 0) {
            screenMode = 0;
        }
        if (transitionPending && transitionTimer > 0 && --transitionTimer == 0) {
            transitionPending = false;
            // hero is set here, so loadArea only queues the load for the next update(). An unknown
            // area gives -1 and nothing loads.
            loadArea(areaForId(transitionTarget), true, false, true);
        }
        // After 40 frames of DEAD, the load restores the checkpoint only when the save belongs to
        // this level; otherwise it is the level's start.
        if (mode == DEAD && ++modeTimer >= END_DELAY) {
            // back to the last save of this level, or to the level's start
            load(currentLevel, false, true, false);
        } else if (mode == LEVEL_DONE && ++modeTimer >= END_DELAY) {
            nextLevel();
        }
        // a frame in which nothing wrote the record after the room read it keeps the record
        if (camera[0] == RECORD_READ) {
            camera[0] = recordX;
        }
        if (hero != null) {
            followRooms();
            refreshZones();
            stepCamera();
            levelTimer++;
            roomCounter++;
            menuTimer++;
            if (mode == PLAY) {
                playTime += Screen.frameTime;
            }
        }
        if (messageTimer > 0 && --messageTimer == 0) {
            message = null;
        } else if (messageTimer < 0 && (Screen.isPressed(5) || Screen.isPressed(11))) {
            message = null;
            messageTimer = 0;
        }
        // The test runs before tick++, so a track call during this frame keeps the bar.
        if (trackedTick != tick) {
            tracked = null;
        }
        // a checkpoint is written once its records are complete, at most once a second
        if (saveDirty && now() - lastSaveTime >= 1000) {
            saveDirty = false;
            lastSaveTime = now();
            writeSave();
        }
        // Recomputed every frame, so a flag set earlier lasts only while a load, the transition
        // screen or a script transition is pending.
        transitioning = pendingArea >= 0 || screenMode == 27 || transitionPending;
        tick++;
    }

    // The hero's room: entering another room selects it and rebuilds the room's unit set.
    private static void followRooms() {
        // Room bounds are inclusive on all four sides.
        if (room != null && inside(hero.posX, hero.posY, room.bounds)) {
            return;
        }
        room = roomAt(hero.posX, hero.posY);
        if (room != null) {
            Unit.enterRoomAt(hero.posX, hero.posY);
            Unit.collectRoomUnits();
        }
    }

    private static Unit roomAt(int x, int y) {
        // roomIds ends at -1, and the first room in list order that holds the point wins.
        for (int i = 0; i < Unit.roomIds.length && Unit.roomIds[i] != -1; i++) {
            Unit r = Unit.find(Unit.roomIds[i]);
            if (r != null && inside(x, y, r.bounds)) {
                return r;
            }
        }
        return null;
    }

    private static boolean inside(int x, int y, int[] r) {
        return r != null && x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
    }

    // The arena and attack zone are the zone in zone mode, else the room, else the whole map.
    private static void refreshZones() {
        // The choice is zone in zone mode, else the room, else the whole map. mapUnit spans
        // 0..width-1 and 0..height-1.
        stage = zoneMode && zone != null ? zone : room != null ? room : mapUnit;
        attackZone = stage;
        hoverTarget = room;
        boundaryUnit = room;
    }

    /** True while no room holds the hero: then every unit of the level is updated. */
    static boolean isOutsideRooms() {
        return room == null;
    }

    /** Zone flag 64: the zone entered becomes the arena. */
    static void applyZoneMode() {
        zoneMode = true;
        zone = currentRoom;
        refreshZones();
    }

    static void resetZoneMode() {
        zoneMode = false;
        zone = null;
        refreshZones();
    }

    /** The boss calls this every tick; the HUD draws its health bar while it does. */
    static void track(Unit boss) {
        tracked = boss;
        trackedTick = tick;
    }

    static void setFocus(Unit unit) {
        // null falls back to the camera unit, so focusUnit is never null after init.
        focusUnit = unit != null ? unit : cameraUnit;
    }

    // Level reset hooks (Unit.resetAll)
    static void resetWorld() {
        room = null;
        zone = null;
        zoneMode = false;
        currentRoom = null;
        roomCounter = 0;
        tracked = null;
        transitionPending = false;
        transitionTimer = 0;
        modeTimer = 0;
        shakeTimer = 0;
        gravityInverted = false;
    }

    static void clearLayers() {
        clearMessages();
        clipDepth = 0;
    }

    static boolean forceRedraw() {
        return screenMode != 0 || mode != PLAY;
    }

    static void onGravityInverted() {
        gravityInverted = true;
    }

    static void onGravityNormal() {
        gravityInverted = false;
    }

    /** Starts screen effect `effect` (27 room transition, 29 flash) for a few frames. */
    static void playEffect(int effect) {
        screenMode = effect;
        screenTimer = 12;
    }

    static void triggerEffect(int effect) {
        playEffect(effect);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    // ---- Tile map ----

    /** Tile code of cell (cx, cy). Above the map is empty; the sides and the bottom are walls. */
    static int getTile(int cx, int cy) {
        if (cy < 0) {
            return 0;
        }
        if (map == null || cx < 0 || cx >= mapCols || cy >= mapRows) {
            // Outside the sides and the bottom reads as solid: tile 1 on mode-2 levels, 20
            // elsewhere. Above the map reads empty.
            return levelModes[currentLevel] == 2 ? 1 : 20;
        }
        return map[cy * mapCols + cx];
    }

    static void setTile(int cx, int cy, int value) {
        if (map != null && cx >= 0 && cx < mapCols && cy >= 0 && cy < mapRows) {
            map[cy * mapCols + cx] = value;
        }
    }

    /** Explosion quake: the view shakes by `size` px for `time` frames, across or up and down. */
    static void startShake(int time, int size, boolean across) {
        shakeTimer = time;
        shakeSize = size;
        shakeAcross = across;
    }

    // ---- Camera ----

    /**
     * Moves the camera toward (x, y) by at most `speed` px a frame (0 = stay). Speed -1 places it
     * at once, and so do lock bits 1 (x) and 2 (y). source 0 is the follow of a unit, 1 a zone,
     * 2 a warp, 3 the lift; a zone or lift placement wins over the follow in the same frame.
     */
    static void moveCamera(int x, int y, int speed, int lock, int source) {
        // A kind-1 zone writes its offset into the record after the room has placed the camera:
        // the follow leaves it there for the room to clamp in the next frame.
        if (source == 0 && placedTick == tick && camera[0] != RECORD_READ) {
            return;
        }
        // Zones and the lift never write the record. A follow or a warp does, even in a tick where
        // a zone has placed the camera and marked the record read.
        if (source != 1 && source != 3) {
            camera[0] = x;
            camera[cameraYIndex] = y;
            camera[cameraLockIndex] = lock;
            camera[cameraParamIndex] = speed;
        }
        // The follow then leaves the target alone. Only the record changes, for the room to read
        // next frame.
        if (source == 0 && placedTick == tick) {
            return;
        }
        if (source == 1 || source == 3) {
            placedTick = tick;
        }
        // The zone's x is parked in recordX. update() puts it back when nothing writes the record
        // again this frame.
        if (source == 1 && camera[0] != RECORD_READ) {
            recordX = camera[0];
            camera[0] = RECORD_READ;
        }
        targetX = clampX(x);
        targetY = clampY(y);
        cameraSpeed = speed;
        // Speed -1 or a lock bit snaps that axis. Otherwise stepCamera moves toward the target by
        // cameraSpeed a frame, and speed 0 never moves.
        if (speed < 0 || (lock & 1) != 0) {
            cameraX = targetX;
        }
        if (speed < 0 || (lock & 2) != 0) {
            cameraY = targetY;
        }
        syncView();
    }

    /** The lift keeps y (world px) in the middle of the view. */
    static void trackVertical(int y, int flag) {
        // Lock bit 2 snaps y at once; x keeps the current camera x.
        moveCamera(cameraX, y - Settings.VIEW_HALF_HEIGHT, 0, 2, 3);
    }

    /** Re-syncs the view after a camera jump: the camera stays where it is now. */
    static void refreshView() {
        cameraX = clampX(cameraX);
        cameraY = clampY(cameraY);
        targetX = cameraX;
        targetY = cameraY;
        restX = targetX;
        syncView();
    }

    static void resetCamera() {
        cameraX = 0;
        cameraY = 0;
        targetX = 0;
        targetY = 0;
        restX = 0;
        cameraSpeed = 0;
        followSpeed = 0;
        lastTrackX = -86065491;
        placedTick = -1;
        panSpeed = 0;
        lastPanSpeed = 0;
        shakeOffset = 0;
        for (int i = 0; i < camera.length; i++) {
            camera[i] = 0;
        }
        if (cameraUnit != null) {
            cameraUnit.attrFlags = 0;
            cameraUnit.posX = 0;
            cameraUnit.posY = 0;
        }
        syncView();
    }

    // One camera step a frame, then panning and the quake.
    private static void stepCamera() {
        // the quake offset of the last frame is taken back first
        if (shakeAcross) {
            // Removing last frame's quake offset first keeps it out of the camera position; the
            // last offset is removed even after the timer reaches 0.
            cameraX -= shakeOffset;
        } else {
            cameraY -= shakeOffset;
        }
        shakeOffset = 0;
        if (cameraSpeed > 0) {
            cameraX += step(targetX - cameraX, cameraSpeed);
            cameraY += step(targetY - cameraY, cameraSpeed);
        }
        // the speed ramp starts again once the camera has caught a target that stopped
        if (cameraX == targetX && cameraY == targetY && targetX == restX) {
            followSpeed = 0;
        }
        restX = targetX;
        pan();
        if (shakeTimer > 0) {
            shakeTimer--;
            // The sign alternates each frame. With timer 3 and size 4, the offsets are +4, -4, +4,
            // then 0 once it is taken back.
            shakeOffset = (shakeTimer & 1) == 0 ? shakeSize : -shakeSize;
            if (shakeAcross) {
                cameraX += shakeOffset;
            } else {
                cameraY += shakeOffset;
            }
        }
        syncView();
    }

    // Script action 14 sets panSpeed: the view then scrolls by it every frame, up and down unless
    // the camera unit has flag 2 (across). Leaving the room clears the flags and ends the pan.
    private static void pan() {
        if (panSpeed != lastPanSpeed) {
            lastPanSpeed = panSpeed;
            // With neither direction flag set, a pan goes up and down (flag 4). With both flags
            // cleared, the pan stops at the test below.
            if (panSpeed != 0 && (cameraUnit.attrFlags & 6) == 0) {
                cameraUnit.attrFlags |= 4;
            }
            // panPos is taken from the camera only when the speed changes, so the pan keeps its
            // own position between frames.
            panPos = (cameraUnit.attrFlags & 2) != 0 ? cameraX : cameraY;
        }
        if (panSpeed == 0 || (cameraUnit.attrFlags & 6) == 0) {
            return;
        }
        if ((cameraUnit.attrFlags & 2) != 0) {
            panPos = clampX(panPos + panSpeed);
            cameraX = panPos;
            targetX = panPos;
        } else {
            panPos = clampY(panPos + panSpeed);
            cameraY = panPos;
            targetY = panPos;
        }
    }

    /**
     * Distance 7 at speed 3 moves 3; distance -2 moves -2 and reaches the target.
     */
    private static int step(int distance, int speed) {
        if (distance > speed) {
            return speed;
        }
        if (distance < -speed) {
            return -speed;
        }
        return distance;
    }

    private static int clampX(int x) {
        // On a map narrower than the screen, the max gives 0.
        return Math.max(0, Math.min(x, worldWidth - Settings.screenWidth));
    }

    private static int clampY(int y) {
        // y may go HUD_HEIGHT above the map, so the top row shows under the HUD.
        return Math.max(-HUD_HEIGHT, Math.min(y, worldHeight - Settings.screenHeight));
    }

    // viewRect is the camera rectangle; worldBounds[3] is the lowest y the flying hero may reach
    private static void syncView() {
        viewRect[0] = cameraX;
        viewRect[1] = cameraY;
        viewRect[2] = cameraX + Settings.screenWidth;
        viewRect[3] = cameraY + Settings.screenHeight;
        worldBounds[0] = cameraX;
        worldBounds[1] = cameraY + HUD_HEIGHT;
        worldBounds[2] = viewRect[2];
        // The flying limit sits below the HUD at the top and never below the map's bottom.
        worldBounds[3] = Math.min(viewRect[3], worldHeight);
        viewBottom = viewRect[3];
    }

    // ---- Checkpoint and save ----

    // The checkpoint has just written Unit.checkpointBuffer; the unit records follow.
    static void resetUnitRecords() {
        // The checkpoint buffer is copied before the unit records arrive through recordUnit and
        // recordItem.
        System.arraycopy(Unit.checkpointBuffer, 0, checkpoint, 0, checkpoint.length);
        unitRecords.removeAllElements();
        saveLevel = currentLevel;
        checkpointSaved = true;
        saveDirty = true;
        int id = Screen.readShort(checkpoint, 0);
        // The notice is shown only when the checkpoint id differs from the last one.
        if (id != lastCheckpointId) {
            lastCheckpointId = id;
            showNotice(getText(4));
        }
    }

    static void recordUnit(Unit unit) {
        unitRecords.addElement(new int[] {unit.unitId, unit.posX, unit.posY, unit.flags, unit.attrFlags});
    }

    static void resetItemRecords() {
        itemRecords.removeAllElements();
    }

    static void recordItem(Unit item) {
        itemRecords.addElement(new int[] {item.unitId, item.flags, item.attrFlags, item.state});
    }

    // Units with an id come back as recorded; those that had no record were gone at the checkpoint.
    private static void applyRecords() {
        for (Unit u = Unit.lists[1]; u != null; u = u.nextInList) {
            // Units without an id have no record; the hero's position comes from the checkpoint
            // buffer.
            if (u.unitId <= 0 || u == hero) {
                continue;
            }
            int[] r = findRecord(unitRecords, u.unitId);
            if (r == null) {
                // Units missing from the records get flags 4096 and 1024; items below get only
                // 4096.
                u.flags |= 4096 | 1024;
            } else {
                u.posX = r[1];
                u.posY = r[2];
                u.flags = r[3];
                u.attrFlags = r[4];
            }
        }
        for (Unit u = Unit.lists[2]; u != null; u = u.nextInList) {
            if (u.unitId <= 0) {
                continue;
            }
            int[] r = findRecord(itemRecords, u.unitId);
            if (r == null) {
                u.flags |= 4096;
            } else {
                u.flags = r[1];
                u.attrFlags = r[2];
                u.state = r[3];
            }
        }
    }

    private static int[] findRecord(Vector records, int id) {
        for (int i = 0; i < records.size(); i++) {
            int[] r = (int[]) records.elementAt(i);
            if (r[0] == id) {
                return r;
            }
        }
        return null;
    }

    // The scroll options that the checkpoint keeps on levels of mode 2. The timers restart unset.
    private static void restoreScrollState() {
        Unit.fastFollow = Screen.readShort(checkpoint, 27) != 0;
        Unit.scrollCenter = Screen.readShort(checkpoint, 29);
        Unit.autoCenter = Screen.readShort(checkpoint, 31) != 0;
        Unit.debugMode = Screen.readShort(checkpoint, 33) != 0;
        Unit.scrollVertical = Screen.readShort(checkpoint, 35) != 0;
        Unit.axisFlipDelay = -86065491;
        Unit.axisFlipStart = -86065491L;
        Unit.scrollStopped = Screen.readShort(checkpoint, 41) != 0;
        Unit.scrollSpeed = Screen.readShort(checkpoint, 43);
    }

    // The start of a new level is saved with the hero's stats, in the checkpoint layout.
    private static void saveLevelStart() {
        if (hero == null || hero.stats == null) {
            return;
        }
        // 42 stats at 4 bytes each fill bytes 0..167.
        for (int i = 0; i < 42 && i < hero.stats.length; i++) {
            Screen.writeInt(saveData, i << 2, hero.stats[i]);
        }
        Screen.writeInt(saveData, 168, hero.flags);
        Screen.writeInt(saveData, 172, hero.attrFlags);
        Screen.writeInt(saveData, 176, 0);
        Screen.writeInt(saveData, 180, 0);
        // playTime is stored as an int and read back the same way.
        Screen.writeInt(saveData, 184, (int) playTime);
        // savedStage is kept as two bytes, high first; higher bits are lost.
        saveData[188] = (byte) (savedStage >> 8);
        saveData[189] = (byte) savedStage;
        saveLevel = currentLevel;
        // With no checkpoint, a death in this level reloads its start with the stats saved here.
        checkpointSaved = false;
        lastCheckpointId = -1;
        unitRecords.removeAllElements();
        itemRecords.removeAllElements();
        writeSave();
    }

    // The save is one record: level, checkpoint flag, saveData, the checkpoint buffer, the records.
    private static void writeSave() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(saveLevel);
            out.writeBoolean(checkpointSaved);
            // Fixed sizes of 190 and 64 bytes, then the records, in the order readSave reads them.
            // A record too short for this layout makes readSave treat the game as unsaved.
            out.write(saveData);
            out.write(checkpoint);
            writeRecords(out, unitRecords);
            writeRecords(out, itemRecords);
            out.close();
            byte[] data = bytes.toByteArray();
            // the store holds one record, id 1
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // In a new store the first addRecord gets id 1, which setRecord reuses afterwards.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // no record store: the save lasts for this run only
        }
    }

    private static void writeRecords(DataOutputStream out, Vector records) throws IOException {
        out.writeInt(records.size());
        for (int i = 0; i < records.size(); i++) {
            int[] r = (int[]) records.elementAt(i);
            out.writeInt(r.length);
            for (int k = 0; k < r.length; k++) {
                out.writeInt(r[k]);
            }
        }
    }

    private static void readSave() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int levelIndex = in.readInt();
            checkpointSaved = in.readBoolean();
            in.readFully(saveData);
            in.readFully(checkpoint);
            readRecords(in, unitRecords);
            readRecords(in, itemRecords);
            // A level number not in the level data leaves saveLevel at -1, although the data is
            // read.
            if (levelIndex >= 0 && levelIndex < levelCount && levels[levelIndex] != null) {
                saveLevel = levelIndex;
                playTime = Screen.readInt(saveData, 184);
            }
        } catch (Exception e) {
            // no save yet
            saveLevel = -1;
            checkpointSaved = false;
        }
    }

    private static void readRecords(DataInputStream in, Vector records) throws IOException {
        records.removeAllElements();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            int[] r = new int[in.readInt()];
            for (int k = 0; k < r.length; k++) {
                r[k] = in.readInt();
            }
            records.addElement(r);
        }
    }

    private static void deleteSave() {
        saveLevel = -1;
        checkpointSaved = false;
        try {
            RecordStore.deleteRecordStore(STORE);
        } catch (Exception e) {
            // nothing saved
        }
    }

    // ---- Text ----

    private static Integer textKey(int bank, int id) {
        // bank goes in the upper 16 bits and id in the lower. Bank 2, id 5 is 0x20005; ids 65536
        // apart share a key.
        return new Integer((bank << 16) | (id & 0xffff));
    }

    /** Text `id` of bank `bank`: 0 = /text.txt, 1 + level = that level's text lines; "" if none. */
    static String lookupString(int bank, int id) {
        String s = (String) texts.get(textKey(bank, id));
        return s != null ? s : "";
    }

    static String getText(int id) {
        return lookupString(0, id);
    }

    static void clearMessages() {
        message = null;
        messageTimer = 0;
    }

    /**
     * Shows a message for the HUD. keep: it stays until fire is pressed (else about 4 s); top: it
     * is drawn at the top of the screen; append: it is added after the current one.
     */
    static void showMessage(String text, boolean keep, boolean top, boolean append) {
        if (append && message != null) {
            message = message + " " + text;
        } else {
            message = text;
        }
        messageTop = top;
        // 80 frames while not kept; -1 waits for a key.
        messageTimer = keep ? -1 : 80;
    }

    /** A short notice, replacing the current message for 2 s. */
    static void showNotice(String text) {
        message = text;
        messageTop = false;
        messageTimer = 40;
    }

    // ---- Sound ----

    /** A short tone, its pitch distinct for each id; at most one a frame, none in demo mode. */
    static void playSound(int id) {
        // At most one tone per tick; mode 25 is silent.
        if (soundTick == tick || mode == 25) {
            return;
        }
        soundTick = tick;
        // Note 48 plus id * 7 % 36, at volume 60. id 3 gives 69. A negative id gives a negative
        // remainder and a note below 48.
        int note = 48 + id * 7 % 36;
        int length = id == 40 ? 400 : 80;
        try {
            Manager.playTone(note, length, 60);
        } catch (MediaException e) {
            // no audio
        } catch (RuntimeException e) {
            // no audio
        }
    }

    // spring launch (15) and teleport (21) sounds
    static void playSoundEffect(int id) {
        playSound(id);
    }

    // ---- Drawing helpers ----

    static void saveClip() {
        Graphics g = Screen.graphics;
        // Beyond four nested saves nothing is stored.
        if (g == null || clipDepth >= clips.length) {
            return;
        }
        int[] c = clips[clipDepth++];
        c[0] = g.getClipX();
        c[1] = g.getClipY();
        c[2] = g.getClipWidth();
        c[3] = g.getClipHeight();
    }

    static void restoreClip() {
        Graphics g = Screen.graphics;
        if (g == null || clipDepth <= 0) {
            return;
        }
        int[] c = clips[--clipDepth];
        g.setClip(c[0], c[1], c[2], c[3]);
    }

    // ---- Resource text ----

    // The lines of a UTF-8 resource, without empty lines and '#' comments
    static Vector readLines(String name) {
        Vector lines = new Vector();
        InputStream in = GameWorld.class.getResourceAsStream(name);
        // A missing resource gives an empty list.
        if (in == null) {
            return lines;
        }
        try {
            Reader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    addLine(lines, line);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            // A last line without a newline is kept too.
            addLine(lines, line);
            reader.close();
        } catch (IOException e) {
            // keep the lines read so far
        }
        return lines;
    }

    private static void addLine(Vector lines, StringBuffer line) {
        String s = line.toString().trim();
        line.setLength(0);
        if (s.length() > 0 && s.charAt(0) != '#') {
            lines.addElement(s);
        }
    }

    static String[] split(String line) {
        Vector words = new Vector();
        int i = 0;
        while (i < line.length()) {
            // Any character at or below a space separates words. Runs collapse, so there are no
            // empty words.
            while (i < line.length() && line.charAt(i) <= ' ') {
                i++;
            }
            int from = i;
            while (i < line.length() && line.charAt(i) > ' ') {
                i++;
            }
            if (i > from) {
                words.addElement(line.substring(from, i));
            }
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    // The rest of the line after its first n words
    private static String restAfter(String line, int n) {
        int i = 0;
        for (int w = 0; w < n; w++) {
            while (i < line.length() && line.charAt(i) <= ' ') {
                i++;
            }
            while (i < line.length() && line.charAt(i) > ' ') {
                i++;
            }
        }
        // Spacing inside the rest of the line is kept; only its ends are trimmed.
        return line.substring(i).trim();
    }
}
