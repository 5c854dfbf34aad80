// Part of the stand-in for the app's dispatch server (and its web page hosts), which can't be had here.
// The driver API: https://api.service.example/api/driver/?action=<action>, each action as in
// /work/shared/docs/api-contract.md section 2, worked out from the state in Store.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import server.Store.Car;
import server.Store.Doc;
import server.Store.DocDef;
import server.Store.Driver;
import server.Store.Feed;
import server.Store.Msg;
import server.Store.Named;
import server.Store.Order;
import server.Store.Report;
import server.Store.Txn;
import server.Store.Upload;

final class Api implements HttpHandler {
    static final int PART_SIZE = 10485760;
    static final String COOKIE = "STSESSID";
    static final String HOST = "https://api.service.example";
    /** Actions of NonBlockingRequest classes: answered normally while the driver is blocked. */
    static final Set<String> NON_BLOCKING = Set.of("login", "get_password", "get_password_by_call", "order_states",
            "transport_services", "car_brands", "car_models", "truck_brands", "truck_models", "evacuator_brands",
            "evacuator_models", "car_body_types", "car_colors", "documents", "get_additional_services", "set_profile",
            "logcat", "location");
    static final Set<String> ORDER_ACTIONS = Set.of("order_received", "order_confirmed", "order_denied",
            "order_invitation", "order_on_board", "order_performed", "order_taken", "preliminary_order_denied",
            "set_last", "gone_order_state");
    private static final SecureRandom RND = new SecureRandom();
    private static final Object NONE = new Object();   // "leave message out of the reply"

    /** Thrown to answer {"success":false,"message":...}. */
    static final class Fail extends RuntimeException {
        Fail(String m) { super(m, null, false, false); }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String action = Http.form(ex.getRequestURI().getRawQuery(), new LinkedHashMap<>()).getOrDefault("action", "");
            Http.Body b = Http.multipart(body);
            Store s = Main.store;
            if (s.down) {
                Http.json(ex, 503, Json.obj("success", false, "message", "DOWN"));
                return;
            }
            Map<String, Object> reply;
            synchronized (s) {
                reply = answer(s, ex, action, b);
            }
            Http.json(ex, 200, reply);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Http.json(ex, 500, Json.obj("success", false, "message", "SERVER ERROR " + e));
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> answer(Store s, HttpExchange ex, String action, Http.Body b) {
        Map<String, String> p = b.params();
        String sid = cookie(ex);
        Driver d = sid == null ? null : s.drivers.get(s.sessions.get(sid));
        expireOffers(s);
        boolean anonymous = action.equals("login") || action.startsWith("get_password");
        log(s, anonymous ? p.getOrDefault("login", "") : d == null ? "" : d.login, action, b);
        try {
            if (anonymous) {
                Map<String, Object> r = Json.obj("success", true, "message", anonymousAction(s, ex, action, p));
                if (action.equals("login")) r.put("status", status(s, s.drivers.get(p.get("login"))));
                return r;
            }
            if (d == null) throw new Fail("NO SESSION");
            String blocked = blocked(s, d);
            if (blocked != null && !NON_BLOCKING.contains(action) && !(action.equals("put_document") && d.blockDocs))
                throw new Fail(blocked);
            Object message = action(s, d, action, p, b.file());
            Map<String, Object> r = Json.obj("success", true);
            if (message != NONE) r.put("message", message);
            r.put("status", status(s, d));
            return r;
        } catch (RuntimeException f) {   // Fail, or a field that does not parse
            String msg = f instanceof Fail ? f.getMessage() : "BAD REQUEST " + f;
            Map<String, Object> r = Json.obj("success", false, "message", msg);
            if (d != null && !anonymous) r.put("status", status(s, d));
            return r;
        }
    }

    // ---------------------------------------------------------------- session, status, block

