/*
 * Declares no members and relies entirely on ShieldAngle's score handling.
 */
package catcat20.core.shield.angle;

public class ReverseCurAbsAngle extends ShieldAngle {
}
