// Part of the stand-in for the app's dispatch server (and its web page hosts), which can't be had here.
// The dispatch office's side, on the plain-HTTP port: http://127.0.0.1:<port>/dispatcher/<command>?k=v&...
// (GET, or POST with a form body; values URL-encoded). Every reply is JSON: {"success":true,...} or,
// for a bad command, HTTP 400 {"success":false,"message":"..."}.
// Dates below: yyyy-MM-dd HH:mm:ss (Moscow time), "now", or relative: +90m, -2d, +30s, +3h.
//
// Changes
//   reset                          reload the data file; drop sessions, logs, ACRA reports, SMS, uploads
//   offer?login=&kind=             new order -> {"id":N}. kind=current (default: offered to the driver, state 2;
//                                  the driver must be on shift), dprelim (driver-preliminary order offered to
//                                  the driver, state 2), prelim (free preliminary order, state 1; with login=
//                                  it is that driver's own ("my") preliminary order, state 4).
//                                  Optional: source, destination, cost, cost_to_pay, distance, date_start
//                                  (default now; +2h for preliminary), idts (default: the shift car's type),
//                                  tso, single=1, stops=a;b, services=1,2 (driver service ids), comment,
//                                  cashless=1, bonus_pay=1, legal, commission (%), lat, lng (pickup),
//                                  state (initial state), expire=1 (offer lapses to state 6 after 60 s,
//                                  180 s with single=1)
//   state?id=&state=[&kind=][&login=]   set an order's state (kind/login move or reassign it; login= empty
//                                  frees it) -> {"order":{...}}
//   cancel?id=                     state 7 (cancelled)
//   message?login=&text=[&subject=][&parent=]   incoming message for the driver -> {"id":N}
//   news?title=&content=           add a news item -> {"id":N}; news?id=&deleted=1 deletes, news?id=&title=... edits
//   action?title=&content=[&tag=]  the same for actions (tag INVITE_A_FRIEND shows the share button)
//   dispatcher?id=&name=           add a dispatcher the drivers rate; dispatcher?id=&deleted=1 removes one
//   transaction?login=&amount=[&name=][&order=]   add a transaction; changes the balance -> {"id","balance"}
//   block?login=[&until=+1d][&docs=1]   block (docs=1: for documents); ends the shift. unblock?login=
//   blockat?login=&at=             planned block time (status.blck); empty at= clears. When it passes while
//                                  required documents are missing or rejected, the driver is blocked for documents.
//   document?login=&id=[&car=][&fine=1|0|][&comment=]   review an uploaded document; a documents block ends
//                                  once every required document is checked fine -> {"wanted":[...],"blocked":...}
//   report?login=[&index=][&fine=][&comment=]   review a report (index 0-based, default the last)
//   version?version=&url=&before=  publish an app version (url default the server's /app/STDriver.apk);
//                                  start_shift answers "Outdated version" after `before` to drivers below it
//   drop?login=                    drop the driver's sessions (next action: NO SESSION) -> {"dropped":n}
//   pwresult?phone=&result=        what get_password/_by_call answer for the phone: a failure text such as
//                                  CANNOT WORK; result= empty or ok restores normal handling
//   password?login=&password=      change the driver's password (the app's stored one then gets ACCESS DENIED)
//   down?on=1|0                    the driver API stops answering (HTTP 503) / answers again
//   shift?login=&on=0|1[&timeout=1][&car=]   set the shift (on=0&timeout=1: ended by timeout, status.to)
//   logging?login=&on=0|1          status.log (the app then uploads logcat files)
//   rating?login=&value=4.5        the driver's average rating
// Queries
//   driver?login=                  the driver's state: profile, cars, phones, services, documents with sizes,
//                                  reports, shift, block, position, balance, messages, transactions...
//   log?login=                     actions received from that driver, in order, with params (file parts as
//                                  sizes); login= empty: actions without a session
//   orders[?login=]                all orders (or the driver's); order?id= one order
//   acra                           kept crash reports
//   sms?phone=                     the last password "sent" to that phone {phone,password,via,time,text}
//   logcat?login=                  logcat files the driver uploaded {time,size,text}
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import server.Store.Car;
import server.Store.Doc;
import server.Store.DocDef;
import server.Store.Driver;
import server.Store.Feed;
import server.Store.Msg;
import server.Store.Order;
import server.Store.Report;
import server.Store.Txn;

