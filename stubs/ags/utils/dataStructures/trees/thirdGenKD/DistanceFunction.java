// Stand-in for Rednaxela's third-generation kd-tree (served by no registry): own code, only the members catcat20 calls.
package ags.utils.dataStructures.trees.thirdGenKD;

public interface DistanceFunction {
	double distance(double[] p1, double[] p2);
}
