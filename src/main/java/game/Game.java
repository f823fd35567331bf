/*
 * Runs the game on a full-screen MIDP canvas. process loops every 30 ms: it ticks the current
 * ArrayUtil world by the elapsed time under this object's lock, then repaints. keyPressed,
 * keyReleased and paint are synchronized on the same object, and the world's script commands also
 * run under it, so input, updates, drawing and script steps never interleave. Keys and tick move
 * play between a title menu (no session), the world, the item screen, endings, scenes and a result
 * screen through session, screenMode, state and flags. Skill levels, slots and times kept here
 * feed the player's tables and the HUD.
 */
package game;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas: title, the running game's world and HUD, the script's dialogs, scenes
 * and endings, the item screen and the result screen, all driven by one loop thread.
 */
public final class Game extends Canvas {

    /**
     * state decides whether ticks run; a paused game still repaints and shows a notice.
     */
    public static final int STATE_RUNNING = 1;
    public static final int STATE_PAUSED = 2;

    /**
     * screenMode values: the world, the item screen (MENU) and the result screen.
     */
    public static final int STATE_WORLD = 0;
    public static final int STATE_MENU = 1;
    public static final int STATE_FINISHED = 2;

    /**
     * Scenes for changeScene; only RESULT and GAME keep the session.
     */
    public static final int SCENE_TITLE = 0;
    public static final int SCENE_GAME = 1;
    public static final int SCENE_RESULT = 2;

    /**
     * Loaded in init and shared with ArrayUtil.draw for the trail mark.
     */
    public static SpriteSheet effectSheet;
    /**
     * Set from the full-screen canvas size in the constructor.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Font height plus 2 pixels, the row step for menus, results and the dialog box.
     */
    public static int lineHeight;
    /** The running canvas. */
    public static Game instance;

    GameMidlet midlet;
    /**
     * Cleared on Quit, which ends the process loop.
     */
    private boolean running;
    /**
     * null means the title menu is showing.
     */
    public ArrayUtil session;
    public int state = STATE_RUNNING;
    /** Milliseconds that one step of a frame's duration lasts. */
    public int frameTime = 40;
    /**
     * 0 is Start game and 1 is Quit; up or down flips it to 1 minus its value.
     */
    private int menuIndex;
    private Image sceneImage;
    private Image[] endImages;
    /**
     * drawWorld shows this text for 2.5 s after noticeTime.
     */
    private String notice;
    private long noticeTime;

    // fighting
    public int scale = 1;
    /**
     * Five skill levels from 1 to 10. levels[1] sets the skill cost and levels[2] the combo cost,
     * both read at level minus 1.
     */
    public int[] levels = { 1, 1, 1, 1, 1 };
    public int levelCount = 5;
    /**
     * Added to points, one per skill, when tick checks level-ups.
     */
    public int[] offsets = new int[5];
    // points that raise each skill from a level to the next
    public int[][] thresholdTable = new int[5][];
    /**
     * Set to make the next tick try one level-up per skill.
     */
    public boolean victory;
    /**
     * reachedA unlocks key 3 and reachedB key 7; updateReached recomputes both.
     */
    public boolean reachedA;
    public boolean reachedB;
    public int points;
    public int kills;
    public int hitCountB;
    public int lastHits;
    public int totalSpeed;
    public int idleCount;
    public int combo;
    public int coins;
    public int firstLargeKills;
    public int secondLargeKills;
    public boolean battleLocked;
    public int resultKind;
    public boolean resultPending;
    public String resultSprite;
    public int resultLevel;
    public int resultTime;
    public int resultDuration;
    public boolean resultFlag;
    public long resultStart;
    /**
     * While this is set, drawWorld shows 'Stage clear' for 3 s after roundStart.
     */
    public boolean roundFlag;
    public long roundStart;
    /**
     * Set true by nextStage; endBattle advances only after it is false.
     */
    public boolean roundRunning;
    /**
     * -1 is idle, 0 asks tick to start the exit walk, and 1 means the player is walking off and
     * endBattle may load the next stage.
     */
    public int exitStep = -1;
    public int stage;
    public boolean stageCleared;
    public boolean actionPaused;
    public int tint;
    /**
     * Multiplies the 40 ms frameTime; reset to 1 when slow motion ends.
     */
    public int divisor = 1;
    /**
     * Slow motion lasts 1.5 s from bonusTime, then tick clears it.
     */
    public boolean bonusFlag;
    public long bonusTime;
    public boolean bonusActive;
    public int bonusCur;
    public int bonusMax = 100;
    public long bonusStart;
    public int bonusDelay = 100;
    public int bonusStep = 1;
    public SpriteSheet auraSheet;

