/*
 * Wraps one neighbour query result: payload, distance, rank, weight and color.
 */
package catcat20.utils.knn;

import java.awt.Color;

public class KNNData<T> {

	public T data;
	public double distance;
	public int order;
	public double treeWeight = 1;
	public Color color;


}
