/*
 * Reduces a two-axis reading to one dominant direction, or NONE when both axes read zero.
 */
package cyou.joiplay.joipad.util;

public class DirectionUtils {

    public enum Direction { NONE, UP, DOWN, LEFT, RIGHT }

    /**
     * The axis with the larger magnitude wins, and the vertical one wins a tie. On Android's
     * axes a negative y is UP; invertY makes a positive y UP instead. (0, 0) gives NONE.
     */
    public static Direction getDir(float x, float y, boolean invertY) {
        if (x == 0f && y == 0f) return Direction.NONE;
        if (invertY) y = -y;
        // For example, (0.8, 0.2) fails the test because 0.2 < 0.8 and gives RIGHT, while (0.5,
        // -0.5) ties and gives UP.
        if (Math.abs(y) >= Math.abs(x)) {
            return y < 0 ? Direction.UP : Direction.DOWN;
        }
        return x > 0 ? Direction.RIGHT : Direction.LEFT;
    }
}
