/*
 * Checks MovementPredictor's speed rule and its one-tick prediction, PreciseWallSmooth's heading
 * correction beside walls and in a corner, and LUtils.normalizeAngle, on an 800 by 600 field set
 * up once before any test runs. The expected values follow from accelerating by 1, braking by 2, a
 * cap of 8 and a turn rate of 10 minus 0.75 times speed in degrees.
 */
package catcat20.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Point2D;

import org.junit.BeforeClass;
import org.junit.Test;

import robocode.util.Utils;

public class UtilsTest {

	private static final double EPS = 1e-9;
	private static final double INF = Double.POSITIVE_INFINITY;

	@BeforeClass
	public static void initField() {
		LConstants.init(800, 600, 0.1);
	}

	@Test
	public void getVelocityAcceleratesBrakesAndCaps() {
		assertEquals(1, MovementPredictor.getVelocity(0, 8, INF), EPS);
		assertEquals(4, MovementPredictor.getVelocity(3, 8, INF), EPS);
		assertEquals(8, MovementPredictor.getVelocity(7.5, 8, INF), EPS);
		assertEquals(8, MovementPredictor.getVelocity(8, 12, INF), EPS); // never above 8
		assertEquals(-1, MovementPredictor.getVelocity(0, 8, -INF), EPS);
		// braking by at most 2 toward maxVelocity
		assertEquals(6, MovementPredictor.getVelocity(8, 0, INF), EPS);
		assertEquals(3, MovementPredictor.getVelocity(5, 3, INF), EPS);
		assertEquals(2, MovementPredictor.getVelocity(3, 2, INF), EPS);
		assertEquals(-6, MovementPredictor.getVelocity(-8, 0, -INF), EPS);
		assertEquals(0.5, MovementPredictor.getVelocity(0, 0.5, INF), EPS);
	}

	@Test
	public void getVelocityReversesByBrakingThenAccelerating() {
		// Reversing splits the tick: braking from 1 at 2 per tick takes half a tick, and the other
		// half accelerates to -0.5. From 0.5 the brake takes a quarter tick, leaving -0.75.
		assertEquals(-0.5, MovementPredictor.getVelocity(1, 8, -INF), EPS);
		assertEquals(0.5, MovementPredictor.getVelocity(-1, 8, INF), EPS);
		assertEquals(-0.75, MovementPredictor.getVelocity(0.5, 8, -INF), EPS);
		assertEquals(0, MovementPredictor.getVelocity(2, 8, -INF), EPS);
		assertEquals(6, MovementPredictor.getVelocity(8, 8, -1000), EPS);
		assertEquals(-6, MovementPredictor.getVelocity(-8, 8, 1000), EPS);
	}

	@Test
	public void getVelocityStopsExactlyAtDistance() {
		// Each pair is a starting velocity and a signed distance.
		double[][] cases = {{0, 1}, {0, 2.5}, {0, 10}, {0, 37}, {0, 100}, {0, 333.3}, {8, 200}, {3, 50}, {0, -50}, {-8, -77.7}};
		for (double[] c : cases) {
			double velocity = c[0];
			double target = c[1];
			double travelled = 0;
			double maxSpeed = 0;
			// The loop ends once the robot rests on the target, or after 200 ticks.
			for (int tick = 0; tick < 200 && !(velocity == 0 && Math.abs(target - travelled) < EPS); tick++) {
				velocity = MovementPredictor.getVelocity(velocity, 8, target - travelled);
				travelled += velocity;
				maxSpeed = Math.max(maxSpeed, Math.abs(velocity));
				// The robot must never pass the target on the way there, not only at the end.
				assertTrue("overshoot " + target, Math.abs(travelled) <= Math.abs(target) + EPS);
			}
			assertEquals("end of " + target, target, travelled, EPS);
			assertEquals("speed at " + target, 0, velocity, EPS);
			if (Math.abs(target) >= 100) {
				// On long runs full speed must be reached, so the predictor cannot begin braking
				// too soon.
				assertEquals("no early slowing", 8, maxSpeed, EPS);
			}
		}
	}

