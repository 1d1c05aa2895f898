/*
 * Inherits only score and setScore from ShieldAngle and adds no code.
 */
package catcat20.core.shield.angle;

public class LastEnMyAngle extends ShieldAngle {
}
