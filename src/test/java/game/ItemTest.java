/*
 * Tests item drops. In a started game, a boss drop opens the item menu and raises health. In a
 * detached world, a pending item opens only once and changes the boss's attacks and the player's
 * tables.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemTest extends GameTest {

    @Test
    public void theBossDropsAnItemThatRaisesHealth() throws Exception {
        ArrayUtil world = startGame();
        Unit boss = find(world, 1681);
        synchronized (game) {
            boss.progress = 80;
        }
        // The player strikes until the drop opens the menu, which must name the item found.
        strikeUntil(boss, () -> game.screenMode == Game.STATE_MENU);
        assertEquals("Iron heart", world.itemNames[game.itemFound]);
        // After a 600 ms wait, FIRE returns to the world, with the item in hpSlots[0] and max
        // health at 120.
        Thread.sleep(600);
        key(code(Game.FIRE));
        assertEquals(Game.STATE_WORLD, game.screenMode);
        assertEquals(301, game.hpSlots[0]);
        assertEquals(120, world.player.template.maxHp);
        waitFor("the fight again", () -> !game.actionPaused && world.mode == 2);
    }

    @Test
    public void theDropOpensOnceAndUpgradesTheBoss() throws Exception {
        ArrayUtil world = detachedWorld();
        Unit boss = world.addUnit(1681, 1681, 140, 240);
        // With item 302 pending, the first hit opens the menu and clears the pending item, and the
        // second hit leaves the screen mode alone.
        world.pendingItem = 302;
        boss.progress = 80;
        boss.attacker = world.player;
        world.player.state = 11;
        for (int i = 0; i < 2; i++) {
            Thread.sleep(210);
            game.screenMode = Game.STATE_WORLD;
            game.actionPaused = false;
            boss.state = 3;
            boss.busy = false;
            boss.update(0);
            assertEquals("opens on the first hit only", (i == 0) ? Game.STATE_MENU : Game.STATE_WORLD, game.screenMode);
        }
        assertEquals(1, game.itemFound);
        assertEquals(0, world.pendingItem);
        // Damage 12 raised by 20 percent is 14.4, and the assertion expects 14. Chance becomes 36.
        assertEquals("damage 12 raised by 20 percent", 14, boss.template.attacks[0].damage);
        assertEquals(36, boss.template.attacks[0].chance);
        game.attackSlots[0] = 302;
        game.specialSlots[0] = 303;
        // The slots are set only for loadActionTables and reset straight after. The tables must
        // give attack 70 and count one special.
        world.player.loadActionTables();
        game.attackSlots[0] = 0;
        game.specialSlots[0] = 0;
        assertEquals(70, world.player.template.attack);
        assertEquals(1, game.specialCount);
        Unit chief = world.addUnit(1833, 1833, 140, 240);
        // Item 303 dropped by the chief sets specialFlag.
        world.pendingItem = 303;
        game.specialFlag = false;
        chief.progress = 50;
        chief.attacker = world.player;
        chief.state = 3;
        chief.update(0);
        assertTrue(game.specialFlag);
    }
}
