/*
 * Sends each request to one of three handlers: stored files, the billing pages, or room join and
 * leave calls, which it passes to the chat socket. Billing runs pay_form, then submit, which
 * redirects to responce. Submit marks the payment key used and adds the number only while the test
 * flag is set. A runtime or I/O error turns into a 500 reply.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * What is not the JSON API: the stored files under /uploads/, the billing stand-in's pages under
 * /api/payments/ (it answers unpaid unless a test switched it), and the WebRTC room stand-in
 * (POST /join/<room id>, POST /leave/<room id>).
 */
final class WebPages implements HttpHandler {

    private static final Color[] SOCIAL_COLORS = {
            new Color(0x3b5998), new Color(0x1da1f2), new Color(0xc13584), new Color(0x0077b5)};

    private final Store store;
    private final ChatSocket chat;

    WebPages(Store store, ChatSocket chat) {
        this.store = store;
        this.chat = chat;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
            String method = ex.getRequestMethod();
            if (path.startsWith("/uploads/") && (method.equals("GET") || method.equals("HEAD"))) {
                file(ex, path.substring("/uploads/".length()));
            } else if (path.startsWith("/api/payments/")) {
                payment(ex, path.substring("/api/payments/".length()));
            } else if ((path.startsWith("/join/") || path.startsWith("/leave/")) && method.equals("POST")) {
                RestApi.readAll(ex.getRequestBody());
                String[] parts = path.split("/");
                chat.room(parts[1].equals("join"), parts.length > 2 ? parts[2] : "");
                send(ex, 200, "application/json", "{\"result\":\"SUCCESS\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException alreadySent) {
                // the reply had started; the exchange is closed below
            }
        } finally {
            ex.close();
        }
    }

    private void file(HttpExchange ex, String relative) throws IOException {
        byte[] bytes = null;
        String type;
        synchronized (store) {
            type = store.fileTypes.get(relative);
        }
        if (relative.matches("social/[1-9][0-9]*\\.png")) {
            int id = Integer.parseInt(relative.substring(7, relative.length() - 4));
            if (id <= Store.PROVIDERS.length) {
                bytes = icon(SOCIAL_COLORS[id - 1]);
                type = "image/png";
            }
        } else {
            File root = store.uploadDir.getCanonicalFile();
            File f = new File(root, relative).getCanonicalFile();
            if (f.isFile() && f.getPath().startsWith(root.getPath() + File.separator)) {
                bytes = Files.readAllBytes(f.toPath());
            }
        }
        if (bytes == null) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (type == null) {
            type = bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 ? "image/jpeg"
                    : bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G' ? "image/png"
                    : URLConnection.guessContentTypeFromName(relative);
        }
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        send(ex, 200, type != null ? type : "application/octet-stream", bytes);
    }

    private static byte[] icon(Color color) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private void payment(HttpExchange ex, String page) throws IOException {
        Map<String, String> params = RestApi.query(ex.getRequestURI().getRawQuery());
        if (ex.getRequestMethod().equals("POST")) {
            params.putAll(RestApi.query(new String(RestApi.readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
        }
        String html;
        synchronized (store) {
            Store.Payment p = params.get("key") == null ? null : store.payments.get(params.get("key"));
            if (page.equals("pay_form")) {
                if (p == null || p.done) {
                    send(ex, 404, "text/html; charset=UTF-8", page("Payment", "<p>Unknown or used payment key.</p>"));
                    return;
                }
                String method = "3".equals(params.get("payment_method")) ? "Credit card" : "KNET";
                html = "<p>" + Store.SUBSCRIPTION_NAME + (p.number != null ? ": " + p.number : "") + "</p>"
                        + "<p>Price: " + Store.SUBSCRIPTION_PRICE + " KWD</p><p>Payment method: " + method + "</p>"
                        + "<form method=\"post\" action=\"" + store.host + "/api/payments/submit\">"
                        + "<input type=\"hidden\" name=\"key\" value=\"" + p.key + "\">"
                        + "<button type=\"submit\">Pay</button></form>";
            } else if (page.equals("submit")) {
                boolean paid = false;
                if (p != null && !p.done) {
                    p.done = true;
                    Store.Account a = store.accounts.get(p.userId);
                    String number = p.number != null ? p.number : store.freeNumber();
                    if (store.paymentsSucceed && a != null && a.active && !store.isTaken(number, a.id)) {
                        store.newVn(a, number);
                        paid = true;
                    }
                }
                String to = store.host + "/api/payments/responce?status=" + (paid ? "success" : "failed");
                System.out.println("[stub-server] billing: payment " + params.get("key") + " -> " + to);
                ex.getResponseHeaders().set("Location", to);
                send(ex, 302, "text/html; charset=UTF-8", page("Payment", "<a href=\"" + to + "\">Continue</a>"));
                return;
            } else if (page.equals("responce")) {
                html = "success".equals(params.get("status")) ? "<p>Payment complete.</p>" : "<p>Payment failed.</p>";
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        send(ex, 200, "text/html; charset=UTF-8", page("Payment", html));
    }

    private static byte[] page(String title, String body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
