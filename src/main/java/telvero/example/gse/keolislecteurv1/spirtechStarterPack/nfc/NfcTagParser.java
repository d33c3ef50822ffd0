package telvero.example.gse.keolislecteurv1.spirtechStarterPack.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcA;

public class NfcTagParser {

    private final NfcA nfcA;

    public NfcTagParser(Tag tag) {
        this.nfcA = NfcA.get(tag);

        // uid[0] is read directly, so the tag must report at least one ID byte. uid[1] is read
        // only when uid[0] is 0x05.
        final byte[] uid = nfcA.getTag().getId();

        // The first UID byte identifies the manufacturer
        if (uid[0] == 0x04 && nfcA.getSak() == 0x00) {
            // nothing to do for this tag
        } else if (uid[0] == 0x05) {
            int type = uid[1] & 0xF0;
        }
    }
}
