/*
 * A ShieldAngle subclass with no fields or methods of its own.
 */
package catcat20.core.shield.angle;

public class ReverseAbsAngle extends ShieldAngle {
}
