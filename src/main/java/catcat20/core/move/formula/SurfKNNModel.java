/*
 * Keeps a k-d tree that stores a payload of type T at points a SurfFormula computes from a surf
 * wave and one aimed-at bot. The same formula builds the points for adding and for queries, so the
 * tree's dimension is the length of the formula's weights. Distances are weighted Manhattan with
 * those same weights. Query results come back as KNNData carrying rank, distance, this tree's
 * weight and its colour.
 */
package catcat20.core.move.formula;

import ags.utils.dataStructures.trees.thirdGenKD.DistanceFunction;
import ags.utils.dataStructures.trees.thirdGenKD.KdTree;
import ags.utils.dataStructures.trees.thirdGenKD.NearestNeighborIterator;
import ags.utils.dataStructures.trees.thirdGenKD.WeightedManhattanDistanceFunction;

import catcat20.core.move.SurfWave;
import catcat20.core.utils.LUtils;
import catcat20.core.utils.knn.KNNData;

import java.awt.Color;
import java.util.ArrayList;

/**
 * The surfing twin of GunKNNModel. Its state stays plain so that gson writes and reads it
 * (the learn mode): the formula goes by its class name, the rest is rebuilt from it.
 */
public class SurfKNNModel<T> {

	public KdTree<T> tree;
	public String formulaName;
	public int maxK = 32;
	/**
	 * The setters return this so calls can be chained when a model is built.
	 */
	public double kDivisor = 2;
	public double treeWeight = 1.0;

	public transient Color color = new Color(1f, 0, 1f, 0.33f);
	/**
	 * Transient fields are null after gson reads a model back, so they are rebuilt lazily on first
	 * use.
	 */
	private transient SurfFormula formula;
	private transient DistanceFunction distanceFunction;

	public SurfKNNModel(SurfFormula formula) {
		this.formula = formula;
		formulaName = formula.getClass().getName();
		tree = new KdTree<T>(formula.weights.length);
	}

	public SurfKNNModel<T> setMaxK(int maxK){
		this.maxK = maxK;
		return this;
	}

	public SurfKNNModel<T> setTreeWeight(double treeWeight){
		this.treeWeight = treeWeight;
		return this;
	}

	public SurfKNNModel<T> setKDivisor(double kDivisor){
		this.kDivisor = kDivisor;
		return this;
	}

	public SurfKNNModel<T> setColor(Color color){
		this.color = color;
		return this;
	}

	public void addPoint(SurfWave w, SurfWave.WaveData waveData, T data){
		tree.addPoint(formula().dataPoint(w, waveData), data);
	}

	public ArrayList<KNNData<T>> getNearestNeighborsList(SurfWave w, SurfWave.WaveData waveData){
		// k is the square root of the tree size, clamped to 1..maxK: with 100 points and maxK 32
		// it is 10, and an empty tree still asks for 1.
		return nearest(w, waveData, LUtils.limit(1, (int) Math.sqrt(tree.size()), maxK));
	}

	public ArrayList<KNNData<T>> getNearestNeighborsList(SurfWave w, SurfWave.WaveData waveData, double divisor){
		// With 100 points and divisor 2 this gives 50, which maxK 32 clamps to 32.
		return nearest(w, waveData, LUtils.limit(1, (int) (tree.size() / divisor), maxK));
	}

	private ArrayList<KNNData<T>> nearest(SurfWave w, SurfWave.WaveData waveData, int k){
		if (distanceFunction == null) {
			distanceFunction = new WeightedManhattanDistanceFunction(formula().weights);
		}
		NearestNeighborIterator<T> neighbors = tree.getNearestNeighborIterator(formula().dataPoint(w, waveData), k, distanceFunction);
		ArrayList<KNNData<T>> list = new ArrayList<KNNData<T>>();

		int dataCount = 0;
		for(T data : neighbors){
			dataCount++;
			KNNData<T> dataset = new KNNData<T>();
			// order counts from 1 in the order the iterator yields points.
			dataset.order = dataCount;
			dataset.distance = neighbors.distance();
			dataset.data = data;
			dataset.treeWeight = treeWeight;
			dataset.color = color;
			list.add(dataset);
		}
		return list;
	}

	// a model read back by gson has only the formula's name
	private SurfFormula formula() {
		if (formula == null) {
			try {
				// The formula class needs a public no-argument constructor; if it cannot be built,
				// an IllegalStateException is thrown.
				formula = (SurfFormula) Class.forName(formulaName).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return formula;
	}
}
