/*
 * Models the board settings as global values on this object plus three per-profile BoardProfile
 * sets. parse decodes one read-params reply into the chosen profile and the global fields.
 * formatWriteCommand encodes the same fields in the same order into a write command, adding the
 * frame-axis, padding and IMU bytes only for the extended command ids. A static instance holds the
 * params the program currently works with. clone gives an independent deep copy, and compare
 * checks the global fields plus one profile, so an edited copy can be compared with the board
 * state.
 */
package sbgc.object;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

import sbgc.service.SerialCommand;

@XStreamAlias("board-params")
public class BoardParams implements Cloneable {
    static final Logger logger = Logger.getLogger(BoardParams.class.getName());

    public static final int ROLL = 0;
    public static final int PITCH = 1;
    public static final int YAW = 2;

    /**
     * Also used as the entry count in the loops over the three-element per-entry arrays in parse
     * and formatWriteCommand.
     */
    public static final int NUM_PROFILES = 3;

    public static final int CMD_NO = 0;
    public static final int CMD_PROFILE1 = 1;
    public static final int CMD_PROFILE2 = 2;
    public static final int CMD_PROFILE3 = 3;
    public static final int CMD_SWAP_PITCH_ROLL = 4;
    public static final int CMD_SWAP_YAW_ROLL = 5;
    public static final int CMD_CALIB_ACC = 6;
    public static final int CMD_RESET = 7;
    public static final int CMD_SET_ANGLE = 8;
    public static final int CMD_CALIB_GYRO = 9;
    public static final int CMD_MOTOR_TOGGLE = 10;
    public static final int CMD_MOTOR_ON = 11;
    public static final int CMD_MOTOR_OFF = 12;
    public static final int CMD_INVERSE_YAW = 13;

    public static final int RC_VIRT_MODE_NORMAL = 0;
    public static final int RC_VIRT_MODE_CPPM = 1;
    public static final int RC_VIRT_MODE_SBUS = 2;
    public static final int RC_VIRT_MODE_SPEKTRUM = 3;

    /**
     * Flag bits with values 32 and 64 that are ORed into input source codes.
     */
    public static final int RC_INPUT_ANALOG_BIT = (1<<5);
    public static final int RC_INPUT_VIRT_BIT = (1<<6);

    public static final int INPUT_NO = 0;
    public static final int RC_INPUT_ROLL = 1;
    public static final int RC_INPUT_PITCH = 2;
    public static final int EXT_FC_INPUT_ROLL = 3;
    public static final int EXT_FC_INPUT_PITCH = 4;
    public static final int RC_INPUT_YAW = 5;
    /**
     * These evaluate to 33, 34 and 35: the shift by zero leaves 1, 2 and 3, and the analog bit
     * adds 32.
     */
    public static final int RC_INPUT_ADC1 = ((1 << 0) | RC_INPUT_ANALOG_BIT);
    public static final int RC_INPUT_ADC2 = ((2 << 0) | RC_INPUT_ANALOG_BIT);
    public static final int RC_INPUT_ADC3 = ((3 << 0) | RC_INPUT_ANALOG_BIT);

    public static final int BEEPER_MODE_CALIBRATE = 1;
    public static final int BEEPER_MODE_CONFIRM = 2;
    public static final int BEEPER_MODE_ERROR = 4;
    public static final int BEEPER_MODE_ALARM = 8;

    public static final int IMU_TYPE_MAIN = 1;
    public static final int IMU_TYPE_FRAME = 2;



    /**
     * Starts as an all-default instance, so getCurParams returns non-null unless setCurParams has
     * been given null.
     */
    private static BoardParams curParams = new BoardParams();
    public static BoardParams getCurParams() { return curParams; }
    public static void setCurParams(BoardParams params) { curParams = params; }

    /**
     * Clamps val into min..max; for example constrain(5, 0, 2) gives 2 and constrain(-1, 0, 2)
     * gives 0.
     */
    public static int constrain(int val, int min, int max) {
        return val < min? min : (val>max ? max: val);
    }

