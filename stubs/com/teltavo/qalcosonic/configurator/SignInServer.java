package com.teltavo.qalcosonic.configurator;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

/**
 * Stand-in for the web API's sign-in service, a server the project can't have here: a small HTTP
 * server on 127.0.0.1 that answers GET authorization/roles/{userName} with Basic auth. A known user
 * with the right password gets 200 and the user's name and roles as JSON, anything else 401 and a
 * short text. The users come from a properties file: user name = password:role,role.
 */
public class SignInServer {
    private final HttpServer server;
    private final Properties users;

    public SignInServer(int port, Properties users) throws IOException {
        this.users = users;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/authorization/roles/", this::roles);
        server.start();
    }

    /**
     * What the app's webApi.baseUrl property takes to reach this server.
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    static Properties load(String path) throws IOException {
        Properties users = new Properties();
        try (FileInputStream in = new FileInputStream(path)) {
            users.load(in);
        }
        return users;
    }

    private void roles(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/api/authorization/roles/".length());
        String entry = users.getProperty(name);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if ("GET".equals(exchange.getRequestMethod()) && entry != null && auth != null && auth.startsWith("Basic ")) {
            String given = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            String password = entry.substring(0, entry.indexOf(':'));
            if (given.equals(name + ":" + password)) {
                JsonObject user = new JsonObject();
                user.addProperty("userName", name);
                JsonArray roles = new JsonArray();
                for (String role : entry.substring(entry.indexOf(':') + 1).split(",")) {
                    roles.add(role.trim());
                }
                user.add("roles", roles);
                send(exchange, 200, "application/json", user.toString());
                return;
            }
        }
        send(exchange, 401, "text/plain", "Wrong user name or password");
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Starts the server with stubs/users.properties: the port is the first argument, 3000 when
     * none is given.
     */
    public static void main(String[] args) throws IOException {
        SignInServer server = new SignInServer(args.length > 0 ? Integer.parseInt(args[0]) : 3000, load("stubs/users.properties"));
        System.out.println("Sign-in stand-in at " + server.baseUrl());
    }
}
