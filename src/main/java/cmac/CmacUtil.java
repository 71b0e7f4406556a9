/*
 * Block helpers for 16-byte CMAC: padding a short final block, and doubling a block in GF(2^128)
 * for subkey derivation.
 */
package cmac;

import java.util.Arrays;

public abstract class CmacUtil {

    private static final int CMAC_BLOCK_SIZE = 16;

    /**
     * Needs fewer than 16 bytes: a 5-byte input returns 16 bytes with 0x80 at index 5 and zeros
     * after it.
     */
    public static byte[] pad(byte[] x) {
        if (x.length >= CMAC_BLOCK_SIZE) {
            throw new IllegalArgumentException("x must be smaller than a block.");
        }

        byte[] pad = Arrays.copyOf(x, CMAC_BLOCK_SIZE);
        pad[x.length] = (byte) 0x80;
        return pad;
    }

    public static byte[] doubleBlock(byte[] value) {
        if (value.length != CMAC_BLOCK_SIZE) {
            throw new IllegalArgumentException("value must be a block.");
        }

        byte[] z = new byte[CMAC_BLOCK_SIZE];
        for (int i = 0; i < CMAC_BLOCK_SIZE; i++) {
            z[i] = (byte) ((value[i] << 1) & 0xfe);
            if (i < CMAC_BLOCK_SIZE - 1) {
                z[i] |= (byte) ((value[i + 1] >> 7) & 0x01);
            }
        }
        // value[0] >> 7 is -1 when the top bit is set and 0 otherwise, so the mask gives 0x87 or 0
        // to fold the shifted-out bit back in.
        z[CMAC_BLOCK_SIZE - 1] ^= (byte) ((value[0] >> 7) & 0x87);
        return z;
    }
}
