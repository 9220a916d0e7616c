// Stand-in for the PWS device: reads the multipart/form-data requests that the app's
// MultipartClient (httpmime) sends; text parts are UTF-8, file parts raw bytes.
package standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Multipart {

    static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    static final byte[] HEAD_END = "\r\n\r\n".getBytes(ISO_8859_1);

    final Map<String, byte[]> parts = new HashMap<>();

    Multipart(String contentType, byte[] body) {
        Matcher b = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!b.find()) {
            return;
        }
        byte[] delim = ("\r\n--" + b.group(1)).getBytes(ISO_8859_1);
        // a leading CRLF lets the first boundary match the same delimiter as the others
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 > data.length || (data[start] == '-' && data[start + 1] == '-')) {
                break;
            }
            int head = indexOf(data, HEAD_END, start);
            int next = head < 0 ? -1 : indexOf(data, delim, head + HEAD_END.length);
            if (next < 0) {
                break;
            }
            Matcher n = NAME.matcher(new String(data, start, head - start, UTF_8));
            if (n.find()) {
                parts.put(n.group(1), Arrays.copyOfRange(data, head + HEAD_END.length, next));
            }
            pos = next;
        }
    }

    String get(String name) {
        byte[] b = parts.get(name);
        return b == null ? null : new String(b, UTF_8);
    }

    byte[] bytes(String name) {
        return parts.get(name);
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
