/*
 * Tests duel wave surfing by driving a FakeRobot north each tick past an enemy parked at (600,
 * 300), handing Radar the scan before Surfing runs its tick. enemyFires lets 35 ticks pass at
 * steady energy, then drops the enemy's scanned energy by 2 so that one SurfWave appears in the
 * static Surfing._waves list. Each test then logs a hit or adds a bullet shadow on that wave and
 * compares danger scores at chosen angles.
 */
package catcat20.core.move;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import catcat20.FakeRobot;
import catcat20.core.gun.LambdaGun;
import catcat20.core.radar.Radar;
import catcat20.core.utils.LConstants;
import catcat20.core.utils.LUtils;
import catcat20.core.utils.ShadowBullet;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * Duel surfing as the robot joins it: radar, then Surfing, each tick.
 */
public class SurfingTest {
	private FakeRobot robot;
	private Radar radar;
	private Surfing surfing;
	private double enemyEnergy = 100;

	@Before
	public void setUp() {
		LConstants.init(800, 600, 0.1);
		robot = new FakeRobot(200, 150);
		robot.velocity = 8;
		radar = new Radar(robot);
		surfing = new Surfing(robot);
		radar.init();
		surfing.init();
		// realBullets is static and gets a new list before each test, so a shadow bullet added by
		// one test cannot reach another.
		LambdaGun.realBullets = new ArrayList<>();
	}

	// one tick: I drive north, the enemy stands at (600, 300)
	private void tick() {
		robot.time++;
		robot.y += robot.velocity;
		double dx = 600 - robot.x;
		double dy = 300 - robot.y;
		// atan2(dx, dy) is the absolute bearing measured clockwise from north; subtracting the
		// heading turns it into the relative bearing the event takes.
		ScannedRobotEvent scan = new ScannedRobotEvent("enemy", enemyEnergy, Math.atan2(dx, dy) - robot.heading,
				Math.hypot(dx, dy), 0, 0, false);
		scan.setTime(robot.time);
		radar.onScannedRobot(scan);
		radar.onTick();
		surfing.onTick();
	}

	// the enemy's gun has cooled: its energy drop is a shot
	private SurfWave enemyFires() {
		for (int i = 0; i < 35; i++) {
			tick();
		}
		// After the quiet ticks no wave may exist yet, so the one counted next can only come from
		// the energy drop.
		assertTrue(Surfing._waves.isEmpty());
		// A drop of 2 is read as a bullet of power 2, which the first test checks.
		enemyEnergy -= 2;
		tick();
		assertEquals(1, Surfing._waves.size());
		return Surfing._waves.get(0);
	}

	private static double bandwidth(SurfWave w, Point2D.Double p) {
		// The angle 36 pixels of width cover at the point's distance: at 300 from the source,
		// asin(0.12) is about 0.120 radians.
		return Math.asin(36 / w.distance(p));
	}

	@Test
	public void loggedHitRaisesDangerAtItsGuessFactor() {
		SurfWave w = enemyFires();
		assertEquals(2, w.bulletPower, 1e-9);
		SurfWave.WaveData waveData = w.waveDataArrayList.get(0);
		assertEquals(Radar.myName, waveData.name);

		Point2D.Double hit = LUtils.project(w, w.firingAngle(waveData, 0.5), 300);
		Point2D.Double other = LUtils.project(w, w.firingAngle(waveData, -0.5), 300);
		surfing.logHit(w, hit);

		double hitDanger = surfing.getDangerScore(w, LUtils.absoluteBearing(w, hit), bandwidth(w, hit));
		double otherDanger = surfing.getDangerScore(w, LUtils.absoluteBearing(w, other), bandwidth(w, other));
		assertTrue(hitDanger + " vs " + otherDanger, hitDanger > otherDanger);
	}

	@Test
	public void guessFactorAndFiringAngleAreInverse() {
		SurfWave w = enemyFires();
		SurfWave.WaveData waveData = w.waveDataArrayList.get(0);
		for (int direction : new int[]{1, -1}) {
			// The loop leaves direction at -1, and the check after it relies on that value.
			waveData.direction = direction;
			for (double gf : new double[]{-0.8, 0, 0.6}) {
				Point2D.Double p = LUtils.project(w, w.firingAngle(waveData, gf), 250);
				assertEquals(gf, w.guessFactor(waveData, p), 1e-9);
			}
		}
		// a point off the direct angle by +angle has the guess factor's sign of direction
		Point2D.Double p = LUtils.project(w, waveData.directAngle + 0.1, 250);
		// With direction left at -1, an offset of +0.1 gives a guess factor of -0.1 over the
		// escape angle.
		assertEquals(-0.1 / w.maxEscapeAngle(), w.guessFactor(waveData, p), 1e-9);
	}

	@Test
	public void myBulletShadowLowersTheDangerItCovers() {
		SurfWave w = enemyFires();
		SurfWave.WaveData waveData = w.waveDataArrayList.get(0);
		double hitAngle = w.firingAngle(waveData, 0.5);
		surfing.logHit(w, LUtils.project(w, hitAngle, 300));

		// my bullet crosses the wave front across hitAngle, 5 ticks from now
		long crossTime = robot.time + 5;
		Point2D.Double cross = LUtils.project(w, hitAngle, w.getDistanceTraveled(crossTime));
		double heading = hitAngle + Math.PI / 2;
		// The bullet starts 11 * 5 = 55 back along its heading, so at speed 11 it reaches the
		// crossing point after 5 ticks, moving across the wave front rather than along it.
		Point2D.Double from = LUtils.project(cross, heading + Math.PI, 11 * 5);
		LambdaGun.realBullets.add(new ShadowBullet(from.x, from.y, robot.time, 11, heading));
		surfing.setShadows(w);

		assertEquals(1, w.shadows.size());
		// The bandwidth is taken at the front's radius when the bullet crosses it.
		double bandwidth = Math.asin(36 / w.getDistanceTraveled(crossTime));
		double shadowed = surfing.getDangerScoreWithShadow(w, hitAngle, bandwidth);
		assertTrue(shadowed < surfing.getDangerScore(w, hitAngle, bandwidth));
		// away from the shadow nothing changes
		double away = Utils.normalAbsoluteAngle(w.firingAngle(waveData, -0.5));
		assertEquals(surfing.getDangerScore(w, away, bandwidth), surfing.getDangerScoreWithShadow(w, away, bandwidth), 1e-12);
	}
}