    /**
     * Left out of XStream output, as are curProfile and curIMU; BoardParamsSavedData stores one
     * profile separately and rebuilds this array when loading.
     */
    @XStreamOmitField
    public BoardProfile[] profiles; // one entry per profile (see NUM_PROFILES)
    public int axisTop;
    public int axisRight;
    public int frameAxisTop;
    public int frameAxisRight;
    public int gyroLPF;
    public int gyroSens;
    public boolean i2c_pullups;
    public boolean skip_gyro_cal;
    /**
     * The lengths of rcCmd, menuCmd and outputMap (3, 6 and 3) set how many bytes parse reads and
     * formatWriteCommand writes for each.
     */
    public int[] rcCmd = new int[] {CMD_NO, CMD_NO, CMD_NO};
    public int[] menuCmd = new int[] {CMD_NO, CMD_NO, CMD_NO, CMD_NO, CMD_NO, CMD_NO};
    public int[] outputMap = new int[] {INPUT_NO, INPUT_NO, INPUT_NO};
    public int[] followOffset = new int[] {0, 0, 0};
    public int bat_threshold_alarm;
    public int bat_threshold_motors;
    public int bat_comp_ref;
    public int beeper_modes; // combination of BEEPER_MODE_* flags
    @XStreamOmitField
    public int curProfile = 0; // 0 .. 2
    @XStreamOmitField
    public int curIMU = 1; // IMU_TYPE_MAIN or IMU_TYPE_FRAME


    /**
     * Fills every profile slot with a default BoardProfile, so parse, clone and compare can use
     * profiles[i] without a null check.
     */
    public BoardParams(){
        profiles = new BoardProfile[NUM_PROFILES];
        for (int i = 0; i<NUM_PROFILES; i++)
            profiles[i] = new BoardProfile();
    }

    /**
     * Reads fields strictly in wire order. Per-profile values go into profiles[profile] and global
     * values into this object. The command id decides whether the frame-axis pair, the 25 skipped
     * bytes and curIMU are present. A profile outside 0..2 throws before any byte is read.
     */
    public void parse(SerialCommand cmd, int profile) throws IOException {
        logger.info("Parsing params from board for profile " + profile + "..");
        if (profile < 0 || profile >= NUM_PROFILES)
            throw new IOException("Wrong profile " + profile);
        BoardProfile p = profiles[profile];

        // Runs three passes, one per entry of the three-element P, I, D, power, invert and poles
        // arrays; each pass reads six values for that entry, so the values are interleaved rather
        // than stored array by array.
        for (int i = 0; i<NUM_PROFILES; i++) {
            p.P[i] = cmd.readByte();
            p.I[i] = cmd.readByte();
            p.D[i] = cmd.readByte();
            p.power[i] = cmd.readByte();
            p.invert[i] = cmd.readBoolean();
            p.poles[i] = cmd.readByte();
        }
        p.angleAccLimit = cmd.readByte();

        // The external gain has only two entries, read as signed bytes.
        for (int i = 0; i<2; i++)
            p.extFCGain[i] = cmd.readByteSigned();

        for (int i = 0; i<NUM_PROFILES; i++) {
            p.rcMinAngle[i] = cmd.readWord();
            p.rcMaxAngle[i] = cmd.readWord();
            p.rcMode[i] = cmd.readByte();
            p.rcLPF[i] = cmd.readByte();
            p.rcSpeed[i] = cmd.readByte();
            p.rcFollow[i] = cmd.readByteSigned();
        }
        p.gyroTrust = cmd.readByte();
        p.useModel = cmd.readBoolean();
        p.pwmFreq = cmd.readByte();
        p.serialSpeed = cmd.readByte();

        // These loops run to the array length, so rcTrim takes 3 bytes, rcMap 6 and rcMix 2;
        // changing an array size in BoardProfile changes the expected layout.
        for (int i = 0; i<p.rcTrim.length; i++)
            p.rcTrim[i] = cmd.readByteSigned();
        p.rcDeadband = cmd.readByte();
        p.rcExpoRate = cmd.readByte();
        p.rcVirtMode = cmd.readByte();
        for (int i = 0; i<p.rcMap.length; i++)
            p.rcMap[i] = cmd.readByte();
        for (int i = 0; i<p.rcMix.length; i++)
            p.rcMix[i] = cmd.readByte();

        p.followMode = cmd.readByte();
        p.followDeadband = cmd.readByte();
        p.followExpoRate = cmd.readByte();

        // followOffset is stored on the params object, not the profile, so parsing another profile
        // overwrites it.
        for (int i = 0; i<NUM_PROFILES; i++)
            followOffset[i] = cmd.readByteSigned();

        axisTop = cmd.readByteSigned();
        axisRight = cmd.readByteSigned();

        // Sent only in the extended reply; with the older id the frame-axis fields keep their
        // previous values.
        if (cmd.id == SerialCommand.CMD_READ_PARAMS_3) {
            frameAxisTop = cmd.readByteSigned();
            frameAxisRight = cmd.readByteSigned();
        }

        gyroLPF = cmd.readByte();
        gyroSens = cmd.readByte();
        i2c_pullups = cmd.readBoolean();
        skip_gyro_cal = cmd.readBoolean();
        for (int i=0; i < rcCmd.length; i++)
            rcCmd[i] = cmd.readByte();
        for (int i=0; i < menuCmd.length; i++)
            menuCmd[i] = cmd.readByte();
        for (int i=0; i < outputMap.length; i++)
            outputMap[i] = cmd.readByte();

        bat_threshold_alarm = cmd.readWord();
        bat_threshold_motors = cmd.readWord();
        bat_comp_ref = cmd.readWord();

        beeper_modes = cmd.readByte();
        // These two follow fields are stored in the profile, even though they sit among the global
        // fields in the byte stream.
        p.follow_roll_mix_start = cmd.readByte();
        p.follow_roll_mix_range = cmd.readByte();

        for (int i = 0; i<NUM_PROFILES; i++)
            p.boosterPower[i] = cmd.readByte();

        for (int i = 0; i<NUM_PROFILES; i++)
            p.followSpeed[i] = cmd.readByte();
        p.frameAngleFromMotors = cmd.readBoolean();

        if (cmd.id == SerialCommand.CMD_READ_PARAMS_3) {
            // The 25 bytes are read and discarded so that curIMU is taken from the right position.
            for (int i = 0; i < 25; i++)
                cmd.readByte(); // skipped bytes
            curIMU = cmd.readByte();
        }

        // Clamped to 0..2, so a byte of 7, for example, gives 2.
        curProfile = constrain(cmd.readByte(), 0, 2);

        cmd.checkFinished();
    }

