/*
 * Talks to a card over Android's IsoDep. connect opens the link, and selectApplication tries AIDs
 * in turn, storing the serial number and application info from the first matching FCI. readRecord
 * and readEnvironment return response data without the status word. Each exchange restarts a timer
 * that sends a keep-alive every 90 ms. exchange, transceive and the timer task all lock on the
 * channel, so their card exchanges never overlap. An optional ResponseListener gets each
 * successful response as hex.
 */
package telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.apdu;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import base.common.android.app.utils.ErrorLogger;
import telvero.example.gse.keolislecteurv1.spirtechStarterPack.calypso.ResponseListener;
import lombok.SneakyThrows;

public class CardChannel {

    static {
        // loads the response templates
        String[] templates = ApduTemplates.templates;
    }

    /**
     * Header-only APDU with P3 zero, sent by the keep-alive task; its response is ignored.
     */
    private final static byte[] KEEP_ALIVE_APDU = new byte[]{
            (byte) 0xCF,
            0x01,
            0x00,
            0x00,
            0x00
    };
    /**
     * Null when built from a null Tag, and isConnected then reports false.
     */
    private IsoDep isoDep = null;
    /**
     * Set only by a successful selectApplication, so getSerialNumberValue fails before one.
     */
    private String serialNumber;
    private String appInfo;
    /**
     * Replaced on each successful exchange, since a cancelled Timer cannot be scheduled again;
     * stays null when no tag was given.
     */
    private Timer keepAliveTimer = null;
    /**
     * Listener permettant de réceptionner les communications.
     */
    protected ResponseListener listener = null;


    /**
     * Only wraps the tag; no connection is opened until connect is called.
     */
    public CardChannel(Tag t) {
        if (null == t) {
            isoDep = null;
        } else {
            isoDep = IsoDep.get(t);
            keepAliveTimer = new Timer();
        }
    }

