package com.rensadex.OnyxCML.Models;

import android.content.Context;
import android.content.Intent;

import com.mitenia.aylasdk.AylaDatapoint;
import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaDeviceAddress;
import com.mitenia.aylasdk.AylaProperty;
import com.rensadex.Onyx.AylaHandler;
import com.rensadex.Onyx.Promise;
import com.rensadex.Onyx.UTAylaDeviceModel;
import com.rensadex.Onyx.UTTStatModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UTCMLTStatDemoModel extends UTCMLTStatModel
{
    public UTCMLTStatDemoModel(Context context) {
        super(context);
    }

    @Override
    public UTAylaDeviceModel initWithDevice(AylaDevice device)
    {
        // The base setup runs first; each field is then replaced by a new AylaProperty holding a
        // fixed value, so whatever the base put in these fields is discarded.
        super.initWithDevice(device);

        ClStpt1 = new AylaProperty();
        ClStpt1.setMockValue(72);

        ClStptMax = new AylaProperty();
        ClStptMax.setMockValue(90);

        ClStptMin = new AylaProperty();
        ClStptMin.setMockValue(52);

        Con2ACS = new AylaProperty();
        Con2ACS.setMockValue(1);

        Deadband = new AylaProperty();
        Deadband.setMockValue(2);

        DHStg1 = new AylaProperty();
        DHStg1.setMockValue(64);

        // FanStg1 is the value the fan screen reads and toggles; its bits decide the AUTO or ON
        // labels shown at start.
        FanStg1 = new AylaProperty();
        FanStg1.setMockValue(22);

        // The current fault is the first datapoint's value, and both datapoints form the
        // FaultDatapoints list.
        AylaDatapoint notConnectedFault = new AylaDatapoint("NOT CONNECTED TO SERVER");
        AylaDatapoint tempTooHighFault = new AylaDatapoint("INDOOR TEMP TOO HIGH");

        Fault = new AylaProperty();
        Fault.setMockValue(notConnectedFault.getValue());

        FaultDatapoints = new ArrayList<>(Arrays.asList(new AylaDatapoint[] {notConnectedFault, tempTooHighFault}));

        HtStpt1 = new AylaProperty();
        HtStpt1.setMockValue(68);

        HtStptMax = new AylaProperty();
        HtStptMax.setMockValue(88);

        HtStptMin = new AylaProperty();
        HtStptMin.setMockValue(50);

        HumStg1 = new AylaProperty();
        HumStg1.setMockValue(39);

        IDTmp1 = new AylaProperty();
        IDTmp1.setMockValue(68);

        ODTmp = new AylaProperty();
        ODTmp.setMockValue(55);

        Banner = new AylaProperty();
        Banner.setMockValue(63);

        Hum1 = new AylaProperty();
        Hum1.setMockValue(39);

        // Days 1 to 7 all receive the same four schedule numbers, so every day holds an identical
        // schedule.
        Sch1D1Cl = new AylaProperty();
        Sch1D1Cl.setMockValue(1264012885);

        Sch1D1Ht = new AylaProperty();
        Sch1D1Ht.setMockValue(1212040257);

        Sch1D1Tm1 = new AylaProperty();
        Sch1D1Tm1.setMockValue(100665344);

        Sch1D1Tm2 = new AylaProperty();
        Sch1D1Tm2.setMockValue(285218304);

        Sch1D2Cl = new AylaProperty();
        Sch1D2Cl.setMockValue(1264012885);

        Sch1D2Ht = new AylaProperty();
        Sch1D2Ht.setMockValue(1212040257);

        Sch1D2Tm1 = new AylaProperty();
        Sch1D2Tm1.setMockValue(100665344);

        Sch1D2Tm2 = new AylaProperty();
        Sch1D2Tm2.setMockValue(285218304);

        Sch1D3Cl = new AylaProperty();
        Sch1D3Cl.setMockValue(1264012885);

        Sch1D3Ht = new AylaProperty();
        Sch1D3Ht.setMockValue(1212040257);

        Sch1D3Tm1 = new AylaProperty();
        Sch1D3Tm1.setMockValue(100665344);

        Sch1D3Tm2 = new AylaProperty();
        Sch1D3Tm2.setMockValue(285218304);

        Sch1D4Cl = new AylaProperty();
        Sch1D4Cl.setMockValue(1264012885);

        Sch1D4Ht = new AylaProperty();
        Sch1D4Ht.setMockValue(1212040257);

        Sch1D4Tm1 = new AylaProperty();
        Sch1D4Tm1.setMockValue(100665344);

        Sch1D4Tm2 = new AylaProperty();
        Sch1D4Tm2.setMockValue(285218304);

        Sch1D5Cl = new AylaProperty();
        Sch1D5Cl.setMockValue(1264012885);

        Sch1D5Ht = new AylaProperty();
        Sch1D5Ht.setMockValue(1212040257);

        Sch1D5Tm1 = new AylaProperty();
        Sch1D5Tm1.setMockValue(100665344);

        Sch1D5Tm2 = new AylaProperty();
        Sch1D5Tm2.setMockValue(285218304);

        Sch1D6Cl = new AylaProperty();
        Sch1D6Cl.setMockValue(1264012885);

        Sch1D6Ht = new AylaProperty();
        Sch1D6Ht.setMockValue(1212040257);

        Sch1D6Tm1 = new AylaProperty();
        Sch1D6Tm1.setMockValue(100665344);

        Sch1D6Tm2 = new AylaProperty();
        Sch1D6Tm2.setMockValue(285218304);

        Sch1D7Cl = new AylaProperty();
        Sch1D7Cl.setMockValue(1264012885);

        Sch1D7Ht = new AylaProperty();
        Sch1D7Ht.setMockValue(1212040257);

        Sch1D7Tm1 = new AylaProperty();
        Sch1D7Tm1.setMockValue(100665344);

        Sch1D7Tm2 = new AylaProperty();
        Sch1D7Tm2.setMockValue(285218304);

        SchStpts = new AylaProperty();
        SchStpts.setMockValue(17486);

        // One system event serves both as the current SysEvent value and as the single entry of
        // SysEventDatapoints.
        AylaDatapoint aylaEventDatapoint = new AylaDatapoint("AIR FILTER REMINDER");

        SysEvent = new AylaProperty();
        SysEvent.setMockValue("AIR FILTER REMINDER");

        SysEventDatapoints = new ArrayList<>(Arrays.asList(new AylaDatapoint[] {aylaEventDatapoint}));

        SysStg = new AylaProperty();
        SysStg.setMockValue(262678);

        TmpOvr1 = new AylaProperty();
        TmpOvr1.setMockValue(15447);

        TmpOvrSt = new AylaProperty();
        TmpOvrSt.setMockValue(0);

        UsrMd1 = new AylaProperty();
        UsrMd1.setMockValue(3);

        ZnStat1 = new AylaProperty();
        ZnStat1.setMockValue(6);

        dlrName = new AylaProperty();
        dlrName.setMockValue("SERVICING DEALER NAME");
        
        dlrPhone = new AylaProperty();
        dlrPhone.setMockValue("(555) 555-5555");

        // Both trigger states start as loaded, because no triggers are fetched or created here:
        // getDeviceTriggers only reports success and createTriggerForProperty only reports an
        // error.
        faultTriggerState = UTTStatModel.TriggerState.TriggerStateLoaded;

        sysEventTriggerState = UTTStatModel.TriggerState.TriggerStateLoaded;

        Holidays = new AylaProperty();
        // Holidays are held as one comma-separated string of ten entries.
        Holidays.setMockValue("01011,X01311,X03311,X05511,07041,X09111,X10211,11111,X11451,12251");

        OccStpts = new AylaProperty();
        OccStpts.setMockValue(1430145862);

        OccSch1 = new AylaProperty();
        OccSch1.setMockValue(6710880);

        HolOvrActive = new AylaProperty();
        HolOvrActive.setMockValue(0);

        return this;
    }

    @Override
    public void start()
    {
        // start sends a single update notice and marks polling on; no timer repeats it, so later
        // notices come only from writes.
        this.startPolling();
        this.mIsPolling = true;
    }

    @Override
    public void startPolling()
    {
        // The intent carries only the action and no extras.
        Intent intent = new Intent();
        intent.setAction(NOTIFCATION_MODEL_DID_UPDATE);

        this.mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Nothing runs between updates, so there is nothing to stop here; stop only clears mIsPolling.
     */
    @Override
    public void stopPolling()
    {

    }

    @Override
    public void stop()
    {
        this.mIsPolling = false;
    }

    @Override
    public void setProperty(AylaProperty aylaProperty, AylaDatapoint aylaDatapoint, AylaHandler completion)
    {
        // The value is stored before runOnSuccess, and the broadcast is sent after it. A handler
        // that clears a pending-write flag, as the fan screen's does, has therefore cleared it
        // before the update notice goes out.
        aylaProperty.setMockValue(aylaDatapoint.getValue());

        completion.runOnSuccess();

        Intent intent = new Intent();
        intent.setAction(NOTIFCATION_MODEL_DID_UPDATE);
        mBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void getAlerts(AylaHandler completion) {
        completion.runOnSuccess();
    }

    @Override
    public void setProperties(List<AylaProperty> aylaProperties, List<AylaDatapoint> aylaDatapoints, AylaHandler completion)
    {
        // Properties and datapoints are paired by index, and a size mismatch reports an error and
        // writes nothing; for example, 3 properties with 2 datapoints leave all three unchanged.
        if( aylaProperties.size() != aylaDatapoints.size() )
        {
            completion.runOnError();
        }
        else
        {
            for( int i = 0, l = aylaProperties.size(); i < l; i++ )
            {
                aylaProperties.get(i).setMockValue(aylaDatapoints.get(i).getValue());
            }

            completion.runOnSuccess();
        }

        // The update notice is sent after either outcome, including the mismatch error.
        Intent intent = new Intent();
        intent.setAction(NOTIFCATION_MODEL_DID_UPDATE);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Fetch and cache requests succeed at once because the mock values are already in place.
     */
    @Override
    public void getDeviceProperties(ArrayList<String> propertyNames, ArrayList<String> triggers, AylaHandler completion) {
        completion.runOnSuccess();
    }

    @Override
    public void cacheAllDevicePropertiesValidateRequiredProperties(ArrayList<String> triggers, AylaHandler completion) {
        completion.runOnSuccess();
    }

    @Override
    public void createTriggerForProperty(AylaProperty aylaProperty, AylaHandler completion) {
        // This always reports failure, so no trigger is ever created.
        completion.runOnError();
    }

    @Override
    public void getDeviceTriggers(AylaHandler completion)
    {
        completion.runOnSuccess();
    }

    @Override
    public Promise getAddressForDevice( AylaDevice aylaDevice ) {
        // Address calls resolve immediately: get yields a newly constructed AylaDeviceAddress,
        // delete yields true, and update hands back the address it was given without storing it.
        return Promise.resolve( new AylaDeviceAddress() );
    }

    @Override
    public Promise deleteAddressForDevice( AylaDevice aylaDevice ) {
        return Promise.resolve(true);
    }

    @Override
    public Promise updateAddressForDevice( AylaDevice aylaDevice, AylaDeviceAddress aylaDeviceAddress ) {
        return Promise.resolve(aylaDeviceAddress);
    }
}
