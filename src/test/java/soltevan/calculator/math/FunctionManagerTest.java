/*
 * Drives the loaded main window through files and typed lines and checks the results that the
 * equation lines show. Each access to the panels runs on the JavaFX thread through fx, and since
 * the lines are computed in the background, awaitResults polls the shown results until the
 * expected ones lead the list. The test opens a file of lines, edits a line the others depend on,
 * opens a missing file, adds the undeclared names of a line as lines of their own, and fires a
 * recent-file entry whose file was deleted.
 */
package soltevan.calculator.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.LicenseSMC;
import soltevan.calculator.util.Util;

/** Equation lines computed in order through MainPanel and FunctionManager, as the started calculator joins them. */
class FunctionManagerTest {

    @TempDir
    Path dir;

    /**
     * Runs the callable on the JavaFX thread and waits at most 30 seconds for its result; an
     * exception it throws comes back wrapped in an ExecutionException.
     */
    private static <T> T fx(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    private static List<String> results() throws Exception {
        return fx(() -> {
            List<String> results = new ArrayList<>();
            for (EquationPanel panel : FunctionManager.getInstance().getEqPanels()) {
                results.add(panel.getEqResultTextField().getText());
            }
            return results;
        });
    }

    /**
     * Polls up to 300 times, 100 ms apart, for about 30 seconds, and passes when the shown results
     * start with the expected ones; more lines after them are allowed, and on timeout the last
     * results shown are reported.
     */
    private static void awaitResults(String... expected) throws Exception {
        List<String> actual = null;
        for (int i = 0; i < 300; i++) {
            actual = results();
            if (actual.size() >= expected.length && actual.subList(0, expected.length).equals(List.of(expected))) {
                return;
            }
            Thread.sleep(100);
        }
        assertEquals(List.of(expected), actual);
    }

    @Test
    void linesComputeInOrderAndFollowChanges() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit already running
        }
        if (Config.getInstance() == null) {
            Config.init();
        }
        LicenseSMC.init();
        FunctionManager.init();
        Util.updateDecimalFormatter();
        Config.getInstance().updateMathLibrary();
        // The main window has to be loaded, on the JavaFX thread, before MainPanel.getInstance is
        // used below.
        fx(() -> new Scene(new FXMLLoader(MainPanel.class.getResource("../gui/MainPanel.fxml")).<Parent>load()));

        File file = dir.resolve("lines.smc").toFile();
        // Traced in order: a=5 shows 5, b=a*2 shows 10, b+1 shows 11, 2*x+1=7 is solved to x = 3,
        // x+1/0=1 has no solution, and 2+ is missing its right operand.
        Files.writeString(file.toPath(), "a=5\nb=a*2\nb+1\n2*x+1=7\nx+1/0=1\n2+\nc*3\n");
        ComputeThread.setEnabled(true);
        MainPanel.getInstance().openFile(file);

        // Only the first six results are waited for here; the result of c*3 is checked after the
        // next edit.
        awaitResults("5", "10", "11", "x = 3", "No solution found.", "Missing right side of the + operator:2+");
        String error = fx(() -> FunctionManager.getInstance().getEqPanels().get(5).getEqTextField(1).getTooltip().getText());
        assertTrue(error.startsWith("Missing right side"));

        fx(() -> {
            // Changing the first line to a=7 must recompute the lines that depend on it, giving 7,
            // 14 and 15.
            FunctionManager.getInstance().getEqPanels().get(0).getEqTextField(1).setText("a=7");
            return null;
        });
        // the undeclared c got its own line before its user
        awaitResults("7", "14", "15", "x = 3", "No solution found.", "Missing right side of the + operator:2+", "Missing right side of = operator.");
        // The line added for c is left as c=, which is why its result reports a missing right side
        // of =.
        assertEquals("c=", fx(() -> FunctionManager.getInstance().getEqPanels().get(6).getEqTextField(1).getText()));

        // a missing file fails its open, and a line typed afterwards computes again
        File missing = dir.resolve("missing.smc").toFile();
        // Opening with true a file that does not exist throws FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> MainPanel.getInstance().openFile(missing, true));
        fx(() -> {
            MainPanel.getInstance().insertEquation("", true, null, true);
            FunctionManager.getInstance().getEqPanels().get(0).getEqTextField(1).setText("6*7");
            return null;
        });
        // 6*7 gives 42 in the first line.
        awaitResults("42");

        // the new names of all lines get their lines, as the grapher's draw all asks
        fx(() -> {
            FunctionManager.getInstance().getEqPanels().get(0).getEqTextField(1).setText("d*e2");
            return null;
        });
        // Neither d nor e2 is defined, so the line reports the first missing one, d.
        awaitResults("Missing value for 'd' variable!");
        fx(() -> {
            MainPanel.getInstance().addEquationVariables();
            return null;
        });
        // The added lines come before their user, in the order the names appear: d=, e2= and then
        // d*e2.
        assertEquals(List.of("d=", "e2=", "d*e2"), fx(() -> {
            List<String> lines = new ArrayList<>();
            for (EquationPanel panel : FunctionManager.getInstance().getEqPanels().subList(0, 3)) {
                lines.add(panel.getEqTextField(1).getText());
            }
            return lines;
        }));

        // a recent file that no longer exists leaves the list, and the open lines stay
        Files.delete(file.toPath());
        fx(() -> {
            MenuBar menus = (MenuBar) MainPanel.getInstance().getResultTextArea().getScene().lookup(".menu-bar");
            for (MenuItem item : menus.getMenus().get(0).getItems()) {
                if ("recentFile1".equals(item.getId())) {
                    item.fire();
                }
            }
            return null;
        });
        // The opening is not awaited here, so the test waits a fixed second before checking the
        // recent list.
        Thread.sleep(1000);
        assertNotEquals(file.getAbsolutePath(), Config.getInstance().getFile(0));
        // The failed open leaves the lines as they were, so d*e2 is still the third line.
        assertEquals("d*e2", fx(() -> FunctionManager.getInstance().getEqPanels().get(2).getEqTextField(1).getText()));
    }
}
