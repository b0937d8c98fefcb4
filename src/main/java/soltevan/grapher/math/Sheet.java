/*
 * Builds and drives a shared Java 3D scene in which each sheet is one child of a static Switch,
 * and only the selected sheet is rendered onto a single Swing canvas. Startup runs in this order:
 * the canvas is created, the universe, lights and switch are built, one 2D sheet and one 3D sheet
 * add their subgraphs, and the root goes live. Each sheet stacks two transforms. The outer one
 * takes tilt, zoom and pan, and the inner one takes spin and the rotation animation. Its graphs
 * and trace sphere hang below these. Static helpers share the universe to switch sheets, pick
 * points under the mouse, set projection and zoom, export OBJ models, and render screenshots
 * through a lazily created off-screen canvas.
 */
package soltevan.grapher.math;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextInputDialog;

import javax.imageio.ImageIO;

import org.jogamp.java3d.Alpha;
import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.Bounds;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.GraphicsConfigTemplate3D;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.OrderedGroup;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.RenderingError;
import org.jogamp.java3d.RenderingErrorListener;
import org.jogamp.java3d.RotationInterpolator;
import org.jogamp.java3d.Screen3D;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.java3d.VirtualUniverse;
import org.jogamp.java3d.exp.swing.JCanvas3D;
import org.jogamp.java3d.utils.behaviors.mouse.MouseBehaviorCallback;
import org.jogamp.java3d.utils.behaviors.mouse.MouseRotate;
import org.jogamp.java3d.utils.behaviors.mouse.MouseTranslate;
import org.jogamp.java3d.utils.behaviors.mouse.MouseZoom;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.java3d.utils.picking.PickCanvas;
import org.jogamp.java3d.utils.picking.PickResult;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Quat4f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.CanvasPopup;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.gui.TablePanel;
import soltevan.grapher.util.Config;
import soltevan.grapher.util.OBJWriter;

/**
 * This class represents a sheet - a separate graph canvas with its own set of graphs and
 * a coordinate axis
 */
public class Sheet {
  
  /**
   * Distance along negative z at which each sheet's outer transform places the scene, in front of
   * a viewing platform set at z = 1.
   */
  public static final double CAMERA_Z = 25;
  
  public static final int TRANSLATE = 1<<0;
  public static final int ROTATE = 1<<0;
  public static final int ZOOM = 1<<0;
  
  /**
   * Mode for viewing the 3D graph
   */
  public enum ViewMode {
    FRONT, BACK, LEFT, RIGHT, TOP, BOTTOM, DEFAULT;
  }
  
  /** Bounds of the graph */
  private static final Bounds bounds = new BoundingSphere(new Point3d(), Double.MAX_VALUE);

  /**
   * Universe, canvas, switch and root are shared by every sheet, so all sheets render through one
   * view and one canvas.
   */
  private static SimpleUniverse universe;
  /**
   * Assigned only in getCanvas, so getCanvas must run before initJava3DAndSheets, whose listener
   * setup dereferences this field.
   */
  private static JCanvas3D canvas;
  /**
   * Created on the first screenshot and then kept and reused by later captures, sized once for a
   * 4000 by 4000 pixel screen.
   */
  private static Canvas3D offScreenCanvas3D;
  private static GraphicsConfiguration graphicsConfiguration;
  /**
   * Holds one BranchGroup per sheet, in creation order, so child index 0 is the 2D sheet and index
   * 1 is the 3D sheet.
   */
  private static Switch rootSwitch;
  private static BranchGroup root;
  /**
   * Holds the background color while a print capture runs, so the capture thread can put it back
   * after printing.
   */
  private static Color3f backgroundColorBeforePrint;
  
  /**
   * Shared by every trace sphere that drawTraceSphere builds, so visibility set here carries over
   * when the sphere is replaced.
   */
  private final RenderingAttributes traceSphereRenderingAttributes = new RenderingAttributes();
  
  private final String name;
  private final Axis axis;
  
  /**
   * Default outer and inner transforms. resetView restores them, and the zoom helpers rewrite the
   * translation of the outer one.
   */
  private Transform3D initTrans;
  private Transform3D initTrans2;
  /**
   * Takes tilt, zoom and pan from the mouse behaviors. The animated transform nested below it
   * takes spin about the graph's own axis.
   */
  private TransformGroup rootTG;
  private TransformGroup animTG;
  /**
   * Parent of the single trace sphere branch. Its translation places the marker at the picked
   * point.
   */
  private TransformGroup traceSphereTG;
  private Group graphsBG;
  /**
   * Drives the rotation interpolator. Its start time is deferred until the first setRotating call
   * and pushed to Long.MAX_VALUE on reset.
   */
  private Alpha rotAnimAlpha;
  /**
   * True until setRotating first runs, and set back to true by resetView. While true, isRotating
   * reports false whatever the alpha state.
   */
  private boolean firstTimeRotX = true;
  
  private boolean is3D = false; //whether or not it's 2D or 3D
  
  /**
   * DEFAULT on the 3D sheet is the only combination that selects perspective projection. Every
   * preset view and the 2D sheet use parallel projection.
   */
  private ViewMode viewMode = ViewMode.DEFAULT;
  
  private RotationInterpolator rotationInterpolator;
  private MouseRotate mouseRotateX;
  private MouseRotateZ mouseRotateZ;
  private MouseZoom mouseZoom;
  private MouseWheelZoom mouseZoomWheel;
  /**
   * Last z translation seen by zoomOrtho. Zero means no previous value, so the next call only
   * records z.
   */
  private double prevZoom;
  
  /**
   * The names "0" and "1" and the order of creation matter, because each constructor appends to
   * rootSwitch and switchSheet selects by that index.
   */
  public static void initJava3DAndSheets() {
    
    String name = "0";
    initCanvas3D();
    
    // The 2D sheet is built first and lands at switch index 0.
    final Sheet sheet2D = new Sheet(name, new Axis2D(), false);
    GraphManager.getInstance().addSheet(name, sheet2D);
    
    name = "1";
    final Sheet sheet3D = new Sheet(name, new Axis3D(), true);
    GraphManager.getInstance().addSheet(name, sheet3D);    
    
    // Runs last, because once the root is live the switch only allows changing the selected child,
    // not adding sheets.
    finalizeUniverse();
  }
  
