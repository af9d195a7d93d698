/*
 * Starts the plan backend as a separate Java program on a port found free just before, and blocks
 * until its first output line confirms startup. baseUrl is then the loopback URL that sync tests
 * pass to setupPeriodicSync. close stops the process and waits for it to end.
 */
package cn.rentavia.sania.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/**
 * Runs stubs/PlanBackend.java as its own program on a free port of 127.0.0.1.
 */
public final class PlanBackendProcess implements AutoCloseable {

    public final String baseUrl;
    private final Process process;

    public PlanBackendProcess(String token, String dataFile) throws Exception {
        int port;
        // Binding port 0 makes the system pick a free port, which is released again before the
        // child binds it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // Runs the source file with the same JVM as the tests; merging stderr into stdout means a
        // startup error becomes the first line read.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/PlanBackend.java", String.valueOf(port), token, dataFile)
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        // Any first line other than the banner, or end of output, means the backend failed, and
        // its text goes into the exception.
        if (line == null || !line.startsWith("PlanBackend on")) {
            process.destroy();
            throw new IllegalStateException("backend did not start: " + line);
        }
        baseUrl = "http://127.0.0.1:" + port;
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        // Waiting means the process has ended by the time close returns.
        process.waitFor();
    }
}