	@Test
	public void predictTurnsMovesAndBacksUp() {
		// at rest: 10 degrees a tick
		MovementPredictor.PredictionStatus s = new MovementPredictor.PredictionStatus(100, 200, 0, 0, 5);
		MovementPredictor.PredictionStatus n = MovementPredictor.predict(s, Math.PI / 2, 8);
		assertEquals(Math.toRadians(10), n.heading, EPS);
		assertEquals(1, n.velocity, EPS);
		assertEquals(100 + Math.sin(n.heading), n.x, EPS);
		assertEquals(200 + Math.cos(n.heading), n.y, EPS);
		assertEquals(6, n.time);
		assertEquals(0, s.heading, 0);  // input untouched
		assertEquals(100, s.x, 0);

		// at full speed: 10 - 0.75 * 8 = 4 degrees, either side; a small turn is done at once
		s = new MovementPredictor.PredictionStatus(100, 200, 0, 8, 0);
		assertEquals(Math.toRadians(4), MovementPredictor.predict(s, 1.0, 8).heading, EPS);
		assertEquals(-Math.toRadians(4), MovementPredictor.predict(s, -1.0, 8).heading, EPS);
		assertEquals(0.05, MovementPredictor.predict(s, 0.05, 8).heading, EPS);

		// goal behind (south-east a bit east of south): back up, turning toward goal + pi
		s = new MovementPredictor.PredictionStatus(100, 200, 0, 0, 0);
		// The goal lies more than pi/2 from heading 0, so the robot backs up. Goal + pi is about
		// -0.3, and a 10 degree cap stops the turn at -10 degrees.
		n = MovementPredictor.predict(s, Math.PI - 0.3, 8);
		assertEquals(-1, n.velocity, EPS);
		assertEquals(-Math.toRadians(10), n.heading, EPS);
		assertEquals(100 + Math.sin(n.heading) * -1, n.x, EPS);
		assertEquals(200 + Math.cos(n.heading) * -1, n.y, EPS);
		assertTrue(n.x > 100 && n.y < 200);

		// goal behind while driving forward: brakes by 2
		s = new MovementPredictor.PredictionStatus(100, 200, 0, 8, 0);
		assertEquals(6, MovementPredictor.predict(s, Math.PI, 8).velocity, EPS);
	}

	@Test
	public void smoothHeadingBesideWall() {
		double x = 30, y = 300, west = -Math.PI / 2;
		// the stick must not pass x = 18: sin(a) >= -12/140
		double limit = Math.asin(12.0 / 140);
		checkSmooth(west, x, y, 1, Utils.normalRelativeAngle(-limit - west));
		// Turning either way from west must reach pi/2 - limit, about 1.485 radians.
		checkSmooth(west, x, y, -1, Utils.normalRelativeAngle(west - (-Math.PI + limit)));
		// north wall, heading north: the stick must not pass y = 582
		double side = Math.acos(12.0 / 140);
		checkSmooth(0, 400, 570, 1, side);
		checkSmooth(0, 400, 570, -1, side);
	}

	@Test
	public void smoothHeadingInCorner() {
		double x = 30, y = 30, southWest = Math.toRadians(225);
		double limit = Math.asin(12.0 / 140);
		// clear headings run from -limit to pi/2 + limit
		checkSmooth(southWest, x, y, 1, 2 * Math.PI - limit - southWest);
		checkSmooth(southWest, x, y, -1, southWest - (Math.PI / 2 + limit));
	}

	@Test
	public void smoothHeadingKeepsClearAngle() {
		PreciseWallSmooth.Trig trig = trig(1.234);
		// At the field centre the point 140 ahead stays inside the field, so the heading and its
		// sin and cos must come back unchanged.
		double result = LConstants.preciseWallSmooth.smoothHeading(1.234, trig, 400, 300, 1);
		assertEquals(1.234, result, 0);
		assertEquals(Math.sin(1.234), trig.sin, 0);
		assertEquals(Math.cos(1.234), trig.cos, 0);
	}

	@Test
	public void normalizeAngleAcrossSeam() {
		// The first angle is moved by whole turns until it lies within pi of the second: -3.1 + 2
		// pi is about 3.183, close to 3.1.
		assertEquals(-3.1 + 2 * Math.PI, LUtils.normalizeAngle(-3.1, 3.1), EPS);
		assertEquals(3.1 - 2 * Math.PI, LUtils.normalizeAngle(3.1, -3.1), EPS);
		assertEquals(0.5, LUtils.normalizeAngle(0.5, 0.4), EPS);
		assertEquals(0.3, LUtils.normalizeAngle(0.3 + 20 * Math.PI, 0), EPS);
	}

	private static PreciseWallSmooth.Trig trig(double angle) {
		PreciseWallSmooth.Trig t = new PreciseWallSmooth.Trig();
		t.sin = Math.sin(angle);
		t.cos = Math.cos(angle);
		return t;
	}

	// turned in orientation's sense by at least minTurn (and not much more), stick point inside the safe field
	private static void checkSmooth(double angle, double x, double y, int orientation, double minTurn) {
		Point2D.Double start = LUtils.project(new Point2D.Double(x, y), angle, 140);
		// The starting heading must actually point out of the safe field, or the case would test
		// nothing.
		assertFalse(LConstants.safeField.contains(start));
		PreciseWallSmooth.Trig trig = trig(angle);
		double result = LConstants.preciseWallSmooth.smoothHeading(angle, trig, x, y, orientation);
		double turn = orientation * (result - angle);
		// The turn may overshoot minTurn by less than 5 degrees, which leaves room for the search
		// step PreciseWallSmooth uses.
		assertTrue("turn " + Math.toDegrees(turn), turn >= minTurn - EPS && turn < minTurn + Math.toRadians(5));
		Point2D.Double stick = LUtils.project(new Point2D.Double(x, y), result, 140);
		assertTrue(stick.x >= 18 && stick.x <= 782 && stick.y >= 18 && stick.y <= 582);
		// smoothHeading has to write the sin and cos of its result back into the Trig it is given.
		assertEquals(Math.sin(result), trig.sin, 1e-9);
		assertEquals(Math.cos(result), trig.cos, 1e-9);
	}
}
