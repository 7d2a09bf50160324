package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the app's backend (PHP endpoints on several example hosts), which can't be had
 * here. It answers every endpoint by its file name, whatever the host and path, on
 * http://127.0.0.1:80 and https://127.0.0.1:443, from data loaded from a JSON file (tables:
 * users, companies, states, documents, documents_states, documents_attachments, messages,
 * returns, notifications, devices, logs, error_logs) and changes that data as the app posts.
 * Every value is kept and sent as a JSON string, as the app's callers read them with getString.
 * Answers are {"log":{"success":"1"|"0","message":...}, "data":...}; an unknown endpoint is a 404.
 *
 * The https listener's SSLContext is made in {@link #start} from the PKCS12 keystore named by
 * -Dbackend.keystore (password changeit): call start from inside the Robolectric sandbox (@Before)
 * so that it comes from the same security provider as the app's client.
 */
public final class BackendServer {

    private static final String[] USER_COLUMNS = {"id", "company_id", "username", "password", "name",
            "email", "phone", "note", "role", "reorders_documents", "geolocation", "banned"};
    private static final Set<String> ENDPOINTS = new HashSet<>(Arrays.asList("login.php", "gcm_start.php",
            "log_error.php", "log.php", "download_all_test.php", "download_all.php", "download_all_midnight.php",
            "upload_all_test.php", "update_documents_position.php", "insert_return_test.php",
            "get_data_from_notification.php", "insert_message.php", "delete_message.php",
            "gestione_esitazioni_test.php", "documenti_esitati.php", "update_document_isnew.php"));
    private static final String[] TABLES = {"users", "companies", "states", "documents", "documents_states",
            "documents_attachments", "messages", "returns", "notifications", "devices", "logs", "error_logs"};

