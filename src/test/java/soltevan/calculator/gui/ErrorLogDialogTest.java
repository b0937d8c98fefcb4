/*
 * Starts a form-mail server from stubs/FormMailServer.java on a free loopback port in its own Java
 * process, points the smc.formmail.url property at it, builds an ErrorLogDialog on the JavaFX
 * thread and calls its private submitForm through reflection. The test then checks the reply and
 * the mailbox file the server writes to, and in finally it clears the property and stops the
 * server.
 */
package soltevan.calculator.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Posts through ErrorLogDialog.submitForm to the form-mail stand-in in stubs/. */
class ErrorLogDialogTest {

    @TempDir
    Path dir;

    @Test
    void sendsTheLogToTheStandIn() throws Exception {
        // Binding to port 0 lets the system pick a free loopback port; the socket is closed again
        // at once so the server process can bind to that port.
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Path mailbox = dir.resolve("mailbox.txt");
        // The java launcher of the running JDK runs the .java file directly as a single-file
        // program.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The server gets the port and the mailbox path as arguments, and its output goes to
        // server.out in the temporary directory.
        Process server = new ProcessBuilder(java, "stubs/FormMailServer.java", String.valueOf(port), mailbox.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("server.out").toFile()).start();
        try {
            waitUntilListening(port, server);
            // The property is set before the dialog is built and cleared in finally so no later
            // test sees it.
            System.setProperty("smc.formmail.url", "http://127.0.0.1:" + port + "/");
            ErrorLogDialog dialog = newDialogOnFxThread();
            // submitForm is private, so it is reached through reflection with access turned on.
            Method submit = ErrorLogDialog.class.getDeclaredMethod("submitForm", Map.class);
            submit.setAccessible(true);

            // The body holds a √ sign, which must come out in the stored mail as the word RADICAL.
            String reply = (String) submit.invoke(dialog, Map.of("email", "user@mail.example",
                    "subject", "Smart Math Calculator Error", "body", "Comments:\n\n1+1 gives 3 √\n\nError Log:\n\nok"));
            assertTrue(reply.contains("calc success."), reply);
            String stored = Files.readString(mailbox);
            assertTrue(stored.contains("1+1 gives 3 RADICAL"), stored);
        } finally {
            System.clearProperty("smc.formmail.url");
            // destroy only asks the process to stop, so the wait, bounded at 10 seconds, lets it
            // exit before the temporary directory is removed.
            server.destroy();
            server.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Tries to connect every 200 ms and returns on the first connection; it fails at once if the
     * server process has exited, or after 60 seconds.
     */
    private static void waitUntilListening(int port, Process server) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (true) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (java.io.IOException e) {
                if (!server.isAlive() || System.nanoTime() > deadline) {
                    fail("form-mail stand-in did not start listening on port " + port);
                }
                Thread.sleep(200);
            }
        }
    }

    /**
     * Platform.startup throws IllegalStateException when the toolkit already runs, so that case is
     * ignored; the dialog is then built with runLater and its failure is passed back through the
     * future, waiting at most 30 seconds.
     */
    private static ErrorLogDialog newDialogOnFxThread() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        CompletableFuture<ErrorLogDialog> dialog = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                dialog.complete(new ErrorLogDialog());
            } catch (Throwable t) {
                dialog.completeExceptionally(t);
            }
        });
        return dialog.get(30, TimeUnit.SECONDS);
    }
}
