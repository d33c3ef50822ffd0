/*
 * Wraps raw APDU bytes, either a command built from a five-byte header plus hex data or a card
 * response, and matches a response's trailing status word.
 */
package telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.apdu;

import telvero.example.gse.keolislecteurv1.spirtechStarterPack.storage.HexUtils;

public class Apdu   {

    public byte[] bytes = null;

    public Apdu(byte cla, byte ins, byte p1, byte p2, byte p3) {
        bytes = new byte[5];
        bytes[0] = cla;
        bytes[1] = ins;
        bytes[2] = p1;
        bytes[3] = p2;
        bytes[4] = p3;
    }

    /**
     * Keeps the given array itself, so later writes to it show through bytes.
     */
    public Apdu(byte[] byteArray) {
        bytes = byteArray;
    }

    /**
     * argsLength is both the Lc byte at index 4 and the count of data bytes after it. For example,
     * "00A40400" with a 14-digit AID and length 7 gives a 12-byte array.
     */
    public Apdu(String command, byte argsLength, String args) {
        bytes = new byte[5 + argsLength];
        HexUtils.parseHexInto(command, bytes, 0);
        bytes[4] = argsLength;
        HexUtils.parseHexInto(args, bytes, 5);
    }

    public String toHexString() {
        return HexUtils.bytesRangeToHex(bytes, 0, bytes.length);
    }

    public String toHexRange(int start, int length) {
        return HexUtils.bytesRangeToHex(bytes, start, length);
    }

    public boolean hasStatus(int... statuses) {
        if (bytes.length >= 2) {
            // Last two bytes as an unsigned big-endian word, e.g. 90 00 gives 0x9000. Responses
            // shorter than two bytes match nothing.
            int statusReceived = ((bytes[bytes.length - 2] & 0xFF) << 8) + ((bytes[bytes.length - 1] & 0xFF));
            for (int i = 0; i < statuses.length; i++) {
                if (statusReceived == statuses[i]) {
                    return true;
                }
            }
        }
        return false;
    }
}
