/*
 * Tests the start of a game and the engine parts under it: the first stage and walking in a
 * started game, pausing, frame timing in Animation, and the RingList pool of sprites. The last two
 * tests build their objects directly and use the canvas only for game.frameTime and a detached
 * world.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest extends GameTest {

    @Test
    public void startsTheFirstStageAndWalksOnTheFloor() throws Exception {
        ArrayUtil world = startGame();
        assertEquals(0, game.stage);
        // The player draws from the world's first sprite sheet.
        assertSame(world.sheets[0], world.player.animator.frames);
        assertEquals(100, world.player.progress);
        assertNotNull(find(world, 1601));
        assertNotNull(find(world, 1681));
        // Music must be playing once the stage has started.
        assertEquals(Player.STARTED, game.music.player.getState());
        int x = world.player.x;
        game.keyPressed(code(Game.RIGHT));
        // Holding RIGHT must move the player more than 60 pixels in walk state 2 and scroll the
        // window.
        waitFor("walking right with the view", () -> world.player.x > x + 60 && world.windowX > 0);
        assertEquals(2, world.player.state);
        game.keyReleased(code(Game.RIGHT));
        waitFor("standing", () -> world.player.state == 1);
        game.keyPressed(code(Game.UP));
        // Two seconds of UP run the player against the floor's top edge at y 184.
        Thread.sleep(2000);
        game.keyReleased(code(Game.UP));
        assertEquals("stopped at the floor's top edge", 184, world.player.y);
    }

    @Test
    public void pauseFreezesTheGameUntilAKey() throws Exception {
        ArrayUtil world = startGame();
        // DOWN is held when the pause arrives, yet the player must not move for 400 ms. Any key,
        // here FIRE, resumes the game.
        game.keyPressed(code(Game.DOWN));
        game.midlet.pauseApp();
        assertEquals(Game.STATE_PAUSED, game.state);
        int y = world.player.y;
        Thread.sleep(400);
        assertEquals(y, world.player.y);
        key(code(Game.FIRE));
        assertEquals(Game.STATE_RUNNING, game.state);
        game.keyPressed(code(Game.DOWN));
        waitFor("walking again", () -> world.player.y > y);
        game.keyReleased(code(Game.DOWN));
    }

    @Test
    public void framesAdvanceWithTheirDurations() throws Exception {
        canvas();
        // The sheet holds 10 sequences, and sequence 8 has 4 frames.
        SpriteSheet sheet = new SpriteSheet("/thug.png", "/thug.bin");
        assertEquals(10, sheet.frames.length);
        assertEquals(4, sheet.frames[8].length);
        Animation anim = new Animation(sheet, 0, 0);
        anim.setSequence(8, true, true);
        // With a frame time of 40 ms, a duration of 3 lasts 120 ms, so each 130 ms sleep passes
        // one frame.
        game.frameTime = 40;
        Thread.sleep(5);
        anim.advance();
        assertEquals(1, anim.frameIndex);
        assertTrue("the strike frame", anim.isMove);
        assertEquals(1, anim.moveStep);
        assertEquals(3, anim.duration);
        anim.advance();
        assertEquals("held for 3 x 40 ms", 1, anim.frameIndex);
        Thread.sleep(130);
        // Frames 2 and 3 pass, and the sequence wraps to 0 with one loop counted.
        anim.advance();
        assertEquals(2, anim.frameIndex);
        assertFalse(anim.isMove);
        for (int i = 0; i < 2; i++) {
            Thread.sleep(130);
            anim.advance();
        }
        assertEquals(0, anim.frameIndex);
        assertEquals(1, anim.getLoopCount());
    }

    @Test
    public void poolHandsOutAndTakesBackItsSprites() {
        canvas();
        ArrayUtil world = detachedWorld();
        Unit[] items = { new Unit(game, world), new Unit(game, world), new Unit(game, world) };
        // A new pool has nothing taken. Taking items[0] and items[1] makes items[0] the head of
        // the taken ones, linked to items[1] through getParent.
        RingList pool = new RingList(items);
        assertNull(pool.getCursor());
        assertSame(items[0], pool.poll());
        assertSame(items[1], pool.poll());
        assertSame("the first taken leads the taken ones", items[0], pool.getCursor());
        assertSame(items[1], items[0].getParent());
        // Giving back items[0] leaves items[1] alone among the taken ones and places items[0]
        // behind items[2].
        pool.add(items[0]);
        assertSame(items[1], pool.getCursor());
        assertNull(items[1].getParent());
        assertSame(items[2], pool.poll());
        assertSame("given back last, taken last", items[0], pool.poll());
        // Once all are taken, poll hands out the oldest taken one again.
        assertSame("an empty pool hands out taken ones again", items[1], pool.poll());
        // A pool of one item also starts with nothing taken.
        assertNull(new RingList(new Sprite[] { items[0] }).getCursor());
        RingList ends = new RingList(items);
        // Giving back the tail and then the head puts them last in that order, so the polls return
        // items[1], items[2] and then items[0].
        ends.add(items[2]);
        ends.add(items[0]);
        assertSame("the tail given back stays last", items[1], ends.poll());
        assertSame(items[2], ends.poll());
        assertSame("the head given back goes last", items[0], ends.poll());
        assertSame(items[0], ends.getCursor().getParent().getParent());
    }
}