    /**
     * Builds the command that sends profile number profile and the global fields to the board. The
     * payload starts with the profile byte and then follows the field order of parse. Any failure,
     * such as no stored BoardInfo or a profile outside the array, is logged and rethrown as
     * IOException.
     */
    public SerialCommand formatWriteCommand(int profile) throws IOException {
        try {
            // boards of version 30 and above use the extended command
            SerialCommand cmd = new SerialCommand(BoardInfo.getBoardInfo().boardVer >= 30 ? SerialCommand.CMD_WRITE_PARAMS_3 : SerialCommand.CMD_WRITE_PARAMS, SerialCommand.MAX_SIZE);
            // The profile index comes first in the payload; parse receives it as an argument
            // instead.
            cmd.writeByte(profile);

            BoardProfile p = profiles[profile];
            for (int i = 0; i < NUM_PROFILES; i++) {
                cmd.writeByte(p.P[i]);
                cmd.writeByte(p.I[i]);
                cmd.writeByte(p.D[i]);
                cmd.writeByte(p.power[i]);
                cmd.writeBoolean(p.invert[i]);
                cmd.writeByte(p.poles[i]);
            }
            cmd.writeByte(p.angleAccLimit);
            for (int i = 0; i < 2; i++)
                cmd.writeByteSigned(p.extFCGain[i]);

            for (int i = 0; i < NUM_PROFILES; i++) {
                cmd.writeWord(p.rcMinAngle[i]);
                cmd.writeWord(p.rcMaxAngle[i]);
                cmd.writeByte(p.rcMode[i]);
                cmd.writeByte(p.rcLPF[i]);
                cmd.writeByte(p.rcSpeed[i]);
                cmd.writeByteSigned(p.rcFollow[i]);
            }
            cmd.writeByte(p.gyroTrust);
            cmd.writeBoolean(p.useModel);
            cmd.writeByte(p.pwmFreq);
            cmd.writeByte(p.serialSpeed);

            for (int i = 0; i < p.rcTrim.length; i++)
                cmd.writeByteSigned(p.rcTrim[i]);
            cmd.writeByte(p.rcDeadband);
            cmd.writeByte(p.rcExpoRate);
            cmd.writeByte(p.rcVirtMode);
            for (int i = 0; i < p.rcMap.length; i++)
                cmd.writeByte(p.rcMap[i]);
            for (int i = 0; i < p.rcMix.length; i++)
                cmd.writeByte(p.rcMix[i]);

            cmd.writeByte(p.followMode);
            cmd.writeByte(p.followDeadband);
            cmd.writeByte(p.followExpoRate);

            for (int i = 0; i < NUM_PROFILES; i++) {
                cmd.writeByteSigned(followOffset[i]);
            }

            cmd.writeByteSigned(axisTop);
            cmd.writeByteSigned(axisRight);

            // Checked on the command just created, so this block and the trailing IMU block follow
            // the board-version choice made above.
            if (cmd.id == SerialCommand.CMD_WRITE_PARAMS_3) {
                cmd.writeByteSigned(frameAxisTop);
                cmd.writeByteSigned(frameAxisRight);
            }

            cmd.writeByte(gyroLPF);
            cmd.writeByte(gyroSens);
            cmd.writeBoolean(i2c_pullups);
            cmd.writeBoolean(skip_gyro_cal);

            for (int i = 0; i < rcCmd.length; i++)
                cmd.writeByte(rcCmd[i]);
            for (int i = 0; i < menuCmd.length; i++)
                cmd.writeByte(menuCmd[i]);
            for (int i = 0; i < outputMap.length; i++)
                cmd.writeByte(outputMap[i]);

            cmd.writeWord(bat_threshold_alarm);
            cmd.writeWord(bat_threshold_motors);
            cmd.writeWord(bat_comp_ref);

            cmd.writeByte(beeper_modes);
            cmd.writeByte(p.follow_roll_mix_start);
            cmd.writeByte(p.follow_roll_mix_range);

            for (int i = 0; i < NUM_PROFILES; i++)
                cmd.writeByte(p.boosterPower[i]);
            for (int i = 0; i < NUM_PROFILES; i++)
                cmd.writeByte(p.followSpeed[i]);

            cmd.writeBoolean(p.frameAngleFromMotors);

            if (cmd.id == SerialCommand.CMD_WRITE_PARAMS_3) {
                // Zero filler matching the 25 bytes that parse skips, so curIMU and curProfile sit
                // at the same offsets in both directions.
                for (int i = 0; i < 25; i++)
                    cmd.writeByte(0); // dummy byte
                cmd.writeByte(curIMU);
            }

            // Written as stored here; parse clamps this value to 0..2 when reading it back.
            cmd.writeByte(curProfile);

            return cmd;
        } catch (Exception e){
            logger.error("Failed to format command from params: " + e.toString());
            throw new IOException("Failed to format command from params", e);
        }
    }

