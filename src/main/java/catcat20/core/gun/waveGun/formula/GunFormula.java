/*
 * Pairs per-feature weights with dataPoint, whose entries must match the weights one to one.
 */
package catcat20.core.gun.waveGun.formula;

import catcat20.core.gun.waveGun.GunWave;

public abstract class GunFormula {

	public double[] weights;

	public GunFormula(double[] weights){
		this.weights = weights;
	}

	public abstract double[] dataPoint(GunWave w);
}
