/*
 * Builds the main window in the constructor: a port row with a connect button and board info, tabs
 * for params, realtime data, board commands and debug output, and a status bar with status and
 * error labels, with texts injected by component name once layout is done. Connect opens the port
 * through SerialPortService and starts ConnectThread; disconnect stops ConnectThread and
 * RealtimeDataThread before closing the port. The public update methods redraw labels and text
 * areas from the shared BoardInfo, RealtimeData, BoardParams and ErrorInfo objects, with params
 * text built by reflection over public fields. Save and load move the shared params plus one
 * profile to and from XML through XStream.
 */
package simplebgc_gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

import com.thoughtworks.xstream.XStream;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.BoardParamsSavedData;
import sbgc.object.BoardProfile;
import sbgc.object.ErrorInfo;
import sbgc.object.RealtimeData;
import sbgc.service.ConnectThread;
import sbgc.service.RealtimeDataThread;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandProcessor;
import sbgc.service.SerialPortService;
import sbgc.service.upgrade.VersionImpl;

/**
 * The main window. Every control has a name, under which the framework injects its texts from
 * resources/SimpleBGC_GUIView.properties.
 */
public class SimpleBGC_GUIView extends FrameView {
	
	static final Logger logger = Logger.getLogger(SimpleBGC_GUIView.class.getName());
	
	/**
	 * Choices for the realtime rate box; index 3, the value 10, is selected at start.
	 */
	private static final Integer FRAME_RATES[] = {1, 2, 5, 10, 20};
	
	/**
	 * Port names are listed once here; the box is made editable so a name not in the list can be
	 * typed.
	 */
	final JComboBox<String> portComboBox = named(new JComboBox<String>(SerialPortService.getPortNames()), "portComboBox");
	final JButton connectButton = named(new JButton(), "connectButton");
	final JLabel boardInfoLabel = named(new JLabel(), "boardInfoLabel");
	
	final JComboBox<String> profileComboBox = named(new JComboBox<String>(), "profileComboBox");
	final JButton readButton = named(new JButton(), "readButton");
	final JButton writeButton = named(new JButton(), "writeButton");
	final JButton saveButton = named(new JButton(), "saveButton");
	final JButton loadButton = named(new JButton(), "loadButton");
	final JTextArea paramsTextArea = named(new JTextArea(), "paramsTextArea");
	
	final JComboBox<Integer> rateComboBox = named(new JComboBox<Integer>(FRAME_RATES), "rateComboBox");
	final JCheckBox pauseCheckBox = named(new JCheckBox(), "pauseCheckBox");
	final JTextArea realtimeTextArea = named(new JTextArea(), "realtimeTextArea");
	
	final JCheckBox debugCheckBox = named(new JCheckBox(), "debugCheckBox");
	final JTextArea debugTextArea = named(new JTextArea(), "debugTextArea");
	
	final JLabel statusLabel = named(new JLabel(), "statusLabel");
	final JLabel errorLabel = named(new JLabel(), "errorLabel");
	
