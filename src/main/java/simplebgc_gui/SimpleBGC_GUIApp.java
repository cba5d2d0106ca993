/*
 * Starts the Swing application framework, wires the serial reader to the command dispatcher and
 * shows the main window; static members give other code the view, the debug flag and resource
 * maps.
 */
package simplebgc_gui;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

import sbgc.service.SerialCommandDispatcher;
import sbgc.service.SerialPortService;
import sbgc.service.upgrade.VersionImpl;

/**
 * The program's start.
 */
public class SimpleBGC_GUIApp extends SingleFrameApplication {
	
	/**
	 * The GUI's own version; a board must match it in all but the last two digits.
	 */
	public static final VersionImpl version = new VersionImpl(2301);
	
	public static SimpleBGC_GUIView mainView = null;
	/**
	 * volatile so a change made from the checkbox is seen by other threads.
	 */
	public static volatile boolean debugMode = false;
	
	@Override
	protected void startup() {
		// Must come before any port is opened, since a reader thread takes the listener when it
		// starts.
		SerialPortService.setCommandListener(SerialCommandDispatcher.getInstance());
		mainView = new SimpleBGC_GUIView(this);
		show(mainView);
	}
	
	public static ResourceMap getResourceMap() {
		return Application.getInstance(SimpleBGC_GUIApp.class).getContext().getResourceMap();
	}
	
	public static ResourceMap getResourceMap(Class<?> cls) {
		return Application.getInstance(SimpleBGC_GUIApp.class).getContext().getResourceMap(cls);
	}
	
	public static void main(String[] args) {
		launch(SimpleBGC_GUIApp.class, args);
	}
}
