/*
 * Runs a background search for the board's serial settings, sending a board-info request at each
 * baud rate with parity 0 and then 2 and waiting 300 ms, until a response handled elsewhere has
 * set BoardInfo. After that it saves the working baud index and, on the Swing thread, either marks
 * the GUI connected and starts loading parameters or disconnects when the firmware version does
 * not match.
 */
package sbgc.service;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sbgc.object.BoardInfo;
import sbgc.service.upgrade.VersionImpl;
import sbgc.utils.Settings;

import simplebgc_gui.SimpleBGC_GUIApp;

public class ConnectThread extends Thread {
	
	static final Logger logger = Logger.getLogger(ConnectThread.class.getName());
	private static ConnectThread worker = null;
	
	private ConnectThread() {
	}

	@Override
	public void run() {
		
		Thread.currentThread().setName("ConnectThread");
		
		logger.info("Starting board connection..");
		
		// Clearing first makes the loop wait for a fresh answer instead of a stale one.
		BoardInfo.setBoardInfo(null);
		int i = 0, j;
	    
		// cycle through baud rates and parities until the board answers
		while (BoardInfo.getBoardInfo() == null) {
			
			for (i = 0; i < SerialPortService.SERIAL_BAUD_RATES.length; ) {
				if (BoardInfo.getBoardInfo() != null) break;
				SerialPortService.setBaudIndex(i);
					
				for (j = 0; j < 2; ) {
					if (BoardInfo.getBoardInfo() != null) break;
					SerialPortService.setParity(j == 0 ? 0 : 2);		
					
					SerialCommandProcessor.sendCommand(new SerialCommand(SerialCommand.CMD_BOARD_INFO));
					
					try {
						Thread.sleep(300);		
						j++;
					} catch (InterruptedException e) {
						// Interruption ends the search without saving settings or updating the
						// view.
						return;
					}
				}
				
				i++;
			}
			
		}
		
		Settings.set("latest.serial.baud", Integer.toString(SerialPortService.getBaudIndex()));
		Settings.save();

        try {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
        			BoardInfo info = BoardInfo.getBoardInfo();
        			if (info != null) {
        				SimpleBGC_GUIApp.mainView.updateBoardInfo();
        				
        				VersionImpl boardVer = new VersionImpl(info.frwVer);
        				
        				// Versions match when they agree after dropping the last two decimal
        				// digits, e.g. 2345 and 2399 both give 23.
        				if (SimpleBGC_GUIApp.version.getFullVer() / 100 == boardVer.getFullVer() / 100) {
        					SimpleBGC_GUIApp.mainView.updateConnected(true);
        					// Requests profile 0; the dispatcher then chains the remaining
        					// profiles.
        					SerialCommandProcessor.requestParams(0);
        				} else {
        					SimpleBGC_GUIApp.mainView.disconnect();
        					JOptionPane.showMessageDialog(null,
        							SimpleBGC_GUIApp.mainView.getResourceMap().getString("error.version_mismatch", 
        									boardVer.toString(), SimpleBGC_GUIApp.version.toString()
        									),
                                            SimpleBGC_GUIApp.mainView.getResourceMap().getString("messageDialog.error.title"),
                                            JOptionPane.WARNING_MESSAGE);
        				}
        			}
                }
            });
        } catch (Exception ignore) {}		
	}
	

	public static void initConnection() {
		
		// Only one search runs at a time: the previous worker is interrupted before a new one
		// starts.
		stopConnection();
		
		worker = new ConnectThread();
		worker.start();
	}
	
	public static void stopConnection() {
		if (worker != null) {
			worker.interrupt();
		}		
	}
}