	public SimpleBGC_GUIView(SingleFrameApplication app) {
		super(app);
		ResourceMap rm = getResourceMap();
		
		portComboBox.setEditable(true);
		connectButton.addActionListener(e -> connectPressed());
		JPanel portPanel = named(new JPanel(new FlowLayout(FlowLayout.LEFT)), "portPanel");
		portPanel.add(named(new JLabel(), "portLabel"));
		portPanel.add(portComboBox);
		portPanel.add(connectButton);
		JPanel connectPanel = named(new JPanel(new BorderLayout()), "connectPanel");
		connectPanel.add(portPanel, BorderLayout.NORTH);
		connectPanel.add(boardInfoLabel, BorderLayout.SOUTH);
		
		// Items show profile numbers from 1, while the selected index used by the params, write,
		// save and load code stays 0-based.
		for (int i = 0; i < BoardParams.NUM_PROFILES; i++) {
			profileComboBox.addItem(rm.getString("profile.item", i + 1));
		}
		// Changing the profile only redraws the params text from the params already held; nothing
		// is sent to the board.
		profileComboBox.addActionListener(e -> updateBoardParams());
		readButton.addActionListener(e -> SerialCommandProcessor.requestParams(0));
		writeButton.addActionListener(e -> writePressed());
		saveButton.addActionListener(e -> savePressed());
		loadButton.addActionListener(e -> loadPressed());
		JPanel paramsButtons = named(new JPanel(new FlowLayout(FlowLayout.LEFT)), "paramsButtons");
		paramsButtons.add(named(new JLabel(), "profileLabel"));
		paramsButtons.add(profileComboBox);
		paramsButtons.add(readButton);
		paramsButtons.add(writeButton);
		paramsButtons.add(saveButton);
		paramsButtons.add(loadButton);
		
		// Selected before the listener is added, so the default doesn't trigger
		// RealtimeDataThread.setFrameRate.
		rateComboBox.setSelectedIndex(3);
		rateComboBox.addActionListener(e -> RealtimeDataThread.setFrameRate(selectedRate()));
		pauseCheckBox.addActionListener(e -> RealtimeDataThread.pause(pauseCheckBox.isSelected()));
		JPanel realtimeButtons = named(new JPanel(new FlowLayout(FlowLayout.LEFT)), "realtimeButtons");
		realtimeButtons.add(named(new JLabel(), "rateLabel"));
		realtimeButtons.add(rateComboBox);
		realtimeButtons.add(pauseCheckBox);
		
		// One column with as many rows as buttons.
		JPanel commandsPanel = named(new JPanel(new GridLayout(0, 1)), "commandsPanel");
		commandsPanel.add(commandButton("calibAccButton", SerialCommand.CMD_CALIB_ACC));
		commandsPanel.add(commandButton("calibGyroButton", SerialCommand.CMD_CALIB_GYRO));
		commandsPanel.add(commandButton("calibExtGainButton", SerialCommand.CMD_CALIB_EXT_GAIN));
		commandsPanel.add(commandButton("calibPolesButton", SerialCommand.CMD_CALIB_POLES));
		commandsPanel.add(commandButton("motorsOnButton", SerialCommand.CMD_MOTORS_ON));
		commandsPanel.add(commandButton("motorsOffButton", SerialCommand.CMD_MOTORS_OFF));
		commandsPanel.add(commandButton("useDefaultsButton", SerialCommand.CMD_USE_DEFAULTS));
		
		debugCheckBox.addActionListener(e -> SimpleBGC_GUIApp.debugMode = debugCheckBox.isSelected());
		
		JTabbedPane tabs = named(new JTabbedPane(), "tabs");
		tabs.addTab(rm.getString("tab.params"), panel("paramsTab", paramsButtons, paramsTextArea));
		tabs.addTab(rm.getString("tab.realtime"), panel("realtimeTab", realtimeButtons, realtimeTextArea));
		JPanel commandsTab = named(new JPanel(new BorderLayout()), "commandsTab");
		commandsTab.add(commandsPanel, BorderLayout.NORTH);
		tabs.addTab(rm.getString("tab.commands"), commandsTab);
		tabs.addTab(rm.getString("tab.debug"), panel("debugTab", debugCheckBox, debugTextArea));
		
		JPanel mainPanel = named(new JPanel(new BorderLayout()), "mainPanel");
		mainPanel.add(connectPanel, BorderLayout.NORTH);
		mainPanel.add(tabs, BorderLayout.CENTER);
		
		JPanel statusPanel = named(new JPanel(new BorderLayout()), "statusPanel");
		statusPanel.add(statusLabel, BorderLayout.CENTER);
		statusPanel.add(errorLabel, BorderLayout.EAST);
		
		// Runs after every component is in place, since injection walks the tree under the given
		// root; the status bar is a separate tree and is injected on its own.
		rm.injectComponents(mainPanel);
		rm.injectComponents(statusPanel);
		setComponent(mainPanel);
		setStatusBar(statusPanel);
	}
	
	/**
	 * Returns the same component so it can be named inside field initializers and add calls.
	 */
	private static <T extends JComponent> T named(T component, String name) {
		component.setName(name);
		return component;
	}
	
	private static JPanel panel(String name, JComponent top, JTextArea text) {
		text.setEditable(false);
		text.setRows(20);
		text.setColumns(60);
		JPanel panel = named(new JPanel(new BorderLayout()), name);
		panel.add(top, BorderLayout.NORTH);
		panel.add(new JScrollPane(text), BorderLayout.CENTER);
		return panel;
	}
	
	/**
	 * Each click sends a new command with this id and an empty payload.
	 */
	private static JButton commandButton(String name, final int commandId) {
		JButton button = named(new JButton(), name);
		button.addActionListener(e -> SerialCommandProcessor.sendCommand(new SerialCommand(commandId)));
		return button;
	}
	
	private int selectedRate() {
		// The box holds only FRAME_RATES entries and is not editable, so the cast unboxes one of
		// 1, 2, 5, 10 or 20.
		return (Integer)rateComboBox.getSelectedItem();
	}
	
