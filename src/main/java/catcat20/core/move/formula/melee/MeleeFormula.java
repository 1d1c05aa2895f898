/*
 * Melee features: absolute lateral velocity, flight time, how many bots the shooter logged data
 * for (3 gives 0.3), and the shooter's distance to the closest of them.
 */
package catcat20.core.move.formula.melee;

import catcat20.core.move.SurfWave;
import catcat20.core.move.formula.SurfFormula;

public class MeleeFormula extends SurfFormula {

	public MeleeFormula() {
		this(new double[]{4, 4, 2, 3});
	}

	protected MeleeFormula(double[] weights) {
		super(weights);
	}

	@Override
	public double[] dataPoint(SurfWave w, SurfWave.WaveData waveData) {
		double bft = distance(w, waveData) / w.bulletVelocity;

		return new double[]{
				Math.abs(waveData.targetGunData.youLatVel) / 8,     //0 Lateral Velocity
				bft / 91,                                           //1 Bullet flight time
				w.waveDataArrayList.size() / 10.0,                  //2 Others
				nearestDistance(w) / 1200                           //3 Distance to the shooter's nearest bot
		};
	}

	/**
	 * Uses each bot's position when the shot was aimed. If waveDataArrayList is empty, the result
	 * stays positive infinity.
	 */
	protected static double nearestDistance(SurfWave w) {
		double nearest = Double.POSITIVE_INFINITY;
		for (SurfWave.WaveData data : w.waveDataArrayList) {
			nearest = Math.min(nearest, distance(w, data));
		}
		return nearest;
	}
}
