package catcat20.core.gun.perceptual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import catcat20.FakeRobot;
import catcat20.core.gun.LambdaGun;
import catcat20.core.gun.waveGun.GunWave;
import catcat20.core.move.Surfing;
import catcat20.core.radar.Radar;
import catcat20.core.utils.LConstants;
import catcat20.core.utils.LUtils;

import org.junit.Test;

import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * The first-shot aim as LambdaGun uses it in the first ticks of a duel.
 */
public class AntiSurferFirstShotTest {

	@Test
	public void aimsInsideTheEscapeRangeAwayFromHeadOnAndLinear() {
		LConstants.init(800, 600, 0.1);
		FakeRobot robot = new FakeRobot(200, 300);
		Radar radar = new Radar(robot);
		Surfing surfing = new Surfing(robot);
		LambdaGun gun = new LambdaGun(robot);
		// Set up in the order they run each tick: radar, surfing, gun.
		radar.init();
		surfing.init();
		gun.init();

		// the enemy drives north at full speed, 400 east of me
		double enemyY = 200;
		for (robot.time = 1; robot.time <= 6; robot.time++) {
			enemyY += 8;
			// My heading stays 0, so the bearing is absolute; at time 1 the enemy is at (600,
			// 208), hypot(400, -92) ≈ 410 away, heading north at 8.
			ScannedRobotEvent scan = new ScannedRobotEvent("enemy", 100, Math.atan2(400, enemyY - 300), Math.hypot(400, enemyY - 300), 0, 8, false);
			scan.setTime(robot.time);
			radar.onScannedRobot(scan);
			radar.onTick();
			if (robot.time == 1) {
				// no wave yet: straight at the enemy
				assertEquals(LUtils.absoluteBearing(200, 300, 600, enemyY), new AntiSurferFirstShot(robot).getAngle(2), 1e-9);
			}
			surfing.onTick();
			gun.onTick();
		}

		GunWave w = LambdaGun.firstShotGun.lastWave;
		assertNotNull(w);
		double offset = w.direction * Utils.normalRelativeAngle(LambdaGun.firstShotGun.getAngle(2) - w.directAngle);
		// Angle of 18 units at 400 away: atan(0.045) ≈ 0.045 rad.
		double botWidth = Math.atan(18 / 400.0);
		// inside the escape range, on the side the enemy moves to
		assertTrue(offset > 0 && offset < w.maxEscapeAngle());
		// not head-on, not linear (full speed across: the whole escape angle)
		assertTrue(offset > botWidth);
		// Linear aim at a bot crossing at 8 lies asin(8 / bullet speed) off, e.g. 0.61 rad at
		// speed 14.
		assertTrue(Math.abs(offset - Math.asin(8 / w.bulletVelocity)) > botWidth);
	}
}
