/*
 * Record of one sample: fire counts, power, distance and wall measures, and BotState snapshots,
 * with back and next references to neighbouring records.
 */
package catcat20.gun.pif;

import catcat20.bot.BotState;

public class PIFData {
    
    public boolean isMelee = false;
    
    /**
     * Starts at -1 rather than 0, so an unset record differs from one put at time 0.
     */
    public long putTime = -1;
    
    public int shotsFired;
    
    public double power;
    
    public double dist8;
    public double dist16;
    public double dist30;
    public double dist60;
    public double dist120;
    
    public double dirChangeTime;
    public double velDirChangeTime;
    
    public double wallDist;
    public double advVelToWall;
    
    public double cornerDist;
    
    public double[] meas = new double[2];
    
    public double mea;
    
    public BotState myState;
    public BotState lastMyState;
    
    public BotState enState;
    public BotState lastEnState;
    
    public BotState nearState;
    public BotState lastNearState;
    
    public PIFData back;
    public PIFData next;
    
}
