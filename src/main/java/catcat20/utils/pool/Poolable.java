/*
 * Contract for objects that hand themselves back through release.
 */
package catcat20.utils.pool;

public interface Poolable {
    public void release();
}
