package catcat20.core.utils;

/**
 * Wall smoothing: turns a heading until a stick ahead of the robot stays inside the safe field.
 * Runs in hot loops, so the turning uses precomputed sin/cos of the step.
 */
public class PreciseWallSmooth {

	public static class Trig {
		public double sin, cos;
	}

	private static final double WALL_STICK = 140;
	private static final double MARGIN = 18;
	private static final int STEP_DEGREES = 2;
	private static final double STEP = Math.toRadians(STEP_DEGREES);
	private static final double STEP_SIN = Math.sin(STEP);
	private static final double STEP_COS = Math.cos(STEP);
	// one full turn at most
	private static final int MAX_STEPS = 360 / STEP_DEGREES;

	private final double minX, minY, maxX, maxY;

	public PreciseWallSmooth(double fieldWidth, double fieldHeight) {
		minX = MARGIN;
		minY = MARGIN;
		maxX = fieldWidth - MARGIN;
		maxY = fieldHeight - MARGIN;
	}

	/**
	 * trig must hold sin/cos of angle; orientation +1 turns clockwise (increasing angle), -1 the other way.
	 * Returns angle itself if it already keeps clear; trig is left holding sin/cos of the result.
	 */
	public double smoothHeading(double angle, Trig trig, double x, double y, int orientation) {
		double sin = trig.sin;
		double cos = trig.cos;
		if (isClear(x + sin * WALL_STICK, y + cos * WALL_STICK)) {
			return angle;
		}
		double stepSin = orientation * STEP_SIN;
		double result = angle;
		for (int i = 0; i < MAX_STEPS; i++) {
			// rotate by the step: sin(a+s), cos(a+s)
			double newSin = sin * STEP_COS + cos * stepSin;
			cos = cos * STEP_COS - sin * stepSin;
			sin = newSin;
			result += orientation * STEP;
			if (isClear(x + sin * WALL_STICK, y + cos * WALL_STICK)) {
				trig.sin = sin;
				trig.cos = cos;
				return result;
			}
		}
		// no heading keeps clear: give the goal back untouched
		return angle;
	}

	private boolean isClear(double px, double py) {
		return px >= minX && px <= maxX && py >= minY && py <= maxY;
	}
}
