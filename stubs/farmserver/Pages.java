/*
 * Part of the small working replacement of the app's PHP farm server, for tests and local runs.
 * The pages the app opens by URL: view_chart.php (HTML), view_cycle_report.php (PDF) and
 * view_sampling_doc.php (HTML with a document upload form), all computed from the Store.
 */
package farmserver;

import static farmserver.Store.array;
import static farmserver.Store.id;
import static farmserver.Store.intOf;
import static farmserver.Store.num;
import static farmserver.Store.text;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

final class Pages {
    private static final int LINES_PER_PAGE = 52;
    private static final int WRAP = 90;
    private static final String HEAD = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><style>"
            + "body{font-family:sans-serif;margin:12px;color:#222}table{border-collapse:collapse;width:100%;font-size:13px}"
            + "td,th{border:1px solid #ccc;padding:4px;text-align:left}th{background:#2e7d32;color:#fff}"
            + ".row{display:flex;align-items:center;margin:3px 0;font-size:13px}.label{width:40%}"
            + ".bar{background:#2e7d32;height:14px;margin-right:6px}.note{color:#555}"
            + "</style><title>";

    /** One part of a multipart/form-data body. */
    static final class Part {
        final String filename, contentType;
        final byte[] data;

        Part(String filename, String contentType, byte[] data) {
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }
    }

    private Pages() {
    }

    // ---- view_chart.php ----------------------------------------------------------------------------

    /** The visit figures of one user: a summary, two bar charts and a table of the visits. */
    static String chart(Store store, int userId) {
        JsonObject user = Store.need(store.users, userId, "user");
        List<JsonObject> mine = Store.where(store.visits, "user_id", userId);
        mine.sort(Comparator.comparing((JsonObject v) -> text(content(v), "dateOfVisit")).thenComparing(v -> id(v, "id")));

        StringBuilder rows = new StringBuilder();
        List<String> labels = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        List<Double> mortalityRates = new ArrayList<>();
        Set<String> farmsVisited = new LinkedHashSet<>();
        int complaints = 0, weighed = 0, withFcr = 0;
        double weightSum = 0, fcrSum = 0;
        for (JsonObject visit : mine) {
            JsonObject c = content(visit);
            JsonObject cycle = Store.find(store.cycles, id(visit, "cycle_id"));
            String place = place(store, cycle);
            double weight = num(c.get("bodyWeight"));
            double fcr = num(c.get("fcr"));
            int dead = 0;
            for (JsonElement e : array(c, "mortality")) {
                Integer amount = e.isJsonObject() ? intOf(e.getAsJsonObject().get("mortality")) : null;
                if (amount != null) dead += amount;
            }
            String rate = Store.percent(dead, cycle == null ? 0 : id(cycle, "population"));
            JsonObject house = store.houseOf(visit);
            if (house != null) farmsVisited.add(text(house, "farm_id"));
            if ("YES".equals(text(c, "hasComplaint"))) complaints++;
            if (weight > 0) {
                weighed++;
                weightSum += weight;
            }
            if (fcr > 0) {
                withFcr++;
                fcrSum += fcr;
            }
            labels.add(text(c, "dateOfVisit") + " " + place);
            weights.add(weight);
            mortalityRates.add(Double.parseDouble(rate));
            rows.append("<tr><td>").append(esc(text(c, "dateOfVisit"))).append("</td><td>").append(esc(place))
                    .append("</td><td>").append(esc(cycle == null ? "" : text(cycle, "code")))
                    .append("</td><td>").append(esc(text(c, "ageOfFlocks"))).append("</td><td>").append(esc(text(c, "bodyWeight")))
                    .append("</td><td>").append(esc(text(c, "fcr"))).append("</td><td>").append(dead).append(" (").append(rate)
                    .append("%)</td></tr>");
        }

        StringBuilder html = new StringBuilder(HEAD).append("Visit figures</title></head><body>");
        html.append("<h2>Visit figures of ").append(esc(text(user, "name"))).append("</h2>");
        html.append("<p>").append(mine.size()).append(" visit(s) on ").append(farmsVisited.size()).append(" farm(s), ")
                .append(complaints).append(" with a complaint.<br>Average body weight: ")
                .append(weighed == 0 ? "-" : round(weightSum / weighed) + " g").append("<br>Average FCR: ")
                .append(withFcr == 0 ? "-" : round(fcrSum / withFcr)).append("</p>");
        if (!mine.isEmpty()) {
            bars(html, "Body weight (g)", labels, weights);
            bars(html, "Mortality to date (% of population)", labels, mortalityRates);
            html.append("<h3>Visits</h3><table><tr><th>Date</th><th>Customer / farm / house</th><th>Cycle</th><th>Age</th>")
                    .append("<th>Body weight</th><th>FCR</th><th>Mortality</th></tr>").append(rows).append("</table>");
        }
        return html.append("</body></html>").toString();
    }

