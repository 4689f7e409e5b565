/*
 * Stand-in for the company's attendance server and for the app's store page, which can't be had
 * here: an HTTPS server on 127.0.0.1 that answers every endpoint the app calls, over the
 * hand-editable data file given as its first argument (re-read when it changes). What the app
 * sends (devices, marks, photos, employee changes) is kept in memory, photos in the folder given
 * as the second argument; each mark and photo received is printed as one line.
 *
 * Run: java AttendServer.java DATAFILE FOLDER KEYSTORE PASSWORD [PORT]   (stubs/server/run.sh)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AttendServer {
    static class Account { String user, password, projects; int limit; List<String[]> projectList = new ArrayList<>(); }
    static class Employee { String id, name, pin, tag, iris; int status; }
    static class Device { String id, account, token, name; }

    static Path dataFile, folder;
    static long loadedAt = -1;
    static String version = "1.0";
    static Map<String, Account> accounts = new HashMap<>();
    static Map<String, Employee> employees = new LinkedHashMap<>();
    static Map<String, Device> devices = new HashMap<>();
    /** Employee changes sent by devices: id to {status, tag id}, kept over re-reads. */
    static Map<String, String[]> sentChanges = new HashMap<>();
    static List<String> marks = new ArrayList<>();
    static int nextDevice = 1001;

    public static void main(String[] args) throws Exception {
        dataFile = Paths.get(args[0]);
        folder = Paths.get(args[1]);
        Files.createDirectories(folder.resolve("photos"));
        char[] password = args[3].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(args[2]), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        int port = args.length > 4 ? Integer.parseInt(args[4]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", AttendServer::handle);
        server.start();
        System.out.println("attendance server stand-in on 127.0.0.1:" + port + " over " + dataFile);
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        try {
            load();
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/store/apps/details")) {
                send(ex, 200, "<html><body><h1>mACCESS</h1><div itemprop=\"softwareVersion\"> " + version
                        + " </div></body></html>");
            } else if (path.equals("/attend/admin/attendanceLogs/uploadfile")) {
                send(ex, upload(ex, body), "");
            } else {
                Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
                String answer = answer(path, form);
                send(ex, answer == null ? 404 : 200, answer == null ? "" : answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "");
        }
    }

    static String answer(String path, Map<String, String> form) throws Exception {
        Device device = devices.get(form.get("deviceid"));
        switch (path) {
            case "/attend":
                return "OK";
            case "/attend/admin/users/xmllogin.xml":
                return login(form);
            case "/attend/admin/users/xmlforcesync.xml":
            case "/attend/admin/users/xmlemployeelist.xml":
                return device == null ? msg("F", "") : msg("S", employeeXml());
            case "/attend/admin/Userxml/xmlgetprojects":
                if (device == null) {
                    return "<response><valid>0</valid><msg>Invalid device</msg></response>";
                }
                StringBuilder projects = new StringBuilder();
                Account account = accounts.get(device.account);
                if (account != null && account.projects.equals("1")) {
                    for (String[] p : account.projectList) {
                        projects.append("<project><id>").append(p[0]).append("</id><name>").append(esc(p[1])).append("</name></project>");
                    }
                }
                return "<response><valid>1</valid><msg>Projects found</msg>" + projects + "</response>";
            case "/attend/admin/attendanceLogs/xmlattendancelog.xml":
                return attendance(form.get("xmldata"));
            case "/attend/admin/users/xmlsendemployeelist.xml":
                return employeeChanges(form.get("xmldata"));
            default:
                return null;
        }
    }

    static String login(Map<String, String> form) {
        String user = form.get("username"), password = form.get("password"), deviceid = form.get("deviceid");
        if (user == null || password == null || deviceid == null) {
            return msg("IP", "");
        }
        Device device;
        if (deviceid.equals("0")) {
            String error = checkUser(user, password);
            if (error != null) {
                return msg(error, "");
            }
            long used = devices.values().stream().filter(d -> d.account.equals(user)).count();
            if (used >= accounts.get(user).limit) {
                return msg("LO", "");
            }
            device = new Device();
            device.id = Integer.toString(nextDevice++);
            device.account = user;
            device.name = form.get("dvcname");
            devices.put(device.id, device);
            device.token = UUID.randomUUID().toString();
        } else {
            device = devices.get(deviceid);
            if (device == null) {
                return msg("ID", "");
            }
            if (user.isEmpty() && password.isEmpty()) {
                if (!device.token.equals(form.get("token"))) {
                    return msg("TE", "");
                }
            } else {
                String error = checkUser(user, password);
                if (error != null) {
                    return msg(error, "");
                }
                device.token = UUID.randomUUID().toString();
            }
        }
        return msg("S", "<token>" + device.token + "</token><deviceid>" + device.id + "</deviceid><isproject>"
                + accounts.get(device.account).projects + "</isproject>");
    }

    static String checkUser(String user, String password) {
        Account account = accounts.get(user);
        return account == null ? "IU" : account.password.equals(password) ? null : "IPW";
    }

    static String attendance(String xml) throws Exception {
        Element root = parse(xml);
        Device device = devices.get(text(root, "deviceid"));
        if (device == null) {
            return msg("F", "");
        }
        NodeList list = root.getElementsByTagName("Employee");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            String mark = "mark device=" + device.id + " employee=" + text(e, "id") + " time=" + text(e, "time")
                    + " mode=" + text(e, "mode") + " entry=" + text(e, "entry") + " project=" + text(e, "projectid")
                    + " lat=" + text(e, "lat") + " long=" + text(e, "long")
                    + " photo=" + (text(e, "photoname") != null ? text(e, "photoname") : text(e, "photo"));
            marks.add(mark);
            System.out.println(mark);
        }
        return msg("S", "");
    }

    static String employeeChanges(String xml) throws Exception {
        Element root = parse(xml);
        if (!devices.containsKey(text(root, "deviceid"))) {
            return msg("F", "");
        }
        NodeList list = root.getElementsByTagName("Employee");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            if (text(e, "empid") != null) {
                sentChanges.put(text(e, "empid"), new String[]{text(e, "datastatus"), text(e, "tagid")});
                System.out.println("employee change " + text(e, "empid") + " status=" + text(e, "datastatus"));
            }
        }
        loadedAt = -1;
        load();
        return msg("S", "");
    }

    static int upload(HttpExchange ex, byte[] body) throws IOException {
        String name = ex.getRequestHeaders().getFirst("uploaded_file");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n");
        int end = text.lastIndexOf("\r\n--");
        if (name == null || start < 0 || end < start) {
            return 400;
        }
        Path file = folder.resolve("photos").resolve(Paths.get(name).getFileName());
        Files.write(file, java.util.Arrays.copyOfRange(body, start + 4, end));
        System.out.println("photo " + file.getFileName() + " " + (end - start - 4) + " bytes");
        return 200;
    }

    static String employeeXml() {
        StringBuilder xml = new StringBuilder();
        for (Employee e : employees.values()) {
            xml.append("<Employee><empid>").append(esc(e.id)).append("</empid><name>").append(esc(e.name))
                    .append("</name><pin>").append(esc(e.pin)).append("</pin><datastatus>").append(e.status)
                    .append("</datastatus><pinstatus>").append(e.pin.isEmpty() ? 0 : 1)
                    .append("</pinstatus><qrstatus>1</qrstatus><nfcstatus>").append(e.tag.isEmpty() ? 0 : 1)
                    .append("</nfcstatus><tagid>").append(esc(e.tag)).append("</tagid><irisstatus>")
                    .append(e.iris.isEmpty() ? 0 : 1).append("</irisstatus><iristemplate>").append(esc(e.iris))
                    .append("</iristemplate></Employee>");
        }
        return xml.toString();
    }

    /** Reads the data file again when it changed since the last read. */
    static void load() throws IOException {
        long modified = Files.getLastModifiedTime(dataFile).toMillis();
        if (modified == loadedAt) {
            return;
        }
        loadedAt = modified;
        Map<String, Account> newAccounts = new HashMap<>();
        employees.clear();
        for (String line : Files.readAllLines(dataFile)) {
            String[] f = line.trim().split("\\s*\\|\\s*");
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            switch (f[0]) {
                case "version":
                    version = f[1];
                    break;
                case "account":
                    Account a = new Account();
                    a.user = f[1];
                    a.password = f[2];
                    a.limit = Integer.parseInt(f[3]);
                    a.projects = f[4];
                    newAccounts.put(a.user, a);
                    break;
                case "project":
                    newAccounts.get(f[1]).projectList.add(new String[]{f[2], f[3]});
                    break;
                case "employee":
                    Employee e = new Employee();
                    e.id = f[1];
                    e.name = f[2];
                    e.pin = f[3];
                    e.tag = f[4];
                    e.iris = f.length > 6 ? f[5] : "";
                    e.status = Integer.parseInt(f[f.length - 1]);
                    String[] change = sentChanges.get(e.id);
                    if (change != null) {
                        e.status = Integer.parseInt(change[0]);
                        e.tag = change[1] != null ? change[1] : e.tag;
                    }
                    employees.put(e.id, e);
                    break;
                default:
                    System.out.println("data file: unknown line " + line);
            }
        }
        accounts = newAccounts;
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }

    static String msg(String msg, String rest) {
        return "<response><msg>" + msg + "</msg>" + rest + "</response>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("<html") ? "text/html" : "text/xml");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
