/*
 * Shows a modal dialog that lets the user send the application log, an optional comment and a
 * reply address to a web form. getInstance loads Error.fxml once and relies on that load running
 * the constructor, which sets the shared static instance whose stage it then sets up. show
 * refreshes the log text and blocks until the dialog closes. handleOk builds a size-limited body,
 * animates the progress bar on one background thread and posts the form through submitForm on
 * another, closing the dialog after a success reply.
 */
package soltevan.calculator.gui;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import soltevan.calculator.MainApplication;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;

public class ErrorLogDialog {

    // instance
    private static ErrorLogDialog instance;

    // dialog stage
    private final Stage stage = new Stage();

    // controls
    @FXML
    private TextField email;
    @FXML
    private TextArea log;
    @FXML
    private TextArea question;
    @FXML
    private ProgressBar progress;
    @FXML
    private Button ok;

    /**
     * getInstance reads instance.stage right after the FXML load, so this assignment must have
     * happened during that load.
     */
    public ErrorLogDialog() {
        instance = this;
    }

    /**
     * Builds the dialog lazily on the first call and returns the cached instance afterwards.
     * initOwner, initModality and initStyle are only legal before a stage is first shown, which
     * holds because this branch runs while no instance exists. If loading fails, an error message
     * is shown and null can be returned.
     */
    public static ErrorLogDialog getInstance() {
        if (instance == null) {
            try {
                // Load fxml file
                FXMLLoader loader = new FXMLLoader(ErrorLogDialog.class.getResource("Error.fxml"));
                loader.setClassLoader(FXMLLoader.class.getClassLoader());
                Parent root = loader.load();
                Scene scene = new Scene(root);
                Util.applyJMetro(scene);

                instance.stage.setTitle("Send Error Log");
                instance.stage.setScene(scene);

                // Window-modal with the main stage as owner, so only the main window is blocked
                // while the dialog is open.
                instance.stage.initOwner(MainApplication.getStage());
                instance.stage.initModality(Modality.WINDOW_MODAL);

                instance.stage.initStyle(StageStyle.UTILITY);
            } catch (IOException e) {
                e.printStackTrace();
                Util.showMessageDialog(Alert.AlertType.ERROR, "The following error occurred when sending log:\n\n"
                        + e.getMessage() + "\n\nPlease email this problem to support@calc.example");
            }
        }
        return instance;
    }

    /**
     * Each opening reloads the current log and resets the progress bar and OK button left over
     * from an earlier send. showAndWait blocks the caller until the dialog closes.
     */
    public void show() {
        try {
            log.setText(Log.getLogString());
            progress.setProgress(0);
            ok.setDisable(false);
            // Gives focus to the root node instead of one of the input fields.
            stage.getScene().getRoot().requestFocus();
            stage.showAndWait();
        } catch (Exception e) {
            e.printStackTrace();
            Util.showMessageDialog(Alert.AlertType.ERROR, "Unable to read error log: " + e.getMessage());
        }
    }

    @FXML
    private void handleCancel() {
        stage.close();
    }

