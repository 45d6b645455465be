/*
 * Stand-in for the university's server, which can't be had here: a small HTTP server on loopback
 * that answers the app's paths from the data in univer.json, computing each answer from the
 * request. Start it with `main PORT`, or in-process with start(0) on a free port.
 */
package univer.stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    /** A live session: the university and the student it belongs to. */
    private static final class Session {
        final String univer;
        final String login;
        final String auth;

        Session(String univer, String login) {
            this.univer = univer;
            this.login = login;
            this.auth = UUID.randomUUID().toString().replace("-", "");
        }
    }

    /** One HTTP request and its answer; header names go out exactly as written. */
    private static final class Exchange {
        String method;
        URI uri;
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body = new byte[0];
        final List<String> responseHeaders = new ArrayList<>();
        OutputStream out;
    }

    private final JSONObject data;
    private final ServerSocket server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private StubServer(int port) throws IOException {
        data = loadData();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "univer-stub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread worker = new Thread(() -> serve(socket), "univer-stub-request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            Exchange ex = new Exchange();
            String[] request = line(in).split(" ");
            ex.method = request[0];
            ex.uri = URI.create(request[1]);
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                ex.headers.merge(header.substring(0, colon).trim(), header.substring(colon + 1).trim(), (a, b) -> a + "; " + b);
            }
            ex.body = in.readNBytes(Integer.parseInt(ex.headers.getOrDefault("Content-Length", "0")));
            ex.out = s.getOutputStream();
            handle(ex);
        } catch (IOException | RuntimeException ignored) {
            // the client went away or sent something that is not HTTP
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
            if (c != '\r') line.write(c);
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = start(Integer.parseInt(args[0]));
        System.out.println("University server stand-in at " + stub.address());
    }

    /** The fixed address the app asks first, e.g. "http://127.0.0.1:8080/". */
    public String address() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private static JSONObject loadData() throws IOException {
        try (InputStream in = StubServer.class.getClassLoader().getResourceAsStream("univer.json")) {
            if (in == null) throw new IOException("univer.json is not on the class path");
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(Exchange ex) throws IOException {
        try {
            Map<String, String> params = params(ex);
            String path = ex.uri.getPath().substring(1);
            if (path.startsWith("u/")) {
                String univer = path.substring(2, path.indexOf('/', 2));
                route(ex, univer, path.substring(path.indexOf('/', 2) + 1), params);
            } else if (path.equals("user/getUniversNew/")) {
                json(ex, ok(universities()));
            } else if (path.equals("user/getUniver/")) {
                JSONObject univer = univer(params.get("id"));
                if (univer == null) send(ex, 404, "text/plain", new byte[0], null);
                else send(ex, 200, "text/plain; charset=utf-8", bytes(base(params.get("id"))), null);
            } else {
                send(ex, 404, "text/plain", new byte[0], null);
            }
        } catch (JSONException e) {
            send(ex, 500, "text/plain", bytes(e.toString()), null);
        }
    }

    private void route(Exchange ex, String univer, String path, Map<String, String> params)
            throws IOException, JSONException {
        Session session = session(ex, univer);
        if (path.equals("user/getResources/")) {
            json(ex, ok(resources()));
            return;
        }
        if (path.equals("user/login/")) {
            login(ex, univer, params, session);
            return;
        }
        if (path.equals("user/logout/")) {
            if (session != null) sessions.values().remove(session);
            json(ex, ok(new JSONArray()));
            return;
        }
        JSONObject student = session == null ? null : student(univer, session.login);
        if (path.startsWith("ssc/")) {
            services(ex, univer, path, student, params);
            return;
        }
        if (student == null) {
            json(ex, new JSONObject().put("code", 3));
            return;
        }
        if (path.startsWith("student/umkd/get/")) {
            download(ex, student, path.substring("student/umkd/get/".length()).split("/"));
            return;
        }
        switch (path) {
            case "student/photo/":
                send(ex, 200, "image/png", Base64.getDecoder().decode(student.getString("photo")), null);
                return;
            case "student/profile/":
                json(ex, ok(student.getJSONArray("profile")));
                return;
            case "student/semesterInfo/":
                json(ex, new JSONObject().put("code", 0).put("data", semesterInfo(student)));
                return;
            case "student/news/":
                json(ex, ok(news(univer, params.get("page"))));
                return;
            case "student/schedule/":
                json(ex, ok(list(semester(student, params), "lessons", params.get("day"))));
                return;
            case "student/examSchedule/":
                json(ex, ok(list(semester(student, params), "exams", null)));
                return;
            case "student/midtermSchedule/":
                json(ex, ok(list(semester(student, params), "midterms", null)));
                return;
            case "student/attestation/":
                json(ex, ok(attestation(student, params)));
                return;
            case "student/attendanceNew/":
                json(ex, ok(attendance(semester(student, params))));
                return;
            case "student/attendanceFullNew/":
                json(ex, ok(attendanceFull(semester(student, params), params.get("groupInfo"))));
                return;
            case "student/umkd2/":
                json(ex, ok(umkd(semester(student, params), univer)));
                return;
            case "student/umkdFull/":
                json(ex, ok(umkdFull(semester(student, params), params.get("subjectId"))));
                return;
            default:
                send(ex, 404, "text/plain", new byte[0], null);
        }
    }

    // ---------------------------------------------------------------- the fixed address

    private JSONArray universities() throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray all = data.getJSONArray("universities");
        for (int i = 0; i < all.length(); i++)
            out.put(new JSONObject().put("univer", all.getJSONObject(i).getString("name") + "_" + all.getJSONObject(i).getString("id")));
        return out;
    }

    private JSONArray resources() throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray languages = data.getJSONArray("languages");
        for (int i = 0; i < languages.length(); i++) {
            JSONObject language = languages.getJSONObject(i);
            JSONArray texts = new JSONArray();
            JSONObject map = language.getJSONObject("texts");
            for (Iterator<String> it = map.keys(); it.hasNext(); ) {
                String key = it.next();
                texts.put(new JSONObject().put("text", key + "%" + map.getString(key)));
            }
            out.put(new JSONObject().put("lang", language.getString("lang"))
                    .put("culture", language.getString("culture")).put("resources", texts));
        }
        return out;
    }

    private JSONObject univer(String id) throws JSONException {
        JSONArray all = data.getJSONArray("universities");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
        return null;
    }

    private String base(String univer) {
        return address() + "u/" + univer + "/";
    }

    // ---------------------------------------------------------------- sessions

    private Session session(Exchange ex, String univer) {
        Map<String, String> cookies = new HashMap<>();
        for (String part : ex.headers.getOrDefault("Cookie", "").split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
        Session session = sessions.get(String.valueOf(cookies.get("ASP.NET_SessionId")));
        if (session == null || !session.univer.equals(univer) || !session.auth.equals(cookies.get(".ASPXAUTH"))
                || !session.login.equals(cookies.get("user_login")))
            return null;
        return session;
    }

    private void login(Exchange ex, String univer, Map<String, String> params, Session current)
            throws IOException, JSONException {
        String login = params.get("login");
        JSONObject student = student(univer, login);
        if (student == null || !student.getString("password").equals(params.get("password"))) {
            json(ex, new JSONObject().put("code", 2).put("message", "Wrong login or password"));
            return;
        }
        if (current != null && current.login.equals(login)) {
            json(ex, new JSONObject().put("code", 1).put("message", "Already logged in"));
            return;
        }
        String id = UUID.randomUUID().toString();
        Session session = new Session(univer, login);
        sessions.put(id, session);
        ex.responseHeaders.add("Set-Cookie: user_login=" + login + "; path=/");
        ex.responseHeaders.add("Set-Cookie: .ASPXAUTH=" + session.auth + "; path=/; HttpOnly");
        ex.responseHeaders.add("Set-Cookie: ASP.NET_SessionId=" + id + "; path=/; HttpOnly");
        json(ex, ok(new JSONArray()));
    }

    private JSONObject student(String univer, String login) throws JSONException {
        JSONObject u = univer(univer);
        if (u == null || login == null) return null;
        JSONArray students = u.getJSONArray("students");
        for (int i = 0; i < students.length(); i++)
            if (students.getJSONObject(i).getString("login").equals(login)) return students.getJSONObject(i);
        return null;
    }

    // ---------------------------------------------------------------- semesters

    /** The student's semesters are listed oldest first; the last is the current one. */
    private JSONObject semesterInfo(JSONObject student) throws JSONException {
        JSONArray semesters = student.getJSONArray("semesters");
        JSONObject current = semesters.getJSONObject(semesters.length() - 1);
        return new JSONObject().put("semestersCount", semesters.length())
                .put("currentSemester", current.getInt("semester")).put("currentYear", current.getInt("year"));
    }

    private int semesterIndex(JSONObject student, Map<String, String> params) throws JSONException {
        JSONArray semesters = student.getJSONArray("semesters");
        if (params.containsKey("year") && params.containsKey("semester")) {
            for (int i = 0; i < semesters.length(); i++)
                if (String.valueOf(semesters.getJSONObject(i).getInt("year")).equals(params.get("year"))
                        && String.valueOf(semesters.getJSONObject(i).getInt("semester")).equals(params.get("semester")))
                    return i;
            return -1;
        }
        // test=test, or no period at all: the current semester
        return semesters.length() - 1;
    }

    private JSONObject semester(JSONObject student, Map<String, String> params) throws JSONException {
        int index = semesterIndex(student, params);
        return index < 0 ? new JSONObject() : student.getJSONArray("semesters").getJSONObject(index);
    }

    /** A list of the semester, or, with a key inside it, the list under that key (a day). */
    private JSONArray list(JSONObject semester, String name, String key) throws JSONException {
        Object value = semester.opt(name);
        if (key != null) value = value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    // ---------------------------------------------------------------- screens

    private JSONArray news(String univer, String page) throws JSONException {
        JSONArray all = univer(univer).getJSONArray("news");
        int size = 20;
        int first = (Integer.parseInt(page == null ? "1" : page) - 1) * size;
        JSONArray out = new JSONArray();
        for (int i = first; i < Math.min(first + size, all.length()); i++)
            out.put(all.getJSONObject(i));
        return out;
    }

    /** Subjects, then the totals (credits and credit-weighted GPA), then the course. */
    private JSONArray attestation(JSONObject student, Map<String, String> params) throws JSONException {
        int index = semesterIndex(student, params);
        JSONArray subjects = index < 0 ? new JSONArray() : list(student.getJSONArray("semesters").getJSONObject(index), "attestation", null);
        JSONArray out = new JSONArray();
        int credits = 0;
        double points = 0;
        for (int i = 0; i < subjects.length(); i++) {
            JSONObject subject = subjects.getJSONObject(i);
            out.put(subject);
            credits += subject.getInt("credit");
            points += subject.getInt("credit") * subject.getDouble("GPA");
        }
        if (subjects.length() > 0)
            out.put(new JSONObject().put("credits", credits).put("gpa", Math.round(points / credits * 100) / 100.0));
        int count = Math.max(index, 0) + 1;
        out.put(new JSONObject().put("course", (count + 1) / 2).put("semestersCount", count));
        return out;
    }

    /** Per subject: its names and group, then one entry per term with the term's sum of marks. */
    private JSONArray attendance(JSONObject semester) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray subjects = list(semester, "attendance", null);
        JSONArray terms = data.getJSONArray("terms");
        for (int i = 0; i < subjects.length(); i++) {
            JSONObject subject = subjects.getJSONObject(i);
            JSONArray row = new JSONArray().put(new JSONObject().put("name_1", subject.getString("name_1"))
                    .put("name_2", subject.getString("name_2")).put("name_3", subject.getString("name_3"))
                    .put("groupInfo", subject.getString("groupInfo")));
            for (int t = 0; t < terms.length(); t++) {
                String control = terms.getJSONObject(t).getString("control");
                int sum = 0;
                JSONArray types = subject.getJSONArray("types");
                for (int k = 0; k < types.length(); k++) {
                    JSONArray marks = types.getJSONObject(k).getJSONObject("marks").optJSONArray(control);
                    for (int m = 0; marks != null && m < marks.length(); m++)
                        sum += marks.getJSONObject(m).getInt("mark");
                }
                row.put(new JSONObject().put("name", terms.getJSONObject(t).getString("name"))
                        .put("control", control).put("sum", String.valueOf(sum)));
            }
            out.put(row);
        }
        return out;
    }

    /** One "t" entry per education type ("type_teacher"), then each type's marks by term. */
    private JSONArray attendanceFull(JSONObject semester, String groupInfo) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray subjects = list(semester, "attendance", null);
        JSONArray terms = data.getJSONArray("terms");
        for (int i = 0; i < subjects.length(); i++) {
            if (!subjects.getJSONObject(i).getString("groupInfo").equals(groupInfo)) continue;
            JSONArray types = subjects.getJSONObject(i).getJSONArray("types");
            for (int k = 0; k < types.length(); k++)
                out.put(new JSONObject().put("t", types.getJSONObject(k).getString("type") + "_" + types.getJSONObject(k).getString("teacher")));
            for (int k = 0; k < types.length(); k++) {
                JSONObject marks = new JSONObject();
                for (int t = 0; t < terms.length(); t++) {
                    String control = terms.getJSONObject(t).getString("control");
                    JSONArray given = types.getJSONObject(k).getJSONObject("marks").optJSONArray(control);
                    marks.put(control, given == null ? new JSONArray() : given);
                }
                out.put(marks);
            }
        }
        return out;
    }

    private JSONArray umkd(JSONObject semester, String univer) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray subjects = list(semester, "umkd", null);
        for (int i = 0; i < subjects.length(); i++) {
            JSONObject subject = subjects.getJSONObject(i);
            out.put(new JSONObject().put("id", subject.getString("id")).put("sname", subject.getString("sname"))
                    .put("type", subject.getString("type")).put("univer", base(univer)));
        }
        return out;
    }

    /** One array per teacher: the teacher, then the files; [[{notReged}]] or [[]] otherwise. */
    private JSONArray umkdFull(JSONObject semester, String subjectId) throws JSONException {
        JSONObject subject = umkdSubject(semester, subjectId);
        JSONArray out = new JSONArray();
        if (subject == null || !subject.optBoolean("registered", true)) {
            out.put(new JSONArray().put(new JSONObject().put("notReged", true)));
            return out;
        }
        JSONArray teachers = subject.getJSONArray("teachers");
        for (int i = 0; i < teachers.length(); i++) {
            JSONArray files = teachers.getJSONObject(i).getJSONArray("files");
            JSONArray row = new JSONArray().put(new JSONObject().put("teacher", teachers.getJSONObject(i).getString("teacher")));
            for (int f = 0; f < files.length(); f++) {
                JSONObject file = files.getJSONObject(f);
                row.put(new JSONObject().put("itemId", file.getString("itemId")).put("fname", file.getString("fname"))
                        .put("description", file.getString("description")).put("type", file.getString("type"))
                        .put("lang", file.getString("lang")).put("size", bytes(file.getString("content")).length + " B")
                        .put("date", file.getString("date")).put("count", String.valueOf(file.optInt("count"))));
            }
            out.put(row);
        }
        if (out.length() == 0) out.put(new JSONArray());
        return out;
    }

    private JSONObject umkdSubject(JSONObject semester, String subjectId) throws JSONException {
        JSONArray subjects = list(semester, "umkd", null);
        for (int i = 0; i < subjects.length(); i++)
            if (subjects.getJSONObject(i).getString("id").equals(subjectId)) return subjects.getJSONObject(i);
        return null;
    }

    /** umkd/get/{itemId}/{subjectId}/{year}/{semester}/: the file, counted as downloaded once more. */
    private void download(Exchange ex, JSONObject student, String[] parts) throws IOException, JSONException {
        Map<String, String> period = new HashMap<>();
        if (parts.length >= 4) {
            period.put("year", parts[2]);
            period.put("semester", parts[3]);
        }
        JSONObject subject = parts.length >= 4 ? umkdSubject(semester(student, period), parts[1]) : null;
        JSONArray teachers = subject == null ? new JSONArray() : subject.optJSONArray("teachers");
        for (int i = 0; teachers != null && i < teachers.length(); i++) {
            JSONArray files = teachers.getJSONObject(i).getJSONArray("files");
            for (int f = 0; f < files.length(); f++) {
                JSONObject file = files.getJSONObject(f);
                if (file.getString("itemId").equals(parts[0])) {
                    synchronized (file) {
                        file.put("count", file.optInt("count") + 1);
                    }
                    send(ex, 200, "application/octet-stream", bytes(file.getString("content")),
                            "attachment; filename=\"" + file.getString("fname") + "\"");
                    return;
                }
            }
        }
        send(ex, 404, "text/plain", new byte[0], null);
    }

    /**
     * The e-services page in the requested language, each service linking its form
     * (ssc/form/{n}/, served as a file); without a session, the sign-in page.
     */
    private void services(Exchange ex, String univer, String path, JSONObject student, Map<String, String> params)
            throws IOException, JSONException {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
        if (student == null) {
            html.append("<h1>Sign in</h1></body></html>");
            send(ex, 200, "text/html; charset=utf-8", bytes(html.toString()), null);
            return;
        }
        JSONArray services = data.getJSONArray("services");
        if (path.startsWith("ssc/form/")) {
            int n = Integer.parseInt(path.split("/")[2]);
            JSONObject service = n >= 1 && n <= services.length() ? services.getJSONObject(n - 1) : null;
            if (service == null) send(ex, 404, "text/plain", new byte[0], null);
            else send(ex, 200, "application/octet-stream", bytes(service.getString("form")),
                    "attachment; filename=\"form" + n + ".txt\"");
            return;
        }
        String culture = params.getOrDefault("culture", "ru-RU");
        html.append("<h1>").append(student.getString("login")).append("</h1><ul>");
        for (int i = 0; i < services.length(); i++) {
            JSONObject names = services.getJSONObject(i).getJSONObject("name");
            html.append("<li><a href=\"/u/").append(univer).append("/ssc/form/").append(i + 1).append("/\">")
                    .append(names.optString(culture, names.getString("ru-RU"))).append("</a></li>");
        }
        html.append("</ul></body></html>");
        send(ex, 200, "text/html; charset=utf-8", bytes(html.toString()), null);
    }

    // ---------------------------------------------------------------- HTTP

    private static Map<String, String> params(Exchange ex) {
        Map<String, String> params = new HashMap<>();
        for (String source : new String[]{ex.uri.getRawQuery(), new String(ex.body, StandardCharsets.UTF_8)}) {
            if (source == null || source.isEmpty()) continue;
            for (String pair : source.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("code", 0).put("data", data);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void json(Exchange ex, JSONObject body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", bytes(body.toString()), null);
    }

    private static void send(Exchange ex, int status, String type, byte[] body, String disposition) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n");
        head.append("Content-Type: ").append(type).append("\r\n");
        if (disposition != null) head.append("Content-Disposition: ").append(disposition).append("\r\n");
        for (String header : ex.responseHeaders) head.append(header).append("\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
        ex.out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        ex.out.write(body);
        ex.out.flush();
    }
}
