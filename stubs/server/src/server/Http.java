// Part of the stand-in for the app's dispatch server (and its web page hosts), which can't be had here.
// HTTP helpers: the app's hand-made multipart body (api-contract section 1.2), form/query decoding, replies.
package server;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

final class Http {
    private Http() {}

    static final String BOUNDARY = "--RoboCabDividerString";

    /** A parsed request body: text params in order, and the one file part (null when none). */
    record Body(Map<String, String> params, byte[] file) {}

    /**
     * Parses the app's multipart body by hand (it uses LF, single-quoted names, and one CRLF before
     * the file part). Also tolerates CRLF line ends in the text parts.
     */
    static Body multipart(byte[] body) {
        Map<String, String> params = new LinkedHashMap<>();
        byte[] file = null;
        int textEnd = body.length;
        int fileAt = indexOf(body, (BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"").getBytes(StandardCharsets.ISO_8859_1));
        if (fileAt < 0) fileAt = indexOf(body, (BOUNDARY + "\nContent-Disposition: form-data; name=\"file\"").getBytes(StandardCharsets.ISO_8859_1));
        if (fileAt >= 0) {
            textEnd = fileAt;
            int start = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), fileAt);
            int crlf = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), fileAt);
            if (start < 0 || (crlf >= 0 && crlf < start)) start = crlf + 4; else start += 2;
            byte[] footer = ("\n" + BOUNDARY + "--\n\n").getBytes(StandardCharsets.ISO_8859_1);
            int end = body.length - footer.length;
            if (!Arrays.equals(body, Math.max(end, 0), body.length, footer, 0, footer.length)) {
                end = lastIndexOf(body, (BOUNDARY + "--").getBytes(StandardCharsets.ISO_8859_1));
                if (end > 0 && body[end - 1] == '\n') end--;
                if (end > 0 && body[end - 1] == '\r') end--;
            }
            file = Arrays.copyOfRange(body, start, Math.max(start, end));
        }
        String text = new String(body, 0, textEnd, StandardCharsets.UTF_8);
        int footerAt = text.lastIndexOf(BOUNDARY + "--");
        if (footerAt >= 0) text = text.substring(0, footerAt);
        for (String chunk : text.split(BOUNDARY, -1)) {
            if (chunk.startsWith("\r\n")) chunk = chunk.substring(2);
            else if (chunk.startsWith("\n")) chunk = chunk.substring(1);
            else continue;                    // text before the first boundary
            int h = chunk.indexOf("\n\n"), skip = 2;
            int hc = chunk.indexOf("\r\n\r\n");
            if (hc >= 0 && (h < 0 || hc < h)) { h = hc; skip = 4; }
            if (h < 0) continue;
            String header = chunk.substring(0, h);
            String value = chunk.substring(h + skip);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            else if (value.endsWith("\n")) value = value.substring(0, value.length() - 1);
            int n = header.indexOf("name=");
            if (n < 0) continue;
            char q = header.charAt(n + 5);
            int e = header.indexOf(q, n + 6);
            if (e < 0) continue;
            params.put(header.substring(n + 6, e), value);
        }
        return new Body(params, file);
    }

    static int indexOf(byte[] a, byte[] p) { return indexOf(a, p, 0); }

    static int indexOf(byte[] a, byte[] p, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    static int lastIndexOf(byte[] a, byte[] p) {
        outer:
        for (int i = a.length - p.length; i >= 0; i--) {
            for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Decodes k=v&k=v (query string or form body); values that are not valid %-encoding are kept raw. */
    static Map<String, String> form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return into;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            String k = e < 0 ? kv : kv.substring(0, e), v = e < 0 ? "" : kv.substring(e + 1);
            into.put(decode(k), decode(v));
        }
        return into;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Query string plus, for a form POST, the body's fields. */
    static Map<String, String> queryAndForm(HttpExchange ex, byte[] body) {
        Map<String, String> p = form(ex.getRequestURI().getRawQuery(), new LinkedHashMap<>());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && (ct == null || ct.startsWith("application/x-www-form-urlencoded")))
            form(new String(body, StandardCharsets.UTF_8).trim(), p);
        return p;
    }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    static void json(HttpExchange ex, int code, Object value) throws IOException {
        send(ex, code, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    static void html(HttpExchange ex, int code, String title, String bodyHtml) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h2>"
                + esc(title) + "</h2>" + bodyHtml + "</body></html>";
        send(ex, code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
