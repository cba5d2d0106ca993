/*
 * Holds one profile's tuning and input settings, mostly as three-entry arrays, along with the
 * value-based copy and comparison that BoardParams relies on. BoardParams.parse and
 * formatWriteCommand read and write these fields in a fixed order, and the array lengths set how
 * many bytes some of those loops move. clone copies arrays one by one and equals compares every
 * field one by one. A new array field must therefore be copied in clone, and any new field must be
 * added to equals.
 */
package sbgc.object;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Arrays;

@XStreamAlias("profile")
public class BoardProfile implements Cloneable {
    public static final int RC_MODE_ANGLE = 0;
    public static final int RC_MODE_SPEED = 1;

    public static final int PWM_FREQ_LOW = 0;
    public static final int PWM_FREQ_HIGH = 1;

    public static final int FOLLOW_MODE_DISABLED = 0;
    public static final int FOLLOW_MODE_FC = 1;
    public static final int FOLLOW_MODE_PITCH = 2;

    /**
     * Three entries each, filled in order by the loops in BoardParams.parse.
     */
    public int[] P = {0, 0, 0};
    public int[] I = {0, 0, 0};
    public int[] D = {0, 0, 0};
    public int angleAccLimit = 0;
    public int[] power = {0, 0, 0};
    public int[] boosterPower = {0, 0, 0};
    public boolean[] invert = {false, false, false};
    public int[] poles = {0, 0, 0};
    /**
     * Two entries, read and written as signed bytes.
     */
    public int[] extFCGain = {0, 0};
    public int[] rcMinAngle = {0, 0, 0};
    public int[] rcMaxAngle = {0, 0, 0};
    public int[] rcMode = {0, 0, 0};
    public int[] rcLPF = {0, 0, 0};
    public int[] rcSpeed = {0, 0, 0};
    public int[] rcFollow = {0, 0, 0};
    public int gyroTrust = 0;
    public boolean useModel = false;
    public int pwmFreq = 0;
    public int serialSpeed = 0;
    public int[] rcTrim = {0, 0, 0};
    /**
     * Defaults that apply until a profile is read from the board: rcDeadband is 10 and
     * followDeadband is 50, and every other field is zero or false.
     */
    public int rcDeadband = 10;
    public int rcExpoRate = 0;
    public int rcVirtMode = 0; // one of BoardParams.RC_VIRT_MODE_*
    /**
     * Six entries for rcMap and two for rcMix; these lengths set the byte counts used in
     * BoardParams.
     */
    public int[] rcMap = {0, 0, 0, 0, 0, 0};
    public int[] rcMix = {0, 0};
    public int followMode = 0;
    public int followDeadband = 50;
    public int followExpoRate = 0;
    /**
     * Read and written among the global fields of the byte stream, but stored per profile.
     */
    public int follow_roll_mix_start = 0;
    public int follow_roll_mix_range = 0;
    public int[] followSpeed = {0, 0, 0};
    public boolean frameAngleFromMotors = false;

    @Override
    public BoardProfile clone() throws CloneNotSupportedException {
        // super.clone copies the primitive fields; every array is copied below so the clone shares
        // no array with this instance.
        BoardProfile copy = (BoardProfile)super.clone();

        copy.P = Arrays.copyOf(P, P.length);
        copy.I = Arrays.copyOf(I, I.length);
        copy.D = Arrays.copyOf(D, D.length);
        copy.power = Arrays.copyOf(power, power.length);
        copy.boosterPower = Arrays.copyOf(boosterPower, boosterPower.length);
        copy.invert = Arrays.copyOf(invert, invert.length);
        copy.poles = Arrays.copyOf(poles, poles.length);
        copy.extFCGain = Arrays.copyOf(extFCGain, extFCGain.length);
        copy.rcMinAngle = Arrays.copyOf(rcMinAngle, rcMinAngle.length);
        copy.rcMaxAngle = Arrays.copyOf(rcMaxAngle, rcMaxAngle.length);
        copy.rcMode = Arrays.copyOf(rcMode, rcMode.length);
        copy.rcLPF = Arrays.copyOf(rcLPF, rcLPF.length);
        copy.rcSpeed = Arrays.copyOf(rcSpeed, rcSpeed.length);
        copy.rcFollow = Arrays.copyOf(rcFollow, rcFollow.length);
        copy.rcTrim = Arrays.copyOf(rcTrim, rcTrim.length);
        copy.rcMap = Arrays.copyOf(rcMap, rcMap.length);
        copy.rcMix = Arrays.copyOf(rcMix, rcMix.length);
        copy.followSpeed = Arrays.copyOf(followSpeed, followSpeed.length);

        return copy;
    }

    @Override
    public boolean equals(Object other) {
        // Object.equals compares identity, so the same instance returns true at once.
        if (super.equals(other))
            return true;

        if (other == null || !(other instanceof BoardProfile))
            return  false;

        BoardProfile p = (BoardProfile)other;
        // Arrays are compared by content, so two profiles parsed or cloned separately with the
        // same values are equal.
        return Arrays.equals(P, p.P) &&
                Arrays.equals(I, p.I) &&
                Arrays.equals(D, p.D) &&
                angleAccLimit == p.angleAccLimit &&
                Arrays.equals(power, p.power) &&
                Arrays.equals(boosterPower, p.boosterPower) &&
                Arrays.equals(invert, p.invert) &&
                Arrays.equals(poles, p.poles) &&
                Arrays.equals(extFCGain, p.extFCGain) &&
                Arrays.equals(rcMinAngle, p.rcMinAngle) &&
                Arrays.equals(rcMaxAngle, p.rcMaxAngle) &&
                Arrays.equals(rcMode, p.rcMode) &&
                Arrays.equals(rcLPF, p.rcLPF) &&
                Arrays.equals(rcSpeed, p.rcSpeed) &&
                Arrays.equals(rcFollow, p.rcFollow) &&
                Arrays.equals(rcTrim, p.rcTrim) &&
                rcDeadband == p.rcDeadband &&
                gyroTrust == p.gyroTrust &&
                useModel == p.useModel &&
                pwmFreq == p.pwmFreq &&
                serialSpeed == p.serialSpeed &&
                rcExpoRate == p.rcExpoRate &&
                rcVirtMode == p.rcVirtMode &&
                Arrays.equals(rcMap, p.rcMap) &&
                Arrays.equals(rcMix, p.rcMix) &&
                followMode == p.followMode &&
                followExpoRate == p.followExpoRate &&
                followDeadband == p.followDeadband &&
                follow_roll_mix_start == p.follow_roll_mix_start &&
                follow_roll_mix_range == p.follow_roll_mix_range &&
                Arrays.equals(followSpeed, p.followSpeed) &&
                frameAngleFromMotors == p.frameAngleFromMotors;
    }
}
