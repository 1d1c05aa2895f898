package catcat20.core.utils;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/**
 * Battle constants, set each round by the robot through init().
 */
public class LConstants {

	public static double fieldWidth, fieldHeight;
	// whole field: bullets leave it
	public static Rectangle2D.Double field;
	// where a 36x36 robot's centre can be
	public static Rectangle2D.Double safeField;
	// safe field with rounded corners, kept inside by melee movement
	public static RoundRectangle2D.Double roundRect;
	public static Point2D.Double fieldCenter;
	public static double[] cornerX, cornerY;
	public static double GUN_COOLING_RATE = 0.1;
	public static PreciseWallSmooth preciseWallSmooth;

	// targeting challenge switch
	public static boolean TC_MODE = false;
	// writes the surfing hot trees to the data file defaultTree.txt; needs Robocode run with -DNOSECURITY=true
	public static boolean LEARN_DEFAULTTREE_MODE = false;

	public static void init(double fieldWidth, double fieldHeight, double gunCoolingRate) {
		LConstants.fieldWidth = fieldWidth;
		LConstants.fieldHeight = fieldHeight;
		GUN_COOLING_RATE = gunCoolingRate;
		field = new Rectangle2D.Double(0, 0, fieldWidth, fieldHeight);
		safeField = new Rectangle2D.Double(18, 18, fieldWidth - 36, fieldHeight - 36);
		roundRect = new RoundRectangle2D.Double(18, 18, fieldWidth - 36, fieldHeight - 36, 100, 100);
		fieldCenter = new Point2D.Double(fieldWidth / 2, fieldHeight / 2);
		cornerX = new double[]{0, 0, fieldWidth, fieldWidth};
		cornerY = new double[]{0, fieldHeight, fieldHeight, 0};
		preciseWallSmooth = new PreciseWallSmooth(fieldWidth, fieldHeight);
	}
}
