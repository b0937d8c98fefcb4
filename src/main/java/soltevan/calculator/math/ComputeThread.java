/*
 * Runs calculations one at a time on a worker thread. A single static current thread runs
 * compute(), and a request that arrives meanwhile becomes its successor, replacing any successor
 * already queued, so only the latest waits. When a run ends, by return, cancellation or a caught
 * error, the finally block starts the successor; once none is left, it switches the refresh
 * indicator off, records the run as successful and calls done(). While disabled, new requests are
 * dropped.
 */
package soltevan.calculator.math;

import java.awt.Cursor;
import java.awt.EventQueue;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.util.Config;

public abstract class ComputeThread extends Thread {

	private static final Cursor BUSY_CURSOR = new Cursor(Cursor.WAIT_CURSOR);

	private static ComputeThread currentThread = null;

	private static boolean enabled = false;

	private static boolean cursorAutoChange = true;

	/**
	 * Captured when the thread object is created, not when it runs.
	 */
	protected EquationPanel eqPanel = FunctionManager.getInstance().getCurrentEqPanel();

	private ComputeThread nextThread;

	public static void addNewThread(ComputeThread newThread) {
		addNewThread(newThread, true);
	}

	public static void addNewThread(ComputeThread newThread, boolean cancelCurrentThread) {
		if (!enabled) {
			return;
		}

		if (currentThread == null) {
			currentThread = newThread;
			try {
				currentThread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Overwrites any waiting request; the new one starts when the current run finishes.
			currentThread.nextThread = newThread;
		}
	}

	public static ComputeThread getCurrentThread() {
		return currentThread;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enabled) {
		ComputeThread.enabled = enabled;
	}

	public ComputeThread() {
		super("SMC Compute Thread");
	}

	@Override
	public synchronized void start() {
		// Starting a thread that already has a successor starts the successor instead.
		if (nextThread == null)
			super.start();
		else
			nextThread.start();
	}

	@Override
	public void run() {
		try {
			if (cursorAutoChange) {
				EventQueue.invokeLater(() -> {
					MainPanel.getInstance().toggleRefresh(true);
				});
			}
			compute();
		} catch (CancelException ce) {
			// ignored
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		} finally {
			currentThread = nextThread;
			nextThread = null;
			if (currentThread != null) {
				// next thread exists
				currentThread.start();
			} else {
				if (cursorAutoChange) {
					EventQueue.invokeLater(() -> {
						MainPanel.getInstance().toggleRefresh(false);
					});
				}
				Config.getInstance().setLastRunSuccessful(true);
				done();
			}
		}
	}

	protected abstract void compute();

	protected void done() {

	}

	public ComputeThread getNextThread() {
		return nextThread;
	}

	public void setNextThread(ComputeThread nextThread) {
		this.nextThread = nextThread;
	}

	/**
	 * cancel all running thread
	 */
	public static void cancel() {
		System.out.println("Cancelling thread...");
		if (currentThread != null) {
			// Clearing the successor first keeps the finally block from starting queued work after
			// the stop.
			currentThread.setNextThread(null);
		}
		if (currentThread != null) {
			currentThread.stop();
		}
	}

	public static boolean isComputing() {
		return currentThread != null && currentThread.isAlive();
	}

	public static void setCursorAutoChange(boolean enable) {
	}
}
