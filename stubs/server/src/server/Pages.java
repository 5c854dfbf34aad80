// Part of the stand-in for the app's dispatch server (and its web page hosts), which can't be had here.
// The web pages the app's WebViews post to (cms.service.example, backend.example, report urls) and the
// update APK. Each page checks login=7<phone>&password from the posted form, then shows a small HTML page.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import server.Store.Doc;
import server.Store.DocDef;
import server.Store.Driver;
import server.Store.Order;
import server.Store.Report;

final class Pages implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = Http.queryAndForm(ex, body);
            if (path.startsWith("/app/")) {
                Http.send(ex, 200, "application/vnd.android.package-archive", apk());
                return;
            }
            Store s = Main.store;
            String[] page;
            synchronized (s) {
                page = page(s, path, p);
            }
            Http.html(ex, Integer.parseInt(page[0]), page[1], page[2]);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Http.html(ex, 500, "Error", Http.esc(e.toString()));
        } finally {
            ex.close();
        }
    }

    /** Returns {http code, title, body html}. Wording comes from the data file's text records. */
    private static String[] page(Store s, String path, Map<String, String> p) {
        String what = path.startsWith("/report/") ? "report" : p.getOrDefault("page", "");
        if (what.isEmpty()) return page("404", s.text("page_not_found"), path);
        String login = p.getOrDefault("login", "");
        if (login.length() == 11 && login.startsWith("7")) login = login.substring(1);
        Driver d = s.drivers.get(login);
        if (d == null || !d.password.equals(p.get("password")))
            return page("403", s.text("access_denied"), s.text("bad_login"));
        switch (what) {
            case "payment": {
                boolean pay = !"withdraw".equals(p.get("action"));
                String title = s.text(pay ? "pay" : "withdraw"), done = "";
                if (p.containsKey("amount")) {
                    double amount = Api.num(p.get("amount"));
                    if (amount <= 0 || (!pay && amount > d.balance)) done = s.text("bad_amount");
                    else {
                        s.addTxn(d, pay ? amount : -amount, title, null);
                        done = s.text("done", (pay ? "+" : "-") + Api.money(amount));
                    }
                }
                String form = "<form method=\"post\"><input type=\"hidden\" name=\"login\" value=\"7" + Http.esc(d.login)
                        + "\"><input type=\"hidden\" name=\"password\" value=\"" + Http.esc(d.password) + "\">"
                        + Http.esc(s.text("amount")) + " <input name=\"amount\" type=\"number\"> <button type=\"submit\">"
                        + Http.esc(s.text(pay ? "pay_button" : "withdraw_button")) + "</button></form>";
                return new String[] {"200", title, "<p id=\"balance\">" + Http.esc(s.text("balance", d.name, Api.money(d.balance)))
                        + "</p>" + (done.isEmpty() ? "" : "<p id=\"result\">" + Http.esc(done) + "</p>") + form};
            }
            case "driver_contest": {
                String month = Store.now().substring(0, 7);
                long done = s.orders.values().stream()
                        .filter(o -> d.login.equals(o.login) && o.state == 11 && o.dateEdit.startsWith(month)).count();
                return page("200", s.text("contest"), s.text("contest_text", month), s.text("contest_done", d.name, done));
            }
            case "driver_document", "car_document": {
                int carId = what.equals("car_document") ? Api.toInt(p.get("id_car"), 0) : 0;
                DocDef def = s.docDef(Api.toInt(p.get("id_document"), 0));
                if (def == null || (carId != 0 && d.car(carId) == null)) return page("404", s.text("doc_not_found"));
                Doc doc = d.docs.get(carId + "/" + def.id);
                String title = carId == 0 ? def.name : s.text("doc_of_car", def.name, carId);
                if (doc == null || doc.dateLoad == null) return page("200", title, s.text("doc_not_loaded"));
                String loaded = Http.esc(s.text("doc_loaded", doc.dateLoad, review(s, doc.fine, doc.comment)));
                String shown = doc.data == null ? Http.esc(s.text("file", def.name))
                        : def.presentation == 1 ? "<img alt=\"" + Http.esc(def.name) + "\" src=\"data:image/jpeg;base64,"
                        + Base64.getEncoder().encodeToString(doc.data) + "\">"
                        : Http.esc(s.text("video", def.name, doc.data.length));
                return new String[] {"200", title, "<p>" + loaded + "</p><p>" + shown + "</p>"};
            }
            case "report": {
                for (Report r : d.reports)
                    if (r.url.endsWith(path)) {
                        String when = Store.fmt(LocalDateTime.ofInstant(Instant.ofEpochMilli(r.time), Store.MSK));
                        return page("200", r.name, s.text("report_line", when, r.data == null ? 0 : r.data.length,
                                review(s, r.fine, r.comment)));
                    }
                return page("404", s.text("report_not_found"));
            }
            case "driver_cabinet": {
                StringBuilder sb = new StringBuilder("<p>" + Http.esc(s.text("balance", d.name, Api.money(d.balance))) + "</p><ul>");
                for (Order o : s.orders.values())
                    if (d.login.equals(o.login) && Store.FINISHED.contains(o.state))
                        sb.append("<li>").append(Http.esc(s.text("cabinet_order", o.id, o.source, o.destination, o.cost))).append("</li>");
                return new String[] {"200", s.text("cabinet"), sb + "</ul>"};
            }
            default:
                return page("404", s.text("page_not_found"), what);
        }
    }

    private static String review(Store s, Boolean fine, String comment) {
        return fine == null ? s.text("pending") : fine ? s.text("fine") : s.text("rejected", comment == null ? "" : comment);
    }

    /** A page of plain-text paragraphs. */
    private static String[] page(String code, String title, String... paragraphs) {
        StringBuilder sb = new StringBuilder();
        for (String t : paragraphs) sb.append("<p>").append(Http.esc(t)).append("</p>");
        return new String[] {code, title, sb.toString()};
    }

    /** The update "APK": a small zip (the app keeps an APK only if its package and signatures match). */
    private static byte[] apk() throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            z.putNextEntry(new ZipEntry("README.txt"));
            z.write(("ST Driver update (stand-in server, version " + Main.store.version + ")\n").getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        return bo.toByteArray();
    }
}
