/*
 * Checks the battle's rules with the game's timer stopped, so each phone.tick(n) runs update()
 * exactly n times and outcomes are counted in ticks. battle(level) builds a fresh battle: it
 * resets GameCanvas through state 0, writes the player's values, then enters state 4.
 * actorOnTheSight creates actors directly, links them after spriteHead and places their middle on
 * the sight. All tests share one phone from BenchTest, so each builds its own battle and sets
 * every GameCanvas field it depends on.
 */
package com.fendara.rambo;

import static com.fendara.rambo.Phone.field;
import static com.fendara.rambo.Phone.setField;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** The battle's rules (GameScreen and Actor), stepped tick by tick with the game's timer stopped. */
public class BattleTest extends BenchTest {

    /**
     * These are values of the battle object's own state field, which is separate from
     * GameCanvas.state.
     */
    private static final int AIMING = 0, FIRING = 1, STAGE_CLEAR = 3, BONUS = 6;

    /** A new battle of this level, in its first tick; the player at full strength. */
    private Object battle(int level) {
        // State 0 plus one tick resets the game. The player's values are written after that tick
        // and before state 4, so they are in place when the battle is set up.
        phone.set("GameCanvas", "state", 0);
        phone.tick(1);
        Object[][] player = {{"level", level}, {"lives", 4}, {"health", 100}, {"score", 0}, {"power", 0},
            {"shield", 4}, {"gas", 0}, {"state", 4}};
        for (Object[] value : player) {
            phone.set("GameCanvas", (String) value[0], value[1]);
        }
        phone.tick(2);
        return phone.battle();
    }

    private int get(String name) {
        return phone.i("GameCanvas", name);
    }

    private static int state(Object battle) {
        return (int) field(battle, "state");
    }

    /** An actor of this type, initialised and linked into the battle, standing on the sight. */
    private Object actorOnTheSight(Object battle, int type) {
        Object actor = phone.create("Actor", type);
        phone.call(phone.get("GameScreen", "spriteHead"), "insertAfter", actor);
        phone.call(actor, "setState", -1);
        setField(actor, "offset", field(battle, "cursorX"));
        // The sight's world position is the scroll plus the cursor. y is moved down by half the
        // box height so that the box's middle lies on the sight, as in aimAt in BattleJobsTest.
        int x = (int) field(battle, "scrollX") + (int) field(battle, "cursorX");
        int y = (int) field(battle, "scrollY") + (int) field(battle, "cursorY");
        phone.call(actor, "setPosition", x, y + (int) field(field(actor, "animation"), "boxHeight") / 2);
        return actor;
    }

    private void pressZero() {
        Object game = phone.get("Rambo", "game");
        // Code 48 is ZERO. The key goes straight to the game's handlers, and the tick lets
        // update() act on it.
        phone.call(game, "onKeyPressed", 48);
        phone.call(game, "onKeyReleased", 48);
        phone.tick(1);
    }

    @Test
    public void theSightHitsOneEnemyAFrame() {
        Object battle = battle(0);
        phone.call(battle, "setState", FIRING);
        Object first = actorOnTheSight(battle, 17), second = actorOnTheSight(battle, 17);
        phone.tick(1);
        List<Object> health = List.of(field(first, "health"), field(second, "health"));
        // Both type-17 actors sit under the firing sight for one tick, but only one is hit: one
        // drops to 4 health and the other keeps 5.
        assertTrue(health.toString(), health.contains(4) && health.contains(5));
    }

    @Test
    public void thePlayerTakesNoDamageWhileHurtNorInThe30TicksAfter() {
        Object battle = battle(0);
        phone.call(battle, "damagePlayer", 4);
        // The first hit takes health from 100 to 96. The second, right after it, is ignored
        // because the player is hurt.
        phone.call(battle, "damagePlayer", 4);
        assertEquals(96, get("health"));
        phone.tick(3);
        assertEquals(AIMING, state(battle));
        // The hurt state ends after 3 ticks. 29 ticks later the grace period still blocks damage;
        // one tick more and the next hit counts, 96 to 92.
        phone.tick(29);
        phone.call(battle, "damagePlayer", 4);
        assertEquals(96, get("health"));
        phone.tick(1);
        phone.call(battle, "damagePlayer", 4);
        assertEquals(92, get("health"));
    }

    @Test
    public void onlyCountedEnemiesScoreAndScoreAndPowerHaveACeiling() {
        Object battle = battle(0);
        // activeEnemies 1 stands for one counted enemy still alive.
        setField(battle, "activeEnemies", 1);
        phone.set("GameCanvas", "score", 99990);
        phone.set("GameCanvas", "power", 198);
        // Without flag 0x200, a killed actor changes neither score nor activeEnemies.
        phone.call(actorOnTheSight(battle, 17), "takeDamage", 5);
        assertEquals("not counted", 99990, get("score"));
        assertEquals(1, (int) field(battle, "activeEnemies"));
        Object counted = actorOnTheSight(battle, 17);
        setField(counted, "flags", 0x200);
        // With flag 0x200, score stops at 99999 rather than going past it from 99990, and power
        // stops at 200 rather than past it from 198. Type 17 counts in vehiclesDestroyed, and
        // activeEnemies drops to 0.
        phone.call(counted, "takeDamage", 5);
        assertEquals(99999, get("score"));
        assertEquals(200, get("power"));
        assertEquals(1, get("vehiclesDestroyed"));
        assertEquals(0, (int) field(battle, "activeEnemies"));
    }

