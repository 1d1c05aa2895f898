/*
 * Holds a guess-factor range with separate precise bounds, which start at zero, plus a distance.
 */
package catcat20.core.gun.waveGun;

public class GunGF {
    public double minGuessFactor;
    public double maxGuessFactor;
    public double preciseMinGuessFactor=0;
    public double preciseMaxGuessFactor=0;
    public double distance;
}