    private static void bars(StringBuilder html, String title, List<String> labels, List<Double> values) {
        double max = 0;
        for (double value : values) max = Math.max(max, value);
        html.append("<h3>").append(esc(title)).append("</h3>");
        for (int i = 0; i < values.size(); i++) {
            double width = max <= 0 ? 0 : 55 * values.get(i) / max;
            html.append("<div class=\"row\"><span class=\"label\">").append(esc(labels.get(i)))
                    .append("</span><div class=\"bar\" style=\"width:").append(round(width)).append("%\"></div>")
                    .append(round(values.get(i))).append("</div>");
        }
    }

    // ---- view_cycle_report.php ---------------------------------------------------------------------

    /** The cycle's report as PDF: its place, flock, vaccines, visits and running lists. */
    static byte[] report(Store store, int cycleId) {
        JsonObject cycle = Store.need(store.cycles, cycleId, "cycle");
        JsonObject data = store.cycleJson(cycle);
        List<String> lines = new ArrayList<>();
        lines.add("Customer / farm / house: " + place(store, cycle));
        lines.add("Intake date: " + text(cycle, "intake_date") + "    End date: "
                + (Store.ended(cycle) ? text(cycle, "end_date") : "ongoing"));
        lines.add("Population: " + text(data, "population") + "    Density: " + text(data, "density"));
        if (Store.ended(cycle)) {
            lines.add("Closing figures: body weight " + dash(text(cycle, "body_weight")) + ", feed intake "
                    + dash(text(cycle, "feed_intake")) + ", FCR " + dash(text(cycle, "fcr")));
        }
        section(lines, "Breeds", array(data, "breeds"), b -> text(b, "breed_name") + " from " + text(b, "doc_name") + ": "
                + text(b, "quantity") + " " + text(b, "sex") + ", DOC weight " + text(b, "doc_weight") + " g");
        section(lines, "Vaccines", array(data, "vaccines"), v -> text(v, "vaccine_name") + " at day " + text(v, "administer_age")
                + " by " + text(v, "route_of_administration") + (text(v, "remark").isEmpty() ? "" : " (" + text(v, "remark") + ")"));
        List<JsonObject> visits = store.visitsOf(cycleId);
        lines.add("");
        lines.add("Visits (" + visits.size() + ")");
        if (visits.isEmpty()) lines.add("  none");
        for (JsonObject visit : visits) {
            JsonObject c = content(visit);
            lines.add("  - " + text(c, "dateOfVisit") + " by " + store.userName(id(visit, "user_id")) + ": age "
                    + text(c, "ageOfFlocks") + " d, body weight " + text(c, "bodyWeight") + " g, FCR " + text(c, "fcr")
                    + ", fecal score " + text(c, "fecalScore") + ("YES".equals(text(c, "hasComplaint"))
                    ? ", complaint: " + text(c, "natureOfComplaint") : ""));
            for (String key : List.of("observation", "actionPlan", "prescription")) {
                if (!text(c, key).isEmpty()) lines.add("      " + key + ": " + text(c, key));
            }
            List<String> samplings = new ArrayList<>();
            for (JsonElement s : array(c, "samplings")) if (s.isJsonObject()) samplings.add(text(s.getAsJsonObject(), "type"));
            if (!samplings.isEmpty()) lines.add("      samplings: " + String.join(", ", samplings));
        }
        for (String key : List.of("mortality", "culling")) {
            section(lines, key.substring(0, 1).toUpperCase() + key.substring(1), array(data, key + "_list"), m -> "Day "
                    + text(m, "day") + " (week " + text(m, "week") + "): " + text(m, "amount") + ", total " + text(m, "accumulative")
                    + ", rate " + text(m, "rate") + "%, total rate " + text(m, "accumulative_rate") + "%");
        }
        section(lines, "Feeds", array(data, "feed_list"), f -> text(f, "source") + " / " + text(f, "phase") + " / "
                + text(f, "form") + ", days " + text(f, "periodFrom") + "-" + text(f, "periodTo"));
        section(lines, "Medications", array(data, "medication_list"), m -> text(m, "medication") + ", days "
                + text(m, "periodFrom") + "-" + text(m, "periodTo"));
        lines.add("");
        lines.add("Printed " + LocalDateTime.now().format(Store.STAMP));
        return pdf("Cycle report " + text(cycle, "code"), lines);
    }

