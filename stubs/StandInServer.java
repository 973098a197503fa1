/*
 * A stand-in for the app's backend and its point server, which can't be had here. From the project's
 * root, `java stubs/StandInServer.java [version url is_force]` listens on the ports of the base URL
 * settings in src/main/res/values/strings.xml, prints each request, and answers with the JSON that
 * NetResultBean reads. The arguments are what /upgrade offers. Accounts and orders live in memory.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ports go into a sorted set, so a base and a point URL on the same port open only one listener.
 * Every listener uses one static synchronized handler, so requests run one at a time against the
 * shared accounts, orders and upgrade arguments. Query fields and form-body fields merge into one
 * map, and a body value overwrites a query value of the same name. Every reply is sent with HTTP
 * 200, and only the JSON status field carries the outcome.
 */
public class StandInServer {
    private static final Map<String, String> accounts = new HashMap<>();
    // the order_sn of each order that /pay/order issued
    private static final Set<String> orders = new HashSet<>();
    private static String[] upgrade;

    public static void main(String[] args) throws IOException {
        upgrade = args;
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), StandardCharsets.UTF_8);
        Matcher matcher = Pattern.compile("name=\"(?:base|point)_url\"[^>]*>https?://[^:/<]+:(\\d+)").matcher(strings);
        TreeSet<Integer> ports = new TreeSet<>();
        while (matcher.find()) {
            ports.add(Integer.parseInt(matcher.group(1)));
        }
        for (int port : ports) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", StandInServer::handle);
            server.start();
            System.out.println("stand-in server listening on port " + port);
        }
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> fields = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), fields);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), fields);
        System.out.println(exchange.getRequestMethod() + " " + path + " productId=" + exchange.getRequestHeaders().getFirst("productId")
                + " versionCode=" + exchange.getRequestHeaders().getFirst("versionCode") + " " + fields);

        String reply;
        switch (path) {
            case "/user/register":
                String email = fields.getOrDefault("email", "");
                if (email.isEmpty()) {
                    reply = result(400, "email is empty", "");
                } else if (accounts.containsKey(email)) {
                    reply = result(300, "account already registered", "");
                } else {
                    accounts.put(email, fields.get("password"));
                    reply = result(200, "registered", "");
                }
                break;
            case "/user/login":
                String account = fields.get("account");
                boolean custom = "1".equals(fields.get("account_type"));
                if (custom && (account == null || !accounts.containsKey(account)
                        || !accounts.get(account).equals(fields.get("password")))) {
                    reply = result(401, "wrong account or password", "");
                } else {
                    reply = result(200, "logged in", "");
                }
                break;
            case "/pay/order":
                String orderSn = "SN" + (orders.size() + 1) + "-" + fields.get("productId");
                orders.add(orderSn);
                reply = result(200, "order created", ",\"order_sn\":" + quote(orderSn));
                break;
            case "/pay/callback":
                // The stand-in can't check a purchase with the store, so it never answers paid.
                reply = orders.contains(fields.get("order_sn")) ? result(300, "not paid", "")
                        : result(404, "unknown order", "");
                break;
            case "/upgrade":
                reply = upgrade.length < 3 ? result(200, "no update", ",\"data\":{\"version\":0}")
                        : result(200, "update", ",\"data\":{\"version\":" + Integer.parseInt(upgrade[0])
                        + ",\"url\":" + quote(upgrade[1]) + ",\"is_force\":" + Integer.parseInt(upgrade[2]) + "}");
                break;
            case "/user/silentlogin":
            case "/pay/error":
            case "/UploadError":
            case "/ChaoticCollegeSG/pb.txt":
                reply = result(200, "ok", "");
                break;
            default:
                reply = result(404, "no such path", "");
        }
        System.out.println("  -> " + reply);
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String form, Map<String, String> fields) {
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] nameValue = pair.split("=", 2);
                fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
    }

    private static String result(int status, String msg, String more) {
        return "{\"status\":" + status + ",\"msg\":" + quote(msg) + more + "}";
    }

    private static String quote(String text) {
        return "\"" + String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
