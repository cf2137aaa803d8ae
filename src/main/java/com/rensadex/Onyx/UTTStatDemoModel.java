/*
 * Supplies a thermostat model that runs on in-memory property values instead of a live device
 * connection. initWithDevice lets the parent set up first, then gives each property field listed
 * below a fresh AylaProperty with a fixed mock value, so screens show the same readings every
 * time. Writes through setProperty or setProperties change only those mock values. start and
 * setProperty announce changes with a NOTIFCATION_MODEL_DID_UPDATE broadcast through
 * mBroadcastManager. The fetch and trigger methods call the handler at once without doing work;
 * createTriggerForProperty reports an error and the rest report success.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.content.Intent;

import com.mitenia.aylasdk.AylaDatapoint;
import com.mitenia.aylasdk.AylaDevice;
import com.mitenia.aylasdk.AylaProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Overriden TStat model to create a fake/statis environment for
 * demo purposes
 */

public class UTTStatDemoModel extends UTTStatModel
{
	public UTTStatDemoModel(Context context)
	{
		super(context);
	}

	@Override
	public UTAylaDeviceModel initWithDevice(AylaDevice aylaDevice)
	{
		// Runs before the assignments below, so any values the parent leaves on these fields are
		// replaced by the mock ones.
		super.initWithDevice(aylaDevice);
		// Heat 68 and cool 72 sit 4 apart, more than the deadband of 2, and inside the limits
		// 50–88 for heat and 52–90 for cool; those limits and the deadband equal the
		// UTTempSetpoint.initDefaults values.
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
		FanStg1 = new AylaProperty();
		FanStg1.setMockValue(65);
		// The Fault property gets no mock value; the two fault messages are supplied only through
		// the FaultDatapoints list.
		AylaDatapoint<String> faultDatapoint1 = new AylaDatapoint<>("NOT CONNECTED TO SERVER");
		AylaDatapoint<String> faultDatapoint2 = new AylaDatapoint<>("INDOOR TEMP TOO HIGH");
		Fault = new AylaProperty();
		FaultDatapoints = new ArrayList<>(Arrays.asList(faultDatapoint1, faultDatapoint2));
		HtStpt1 = new AylaProperty();
		HtStpt1.setMockValue(68);
		HtStptMin = new AylaProperty();
		HtStptMax = new AylaProperty();
		HtStptMax.setMockValue(88);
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
		// Each of the seven days Sch1D1 to Sch1D7 receives the same four packed values, so every
		// day shows an identical schedule.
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
		SysEvent = new AylaProperty();
		SysEvent.setMockValue("AIR FILTER REMINDER");
		SysEventDatapoints = new ArrayList<>(Arrays.asList(new AylaDatapoint<>("AIR FILTER REMINDER")));
		SysStg = new AylaProperty();
		SysStg.setMockValue(534);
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

		// Both trigger states are set to loaded here, because getDeviceTriggers below fetches
		// nothing.
		faultTriggerState = TriggerState.TriggerStateLoaded;
		sysEventTriggerState = TriggerState.TriggerStateLoaded;
		return this;
	}

	@Override
	public void start()
	{
		// Sends a single update broadcast and schedules nothing further, so listeners refresh once
		// per start.
		startPolling();
		mIsPolling = true;
	}

	@Override
	public void stop()
	{
		// Only clears the flag; there is no timer or request to cancel.
		mIsPolling = false;
	}

	@Override
	public void startPolling()
	{
		Intent intent = new Intent();
		intent.setAction(NOTIFCATION_MODEL_DID_UPDATE);
		mBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void stopPolling()
	{
	}

	@Override
	public void setProperty(AylaProperty property, AylaDatapoint datapoint, AylaHandler handler)
	{
		// The value is stored before the success callback runs, so the callback already reads the
		// new value; the broadcast then tells other listeners to refresh.
		property.setMockValue(datapoint.getValue());
		handler.runOnSuccess();
		Intent intent = new Intent();
		intent.setAction(NOTIFCATION_MODEL_DID_UPDATE);
		mBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void getAlerts(AylaHandler handler)
	{
		handler.runOnSuccess();
	}

	@Override
	public void setProperties(List<AylaProperty> properties, List<AylaDatapoint> datapoints, AylaHandler handler)
	{
		// Lists must pair one-to-one; for example, two properties with one datapoint runs the
		// error handler and changes no value.
		if(properties.size() != datapoints.size()) {
			handler.runOnError();
		}
		else {
			int propertyCount = properties.size();

			for(int i = 0; i < propertyCount; i++) {
				// Pairs by index: the property at position i takes the value of the datapoint at
				// position i.
				properties.get(i).setMockValue(datapoints.get(i).getValue());
			}
			handler.runOnSuccess();
		}
	}

	@Override
	public void getDeviceProperties(ArrayList<String> allProperties, ArrayList<String> requiredProperties, AylaHandler handler)
	{
		handler.runOnSuccess();
	}

	@Override
	public void cacheAllDevicePropertiesValidateRequiredProperties(ArrayList<String> properties, AylaHandler handler)
	{
		handler.runOnSuccess();
	}

	@Override
	public void createTriggerForProperty(AylaProperty property, AylaHandler handler)
	{
		// Always fails, so callers take their error path whenever they try to create a trigger on
		// this model.
		handler.runOnError();
	}

	@Override
	public void getDeviceTriggers(AylaHandler handler)
	{
		handler.runOnSuccess();
	}
}
