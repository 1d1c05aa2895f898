package catcat20.core.utils;

import java.awt.geom.Point2D;

import robocode.Rules;

/**
 * Small math helpers. Robocode angles: 0 = north (+y), clockwise, radians.
 */
public final class LUtils {

	private static final double TWO_PI = 2 * Math.PI;

	private LUtils() {
	}

	public static double limit(double min, double value, double max) {
		return Math.max(min, Math.min(value, max));
	}

	public static int limit(int min, int value, int max) {
		return Math.max(min, Math.min(value, max));
	}

	public static double absoluteBearing(double x1, double y1, double x2, double y2) {
		return Math.atan2(x2 - x1, y2 - y1);
	}

	public static double absoluteBearing(Point2D source, Point2D target) {
		return Math.atan2(target.getX() - source.getX(), target.getY() - source.getY());
	}

	public static Point2D.Double project(Point2D.Double source, double angle, double length) {
		return new Point2D.Double(source.x + Math.sin(angle) * length, source.y + Math.cos(angle) * length);
	}

	// out may be the same object as source
	public static void projectWithCache(Point2D.Double source, double angle, double length, Point2D.Double out) {
		double x = source.x;
		double y = source.y;
		out.x = x + Math.sin(angle) * length;
		out.y = y + Math.cos(angle) * length;
	}

	// never 0: callers multiply angles by it
	public static int sign(double v) {
		return v < 0 ? -1 : 1;
	}

	// change of velocity in one tick, within [-2, 2]
	public static double accel(double velocity, double oldVelocity) {
		return limit(-2, velocity - oldVelocity, 2);
	}

	// angle moved by whole turns to within pi of reference
	public static double normalizeAngle(double angle, double reference) {
		return angle + TWO_PI * Math.rint((reference - angle) / TWO_PI);
	}

	public static double maxEscapeAngle(double bulletVelocity) {
		return Math.asin(Rules.MAX_VELOCITY / bulletVelocity);
	}

	public static double square(double d) {
		return d * d;
	}

	public static int bulletTicksFromPower(double distance, double power) {
		return (int) Math.ceil(distance / Rules.getBulletSpeed(power));
	}

	// inverse of Rules.getBulletSpeed
	public static double bulletPowerFromVelocity(double v) {
		return (20 - v) / 3;
	}
}
