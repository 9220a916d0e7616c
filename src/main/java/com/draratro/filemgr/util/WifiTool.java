/*
 * Wraps the platform Wi-Fi and connectivity services to check Wi-Fi state, read the device's IPv4
 * address, scan, and move the device onto one network by SSID. Saved-network SSIDs are compared in
 * double-quoted form, so inputs go through addDoubleQuotation first. To connect, the target gets
 * priority 1 and each other saved network gets priority 2 and is disabled. The target is then
 * enabled and the device reconnects. connectNetwork rebuilds the target's saved entry from a scan
 * result and password; connectExistNetwork reuses an entry already saved.
 */
package com.draratro.filemgr.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.draratro.filemgr.R;

import java.net.UnknownHostException;
import java.util.List;

public class WifiTool {

    /**
     * Casts whatever the service lookup returns; callers that check for null are handling a
     * missing Wi-Fi service.
     */
    public static WifiManager getWifiManager(final Context context) {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }
    public static ConnectivityManager getConnectivityManager(final Context context) {
    	return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    }

    /**
     * Returns false when the Wi-Fi service is unavailable, rather than throwing.
     */
    public static boolean isWifiEnabled(final Context context) {
        boolean ret = false;
        
        final WifiManager wifiManager = getWifiManager(context);
        if (null != wifiManager) {
        	ret = wifiManager.isWifiEnabled();
        }
        LogMgr.debug("ret", ret);
        
        return ret;
    }
    
    public static void setWifiEnable(final Context context) {
        final WifiManager wifiManager = getWifiManager(context);
        wifiManager.setWifiEnabled(true);
    }

    /**
     * Both failure cases are reported as UnknownHostException, so callers handle one exception
     * type.
     */
    public static String getInetAddress(final Context context) throws UnknownHostException {
        final WifiManager wifiManager = getWifiManager(context);
        if (null == wifiManager) {
            throw new UnknownHostException("WifiManager is null.");
        }

        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (null == wifiInfo) {
            throw new UnknownHostException("WifiInfo is null.");
        }
        // The address is packed with its first octet in the lowest byte.
        final int ipAddr = wifiInfo.getIpAddress();

        final String fmt = context.getString(R.string.fmt_network_address);
        // Bytes are taken lowest first: for ipAddr 0x0101A8C0 the arguments are 192, 168, 1, 1.
        // Shift binds tighter than &, so each term is (ipAddr >> n) & 0xFF, and the mask also
        // drops the sign bits that >> 24 carries in.
        return String.format(fmt,
                ipAddr >> 0 & 0xFF,
                ipAddr >> 8 & 0xFF,
                ipAddr >> 16 & 0xFF,
                ipAddr >> 24 & 0xFF);
    }

    /**
     * The scan runs asynchronously; accessPointCheck reads whatever results the service holds at
     * the moment it is called.
     */
    public static void startScan(final Context context) {
        LogMgr.debug("called.");
        final WifiManager wifiManager = getWifiManager(context);
        wifiManager.startScan();
    }

    /**
     * Returns the first scan result whose SSID equals ssid exactly, or null when there are no
     * results or no match. Scan results hold SSIDs without quotes, so ssid is compared unquoted
     * here.
     */
    public static ScanResult accessPointCheck(final Context context, final String ssid) {
        LogMgr.debug("called.", ssid);

        ScanResult targetAccesspoint = null;
        final WifiManager wifiManager = getWifiManager(context);
        final List<ScanResult> accessPointList = wifiManager.getScanResults();
        if (null == accessPointList) {
            return targetAccesspoint;
        }
        for (final ScanResult accessPoint : accessPointList) {
            if (accessPoint.SSID.equals(ssid)) {
                targetAccesspoint = accessPoint;
                break;
            }
        }
        return targetAccesspoint;
    }

    /**
     * True only when the current Wi-Fi connection's SSID matches ssid and the active network
     * reports connected. Both SSIDs are quoted before comparing, so "Home" matches a reported
     * "\"Home\"".
     */
    public static boolean isConnected(final Context context, final String ssid) {
        LogMgr.debug("called.", ssid);

        final WifiManager wifiManager = getWifiManager(context);
        final ConnectivityManager connectivityManager = getConnectivityManager(context);

        boolean ret = true;
        if (null == wifiManager || null==connectivityManager) {
            ret = false;
        } else {
        	final WifiInfo wInfo = wifiManager.getConnectionInfo();
        	final NetworkInfo nInfo = connectivityManager.getActiveNetworkInfo();
            if (wInfo == null || !addDoubleQuotation(ssid).equals(addDoubleQuotation(wInfo.getSSID()))||
                    nInfo==null||!nInfo.isConnected()) {
            	ret = false;
            }
        }

        return ret;
    }

