/*
 * Supplies the property-name lists this thermostat model works with and decodes the packed
 * occupancy setpoint and schedule values. The all, required, polled and program lists are built
 * once and kept in fields inherited from the parent. getPropertiesForOptions joins inherited and
 * local lists chosen by bit flags. The setpoint getters unpack the bytes of OccStpts, and the
 * per-period heat and cool getters pick occupied or unoccupied setpoints by the OccSch1 bit for
 * that day and period. The address methods hand off to AylaDeviceAddress.
 */
package com.rensadex.OnyxCML.Models;

import android.content.Context;

import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaDeviceAddress;
import com.mitenia.aylasdk.AylaProperty;
import com.rensadex.Onyx.Promise;
import com.rensadex.Onyx.UTTStatModel;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * CML-specific T-stat model. Defines the property lists used for this device type and provides
 * convenience methods for the occupancy setpoints and the occupancy schedule.
 */

public class UTCMLTStatModel extends UTTStatModel {

    // Define Fan Stg Values
    public enum UTCMLFanStg {
        /**
         * Apart from the invalid zero, each value is a single distinct bit from 1 to 128, so the
         * eight states fit in one byte and can be tested with a mask.
         */
        UTCMLFanStgInvalid(0),
        UTCMLFanStgOccupiedAuto(1), // Occupied Auto
        UTCMLFanStgOccupiedOn(2), // Occupied On
        UTCMLFanStgUnoccupiedAuto(4), // Unoccupied Auto
        UTCMLFanStgUnoccupiedOn(8), // Unoccupied On
        UTCMLFanStgOverrideAuto(16), // Temp Override Auto
        UTCMLFanStgOverrideOn(32), // Temp Override On
        UTCMLFanStgHoldAuto(64), // Hold Auto
        UTCMLFanStgHoldOn(128); // Hold On

        private int value;

