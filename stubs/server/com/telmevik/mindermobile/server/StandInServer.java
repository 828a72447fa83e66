package com.telmevik.mindermobile.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the back-office web service of the app (not part of the app): JDK HttpServer and
 * Gson on 127.0.0.1. Every call is a POST with a JSON body; answers are JSON on 200 and plain text
 * otherwise. State lives in memory and starts from a JSON data file with these top-level keys:
 * <ul>
 * <li>Accounts: [{AccountReference, AccountPassword, CanAutoReRegister}]</li>
 * <li>Trucks: [{Registration, Drivers (optional: only these names may log in), and the fields of
 * the AuthenticateTruck answer: ProductName ("QuarryMinder", "ReadyMinder" or "Pumps"),
 * VehicleType, UseVehicleChecks, UseHealthAndSafety, HealthAndSafetyTerms, VehicleNotes,
 * AdministratorPassword, DefaultSignatureNames, HasPrinter, PrinterType, FeedbackMessage}]</li>
 * <li>CheckList: the checklist definition every truck is served</li>
 * <li>Messages: [{Registration, MessageTypeId, DeliveryId, MessageText, ...}]; MessageId,
 * MessageDateTime (now), MessageTargetId (from the truck's product) and Username are filled in
 * when missing</li>
 * <li>Deliveries: {REGISTRATION: [delivery, ...]} shaped as the truck's product fetches them:
 * Pump and QuarryMinder delivery objects, or ReadyMinder tickets (a multi-drop run, one a truck,
 * is a ticket holding only "MultiDrop"; the run and its drops are served with the day's date,
 * yyyyMMdd, as ScheduleId, since the app looks the run up by that date; multi-drop updates carry
 * the DropId as ScheduleId, so ticket ScheduleIds and DropIds must differ)</li>
 * </ul>
 * <p>
 * Posted updates are merged into what is served next: a Pump or QuarryMinder delivery posted as no
 * longer in progress with a leave time is served as completed; a ReadyMinder ticket, or a run all
 * of whose drops are back at the plant (or cancelled), is no longer served; an acknowledged or
 * rejected message is not served again; a saved checklist's failed items come back as
 * PreviouslyFailed; a Pump delivery added again with "IsCancelled": true (the office cancelling
 * it) is no longer served. Unknown trucks get 403 where the app handles it.
 * <p>
 * A date may be given as "today HH:mm" or "today+N HH:mm" / "today-N HH:mm" and becomes that
 * day's date, so sample deliveries are always today's.
 * <p>
 * Admin: POST /admin/add with {"Messages":[...]} and/or {"Deliveries":{REGISTRATION:[...]}} adds
 * them at run time (a delivery with the id of one already held replaces it) and answers
 * {"Messages":[the messages as stored]}.
 * <p>
 * Run alone: java -cp gson.jar:CLASSES com.telmevik.mindermobile.server.StandInServer PORT DATAFILE
 */
public class StandInServer implements HttpHandler {
    private static final Pattern TODAY = Pattern.compile("today([+-]\\d+)? (\\d{1,2}):(\\d{2})");
    // Gson's default date text, as the app sends dates; newer JDKs put U+202F before AM/PM.
    private static final Pattern POSTED_DATE =
            Pattern.compile("[A-Z][a-z]{2} \\d{1,2}, \\d{4},? \\d{1,2}:\\d{2}:\\d{2}[ \u202f\u00a0][AP]M");
    // Update fields that identify the sender or the record, or that the server owns, are not
    // merged into what is served.
    private static final List<String> NOT_MERGED = Arrays.asList("Version", "Registration", "DriverName",
            "ProductName", "DeliveryId", "ScheduleId", "TicketId", "TareWeight", "GrossWeight", "InProgress",
            "RowVersion", "HasImagesToSendToServer", "SavedExcludingImages");

    // Gson's own writer leaves out nulls, which the app would read over its field defaults.
    private static final Gson GSON = new Gson();

    private final JsonObject data;
    private final Map<String, JsonObject> trucks = new HashMap<>();
    private final Map<String, JsonArray> deliveries = new HashMap<>();
    private final List<JsonObject> messages = new ArrayList<>();
    // Merged posted updates, keyed "Pump:id", "QuarryMinder:id", "ReadyMinder:id" or "Message:id".
    private final Map<String, JsonObject> updates = new HashMap<>();
    // Saved checklists per registration, by DateAndTime (a checklist may be posted twice).
    private final Map<String, TreeMap<String, JsonObject>> checkLists = new HashMap<>();
    private final Map<String, List<JsonObject>> posted = new HashMap<>();
    private HttpServer http;

    private StandInServer(Path dataFile) throws IOException {
        try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        for (JsonElement t : data.getAsJsonArray("Trucks"))
            trucks.put(norm(str(t.getAsJsonObject(), "Registration")), t.getAsJsonObject());
        add(data);
    }

    public static StandInServer start(int port, Path dataFile) throws IOException {
        StandInServer server = new StandInServer(dataFile);
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.http.createContext("/", server);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Stand-in server at " + server.baseUrl());
    }

    /** The app appends paths that start with "/", so the base ends without one. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The bodies posted to path so far, oldest first, with their dates as the server stores them. */
    public synchronized List<JsonObject> posted(String path) {
        return new ArrayList<>(posted.getOrDefault(path, new ArrayList<>()));
    }

    /** Adds a message and answers it as stored. */
    public synchronized JsonObject addMessage(JsonObject message) {
        JsonObject m = fixDates(message).getAsJsonObject();
        if (!m.has("MessageId")) {
            int max = 0;
            for (JsonObject o : messages) max = Math.max(max, o.get("MessageId").getAsInt());
            m.addProperty("MessageId", max + 1);
        }
        if (!m.has("MessageDateTime")) m.addProperty("MessageDateTime", iso(new Date()));
        if (!m.has("MessageTargetId")) {
            JsonObject truck = trucks.get(norm(str(m, "Registration")));
            m.addProperty("MessageTargetId", truck != null && str(truck, "ProductName").equals("QuarryMinder") ? 2 : 1);
        }
        if (!m.has("Username")) m.addProperty("Username", "Office");
        if (!m.has("MessageText")) m.addProperty("MessageText", "");
        messages.add(m);
        return m;
    }

    /** Adds a delivery for a truck, or replaces the one with the same id. */
    public synchronized void addDelivery(String registration, JsonObject delivery) {
        JsonObject d = fixDates(delivery).getAsJsonObject();
        JsonArray list = deliveries.computeIfAbsent(norm(registration), k -> new JsonArray());
        for (int i = 0; i < list.size(); i++) {
            if (id(list.get(i).getAsJsonObject()).equals(id(d))) {
                list.set(i, d);
                return;
            }
        }
        list.add(d);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String body;
        try {
            if (!ex.getRequestMethod().equals("POST")) throw new Refused(405, "Only POST is answered.");
            JsonObject request;
            try (Reader r = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
                request = fixDates(JsonParser.parseReader(r)).getAsJsonObject();
            }
            synchronized (this) {
                posted.computeIfAbsent(path, k -> new ArrayList<>()).add(request);
                body = GSON.toJson(answer(path, request));
            }
        } catch (Refused e) {
            status = e.status;
            body = e.getMessage();
        } catch (RuntimeException e) {
            status = 400;
            body = "Bad request: " + e;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (status == 200 ? "application/json" : "text/plain") + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement answer(String path, JsonObject req) {
        switch (path) {
            case "/api/Registration/GetRegistrationConfiguration": return register(req);
            case "/api/Account/AuthenticateTruck": return authenticate(req);
            case "/api/CheckList/GetCheckListDefinition": return checkList(truck(req));
            case "/api/CheckList/SaveCheckList":
                checkLists.computeIfAbsent(norm(str(req, "VehicleRegistration")), k -> new TreeMap<>())
                        .put(str(req, "DateAndTime"), req);
                return new JsonObject();
            case "/api/Message/GetMessages": return messages(norm(str(req, "Registration")));
            case "/api/Message/UpdateMessageFlags": return merge("Message:" + req.get("MessageId"), req);
            case "/api/ReadyMinder/CheckForDelivery": return readyMinderDelivery(truck(req));
            case "/api/ReadyMinder/UpdateDelivery": return merge("ReadyMinder:" + req.get("ScheduleId"), req);
            case "/api/QuarryMinder/UpdateDelivery": return merge("QuarryMinder:" + req.get("DeliveryId"), req);
            case "/api/Pump/UpdateDelivery": return merge("Pump:" + req.get("DeliveryId"), req);
            case "/api/Pump/GetDeliveries": return deliveryList(truck(req), "Pump:", 3);
            case "/api/QuarryMinder/GetDeliveries": return deliveryList(truck(req), "QuarryMinder:", 6);
            case "/api/QuarryMinder/GetTicketAndWeights": return ticketAndWeights(req);
            case "/admin/add": return add(req);
            default: throw new Refused(404, "Nothing is served at " + path);
        }
    }

    private JsonObject register(JsonObject req) {
        JsonObject r = new JsonObject();
        for (JsonElement e : data.getAsJsonArray("Accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (str(a, "AccountReference").equalsIgnoreCase(str(req, "AccountReference"))
                    && str(a, "AccountPassword").equals(str(req, "AccountPassword"))) {
                r.addProperty("RegistrationSuccessful", true);
                r.addProperty("RegistrationMessage", "Registered.");
                r.addProperty("ExpiresDateAndTime", iso(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000)));
                r.addProperty("ServiceUrl", baseUrl());
                r.addProperty("AccountRef", str(a, "AccountReference"));
                r.add("CanAutoReRegister", a.get("CanAutoReRegister"));
                return r;
            }
        }
        r.addProperty("RegistrationSuccessful", false);
        r.addProperty("RegistrationMessage", "The account reference or password is not correct.");
        return r;
    }

    private JsonObject authenticate(JsonObject req) {
        String reg = norm(str(req, "Registration")), driver = str(req, "DriverName");
        JsonObject truck = trucks.get(reg), r = new JsonObject();
        r.addProperty("Authenticated", false);
        if (truck == null) {
            r.addProperty("FeedbackMessage", "Vehicle " + reg + " is not registered.");
            return r;
        }
        if (truck.has("Drivers")) {
            boolean allowed = false;
            for (JsonElement d : truck.getAsJsonArray("Drivers")) allowed |= d.getAsString().equalsIgnoreCase(driver);
            if (!allowed) {
                r.addProperty("FeedbackMessage", "Driver " + driver + " may not drive " + reg + ".");
                return r;
            }
        }
        r = truck.deepCopy();
        r.remove("Registration");
        r.remove("Drivers");
        r.addProperty("Authenticated", true);
        if (!r.has("FeedbackMessage")) r.addProperty("FeedbackMessage", "Welcome, " + driver + ".");
        for (String key : new String[]{"HealthAndSafetyTerms", "VehicleNotes", "AdministratorPassword"})
            if (!r.has(key)) r.addProperty(key, "");
        return r;
    }

    /** The definition, with PreviouslyFailed set on the items failed in the truck's last saved checklist. */
    private JsonObject checkList(String reg) {
        JsonObject def = data.getAsJsonObject("CheckList").deepCopy();
        TreeMap<String, JsonObject> saved = checkLists.get(reg);
        if (saved == null) return def;
        for (JsonElement d : def.getAsJsonArray("CheckListItems")) {
            for (JsonElement s : saved.lastEntry().getValue().getAsJsonArray("Items")) {
                JsonObject item = s.getAsJsonObject();
                if (item.get("ItemID").equals(d.getAsJsonObject().get("ItemID")))
                    d.getAsJsonObject().addProperty("PreviouslyFailed", item.get("PassSet").getAsBoolean() && !item.get("Pass").getAsBoolean());
            }
        }
        return def;
    }

    /** The truck's messages that it has neither acknowledged nor rejected. */
    private JsonObject messages(String reg) {
        JsonArray list = new JsonArray();
        for (JsonObject m : messages) {
            JsonObject flags = updates.getOrDefault("Message:" + m.get("MessageId"), new JsonObject());
            if (norm(str(m, "Registration")).equals(reg) && !flags.has("DateTimeAcknowledged") && !flags.has("DateTimeRejected"))
                list.add(m);
        }
        JsonObject r = new JsonObject();
        r.add("Messages", list);
        return r;
    }

    /** Pump or QuarryMinder deliveries, each merged with its update; completedStatus marks a completed one. */
    private JsonArray deliveryList(String reg, String updateKey, int completedStatus) {
        JsonArray list = new JsonArray();
        for (JsonElement d : deliveries.getOrDefault(reg, new JsonArray())) {
            // A pump delivery the office has cancelled (added again with IsCancelled) is no longer served.
            if (updateKey.equals("Pump:") && d.getAsJsonObject().has("IsCancelled")
                    && d.getAsJsonObject().get("IsCancelled").getAsBoolean()) continue;
            JsonObject update = updates.get(updateKey + d.getAsJsonObject().get("DeliveryId"));
            JsonObject served = merged(d, update);
            // The app reports a finished job as no longer in progress, with a leave (or rejection) time.
            if (update != null && !update.get("InProgress").getAsBoolean()
                    && (update.has("TimeLeftSite") || update.has("TimeRejectedLoad")))
                served.addProperty("StatusId", completedStatus);
            list.add(served);
        }
        return list;
    }

    /** The truck's first ticket or multi-drop run that is not finished, or an empty answer. */
    private JsonObject readyMinderDelivery(String reg) {
        for (JsonElement d : deliveries.getOrDefault(reg, new JsonArray())) {
            if (d.getAsJsonObject().has("MultiDrop")) {
                JsonObject served = d.getAsJsonObject().deepCopy();
                JsonObject run = served.getAsJsonObject("MultiDrop");
                JsonArray drops = new JsonArray();
                boolean open = false;
                int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
                run.addProperty("ScheduleId", today);
                // Multi-drop updates carry the DropId in ScheduleId.
                for (JsonElement drop : run.getAsJsonArray("Drops")) {
                    JsonObject merged = merged(drop, updates.get("ReadyMinder:" + drop.getAsJsonObject().get("DropId")));
                    merged.addProperty("ScheduleId", today);
                    open |= !finished(merged);
                    drops.add(merged);
                }
                run.add("Drops", drops);
                if (open) return served;
            } else {
                JsonObject served = merged(d, updates.get("ReadyMinder:" + d.getAsJsonObject().get("ScheduleId")));
                if (!finished(served)) return served;
            }
        }
        return new JsonObject();
    }

    private static boolean finished(JsonObject ticket) {
        return ticket.has("TimeArrivedPlant") || (ticket.has("Cancelled") && ticket.get("Cancelled").getAsBoolean());
    }

    private JsonObject ticketAndWeights(JsonObject req) {
        JsonObject r = req.deepCopy(), delivery = new JsonObject();
        for (JsonElement d : deliveries.getOrDefault(norm(str(req, "Registration")), new JsonArray()))
            if (req.get("DeliveryId").equals(d.getAsJsonObject().get("DeliveryId"))) delivery = d.getAsJsonObject();
        for (String key : new String[]{"TicketId", "TareWeight", "GrossWeight"})
            r.addProperty(key, delivery.has(key) ? delivery.get(key).getAsInt() : 0);
        return r;
    }

    private JsonObject add(JsonObject req) {
        JsonArray added = new JsonArray();
        if (req.has("Messages"))
            for (JsonElement m : req.getAsJsonArray("Messages")) added.add(addMessage(m.getAsJsonObject()));
        if (req.has("Deliveries"))
            for (Map.Entry<String, JsonElement> e : req.getAsJsonObject("Deliveries").entrySet())
                for (JsonElement d : e.getValue().getAsJsonArray()) addDelivery(e.getKey(), d.getAsJsonObject());
        JsonObject r = new JsonObject();
        r.add("Messages", added);
        return r;
    }

    /** Posts may repeat with more fields set (a message's flags, a delivery's progress), so they are merged. */
    private JsonObject merge(String key, JsonObject req) {
        JsonObject stored = updates.computeIfAbsent(key, k -> new JsonObject());
        for (Map.Entry<String, JsonElement> e : req.entrySet()) stored.add(e.getKey(), e.getValue());
        return new JsonObject();
    }

    /**
     * A copy of a served record with its update's fields over it. Signature and photo images are
     * not served back: the app keeps its own.
     */
    private static JsonObject merged(JsonElement record, JsonObject update) {
        JsonObject r = record.getAsJsonObject().deepCopy();
        if (update == null) return r;
        for (Map.Entry<String, JsonElement> e : update.entrySet()) {
            String k = e.getKey();
            boolean image = k.contains("Photo") || (k.contains("Signature") && !k.startsWith("NameSignature")
                    && !k.endsWith("Name") && !k.endsWith("Latitude") && !k.endsWith("Longitude"));
            if (!image && !NOT_MERGED.contains(k)) r.add(k, e.getValue());
        }
        return r;
    }

    private String truck(JsonObject req) {
        String reg = norm(str(req, "Registration"));
        if (!trucks.containsKey(reg)) throw new Refused(403, "Vehicle " + reg + " is not registered.");
        return reg;
    }

    private static String id(JsonObject delivery) {
        if (delivery.has("MultiDrop")) return "run";
        return String.valueOf(delivery.has("DeliveryId") ? delivery.get("DeliveryId") : delivery.get("ScheduleId"));
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static String norm(String registration) {
        return registration.replace(" ", "").toUpperCase(Locale.ROOT);
    }

    /** The date text the app parses. */
    private static String iso(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(date);
    }

    /** A copy with "today..." dates of the data and posted Gson dates turned into the date text the app parses. */
    private static JsonElement fixDates(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) o.add(m.getKey(), fixDates(m.getValue()));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(fixDates(x));
            return a;
        }
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) return e;
        String s = e.getAsString();
        Matcher today = TODAY.matcher(s);
        if (today.matches()) {
            Calendar c = Calendar.getInstance();
            if (today.group(1) != null) c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(today.group(1)));
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(today.group(2)));
            c.set(Calendar.MINUTE, Integer.parseInt(today.group(3)));
            c.set(Calendar.SECOND, 0);
            return new JsonPrimitive(iso(c.getTime()));
        }
        if (POSTED_DATE.matcher(s).matches()) {
            try {
                String plain = s.replaceAll("[\u202f\u00a0]", " ").replaceFirst("(\\d{4}),", "$1");
                return new JsonPrimitive(iso(new SimpleDateFormat("MMM d, yyyy h:mm:ss a", Locale.US).parse(plain)));
            } catch (ParseException ignored) {
                // Not a date after all: kept as sent.
            }
        }
        return e;
    }

    private static class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
