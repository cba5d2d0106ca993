/*
 * Runs the serial link without a port: readFrames over an in-memory stream, the dispatcher on a
 * frame that doesn't fit its layout and on reply listeners, and version text.
 */
package sbgc.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import sbgc.object.ErrorInfo;
import sbgc.service.upgrade.VersionImpl;
import simplebgc_gui.TestApp;

public class SerialLinkTest {
	
	@BeforeClass
	public static void start() throws Exception {
		TestApp.start();
	}
	
	private static byte[] frame(int id, int... payload) throws Exception {
		SerialCommand cmd = new SerialCommand(id);
		for (int b : payload) cmd.writeByte(b);
		// Frames come from getBytes, the same code that builds outgoing frames.
		return cmd.getBytes();
	}
	
	@Test
	public void framesAreCutAndBadChecksumsDropped() throws Exception {
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		// Two bytes ahead of the first frame, to be passed over while scanning for the start byte.
		in.write(new byte[] {0, 'x'});
		in.write(frame(SerialCommand.CMD_CONFIRM, SerialCommand.CMD_MOTORS_ON));
		byte badHeader[] = frame(SerialCommand.CMD_CONFIRM, 1);
		// Byte 3 is the header checksum, after start, id and len, so this frame fails the header
		// check.
		badHeader[3]++;
		in.write(badHeader);
		byte badPayload[] = frame(SerialCommand.CMD_CONFIRM, 200, 100);
		// The last byte is the payload checksum.
		badPayload[badPayload.length - 1]++;
		in.write(badPayload);
		// 0xFF and 0x80 come back as -1 and -128 through the byte cast in readFrames.
		in.write(frame(SerialCommand.CMD_BOARD_INFO_3, 0xFF, 0x80));
		
		final List<SerialCommand> got = new ArrayList<SerialCommand>();
		ErrorInfo.clearError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);
		SerialPortService.readFrames(new ByteArrayInputStream(in.toByteArray()), cmd -> got.add(cmd));
		
		// Both corrupted frames are dropped, and the good ones arrive in order.
		assertEquals(2, got.size());
		assertEquals(SerialCommand.CMD_CONFIRM, got.get(0).id);
		assertArrayEquals(new byte[] {SerialCommand.CMD_MOTORS_ON}, got.get(0).data);
		assertEquals(SerialCommand.CMD_BOARD_INFO_3, got.get(1).id);
		assertArrayEquals(new byte[] {-1, -128}, got.get(1).data);
		assertTrue(ErrorInfo.checkError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED));
	}
	
	@Test
	public void frameThatDoesNotFitItsLayoutSetsGuiVersionError() {
		ErrorInfo.clearError(ErrorInfo.ERR_GUI_VERSION);
		assertFalse(SerialCommandDispatcher.getInstance().serialCommandEvent(
				new SerialCommand(SerialCommand.CMD_REALTIME_DATA, new byte[55])));
		assertTrue(ErrorInfo.checkError(ErrorInfo.ERR_GUI_VERSION));
	}
	
	@Test
	public void replyListenerIsWokenUntilRemoved() {
		SerialCommandDispatcher dispatcher = SerialCommandDispatcher.getInstance();
		CommandResponseListener kept = new CommandResponseListener(SerialCommand.CMD_HELPER_DATA);
		CommandResponseListener removed = new CommandResponseListener(SerialCommand.CMD_HELPER_DATA);
		CommandResponseListener other = new CommandResponseListener(SerialCommand.CMD_CALIB_BAT);
		dispatcher.addResponseListener(kept);
		dispatcher.addResponseListener(removed);
		dispatcher.addResponseListener(other);
		dispatcher.removeResponseListener(removed);
		
		// The event returns true and wakes only the listeners still registered for that id.
		assertTrue(dispatcher.serialCommandEvent(new SerialCommand(SerialCommand.CMD_HELPER_DATA, new byte[0])));
		assertTrue(kept.isReceived());
		assertFalse(removed.isReceived());
		assertFalse(other.isReceived());
		// Removed so the shared dispatcher holds no leftovers for other tests.
		dispatcher.removeResponseListener(kept);
		dispatcher.removeResponseListener(other);
	}
	
	@Test
	public void versionShowsItsBetaDigit() {
		// 2305 splits as 2305 / 1000 = 2, (2305 / 10) % 100 = 30 and beta 5; 2400 has beta 0, so
		// no suffix.
		assertEquals("2.30b5", new VersionImpl(2305).toString());
		assertEquals("2.40", new VersionImpl(2400).toString());
	}
}
