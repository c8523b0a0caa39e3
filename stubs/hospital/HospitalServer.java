/*
 * Stand-in of the hospital's server (api.aspx), which can't be had here: a small working
 * replacement written from HospitalFinal's callers (Api and its four activities) alone. Each reply
 * is computed from data.txt beside this file and from what earlier calls changed.
 *
 * Start it from the project's root: java stubs/hospital/HospitalServer.java <port>
 * It listens on 127.0.0.1 only. -Dhospital.version=<v> sets the app version that login asks for
 * (default 1.7).
 */
package hospital;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class HospitalServer {
    private static final List<String> SERVICES = Arrays.asList("referenced", "transport", "dentist");
    private static final String[] SERVICE_NAMES = {"درمانگاه ارجاعی", "درمانگاه ترابری", "دندانپزشکی"};

    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<>();
    // kind (department, doctor, date, booking) -> index -> the fields of data.txt after the index
    private final Map<String, Map<Integer, String[]>> rows = new HashMap<>();
    // session cookie -> username
    private final Map<String, String> sessions = new HashMap<>();
    private int lastBooking;

    public HospitalServer(int port) throws IOException {
        for (String kind : Arrays.asList("department", "doctor", "date", "booking")) {
            rows.put(kind, new TreeMap<>());
        }
        for (String line : Files.readAllLines(Paths.get("stubs/hospital/data.txt"), UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) {
                continue;
            }
            String[] fields = line.split(" \\| ");
            if (fields[0].equals("user")) {
                passwords.put(fields[1], fields[2]);
            } else {
                rows.get(fields[0]).put(Integer.parseInt(fields[1]), Arrays.copyOfRange(fields, 2, fields.length));
            }
        }
        for (int booking : rows.get("booking").keySet()) {
            lastBooking = Math.max(lastBooking, booking);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api.aspx", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        HospitalServer server = new HospitalServer(Integer.parseInt(args[0]));
        System.out.println("hospital server stand-in: http://127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            Map<String, String> params = decode(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            reply = answer(exchange, decode(exchange.getRequestURI().getRawQuery()).get("api"), params);
        } catch (RuntimeException e) {
            reply = message("error", "درخواست نامعتبر است");
        }
        byte[] body = reply.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String answer(HttpExchange exchange, String api, Map<String, String> params) {
        if ("login".equals(api)) {
            String user = params.get("username");
            if (user == null || !passwords.containsKey(user) || !passwords.get(user).equals(params.get("password"))) {
                return message("error", "نام کاربری یا رمز عبور اشتباه است");
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, user);
            exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
            return "{\"result\":\"ok\",\"Version\":" + System.getProperty("hospital.version", "1.7") + "}";
        }
        String user = sessions.get(session(exchange));
        if (user == null) {
            return message("fatalError", "لطفا دوباره وارد برنامه شوید");
        }
        if (api.equals("history")) {
            return history(user);
        }
        if (api.equals("remove")) {
            Map<Integer, String[]> bookings = rows.get("booking");
            int index = Integer.parseInt(params.get("index"));
            String[] booking = bookings.get(index);
            if (booking == null || !booking[0].equals(user)) {
                return message("error", "نوبتی با این شماره برای شما ثبت نشده است");
            }
            bookings.remove(index);
            return "{\"result\":\"ok\"}";
        }
        for (String service : SERVICES) {
            if (api.startsWith(service)) {
                switch (api.substring(service.length())) {
                    case "Departments":
                        return list(service, "department", null);
                    case "Doctors":
                        return list(service, "doctor", params.get("depIndex"));
                    case "Dates":
                        return list(service, "date", params.get("docIndex"));
                    case "Register":
                        return register(service, user, Integer.parseInt(params.get("docDateIndex")));
                }
            }
        }
        return message("error", "درخواست نامعتبر است");
    }

    // The rows of a kind in a service, under the given department or doctor (any for null); dates
    // only where they can still be booked, each with its free places.
    private String list(String service, String kind, String parent) {
        StringBuilder list = new StringBuilder();
        for (Map.Entry<Integer, String[]> row : rows.get(kind).entrySet()) {
            String[] fields = row.getValue();
            if (!service.equals(serviceOf(kind, row.getKey())) || parent != null && !fields[0].equals(parent)) {
                continue;
            }
            if (!kind.equals("date")) {
                item(list, fields[1], row.getKey(), null);
            } else if (open(fields)) {
                item(list, day(fields) + " - ظرفیت خالی: " + free(row.getKey()), row.getKey(), null);
            }
        }
        return "{\"result\":\"ok\",\"List\":[" + list + "]}";
    }

    private String register(String service, String user, int date) {
        String[] fields = rows.get("date").get(date);
        if (fields == null || !service.equals(serviceOf("date", date)) || !open(fields)) {
            return message("error", "این نوبت قابل رزرو نیست");
        }
        for (String[] booking : rows.get("booking").values()) {
            if (booking[0].equals(user) && Integer.parseInt(booking[1]) == date) {
                return message("error", "شما قبلا این نوبت را رزرو کرده اید");
            }
        }
        if (free(date) <= 0) {
            return message("error", "ظرفیت این نوبت تکمیل شده است");
        }
        rows.get("booking").put(++lastBooking, new String[]{user, "" + date});
        return "{\"result\":\"ok\"}";
    }

    // State 1: the clinic cancelled the date; 3: the date has passed; 0: the booking stands.
    private String history(String user) {
        StringBuilder list = new StringBuilder();
        for (Map.Entry<Integer, String[]> booking : rows.get("booking").entrySet()) {
            if (!booking.getValue()[0].equals(user)) {
                continue;
            }
            int date = Integer.parseInt(booking.getValue()[1]);
            String[] fields = rows.get("date").get(date);
            String doctor = rows.get("doctor").get(Integer.parseInt(fields[0]))[1];
            String service = SERVICE_NAMES[SERVICES.indexOf(serviceOf("date", date))];
            int state = fields.length > 3 ? 1 : Integer.parseInt(fields[1]) < 0 ? 3 : 0;
            item(list, service + " - " + doctor + " - " + day(fields), booking.getKey(), state);
        }
        return "{\"result\":\"ok\",\"List\":[" + list + "]}";
    }

    private String serviceOf(String kind, int index) {
        String[] fields = rows.get(kind).get(index);
        if (fields == null) {
            return null;
        }
        return kind.equals("department") ? fields[0]
                : serviceOf(kind.equals("date") ? "doctor" : "department", Integer.parseInt(fields[0]));
    }

    private static boolean open(String[] date) {
        return Integer.parseInt(date[1]) >= 0 && date.length < 4;
    }

    private int free(int date) {
        int free = Integer.parseInt(rows.get("date").get(date)[2]);
        for (String[] booking : rows.get("booking").values()) {
            if (Integer.parseInt(booking[1]) == date) {
                free--;
            }
        }
        return free;
    }

    private static String day(String[] date) {
        return LocalDate.now().plusDays(Integer.parseInt(date[1])).toString();
    }

    private static void item(StringBuilder list, String name, int index, Integer state) {
        list.append(list.length() == 0 ? "{" : ",{").append("\"Name\":").append(quote(name)).append(",\"Index\":").append(index);
        list.append(state == null ? "}" : ",\"State\":" + state + "}");
    }

    private static String message(String result, String message) {
        return "{\"result\":\"" + result + "\",\"message\":" + quote(message) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String session(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String cookie : header.split(";\\s*")) {
                if (cookie.startsWith("SESSION=")) {
                    return cookie.substring("SESSION=".length());
                }
            }
        }
        return null;
    }

    private static Map<String, String> decode(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], UTF_8) : "");
        }
        return params;
    }
}
