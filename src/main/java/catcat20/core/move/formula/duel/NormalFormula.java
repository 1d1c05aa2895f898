/*
 * Turns a wave and one aimed-at bot into five features, each scaled to roughly 0..1 and weighted
 * 6, 2, 8, 4, 3.
 */
package catcat20.core.move.formula.duel;

import catcat20.core.bot.GunData;
import catcat20.core.move.SurfWave;
import catcat20.core.move.formula.SurfFormula;
import catcat20.core.utils.LUtils;

public class NormalFormula extends SurfFormula {

	public NormalFormula() {
		this(new double[]{6, 2, 8, 4, 3});
	}

	/**
	 * Lets subclasses pass longer weight arrays; that length sets the tree dimension.
	 */
	protected NormalFormula(double[] weights) {
		super(weights);
	}

	@Override
	public double[] dataPoint(SurfWave w, SurfWave.WaveData waveData) {
		GunData data = waveData.targetGunData;
		// Flight time in ticks: 500 px at 11 px per tick is about 45.5 ticks, which maps to 0.5.
		// Advancing velocity (-8..8) and acceleration (-2..2) shift into 0..1.
		double bft = distance(w, waveData) / w.bulletVelocity;

		return new double[]{
				Math.abs(data.youLatVel) / 8,                       //0 Lateral Velocity
				(data.youAdvVel + 8) / 16,                          //1 Advancing Velocity
				bft / 91,                                           //2 Bullet flight time
				(data.youAccel + 2) / 4,                            //3 Acceleration
				LUtils.limit(0, data.youDirChangeTime / 30.0, 1)    //4 Time since direction change
		};
	}
}
