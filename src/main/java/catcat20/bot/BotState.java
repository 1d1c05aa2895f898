/*
 * Mutable snapshot of a robot's energy, time, position, velocity and heading, with distance
 * helpers and a field-by-field copy through clone.
 */
package catcat20.bot;

public class BotState implements Cloneable {
    
    public boolean isInterpolated = false;
    
    public double energy;
    public long time;
    public double x;
    public double y;
    public double velocity;
    public double heading;
    
    public double dist8;
    public double dist20;
    
    public int shotsFired;
    
    
    public double distance(double px, double py) {
        double dx = x - px;
        double dy = y - py;
        
        return Math.sqrt(dx * dx + dy * dy);
    }
    
    /**
     * Skips the square root, so comparisons stay cheap; a point 3 across and 4 up gives 25.
     */
    public double distanceSq(double px, double py) {
        double dx = x - px;
        double dy = y - py;
        
        return dx * dx + dy * dy;
    }
    
    public BotState clone() {
        try {
            return (BotState)super.clone();
        } catch (CloneNotSupportedException e) {
            // The catch cannot run because the class implements Cloneable.
            throw new AssertionError();
        }
    }
    
}
