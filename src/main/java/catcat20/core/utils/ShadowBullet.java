package catcat20.core.utils;

import java.awt.geom.Point2D;

/**
 * One of my real fired bullets. Used as a HashMap key by identity.
 */
public class ShadowBullet {

	public double x, y;
	public long fireTime;
	public double velocity, heading;

	public ShadowBullet(double x, double y, long fireTime, double velocity, double heading) {
		this.x = x;
		this.y = y;
		this.fireTime = fireTime;
		this.velocity = velocity;
		this.heading = heading;
	}

	public Point2D.Double simulatePos(long time) {
		double d = velocity * (time - fireTime);
		return new Point2D.Double(x + Math.sin(heading) * d, y + Math.cos(heading) * d);
	}
}