	private void showError(String message) {
		JOptionPane.showMessageDialog(getFrame(), message, getResourceMap().getString("messageDialog.error.title"),
				JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * The button toggles: with a port open it disconnects instead.
	 */
	private void connectPressed() {
		if (SerialPortService.isOpen()) {
			disconnect();
			return;
		}
		// Reads the editor text, not the selected item, so a typed name is used; surrounding
		// spaces are trimmed.
		String name = String.valueOf(portComboBox.getEditor().getItem()).trim();
		try {
			SerialPortService.open(name);
		} catch (IOException e) {
			logger.error(e.toString());
			showError(getResourceMap().getString("error.port_open", name));
			// On failure the button keeps its connect text and no connection thread starts.
			return;
		}
		connectButton.setText(getResourceMap().getString("disconnect.text"));
		updateStatus(getResourceMap().getString("status.connecting"));
		// The status stays at connecting until updateConnected(true) is called.
		ConnectThread.initConnection();
	}
	
	public void disconnect() {
		// Threads that send commands are stopped before the port closes; writes after close would
		// be dropped anyway.
		ConnectThread.stopConnection();
		RealtimeDataThread.stop();
		SerialPortService.close();
		updateConnected(false);
	}
	
	public void updateConnected(boolean connected) {
		ResourceMap rm = getResourceMap();
		connectButton.setText(rm.getString(connected ? "disconnect.text" : "connectButton.text"));
		updateStatus(rm.getString(connected ? "status.connected" : "status.disconnected"));
		if (connected) {
			// Realtime polling starts only on connect, at the currently selected rate.
			RealtimeDataThread.start(selectedRate());
		}
	}
	
	public void updateBoardInfo() {
		// Needs parsed board info: a null BoardInfo would throw here.
		BoardInfo info = BoardInfo.getBoardInfo();
		ResourceMap rm = getResourceMap();
		// Firmware goes through VersionImpl, so 2301 shows as 2.30b1.
		boardInfoLabel.setText(rm.getString("boardInfo.format", info.boardVer, new VersionImpl(info.frwVer).toString(),
				rm.getString(info.hasExpansionBoard() ? "yes" : "no"),
				rm.getString(info.hasBatterryMonitoring() ? "yes" : "no")));
	}
	
	public void updateStatus(String text) {
		statusLabel.setText(text);
	}
	
	public void updateError(ErrorInfo error) {
		// A null error clears both the text and the tooltip.
		errorLabel.setText(error != null ? error.getTitle() : "");
		errorLabel.setToolTipText(error != null ? error.getDescr() : null);
	}
	
	public void debugSerialCommand(SerialCommand cmd) {
		debugTextArea.append(cmd.toString() + "\n");
	}
	
	public void updateRealtimeData() {
		RealtimeData d = RealtimeData.getRealtimeData();
		ResourceMap rm = getResourceMap();
		StringBuilder text = new StringBuilder();
		// Reads all fields under d's monitor, so the text matches one state for any writer that
		// locks d.
		synchronized (d) {
			text.append(rm.getString("realtime.angle", angles(d.angle))).append('\n');
			text.append(rm.getString("realtime.rcAngle", angles(d.rc_angle))).append('\n');
			text.append(rm.getString("realtime.frameAngle", angles(d.frameAngle))).append('\n');
			text.append(rm.getString("realtime.acc", arrayText(d.acc))).append('\n');
			text.append(rm.getString("realtime.gyro", arrayText(d.gyro))).append('\n');
			// rcData must have at least as many entries as RC_DATA_NAMES.
			for (int i = 0; i < RealtimeData.RC_DATA_NAMES.length; i++) {
				text.append(RealtimeData.RC_DATA_NAMES[i]).append(": ").append(d.rcData[i]).append('\n');
			}
			text.append(rm.getString("realtime.cycleTime", d.cycleTime)).append('\n');
			text.append(rm.getString("realtime.i2cErrors", d.i2cErrorCount)).append('\n');
			text.append(rm.getString("realtime.battery", d.bat_val)).append('\n');
			text.append(rm.getString("realtime.powered", rm.getString(d.isPowered ? "yes" : "no"))).append('\n');
			// curProfile is 0-based, so profile 0 shows as 1.
			text.append(rm.getString("realtime.profile", d.curProfile + 1)).append('\n');
			text.append(rm.getString("realtime.imu", d.curIMU)).append('\n');
			text.append(rm.getString("realtime.power", arrayText(d.power))).append('\n');
		}
		realtimeTextArea.setText(text.toString());
		// Keeps the view at the top after the text is replaced.
		realtimeTextArea.setCaretPosition(0);
	}
	
	private static String angles(float a[]) {
		// Uses the first three elements, so the array needs at least three.
		return String.format("%.2f, %.2f, %.2f", a[0], a[1], a[2]);
	}
	
	/**
	 * Goes through java.lang.reflect.Array so any primitive or object array works; an empty array
	 * gives an empty string.
	 */
	private static String arrayText(Object array) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < Array.getLength(array); i++) {
			text.append(i > 0 ? ", " : "").append(Array.get(array, i));
		}
		return text.toString();
	}
	