    // achievements
    public int[] achieved = new int[14];
    /**
     * Names in the same order as achieved; unlock shows names[index].
     */
    public NameValueTable achievementTable = new NameValueTable(0, new String[] { "Newcomer",
        "Quick special", "Swift special", "Full special", "Thousand down", "Hundred down",
        "Clean finish", "Special finish", "Skill finish", "Combo finish", "Collector", "Survivor",
        "Punching bag", "Spike dancer" }, new int[14]);

    // items
    public int screenMode = STATE_WORLD;
    /**
     * Counts milliseconds on the item screen; a key takes the item only after 500 ms.
     */
    public int introTimer;
    /**
     * Index into the item tables, or -1 when no item is waiting.
     */
    public int itemFound = -1;
    public int itemCounter;
    public boolean itemReady;
    public boolean itemDone;
    public boolean itemShown;
    public boolean specialFlag;
    /**
     * Three slots each for special, health and resource items; 0 marks an empty slot.
     */
    public int[] specialSlots = new int[3];
    public int[] hpSlots = new int[3];
    public int[] attackSlots = new int[3];
    public int specialCount;
    public int hpSlotCount;
    public int attackSlotCount;
    public int bonusScale = 20;
    public int attackBonusScale = 10;

    // tutorial steps
    public boolean canRetry;
    public int stepId;
    public int stepIndex;
    public int[] stepTable = new int[16];
    public int stepValue;
    public int stepValueB;
    public long stepTime;

    // the end of a run
    public long elapsedA;
    /**
     * Stage time, reset by endBattle; elapsedA runs for the whole game.
     */
    public long elapsedB;
    /**
     * elapsedC grows while mode is 2 and elapsedD otherwise.
     */
    public long elapsedC;
    public long elapsedD;
    /**
     * Shown in seconds on the result screen.
     */
    public int timeA;
    public int timeB;
    public int timeC;
    public int timeD;
    public boolean useAlt;
    public int nextSceneA = SCENE_TITLE;
    public int nextSceneB = SCENE_GAME;
    /**
     * The scene the result screen opens on a key press.
     */
    private int nextScene;
    /**
     * After newGame, 1 when music has a player, else 0.
     */
    public int phase;
    public SoundPlayer music;

    // scripts
    public int scriptAction;
    /**
     * Lines of the open dialog; set to null once its last page is passed.
     */
    public String[] dialog;
    public int dialogIndex;
    /**
     * First wrapped line shown; pageDialog moves it in steps of 3.
     */
    public int dialogOffset;
    public boolean dialogDone;
    /**
     * Window position that tick pans toward while scriptAction is 1.
     */
    public int windowTargetX;
    public int windowTargetY;
    /**
     * Tells the waiting script that a pan or scene has ended.
     */
    public boolean actionDone;
    public boolean playingScene;
    /**
     * Only one ending image is drawn, D before M before U.
     */
    public boolean showEndD;
    public boolean showEndM;
    public boolean showEndU;
    public boolean endingDone;
    /**
     * An ending closes once more than endingDuration ms have passed since endingStartTime.
     */
    public long endingStartTime;
    public int endingDuration;
    /**
     * Set by endBattle after the last stage; the next tick returns to the title.
     */
    public boolean endReached;

