/*
 * Part of the small working replacement of the app's PHP farm server, for tests and local runs.
 * The server's state: the records of stubs/seed.json, held in memory and changed by the requests,
 * and the JSON the endpoints answer, computed from those records.
 */
package farmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

final class Store {
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter CLIENT_STAMP = DateTimeFormatter.ofPattern("yyMMddHHmmss");

    /** A request the server refuses, answered with this HTTP status (the app reads any non-200 as "NO"). */
    static final class Fault extends RuntimeException {
        final int status;

        Fault(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A sampling document uploaded through view_sampling_doc.php. */
    static final class Doc {
        final int id, cycleId, broilerId, userId;
        final String name, type, contentType, uploaded;
        final byte[] data;

        Doc(int id, int cycleId, int broilerId, int userId, String name, String type, String contentType, byte[] data) {
            this.id = id;
            this.cycleId = cycleId;
            this.broilerId = broilerId;
            this.userId = userId;
            this.name = name;
            this.type = type;
            this.contentType = contentType;
            this.data = data;
            this.uploaded = LocalDateTime.now().format(STAMP);
        }
    }

    final String secretKey;
    final JsonObject general;
    final List<JsonObject> users, companies, customers, farms, houses, cycles, visits;
    final List<Doc> docs = new ArrayList<>();
    private final Map<String, Integer> sessions = new HashMap<>();

    private Store(JsonObject seed) {
        secretKey = seed.get("secret_key").getAsString();
        general = seed.getAsJsonObject("general");
        users = list(seed, "users");
        companies = list(seed, "companies");
        customers = list(seed, "customers");
        farms = list(seed, "farms");
        houses = list(seed, "houses");
        cycles = list(seed, "cycles");
        visits = list(seed, "visits");
    }

    static Store load(Path seedFile) throws IOException {
        return new Store(JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject());
    }

    // ---- sessions and users --------------------------------------------------------------------

    /** The login.php profile with a new session token, or null for a wrong username or password. */
    JsonObject login(String username, String md5Password) {
        for (JsonObject user : users) {
            if (text(user, "username").equals(username.trim()) && text(user, "password").equalsIgnoreCase(md5Password)) {
                String token = UUID.randomUUID().toString().replace("-", "");
                sessions.put(token, id(user, "id"));
                JsonObject profile = new JsonObject();
                profile.addProperty("user_id", id(user, "id"));
                profile.addProperty("verify_code", text(user, "verify_code"));
                profile.addProperty("session", token);
                for (String key : List.of("name", "contact", "email")) profile.addProperty(key, text(user, key));
                return profile;
            }
        }
        return null;
    }

    /** The user whose session the request carries, or null when session and user_id don't match. */
    JsonObject sessionUser(JsonObject request) {
        Integer owner = sessions.get(text(request, "session"));
        return owner != null && owner.equals(intOf(request.get("user_id"))) ? find(users, owner) : null;
    }

    JsonObject changePin(JsonObject user, String digit) {
        if (!digit.matches("\\d{4}")) return status(false, "The PIN must be four digits.");
        user.addProperty("verify_code", digit);
        return status(true, "PIN changed.");
    }

    JsonObject changePassword(JsonObject user, String md5Password) {
        if (!md5Password.matches("[0-9a-fA-F]{32}")) return status(false, "The password was not sent as an md5 digest.");
        user.addProperty("password", md5Password.toLowerCase());
        return status(true, "Password changed.");
    }

    String userName(int userId) {
        JsonObject user = find(users, userId);
        return user == null ? "" : text(user, "name");
    }

    // ---- customers, farms, houses -----------------------------------------------------------------

    /** Every customer, or those of the mill with this company code. */
    JsonArray customers(String companyCode) {
        JsonArray out = new JsonArray();
        for (JsonObject customer : customers) {
            JsonObject company = find(companies, id(customer, "company_id"));
            if (companyCode != null && (company == null || !text(company, "code").equalsIgnoreCase(companyCode))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", text(customer, "id"));
            for (String key : List.of("name", "name_block", "country", "location", "address", "contact", "contact_alt", "contact_fax")) {
                o.addProperty(key, text(customer, key));
            }
            o.addProperty("company_id", company == null ? "" : text(company, "id"));
            o.addProperty("company_code", company == null ? "" : text(company, "code"));
            o.addProperty("company_name", company == null ? "" : text(company, "name"));
            JsonArray farmNames = new JsonArray();
            int houseCount = 0;
            for (JsonObject farm : where(farms, "customer_id", id(customer, "id"))) {
                farmNames.add(text(farm, "name"));
                houseCount += where(houses, "farm_id", id(farm, "id")).size();
            }
            o.addProperty("farm_count", String.valueOf(farmNames.size()));
            o.addProperty("house_count", String.valueOf(houseCount));
            o.add("farms", farmNames);
            out.add(o);
        }
        return out;
    }

    /** The farms of a customer, or with customerId null every farm, then with its customer_id (offline file). */
    JsonArray farms(Integer customerId) {
        JsonArray out = new JsonArray();
        for (JsonObject farm : customerId == null ? farms : where(farms, "customer_id", customerId)) {
            int farmId = id(farm, "id");
            JsonObject o = new JsonObject();
            o.addProperty("id", text(farm, "id"));
            for (String key : List.of("code", "name", "address", "location", "contact", "water_source", "electricity_source")) {
                o.addProperty(key, text(farm, key));
            }
            o.addProperty("total_house", String.valueOf(where(houses, "farm_id", farmId).size()));
            JsonObject last = null;
            for (JsonObject visit : visits) {
                JsonObject house = houseOf(visit);
                if (house != null && id(house, "farm_id") == farmId
                        && (last == null || text(visit, "submitted").compareTo(text(last, "submitted")) > 0)) last = visit;
            }
            o.addProperty("last_visit_by", last == null ? "" : userName(id(last, "user_id")));
            o.addProperty("last_visit_datetime", last == null ? "" : text(last, "submitted"));
            if (customerId == null) o.addProperty("customer_id", id(farm, "customer_id"));
            out.add(o);
        }
        return out;
    }

    /** The houses of a farm with their cycles, or with farmId null every house with its farm_id (offline file). */
    JsonArray houses(Integer farmId) {
        JsonArray out = new JsonArray();
        for (JsonObject house : farmId == null ? houses : where(houses, "farm_id", farmId)) {
            int houseId = id(house, "id");
            JsonObject o = new JsonObject();
            o.addProperty("id", houseId);
            for (String key : List.of("code", "name", "type", "floor_type", "roof_type")) o.addProperty(key, text(house, key));
            o.addProperty("dimension", num(house.get("dimension")));
            o.addProperty("sprinkles", text(house, "sprinkles"));
            o.addProperty("orientation", text(house, "orientation"));
            o.addProperty("ongoing_cycle", ongoingCycle(houseId) != null ? "YES" : "NO");
            if (farmId == null) {
                o.addProperty("farm_id", id(house, "farm_id"));
            } else {
                JsonArray previous = new JsonArray();
                List<JsonObject> ended = new ArrayList<>();
                for (JsonObject cycle : where(cycles, "house_id", houseId)) if (ended(cycle)) ended.add(cycle);
                ended.sort(Comparator.comparing(c -> text(c, "intake_date")));
                for (JsonObject cycle : ended) {
                    JsonObject p = new JsonObject();
                    p.addProperty("id", id(cycle, "id"));
                    for (String key : List.of("code", "intake_date", "end_date")) p.addProperty(key, text(cycle, key));
                    previous.add(p);
                }
                o.add("previous_cycles", previous);
            }
            out.add(o);
        }
        return out;
    }

    /** The lookup lists of the app's general file, with the companies and users the server holds. */
    JsonObject general() {
        JsonObject o = general.deepCopy();
        JsonArray companyList = new JsonArray();
        for (JsonObject company : companies) {
            JsonObject c = new JsonObject();
            for (String key : List.of("id", "code", "name")) c.addProperty(key, text(company, key));
            companyList.add(c);
        }
        o.add("companies", companyList);
        JsonArray userList = new JsonArray();
        for (JsonObject user : users) {
            JsonObject u = new JsonObject();
            for (String key : List.of("id", "name")) u.addProperty(key, text(user, key));
            userList.add(u);
        }
        o.add("users", userList);
        return o;
    }

    // ---- cycles ----------------------------------------------------------------------------------

    JsonObject ongoingCycle(int houseId) {
        for (JsonObject cycle : where(cycles, "house_id", houseId)) if (!ended(cycle)) return cycle;
        return null;
    }

    static boolean ended(JsonObject cycle) {
        return !text(cycle, "end_date").isEmpty();
    }

    /** The cycle object of retrieve_cycle_v2/retrieve_cycle_by_id, its running lists built from the visits. */
    JsonObject cycleJson(JsonObject cycle) {
        int population = id(cycle, "population");
        List<JsonObject> cycleVisits = visitsOf(id(cycle, "id"));
        JsonObject o = new JsonObject();
        o.addProperty("id", id(cycle, "id"));
        o.addProperty("code", text(cycle, "code"));
        o.addProperty("population", population);
        o.addProperty("density", num(cycle.get("density")));
        o.addProperty("intake_date", text(cycle, "intake_date"));
        o.add("end_date", ended(cycle) ? cycle.get("end_date") : JsonNull.INSTANCE);
        o.add("breeds", cycle.getAsJsonArray("breeds").deepCopy());
        o.add("vaccines", cycle.getAsJsonArray("vaccines").deepCopy());
        JsonArray broilers = new JsonArray();
        for (JsonObject visit : cycleVisits) {
            JsonObject b = new JsonObject();
            b.addProperty("id", id(visit, "id"));
            b.addProperty("user_id", id(visit, "user_id"));
            broilers.add(b);
        }
        o.add("broiler_list", broilers);
        o.add("mortality_list", losses(cycleVisits, "mortality", population));
        o.add("culling_list", losses(cycleVisits, "culling", population));
        o.add("feed_list", latest(cycleVisits, "feeds", List.of("source", "phase", "form"), List.of("periodFrom", "periodTo")));
        o.add("medication_list", latest(cycleVisits, "medications", List.of("medication"), List.of("periodFrom", "periodTo")));
        return o;
    }

    /**
     * Mortality or culling by day over the visits (a later visit's count for a day wins), with the
     * running total and both rates recomputed against the population; week 1 is days 1-7.
     */
    private static JsonArray losses(List<JsonObject> cycleVisits, String key, int population) {
        TreeMap<Integer, Integer> byDay = new TreeMap<>();
        for (JsonObject visit : cycleVisits) {
            for (JsonElement e : array(visit.getAsJsonObject("content"), key)) {
                if (!e.isJsonObject()) continue;
                Integer day = intOf(e.getAsJsonObject().get("day"));
                Integer amount = intOf(e.getAsJsonObject().get(key));
                if (day != null && amount != null) byDay.put(day, amount);
            }
        }
        JsonArray out = new JsonArray();
        int accumulated = 0;
        for (Map.Entry<Integer, Integer> entry : byDay.entrySet()) {
            int day = entry.getKey();
            accumulated += entry.getValue();
            JsonObject row = new JsonObject();
            row.addProperty("day", String.valueOf(day));
            row.addProperty("week", String.valueOf(day <= 0 ? 0 : (day - 1) / 7 + 1));
            row.addProperty("amount", String.valueOf(entry.getValue()));
            row.addProperty("accumulative", String.valueOf(accumulated));
            row.addProperty("rate", percent(entry.getValue(), population));
            row.addProperty("accumulative_rate", percent(accumulated, population));
            out.add(row);
        }
        return out;
    }

    /** Feeds or medications over the visits, one per kind (a later visit's period wins), numbered from 1. */
    private static JsonArray latest(List<JsonObject> cycleVisits, String key, List<String> kind, List<String> numbers) {
        Map<String, JsonObject> byKind = new LinkedHashMap<>();
        for (JsonObject visit : cycleVisits) {
            for (JsonElement e : array(visit.getAsJsonObject("content"), key)) {
                if (!e.isJsonObject()) continue;
                JsonObject item = new JsonObject();
                StringBuilder name = new StringBuilder();
                for (String k : kind) {
                    item.addProperty(k, text(e.getAsJsonObject(), k));
                    name.append(text(e.getAsJsonObject(), k)).append('|');
                }
                for (String k : numbers) {
                    Integer value = intOf(e.getAsJsonObject().get(k));
                    item.addProperty(k, String.valueOf(value == null ? 0 : value));
                }
                byKind.put(name.toString(), item);
            }
        }
        JsonArray out = new JsonArray();
        for (JsonObject item : byKind.values()) {
            item.addProperty("id", String.valueOf(out.size() + 1));
            out.add(item);
        }
        return out;
    }

    /** start_cycle.php: starts a cycle in a house without one, or with cycle_id edits that cycle. */
    JsonObject startCycle(JsonObject request, JsonObject user) {
        JsonObject house = find(houses, intOf(request.get("house_id")));
        String intake = text(request, "intake_date");
        Integer population = intOf(request.get("population"));
        if (house == null) return status(false, "Unknown house.");
        if (!isDate(intake)) return status(false, "The intake date must be yyyy-MM-dd.");
        if (population == null || population < 0) return status(false, "The population must be a whole number.");
        JsonObject cycle;
        if (request.has("cycle_id")) {
            cycle = find(cycles, intOf(request.get("cycle_id")));
            if (cycle == null) return status(false, "Unknown cycle.");
        } else {
            if (ongoingCycle(id(house, "id")) != null) return status(false, "This house already has an ongoing cycle.");
            cycle = new JsonObject();
            cycle.addProperty("id", nextId(cycles));
            cycle.addProperty("house_id", id(house, "id"));
            cycle.addProperty("code", "C" + text(cycle, "id"));
            cycle.add("end_date", JsonNull.INSTANCE);
            for (String key : List.of("body_weight", "feed_intake", "fcr")) cycle.addProperty(key, "");
            cycle.addProperty("user_id", id(user, "id"));
            cycles.add(cycle);
        }
        if (!text(request, "code").isEmpty()) cycle.addProperty("code", text(request, "code"));
        cycle.addProperty("population", population);
        cycle.addProperty("density", num(request.get("density")));
        cycle.addProperty("intake_date", intake);
        cycle.add("breeds", objects(request, "breeds"));
        cycle.add("vaccines", objects(request, "vaccines"));
        JsonObject answer = status(true, "Cycle saved.");
        answer.addProperty("cycle_id", id(cycle, "id"));
        return answer;
    }

    /** stop_cycle.php: ends an ongoing cycle on end_date with its closing figures. */
    JsonObject stopCycle(JsonObject request) {
        JsonObject cycle = find(cycles, intOf(request.get("cycle_id")));
        String end = text(request, "end_date");
        if (cycle == null) return status(false, "Unknown cycle.");
        if (ended(cycle)) return status(false, "This cycle has already ended.");
        if (!isDate(end)) return status(false, "The end date must be yyyy-MM-dd.");
        if (end.compareTo(text(cycle, "intake_date")) < 0) return status(false, "The end date is before the intake date.");
        cycle.addProperty("end_date", end);
        for (String key : List.of("body_weight", "feed_intake", "fcr")) cycle.addProperty(key, text(request, key));
        return status(true, "Cycle stopped.");
    }

    // ---- visits ----------------------------------------------------------------------------------

    /** The visits of a cycle by date of visit, then by id. */
    List<JsonObject> visitsOf(int cycleId) {
        List<JsonObject> out = new ArrayList<>(where(visits, "cycle_id", cycleId));
        out.sort(Comparator.comparing((JsonObject v) -> text(v.getAsJsonObject("content"), "dateOfVisit"))
                .thenComparing(v -> id(v, "id")));
        return out;
    }

    JsonObject houseOf(JsonObject visit) {
        JsonObject cycle = find(cycles, id(visit, "cycle_id"));
        return cycle == null ? null : find(houses, id(cycle, "house_id"));
    }

    /** upload_form.php: decrypts datastr and stores a new visit, or with broiler_id replaces that visit's content. */
    int upload(JsonObject user, JsonObject request) {
        JsonObject form;
        try {
            form = JsonParser.parseString(Crypto.decrypt(text(request, "datastr"), secretKey)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fault(400, "datastr is not an encrypted form.");
        }
        if (form.get("content") == null || !form.get("content").isJsonObject()) throw new Fault(400, "The form has no content.");
        String submitted;
        try {
            submitted = LocalDateTime.parse(text(request, "date"), CLIENT_STAMP).format(STAMP);
        } catch (DateTimeParseException e) {
            submitted = LocalDateTime.now().format(STAMP);
        }
        Integer broilerId = intOf(form.get("broiler_id"));
        JsonObject visit;
        if (broilerId != null && broilerId != 0) {
            visit = find(visits, broilerId);
            if (visit == null) throw new Fault(404, "Unknown visit " + broilerId + ".");
            if (id(visit, "user_id") != id(user, "id")) throw new Fault(403, "Only its author may change visit " + broilerId + ".");
        } else {
            JsonObject cycle = find(cycles, intOf(form.get("cycle_id")));
            if (cycle == null) throw new Fault(404, "Unknown cycle " + text(form, "cycle_id") + ".");
            visit = new JsonObject();
            visit.addProperty("id", nextId(visits));
            visit.addProperty("user_id", id(user, "id"));
            visit.addProperty("cycle_id", id(cycle, "id"));
            visits.add(visit);
        }
        visit.addProperty("submitted", submitted);
        visit.add("content", form.get("content"));
        return id(visit, "id");
    }

    /** retrieve_broiler_visit_v2.php: the visit's content, encrypted. */
    JsonObject visitData(int broilerId) {
        JsonObject visit = need(visits, broilerId, "visit");
        JsonObject o = new JsonObject();
        o.addProperty("id", broilerId);
        o.addProperty("datastr", Crypto.encrypt(visit.getAsJsonObject("content").toString(), secretKey));
        return o;
    }

    /** retrieve_form_list.php: the visits on that date to the customers of that mill. */
    JsonArray formList(int millId, String date) {
        JsonArray out = new JsonArray();
        for (JsonObject visit : visits) {
            if (!date.equals(text(visit.getAsJsonObject("content"), "dateOfVisit"))) continue;
            JsonObject house = houseOf(visit);
            JsonObject farm = house == null ? null : find(farms, id(house, "farm_id"));
            JsonObject customer = farm == null ? null : find(customers, id(farm, "customer_id"));
            if (customer == null || id(customer, "company_id") != millId) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", id(visit, "id"));
            o.addProperty("user_id", id(visit, "user_id"));
            o.addProperty("customer_id", text(customer, "id"));
            o.addProperty("farm_id", text(farm, "id"));
            o.addProperty("house_id", id(house, "id"));
            o.addProperty("cycle_id", text(visit, "cycle_id"));
            out.add(o);
        }
        return out;
    }

    Doc addDoc(int cycleId, int broilerId, int userId, String name, String type, String contentType, byte[] data) {
        Doc doc = new Doc(docs.size() + 1, cycleId, broilerId, userId, name, type, contentType, data);
        docs.add(doc);
        return doc;
    }

    // ---- JSON helpers ----------------------------------------------------------------------------

    /** A value as text: "" when missing or null. */
    static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A whole number sent as a JSON number or as text, or null. */
    static Integer intOf(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) return null;
        try {
            return new BigDecimal(e.getAsString().trim()).intValue();
        } catch (NumberFormatException x) {
            return null;
        }
    }

    /** A required whole number; a missing or bad one is a bad request. */
    static int id(JsonObject o, String key) {
        Integer value = intOf(o.get(key));
        if (value == null) throw new Fault(400, "Missing or bad " + key + ".");
        return value;
    }

    /** A finite number sent as a JSON number or as text, else 0. */
    static double num(JsonElement e) {
        try {
            double value = e != null && e.isJsonPrimitive() ? Double.parseDouble(e.getAsString().trim()) : 0;
            return Double.isFinite(value) ? value : 0;
        } catch (NumberFormatException x) {
            return 0;
        }
    }

    static String percent(int part, int whole) {
        if (whole <= 0) return "0";
        return BigDecimal.valueOf(part * 100.0 / whole).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    static boolean isDate(String s) {
        try {
            LocalDate.parse(s);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static JsonObject find(List<JsonObject> records, Integer id) {
        if (id == null) return null;
        for (JsonObject record : records) if (id.equals(intOf(record.get("id")))) return record;
        return null;
    }

    static JsonObject need(List<JsonObject> records, int id, String what) {
        JsonObject record = find(records, id);
        if (record == null) throw new Fault(404, "Unknown " + what + " " + id + ".");
        return record;
    }

    static List<JsonObject> where(List<JsonObject> records, String key, int value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject record : records) if (Integer.valueOf(value).equals(intOf(record.get(key)))) out.add(record);
        return out;
    }

    private static int nextId(List<JsonObject> records) {
        int max = 0;
        for (JsonObject record : records) max = Math.max(max, id(record, "id"));
        return max + 1;
    }

    /** The array's elements as objects; elements sent as JSON text are parsed. */
    private static JsonArray objects(JsonObject o, String key) {
        JsonArray out = new JsonArray();
        for (JsonElement e : array(o, key)) {
            try {
                if (e.isJsonPrimitive()) e = JsonParser.parseString(e.getAsString());
            } catch (JsonParseException x) {
                continue;
            }
            if (e.isJsonObject()) out.add(e);
        }
        return out;
    }

    private static JsonObject status(boolean ok, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", ok ? "YES" : "NO");
        o.addProperty("message", message);
        return o;
    }

    private static List<JsonObject> list(JsonObject seed, String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray(key)) out.add(e.getAsJsonObject());
        return out;
    }
}
