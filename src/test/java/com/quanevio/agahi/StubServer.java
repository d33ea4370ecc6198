package com.quanevio.agahi;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the stand-in for the app's server (stubs/server/agahi_server.py) on a free loopback port
 * and points the JVM's HTTP proxy at it, so the app's requests for classifieds.example and
 * ads-sync.example reach it. JUnit-agnostic: call start from @Before and stop from @After.
 *
 *   StubServer server = StubServer.start("server-data.json");   // a test resource or a file path
 *   ...
 *   server.stop();
 */
public class StubServer {

    public static final String SCRIPT = "stubs/server/agahi_server.py";

    private final Process process;
    private final int port;

    private StubServer(Process process, int port) {
        this.process = process;
        this.port = port;
    }

    /** data: a file path, or a resource on the test classpath (e.g. "server-data.json"). */
    public static StubServer start(String data) throws IOException {
        File script = new File(SCRIPT);
        if (!script.isFile()) throw new IOException("stand-in server not found: " + script.getAbsolutePath());
        // Port 0 lets the server pick a free port. It prints that port as the first line of its
        // stdout, which is read below.
        ProcessBuilder pb = new ProcessBuilder("python3", script.getPath(), dataFile(data).getPath(), "0", "--watch-stdin");
        // Only stderr is inherited. Stdout stays piped because the port is read from it.
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        Process p = pb.start();   // its stdin stays open: the server exits when this JVM goes
        // This blocks until the server prints its port or exits. Null means it exited first.
        String line = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null) {
            p.destroy();
            throw new IOException("stand-in server did not start (exit " + waitQuietly(p) + ")");
        }
        StubServer server = new StubServer(p, Integer.parseInt(line.trim()));
        // These are set only once the port is known. They apply to every plain-HTTP connection in
        // this JVM, not only the app's.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.port);
        return server;
    }

    public int port() {
        return port;
    }

    public void stop() {
        process.destroy();
        waitQuietly(process);
        // The properties are cleared only if they still point at this server, so stopping an old
        // server leaves a newer one's proxy in place.
        if (("" + port).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    private static File dataFile(String data) throws IOException {
        File f = new File(data);
        if (f.isFile()) return f;
        URL url = StubServer.class.getClassLoader().getResource(data);
        if (url == null) throw new IOException("no such data file or resource: " + data);
        // The path of a file URL is percent-encoded. It is decoded so that names with spaces or
        // other escaped characters resolve.
        if (url.getProtocol().equals("file")) return new File(URLDecoder.decode(url.getPath(), "UTF-8"));
        // A resource inside a jar has no file path, and python needs one, so it is copied out.
        File tmp = File.createTempFile("server-data", ".json");
        tmp.deleteOnExit();
        try (InputStream in = url.openStream()) {
            Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return tmp;
    }

    private static int waitQuietly(Process p) {
        try {
            return p.waitFor();
        } catch (InterruptedException e) {
            // The interrupt flag is restored. -1 stands in for the unknown exit code.
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
