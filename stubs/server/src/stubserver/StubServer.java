/*
 * Stand-in for the app's backend, which cannot be had: its REST API (ApiInterface, under /api/),
 * the uploaded files (/uploads/...), the payment pages, the WebRTC room endpoints and the
 * socket.io chat server, all working in memory. Stand-ins inside it: mail (PIN and reset mails are
 * printed and kept, see mails()), push (FCM pushes are printed and kept, see pushes()) and billing
 * (the payment page always ends unpaid unless a test calls setPaymentsSucceed(true)).
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * REST, files, payment pages and WebRTC rooms on 127.0.0.1:port; socket.io on 127.0.0.1:port+1.
 * Port 0 picks two free neighbouring ports. Run: {@code java stubserver.StubServer [port]}
 * (default 8080; files under target/stub-server-files).
 */
public class StubServer {

    private final int port;
    private final Store store;
    private final ChatSocket chat;
    private HttpServer http;
    private ExecutorService executor;

    public StubServer(int port, File uploadDir) {
        this.port = port == 0 ? freePortPair() : port;
        uploadDir.mkdirs();
        store = new Store("http://127.0.0.1:" + this.port, uploadDir);
        chat = new ChatSocket(store, this.port + 1);
        store.chat = chat;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File("target/stub-server-files");
        if (!dir.mkdirs() && !dir.isDirectory()) {
            dir = Files.createTempDirectory("stub-server-files").toFile();
        }
        StubServer server = new StubServer(port, dir);
        server.start();
        System.out.println("[stub-server] REST on http://127.0.0.1:" + server.port() + "/api/, socket.io on port "
                + (server.port() + 1) + ", files in " + dir.getAbsolutePath());
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        RestApi api = new RestApi(store);
        WebPages pages = new WebPages(store, chat);
        http.createContext("/", pages);
        http.createContext("/api/", api);
        for (String page : new String[] {"pay_form", "submit", "responce"}) {
            http.createContext("/api/payments/" + page, pages);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
        chat.start();
    }

    public void stop() {
        chat.stop();
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
        }
    }

    public int port() {
        return port;
    }

    /** The base address the app must use (system property telefon.server). */
    public String host() {
        return store.host;
    }

    /** Every mail "sent" so far (PIN and password-reset mails), oldest first. */
    public List<Mail> mails() {
        synchronized (store) {
            return new ArrayList<>(store.mails);
        }
    }

    /** Every push "sent" so far (one per device token), oldest first. */
    public List<Push> pushes() {
        synchronized (store) {
            return new ArrayList<>(store.pushes);
        }
    }

    /** The billing stand-in answers paid (status=success, the number is added) while set. */
    public void setPaymentsSucceed(boolean paid) {
        synchronized (store) {
            store.paymentsSucceed = paid;
        }
    }

    /** Whether a socket has announced the number with this chat key as online. */
    public boolean isOnline(String chatKey) {
        synchronized (store) {
            Store.Vn vn = store.vnsByChatKey.get(chatKey);
            return vn != null && chat.isOnline(vn.id);
        }
    }

    /** Whether a socket of the number with this chat key has joined that conversation. */
    public boolean isInConversation(String chatKey, String conversationKey) {
        synchronized (store) {
            Store.Vn vn = store.vnsByChatKey.get(chatKey);
            return vn != null && chat.isInConversation(vn.id, conversationKey);
        }
    }

    /** How long a call rings before call_time_out (default 30 s); applies to calls started later. */
    public void setRingTimeMillis(long millis) {
        synchronized (store) {
            chat.ringMillis = millis;
        }
    }

    private static int freePortPair() {
        for (int i = 0; i < 50; i++) {
            try (ServerSocket a = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
                int p = a.getLocalPort();
                if (p < 65535) {
                    try (ServerSocket b = new ServerSocket(p + 1, 0, InetAddress.getByName("127.0.0.1"))) {
                        return b.getLocalPort() - 1;
                    }
                }
            } catch (IOException busy) {
                // try another pair
            }
        }
        throw new IllegalStateException("no two free neighbouring ports");
    }
}
