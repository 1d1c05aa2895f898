/*
 * Widens MeleeFormula's four features to seven by adding advancing velocity, acceleration and time
 * since direction change, each mapped into 0..1.
 */
package catcat20.core.move.formula.melee;

import catcat20.core.bot.GunData;
import catcat20.core.move.SurfWave;
import catcat20.core.utils.LUtils;

import java.util.Arrays;

public class MeleeComplexFormula extends MeleeFormula {

	public MeleeComplexFormula() {
		super(new double[]{4, 4, 2, 3, 2, 2, 2});
	}

	@Override
	public double[] dataPoint(SurfWave w, SurfWave.WaveData waveData) {
		GunData data = waveData.targetGunData;
		double[] point = Arrays.copyOf(super.dataPoint(w, waveData), weights.length);
		point[4] = (data.youAdvVel + 8) / 16;                               //4 Advancing Velocity
		point[5] = (data.youAccel + 2) / 4;                                 //5 Acceleration
		// Capped at 30 ticks, so 45 ticks since the last direction change gives 1.
		point[6] = LUtils.limit(0, data.youDirChangeTime / 30.0, 1);        //6 Time since direction change
		return point;
	}
}
