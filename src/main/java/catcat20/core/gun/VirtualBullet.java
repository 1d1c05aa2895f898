/*
 * Records where, when, at what heading and with what power a bullet left a bot, then projects it
 * along a straight line at the Robocode speed for that power to give its travel distance or
 * position at a later tick.
 */
package catcat20.core.gun;

import catcat20.core.bot.Bot;

import java.awt.geom.Point2D;

import robocode.Rules;

public class VirtualBullet extends Point2D.Double {

    public double angle;
    public double firePower;
    public long fireTime;
    public Gun gun;
    public Bot bot;
    /**
     * Set once from firePower, so later changes to firePower do not alter it.
     */
    public final double bulletVelocity;

    public VirtualBullet(double x, double y, double angle, double firePower, long fireTime, Gun gun, Bot bot) {
        super(x, y);
        this.angle = angle;
        this.firePower = firePower;
        this.fireTime = fireTime;
        this.gun = gun;
        this.bot = bot;
        bulletVelocity = Rules.getBulletSpeed(firePower);
    }

    /**
     * Get distance for the bullet traveled.
     */
    public double distanceTraveled(long time) {
        return (time - fireTime) * bulletVelocity;
    }

    public Point2D.Double simulatePos(long time) {
        // Heading 0 points along +y, so sine drives x and cosine drives y; angle 0 at speed 11,
        // two ticks on, gives (x, y + 22).
        return new Point2D.Double(x + bulletVelocity * Math.sin(angle) * (time - fireTime),
                y + bulletVelocity * Math.cos(angle) * (time - fireTime));
    }
}
