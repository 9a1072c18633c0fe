/*
 * Shared host for the Robolectric tests. start prepares the application for native-library loading
 * and launches one stub server process per JVM. waitFor pumps the main looper while polling a
 * condition. Tests call start in their setup, before building activities, so the server is up
 * before screens load.
 */
package ru.talrolor.kino.hd;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test host: starts the stub server (stubs/server) once per test JVM and waits on the app. */
public class StubSites {
    private static Process process;

    public static synchronized void start() throws Exception {
        // Robolectric leaves nativeLibraryDir null, which Fresco's SoLoader cannot take.
        File lib = new File(System.getProperty("java.io.tmpdir"), "robolectric-native-lib");
        lib.mkdirs();
        // Runs on every call, even when the server is already up, because each sandbox has its own
        // application.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = lib.getPath();
        // One server per JVM: each Robolectric sandbox has its own copy of this class.
        if (process != null || System.getProperties().containsKey("stub.started")) return;
        System.setProperty("stub.started", "true");
        String dir = System.getProperty("stub.dir", "stubs");
        // The server runs in a child JVM on this JVM's classpath, with the bind address, data
        // folder and keystore as arguments; stderr is merged into stdout so one reader sees both.
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "stubs.StubServer",
                System.getProperty("stub.address", "127.0.0.1"), dir, System.getProperty("stub.keystore"))
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        // Server output is echoed until its ready line, so start blocks until then.
        while ((line = out.readLine()) != null && !line.startsWith("stub server ready")) {
            System.out.println(line);
        }
        // Output ending before the ready line means the process exited early.
        if (line == null) throw new IllegalStateException("stub server did not start");
        // A daemon thread keeps draining and echoing the output with a prefix, so the child does
        // not stall on a full pipe and the JVM can still exit.
        Thread echo = new Thread(() -> {
            try {
                String l;
                while ((l = out.readLine()) != null) System.out.println("stub: " + l);
            } catch (Exception ignored) {
            }
        });
        echo.setDaemon(true);
        echo.start();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        // One last pump and check after the deadline, so a condition met during the final sleep
        // still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
