// Stand-in for the PWS device (UDP discovery, web API, downloads) and for the maker's update
// server, on 127.0.0.1, for tests and runs on a machine without the device.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The device's settings are kept by their protocol keys: GETCONF's and GETWI-FI's keys
 * (DEVNAME, POFFTIME, DLNAON, NFCON, LANG, FIRMVER, BATTERY, ACPOWER, OWNSEC, OWNPASS, OWNADR,
 * GSTON, GSTSEC, GSTPASS, GSTADR, GSTSTOR, GSTFLD, WISPON, WISPSRV) and the onBoard tags of what
 * only discovery tells (deviceId, deviceMacAddr, apiSetId, productName, isOwnerAccessAllowed).
 * The onBoard deviceName is DEVNAME and its firmwareVersion FIRMVER.
 */
public class PwsStandIn {

    public static final String HOST = "127.0.0.1";
    public static final int UDP_PORT = 55001;
    public static final int API_PORT = 55080;
    public static final int UPDATE_PORT = 55081;

    /** What a factory reset restores. */
    static final Map<String, String> SETTINGS = Map.ofEntries(Map.entry("DEVNAME", "PWS"),
            Map.entry("POFFTIME", "30"), Map.entry("DLNAON", "1"), Map.entry("NFCON", "1"),
            Map.entry("OWNSEC", "1"), Map.entry("OWNPASS", ""), Map.entry("OWNADR", "192.168.10.1"),
            Map.entry("GSTON", "0"), Map.entry("GSTSEC", "1"), Map.entry("GSTPASS", ""),
            Map.entry("GSTADR", "192.168.20.1"), Map.entry("GSTSTOR", "0"), Map.entry("GSTFLD", ""),
            Map.entry("WISPON", "0"), Map.entry("WISPSRV", "0"));

    /** What the hardware is; a reset leaves it. */
    static final Map<String, String> HARDWARE = Map.of("deviceId", "PWS0001",
            "deviceMacAddr", "00:11:22:33:44:55", "apiSetId", "1", "productName", "PWS-1",
            "isOwnerAccessAllowed", "1", "FIRMVER", "1.0.2", "BATTERY", "80", "ACPOWER", "0",
            "LANG", "en");

    static final String[] ONBOARD = {"deviceId", "deviceId", "deviceName", "DEVNAME",
            "deviceMacAddr", "deviceMacAddr", "apiSetId", "apiSetId", "productName", "productName",
            "firmwareVersion", "FIRMVER", "isOwnerAccessAllowed", "isOwnerAccessAllowed"};
    static final String[] GETCONF = {"DEVNAME", "DATETIME", "POFFTIME", "DLNAON", "NFCON", "LANG",
            "FIRMVER", "BATTERY", "ACPOWER", "WISPSSID", "WISPIPADR", "WISPMASK", "WISPGW", "WISPNS1",
            "WISPNS2"};
    static final String[] GETWIFI = {"OWNSEC", "OWNADR", "GSTON", "GSTSEC", "GSTADR", "GSTSTOR",
            "GSTFLD", "WISPON", "WISPSRV"};
    static final String[] SETWIFI = {"OWNSEC", "OWNPASS", "GSTSEC", "GSTPASS", "OWNADR", "GSTADR",
            "GSTON", "GSTSTOR", "GSTFLD", "WISPON", "WISPSRV"};
    static final List<String> NUMBERS = List.of("POFFTIME", "DLNAON", "NFCON", "OWNSEC",
            "GSTSEC", "GSTON", "GSTSTOR", "WISPON", "WISPSRV");
    static final String LICENCE = "PWS stand-in\nThis stand-in for the device's software carries"
            + " no third-party code. Its notices are this text.\n";

    final Map<String, String> conf = new HashMap<>();
    /** Saved WISP entries (GETWISP's format) by upper-case SSID hex. */
    final Map<String, String> wisps = new LinkedHashMap<>();
    final List<String> accessPoints = new ArrayList<>();
    /** Names of other devices that answer discovery too (from this address, with this one's API). */
    final List<String> neighbours = new ArrayList<>();
    final DeviceFiles files;
    final File updateRoot;
    long clockOffset;
    byte[] firmware;
    String lastSysCtrl;