    private List<Object> counted() {
        // Flag 0x200 marks the enemies a wave counts, as onlyCountedEnemiesScore shows.
        return phone.actors().stream().filter(a -> ((int) field(a, "flags") & 0x200) != 0).collect(Collectors.toList());
    }

    @Test
    public void aWaveEndsOnlyWhenItsCountedEnemiesAreGone() {
        Object battle = battle(0);
        // After 40 ticks, level 0's first wave has one counted soldier out and waveStep is 1.
        // Thirty more ticks without a kill leave it at 1.
        phone.tick(40);
        assertEquals(1, counted().size());
        assertEquals(1, (int) field(battle, "waveStep"));
        phone.tick(30);
        assertEquals("the soldier still stands", 1, (int) field(battle, "waveStep"));
        // takeDamage(1) kills the soldier; within 10 ticks waveStep reaches 2, one soldier is
        // counted destroyed and soldierTotal stands at 2.
        phone.call(counted().get(0), "takeDamage", 1);
        phone.tick(10);
        assertEquals(2, (int) field(battle, "waveStep"));
        assertEquals(1, get("soldiersDestroyed"));
        assertEquals(2, get("soldierTotal"));
    }

    @Test
    public void theStageIsClearWhenTheLastWaveIsDone() {
        Object battle = battle(2);
        phone.tick(40);
        // Level 2's last wave has two counted bosses, types 2 and 27. 50 damage kills each of
        // them.
        List<Object> bosses = counted();
        assertEquals(List.of(2, 27), bosses.stream().map(a -> field(a, "type")).sorted().collect(Collectors.toList()));
        bosses.forEach(boss -> phone.call(boss, "takeDamage", 50));
        phone.tick(25);
        // Score starts at 0 in battle(), so 600 is what the two bosses gave. After 100 more ticks
        // GameCanvas reaches state 6, the results screen.
        assertEquals(STAGE_CLEAR, state(battle));
        assertEquals(600, get("score"));
        phone.tick(100);
        assertEquals("the results", 6, get("state"));
    }

    @Test
    public void aType27BossFiringBesideTwoType2ActorsLinksItsMissileOnce() {
        battle(2);
        phone.tick(40);
        Object boss = counted().stream().filter(a -> (int) field(a, "type") == 27).findFirst().get();
        Object second = phone.create("Actor", 2);
        phone.call(phone.get("GameScreen", "spriteHead"), "insertAfter", second);
        List<Object> before = phone.actors();
        // Putting the boss in state 1 beside two type-2 actors must add exactly one actor.
        // containsAll checks that no existing actor was unlinked, and the size checks that the
        // missile was linked once.
        phone.call(boss, "setState", 1);
        List<Object> after = phone.actors();
        assertTrue("every actor still in the list", after.containsAll(before));
        assertEquals("and one missile", before.size() + 1, after.size());
    }

    @Test
    public void itemsRefillHealthOrShield() {
        Object battle = battle(0);
        phone.set("GameCanvas", "health", 40);
        phone.set("GameCanvas", "shield", 8);
        Object health = actorOnTheSight(battle, 3);
        // A type 3 item of variant 0 refills health from 40 to 100.
        phone.call(health, "takeDamage", 1);
        assertEquals(100, get("health"));
        Object shield = phone.create("Actor", 3);
        setField(shield, "variant", 1);
        phone.call(phone.get("GameScreen", "spriteHead"), "insertAfter", shield);
        phone.call(shield, "setState", -1);
        // Variant 1 adds to shield. It is never placed on the sight, so takeDamage is called on it
        // directly; from 8 the shield stops at 9.
        phone.call(shield, "takeDamage", 1);
        assertEquals("at most 9", 9, get("shield"));
    }

    @Test
    public void zeroFiresTheBonusAttackElseGasElseAShieldBomb() {
        Object battle = battle(0);
        phone.call(battle, "setState", AIMING);
        phone.set("GameCanvas", "gas", 1);
        phone.set("GameCanvas", "shield", 2);
        // With gas 1, shield 2 and power 0, the first ZERO spends the gas and leaves the shield
        // alone.
        pressZero();
        assertEquals(0, get("gas"));
        assertEquals(2, get("shield"));
        // With no gas left, the next ZERO spends a shield bomb (2 to 1) and adds actors of types
        // 18 and 14.
        pressZero();
        assertEquals(1, get("shield"));
        List<Object> types = phone.actors().stream().map(a -> field(a, "type")).collect(Collectors.toList());
        assertTrue(types.toString(), types.contains(18) && types.contains(14));
        phone.set("GameCanvas", "power", 200);
        phone.set("GameCanvas", "health", 20);
        phone.tick(1);
        // Power 200 makes ZERO enter BONUS instead, and no shield is spent.
        pressZero();
        assertEquals(BONUS, state(battle));
        assertEquals(1, get("shield"));
    }
}
