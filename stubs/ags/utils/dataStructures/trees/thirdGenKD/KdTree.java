// Stand-in for Rednaxela's third-generation kd-tree (served by no registry): own code, only the members catcat20 calls.
// A plain scan over the stored points; its fields stay plain so that gson can write and read a tree.
package ags.utils.dataStructures.trees.thirdGenKD;

import java.util.ArrayList;

public class KdTree<T> {
	private ArrayList<double[]> points = new ArrayList<>();
	private ArrayList<T> values = new ArrayList<>();

	// a scan needs no split by dimension
	public KdTree(int dimensions) {
	}

	public void addPoint(double[] point, T value) {
		points.add(point.clone());
		values.add(value);
	}

	public int size() {
		return points.size();
	}

	/**
	 * The at most k values nearest to target, nearest first.
	 */
	public NearestNeighborIterator<T> getNearestNeighborIterator(double[] target, int k, DistanceFunction distanceFunction) {
		int n = Math.min(Math.max(k, 0), points.size());
		ArrayList<T> nearest = new ArrayList<>(n + 1);
		ArrayList<Double> distances = new ArrayList<>(n + 1);
		for (int i = 0; i < points.size(); i++) {
			double d = distanceFunction.distance(points.get(i), target);
			if (distances.size() == n && (n == 0 || d >= distances.get(n - 1))) {
				continue;
			}
			// insert in order, dropping the farthest past n
			int at = distances.size();
			while (at > 0 && distances.get(at - 1) > d) {
				at--;
			}
			distances.add(at, d);
			nearest.add(at, values.get(i));
			if (distances.size() > n) {
				distances.remove(n);
				nearest.remove(n);
			}
		}
		return new NearestNeighborIterator<>(nearest, distances);
	}
}
