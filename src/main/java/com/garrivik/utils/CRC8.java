/*
 * Computes an 8-bit CRC from a 256-entry table built once when the class loads. The static block
 * runs a bitwise, least-significant-bit-first division for every possible byte value and stores
 * each remainder, so every compute overload then costs one table lookup per byte. The array
 * overloads all reduce to the four-argument form, which folds the running CRC into each byte in
 * turn. Passing an earlier result as oldCrc continues a checksum across several calls.
 */
package com.garrivik.utils;

/**
 * 快速CRC8校验
 */
public class CRC8 {
// ~ Static Fields ------------------------------------------------------------------

    /**
     * The 256 byte lookup table.
     */
    private static byte[] dscrc_table = new byte[256];
// ~ Static Initializers ------------------------------------------------------------

    /**
     * Pre-load the 256 byte lookup table.
     */
    static {
        int i, j, acc, crc;

        /*
         * Compute the remainder of each possible dividend.
         */
        for (i = 0; i < 256; ++i) {
            /*
             * Start with the dividend followed by zeros.
             */
            acc = i;

            /*
             * Perform modulo-2 division, a bit at a time.
             */
            crc = 0;

            // Eight passes consume the dividend's bits from the least significant upward, and acc
            // shifts right after each pass.
            for (j = 0; j < 8; ++j) {
                /*
                 * Try to divide the current data bit.
                 */
                if (((acc ^ crc) & 0x01) == 1) {
                    // When the low bits of acc and crc differ, the constant is XORed in before the
                    // right shift and bit 7 is set. Worked for i = 1: the first pass gives 0x8C,
                    // and the eight passes end at 0x5E, which is stored as table[1].
                    crc = (crc ^ 0x18) >> 1 | 0x80;
                } else {
                    crc = crc >> 1;
                }

                acc = acc >> 1;
            }

            // Values of 0x80 and above become negative bytes here, which is why every lookup below
            // is masked with 0xFF.
            dscrc_table[i] = (byte) crc;
        }
    }
// ~ Constructors -------------------------------------------------------------------

    /**
     * Private constructor; <code>CRC8</code> only has static methods.
     */
    private CRC8() {
    }
// ~ Methods ------------------------------------------------------------------------

    /**
     * Compute the CRC-8 for a byte and an initial CRC-8 chaining value.
     *
     * @param  dataToCRC  The data byte to add to the CRC.
     * @param  seed       The initial CRC.
     *
     * @return  The new CRC-8.
     */
    public static int compute(int dataToCRC, int seed) {
        int acc = dataToCRC;
        int crc = seed;

        // A single lookup: the seed is XORed into the byte and the table gives the next CRC. To
        // chain a sequence, pass each result as the next seed.
        return ((dscrc_table[(acc ^ crc) & 0xff]) & 0xff);
    }


    /**
     * Compute the CRC-8 for a byte.
     *
     * @param  dataToCRC   The data int to crc.
     *
     * @return  The new CRC-8.
     */
    public static int compute(int dataToCRC) {
        // Works like the two-argument form with a seed of 0. For example, compute(0) returns
        // table[0], which is 0.
        int crc = 0;

        return ((dscrc_table[(dataToCRC ^ crc) & 0xff]) & 0xff);
    }

    /**
     * Compute the CRC-8 for a array of bytes. The table lookup method is a much more efficient way
     * of calculating a CRC than the conventional bitwise method.
     *
     * @param  dataToCrc  The input for the CRC calculation.
     *
     * @return  The CRC-8 value.
     */
    public static int compute(byte[] dataToCrc) {
        // Throws NullPointerException for a null array. An empty array returns 0.
        return compute(dataToCrc, 0, dataToCrc.length);
    }


    /**
     * Compute the CRC-8 for a sub-array of bytes. The table lookup method is a much more efficient
     * way of calculating a CRC than the conventional bitwise method.
     *
     * @param  dataToCrc  The input array with some data to checksum.
     * @param  offset     Beginning of block to checksum.
     * @param  len        Number of bytes to checksum.
     *
     * @return  The CRC-8 value of the input block.
     */
    public static int compute(byte[] dataToCrc, int offset, int len) {
        return compute(dataToCrc, offset, len, 0);
    }


    /**
     * Compute the CRC-8 for a sub-array of bytes. The table lookup method is a much more
     * efficient
     * way of calculating a CRC than the conventional bitwise method.
     *
     * @param  dataToCrc  The input array with some data to checksum.
     * @param  offset     Begginning of block to checksum.
     * @param  len        Number of bytes to checksum.
     * @param  oldCrc     The last CRC value you calculated (used in a chained calculation.
     *
     * @return  The CRC-8 value of the input block.
     */
    public static int compute(byte[] dataToCrc, int offset, int len,
                                     int oldCrc) {
        int CRC = oldCrc;

        for (int i = 0; i < len; i++) {
            // The & 0xFF keeps the index in 0..255 even though table entries and array bytes
            // sign-extend to negative ints. A range that runs past the end of the array throws
            // ArrayIndexOutOfBoundsException.
            CRC = dscrc_table[(dataToCrc[i + offset] ^ CRC) & 0xFF];
        }

        // Masking restores the unsigned value of the last signed table entry. With len 0 the
        // result is oldCrc & 0xFF.
        return CRC & 0xFF;
    }


    /**
     * Compute the CRC-8 for a complete array of bytes. The table lookup method is a much more
     * efficient way of calculating a CRC than the conventional bitwise method.
     *
     * @param  dataToCrc  The input array with some data to checksum.
     * @param  oldCrc     The last CRC value you calculated (used in a chained calculation.
     *
     * @return  The CRC-8 value of the input array.
     */
    public static int compute(byte[] dataToCrc, int oldCrc) {
        // Continues a chained checksum over the whole array, starting from oldCrc.
        return compute(dataToCrc, 0, dataToCrc.length, oldCrc);
    }
}
