/*
 * Decodes realtime telemetry frames from the board into one of two preallocated snapshots and
 * publishes the finished snapshot as the current one. parse always fills the buffer that is not
 * current, so a reader holding the result of getRealtimeData sees a complete frame while the next
 * is being decoded, and it forwards the board error byte to ErrorInfo.
 */
package sbgc.object;

import java.io.IOException;
import java.util.Date;

import sbgc.service.SerialCommand;

public class RealtimeData {

	private static RealtimeData tmp1 = new RealtimeData();
	private static RealtimeData tmp2 = new RealtimeData();

	private static RealtimeData curRealtimeData = tmp1;
	
	public static final int RC_CHANNEL_ROLL = 0;
	public static final int RC_CHANNEL_PITCH = 1;
	public static final int RC_CHANNEL_YAW = 2;
	public static final int RC_CHANNEL_CMD = 3;
	public static final int RC_CHANNEL_FC_ROLL = 4;
	public static final int RC_CHANNEL_FC_PITCH = 5;
	
	public static final String RC_DATA_NAMES[] = {"RC_ROLL", "RC_PITCH", "RC_YAW", "RC_CMD", "EXT_FC_ROLL", "EXT_FC_PITCH"};
	
	/**
	 * Placeholder kept in every RC slot until a frame overwrites it.
	 */
	public static final int RC_DATA_UNDEF = -8500;
	
	/**
	 * 360/16384 degrees per raw unit, so a raw reading of 4096 becomes 90 degrees.
	 */
	public static final float ANGLE14_DEGREE_SCALE = 0.021972656f;
	
	public Date regDate;
	
	public int acc[];
	public int gyro[];
	public int debug[];
	public int rcData[];
	public float angle[];
	public float frameAngle[];
	public float rc_angle[];
	public int cycleTime;
	public int i2cErrorCount;
	public int errorCode;
	public int bat_val;
	public boolean isPowered;
	public int curProfile;	
	public int curIMU; // read only from CMD_REALTIME_DATA_3
	public int power[];
	
	
	public RealtimeData() {
		regDate = new Date();
		acc = new int[3];
		gyro = new int[3];
		debug = new int[4];
		rcData = new int[] {RC_DATA_UNDEF, RC_DATA_UNDEF, RC_DATA_UNDEF, RC_DATA_UNDEF, RC_DATA_UNDEF, RC_DATA_UNDEF};	
		angle = new float[3];
		frameAngle = new float[3];
		rc_angle = new float[3];
		curIMU = 1;
		power = new int[3];
	}
	
	public static RealtimeData getRealtimeData() {
		return curRealtimeData;
	}	
	
	public static RealtimeData parse(SerialCommand cmd) throws IOException {
		
		// Pick the buffer that is not currently published.
		RealtimeData tmp = (tmp1 == curRealtimeData) ? tmp2 : tmp1;
		
		synchronized(tmp) {
		
			tmp.regDate = new Date();

			for (int i = 0; i < 3; i++) {
				tmp.acc[i] = cmd.readWord();
				tmp.gyro[i] = cmd.readWord();
			}
			for (int i = 0; i < tmp.debug.length; i++) {
				tmp.debug[i] = cmd.readWord();
			}

			for (int i = 0; i < tmp.rcData.length; i++) {
				tmp.rcData[i] = cmd.readWord();		
			}

			// The version 3 frame carries frame angles between the IMU angles and the RC angles;
			// the older frame omits them and leaves frameAngle at whatever that buffer last held.
			if (cmd.id == SerialCommand.CMD_REALTIME_DATA_3) {
				for (int i = 0; i < 3; i++) {
					tmp.angle[i] = cmd.readWord() * ANGLE14_DEGREE_SCALE;
				}				
				for (int i = 0; i < 3; i++) {
					tmp.frameAngle[i] = cmd.readWord() * ANGLE14_DEGREE_SCALE;
				}				
				for (int i = 0; i < 3; i++) {
					tmp.rc_angle[i] = cmd.readWord() * ANGLE14_DEGREE_SCALE;
				}

			} else {
				for (int i = 0; i < 3; i++) {
					tmp.angle[i] = cmd.readWord() * ANGLE14_DEGREE_SCALE;
				}
				for (int i = 0; i < 3; i++) {
					tmp.rc_angle[i] = cmd.readWord() * ANGLE14_DEGREE_SCALE;
				}
			}

			tmp.cycleTime = cmd.readWord();
			tmp.i2cErrorCount = cmd.readWordUnsigned();
			tmp.errorCode = cmd.readByte();
			tmp.bat_val = cmd.readWord();

			tmp.isPowered = cmd.readByte() > 0;
			
			// Only the version 3 frame has the IMU byte; otherwise curIMU keeps the buffer's
			// previous value, 1 by default.
			if (cmd.id == SerialCommand.CMD_REALTIME_DATA_3) {
				tmp.curIMU = cmd.readByte();
			}
			
			tmp.curProfile = cmd.readByte();
			
			for (int i = 0; i < 3; i++) {
				tmp.power[i] = cmd.readByte();
			}		
		}
		
		
		// Leftover bytes throw here, before the error code is applied and before the swap, so a
		// malformed frame never becomes current.
		cmd.checkFinished();
		
		ErrorInfo.setBoardError(tmp.errorCode);
		curRealtimeData = tmp;
		
		return tmp;
	}
}
