/*
 * Stores payloads in a k-d tree keyed by feature vectors and returns neighbours of a target as
 * KNNData records holding visit order, distance and treeWeight.
 */
package catcat20.core.utils.knn;

import ags.utils.dataStructures.trees.thirdGenKD.DistanceFunction;
import ags.utils.dataStructures.trees.thirdGenKD.KdTree;
import ags.utils.dataStructures.trees.thirdGenKD.NearestNeighborIterator;
import ags.utils.dataStructures.trees.thirdGenKD.WeightedManhattanDistanceFunction;

import java.util.ArrayList;

public class KNNModel<T> {
	public DistanceFunction distanceFunction;
	public KdTree<T> tree;
	/**
	 * Copied into every result built by getNearestNeighborsList; defaults to 1.
	 */
	public double treeWeight = 1;
	public double[] weights;

	public KNNModel(double[] weights) {
		this.distanceFunction = new WeightedManhattanDistanceFunction(weights);
		this.tree = new KdTree<T>(weights.length);
		this.weights = weights;
	}

	/**
	 * Here weights only sets the tree's dimension count; the given function decides distance.
	 */
	public KNNModel(double[] weights, DistanceFunction distanceFunction) {
		this.distanceFunction = distanceFunction;
		this.tree = new KdTree<T>(weights.length);
		this.weights = weights;
	}

	/**
	 * dataPoint should have weights.length entries, matching the tree's dimension count.
	 */
	public void addPoint(double[] dataPoint, T data) {
		tree.addPoint(dataPoint, data);
	}

	public ArrayList<KNNData<T>> getNearestNeighborsList(double[] target, int neighbors) {
		NearestNeighborIterator<T> iter = tree.getNearestNeighborIterator(target, neighbors, distanceFunction);
		ArrayList<KNNData<T>> list = new ArrayList<>();
		T data;
		int dataCount = 0;
		while (iter.hasNext()) {
			dataCount++;
			data = iter.next();
			KNNData<T> dataset = new KNNData<T>();
			// Counts from 1 in iterator sequence: the first neighbour returned gets 1, the second
			// 2.
			dataset.order = dataCount;
			dataset.distance = iter.distance();
			dataset.data = data;
			dataset.treeWeight = treeWeight;
			list.add(dataset);
		}
		return list;
	}
}
