/*
 * Adds a sixth feature to NormalFormula's five, the target's previous absolute lateral velocity
 * over 8, with weight 2; copyOf widens the point first.
 */
package catcat20.core.move.formula.duel;

import catcat20.core.move.SurfWave;

import java.util.Arrays;

public class FlattenerFormula extends NormalFormula {

	public FlattenerFormula() {
		super(new double[]{6, 2, 8, 4, 3, 2});
	}

	@Override
	public double[] dataPoint(SurfWave w, SurfWave.WaveData waveData) {
		double[] point = Arrays.copyOf(super.dataPoint(w, waveData), weights.length);
		point[5] = Math.abs(waveData.targetGunData.youOldLatVel) / 8;   //5 Last lateral velocity
		return point;
	}
}