  /**
   * Wires mouse handling on the shared canvas and builds the universe, view, root switch and
   * lights. Link and initializer errors from the 3D libraries are caught and shown as dialogs
   * instead of propagating.
   */
  private static void initCanvas3D() {
    try {
      
      CanvasPopup.initPopup();
      // One listener serves every sheet. Each event is forwarded to whichever sheet GraphManager
      // reports as current.
      canvas.addMouseListener(new MouseListener() {
        Point start = null;
        
        @Override
        public void mousePressed(MouseEvent e) {
          if (e.isPopupTrigger()) {
            CanvasPopup.popup(e);
            start = null;
          } else {
            CanvasPopup.hide();
            start = e.getPoint();
          }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
          // Popup triggers fire on press on some platforms and on release on others. On release
          // the menu opens only if the press did not start a drag: pressing at (10,10) and
          // releasing at (11,11) is about 1.4 pixels and opens it, while a 5 pixel move does not.
          if (e.isPopupTrigger() && (start == null || e.getPoint().distance(start) < 3)) {
            CanvasPopup.popup(e);
          }
          start = null;
        }
        
        @Override
        public void mouseClicked(MouseEvent e) {
          // A click also selects the matching table row. On the 2D sheet moveTraceSphere returns
          // at once.
          GraphManager.getInstance().getCurrentSheet().moveTraceSphere(e, true);
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
          // Leaving the canvas hides the marker so it does not stay at the last picked point.
          GraphManager.getInstance().getCurrentSheet().setTraceSphereVisible(false);
        }
      });
      
      canvas.addMouseMotionListener(new MouseMotionListener() {      
        @Override
        public void mouseMoved(MouseEvent e) {
          // Hover picking is done only on the 3D sheet. Clicks still reach moveTraceSphere, which
          // repeats the same check.
          if (!GraphManager.getInstance().getCurrentSheet().is3D()) return;
          GraphManager.getInstance().getCurrentSheet().moveTraceSphere(e, false);
        }
        
        @Override
        public void mouseDragged(MouseEvent e) {
          // Dragging rotates or pans the scene, so the marker is hidden rather than left at a
          // stale position.
          GraphManager.getInstance().getCurrentSheet().setTraceSphereVisible(false);
        }
      });

      // The universe renders into the JCanvas3D's off-screen Canvas3D, and the viewing platform is
      // moved to z = 1 with no rotation and unit scale.
      universe = new SimpleUniverse(canvas.getOffscreenCanvas3D());
      universe.getViewingPlatform().getViewPlatformTransform().setTransform(new Transform3D(new Quat4f(),
          new Vector3f(0f, 0f, (float) 1.0), 1));
     
      // The listener is registered statically on VirtualUniverse, so it reports rendering errors
      // from any canvas, including screenshot captures.
      VirtualUniverse.addRenderingErrorListener(new RenderingErrorListener() {
        
        @Override
        public void errorOccurred(RenderingError e) {
          System.out.println("Java3D Unviverse Error:");
          System.out.println("Error Code = " + e.getErrorCode());
          System.out.println("Error Msg = " + e.getErrorMessage());
          System.out.println("Error Detail = " + e.getDetailMessage());
         
          // If the previous run succeeded, the error is blamed on screenshot size. Otherwise the
          // video card dialogs are shown, and those end by exiting the program.
          if (Config.getInstance().isLastRunSuccessful()) {
            Util.reportError("A rendering error occurred.\nIf you were trying to capture a screenshot then your graphics card cannot handle high resolutions.\nPlease restart the program and try a lower resolution next time.\n");
          } else {
            reportVideoCardError();
          }
        }
      });
      
      // The clip range 0.1 to 200 covers the scene placed 25 units ahead, plus the zoom range.
      View view = universe.getViewer().getView();
      view.setFrontClipDistance(0.1);
      view.setBackClipDistance(200);
      view.setSceneAntialiasingEnable(Config.getInstance().isAntiAliasEnabled());
      
      // create branch group root
      root = new BranchGroup();
      // The constructor argument selects child 1 first, so the 3D sheet shows until switchSheet is
      // called.
      rootSwitch = new Switch(1);
      rootSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);

      // Lights are siblings of the switch, not children of it, so both sheets share the same
      // lighting.
      root.addChild(rootSwitch);

      // Set up the directional light
      DirectionalLight dLight = new DirectionalLight();
      dLight.setInfluencingBounds(bounds);
      root.addChild(dLight);

      // Set up the ambient light
      AmbientLight aLight = new AmbientLight(new Color3f(1.0f, 1.0f, 1.0f));
      aLight.setInfluencingBounds(bounds);
      root.addChild(aLight);
      
    } catch (NoSuchMethodError e) {
      e.printStackTrace();
      Util.reportError("We detected a conflict with an older version of JOGL library that is installed in your computer!\nPlease remove the old JOGL library and try again.\n\nIf the problem persist please send us the error log with your email address so we can help you.");
      
    } catch (ExceptionInInitializerError e) {
      e.printStackTrace();
      reportVideoCardError();
    }
  }
  
  /**
   * Returns manufacturer, model and card name in slots 0 to 2. Any slot stays null off Windows,
   * when dxdiag fails, or when its line is absent.
   */
  private static String[] findVideoCardInfo() {
    final String[] result = new String[3];
    
    if (License.isWinOS()) {
      try {
        File file = File.createTempFile("video", null);
        file.createNewFile();
        System.out.println(file.getAbsolutePath());
        file.deleteOnExit();
        
        // dxdiag writes a text report to the given file name. The working directory is set to the
        // temp file's folder so the bare name resolves to the temp file.
        ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/c", "dxdiag", "/t", file.getName());
        pb.directory(file.getParentFile());
        
        // run dxdiag
        System.out.println("-- Executing dxdiag command --");
        Process p = pb.start();
        // Blocks the calling thread until dxdiag exits, so the report is complete before it is
        // read.
        p.waitFor();
        
        // read generated dxdiag file
        BufferedReader br = new BufferedReader(new FileReader(file));
        String line;
        while ((line = br.readLine()) != null) {
          line = line.trim();
          
          // The first matching line wins for each slot. The value is everything after the first
          // colon, trimmed.
          if (result[0] == null && line.startsWith("System Manufacturer:")) {
            result[0] = line.substring(line.indexOf(':') + 1).trim();
          } else if (result[1] == null && line.startsWith("System Model:")) {
            result[1] = line.substring(line.indexOf(':') + 1).trim();
          } else if (result[2] == null && line.startsWith("Card name:")) {
            result[2] = line.substring(line.indexOf(':') + 1).trim();
          } else if (result[0] != null && result[1] != null && result[2] != null) {
            break;
          }
        }
        br.close();
        
      } catch (IOException | InterruptedException ex) {
        ex.printStackTrace();
      }        
    }
 
    return result;
  }
  
  /** This get called after all the sheets have been added */
  public static void finalizeUniverse() {
    // addBranchGraph takes the root live, so every sheet's subgraph and capability must already be
    // set.
    universe.addBranchGraph(root); // this will cause the scene to finally start rendering
  }
  
  /** Switch to a different sheet */
  public static void switchSheet(int i) {
    // The toolbar is told whether the 2D sheet (index 0) is active before the switch changes, then
    // the new current sheet reapplies its own projection and view scale. Both markers are hidden,
    // so the marker from the previous sheet cannot reappear later.
    MainPanel.getInstance().updateToolbarButtons(i == 0);
    
    rootSwitch.setWhichChild(i);
    Sheet currentSheet = GraphManager.getInstance().getCurrentSheet();
    currentSheet.setProjectionPolicty();
    currentSheet.rescaleRootTG();
    GraphManager.getInstance().getSheet2D().setTraceSphereVisible(false);
    GraphManager.getInstance().getSheet3D().setTraceSphereVisible(false);
    render();
  }
  
  /** Helper class to copy image to clipboard */
  public static class ImageSelection implements Transferable {
    /**
     * Clipboard wrapper that offers a single flavor, imageFlavor.
     */
    private final Image image;
    public ImageSelection(Image image) {
      this.image = image;
    }
    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[] { DataFlavor.imageFlavor };
    }
    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return DataFlavor.imageFlavor.equals(flavor);
    }
    /**
     * Throws UnsupportedFlavorException for any flavor other than imageFlavor, and otherwise hands
     * back the image given to the constructor.
     */
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
      if (!DataFlavor.imageFlavor.equals(flavor)) {
        throw new UnsupportedFlavorException(flavor);
      }
      return image;
    }
  }
  
  /**
   * The static canvas and switch must already exist, because createScene appends to rootSwitch.
   */
  public Sheet(String name, Axis axis, boolean is3D) {
    this.name = name;
    this.axis = axis;
    this.is3D = is3D;
    
    // Both fields start unset in a new instance, so each sheet builds its own scene here.
    if (rootTG == null) {
      createScene();
    }
    
    // The axis starts as the first child of the graph group, the same slot that draw puts it back
    // into.
    graphsBG.addChild(axis.getRoot());
  }
    
  /*
   * Builds the scene graph of this sheet: transforms, graph group, trace sphere,
   * mouse behaviors and the rotation animation, and adds it to the root switch.
   */
  private void createScene() {

    // On the 3D sheet the default view is tilted -60 degrees about x, then spun -135 degrees about
    // z. The 2D sheet keeps identity rotations.
    initTrans = new Transform3D();
    initTrans2 = new Transform3D();

    if (is3D) {
      initTrans.setEuler(new Vector3d(-Math.PI / 3, 0, 0));
      initTrans2.rotZ(-3 * Math.PI / 4);
    }

    // Runs after the rotations are set, so the -CAMERA_Z translation is written into the finished
    // outer transform.
    zoomDefault();

    BranchGroup root = new BranchGroup();

    // create root transform
    rootTG = new TransformGroup(initTrans);
    // Read and write capabilities are needed because behaviors and view methods change these
    // transforms after the scene is live.
    rootTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    rootTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    root.addChild(rootTG);

    // create animation transform
    animTG = new TransformGroup(initTrans2);
    animTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    animTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    rootTG.addChild(animTG);
    
    // The trace sphere hangs under the spinning transform, so it moves together with the graphs it
    // marks.
    drawTrace();
    animTG.addChild(traceSphereTG);

    // Create a group for all the graphs
    if (is3D) {
      // The 3D group must be a BranchGroup, because moveTraceSphere casts it to one for picking.
      // The 2D group is an OrderedGroup, so children render in index order and the axis at index 0
      // is drawn first.
      graphsBG = new BranchGroup();
    } else {
      graphsBG = new OrderedGroup();
    }
    // Extend and write capabilities let graphs and the axis be added, replaced and removed while
    // the scene is live.
    graphsBG.setCapability(Group.ALLOW_CHILDREN_EXTEND);
    graphsBG.setCapability(Group.ALLOW_CHILDREN_WRITE);
    animTG.addChild(graphsBG);

    MouseBehaviorCallback mouseBehaviorCallback = new MouseBehaviorCallback() {
      // Any rotation drag leaves the preset view, so the mode returns to DEFAULT. On the 3D sheet
      // this switches back to perspective and resets the view scale. Every mouse change clears the
      // view buttons and redraws.
      public void transformChanged(int type, Transform3D transform) {
        if (type == MouseBehaviorCallback.ROTATE) {
          viewMode = ViewMode.DEFAULT;
          setProjectionPolicty();
          rescaleRootTG();
        }
        MainPanel.getInstance().clearViewButtonSelection();
        render();
      }
    };

    MouseBehaviorCallback mouseWheelCallback2D = new MouseBehaviorCallback() {
      private final Vector3d t = new Vector3d();

      @Override
      public void transformChanged(int type, Transform3D trans) {
        // In parallel projection, moving along z changes nothing on screen. The sign of the z
        // change is used instead to scale the viewing platform through zoomOrtho.
        if (universe.getViewer().getView().getProjectionPolicy() == View.PARALLEL_PROJECTION) {
          // in parallel projection, zoom by scaling the view platform
          trans.get(t);
          zoomOrtho(t.z);
        }
        render();
      }
    };

    if (is3D) {
      // An x factor of 0 ignores horizontal motion, so vertical drags only tilt the outer
      // transform about x. Horizontal spin comes from the z-rotate behavior on the inner
      // transform.
      mouseRotateX = new MouseRotate(rootTG);
      mouseRotateX.setFactor(0, 0.01);
      mouseRotateX.setSchedulingBounds(bounds);
      root.addChild(mouseRotateX);
      mouseRotateX.setupCallback(mouseBehaviorCallback);

      mouseRotateZ = new MouseRotateZ(animTG);
      mouseRotateZ.setFactor(0.01);
      mouseRotateZ.setSchedulingBounds(bounds);
      root.addChild(mouseRotateZ);
      mouseRotateZ.setupCallback(mouseBehaviorCallback);
    }

    // Both callbacks are attached. The zoom factor set in setProjectionPolicty keeps this drag
    // near zero in parallel projection, so the second callback does the visible zoom there.
    mouseZoom = new MouseZoom(rootTG);
    mouseZoom.setSchedulingBounds(bounds);
    root.addChild(mouseZoom);
    mouseZoom.setupCallback(mouseBehaviorCallback);
    mouseZoom.setupCallback(mouseWheelCallback2D);

    mouseZoomWheel = new MouseWheelZoom(rootTG);
    mouseZoomWheel.setupCallback(mouseBehaviorCallback);
    mouseZoomWheel.setupCallback(mouseWheelCallback2D);

    // Translation applies to the outer transform, so panning is not affected by the inner spin.
    MouseTranslate mouse_t = new MouseTranslate(rootTG);
    mouse_t.setFactor(0.03);
    mouse_t.setSchedulingBounds(bounds);
    root.addChild(mouse_t);
    mouse_t.setupCallback(mouseBehaviorCallback);

    // rotation interpolator
    rotAnimAlpha = new Alpha(-1, 5000);
    rotationInterpolator = new RotationInterpolator(rotAnimAlpha, animTG);
    rotationInterpolator.setMinimumAngle(-3 * (float) Math.PI / 4);
    rotationInterpolator.setMaximumAngle((float) (1.25) * (float) Math.PI);
    rotationInterpolator.setEnable(false);
    Transform3D trans = new Transform3D();
    // The interpolator rotates about the y axis of this transform. On the 3D sheet a 90 degree x
    // rotation turns that axis into z, so the graph spins about its vertical axis. On the 2D sheet
    // it stays y.
    if (is3D) {
      trans.rotX(Math.PI / 2);
    }
    rotationInterpolator.setTransformAxis(trans);
    rotationInterpolator.setSchedulingBounds(bounds);
    root.addChild(rotationInterpolator);

    // Each sheet adds its own renderer behavior under its own switch child.
    GraphRenderer graphDraw = new GraphRenderer();
    graphDraw.setSchedulingBounds(bounds);
    root.addChild(graphDraw);

    //finalize
    rootSwitch.addChild(root);
  }
  
  /**
   * Prepares the marker's transform and hidden rendering state before the first sphere is built.
   * Both capabilities allow moving and replacing the marker while live.
   */
  private void drawTrace() {
    traceSphereTG  = new TransformGroup();
    traceSphereTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    traceSphereTG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
    traceSphereRenderingAttributes.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);
    traceSphereRenderingAttributes.setVisible(false);
    
    drawTraceSphere(false);
    
 }
  
  /** Draw the trace sphere, sized after the current graph's thickness when a point sphere is selected */
  public void drawTraceSphere(boolean isSphereSelected) {
    // A fresh Appearance is built on each call, but it reuses the shared rendering attributes, so
    // a sphere replaced while visible stays visible.
    Appearance appearance = new Appearance();
    appearance.setRenderingAttributes(traceSphereRenderingAttributes);
    appearance.setMaterial(new Material());

    float radius;
    // When the picked object is a point sphere, the marker grows with the current graph's line
    // thickness: thickness 2 gives 5 divided by Graph.SPHERE_RADIUS_DIV. Otherwise a fixed radius
    // of 0.1 is used.
    if (isSphereSelected) {
      int thickness = GraphManager.getInstance().getCurrentGraph().getDrawAttributes().getThickness();
      radius = (thickness * 2 + 1) / Graph.SPHERE_RADIUS_DIV;
    } else {
      radius = 0.1f;
    }
    
    Sphere sphere = new Sphere(radius, 0, 50, appearance);
    BranchGroup bg = new BranchGroup();
    bg.setCapability(BranchGroup.ALLOW_DETACH);
    bg.addChild(sphere);
    
    // The first call adds the branch, and later calls replace child 0, so the group holds exactly
    // one marker.
    if (traceSphereTG.numChildren() == 0) {
      traceSphereTG.addChild(bg);
    } else {
      traceSphereTG.setChild(bg, 0);
    }
  }
  
  /**
   * Lazily creates the shared canvas with antialiasing preferred. Callers must reach this before
   * initCanvas3D uses the field.
   */
  public static JCanvas3D getCanvas() { 
    if (canvas == null) {
      // configure off-screen context to render at the resolution of the widget on screen, & replace the Canvas3D in Viewer
      GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
      template.setSceneAntialiasing(GraphicsConfigTemplate3D.PREFERRED);
      canvas = new JCanvas3D(template);
    }
    return canvas; 
  }
  
  public Group getRoot() {
    return graphsBG;
  }
  
  public Axis getAxis() {
    return axis;
  }
  
  public String getName() {
    return name;
  }
  
  /**
   * Leaves any preset view, halts the animation by deferring its start to Long.MAX_VALUE, restores
   * both default transforms, and marks the next setRotating as a fresh start.
   */
  public void resetView() {
    setViewMode(ViewMode.DEFAULT);
    
    rotAnimAlpha.resume();
    rotAnimAlpha.setStartTime(Long.MAX_VALUE);
    rootTG.setTransform(initTrans);
    animTG.setTransform(initTrans2);
    firstTimeRotX = true;
    render();
  }
  
  /**
   * The first call after construction or reset starts the alpha at the current time. Pausing
   * triggers one refresh so the still frame is drawn, unless a slider animation is already
   * refreshing.
   */
  public void setRotating(boolean enabled) {
    if (firstTimeRotX) {
      rotAnimAlpha.setStartTime(System.currentTimeMillis());
      firstTimeRotX = false;
    }
    if (enabled) {
      // The off-screen renderer is started explicitly so the interpolator's frames are produced.
      canvas.getOffscreenCanvas3D().startRenderer(); // Start the offscreen renderer
      rotAnimAlpha.resume();
    } else {
      rotAnimAlpha.pause();
      // redraw when user click to stop animation
      if (!GraphManager.getInstance().isSliderAnimationRunning()) {
        GraphRenderer.refresh();
      }
    }
    rotationInterpolator.setEnable(enabled);
  }
  
  /**
   * Capture a screenshot of the scene and either copy to clipboard,
   * save as PNG, or print
   * @param action - the action to do
   */
  public static void caputureScreenshot(License.Feature action) {
    // The limited edition check with false runs before any dialog, and a true result ends the
    // action.
    if (License.isLimitedEdition(action, false)) {
      return;
    } else {
      caputureScreenshot(action, null);
    }
  }
  
  /**
   * Capture a screenshot of the scene and either copy to clipboard,
   * save as PNG, or print
   * @param action - the action to do
   * @param selectedFile - if action = saving then selectedFile must be provided as the final location to store the image 
   */
  public static void caputureScreenshot(License.Feature action, File selectedFile) {
    
    // Resolution codes used here and in getResolutionOptionsForDialog: -1 is custom, 0 is the
    // current canvas size, and any other value n gives an n by n image. Copy tops out at 3000 and
    // save or print at 4000.
    int topResolution = action == License.Feature.COPY_GRAPH ? 3000 : 4000;
    
    // show confirmation dialog to choose resolution
    int[] resolution = License.isMacOS() ? License.isProfessionalEdition() ? 
                               new int[] { -1, topResolution, 1500, 0 } : 
                               new int[] { 1500, 0 } :
                               new int[]{ 0, 1500, topResolution, -1 };
    // Buttons are matched by identity, and each button's index is the index of the code in the
    // resolution array.
    ButtonType[] resolutionOptionsForDialog = getResolutionOptionsForDialog(resolution);
    ButtonType answer = Util.showAlertAndWait(Alert.AlertType.CONFIRMATION, "Which resolution?", resolutionOptionsForDialog);
    
    final int width;
    if (answer == resolutionOptionsForDialog[0]) {
      width = resolution[0];
      
    } else if (answer == resolutionOptionsForDialog[1]) {
      width = resolution[1];
      
    } else if (resolutionOptionsForDialog.length > 2 && answer == resolutionOptionsForDialog[2]) {
      // The third and fourth buttons go through the license check again with true, whatever
      // resolution they hold on this platform.
      if (License.isLimitedEdition(action, true)) return;
      width = resolution[2];
      
    } else if (resolutionOptionsForDialog.length > 3 && answer == resolutionOptionsForDialog[3]) {
      if (License.isLimitedEdition(action, true)) return;
      
      int res = 1;

      boolean done = false;
      // Asks again until the text parses as an integer of at least 10. "abc" and "5" both give a
      // warning and a new prompt, and "2000" is kept and stored as the next default. Cancelling
      // the dialog ends the action.
      while (!done) {
        // get width from user
        TextInputDialog textInputDialog = new TextInputDialog("" + Config.getInstance().getCustomResolution());
        textInputDialog.setTitle(License.productName());
        textInputDialog.setHeaderText(null);
        textInputDialog.setContentText("What resolution?");
        Util.applyJMetro(textInputDialog.getDialogPane().getScene());
        textInputDialog.showAndWait();
        String resStr = textInputDialog.getResult();
        if (resStr == null) {
          return;
        }

        try {
          res = Integer.parseInt(resStr);
          if (res < 10) {
            Util.showMessageDialog(Alert.AlertType.WARNING, "Resolution must be 10 or greater!");
          } else {
            done = true;
          }
        } catch (NumberFormatException e) {
          System.out.println("Invalid resolution: " + resStr);

          Util.showMessageDialog(Alert.AlertType.WARNING, "Invalid integer: " + resStr + "\nTry again with a valid integer.\n(If you type 2000, the resolution will 2000x2000 pixels)");
        }
      }
      
      Config.getInstance().setCustomResolution(res);
      width = res;    
    } else {
      // cancel
      return;
    }
    
    // determine output file if we're saving graph
    final File file;
    // Only saving needs a file. A null chooser result cancels before any rendering starts.
    if (action == License.Feature.SAVE_GRAPH) {
      if (selectedFile == null) {
        file = MainPanel.getInstance().showFileChooser(true, "png", "PNG");
        if (file == null) return;
      } else {
        file = selectedFile;
      }
    } else {
      file = null;
    }
    
    //set background color to white
    AxisAttributes axisAttributes = GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes();
    // Printing forces a white background. The original color is kept in a static field and
    // restored after printing.
    if (action == License.Feature.PRINT_GRAPH) {
      backgroundColorBeforePrint = axisAttributes.getBackgroundColor();
      axisAttributes.setBackgroundColor(new Color3f(1, 1, 1));
    }
    
    // Rendering runs on a separate thread so the calling thread is not held during a large
    // capture.
    new Thread() {
      @Override
      public void run() {
        try {
          System.out.println("Taking screenshot at " + width + "p...");
          Util.showCancelDialog("Capturing screenshot");
          
          // The off-screen canvas is created and added to the view only once. Its screen is sized
          // for the largest output of 4000 pixels, so later captures reuse it.
          if (offScreenCanvas3D == null) {

            if (graphicsConfiguration == null) {
              // configure off-screen context to render at the resolution of the widget on screen, & replace the Canvas3D in
              // Viewer
              GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
              template.setSceneAntialiasing(GraphicsConfigTemplate3D.PREFERRED);
              graphicsConfiguration = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                  .getBestConfiguration(template);
            }
            offScreenCanvas3D = new Canvas3D(graphicsConfiguration, true);
            Screen3D sOff = offScreenCanvas3D.getScreen3D();
            
            // set off-screen size equal to higher resolution screenshot before rendering
            Dimension dim = new Dimension(4000, 4000);
            sOff.setSize(dim);
            sOff.setPhysicalScreenWidth(0.00028222222222222223 * dim.width);
            sOff.setPhysicalScreenHeight(0.00028222222222222223 * dim.height);
            universe.getViewer().getView().addCanvas3D(offScreenCanvas3D);
          }
           
          // set location & size of off-screen
          Point loc = canvas.getLocationOnScreen();
          // The off-screen canvas is placed at the on-screen canvas's screen location. The
          // Dimension from getSize is a copy, so scaling it below leaves the real canvas
          // unchanged.
          offScreenCanvas3D.setOffScreenLocation(loc);
          Dimension canvasSize = canvas.getSize();
          
          // scale resolution of the image
          if (width > 0) {
            // Thickens the surrounding axis lines in proportion to the upscale, never below 1: a
            // 3000 pixel capture of a 750 pixel wide canvas uses a scale of 4.
            axisAttributes.getSurroundAxisAppearance().setLineThicknessScale(Math.max(1, (float)width / canvasSize.width));
          }
        
          // Rewrites canvasSize in place. A positive width makes it width by width, and width 0
          // keeps the canvas size.
          scaleToWidth(width, canvasSize);
          
          //this is where the actual rending takes place
          BufferedImage image = renderOffscreen(canvasSize.width, canvasSize.height);
          Runtime.getRuntime().gc();
          System.out.println("done");
          
          if (action == License.Feature.COPY_GRAPH) {
            System.out.print("Copying to clipboard...");
            //copy screenshot to clipboard
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(image), null);
          } else if (action == License.Feature.SAVE_GRAPH){
            //save screen shot as png image
            System.out.println("Saving to " + file.getAbsolutePath());
            FileOutputStream out = new FileOutputStream(file);
            ImageIO.write(image, "png", out);
            out.close();
          }
          
          // The progress dialog closes before printing so the print dialog is not hidden behind
          // it.
          Util.closeCancelDialog();
          
          if (action == License.Feature.PRINT_GRAPH) {
            System.out.println("Printing graph...");
            try {
              new ImagePrinter(image).print();
            } finally {
              axisAttributes.setBackgroundColor(backgroundColorBeforePrint);
            }
          }
             
        } catch (IOException e) {
          e.printStackTrace();
          Util.closeCancelDialog();
          Util.reportError(e.getMessage());
          
        } catch (Throwable e) {
          System.out.println();
          Util.reportError(e);
          
        } finally {
          Runtime.getRuntime().gc();
          axisAttributes.getSurroundAxisAppearance().setLineThicknessScale(1);
          Sheet.render();
        }
      }
    }.start();
  }
  
  /**
   * Render the contents of the off-screen to a BufferedImage, and return it.
   * 
   * @param width - width of image
   * @param height - height of image
   * @return image of rendering.
   */
  private static BufferedImage renderOffscreen(int width, int height) {
    // The Java 3D buffer is created over this image, and after the wait the image is read back
    // from the canvas's buffer.
    BufferedImage bImage = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);

    ImageComponent2D buffer = new ImageComponent2D(ImageComponent2D.FORMAT_RGB, bImage);
    buffer.setCapability(ImageComponent2D.ALLOW_IMAGE_READ);

    offScreenCanvas3D.setOffScreenBuffer(buffer);
    offScreenCanvas3D.renderOffScreenBuffer();
    // Blocks until the frame is finished, so the image returned below is complete.
    offScreenCanvas3D.waitForOffScreenRendering();
    bImage = offScreenCanvas3D.getOffScreenBuffer().getImage();

    //release off-screen buffer, since next time it will be a different size
    offScreenCanvas3D.setOffScreenBuffer(null);

    return bImage;
  }
  
  /**
   * Labels are built from the same codes used to pick the width: -1 becomes "Custom...", 0 becomes
   * the live canvas width by height, and 1500 becomes "1500x1500".
   */
  private static ButtonType[] getResolutionOptionsForDialog(int[] resolution) {
    int n = resolution.length;
    //show confirmation dialog to choose resolution
    ButtonType[] result = new ButtonType[n];
    for (int i = 0; i < n; i++) {
      if (resolution[i] == -1) {
        result[i] = new ButtonType("Custom...", ButtonBar.ButtonData.OTHER);
      } else if (resolution[i] == 0) {
        result[i] = new ButtonType(canvas.getSize().width + "x" + canvas.getSize().height, ButtonBar.ButtonData.OTHER);
      } else {
        result[i] =new ButtonType( resolution[i] + "x" + resolution[i], ButtonBar.ButtonData.OTHER);
      }

    }
    return result;
  }
  
  /**
   * Modifies the given Dimension and also returns it. Width 1500 turns 800x600 into 1500x1500,
   * while 0 or a negative value leaves it as it is.
   */
  protected static Dimension scaleToWidth(int width, Dimension dim) {
    if (width > 0) {
      // Adjust dimensions to maintain the same width but higher resolution screenshot
      dim.height = width;
      dim.width = width;
    }
    return dim;
  }

  /**
   * Applies to the shared view, so the setting affects both sheets.
   */
  public static void setAntialiasingEnable(boolean enabled) {
    universe.getViewer().getView().setSceneAntialiasingEnable(enabled);
    render();
  }
  
  public boolean is3D() {
    return is3D;
  }
  
  public static SimpleUniverse getUniverse() {
    return universe;
  }
  
  /**
   * Exports only the current sheet's graph group, axis included. An IOException is only printed.
   */
  public static void saveModel() {
    if (License.isLimitedEdition(License.Feature.SAVE_OBJ, true)) return;
    
    File selectedFile = MainPanel.getInstance().showFileChooser(true, "obj", "Wavefront");
    
    if (selectedFile != null) {
      try {
        System.out.println("Saving file..." + selectedFile);
        OBJWriter writer = new OBJWriter(selectedFile);
        writer.writeNode(GraphManager.getInstance().getCurrentSheet().getRoot());
        writer.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Synchronized on the class, so concurrent callers request refreshes one at a time.
   */
  public static synchronized void render() {
    GraphRenderer.refresh();
  }

  public ViewMode getViewMode() {
    return viewMode;
  }

  /**
   * Chooses projection before the transforms. prevZoom is cleared so the next parallel zoom step
   * only records a baseline. zoomAllPerspective updates the default translation kept for
   * resetView.
   */
  public void setViewMode(ViewMode viewMode) {
    this.viewMode = viewMode;
    
    setProjectionPolicty();
    prevZoom = 0;
    zoomAllPerspective();

    Transform3D trans1 = new Transform3D();
    Transform3D trans2 = new Transform3D();
    
    // Each preset is an x or z rotation on the outer transform plus a z spin on the inner one.
    // DEFAULT keeps both as identity, so the default view returns here unrotated.
    switch (viewMode) {
    case FRONT:
      trans1.rotX(-Math.PI/2);
      trans2.rotZ(-Math.PI/2);
      break;
    case BACK:
      trans1.rotX(-Math.PI/2);
      trans2.rotZ(Math.PI/2);
      break;
    case LEFT:
      trans1.rotX(-Math.PI/2);
      break;
    case RIGHT:
      trans1.rotX(-Math.PI/2);
      trans2.rotZ(-Math.PI);
      break;
    case TOP:
      trans1.rotZ(-Math.PI/2);
      break;
    case BOTTOM:
      trans1.rotX(-Math.PI);
      trans2.rotZ(-Math.PI/2);
      break;
    case DEFAULT:
      break;
    default:
      break;
    }
    
    // The rotations above clear translation, so the camera distance is set again afterwards.
    trans1.setTranslation(new Vector3d(0, 0, -CAMERA_Z));    
    rootTG.setTransform(trans1);
    animTG.setTransform(trans2);
    
    rescaleRootTG();
    render();
  }
  
  /**
   * Scales the viewing platform's parent transform, not the sheet's outer transform. In parallel
   * projection a 1600x900 canvas gives 1.78 × 8 ≈ 14.2, and perspective resets the scale to 1.
   */
  private void rescaleRootTG() {
    TransformGroup viewPlatformTG = (TransformGroup)universe.getViewer().getView().getViewPlatform().getParent();
    Transform3D trans = new Transform3D();
    viewPlatformTG.getTransform(trans);
    
    if (universe.getViewer().getView().getProjectionPolicy() == View.PARALLEL_PROJECTION) {
      //make graph bigger to take up most of the width
      trans.setScale(getCanvasRatio() * 8);
    } else {
      //reset scale back to default
      trans.setScale(1);
    }
    viewPlatformTG.setTransform(trans);
  }
  
  /**
   * The front clip distance is changed only when the policy actually changes, so repeated calls
   * keep any other clip setting. Drag and wheel zoom use a factor of 0.1 in perspective. In
   * parallel projection they use 1e-10, so they barely move the scene and zoomOrtho's scaling
   * takes over.
   */
  public void setProjectionPolicty() {
    View view = universe.getViewer().getView();
    double factor;
    if (is3D && viewMode == ViewMode.DEFAULT) {
      if (view.getProjectionPolicy() != View.PERSPECTIVE_PROJECTION) {
        view.setProjectionPolicy(View.PERSPECTIVE_PROJECTION);
        view.setFrontClipDistance(1);
      }
      factor = 0.1;
    } else {
      if (view.getProjectionPolicy() != View.PARALLEL_PROJECTION) {
        view.setProjectionPolicy(View.PARALLEL_PROJECTION);
        view.setFrontClipDistance(0.1);
      }
      factor = 1e-10;
    }
    mouseZoom.setFactor(factor);
    mouseZoomWheel.setFactor(factor);
  }
  
  /**
   * Only the translation of the default outer transform changes; its rotation stays.
   */
  private void zoomDefault() {
    initTrans.setTranslation(new Vector3d(0, 0, -CAMERA_Z));
  }
  
  /**
   * Every call first resets the default camera distance. Only the direction of the z change
   * matters: if the previous z was -25 and the new one is lower, the view scale is multiplied by
   * 1.1, and if it is higher, divided by 1.1.
   */
  private void zoomOrtho(double z) {
    zoomDefault();
    
    // scale the view platform by a fixed step in the direction of the zoom
    if (prevZoom != 0 && prevZoom != z) {
      TransformGroup viewPlatformTG = (TransformGroup)universe.getViewer().getView().getViewPlatform().getParent();
      
      Transform3D trans = new Transform3D();
      viewPlatformTG.getTransform(trans);
      trans.setScale(trans.getScale() * (z < prevZoom ? 1.1 : 1/1.1));
      viewPlatformTG.setTransform(trans);
    }
    prevZoom = z;
  }
  
  /**
   * Pushes the default camera back in proportion to canvas width: a ratio of 2 places it at -50.
   * Zero height makes the ratio infinite or NaN, and the finiteness check skips that case.
   */
  private void zoomAllPerspective() {
    double z = -CAMERA_Z * getCanvasRatio();
    // check if z is finite before applying it
    if (Double.isFinite(z)) { 
      initTrans.setTranslation(new Vector3d(0, 0, z));
    }
  }
  
  /**
   * Width over height of the view's first canvas, clamped to at least 1, so a 600x800 portrait
   * canvas gives 1.
   */
  protected double getCanvasRatio() {
    View view = universe.getViewer().getView();
    double canvasRatio = (double)view.getCanvas3D(0).getWidth() / view.getCanvas3D(0).getHeight();
    if (canvasRatio < 1) {
      canvasRatio = 1;
    }
    return canvasRatio;
  }
  
  /**
   * Rotate the view 90 deg
   */
  public void rotateView() {
    final double angle90 = Math.PI/2;
    
    Transform3D trans1 = new Transform3D();
    Transform3D trans2 = new Transform3D();
    Transform3D transTmp = new Transform3D();
    rootTG.getTransform(trans1);
    animTG.getTransform(trans2);
   
    // Side views turn the outer transform a quarter turn about y. TOP and DEFAULT turn the inner
    // spin by -90 degrees about z, and BOTTOM by +90 degrees. Right-multiplying applies each step
    // in the transform's local frame.
    switch(viewMode) {
    case FRONT:
    case BACK:
      //rotate with respect to y-axis
      transTmp.rotY(Math.PI/2);
      trans1.mul(transTmp);
      break;
    case LEFT:
    case RIGHT:
      //rotate with respect to y-axis
      transTmp.rotY(Math.PI/2);
      trans1.mul(transTmp);
      break;
    case TOP:
    case DEFAULT:
      //rotate with respect to z-axis
      transTmp.rotZ(-Math.PI/2);
      trans2.mul(transTmp);
      break;
    case BOTTOM:
      //rotate with respect to z-axis
      transTmp.rotZ(Math.PI/2);
      trans2.mul(transTmp);
      break;
    }
    
    rootTG.setTransform(trans1);
    animTG.setTransform(trans2);
    
    render();
  }
  
  /**
   * Detaches every canvas from the view, including the off-screen capture canvas, and reattaches
   * only the on-screen one.
   */
  public static void reset() {
    View view = universe.getViewer().getView();
    
    //remove off-screen canvas
    view.removeAllCanvas3Ds();

    // put the on-screen canvas back into the view
    view.addCanvas3D(canvas.getOffscreenCanvas3D());
  }
  
  /**
   * Counts the error ratio only the first time the flag is seen on Windows, then sets the flag. A
   * 32-bit JVM on a 64-bit OS gets the download prompt, and anything else gets the driver prompt.
   * Both prompts end the program.
   */
  private static void reportVideoCardError() {
    Util.analyticsInit();
    
    if (!Config.getInstance().isVideoCardError() && License.isWinOS()) {
      Util.analyticsTrackErrorRatio(true);
    }
    
    Config.getInstance().setVideoCardError(true);

    if (Util.isOS64JVM32()) {
      promptDownload64();
    } else {
      promptUpdateDrivers(); 
    }
  }
  
  private static void promptDownload64() {
    // Shown on the JavaFX thread. The process exits whichever button is chosen.
    Platform.runLater(() -> {
      final String message = "Your video card failed to initialize properly. This is most likely because you are running a 32bit version of the app on a 64bit Windows.\nWould you like to download the 64bit version of Graphing Calculator 3D now?";

      final ButtonType download = new ButtonType("Download");
      final ButtonType exit = new ButtonType("Exit");
      final ButtonType selection = Util.showAlertAndWait(Alert.AlertType.ERROR, message, download, exit);

      if (selection == download) {
        Util.analyticsTrack("Error", "ButtonDownload64");
        License.showFreeDownloadPage();

      } else { //cancel
        Util.analyticsTrack("Error", "ButtonExit");
      }
      System.exit(0);
    });
  }
  
  private static void promptUpdateDrivers() {
    // look for driver info which may detect the video card such as "NVIDIA 330M"
    String[] videoCard = findVideoCardInfo();
    
    Util.analyticsTrack("Error", "Manufacturer: " + videoCard[0], false);
    Util.analyticsTrack("Error", "Model: " + videoCard[1], false);
    Util.analyticsTrack("Error", "Card: " + videoCard[2], false);
    Util.analyticsTrack("Error", "All: " + videoCard[0] + " | " + videoCard[1] + " | " + videoCard[2]);
    
    // Google video driver
    String googleUrlParam = "";
    // Values that contain the generic placeholder text are left out of the search. Manufacturer
    // "Foo" and model "Bar" give " Foo Bar", then "drivers for Foo Bar", then
    // "drivers+for+Foo+Bar".
    if (videoCard[0] != null && !videoCard[0].contains("System manufacturer")) {
      googleUrlParam = googleUrlParam + " " + videoCard[0];
    }
    
    if (videoCard[1] != null && !videoCard[1].contains("System Product Name")) {
      googleUrlParam = googleUrlParam + " " + videoCard[1];
    }
    
    final String url;
    // With neither value usable, a fixed help page is used instead of a search.
    if (googleUrlParam.isEmpty()) {
      url = "https://www.vendor.example/graphing-calculator/video-driver.htm";
    } else {
      googleUrlParam = "drivers for" + googleUrlParam;

      // replace white spaces by "+"
      googleUrlParam = googleUrlParam.replace(' ', '+');

      url = "http://www.google.com/search?q=" + googleUrlParam;
      Util.analyticsTrack("Error", "Google: " + googleUrlParam, false);
    }

    Util.closeCancelDialog();

    final String videoCardInfo = "System Manufacturer: \"" + videoCard[0] + "\"\n" + "System Model: \"" + videoCard[1]
        + "\"\n" + "Video Card name: \"" + videoCard[2] + "\"";
    final String message = "Your video card failed to initialize properly. This is most likely caused by older VGA drivers.\n"
        + "Please update your VGA drivers from manufacturer website.\n"
        + "If the problem persists please send us the error report along with your email address.\n\n"
        + "Your video card info: \n" + videoCardInfo + "\n\nWould you like to update your VGA driver? Or send us the error report?";

    // log the report to the console
    System.out.println("ReportError:\n" + message + "\n----------------");

    final ButtonType updateDrivers = new ButtonType("Update Drivers");
    final ButtonType sendErrorReport = new ButtonType("Send Error Report");
    final ButtonType exit = new ButtonType("Exit");

    // Every branch ends with System.exit, after the chosen link or error log has been started.
    Platform.runLater(() -> {
      final ButtonType selection = Util.showAlertAndWait(Alert.AlertType.ERROR, message, updateDrivers, sendErrorReport, exit);

      if (selection == updateDrivers) {
        Util.analyticsTrack("Error", "ButtonUpdateDrivers: " + url);
        License.openURL(url);

      } else if (selection == sendErrorReport) {
        Util.analyticsTrack("Error", "ButtonSendError");
        Util.sendErrorLog();

      } else { // cancel
        Util.analyticsTrack("Error", "ButtonExit");
      }
      System.exit(0);
    });
  }
  
  /**
   * Moves the sphere to the picked point. 
   * This gets called whenever the user moves the mouse over or clicks on the 3D graph
   */
  private void moveTraceSphere(MouseEvent e, boolean selectTableRow) {
    // Picking needs a BranchGroup root, which only the 3D sheet has.
    if (!is3D) return;
    
    //Use pickTool to find out where to draw the sphere
    PickCanvas pickCanvas = new PickCanvas(getCanvas().getOffscreenCanvas3D(), (BranchGroup) GraphManager.getInstance().getCurrentSheet().getRoot());
    pickCanvas.setMode(PickCanvas.GEOMETRY_INTERSECT_INFO);
    pickCanvas.setShapeLocation(e);
    
    try {
      PickResult result = pickCanvas.pickClosest();
      // A miss hides the marker and clears the coordinate text.
      if (result == null) {
        setTraceSphereVisible(false);
        Platform.runLater(() -> MainPanel.getInstance().getResultTextArea().setText(""));
      } else {
        Point3d point;
        Node sphere = result.getNode(PickResult.PRIMITIVE);
        // Hitting a plotted point sphere snaps the marker to that point's exact center, read from
        // the translation of its parent transform, and enlarges the marker. Other geometry uses
        // the first intersection point and the small marker.
        if (sphere instanceof Sphere) {
          //get the point from the existing sphere
          Transform3D trans = new Transform3D();
          TransformGroup tg = (TransformGroup) sphere.getParent();
          tg.getTransform(trans);
          Vector3d v = new Vector3d();
          trans.get(v);
          point = new Point3d(v);
          drawTraceSphere(true);
        } else {
          //get a point from the intersected geometry
          drawTraceSphere(false);
          point = result.getIntersection(0).getPointCoordinates();
        }
        moveTraceSphere(point.x, point.y, point.z);

        // Scene coordinates are converted to math values one axis at a time, with indices 0, 1 and
        // 2 for x, y and z.
        AxisAttributes axisAttributes = axis.getAxisAttributes();
        Number x = axisAttributes.toMathCoord(0, point.x);
        Number y = axisAttributes.toMathCoord(1, point.y);
        Number z = axisAttributes.toMathCoord(2, point.z);

        displayCoordinatesResult(x, y, z);
        if (selectTableRow) {
          TablePanel.getInstance().selectRow(x, y, z);
        }
      }
    } catch(Exception ex) {
      //ignore
      System.out.println("Pick failed: NullPointerException");
    }
  }
  
  /**
   * Uses the current sheet's axis labels. A null z gives two lines, for a 2D point. The text is
   * posted to the JavaFX thread.
   */
  public static void displayCoordinatesResult(Number x, Number y, Number z) {
    AxisAttributes axisAttributes = GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes();
    String coordText = axisAttributes.getLabelX() + " = " + Util.roundCalResult(x) 
      + "\n" + axisAttributes.getLabelY() + " = " + Util.roundCalResult(y);
    if (z != null) {
      coordText += "\n" + axisAttributes.getLabelZ() + " = " + Util.roundCalResult(z);
    }
    final String coordTextFinal = coordText;
    Platform.runLater(() -> MainPanel.getInstance().getResultTextArea().setText(coordTextFinal));
  }
  
  /** Move the trace sphere to the specified point */
  public void moveTraceSphere(Number x, Number y, Number z) {
    // Shows the marker before moving it, and refreshes at once so the new position is drawn
    // without waiting for another event.
    setTraceSphereVisible(true);
    Transform3D trans = new Transform3D();
    trans.setTranslation(new Vector3d(x.doubleValue(), y.doubleValue(), z.doubleValue()));
    traceSphereTG.setTransform(trans);
    GraphRenderer.refresh(); //refresh the view
  }
  
  public void setTraceSphereVisible(boolean visible) {
    traceSphereRenderingAttributes.setVisible(visible);
  }

  public TransformGroup getRootTG() {
    return rootTG;
  }

  public TransformGroup getAnimTG() {
    return animTG;
  }

  /**
   * False before the first setRotating call or after a reset, even though the alpha was resumed.
   */
  public boolean isRotating() {
    return !firstTimeRotX && !rotAnimAlpha.isPaused();
  }
  
  /** This gets called to redraw this sheet */
  public void draw() {
    // The axis subgraph is detached while it is rebuilt, then put back at index 0. In the 2D
    // OrderedGroup this keeps it drawn before, and so under, the graphs.
    getRoot().removeChild(axis.getRoot());
    getAxis().draw();
    getRoot().insertChild(axis.getRoot(), 0);
  }
  
  public MouseWheelZoom getMouseZoomWheel() {
    return mouseZoomWheel;
  }
}