    /**
     * Needs a saved configuration for ssid. Returns false when none matches or the saved list
     * cannot be read; otherwise returns the result of reconnect, and the enableNetwork result is
     * only logged.
     */
    public static boolean connectExistNetwork(final Context context, final String ssid) {
        LogMgr.debug("called.", ssid);

        boolean ret = false;
        String ssidWithQ = "";
        List<WifiConfiguration> configList = null;
        WifiConfiguration targetConf = null;

        ssidWithQ = addDoubleQuotation(ssid);

        final WifiManager wifiManager = getWifiManager(context);

        configList = wifiManager.getConfiguredNetworks();
        if (null == configList) {
            LogMgr.warn("failed getConfiguredNetworks.");
            return ret;
        }
        for (final WifiConfiguration conf : configList) {
            LogMgr.debug("ssid : ", conf.SSID);
            if (conf.SSID.equals(ssidWithQ)) {
                targetConf = conf;
                targetConf.priority = 1;
                wifiManager.updateNetwork(targetConf);
                break;
            }
        }

        // Entered only when a match was found, and runs at most once because of the break at its
        // end. It reads the saved list again after the update above.
        while (null != targetConf) {
            configList = wifiManager.getConfiguredNetworks();
            if (null == configList) {
                LogMgr.warn("failed getConfiguredNetworks.");
                return ret;
            }
            for (final WifiConfiguration conf : configList) {
                LogMgr.debug("ssid : ", conf.SSID);
                if (!conf.SSID.equals(ssidWithQ)) {
                    conf.priority = 2;
                    wifiManager.updateNetwork(conf);
                    // Each other saved network is lowered and disabled, so the device does not
                    // join it instead of the target.
                    wifiManager.disableNetwork(conf.networkId);
                }
            }

            // false leaves the other networks as they are, since they were already disabled above.
            // reconnect then asks the service to join the enabled network.
            ret = wifiManager.enableNetwork(targetConf.networkId, false);
            LogMgr.debug("enableNetwork : ", ret);
            ret = wifiManager.reconnect();
            LogMgr.debug("reconnect : ", ret);
            break;
        }

        LogMgr.debug("ret.", ret);
        return ret;
    }

    /**
     * Needs ssid in the current scan results, so a scan must already have delivered results.
     * Returns false otherwise, and also when the Wi-Fi service or the saved list is unavailable.
     * On success the result is that of reconnect.
     */
    public static boolean connectNetwork(final Context context,
            final String ssid, final String pass) {

        LogMgr.debug("called.", ssid);
        boolean ret = false;
        final WifiManager wifiManager = getWifiManager(context);
        if (wifiManager == null) {
            LogMgr.warn("failed getWifiManager");
            return ret;
        }
        List<WifiConfiguration> configList = null;

        boolean addflg = true;
        int networkId = 0;
        boolean isSecurity = true;
        String ssidWithQ = "";

        configList = wifiManager.getConfiguredNetworks();
        if (null == configList) {
            return ret;
        }
        final ScanResult accesspoint = accessPointCheck(context, ssid);
        if (accesspoint == null) {
            return ret;
        }

        // an open network reports only "[ESS]" as its capabilities
        if (!accesspoint.capabilities.equals("[ESS]")) {
            // For example, "[WPA2-PSK-CCMP][ESS]" differs from "[ESS]", so the network counts as
            // secured.
            isSecurity = true;
        } else {
            isSecurity = false;
        }

        ssidWithQ = addDoubleQuotation(ssid);
        for (final WifiConfiguration conf : configList) {
            LogMgr.debug("ssid : ", conf.SSID);
            // Any saved entry for the same SSID is removed, so the new configuration and password
            // replace it rather than duplicate it.
            if (conf.SSID.equals(ssidWithQ)) {
                wifiManager.removeNetwork(conf.networkId);
                wifiManager.saveConfiguration();
                break;
            }
        }

        final WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssidWithQ;

        LogMgr.debug("isSecurity", isSecurity);
        // A secured network with a null pass falls through to the open settings below. The
        // passphrase is wrapped in quotes, the form the service expects for a text key.
        if (isSecurity && (pass != null)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.preSharedKey = addDoubleQuotation(pass);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.clear();
        }

        // These protocol and cipher bits are set for open and secured networks alike.
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

        config.priority = 1;

        networkId = wifiManager.addNetwork(config);
        // addNetwork returns -1 on failure; nothing else is then changed, and false is returned.
        if (networkId == -1) {
            addflg = false;
            LogMgr.warn("failed addNetwork.");
        } else {
            addflg = true;
        }

        if (addflg) {
            wifiManager.saveConfiguration();
            wifiManager.updateNetwork(config);

            final List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
            if (null == configs) {
                LogMgr.warn("failed getConfiguredNetworks");
                return false;
            }
            for (final WifiConfiguration conf : configs) {
                // SSIDs are case-sensitive: a network whose name differs only in case is another
                // network, and is disabled too.
                if (!conf.SSID.equals(ssidWithQ)) {
                    conf.priority = 2;
                    wifiManager.updateNetwork(conf);
                    wifiManager.disableNetwork(conf.networkId);
                }
            }
            // The returned value is that of reconnect; enableNetwork's result is only logged.
            ret = wifiManager.enableNetwork(networkId, false);
            LogMgr.debug("enableNetwork.", ret);
            ret = wifiManager.reconnect();

            LogMgr.debug("reconnect.", ret);
        }

        return ret;

    }

    /**
     * Null or empty gives "". A string that already starts and ends with '"' is returned
     * unchanged, and anything else is wrapped, so Home becomes "Home". A lone '"' counts as
     * already quoted, because it is both the first and the last character.
     */
    public static String addDoubleQuotation(final String string) {
        String resstr;
        if (TextUtils.isEmpty(string)) {
            resstr = "";
        } else {
            final int lastPos = string.length() - 1;
            if (lastPos < 0 || (string.charAt(0) == '"' && string.charAt(lastPos) == '"')) {
            	resstr = string;
            } else {
            	resstr = "\"" + string + "\"";
            }
        }
        return resstr;
    }

}
