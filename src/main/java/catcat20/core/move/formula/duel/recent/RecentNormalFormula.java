package catcat20.core.move.formula.duel.recent;

import catcat20.core.move.SurfWave;
import catcat20.core.move.formula.duel.NormalFormula;

import java.util.Arrays;

/**
 * The normal formula with how lately the shot came: its nearest points are the newest ones.
 */
public class RecentNormalFormula extends NormalFormula {

	public RecentNormalFormula() {
		super(new double[]{6, 2, 8, 4, 3, 50});
	}

	@Override
	public double[] dataPoint(SurfWave w, SurfWave.WaveData waveData) {
		double[] point = Arrays.copyOf(super.dataPoint(w, waveData), weights.length);
		point[5] = w.sourceBot.youShotsFiredDuel / 10.0;                //5 Enemy shots fired
		return point;
	}
}