        UTCMLFanStg(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    enum UTOccSchState {
        UTOccSchStateUnoccupied(0),
        UTOCCSchStateOccupied(1);

        private int value;

        UTOccSchState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public UTCMLTStatModel(Context context){
        super(context);
    }

    @Override
    public ArrayList<String> allProperties() {

        // Built on the first call and kept in the inherited field; later calls return that same
        // list object, so any change a caller makes to it is seen by every later caller.
        if (sAllProperties != null) {
            return sAllProperties;
        }

        // Holds every name in the required, polled, program, setpoint-default and holiday lists of
        // this class, including the fourteen per-day schedule times.
        String[] names = {
                "ZnStat1", "IDTmp1", "ODTmp", "UsrMd1", "SysStg", "FanStg1", "HumStg1", "DHStg1", "TmpOvr1", "TmpOvrSt",
                "HtStptMin", "HtStptMax", "ClStptMin", "ClStptMax", "Deadband",

                // Program
                "Sch1D1Tm1",  "Sch1D1Tm2", "Sch1D2Tm1", "Sch1D2Tm2",
                "Sch1D3Tm1", "Sch1D3Tm2", "Sch1D4Tm1", "Sch1D4Tm2",
                "Sch1D5Tm1", "Sch1D5Tm2", "Sch1D6Tm1", "Sch1D6Tm2",
                "Sch1D7Tm1", "Sch1D7Tm2",
                "Fault", "SysEvent", "SchStpts",

                "Con2ACS", "dlrName", "dlrPhone", "FaultAck", "SysEventAck",

                "ODTmpServer", "Holidays", "HolOvrActive", "OccStpts", "OccSch1",

                "Hum1", "Banner",

                "ClStpt1", "HtStpt1"
        };
        sAllProperties = new ArrayList<>(Arrays.asList(names));
        return sAllProperties;
    }

    @Override
    public ArrayList<String> requiredProperties() {

        // Cached the same way as allProperties; leaves out the schedule times, OccSch1,
        // ODTmpServer, Holidays, ClStpt1 and HtStpt1.
        if (sRequiredProperties != null) {
            return sRequiredProperties;
        }

        String[] names = {
                "ZnStat1", "IDTmp1", "ODTmp", "UsrMd1", "SysStg", "FanStg1", "HumStg1", "DHStg1", "TmpOvr1", "TmpOvrSt",
                "HtStptMin", "HtStptMax", "ClStptMin", "ClStptMax", "Deadband",

                "Fault", "SysEvent", "SchStpts",

                "Con2ACS", "dlrName", "dlrPhone", "FaultAck", "SysEventAck",

                "HolOvrActive", "OccStpts",

                "Hum1",

                "Banner"
        };
        sRequiredProperties = new ArrayList<>(Arrays.asList(names));
        return sRequiredProperties;
    }

    @Override
    public ArrayList<String> polledProperties() {

        if (sPolledProperties != null) {
            return sPolledProperties;
        }

        // Differs from the required list by adding ODTmpServer, ClStpt1 and HtStpt1.
        String[] names = {
                "ZnStat1", "IDTmp1", "ODTmp", "UsrMd1", "SysStg", "FanStg1", "HumStg1", "DHStg1", "TmpOvr1", "TmpOvrSt",
                "HtStptMin", "HtStptMax", "ClStptMin", "ClStptMax", "Deadband",

                "Fault", "SysEvent", "SchStpts",

                "Con2ACS", "dlrName", "dlrPhone", "FaultAck", "SysEventAck",

                "ODTmpServer", "HolOvrActive", "OccStpts",

                "Hum1",

                "Banner",
                "ZnStat1", "ClStpt1", "HtStpt1"
        };
        sPolledProperties = new ArrayList<>(Arrays.asList(names));
        return sPolledProperties;
    }

    @Override
    public ArrayList<String> programProperties() {

        if (sProgramProperties != null) {
            return sProgramProperties;
        }

        // Seven days with two times each (Sch1D1Tm1 through Sch1D7Tm2), then OccSch1, the bit mask
        // read by getDayPeriodOccupied.
        String []names = {
                "Sch1D1Tm1",  "Sch1D1Tm2", "Sch1D2Tm1", "Sch1D2Tm2",
                "Sch1D3Tm1", "Sch1D3Tm2", "Sch1D4Tm1", "Sch1D4Tm2",
                "Sch1D5Tm1", "Sch1D5Tm2", "Sch1D6Tm1", "Sch1D6Tm2",
                "Sch1D7Tm1", "Sch1D7Tm2", "OccSch1"
        };
        sProgramProperties = new ArrayList<>(Arrays.asList(names));
        return sProgramProperties;
    }

    /**
     * Unlike the cached lists, this and holidayProperties build a new list on each call, so
     * callers may change the result freely.
     */
    public ArrayList<String> setpointDefaultProperties() {
        String []names = {
                "OccStpts"
        };
        return new ArrayList<>(Arrays.asList(names));
    }

    public ArrayList<String> holidayProperties() {
        String []names = {
                "Holidays"
        };
        return new ArrayList<>(Arrays.asList(names));
    }

    /**
     * Each option is a distinct bit, so callers OR them together to request several property
     * groups at once.
     */
    public static final int UTPropertyMode               = 1 <<  0;
    public static final int UTPropertyProgram            = 1 <<  1;
    public static final int UTPropertySetpointsDefault   = 1 <<  2;
    public static final int UTPropertySetpoints          = 1 <<  3;
    public static final int UTPropertyFan                = 1 <<  4;
    public static final int UTPropertyHumidity           = 1 <<  5;
    public static final int UTPropertyLocation           = 1 <<  6;
    public static final int UTPropertyServiceDealer      = 1 <<  7;
    public static final int UTPropertyHoliday            = 1 <<  8;
    public static final int UTPropertyNotifications      = 1 <<  9;

    /**
     * Appends the list for each set bit in a fixed order (mode, program, setpoint defaults,
     * setpoints, fan, humidity, service dealer, holiday) without removing repeated names;
     * UTPropertyProgram | UTPropertyHoliday (0x102) gives the fifteen program names then Holidays,
     * and options 0 gives an empty array.
     */
    public String[] getPropertiesForOptions(int options, String userRole) {
        ArrayList<String> properties = new ArrayList<>();
        if ((options & UTPropertyMode) > 0)
        {
            properties.addAll(modeProperties());
        }
        if ((options & UTPropertyProgram) > 0)
        {
            properties.addAll(programProperties());
        }
        if ((options & UTPropertySetpointsDefault) > 0)
        {
            properties.addAll(setpointDefaultProperties());
        }
        if ((options & UTPropertySetpoints) > 0)
        {
            properties.addAll(setpointProperties());
        }
        if ((options & UTPropertyFan) > 0)
        {
            properties.addAll(fanProperties());
        }
        if ((options & UTPropertyHumidity) > 0)
        {
            properties.addAll(humidityProperties());
        }
        if ((options & UTPropertyServiceDealer) > 0)
        {
            properties.addAll(serviceDealerProperties());
        }
        if ((options & UTPropertyHoliday) > 0)
        {
            properties.addAll(holidayProperties());
        }
        return properties.toArray(new String[(properties.size())]);
    }


    /**
     * OccStpts and OccSch1 are read directly by the getters below, so they must be assigned before
     * those getters are called.
     */
    public AylaProperty OccStpts;
    public AylaProperty OccSch1;
    public AylaProperty HolOvrActive;
    public AylaProperty Holidays;
    public boolean isProgramOccupied;

    /**
     * OccStpts packs one setpoint per byte: unoccupied cool in bits 31-24, unoccupied heat 23-16,
     * occupied cool 15-8, occupied heat 7-0. For 0x523E4B46 the four getters return 82, 62, 75 and
     * 70, the same numbers they return when the property has no value.
     */
    public int unoccupiedCoolSetpoint() {
        if (OccStpts.getValue() == null) {
            return 82;
        }
        // The & 0xFF drops the sign bits that >> copies in, so a top byte of 0x80 or more still
        // yields 128 to 255.
        return (((Integer) OccStpts.getValue()) >> 24) & 0xFF;
    }
    public int unoccupiedHeatSetpoint() {
        if (OccStpts.getValue() == null) {
            return 62;
        }
        return (((Integer) OccStpts.getValue()) >> 16) & 0xFF;
    }

    public int occupiedCoolSetpoint() {
        if (OccStpts.getValue() == null) {
            return 75;
        }
        return (((Integer) OccStpts.getValue()) >> 8) & 0xFF;
    }

    public int occupiedHeatSetpoint() {
        if (OccStpts.getValue() == null) {
            return 70;
        }
        return ((Integer)OccStpts.getValue()) & 0xFF;
    }

    public boolean getDayPeriodOccupied(int day, int period) {
        // OccSch1 holds 4 bits per day, the first day in the lowest bits;
        // each bit marks one of the day's 4 periods as occupied
        // (p1 -> 0x01, p2 -> 0x02, p3 -> 0x04, p4 -> 0x08)
        int val = (((Integer)OccSch1.getValue()) >> ((day - 1) * 4)) & 0x0F;
        // Day and period are 1-based: day 2, period 3 with OccSch1 = 0x40 shifts by 4 to nibble
        // 0x4, then by 2 to 1, so that period is occupied.
        val = (val >> (period - 1)) & 0x01;
        return (val > 0);
    }

    @Override
    public int getDayPeriodHeatTemp(int day, int period) {
        // The period's OccSch1 bit chooses between the occupied and unoccupied setpoints from
        // OccStpts; the cool getter below does the same.
        return getDayPeriodOccupied(day, period) ? occupiedHeatSetpoint() : unoccupiedHeatSetpoint();
    }

    @Override
    public int getDayPeriodCoolTemp(int day, int period) {
        return getDayPeriodOccupied(day, period) ? occupiedCoolSetpoint() : unoccupiedCoolSetpoint();
    }

    public boolean isProgramOccupied() {
        // Compare the current SchStpts against the occupied setpoints
        int heat = (((Integer)SchStpts.getValue()) >> 8) & 0xFF;
        // SchStpts holds heat in bits 15-8 and cool in bits 7-0; 0x464B gives heat 70 and cool 75,
        // which equal the occupied defaults, so with OccStpts empty this returns true.
        int cool = (((Integer)SchStpts.getValue()) & 0xFF);
        return ((heat == occupiedHeatSetpoint()) && (cool == occupiedCoolSetpoint()));
    }


    /**
     * These three calls pass straight to AylaDeviceAddress and return its Promise, so results and
     * failures arrive through that Promise.
     */
    public Promise getAddressForDevice(AylaDevice device){
       return AylaDeviceAddress.getAddressForDevice(device);
    }

    public Promise deleteAddressForDevice(AylaDevice device){
       return AylaDeviceAddress.deleteAddressForDevice(device);
    }

    public Promise updateAddressForDevice(AylaDevice device, AylaDeviceAddress address){
        return AylaDeviceAddress.updateAddressForDevice(device, address);
    }
}
