/*
 * Card type for tags that AbstractCard.detectTagType classes as Mifare Ultralight. The constructor
 * rejects any other tag and builds an NfcTagParser on it. Read, validate and load return null, so
 * the callbacks of startRead or load get onSuccess with null.
 */
package telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso;

import android.nfc.Tag;

import org.json.JSONObject;

import telvero.example.gse.keolislecteurv1.spirtechStarterPack.nfc.NfcTagParser;

public class MifareCard extends AbstractCard {

    public MifareCard(Tag t) throws Exception {
        super(t);
        // detectTagType also gives kTypeMifareUL when NfcA comes before IsoDep in the tech list,
        // so such tags pass this check.
        if (TagType.kTypeMifareUL != tagType) {
            throw new Exception("Mifare card created on a non Mifare tag!");
        }
        new NfcTagParser(tag);
    }


    @Override
    protected JSONObject doRead(JSONObject args, CardCallback callback) {
        return null;
    }

    @Override
    protected JSONObject doValidate(JSONObject args, CardCallback callback) {
        return null;
    }

    @Override
    protected JSONObject doLoad(JSONObject args, CardCallback callback) {
        return null;
    }
}