    /** A malformed or refused request: answered with success "0" and this message. */
    private static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Refused(String message) {
            super(message);
        }
    }

    private final JSONObject data;
    private final Map<String, Integer> posts = new ConcurrentHashMap<>();
    private final Set<String> cleartext = ConcurrentHashMap.newKeySet();
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService pool;

    private BackendServer(JSONObject data) {
        this.data = data;
    }

    /** Loads the data file and starts both listeners (http :80, https :443 on 127.0.0.1). */
    public static BackendServer start(String dataFile) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        for (String table : TABLES) {
            if (data.optJSONArray(table) == null) data.put(table, new JSONArray());
        }
        BackendServer server = new BackendServer(data);
        server.listen();
        return server;
    }

    private void listen() throws Exception {
        String keystore = System.getProperty("backend.keystore");
        if (keystore == null) throw new IllegalStateException("-Dbackend.keystore=<server.p12> is not set");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        InetAddress lo = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        try {
            http = HttpServer.create(new InetSocketAddress(lo, 80), 0);
            https = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
        } catch (IOException e) {
            stop();
            throw e;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", this::handle);
            s.setExecutor(pool);
            s.start();
        }
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (pool != null) pool.shutdownNow();
        http = null;
        https = null;
    }

    /** The live data; synchronize on it to read it while the app may be posting. */
    public JSONObject data() {
        return data;
    }

    /** How many requests reached the endpoint with this file name (e.g. "login.php"). */
    public int posts(String endpoint) {
        return posts.getOrDefault(endpoint, 0);
    }

    /** The endpoints that were reached over plain http (not https). */
    public Set<String> cleartext() {
        return cleartext;
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start(args[0]);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("backend: http://127.0.0.1:80 and https://127.0.0.1:443, data from " + args[0]);
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        if (!ENDPOINTS.contains(endpoint)) {
            reply(ex, 404, failText("unknown endpoint " + path));
            return;
        }
        posts.merge(endpoint, 1, Integer::sum);
        if (!(ex instanceof HttpsExchange)) cleartext.add(endpoint);
        int status = 200;
        String body;
        try {
            Map<String, String> form = form(ex);
            synchronized (data) {
                body = answer(endpoint, form).toString();
            }
        } catch (Refused e) {
            body = failText(e.getMessage());
        } catch (Exception e) {
            status = 500;
            body = failText("server error: " + e);
        }
        reply(ex, status, body);
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = ascii(body).getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The posted form fields (and any query fields); a pair without '=' gives "". */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Charset charset = StandardCharsets.UTF_8;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().contains("charset=")) {
            try {
                charset = Charset.forName(type.substring(type.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim());
            } catch (Exception ignored) {
                // keep UTF-8
            }
        }
        String body = new String(ex.getRequestBody().readAllBytes(), charset);
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> fields = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset.name()),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset.name()));
            } catch (IllegalArgumentException e) {
                throw new Refused("malformed form encoding");
            }
        }
        return fields;
    }

    /** JSON text with every non-ASCII character escaped, so any reader's charset will do. */
    private static String ascii(String json) {
        StringBuilder sb = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c < 0x80) sb.append(c);
            else sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ endpoints

    private JSONObject answer(String endpoint, Map<String, String> f) throws Exception {
        switch (endpoint) {
            case "login.php": return login(f);
            case "gcm_start.php": return registerDevice(f);
            case "log_error.php": return storeLog("error_logs", f, "id_utente", "id_azienda", "message");
            case "log.php": return storeLog("logs", f, "user_id", "company_id", "error_name", "data");
            case "download_all_test.php":
            case "download_all.php":
            case "download_all_midnight.php": return downloadAll(f);
            case "upload_all_test.php": return uploadAll(f);
            case "update_documents_position.php": return updatePositions(f);
            case "insert_return_test.php": return insertReturn(f);
            case "get_data_from_notification.php": return notification(f);
            case "insert_message.php": return insertMessage(f);
            case "delete_message.php": return deleteMessage(f);
            case "gestione_esitazioni_test.php": return recordOutcome(f);
            case "documenti_esitati.php": return recordedOutcome(f);
            case "update_document_isnew.php": return documentSeen(f);
            default: throw new IllegalArgumentException(endpoint);
        }
    }

    /** username, password → data: the user's record (the utenti columns). */
    private JSONObject login(Map<String, String> f) throws Exception {
        String username = need(f, "username"), password = need(f, "password");
        JSONObject user = one("users", "username", username);
        if (user == null || !s(user, "password").equals(password)) return fail("Nome utente o password errati");
        JSONObject company = one("companies", "id", s(user, "company_id"));
        if ("1".equals(s(user, "banned")) || company == null || "1".equals(s(company, "banned"))) {
            return fail("Utente non abilitato");
        }
        JSONObject record = new JSONObject();
        for (String column : USER_COLUMNS) record.put(column, s(user, column));
        return ok(record);
    }

    /** user_id, company_id, model, brand, sdk, serial, versionCode, GPSActive → stored per device. */
    private JSONObject registerDevice(Map<String, String> f) throws Exception {
        String user = need(f, "user_id"), company = need(f, "company_id");
        driver(user, company);
        JSONObject device = record(f, "model", "brand", "sdk", "serial", "versionCode", "GPSActive");
        device.put("user_id", user).put("company_id", company);
        JSONObject old = one("devices", "user_id", user, "company_id", company, "serial", s(device, "serial"));
        if (old != null) remove("devices", old);
        insert("devices", device);
        return ok(null);
    }

    /** Appends the posted fields, with the poster's user and company (unchecked), to a log table. */
    private JSONObject storeLog(String table, Map<String, String> f, String userField, String companyField,
                                String... fields) throws Exception {
        for (String field : fields) need(f, field);
        JSONObject log = record(f, fields);
        log.put("user_id", f.getOrDefault(userField, "")).put("company_id", f.getOrDefault(companyField, ""));
        insert(table, log);
        return ok(null);
    }

    /**
     * id_utente, id_azienda → data: company, hasStates/states (the company's), hasDocuments/documents
     * (the driver's, by position), hasMessages/messages (to or from the driver), returns (the driver's).
     */
    private JSONObject downloadAll(Map<String, String> f) throws Exception {
        String user = need(f, "id_utente"), company = need(f, "id_azienda");
        driver(user, company);
        JSONObject companyRecord = one("companies", "id", company);
        if (companyRecord == null) throw new Refused("unknown company " + company);
        List<JSONObject> documents = where("documents", "user_id", user, "company_id", company);
        documents.sort((a, b) -> Integer.compare(num(s(a, "position")), num(s(b, "position"))));
        List<JSONObject> messages = new ArrayList<>();
        for (JSONObject m : where("messages")) {
            if ((s(m, "sender_user_id").equals(user) && s(m, "sender_company_id").equals(company))
                    || (s(m, "recipient_user_id").equals(user) && s(m, "recipient_company_id").equals(company))) {
                messages.add(m);
            }
        }
        List<JSONObject> states = where("states", "company_id", company);
        JSONObject out = new JSONObject();
        out.put("company", companyRecord);
        out.put("hasStates", states.isEmpty() ? 0 : 1).put("states", new JSONArray(states));
        out.put("hasDocuments", documents.isEmpty() ? 0 : 1).put("documents", new JSONArray(documents));
        out.put("hasMessages", messages.isEmpty() ? 0 : 1).put("messages", new JSONArray(messages));
        out.put("returns", new JSONArray(where("returns", "user_id", user, "company_id", company)));
        return ok(out);
    }

    /**
     * json_states, json_returns, json_attachments (JSON arrays; "null" counts as empty): outcomes
     * are stored and mark their documents done (esitato 1 for a Y state, 2 for N), returns are
     * inserted, attachments stored against their document's latest outcome. An outcome or return
     * of a user who is not a driver of its company refuses the whole upload.
     */
    private JSONObject uploadAll(Map<String, String> f) throws Exception {
        if (!f.containsKey("json_states") && !f.containsKey("json_returns") && !f.containsKey("json_attachments")) {
            throw new Refused("nothing to upload");
        }
        List<JSONObject> states = objects(f, "json_states"), returns = objects(f, "json_returns"),
                attachments = objects(f, "json_attachments");
        for (JSONObject st : states) driver(s(st, "user_id"), s(st, "company_id"));
        for (JSONObject r : returns) driver(s(r, "user_id"), s(r, "company_id"));
        for (JSONObject st : states) {
            JSONObject outcome = copy(st, "company_id", "user_id", "border_id", "document_id", "state_id", "note",
                    "date_hour", "name", "td", "latitude", "longitude", "source");
            insert("documents_states", outcome);
            JSONObject document = one("documents", "id", s(st, "document_id"), "border_id", s(st, "border_id"),
                    "company_id", s(st, "company_id"));
            JSONObject state = one("states", "id", s(st, "state_id"), "company_id", s(st, "company_id"));
            if (document != null && state != null) markDone(document, state);
        }
        for (JSONObject r : returns) {
            insert("returns", copy(r, "company_id", "user_id", "barcode", "order_reference", "date_hour"));
        }
        for (JSONObject a : attachments) {
            JSONObject attachment = copy(a, "company_id", "user_id", "border_id", "document_id", "attached");
            attachment.put("document_state_id", latestOutcomeId(s(a, "company_id"), s(a, "border_id"), s(a, "document_id")));
            insert("documents_attachments", attachment);
        }
        return ok(null, states.size() + " outcomes, " + returns.size() + " returns, " + attachments.size() + " attachments");
    }

    /** user_id, documents ([{document_id, company_id, border_id, position}]) → positions stored. */
    private JSONObject updatePositions(Map<String, String> f) throws Exception {
        String user = need(f, "user_id");
        List<JSONObject> positions = objects(f, "documents");
        for (JSONObject p : positions) {
            if (!s(p, "position").matches("-?\\d+")) throw new Refused("position is not a number: " + p);
        }
        int updated = 0;
        for (JSONObject p : positions) {
            JSONObject document = one("documents", "id", s(p, "document_id"), "border_id", s(p, "border_id"),
                    "company_id", s(p, "company_id"), "user_id", user);
            if (document != null) {
                document.put("position", s(p, "position"));
                updated++;
            }
        }
        return ok(null, updated + " positions updated");
    }

    /** user_id, company_id, barcode, order_reference, date_hour → data: the inserted return. */
    private JSONObject insertReturn(Map<String, String> f) throws Exception {
        driver(need(f, "user_id"), need(f, "company_id"));
        if (need(f, "barcode").trim().isEmpty()) throw new Refused("empty barcode");
        JSONObject r = record(f, "company_id", "user_id", "barcode", "order_reference", "date_hour");
        insert("returns", r);
        return ok(r);
    }

    /** notification_id → {"log":…, "action": <action>, "data": <object or array>} of that notification. */
    private JSONObject notification(Map<String, String> f) throws Exception {
        JSONObject n = one("notifications", "id", need(f, "notification_id"));
        if (n == null) throw new Refused("unknown notification " + f.get("notification_id"));
        return ok(null).put("action", s(n, "action")).put("data", n.get("data"));
    }

    /** id_utente, id_azienda, date, milliseconds, text → data: the message (driver → company). */
    private JSONObject insertMessage(Map<String, String> f) throws Exception {
        String user = need(f, "id_utente"), company = need(f, "id_azienda");
        driver(user, company);
        if (!need(f, "milliseconds").matches("\\d+")) throw new Refused("milliseconds is not a number");
        JSONObject m = new JSONObject();
        m.put("sender_user_id", user).put("sender_company_id", company);
        m.put("recipient_user_id", "0").put("recipient_company_id", company);
        m.put("date", need(f, "date")).put("text", need(f, "text")).put("is_new", "0");
        m.put("milliseconds", f.get("milliseconds"));
        insert("messages", m);
        return ok(m);
    }

    /**
     * id_utente (the sender: the driver's id, or "0" for the company), id_azienda, date,
     * milliseconds → deletes the matching messages. Dates match as date-times, year first
     * ("2026-1-15 9:5:3" is "2026-01-15 09:05:03").
     */
    private JSONObject deleteMessage(Map<String, String> f) throws Exception {
        String sender = need(f, "id_utente"), company = need(f, "id_azienda");
        List<Integer> date = dateParts(need(f, "date"));
        int millis = num(need(f, "milliseconds"));
        int deleted = 0;
        for (JSONObject m : where("messages", "sender_user_id", sender)) {
            boolean sameCompany = s(m, "sender_company_id").equals(company) || s(m, "recipient_company_id").equals(company);
            if (sameCompany && num(s(m, "milliseconds")) == millis && dateParts(s(m, "date")).equals(date)) {
                remove("messages", m);
                deleted++;
            }
        }
        if (deleted == 0) throw new Refused("no message matches");
        return ok(null, deleted + " deleted");
    }

    /**
     * id_utente, id_azienda, id_bordero, id_documento, data, ora, note, gestione (Y/N),
     * motivazione_gestione (state id), tipo_documento, name, is_group, allegati, latitude,
     * longitude, source → an outcome for the document (or, unless is_group is "singleDocument", for
     * every open document of its grouping), documents marked done; allegati stored on the document.
     */
    private JSONObject recordOutcome(Map<String, String> f) throws Exception {
        String user = need(f, "id_utente"), company = need(f, "id_azienda");
        driver(user, company);
        JSONObject document = one("documents", "id", need(f, "id_documento"), "border_id", need(f, "id_bordero"),
                "company_id", company, "user_id", user);
        if (document == null) throw new Refused("unknown document");
        JSONObject state = one("states", "id", need(f, "motivazione_gestione"), "company_id", company);
        if (state == null) throw new Refused("unknown state " + f.get("motivazione_gestione"));
        if (!s(state, "type_of_operation").equalsIgnoreCase(need(f, "gestione"))
                || !s(state, "document").equalsIgnoreCase(s(document, "type_of_document"))) {
            throw new Refused("state " + s(state, "id") + " is not a " + f.get("gestione") + " state for "
                    + s(document, "type_of_document") + " documents");
        }
        List<String> photos = new ArrayList<>();
        JSONArray allegati = array(f, "allegati");
        for (int i = 0; i < allegati.length(); i++) photos.add(allegati.get(i).toString());

        List<JSONObject> targets = new ArrayList<>();
        String grouping = s(document, "grouping");
        if ("singleDocument".equals(f.get("is_group")) || grouping.isEmpty()) {
            targets.add(document);
        } else {
            targets.addAll(where("documents", "company_id", company, "grouping", grouping, "esitato", "0"));
            if (!targets.contains(document)) targets.add(document);
        }
        for (JSONObject target : targets) {
            JSONObject outcome = new JSONObject();
            outcome.put("company_id", company).put("user_id", s(target, "user_id"));
            outcome.put("border_id", s(target, "border_id")).put("document_id", s(target, "id"));
            outcome.put("state_id", s(state, "id")).put("note", f.getOrDefault("note", ""));
            outcome.put("date_hour", f.getOrDefault("data", "") + " " + f.getOrDefault("ora", ""));
            outcome.put("name", f.getOrDefault("name", "")).put("td", "");
            outcome.put("latitude", f.getOrDefault("latitude", "")).put("longitude", f.getOrDefault("longitude", ""));
            outcome.put("source", f.getOrDefault("source", ""));
            insert("documents_states", outcome);
            markDone(target, state);
            if (target == document) {
                for (String photo : photos) {
                    JSONObject attachment = new JSONObject();
                    attachment.put("company_id", company).put("user_id", user).put("border_id", s(document, "border_id"));
                    attachment.put("document_id", s(document, "id")).put("attached", photo);
                    attachment.put("document_state_id", s(outcome, "id"));
                    insert("documents_attachments", attachment);
                }
            }
        }
        return ok(null, targets.size() + " documents recorded");
    }

    /** id_utente, id_azienda, id_bordero, id_documento → data: note, name, description of its latest outcome. */
    private JSONObject recordedOutcome(Map<String, String> f) throws Exception {
        String company = need(f, "id_azienda");
        driver(need(f, "id_utente"), company);
        String id = latestOutcomeId(company, need(f, "id_bordero"), need(f, "id_documento"));
        if (id.isEmpty()) throw new Refused("no outcome recorded for this document");
        JSONObject outcome = one("documents_states", "id", id);
        JSONObject state = one("states", "id", s(outcome, "state_id"), "company_id", company);
        JSONObject out = copy(outcome, "note", "name", "date_hour", "state_id");
        out.put("description", state == null ? "" : s(state, "description"));
        out.put("type_of_operation", state == null ? "" : s(state, "type_of_operation"));
        return ok(out);
    }

    /** user_id, company_id, border_id, document_id, isGroup → isNew "0" (for the whole grouping unless "singleDocument"). */
    private JSONObject documentSeen(Map<String, String> f) throws Exception {
        String user = need(f, "user_id"), company = need(f, "company_id");
        driver(user, company);
        JSONObject document = one("documents", "id", need(f, "document_id"), "border_id", need(f, "border_id"),
                "company_id", company, "user_id", user);
        if (document == null) throw new Refused("unknown document");
        String grouping = s(document, "grouping");
        List<JSONObject> targets = "singleDocument".equals(f.get("isGroup")) || grouping.isEmpty()
                ? List.of(document) : where("documents", "company_id", company, "grouping", grouping);
        for (JSONObject d : targets) d.put("isNew", "0");
        return ok(null, targets.size() + " documents updated");
    }

    // ------------------------------------------------------------------ data helpers

    private void markDone(JSONObject document, JSONObject state) throws Exception {
        document.put("esitato", "Y".equalsIgnoreCase(s(state, "type_of_operation")) ? "1" : "2");
        document.put("isNew", "0");
    }

    private String latestOutcomeId(String company, String border, String document) {
        String id = "";
        for (JSONObject o : where("documents_states", "company_id", company, "border_id", border, "document_id", document)) {
            if (id.isEmpty() || num(s(o, "id")) > num(id)) id = s(o, "id");
        }
        return id;
    }

    private void driver(String user, String company) {
        if (one("users", "id", user, "company_id", company) == null) {
            throw new Refused("unknown user " + user + " of company " + company);
        }
    }

    /** The rows of a table whose columns equal the given values (column, value, column, value, …). */
    private List<JSONObject> where(String table, String... columnValues) {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = data.optJSONArray(table);
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.optJSONObject(i);
            boolean match = row != null;
            for (int c = 0; match && c < columnValues.length; c += 2) {
                match = s(row, columnValues[c]).equals(columnValues[c + 1]);
            }
            if (match) rows.add(row);
        }
        return rows;
    }

    private JSONObject one(String table, String... columnValues) {
        List<JSONObject> rows = where(table, columnValues);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Appends the row with the next free id (as a string). */
    private void insert(String table, JSONObject row) throws Exception {
        JSONArray all = data.getJSONArray(table);
        int max = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.optJSONObject(i);
            if (r != null) max = Math.max(max, num(s(r, "id")));
        }
        row.put("id", String.valueOf(max + 1));
        all.put(row);
    }

    private void remove(String table, JSONObject row) {
        JSONArray all = data.optJSONArray(table);
        for (int i = all.length() - 1; i >= 0; i--) {
            if (all.opt(i) == row) all.remove(i);
        }
    }

    // ------------------------------------------------------------------ value helpers

    /** A column as text: "" when missing or null. */
    private static String s(JSONObject row, String column) {
        Object v = row.opt(column);
        return v == null || JSONObject.NULL.equals(v) ? "" : v.toString();
    }

    private static int num(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String need(Map<String, String> f, String field) {
        String v = f.get(field);
        if (v == null || v.isEmpty() || v.equals("null")) throw new Refused("missing field " + field);
        return v;
    }

    /** A posted JSON array; missing, empty or "null" is an empty array. */
    private static JSONArray array(Map<String, String> f, String field) {
        String v = f.getOrDefault(field, "").trim();
        if (v.isEmpty() || v.equals("null")) return new JSONArray();
        try {
            return new JSONArray(v);
        } catch (Exception e) {
            throw new Refused(field + " is not a JSON array");
        }
    }

    private static List<JSONObject> objects(Map<String, String> f, String field) {
        JSONArray a = array(f, field);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) throw new Refused(field + "[" + i + "] is not an object");
            list.add(o);
        }
        return list;
    }

    private static JSONObject copy(JSONObject from, String... columns) throws Exception {
        JSONObject to = new JSONObject();
        for (String c : columns) to.put(c, s(from, c));
        return to;
    }

    private static JSONObject record(Map<String, String> f, String... fields) throws Exception {
        JSONObject r = new JSONObject();
        for (String field : fields) r.put(field, f.getOrDefault(field, ""));
        return r;
    }

    /** The numbers of a date-time text, as a date-time column compares them: "2026-1-15 9:5:3" and "2026-01-15 09:05:03" match. */
    private static List<Integer> dateParts(String date) {
        List<Integer> parts = new ArrayList<>();
        for (String p : date.trim().split("\\D+")) {
            if (!p.isEmpty()) parts.add(num(p));
        }
        return parts;
    }

    private static JSONObject ok(Object data) throws Exception {
        return ok(data, null);
    }

    private static JSONObject ok(Object data, String message) throws Exception {
        JSONObject log = new JSONObject().put("success", "1");
        if (message != null) log.put("message", message);
        JSONObject answer = new JSONObject().put("log", log);
        if (data != null) answer.put("data", data);
        return answer;
    }

    private static JSONObject fail(String message) throws Exception {
        return new JSONObject().put("log", new JSONObject().put("success", "0").put("message", message));
    }

    private static String failText(String message) {
        try {
            return fail(message).toString();
        } catch (Exception e) {
            return "{\"log\":{\"success\":\"0\"}}";
        }
    }
}
