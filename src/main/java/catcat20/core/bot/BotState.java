/*
 * Snapshot of a bot's position, motion, energy and shot count, with straight-line distance helpers
 * and a field-by-field copy through clone.
 */
package catcat20.core.bot;

public class BotState implements Cloneable {
    public boolean isInterpolated = false;
    public long time;
    public String name;
    public double x;
    public double y;
    public double velocity;
    public double heading;
    public double energy;
    public double dist8;
    public double dist20;
    public int shotsFired;

    public double distance(double tx, double ty) {
        double dx = (x - tx);
        double dy = (y - ty);
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Same as distance without the square root, so (3,4) from (0,0) gives 25 rather than 5, which
     * is cheaper when only comparing distances.
     */
    public double distanceSq(double tx, double ty) {
        double dx = (x - tx);
        double dy = (y - ty);
        return dx * dx + dy * dy;
    }

    @Override
    public BotState clone() {
        try {
            // Because the class implements Cloneable, Object.clone copies each field and shares
            // the name reference.
            return (BotState) super.clone();
        } catch (CloneNotSupportedException e) {
            // should never happen
            throw new AssertionError();
        }
    }
}
