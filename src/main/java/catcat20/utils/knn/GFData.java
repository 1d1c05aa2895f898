/*
 * Holds a guess factor value and its weight as public fields.
 */
package catcat20.utils.knn;

public class GFData {
	
	public double guessFactor;
	public double weight;
	
	public GFData () {
		
	}
}
