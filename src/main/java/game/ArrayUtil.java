/*
 * Holds one game's data and world: static tables per actor, sheet and stage, a player Unit plus a
 * pool of 20 enemy Units in a RingList, and the current stage's hazard Enemies. Game creates it in
 * newGame and calls nextStage. nextStage clears the stage, spawns units and hazards from the
 * tables at game.stage and launches an ActionTask. execute walks the stage's script one command at
 * a time under the Game lock. Each canvas tick calls update, which moves every sprite, switches
 * mode to battle once an enemy is in view and scrolls the window; draw renders the floor and
 * sprites relative to that window.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

/**
 * The world of one game: the tables, the player, the enemy pool, the stage's hazards, the camera
 * and the stage flow.
 */
public final class ArrayUtil {

    // attack table: id, damage, chance, range, animId, lunge speed, code
    public static int[] tileIds = { 1, 2, 3, 4 };
    /**
     * Rows follow the column order in the comment above, and tileIds lists the same ids in the
     * same order.
     */
    public static Tile[] tiles = {
        new Tile(1, 6, 50, 40, 8, 0, 0),
        new Tile(2, 10, 30, 90, 9, 40, 0),
        new Tile(3, 14, 40, 40, 8, 0, 1038),
        new Tile(4, 12, 30, 110, 9, 60, 1028)
    };

    /**
     * Game.paint replaces this on every paint with the DirectGraphics of that paint's Graphics.
     */
    public static DirectGraphics directGraphics;

    // actor table: typeId, health, item upgrade kind, upgrade percent, half width, body height,
    // gold, score, walk speed x, walk speed y, drop health
    private static final int[][] actorTable = {
        { 1, 0, 0, 0, 10, 44, 0, 0, 60, 40, 0 },
        { 1601, 40, 0, 0, 10, 44, 10, 10, 40, 30, 0 },
        { 1685, 60, 0, 0, 10, 46, 20, 20, 50, 40, 0 },
        { 1681, 150, 1, 20, 14, 52, 100, 100, 40, 30, 75 },
        { 1833, 120, 2, 0, 12, 48, 80, 80, 40, 30, 60 }
    };
    /**
     * One name per actorTable row, in the same order; the constructor passes actorNames[i] with
     * row i.
     */
    private static final String[] actorNames = { "Hero", "Thug", "Guard", "Boss", "Chief" };
    /**
     * Attack ids per actorTable row, handed to ActorDef; the Hero row has none.
     */
    private static final int[][] actorAttacks = { null, { 2, 1 }, { 2, 1 }, { 4, 3 }, { 4, 3 } };

    // sheet ids and the files that hold them; index 0 is the player's
    private static final int[] sheetIds = { 1, 1251, 1252, 1253, 1311, 1312, 1321, 1322, 1681, 1833, 401 };
    /**
     * Parallel to sheetIds: addUnit turns a sheet id into an index with indexOf, and that index
     * selects sheets[index]. Entries with the same file name share one SpriteSheet, so the six
     * guard entries load guard.png once.
     */
    private static final String[] sheetFiles = { "player", "thug", "guard", "guard", "guard", "guard",
        "guard", "guard", "boss", "chief", "lever" };
    /**
     * Loaded into altSheets the same way as sheetFiles.
     */
    private static final String[] altSheetFiles = { "spikes" };

