/*
 * Checks that a second start of the same program is refused and hands its working directory and
 * arguments to the first. The test registers this JVM under OneInstanceTest, with a listener, then
 * launches SecondStart in a separate JVM with the same class path and the same user.home. That
 * process exits 1 when register returns false. The listener stores what it gets and counts down a
 * latch, so the test thread can wait for the handover.
 */
package soltevan.etc.oneinstance;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OneInstanceTest {
  /** The second start, run in its own JVM: exits 0 if register lets it run, 1 otherwise. */
  public static class SecondStart {
    public static void main(String[] args) {
      // The exit code is how register's answer reaches the test process.
      System.exit(OneInstance.getInstance().register(OneInstanceTest.class, args) ? 0 : 1);
    }
  }

  @TempDir
  Path temp;

  @Test
  void secondStartHandsOverAndExits() throws Exception {
    // The folder lies under the temporary user.home set below, so the planted port file is where
    // register will look.
    Path dir = temp.resolve(".oneinstance");
    Path workDir = Files.createDirectories(temp.resolve("work"));
    Files.createDirectories(dir);
    // A stale port file (nothing answers) is simply replaced.
    Files.writeString(dir.resolve(OneInstanceTest.class.getName() + ".port"), "1");
    // This JVM and the child, through -Duser.home, must share one home, and it has to be set
    // before register runs.
    System.setProperty("user.home", temp.toString());

    CountDownLatch received = new CountDownLatch(1);
    AtomicReference<File> gotDir = new AtomicReference<>();
    AtomicReference<String[]> gotArgs = new AtomicReference<>();
    OneInstance.getInstance().addListener((workingDir, args) -> {
      gotDir.set(workingDir);
      gotArgs.set(args);
      received.countDown();
      return false;
    });
    // The listener is added before register, so it is in place when the second start arrives.
    assertTrue(OneInstance.getInstance().register(OneInstanceTest.class, new String[0]));

    String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    // The child runs in workDir and gets an argument with a space in it, to show that arguments
    // arrive whole and unsplit.
    Process second = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
        "-Duser.home=" + temp, SecondStart.class.getName(), "equations.smc", "--x y")
        .directory(workDir.toFile()).inheritIO().start();
    assertTrue(second.waitFor(60, TimeUnit.SECONDS), "second start did not end");
    assertEquals(1, second.exitValue(), "second start should be refused");
    // The listener may run on another thread after the child has exited, so the latch is awaited
    // on its own.
    assertTrue(received.await(10, TimeUnit.SECONDS), "listener not called");
    assertArrayEquals(new String[] {"equations.smc", "--x y"}, gotArgs.get());
    // Both paths are made canonical because the same temporary directory can be named in different
    // forms.
    assertEquals(workDir.toFile().getCanonicalFile(), gotDir.get().getCanonicalFile());
  }
}
