/*
 * Stores feature vectors with payloads in a k-d tree and answers k-nearest-neighbour queries,
 * wrapping each hit as KNNData with its rank, distance and the model's tree weight. Points enter
 * through addPoint, and queries use the distance function fixed at construction.
 */
package catcat20.utils.knn;

import ags.utils.dataStructures.trees.thirdGenKD.DistanceFunction;
import ags.utils.dataStructures.trees.thirdGenKD.KdTree;
import ags.utils.dataStructures.trees.thirdGenKD.NearestNeighborIterator;
import ags.utils.dataStructures.trees.thirdGenKD.WeightedManhattanDistanceFunction;

import java.util.ArrayList;

public class KNNModel<T> {
	
	public KdTree<T> tree;
	public double treeWeight = 1;
	public double[] weights;
	public DistanceFunction distanceFunction;
	
	public KNNModel (double[] weights) {
		// The weights array length sets the tree's dimension count, so every point must have that
		// length.
		distanceFunction = new WeightedManhattanDistanceFunction(weights);
		tree = new KdTree<>(weights.length);
		this.weights = weights;
	}

	public KNNModel (double[] weights, DistanceFunction  distanceFunction) {
		this.distanceFunction = distanceFunction;
		tree = new KdTree<>(weights.length);
		this.weights = weights;

	}
	
	public void addPoint(double[] dataPoint, T data) {
		tree.addPoint(dataPoint, data);
	}
	
	public ArrayList<KNNData<T>> getNearestNeighborsList(final double[] dataPoint, final int k) {
		// Results are numbered 1-based in the order this iterator yields them.
		NearestNeighborIterator<T> neighbors = tree.getNearestNeighborIterator(dataPoint, k, distanceFunction);
		int dataCount = 0;
		ArrayList<KNNData<T>> list = new ArrayList<KNNData<T>>();
		KNNData<T> dataset;
		for(T data: neighbors) {
			dataCount++;
			dataset = new KNNData<T>();
			dataset.order = dataCount;
			dataset.distance = neighbors.distance();
			dataset.data = data;
			// Copies treeWeight at query time, so later changes leave returned entries unchanged.
			dataset.treeWeight = this.treeWeight;
			list.add(dataset);
		}
		return list;
	}

}
