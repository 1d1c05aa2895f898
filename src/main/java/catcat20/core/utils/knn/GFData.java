/*
 * Holds a guess factor paired with a weight, as two plain mutable fields.
 */
package catcat20.core.utils.knn;

public class GFData {
	public double guessFactor;
	public double weight;
}
