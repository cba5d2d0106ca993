/*
 * Holds one serial protocol command: an id plus a payload buffer that is filled with the write
 * methods and consumed with the read methods through a cursor. getBytes wraps the payload into a
 * frame with a start byte, header and checksums, and every read or write checks bounds against len
 * or the buffer and throws IOException instead of overrunning.
 */
package sbgc.service;

import java.io.IOException;
import java.nio.charset.Charset;

public class SerialCommand {
	
	public static final int MAX_SIZE = 512;

	public static final byte START_BYTE = '>';
	
	public static final int CMD_READ_PARAMS = 'R'; // 82
	public static final int CMD_WRITE_PARAMS = 'W'; // 87
	public static final int CMD_REALTIME_DATA = 'D'; // 68
	public static final int CMD_BOARD_INFO = 'V'; // 86
	public static final int CMD_CALIB_ACC = 'A'; // 65
	public static final int CMD_CALIB_GYRO = 'g'; // 103
	public static final int CMD_CALIB_EXT_GAIN = 'G'; // 71
	public static final int CMD_USE_DEFAULTS = 'F'; // 70
	public static final int CMD_CALIB_POLES = 'P'; // 80
	public static final int CMD_RESET = 'r'; // 114
	public static final int CMD_WRITE_LICENSE = 'L'; // 76
	public static final int CMD_ACTIVATE = 'a'; // 97
	public static final int CMD_HELPER_DATA = 'H'; // 72
	public static final int CMD_CALIB_OFFSET = 'O'; // 79
	public static final int CMD_CALIB_BAT = 'B'; // 66
	public static final int CMD_MOTORS_ON = 'M'; // 77
	public static final int CMD_MOTORS_OFF = 'm'; // 109
	public static final int CMD_CONFIRM = 'C'; // 67

	/**
	 * Version 3 command ids are plain numbers rather than letters.
	 */
	public static final int CMD_BOARD_INFO_3 = 20;
	public static final int CMD_READ_PARAMS_3 = 21;
	public static final int CMD_WRITE_PARAMS_3 = 22;
	public static final int CMD_REALTIME_DATA_3 = 23;
	public static final int CMD_SELECT_IMU_3 = 24;
	
	public final int id;
	/**
	 * Bytes 0 to len-1 are payload; pos is the next byte to read and the read methods never move
	 * it past len.
	 */
	public byte data[] = null;
	public int pos = 0;
	public int len;		
	
	public SerialCommand(int id) {
		this(id, 0);		
	}
	
	/**
	 * Allocates a full MAX_SIZE buffer for writing; len starts at 0.
	 */
	public SerialCommand(int id, int size) {
		this.id = id;
		data = new byte[MAX_SIZE];
		len = 0;
	}
	
	/**
	 * Wraps the given array without copying, so len is its whole length and later changes to the
	 * array show through.
	 */
	public SerialCommand(int id, byte data[]) {
		this.id = id;
		this.data = data;
		len = data.length;		
	}
	
	
	public void startReading() {
		pos = 0;
	}
	
	public byte[] getBytes() {
		
		Checksum cs = new Checksum();
		cs.update(id);
		cs.update(len);
		
		int i = 0;
		// Frame layout: start byte, id, length, header checksum over id and length, payload, then
		// payload checksum, so 5 bytes plus len.
		byte buf[] = new byte[len + 5];
		
		buf[i++] = START_BYTE;
		buf[i++] = (byte)id;
		buf[i++] = (byte)len;
		buf[i++] = (byte)cs.get();
		System.arraycopy(data, 0, buf, i, len);
		buf[buf.length - 1] = (byte)(new Checksum(data, len).get());
		
		return buf;
	}

	public String toString() {
		
		StringBuffer str = new StringBuffer((char)id + " [" + id + "," + len + "] [");
		
		for (int i = 0; i < len; i++) {
			str.append(Integer.toHexString(data[i] & 0xFF));
			str.append(" ");
		}
		
		str.append("] " + Integer.toHexString((new Checksum(data, len)).get()));
		
		return str.toString();
	}	
	
	public int readByte() throws IOException {
		if (pos < len) {
			return data[pos++] & 0xFF;
		} else {
			throw new IOException("Limit reached!");
		}
	}

	public int readByteSigned() throws IOException {
		if (pos < len) {
			return data[pos++];
		} else {
			throw new IOException("Limit reached!");
		}
	}	

	public int readWord() throws IOException {
		if (pos + 2 <= len) {
			// Little-endian, with the high byte sign-extended: bytes FF FF read as 255 + (-1 << 8)
			// = -1.
			return (data[pos++] & 0xFF) + (data[pos++] << 8);
		} else {
			throw new IOException("Limit reached!");
		}
	}
	
	public int readWordUnsigned() throws IOException {
		if (pos + 2 <= len) {
			// Same as readWord but both bytes masked, so FF FF reads as 65535.
			return (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) ;
		} else {
			throw new IOException("Limit reached!");
		}
	}	

	public boolean readBoolean() throws IOException {
		return (readByte() == 1);
	}	
	
	public String readString() throws IOException {
		
		// Length-prefixed: one unsigned byte gives the size, then that many bytes decoded as
		// ISO-8859-1; the size byte is consumed even when the length check fails.
		int size = readByte();
		
		if (pos + size <= len) { 		
			String s = new String(data, pos, size, Charset.forName("ISO-8859-1"));
			
			pos += size;
			return s;
		} else {
			throw new IOException("Limit reached!");
		}	
	}
	
	public void read(byte[] buf) throws IOException {
		if (pos + buf.length <= len) {
			System.arraycopy(data, pos, buf, 0, buf.length);
			pos += buf.length;
		} else {
			throw new IOException("Limit reached!");
		}
	}
	
	public void write(byte[] buf) throws IOException {
		if (len + buf.length <= data.length) {
			System.arraycopy(buf, 0, data, len, buf.length);
			len += buf.length;
		} else {
			throw new IOException("Buffer oferflow!");
		}
	}	
	
	public void writeByte(int val) throws IOException {
		if (len < data.length) {
			data[len++] = (byte)(val & 0xFF);
		} else {
			throw new IOException("Buffer oferflow!");
		}
	}
	
	public void writeByteSigned(int val) throws IOException {
		if (len < data.length) {
			data[len++] = (byte)(val);
		} else {
			throw new IOException("Buffer oferflow!");
		}
	}	

	/**
	 * Writes the low byte first, matching readWord; bits above 16 are dropped.
	 */
	public void writeWord(int val) throws IOException {
		if (len + 2 <= data.length) {
			data[len++] = (byte)(val & 0xFF);
			data[len++] = (byte)((val >> 8) & 0xFF);
		} else {
			throw new IOException("Buffer oferflow!");
		}
	}	
	
	public void writeBoolean(boolean val) throws IOException {
		writeByte(val ? 1 : 0);
	}	
	
	public int getBytesAvailable() {
		return len - pos;
	}
	
	public int getChecksum() {
		return (new Checksum(data, len)).get(); 
	}
	
	/**
	 * Callers run this after parsing so a frame longer than its expected layout is rejected.
	 */
	public void checkFinished() throws IOException {
		if (getBytesAvailable() != 0) {
			throw new IOException("Wrong command format: left " + getBytesAvailable() + " bytes");
		}
	}

	
}
