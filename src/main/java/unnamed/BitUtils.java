package unnamed;

public final class BitUtils
{
    public static final int bitCount(int i)
    {
        int count;

        // Clear least significant set bits one at a time
        for (count = 0; i != 0;)
        {
            // Runs once per set bit, at most 32 times.
            i &= i - 1;
            count += 1;
        }

        return count;
    }

    // Index of the i-th (zero-based) set bit of x, or 0 if x has fewer set bits
    public static final int nthSetBit(int i, int x)
    {
        for(int k = 0; k < 32; k++)
        {
            if((x & (1 << k)) != 0)
            {
                if(i-- == 0)
                {
                    return k;
                }
            }
        }

        return 0;
    }

    public static final boolean isBitSet(int index, int bits)
    {
        return (bits & (1 << index)) != 0;
    }

    public static final int setBit(int index, int bits)
    {
        return bits | (1 << index);
    }

    public static final int bitMask(int bitCount, int shift)
    {
        // bitMask(3, 4) gives 0x70. A bitCount of 0 shifts by 32, which Java treats as 0, so the
        // result is all ones.
        return -1 >>> (32 - bitCount) << shift;
    }
}
