package catcat20.core.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import catcat20.core.bot.Bot;
import catcat20.core.bot.BotState;

import org.junit.Test;

public class RadarTest {

	private static BotState state(double x, double y, double energy) {
		BotState state = new BotState();
		state.x = x;
		state.y = y;
		state.energy = energy;
		return state;
	}

	@Test
	public void firePowerCapsAtThreeKillsNoMoreAndSavesEnergy() {
		Bot enemy = new Bot("enemy");
		enemy.isAlive = true;
		enemy.currentState = state(100, 150, 100);
		// Put in the static lists and not removed here.
		Radar.enemyList.add(enemy);
		Radar.enemies.put(enemy.name, enemy);
		Radar.nearestBot = enemy;
		// 50 apart here, 600 apart below.
		Radar.myState = state(100, 100, 100);

		// close: full power, never above 3
		assertEquals(3, Radar.getFirePower(), 0);
		// far: less
		Radar.myState = state(100, 700, 100);
		double far = Radar.getFirePower();
		assertTrue(far < 3);
		// no more than it takes to kill: 10 energy dies to power 2 (4 * 2 + 2 * (2 - 1)), 3 to power 0.75
		enemy.currentState.energy = 10;
		// If the far power is already under 2, the kill cap does not lower it.
		assertEquals(Math.min(far, 2), Radar.getFirePower(), 1e-9);
		enemy.currentState.energy = 3;
		// At power 1 or less a bullet deals 4 × power, so 4 × 0.75 = 3.
		assertEquals(0.75, Radar.getFirePower(), 1e-9);
		// my own energy low: less power
		enemy.currentState.energy = 100;
		Radar.myState.energy = 6;
		assertTrue(Radar.getFirePower() < far);
	}
}
