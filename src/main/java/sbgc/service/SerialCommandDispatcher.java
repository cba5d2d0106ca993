/*
 * Receives every incoming serial command and routes it by id: realtime frames and board info are
 * parsed into their shared objects, parameter responses are parsed profile by profile with each
 * next profile requested in turn, and confirmations turn into status messages. After a command is
 * handled, every listener registered for that id is called and woken through its monitor, and the
 * view is refreshed on the Swing event thread. A failure while reading a command's payload raises
 * the GUI-side ERR_GUI_VERSION flag.
 */
package sbgc.service;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.ErrorInfo;
import sbgc.object.RealtimeData;

import simplebgc_gui.SimpleBGC_GUIApp;

public class SerialCommandDispatcher implements ICommandListener {
	
	private static SerialCommandDispatcher instance = new SerialCommandDispatcher();
	static final Logger logger = Logger.getLogger(SerialCommandDispatcher.class.getName());
	
	/**
	 * Maps a command id to its listeners; copy-on-write lists let dispatch iterate while listeners
	 * are added or removed from other threads.
	 */
	private final ConcurrentHashMap<Integer, CopyOnWriteArrayList<CommandResponseListener>> listeners = 
			new ConcurrentHashMap<Integer, CopyOnWriteArrayList<CommandResponseListener>>();
	
	public static SerialCommandDispatcher getInstance() {
		return instance;
	}
	
	public void addResponseListener(CommandResponseListener listener) {
		
		CopyOnWriteArrayList<CommandResponseListener> commandListeners = null;
		
		// Locking the map makes the lookup-then-create step atomic, so two listeners for a new id
		// end up in one list.
		synchronized(listeners) {
			 
			if (listeners.get(listener.getCommandId()) != null) {
				commandListeners = listeners.get(listener.getCommandId());
			} else {
				commandListeners = new CopyOnWriteArrayList<CommandResponseListener>();
				listeners.put(listener.getCommandId(), commandListeners);
			}
			
			commandListeners.add(listener);
		}
	}
	
	public void removeResponseListener(CommandResponseListener listener) {
		synchronized(listeners) {
			// An emptied list stays in the map and is reused by the next listener for that id.
			if (listeners.get(listener.getCommandId()) != null) {
				CopyOnWriteArrayList<CommandResponseListener> commandListeners = listeners.get(listener.getCommandId());
				commandListeners.remove(listener);
			}			
		}
	}
	
	public boolean serialCommandEvent(final SerialCommand cmd) {
		
	    try {						
			switch(cmd.id) {
			
			case SerialCommand.CMD_REALTIME_DATA_3:
			case SerialCommand.CMD_REALTIME_DATA:
				
				// Any IOException here, including leftover bytes, skips the view refresh and the
				// listeners and goes to the catch below.
				RealtimeData.parse(cmd);
				
		        try {
		            SwingUtilities.invokeLater(new Runnable() {
		                public void run() {
		                	SimpleBGC_GUIApp.mainView.updateRealtimeData();						
		                }
		            });
		        } catch (Exception ignore) {}
				
				break;
				
			case SerialCommand.CMD_BOARD_INFO_3:	
			case SerialCommand.CMD_BOARD_INFO:
						
				// Only logged here; ConnectThread loops until BoardInfo.getBoardInfo returns a
				// value.
				BoardInfo info = BoardInfo.parse(cmd);
				logger.info(info.toString());
				break;
				
			case SerialCommand.CMD_READ_PARAMS_3:
			case SerialCommand.CMD_READ_PARAMS:

				// The first payload byte names the profile the rest of the payload belongs to.
				int profile = cmd.readByte();
				
				try {
					BoardParams.getCurParams().parse(cmd, profile);
				} catch (IOException e) {
					logger.error("Error parsing params: " + e.toString()); 
                    // invokeAndWait blocks this thread until the dialog is closed; returning true
                    // then skips the listeners and the request for the next profile.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            JOptionPane.showMessageDialog(null,
                                    SimpleBGC_GUIApp.mainView.getResourceMap().getString("error.parse_params"),
                                    SimpleBGC_GUIApp.mainView.getResourceMap().getString("messageDialog.error.title"),
                                    JOptionPane.WARNING_MESSAGE);
                        }
                    });