    /** The title heads every page in bold; the lines, wrapped, flow over as many A4 pages as they need. */
    private static byte[] pdf(String title, List<String> lines) {
        List<String> wrapped = new ArrayList<>();
        for (String line : lines) wrap(ascii(line), wrapped);
        int pages = Math.max(1, (wrapped.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE);
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDFont regular = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDFont bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
            for (int p = 0; p < pages; p++) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                    showLines(text, bold, 14, 50, 800, List.of(ascii(title)));
                    showLines(text, bold, 8, 480, 30, List.of("Page " + (p + 1) + " of " + pages));
                    showLines(text, regular, 10, 50, 772,
                            wrapped.subList(p * LINES_PER_PAGE, Math.min(wrapped.size(), (p + 1) * LINES_PER_PAGE)));
                }
            }
            document.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void showLines(PDPageContentStream text, PDFont font, float size, float x, float y,
                                  List<String> lines) throws IOException {
        text.beginText();
        text.setFont(font, size);
        text.setLeading(size * 1.4f);
        text.newLineAtOffset(x, y);
        for (String line : lines) {
            text.showText(line);
            text.newLine();
        }
        text.endText();
    }

    private static void wrap(String line, List<String> out) {
        while (line.length() > WRAP) {
            int cut = line.lastIndexOf(' ', WRAP);
            if (cut <= 0) cut = WRAP;
            out.add(line.substring(0, cut));
            line = "    " + line.substring(cut).trim();
        }
        out.add(line);
    }

