package catcat20.core.gun.waveGun;

import catcat20.core.bot.BotState;
import catcat20.core.utils.LConstants;
import catcat20.core.utils.LUtils;
import catcat20.core.utils.MovementPredictor;
import catcat20.core.utils.PreciseWallSmooth;

import java.awt.geom.Point2D;

import robocode.Rules;
import robocode.util.Utils;

/**
 * A wave positioned at its fire point, carrying the fire-time states and the guess factor range
 * recorded for it.
 */
public class GunWave extends Point2D.Double {
    public double directAngle;
    public int direction = 1;
    public double bulletPower;
    /**
     * Fixed at construction; changing bulletPower later does not update it.
     */
    public final double bulletVelocity;
    public BotState enState, oldEnState;
    public BotState myState, oldMyState;
    public long fireTime;
    public boolean isRealWave;
    public double dist8;
    public double dist16;
    public double dist30;
    public double dist60;
    public double dist120;
    public double dirChangeTime;
    public double meas[];


    /**
     * These stay 0 until a caller fills them in.
     */
    public double minGuessFactor=0, maxGuessFactor=0, preciseMinGuessFactor = 0, preciseMaxGuessFactor = 0;



    public GunWave(double x, double y, double directAngle, int direction, double bulletPower, long fireTime,
                   boolean isRealWave, BotState enState, BotState oldEnState, BotState myState, BotState oldMyState) {
        super(x, y);
        this.directAngle = directAngle;
        this.direction = direction;
        this.bulletPower = bulletPower;
        this.enState = enState;
        this.oldEnState = oldEnState;
        this.myState = myState;
        this.oldMyState = oldMyState;
        this.fireTime = fireTime;
        this.isRealWave = isRealWave;

        bulletVelocity = Rules.getBulletSpeed(bulletPower);


    }


    /**
     * Scratch holder shared by both loops in getMea; sin and cos are overwritten before every
     * smoothing call.
     */
    PreciseWallSmooth.Trig trig = new PreciseWallSmooth.Trig();
    /**
     * Simulates en orbiting at full speed, wall-smoothed, in each direction until the wave would
     * reach it. Returns the unsigned bearing offsets from the current bearing: index 0 for
     * +direction, 1 for -direction.
     */
    public double[] getMea(double power, BotState en, double myX, double myY, long time, int direction) {
        MovementPredictor.PredictionStatus status = new MovementPredictor.PredictionStatus(
                en.x, en.y,
                en.heading,
                en.velocity,
                time
        );
        double absBearing = LUtils.absoluteBearing(myX, myY, en.x, en.y);
        double distance = Point2D.Double.distance(myX, myY, en.x, en.y);
        double bft = (distance / Rules.getBulletSpeed(power));
        // The step cap is the floored flight time at the current distance. For example, 500 away
        // at power 2 (speed 14) gives 35.7, so 35 steps.
        int count = (int) bft;

        MovementPredictor.PredictionStatus dir1 = (MovementPredictor.PredictionStatus) status.clone();
        double distTravel1 = 0;
        for (int i = 0; i < count; i++) {
            distTravel1 += Rules.getBulletSpeed(power);
            double dist1 = Point2D.Double.distance(myX, myY, dir1.x, dir1.y);
            // Stops once the wave radius reaches the predicted position; the negated form also
            // stops on NaN.
            if (!(dist1 - distTravel1 > 0)) break;
            // Perpendicular to the line to the shooter. The smoothing orientation is passed as
            // -direction here and +direction in the second loop.
            double angle = LUtils.absoluteBearing(dir1.x, dir1.y, myX, myY) + (Math.PI / 2 * direction);

            trig.sin = Math.sin(angle);
            trig.cos = Math.cos(angle);
            angle = LConstants.preciseWallSmooth.smoothHeading(angle, trig,
                    dir1.x,
                    dir1.y, -1 * direction);
            dir1 = MovementPredictor.predict(dir1, angle, Rules.MAX_VELOCITY);
        }


        double distTravel2 = 0;
        MovementPredictor.PredictionStatus dir2 = (MovementPredictor.PredictionStatus) status.clone();
        for (int i = 0; i < count; i++) {
            distTravel2 += Rules.getBulletSpeed(power);
            double dist2 = Point2D.Double.distance(myX, myY, dir2.x, dir2.y);
            if (!(dist2 - distTravel2 > 0)) break;
            double angle = LUtils.absoluteBearing(dir2.x, dir2.y, myX, myY) - (Math.PI / 2 * direction);

            trig.sin = Math.sin(angle);
            trig.cos = Math.cos(angle);
            angle = LConstants.preciseWallSmooth.smoothHeading(angle,trig,
                    dir2.x,
                    dir2.y, direction);
            dir2 = MovementPredictor.predict(dir2, angle, Rules.MAX_VELOCITY);
        }
        double mea1 = Utils.normalRelativeAngle(LUtils.absoluteBearing(myX, myY, dir1.x, dir1.y) - absBearing);
        double mea2 = Utils.normalRelativeAngle(LUtils.absoluteBearing(myX, myY, dir2.x, dir2.y) - absBearing);

        // Signs are dropped, so callers must apply the orbit side themselves.
        return new double[]{Math.abs(mea1),Math.abs(mea2)};
    }

