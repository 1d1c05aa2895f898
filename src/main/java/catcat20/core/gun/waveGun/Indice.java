/*
 * Pairs a height with a position; sorting orders entries by position.
 */
package catcat20.core.gun.waveGun;

public class Indice implements Comparable<Indice> {
    double position;
    double height;
    public int compareTo(Indice i) {
        // Taking the sign first keeps small gaps such as 0.4 from truncating to 0 when cast to
        // int.
        return (int) Math.signum(position - i.position);
    }

}