    /** Keeps the text to printable ASCII, which the standard Helvetica font shows whatever the data holds. */
    private static String ascii(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) sb.append(c >= 32 && c < 127 ? c : '?');
        return sb.toString();
    }

    private static void section(List<String> lines, String title, Iterable<JsonElement> items,
                                Function<JsonObject, String> line) {
        lines.add("");
        lines.add(title);
        int count = 0;
        for (JsonElement item : items) {
            if (!item.isJsonObject()) continue;
            lines.add("  - " + line.apply(item.getAsJsonObject()));
            count++;
        }
        if (count == 0) lines.add("  none");
    }

    // ---- view_sampling_doc.php ---------------------------------------------------------------------

    /**
     * The cycle's sampling documents (with bid, those of that visit), the samplings its visits ask
     * for, and a form that uploads a file to the same URL. Links open a document through the app's
     * JavaScript interface, window.app.openDocument(url, name), or as a plain link without it.
     */
    static String sampling(Store store, int userId, int cycleId, int broilerId, String base, String query, String message) {
        Store.need(store.users, userId, "user");
        JsonObject cycle = Store.need(store.cycles, cycleId, "cycle");
        List<JsonObject> visits = new ArrayList<>();
        for (JsonObject visit : store.visitsOf(cycleId)) if (broilerId == 0 || id(visit, "id") == broilerId) visits.add(visit);
        if (broilerId != 0 && visits.isEmpty()) throw new Store.Fault(404, "Unknown visit " + broilerId + " of cycle " + cycleId + ".");

        StringBuilder html = new StringBuilder(HEAD).append("Sampling documents</title><script>")
                .append("function openDoc(a){if(window.app&&window.app.openDocument){")
                .append("window.app.openDocument(a.href,a.getAttribute('data-name'));return false;}return true;}")
                .append("</script></head><body><h2>Sampling documents</h2><p>Cycle ").append(esc(text(cycle, "code")))
                .append("<br>").append(esc(place(store, cycle)));
        if (broilerId != 0) html.append("<br>Visit of ").append(esc(text(content(visits.get(0)), "dateOfVisit")));
        html.append("</p>");
        if (message != null) html.append("<p class=\"note\">").append(esc(message)).append("</p>");

        html.append("<h3>Samplings asked for</h3><ul>");
        int asked = 0;
        for (JsonObject visit : visits) {
            for (JsonElement s : array(content(visit), "samplings")) {
                if (!s.isJsonObject()) continue;
                html.append("<li>").append(esc(text(s.getAsJsonObject(), "type"))).append(" (visit of ")
                        .append(esc(text(content(visit), "dateOfVisit"))).append(")</li>");
                asked++;
            }
        }
        html.append(asked == 0 ? "<li>none</li>" : "").append("</ul><h3>Documents</h3>");

        StringBuilder rows = new StringBuilder();
        for (Store.Doc doc : store.docs) {
            if (doc.cycleId != cycleId || (broilerId != 0 && doc.broilerId != broilerId)) continue;
            String url = base + FarmServer.DOCS + doc.id + "/" + doc.name;
            rows.append("<tr><td><a href=\"").append(esc(url)).append("\" data-name=\"").append(esc(doc.name))
                    .append("\" onclick=\"return openDoc(this)\">").append(esc(doc.name)).append("</a></td><td>")
                    .append(esc(doc.type)).append("</td><td>").append(esc(store.userName(doc.userId))).append("</td><td>")
                    .append(esc(doc.uploaded)).append("</td><td>").append((doc.data.length + 1023) / 1024).append(" KB</td></tr>");
        }
        html.append(rows.length() == 0 ? "<p>No documents yet.</p>" : "<table><tr><th>Document</th><th>Sampling</th>"
                + "<th>Uploaded by</th><th>Uploaded</th><th>Size</th></tr>" + rows + "</table>");

        html.append("<h3>Upload a document</h3><form method=\"post\" enctype=\"multipart/form-data\" action=\"")
                .append(esc("view_sampling_doc.php?" + query)).append("\"><p><select name=\"type\"><option value=\"\">Sampling</option>");
        for (JsonElement s : array(store.general, "SAMPLING")) {
            String name = text(s.getAsJsonObject(), "name");
            html.append("<option>").append(esc(name)).append("</option>");
        }
        html.append("</select></p><p><input type=\"file\" name=\"file\" required></p><p><input type=\"submit\" value=\"Upload\"></p>")
                .append("</form></body></html>");
        return html.toString();
    }

    /** Stores the uploaded file of a view_sampling_doc.php POST and says what happened. */
    static String upload(Store store, int userId, int cycleId, int broilerId, byte[] body, String contentType) {
        Store.need(store.users, userId, "user");
        Store.need(store.cycles, cycleId, "cycle");
        Map<String, Part> parts = multipart(body, contentType);
        Part file = parts.get("file");
        if (file == null || file.filename == null || file.filename.isEmpty()) return "Choose a file to upload.";
        String name = new String(file.filename.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        Part type = parts.get("type");
        String sampling = type == null ? "" : new String(type.data, StandardCharsets.UTF_8).trim();
        String mime = file.contentType == null || file.contentType.isEmpty() ? "application/octet-stream" : file.contentType;
        store.addDoc(cycleId, broilerId, userId, name, sampling, mime, file.data);
        return "Uploaded " + name + ".";
    }

    static Map<String, Part> multipart(byte[] body, String contentType) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) throw new Store.Fault(400, "Expected multipart/form-data.");
        // ISO-8859-1 maps each byte to one char, so the file bytes come back unchanged.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        for (String chunk : all.split(Pattern.quote("--" + boundary.group(1)))) {
            int split = chunk.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = chunk.substring(0, split);
            String data = chunk.substring(split + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            String name = attribute(head, "(?<![\\w-])name");
            if (name == null) continue;
            Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(head);
            parts.put(name, new Part(attribute(head, "filename"), type.find() ? type.group(1).trim() : null,
                    data.getBytes(StandardCharsets.ISO_8859_1)));
        }
        return parts;
    }

    private static String attribute(String head, String key) {
        Matcher m = Pattern.compile(key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static JsonObject content(JsonObject visit) {
        return visit.getAsJsonObject("content");
    }

    /** "Customer / Farm / House" of a cycle. */
    private static String place(Store store, JsonObject cycle) {
        JsonObject house = cycle == null ? null : Store.find(store.houses, id(cycle, "house_id"));
        JsonObject farm = house == null ? null : Store.find(store.farms, id(house, "farm_id"));
        JsonObject customer = farm == null ? null : Store.find(store.customers, id(farm, "customer_id"));
        return (customer == null ? "?" : text(customer, "name")) + " / " + (farm == null ? "?" : text(farm, "name"))
                + " / " + (house == null ? "?" : text(house, "name"));
    }

    private static String round(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.2f", value);
    }

    private static String dash(String s) {
        return s.isEmpty() ? "-" : s;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
