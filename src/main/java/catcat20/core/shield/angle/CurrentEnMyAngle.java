/*
 * An empty ShieldAngle subclass; its type is the only thing that tells it apart.
 */
package catcat20.core.shield.angle;

public class CurrentEnMyAngle extends ShieldAngle {
}
