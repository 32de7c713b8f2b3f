/*
 * Engine core: init reads the class tables, strings and per-level actor records and scene scripts
 * from game.bin, and animations from anim.bin. loadLevel copies one level's records, or the held
 * checkpoint, into actorData and rebuilds a 128-slot sprite pool whose occupied slots form a list
 * through nextSprite, ordered by layer. actorSlots maps each actor id to its pool slot. Each
 * update runs either the current scene's scripted sprites or every pooled sprite, ages effects,
 * handles the level exit and loads or drops actors around the view. render then draws map,
 * effects, sprites, traces, the text bubble and letterbox bars in that order, and progress is kept
 * in the "progress" RecordStore.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The engine: actor pool and lists, the class factory, levels and their actor
 * records, camera and view, scenes, text, traces and effects, progress.
 */
public final class Game {
    /**
     * obtainSprite returns null once all 128 slots are taken; loadLevel sizes pool and nextSprite
     * to this.
     */
    public static final int POOL_SIZE = 128;

    // Game.state: what the canvas runs
    public static final int STATE_MENU = 0;
    public static final int STATE_PLAY = 4;
    public static final int STATE_REWARD = 5;
    public static final int STATE_RESTART = 8;

    /**
     * MainCanvas.tick and paint dispatch on this; setScene and MainCanvas.setState write it.
     */
    public static int state = STATE_MENU;
    /**
     * Set by loadLevel from the actor record whose base data reads 0; update and pickUp use it
     * without a null check.
     */
    public static Player2 player;

    // actor pool: a list through nextSprite, ordered by layer
    public static Sprite[] pool;
    /**
     * Slot that follows each slot in the list, -1 at the end; only meaningful for slots currently
     * linked.
     */
    public static int[] nextSprite;
    /**
     * Head of the list, -1 when it is empty; reset by loadLevel.
     */
    public static int firstSprite = -1;
    /**
     * The update loops advance this before running the sprite, so a sprite that unlinks itself
     * does not cut the walk short.
     */
    public static int listCursor = -1;
    /**
     * Class id that obtainSprite uses when called with a negative id, for sprites that have no
     * level record.
     */
    public static int spawnClass;

    // the level's actor records: actorData[actorOffsets[id] + field]
    public static short[] actorData;
    /**
     * Taken directly from the loaded level's offset table.
     */
    public static int[] actorOffsets;
    /**
     * Pool slot of each actor id, -1 while not loaded; obtainSprite sets it and removeFromPool
     * clears it.
     */
    public static int[] actorSlots;
    /**
     * Per actor, a copy of its box taken at level load; activateActors tests it against the area
     * around the view.
     */
    public static short[][] actorRegions;

    // class tables, indexed by class id
    public static byte[] classAnims;
    public static byte[] classTypes;
    public static byte[] classLayers;
    /**
     * Filled in file order from anim.bin.
     */
    public static TileMap[] animations;
    public static String[] stringTable;

    /**
     * Pristine actor records of every level; actorData is a copy of one of these.
     */
    private static short[][] levelData;
    private static int[][] levelOffsets;
    /**
     * Indexed [level][scene][track]; each entry is that track's script bytes.
     */
    private static byte[][][][] levelScripts;
    /**
     * Indexed [level][scene][track]; each entry is the actor id that plays the track.
     */
    private static short[][][] levelTracks;
    /**
     * Per level and scene, the actor id that findScene matches.
     */
    private static short[][] levelDirectors;
    public static int level;
    public static int levelCount;
    /**
     * Copy of actorData as last saved. While non-null, loadLevel starts from it instead of the
     * level's own records. newGame and reaching the exit clear it.
     */
    private static short[] checkpointData;

    // camera: cameraX/Y is the middle of the view, viewX/Y its top left
    public static int cameraX;
    public static int cameraY;
    public static int viewX;
    public static int viewY;
    /**
     * Left, top, right and bottom of the view in map pixels.
     */
    public static short[] viewBounds = new short[4];
    public static int defaultViewY;
    private static boolean cameraLocked;

