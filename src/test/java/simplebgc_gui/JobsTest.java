/*
 * Drives the running main window with Swing clicks against an external board process, and checks
 * labels, text areas and the shared BoardParams and RealtimeData objects. connect starts the
 * process, takes the serial port name from its first output line, connects through the window and
 * waits until profile 2 holds P[0] = 75 (2*37+1), so the profiles have been read before any test
 * runs. All tests share that one connection and window. disconnect clicks the same button to close
 * the port and then ends the process.
 */
package simplebgc_gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static simplebgc_gui.TestApp.edt;
import static simplebgc_gui.TestApp.waitUntil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractButton;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sbgc.object.BoardParams;
import sbgc.object.BoardProfile;
import sbgc.object.RealtimeData;
import sbgc.service.CommandResponseListener;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandDispatcher;
import sbgc.service.SerialPortService;

/**
 * The jobs through the main window, against the stand-in board at 57600 baud, which reports a low
 * battery. Profile k of the stand-in starts with P = k*37+1, k*37+7, k*37+13.
 */
public class JobsTest {
	
	private static Process board;
	private static SimpleBGC_GUIView view;
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@BeforeClass
	public static void connect() throws Exception {
		// The process's stderr is passed through to the test's own stderr, while its stdout
		// carries the port name read next.
		board = new ProcessBuilder("python3", "stubs/board.py", "--baud", "57600", "--error", "64")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// readLine blocks until the process prints the port name.
		String port = new BufferedReader(new InputStreamReader(board.getInputStream())).readLine();
		view = TestApp.start();
		edt(() -> {
			view.portComboBox.getEditor().setItem(port);
			view.connectButton.doClick();
			return null;
		});
		// A P[0] of 75 in profile 2 can only come from the board, so this wait shows the port is
		// open and the params are read; the 20 s limit covers the connection and the first read.
		waitUntil(() -> BoardParams.getCurParams().profiles[2].P[0] == 75, 20000);
	}
	
	@AfterClass
	public static void disconnect() throws Exception {
		// The finally block ends the board process even when closing the port or an assertion
		// fails.
		try {
			edt(() -> {
				// Once connected, this button reads "Disconnect", so clicking it closes the port.
				view.connectButton.doClick();
				return null;
			});
			assertFalse(SerialPortService.isOpen());
			assertEquals("Disconnected", edt(() -> view.statusLabel.getText()));
		} finally {
			board.destroy();
		}
	}
	
	/**
	 * Looks the button up by component name anywhere in the content pane and clicks it on the
	 * Swing thread; a missing or non-button name fails inside edt and comes back as an
	 * ExecutionException.
	 */
	private static void click(String name) throws Exception {
		edt(() -> {
			((AbstractButton)TestApp.find(view.getFrame().getContentPane(), name)).doClick();
			return null;
		});
	}
	
	private static String status() throws Exception {
		return edt(() -> view.statusLabel.getText());
	}
	
	@Test
	public void connectFindsTheBoardAtItsBaudAndSavesIt() throws Exception {
		assertEquals(1, SerialPortService.getBaudIndex());
		Properties settings = new Properties();
		// The baud index must also have been saved to the settings file in the user's home
		// directory.
		try (FileInputStream in = new FileInputStream(new File(System.getProperty("user.home"), ".sbgc_gui.properties"))) {
			settings.load(in);
		}
		assertEquals("1", settings.getProperty("latest.serial.baud"));
		assertEquals("Board ver. 30, firmware 2.30b1, 3-axis: yes, battery monitoring: yes", edt(() -> view.boardInfoLabel.getText()));
		assertEquals("Disconnect", edt(() -> view.connectButton.getText()));
	}
	
	@Test
	public void readShowsEachProfileFromTheBoard() throws Exception {
		// P[0] is zeroed first so the wait below passes only after a new read sets it back to 38
		// (1*37+1).
		BoardParams.getCurParams().profiles[1].P[0] = 0;
		click("readButton");
		waitUntil(() -> BoardParams.getCurParams().profiles[1].P[0] == 38, 5000);
		assertEquals("Params loaded", status());
		edt(() -> {
			view.profileComboBox.setSelectedIndex(1);
			return null;
		});
		// Selecting index 1 in the combo box shows profile 1's params in the text area.
		assertTrue(edt(() -> view.paramsTextArea.getText()).contains("\nP = 38, 44, 50\n"));
	}
	
