/*
 * Holds five double values with a clone that copies them field by field.
 */
package catcat20.bot;

public class GunData implements Cloneable {
    
    public double youOldLatVel;
    
    public double youLatVel;
    public double youAdvVel;
    
    public double youDirChangeTime;
    public double youAccel;
    
    

    public GunData clone() {
        try {
            return (GunData)super.clone();
        } catch (CloneNotSupportedException e) {
            // The catch cannot run because the class implements Cloneable.
            throw new RuntimeException(e);
        }
    }
    
}