					return true;
				}
				
				logger.info("Profile " + profile + " parsed");
				
				// request the remaining profiles one by one
				if (++profile < BoardParams.NUM_PROFILES) {
					// Starting from requestParams(0), each parsed profile asks for the next, so
					// profiles arrive in order until profile NUM_PROFILES - 1 ends the chain.
					SerialCommandProcessor.requestParams(profile);
				}								
				
		        try {
		            SwingUtilities.invokeLater(new Runnable() {
		                public void run() {
					        
		                	// Runs once per profile, so the view refreshes as each profile
		                	// arrives.
		                	SimpleBGC_GUIApp.mainView.updateBoardParams();
                        	SimpleBGC_GUIApp.mainView.updateStatus(SimpleBGC_GUIApp.getResourceMap().getString("status.params_loaded")); 
                        	
		                }
		            });
		        } catch (Exception ignore) {}
				
				
				break;
				
			case SerialCommand.CMD_CONFIRM:
				
				// The payload names the command being confirmed; ids without their own message get
				// the generic one.
				int c = cmd.readByte();
				logger.info("Command " + c + " confirmed.");
				
				switch(c) {
				
				case SerialCommand.CMD_CALIB_ACC:
					ErrorInfo.updateStatus(SimpleBGC_GUIApp.getResourceMap().getString("status.acc_calibration"));
					break;
					
				case SerialCommand.CMD_CALIB_EXT_GAIN:
					ErrorInfo.updateStatus(SimpleBGC_GUIApp.getResourceMap().getString("status.ext_gain_calibration"));
					break;
					
				case SerialCommand.CMD_CALIB_GYRO:
					ErrorInfo.updateStatus(SimpleBGC_GUIApp.getResourceMap().getString("status.gyro_calibration"));
					break;
					
				case SerialCommand.CMD_CALIB_POLES:
					ErrorInfo.updateStatus(SimpleBGC_GUIApp.getResourceMap().getString("status.poles_calibration"));
					break;
					
				case SerialCommand.CMD_WRITE_PARAMS_3:
				case SerialCommand.CMD_WRITE_PARAMS:
					ErrorInfo.updateStatus(SimpleBGC_GUIApp.getResourceMap().getString("status.profile_written"));
					break;	
					
				case SerialCommand.CMD_WRITE_LICENSE:
					ErrorInfo.updateStatus(SimpleBGC_GUIApp.getResourceMap().getString("status.license_written"));
					break;

				case SerialCommand.CMD_ACTIVATE:
					ErrorInfo.updateStatus(SimpleBGC_GUIApp.getResourceMap().getString("status.activation_sent"));
					break;
					
				case SerialCommand.CMD_MOTORS_ON:
					ErrorInfo.updateStatus(SimpleBGC_GUIApp.getResourceMap().getString("status.motors_on"));
					break;					

				case SerialCommand.CMD_MOTORS_OFF:
					ErrorInfo.updateStatus(SimpleBGC_GUIApp.getResourceMap().getString("status.motors_off"));
					break;	
					
				default:
					ErrorInfo.updateStatus(SimpleBGC_GUIApp.getResourceMap().getString("status.command_sent"));
					break;
				}
				
					
				break;
			}
			
		    if (listeners.containsKey(cmd.id)) {
		    	CopyOnWriteArrayList<CommandResponseListener> matchedListeners = listeners.get(cmd.id);
		    	
	    		if (matchedListeners != null) {
	    			for (CommandResponseListener listener : matchedListeners) {
	    				// notifyAll needs the listener's monitor; it wakes any thread waiting on
	    				// that listener for this response.
	    				synchronized (listener) {
	    					listener.onCommandReceived();
	    					listener.notifyAll();
	    				}
	    			}
	    		}
		    }					
			
			if (SimpleBGC_GUIApp.debugMode) {
				SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        SimpleBGC_GUIApp.mainView.debugSerialCommand(cmd);
                    }
                });
			}
			return true;
		} catch (IOException e) {
			logger.warn("Error dispatching command " + cmd.id + ": " + e.toString());
		    // Payload read errors are reported to the user as the GUI version error flag.
		    ErrorInfo.addError(ErrorInfo.ERR_GUI_VERSION);
		} catch (Exception e) {
			// Other exceptions are printed and the method still returns false.
			e.printStackTrace();
		}
		
		return false;
	}
}
