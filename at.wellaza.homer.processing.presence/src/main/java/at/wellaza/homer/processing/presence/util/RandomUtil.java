package at.wellaza.homer.processing.presence.util;

import java.util.Random;

/**
 * Random numbers within given bounds.
 */
public class RandomUtil {

    private final Random random = new Random();

    /**
     * @return a random number from min to max, both included
     */
    public int nextInt(int min, int max) {
        // max must not be below min, or the bound is not positive and nextInt throws.
        return min + random.nextInt(max - min + 1);
    }
}
