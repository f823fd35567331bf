/*
 * Exercises combat two ways: against the running canvas and in detached worlds that the test steps
 * itself. The first five tests start a real game with startGame, press keys and poll with waitFor,
 * and they change shared fields only inside synchronized (game), the lock the helpers also take.
 * The rest build a world with detachedWorld, place units with addUnit and call update or stepUntil
 * directly, so their timing comes only from their own sleeps. All tests share one static canvas,
 * and both start helpers first return it to the title, so one test's leftover state lasts only
 * until the next start.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest extends GameTest {

    @Test
    public void strikesKillAnEnemyAndRaiseTheSkills() throws Exception {
        ArrayUtil world = startGame();
        Unit thug = find(world, 1601);
        synchronized (game) {
            // Starting from 45, killing one thug must add 10 points, giving 55.
            game.points = 45;
        }
        // strikeUntil puts the player 25 pixels left of the thug, facing it, and presses FIRE
        // every 100 ms until the thug's health is 0.
        strikeUntil(thug, () -> thug.progress == 0);
        synchronized (game) {
            assertEquals(55, game.points);
        }
        // A dead unit must end up neither active nor visible.
        waitFor("the dead thug back in the pool", () -> !thug.active && !thug.visible);
        waitFor("the skills raised", () -> game.levels[0] == 2 && !game.victory);
        assertEquals(2, game.levels[4]);
        // After the level rises to 2, the player's template attack must be 64.
        assertEquals("resource grows with the level", 64, world.player.template.attack);
    }

    @Test
    public void enemiesWalkUpAndHurtThePlayer() throws Exception {
        ArrayUtil world = startGame();
        synchronized (game) {
            // The player is moved among the enemies and then left alone, so any lost health must
            // come from an enemy's hit.
            world.player.setPosition(300, 240);
        }
        waitFor("an enemy's hit", () -> world.player.progress < 100);
        // Enemy type ids in these tests start at 1601, so this checks that an enemy dealt the hit.
        assertTrue(world.player.attacker.stateId > 1600);
    }

    @Test
    public void dyingEndsOnTheResultScreenThenTheStageAgain() throws Exception {
        ArrayUtil world = startGame();
        synchronized (game) {
            // At (170, 245) with 1 health left, the first hit ends the run.
            world.player.setPosition(170, 245);
            world.player.progress = 1;
        }
        waitFor("the result screen", () -> game.screenMode == Game.STATE_FINISHED);
        synchronized (game) {
            // The result screen shows equal, non-zero timeA and timeD, and the player is already
            // back at 100 health.
            assertTrue(game.timeA > 0);
            assertEquals(game.timeA, game.timeD);
            assertEquals(100, world.player.progress);
        }
        // FIRE on the result screen returns to the world at stage 0, which is checked right after
        // the key with no wait.
        key(code(Game.FIRE));
        assertEquals(Game.STATE_WORLD, game.screenMode);
        assertEquals(0, game.stage);
    }

    @Test
    public void beatingTheBossClearsTheStage() throws Exception {
        ArrayUtil world = startGame();
        Unit boss = find(world, 1681);
        synchronized (game) {
            // With 1 health left, the next strike fells the boss.
            boss.progress = 1;
        }
        strikeUntil(boss, () -> boss.progress <= 0);
        // The boss's fall slows the game, with divisor going to 3 and then back to 1.
        waitFor("slow motion as the boss falls", () -> game.divisor == 3);
        waitFor("the usual pace again", () -> game.divisor == 1);
        waitFor("the next stage", () -> game.stage == 1);
        synchronized (game) {
            assertTrue(game.stageCleared);
            // 120 points is the boss plus both thugs of the first stage.
            assertEquals("the boss and both thugs", 120, game.points);
            // Type 1833 is one of the next stage's enemies.
            assertNotNull("the next stage's enemies", find(world, 1833));
        }
        waitFor("its opening dialog", () -> game.scriptAction == 2 && game.dialog != null);
    }

    @Test
    public void keysChainStrikesAndPayForSkills() throws Exception {
        ArrayUtil world = startGame();
        Unit player = world.player;
        synchronized (game) {
            // With 20 resource and both flags false, neither '3' nor '7' starts anything, so the
            // player stays in state 1.
            player.resource = 20;
            game.reachedA = false;
            game.reachedB = false;
            key('3');
            key('7');
            assertEquals("no skill without resource", 1, player.state);
            // With 60 resource and reachedA set, '3' starts state 13 and costs 30, leaving 30.
            player.resource = 60;
            game.reachedA = true;
            key('3');
        }
        assertEquals(13, player.state);
        assertEquals(30, player.resource);
        waitFor("the skill's end", () -> player.state == 1);
        synchronized (game) {
            // With reachedB set, '7' starts state 12, spends the remaining 30 and clears reachedA.
            game.reachedB = true;
            key('7');
        }
        assertEquals(12, player.state);
        assertEquals(0, player.resource);
        assertFalse(game.reachedA);
        waitFor("the combo's end", () -> player.state == 1);
        // The first FIRE starts a strike. A second FIRE plus '1' during that strike queues the
        // next step (seqIndex 1) and a special, which then follows as state 14.
        key(code(Game.FIRE));
        waitFor("the strike", () -> player.busy);
        key(code(Game.FIRE));
        key('1');
        assertEquals(11, player.state);
        assertEquals(1, player.seqIndex);
        assertTrue(player.wantsSpecial);
        waitFor("the special", () -> player.state == 14);
    }

    @Test
    public void aStrikeHitsInFrontOnly() throws Exception {
        ArrayUtil world = detachedWorld();
        Unit player = world.player;
        // Three thugs are placed around the player at x 100: 25 pixels in front, 25 behind, and 40
        // above. Only the one in front may be hit.
        Unit front = world.addUnit(1601, 1251, 125, 240);
        Unit behind = world.addUnit(1601, 1251, 75, 240);
        Unit above = world.addUnit(1601, 1251, 125, 200);
        player.state = 11;
        stepUntil("the strike frame", () -> front.state == 3, player);
        assertEquals(1, behind.state);
        assertEquals(1, above.state);
        // The struck thug ends with facing 1 and the player recorded as its attacker.
        assertEquals(1, front.facing);
        assertEquals(player, front.attacker);
    }

    @Test
    public void damageFollowsTheLevelAndTheHitPhase() throws Exception {
        ArrayUtil world = detachedWorld();
        Unit player = world.player;
        Unit thug = world.addUnit(1601, 1251, 125, 240);
        // With level 3, the three hits below take 10, 12 and then 8 health.
        game.levels[0] = 3;
        player.state = 11;
        player.resource = 0;
        thug.attacker = player;
        int[] health = new int[3];
        for (int i = 0; i < 3; i++) {
            // Each pass waits 210 ms and then forces the thug back into hit state 3, not busy, so
            // update(0) applies one more hit from the same attacker.
            Thread.sleep(210);
            thug.state = 3;
            thug.busy = false;
            thug.update(0);
            health[i] = thug.progress;
        }
        // From 40 health: 40 - 10 = 30, then 30 - 12 = 18, then 18 - 8 = 10.
        assertEquals("10, then 10 + 2, then 10 - 2", "30 18 10", health[0] + " " + health[1] + " " + health[2]);
        // Each hit refills half its damage: 5 + 6 + 4 = 15.
        assertEquals("each strike refills damage / rateDiv", 15, player.resource);
        game.reachedA = false;
        player.resource = 29;
        Thread.sleep(210);
        thug.state = 3;
        thug.busy = false;
        thug.update(0);
        // One more hit adds 5, taking 29 to 34, and that refill sets reachedA.
        assertEquals(34, player.resource);
        assertTrue(game.reachedA);
    }

    @Test
    public void theSkillRollsTheSpecialByItsRate() throws Exception {
        ArrayUtil world = detachedWorld();
        Unit player = world.player;
        // Rate 100 here must roll the special, and rate 0 later must not.
        world.rates[0] = 100;
        Unit thug = world.addUnit(1601, 1251, 140, 240);
        world.update(0);
        player.state = 13;
        stepUntil("the skill's hit", () -> thug.state == 5, player);
        assertTrue(player.specialRolled);
        thug.update(0);
        // Doubled damage of 2 x 20 takes the thug's full 40 health.
        assertEquals("doubled: 2 x 20 takes all 40", 0, thug.progress);
        world.rates[0] = 0;
        Unit other = world.addUnit(1601, 1251, 60, 240);
        world.update(0);
        // The first skill is left to run out to state 1 before the skill starts again on the
        // second thug at x 60.
        stepUntil("the skill again", () -> player.state == 1, player);
        player.state = 13;
        stepUntil("the second hit", () -> other.state == 5, player);
        assertFalse(player.specialRolled);
    }

    @Test
    public void anEnemyAttackKnocksThePlayerDown() throws Exception {
        ArrayUtil world = detachedWorld();
        Unit player = world.player;
        Unit thug = world.addUnit(1601, 1251, 130, 240);
        // The thug in state 13 lunges; its hit knocks the player into state 5 and, once applied,
        // costs 10 health.
        thug.state = 13;
        stepUntil("the lunge's hit", () -> player.state == 5, thug);
        assertEquals(thug, player.attacker);
        player.update(0);
        assertEquals(90, player.progress);
    }

    @Test
    public void aStageClearCreditRevivesThePlayerOnce() throws Exception {
        ArrayUtil world = detachedWorld();
        Unit player = world.player;
        // A stage-clear credit turns the dying state 7 into a revival: full health, a hidden
        // sprite with a 5000 ms timer, and the credit used up.
        game.stageCleared = true;
        player.progress = 0;
        player.state = 7;
        stepUntil("the revival", () -> !game.stageCleared, player);
        assertEquals(100, player.progress);
        assertTrue(player.animator.hidden);
        assertEquals(5000, player.timerDuration);
        assertEquals(Game.STATE_WORLD, game.screenMode);
    }

    @Test
    public void theStageEndsWhenTheWholeGroupFalls() throws Exception {
        ArrayUtil world = detachedWorld();
        // The group for stage 0 is types 1685, 1681 and 1833, and its 1685 member starts already
        // dead.
        world.targetTypes[0] = new int[] { 1685, 1681, 1833 };
        Unit fallen = world.addUnit(1685, 1252, 500, 240);
        fallen.progress = 0;
        Unit boss = world.addUnit(1681, 1681, 140, 240);
        Unit chief = world.addUnit(1833, 1833, 300, 240);
        Unit thug = world.addUnit(1601, 1251, 400, 240);
        game.roundFlag = false;
        game.stageCleared = false;
        world.player.state = 11;
        boss.progress = 1;
        // The boss falls while the chief still stands, so the round is not over.
        stepUntil("the boss's fall", () -> boss.progress == 0, world.player, boss);
        assertFalse("the chief still stands", game.roundFlag);
        chief.progress = 1;
        chief.attacker = world.player;
        chief.state = 3;
        // The chief's last hit completes the group, so roundFlag and stageCleared turn true, and
        // the thug outside the group is knocked to 0 health in state 5.
        chief.update(0);
        assertTrue(game.roundFlag);
        assertTrue(game.stageCleared);
        assertEquals(5, thug.state);
        assertEquals(0, thug.progress);
    }
}