    DatagramSocket udp;
    HttpServer api;
    HttpServer update;
    ExecutorService pool;

    /** Each folder may be null: that storage (or the update server's data) is absent. */
    public PwsStandIn(File sd, File usb, File guest, File updateRoot) {
        files = new DeviceFiles(sd, usb, guest);
        this.updateRoot = updateRoot;
        conf.putAll(HARDWARE);
        conf.putAll(SETTINGS);
    }

    /** Sets a setting or an onBoard field by its key (see the class comment). */
    public synchronized void set(String key, String value) {
        if (!SETTINGS.containsKey(key) && !HARDWARE.containsKey(key)) {
            throw new IllegalArgumentException(key);
        }
        conf.put(key, value);
    }

    /** The current value of a key GETCONF, GETWI-FI or onBoard answers, or of a password. */
    public synchronized String get(String key) {
        if (key.equals("DATETIME")) {
            return new SimpleDateFormat(DeviceFiles.DATE).format(
                    new Date(System.currentTimeMillis() + clockOffset));
        }
        return conf.get(key);
    }

    /** Connects the device to the internet through the access point ssid; null disconnects. */
    public synchronized void setInternet(String ssid) {
        String[] keys = {"WISPSSID", "WISPIPADR", "WISPMASK", "WISPGW", "WISPNS1", "WISPNS2"};
        String[] values = {hex(ssid), "192.168.1.20", "255.255.255.0", "192.168.1.1",
                "192.168.1.1", ""};
        for (int i = 0; i < keys.length; i++) {
            conf.put(keys[i], ssid == null ? null : values[i]);
        }
    }

    /** An access point that WIFISCAN reports. */
    public synchronized void addAccessPoint(String ssid, String bssid, String security,
            int signal) {
        accessPoints.add(String.join("|", bssid, security, String.valueOf(signal), "11n", "0",
                "infra", "6", hex(ssid)));
    }

    /** Another device, named deviceName, that answers discovery as well (with its own deviceId). */
    public synchronized void addNeighbour(String deviceName) {
        neighbours.add(deviceName);
    }

    /** The saved WISP entries, as GETWISP sends them. */
    public synchronized List<String> getWisps() {
        return new ArrayList<>(wisps.values());
    }

    /** The last firmware image SYSCTRL ACTION 3 took, or null. */
    public synchronized byte[] getFirmware() {
        return firmware;
    }

    /** The last SYSCTRL: its ACTION, then ":" and STORAGE when it had one ("2", "4:0"), or null. */
    public synchronized String getLastSysCtrl() {
        return lastSysCtrl;
    }

