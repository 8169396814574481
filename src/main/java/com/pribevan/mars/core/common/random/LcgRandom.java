/*
 * Static linear congruential generator seeded from the clock; every helper draws from next(), so
 * all callers advance one shared sequence.
 */
package com.pribevan.mars.core.common.random;

public class LcgRandom
{
    private static int seed = (int)(System.currentTimeMillis() % 2147483648L);

    private static int next()
    {
        seed = (214013 * seed + 2531011);
        // Keeps bits 16 to 30 of the new seed, so results always lie in 0..32767.
        return (seed >> 16) & 0x7FFF;
    }

    public static int nextInt(int max)
    {
        if (max <= 0) return 0;
        return next() % max;
    }

    public static int nextInRange(int min, int max)
    {
        return min + nextInt(max - min);
    }

    public static int nextPercent()
    {
        return next() % 100;
    }
}
