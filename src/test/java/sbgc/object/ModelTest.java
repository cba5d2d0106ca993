/*
 * Checks the model classes against payloads built with SerialCommand: board info in its two
 * commands, params written and parsed back in the layouts for board versions 30 and 29, merging a
 * saved profile, both realtime layouts and frames with extra bytes, error priority, and clone and
 * compare. The tests share static state in BoardInfo, ErrorInfo and RealtimeData, so each sets or
 * resets what it relies on instead of assuming an order.
 */
package sbgc.object;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import sbgc.service.SerialCommand;
import simplebgc_gui.TestApp;

public class ModelTest {
    
    @BeforeClass
    public static void start() throws Exception {
        TestApp.start();
    }
    
    /**
     * Gives shared fields and profile 1 non-default values, negatives and booleans among them, for
     * the round-trip and clone tests.
     */
    private static BoardParams sample() {
        BoardParams p = new BoardParams();
        p.axisTop = -1;
        p.frameAxisTop = 2;
        p.frameAxisRight = -3;
        p.i2c_pullups = true;
        p.bat_comp_ref = -300;
        p.curIMU = 2;
        p.curProfile = 1;
        BoardProfile profile = p.profiles[1];
        profile.P = new int[] {10, 20, 30};
        profile.invert[2] = true;
        profile.rcMinAngle[0] = -90;
        profile.extFCGain[1] = -5;
        profile.frameAngleFromMotors = true;
        return p;
    }
    
    /** The written command's payload as the board would send it back under readId. */
    private static BoardParams readBack(SerialCommand written, int readId) throws IOException {
        // Only the first len bytes of the written buffer become the reply payload.
        SerialCommand reply = new SerialCommand(readId, Arrays.copyOf(written.data, written.len));
        BoardParams read = new BoardParams();
        read.parse(reply, reply.readByte());
        return read;
    }
    
    private static void expectIOException(SerialCommand cmd) {
        try {
            BoardInfo.parse(cmd);
            fail();
        } catch (IOException expected) {
        }
    }
    
    @Test
    public void boardInfoLayouts() throws IOException {
        // With no board info stored, a 21-byte CMD_BOARD_INFO_3 is rejected, though the same size
        // is accepted further down once info exists.
        BoardInfo.setBoardInfo(null);
        expectIOException(new SerialCommand(SerialCommand.CMD_BOARD_INFO_3, new byte[21]));
        
        byte info[] = new byte[18];
        info[0] = 30;
        // Firmware is two bytes, low byte first: 0x08 * 256 + 0xFD = 2301.
        info[1] = (byte)0xFD; // 2301
        info[2] = 0x08;
        info[4] = BoardInfo.BOARD_FEATURE_BAT_MONITORING;
        BoardInfo board = BoardInfo.parse(new SerialCommand(SerialCommand.CMD_BOARD_INFO, info));
        assertEquals(30, board.boardVer);
        assertEquals(2301, board.frwVer);
        assertFalse(board.hasExpansionBoard());
        assertTrue(board.hasBatterryMonitoring());
        
        byte ids[] = new byte[21];
        ids[0] = 7;
        ids[9] = 9;
        // The id command fills the stored object and returns it rather than a new one.
        assertSame(board, BoardInfo.parse(new SerialCommand(SerialCommand.CMD_BOARD_INFO_3, ids)));
        assertEquals(7, board.deviceId[0]);
        assertEquals(9, board.mcuId[0]);
        
        // One byte more than the 18-byte layout is rejected, and the stored board info is kept.
        expectIOException(new SerialCommand(SerialCommand.CMD_BOARD_INFO, new byte[19]));
        assertSame(board, BoardInfo.getBoardInfo());
    }
    
    @Test
    public void paramsWriteAndParseAgreeInBothLayouts() throws IOException {
        BoardParams p = sample();
        BoardInfo.setBoardInfo(new BoardInfo());
        BoardInfo.getBoardInfo().boardVer = 30;
        // boardVer 30 selects the _3 write command, and 29 below selects the older one.
        SerialCommand cmd = p.formatWriteCommand(1);
        assertEquals(SerialCommand.CMD_WRITE_PARAMS_3, cmd.id);
        BoardParams read = readBack(cmd, SerialCommand.CMD_READ_PARAMS_3);
        assertTrue(read.compare(p, 1));
        assertEquals(2, read.curIMU);
        assertEquals(1, read.curProfile);
        
        BoardInfo.getBoardInfo().boardVer = 29;
        cmd = p.formatWriteCommand(1);
        assertEquals(SerialCommand.CMD_WRITE_PARAMS, cmd.id);
        read = readBack(cmd, SerialCommand.CMD_READ_PARAMS);
        // The older layout brings frameAxisTop back as 0, so both frame axes are copied over
        // before compare.
        assertEquals(0, read.frameAxisTop);
        read.frameAxisTop = p.frameAxisTop;
        read.frameAxisRight = p.frameAxisRight;
        assertTrue(read.compare(p, 1));
    }
    
