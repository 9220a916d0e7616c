// Stand-in for the PWS device: its file commands and downloads, done for real on the folders
// given for SD (0), USB (1) and guest (2).
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import standin.PwsStandIn.Fail;

class DeviceFiles {

    static final String DATE = "yyyyMMddHHmmss";

    final File[] roots;

    DeviceFiles(File sd, File usb, File guest) {
        roots = new File[] {sd, usb, guest};
    }

    int run(String command, Multipart in, Map<String, String> out) throws IOException {
        switch (command) {
        case "GETLIST": {
            Path dir = resolve(in.get("STORAGE"), in.get("FLDPATH"));
            if (!Files.isDirectory(dir)) {
                return 12;
            }
            File[] list = dir.toFile().listFiles();
            Arrays.sort(list);
            out.put("FCOUNT", String.valueOf(list.length));
            for (int i = 0; i < list.length; i++) {
                out.put("FLIST_" + i, entry(list[i].getName(), list[i]));
            }
            return 0;
        }
        case "FSEARCH": {
            Path root = root(in.get("STORAGE"));
            String[] exts = PwsStandIn.req(in, "KEYWORD").toLowerCase(Locale.ROOT).split("\\*");
            int n = 0;
            for (Path p : walk(root)) {
                String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                if (Files.isRegularFile(p)
                        && Arrays.stream(exts).anyMatch(e -> !e.isEmpty() && name.endsWith(e))) {
                    out.put("FLIST_" + n++, entry("/" + root.relativize(p).toString()
                            .replace(File.separatorChar, '/'), p.toFile()));
                }
            }
            return 0;
        }
        case "COPY": {
            Path from = resolve(in.get("STORAGEFROM"), in.get("PATHFROM"));
            Path to = resolve(in.get("STORAGETO"), in.get("PATHTO"));
            if (!Files.exists(from)) {
                return 12;
            }
            long size = 0;
            for (Path p : walk(from)) {
                size += Files.isRegularFile(p) ? Files.size(p) : 0;
            }
            int r = checkTarget(to, size);
            if (r == 0) {
                for (Path p : walk(from)) {
                    Files.copy(p, to.resolve(from.relativize(p).toString()),
                            StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
            return r;
        }
        case "DELETE": {
            Path p = resolve(in.get("STORAGE"), in.get("PATH"));
            if (!Files.exists(p)) {
                return 12;
            }
            if (p.equals(root(in.get("STORAGE")))) {
                return 1;
            }
            if (!Files.isWritable(p.getParent())) {
                return 13;
            }
            List<Path> all = walk(p);
            all.sort(Comparator.reverseOrder());
            for (Path q : all) {
                Files.delete(q);
            }
            return 0;
        }
        case "RENAME": {
            Path p = resolve(in.get("STORAGE"), in.get("PATH"));
            if (!Files.exists(p)) {
                return 12;
            }
            int r = checkTarget(p.resolveSibling(name(in, "FNAME")), 0);
            if (r == 0) {
                Files.move(p, p.resolveSibling(name(in, "FNAME")));
            }
            return r;
        }
        case "CREATFLD": {
            Path dir = resolve(in.get("STORAGE"), in.get("FLDPATH")).resolve(name(in, "FLDNAME"));
            int r = checkTarget(dir, 0);
            if (r == 0) {
                Files.createDirectory(dir);
            }
            return r;
        }
        case "UPLOAD": {
            Path to = resolve(in.get("STORAGE"), in.get("PATH"));
            byte[] data = in.bytes("FILE");
            if (data == null) {
                return 1;
            }
            int r = checkTarget(to, data.length);
            if (r == 0) {
                Files.write(to, data);
                String lastMod = in.get("LASTMOD");
                if (lastMod != null) {
                    to.toFile().setLastModified(PwsStandIn.parseDate(lastMod));
                }
            }
            return r;
        }
        default:
            return 1;
        }
    }

    /** STORINFO: capacity and free space of the SD and USB folders' file systems. */
    int storageInfo(Map<String, String> out) {
        if (roots[0] == null && roots[1] == null) {
            return 3;
        }
        String[] names = {"SD", "USB"};
        for (int i = 0; i < 2; i++) {
            if (roots[i] != null) {
                out.put(names[i] + "_CAPA", String.valueOf(roots[i].getTotalSpace()));
                out.put(names[i] + "_FREE", String.valueOf(roots[i].getUsableSpace()));
                out.put(names[i] + "_PROP", "0");
            }
        }
        return 0;
    }

    /** GET /download/<storage>/<url-encoded absolute path> */
    void download(HttpExchange ex) throws IOException {
        String[] sp = ex.getRequestURI().getPath().substring("/download/".length()).split("/", 2);
        Path p = null;
        try {
            p = resolve(sp[0], sp.length > 1 ? sp[1] : "");
        } catch (RuntimeException e) {
            // answered as not found
        }
        PwsStandIn.sendFile(ex, p);
    }

    /** The FLIST entry: name|isDirectory|size|lastModified|writable */
    static String entry(String name, File f) {
        boolean dir = f.isDirectory();
        return name + "|" + (dir ? 1 : 0) + "|" + (dir ? 0 : f.length()) + "|"
                + new SimpleDateFormat(DATE).format(new Date(f.lastModified())) + "|"
                + (f.canWrite() ? 1 : 0);
    }

    /** 0 when a new file or folder may be made at path with size bytes, else the RESULT code. */
    static int checkTarget(Path path, long size) {
        Path parent = path.getParent();
        if (Files.exists(path)) {
            return 11;
        } else if (!Files.isDirectory(parent)) {
            return 12;
        } else if (!Files.isWritable(parent)) {
            return 13;
        }
        return size > parent.toFile().getUsableSpace() ? 4 : 0;
    }

    static String name(Multipart in, String key) {
        String name = PwsStandIn.req(in, key);
        if (name.isEmpty() || name.contains("/") || name.equals(".") || name.equals("..")) {
            throw new Fail(1);
        }
        return name;
    }

    static List<Path> walk(Path p) throws IOException {
        try (Stream<Path> s = Files.walk(p)) {
            return s.collect(Collectors.toList());
        }
    }

    Path root(String storage) {
        int s = Integer.parseInt(storage);
        if (s < 0 || s >= roots.length) {
            throw new Fail(1);
        } else if (roots[s] == null) {
            throw new Fail(3);
        }
        return roots[s].toPath().toAbsolutePath().normalize();
    }

    Path resolve(String storage, String path) {
        Path p = under(root(storage), path);
        if (p == null) {
            throw new Fail(1);
        }
        return p;
    }

    /** The absolute path ("/a/b") within root, or null when it leaves root. */
    static Path under(Path root, String path) {
        Path p = root.resolve(path.replaceFirst("^/+", "")).normalize();
        return p.startsWith(root) ? p : null;
    }
}
