// Stand-in for Rednaxela's third-generation kd-tree (served by no registry): own code, only the members catcat20 calls.
package ags.utils.dataStructures.trees.thirdGenKD;

/**
 * Sum over the dimensions of weight times the absolute difference.
 */
public class WeightedManhattanDistanceFunction implements DistanceFunction {
	private final double[] weights;

	public WeightedManhattanDistanceFunction(double[] weights) {
		this.weights = weights;
	}

	@Override
	public double distance(double[] p1, double[] p2) {
		double d = 0;
		for (int i = 0; i < p1.length; i++) {
			d += weights[i] * Math.abs(p1[i] - p2[i]);
		}
		return d;
	}
}
