package sbgc.service;

import java.io.IOException;

import org.apache.log4j.Logger;

import sbgc.object.BoardInfo;

/**
 * Sends commands to the board through the open serial port.
 */
public class SerialCommandProcessor {
	
	static final Logger logger = Logger.getLogger(SerialCommandProcessor.class.getName());
	
	public static void sendCommand(SerialCommand cmd) {
		SerialPortService.write(cmd.getBytes());
	}
	
	/**
	 * Asks for one profile's params, in the layout that BoardParams.formatWriteCommand chooses
	 * for this board.
	 */
	public static void requestParams(int profile) {
		BoardInfo info = BoardInfo.getBoardInfo();
		SerialCommand cmd = new SerialCommand(info != null && info.boardVer >= 30 
				? SerialCommand.CMD_READ_PARAMS_3 : SerialCommand.CMD_READ_PARAMS);
		try {
			cmd.writeByte(profile);
			sendCommand(cmd);
		} catch (IOException e) {
			logger.error("Error requesting params: " + e.toString());
		}
	}
}