    // per stage: enemies (typeId, sheetId, x, y), hazards (id, point or slot, sheet, x, y, base
    // frame), walkable floor (x, y, width, height), width, player's start, item, script
    private static final int[][][] stageUnits = {
        { { 1601, 1251, 330, 220 }, { 1601, 1251, 380, 275 }, { 1681, 1681, 600, 245 } },
        { { 1601, 1251, 400, 230 }, { 1833, 1833, 210, 290 } },
        { }
    };
    /**
     * Each row feeds Enemy.spawn with its first five values and baseFrame with the sixth; stage 2
     * has none.
     */
    private static final int[][][] stageHazards = {
        { { 501, 0, 0, 170, 250, 0 }, { 401, 0, 10, 250, 200, 2 } },
        { { 501, 0, 0, 200, 230, 0 } },
        { }
    };
    /**
     * Each entry is x, y, width, height; blocked reads it for the walk limits and draw for the
     * floor rectangle.
     */
    private static final int[][] stageFloors = { { 0, 180, 720, 120 }, { 0, 180, 720, 120 },
        { 0, 160, 240, 160 } };
    /**
     * Right edge for the camera: update keeps windowX between 0 and this width minus windowWidth.
     */
    private static final int[] stageWidths = { 720, 720, 240 };
    /**
     * The player's starting x; nextStage places him at y 240 on every stage.
     */
    private static final int[] stageStarts = { 40, 150, 40 };
    /**
     * Copied into pendingItem by nextStage; 0 for the last stage.
     */
    private static final int[] stageItems = { 301, 302, 0 };
    /**
     * One command list per stage. stageCount is its length, so every per-stage table here needs at
     * least as many entries. ScriptRunner executes each string in order.
     */
    private static final String[][] scripts = {
        { "saveWin()", "dialog(0)", "moveWin(480,0)", "backMoveWin()", "playerMoveWin()", "playerTake(0,40)" },
        { "dialog(1)", "guardReady(1)", "headMoveY(230)", "face()", "playerMoveWin()" },
        { "guardReady(2)", "dialog(2)", "playerMoveY(240)", "playScena()", "playerMoveO()", "endD()", "end()" }
    };

    /**
     * Built in the constructor, one per actorTable row and in the same order, so indexOf(typeId,
     * typeIds) selects a type's definition.
     */
    public ActorDef[] actorDefs;
    /**
     * Indexed like sheetIds.
     */
    public SpriteSheet[] sheets;
    public SpriteSheet[] altSheets;
    public Point[] points = { new Point(0, 250, 200) };
    public Slot[] slots = { new Slot(0, 8) };
    /**
     * Each bank's lines are read through getDialog by id.
     */
    public TextBank[] dialogData = {
        new TextBank(0, new String[] { "The gang took the street while we slept.",
            "Walk on, watch the spikes, and take back the block. Keys 5 strike, 1 special, 3 skill, 7 combo." }),
        new TextBank(0, new String[] { "Their chief waits behind the gate.", "His guards are coming." }),
        new TextBank(0, new String[] { "The street is quiet again.", "Time to go home." })
    };

    // damage per skill level: strike, skill, combo, each with its spread
    public int[] bonusA = { 8, 9, 10, 11, 12, 13, 14, 15, 16, 18 };
    /**
     * Each table from here holds ten values, one per skill level 1 to 10, read at index level
     * minus 1.
     */
    public int[] bonusB = { 2, 2, 2, 3, 3, 3, 4, 4, 4, 5 };
    public int[] powerA = { 20, 22, 24, 26, 28, 30, 33, 36, 39, 42 };
    public int[] powerB = { 4, 4, 5, 5, 6, 6, 7, 7, 8, 8 };
    public int[] hitA = { 12, 13, 14, 15, 16, 17, 18, 20, 22, 24 };
    public int[] hitB = { 3, 3, 3, 4, 4, 4, 5, 5, 5, 6 };
    public int rateDiv = 2;
    /**
     * Resource cost of a skill at each level: Game.startSkill and updateReached read
     * thresholds[level - 1], so level 1 costs 30 and level 10 costs 20.
     */
    public int[] thresholds = { 30, 30, 28, 28, 26, 26, 24, 24, 22, 20 };
    public int[] rates = { 10, 11, 12, 13, 14, 15, 16, 17, 18, 20 };
    public int[] baseX = { 100, 110, 120, 130, 140, 150, 160, 170, 180, 200 };
    public int[] baseY = { 60, 64, 68, 72, 76, 80, 84, 88, 92, 100 };
    /**
     * One entry per stage, like the stage tables; stage 2 lists none.
     */
    public int[][] targetTypes = { { 1681 }, { 1833 }, { } };
    /**
     * itemIds, itemNames and itemKinds run in parallel. Game.itemFound indexes all three, and
     * takeItem puts itemIds[itemFound] into a slot chosen by its kind.
     */
    public int[] itemIds = { 301, 302, 303 };
    public String[] itemNames = { "Iron heart", "Power band", "Lucky charm" };
    // 0 health, 1 resource, 2 special
    public int[] itemKinds = { 0, 1, 2 };

