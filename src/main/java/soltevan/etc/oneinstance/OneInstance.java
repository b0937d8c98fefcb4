package soltevan.etc.oneinstance;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands for the de.ailis.oneinstance library, which no registry serves here.
 * One running instance per main class. The running one listens on a loopback port recorded in
 * {@code ~/.oneinstance/<main class>.port}; a later start hands its working directory and arguments over to it
 * and is told whether it may keep running.
 */
public final class OneInstance {
  private static final OneInstance INSTANCE = new OneInstance();
  private static final String GREETING = "OneInstance ";

  private final List<OneInstanceListener> listeners = new CopyOnWriteArrayList<>();
  private ServerSocket server;

  private OneInstance() {
  }

  public static OneInstance getInstance() {
    return INSTANCE;
  }

  public void addListener(OneInstanceListener listener) {
    listeners.add(listener);
  }

  /**
   * Makes this process the running instance of mainClass, or hands workingDir and args to the running one.
   *
   * @return true if this process may run (it is the only instance, or the running one allowed it), false otherwise
   */
  public synchronized boolean register(Class<?> mainClass, String[] args) {
    // A second call in the same process returns at once, without connecting to itself or opening
    // another server.
    if (server != null) return true;
    String id = mainClass.getName();
    Path dir = Paths.get(System.getProperty("user.home") + File.separator + ".oneinstance");
    Path portFile = dir.resolve(id + ".port");
    try {
      Files.createDirectories(dir);
      // The lock spans reading the port file through writing the new port, so two starts at once
      // cannot both find no answer and both become the running instance.
      try (FileChannel channel = FileChannel.open(dir.resolve(id + ".lock"),
          StandardOpenOption.CREATE, StandardOpenOption.WRITE);
          FileLock lock = channel.lock()) {
        // Null means no instance answered, so this process takes over and overwrites any stale
        // port.
        Boolean answer = handOver(portFile, id, args);
        if (answer != null) return answer;
        // Port 0 lets the system pick a free port; binding to loopback accepts local connections
        // only.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Files.writeString(portFile, Integer.toString(socket.getLocalPort()));
        server = socket;
        Thread thread = new Thread(() -> serve(socket, id), "OneInstance " + id);
        // Daemon, so the listener thread does not keep the program alive once it ends.
        thread.setDaemon(true);
        thread.start();
      }
    } catch (IOException e) {
      // On an I/O failure the process runs anyway, as if it were the only instance.
      System.err.println("OneInstance: " + e);
    }
    return true;
  }

  /** @return the running instance's answer, or null when none answers (no or stale port file). */
  private static Boolean handOver(Path portFile, String id, String[] args) {
    int port;
    try {
      port = Integer.parseInt(Files.readString(portFile).trim());
    } catch (IOException | NumberFormatException e) {
      return null;
    }
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1000);
      socket.setSoTimeout(2000);
      DataInputStream in = new DataInputStream(socket.getInputStream());
      // A port now held by another program, or by another main class, is treated as stale.
      if (!(GREETING + id).equals(in.readUTF())) return null;
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      out.writeUTF(new File("").getAbsolutePath());
      out.writeInt(args.length);
      for (String arg : args) out.writeUTF(arg);
      out.flush();
      // A longer wait for the answer, since the running instance calls its listeners before
      // replying.
      socket.setSoTimeout(30000);
      return in.readBoolean();
    } catch (IOException | IllegalArgumentException e) {
      return null;
    }
  }

  private void serve(ServerSocket socket, String id) {
    while (!socket.isClosed()) {
      // Clients are served one after another on this thread, so a slow listener delays later
      // starts.
      try (Socket client = socket.accept()) {
        client.setSoTimeout(5000);
        DataOutputStream out = new DataOutputStream(client.getOutputStream());
        out.writeUTF(GREETING + id);
        out.flush();
        DataInputStream in = new DataInputStream(client.getInputStream());
        File workingDir = new File(in.readUTF());
        String[] args = new String[in.readInt()];
        for (int i = 0; i < args.length; i++) args[i] = in.readUTF();
        // With no listeners the new start is refused.
        boolean mayRun = false;
        for (OneInstanceListener listener : listeners) {
          try {
            // Any listener allowing is enough, and |= still calls every listener after one has
            // allowed.
            mayRun |= listener.newInstanceCreated(workingDir, args);
          } catch (RuntimeException e) {
            e.printStackTrace();
          }
        }
        out.writeBoolean(mayRun);
        out.flush();
      } catch (IOException | RuntimeException e) {
        System.err.println("OneInstance: " + e);
      }
    }
  }
}
