/*
 * Gives the tests one shared running program plus helpers: start launches main only on its first
 * call and then polls until the main view's frame is showing, edt runs a Callable on the Swing
 * event thread and returns its result, waitUntil polls a condition with a time limit, and find
 * searches a component tree by name.
 */
package simplebgc_gui;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;

/**
 * Starts the program once for all tests, as its main does, and runs code on the Swing thread.
 */
public class TestApp {
	
	/**
	 * Read and set only inside the synchronized start, so main runs once per JVM even when several
	 * test classes call start.
	 */
	private static boolean launched = false;
	
	public static synchronized SimpleBGC_GUIView start() throws Exception {
		if (!launched) {
			launched = true;
			SimpleBGC_GUIApp.main(new String[0]);
		}
		// The wait runs on every call, so later calls return almost at once; isShowing is read on
		// the Swing thread.
		waitUntil(() -> SimpleBGC_GUIApp.mainView != null && edt(() -> SimpleBGC_GUIApp.mainView.getFrame().isShowing()), 10000);
		return SimpleBGC_GUIApp.mainView;
	}
	
	public static <T> T edt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		// invokeAndWait blocks until the task has run; an exception from call is kept by the
		// FutureTask and rethrown by get as an ExecutionException. This must not be called from
		// the Swing thread itself.
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}
	
	public static void waitUntil(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before the deadline, so a condition that becomes true just at
		// the time limit still passes; checks are 50 ms apart.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}
	
	public static Component find(Container parent, String name) {
		for (Component c : parent.getComponents()) {
			// Depth-first search: the first match in component order wins, and null is returned
			// when no component has the name.
			Component found = name.equals(c.getName()) ? c : c instanceof Container ? find((Container)c, name) : null;
			if (found != null) return found;
		}
		return null;
	}
}