    /**
     * Kept outside the pool, so clearStage and the enemy loops never touch him; nextStage respawns
     * him with type and sheet index 0.
     */
    public Unit player;
    /**
     * Pool of enemy Units: poll hands one out for addUnit, add takes it back, and getCursor
     * followed by getParent walks the units on the stage.
     */
    public RingList units;
    /**
     * Rebuilt by nextStage from stageHazards and emptied by clearStage.
     */
    private Enemy[] hazards = new Enemy[0];
    private Game game;
    /**
     * Column 0 of actorTable, so indexOf maps a type id to its ActorDef index.
     */
    private int[] typeIds;

    /**
     * 0 while the stage script runs, 1 once execute has finished it, and 2 once update finds an
     * enemy in view during a running round; clearStage sets it back to 0.
     */
    public int mode;
    public boolean paused;
    public int pendingItem;
    public Unit[] pendingUnits = new Unit[4];
    /**
     * resetScores clears these together with counterIndex, lastCounter and tickCount.
     */
    public int[] counters = new int[100];
    public int counterIndex;
    public int lastCounter;
    /**
     * Raised once per update call.
     */
    public int tickCount;
    /**
     * Recomputed on each update as the player's position minus hitOffsetX and hitOffsetY; hitW and
     * hitH give the box size.
     */
    public int hitX;
    public int hitY;
    public int hitW = 80;
    public int hitH = 60;
    public int hitOffsetX = 40;
    public int hitOffsetY = 50;
    /**
     * Game.drawWorld sets these back to 0 on the first frame it draws with dirty set, so an offset
     * lasts one drawn frame.
     */
    public int offsetX;
    public int offsetY;
    public int shakeY;
    public boolean dirty;
    /**
     * Added to every world position in draw, which shifts the whole scene on screen.
     */
    public int originX;
    public int originY;
    public int extraOffsetY;
    /**
     * Camera: draw subtracts windowX and windowY from world positions; windowWidth starts as the
     * screen width.
     */
    public int windowX;
    public int windowY;
    public int windowWidth;
    /**
     * While true, update centres windowX on the player; Game clears it for the exit walk.
     */
    public boolean followPlayer = true;
    public int savedWindowX;
    public int savedWindowY;
    /**
     * When set, draw paints effect frame 0 at the point last given to trail.
     */
    public boolean showTrail;
    private int trailX;
    private int trailY;

