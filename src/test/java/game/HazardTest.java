/*
 * Tests floor hazards and levers built as Enemy objects. Spikes are tried in a started game, and
 * then spikes and a lever are placed by hand in a detached world and stepped directly. The spike
 * test switches world.mode between 1 and 2 and toggles the player's shield and blink timer to show
 * when a spike may hit.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HazardTest extends GameTest {

    @Test
    public void walkingIntoSpikesCostsHealthAndBlinks() throws Exception {
        ArrayUtil world = startGame();
        game.keyPressed(code(Game.RIGHT));
        // The player walks right to x 165, where the first stage's spikes lie.
        waitFor("the spikes", () -> world.player.x >= 165);
        game.keyReleased(code(Game.RIGHT));
        waitFor("a spike hit", () -> world.player.progress < 100);
        // One spike hit takes 8 health, adds the same 8 to the coins, and hides the player until
        // its blink timer ends.
        assertEquals(92, world.player.progress);
        assertEquals(8, game.coins);
        assertTrue(world.player.animator.hidden);
        waitFor("the blinking's end", () -> !world.player.timerActive);
        assertFalse(world.player.animator.hidden);
    }

    @Test
    public void spikesTakeOnlyTheHealthLeftAndSpareTheShielded() throws Exception {
        ArrayUtil world = detachedWorld();
        Unit player = world.player;
        world.mode = 1;
        Enemy spikes = new Enemy(game, world);
        spikes.spawn(501, 0, 0, 100, 245);
        game.combo = 0;
        game.coins = 0;
        // A shielded player keeps full health, yet the hit still counts in combo.
        player.shielded = true;
        stepUntil("a hit on the shield", () -> game.combo == 1, spikes);
        assertEquals(100, player.progress);
        player.shielded = false;
        // With 3 health left, the hit takes only 3, so coins grow by 3 and the player falls into
        // state 7.
        player.progress = 3;
        stepUntil("a hit", () -> player.progress < 3, spikes);
        assertEquals("coins grow by the health taken", 3, game.coins);
        assertEquals(7, player.state);
        player.progress = 50;
        player.state = 1;
        player.timerActive = true;
        player.timerStart = System.currentTimeMillis();
        // Mode 2 and an active blink timer must each block hits, so after 300 steps combo is still
        // 2.
        world.mode = 2;
        for (int i = 0; i < 300; i++) {
            Thread.sleep(1);
            spikes.update(20);
        }
        assertEquals("no hit in battle or while blinking", 2, game.combo);
        // Every first-sequence frame whose first entry is 10000 is rewritten to 11000, which the
        // assertion messages call two boxes. The player must still lose only 8, one hit per frame.
        for (int i = 0; i < spikes.anim.frames.frames[0].length; i++) {
            if (spikes.anim.frames.frames[0][i][0][0] == 10000) {
                spikes.anim.frames.frames[0][i][0][0] = 11000;
            }
        }
        player.timerActive = false;
        world.mode = 1;
        stepUntil("a hit of two boxes", () -> player.progress < 50, spikes);
        assertEquals("one hit a frame", 42, player.progress);
        assertEquals(3, game.combo);
    }

    @Test
    public void aLeverStartsAtItsPointAndTurnsActive() throws Exception {
        ArrayUtil world = detachedWorld();
        Enemy lever = new Enemy(game, world);
        lever.baseFrame = 2;
        // The lever spawns at (250, 200) with active cleared, so act() sets its stage from where
        // the player stands.
        lever.spawn(401, 0, 10, 250, 200);
        lever.active = false;
        lever.act();
        assertEquals("the player is far away", 0, lever.stage);
        // At (245, 205) the player is near enough to move the lever to stage 1. After its first
        // loop it turns active in stage 2.
        world.player.setPosition(245, 205);
        lever.act();
        assertEquals(1, lever.stage);
        stepUntil("its first loop", () -> lever.active, lever);
        assertEquals(2, lever.stage);
    }
}
