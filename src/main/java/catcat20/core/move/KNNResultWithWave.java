/*
 * Pairs one nearest-neighbour result with the surf wave data it came from. distanceWeight stays 0
 * until setDistanceWeight is called, and that setter returns this for chaining.
 */
package catcat20.core.move;

import catcat20.core.utils.knn.GFData;
import catcat20.core.utils.knn.KNNData;

public class KNNResultWithWave {
	public KNNData<GFData> neighbor;
	public SurfWave.WaveData waveData;
	public double distanceWeight;

	public KNNResultWithWave(KNNData<GFData> neighbor, SurfWave.WaveData waveData) {
		this.neighbor = neighbor;
		this.waveData = waveData;
	}

	public KNNResultWithWave setDistanceWeight(double distanceWeight){
		this.distanceWeight = distanceWeight;
		return this;
	}
}
