/*
 * Runs the 3D graph drawing as a Java 3D behavior that wakes on every frame and works through a
 * static queue of draw tasks, running one major task per frame so the scene renders between steps.
 * A redraw request rebuilds the queue from the current MainPanel event, and slider animation runs
 * in its own timed mode. Once the queue is empty, renderCount counts idle frames: drawFinished
 * runs once and updates the UI, then the renderer stops after about 200 frames unless the sheet is
 * rotating. All state is static, so refresh, redraw and addDrawTask act on the same queue and
 * flags that processStimulus reads.
 */
package soltevan.grapher.math;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.Keyboard;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.CancelException;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Util;
import soltevan.grapher.gui.DrawSetup;
import soltevan.grapher.gui.MainPanel;
import soltevan.grapher.gui.TablePanel;
import soltevan.grapher.util.Config;
import soltevan.grapher.util.StatisticsGC3;

/**
 * Responsible for drawing and animating the Graph in 3D.
 */
public class GraphRenderer extends Behavior
{
	/**
	 * FIFO of pending work, filled through addDrawTask and drained by executeOneDrawTask.
	 */
	private static final Queue<DrawTask> tasks = new LinkedList<DrawTask>();
	/**
	 * System.nanoTime of the last slider step, compared with the slider delay to pace animation
	 * frames.
	 */
	private static long sliderRenderTime;
	/**
	 * Frames rendered since the last task ran; 1 triggers drawFinished, and rendering stops once
	 * it passes 200.
	 */
	private static int renderCount = 0;
	/**
	 * Pending rebuild request; while set, drawFinished returns early because a fresh drawing is
	 * about to start.
	 */
	private static boolean redraw = false;
	private static boolean isDrawing = false;
	private static boolean isSliderRunning = false;

	public static void refresh()
	{
		// Restarting the idle count lets the renderer run its full countdown again without
		// rebuilding any tasks.
		renderCount = 0;
		Sheet.getCanvas().getOffscreenCanvas3D().startRenderer();
	}

	public static void redraw()
	{
		redraw = true;
		// In slider mode processStimulus clears redraw itself, so the MainPanel cancel is only
		// issued outside it.
		if(!isSliderRunning)
			MainPanel.getInstance().cancel();
		Sheet.getCanvas().getOffscreenCanvas3D().startRenderer();
	}

	public static void addDrawTask(DrawTask drawTask)
	{
		tasks.add(drawTask);
	}

	public void initialize()
	{
		// Zero elapsed frames wakes the behavior on the very next frame.
		wakeupOn(new WakeupOnElapsedFrames(0));
	}

	/**
	 * The branches are checked in priority order: slider animation, then queued tasks, then a
	 * redraw request, then the idle frame countdown.
	 */
	public void processStimulus(Iterator<WakeupCriterion> criteria)
	{
		// Re-add yourself - Java 3D automatically signals only once
		try
		{
			if (isSliderAnimationRunning())
			{
				redraw = false;

				// The delay is in seconds; for example, 0.5 becomes 5e8 ns, so a step happens at
				// most every half second.
				if (System.nanoTime() - sliderRenderTime > DrawAttributes.getSliderDelayValue() * 1e9f) //seconds to nanoseconds
				{
					sliderRenderTime = System.nanoTime();

					// Finishing the previous step first keeps steps from overlapping.
					while (!tasks.isEmpty())
						executeOneDrawTask(); //finish all pending tasks first

					animateSliders();

					// This event makes createDrawTasks take the drawAll(true, false) branch.
					MainPanel.getInstance().setEvent(MainPanel.EVENT_SHEET_NO_AXIS);
					createDrawTasks();
				}
			}
			else if (!tasks.isEmpty())
			{
				executeOneDrawTask();
			}
			else if (redraw)
			{
				// Clears the cancel flag left by an earlier cancellation so the new tasks are not
				// stopped at once.
				BigMath.setCancel(false);
				redraw = false;
				createDrawTasks();
				executeOneDrawTask();
			}
			else if (renderCount == 1)
			{
				// Bumping to 2 ensures drawFinished runs only once per idle period.
				renderCount++;
				drawFinished();
			}
			else if (renderCount < 200) //keep rendering for a number of frames before stopping
					renderCount++;
			else if (GraphManager.getInstance().getCurrentSheet().isRotating())
					renderCount = 2; //if rotating, don't stop
			else
			{
				// The renderer stays stopped until refresh or redraw restarts it.
				Sheet.getCanvas().getOffscreenCanvas3D().stopRenderer();
			}
		}
		catch(Throwable e)
		{
			// Errors are reported, not rethrown, so the finally block always re-arms the wakeup.
			Util.reportError(e);
		}
		finally
		{
			wakeupOn(new WakeupOnElapsedFrames(0));
		}
	}

