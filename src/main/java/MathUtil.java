public class MathUtil {
    // The floor of the square root, for distances in world units.
    public static int sqrt(int n) {
        // A negative n gives NaN, which the int cast makes 0.
        return (int) Math.sqrt(n);
    }
}