    private static String cookie(HttpExchange ex) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE)) return kv[1];
            }
        return null;
    }

    static Map<String, Object> status(Store s, Driver d) {
        return Json.obj("on", d.on, "to", d.timeout, "cds", 60, "log", d.log,
                "blnc", money(d.balance), "blck", d.blockAt);
    }

    static String money(double v) { return String.format(java.util.Locale.ROOT, "%.2f", v); }

    /** The BLOCKED message while the driver is blocked, else null. A passed planned block date blocks for documents. */
    static String blocked(Store s, Driver d) {
        String now = Store.now();
        if (d.blockedUntil != null && d.blockedUntil.compareTo(now) <= 0) { d.blockedUntil = null; d.blockDocs = false; }
        if (d.blockedUntil == null && d.blockAt != null && d.blockAt.compareTo(now) <= 0) {
            if (!s.wantedDocs(d).isEmpty()) block(s, d, Store.fmt(Store.nowDt().plusDays(30)), true);
            d.blockAt = null;
        }
        return d.blockedUntil == null ? null : "BLOCKED " + d.blockedUntil + ";" + (d.blockDocs ? 1 : 0);
    }

    static void block(Store s, Driver d, String until, boolean docs) {
        d.blockedUntil = until;
        d.blockDocs = docs;
        d.on = false;
    }

    /** Offers made with expire=1 lapse 60 s (180 s for a single driver) after date_state: state 6. */
    static void expireOffers(Store s) {
        String now = Store.now();
        for (Order o : s.orders.values())
            if (o.expire && (o.state == 2 || o.state == 3)
                    && Store.fmt(Store.parse(o.dateState).plusSeconds(o.single ? 180 : 60)).compareTo(now) < 0)
                s.setState(o, 6);
    }

    private static void log(Store s, String login, String action, Http.Body b) {
        Map<String, Object> e = Json.obj("time", Store.now(), "action", action, "params", new LinkedHashMap<>(b.params()));
        if (b.file() != null) e.put("file", b.file().length);
        s.log.computeIfAbsent(login, k -> new ArrayList<>()).add(e);
    }

    // ---------------------------------------------------------------- login, passwords

    private Object anonymousAction(Store s, HttpExchange ex, String action, Map<String, String> p) {
        String login = p.getOrDefault("login", "");
        Driver d = s.drivers.get(login);
        if (action.equals("login")) {
            if (d == null || !d.password.equals(p.get("password"))) throw new Fail("ACCESS DENIED");
            d.appVersion = toInt(p.get("app_version"), -1);
            d.androidId = p.get("android_id");
            d.deviceProps = p.get("device_properties");
            byte[] r = new byte[16];
            RND.nextBytes(r);
            String sid = java.util.HexFormat.of().formatHex(r);
            s.sessions.put(sid, d.login);
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/");
            return loginMessage(s, d);
        }
        // get_password, get_password_by_call: a new password, "sent" to the phone (see /dispatcher/sms)
        String forced = s.pwResult.get(login);
        if (forced != null) throw new Fail(forced);
        if (d == null || blocked(s, d) != null) throw new Fail("CANNOT WORK");
        d.password = String.format("%04d", RND.nextInt(10000));
        boolean call = action.equals("get_password_by_call");
        s.sms.put(login, Json.obj("phone", login, "password", d.password, "via", call ? "call" : "sms", "time", Store.now(),
                "text", s.text("sms", d.password), "id_referrer", p.get("id_referrer")));
        return "";
    }

    private static Map<String, Object> loginMessage(Store s, Driver d) {
        Map<String, Object> carServices = new LinkedHashMap<>();
        for (Named n : s.services) if (n.group() == 0) carServices.put(String.valueOf(n.id()), n.name());
        List<Object> cars = new ArrayList<>();
        for (Car c : d.cars)
            cars.add(Json.obj("id_car", c.id, "id_car_brand", c.brand, "id_car_model", c.model, "id_car_body_type", c.body,
                    "id_car_color", c.color, "car_seats", c.seats, "car_year", c.year, "id_transport_service_type", c.ts,
                    "registration_plate", c.plate, "licence", c.licence, "additional_services", new ArrayList<>(c.services),
                    "car_additional_services", carServices));
        Car c = d.cars.isEmpty() ? new Car() : d.cars.get(0);
        List<String> phones = new ArrayList<>();
        for (String ph : d.phones) phones.add("7" + ph);
        return Json.obj("incomplete", d.incomplete, "name", d.name, "cars", cars,
                "id_car_brand", c.brand, "id_car_model", c.model, "id_car_body_type", c.body, "car_year", c.year,
                "car_seats", c.seats, "id_car_color", c.color, "registration_plate", c.plate, "licence", c.licence,
                "add_phones", phones, "version", s.version, "url", s.versionUrl, "updateBefore", s.updateBefore,
                "referralLink", s.referral);
    }

    // ---------------------------------------------------------------- the actions of a logged-in driver

    private Object action(Store s, Driver d, String action, Map<String, String> p, byte[] file) {
        switch (action) {
            case "order_states": return named(s.states);
            case "transport_services": {
                List<Named> l = new ArrayList<>(s.transport);
                l.sort(Comparator.comparingInt(Named::id));
                return named(l);
            }
            case "car_brands": return named(s.brands.stream().filter(n -> n.group() == 1).toList());
            case "truck_brands": return named(s.brands.stream().filter(n -> n.group() == 2).toList());
            case "evacuator_brands": return named(s.brands.stream().filter(n -> n.group() == 3).toList());
            case "car_models": return models(s, p.get("id_car_brand"));
            case "truck_models": return models(s, p.get("id_truck_brand"));
            case "evacuator_models": return models(s, p.get("id_evacuator_brand"));
            case "car_body_types": return named(s.bodies);
            case "car_colors": {
                List<Object> l = new ArrayList<>();
                for (Named n : s.colors) l.add(Json.obj("id", n.id(), "name", n.name(), "rgb", n.extra()));
                return l;
            }
            case "documents": return documents(s, d);
            case "get_additional_services": {
                List<Object> l = new ArrayList<>();
                for (Named n : s.services)
                    l.add(Json.obj("id", n.id(), "name", n.name(), "belongs_to_driver", n.group() == 1,
                            "enabled", n.group() == 1 && d.services.contains(n.id())));
                return l;
            }
            case "set_profile": return setProfile(s, d, p);
            case "get_document": {
                Doc doc = d.docs.get("0/" + toInt(p.get("id"), 0));
                if (doc == null || doc.data == null) throw new Fail("NO DOCUMENT");
                return Base64.getEncoder().encodeToString(doc.data);
            }
            case "put_document": return putDocument(s, d, p, file);
            case "put_report": return putReport(s, d, p, file);
            case "get_reports": {
                List<Object> l = new ArrayList<>();
                for (Report r : d.reports) l.add(Json.obj("name", r.name, "url", r.url, "is_fine", r.fine, "comment", r.comment));
                return l;
            }
            case "driver_required_report_types": return List.of(Json.obj("id", 1, "name", s.text("report")));
            case "check_app_version": return Json.obj("version", s.version, "url", s.versionUrl, "updateBefore", s.updateBefore);
            case "start_shift": return startShift(s, d, p);
            case "finish_shift": {
                for (Order o : s.orders.values())
                    if (d.login.equals(o.login) && o.kind.equals("current") && Store.IN_JOB.contains(o.state))
                        throw new Fail("CURRENT ORDERS");
                for (Order o : s.orders.values())   // offers not yet taken are withdrawn
                    if (d.login.equals(o.login) && o.kind.equals("current") && (o.state == 2 || o.state == 3)) s.setState(o, 6);
                d.on = false;
                d.timeout = false;
                return NONE;
            }
            case "location": {
                Object m = p.get("measures") == null ? List.of() : Json.parse(p.get("measures"));
                for (Object o : (List<?>) m) {
                    Map<?, ?> f = (Map<?, ?>) o;
                    d.lat = num(f.get("lat")); d.lng = num(f.get("lng")); d.accuracy = num(f.get("accuracy"));
                    d.posDate = String.valueOf(f.get("date_measure"));
                    d.posCount++;
                }
                return NONE;
            }
            case "current_orders": return orderList(s, d, "current", false);
            case "driver_preliminary_orders": return orderList(s, d, "dprelim", false);
            case "preliminary_orders": return orderList(s, d, "prelim", true);
            case "order_details": return orderDetails(s, visibleOrder(s, d, p));
            case "finished_orders": {
                String since = p.getOrDefault("since", "");
                List<Order> l = new ArrayList<>();
                for (Order o : s.orders.values())
                    if (d.login.equals(o.login) && Store.FINISHED.contains(o.state) && o.dateEdit.compareTo(since) > 0) l.add(o);
                l.sort(Comparator.comparing(o -> o.dateEdit));
                List<Object> out = new ArrayList<>();
                for (Order o : l)
                    out.add(Json.obj("id", o.id, "date_start", o.dateStart, "source", o.source, "destination", o.destination,
                            "stops", o.stops, "cost", o.cost, "date_edit", o.dateEdit, "id_order_state", o.state,
                            "idts", o.idts, "tso", o.tso));
                return out;
            }
            case "transactions": {
                String since = p.getOrDefault("since", "");
                List<Object> out = new ArrayList<>();
                for (Txn t : d.txns.stream().sorted(Comparator.comparing(t -> t.dateEdit)).toList())
                    if (t.dateEdit.compareTo(since) > 0)
                        out.add(Json.obj("id", t.id, "date_execute", t.date, "name", t.name, "amount", t.amount,
                                "id_order", t.order, "date_edit", t.dateEdit, "deleted", t.deleted));
                return out;
            }
            case "messages": return messages(s, d, p);
            case "news": return feed(s.news, p.get("since"), "id_news");
            case "actions": return feed(s.actions, p.get("since"), "id");
            case "cr": return conditionsAndRules(s, toLong(p.get("since")));
            case "get_rating": return List.of(Json.obj("average_rate", d.rating));
            case "get_dispatcher_rates": {
                List<Object> l = new ArrayList<>();
                for (Named n : s.dispatchers)
                    l.add(Json.obj("id_user_author", n.id(), "name", n.name(), "rate", d.rates.getOrDefault(n.id(), 0)));
                return l;
            }
            case "put_dispatcher_rates": {
                Map<?, ?> m = (Map<?, ?>) Json.parse(p.getOrDefault("ratings", "{}"));
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    int rate = num(e.getValue()).intValue();
                    if (rate < 1 || rate > 5) throw new Fail("BAD RATE");
                    d.rates.put(Integer.parseInt(String.valueOf(e.getKey())), rate);
                }
                return NONE;
            }
            case "logcat": {
                if (file == null) throw new Fail("NO FILE");
                d.logcat.add(Json.obj("time", Store.now(), "size", file.length, "text", new String(file, StandardCharsets.UTF_8)));
                return NONE;
            }
            default:
                if (!ORDER_ACTIONS.contains(action)) throw new Fail("UNKNOWN ACTION " + action);
                return orderAction(s, d, action, p);
        }
    }

    private static List<Object> named(List<Named> l) {
        List<Object> out = new ArrayList<>();
        for (Named n : l) out.add(Json.obj("id", n.id(), "name", n.name()));
        return out;
    }

    private static List<Object> models(Store s, String brand) {
        int b = toInt(brand, -1);
        return named(s.models.stream().filter(n -> n.group() == b).toList());
    }

    private static List<Object> documents(Store s, Driver d) {
        List<Object> l = new ArrayList<>();
        for (DocDef def : s.docDefs) {
            if (def.driver) {
                Doc doc = d.docs.getOrDefault("0/" + def.id, new Doc());
                l.add(Json.obj("belongs_to_driver", true, "id", def.id, "name", def.name, "presentation", def.presentation,
                        "date_load", doc.dateLoad, "is_fine", doc.fine, "comment", doc.comment == null ? "" : doc.comment,
                        "required", def.required));
            } else for (Car c : d.cars) {
                Doc doc = d.docs.getOrDefault(c.id + "/" + def.id, new Doc());
                l.add(Json.obj("belongs_to_driver", false, "id", def.id, "id_car", c.id, "name", def.name,
                        "presentation", def.presentation, "car_document_date_load", doc.dateLoad,
                        "car_document_is_fine", doc.fine, "comment", doc.comment == null ? "" : doc.comment,
                        "required", def.required));
            }
        }
        return l;
    }

    // ---------------------------------------------------------------- profile

    private Object setProfile(Store s, Driver d, Map<String, String> p) {
        List<String> phones = null;
        if (p.containsKey("add_phones")) {
            phones = new ArrayList<>();
            for (Object o : (List<?>) Json.parse(p.get("add_phones"))) {
                String ph = String.valueOf(o).replaceAll("\\D", "");
                if (ph.length() == 11) ph = ph.substring(1);
                if (ph.length() != 10) throw new Fail("Bad phone " + o);
                Driver other = s.driverByPhone(ph);
                if (other != null && other != d) throw new Fail("Phone busy");
                if (!phones.contains(ph)) phones.add(ph);
            }
        }
        List<?> cars = p.containsKey("cars") ? (List<?>) Json.parse(p.get("cars")) : List.of();
        for (Object o : cars) {   // check first, so that a bad request changes nothing
            int id = num(((Map<?, ?>) o).get("id_car")).intValue();
            if (id > 0 && d.car(id) == null) throw new Fail("NO CAR " + id);
        }
        String name = p.get("name");
        if (name != null && !name.equals("null")) d.name = name;
        if (phones != null) d.phones = phones;
        if (p.containsKey("additional_services")) {
            d.services.clear();
            for (Object o : (List<?>) Json.parse(p.get("additional_services"))) d.services.add(num(o).intValue());
        }
        List<Object> mapped = new ArrayList<>();
        for (Object o : cars) {
            Map<?, ?> m = (Map<?, ?>) o;
            int id = num(m.get("id_car")).intValue();
            if (Boolean.TRUE.equals(m.get("deleted"))) {
                d.cars.removeIf(c -> c.id == id);
                continue;
            }
            Car c = d.car(id);
            if (c == null) {
                c = new Car();
                c.id = s.newId();
                d.cars.add(c);
                mapped.add(Json.obj("fake_car_id", id, "real_car_id", c.id));
            }
            c.brand = intOf(m, "id_car_brand", c.brand);
            c.model = intOf(m, "id_car_model", c.model);
            c.body = intOf(m, "id_car_body_type", c.body);
            c.year = intOf(m, "car_year", c.year);
            c.seats = intOf(m, "car_seats", c.seats);
            c.color = intOf(m, "id_car_color", c.color);
            c.ts = intOf(m, "id_car_transport_service", c.ts);
            if (m.get("registration_plate") != null) c.plate = String.valueOf(m.get("registration_plate"));
            if (m.get("licence") != null) c.licence = String.valueOf(m.get("licence"));
            if (m.get("car_additional_services") instanceof List<?> l) {
                c.services.clear();
                for (Object x : l) c.services.add(num(x).intValue());
            }
        }
        d.incomplete = false;
        return Json.write(mapped);   // a JSON *string* holding the array (the app casts message to String)
    }

    // ---------------------------------------------------------------- uploads (section 1.9)

    /** Joins one part; returns the whole file when this part was the last one (shorter than PART_SIZE). */
    private static byte[] part(Store s, String key, Map<String, String> p, byte[] file) {
        if (file == null) throw new Fail("NO FILE");
        int index = toInt(p.get("part_index"), 0);
        if (index == 1) s.uploads.put(key, new Upload());
        Upload u = s.uploads.get(key);
        if (u == null || index != u.next) {
            s.uploads.remove(key);
            throw new Fail("BAD PART " + index);
        }
        u.bytes.writeBytes(file);
        u.next++;
        if (file.length >= PART_SIZE) return null;
        s.uploads.remove(key);
        return u.bytes.toByteArray();
    }

    private Object putDocument(Store s, Driver d, Map<String, String> p, byte[] file) {
        DocDef def = s.docDef(toInt(p.get("id_document"), 0));
        int carId = toInt(p.get("id_car"), 0);
        if (def == null || def.driver != (carId == 0)) throw new Fail("NO DOCUMENT");
        if (carId != 0 && d.car(carId) == null) throw new Fail("NO CAR");
        byte[] all = part(s, "doc/" + d.login + "/" + carId + "/" + def.id, p, file);
        if (all != null) {
            Doc doc = new Doc();
            doc.dateLoad = Store.now();
            doc.data = all;
            d.docs.put(carId + "/" + def.id, doc);
        }
        return "";
    }

    private Object putReport(Store s, Driver d, Map<String, String> p, byte[] file) {
        long time = toLong(p.get("upload_time"));
        if (time <= 0) throw new Fail("BAD UPLOAD TIME");
        byte[] all = part(s, "report/" + d.login + "/" + time, p, file);
        if (all != null) {
            Report r = new Report();
            r.name = s.text("report");
            r.time = time;
            r.url = HOST + "/report/" + d.login + "_" + toInt(p.get("id_driver_report_type"), 1) + "_" + time + ".mp4";
            r.data = all;
            d.reports.add(r);
        }
        return "";
    }

    // ---------------------------------------------------------------- shift

    private Object startShift(Store s, Driver d, Map<String, String> p) {
        int id = toInt(p.get("id_car"), 0);
        Car c = d.car(id != 0 ? id : d.shiftCar);
        if (c == null && id == 0 && !d.cars.isEmpty()) c = d.cars.get(0);
        if (c == null) throw new Fail("NO CAR");
        if (s.updateBefore != null && d.appVersion >= 0 && d.appVersion < s.version && s.updateBefore.compareTo(Store.now()) < 0)
            throw new Fail("Outdated version");
        if (d.balance < 0) throw new Fail("BALANCE UNDERFLOW");
        if (!d.on) d.shiftSince = Store.now();
        d.on = true;
        d.timeout = false;
        d.shiftCar = c.id;
        return NONE;
    }

    // ---------------------------------------------------------------- orders

    private static List<Object> orderList(Store s, Driver d, String kind, boolean withOwn) {
        Set<Integer> types = new java.util.HashSet<>();
        for (Car c : d.cars) types.add(c.ts);
        List<Object> l = new ArrayList<>();
        for (Order o : s.orders.values()) {
            if (!o.kind.equals(kind)) continue;
            boolean own = d.login.equals(o.login) && Store.ACTIVE.contains(o.state);
            boolean free = withOwn && o.login == null && o.state == 1 && types.contains(o.idts);
            if (!own && !free) continue;
            Map<String, Object> m = Json.obj("id", o.id, "idts", o.idts, "tso", o.tso, "date_edit", o.dateEdit);
            if (withOwn) m.put("own", own);
            l.add(m);
        }
        return l;
    }

    private static Order visibleOrder(Store s, Driver d, Map<String, String> p) {
        Order o = s.orders.get(toInt(p.get("id_order"), 0));
        if (o == null || !(d.login.equals(o.login) || (o.login == null && o.kind.equals("prelim")))) throw new Fail("NO ORDER");
        return o;
    }

    static Map<String, Object> orderDetails(Store s, Order o) {
        Driver drv = o.login == null ? null : s.drivers.get(o.login);
        return Json.obj("id_order_state", o.state, "idts", o.idts, "tso", o.tso, "date_start", o.dateStart,
                "source", o.source, "destination", o.destination, "distance", o.distance,
                "last_lat", drv == null ? null : drv.lat, "last_lng", drv == null ? null : drv.lng,
                "source_coords", "[" + o.srcLat + "," + o.srcLng + "]", "is_last", o.isLast, "comment", o.comment,
                "date_state", o.dateState, "single_driver", o.single, "stops", o.stops, "add_services", o.services,
                "cost", o.cost, "cost_to_pay", o.costToPay, "bonus_pay", o.bonusPay, "commission", o.commission,
                "date_edit", o.dateEdit, "cashless", o.cashless, "legal_entity_name", o.legal);
    }

    private Object orderAction(Store s, Driver d, String action, Map<String, String> p) {
        Order o = s.orders.get(toInt(p.get("id_order"), 0));
        if (o == null) throw new Fail("NO ORDER");
        if (action.equals("gone_order_state")) return Json.obj("id_order_state", o.state);
        if (action.equals("order_taken")) {
            if (!o.kind.equals("prelim") || o.login != null || o.state != 1) throw new Fail("ORDER TAKEN");
            int carId = toInt(p.get("id_car"), 0);
            Car c = carId != 0 ? d.car(carId) : d.cars.stream().filter(x -> x.ts == o.idts).findFirst().orElse(null);
            if (c == null) throw new Fail("NO CAR");
            o.login = d.login;
            o.car = c.id;
            s.setState(o, 4);
            return NONE;
        }
        if (!d.login.equals(o.login)) throw new Fail("NO ORDER");
        switch (action) {
            case "order_received" -> { if (o.state == 2) s.setState(o, 3); }
            case "order_confirmed" -> move(s, o, Set.of(2, 3), 4);
            case "order_denied" -> move(s, o, Set.of(2, 3, 4), 5);
            case "order_invitation" -> move(s, o, Set.of(4, 9, 13, 14), 8);
            case "order_on_board" -> move(s, o, Set.of(4, 8, 9, 13, 14), 10);
            case "order_performed" -> {
                if (o.state == 11) return NONE;
                move(s, o, Store.IN_JOB, 11);
                if (o.cashless) s.addTxn(d, o.cost, s.text("txn_cashless", o.id), o.id);
                if (o.commission > 0) s.addTxn(d, -Math.round(o.cost * o.commission / 100.0), s.text("txn_commission", o.id), o.id);
            }
            case "preliminary_order_denied" -> {
                if (!o.kind.equals("prelim")) throw new Fail("NO ORDER");
                o.login = null;
                o.car = 0;
                o.isLast = false;
                s.setState(o, 1);
            }
            case "set_last" -> { o.isLast = toInt(p.get("is_last"), 0) == 1; o.dateEdit = s.stamp(); }
            default -> throw new IllegalStateException(action);
        }
        return NONE;
    }

    private static void move(Store s, Order o, Set<Integer> from, int to) {
        if (o.state == to) return;
        if (!from.contains(o.state)) throw new Fail("WRONG STATE " + o.state);
        s.setState(o, to);
    }

    // ---------------------------------------------------------------- feeds

    private Object messages(Store s, Driver d, Map<String, String> p) {
        for (Object o : (List<?>) Json.parse(p.getOrDefault("read_notifications", "[]"))) {
            Map<?, ?> m = (Map<?, ?>) o;
            int id = num(m.get("id")).intValue();
            for (Msg msg : d.messages) if (msg.id == id && !msg.outgoing) msg.dateRead = String.valueOf(m.get("date_read"));
        }
        for (Object o : (List<?>) Json.parse(p.getOrDefault("driver_messages", "[]"))) {
            Map<?, ?> m = (Map<?, ?>) o;
            Object parent = m.get("id_parent");
            s.addMsg(d, true, String.valueOf(m.get("subject")), String.valueOf(m.get("message")),
                    parent == null ? null : num(parent).intValue());
        }
        long last = toLong(p.get("last_id"));
        List<Object> out = new ArrayList<>();
        for (Msg m : d.messages.stream().sorted(Comparator.comparingInt(m -> m.id)).toList())
            if (m.id > last)
                out.add(Json.obj("id", m.id, "date_create", m.date, "message", m.text, "subject", m.subject,
                        "outgoing", m.outgoing, "id_parent", m.parent));
        return out;
    }

    private static List<Object> feed(List<Feed> items, String since, String idKey) {
        String from = since == null ? "" : since;
        List<Object> out = new ArrayList<>();
        for (Feed n : items.stream().sorted(Comparator.comparing(n -> n.dateEdit)).toList()) {
            if (n.dateEdit.compareTo(from) <= 0) continue;
            Map<String, Object> m = Json.obj(idKey, n.id, "title", n.title, "content", n.content, "date_edit", n.dateEdit);
            if (idKey.equals("id")) m.put("tag", n.tag);
            m.put("deleted", n.deleted);
            out.add(m);
        }
        return out;
    }

    /** The zip of stubs/server/cr/ (next to the data file); mtime = newest file time, in ms. */
    private static Object conditionsAndRules(Store s, long since) {
        Path dir = s.dataFile.toAbsolutePath().getParent().resolve("cr");
        try (Stream<Path> walk = Files.walk(dir)) {
            List<Path> files = walk.filter(Files::isRegularFile).sorted().toList();
            long mtime = 0;
            for (Path f : files) mtime = Math.max(mtime, Files.getLastModifiedTime(f).toMillis());
            if (files.isEmpty() || mtime <= since) return Json.obj("updated", false);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(bo)) {
                for (Path f : files) {
                    z.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace('\\', '/')));
                    z.write(Files.readAllBytes(f));
                    z.closeEntry();
                }
            }
            return Json.obj("updated", true, "file", Base64.getEncoder().encodeToString(bo.toByteArray()), "mtime", mtime);
        } catch (IOException e) {
            return Json.obj("updated", false);
        }
    }

    // ---------------------------------------------------------------- small helpers

    static int toInt(String v, int dflt) {
        try {
            return v == null ? dflt : (int) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static long toLong(String v) {
        try {
            return v == null ? 0 : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Double num(Object o) {
        if (o instanceof Number n) return n.doubleValue();
        if (o == null) return 0.0;
        try {
            return Double.parseDouble(o.toString().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    private static int intOf(Map<?, ?> m, String key, int dflt) {
        return m.get(key) == null ? dflt : num(m.get(key)).intValue();
    }
}
