/*
 * Stand-in for the NFC card device: a Robolectric shadow of IsoDep that answers each APDU the app
 * sends from a card image (hex records in a small data file, see stubs/card/*.card) and keeps what
 * is written to it. Not a Calypso implementation: no secure session, no keys, no certificates.
 */
package stub.card;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

@Implements(IsoDep.class)
public class CardIsoDep extends ShadowIsoDep {

    /** The card held to the phone; null: nothing answers (the tag was lost). */
    public static Card present;

    /** Every command received, as upper-case hex. */
    public static final List<String> received = new ArrayList<>();

    @Implementation
    @Override
    protected byte[] transceive(byte[] command) throws IOException {
        // A real IsoDep sends the command to the card over NFC and throws TagLostException, a
        // subclass of IOException, once the tag leaves the field. This shadow throws a plain
        // IOException when no Card is set, and otherwise answers from the Card image.
        if (present == null) {
            throw new IOException("Tag was lost.");
        }
        received.add(hex(command));
        return present.answer(command);
    }

    /** A tag that lists IsoDep, as the phone gives it for a Calypso card. */
    public static Tag tag(byte[] id) {
        return Tag.createMockTag(id, new int[]{3}, new Bundle[]{new Bundle()}, 0L);
    }

    /** A card image: serial number, application data, and records by "sfi.record" (hex). */
    public static final class Card {
        public final Map<String, String> fields = new LinkedHashMap<>();

        public static Card load(String resource) throws IOException {
            Card card = new Card();
            try (InputStream in = CardIsoDep.class.getResourceAsStream(resource)) {
                if (in == null) {
                    throw new IOException("no card image " + resource);
                }
                Scanner lines = new Scanner(in, StandardCharsets.UTF_8.name());
                while (lines.hasNextLine()) {
                    String line = lines.nextLine().trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        String[] parts = line.split("\\s+", 2);
                        card.fields.put(parts[0].toUpperCase(), parts[1].replace(" ", "").toUpperCase());
                    }
                }
            }
            return card;
        }

        public String record(int sfi, int record) {
            return fields.get(String.format("%02X.%d", sfi, record));
        }

        byte[] answer(byte[] apdu) {
            int ins = apdu[1] & 0xFF;
            int p1 = apdu[2] & 0xFF;
            int p2 = apdu[3] & 0xFF;
            switch (ins) {
                case 0xA4: { // SELECT by name
                    String aid = hex(apdu).substring(10, 10 + 2 * (apdu[4] & 0xFF));
                    if (!aid.equals(fields.get("AID"))) {
                        return bytes("6A82");
                    }
                    String inner = "C708" + fields.get("SERIAL") + "5307" + fields.get("STARTUP");
                    String proprietary = "BF0C" + len(inner) + inner;
                    String body = "84" + len(aid) + aid + "A5" + len(proprietary) + proprietary;
                    return bytes("6F" + len(body) + body + "9000");
                }
                case 0x10: // fabrication information
                    return bytes(fields.get("FAB") + "9000");
                case 0xB2: { // READ RECORD, record number in P1, SFI in P2
                    String data = record(p2 >> 3, p1);
                    return data == null ? bytes("6A83") : bytes(data + "9000");
                }
                case 0xDC: { // UPDATE RECORD
                    fields.put(String.format("%02X.%d", p2 >> 3, p1), data(apdu));
                    return bytes("9000");
                }
                case 0xE2: { // APPEND RECORD: the new record is record 1, the others move down
                    int sfi = p2 >> 3;
                    for (int i = 8; i > 1; i--) {
                        String previous = record(sfi, i - 1);
                        if (previous != null) {
                            fields.put(String.format("%02X.%d", sfi, i), previous);
                        }
                    }
                    fields.put(String.format("%02X.%d", sfi, 1), data(apdu));
                    return bytes("9000");
                }
                case 0x01: // keep-alive
                    return bytes("9000");
                default:
                    return bytes("6D00");
            }
        }

        private static String data(byte[] apdu) {
            return hex(apdu).substring(10, 10 + 2 * (apdu[4] & 0xFF));
        }

        private static String len(String hex) {
            return String.format("%02X", hex.length() / 2);
        }
    }

    public static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    public static byte[] bytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
