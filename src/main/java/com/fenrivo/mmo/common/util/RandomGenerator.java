package com.fenrivo.mmo.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class RandomGenerator {
    private static final Random RANDOM = new Random();

    public static int nextInt(int bound) {
        return RANDOM.nextInt(bound);
    }

    /**
     * Picks a key with a chance proportional to its weight: {a=30, b=10} gives a three times in
     * four. Returns null when no weight is above zero.
     */
    public static String getRandomString(HashMap<String, Integer> weights) {
        int total = 0;
        for (int w : weights.values()) {
            if (w > 0) total += w;
        }
        if (total == 0) return null;
        int r = RANDOM.nextInt(total);
        for (Map.Entry<String, Integer> e : weights.entrySet()) {
            if (e.getValue() <= 0) continue;
            r -= e.getValue();
            if (r < 0) return e.getKey();
        }
        return null;
    }
}
