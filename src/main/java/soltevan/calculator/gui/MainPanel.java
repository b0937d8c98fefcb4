/*
 * Runs the main calculator window as a JavaFX controller. It keeps FunctionManager's list of
 * equation panels in step with the vertical container that shows them. The list is changed at once
 * on the calling thread, while the matching scene change is queued with Platform.runLater, so the
 * two can differ briefly. Files are read and written as one equation per line in UTF-8, and a
 * background thread keeps a temp copy of the session. Shared state is the current file, the
 * isFileLoading flag that mutes container events during a load, and the doNotInsertBlank counter.
 * Recalculation runs through FunctionManager.calculateAll and ComputeThread, with progress and
 * status shown in the window.
 */
package soltevan.calculator.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.ComputeThread;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

public class MainPanel {
    
    /**
     * Set by the constructor, so getInstance returns the most recently built controller; the
     * loader thread in openFile and the progress callbacks reach the window this way.
     */
    protected static MainPanel instance;
    
    public static MainPanel getInstance() {
        return instance;
    }
    
    public MainPanel() {
        instance = this;
    }
    
    /**
     * The document being edited; null means untitled. saveFile then asks for a name, and
     * updateTitle shows only the product name.
     */
    protected File file;
    /**
     * True from newFile until a load finishes; eqContainerChanged returns early while it is set,
     * so panels inserted during a load do not trigger blank-line insertion or recalculation.
     */
    protected boolean isFileLoading = false;
    
    /**
     * Returns null when the dialog is cancelled, and in that case the remembered directory is left
     * unchanged.
     */
    public List<File> showFileChooserMulti(String extension, String description) {
        String dotExtension = "." + extension;
        
        initFileChooser(description, dotExtension);
        
        // Clears any name left in the shared chooser by an earlier save dialog.
        fileChooser.setInitialFileName("");
        List<File> selectedFiles = fileChooser.showOpenMultipleDialog(MainApplication.getStage());
        if (selectedFiles != null) {
            // Only the first file's parent is stored, since all files picked in one dialog come
            // from the same directory.
            Config.getInstance().setPath(selectedFiles.get(0).getParent());
        }
        
        return selectedFiles;
    }
    
    /**
     * Preselects the current file's name and stores the directory of the chosen file for the next
     * dialog; returns null on cancel.
     */
    public File showFileChooser(
            boolean isSaveDialog, String extension, String description) {
        String dotExtension = "." + extension;
        
        initFileChooser(description, dotExtension);
        
        if (file == null) {
            fileChooser.setInitialFileName("");
            
        } else {
            fileChooser.setInitialFileName(file.getName());
        }
        
        /**
         * If the current file name has a different extension, strip it
         * so that the extension of the filter is used instead
         */
        if (file != null) {
            String fileName = file.getName();
            
            // Example: with extension "abc" and current file "work.txt", the dot at index 4 gives
            // the initial name "work", so the chooser's filter supplies ".abc"; a name with no dot
            // keeps the full name set above.
            if (!fileName.toLowerCase().endsWith(dotExtension)) {
                int lastIndexOfDot = fileName.lastIndexOf('.');
                
                if (lastIndexOfDot != -1) {
                    fileChooser.setInitialFileName(
                            fileName.substring(0, lastIndexOfDot));
                }
            }
        }
        
        Stage stage = MainApplication.getStage();
        
        // One chooser instance serves both open and save; only the dialog kind differs.
        File selectedFile = isSaveDialog
                            ? fileChooser.showSaveDialog(stage)
                            : fileChooser.showOpenDialog(stage);
        
        // The parent directory is written to Config so later dialogs, and later sessions, start
        // there.
        if (selectedFile != null) {
            Config.getInstance().setPath(selectedFile.getParent());
        }
        
        return selectedFile;
    }
    
    /**
     * Created on first use and reused, which is why initFileChooser resets its directory and
     * filters on every call.
     */
    private FileChooser fileChooser;
    
