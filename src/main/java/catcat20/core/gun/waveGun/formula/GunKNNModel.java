/*
 * Stores past gun waves in a k-d tree keyed by a GunFormula's feature vector, and returns the
 * stored data nearest to a new wave. Insert and query both call formula.dataPoint, so a wave is
 * mapped the same way both times. Each result is wrapped in KNNData with its rank, its distance,
 * this model's treeWeight and its colour. The setters return this so they can be chained.
 */
package catcat20.core.gun.waveGun.formula;

import ags.utils.dataStructures.trees.thirdGenKD.DistanceFunction;
import ags.utils.dataStructures.trees.thirdGenKD.KdTree;
import ags.utils.dataStructures.trees.thirdGenKD.NearestNeighborIterator;
import ags.utils.dataStructures.trees.thirdGenKD.WeightedManhattanDistanceFunction;

import catcat20.core.gun.waveGun.GunWave;
import catcat20.core.utils.LUtils;
import catcat20.core.utils.knn.KNNData;

import java.awt.Color;
import java.util.ArrayList;

public class GunKNNModel<T> {

	public KdTree<T> tree;
	public GunFormula formula;
	public int maxK = 32;
	public double kDivisor = 2;

	public Color color = new Color(1f, 0, 1f, 0.33f);
	public double treeWeight = 1.0;
	public double[] weights;
	public DistanceFunction distanceFunction;

	public GunKNNModel(GunFormula formula) {
		// The default distance is weighted Manhattan, so each feature difference is multiplied by
		// the formula's weight for that index.
		this(new WeightedManhattanDistanceFunction(formula.weights), formula);
	}

	public GunKNNModel(DistanceFunction distanceFunction, GunFormula formula) {
		this.distanceFunction = distanceFunction;
		weights = formula.weights;
		this.formula = formula;
		// The tree's dimension is fixed at weights.length, so every dataPoint must return that
		// many entries.
		tree = new KdTree<T>(weights.length);
	}

	public GunKNNModel<T> setMaxK(int maxK){
		this.maxK = maxK;
		return this;
	}

	public GunKNNModel<T> setTreeWeight(double treeWeight){
		this.treeWeight = treeWeight;
		return this;
	}

	public GunKNNModel<T> setKDivisor(double kDivisor){
		this.kDivisor = kDivisor;
		return this;
	}

	public GunKNNModel<T> setColor(Color color){
		this.color = color;
		return this;
	}

	public void addPoint(GunWave w, T data){
		tree.addPoint(formula.dataPoint(w), data);
	}

	public ArrayList<KNNData<T>> getNearestNeighborsList(GunWave w){
		// k is the square root of the tree size, kept between 1 and maxK. For example, 400 points
		// give k 20, while 2000 points give 44, which is capped at 32.
		return getNearestNeighborsList(w, LUtils.limit(1, (int) Math.sqrt(tree.size()), maxK));
	}

	/**
	 * The overload is picked by argument type: a double lands here as a divisor, while an int is
	 * taken as k itself. For example, 100 points with divisor 2 give 50, which is capped at 32.
	 */
	public ArrayList<KNNData<T>> getNearestNeighborsList(GunWave w, double divisor){
		return getNearestNeighborsList(w, LUtils.limit(1, (int) (tree.size() / divisor), maxK));
	}

	public ArrayList<KNNData<T>> getNearestNeighborsList(GunWave w, int k){
		NearestNeighborIterator<T> neighbors = tree.getNearestNeighborIterator(formula.dataPoint(w), k, distanceFunction);
		ArrayList<KNNData<T>> list = new ArrayList<KNNData<T>>();

		int dataCount = 0;
		for(T data : neighbors){
			dataCount++;
			KNNData<T> dataset = new KNNData<T>();
			// order counts from 1 in the iterator's sequence.
			dataset.order = dataCount;
			dataset.distance = neighbors.distance();
			dataset.data = data;
			dataset.treeWeight = treeWeight;
			dataset.color = color;
			list.add(dataset);
		}
		return list;
	}
}