    @Override
    public BoardParams clone() throws CloneNotSupportedException {
        // super.clone copies the primitive fields but shares arrays, so each array is copied below
        // and every profile is cloned; the copy can then be edited without touching this object.
        BoardParams copy = (BoardParams)super.clone();

        copy.rcCmd = Arrays.copyOf(rcCmd, rcCmd.length);
        copy.menuCmd = Arrays.copyOf(menuCmd, menuCmd.length);
        copy.outputMap = Arrays.copyOf(outputMap, outputMap.length);
        copy.profiles = new BoardProfile[profiles.length];
        copy.followOffset = Arrays.copyOf(followOffset, followOffset.length);
        for (int i = 0; i < profiles.length; i++)
            copy.profiles[i] = profiles[i].clone();

        return copy;
    }

    /**
     * True when the global fields and the given profile equal those of p. Other profiles,
     * curProfile and curIMU are not compared. A profile index outside the array throws.
     */
    public boolean compare(BoardParams p, int profile) {
        return axisTop == p.axisTop &&
                axisRight == p.axisRight &&
                frameAxisTop == p.frameAxisTop &&
                frameAxisRight == p.frameAxisRight &&
                gyroLPF == p.gyroLPF &&
                gyroSens == p.gyroSens &&
                i2c_pullups == p.i2c_pullups &&
                skip_gyro_cal == p.skip_gyro_cal &&
                Arrays.equals(rcCmd, p.rcCmd) &&
                Arrays.equals(menuCmd, p.menuCmd) &&
                Arrays.equals(outputMap, p.outputMap) &&
                Arrays.equals(followOffset, p.followOffset) &&
                profiles[profile].equals(p.profiles[profile]) &&
                bat_threshold_alarm == p.bat_threshold_alarm &&
                bat_threshold_motors == p.bat_threshold_motors &&
                bat_comp_ref == p.bat_comp_ref &&
                beeper_modes == p.beeper_modes;
    }

    /**
     * Maps a signed axis code to an index 0..5. Codes 1, 2 and 3 give 0, 1 and 2, and codes 0, -1,
     * -2 and -3 give 2, 3, 4 and 5. Larger values are capped, so 4 gives 2 and -4 gives 5.
     */
    public static int axisMapToIndex(int val) {
        return val > 0? Math.min(val - 1, 2) : Math.min(2 - val, 5);
    }

    /**
     * Inverse of axisMapToIndex for indexes 0..5: 0, 1 and 2 give 1, 2 and 3, and 3, 4 and 5 give
     * -1, -2 and -3.
     */
    public static int axisIndexToMap(int index) {
        return index > 2? 2 - index : index + 1;
    }
}