    public ArrayUtil(Game game) {
        this.game = game;
        this.windowWidth = Game.screenWidth;
        actorDefs = new ActorDef[actorTable.length];
        // Each row maps onto an ActorDef that gets the type id, health, upgrade kind and percent,
        // half width, body height, gold, score, name and attacks, with zero elsewhere. The walk
        // speeds and drop health are then set on the built object.
        for (int i = 0; i < actorTable.length; i++) {
            int[] row = actorTable[i];
            actorDefs[i] = new ActorDef(row[0], 0, 0, 0, 0, 0, 0, 0, 0, row[1], 0, 0, row[2], row[3],
                    row[4], 0, row[5], row[6], row[7], 0, 0, actorNames[i], actorAttacks[i], 0, 0);
            actorDefs[i].stepX = row[8];
            actorDefs[i].stepY = row[9];
            actorDefs[i].dropHp = row[10];
        }
        typeIds = new int[actorTable.length];
        for (int i = 0; i < typeIds.length; i++) {
            typeIds[i] = actorTable[i][0];
        }
        // Sheets load before any Unit is made, and the player and the 20 pooled Units all share
        // this world.
        sheets = loadSheets(sheetFiles);
        altSheets = loadSheets(altSheetFiles);
        player = new Unit(game, this);
        Unit[] pool = new Unit[20];
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new Unit(game, this);
        }
        units = new RingList(pool);
    }

    /** Loads each file's sheet once; ids that share a file share its sheet. */
    private static SpriteSheet[] loadSheets(String[] files) {
        SpriteSheet[] loaded = new SpriteSheet[files.length];
        for (int i = 0; i < files.length; i++) {
            // Each entry first looks back for an earlier entry with the same file name and reuses
            // its sheet, stopping as soon as one is found.
            for (int j = 0; (j < i) && (loaded[i] == null); j++) {
                if (files[j].equals(files[i])) {
                    loaded[i] = loaded[j];
                }
            }
            // With no match it loads '/name.png' with '/name.bin'. With sheetFiles, entry 2 loads
            // guard and entries 3 to 7 reuse it.
            if (loaded[i] == null) {
                loaded[i] = new SpriteSheet(new StringBuffer().append('/').append(files[i]).append(".png").toString(),
                        new StringBuffer().append('/').append(files[i]).append(".bin").toString());
            }
        }
        return loaded;
    }

    /** Returns the index of value in table, or -1 when it is absent. */
    public static int indexOf(int value, int[] table) {
        // A linear scan that returns the first match.
        for (int i = 0; i < table.length; i++) {
            if (table[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static String[] getDialog(int id, TextBank[] dialogData) {
        // An id outside dialogData throws ArrayIndexOutOfBoundsException.
        return dialogData[id].lines;
    }

    public final int stageCount() {
        return scripts.length;
    }

    /** True when the box leaves the walkable floor; a scripted walk goes anywhere. */
    public final boolean blocked(Sprite sprite, int x, int y, int w, int h) {
        // State 9 is the scripted walk that moveUnit sets, so such a unit may leave the floor.
        if ((sprite instanceof Unit) && (((Unit) sprite).state == 9)) {
            return false;
        }
        int[] floor = stageFloors[game.stage];
        // Negated, so the result is true when rectInside says the box is not within the floor of
        // game.stage.
        return !GraphicsUtil.rectInside(x, y, w, h, floor[0], floor[1], floor[2], floor[3]);
    }

    public final void trail(int x, int y) {
        trailX = x;
        trailY = y;
    }

    /** A mid-A hazard starts its activation when the player reaches its point. */
    public final void tickSprite(Enemy enemy) {
        // Only inactive mid-A hazards not yet at stage 1 react, and only while the player is less
        // than 20 pixels from the spriteSet position on both axes. A point at 250,200 triggers for
        // a player at x 231 to 269 and y 181 to 219.
        if (enemy.isMidA() && !enemy.active && (enemy.stage != 1)
                && (Math.abs(player.x - enemy.spriteSet.X) < 20) && (Math.abs(player.y - enemy.spriteSet.Y) < 20)) {
            enemy.setStage(1, true);
        }
    }

    public final Unit addUnit(int typeId, int sheetId, int x, int y) {
        // Reuses a pooled Unit. spawn gets the type and sheet indexes, so addUnit(1601, 1251, ...)
        // spawns actorDefs[1] with sheets[1].
        Unit unit = (Unit) units.poll();
        unit.spawn(indexOf(typeId, typeIds), indexOf(sheetId, sheetIds), x, y);
        return unit;
    }

    /** Scripted walk: direction 0 right, 1 left, 2 down, 3 up. */
    public final void moveUnit(Unit unit, int direction, int distance) {
        // setTargetValue resets targetX and targetY first, and the distance is added to that
        // value.
        unit.setTargetValue();
        if (direction == 0) {
            unit.targetX += distance;
        } else if (direction == 1) {
            unit.targetX -= distance;
        } else if (direction == 2) {
            unit.targetY += distance;
        } else if (direction == 3) {
            unit.targetY -= distance;
        }
        unit.direction = direction;
        // Only horizontal walks turn the unit; up and down keep its facing.
        unit.facing = (direction == 1) ? 1 : ((direction == 0) ? 0 : unit.facing);
        // State 9 keeps blocked from limiting the walk and makes scriptWaiting hold the script
        // until it ends.
        unit.state = 9;
        unit.busy = false;
    }

    /**
     * The player's hit search: enemies in his frame's hit box and within the vertical band take the
     * hit state of the frame's move step, face him and take him as attacker.
     */
    public final void scheduleAction(Unit attacker, int band) {
        Animation anim = attacker.animator;
        for (Sprite cur = units.getCursor(); cur != null; cur = cur.getParent()) {
            Unit hit = (Unit) cur;
            // Skips units that are inactive, whose y differs from the attacker's by band or more,
            // or that miss the box at the attacker's position plus the animation's hit offset and
            // size.
            if (!hit.active || (Math.abs(hit.y - attacker.y) >= band)
                    || !hit.collidesWith(attacker.x + anim.offsetX, attacker.y + anim.offsetY, anim.hitWidth, anim.hitHeight)) {
                continue;
            }
            // A hit left of the attacker gets facing 0 (right, as in moveUnit), any other gets 1.
            hit.facing = (hit.x < attacker.x) ? 0 : 1;
            // Move steps 1, 2 and 3 set hit states 3, 4 and 5; any other step leaves the state as
            // it is but still stops the unit.
            if (anim.moveStep == 1) {
                hit.state = 3;
            } else if (anim.moveStep == 2) {
                hit.state = 4;
            } else if (anim.moveStep == 3) {
                hit.state = 5;
            }
            hit.busy = false;
            hit.setVelocity(0, 0);
            // verticalDir is 3 when the hit stands more than 3 pixels above the attacker, 2 when
            // more than 3 below, else 4; hit y 245 against 250 gives 3.
            int dir = 4;
            if (hit.y < attacker.y - 3) {
                dir = 3;
            } else if (hit.y > attacker.y + 3) {
                dir = 2;
            }
            hit.verticalDir = dir;
            hit.attacker = attacker;
        }
    }

    /** A dead enemy leaves the stage and goes back to the pool. */
    public final void finishActor(Unit unit) {
        unit.stop();
        units.add(unit);
    }

    /** The player's scripted walk ended: once the stage's group has fallen, the next stage loads. */
    public final void endBattle() {
        // exitStep 1 means Game.tick has already sent the player walking out, and roundRunning
        // must also be false; otherwise the call does nothing.
        if (!game.roundRunning && (game.exitStep == 1)) {
            // elapsedB counts stage time, so it restarts with the new stage. Past the last stage,
            // endReached tells Game.tick to go back to the title.
            game.stage++;
            game.elapsedB = 0;
            if (game.stage < stageCount()) {
                nextStage();
            } else {
                game.endReached = true;
            }
        }
    }

    public final void clearStage() {
        // finishActor returns the unit through units.add, so the loop ends only when getCursor has
        // no unit left.
        while (units.getCursor() != null) {
            finishActor((Unit) units.getCursor());
        }
        hazards = new Enemy[0];
        mode = 0;
    }

    public final void resetScores() {
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
        counterIndex = 0;
        lastCounter = 0;
        tickCount = 0;
    }

    /** Loads the stage game.stage from the tables and starts its script. */
    public final void nextStage() {
        // Old units go back to the pool first, which leaves it room for this stage's rows.
        clearStage();
        int stage = game.stage;
        // Type and sheet index 0 are the Hero row and the player sheet.
        player.spawn(0, 0, stageStarts[stage], 240);
        player.setTargetValue();
        for (int i = 0; i < stageUnits[stage].length; i++) {
            int[] row = stageUnits[stage][i];
            addUnit(row[0], row[1], row[2], row[3]);
        }
        hazards = new Enemy[stageHazards[stage].length];
        for (int i = 0; i < hazards.length; i++) {
            int[] row = stageHazards[stage][i];
            hazards[i] = new Enemy(game, this);
            hazards[i].baseFrame = row[5];
            hazards[i].spawn(row[0], row[1], row[2], row[3], row[4]);
            // Mid-A hazards start inactive and wait for tickSprite to trigger them.
            if (hazards[i].isMidA()) {
                hazards[i].active = false;
            }
        }
        pendingItem = stageItems[stage];
        // A new round: running, no clear banner, no exit walk pending, and the camera at the
        // stage's left edge following the player.
        game.roundRunning = true;
        game.roundFlag = false;
        game.exitStep = -1;
        followPlayer = true;
        windowX = 0;
        windowY = 0;
        // Launched last, once the stage is fully set up.
        new ActionTask(game.midlet, 2).launch();
    }

    /** Runs the stage's script, waiting after each command on what it started. */
    public final void execute() {
        ScriptRunner runner = new ScriptRunner(game, this);
        String[] script = scripts[game.stage];
        // Stops early when game.session no longer refers to this world, as after a new game or the
        // title scene.
        for (int i = 0; (i < script.length) && (game.session == this); i++) {
            // Each command runs under the Game lock that the canvas loop, key handlers and paint
            // also take. scriptAction is cleared first, so only the command itself sets what to
            // wait for.
            synchronized (game) {
                game.scriptAction = 0;
                runner.execute(script[i]);
            }
            // Polls every 40 ms until the command's action, dialog, ending or scripted walks
            // finish; an interrupt ends the script without reaching battle mode.
            while ((game.session == this) && scriptWaiting()) {
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        synchronized (game) {
            // mode moves to 1 only from 0; update later raises it to 2 once an enemy comes into
            // view.
            if ((game.session == this) && (mode == 0)) {
                mode = 1;
                followPlayer = true;
            }
        }
    }

    private boolean scriptWaiting() {
        // Action 1 or 3 waits for actionDone and 2 for dialogDone, a shown ending waits for
        // endingDone, and a player or enemy still in scripted state 9 also holds the script.
        if ((((game.scriptAction == 1) || (game.scriptAction == 3)) && !game.actionDone)
                || ((game.scriptAction == 2) && !game.dialogDone)
                || (game.showingEnding() && !game.endingDone)
                || (player.state == 9)) {
            return true;
        }
        for (Sprite cur = units.getCursor(); cur != null; cur = cur.getParent()) {
            if (((Unit) cur).state == 9) {
                return true;
            }
        }
        return false;
    }

    public final void update(long elapsed) {
        tickCount++;
        player.update(elapsed);
        boolean enemyInView = false;
        for (Sprite cur = units.getCursor(); cur != null;) {
            // next is read before update, so the walk continues even if the unit leaves the list
            // while updating.
            Sprite next = cur.getParent();
            cur.update(elapsed);
            // An enemy counts as in view only when its x lies strictly inside the window.
            enemyInView |= (cur.x > windowX) && (cur.x < windowX + windowWidth);
            cur = next;
        }
        for (int i = 0; i < hazards.length; i++) {
            hazards[i].update(elapsed);
            hazards[i].act();
        }
        hitX = player.x - hitOffsetX;
        hitY = player.y - hitOffsetY;
        // The battle starts, or resumes after the item screen, once an enemy is in view.
        if ((mode == 1) && game.roundRunning && enemyInView) {
            mode = 2;
            game.actionPaused = false;
        }
        if (followPlayer) {
            // Centres the window on the player and clamps it to the stage. On stage 0 (width 720)
            // with windowWidth 240 and player x 700, 580 is clamped to 480.
            windowX = Math.max(0, Math.min(player.x - (windowWidth >> 1), stageWidths[game.stage] - windowWidth));
            windowY = 0;
        }
    }

    public final void draw(Graphics g) {
        int[] floor = stageFloors[game.stage];
        // Layers paint back to front: background, floor with its lines, hazards, enemies, player,
        // then the trail mark.
        g.setColor(0x303848);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        g.setColor(0x6a6256);
        g.fillRect(floor[0] - windowX + originX, floor[1] - windowY + originY, floor[2], floor[3]);
        g.setColor(0x5a5348);
        // Lines start 80 pixels into the floor and stop before its right edge, so none sits on
        // either border.
        for (int x = floor[0] + 80; x < floor[0] + floor[2]; x += 80) {
            g.drawLine(x - windowX + originX, floor[1] - windowY + originY, x - windowX + originX,
                    floor[1] + floor[3] - windowY + originY);
        }
        for (int i = 0; i < hazards.length; i++) {
            hazards[i].draw(g, windowX, windowY);
        }
        for (Sprite cur = units.getCursor(); cur != null; cur = cur.getParent()) {
            cur.draw(g, windowX - originX, windowY - originY);
        }
        // The player is skipped while he has no animator.
        if (player.animator != null) {
            player.draw(g, windowX - originX, windowY - originY);
        }
        if (showTrail) {
            Game.effectSheet.drawFrame(g, 0, 0, trailX - windowX + originX, trailY - windowY + originY, true);
        }
    }
}