    private void initFileChooser(
            String description,
            String dotExtension
    ) {
        // Lazy creation keeps the FileChooser off the constructor.
        if (fileChooser == null) {
            fileChooser = new FileChooser();
        }
        
        /**
         * Init directory
         */
        String pathname = Config.getInstance().getPath();
        
        // A missing or deleted remembered directory falls back to null, which lets the platform
        // choose the starting folder instead of receiving a path that does not exist.
        if (pathname == null) {
            fileChooser.setInitialDirectory(null);
            
        } else {
            File path = new File(pathname);
            
            if (path.exists()) {
                fileChooser.setInitialDirectory(path);
                
            } else {
                fileChooser.setInitialDirectory(null);
            }
        }
        
        /**
         * Init extension filters
         */
        fileChooser.getExtensionFilters().clear();
        // The filter list is cleared first so filters from earlier calls do not pile up; the
        // product filter comes first, and "All Files" is the fallback.
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(description, "*" + dotExtension),
                new FileChooser.ExtensionFilter("All Files", "*.*"));
    }
    
    /**
     * Selected while a calculation is requested or running; handleRefresh reads it to choose
     * between recompute and cancel, and progress turns it on.
     */
    @FXML
    protected ToggleButton refresh;
    @FXML
    protected TabPane setup;   
    @FXML
    private ToggleButton onTop;
    @FXML
    private VBox eqContainerPanel;
    @FXML
    private TextArea resultTextArea;
    @FXML
    private ProgressBar progressBar;
    @FXML
    private Label statusLabel;
    @FXML
    private SeparatorMenuItem recentFileSeparator;
    @FXML
    private MenuItem recentFile1;
    @FXML
    private MenuItem recentFile2;
    @FXML
    private MenuItem recentFile3;
    @FXML
    private MenuItem recentFile4;
    @FXML
    private RadioMenuItem classic;
    @FXML
    private RadioMenuItem light;
    @FXML
    private RadioMenuItem dark;
    
    @FXML
    protected void initialize() {
        updateRecentFilesMenus();
        
        // Theme codes are 0, 1 and 2, the same values the handleTheme methods store.
        int theme = Config.getInstance().getTheme();
        classic.setSelected(theme == 0);
        light.setSelected(theme == 1);
        dark.setSelected(theme == 2);
        
        // The always-on-top state is restored only when License.isSMC is true.
        if (License.isSMC()) {
            onTop.setSelected(Config.getInstance().isAlwaysOnTop());
        }
        
        // Tabs appear in load order. An IOException on one tab is reported, the tabs added before
        // it stay, and the ones after it are skipped.
        try {
            setup.getTabs().add(
                    new Tab("Keypad",
                    new FXMLLoader(MainPanel.class.getResource("Keypad.fxml")).load()));
            setup.getTabs().add(
                    new Tab("Library",
                    new FXMLLoader(MainPanel.class.getResource("Library.fxml")).load()));
            setup.getTabs().add(
                    new Tab("Settings",
                    new FXMLLoader(MainPanel.class.getResource("Decimal.fxml")).load()));
            
        } catch (IOException e) {
            Util.reportError(e);
        }
        
        // Without this listener, choosing a tab would leave keyboard focus in the tab content; it
        // hands focus back to the current equation panel.
        setup.getSelectionModel().selectedItemProperty().addListener(
            (ObservableValue<? extends Tab> observable, Tab oldValue, Tab newValue) -> {
                FunctionManager.getInstance().focusCurrentEqPanel();
            });
    }
    
    /**
     * Builds the panel, places it next to afterEqPanel (or next to the current panel when that is
     * null), and registers a new Function for it with FunctionManager.
     */
    public void insertEquation(
            String txt,
            boolean after,
            EquationPanel afterEqPanel,
            boolean setFocus
    ) {
        EquationPanel eqPanel = new EquationPanel(txt);
        
        insertEquation(eqPanel, after, afterEqPanel);
        
        Function func = new Function(eqPanel);
        FunctionManager.getInstance().add(eqPanel, func);
        
        if (setFocus) {
            // This runs after the add queued by the inner insertEquation, so the text field is
            // already in the scene when focus is requested.
            Platform.runLater(() -> {
                eqPanel.getEqTextFieldCurrent().requestFocus();
            });
        }
    }
    
    /**
     * Removes the current equation, recalculates, and then makes sure at least one panel is left.
     */
    public void removeEquation() {
        
        // The panel's Function is dropped first, then the panel itself leaves the list and the
        // scene.
        FunctionManager.getInstance().remove(
                FunctionManager.getInstance().getCurrentEqPanel());
        
        removeEquation(FunctionManager.getInstance().getCurrentEqPanel());
        
        // Recalculates so results that depended on the removed equation are updated.
        FunctionManager.getInstance().calculateAll(TRY_FAST_MODE, false, false);
        
        if (FunctionManager.getInstance().getEqPanels().isEmpty()) {
            // The container is never left empty; a new blank panel takes focus.
            insertEquation("", true, null, true);
        } else {
            // The next two times insertBlankEquationAndEnableComputeThread would add a trailing
            // blank panel, it only decrements this counter instead. This keeps the events after a
            // removal from adding a blank panel right back.
            doNotInsertBlank = 2;
        }
    }
    /**
     * Counts pending skips of the automatic trailing blank panel; set by removeEquation and used
     * up in insertBlankEquationAndEnableComputeThread.
     */
    private int doNotInsertBlank = 0;
    
    /**
     * Example: list [A,B,C] with reference B (index 1). after=true gives index 2, between B and C;
     * after=false gives 1, before B. With reference C and after=true the index is 3, equal to the
     * size, so the panel is appended.
     */
    public void insertEquation(
            EquationPanel eqPanel, boolean after, EquationPanel currentEqPanel) {
        
        ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
        // A null reference means the current panel is used as the anchor.
        int i = eqPanels.indexOf(currentEqPanel == null
                ? FunctionManager.getInstance().getCurrentEqPanel()
                : currentEqPanel);
        
        // A reference not found in the list, including a null current panel, anchors at the front,
        // so after=true inserts at index 1.
        if (i == -1) {
            i = 0;
        }
        
        if (after) {
            ++i;
        }
        
        // Copied into a final local so the runLater lambda can use it.
        final int insertIndex = i;
        
        // The list and the scene are changed in the same order, so the scene index matches the
        // list index once the queued add runs.
        if (insertIndex >= eqPanels.size()) {
            eqPanels.add(eqPanel);
            
            Platform.runLater(() -> {
                eqContainerPanel.getChildren().add(eqPanel);
            });
            
        } else {
            eqPanels.add(i, eqPanel);
            
            Platform.runLater(() -> {
                eqContainerPanel.getChildren().add(insertIndex, eqPanel);
            });
        }
    }
    
    /**
     * Removes one panel and moves focus to the panel that now sits at its old position, or to the
     * new last panel; null is ignored.
     */
    public void removeEquation(EquationPanel currentEqPanel) {
        if (currentEqPanel == null) {
            return;
        }
        
        ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
        // The index is taken before removal, so the panel that slides into that slot is the one
        // focused.
        int i = eqPanels.indexOf(currentEqPanel);
        eqPanels.remove(currentEqPanel);
        
        Platform.runLater(() -> {
            eqContainerPanel.getChildren().remove(currentEqPanel);
        });
        
        if (!eqPanels.isEmpty()) {
            /**
             * In case the removed panel was the last one, focus the new last one
             */
            i = Math.min(i, eqPanels.size() - 1);
            EquationPanel equationPanel = eqPanels.get(i);
            
            Platform.runLater(() -> {
                equationPanel.getEqTextFieldCurrent().requestFocus();
            });
        }
    }
    
    /**
     * Casts every child of the container to EquationPanel, so it relies on the container holding
     * only equation panels.
     */
    public void selectEquations(boolean selected) {
        for (Node eq : eqContainerPanel.getChildren()) {
            ((EquationPanel) eq).getEqCheckBox().setSelected(selected);
        }
    }
    
    /**
     * The model list is cleared at once; the scene clear is queued, so the panels stay visible
     * until the FX thread runs it.
     */
    public void removeAllEquations() {
        Platform.runLater(() -> {
            eqContainerPanel.getChildren().clear();
        });
        
        FunctionManager.getInstance().getEqPanels().clear();
    }
    
    /**
     * Adds an empty "name=" panel above targetEqPanel for each new name in the target's first
     * expression that has no defining panel yet.
     */
    public void addEquationVariables(EquationPanel targetEqPanel) {
        
        MathExpression equation = FunctionManager.getInstance().get(targetEqPanel).getEquation(1);
        // Nothing to do when the target has no parsed expression.
        if (equation == null) {
            return;
        }
        
        ArrayList<String> vars = equation.getNewExpressionNames();
        
        for (String variable : vars) {
            
            /**
             * Check to make sure this equation panel does not already exist
             */
            boolean found = false;
            // The size is read again on each pass because inserts inside the outer loop grow the
            // list; a "name=" panel added for an earlier name counts as found, so a repeated name
            // is added only once.
            for (int j = 0; !found && j < FunctionManager.getInstance().getEqPanels().size(); ++j) {
                EquationPanel eqPanel = FunctionManager.getInstance().getEqPanels().get(j);
                String text = eqPanel.getEqTextFieldCurrent().getText().trim();
                
                // A match needs the exact prefix "name=": with variable "a", "a=3" matches but
                // "ab=3" does not. Only outer spaces are trimmed, so "a =3" also does not match.
                if (text.startsWith(variable + "=")) {
                    found = true;
                }
            }
            
            if (!found) {
                // Inserted before the target, with after=false, so definitions sit above the
                // equations that use them.
                insertEquation(new EquationPanel(variable + "="), false, targetEqPanel);
            }
            
            System.out.println("inserting new var or func: " + variable);
        }
    }
    
    /**
     * Works on a copy because the per-panel call inserts into the live list, which would break
     * iteration; panels added during this pass are not visited.
     */
    public void addEquationVariables() {
        
        for (EquationPanel eqPanel : new ArrayList<>(FunctionManager.getInstance().getEqPanels())) {
            addEquationVariables(eqPanel);
        }
    }
    
    public void toggleRefresh(boolean selected) {
        refresh.setSelected(selected);
    }
    
    public boolean isToggleRefresh() {
        return refresh.isSelected();
    }
    
    /**
     * Recalculates every function; unlike refresh and removeEquation, it passes true as the second
     * flag of calculateAll.
     */
    protected void recompute() {
        FunctionManager.getInstance().calculateAll(TRY_FAST_MODE, true, false);
    }
    
    public void resetAllSettings() {
    }
    
    /**
     * Does nothing while ComputeThread is disabled; insertBlankEquationAndEnableComputeThread and
     * openTempFile are the places here that enable it.
     */
    public void refresh() {
        if (ComputeThread.isEnabled()) {
            FunctionManager.getInstance().calculateAll(TRY_FAST_MODE, false, false);
        }
    }
    
    /**
     * Clears all equations and results. With addOneEquation=false, the mode openFile uses,
     * isFileLoading stays true and the caller must clear it; with true, the file is forgotten, one
     * blank panel is added and the flag is cleared here.
     */
    public void newFile(boolean addOneEquation) {
        isFileLoading = true;
        
        if (addOneEquation) {
            file = null;
        }
        
        removeAllEquations();
        
        // Clears the manager's functions and its current panel, so focusFirstEnabledEqPanel later
        // starts with no current panel.
        FunctionManager.getInstance().clear();
        FunctionManager.getInstance().setCurrentEqPanel(null);
        // Queued because newFile also runs on openFile's background thread, and the text area may
        // only be touched on the FX thread.
        Platform.runLater(() -> resultTextArea.setText(""));
        
        if (addOneEquation) {
            insertEquation("", true, null, true);
            isFileLoading = false;
        }
    }
    
    /**
     * Each theme handler stores its code (0, 1 or 2), applies the style to the scene and restarts
     * the application, so the new theme takes effect on a fresh start.
     */
    @FXML
    public void handleThemeClassic() {
        Util.analyticsTrackFeature("MenuThemeClassic");
        Config.getInstance().setTheme(0);
        Util.applyJMetro(MainApplication.getStage().getScene());
        Util.restartApplication();
    }

    @FXML
    public void handleThemeLight() {
        Util.analyticsTrackFeature("MenuThemeLight");
        Config.getInstance().setTheme(1);
        Util.applyJMetro(MainApplication.getStage().getScene());
        Util.restartApplication();
    }

    @FXML
    public void handleThemeDark() {
        Util.analyticsTrackFeature("MenuThemeDark");
        Config.getInstance().setTheme(2);
        Util.applyJMetro(MainApplication.getStage().getScene());
        Util.restartApplication();
    }
    
    @FXML
    public void handleEquationEnableAll(ActionEvent event) {
        Util.analyticsTrackFeature("ToolbarEnableALl");
        // The header check box's own state is pushed to every equation's check box.
        selectEquations(((CheckBox) event.getSource()).isSelected());
    }
    
    /**
     * Asks for confirmation first. On any failure the file is reset to null, so the title and the
     * next save do not point at a half-cleared document.
     */
    @FXML
    public void handleFileNew() {
        Util.analyticsTrackFeature("ToolbarFileNew");
        
        try {
            if (ButtonType.YES == Util.showAlertAndWait(
                    Alert.AlertType.CONFIRMATION,
                    "Creating new file...Are you sure?",
                    ButtonType.YES,
                    ButtonType.NO)) {
                
                newFile(true);
                // The title is refreshed because newFile(true) set file to null.
                updateTitle();
                FunctionManager.getInstance().calculateAll(TRY_FAST_MODE, false, false);
            }
            
        } catch (Exception e) {
            file = null;
            Util.reportError(e);
        }
    }
    
    /**
     * A cancelled dialog returns null and nothing happens. The file is read on the background
     * thread started by openFile(Object).
     */
    @FXML
    public void handleFileOpen() {
        Util.analyticsTrackFeature("ToolbarFileOpen");
        
        try {
            File selectedFile = showFileChooser(
                    false, License.fileExtension(), License.productName());
            
            if (selectedFile != null) {
                openFile(selectedFile);
            }
            
        } catch (Exception e) {
            file = null;
            Util.reportError(e);
        }
    }

    @FXML
    public void handleFileSave() {
        Util.analyticsTrackFeature("ToolbarFileSave");
        // saveFile(false) writes back to the current file when it is writable and asks for a name
        // otherwise.
        saveFile(false);
    }

    @FXML
    public void handleFileSaveAs() {
        Util.analyticsTrackFeature("MenuFileSaveAs");
        // Always shows the chooser, whatever the current file is.
        saveFile(true);
    }

    @FXML
    public void handleEquationAdd() {
        Util.analyticsTrackFeature("ToolbarAdd");
        insertEquation("", false, null, true);
    }

    @FXML
    public void handleEquationRemove() {
        Util.analyticsTrackFeature("ToolbarRemove");
        removeEquation();
    }

    @FXML
    public void handleRefresh() {
        Util.analyticsTrackFeature("ToolbarRefresh");
        
        // The toggle has already flipped when this runs: selected starts a recalculation,
        // deselected cancels the one in progress.
        if (refresh.isSelected()) {
            recompute();
        } else {
            cancel();
        }
    }

    @FXML
    private void handleHideSetup(ActionEvent e) {
        Util.analyticsTrackFeature("ToolbarHideSetup");
        // The button's selected state decides whether the setup tab pane is shown.
        Util.setVisible(((ToggleButton) e.getSource()).isSelected(), setup);
    }

    @FXML
    private void handleOnTop() {
        Util.analyticsTrackFeature("ToolbarAlwayOnTop");
        // Saved to Config so initialize restores it on the next start, and applied to the stage at
        // once.
        Config.getInstance().setAlwaysOnTop(onTop.isSelected());
        MainApplication.getStage().setAlwaysOnTop(onTop.isSelected());
    }

    @FXML
    public void handleHelpNew() {
        Util.analyticsTrackFeature("MenuNew");
        License.showWhatsNewBlog();
    }

    @FXML
    public void handleHelpHelp() {
        Util.analyticsTrackFeature("MenuHelp");
        License.showHelp();
    }

    @FXML
    public void handleHelpForum() {
        Util.analyticsTrackFeature("MenuForum");
        // The forum page is chosen by edition through License.isSMC.
        License.openURL(
                License.isSMC()
                ? "https://forum.calcorp.example/f3-smart-math-calculator"
                : "https://forum.calcorp.example/f1-graphing-calculator-3d");
    }

    @FXML
    public void handleHelpProduct() {
        Util.analyticsTrackFeature("MenuProduct");
        License.showProductPage();
    }

    @FXML
    public void handleHelpContact() {
        Util.analyticsTrackFeature("MenuContact");
        License.showContact();
    }

    @FXML
    public void handleHelpError() {
        Util.analyticsTrackFeature("MenuError");
        Util.sendErrorLog();
    }

    @FXML
    public void handleHelpUpgrade() {
        Util.analyticsTrackFeature("MenuUpgrade");
        License.purchase();
    }

    @FXML
    public void handleHelpSerial() {
        Util.analyticsTrackFeature("MenuSerial");
        SerialDialog.getInstance().show(false);
    }

    @FXML
    public void handleHelpPrivacy() {
        Util.analyticsTrackFeature("MenuPrivacy");
        License.openURL("https://www.calcorp.example/graphing-calculator/privacy.htm");
    }

    @FXML
    public void handleHelpAbout() {
        Util.analyticsTrackFeature("MenuAbout");
        
        String edition;
        // Example: 1 remaining day gives "Trial Edition (1 day)"; 3 give "Trial Edition (3 days)".
        if (License.isTrialEdition()) {
            long trialDaysRemaining = License.getTrialDaysRemaining();
            edition = "Trial Edition (" + trialDaysRemaining + " day"
                    + (trialDaysRemaining == 1 ? "" : "s") + ")";
        } else {
            edition = License.getEdition();
        }
        
        String about = License.productName()
                + "\nVersion " + License.version()
                + "\n" + Config.getInstance().getSerialNumber()
                + "\n" + edition
                + "\nwww.calcorp.example"
                + "\nCopyright (c) 2007-2021"
                + "\nCalcorp Company - Alex Example";
        
        Util.showMessageDialog(Alert.AlertType.INFORMATION, about);
    }
    
    /**
     * Reads the file on a new thread so the FX thread stays responsive. Errors are reported on the
     * FX thread, and a recalculation is queued afterwards whether or not the load worked.
     */
    public void openFile(Object newfile) {
        new Thread(() -> {
            try {
                openFile(newfile, true);
                
            } catch (Exception e) {
                file = null;
                Platform.runLater(() -> {
                    Util.reportError(e);
                });
            }
            
            Platform.runLater(() -> {
                getInstance().recompute();
            });
            
        }).start();
    }
    
    /**
     * Replaces the current equations with the file's lines. setCurrentFile=false loads the content
     * without making the file the current document or adding it to the recent list.
     */
    public void openFile(Object file, boolean setCurrentFile)
            throws IOException, ClassNotFoundException {
        
        System.out.println("Opening file: " + file + " ...");
        // Cleared before newFile(false), which does not reset it, so the title shows only the
        // product name during the load.
        this.file = null;
        newFile(false);
        getInstance().updateTitle();
        
        try {
        FileInputStream fis = new FileInputStream((File) file);
        Reader in = new InputStreamReader(fis, StandardCharsets.UTF_8);
        
        // This is the live manager list; each insert below adds to it at once, so the last element
        // is always the panel just added.
        ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
        
        int ch = in.read();
        StringBuilder s = new StringBuilder();
        // Only the first line's panel takes focus; the flag drops to false after the first insert.
        boolean focusNextEq = true;
        
            while (ch != -1) {
                // Each '\n' ends one equation, which is appended after the last panel; blank lines
                // become blank panels.
                if (ch == '\n') {
                    insertEquation(
                            s.toString(), true,
                            eqPanels.isEmpty() ? null : eqPanels.get(eqPanels.size() - 1),
                            focusNextEq);
                    focusNextEq = false;
                    s = new StringBuilder();
                } else {
                    s.append((char) ch);
                }
                
                ch = in.read();
            }
            
            in.close();
            
            // An empty file still yields one blank panel; otherwise leftover text after the final
            // newline becomes a last panel, but only when it is not blank.
            if (eqPanels.isEmpty()) {
                insertEquation("", true, null, true);
                
            } else if (!s.toString().trim().isEmpty()) {
                insertEquation(s.toString(), true,
                        eqPanels.get(eqPanels.size() - 1), focusNextEq);
            }
            
            if (setCurrentFile) {
                // The current file is set only after every line was read, so a failed read leaves
                // the document untitled.
                this.file = (File) file;
                Config.getInstance().addFile(this.file.getAbsolutePath());
                getInstance().updateTitle();
            }
            
        } finally {
            // Runs even when reading throws, so eqContainerChanged starts handling events again.
            isFileLoading = false;
        }
        
        // Queued after the panel inserts so the panels are in the scene when focus is requested.
        Platform.runLater(() -> {
            focusFirstEnabledEqPanel();
        });
    }
    
    /**
     * Makes the first checked panel current and focuses it; when none is checked, the first panel
     * becomes current without focus.
     */
    protected void focusFirstEnabledEqPanel() {
        for (EquationPanel eqPanel : FunctionManager.getInstance().getEqPanels()) {
            if (eqPanel.getEqCheckBox().isSelected()) {
                FunctionManager.getInstance().setCurrentEqPanel(eqPanel);
                updateCurrentEquationGUI();
                eqPanel.getEqTextFieldCurrent().requestFocus();
                break;
            }
        }
        
        if (FunctionManager.getInstance().getCurrentEqPanel() == null) {
            FunctionManager.getInstance().setCurrentEqPanel(
                    FunctionManager.getInstance().getEqPanels().get(0));
        }
    }
    
    /**
     * Empty here; it is protected, so a subclass can override it to refresh views for the current
     * equation.
     */
    protected void updateCurrentEquationGUI() {
    }
    
    /**
     * Loops until the write succeeds. With the chooser, a failed write is reported and the chooser
     * appears again; without it, meaning a plain save to the existing file, a failure is reported
     * once and the method returns. Cancelling the chooser ends the loop.
     */
    public void saveFile(boolean saveAs) {
        boolean saved = false;
        
        // File.canWrite is false for a path that no longer exists, so a deleted current file also
        // brings up the chooser.
        boolean showFileChooser = (saveAs || (file == null || !file.canWrite()));
        
        while (!saved) {
            if (showFileChooser) {
                File selectedFile = showFileChooser(
                        true, License.fileExtension(), License.productName());
                
                if (selectedFile == null) {
                    return;
                }
                
                // Assigned before the write, so even a failed write leaves the chosen file as the
                // current document.
                file = selectedFile;
            }
            
            try {
                saveFile(file);
                saved = true;
                // Only a successful save adds the file to the recent list and renames the window.
                Config.getInstance().addFile(file.getAbsolutePath());
                updateTitle();
                
            } catch (Exception e) {
                saved = false;
                Util.reportError(e);
                
                if (!showFileChooser) {
                    return;
                }
            }
        }
    }
    
    /**
     * Writes the first text field of each panel followed by "\n", the format openFile reads back.
     * Example: panels "x=2", "5+x" and "" give "x=2\n5+x\n\n", which reloads as the same three
     * panels.
     */
    public void saveFile(File file) throws IOException {
        if (Util.DEBUG) {
            System.out.println("Saving file: " + file + " ...");
        }
        
        StringBuilder s = new StringBuilder();
        
        for (EquationPanel eqPanel : FunctionManager.getInstance().getEqPanels()) {
            s.append(eqPanel.getEqTextField(1).getText()).append("\n");
        }
        
        FileOutputStream fos = new FileOutputStream(file);
        Writer out = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
        out.write(s.toString());
        out.close();
    }
    
    public TextArea getResultTextArea() {
        return resultTextArea;
    }
    
    /**
     * Runs on the FX thread. With a current panel but no current graph, the text stays as it was
     * but the caret still moves to the start; with no current panel the area is cleared.
     */
    public void updateMainResult() {
        Platform.runLater(() -> {
            EquationPanel currentEqPanel = FunctionManager.getInstance().getCurrentEqPanel();
            if (currentEqPanel != null) {
                Function currentGraph = FunctionManager.getInstance().getCurrentGraph();
                
                if (currentGraph != null) {
                    resultTextArea.setText(currentGraph.getResultStr());
                }
                
                resultTextArea.positionCaret(0);
            } else {
                resultTextArea.clear();
            }
        });
    }
    
    /**
     * Central handler for panel events, ignored during a file load. Each event first may add a
     * trailing blank panel and enable the compute thread, then acts by event type.
     */
    public void eqContainerChanged(EquationPanel eqPanel, DialogEvent event) {
        if (isFileLoading) {
            return;
        }
        
        insertBlankEquationAndEnableComputeThread();
        
        switch (event) {
            case GAINED_FOCUS:
                // The result area is rebuilt only when focus moves to a different panel, not when
                // the same panel gets focus again.
                if (FunctionManager.getInstance().getCurrentEqPanel() != eqPanel) {
                    FunctionManager.getInstance().setCurrentEqPanel(eqPanel);
                    updateMainResult();
                }
                break;
                
            case CHECK_MARK:
                FunctionManager.getInstance().calculateAll(TRY_FAST_MODE, false, false);
                break;
                
            // Enter and key presses share one call: both turn fast mode off, and the third flag is
            // true only for Enter.
            case ENTER_PRESSED:
                // no break
            case KEY_PRESSED:
                FunctionManager.getInstance().calculateAll(
                        false, false, event == DialogEvent.ENTER_PRESSED);
                break;
                
            default:
                break;
        }
    }
    
    /**
     * Background autosave thread; null until startSaveTempFileThread runs.
     */
    private Thread saveThread;
    
    /**
     * Every 10 seconds writes all equations to "Temp Saved.smc" in the app data directory; an
     * interrupt during the sleep ends the thread.
     */
    public void startSaveTempFileThread() {
        saveThread = new Thread("Calcorp TempFile Save") {
            @Override
            public void run() {
                System.out.println("Save Temp File Thread started...");
                
                while (true) {
                    try {
                        sleep(10000);
                        
                    } catch (InterruptedException ex) {
                        return;
                    }
                    
                    // Failures are caught inside saveTempFile, so one failed write does not stop
                    // the loop.
                    saveTempFile();
                }
            }
        };
        
        saveThread.start();
    }
    
    /**
     * Interrupts the autosave thread, then saves once on the caller's thread so the latest text is
     * written even if the thread was asleep.
     */
    public void stopSaveTempFileThread() {
        if (saveThread != null) {
            saveThread.interrupt();
        }
        
        saveTempFile();
    }
    
    /**
     * Errors only go to the stack trace; the user sees nothing.
     */
    private void saveTempFile() {
        try {
            String tmpFile = Util.getAppDataDir() + "Temp Saved.smc";
            File file = new File(tmpFile);
            
            saveFile(file);
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Restores the previous session from the temp file without making it the current document, so
     * the window stays untitled. It reads on the calling thread, unlike openFile(Object). Without
     * a temp file it starts a blank document.
     */
    public void openTempFile() {
        try {
            String tmpFile = Util.getAppDataDir() + "Temp Saved.smc";
            File file = new File(tmpFile);
            
            if (file.exists()) {
                openFile(file, false);
                
            } else {
                System.out.println("Temp File does not exist: " + tmpFile);
                newFile(true);
            }
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        // Enabled whether or not the restore worked, so refresh and later edits can recalculate.
        ComputeThread.setEnabled(true);
        
        Platform.runLater(() -> {
            getInstance().recompute();
        });
    }
    
    /**
     * Static, so the position in the example list is shared by every instance and kept between
     * calls.
     */
    private static int exampleCounter = 0;
    
    /**
     * The counter moves before use, so the first call shows index 1, "2*5.1". After index 15,
     * "3*x-2*y", the counter reaches 16, equal to the length, and wraps to 0, "10+5".
     */
    protected void showExample() {
        String[] examples = {
            "10+5", "2*5.1", "10/3", "5^2", "2^3",
            "sin(90)", "asin(1)", "log(100)", "√25", "rootn(3, 8)", "(3+(5*2))/2",
            "min(100, 55)",
            "x=12", "my_variable=2+3",
            "5+x", "3*x-2*y"
        };
        
        ++exampleCounter;
        
        if (exampleCounter >= examples.length) {
            exampleCounter = 0;
        }
        
        String txt = examples[exampleCounter];
        
        // Replaces the text of the current panel, so a current panel must exist.
        FunctionManager.getInstance().getCurrentEqPanel().getEqTextFieldCurrent().setText(txt);
    }
    
    @FXML
    private void handleFilePrintEquations() {
        Util.analyticsTrackFeature("MenuPrintEquations");
        
        // Returns early when the edition does not include printing equations.
        if (License.isLimitedEdition(License.Feature.PRINT_EQUATIONS, false)) {
            return;
        }
        
        ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
        int n = eqPanels.size();
        // One row per panel: column 0 holds the equation text and column 1 holds its result text.
        Object[][] data = new Object[n][2];
        
        for (int i = 0; i < n; ++i) {
            data[i][0] = eqPanels.get(i).getEqTextFieldCurrent().getText();
            data[i][1] = eqPanels.get(i).getEqResultTextField().getText();
        }
        
        try {
            JTable table = new JTable(new DefaultTableModel(data, new String[] {"a", "b"}));
            
            // Gives the unattached table a size before the column widths are measured and applied.
            table.setSize(2000, 2000);
            autoResizeTable(table, true);
            
            PrinterJob job = PrinterJob.getPrinterJob();
            
            // Printing happens only if the user confirms the print dialog.
            if (job.printDialog()) {
                Util.printTable(table, job, null);
            }
            
        } catch (Exception e) {
            Util.reportError(e);
        }
    }
    
    /**
     * Added once to each column's measured width.
     */
    private static final int DEFAULT_COLUMN_PADDING = 5;
    
    /**
     * Modifies the width of all the columns.
     *
     * @param aTable
     * The table to resize.
     *
     * @param includeColumnHeaderWidth
     * Not used; the column header width is always considered.
     *
     * @return The total width of the modified table.
     */
    private static int autoResizeTable(JTable aTable, boolean includeColumnHeaderWidth) {
        return autoResizeTable(aTable, includeColumnHeaderWidth, DEFAULT_COLUMN_PADDING);
    }
    
    /**
     * Modifies the width of all the columns.
     *
     * @param aTable The table.
     * @param includeColumnHeaderWidth Not used; the column header width is
     * always considered.
     * @param columnPadding A left and right padding in pixels.
     * @return The total width of the table.
     */
    private static int autoResizeTable(JTable aTable,
            boolean includeColumnHeaderWidth,
            int columnPadding) {
        
        // Example: measured widths 120 and 80 with intercell spacing width 1 give tableWidth
        // 120+80+1=201; the columns get 120 and 80, and the table is resized to 200 wide.
        final int columnCount = aTable.getColumnCount();
        int tableWidth = 0;
        Dimension cellSpacing = aTable.getIntercellSpacing();
        
        // A table with no columns is left alone, and 0 is returned.
        if (columnCount > 0) {
            final int[] columnWidth = new int[columnCount];
            
            // Get the maximum column (cell) width.
            for (int i = 0; i < columnCount; ++i) {
                columnWidth[i] =
                        getMaxColumnWidth(aTable, i, true, columnPadding);
                
                tableWidth += columnWidth[i];
            }
            
            // Adjust "tableWidth" to take to inter cell spacing.
            tableWidth += (columnCount - 1) * cellSpacing.width;
            
            JTableHeader tableHeader = aTable.getTableHeader();
            Dimension headerDim = tableHeader.getPreferredSize();
            
            // Modify the current table header preferred header width.
            headerDim.width = tableWidth;
            // The header's preferred width is stretched to the full table width, spacing included.
            tableHeader.setPreferredSize(headerDim);
            
            Dimension interCellSpacing = aTable.getIntercellSpacing();
            Dimension dim = new Dimension();
            int rowHeight = aTable.getRowHeight();
            
            // A zero row height would give a header-only height, so 16 pixels is used instead.
            if (rowHeight == 0) {
                rowHeight = 16;
            }
            
            // Compute the table dimension from the header and row heights
            dim.height = headerDim.height +
                    (rowHeight + interCellSpacing.height) * aTable.getRowCount();
            
            dim.width = tableWidth;
            
            TableColumnModel tableColumnModel = aTable.getColumnModel();
            int totalWidth = 0;
            
            // Modify the current table's column width.
            for (int i = 0; i < columnCount; ++i) {
                TableColumn tableColumn = tableColumnModel.getColumn(i);
                
                tableColumn.setWidth(columnWidth[i]);
                totalWidth += columnWidth[i];
            }
            
            // The new size uses the column widths without intercell spacing, so it can be smaller
            // than the returned tableWidth.
            aTable.setSize(totalWidth, 100);
            aTable.invalidate();
            aTable.repaint();
        }
        
        return tableWidth;
    }
    
    /**
     * Returns the maximum width of a "cell" in a column.
     *
     * @param aTable The table.
     * @param columnNo The column number.
     * @param includeColumnHeaderWidth A boolean indicating whether to
     * consider the column header width.
     * @param columnPadding A left and right padding.
     * @return The maximum column width in pixels.
     */
    private static int getMaxColumnWidth(JTable aTable,
            int columnNo,
            boolean includeColumnHeaderWidth,
            int columnPadding) {
        
        // Starts from the header width when includeColumnHeaderWidth is set, takes the largest
        // rendered cell width in the column, then adds padding once.
        TableColumn column = aTable.getColumnModel().getColumn(columnNo);
        int maxWidth = 0;
        
        if (includeColumnHeaderWidth) {
            // A TableColumn has no header renderer unless one is set, so the JLabel branch below
            // is the usual path.
            TableCellRenderer headerRenderer = column.getHeaderRenderer();
            
            if (headerRenderer != null) {
                // Column header renderer exists - get component.
                Component comp =
                        headerRenderer.  // get component for header
                        getTableCellRendererComponent(aTable,
                        column.getHeaderValue(),
                        false,
                        false,
                        0,
                        columnNo);
                
                if (comp instanceof JTextComponent) {
                    JTextComponent jtextComp     = (JTextComponent) comp; // it's a JTextComponent
                    String headerValue           = jtextComp.getText(); // get header text.
                    Font font                    = jtextComp.getFont(); // retrieve component font.
                    FontMetrics fontMetrics      = jtextComp.getFontMetrics(font);
                    // Use font metrics to determine text length.
                    maxWidth                     = SwingUtilities.computeStringWidth(fontMetrics, headerValue);
                } else {
                    // Header is some other component - use its preferred width.
                    maxWidth = comp.getPreferredSize().width;
                }
            } else {
                // Renderer doesn't exist - use default renderer.
                try {
                    // A header value that is not a String throws ClassCastException here, and the
                    // header then adds no width.
                    String headerText    = (String)column.getHeaderValue();  // get header value
                    JLabel defaultLabel  = new JLabel(headerText);           // create a default JLabel
                    Font font            = defaultLabel.getFont();           // retrieve default label font.
                    FontMetrics fontMetrics = defaultLabel.getFontMetrics(font);
                    // Use font metrics to determine text length.
                    maxWidth = SwingUtilities.computeStringWidth(fontMetrics, headerText);
                } catch (ClassCastException ce) {
                    maxWidth = 0;
                }
            }
        }
        
        // From the table model, get each table row/column value and determine
        // the maximum column width from the cell values.
        int cellWidth = 0;
        
        // Each row is rendered with its own renderer. The default Swing cell renderer is a JLabel,
        // not a JTextComponent, so plain cells are measured by preferred width.
        for (int i = 0; i < aTable.getRowCount(); ++i) {
            // Get appropriate renderer for the current cell value.
            TableCellRenderer tableCellRenderer = aTable.getCellRenderer(i, columnNo);
            
            Component comp =
                    tableCellRenderer.
                    getTableCellRendererComponent(aTable,
                    aTable.getValueAt(i, columnNo),
                    false,
                    false,
                    i,
                    columnNo);
            
            if (comp instanceof JTextComponent) {
                // Cell value contains a textual component.
                JTextComponent jtextComp = (JTextComponent)comp;       // get text component
                String cellValue         = jtextComp.getText();        // Get the cell value
                Font font                = jtextComp.getFont();        // retrieve component font.
                FontMetrics fontMetrics  = jtextComp.getFontMetrics(font);
                
                // Use font metrics to determine text length.
                int textWidth = SwingUtilities.computeStringWidth(fontMetrics, cellValue);
                
                maxWidth = Math.max(maxWidth, textWidth);
            } else {
                // Cell value represent some other entity.
                cellWidth = comp.getPreferredSize().width;
                
                maxWidth = Math.max (maxWidth, cellWidth);
            }
        }
        
        // Take into consideration some left and right horizontal padding.
        maxWidth += columnPadding;
        
        return maxWidth;
    }
    
    public String getGo() {
        return "Recalculate All";
    }
    
    /**
     * Sets the cancel flags of BigMath and ComputeThread before the JVM exits.
     */
    public void exit() {
        System.out.println("Initiating exit...");
        BigMath.setCancel(true);
        ComputeThread.cancel();
        System.exit(0);
    }
    /**
     * Passed as the fast-mode flag by every calculateAll call here except key and Enter events,
     * which pass false.
     */
    private static final boolean TRY_FAST_MODE = true;
    
    /**
     * Keeps an empty panel at the end for new input: one is added when the list is empty or the
     * last panel has text, unless a skip from removeEquation is pending or the free edition
     * already has MAX_FREE_EQ panels. It then switches on the compute thread once.
     */
    protected void insertBlankEquationAndEnableComputeThread() {
        List<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
        
        EquationPanel lastEqPanel = eqPanels.isEmpty() ? null : eqPanels.get(eqPanels.size() - 1);
        String lastEqText = lastEqPanel == null
                ? ""
                : lastEqPanel.getEqTextFieldCurrent().getText();
        
        // Text that is only spaces counts as empty, so no second blank panel is added.
        if (eqPanels.isEmpty() || (lastEqText != null && !lastEqText.trim().equals(""))) {
            if (doNotInsertBlank > 0) {
                --doNotInsertBlank;
            } else if (!License.isFreeEdition() || eqPanels.size() < License.MAX_FREE_EQ) {
                insertEquation("", true, lastEqPanel, false);
            }
        }
        
        // Enable Compute Thread
        if (!ComputeThread.isEnabled()) {
            // Enabled before recompute so the queued calculation can run.
            ComputeThread.setEnabled(true);
            recompute();
        }
    }
    
    /**
     * Step counters and the time of the last bar update; progress uses them to limit how often the
     * bar is updated.
     */
    private int progressMax;
    private int progressValue;
    private long progressTime;
    
    /**
     * The counters reset on the caller's thread, and the label and bar on the FX thread. The time
     * is set again there, so the 100 ms limit counts from when the bar is reset.
     */
    public void initProgressBar(boolean visible, String label, int maxValue) {
        progressMax = maxValue;
        progressValue = 0;
        progressTime = System.currentTimeMillis();
        
        Platform.runLater(() -> {
            statusLabel.setText(label);
            progressBar.setVisible(visible);
            progressBar.setProgress(0);
            progressTime = System.currentTimeMillis();
        });
    }
    
    /**
     * Counts one step. The bar is updated only when the new fraction is more than 0.01 above the
     * shown value and over 100 ms have passed. Example: with a maximum of 500, each step adds
     * 0.002, so about six steps pass between updates.
     */
    public void progress() {
        ++progressValue;
        
        // A maximum of 0 makes this division give positive infinity, which passes the 0.01 check.
        final double value = (double) progressValue / progressMax;
        
        if (value - progressBar.progressProperty().get() > 0.01
                && System.currentTimeMillis() - progressTime > 100) {
            Platform.runLater(() -> {
                // Turns the refresh toggle on while work is reported, so the button shows that a
                // calculation is running.
                if (!getInstance().isToggleRefresh()) {
                    Platform.runLater(() -> {
                        getInstance().toggleRefresh(true);
                    });
                }
                
                progressBar.setProgress(value);
                progressTime = System.currentTimeMillis();
            });
        }
    }
    
    public void updateTitle() {
        // Skipped while MainApplication has no instance; the title becomes "name - product", or
        // only the product name when untitled.
        if (MainApplication.getInstance() != null) {
            Platform.runLater(() -> {
                MainApplication.getStage().setTitle(
                        (file == null ? "" : file.getName() + " - ") + License.productName());
            });
        }
    }
    
    public void cancel() {
        ComputeThread.cancel();
    }
    
    public boolean isFileLoading() {
        return isFileLoading;
    }
    
    /**
     * Append mode reads the label on the FX thread, so queued appends are applied in the order
     * they were made.
     */
    public void setStatus(String status, boolean append) {
        Platform.runLater(() -> {
            statusLabel.setText(append
                    ? statusLabel.getText() + status
                    : status);
        });
    }
    
    public void setStatus(String status) {
        setStatus(status, false);
    }
    
    /**
     * Shows up to four recent files from Config, stopping at the first empty entry; nothing
     * changes when the first entry is empty.
     */
    public void updateRecentFilesMenus() {
        if (!Config.getInstance().getFile(0).isEmpty()) {
            MenuItem[] recentFileMenuItems = {
                recentFile1, recentFile2, recentFile3, recentFile4
            };
            
            recentFileSeparator.setVisible(true);
            
            for (int i = 0; i < 4; ++i) {
                // A copy of i, because the lambda below can capture only effectively final locals.
                int fileIndex = i;
                String filePath = Config.getInstance().getFile(i);
                
                if (filePath.isEmpty()) {
                    return;
                }
                
                File file = new File(filePath);
                
                MenuItem fileShortcutMenu = recentFileMenuItems[i];
                // Example: a second entry of "/home/u/data.smc" shows as "2. data.smc".
                fileShortcutMenu.setText((i + 1) + ". " + file.getName());
                fileShortcutMenu.setVisible(true);
                fileShortcutMenu.setOnAction(event -> {
                    // Existence is checked on click, not when the menu is built, and a missing
                    // file is removed from Config instead of being opened.
                    if (!file.exists()) {
                        Config.getInstance().removeFile(fileIndex);
                        return;
                    }
                    
                    openFile(file);
                });
            }
        }
    }
}
