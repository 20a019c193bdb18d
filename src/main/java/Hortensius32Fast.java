/**
 * Random numbers from a 32-cell one-dimensional cellular automaton with null boundaries. Each
 * cell becomes the XOR of its two neighbours (rule 90), or of its neighbours and itself (rule 150)
 * where RULE_150 has a bit. This mix of rules has a primitive characteristic polynomial, so every
 * nonzero state comes round only after 2^32 - 1 steps.
 */
public class Hortensius32Fast {
    private static final int RULE_150 = 0xa6cecc1b;
    private int state;

    public Hortensius32Fast() {
        // OR with 1 makes the seed nonzero. An all-zero state maps to itself forever.
        state = (int) System.nanoTime() | 1;
    }

    public int nextInt() {
        state = (state << 1) ^ (state >>> 1) ^ (state & RULE_150);
        return state;
    }

    // A value in 0..n-1.
    public int nextInt(int n) {
        // Taken as unsigned first, so the result is never negative. n must be positive.
        return (int) ((nextInt() & 0xffffffffL) % n);
    }
}
