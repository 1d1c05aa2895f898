/*
 * Subclass of ShieldAngle that adds nothing; it inherits score and setScore.
 */
package catcat20.core.shield.angle;

public class CurrentEnAngle extends ShieldAngle {
}