    public Game(GameMidlet midlet) {
        this.midlet = midlet;
        // Full screen mode comes first so that getWidth and getHeight report the whole display.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        lineHeight = GraphicsUtil.font.getHeight() + 2;
        instance = this;
        for (int i = 0; i < levelCount; i++) {
            // A new array per skill, so each skill's thresholds can change on their own; level n
            // needs thresholdTable[i][n - 1] points.
            thresholdTable[i] = new int[] { 50, 120, 220, 350, 500, 700, 950, 1250, 1600, 2000 };
        }
    }

    /** Loads the shared sheets and starts the canvas thread. */
    public final void init() {
        effectSheet = new SpriteSheet("/effect.png", "/effect.bin");
        auraSheet = new SpriteSheet("/aura.png", "/aura.bin");
        // A failed image load only prints, so sceneImage or endImages may stay null; paint checks
        // both before drawing.
        try {
            sceneImage = Image.createImage("/scene.png");
            endImages = new Image[] { Image.createImage("/endD.png"), Image.createImage("/endM.png"),
                Image.createImage("/endU.png") };
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("Exception: ").append(exception).toString());
        }
        running = true;
        new ActionTask(midlet, 1).launch();
    }

    /** The canvas loop: updates the running session by the elapsed time and repaints. */
    public final void process() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // elapsed covers the whole previous pass, sleep and paint included. last moves on even
            // while paused, so resuming does not jump.
            long elapsed = now - last;
            last = now;
            synchronized (this) {
                // A paused game or the title menu skips ticking but still repaints.
                if ((session != null) && (state == STATE_RUNNING)) {
                    tick(elapsed, now);
                }
            }
            // serviceRepaints waits for paint to finish before the loop sleeps.
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void tick(long elapsed, long now) {
        // Handled first, with a return, because changeScene to the title drops the session.
        if (endReached) {
            endReached = false;
            changeScene(SCENE_TITLE, SCENE_TITLE);
            return;
        }
        // An ending closes by time; endingDone lets the script move on.
        if (showingEnding() && (now - endingStartTime > endingDuration)) {
            showEndD = false;
            showEndM = false;
            showEndU = false;
            endingDone = true;
        }
        if (screenMode == STATE_MENU) {
            introTimer += elapsed;
        }
        // The item screen, the result screen and a playing scene freeze the world and its timers.
        if ((screenMode != STATE_WORLD) || playingScene) {
            return;
        }
        elapsedA += elapsed;
        elapsedB += elapsed;
        if (session.mode == 2) {
            elapsedC += elapsed;
        } else {
            elapsedD += elapsed;
        }
        // Slow motion stretches every frame until its time is up.
        if (bonusFlag && (now - bonusTime > 1500)) {
            bonusFlag = false;
            divisor = 1;
        }
        // A frame step lasts 40 ms times the divisor, so 80 ms at divisor 2.
        frameTime = 40 * divisor;
        session.update(elapsed);
        // After the world update, a script pan moves the window at most 8 pixels per axis per
        // tick. From 0 to a target of 480 it takes 60 ticks, then actionDone releases the script.
        if ((scriptAction == 1) && !actionDone) {
            session.windowX += clampStep(windowTargetX - session.windowX, 8);
            session.windowY += clampStep(windowTargetY - session.windowY, 8);
            actionDone = (session.windowX == windowTargetX) && (session.windowY == windowTargetY);
        }
        if (victory) {
            // Each skill below level 10 rises at most one level per victory, when points plus its
            // offset reach the threshold for its current level. At level 1 with 60 points and
            // offset 0, 60 >= 50 gives level 2.
            for (int i = 0; i < levelCount; i++) {
                if ((levels[i] < 10) && (points + offsets[i] >= thresholdTable[i][levels[i] - 1])) {
                    levels[i]++;
                }
            }
            victory = false;
            // Levels changed, so the player's action tables are reloaded.
            session.player.loadActionTables();
            showNotice("Level up");
        }
        if (exitStep == 0) {
            // Runs once. The camera stops following and the player walks right to 50 pixels past
            // the window's right edge; with windowX 480, width 240 and player x 600 he walks 170
            // pixels.
            exitStep = 1;
            session.followPlayer = false;
            session.moveUnit(session.player, 0, session.windowX + session.windowWidth - session.player.x + 50);
        }
    }

    /** True while one of the endings is shown. */
    final boolean showingEnding() {
        return showEndD || showEndM || showEndU;
    }

    private static int clampStep(int delta, int step) {
        // Limits delta to the range -step to step: 20 with step 8 gives 8, and -3 stays -3.
        return Math.max(-step, Math.min(step, delta));
    }

    private void showNotice(String text) {
        notice = text;
        noticeTime = System.currentTimeMillis();
    }

    /** Starts a new game at the first stage. */
    private void newGame() {
        // Levels, achievements and all nine slots start over before a new world is built.
        for (int i = 0; i < levelCount; i++) {
            levels[i] = 1;
        }
        for (int i = 0; i < achieved.length; i++) {
            achieved[i] = 0;
        }
        for (int i = 0; i < 3; i++) {
            hpSlots[i] = 0;
            attackSlots[i] = 0;
            specialSlots[i] = 0;
        }
        points = 0;
        kills = 0;
        combo = 0;
        coins = 0;
        stage = 0;
        stageCleared = false;
        actionPaused = false;
        elapsedA = 0;
        elapsedB = 0;
        elapsedC = 0;
        elapsedD = 0;
        resultSprite = null;
        screenMode = STATE_WORLD;
        state = STATE_RUNNING;
        // The world must exist before nextStage, and updateReached reads its thresholds and the
        // spawned player's resource.
        session = new ArrayUtil(this);
        session.nextStage();
        updateReached(session.player);
        music = new SoundPlayer("/music.mid", "audio/midi", 100, 50);
        music.startAsync();
        phase = (music.player != null) ? 1 : 0;
    }

    /** Shows a scene; the result screen leads to next on a key. */
    public final void changeScene(int scene, int next) {
        // next is used only when the result screen's key press calls changeScene again.
        nextScene = next;
        if (scene == SCENE_RESULT) {
            screenMode = STATE_FINISHED;
        } else if (scene == SCENE_GAME) {
            screenMode = STATE_WORLD;
        } else {
            // Any other scene is the title. The session and music go, and endings, scene and
            // dialog are cleared so none of them carry into the next game.
            session = null;
            if (music != null) {
                music.close();
                music = null;
            }
            phase = 0;
            showEndD = false;
            showEndM = false;
            showEndU = false;
            playingScene = false;
            dialog = null;
        }
    }

    /** Freezes the running session until a key resumes it. */
    public final void pause() {
        // Needs a session. The loop stops ticking until keyPressed sets STATE_RUNNING and restarts
        // the music.
        state = STATE_PAUSED;
        session.paused = true;
        if (music != null) {
            music.stop();
        }
    }

    /** The wave's group has fallen: the stage is shown as cleared and earns a revive credit. */
    public final void onWaveCleared() {
        stageCleared = true;
    }

    /** Shows the unlocked achievement's name for a while. */
    public final void unlock(NameValueTable table, int index) {
        // The name shows for 2.5 s as a notice in the world view.
        showNotice(new StringBuffer().append("Achievement: ").append(table.names[index]).toString());
    }

    protected final synchronized void keyPressed(int keyCode) {
        int action = gameAction(keyCode);
        // Keys go to the first matching screen: title menu, pause, result, item screen, ending,
        // scene, dialog, then play.
        if (session == null) {
            if ((action == UP) || (action == DOWN)) {
                menuIndex = 1 - menuIndex;
            } else if ((action == FIRE) || (keyCode == KEY_NUM5)) {
                if (menuIndex == 0) {
                    newGame();
                } else {
                    running = false;
                    midlet.quit();
                }
            }
            return;
        }
        // Any key resumes a pause and does nothing else.
        if (state == STATE_PAUSED) {
            state = STATE_RUNNING;
            session.paused = false;
            if (music != null) {
                music.startAsync();
            }
            return;
        }
        if (screenMode == STATE_FINISHED) {
            changeScene(nextScene, nextScene);
            return;
        }
        if (screenMode == STATE_MENU) {
            // The item screen ignores keys for its first 500 ms.
            if ((itemFound >= 0) && (introTimer > 500)) {
                takeItem();
            }
            return;
        }
        // Keys are ignored while an ending shows; tick closes it by time.
        if (showingEnding()) {
            return;
        }
        if (playingScene) {
            // Any key skips a playing scene and marks the action done for the waiting script.
            playingScene = false;
            actionDone = true;
            return;
        }
        if ((scriptAction == 2) && !dialogDone && (dialog != null)) {
            pageDialog();
            return;
        }
        // While the script still runs (mode 0), play keys do nothing.
        if (session.mode != 0) {
            control(keyCode, action);
        }
    }

    protected final synchronized void keyReleased(int keyCode) {
        // Only a walking player (state 2) reacts. Releasing any direction key sets him back to
        // state 1, even if another direction is still held.
        if ((session == null) || (session.player.state != 2)) {
            return;
        }
        int action = gameAction(keyCode);
        if ((action == LEFT) || (action == RIGHT) || (action == UP) || (action == DOWN)) {
            session.player.state = 1;
            session.player.busy = false;
        }
    }

    private int gameAction(int keyCode) {
        // getGameAction throws IllegalArgumentException for a code that is no key; that case maps
        // to 0, which matches no action.
        try {
            return getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    /** The player's moves: arrows walk, 5 strikes, 1 special, 3 skill, 7 combo. */
    private void control(int keyCode, int action) {
        Unit player = session.player;
        // States 1 and 2 are the ones keyReleased switches between, and a new move can start only
        // from them.
        boolean free = (player.state == 1) || (player.state == 2);
        // Directions match moveUnit: 0 right, 1 left, 2 down, 3 up; up and down keep the facing.
        int direction = -1;
        if (action == RIGHT) {
            direction = 0;
        } else if (action == LEFT) {
            direction = 1;
        } else if (action == DOWN) {
            direction = 2;
        } else if (action == UP) {
            direction = 3;
        }
        if ((direction >= 0) && free) {
            player.state = 2;
            player.direction = direction;
            if (direction < 2) {
                player.facing = direction;
            }
            player.busy = false;
        } else if ((action == FIRE) || (keyCode == KEY_NUM5)) {
            // From a free state, fire starts attack state 11 in place. During 11 it advances
            // seqIndex only when seqIndex equals lastSeqIndex and the current moveSeq entry is
            // nonzero.
            if (free) {
                player.state = 11;
                player.busy = false;
                player.setVelocity(0, 0);
            } else if ((player.state == 11) && (player.seqIndex == player.lastSeqIndex)
                    && (player.moveSeq[player.seqIndex] != 0)) {
                player.seqIndex++;
            }
        } else if (keyCode == KEY_NUM1) {
            // Key 1 only marks a special for the running attack.
            if (player.state == 11) {
                player.wantsSpecial = true;
            }
        } else if ((keyCode == KEY_NUM3) && free && reachedA) {
            startSkill(player, 13, levels[1]);
        } else if ((keyCode == KEY_NUM7) && free && reachedB) {
            startSkill(player, 12, levels[2]);
        }
    }

    /** Skill 13 and combo 12 pay their threshold out of the player's resource. */
    private void startSkill(Unit player, int skillState, int level) {
        // The cost is the threshold at the skill's level: level 1 costs 30, so resource 45 drops
        // to 15. updateReached then recomputes both flags.
        player.resource -= session.thresholds[level - 1];
        updateReached(player);
        player.state = skillState;
        player.busy = false;
        player.setVelocity(0, 0);
    }

    /** Skill 13 needs reachedA and combo 12 reachedB: enough resource for their thresholds. */
    private void updateReached(Unit player) {
        reachedA = player.resource >= session.thresholds[levels[1] - 1];
        reachedB = player.resource >= session.thresholds[levels[2] - 1];
    }

    private void pageDialog() {
        // The dialog box shows 3 wrapped lines.
        int perBox = 3;
        // Scrolls while lines remain past this page: with 7 lines the offsets go 0, 3, 6, and the
        // next press moves to the next entry. After the last entry the dialog closes and
        // dialogDone releases the script.
        if (dialogOffset + perBox < GraphicsUtil.countLines(dialog[dialogIndex], 7, 30)) {
            dialogOffset += perBox;
        } else {
            dialogIndex++;
            dialogOffset = 0;
            if (dialogIndex >= dialog.length) {
                dialogDone = true;
                dialog = null;
            }
        }
    }

    /** Puts the item found into its slot and goes back to the fight. */
    private void takeItem() {
        // Kind 0, or any kind other than 1 and 2, goes to the health slots.
        int[] slots = hpSlots;
        if (session.itemKinds[itemFound] == 1) {
            slots = attackSlots;
        } else if (session.itemKinds[itemFound] == 2) {
            slots = specialSlots;
        }
        // The first empty slot takes the item id; with all three full, no slot changes.
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == 0) {
                slots[i] = session.itemIds[itemFound];
                break;
            }
        }
        // Reloaded so the new slot contents reach the player.
        session.player.loadActionTables();
        itemFound = -1;
        itemShown = false;
        screenMode = STATE_WORLD;
    }

    protected final synchronized void paint(Graphics g) {
        // Fetched anew for each paint's Graphics.
        ArrayUtil.directGraphics = DirectUtils.getDirectGraphics(g);
        g.setFont(GraphicsUtil.font);
        // One screen per paint, in this order: title, result, item screen, ending, scene, world.
        if (session == null) {
            drawTitle(g);
        } else if (screenMode == STATE_FINISHED) {
            drawResult(g);
        } else if (screenMode == STATE_MENU) {
            drawPanel(g, 0x202040);
            if (itemFound >= 0) {
                GraphicsUtil.drawString(g, "You found", screenWidth >> 1, 110, 0);
                GraphicsUtil.drawString(g, session.itemNames[itemFound], screenWidth >> 1, 130, 0);
                GraphicsUtil.drawString(g, "Press a key to take it", screenWidth >> 1, 170, 0);
            }
        } else if (showingEnding()) {
            // D shows before M, and M before U.
            int ending = showEndD ? 0 : (showEndM ? 1 : 2);
            if ((endImages != null) && (endImages[ending] != null)) {
                g.drawImage(endImages[ending], 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(0xffffff);
            GraphicsUtil.drawString(g, "The End", screenWidth >> 1, 150, 0);
        } else if (playingScene) {
            if (sceneImage != null) {
                g.drawImage(sceneImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            drawWorld(g);
        }
        // The pause notice draws over whatever screen was painted.
        if ((session != null) && (state == STATE_PAUSED)) {
            g.setColor(0xffffff);
            GraphicsUtil.drawString(g, "Paused - press a key", screenWidth >> 1, 150, 0);
        }
    }

    private void drawPanel(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Leaves white set for the text that follows.
        g.setColor(0xffffff);
    }

    private void drawTitle(Graphics g) {
        drawPanel(g, 0x101020);
        String[] items = { "Start game", "Quit" };
        for (int i = 0; i < items.length; i++) {
            // The selected entry is yellow and the other grey; entries sit two line heights apart.
            g.setColor((i == menuIndex) ? 0xffff00 : 0xa0a0a0);
            GraphicsUtil.drawString(g, items[i], screenWidth >> 1, 150 + i * 2 * lineHeight, 0);
        }
    }

    private void drawResult(Graphics g) {
        drawPanel(g, 0x301010);
        String[] labels = { "Total time ", "Stage time ", "In battle ", "Walking ", "Points ", "Kills " };
        int[] values = { timeA, timeB, timeC, timeD, points, kills };
        GraphicsUtil.drawString(g, "Result", screenWidth >> 1, 60, 0);
        for (int i = 0; i < labels.length; i++) {
            StringBuffer line = new StringBuffer().append(labels[i]).append(values[i]);
            // The first four values are times and get ' s'.
            if (i < 4) {
                line.append(" s");
            }
            GraphicsUtil.drawString(g, line.toString(), screenWidth >> 1, 60 + (i + 1) * 2 * lineHeight, 0);
        }
        GraphicsUtil.drawString(g, "Press a key", screenWidth >> 1, 60 + (labels.length + 1) * 2 * lineHeight, 0);
    }

    private void drawWorld(Graphics g) {
        session.draw(g);
        // Offsets last one frame: set together with dirty, they clear once that frame is drawn.
        if (session.dirty) {
            session.dirty = false;
            session.offsetX = 0;
            session.offsetY = 0;
        }
        // A tint fills the whole screen for one frame and is then cleared.
        if (tint != 0) {
            g.setColor(tint);
            g.fillRect(0, 0, screenWidth, screenHeight);
            tint = 0;
        }
        Unit player = session.player;
        long now = System.currentTimeMillis();
        // HUD: health, resource, points and the last enemy hit
        drawBar(g, 4, 4, player.progress, player.template.maxHp, 0xd03030);
        // The health bar above uses progress against maxHp; this resource bar measures against
        // template.attack.
        drawBar(g, 4, 12, player.resource, player.template.attack, 0x3060e0);
        g.setColor(0xffffff);
        g.drawString(new StringBuffer().append(points).toString(), screenWidth - 4, 2, Graphics.TOP | Graphics.RIGHT);
        // The last hit's label stays while resultFlag is false, or for 2 s after resultStart once
        // it is set; kinds above 1 get an orange bar.
        if ((resultSprite != null) && (!resultFlag || (now - resultStart < 2000))) {
            g.drawString(resultSprite, 4, 22, Graphics.TOP | Graphics.LEFT);
            drawBar(g, 60, 25, resultTime, resultDuration, (resultKind > 1) ? 0xe08020 : 0xc0c030);
        }
        g.setColor(0xffffff);
        if (roundFlag && (now - roundStart < 3000)) {
            GraphicsUtil.drawString(g, "Stage clear", screenWidth >> 1, 100, 0);
        }
        if ((notice != null) && (now - noticeTime < 2500)) {
            GraphicsUtil.drawString(g, notice, screenWidth >> 1, 120, 0);
        }
        if ((scriptAction == 2) && !dialogDone && (dialog != null)) {
            // A box of 3 lines plus 8 pixels of padding, whose bottom sits one line height above
            // the screen's bottom edge.
            int top = screenHeight - 4 * lineHeight - 8;
            g.setColor(0x000040);
            g.fillRect(4, top, screenWidth - 8, 3 * lineHeight + 8);
            g.setColor(0xffffff);
            g.drawRect(4, top, screenWidth - 9, 3 * lineHeight + 7);
            // Clipping to the text area lets the text shift up by dialogOffset lines, so only that
            // page shows; the clip goes back to the full screen afterward.
            g.setClip(8, top + 4, screenWidth - 16, 3 * lineHeight);
            GraphicsUtil.drawWrappedString(g, dialog[dialogIndex], 8, top + 4 - dialogOffset * lineHeight,
                    Graphics.LEFT | Graphics.TOP, 7, 30);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    private static void drawBar(Graphics g, int x, int y, int value, int max, int color) {
        g.setColor(0x404040);
        // A 100-pixel track; the fill is value * 100 / max, so 30 of 40 fills 75 pixels, a
        // negative value fills nothing and max 0 draws only the track.
        g.fillRect(x, y, 100, 6);
        g.setColor(color);
        if (max > 0) {
            g.fillRect(x, y, Math.max(0, value) * 100 / max, 6);
        }
    }
}