	/** Checks whether the slider animation is running and remembers the result */
	private static boolean isSliderAnimationRunning()
	{
		// The cached result lets redraw and isSliderRunning answer without asking GraphManager.
		isSliderRunning = GraphManager.getInstance().isSliderAnimationRunning();
		return isSliderRunning;
	}

	public static boolean isSliderRunning()
	{
		return isSliderRunning;
	}

	private static void animateSliders()
	{
		try
		{
			// A concurrent change to the panel list is printed and ignored for this step; other
			// exceptions reach processStimulus.
			for (EquationPanel panel : GraphManager.getInstance().getEqPanels())
				if (panel.getAnimButton().isSelected())
				{
					DrawAttributes drawAttributes = GraphManager.getInstance().get(panel).getDrawAttributes();
					try
					{
						String eqText = panel.animateSlider(drawAttributes.getSliderStepsValue());
						drawAttributes.setEquation1(eqText);
					}
					catch (Exception e)
					{
						// Unchecking the button stops later steps from retrying the failing panel.
						panel.getAnimButton().setSelected(false);
						throw e;
					}
				}
		}
		catch (ConcurrentModificationException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Run and remove the 1st draw task, and any subsequent non-draw tasks.
	 */
	private static void executeOneDrawTask()
	{
		// Becomes true after the first major task has run. Example: queue [minor A, major B, minor
		// C, major D] runs A, B and C, and D waits.
		boolean isDraw = false;
		while (!tasks.isEmpty())
		{
			if (tasks.peek().isMajor())
			{
				if (isDraw) break;
				isDraw = true;
			}
			executeOneTask(tasks.poll());
		}
		// Every executed batch restarts the idle countdown.
		renderCount = 0;
	}

	/**
	 * Run the task; on cancel or error, clear the queue and finish drawing
	 */
	private static void executeOneTask(DrawTask task)
	{
		try
		{
			task.run();
		}
		catch (CancelException err)
		{
			// Dropping the rest of the queue discards the remaining steps of the cancelled
			// drawing.
			tasks.clear();
			drawFinished();
		}
		catch (Throwable e)
		{
			tasks.clear();
			drawFinished();
			Util.reportError(e);
		}
	}

	private static void createDrawTasks()
	{
		// Arms drawFinished, which does nothing unless isDrawing is set.
		isDrawing = true;
		StatisticsGC3.start();

		// Captured as a final local so the queued task sees the event that was current when it was
		// built.
		final int event = MainPanel.getInstance().getEvent();
		boolean isDrawAll = false;
		final EquationPanel currentEqPanel = FunctionManager.getInstance().getCurrentEqPanel();

		// Queued first and non-major, so it runs with the first major task; only the two enter
		// events pass true.
		addDrawTask(new DrawTask(false)
		{
			@Override
			public void run()
			{
				GraphManager.getInstance().calculateAll(event == MainPanel.EVENT_ENTER || event == MainPanel.EVENT_SHEET_ENTER);
			}
		});

		if(event == MainPanel.EVENT_KEYPRESS || event == MainPanel.EVENT_DRAW_SETUP)
		{
			GraphManager.getInstance().draw(currentEqPanel, false);
		}
		else if(event == MainPanel.EVENT_ENTER)
		{
			GraphManager.getInstance().draw(currentEqPanel, true);
			MainPanel.getInstance().addEquationVariables(GraphManager.getInstance().getCurrentEqPanel());
		}
		else if(event == MainPanel.EVENT_RECOMPUTE)
		{
			isDrawAll = true;
			GraphManager.getInstance().drawAll(false, true);
			MainPanel.getInstance().addEquationVariables();
		}
		else if(event == MainPanel.EVENT_SHEET)
		{
			isDrawAll = true;
			GraphManager.getInstance().drawAll(true, true);
		}
		else if(event == MainPanel.EVENT_SHEET_ENTER)
		{
			isDrawAll = true;
			GraphManager.getInstance().drawAll(true, false);
			MainPanel.getInstance().addEquationVariables(GraphManager.getInstance().getCurrentEqPanel());
		}
		else if(event == MainPanel.EVENT_SHEET_NO_AXIS)
		{
			isDrawAll = true;
			GraphManager.getInstance().drawAll(true, false);
		}

		// Drawing every graph hides the trace sphere.
		if(isDrawAll)
			GraphManager.getInstance().getCurrentSheet().setTraceSphereVisible(false);

		// Effectively final copy of isDrawAll for the anonymous task.
		final boolean isDrawAll2 = isDrawAll;

		for (final EquationPanel eqPanel : GraphManager.getInstance().getEqPanels())
		{
			final Graph graph = GraphManager.getInstance().get(eqPanel);
			if (graph.getDrawAttributes().isDrawIntersection())
			{
				addDrawTask(new DrawTask(false)
				{
					@Override
					public void run()
					{
						if (graph.isDrawable())
						{
							// A graph not covered by this event's draw is drawn here before its
							// intersection lines are added.
							if (!isDrawAll2 && eqPanel != currentEqPanel) graph.draw();

							graph.drawIntersectionLines();
							graph.compileAndAddToScene();
						}
					}
				});
			}
		}
	}

	/**
	 * Finishes a drawing: clears the isDrawing flag and updates the UI
	 */
	protected static void drawFinished()
	{
		// Both conditions make the UI update run once per finished drawing, and never while a
		// rebuild is pending.
		if(redraw || !isDrawing) return;
		isDrawing = false;

		MainPanel.getInstance().updateMainResult();
		Keyboard.getInstance().updateVarList();

		Graph graph = GraphManager.getInstance().getCurrentGraph();
		// The table panel is refreshed unless the current graph has table mode set.
		if(graph == null || !graph.getDrawAttributes().isTable())
			TablePanel.getInstance().update();

		updateEqPanels();
		MainPanel.getInstance().toggleRefresh(false);
		MainPanel.getInstance().initProgressBar(false, null, 0);
		Runtime.getRuntime().gc();
		Config.getInstance().setLastRunSuccessful(true);

		// A stored video card error is tracked and cleared once a drawing completes.
		if(Config.getInstance().isVideoCardError())
		{
			Util.analyticsTrack("Error", "DriverUpdateSuccess");
			Config.getInstance().setVideoCardError(false);
		}

		StatisticsGC3.stop();
	}

	public static boolean isDrawing()
	{
		return isDrawing;
	}

	/**
	 * Update the draw setup and the equation panels
	 */
	protected static void updateEqPanels()
	{
		DrawSetup.getInstance().update(false);

		for (EquationPanel eqPanel : GraphManager.getInstance().getEqPanels())
		{
			Graph graph = GraphManager.getInstance().get(eqPanel);
			// Only panels whose graph has a first equation are refreshed.
			if(graph.getEquation(1) != null)
				MainPanel.getInstance().updateEqPanel(eqPanel);
		}
	}
}
