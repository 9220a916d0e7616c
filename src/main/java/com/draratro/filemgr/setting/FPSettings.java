/*
 * Groups plain data holders for device settings passed over the FP protocol: system settings,
 * Wi-Fi and guest settings, WISP connection settings, one scanned access point, and storage
 * capacities. Each holder has only public mutable fields, which keep Java defaults (null, 0,
 * false) until filled, and no field is checked. AccessPointPreference reads ssid, bssid, security
 * and signal from WifiSurveyInfo to build its list rows. Of these holders, only SystemConfig and
 * WifiInfo override toString.
 */
package com.draratro.filemgr.setting;

/**
 * FPプロトコルの設定値、パラメータとの間でデータの送受信を行うための構造体を定義するクラスです。<br>
 *
 * <pre>
 * 【主な機能】
 * 　・FPプロトコルの設定値を格納する種類ごと（WiFi、WISPや、本体）の構造体を提供します。
 * </pre>
 */
public class FPSettings {

    /**
     * システム設定の設定値を格納する構造体のクラスです。
     */
    public static class SystemConfig {

        /** 本体名 */
        public String deviceName;

        /** 本体日時 */
        public long dateTime;

        /** 電源オフ時間 */
        public int powerOffTime;

        /** DLNAクライアント共有許可、非許可 */
        public boolean dlnaEnabled;

        /** NFCパスワード同期有効無効 */
        public boolean nfcEnabled;

        /** 言語 */
        public String lang;

        /** 本体ファームバージョン */
        public String fwVersion;

        /** 本体電池残量 */
        public int battery;

        /** 外部電源給電状態 */
        public boolean acPower;

        /** WISP DNSアドレス1 */
        public String wispDnsAddress1;

        /** WISP DNSアドレス2 */
        public String wispDnsAddress2;

        /** WISP ゲートウェイ */
        public String wispGateway;

        /** WISP IPアドレス */
        public String wispIPAddress;

        /** WISP ネットマスク */
        public String wispNetmaskAddress;

        /** WISP SSID */
        public String wispSsid;

        /**
         * Prints fields in declaration order, separated by commas, but only the first nine plus
         * wispSsid; the four WISP DNS, gateway, IP and netmask fields are not printed. A fresh
         * object prints as SystemConfig[null,0,0,false,false,null,null,0,false,null].
         */
        @Override
        public String toString() {
            // StringBuilder.append writes a null field as the text null, so unset strings do not
            // throw here.
            final StringBuilder buf = new StringBuilder();
            buf.append("SystemConfig[");
            buf.append(deviceName).append(",");
            buf.append(dateTime).append(",");
            buf.append(powerOffTime).append(",");
            buf.append(dlnaEnabled).append(",");
            buf.append(nfcEnabled).append(",");
            buf.append(lang).append(",");
            buf.append(fwVersion).append(",");
            buf.append(battery).append(",");
            buf.append(acPower).append(",");
            // wispSsid comes last before the closing bracket, so it gets no trailing comma.
            buf.append(wispSsid);
            buf.append("]");
            return buf.toString();
        }
    }

    /**
     * WiFiの設定値を格納する構造体のクラスです。
     */
    public static class WifiInfo {
        /** WiFi暗号なし */
        public static final int WIFI_ENCRYPTION_NONE = 0;

        /** WiFi暗号WPA2PSK */
        public static final int WIFI_ENCRYPTION_WPA2 = 1;

        /** OwnerSSIDの暗号方式 0:open 1:wpa2psk */
        public int ownerSecurity;

        /** OwnerWIFIIPADDRESS（本体IPAddress） */
        public String ownerIPAddress;

        /** Guest WiFi有効無効 */
        public boolean guestEnabled;

        /** GuestSSIDの暗号方式 0:open 1:wpa2psk */
        public int guestSecurity;

        /** Guest IPアドレス */
        public String guestIPAddress;

        /** Guestのストレージ種別 */
        public int guestStorageType;

        /** 端末アクセスを許可するストレージ/ディレクトリ */
        public String guestPath;

        /** WiSP有効無効 */
        public boolean wispEnabled;

        /** 本体への外部からのアクセスを許可 */
        public boolean wispAllowAccess;

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            // Prints all nine fields in declaration order; the two security values appear as raw
            // ints, 0 for open and 1 for WPA2-PSK, per the constants above.
            final StringBuilder buf = new StringBuilder();
            buf.append("WifiInfo[");
            // A fresh object prints as WifiInfo[0,null,false,0,null,0,null,false,false].
            buf.append(ownerSecurity).append(",");
            buf.append(ownerIPAddress).append(",");
            buf.append(guestEnabled).append(",");
            buf.append(guestSecurity).append(",");
            buf.append(guestIPAddress).append(",");
            buf.append(guestStorageType).append(",");
            buf.append(guestPath).append(",");
            buf.append(wispEnabled).append(",");
            // The last field has no trailing comma, the same format as SystemConfig.
            buf.append(wispAllowAccess);
            buf.append("]");
            return buf.toString();
        }
    }

    /**
     * WISPの設定値を格納する構造体のクラスです。
     */
    public static class WispInfo {
        /** SSID WISPの場合 */
        public String ssid;

        /** SECURITY WISPの場合 */
        public String security;

        /** PASSWORD WISPの場合 */
        public String password;

        /** IPSTATIC WISPの場合 */
        public boolean ipStatic;

        /** IPADDRESS WISPの場合 */
        public String ipAddress;

        /** NETMASKADDRESS WISPの場合 */
        public String netmaskAddress;

        /** GATEWAY WISPの場合 */
        public String gateway;

        /** DNSMANUAL WISPの場合 */
        public boolean dnsManual;

        /** DNSADDRESS1 WISPの場合 */
        public String dnsAddress1;

        /** DNSADDRESS2 WISPの場合 */
        public String dnsAddress2;
    }

    /**
     * WiFi選択画面に表示された場合のWiFi一覧リストを格納する構造体のクラスです。
     */
    public static class WifiSurveyInfo {
        /** SSID WISPの場合 */
        public String ssid;

        /** BSSID WISPの場合 */
        public String bssid;

        /** SIGNAL WISPの場合 */
        public int signal;

        /** SECURITY WISPの場合 */
        public String security;

        /** NT */
        public String nt;

        /** CHANNEL */
        public String channel;

        /** WMODE */
        public String wmode;

        /** EXTCH */
        public String extch;
    }

    /**
     * ストレージ情報を格納する構造体のクラスです。
     */
    public static class StorageInfo {
        /** SDカード容量 */
        public long sdCapability;

        /** SDカード残り容量 */
        public long sdFreeCapability;

        /** SDカードがSeeQVaultをサポートしているか */
        public boolean isSeeQVaultSupportedSd;

        /** USB機器容量 */
        public long usbCapability;

        /** USB機器残り容量 */
        public long usbFreeCapability;

        /** USB機器がSeeQVaultをサポートしているか */
        public boolean isSeeQVaultSupportedUsb;
    }
}
