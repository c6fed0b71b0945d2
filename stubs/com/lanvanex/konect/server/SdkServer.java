// Stand-in for the SDK's server: answers GETs by path from the data file (or 404), registers devices, keeps tags.
package com.lanvanex.konect.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import org.json.JSONObject;

public class SdkServer implements HttpHandler {

    private static JSONObject data;

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(args[1])), "UTF-8"));
        server.createContext("/", new SdkServer());
        server.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestURI().toString().substring(1);
        JSONObject answer = data.optJSONObject(request);
        try {
            if (request.equals("register")) {
                answer = new JSONObject().put("registration_id", "device-" + data.length());
                data.put(answer.getString("registration_id"), new JSONObject());
            } else if (request.equals("tags")) {
                JSONObject tag = new JSONObject(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
                answer = data.getJSONObject(tag.getString("registration_id")).put(tag.getString("name"), tag.get("value"));
                System.out.println("tags " + tag.getString("registration_id") + " " + answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] bytes = String.valueOf(answer).getBytes("UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
