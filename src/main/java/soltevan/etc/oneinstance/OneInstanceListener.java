package soltevan.etc.oneinstance;

import java.io.File;

/**
 * Stands for the de.ailis.oneinstance library, which no registry serves here.
 * Told by the running instance when another start of the same program hands over its arguments.
 */
@FunctionalInterface
public interface OneInstanceListener {
  /**
   * @param workingDir the working directory of the new start
   * @param args its command line arguments
   * @return true if the new start may keep running as well, false to make its register() return false
   */
  boolean newInstanceCreated(File workingDir, String[] args);
}