	@Test
	public void savedProfileLoadsIntoAnotherAndIsWritten() throws Exception {
		File file = tmp.newFile("profile2.xml");
		edt(() -> {
			view.profileComboBox.setSelectedIndex(1);
			view.saveProfile(file);
			view.profileComboBox.setSelectedIndex(2);
			view.loadProfile(file);
			return null;
		});
		BoardProfile profiles[] = BoardParams.getCurParams().profiles;
		// Loading the file saved from profile 1 into profile 2 makes the two equal; the text
		// labels profiles from 1, so index 2 shows as "Profile 3".
		assertEquals(profiles[1], profiles[2]);
		assertTrue(edt(() -> view.paramsTextArea.getText()).contains("Profile 3 params:\nP = 38, 44, 50\n"));
		
		click("writeButton");
		waitUntil(() -> "Profile written".equals(status()), 5000);
		// Profile 2 is replaced locally with an empty profile, so the wait can pass only when the
		// read refills it from the board with the written values.
		profiles[2] = new BoardProfile();
		click("readButton");
		waitUntil(() -> profiles[2].equals(profiles[1]), 5000);
	}
	
	@Test
	public void fileThatIsNotASavedProfileChangesNothing() throws Exception {
		BoardParams before = BoardParams.getCurParams();
		// Both an empty file and XML with another root element must be refused.
		for (String content : new String[] {"", "<other/>"}) {
			File file = tmp.newFile();
			Files.write(file.toPath(), content.getBytes("UTF-8"));
			try {
				edt(() -> {
					view.loadProfile(file);
					return null;
				});
				// Reaching this line means loadProfile returned normally; an exception thrown
				// inside edt arrives as the expected ExecutionException.
				fail("loaded: " + content);
			} catch (ExecutionException expected) {
			}
			// assertSame checks that the params object was not replaced by a partial load.
			assertSame(before, BoardParams.getCurParams());
		}
	}
	
	@Test
	public void realtimeDataIsShownAndPauses() throws Exception {
		waitUntil(() -> edt(() -> view.realtimeTextArea.getText()).contains("\nBattery: 1180\n"), 5000);
		// The board process reports a low battery, so the error label must say so.
		assertEquals("Low battery", edt(() -> view.errorLabel.getText()));
		assertTrue(edt(() -> view.errorLabel.getToolTipText()).contains("alarm threshold"));
		
		// After pausing, the first 500 ms lets any update already in progress land before regDate
		// is sampled; an unchanged regDate after another 500 ms means no new data arrived.
		click("pauseCheckBox");
		Thread.sleep(500);
		Date paused = RealtimeData.getRealtimeData().regDate;
		Thread.sleep(500);
		assertEquals(paused, RealtimeData.getRealtimeData().regDate);
		click("pauseCheckBox");
		waitUntil(() -> RealtimeData.getRealtimeData().regDate.after(paused), 3000);
	}
	
	@Test
	public void boardCommandIsConfirmed() throws Exception {
		CommandResponseListener confirm = new CommandResponseListener(SerialCommand.CMD_CONFIRM);
		SerialCommandDispatcher.getInstance().addResponseListener(confirm);
		click("motorsOnButton");
		// Checking isReceived under the listener's lock before waiting skips the wait when the
		// confirm has already come; otherwise the wait is capped at 3 s.
		synchronized (confirm) {
			if (!confirm.isReceived()) confirm.wait(3000);
		}
		// The listener is removed before the assertion so that a failure does not leave it
		// registered with the dispatcher.
		SerialCommandDispatcher.getInstance().removeResponseListener(confirm);
		assertTrue(confirm.isReceived());
		waitUntil(() -> "Motors on".equals(status()), 3000);
		waitUntil(() -> RealtimeData.getRealtimeData().isPowered, 3000);
	}
	
	@Test
	public void debugModeListsReceivedFrames() throws Exception {
		click("debugCheckBox");
		waitUntil(() -> edt(() -> view.debugTextArea.getText()).contains("D [68,56] [a 0 1 0 14 0"), 3000);
		click("debugCheckBox");
		// After debug mode is turned off, 300 ms lets pending output settle, and then the line
		// count must stay the same for 500 ms.
		Thread.sleep(300);
		int lines = edt(() -> view.debugTextArea.getLineCount());
		Thread.sleep(500);
		assertEquals(lines, (int)edt(() -> view.debugTextArea.getLineCount()));
	}
}