    // scenes
    public static byte[][][] sceneScripts;
    private static short[][] sceneTracks;
    private static short[] sceneDirectors;
    /**
     * Index of the playing scene, -1 for none; any value of 0 or more puts update into scene mode.
     */
    public static int sceneId = -1;
    public static int sceneActorId = -1;
    public static Sprite sceneActor;
    /**
     * Set to sceneTicks / 3. A negative value makes update call startScene before running scripts.
     */
    public static int sceneTime;
    public static int sceneTicks;
    public static int sceneParam;
    public static Sprite sceneTarget;
    public static boolean sceneFlag;
    /**
     * When set, render draws black bars over the top and bottom 40 pixels.
     */
    private static boolean cinematic;

    public static int speedMode = -1;
    public static boolean slowMotion;
    /**
     * Milliseconds at the start of the last update.
     */
    public static long frameTime;
    public static int frameCounter;
    /**
     * Only bit 0 changes, flipping every update, so it alternates between frames.
     */
    public static int frameFlags;
    public static int alertTimer;
    public static int activeSlot = -1;
    public static Sprite stateActor;
    /**
     * -1 has every bit set, so isEnabled is true for any nonzero mask until this is changed.
     */
    private static int features = -1;
    /**
     * -1 while no timer runs.
     */
    private static int timerEnd = -1;
    /**
     * Set to 30 by setScene; at 50 ms ticks the restart waits about 1.5 s.
     */
    private static int restartTicks;

    public static boolean exitReached;
    public static boolean mapVisible = true;
    public static boolean mapOpen;
    public static boolean soundEnabled = true;
    public static boolean prerender;
    public static boolean cacheGroupImages;

    public static Image smallDigits;
    public static Image largeDigits;

    // text bubble, drawn while the actor that opened it lives
    public static String[] wrappedLines;
    /**
     * Left, top, width and height of the bubble's text.
     */
    private static int[] textBlock;
    /**
     * The bubble is drawn only while this sprite is still in the pool.
     */
    private static Sprite textOwner;
    /**
     * Sprite whose update is running, so drawTextBlock can record it as owner; null outside the
     * loop.
     */
    private static Sprite current;

    // traces last one frame; effects: x, y, vx, vy, w, h, w2, h2, color, growX, growY, ticks left, front
    private static Vector traces = new Vector();
    private static Vector effects = new Vector();

    /**
     * Kept from the last render call for drawText, which needs render to have run at least once.
     */
    private static Graphics graphics;

