/*
 * Builds a three-feature point from absolute lateral velocity, bullet flight time and
 * acceleration, scaled as in NormalFormula and weighted 6, 8, 4.
 */
package catcat20.core.move.formula.duel;

import catcat20.core.bot.GunData;
import catcat20.core.move.SurfWave;
import catcat20.core.move.formula.SurfFormula;

public class SimpleFormula extends SurfFormula {

	public SimpleFormula() {
		super(new double[]{6, 8, 4});
	}

	@Override
	public double[] dataPoint(SurfWave w, SurfWave.WaveData waveData) {
		GunData data = waveData.targetGunData;
		// 400 px at bullet speed 14 is about 28.6 ticks, which maps to about 0.31.
		double bft = distance(w, waveData) / w.bulletVelocity;

		return new double[]{
				Math.abs(data.youLatVel) / 8,                       //0 Lateral Velocity
				bft / 91,                                           //1 Bullet flight time
				(data.youAccel + 2) / 4                             //2 Acceleration
		};
	}
}