    public void start() throws IOException {
        try {
            pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "pws-standin");
                t.setDaemon(true);
                return t;
            });
            udp = new DatagramSocket(null);
            udp.setReuseAddress(true);
            udp.bind(new InetSocketAddress(HOST, UDP_PORT));
            pool.execute(this::answerDiscovery);
            api = HttpServer.create(new InetSocketAddress(HOST, API_PORT), 0);
            api.createContext("/api/", this::command);
            api.createContext("/download/", files::download);
            api.setExecutor(pool);
            api.start();
            update = HttpServer.create(new InetSocketAddress(HOST, UPDATE_PORT), 0);
            update.createContext("/", ex -> sendFile(ex, updateRoot == null ? null
                    : DeviceFiles.under(updateRoot.toPath().toAbsolutePath().normalize(),
                            ex.getRequestURI().getPath())));
            update.setExecutor(pool);
            update.start();
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
    }

    /** Closes the sockets, so that another stand-in can start on the same ports. */
    public void stop() {
        if (udp != null) {
            udp.close();
        }
        if (api != null) {
            api.stop(0);
        }
        if (update != null) {
            update.stop(0);
        }
        if (pool != null) {
            pool.shutdownNow();
        }
        udp = null;
        api = null;
        update = null;
        pool = null;
    }

    void answerDiscovery() {
        DatagramSocket socket = udp;
        byte[] buf = new byte[8192];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                if (new String(buf, 0, p.getLength(), UTF_8).contains("\"onBoard\"")) {
                    for (String answer : onBoards()) {
                        byte[] b = answer.getBytes(UTF_8);
                        socket.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                if (socket.isClosed()) {
                    return;
                }
            }
        }
    }

    /** This device's onBoard answer, then each neighbour's. */
    synchronized List<String> onBoards() {
        List<String> answers = new ArrayList<>(List.of(onBoard(null)));
        for (String name : neighbours) {
            answers.add(onBoard(name));
        }
        return answers;
    }

    /** The onBoard answer; a neighbour's (name not null) has name as its deviceName and deviceId. */
    synchronized String onBoard(String name) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<packet version=\"1.0\" command=\"onBoard\">");
        for (int i = 0; i < ONBOARD.length; i += 2) {
            String v = name != null && ONBOARD[i].matches("deviceName|deviceId") ? name
                    : conf.get(ONBOARD[i + 1]);
            if (v == null) {
                continue;
            }
            x.append('<').append(ONBOARD[i]).append('>')
                    .append(v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                    .append("</").append(ONBOARD[i]).append('>');
        }
        return x.append("</packet>").toString();
    }

    /** POST /api/net|system|file|upload: a multipart request, "KEY: VALUE" lines back. */
    void command(HttpExchange ex) throws IOException {
        String area = ex.getRequestURI().getPath().substring("/api/".length());
        Multipart in = new Multipart(ex.getRequestHeaders().getFirst("Content-Type"),
                ex.getRequestBody().readAllBytes());
        Map<String, String> out = new LinkedHashMap<>();
        int result;
        try {
            synchronized (this) {
                result = run(area, String.valueOf(in.get("COMMAND")), in, out);
            }
        } catch (Fail f) {
            result = f.code;
        } catch (IOException e) {
            result = 14;
        } catch (RuntimeException e) {
            result = 1;
        }
        if (result != 0) {
            out.clear();
        }
        out.put("RESULT", String.valueOf(result));
        StringBuilder body = new StringBuilder();
        out.forEach((k, v) -> body.append(k).append(": ").append(v).append('\n'));
        byte[] b = body.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    int run(String area, String command, Multipart in, Map<String, String> out)
            throws IOException {
        switch (area + "/" + command) {
        case "system/GETCONF":
            return put(out, GETCONF);
        case "system/SETCONF":
            return store(in, "DEVNAME", "DATETIME", "DLNAON", "POFFTIME", "NFCON");
        case "system/STORINFO":
            return files.storageInfo(out);
        case "system/CRINFO":
            out.put("CRINFO", Base64.getEncoder().encodeToString(LICENCE.getBytes(UTF_8)));
            return 0;
        case "system/SYSCTRL": {
            String action = req(in, "ACTION");
            String storage = in.get("STORAGE");
            if (action.equals("2")) {
                conf.putAll(SETTINGS);
                wisps.clear();
                setInternet(null);
                clockOffset = 0;
            } else if (action.equals("3")) {
                byte[] fw = in.bytes("FIRMWARE");
                if (fw == null || fw.length == 0) {
                    return 32;
                }
                firmware = fw;
            } else if (!(action.equals("4") || action.equals("5")) || storage == null) {
                return 1;
            }
            lastSysCtrl = action + (storage == null ? "" : ":" + storage);
            return 0;
        }
        case "net/GETWI-FI":
            put(out, GETWIFI);
            // With no guest folder chosen yet, the storage and folder are left out (the app reads
            // GSTSTOR as optional).
            if (conf.get("GSTFLD").isEmpty()) {
                out.remove("GSTSTOR");
                out.remove("GSTFLD");
            }
            return 0;
        case "net/SETWI-FI":
            for (String k : new String[] {"OWNADR", "GSTADR"}) {
                String a = in.get(k);
                String other = conf.get(k.equals("OWNADR") ? "GSTADR" : "OWNADR");
                if (a != null && (!a.matches("(\\d{1,3}\\.){3}\\d{1,3}")
                        || a.substring(0, a.lastIndexOf('.'))
                                .equals(other.substring(0, other.lastIndexOf('.'))))) {
                    return 1;
                }
            }
            return store(in, SETWIFI);
        case "net/GETWISP": {
            int i = 0;
            for (String w : wisps.values()) {
                out.put("WISP_" + i++, w);
            }
            return 0;
        }
        case "net/ADDWISP": {
            String ssid = req(in, "WISPSSID");
            boolean ip = "1".equals(in.get("WISPIP"));
            boolean dns = "1".equals(in.get("WISPDNS"));
            wisps.put(ssid.toUpperCase(Locale.ROOT), String.join("|", ip ? "1" : "0",
                    req(in, "SECURITY"), opt(in, "WISPIPADR", ip), opt(in, "WISPMASK", ip),
                    opt(in, "WISPGW", ip), dns ? "1" : "0", opt(in, "WISPNS1", dns),
                    opt(in, "WISPNS2", dns), ssid));
            return 0;
        }
        case "net/DELWISP":
            return wisps.remove(req(in, "WISPSSID").toUpperCase(Locale.ROOT)) == null ? 12 : 0;
        case "net/WIFISCAN":
            for (int i = 0; i < accessPoints.size(); i++) {
                out.put("WINFO_" + i, accessPoints.get(i));
            }
            return 0;
        default:
            return area.equals("file") || area.equals("upload") ? files.run(command, in, out) : 1;
        }
    }

    int put(Map<String, String> out, String[] keys) {
        for (String k : keys) {
            if (get(k) != null) {
                out.put(k, get(k));
            }
        }
        return 0;
    }

    /** Stores the keys the request has; 1 when it has none or a number or date is bad. */
    int store(Multipart in, String... keys) {
        Map<String, String> values = new HashMap<>();
        for (String k : keys) {
            String v = in.get(k);
            if (v != null) {
                if (k.equals("DATETIME")) {
                    parseDate(v);
                } else if (NUMBERS.contains(k)) {
                    Integer.parseInt(v);
                }
                values.put(k, v);
            }
        }
        if (values.isEmpty()) {
            return 1;
        }
        String dateTime = values.remove("DATETIME");
        if (dateTime != null) {
            clockOffset = parseDate(dateTime) - System.currentTimeMillis();
        }
        conf.putAll(values);
        return 0;
    }

    static String req(Multipart in, String key) {
        String v = in.get(key);
        if (v == null) {
            throw new Fail(1);
        }
        return v;
    }

    static String opt(Multipart in, String key, boolean used) {
        String v = in.get(key);
        return used && v != null ? v : "";
    }

    static long parseDate(String s) {
        SimpleDateFormat f = new SimpleDateFormat(DeviceFiles.DATE);
        f.setLenient(false);
        try {
            return f.parse(s).getTime();
        } catch (ParseException e) {
            throw new Fail(1);
        }
    }

    static String hex(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for (byte c : s.getBytes(UTF_8)) {
            b.append(String.format("%02X", c));
        }
        return b.toString();
    }

    /** 200 with the file, Content-Length and Last-Modified; 404 when path is null or no file. */
    static void sendFile(HttpExchange ex, Path path) throws IOException {
        if (path == null || !Files.isRegularFile(path)) {
            ex.sendResponseHeaders(404, -1);
        } else {
            SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",
                    Locale.ENGLISH);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.getResponseHeaders().set("Last-Modified",
                    f.format(new Date(Files.getLastModifiedTime(path).toMillis())));
            long size = Files.size(path);
            ex.sendResponseHeaders(200, size == 0 ? -1 : size);
            Files.copy(path, ex.getResponseBody());
        }
        ex.close();
    }

    /** A RESULT code other than 0, thrown from deep in a command. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    /** Arguments: the SD, USB and guest folders and the update server's folder; "-" for absent. */
    public static void main(String[] args) throws Exception {
        if (args.length == 0 || args.length > 4) {
            System.err.println("usage: standin.PwsStandIn SD-folder [USB-folder|- [guest-folder|-"
                    + " [update-data-folder|-]]]");
            System.exit(2);
        }
        File[] f = new File[4];
        for (int i = 0; i < args.length; i++) {
            f[i] = args[i].equals("-") ? null : new File(args[i]);
        }
        new PwsStandIn(f[0], f[1], f[2], f[3]).start();
        System.out.println("PWS stand-in on " + HOST + ": discovery UDP " + UDP_PORT
                + ", web API and downloads HTTP " + API_PORT + ", update server HTTP "
                + UPDATE_PORT);
        Thread.currentThread().join();
    }
}
