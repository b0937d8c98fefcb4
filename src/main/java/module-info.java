/**
 * Lists the Java 3D, JavaFX, JMetro and preferences modules used here, and opens two packages for
 * reflective access.
 */
module GraphingCalculator3D {
  requires SmartMathCalculator;
  requires j3dcore;
  requires j3dutils;
  requires vecmath;
  requires org.jfxtras.styles.jmetro;
  requires java.prefs;
  requires javafx.controls;
  requires javafx.fxml;
  requires javafx.swing;

  exports soltevan.grapher.gui;

  opens soltevan.grapher;
  opens soltevan.grapher.gui;
}
