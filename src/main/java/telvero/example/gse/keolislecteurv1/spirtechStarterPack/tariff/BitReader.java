/*
 * Pairs a bit array with a position into it, so the bit at that position can be read.
 */
package telvero.example.gse.keolislecteurv1.spirtechStarterPack.tariff;

public class BitReader {
    public boolean[] bits;
    public int position;

    public BitReader(boolean[] boolBits, int bitPointer) {
        this.bits = boolBits;
        this.position = bitPointer;
    }

    /**
     * Reads without advancing position. Returns 1 or 0, -1 past the end, or -2 for a negative
     * position.
     */
    public int nextBit() {
        int i = this.position;
        if (i >= this.bits.length) {
            return -1;
        }
        if (i < 0) {
            return -2;
        }
        return this.bits[i] ? 1 : 0;
    }
}
