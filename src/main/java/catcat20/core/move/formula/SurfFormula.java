package catcat20.core.move.formula;

import catcat20.core.move.SurfWave;

public abstract class SurfFormula {

	public double[] weights;

	public SurfFormula(double[] weights){
		this.weights = weights;
	}

	public abstract double[] dataPoint(SurfWave w, SurfWave.WaveData waveData);

	// distance from the wave's source to the target when the shot was aimed
	protected static double distance(SurfWave w, SurfWave.WaveData waveData) {
		return w.distance(waveData.targetState.x, waveData.targetState.y);
	}
}
