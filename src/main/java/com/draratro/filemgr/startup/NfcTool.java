/*
 * Parses the first record of the first NDEF message in a launch intent into an NfcInfo. Reading
 * starts at the nfc_payload_index resource. The bytes are: an owner-security flag, a guest-network
 * flag, six MAC bytes, the device name length and the guest passphrase length, then the name bytes
 * and the passphrase bytes. getNfcInfo returns null when the message is missing, the header is
 * short, or the lengths exceed the data. NfcInfo only holds the result, and its toString masks the
 * passphrase.
 */
package com.draratro.filemgr.startup;

import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import com.draratro.filemgr.R;
import com.draratro.filemgr.util.DebugTool;
import com.draratro.filemgr.util.LogMgr;

import java.util.Arrays;

public class NfcTool {

    public static NfcInfo getNfcInfo(Context context, Intent intent) {
        NfcInfo info = new NfcInfo();

        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        // Only the first message is read, and it must really be an NdefMessage.
        if (messages == null || messages.length == 0 || !(messages[0] instanceof NdefMessage)) {
            LogMgr.warn("NDEF message not found.");
            return null;
        }
        NdefMessage[] ndefMsg = new NdefMessage[] {
            (NdefMessage) messages[0]
        };

        byte[] payload = ndefMsg[0].getRecords()[0].getPayload();
        DebugTool.printByteToHex(payload);

        int startPosition = Integer
                .parseInt(context.getString(R.string.nfc_payload_index));
        int limit = payload.length;
        // 10 is the fixed header: 2 flags, 6 MAC bytes and 2 lengths. A negative start is rejected
        // too, since copyOfRange would throw on it. For example, with 20 bytes and a start of 3,
        // 17 bytes remain, which passes.
        if (startPosition < 0 || limit - startPosition < 10) {
            LogMgr.warn("NFC payload is too short.");
            return null;
        }
        byte[] nfcData = Arrays.copyOfRange(payload, startPosition, limit);
        // A flag is true only when its byte is exactly 1; any other value reads as false.
        info.isEnableOwnerSecurity = (nfcData[0] == 1);
        info.isEnableGuestNetwork = (nfcData[1] == 1);
        info.macAddress = createMacAddress(Arrays.copyOfRange(nfcData, 2, 8));

        // Masking with 0xFF reads each length as unsigned, 0 to 255, so a byte such as 0xC8 means
        // 200, not -56.
        int deviceNameLength = nfcData[8] & 0xFF;
        int guestPassPhraseLength = nfcData[9] & 0xFF;

        int offset = 10;
        // For example, 20 data bytes leave 10 after the header. A name of 6 plus a passphrase of 5
        // needs 11, so null is returned.
        if (nfcData.length - offset < deviceNameLength + guestPassPhraseLength) {
            LogMgr.warn("NFC payload length mismatch.");
            return null;
        }
        info.deviceName = new String(Arrays.copyOfRange(nfcData, offset, offset
                + deviceNameLength));
        // The guest SSID is derived from the device name, not read from the tag.
        info.guestSsid = context.getString(R.string.guest_ssid_header) + info.deviceName;
        offset += deviceNameLength;

        // A zero length leaves guestPassPhrase null, not an empty string.
        if (guestPassPhraseLength != 0) {
            info.guestPassPhrase = new String(Arrays.copyOfRange(nfcData, offset, offset
                    + guestPassPhraseLength));
        }

        LogMgr.debug(info.toString());

        return info;
    }

    /**
     * Formats each byte as two lowercase hex digits joined by colons, as discovery reports the
     * device's MAC address. For example, {0x0A, (byte) 0xFF} gives "0a:ff".
     */
    private static String createMacAddress(byte[] macAddress) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < macAddress.length; i++) {
            builder.append(String.format("%02x", macAddress[i]));
            if (i != macAddress.length - 1) {
                builder.append(":");
            }
        }
        return builder.toString();
    }

    public static class NfcInfo {
        public String macAddress;
        public boolean isEnableOwnerSecurity;
        public boolean isEnableGuestNetwork;
        public String deviceName;
        public String guestSsid;
        public String guestPassPhrase;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("NfcInfo [");
            sb.append(macAddress).append(",");
            sb.append(isEnableOwnerSecurity).append(",");
            sb.append(isEnableGuestNetwork).append(",");
            sb.append(deviceName).append(",");
            sb.append(guestSsid).append(",");
            // the passphrase is masked so it never reaches the log
            sb.append(guestPassPhrase != null ? "****" : null).append("]");
            return sb.toString();
        }
    }
}
