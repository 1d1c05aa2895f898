/*
 * Holds static fields shared across the program: a JSON string and a list of surf models, both
 * null until assigned.
 */
package catcat20.core.move;

import catcat20.core.move.formula.SurfKNNModel;
import catcat20.core.utils.knn.GFData;

import java.util.ArrayList;

public class SurfDefaultTree {

	public static String hotTreeJson = null;
	public static ArrayList<SurfKNNModel<GFData>> hotTrees;
	
}