    /**
     * Reads game.bin in a fixed order: the class count, then three byte arrays of that length,
     * then the UTF strings and the level count. For each level it reads the actor count, data
     * length, offsets, data, then the scenes. A failure prints its trace and leaves later tables
     * unset; the digit images and buffer still load.
     */
    public static void init() {
        try {
            // Any class can locate an absolute resource path; String's class is used here.
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/bin/game.bin"));
            int classCount = in.readShort();
            in.readFully(classAnims = new byte[classCount]);
            in.readFully(classTypes = new byte[classCount]);
            in.readFully(classLayers = new byte[classCount]);
            stringTable = new String[in.readShort()];
            for (int i = 0; i < stringTable.length; i++) {
                stringTable[i] = in.readUTF();
            }
            levelCount = in.readByte();
            levelData = new short[levelCount][];
            levelOffsets = new int[levelCount][];
            levelScripts = new byte[levelCount][][][];
            levelTracks = new short[levelCount][][];
            levelDirectors = new short[levelCount][];
            for (int n = 0; n < levelCount; n++) {
                int actorCount = in.readShort();
                levelOffsets[n] = new int[actorCount];
                // Length of the level's record data in shorts, read before the offsets.
                levelData[n] = new short[in.readShort()];
                for (int i = 0; i < actorCount; i++) {
                    levelOffsets[n][i] = in.readShort();
                }
                for (int i = 0; i < levelData[n].length; i++) {
                    levelData[n][i] = in.readShort();
                }
                int scenes = in.readByte();
                levelScripts[n] = new byte[scenes][][];
                levelTracks[n] = new short[scenes][];
                levelDirectors[n] = new short[scenes];
                for (int s = 0; s < scenes; s++) {
                    levelDirectors[n][s] = in.readShort();
                    int tracks = in.readByte();
                    levelScripts[n][s] = new byte[tracks][];
                    levelTracks[n][s] = new short[tracks];
                    for (int t = 0; t < tracks; t++) {
                        levelTracks[n][s][t] = in.readShort();
                        // Each script is a short length followed by that many bytes.
                        in.readFully(levelScripts[n][s][t] = new byte[in.readShort()]);
                    }
                }
            }
            in.close();
            in = new DataInputStream("".getClass().getResourceAsStream("/bin/anim.bin"));
            animations = new TileMap[in.readByte()];
            for (int i = 0; i < animations.length; i++) {
                animations[i] = TileMap.readFrom(in);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        smallDigits = Indicator.loadImage("num_s");
        largeDigits = Indicator.loadImage("num_l");
        TileMap2.createBuffer();
    }

    // the class factory
    private static Sprite create(int classId) {
        switch (classId) {
            case 0: return new Player2();
            case 1: return new EnemyAi();
            case 2: return new EnemyActor();
            case 3: return new PlayerActor();
            case 4: return new ChaseAI();
            case 5: return new AttackAi();
            case 6: return new TimedShooter();
            case 7: return new AttackBehavior();
            case 8: return new Patroller();
            case 11: return new Attacker();
            case 12: return new Walker();
            case 13: return new TransitionHandlerB();
            case 14: return new PatrolActor();
            case 16: return new Spawner();
            case 17: return new MoveBehavior();
            case 18: return new FollowAi();
            case 19: return new Shooter();
            case 20: return new PickupActor();
            case 21: return new IdleBehavior();
            case 22: return new SeekActor();
            case 23: return new TransitionHandlerA();
            case 24: return new TriggerActor();
            case 25: return new InteractAi();
            case 26: return new MenuScreen();
            case 27: return new ItemMenu();
            case 91: return new HoldBehavior();
            default: return new Enemy();
        }
    }

    /**
     * The class comes from the actor record when id >= 0, else from spawnClass. The lowest free
     * slot is tried, and the sprite's load may refuse it, which returns null and leaves the slot
     * empty. Only an accepted sprite is stored and, for level actors, recorded in actorSlots.
     */
    public static Sprite obtainSprite(int id, boolean force) {
        int classId = id >= 0 ? Sprite.readBaseData(id) : spawnClass;
        for (int slot = 0; slot < POOL_SIZE; slot++) {
            if (pool[slot] == null) {
                Sprite sprite = create(classId);
                // Starts as not pooled, which removeFromPool and render treat as out of the pool.
                sprite.poolSlot = -1;
                if (!sprite.load(slot, id, force)) {
                    return null;
                }
                pool[slot] = sprite;
                if (id >= 0) {
                    actorSlots[id] = slot;
                }
                return sprite;
            }
        }
        return null;
    }

    // links a pool slot into the list, behind the sprites of its layer
    public static void register(Sprite sprite) {
        // A class 7 or 91 sprite with an action id from 27 through 31 plays sound 3 when linked.
        if (sprite.actionId >= 27 && sprite.actionId <= 31 && (sprite.classId == 7 || sprite.classId == 91)) {
            SoundPlayer.play(3, 1);
        }
        int slot = sprite.poolSlot;
        // Unlinking first lets a sprite be registered again, for example after a layer change,
        // without appearing twice.
        unlink(slot);
        int previous = -1;
        int index = firstSprite;
        // Passes every sprite with a lower or equal layer, so equal layers keep insertion order:
        // layers 1,2,2,3 plus a new 2 gives 1,2,2,new 2,3.
        while (index >= 0 && pool[index].layer <= sprite.layer) {
            previous = index;
            index = nextSprite[index];
        }
        nextSprite[slot] = index;
        if (previous < 0) {
            firstSprite = slot;
        } else {
            nextSprite[previous] = slot;
        }
    }

    /**
     * A slot not in the list leaves the list unchanged; the search is linear in list length.
     */
    private static void unlink(int slot) {
        if (firstSprite == slot) {
            firstSprite = nextSprite[slot];
            return;
        }
        for (int index = firstSprite; index >= 0; index = nextSprite[index]) {
            if (nextSprite[index] == slot) {
                nextSprite[index] = nextSprite[slot];
                return;
            }
        }
    }

    /**
     * Returns null for a negative or empty slot; otherwise clears the pool entry, the actor's slot
     * mapping and the sprite's poolSlot.
     */
    public static Sprite removeFromPool(int slot) {
        if (slot < 0 || pool[slot] == null) {
            return null;
        }
        Sprite sprite = pool[slot];
        unlink(slot);
        pool[slot] = null;
        if (sprite.actorId >= 0) {
            actorSlots[sprite.actorId] = -1;
        }
        sprite.poolSlot = -1;
        return sprite;
    }

    /**
     * Copying keeps each stored region apart from the shared box array that loadLevel passes to
     * readBox.
     */
    public static short[] regionOf(short[] box) {
        short[] region = new short[4];
        System.arraycopy(box, 0, region, 0, 4);
        return region;
    }

    // an actor of a pickup group is taken when the player touches it; its group is the reward's record:
    // fields 14 on hold the item menu's stats, [1] the name in stringTable, then item, amount, price triples
    public static void pickUp(Sprite sprite) {
        if (sprite.overlapsWith(player)) {
            sprite.consumed = true;
            sprite.kill(false);
            // The cast needs the group's record to create an ItemMenu, as class 27 does.
            ItemMenu reward = (ItemMenu) obtainSprite(sprite.group, true);
            // Copies record fields 14 through 23 into stats[0] through stats[9].
            reward.dataLength = 10;
            for (int i = 0; i < reward.dataLength; i++) {
                reward.stats[i] = reward.readData(14 + i);
            }
            ItemMenu.setInstance(reward);
            ItemMenu.loadRewardItems();
            // In this state MainCanvas stops updating the game until the item list has been shown
            // and closed.
            MainCanvas.setState(STATE_REWARD);
        }
    }

    /**
     * Joins two bytes big-endian, masking low so its sign cannot spill: high 1, low -1 gives
     * 0x01FF = 511.
     */
    public static short readShort(byte high, byte low) {
        return (short) (high << 8 | low & 0xFF);
    }

    public static boolean isEnabled(byte feature) {
        return (features & feature) != 0;
    }

    public static void newGame() {
        // Without a checkpoint, loadLevel starts from the level's own records.
        checkpointData = null;
        loadLevel(0);
    }

    // resumes from the progress saved at the last checkpoint, else starts anew
    public static void continueGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("progress", true);
            // Record 1 holds a level byte, a short count and that many shorts, as saveProgress
            // writes them.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                int savedLevel = in.readByte();
                checkpointData = new short[in.readShort()];
                for (int i = 0; i < checkpointData.length; i++) {
                    checkpointData[i] = in.readShort();
                }
                store.closeRecordStore();
                loadLevel(savedLevel);
                return;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when nothing is saved or reading fails; newGame also drops any half-read
        // checkpoint.
        newGame();
    }

    /**
     * The in-memory checkpoint is taken before the write, so resetScene restarts from it even if
     * storing fails. Record 1 is replaced, or created when the store is empty.
     */
    public static void saveProgress() {
        checkpointData = new short[actorData.length];
        System.arraycopy(actorData, 0, checkpointData, 0, actorData.length);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(level);
            out.writeShort(checkpointData.length);
            for (int i = 0; i < checkpointData.length; i++) {
                out.writeShort(checkpointData[i]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("progress", true);
            try {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, record, 0, record.length);
                } else {
                    store.addRecord(record, 0, record.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // restarts the level from its last checkpoint
    public static void resetScene() {
        loadLevel(level);
    }

    /**
     * With STATE_RESTART, update waits out restartTicks and then reloads the level.
     */
    public static void setScene(int newState) {
        state = newState;
        restartTicks = 30;
    }

    /**
     * The tile map loads first because regions and the camera clamp depend on it. The pool is
     * rebuilt, so no sprite from the previous level survives. The player is created before
     * updateView and activateActors run.
     */
    public static void loadLevel(int n) {
        level = n;
        TileMap2.unloadLevel();
        TileMap2.loadLevel(n);
        actorData = new short[levelData[n].length];
        // A held checkpoint keeps killed or changed actors as saved; otherwise the level's initial
        // records are copied.
        System.arraycopy(checkpointData != null ? checkpointData : levelData[n], 0, actorData, 0, actorData.length);
        actorOffsets = levelOffsets[n];
        actorSlots = new int[actorOffsets.length];
        actorRegions = new short[actorOffsets.length][];
        for (int id = 0; id < actorOffsets.length; id++) {
            actorSlots[id] = -1;
            actorRegions[id] = regionOf(Sprite.readBox(id, Sprite.sharedBoxA));
        }
        sceneScripts = levelScripts[n];
        sceneTracks = levelTracks[n];
        sceneDirectors = levelDirectors[n];
        pool = new Sprite[POOL_SIZE];
        nextSprite = new int[POOL_SIZE];
        firstSprite = -1;
        listCursor = -1;
        sceneId = -1;
        sceneActor = null;
        speedMode = -1;
        cinematic = false;
        exitReached = false;
        mapOpen = false;
        textOwner = null;
        Player2.paused = false;
        effects.removeAllElements();
        // Every class-0 record is forced into the pool and reset; with several, the last becomes
        // player.
        for (int id = 0; id < actorOffsets.length; id++) {
            if (Sprite.readBaseData(id) == 0) {
                player = (Player2) obtainSprite(id, true);
                player.reset();
            }
        }
        player.updateView();
        TileMap2.updateView(viewX, viewY, true);
        // Loads the actors around the starting view before play begins.
        activateActors();
        state = STATE_PLAY;
    }

    /**
     * Clamps the center so the 240 x 320 view stays inside the map. On a 1000-pixel-wide map,
     * targetX 50 gives cameraX 120 and viewX 0, and targetX 990 gives 880 and viewX 760.
     */
    public static void moveCameraTo(int targetX, int targetY) {
        if (cameraLocked) {
            return;
        }
        cameraX = Math.max(120, Math.min(TileMap2.mapPixelWidth - 120, targetX));
        cameraY = Math.max(160, Math.min(TileMap2.mapPixelHeight - 160, targetY));
        viewX = cameraX - 120;
        viewY = cameraY - 160;
        viewBounds[0] = (short) viewX;
        viewBounds[1] = (short) viewY;
        viewBounds[2] = (short) (viewX + 240);
        viewBounds[3] = (short) (viewY + 320);
    }

    public static void setCameraLock(boolean lock) {
        cameraLocked = lock;
    }

    // loads the actors whose region comes into view, lets go of those that leave it
    private static void activateActors() {
        // Reaches 48 pixels past every edge of the view, so actors load before they scroll in.
        short[] near = new short[] {(short) (viewX - 48), (short) (viewY - 48), (short) (viewX + 288), (short) (viewY + 368)};
        for (int id = 0; id < actorOffsets.length; id++) {
            boolean inView = Indicator.rectsOverlap(actorRegions[id], near);
            int slot = actorSlots[id];
            if (slot < 0) {
                if (inView) {
                    // Not forced, so the sprite's load may still refuse and nothing is loaded.
                    Sprite sprite = obtainSprite(id, false);
                    if (sprite != null) {
                        sprite.reset();
                    }
                }
            } else if (!inView && pool[slot].deactivate()) {
                removeFromPool(slot);
            }
        }
    }

    /**
     * Returns the first scene directed by actorId, or -1.
     */
    public static int findScene(int actorId) {
        for (int s = 0; s < sceneDirectors.length; s++) {
            if (sceneDirectors[s] == actorId) {
                return s;
            }
        }
        return -1;
    }

    /**
     * Loads each track's actor when it is not in the pool and starts it at the beginning of its
     * track. An actor that cannot be loaded is skipped and plays no part in this scene.
     */
    private static void startScene() {
        for (int track = 0; track < sceneTracks[sceneId].length; track++) {
            int id = sceneTracks[sceneId][track];
            if (actorSlots[id] < 0) {
                Sprite sprite = obtainSprite(id, true);
                if (sprite == null) {
                    continue;
                }
                sprite.reset();
            }
            Sprite sprite = pool[actorSlots[id]];
            sprite.scriptTrack = track;
            sprite.scriptIndex = 0;
        }
        sceneTicks = 0;
        sceneTime = 0;
    }

    public static void endScene() {
        for (int index = firstSprite; index >= 0; index = nextSprite[index]) {
            // Clears every listed sprite's track, so none keeps running a script after the scene.
            pool[index].scriptTrack = -1;
        }
        sceneId = -1;
        sceneActor = null;
        setCinematic(false);
        // the script played his actions, not his modes: he stands where it left him
        player.setMode(0);
        player.playAction(ActionTables.actionTable[0][0]);
    }

    public static void setCinematic(boolean on) {
        cinematic = on;
    }

    public static void setSceneMode(int mode) {
        speedMode = mode;
    }

    public static void startTimer() {
        // 90 updates, about 4.5 s at 50 ms ticks.
        timerEnd = frameCounter + 90;
    }

    // true once, when the timer that startTimer set has run out
    public static boolean isTimeUp() {
        if (timerEnd < 0 || frameCounter < timerEnd) {
            return false;
        }
        timerEnd = -1;
        return true;
    }

    public static void update() {
        frameTime = System.currentTimeMillis();
        frameCounter++;
        // Traces are cleared here, so only those added during this update are drawn.
        frameFlags ^= 1;
        traces.removeAllElements();
        if (state == STATE_RESTART) {
            if (--restartTicks <= 0) {
                resetScene();
            }
            return;
        }
        // '#' opens the minimap after the player has seen the key; the press that closes it goes to the map alone
        if (mapOpen) {
            mapOpen = !InputState.isPressed(2048);
            return;
        }
        if (sceneId >= 0) {
            if (sceneTime < 0) {
                startScene();
            }
            boolean running = false;
            // Only sprites with a script track run; the scene ends on the first tick where none
            // does.
            for (listCursor = firstSprite; listCursor >= 0; ) {
                Sprite sprite = pool[listCursor];
                listCursor = nextSprite[listCursor];
                if (sprite.scriptTrack >= 0) {
                    running = true;
                    sprite.runScript();
                    sprite.advanceFrame();
                }
            }
            sceneTicks++;
            // Advances one step every three ticks: after ticks 3, 4 and 5 it reads 1.
            sceneTime = sceneTicks / 3;
            // The scene may already have ended during the loop, in which case it is not ended
            // again.
            if (!running && sceneId >= 0) {
                endScene();
            }
            return;
        }
        // If stats[5] drops during the updates, one sound chosen by stats[7] plays afterward.
        int ammo = player.stats[5];
        for (listCursor = firstSprite; listCursor >= 0; ) {
            current = pool[listCursor];
            listCursor = nextSprite[listCursor];
            current.update();
            // A sprite removed during its own update is not animated.
            if (current.poolSlot >= 0) {
                current.advanceFrame();
            }
            // A sprite that changed the state, as pickUp does, stops the loop, so later sprites
            // skip this tick.
            if (state != STATE_PLAY) {
                break;
            }
        }
        current = null;
        if (player.stats[5] < ammo) {
            SoundPlayer.play(1 + player.stats[7], 1);
        }
        // Walks backward so removing an element does not skip the next.
        for (int i = effects.size() - 1; i >= 0; i--) {
            int[] effect = (int[]) effects.elementAt(i);
            effect[0] += effect[2];
            effect[1] += effect[3];
            effect[4] += effect[9];
            effect[5] += effect[10];
            effect[6] += effect[9];
            effect[7] += effect[10];
            // spawnEffect stored ticks * 10, so each requested tick lasts ten updates.
            if (--effect[11] <= 0) {
                effects.removeElementAt(i);
            }
        }
        if (exitReached) {
            exitReached = false;
            // A finished level's checkpoint does not carry into the next; after the last level the
            // menu returns.
            checkpointData = null;
            if (level + 1 < levelCount) {
                loadLevel(level + 1);
            } else {
                MainCanvas.setState(STATE_MENU);
            }
            return;
        }
        if (state == STATE_PLAY) {
            // Reading the '#' key here opens the map for the next update.
            activateActors();
            mapOpen = InputState.isPressed(2048);
        }
    }

    /**
     * Draws in order: map, back effects, flagged sprites, front effects, traces, text bubble and
     * letterbox bars.
     */
    public static void render(Graphics g) {
        graphics = g;
        g.setClip(0, 0, 240, 320);
        if (mapOpen) {
            TileMap2.paint(g);
            return;
        }
        TileMap2.updateView(viewX, viewY, false);
        TileMap2.paint(g, viewX, viewY);
        g.setClip(0, 0, 240, 320);
        drawEffects(g, false);
        for (int index = firstSprite; index >= 0; index = nextSprite[index]) {
            Sprite sprite = pool[index];
            if (sprite.hasFlag(0x80000008)) {
                sprite.render(g);
                // Restores the full screen clip after every sprite.
                g.setClip(0, 0, 240, 320);
            }
        }
        drawEffects(g, true);
        for (int i = 0; i < traces.size(); i++) {
            int[] trace = (int[]) traces.elementAt(i);
            g.setColor(trace[0]);
            g.drawLine(trace[1] - viewX, trace[2] - viewY, trace[3] - viewX, trace[4] - viewY);
        }
        if (textOwner != null && textOwner.poolSlot >= 0 && wrappedLines != null) {
            g.setColor(0xFFFFFF);
            // The white box pads the text by 4 pixels on each side.
            g.fillRoundRect(textBlock[0] - 4, textBlock[1] - 4, textBlock[2] + 8, textBlock[3] + 8, 8, 8);
            g.setColor(0);
            g.setFont(Layout.font);
            for (int i = 0; i < wrappedLines.length; i++) {
                g.drawString(wrappedLines[i], textBlock[0], textBlock[1] + i * Layout.lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (cinematic) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 40);
            g.fillRect(0, 280, 240, 40);
        }
    }

    private static void drawEffects(Graphics g, boolean front) {
        for (int i = 0; i < effects.size(); i++) {
            int[] effect = (int[]) effects.elementAt(i);
            // The pass draws an effect only when its front flag matches: false for back effects,
            // true for front.
            if ((effect[12] != 0) == front) {
                g.setColor(effect[8]);
                // Each ring is centered on the effect's map position shifted into the view.
                g.drawArc(effect[0] - viewX - effect[4] / 2, effect[1] - viewY - effect[5] / 2, effect[4], effect[5], 0, 360);
                g.drawArc(effect[0] - viewX - effect[6] / 2, effect[1] - viewY - effect[7] / 2, effect[6], effect[7], 0, 360);
            }
        }
    }

    // two rings of w x h and w2 x h2 in color at x, y, moving by vx, vy and growing by growX, growY a tick, for ticks
    public static void spawnEffect(boolean front, int x, int y, int vx, int vy, int w, int h, int w2, int h2, int color, int growX, int growY, int ticks) {
        effects.addElement(new int[] {x, y, vx, vy, w, h, w2, h2, color, growX, growY, ticks * 10, front ? 1 : 0});
    }

    public static void drawTrace(int color, int x1, int y1, int x2, int y2) {
        traces.addElement(new int[] {color, x1, y1, x2, y2});
    }

    /**
     * Draws the outline color at four one-pixel offsets, then the text on top, using the Graphics
     * kept by render.
     */
    public static void drawText(String text, int x, int y, int color, int outline, int anchor) {
        Graphics g = graphics;
        g.setFont(Layout.font);
        g.setColor(outline);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    // breaks text at '&' and where a line grows wider than width
    public static String[] wrapText(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;
        // Runs one past the end so the last line is flushed.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '&') {
                // Empty pieces are dropped: "a&&b" gives "a" and "b".
                if (i > start) {
                    lines.addElement(text.substring(start, i));
                }
                start = i + 1;
            } else if (font.substringWidth(text, start, i + 1 - start) > width) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Only records the bubble; render draws it while the sprite updating at the time stays pooled.
     * Called outside the update loop, the owner is null and nothing shows.
     */
    public static void drawTextBlock(String[] lines, int x, int y, int w, int h) {
        wrappedLines = lines;
        textBlock = new int[] {x, y, w, h};
        textOwner = current;
    }

    public static void drawBackground(Graphics g, int x, int y, int width) {
        // Resets the clip, then fills 240 x 320 in black from x, y.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(x, y, 240, 320);
    }
}
