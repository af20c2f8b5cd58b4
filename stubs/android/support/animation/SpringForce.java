/*
 * Stand-in for the support library's SpringForce (support-dynamic-animation is not served here):
 * a spring's final position, stiffness and damping ratio.
 */
package android.support.animation;

public class SpringForce {
    float finalPosition;
    float stiffness = 1500f;
    float dampingRatio = 0.5f;

    public SpringForce(float finalPosition) {
        this.finalPosition = finalPosition;
    }

    public SpringForce setStiffness(float stiffness) {
        this.stiffness = stiffness;
        return this;
    }

    public SpringForce setDampingRatio(float dampingRatio) {
        this.dampingRatio = dampingRatio;
        return this;
    }
}