final class Dispatcher implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String cmd = ex.getRequestURI().getPath().replaceFirst("^/dispatcher/?", "");
            Map<String, String> p = Http.queryAndForm(ex, body);
            Object reply;
            try {
                if (cmd.equals("reset")) {
                    Main.store = new Store(Main.store.dataFile);
                    reply = Json.obj("success", true);
                } else {
                    Store s = Main.store;
                    synchronized (s) {
                        Api.expireOffers(s);
                        reply = command(s, cmd, p);
                    }
                }
            } catch (RuntimeException | IOException e) {
                Http.json(ex, 400, Json.obj("success", false, "message", String.valueOf(e.getMessage())));
                return;
            }
            Http.json(ex, 200, reply);
        } finally {
            ex.close();
        }
    }

    private static String need(Map<String, String> p, String k) {
        String v = p.get(k);
        if (v == null || v.isEmpty()) throw new IllegalArgumentException("missing parameter " + k);
        return v;
    }

    private static Driver driver(Store s, Map<String, String> p) {
        Driver d = s.drivers.get(need(p, "login"));
        if (d == null) throw new IllegalArgumentException("unknown driver " + p.get("login"));
        return d;
    }

    private static Order order(Store s, Map<String, String> p) {
        Order o = s.orders.get(Api.toInt(need(p, "id"), 0));
        if (o == null) throw new IllegalArgumentException("unknown order " + p.get("id"));
        return o;
    }

    private static boolean flag(Map<String, String> p, String k) {
        String v = p.getOrDefault(k, "");
        return v.equals("1") || v.equalsIgnoreCase("true");
    }

    private static Boolean fine(Map<String, String> p) {
        String v = p.getOrDefault("fine", "");
        return v.isEmpty() || v.equals("null") ? null : flag(p, "fine");
    }

    private static Object ok(Object... kv) {
        Map<String, Object> m = Json.obj("success", true);
        m.putAll(Json.obj(kv));
        return m;
    }

    private Object command(Store s, String cmd, Map<String, String> p) {
        switch (cmd) {
            case "offer": return ok("id", offer(s, p).id);
            case "state": {
                Order o = order(s, p);
                if (p.containsKey("kind")) o.kind = p.get("kind");
                if (p.containsKey("login")) {
                    o.login = p.get("login").isEmpty() ? null : driver(s, p).login;
                    Driver d = o.login == null ? null : s.drivers.get(o.login);
                    o.car = d == null ? 0 : d.shiftCar != 0 ? d.shiftCar : d.cars.isEmpty() ? 0 : d.cars.get(0).id;
                }
                s.setState(o, Api.toInt(need(p, "state"), o.state));
                return ok("order", dump(s, o));
            }
            case "cancel": {
                Order o = order(s, p);
                s.setState(o, 7);
                return ok("order", dump(s, o));
            }
            case "message": {
                Driver d = driver(s, p);
                String parent = p.getOrDefault("parent", "");
                Msg m = s.addMsg(d, false, p.getOrDefault("subject", s.text("msg_subject")), need(p, "text"),
                        parent.isEmpty() ? null : Api.toInt(parent, 0));
                return ok("id", m.id);
            }
            case "news", "action": {
                List<Feed> list = cmd.equals("news") ? s.news : s.actions;
                Feed f = null;
                if (p.containsKey("id")) {
                    int id = Api.toInt(p.get("id"), 0);
                    for (Feed x : list) if (x.id == id) f = x;
                    if (f == null) throw new IllegalArgumentException("unknown " + cmd + " " + id);
                } else {
                    f = new Feed();
                    f.id = s.newId();
                    f.title = need(p, "title");
                    f.content = "";
                    list.add(f);
                }
                if (p.containsKey("title")) f.title = p.get("title");
                if (p.containsKey("content")) f.content = p.get("content");
                if (p.containsKey("tag")) f.tag = p.get("tag");
                f.deleted = flag(p, "deleted");
                f.dateEdit = s.stamp();
                return ok("id", f.id, "date_edit", f.dateEdit);
            }
            case "dispatcher": {
                int id = Api.toInt(need(p, "id"), 0);
                String name = flag(p, "deleted") ? null : need(p, "name");
                s.dispatchers.removeIf(n -> n.id() == id);
                if (name != null) s.dispatchers.add(new Store.Named(id, name, 0, null));
                return ok("dispatchers", s.dispatchers.size());
            }
            case "transaction": {
                Driver d = driver(s, p);
                String order = p.getOrDefault("order", "");
                Txn t = s.addTxn(d, Api.num(need(p, "amount")), p.getOrDefault("name", s.text("txn_dispatcher")),
                        order.isEmpty() ? null : Api.toInt(order, 0));
                return ok("id", t.id, "balance", Api.money(d.balance));
            }
            case "block": {
                Driver d = driver(s, p);
                Api.block(s, d, Store.date(p.getOrDefault("until", "+1d")), flag(p, "docs"));
                return ok("message", Api.blocked(s, d));
            }
            case "unblock": {
                Driver d = driver(s, p);
                d.blockedUntil = null;
                d.blockDocs = false;
                return ok();
            }
            case "blockat": {
                Driver d = driver(s, p);
                d.blockAt = Store.date(p.getOrDefault("at", ""));
                return ok("blck", d.blockAt);
            }
            case "document": {
                Driver d = driver(s, p);
                int carId = Api.toInt(p.get("car"), 0);
                Doc doc = d.docs.get(carId + "/" + Api.toInt(need(p, "id"), 0));
                if (doc == null) throw new IllegalArgumentException("no such uploaded document");
                doc.fine = fine(p);
                doc.comment = p.getOrDefault("comment", doc.fine == Boolean.FALSE ? s.text("doc_rejected") : "");
                if (d.blockDocs && d.blockedUntil != null && s.docsAllFine(d)) {
                    d.blockedUntil = null;
                    d.blockDocs = false;
                }
                return ok("wanted", s.wantedDocs(d), "blocked", Api.blocked(s, d));
            }
            case "report": {
                Driver d = driver(s, p);
                if (d.reports.isEmpty()) throw new IllegalArgumentException("no reports");
                Report r = d.reports.get(Api.toInt(p.get("index"), d.reports.size() - 1));
                r.fine = fine(p);
                r.comment = p.getOrDefault("comment", r.comment);
                return ok();
            }
            case "version": {
                s.version = Api.toInt(need(p, "version"), s.version);
                s.versionUrl = p.getOrDefault("url", Api.HOST + "/app/STDriver.apk");
                s.updateBefore = Store.date(p.getOrDefault("before", ""));
                return ok("version", s.version, "url", s.versionUrl, "updateBefore", s.updateBefore);
            }
            case "drop": {
                String login = driver(s, p).login;
                int n = s.sessions.size();
                s.sessions.values().removeIf(login::equals);
                return ok("dropped", n - s.sessions.size());
            }
            case "pwresult": {
                String r = p.getOrDefault("result", "");
                if (r.isEmpty() || r.equalsIgnoreCase("ok")) s.pwResult.remove(need(p, "phone"));
                else s.pwResult.put(need(p, "phone"), r);
                return ok();
            }
            case "password": {
                driver(s, p).password = need(p, "password");
                return ok();
            }
            case "down": {
                s.down = flag(p, "on");
                return ok();
            }
            case "shift": {
                Driver d = driver(s, p);
                d.on = flag(p, "on");
                d.timeout = !d.on && flag(p, "timeout");
                if (p.containsKey("car")) d.shiftCar = Api.toInt(p.get("car"), d.shiftCar);
                return ok("status", Api.status(s, d));
            }
            case "logging": {
                Driver d = driver(s, p);
                d.log = flag(p, "on");
                return ok();
            }
            case "rating": {
                driver(s, p).rating = need(p, "value");
                return ok();
            }
            case "driver": return ok("driver", dump(s, driver(s, p)));
            case "log": return ok("log", s.log.getOrDefault(p.getOrDefault("login", ""), List.of()));
            case "orders": {
                List<Object> l = new ArrayList<>();
                for (Order o : s.orders.values())
                    if (!p.containsKey("login") || p.get("login").equals(o.login)) l.add(dump(s, o));
                return ok("orders", l);
            }
            case "order": return ok("order", dump(s, order(s, p)));
            case "acra": return ok("reports", s.acra);
            case "sms": {
                Map<String, Object> m = s.sms.get(need(p, "phone"));
                if (m == null) throw new IllegalArgumentException("no password sent to " + p.get("phone"));
                return ok("sms", m);
            }
            case "logcat": return ok("files", driver(s, p).logcat);
            default: throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    private static Order offer(Store s, Map<String, String> p) {
        String kind = p.getOrDefault("kind", "current");
        if (!List.of("current", "prelim", "dprelim").contains(kind)) throw new IllegalArgumentException("bad kind " + kind);
        Driver d = p.getOrDefault("login", "").isEmpty() ? null : driver(s, p);
        if (d == null && !kind.equals("prelim")) throw new IllegalArgumentException("missing parameter login");
        if (kind.equals("current") && !d.on) throw new IllegalArgumentException("driver " + d.login + " is not on shift");
        Order o = new Order();
        o.id = s.newId();
        o.kind = kind;
        Car car = d == null ? null : d.car(d.shiftCar) != null ? d.car(d.shiftCar) : d.cars.isEmpty() ? null : d.cars.get(0);
        o.idts = Api.toInt(p.get("idts"), car == null ? 1 : car.ts);
        if (d != null) { o.login = d.login; o.car = car == null ? 0 : car.id; }
        o.tso = p.getOrDefault("tso", o.idts == 1 ? "{}" : "{\"weight\":\"1,5\",\"height\":\"2\",\"length\":\"3\",\"width\":\"2\"}");
        o.source = p.getOrDefault("source", s.text("offer_source"));
        o.destination = p.getOrDefault("destination", s.text("offer_destination"));
        o.cost = Api.toInt(p.get("cost"), 350);
        o.costToPay = Api.toInt(p.get("cost_to_pay"), 0);
        o.distance = Api.num(p.getOrDefault("distance", "5.2"));
        o.dateStart = Store.date(p.getOrDefault("date_start", kind.equals("current") ? "now" : "+2h"));
        o.single = flag(p, "single");
        o.cashless = flag(p, "cashless");
        o.bonusPay = flag(p, "bonus_pay");
        o.legal = p.getOrDefault("legal", "");
        o.comment = p.getOrDefault("comment", "");
        o.commission = Api.toInt(p.get("commission"), 10);
        o.expire = flag(p, "expire");
        if (p.containsKey("lat")) o.srcLat = Api.num(p.get("lat"));
        if (p.containsKey("lng")) o.srcLng = Api.num(p.get("lng"));
        for (String st : p.getOrDefault("stops", "").split(";")) if (!st.isBlank()) o.stops.add(st.trim());
        o.services.addAll(Store.ints(p.getOrDefault("services", "")));
        int state = kind.equals("prelim") ? (d == null ? 1 : 4) : 2;
        s.orders.put(o.id, o);
        s.setState(o, Api.toInt(p.get("state"), state));
        return o;
    }

    private static Map<String, Object> dump(Store s, Order o) {
        Map<String, Object> m = Json.obj("id", o.id, "kind", o.kind, "login", o.login, "id_car", o.car,
                "state_name", s.stateName(o.state), "expire", o.expire);
        m.putAll(Api.orderDetails(s, o));
        return m;
    }

    private static Map<String, Object> dump(Store s, Driver d) {
        List<Object> cars = new ArrayList<>();
        for (Car c : d.cars)
            cars.add(Json.obj("id_car", c.id, "id_transport_service_type", c.ts, "id_car_brand", c.brand,
                    "id_car_model", c.model, "id_car_body_type", c.body, "id_car_color", c.color, "car_year", c.year,
                    "car_seats", c.seats, "registration_plate", c.plate, "licence", c.licence,
                    "additional_services", new ArrayList<>(c.services)));
        List<Object> docs = new ArrayList<>();
        for (Map.Entry<String, Doc> e : d.docs.entrySet()) {
            String[] k = e.getKey().split("/");
            DocDef def = s.docDef(Integer.parseInt(k[1]));
            Doc doc = e.getValue();
            docs.add(Json.obj("id", Integer.parseInt(k[1]), "id_car", Integer.parseInt(k[0]), "name", def == null ? "" : def.name,
                    "date_load", doc.dateLoad, "is_fine", doc.fine, "comment", doc.comment,
                    "size", doc.data == null ? null : doc.data.length));
        }
        List<Object> reports = new ArrayList<>();
        for (Report r : d.reports)
            reports.add(Json.obj("name", r.name, "url", r.url, "upload_time", r.time, "is_fine", r.fine,
                    "comment", r.comment, "size", r.data == null ? null : r.data.length));
        List<Object> msgs = new ArrayList<>();
        for (Msg m : d.messages)
            msgs.add(Json.obj("id", m.id, "date_create", m.date, "outgoing", m.outgoing, "subject", m.subject,
                    "message", m.text, "id_parent", m.parent, "date_read", m.dateRead));
        List<Object> txns = new ArrayList<>();
        for (Txn t : d.txns)
            txns.add(Json.obj("id", t.id, "date_execute", t.date, "name", t.name, "amount", t.amount,
                    "id_order", t.order, "date_edit", t.dateEdit, "deleted", t.deleted));
        List<Object> logcat = new ArrayList<>();
        for (Map<String, Object> f : d.logcat) logcat.add(Json.obj("time", f.get("time"), "size", f.get("size")));
        Map<String, Object> rates = new LinkedHashMap<>();
        d.rates.forEach((k, v) -> rates.put(String.valueOf(k), v));
        String blocked = Api.blocked(s, d);
        return Json.obj("login", d.login, "password", d.password, "name", d.name, "incomplete", d.incomplete,
                "balance", d.balance, "blnc", Api.money(d.balance), "rating", d.rating, "add_phones", d.phones,
                "additional_services", new ArrayList<>(d.services), "cars", cars,
                "shift", Json.obj("on", d.on, "timeout", d.timeout, "id_car", d.shiftCar, "since", d.shiftSince),
                "blocked", blocked, "block_until", d.blockedUntil, "block_documents", d.blockDocs, "block_at", d.blockAt,
                "wanted_documents", s.wantedDocs(d), "documents", docs, "reports", reports,
                "position", Json.obj("lat", d.lat, "lng", d.lng, "accuracy", d.accuracy, "date_measure", d.posDate,
                        "count", d.posCount),
                "app_version", d.appVersion, "android_id", d.androidId, "device_properties", d.deviceProps,
                "sessions", s.sessions.values().stream().filter(d.login::equals).count(), "log", d.log,
                "messages", msgs, "transactions", txns, "dispatcher_rates", rates, "logcat", logcat);
    }

    /** Everything else on the plain-HTTP port is a proxied request (ACRA's crash report): kept, never forwarded. */
    static void acra(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Store s = Main.store;
            int id;
            synchronized (s) {
                id = s.acra.size() + 1;
                s.acra.add(Json.obj("id", id, "time", Store.now(), "method", ex.getRequestMethod(),
                        "uri", ex.getRequestURI().toString(), "host", ex.getRequestHeaders().getFirst("Host"),
                        "content_type", ex.getRequestHeaders().getFirst("Content-Type"),
                        "authorization", ex.getRequestHeaders().getFirst("Authorization"),
                        "body", new String(body, StandardCharsets.UTF_8)));
            }
            String m = ex.getRequestMethod();
            Http.json(ex, m.equals("PUT") || m.equals("POST") ? 201 : 200, Json.obj("ok", true, "id", String.valueOf(id)));
        } finally {
            ex.close();
        }
    }
}