    @Test
    public void applyReplacesOnlyTheChosenProfileAndKeepsArraysOfOtherSize() throws Exception {
        BoardParams current = sample();
        BoardParams loaded = new BoardParams();
        loaded.rcCmd = new int[] {1};
        BoardProfile profile = new BoardProfile();
        profile.rcMap = new int[] {1, 2};
        profile.rcMix = null; // absent from a file of another version
        
        BoardParams result = new BoardParamsSavedData(loaded, profile).apply(current, 2);
        // loaded.rcCmd has a different length from the current one, so the current array is kept;
        // menuCmd, of equal default length, comes from the loaded params.
        assertSame(current.rcCmd, result.rcCmd);
        assertSame(loaded.menuCmd, result.menuCmd);
        // The loaded profile's rcMap of another size and its null rcMix are checked to be the very
        // arrays of current profile 2.
        assertSame(current.profiles[2].rcMap, profile.rcMap);
        assertSame(current.profiles[2].rcMix, profile.rcMix);
        // Only index 2 is replaced in the result, and curProfile follows the chosen index; index 3
        // throws.
        assertArrayEquals(new BoardProfile[] {current.profiles[0], current.profiles[1], profile}, result.profiles);
        assertEquals(2, result.curProfile);
        try {
            new BoardParamsSavedData(loaded, profile).apply(current, 3);
            fail();
        } catch (Exception expected) {
        }
    }
    
    private static SerialCommand realtimeFrame(int id, int extraBytes) throws IOException {
        boolean ext = id == SerialCommand.CMD_REALTIME_DATA_3;
        SerialCommand cmd = new SerialCommand(id);
        for (int i = 0; i < 16; i++) cmd.writeWord(i); // acc, gyro, debug, rc data
        // Angle words scale by 90/4096 degrees, so 4096 reads as 90, 2048 as 45 and -4096 as -90.
        for (int i = 0; i < 3; i++) cmd.writeWord(4096);
        for (int i = 0; ext && i < 3; i++) cmd.writeWord(2048);
        for (int i = 0; i < 3; i++) cmd.writeWord(-4096);
        cmd.writeWord(800);
        cmd.writeWord(3);
        cmd.writeByte(ErrorInfo.ERR_LOW_BAT1);
        cmd.writeWord(1180);
        cmd.writeBoolean(true);
        // Only the _3 layout has this extra byte: there 2 lands in curIMU and 1 in curProfile,
        // while the older layout reads 1 as curIMU.
        if (ext) cmd.writeByte(2);
        cmd.writeByte(1);
        // Each extraBytes byte is surplus past the layout, which parse must reject.
        for (int i = 0; i < 3 + extraBytes; i++) cmd.writeByte(100);
        return new SerialCommand(id, Arrays.copyOf(cmd.data, cmd.len));
    }
    
    @Test
    public void realtimeDataLayoutsAndLeftoverBytes() throws IOException {
        RealtimeData d = RealtimeData.parse(realtimeFrame(SerialCommand.CMD_REALTIME_DATA, 0));
        assertEquals(90f, d.angle[0], 0.01f);
        assertEquals(-90f, d.rc_angle[2], 0.01f);
        assertEquals(1, d.curIMU);
        assertEquals(1180, d.bat_val);
        // Parsing also records the frame's error byte in ErrorInfo.
        assertTrue(ErrorInfo.checkError(ErrorInfo.ERR_LOW_BAT1));
        
        d = RealtimeData.parse(realtimeFrame(SerialCommand.CMD_REALTIME_DATA_3, 0));
        assertEquals(45f, d.frameAngle[1], 0.01f);
        assertEquals(-90f, d.rc_angle[0], 0.01f);
        assertEquals(2, d.curIMU);
        assertEquals(1, d.curProfile);
        assertSame(d, RealtimeData.getRealtimeData());
        
        try {
            RealtimeData.parse(realtimeFrame(SerialCommand.CMD_REALTIME_DATA, 1));
            fail();
        } catch (IOException expected) {
        }
        // A failed parse leaves the last good RealtimeData in place.
        assertSame(d, RealtimeData.getRealtimeData());
    }
    
    @Test
    public void errorPriorityAndGuiBits() {
        // Clears all sixteen low bits to start from a known state.
        ErrorInfo.clearError(0xFFFF);
        ErrorInfo.setBoardError(ErrorInfo.ERR_NO_SENSOR | ErrorInfo.ERR_LOW_BAT1);
        assertEquals(ErrorInfo.ERR_LOW_BAT1, ErrorInfo.getCurError().code);
        assertEquals("Low battery", ErrorInfo.getCurError().getTitle());
        assertEquals(ErrorInfo.ERR_NO_SENSOR, ErrorInfo.getErrors()[1].code);
        
        ErrorInfo.addError(ErrorInfo.ERR_GUI_VERSION);
        // setBoardError replaces board bits only, so the GUI bit added with addError survives it.
        ErrorInfo.setBoardError(0);
        assertArrayEquals(new ErrorInfo[] {ErrorInfo.errors[6]}, ErrorInfo.getErrors());
        ErrorInfo.clearError(ErrorInfo.ERR_GUI_VERSION);
        assertNull(ErrorInfo.getCurError());
        
        // A board code with no entry of its own, 16 here, yields errorUnknown.
        ErrorInfo.setBoardError(16);
        assertSame(ErrorInfo.errorUnknown, ErrorInfo.getCurError());
        ErrorInfo.setBoardError(0);
    }
    
    @Test
    public void cloneCompareAndAxisMaps() throws Exception {
        BoardParams p = sample();
        BoardParams copy = p.clone();
        assertTrue(copy.compare(p, 1));
        copy.profiles[1].P[0]++;
        // The clone is deep: changing the copy's P leaves the original at 10.
        assertEquals(10, p.profiles[1].P[0]);
        assertFalse(copy.profiles[1].equals(p.profiles[1]));
        assertFalse(copy.compare(p, 1));
        // compare checks only the given profile, so profile 0 still matches.
        assertTrue(copy.compare(p, 0));
        
        for (int i = 0; i < 6; i++) {
            // Axis map and index conversions are inverse for all six indexes.
            assertEquals(i, BoardParams.axisMapToIndex(BoardParams.axisIndexToMap(i)));
        }
        assertEquals(2, BoardParams.constrain(7, 0, 2));
    }
}
