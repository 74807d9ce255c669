/*
 * Stand-in for the company's store server, which can't be had here: products.php, download.php
 * and the preview images, on 127.0.0.1, from the catalogue and files in stubs/store. It takes only
 * receipts that the billing stand-in issued.
 */
package com.valderex.care.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class StoreServer {

    private final File dir;
    private final JSONArray catalogue;
    private HttpServer server;
    private BillingStandIn billing;
    private String base;
    /* How the server answers: chunked (no announced length), and the content type of its JSON */
    public boolean chunked;
    public String jsonType = "application/json";

    public StoreServer(File dir) throws IOException, JSONException {
        this.dir = dir;
        catalogue = new JSONObject(read(new File(dir, "catalogue.json"))).getJSONArray("products");
    }

    /* The price of each product that the Play Store sells */
    public Map<String, String> prices() throws JSONException {
        Map<String, String> prices = new HashMap<>();
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject product = catalogue.getJSONObject(i);
            if (product.has("price")) {
                prices.put(product.getString("product_id"), product.getString("price"));
            }
        }
        return prices;
    }

    /* Starts serving on an ephemeral port and returns the server's address */
    public String start(BillingStandIn billing) throws IOException {
        this.billing = billing;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/products.php")) {
                products(exchange, request(exchange));
            } else if (path.equals("/download.php")) {
                download(exchange, request(exchange));
            } else {
                File image = new File(dir, path.substring(1));
                if (path.endsWith(".png") && image.isFile()) {
                    send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (JSONException ex) {
            send(exchange, 400, "text/plain", ex.getMessage().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject request(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private void products(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        JSONArray receipts = request.getJSONArray("receipt-data");
        for (int i = 0; i < receipts.length(); i++) {
            JSONObject receipt = receipts.getJSONObject(i);
            if (!billing.issued(receipt.optString("purchase", null), receipt.optString("signature", null))) {
                sendJSON(exchange, new JSONObject().put("status", 1).put("error", "Invalid receipt"));
                return;
            }
        }
        JSONArray products = new JSONArray();
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject product = new JSONObject(catalogue.getJSONObject(i).toString());
            String id = product.getString("product_id");
            product.remove("price");
            byte[] video = Files.readAllBytes(new File(dir, id + ".mp4").toPath());
            product.put("size", video.length);
            product.put("md5", md5(video));
            product.put("small_preview_url", base + "/" + id + ".png");
            products.put(product);
        }
        sendJSON(exchange, new JSONObject().put("status", 0).put("products", products));
    }

    private void download(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        String id = request.getString("product_id");
        JSONArray receipts = request.getJSONArray("receipt-data");
        for (int i = 0; i < receipts.length(); i++) {
            JSONObject receipt = receipts.getJSONObject(i);
            String purchase = receipt.optString("purchase", null);
            if (billing.issued(purchase, receipt.optString("signature", null)) && id.equals(BillingStandIn.productOf(purchase))) {
                send(exchange, 200, "application/mp4", Files.readAllBytes(new File(dir, id + ".mp4").toPath()));
                return;
            }
        }
        sendJSON(exchange, new JSONObject().put("error", "No purchase of this video was found"));
    }

    private void sendJSON(HttpExchange exchange, JSONObject body) throws IOException {
        send(exchange, 200, jsonType, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, chunked ? 0 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
