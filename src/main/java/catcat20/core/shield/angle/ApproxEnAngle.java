/*
 * A ShieldAngle with no members of its own; only its class sets it apart.
 */
package catcat20.core.shield.angle;

public class ApproxEnAngle extends ShieldAngle {
}
