/*
 * Declares one no-argument release method for implementing classes to define.
 */
package catcat20.core.utils.pool;

public interface Poolable {
	public void release();
}