    @FXML
    private void handleOk() {
        // Stays disabled while a send is in progress so repeated clicks do not post the form
        // twice. It is enabled again after a failure reply.
        ok.setDisable(true);
        
        // Fakes progress by adding 0.01 every 100 ms, reaching 0.95 after about 9.5 seconds, and
        // then waits for the real result. The loop ends when stop is set or when the bar is at or
        // above 0.95. That includes the 1.0 set on success.
        class ProgressThread extends Thread {
            private boolean stop;

            @Override
            public void run() {
                while (!stop) {
                    if (progress.getProgress() < 0.95) {
                        progress.setProgress(progress.getProgress() + 0.01);
                    } else {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        
        ProgressThread progressThread = new ProgressThread();
        progressThread.start();

        // Three form fields: the reply address, a subject built from the product name, and a body
        // made of the comment plus the log.
        Map<String, String> data = new HashMap<>();
        data.put("email", email.getText().trim());
        data.put("subject", License.productName() + " Error");
        String comment = question.getText().trim();
        // An empty comment stays empty, so in that case the body is only the log, with no headers.
        if (!comment.isEmpty()) {
            comment = "Comments:\n\n" + comment + "\n\nError Log:\n\n";
        }
        String errorLog = log.getText().trim();
        // When this marker is found, the log head up to and including it, plus one more character,
        // is always kept.
        String initEndStr = "Initiatialization done.";
        int indexOfInitEnd = errorLog.indexOf(initEndStr);
        String trimErrorLog;
        if (indexOfInitEnd == -1) {
            trimErrorLog = "";
        } else {
            trimErrorLog = errorLog.substring(0, Math.min(indexOfInitEnd + initEndStr.length() + 1, errorLog.length()));
        }
        // Fills the rest of a roughly 10000-character body from the end of the log. Example: a
        // 15000-character log with a 501-character head and no comment gives freeSpace 9499. The
        // tail then starts at max(501, 5501) = 5501, and the body is 10000 characters. For a
        // 3000-character log the tail starts at 501, so the whole log is sent. With no marker the
        // head is empty and only the last freeSpace characters are sent.
        int freeSpace = 10000 - trimErrorLog.length() - comment.length();
        if (freeSpace > 0) {
            trimErrorLog += errorLog.substring(Math.max(trimErrorLog.length(), errorLog.length() - freeSpace));
        }
        data.put("body", comment + trimErrorLog);

        // The post runs off the FX thread so the dialog stays responsive. Message dialogs and
        // closing are passed back through Platform.runLater.
        new Thread(() -> {
            // Send data to the server
            String result;
            try {
                result = submitForm(data);
                // Any reply without the success marker counts as a failure. A reply that starts
                // with an HTML tag is reported as a connection problem instead of being shown raw.
                if (!result.contains("calc success.")) {
                    // Stops the animation so it does not overwrite the reset to zero below.
                    progressThread.stop = true;
                    String errMsg;
                    if (result.startsWith("<html")) {
                        errMsg = "Could not establish internet connection to server!";
                    } else {
                        errMsg = result;
                    }
                    Platform.runLater(() -> {
                        Util.showMessageDialog(Alert.AlertType.ERROR, "The following error occurred when sending log:\n\n" + errMsg
                                + "\n\nPlease email this problem to support@calc.example");
                    });
                    progress.setProgress(0);
                    ok.setDisable(false);
                } else {
                    // Setting the bar to full also ends the animation loop, because its next check
                    // sees a value above 0.95.
                    progress.setProgress(1.0);
                    
                    // Wait for 1 sec before dismissing the dialog.
                    try {
                        // Keeps the full bar visible for a second before the dialog closes.
                        Thread.sleep(1000);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    
                    Platform.runLater(stage::close);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Platform.runLater(() -> Util.showMessageDialog(Alert.AlertType.ERROR, "The following error occurred when sending log:\n\n"
                        + e.toString() + "\n\nPlease email this problem to support@calc.example"));
            }
        }).start();
    }

    /**
     * Posts the map as a URL-encoded body of key=value pairs joined by &. Returns the whole reply
     * with its line breaks dropped and its ends trimmed. The smc.formmail.url system property
     * overrides the default endpoint. Pair order follows the HashMap and is not fixed. Connection
     * failures and HTTP error statuses reach the caller as exceptions.
     */
    private String submitForm(Map<String, String> data) throws Exception {

        // Make HTTP connection
        URL siteUrl = new URL(System.getProperty("smc.formmail.url", "https://www.calc.example/scripts/formmail/formmail.asp"));
        HttpURLConnection conn = (HttpURLConnection) siteUrl.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);

        // Send data
        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
        Set<String> keys = data.keySet();
        Iterator<String> keyIter = keys.iterator();
        int i = 0;
        StringBuilder content = new StringBuilder();
        while (keyIter.hasNext()) {
            Object key = keyIter.next();
            // The separator goes before every pair except the first.
            if (i != 0) {
                content.append("&");
            }
            String value = data.get(key);
            // These substitutions run before URLEncoder, so the replacement text is encoded along
            // with the rest of the value.
            value = value.replaceAll("\\+", "%2B");
            value = value.replaceAll("\\u221A", "RADICAL ");
            content.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
            i++;
        }

        // writeBytes keeps only the low byte of each char, which is enough here because URLEncoder
        // output is ASCII.
        out.writeBytes(content.toString());
        out.flush();
        out.close();

        // Get the response
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String line;
        StringBuilder result = new StringBuilder();
        while ((line = in.readLine()) != null) {
            result.append(line);
        }
        in.close();

        System.out.println("Error Log Server Reply: " + result.toString().trim());

        return result.toString().trim();
    }
}
