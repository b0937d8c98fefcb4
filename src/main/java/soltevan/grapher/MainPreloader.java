/*
 * Shows a splash window with the splash image while the application starts. It stores the splash
 * stage in a static field so MainApplication can hide it once the main window is visible. start
 * uses create2, a borderless transparent window holding only the image. create1 builds an
 * undecorated splash with a gradient background, a title label and the image 50 px from the top,
 * but start does not call it.
 */
package soltevan.grapher;

import javafx.application.Preloader;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class MainPreloader extends Preloader {
    /**
     * Set by whichever create method runs; stays null if neither ran, which MainApplication checks
     * before hiding it.
     */
    public static Stage stage;

    @Override
    public void start(Stage primaryStage) {
        create2(primaryStage);
    }

    public void create1(Stage splashScreenStage) {
        stage = splashScreenStage;
        Pane root = new StackPane();

        ImageView image = new ImageView(new Image(MainApplication.class.getResourceAsStream("icons/splash.png")));
        Pane imagePane = new AnchorPane(image);
        AnchorPane.setTopAnchor(image, 50d);
        // The image pane is held at 400 px tall so the label, aligned top-centre in the stack,
        // overlays its upper area.
        int h = 400;
        imagePane.setMinHeight(h);
        imagePane.setPrefHeight(h);
        root.getChildren().add(imagePane);

        Label label = new Label("Graphing Calculator 3D");
        label.setStyle("-fx-font-family: 'Times New Roman'; -fx-font-size: 50; -fx-text-fill: black; -fx-font-smoothing-type: gray; -fx-effect: dropshadow( one-pass-box , red , 10 , 0 , 0 , 0 );");
        root.getChildren().add(label);
        StackPane.setAlignment(label, Pos.TOP_CENTER);

        root.setStyle("-fx-background-color: linear-gradient(black, grey);");
        Scene scene = new Scene(root);
        splashScreenStage.initStyle(StageStyle.UNDECORATED);
        splashScreenStage.setScene(scene);
        splashScreenStage.show();
    }

    public void create2(Stage splashScreenStage) {
        stage = splashScreenStage;
        Pane root = new Pane(new ImageView(new Image(MainApplication.class.getResourceAsStream("icons/splash.png"))));
        root.setStyle("-fx-background-color: transparent");

        Scene scene = new Scene(root);
        // Both the pane style and the scene fill are transparent, so only the image's own pixels
        // show. initStyle is called before show, as a stage's style cannot change once it is
        // shown.
        scene.setFill(Color.TRANSPARENT);
        splashScreenStage.setScene(scene);
        splashScreenStage.initStyle(StageStyle.TRANSPARENT);
        splashScreenStage.show();
    }

}
