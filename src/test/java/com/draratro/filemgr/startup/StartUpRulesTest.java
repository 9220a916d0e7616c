/*
 * Checks the plain rules that start-up relies on, each against the real classes running in
 * Robolectric's application. The rules are VersionChecker's version comparison and its reading of
 * update metadata parsed from an in-memory XML string, HttpTool's URL joining, NfcTool's parsing
 * of an NDEF payload built by the tag helper, and CheckApiSetIdFlow's API-set check. The NFC test
 * also writes the owner connect history through the PrefAccess singleton, to show that the parsed
 * MAC address is a key that the history lookup accepts.
 */
package com.draratro.filemgr.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import com.draratro.filemgr.setting.PrefAccess;
import com.draratro.filemgr.webapi.HttpTool;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

/** The rules the start rests on: versions, update metadata, the NFC payload, the API set. */
@RunWith(RobolectricTestRunner.class)
public class StartUpRulesTest {

    /**
     * The application Robolectric creates for the test, passed wherever the classes under test
     * want a Context.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void versionsCompareByNumberedParts() {
        // Parts compare as numbers, not as text, so 10 beats 9 here even though "10" sorts before
        // "9" as a string.
        assertTrue(VersionChecker.compareVersion("1.10.0", "1.9.0", 3) > 0);
        assertTrue(VersionChecker.compareVersion("1.0.2", "1.1.0", 3) < 0);
        assertEquals(0, VersionChecker.compareVersion("1.0.2", "1.0.2", 3));
        // A version with a letter inside still compares, and 1.2b3 ranks above 1.2.2.
        assertTrue(VersionChecker.compareVersion("1.2b3", "1.2.2", 3) > 0);
        // isNeedInit holds for 1.0.0 and for the lower 0.9.9, but not for 1.0.1.
        assertTrue(VersionChecker.isNeedInit("1.0.0"));
        assertTrue(VersionChecker.isNeedInit("0.9.9"));
        assertFalse(VersionChecker.isNeedInit("1.0.1"));
    }

    @Test
    public void metadataGivesTheModelsFirmwareAndTheHelpInTheLanguage() throws Exception {
        String xml = "<metainfo><firmware model-id='PWS-0' version='9.0.0' apiset-id='1' url='a.bin'/>"
                + "<firmware model-id='PWS-1' version='1.1.0' apiset-id='1,2' url='b.bin'/>"
                + "<helpdata application-id='com.draratro.filemgr'>"
                + "<url target-version='1.0' languages='ja,en'>help_[LANGCODE].zip</url>"
                + "</helpdata></metainfo>";
        VersionChecker vc = new VersionChecker(app);
        Document dom = vc.parseXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // Entries are picked by model-id, so the PWS-0 entry with the higher version is passed
        // over. toString lists model, version, apiset-id and url, and the apiset-id "1,2" stays
        // one comma-joined field.
        VersionChecker.FirmwareInfo fw = vc.getFirmwareInfo(dom, "PWS-1");
        assertEquals("[PWS-1,1.1.0,1,2,b.bin]", fw.toString());
        // the firmware's file is beside the metadata, also for a base ending in "/" or with no path
        assertEquals("http://h/update/b.bin", HttpTool.createUrl("http://h/update/", fw.url));
        assertEquals("http://h/b.bin", HttpTool.createUrl("http://h", fw.url));
        // A model with no firmware element gives null rather than an empty info.
        assertNull(vc.getFirmwareInfo(dom, "PWS-9"));
        // The language must appear in the languages attribute, and [LANGCODE] in the url text is
        // replaced by it, so "en" turns help_[LANGCODE].zip into help_en.zip.
        assertEquals("help_en.zip", vc.getHelpInfo(dom, "com.draratro.filemgr", "1.0", "en").url);
        // "de" is not in the languages list, and 2.0 does not match target-version 1.0, so this
        // lookup and the next both give null.
        assertNull(vc.getHelpInfo(dom, "com.draratro.filemgr", "1.0", "de"));
        assertNull(vc.getHelpInfo(dom, "com.draratro.filemgr", "2.0", "en"));
    }

    /**
     * Wraps the given bytes as the one MIME record of an NdefMessage inside an NDEF_DISCOVERED
     * intent. The arguments are ints so the caller can write 0xAA and chars without casts; the
     * (byte) cast keeps the low eight bits, so 0xAA is stored as -86.
     */
    static Intent tag(int... bytes) {
        byte[] payload = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            payload[i] = (byte) bytes[i];
        }
        NdefMessage message = new NdefMessage(NdefRecord.createMime("application/octet-stream", payload));
        // EXTRA_NDEF_MESSAGES holds a Parcelable array, hence the one-element array around the
        // message.
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {message});
    }

    @Test
    public void nfcPayloadGivesTheDevicesNetworks() {
        // One payload that fills every field, read back through the assertions below.
        NfcTool.NfcInfo info = NfcTool.getNfcInfo(app, tag(1, 0, 0x00, 0x11, 0x22, 0xAA, 0xBB, 0xCC,
                3, 4, 'P', 'W', 'S', 'p', 'a', 's', 's', 9));
        assertTrue(info.isEnableOwnerSecurity);
        assertFalse(info.isEnableGuestNetwork);
        assertEquals("PWS", info.deviceName);
        assertEquals("guest-PWS", info.guestSsid);
        assertEquals("pass", info.guestPassPhrase);
        // the MAC address as discovery gives it, so the owner's history knows the device
        assertEquals("00:11:22:aa:bb:cc", info.macAddress);
        // The history is stored in upper case while the parsed address is lower case, and the
        // lookup still matches.
        PrefAccess.getInstance().setOwnerConnectHistory("00:11:22:AA:BB:CC");
        assertTrue(PrefAccess.getInstance().hasOwnerConnectHistories(info.macAddress));

        // A shorter payload that still parses gives an info object, only without a guest pass
        // phrase.
        assertNull(NfcTool.getNfcInfo(app, tag(0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 'P')).guestPassPhrase);
        // too short for the header, or shorter than its lengths say, or no NDEF message
        assertNull(NfcTool.getNfcInfo(app, tag(0, 1, 0, 0, 0, 0, 0, 0, 0)));
        assertNull(NfcTool.getNfcInfo(app, tag(0, 1, 0, 0, 0, 0, 0, 0, 3, 1, 'P', 'W', 'S')));
        // An intent with no EXTRA_NDEF_MESSAGES at all also gives null instead of throwing.
        assertNull(NfcTool.getNfcInfo(app, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)));
    }

    @Test
    public void onlyAListedApiSetIsSupported() {
        // Only "1" passes. "2", though listed beside "1" for PWS-1 in the metadata above, is
        // refused, and so is a null id.
        assertTrue(CheckApiSetIdFlow.checkApiSetId(app, "1"));
        assertFalse(CheckApiSetIdFlow.checkApiSetId(app, "2"));
        assertFalse(CheckApiSetIdFlow.checkApiSetId(app, null));
    }
}
