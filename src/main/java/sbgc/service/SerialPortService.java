/*
 * Keeps one serial port in static fields shared by all callers, with open, close, write and the
 * setters locked on the class. open closes any earlier port, sets the baud rate from
 * SERIAL_BAUD_RATES[baudIndex] with 8 data bits, one stop bit and no parity, and starts a daemon
 * thread that runs readFrames over the new port's stream. write and setParity do nothing when no
 * port is open, while setBaudIndex still stores the index for the next open.
 */
package sbgc.service;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

import com.fazecast.jSerialComm.SerialPort;

import sbgc.object.ErrorInfo;

/**
 * Owns the serial port. A reader thread cuts the incoming bytes into frames, as
 * SerialCommand.getBytes writes them, and hands each good frame to the command listener.
 */
public class SerialPortService {
	
	static final Logger logger = Logger.getLogger(SerialPortService.class.getName());
	
	/**
	 * setBaudIndex takes an index into this array, so it must lie in 0..4; index 0, the default,
	 * opens at 115200.
	 */
	public static final int SERIAL_BAUD_RATES[] = {115200, 57600, 38400, 19200, 9600};
	
	private static int baudIndex = 0;
	private static SerialPort port = null;
	private static ICommandListener commandListener = null;
	
	public static void setCommandListener(ICommandListener listener) {
		commandListener = listener;
	}
	
	public static String[] getPortNames() {
		SerialPort ports[] = SerialPort.getCommPorts();
		String names[] = new String[ports.length];
		for (int i = 0; i < ports.length; i++) {
			names[i] = ports[i].getSystemPortPath();
		}
		return names;
	}
	
	public static synchronized void open(String name) throws IOException {
		close();
		logger.info("Opening port " + name + "..");
		SerialPort newPort;
		try {
			newPort = SerialPort.getCommPort(name);
		} catch (Exception e) {
			throw new IOException("Can't open port " + name, e);
		}
		newPort.setComPortParameters(SERIAL_BAUD_RATES[baudIndex], 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
		// Blocking reads with zero timeouts make in.read() in readFrames wait for data rather than
		// return early.
		newPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 0, 0);
		if (!newPort.openPort()) {
			throw new IOException("Can't open port " + name);
		}
		// Set only after openPort succeeds, so isOpen stays false after a failed open.
		port = newPort;
		
		final InputStream in = newPort.getInputStream();
		Thread reader = new Thread("SerialReader") {
			@Override
			public void run() {
				// commandListener is read when the thread starts, so setCommandListener must run
				// before open for this reader to see it.
				readFrames(in, commandListener);
			}
		};
		reader.setDaemon(true);
		reader.start();
	}
	
	public static synchronized void close() {
		if (port != null) {
			logger.info("Closing port " + port.getSystemPortPath());
			port.closePort();
			port = null;
		}
	}
	
	public static synchronized boolean isOpen() {
		return port != null;
	}
	
	public static synchronized void write(byte buf[]) {
		if (port != null) {
			port.writeBytes(buf, buf.length);
		}
	}
	
	public static synchronized void setBaudIndex(int index) {
		baudIndex = index;
		if (port != null) {
			port.setBaudRate(SERIAL_BAUD_RATES[index]);
		}
	}
	
	public static int getBaudIndex() {
		return baudIndex;
	}
	
	/**
	 * 0 is no parity, 2 even parity.
	 */
	public static synchronized void setParity(int parity) {
		// Parity is not stored; the next open sets NO_PARITY again.
		if (port != null) {
			port.setParity(parity);
		}
	}
	
	/**
	 * Reads frames until the stream ends or fails. A frame whose header or payload checksum is
	 * wrong sets ERR_SERIAL_DATA_CORRUPTED, and reading goes on from the next start byte.
	 */
	static void readFrames(InputStream in, ICommandListener listener) {
		try {
			int b;
			while ((b = in.read()) >= 0) {
				if (b != SerialCommand.START_BYTE) continue;
				
				int id = readByte(in);
				int len = readByte(in);
				Checksum cs = new Checksum();
				cs.update(id);
				cs.update(len);
				// The header checksum is (id + len) & 0xFF, e.g. id 10 and len 3 give 13. On a
				// mismatch the loop goes back to scanning, so the bad frame's payload bytes are
				// searched for a start byte.
				if (readByte(in) != cs.get()) {
					ErrorInfo.addError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);
					continue;
				}
				
				// len comes from one byte, so a payload has 0 to 255 bytes.
				byte data[] = new byte[len];
				for (int i = 0; i < len; i++) {
					data[i] = (byte)readByte(in);
				}
				SerialCommand cmd = new SerialCommand(id, data);
				if (readByte(in) != cmd.getChecksum()) {
					ErrorInfo.addError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);
					continue;
				}
				
				if (listener != null) {
					listener.serialCommandEvent(cmd);
				}
			}
		} catch (IOException e) {
			logger.info("Serial reader finished: " + e.toString());
		}
	}
	
	private static int readByte(InputStream in) throws IOException {
		int b = in.read();
		// Turns the end of the stream inside a frame into EOFException, which ends the reader
		// through the catch above.
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}
}