	/**
	 * Each public field of the object by its name with its value; the profiles array is left
	 * out.
	 */
	private static String fieldsText(Object object) {
		StringBuilder text = new StringBuilder();
		for (Field f : object.getClass().getFields()) {
			// Static fields are skipped, and the profiles array too, because updateBoardParams
			// prints the chosen profile separately.
			if (Modifier.isStatic(f.getModifiers()) || f.getType() == BoardProfile[].class) continue;
			try {
				Object value = f.get(object);
				text.append(f.getName()).append(" = ")
						.append(value != null && value.getClass().isArray() ? arrayText(value) : value).append('\n');
			} catch (IllegalAccessException e) {
				logger.warn(e.toString());
			}
		}
		return text.toString();
	}
	
	public void updateBoardParams() {
		BoardParams params = BoardParams.getCurParams();
		int profile = profileComboBox.getSelectedIndex();
		ResourceMap rm = getResourceMap();
		// Shared params come first, then the profile chosen in the box, numbered from 1.
		paramsTextArea.setText(rm.getString("params.shared") + "\n" + fieldsText(params) + "\n"
				+ rm.getString("params.profile", profile + 1) + "\n" + fieldsText(params.profiles[profile]));
		paramsTextArea.setCaretPosition(0);
	}
	
	private void writePressed() {
		try {
			// formatWriteCommand picks the layout from the board info; its IOException message is
			// shown in a dialog.
			SerialCommandProcessor.sendCommand(BoardParams.getCurParams().formatWriteCommand(profileComboBox.getSelectedIndex()));
		} catch (IOException e) {
			showError(e.getMessage());
		}
	}
	
	/**
	 * A new XStream per call reads the annotations of BoardParamsSavedData and adds the three
	 * model types to those it may create from XML.
	 */
	private static XStream xstream() {
		XStream xstream = new XStream();
		xstream.processAnnotations(BoardParamsSavedData.class);
		xstream.allowTypes(new Class[] {BoardParamsSavedData.class, BoardParams.class, BoardProfile.class});
		return xstream;
	}
	
	private File chooseFile(boolean save) {
		JFileChooser chooser = new JFileChooser();
		int result = save ? chooser.showSaveDialog(getFrame()) : chooser.showOpenDialog(getFrame());
		// Null when the dialog is cancelled; the callers then return without doing anything.
		return result == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}
	
	void saveProfile(File file) throws IOException {
		BoardParams params = BoardParams.getCurParams();
		// Only the shared params and the selected profile are saved.
		BoardParamsSavedData data = new BoardParamsSavedData(params, params.profiles[profileComboBox.getSelectedIndex()]);
		// UTF-8 is set explicitly; try-with-resources closes the file even when writing fails.
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
			xstream().toXML(data, out);
		}
	}
	
	/**
	 * Loads a saved profile into the chosen profile. Nothing changes when the file can't be read
	 * or applied.
	 */
	void loadProfile(File file) throws Exception {
		// A file whose root is not BoardParamsSavedData fails the cast with ClassCastException,
		// which loadPressed catches like any other exception.
		BoardParamsSavedData data = (BoardParamsSavedData)xstream().fromXML(file);
		BoardParams.setCurParams(data.apply(BoardParams.getCurParams(), profileComboBox.getSelectedIndex()));
		updateBoardParams();
	}
	
	private void savePressed() {
		File file = chooseFile(true);
		if (file == null) return;
		try {
			saveProfile(file);
		} catch (IOException e) {
			showError(e.getMessage());
		}
	}
	
	private void loadPressed() {
		File file = chooseFile(false);
		if (file == null) return;
		try {
			loadProfile(file);
		} catch (Exception e) {
			showError(e.getMessage());
		}
	}
}
