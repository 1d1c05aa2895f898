package catcat20.core.shield.angle;

/**
 * One way of aiming a shielding shot; Bot.getBestShieldAngle() picks the lowest score.
 */
public class ShieldAngle {
    public double score;

    public ShieldAngle setScore(double score) {
        this.score = score;
        return this;
    }
}
