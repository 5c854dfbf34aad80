// Part of the stand-in for the app's dispatch server (and its web page hosts), which can't be had here.
// All the server's state: dictionaries, drivers, cars, orders, feeds, sessions and logs, seeded from the
// data file (its format is described at the top of stubs/server/data.txt). Callers lock the Store object.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Store {
    // ---- time: the app wants Moscow local time without a zone, yyyy-MM-dd HH:mm:ss
    static final ZoneOffset MSK = ZoneOffset.ofHours(3);
    static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static LocalDateTime nowDt() { return LocalDateTime.now(MSK).withNano(0); }
    static String now() { return FMT.format(nowDt()); }
    static String fmt(LocalDateTime t) { return FMT.format(t); }
    static LocalDateTime parse(String s) { return LocalDateTime.parse(s, FMT); }

    /** A date field: empty -> null, "now", relative "+90m" / "-2d" / "+30s" / "+3h", or yyyy-MM-dd HH:mm:ss. */
    static String date(String spec) {
        if (spec == null || spec.isBlank()) return null;
        spec = spec.trim();
        if (spec.equals("now")) return now();
        if (spec.startsWith("now")) spec = spec.substring(3);
        if (spec.matches("[+-]\\d+[smhd]")) {
            long n = Long.parseLong(spec.substring(0, spec.length() - 1).replace("+", ""));
            LocalDateTime t = nowDt();
            t = switch (spec.charAt(spec.length() - 1)) {
                case 's' -> t.plusSeconds(n);
                case 'm' -> t.plusMinutes(n);
                case 'h' -> t.plusHours(n);
                default -> t.plusDays(n);
            };
            return fmt(t);
        }
        return fmt(parse(spec)); // validates
    }

    // ---- model
    record Named(int id, String name, int group, String extra) {}   // group: transport service / brand / driver(1)-car(0)

    static final class Car {
        int id, ts = 1, brand, model, body, color, year, seats;
        String plate = "", licence = "";
        Set<Integer> services = new LinkedHashSet<>();
    }

    static final class DocDef { int id, presentation; boolean driver, required; String name; }

    static final class Doc { String dateLoad; Boolean fine; String comment = ""; byte[] data; }

    static final class Report { String name, url; long time; Boolean fine; String comment; byte[] data; }

    static final class Msg { int id; String date, subject, text, dateRead; boolean outgoing; Integer parent; }

    static final class Txn { int id; String date, name, dateEdit; double amount; Integer order; boolean deleted; }

    static final class Feed { int id; String dateEdit, tag = "", title, content; boolean deleted; }

    static final class Driver {
        String login, password, name = "", rating = "5.0";
        boolean incomplete, on, timeout, log, blockDocs;
        double balance;
        List<String> phones = new ArrayList<>();
        Set<Integer> services = new LinkedHashSet<>();
        List<Car> cars = new ArrayList<>();
        int shiftCar, appVersion = -1;
        String blockedUntil, blockAt, androidId, deviceProps, shiftSince;
        Map<String, Doc> docs = new TreeMap<>();          // "<car id>/<document id>", car id 0 = driver document
        List<Report> reports = new ArrayList<>();
        List<Msg> messages = new ArrayList<>();
        List<Txn> txns = new ArrayList<>();
        Map<Integer, Integer> rates = new TreeMap<>();    // dispatcher id -> rate given
        Double lat, lng, accuracy;
        String posDate;
        int posCount;
        List<Map<String, Object>> logcat = new ArrayList<>();

        Car car(int id) { for (Car c : cars) if (c.id == id) return c; return null; }
    }

    /** A chunked upload being joined (api-contract section 1.9): the next part index expected and the bytes so far. */
    static final class Upload { int next = 1; final ByteArrayOutputStream bytes = new ByteArrayOutputStream(); }

    static final class Order {
        int id, state = 1, idts = 1, cost, costToPay, commission, car;
        String login, kind = "current", tso = "{}", dateStart, source = "", destination = "", comment = "",
                dateState, dateEdit, legal = "";
        double distance, srcLat = 55.7558, srcLng = 37.6173;
        boolean isLast, single, bonusPay, cashless, expire;
        List<String> stops = new ArrayList<>();
        List<Integer> services = new ArrayList<>();
    }

    static final Set<Integer> IN_JOB = Set.of(4, 8, 9, 10, 13, 14);
    static final Set<Integer> ACTIVE = Set.of(2, 3, 4, 8, 9, 10, 13, 14);
    static final Set<Integer> FINISHED = Set.of(7, 11, 12);

    // ---- state
    final Path dataFile;
    final List<Named> states = new ArrayList<>(), transport = new ArrayList<>(), brands = new ArrayList<>(),
            models = new ArrayList<>(), bodies = new ArrayList<>(), colors = new ArrayList<>(),
            services = new ArrayList<>(), dispatchers = new ArrayList<>();
    final List<DocDef> docDefs = new ArrayList<>();
    final Map<String, Driver> drivers = new LinkedHashMap<>();
    final Map<Integer, Order> orders = new TreeMap<>();
    final List<Feed> news = new ArrayList<>(), actions = new ArrayList<>();
    final Map<String, String> texts = new HashMap<>();   // wording the server shows (kept in the data file, UTF-8)
    int version = 1;
    String versionUrl = "https://api.service.example/app/STDriver.apk", updateBefore, referral;
    // runtime only
    final Map<String, String> sessions = new HashMap<>();                     // cookie value -> login
    final Map<String, List<Map<String, Object>>> log = new LinkedHashMap<>(); // login -> actions received
    final List<Map<String, Object>> acra = new ArrayList<>();
    final Map<String, Map<String, Object>> sms = new HashMap<>();             // phone -> last password sent
    volatile boolean down;                                                    // the API answers 503 (dispatcher down)
    final Map<String, String> pwResult = new HashMap<>();                     // phone -> forced get_password reply
    final Map<String, Upload> uploads = new HashMap<>();                      // chunked uploads in progress
    int nextId = 1000;       // ids handed out for new orders, cars, messages, transactions, news, actions
    private static String lastStamp = "";   // kept across resets, so date_edit never goes back

    Store(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        load();
    }

    int newId() { return ++nextId; }

    /** A text from the data file ("text" records), its %s filled in from args; the key itself when missing. */
    String text(String key, Object... args) {
        return String.format(java.util.Locale.ROOT, texts.getOrDefault(key, key), args);
    }

    /** A date_edit value strictly greater than every one handed out before (they are compared as text). */
    String stamp() {
        String s = now();
        if (s.compareTo(lastStamp) <= 0) s = fmt(parse(lastStamp).plusSeconds(1));
        return lastStamp = s;
    }

    Txn addTxn(Driver d, double amount, String name, Integer order) {
        Txn t = new Txn();
        t.id = newId(); t.date = now(); t.dateEdit = stamp(); t.name = name; t.amount = amount; t.order = order;
        d.txns.add(t);
        d.balance += amount;
        return t;
    }

    Msg addMsg(Driver d, boolean outgoing, String subject, String text, Integer parent) {
        Msg m = new Msg();
        m.id = newId(); m.date = now(); m.outgoing = outgoing; m.subject = subject; m.text = text; m.parent = parent;
        if (outgoing) m.dateRead = m.date;
        d.messages.add(m);
        return m;
    }

    /** Moves an order to a state; date_state and date_edit follow. */
    void setState(Order o, int state) {
        o.state = state;
        o.dateState = now();
        o.dateEdit = stamp();
    }

    Driver driverByPhone(String phone) {
        Driver d = drivers.get(phone);
        if (d != null) return d;
        for (Driver x : drivers.values()) if (x.phones.contains(phone)) return x;
        return null;
    }

    String stateName(int id) {
        for (Named n : states) if (n.id() == id) return n.name();
        return String.valueOf(id);
    }

    DocDef docDef(int id) { for (DocDef d : docDefs) if (d.id == id) return d; return null; }

    /** Required documents (driver's, and each car's) that are not uploaded or were rejected. */
    List<String> wantedDocs(Driver d) {
        List<String> out = new ArrayList<>();
        for (DocDef def : docDefs) {
            if (!def.required) continue;
            List<Integer> carIds = new ArrayList<>();
            if (def.driver) carIds.add(0); else for (Car c : d.cars) carIds.add(c.id);
            for (int carId : carIds) {
                Doc doc = d.docs.get(carId + "/" + def.id);
                if (doc == null || doc.dateLoad == null || Boolean.FALSE.equals(doc.fine))
                    out.add(def.name + (carId == 0 ? "" : " (car " + carId + ")"));
            }
        }
        return out;
    }

    /** True when every required document (driver's and each car's) is uploaded and checked fine. */
    boolean docsAllFine(Driver d) {
        for (DocDef def : docDefs) {
            if (!def.required) continue;
            if (def.driver) { if (!isFine(d.docs.get("0/" + def.id))) return false; }
            else for (Car c : d.cars) if (!isFine(d.docs.get(c.id + "/" + def.id))) return false;
        }
        return true;
    }

    private static boolean isFine(Doc doc) { return doc != null && doc.dateLoad != null && Boolean.TRUE.equals(doc.fine); }

    // ---- data file
    private void load() throws IOException {
        int lineNo = 0;
        for (String raw : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            lineNo++;
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            try {
                record(f);
            } catch (RuntimeException e) {
                throw new IOException(dataFile + ":" + lineNo + ": " + e, e);
            }
        }
        for (Order o : orders.values()) if (o.id > nextId) nextId = o.id;
        for (Driver d : drivers.values()) {
            for (Car c : d.cars) nextId = Math.max(nextId, c.id);
            for (Msg m : d.messages) nextId = Math.max(nextId, m.id);
            for (Txn t : d.txns) nextId = Math.max(nextId, t.id);
        }
        for (Feed n : news) nextId = Math.max(nextId, n.id);
        for (Feed n : actions) nextId = Math.max(nextId, n.id);
    }

    private static int i(String s) { return s.isBlank() ? 0 : Integer.parseInt(s.trim()); }
    private static boolean b(String s) { return s.trim().equals("1") || s.trim().equalsIgnoreCase("true"); }
    private static Boolean fine(String s) { return s.isBlank() ? null : b(s); }

    static List<Integer> ints(String s) {
        List<Integer> l = new ArrayList<>();
        for (String p : s.split(",")) if (!p.isBlank()) l.add(Integer.parseInt(p.trim()));
        return l;
    }

    private Driver drv(String login) {
        Driver d = drivers.get(login);
        if (d == null) throw new IllegalArgumentException("unknown driver " + login);
        return d;
    }

    private void record(String[] f) {
        switch (f[0]) {
            case "state" -> states.add(new Named(i(f[1]), f[2], 0, null));
            case "service" -> transport.add(new Named(i(f[1]), f[2], 0, null));
            case "brand" -> brands.add(new Named(i(f[2]), f[3], i(f[1]), null));
            case "model" -> models.add(new Named(i(f[2]), f[3], i(f[1]), null));
            case "body" -> bodies.add(new Named(i(f[1]), f[2], 0, null));
            case "color" -> colors.add(new Named(i(f[1]), f[2], 0, f[3]));
            case "addservice" -> services.add(new Named(i(f[1]), f[3], f[2].equals("driver") ? 1 : 0, null));
            case "dispatcher" -> dispatchers.add(new Named(i(f[1]), f[2], 0, null));
            case "document" -> {
                DocDef d = new DocDef();
                d.id = i(f[1]); d.driver = f[2].equals("driver"); d.name = f[3];
                d.presentation = i(f[4]); d.required = b(f[5]);
                docDefs.add(d);
            }
            case "version" -> { version = i(f[1]); versionUrl = f[2]; updateBefore = date(f[3]); }
            case "text" -> texts.put(f[1], f[2]);
            case "referral" -> referral = f[1].isBlank() ? null : f[1];
            case "driver" -> {
                Driver d = new Driver();
                d.login = f[1]; d.password = f[2]; d.name = f[3];
                d.balance = Double.parseDouble(f[4]); d.rating = f[5]; d.incomplete = b(f[6]);
                for (String p : f[7].split(",")) if (!p.isBlank()) d.phones.add(p.trim());
                d.services.addAll(ints(f[8]));
                drivers.put(d.login, d);
            }
            case "car" -> {
                Car c = new Car();
                c.id = i(f[2]); c.ts = i(f[3]); c.brand = i(f[4]); c.model = i(f[5]); c.body = i(f[6]);
                c.color = i(f[7]); c.year = i(f[8]); c.seats = i(f[9]); c.plate = f[10]; c.licence = f[11];
                c.services.addAll(ints(f[12]));
                drv(f[1]).cars.add(c);
            }
            case "docstate" -> {
                Doc doc = new Doc();
                doc.dateLoad = date(f[4]); doc.fine = fine(f[5]); doc.comment = f[6];
                drv(f[1]).docs.put(i(f[2]) + "/" + i(f[3]), doc);
            }
            case "order" -> {
                Order o = new Order();
                o.id = i(f[1]); o.login = f[2].isBlank() ? null : f[2]; o.kind = f[3]; o.state = i(f[4]);
                o.idts = i(f[5]); o.dateStart = date(f[6]); o.source = f[7]; o.destination = f[8];
                o.cost = i(f[9]); o.distance = Double.parseDouble(f[10]);
                String[] ll = f[11].split(",");
                o.srcLat = Double.parseDouble(ll[0]); o.srcLng = Double.parseDouble(ll[1]);
                for (String s : f[12].split(";")) if (!s.isBlank()) o.stops.add(s.trim());
                o.services.addAll(ints(f[13]));
                o.comment = f[14]; o.commission = i(f[15]); o.cashless = b(f[16]);
                o.dateEdit = date(f[17]); o.dateState = o.dateEdit;
                if (o.idts != 1) o.tso = "{\"weight\":\"1,5\",\"height\":\"2\",\"length\":\"3\",\"width\":\"2\"}";
                if (o.login != null) {
                    Car c = drv(o.login).cars.isEmpty() ? null : drv(o.login).cars.get(0);
                    o.car = c == null ? 0 : c.id;
                }
                orders.put(o.id, o);
            }
            case "txn" -> {
                Txn t = new Txn();
                t.id = i(f[1]); t.date = date(f[3]); t.name = f[4]; t.amount = Double.parseDouble(f[5]);
                t.order = f[6].isBlank() ? null : i(f[6]); t.dateEdit = t.date;
                drv(f[2]).txns.add(t);
            }
            case "msg" -> {
                Msg m = new Msg();
                m.id = i(f[1]); m.date = date(f[3]); m.outgoing = b(f[4]); m.subject = f[5]; m.text = f[6];
                m.parent = f[7].isBlank() ? null : i(f[7]);
                drv(f[2]).messages.add(m);
            }
            case "news", "action" -> {
                Feed n = new Feed();
                n.id = i(f[1]); n.dateEdit = date(f[2]);
                int k = 3;
                if (f[0].equals("action")) n.tag = f[k++];
                n.title = f[k]; n.content = f[k + 1];
                (f[0].equals("news") ? news : actions).add(n);
            }
            case "rate" -> drv(f[1]).rates.put(i(f[2]), i(f[3]));
            case "block" -> { Driver d = drv(f[1]); d.blockedUntil = date(f[2]); d.blockDocs = b(f[3]); }
            case "blockat" -> drv(f[1]).blockAt = date(f[2]);
            default -> throw new IllegalArgumentException("unknown record kind " + f[0]);
        }
    }
}
