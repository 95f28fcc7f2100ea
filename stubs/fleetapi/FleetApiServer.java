// Stand-in for the fleet's web API (mobile-service v1) used by the app's tasks; every answer is
// computed from a plain-text data file whose times are minute offsets from the server's start.
package fleetapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FleetApiServer {
    private static final String BASE_PATH = "/mobile-service/v1";
    private static final List<String> ENDPOINTS = Arrays.asList("authenticate", "activeVehiclesFromTime",
            "basicInfoByVehicles", "basicTripInfo", "extendedTripInfo");
    private static final DateTimeFormatter OUT_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    // Offset as "Z", "+01:00" or "+0100"; OffsetDateTime.from() rejects a missing offset.
    private static final DateTimeFormatter IN_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[XXX][XX]");

    private static final class Vehicle {
        int id;
        String plate, name, driverJson;
    }

    private static final class Rec {
        int vehicleId;
        Instant time;
        Double lat, lng, speed;
        Long mileage;
        String address;
    }

    private static final class Trip {
        int vehicleId;
        Instant startTime, stopTime;
        Long startMileage, stopMileage;
        String driversJson = "[]";
        boolean startUnknown, stopUnknown;
    }

    private final Instant start = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    private final Map<String, String> users = new HashMap<>();
    private final Map<Integer, Vehicle> vehicles = new HashMap<>();
    private final List<Rec> records = new ArrayList<>();
    private final List<Trip> trips = new ArrayList<>();
    private final Map<Integer, Rec> newest = new HashMap<>();
    private final HttpServer server;

    public FleetApiServer(int port, Path dataFile) throws IOException {
        load(dataFile);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + BASE_PATH;
    }

    /** The reference time all offsets in the data file are relative to. */
    public Instant getStartTime() {
        return start;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/fleet-data.txt");
        FleetApiServer server = new FleetApiServer(port, data);
        server.start();
        System.out.println(server.getBaseUrl());
    }

    private void load(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s*\\|\\s*", -1);
            try {
                parseLine(f);
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + (i + 1) + ": " + e.getMessage(), e);
            }
        }
        records.sort((a, b) -> a.time.compareTo(b.time));
        for (Rec r : records) {
            newest.put(r.vehicleId, r); // sorted by time, so the last one put is the newest
        }
    }

    private void parseLine(String[] f) {
        if (f[0].equals("user")) {
            need(f, 3);
            users.put(f[1], f[2]);
        } else if (f[0].equals("vehicle")) {
            need(f, 6);
            Vehicle v = new Vehicle();
            v.id = Integer.parseInt(f[1]);
            v.plate = f[2];
            v.name = f[3];
            v.driverJson = f[4].equals("-") ? "null" : driverJson(f[4], nul(f[5]));
            vehicles.put(v.id, v);
        } else if (f[0].equals("record")) {
            need(f, 8);
            Rec r = new Rec();
            r.vehicleId = knownVehicle(f[1]);
            r.time = offset(f[2]);
            r.lat = dbl(f[3]);
            r.lng = dbl(f[4]);
            check((r.lat == null) == (r.lng == null), "lat and lng must both be '-' or both be numbers");
            r.speed = dbl(f[5]);
            r.mileage = f[6].equals("-") ? null : Long.valueOf(f[6]);
            r.address = nul(f[7]);
            records.add(r);
        } else if (f[0].equals("trip")) {
            check(f.length == 7 || f.length == 8, "trip needs 7 or 8 fields, got " + f.length);
            Trip t = new Trip();
            t.vehicleId = knownVehicle(f[1]);
            t.startTime = offset(f[2]);
            t.stopTime = offset(f[3]);
            t.startMileage = f[4].equals("-") ? null : Long.valueOf(f[4]);
            t.stopMileage = f[5].equals("-") ? null : Long.valueOf(f[5]);
            List<String> drivers = new ArrayList<>();
            for (String d : f[6].equals("-") ? new String[0] : f[6].split(",")) {
                int c = d.indexOf(':');
                check(c > 0, "driver must be card:name, got '" + d + "'");
                drivers.add(driverJson(d.substring(0, c).trim(), nul(d.substring(c + 1).trim())));
            }
            t.driversJson = "[" + String.join(",", drivers) + "]";
            String unknown = f.length == 8 ? f[7] : "-";
            check(unknown.matches("-|start|stop|both"), "unknownLocation must be -, start, stop or both");
            t.startUnknown = unknown.matches("start|both");
            t.stopUnknown = unknown.matches("stop|both");
            trips.add(t);
        } else {
            throw new IllegalArgumentException("unknown line type '" + f[0] + "'");
        }
    }

    private static void need(String[] f, int n) {
        check(f.length == n, f[0] + " needs " + n + " fields, got " + f.length);
    }

    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new IllegalArgumentException(message);
        }
    }

    private static String nul(String s) {
        return s.equals("-") ? null : s;
    }

    private static Double dbl(String s) {
        if (s.equals("-")) {
            return null;
        }
        return Double.parseDouble(s);
    }

    private int knownVehicle(String s) {
        int id = Integer.parseInt(s);
        check(vehicles.containsKey(id), "unknown vehicle " + id + " (declare vehicles first)");
        return id;
    }

    private Instant offset(String minutes) {
        return start.plusSeconds(Long.parseLong(minutes) * 60);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String endpoint = path.startsWith(BASE_PATH + "/") ? path.substring(BASE_PATH.length() + 1) : "";
            if (!ENDPOINTS.contains(endpoint)) {
                send(ex, 404, null);
            } else if (!ex.getRequestMethod().equals("GET")) {
                send(ex, 405, null);
            } else if (endpoint.equals("authenticate")) {
                send(ex, 200, "{\"authenticated\":" + authorized(ex) + "}");
            } else if (!authorized(ex)) {
                send(ex, 401, null);
            } else {
                send(ex, 200, answer(endpoint, query(ex.getRequestURI().getRawQuery())));
            }
        } catch (IllegalArgumentException | DateTimeException e) {
            send(ex, 400, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, null);
        } finally {
            ex.close();
        }
    }

    private String answer(String endpoint, Map<String, String> q) {
        List<String> items = new ArrayList<>();
        if (endpoint.equals("activeVehiclesFromTime")) {
            Instant from = time(param(q, "fromTime"));
            Set<Integer> ids = new TreeSet<>();
            for (Rec r : records) {
                if (r.time.isAfter(from)) {
                    ids.add(r.vehicleId);
                }
            }
            return ids.toString().replace(" ", ""); // "[1, 3]" -> "[1,3]"
        } else if (endpoint.equals("basicInfoByVehicles")) {
            String raw = param(q, "vehicleIds").trim();
            Set<Integer> asked = new LinkedHashSet<>();
            for (String s : raw.isEmpty() ? new String[0] : raw.split(",", -1)) {
                asked.add(Integer.valueOf(s.trim()));
            }
            for (int id : asked) {
                if (vehicles.containsKey(id)) {
                    items.add(vehicleJson(vehicles.get(id)));
                }
            }
        } else {
            int id = Integer.parseInt(param(q, "vehicleId").trim());
            Instant from = time(param(q, "fromTime"));
            Instant to = time(param(q, "toTime"));
            for (Trip t : trips) {
                if (t.vehicleId == id && !t.startTime.isBefore(from) && !t.stopTime.isAfter(to)) {
                    items.add(endpoint.equals("basicTripInfo") ? tripJson(t) : extendedTripJson(t));
                }
            }
        }
        return "[" + String.join(",", items) + "]";
    }

    private boolean authorized(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.trim().regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        String credentials;
        try {
            credentials = new String(Base64.getMimeDecoder().decode(h.trim().substring(6).trim()),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int c = credentials.indexOf(':');
        String password = c < 0 ? null : users.get(credentials.substring(0, c));
        return password != null && password.equals(credentials.substring(c + 1));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (!pair.isEmpty() && !q.containsKey(name)) {
                q.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static String param(Map<String, String> q, String name) {
        String value = q.get(name);
        check(value != null, "missing parameter " + name);
        return value;
    }

    private static Instant time(String s) {
        return OffsetDateTime.from(IN_TIME.parse(s)).toInstant();
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (body == null) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String vehicleJson(Vehicle v) {
        Rec current = newest.get(v.id);
        return "{\"vehicleId\":" + v.id + ",\"registrationPlate\":" + str(v.plate)
                + ",\"vehicleName\":" + str(v.name)
                + ",\"currentDataRecord\":" + (current == null ? "null" : recJson(current))
                + ",\"currentDriver\":" + v.driverJson + "}";
    }

    private static String driverJson(String card, String name) {
        return "{\"driverCardNumber\":" + str(card) + ",\"driverName\":" + str(name) + "}";
    }

    private static String recJson(Rec r) {
        return "{\"dataTimestamp\":" + str(OUT_TIME.format(r.time)) + ",\"speed\":" + num(r.speed)
                + ",\"location\":" + locJson(r) + ",\"totalMileage\":" + r.mileage + "}";
    }

    private static String locJson(Rec r) {
        return r == null || r.lat == null ? "null"
                : "{\"basicLocation\":{\"longitude\":" + num(r.lng) + ",\"latitude\":" + num(r.lat)
                + "},\"address\":" + str(r.address) + "}";
    }

    private List<Rec> recordsIn(Trip t) {
        List<Rec> in = new ArrayList<>();
        for (Rec r : records) {
            if (r.vehicleId == t.vehicleId && !r.time.isBefore(t.startTime) && !r.time.isAfter(t.stopTime)) {
                in.add(r);
            }
        }
        return in;
    }

    private String tripJson(Trip t) {
        Rec first = null;
        Rec last = null;
        for (Rec r : recordsIn(t)) {
            if (r.lat != null) {
                first = first == null ? r : first;
                last = r;
            }
        }
        return "{\"vehicle\":" + vehicleJson(vehicles.get(t.vehicleId))
                + ",\"startTime\":" + str(OUT_TIME.format(t.startTime))
                + ",\"stopTime\":" + str(OUT_TIME.format(t.stopTime))
                + ",\"startLocation\":" + locJson(t.startUnknown ? null : first)
                + ",\"stopLocation\":" + locJson(t.stopUnknown ? null : last)
                + ",\"startMileage\":" + t.startMileage + ",\"stopMileage\":" + t.stopMileage
                + ",\"drivers\":" + t.driversJson + "}";
    }

    private String extendedTripJson(Trip t) {
        List<String> recs = new ArrayList<>();
        for (Rec r : recordsIn(t)) {
            recs.add(recJson(r));
        }
        return "{\"basicTripInfo\":" + tripJson(t) + ",\"dataRecords\":[" + String.join(",", recs) + "]}";
    }

    private static String num(Double d) {
        return d == null ? "null"
                : new DecimalFormat("0.0#########", DecimalFormatSymbols.getInstance(Locale.US)).format(d);
    }

    private static String str(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
