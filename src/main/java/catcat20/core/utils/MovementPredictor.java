package catcat20.core.utils;

import robocode.Rules;
import robocode.util.Utils;

/**
 * Tick by tick movement model following Robocode's rules.
 */
public class MovementPredictor {

	public static class PredictionStatus implements Cloneable {
		public double x, y, heading, velocity;
		public long time;

		public PredictionStatus(double x, double y, double heading, double velocity, long time) {
			this.x = x;
			this.y = y;
			this.heading = heading;
			this.velocity = velocity;
			this.time = time;
		}

		@Override
		public Object clone() {
			return new PredictionStatus(x, y, heading, velocity, time);
		}
	}

	/**
	 * The status one tick later when driving toward goAngle, backing up if the goal is behind.
	 */
	public static PredictionStatus predict(PredictionStatus status, double goAngle, double maxVelocity) {
		int moveDir = 1;
		double relativeGoAngle = goAngle - status.heading;
		if (Math.cos(relativeGoAngle) < 0) {
			// goal behind: turn toward its opposite and drive backwards
			moveDir = -1;
			relativeGoAngle += Math.PI;
		}
		relativeGoAngle = Utils.normalRelativeAngle(relativeGoAngle);

		// turn rate depends on the velocity before this tick's change
		double maxTurning = Math.toRadians(10 - 0.75 * Math.abs(status.velocity));
		double heading = status.heading + LUtils.limit(-maxTurning, relativeGoAngle, maxTurning);

		double velocity = getVelocity(status.velocity, maxVelocity, moveDir * Double.POSITIVE_INFINITY);

		return new PredictionStatus(
				status.x + Math.sin(heading) * velocity,
				status.y + Math.cos(heading) * velocity,
				heading, velocity, status.time + 1);
	}

	/**
	 * Next tick's velocity. The sign of distanceRemaining is the direction of travel;
	 * an infinite distance means no need to stop.
	 */
	public static double getVelocity(double velocity, double maxVelocity, double distanceRemaining) {
		if (distanceRemaining < 0) {
			// mirror: work as if travelling forward
			return -getVelocity(-velocity, maxVelocity, -distanceRemaining);
		}
		double goal = Math.max(0, Math.min(maxVelocity, Rules.MAX_VELOCITY));
		if (distanceRemaining != Double.POSITIVE_INFINITY) {
			goal = Math.min(goal, stopSpeed(distanceRemaining));
		}

		if (velocity >= 0) {
			// speed up by 1 or brake by 2, toward goal
			return Math.max(velocity - Rules.DECELERATION, Math.min(goal, velocity + Rules.ACCELERATION));
		}
		// moving the wrong way: brake first, then accelerate for the rest of the tick
		double speed = -velocity;
		double change;
		if (speed >= Rules.DECELERATION) {
			change = Rules.DECELERATION;
		} else {
			double brakeFraction = speed / Rules.DECELERATION;
			change = speed + (1 - brakeFraction) * Rules.ACCELERATION;
		}
		return Math.min(goal, velocity + change);
	}

	/**
	 * Highest speed from which the robot can still stop exactly after the given distance,
	 * braking by 2 a tick: over t ticks it moves v, v-2, ..., v-2(t-1), which sums to
	 * the distance for v = d/t + t - 1, with t the fewest ticks such that t(t+1) >= d.
	 */
	private static double stopSpeed(double distance) {
		if (distance <= 0) {
			return 0;
		}
		double t = Math.max(1, Math.ceil((Math.sqrt(4 * distance + 1) - 1) / 2));
		// guard against rounding in sqrt
		while (t > 1 && (t - 1) * t >= distance) {
			t--;
		}
		while (t * (t + 1) < distance) {
			t++;
		}
		return distance / t + t - 1;
	}
}
