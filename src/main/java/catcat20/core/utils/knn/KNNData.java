/*
 * Groups a generic payload with its order, distance, color and tree weight.
 */
package catcat20.core.utils.knn;

import java.awt.Color;

public class KNNData<T> {
	public T data;
	public int order;
	public double distance;
	/**
	 * Starts at 1, so any record not given a weight counts fully.
	 */
	public double treeWeight = 1;
	public Color color;
}
