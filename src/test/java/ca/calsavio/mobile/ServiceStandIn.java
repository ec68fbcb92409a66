/*
 * Runs two copies of a single-file Java service before a test class and stops them after it, one
 * for each of the prodServer and testServer system properties. Each copy gets the port from its
 * property's address and its own data folder. A daemon thread per process copies that process's
 * merged output into prodOutput or testOutput, which tests search with printed to see what the
 * service did. await polls a condition while draining the main looper.
 */
package ca.calsavio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs stubs/server/CollegeService.java for the prodServer and testServer settings, as the README does, around each test class that extends it. */
public class ServiceStandIn {

    /**
     * Reader threads add lines while tests read them, so every access locks the list itself.
     */
    static final List<String> prodOutput = new ArrayList<String>();
    static final List<String> testOutput = new ArrayList<String>();
    private static Process prod;
    private static Process test;

    @BeforeClass
    public static void start() throws Exception {
        prodOutput.clear();
        testOutput.clear();
        prod = run(System.getProperty("prodServer"), "prod", prodOutput);
        test = run(System.getProperty("testServer"), "test", testOutput);
        // Waits up to 30 s for both services to print listening; on timeout it returns without an
        // error.
        long end = System.currentTimeMillis() + 30000;
        while (!(printed(prodOutput, "listening") && printed(testOutput, "listening")) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    @AfterClass
    public static void stop() throws InterruptedException {
        // destroy followed by waitFor ensures both processes have exited before the next class
        // starts its own copies on the same ports.
        prod.destroy();
        test.destroy();
        prod.waitFor();
        test.waitFor();
    }

    private static Process run(String server, String data, List<String> output) throws Exception {
        // Uses the java launcher of the JVM running the tests, which can run a single source file
        // directly.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Only the port of the address is used; for example, port 8080 is passed as "8080", and an
        // address without a port gives -1.
        String port = String.valueOf(URI.create(server).getPort());
        Process process = new ProcessBuilder(java, "stubs/server/CollegeService.java", port, "stubs/server/" + data)
                .redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                    synchronized (output) {
                        output.add(line);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        // The reader is a daemon thread, so a reader still blocked on a live process cannot keep
        // the JVM running.
        reader.setDaemon(true);
        reader.start();
        return process;
    }

    static boolean printed(List<String> output, String text) {
        synchronized (output) {
            for (String line : output) {
                if (line.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper, where Retrofit hands its answers, until the condition holds (20 s at most). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more after the loop, so one that became true at the
        // deadline still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
