/*
 * Holds the board description decoded from two serial replies and keeps the latest one in a static
 * slot that the whole program reads through getBoardInfo. parse builds a new instance from
 * CMD_BOARD_INFO and stores it. It then fills the id arrays of that stored instance from
 * CMD_BOARD_INFO_3, so the replies must be parsed in that order. BoardParams reads boardVer from
 * the stored instance to choose its write command.
 */
package sbgc.object;

import java.io.IOException;
import java.util.Arrays;

import sbgc.service.SerialCommand;

public class BoardInfo {
    public int boardVer = 0;
    public int frwVer = 0;
    public int debugMode = 0;
    public int boardFeatures = 0;
    public byte[] deviceId = new byte[9];
    public byte[] mcuId = new byte[12];
    public byte[] licenseKey = {0,0,0,0,0,0,0,0};
    public boolean activated = false;

    public static final int BOARD_FEATURE_3AXIS = 1;
    public static final int BOARD_FEATURE_BAT_MONITORING = 2;
    /**
     * Null until parse handles CMD_BOARD_INFO or setBoardInfo is called; getBoardInfo returns it
     * as is.
     */
    private static BoardInfo curBoardInfo = null;

    public static BoardInfo getBoardInfo() {
        return curBoardInfo;
    }

    public static void setBoardInfo(BoardInfo info) {
        curBoardInfo = info;
    }


    public static BoardInfo parse(SerialCommand cmd) throws IOException {
        if (cmd.id == SerialCommand.CMD_BOARD_INFO){
            BoardInfo info = new BoardInfo();
            info.boardVer = cmd.readByte();
            info.frwVer = cmd.readWordUnsigned();
            info.debugMode = cmd.readByte();
            info.boardFeatures = cmd.readWordUnsigned();
            // These twelve bytes are read and dropped so that the whole payload is consumed before
            // checkFinished.
            for (int i = 0; i < 12; i++) { // remaining bytes are skipped
                cmd.readByte();
            }
            cmd.checkFinished();
            curBoardInfo = info;
        } else if (cmd.id == SerialCommand.CMD_BOARD_INFO_3){
            if (curBoardInfo == null)
                throw new IOException("Command CMD_BOARD_INFO_3 can't be parsed before CMD_BOARD_INFO!");
            // Fills the arrays of the already stored instance in place instead of creating a new
            // object.
            cmd.read(curBoardInfo.deviceId);
            cmd.read(curBoardInfo.mcuId);
            cmd.checkFinished();
        }
        // For any other command id nothing is read, and the stored instance, possibly null, is
        // returned.
        return curBoardInfo;
    }

    @Override
    public String toString() {
        return "boardVer: " + boardVer + ", frwVer: " + frwVer + ", deviceId: " + Arrays.toString(deviceId) +
                ", licenseKey: " + Arrays.toString(licenseKey) + ", activated: " + activated;
    }

    public boolean hasExpansionBoard() {
        // Tests bit 0 of boardFeatures; a value of 3, for example, sets both this flag and the
        // battery flag.
        return (boardFeatures & BOARD_FEATURE_3AXIS) > 0;
    }

    public boolean hasBatterryMonitoring() {
        return (boardFeatures & BOARD_FEATURE_BAT_MONITORING) > 0;
    }
}
