/*
 * Covers the scripted parts: the opening with its dialog pages, camera pans and walk-in, the last
 * stage's ending, single script commands run through ScriptRunner, and text wrapping. The wrapping
 * checks draw into a Graphics whose drawString records each letter, so a layout shows as text with
 * '|' wherever y changes.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class ScriptTest extends GameTest {

    @Test
    public void theOpeningPlaysDialogCameraAndWalk() throws Exception {
        toTitle();
        key(code(Game.FIRE));
        // scriptAction 2 with a dialog present means the dialog is on screen.
        waitFor("the opening dialog", () -> game.scriptAction == 2 && game.dialog != null);
        ArrayUtil world = game.session;
        assertEquals(0, world.mode);
        // Each FIRE turns the dialog on: to the second line, then to the long line's second page
        // at offset 3, then to done.
        key(code(Game.FIRE));
        assertEquals(1, game.dialogIndex);
        key(code(Game.FIRE));
        assertEquals("the long line's second page", 3, game.dialogOffset);
        key(code(Game.FIRE));
        assertTrue(game.dialogDone);
        // The camera pans to x 480 without following the player, then comes back to 0.
        waitFor("the camera at the enemies", () -> world.windowX == 480);
        assertFalse(world.followPlayer);
        waitFor("the camera back", () -> world.windowX == 0 && game.actionDone);
        waitFor("the walk in", () -> world.player.state == 9);
        waitFor("the free walk", () -> world.mode == 1);
        // The walk-in ends near x 80, within 4 pixels.
        assertEquals(80, world.player.x, 4);
        assertTrue(world.followPlayer);
    }

    @Test
    public void theLastStageEndsTheGame() throws Exception {
        ArrayUtil world = startGame();
        synchronized (game) {
            // With stage set to 2, nextStage loads the last stage, whose eight 1685 guards must
            // all have walked past x 50.
            game.stage = 2;
            world.nextStage();
        }
        waitFor("the dialog", () -> game.scriptAction == 2 && game.dialog != null);
        int guards = 0;
        for (Sprite cur = world.units.getCursor(); cur != null; cur = cur.getParent()) {
            assertEquals(1685, cur.stateId);
            assertTrue("walked in", cur.x > 50);
            guards++;
        }
        assertEquals(8, guards);
        key(code(Game.FIRE));
        key(code(Game.FIRE));
        waitFor("the scene", () -> game.playingScene);
        key(code(Game.FIRE));
        waitFor("the ending", () -> game.showEndD);
        assertTrue("the player walked off " + world.player.x + " " + world.player.state, world.player.x > 240);
        // A shorter ending duration makes the return to the title, where the session becomes null,
        // come sooner.
        game.endingDuration = 300;
        waitFor("the title", () -> game.session == null);
        assertTrue(game.endingDone);
    }

    @Test
    public void commandsParseTheirArgumentsAndUnknownOnesDoNothing() throws Exception {
        ArrayUtil world = detachedWorld();
        ScriptRunner runner = new ScriptRunner(game, world);
        game.scriptAction = 0;
        // Neither 'jump' nor headMoveY, with no 1833 unit present, changes scriptAction.
        runner.execute("jump(1,2)");
        runner.execute("headMoveY(200)");
        assertEquals(0, game.scriptAction);
        // moveWin stores the window target, starts script action 1, clears actionDone and stops
        // following the player.
        runner.execute("moveWin(12,34)");
        assertEquals(1, game.scriptAction);
        assertEquals(12, game.windowTargetX);
        assertEquals(34, game.windowTargetY);
        assertFalse(game.actionDone);
        assertFalse(world.followPlayer);
        Unit chief = world.addUnit(1833, 1833, 150, 260);
        // headMoveY sends the chief walking from y 260 towards 200, in state 9 with direction 3,
        // and the walk ends in state 1.
        runner.execute("headMoveY(200)");
        assertEquals(9, chief.state);
        assertEquals(3, chief.direction);
        stepUntil("the chief's walk", () -> chief.state == 1, chief);
        assertTrue(chief.y < 200);
        // With its velocity zeroed after one update, the chief cannot reach y 100, and the walk
        // must still end in state 1.
        runner.execute("headMoveY(100)");
        chief.update(0);
        chief.setVelocity(0, 0);
        stepUntil("the end of a blocked walk", () -> chief.state == 1, chief);
        // playerTake(1,30) sets the player's target 30 left of its x of 100, giving 70.
        runner.execute("playerTake(1,30)");
        assertEquals(70, world.player.targetX);
    }

    @Test(timeout = 10000)
    public void wrappingKeepsWidthNewlinesPunctuationAndNumbers() {
        canvas();
        // At width 4, ten letters fill rows of 4, 4 and 2.
        assertEquals("abcd|efgh|ij", wrap("abcdefghij", 4));
        assertEquals("ab|cdef", wrap("ab\ncdef", 10));
        // The period stays with the 'c' before it, so the row breaks after it.
        assertEquals("ab|c.d|ef", wrap("abc.def", 3));
        // A number that fits a row moves to the next row whole.
        assertEquals("ab|1234", wrap("ab1234", 4));
        assertEquals("a number longer than a line breaks at the width", "ab|1234|56", wrap("ab123456", 4));
        // countLines gives the same 3 rows for ten letters at width 4.
        assertEquals(3, GraphicsUtil.countLines("abcdefghij", 1, 4));
    }

    private static String wrap(String text, int length) {
        StringBuffer out = new StringBuffer();
        int[] row = { 0 };
        Graphics g = new Graphics() {
            public void drawString(String letter, int x, int y, int anchor) {
                // A '|' goes before a letter drawn at a new y, but never before the first letter.
                if ((out.length() > 0) && (y != row[0])) {
                    out.append('|');
                }
                row[0] = y;
                out.append(letter);
            }
        };
        GraphicsUtil.drawWrappedString(g, text, 0, 0, Graphics.LEFT | Graphics.TOP, 1, length);
        return out.toString();
    }
}
