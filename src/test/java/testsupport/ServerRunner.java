package testsupport;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import stubserver.StubServer;

/**
 * Robolectric runner that starts the backend stand-in once per test JVM, on free loopback ports,
 * and points the app at it (system property telefon.server, read by KeyValues). The server and this
 * class stay outside Robolectric's sandbox, so tests reach the same instance through {@link #server}.
 */
public class ServerRunner extends RobolectricTestRunner {

    public static StubServer server;

    public ServerRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        start();
    }

    private static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            int port = freePorts();
            server = new StubServer(port, Files.createTempDirectory("stub-server-files").toFile());
            server.start();
            System.setProperty("telefon.server", "http://127.0.0.1:" + port);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A port that is free together with the next one (socket.io). */
    private static int freePorts() throws IOException {
        for (int i = 0; i < 50; i++) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            try (ServerSocket next = new ServerSocket(port + 1)) {
                return port;
            } catch (IOException taken) {
                // try another pair
            }
        }
        throw new IOException("no two free ports in a row");
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver")
                .doNotAcquirePackage("testsupport")
                .build();
    }
}
