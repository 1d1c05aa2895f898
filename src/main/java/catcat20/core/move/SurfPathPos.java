/*
 * A pooled point for drawing a path. The chained setters fill position, size and colour in one
 * expression. release zeroes only x and y, so size, colour and isConnected carry over when the
 * object is reused.
 */
package catcat20.core.move;

import catcat20.core.utils.pool.Poolable;

import java.awt.Color;

public class SurfPathPos implements Poolable {
	public double x = 0;
	public double y = 0;
	public double size = 2;
	public Color color = Color.white;
	public boolean isConnected = true;

	public SurfPathPos setColor(Color color) {
		this.color = color;
		return this;
	}

	public SurfPathPos setX(double x) {
		this.x = x;
		return this;
	}

	public SurfPathPos setY(double y) {
		this.y = y;
		return this;
	}

	public SurfPathPos setSize(double size) {
		this.size = size;
		return this;
	}


	@Override
	public void release() {
		this.x = 0;
		this.y = 0;
	}
}