    /**
     * Get how far the wave will have traveled toward the target at the given time.
     * 在特定时间获取子弹运动的距离
     * @param time The time you want to check how far along the wave is.
     *             想要检查的时间
     * @return How far from the fire location the wave is at the given time
     */
    public double getDistanceTraveled(long time) {
        // Negative for times before fireTime.
        return bulletVelocity * (time - fireTime);
    }

    /**
     * Find the angle that fires the gun directly at the desired guess factor (-1 to 1)
     * 根据给定的guessFactor获取角度
     * @param guessFactor The desired guess factor
     * @return The angle corresponding to the given guess factor
     */
    public double firingAngle(double guessFactor) {
        // For example, at power 3 the escape angle is asin(8/11), about 0.814 rad, so a guess
        // factor of 0.5 aims directAngle + 0.407*direction.
        return directAngle + guessFactor * direction * maxEscapeAngle();
    }

    /**
     * Get the guess factor that the would be the normal aiming bearing of the
     * given location.
     * <p>
     * 获取给定位置的guess factor
     * @param targetLocation The target location to calculate the guess factor to.
     *                       想要计算guess factor的位置
     * @return A guess factor in the range [-1, 1] of the given location.
     */
    public double guessFactor(Point2D.Double targetLocation) {
        double bearingToTarget = LUtils.absoluteBearing(this, targetLocation);
        return guessFactor(bearingToTarget);
    }

    /**
     * Get the guess factor that the would be the normal aiming bearing of the
     * given angle.
     *
     * @param bearingToTarget The angle in radians of where the gun would need to
     *                        be aimed to fire at the desired destination
     *                        当gun到达该角度时，才可以开火
     * @return A guess factor in the range [-1, 1] of the given location.
     */
    public double guessFactor(double bearingToTarget) {
        // Not clamped: a bearing beyond the escape angle gives a value outside [-1, 1].
        return (guessAngle(bearingToTarget) / maxEscapeAngle());
    }

    /**
     * Return the angle between directAngle and the gun angle
     * 返回角度（子弹发射角度和敌人位置，即directAngle 和 gunAngle之间的差值）
     *
     * @param targetLocation Where we want to know what the guess angle would be to.
     * @return Angle in radians between directAngle and the gunAngle.
     */
    public double guessAngle(Point2D.Double targetLocation) {
        double bearingToTarget = LUtils.absoluteBearing(this, targetLocation);
        return guessAngle(bearingToTarget);
    }

    /**
     * Return the angle between directAngle and the gun angle
     * <p>
     *
     * @param bearingToTarget Where we want to know what the guess angle would be to.
     * @return Angle in radians between directAngle and the gunAngle.
     */
    public double guessAngle(double bearingToTarget) {
       // Normalized to [-π, π) before direction sets the sign.
       return direction * Utils.normalRelativeAngle(bearingToTarget - directAngle);
    }

    public double maxEscapeAngle() {
         // At powers 0.1 to 3 the bullet speed is 19.7 to 11, so the ratio stays below 1 and asin
         // is defined.
         return Math.asin(Rules.MAX_VELOCITY / bulletVelocity);
    }
}
