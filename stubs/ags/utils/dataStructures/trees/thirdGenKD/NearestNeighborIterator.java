// Stand-in for Rednaxela's third-generation kd-tree (served by no registry): own code, only the members catcat20 calls.
package ags.utils.dataStructures.trees.thirdGenKD;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The nearest values, nearest first; distance() is that of the value last returned.
 */
public class NearestNeighborIterator<T> implements Iterator<T>, Iterable<T> {
	private final List<T> values;
	private final List<Double> distances;
	private int next = 0;

	NearestNeighborIterator(List<T> values, List<Double> distances) {
		this.values = values;
		this.distances = distances;
	}

	@Override
	public boolean hasNext() {
		return next < values.size();
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return values.get(next++);
	}

	public double distance() {
		return distances.get(next - 1);
	}

	@Override
	public Iterator<T> iterator() {
		return this;
	}
}
