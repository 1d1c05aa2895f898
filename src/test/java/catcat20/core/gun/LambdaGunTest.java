/*
 * Unit tests of the guns using FakeRobot and hand-built Bots. Before each test, LConstants is set
 * to an 800x600 field and a live enemy at (600, 300) becomes Radar.nearestBot. Radar's fields are
 * static, so Bots a test adds to Radar.enemyList stay for later tests in the same JVM.
 */
package catcat20.core.gun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import catcat20.FakeRobot;
import catcat20.core.bot.Bot;
import catcat20.core.bot.BotState;
import catcat20.core.gun.pif.PlayItForward;
import catcat20.core.gun.waveGun.GunGF;
import catcat20.core.gun.waveGun.GunWave;
import catcat20.core.gun.waveGun.WaveGun;
import catcat20.core.radar.Radar;
import catcat20.core.utils.LConstants;

import java.awt.Color;

import org.junit.Before;
import org.junit.Test;

/**
 * What the guns learn from and aim with: the wave guns' guess factors and densities, PIF's melee lasers.
 */
public class LambdaGunTest {
	/**
	 * Rebuilt in setUp, so each test starts with an empty gun model.
	 */
	private Bot enemy;

	private static BotState state(double x, double y) {
		BotState state = new BotState();
		state.x = x;
		state.y = y;
		state.energy = 100;
		return state;
	}

	@Before
	public void setUp() {
		LConstants.init(800, 600, 0.1);
		enemy = new Bot("enemy");
		enemy.isAlive = true;
		enemy.currentState = state(600, 300);
		Radar.nearestBot = enemy;
	}

	@Test
	public void waveLogsTheGuessFactorFromWhereItWasFired() {
		// I fired from (200, 300), 0.1 clockwise of the enemy, and have since moved to (200, 100)
		FakeRobot robot = new FakeRobot(200, 100);
		LambdaGun gun = new LambdaGun(robot);
		gun.init();
		GunWave w = new GunWave(200, 300, Math.PI / 2 + 0.1, 1, 2, -28, false,
				enemy.currentState, enemy.currentState, state(200, 300), state(200, 300));
		w.meas = new double[]{-0.5, 0.5};
		gun.waves.add(w);
		robot.time = 1;
		gun.updateWave();

		// The enemy lies due east of the firing point (bearing π/2); the expected low end is the
		// 0.1 rad offset in guess-factor units, the high end exactly 0.
		assertEquals(-0.1 / w.maxEscapeAngle(), w.minGuessFactor, 1e-9);
		assertEquals(0, w.maxGuessFactor, 0);
	}

	@Test
	public void waveGunAimsWhereTheNeighboursAgreeNotAtTheNearestAlone() {
		FakeRobot robot = new FakeRobot(200, 300);
		GunWave w = new GunWave(200, 300, Math.PI / 2, 1, 2, 0, false,
				enemy.currentState, enemy.currentState, state(200, 300), state(200, 300));
		w.meas = new double[]{-0.5, 0.5};
		WaveGun gun = new WaveGun(robot, Color.red, "Main Gun", false);
		gun.setWave(w);

		// 9 waves, so 3 neighbours: the nearest alone at GF 0.7, the next two near -0.4
		double[] query = enemy.mainGunModel.formula.dataPoint(w);
		double[] gfs = {0.7, -0.4, -0.35, 0, 0, 0, 0, 0, 0};
		for (int i = 0; i < gfs.length; i++) {
			double[] point = query.clone();
			// The first three points sit 0.1, 0.2 and 0.3 from the query; the other six are 40 to
			// 90 away, so the nearest three are GF 0.7, -0.4 and -0.35.
			point[0] += 0.1 * (i + 1) * (i < 3 ? 1 : 100);
			GunGF gf = new GunGF();
			// Each logged hit covers a band of ±0.1 around its guess factor.
			gf.minGuessFactor = gfs[i] - 0.1;
			gf.maxGuessFactor = gfs[i] + 0.1;
			enemy.mainGunModel.tree.addPoint(point, gf);
		}

		// Passes only if the two neighbours near -0.4 outweigh the single nearest one at 0.7.
		assertTrue(w.guessFactor(gun.getAngle(2)) < -0.3);
	}

	@Test
	public void pifLaserAheadSeesTheBotInFront() {
		Bot other = new Bot("other");
		other.isAlive = true;
		other.currentState = state(400, 400);
		// This Bot stays in the static list after the test.
		Radar.enemyList.add(other);
		// heading north, 100 below the other bot; the wall ahead is 282 away
		BotState me = state(400, 300);
		me.name = "enemy";

		double[] lasers = new PlayItForward(new FakeRobot(0, 0)).laserInfo(me);

		// The results are divided by 750. The 282 matches 600 - 18 - 300, the distance north to
		// the top edge of LConstants.safeField.
		assertEquals(100 / 750.0, lasers[0], 1e-9);
		assertEquals(282 / 750.0, lasers[8], 1e-9);
	}
}