    private synchronized Apdu exchange(Apdu cmd) throws IOException {
        // Stops keep-alives so none can interleave with the command; one already under way holds
        // the lock until its answer is in. A cancelled Timer cannot be reused, so a new one is
        // created afterwards.
        keepAliveTimer.cancel();
        Apdu response = null;
        try {
            // Failures are logged and rethrown before a new timer is made, so keep-alives stay
            // stopped until the next successful exchange.
            byte[] response_result = isoDep.transceive(cmd.bytes);
            response = new Apdu(response_result);
        } catch (Exception e) {
            ErrorLogger.log("exchangeApdu", CardChannel.class, e);
            throw e;
        }
        // The local copy lets the task cancel its own timer even after a later exchange has
        // replaced keepAliveTimer.
        final Timer timer = keepAliveTimer = new Timer();
        // First send after 90 ms, then every 90 ms. It cancels its own timer on the first failure.
        keepAliveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (CardChannel.this) {
                    try {
                        isoDep.transceive(KEEP_ALIVE_APDU);
                    } catch (Exception e) {
                        timer.cancel();
                    }
                }
            }
        }, 90, 90);
        return response;
    }

    /**
     * Returns the index of the first AID whose SELECT response has an accepted status and the
     * expected FCI layout; others are skipped, and "AID not found" is thrown if none fits. Each
     * AID is hex of at most 30 digits.
     */
    public int selectApplication(String... aids) throws Exception {
        for (int i = 0; i < aids.length; i++) {
            int aidLen = aids[i].length();
            if (aidLen > 30) {
                throw new Exception("--> AID mName too long");
            }
            // 00 A4 04 00 is SELECT by name; Lc is half the hex length, e.g. 14 digits give Lc 7.
            Apdu apduResult = exchange(new Apdu("00A40400", (byte) (aidLen / 2), aids[i]));
            if (apduResult.hasStatus(0x00009000, 0x00006283)) {
                // Responses under 35 bytes are skipped without parsing.
                if (apduResult.bytes.length >= 35) {
                    // Check the FCI structure of the select response
                    int fci_len_index = apduResult.bytes[3];
                    // Byte 3 is the length L of the name under tag 84 starting at index 4, so
                    // later tags are found relative to it: A5, BF0C, C7 08, then 53 07. With L =
                    // 7, C7 sits at index 16 and the serial starts at 18.
                    if (0x6F == apduResult.bytes[0]
                            && (byte) 0x84 == apduResult.bytes[2]
                            && (byte) 0xA5 == apduResult.bytes[fci_len_index + 4]
                            && 0x16 == apduResult.bytes[fci_len_index + 5]
                            && (byte) 0xBF == apduResult.bytes[fci_len_index + 6]
                            && 0x0C == apduResult.bytes[fci_len_index + 7]
                            && 0x13 == apduResult.bytes[fci_len_index + 8]
                            && (byte) 0xC7 == apduResult.bytes[fci_len_index + 9]
                            && 0x08 == apduResult.bytes[fci_len_index + 10]
                            && 0x53 == apduResult.bytes[fci_len_index + 19]
                            && 0x07 == apduResult.bytes[fci_len_index + 20]
                            ) {
                        String fci_number = apduResult.toHexRange(4, fci_len_index);
                        // Eight bytes right after C7 08. appInfo covers the seven bytes right after
                        // the 07 byte.
                        serialNumber = apduResult.toHexRange(fci_len_index + 11, 8);
                        appInfo = apduResult.toHexRange(fci_len_index + 21, 7);
                        return i;
                    }
                }
            }
        }
        throw new Exception("AID not found");
    }

    /**
     * Connects only when not already connected, then sets a 356 ms timeout; an IOException is
     * swallowed and reported as false.
     */
    public boolean connect() {
        boolean connected = false;
        try {
            if (!isoDep.isConnected()) {
                isoDep.connect();
                isoDep.setTimeout(356);
            }
            connected = isoDep.isConnected();
        } catch (IOException e) {
        }
        return connected;
    }

    /**
     * Lombok lets the checked exceptions from exchange and the failure below escape without a
     * throws clause.
     */
    @SneakyThrows
    public byte[] readRecord(int sfi, int recordNumber) {
        // P1 is the record number; P2 puts the SFI in the top five bits with 0x04 for read by
        // record number, e.g. sfi 7 gives P2 0x3C.
        Apdu cmd = new Apdu((byte) 0x94, (byte) 0xB2, (byte) recordNumber, (byte) ((sfi << 3) | 0x04), (byte) 0x00);
        Apdu readRecordresult = this.exchange(cmd);
        String record = readRecordresult.toHexString();
        if (readRecordresult.hasStatus(0x00009000)) {
            if (null != listener) {
                listener.onResponse(record);
            }
            // Drops the two status bytes; the listener got the whole response including them.
            return Arrays.copyOfRange(readRecordresult.bytes, 0, readRecordresult.bytes.length - 2);
        } else
            throw new Exception("read failed. Response:" + record);
    }

    /**
     * Sends the bytes directly, without going through exchange. Keep-alives go on, but one under
     * way is let finish first.
     */
    public synchronized byte[] transceive(byte[] data) throws IOException{
        // Gives null instead of throwing when no IsoDep was obtained.
        if (isoDep!=null){
            return isoDep.transceive(data);
        }
        else return null;
    }

    @SneakyThrows
    public byte[] readEnvironment() {

        Apdu cmd = new Apdu((byte) 0x00, (byte) 0x10, (byte) 0x00, (byte) 0x00, (byte) 0x00);
        Apdu environmentResult = this.exchange(cmd);
        String record = environmentResult.toHexString();
        // Handled like readRecord: on 9000 the listener gets the hex response and the data is
        // returned without status bytes; any other status throws.
        if (environmentResult.hasStatus(0x00009000)) {
            if (null != listener) {
                listener.onResponse(record);
            }
            return Arrays.copyOfRange(environmentResult.bytes, 0, environmentResult.bytes.length - 2);
        } else
            throw new Exception("fab read failed. Response:" + environmentResult.toHexString());
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Parses the serial as base 16, e.g. "0000000000000010" gives 16; values above
     * 7FFFFFFFFFFFFFFF throw NumberFormatException.
     */
    public long getSerialNumberValue() {
        return Long.valueOf(serialNumber, 16);
    }

    public String getAppInfo() {
        return appInfo;
    }

    public boolean isConnected() {
        return null != isoDep && isoDep.isConnected();
    }

}
