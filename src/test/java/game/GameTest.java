package game;

import static org.junit.Assert.fail;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet headless once, in this JVM, and plays it through the canvas's keys.
 */
abstract class GameTest {

    /**
     * Shared by every test: one MIDlet runs per JVM and stays up between tests.
     */
    static Game game;

    interface Check {
        boolean ok();
    }

    static synchronized Game canvas() {
        if (game == null) {
            // Runs on a 240 by 320 device through the system class loader.
            Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "game.GameMidlet" });
            game = ((GameMidlet) MIDletBridge.getCurrentMIDlet()).canvas;
        }
        return game;
    }

    static void key(int keyCode) {
        // Press then release, so each call is one tap.
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
    }

    static int code(int gameAction) {
        return game.getKeyCode(gameAction);
    }

    static void waitFor(String what, Check check) throws InterruptedException {
        // Any wait fails after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static void toTitle() {
        canvas();
        synchronized (game) {
            // Leaves a running session for the title; a fresh canvas has none.
            if (game.session != null) {
                game.changeScene(Game.SCENE_TITLE, Game.SCENE_TITLE);
            }
            // Also clears a pause left by an earlier test.
            game.state = Game.STATE_RUNNING;
        }
    }

    /** Starts a game from the title and plays the first stage's opening up to the free walk. */
    static ArrayUtil startGame() throws InterruptedException {
        toTitle();
        key(code(Game.FIRE));
        waitFor("a session", () -> game.session != null);
        ArrayUtil world = game.session;
        // Mode 0 is the scripted opening; dialogs are advanced only while the script waits on one.
        while (world.mode == 0) {
            if ((game.scriptAction == 2) && !game.dialogDone) {
                key(code(Game.FIRE));
            }
            Thread.sleep(20);
        }
        return world;
    }

    /** A world of its own that the test steps itself, while the canvas stays at the title. */
    static ArrayUtil detachedWorld() {
        toTitle();
        game.stage = 0;
        game.screenMode = Game.STATE_WORLD;
        game.actionPaused = false;
        // With frameTime 1, a frame's duration counts directly in milliseconds.
        game.frameTime = 1;
        for (int i = 0; i < game.levelCount; i++) {
            game.levels[i] = 1;
        }
        ArrayUtil world = new ArrayUtil(game);
        world.player.spawn(0, 0, 100, 240);
        world.mode = 2;
        return world;
    }

    /** Updates the sprites until check holds; each frame lasts its duration in ms here. */
    static void stepUntil(String what, Check check, Sprite... sprites) throws InterruptedException {
        // Gives up after 2000 steps of 20 each.
        for (int i = 0; i < 2000 && !check.ok(); i++) {
            Thread.sleep(1);
            for (int j = 0; j < sprites.length; j++) {
                sprites[j].update(20);
            }
        }
        if (!check.ok()) {
            fail("never reached: " + what);
        }
    }

    /** Stands the player just left of the foe, facing it, and strikes until check holds. */
    static void strikeUntil(Unit foe, Check check) throws InterruptedException {
        synchronized (game) {
            game.session.player.setPosition(foe.x - 25, foe.y);
            game.session.player.facing = 0;
        }
        while (!check.ok()) {
            key(code(Game.FIRE));
            Thread.sleep(100);
        }
    }

    static Unit find(ArrayUtil world, int typeId) {
        // Walks the units handed out by the pool, from the cursor along the parent links.
        for (Sprite cur = world.units.getCursor(); cur != null; cur = cur.getParent()) {
            if (cur.stateId == typeId) {
                return (Unit) cur;
            }
        }
        return null;
    }
}
