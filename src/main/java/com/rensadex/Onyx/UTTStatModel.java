/*
 * Turns the raw values of a thermostat's properties into flags, picker lists and a decoded weekly
 * schedule, and keeps its alert history and cloud notifications up to date. Every network step is
 * wrapped in a Promise; the steps are chained and their outcome is passed to an AylaHandler by
 * finish. fetchPropertyTrigger fills faultTrigger, sysEventTrigger and the six application-trigger
 * fields, and updateApplicationTrigger reads and rewrites them. So call getDeviceTriggers or
 * updatePropertyTriggers before any e-mail, SMS or push update. Otherwise a non-null contact is
 * rejected with "No property trigger".
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.os.Looper;

import com.mitenia.aylasdk.AylaDatapoint;
import com.mitenia.aylasdk.AylaDeviceNotification;
import com.mitenia.aylasdk.AylaDeviceNotificationApp;
import com.mitenia.aylasdk.AylaProperty;
import com.mitenia.aylasdk.AylaPropertyTrigger;
import com.mitenia.aylasdk.AylaPropertyTriggerApp;
import com.mitenia.aylasdk.AylaServiceApp;
import com.mitenia.aylasdk.error.AylaError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Thermostat model. The public AylaProperty fields carry the names of the device properties and
 * are filled by reflection (UTAylaDeviceModel.updateProperties), so their names must not change.
 * Besides the property values it decodes the weekly schedule, builds the setpoint lists for the
 * pickers, loads the alert history and keeps the fault and system-event notification triggers.
 */
public class UTTStatModel extends UTAylaDeviceModel {

    /**
     * FanStg1 bits. Off (auto) and Low (on) live in the low nibble; the on-interval flags above it.
     */
    public enum FanStg1Enum {
        /**
         * Each constant is a single-bit mask that is tested against the property's integer value,
         * so two constants must not share a bit.
         */
        FanStg1Off(0x01),
        FanStg1Low(0x02),
        FanStg115(0x10),
        FanStg130(0x20),
        FanStg145(0x40),
        FanStg1Always(0x80);

        private final int value;

        FanStg1Enum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * SysStg bits: the modes the system supports, programming and the display unit.
     */
    public enum SysStgEnum {
        /**
         * Masks tested by sysStgHas; several of them can be set at once in one SysStg value.
         */
        SysStgHeat(0x002),
        SysStgCool(0x004),
        SysStgAutoEnabled(0x010),
        SysStgEHeat(0x200),
        SysStgProgrammingDisabled(0x400),
        SysStgIsCelsius(0x800);

        private final int value;

        SysStgEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * ZnStat1 bits: the zone's current equipment state.
     */
    public enum ZnStat1Enum {
        /**
         * Bit masks for ZnStat1; the Active bit is separate from the Heat, Cool and Fan bits.
         */
        ZnStat1Active(0x02),
        ZnStat1Heat(0x04),
        ZnStat1Cool(0x08),
        ZnStat1Fan(0x10);

        private final int value;

        ZnStat1Enum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Whether the notification triggers of a property have been fetched.
     */
    public enum TriggerState {
        /**
         * Starts as NotLoaded; only setLoaded moves it to Loaded, once a fetch of that property's
         * triggers has succeeded.
         */
        TriggerStateNotLoaded,
        TriggerStateLoaded
    }

    // Number of datapoints fetched per alert property; blank (cleared) values are among them.
    private static final int ALERT_HISTORY_COUNT = 20;
    /**
     * Trigger type given to each property trigger created by createTriggerForProperty.
     */
    private static final String TRIGGER_TYPE_ON_CHANGE = "on_change";
    // Device notification: connection lost for this many seconds.
    private static final int CONNECTION_LOST_THRESHOLD = 300;
    /**
     * Passed as the country code in every SMS configuration, for both property triggers and device
     * notifications.
     */
    private static final String SMS_COUNTRY_CODE = "1";
    /**
     * Sound name given to every push configuration.
     */
    private static final String PUSH_SOUND = "default";

    //
    // Device properties
    //
    public AylaProperty ZnStat1;
    /**
     * Each field's name has to match a device property name exactly, because the fields are filled
     * by name.
     */
    public AylaProperty IDTmp1;
    public AylaProperty ODTmp;
    public AylaProperty ODTmpServer;
    public AylaProperty UsrMd1;
    public AylaProperty SysStg;
    public AylaProperty FanStg1;
    public AylaProperty HumStg1;
    public AylaProperty DHStg1;
    public AylaProperty Hum1;
    public AylaProperty TmpOvr1;
    public AylaProperty TmpOvrSt;
    public AylaProperty HtStpt1;
    public AylaProperty ClStpt1;
    public AylaProperty HtStptMin;
    public AylaProperty HtStptMax;
    public AylaProperty ClStptMin;
    public AylaProperty ClStptMax;
    public AylaProperty Deadband;
    public AylaProperty SchStpts;
    public AylaProperty Fault;
    public AylaProperty SysEvent;
    public AylaProperty FaultAck;
    public AylaProperty SysEventAck;
    public AylaProperty Con2ACS;
    public AylaProperty dlrName;
    public AylaProperty dlrPhone;
    public AylaProperty Banner;

    // Schedule: Tm1 holds the start times of periods 1 and 2, Tm2 those of periods 3 and 4
    // (hour and minute bytes, first period in the high half); Ht and Cl hold one setpoint byte per
    // period, period 1 in the low byte.
    public AylaProperty Sch1D1Tm1, Sch1D1Tm2, Sch1D1Ht, Sch1D1Cl;
    /**
     * scheduleValue finds these fields by building the name "Sch1D" + day + suffix, so the 1..7
     * day numbers and the Tm1/Tm2/Ht/Cl suffixes must stay as they are.
     */
    public AylaProperty Sch1D2Tm1, Sch1D2Tm2, Sch1D2Ht, Sch1D2Cl;
    public AylaProperty Sch1D3Tm1, Sch1D3Tm2, Sch1D3Ht, Sch1D3Cl;
    public AylaProperty Sch1D4Tm1, Sch1D4Tm2, Sch1D4Ht, Sch1D4Cl;
    public AylaProperty Sch1D5Tm1, Sch1D5Tm2, Sch1D5Ht, Sch1D5Cl;
    public AylaProperty Sch1D6Tm1, Sch1D6Tm2, Sch1D6Ht, Sch1D6Cl;
    public AylaProperty Sch1D7Tm1, Sch1D7Tm2, Sch1D7Ht, Sch1D7Cl;

    //
    // Alerts, oldest first
    //
    public ArrayList<AylaDatapoint> FaultDatapoints = new ArrayList<>();
    public ArrayList<AylaDatapoint> SysEventDatapoints = new ArrayList<>();

    //
    // Notification triggers; a null application trigger means that channel is off
    //
    public AylaPropertyTriggerApp faultPushAppTrigger;
    /**
     * Set by fetchPropertyTrigger from the fetched apps and by updateApplicationTrigger after a
     * create or delete; getApp and setApp map a channel type to one of these six fields.
     */
    public AylaPropertyTriggerApp faultEmailAppTrigger;
    public AylaPropertyTriggerApp faultSmsAppTrigger;
    public AylaPropertyTriggerApp sysEventPushAppTrigger;
    public AylaPropertyTriggerApp sysEventEmailAppTrigger;
    public AylaPropertyTriggerApp sysEventSmsAppTrigger;
    /**
     * Read by ensurePropertyTrigger, which skips the network fetch once a state is Loaded.
     */
    public TriggerState faultTriggerState = TriggerState.TriggerStateNotLoaded;
    public TriggerState sysEventTriggerState = TriggerState.TriggerStateNotLoaded;
    /**
     * The single property trigger used for Fault; null until it has been fetched or created, and
     * updateApplicationTrigger cannot add channels while it is null.
     */
    private AylaPropertyTrigger faultTrigger;
    private AylaPropertyTrigger sysEventTrigger;

    public UTTStatModel(Context context) {
        super(context);
    }

    //
    // Settings
    //

    private boolean sysStgHas(SysStgEnum bit) {
        // The mask result is tested with > 0 rather than == mask, which works because every mask
        // has one bit. Example: SysStg 0x806 gives Celsius (0x800), Heat (0x002) and Cool (0x004)
        // as true. A missing property or a missing value gives false.
        return SysStg != null && SysStg.getValue() != null && ((Integer) SysStg.getValue() & bit.getValue()) > 0;
    }

    public boolean isCelsiusEnabled() {
        return sysStgHas(SysStgEnum.SysStgIsCelsius);
    }

    public boolean heatEnabled() {
        return sysStgHas(SysStgEnum.SysStgHeat);
    }

    public boolean coolEnabled() {
        return sysStgHas(SysStgEnum.SysStgCool);
    }

    //
    // Picker lists. Temperatures run from the maximum down to the minimum, so the first and last
    // entries are the range ends (ProgramDay.setTempRanges(max, min, ...)). The Celsius lists have
    // the same length and order, so an index picked in one is valid in the other.
    //

    private static int valueOr(AylaProperty property, int fallback) {
        // Falls back when either the property or its value is missing, and casts the value to
        // Integer otherwise.
        return property != null && property.getValue() != null ? (Integer) property.getValue() : fallback;
    }

    private static List<String> range(int max, int min) {
        ArrayList<String> list = new ArrayList<>();
        // Counts down, so the list for max 88, min 50 holds "88" to "50" (39 entries). If min is
        // above max the list is empty.
        for (int value = max; value >= min; value--) {
            list.add("" + value);
        }
        return list;
    }

    private static List<String> inCelsius(List<String> fahrenheit) {
        ArrayList<String> list = new ArrayList<>();
        for (String value : fahrenheit) {
            // Formats with the default locale, so the decimal separator follows the phone's
            // language. Each entry keeps the index of its Fahrenheit source.
            list.add(String.format(Locale.getDefault(), "%.1f", UTTempSetpoint.fahrenheitToCelcius(Integer.parseInt(value))));
        }
        return list;
    }

    /**
     * Defaults (as UTTempSetpoint.initDefaults) apply until the limits are loaded.
     */
    public List<String> heatSetpoints() {
        // These fallbacks apply to each end on its own, so a loaded maximum can be paired with the
        // default minimum.
        return range(valueOr(HtStptMax, 88), valueOr(HtStptMin, 50));
    }

    public List<String> coolSetpoints() {
        return range(valueOr(ClStptMax, 90), valueOr(ClStptMin, 52));
    }

    public List<String> heatSetpointsInCelcius() {
        return inCelsius(heatSetpoints());
    }

    public List<String> coolSetpointsInCelcius() {
        return inCelsius(coolSetpoints());
    }

    /**
     * Humidity setpoints in percent; empty until the device has reported the setpoint.
     */
    public List<String> humidifySetpoints() {
        // Builds a fixed 45 down to 10 range whenever HumStg1 has a value; the value itself is not
        // used to size the list.
        return HumStg1 == null || HumStg1.getValue() == null ? new ArrayList<String>() : range(45, 10);
    }

    public List<String> dehumidifySetpoints() {
        // Fixed 80 down to 40 range, returned only once DHStg1 has a value.
        return DHStg1 == null || DHStg1.getValue() == null ? new ArrayList<String>() : range(80, 40);
    }

    //
    // Property groups (copy settings)
    //

    public ArrayList<String> modeProperties() {
        // Each call returns a new mutable list of property names; callers can change it without
        // affecting later calls.
        return new ArrayList<>(Arrays.asList("UsrMd1"));
    }

    public ArrayList<String> setpointProperties() {
        return new ArrayList<>(Arrays.asList("TmpOvr1", "TmpOvrSt"));
    }

    public ArrayList<String> fanProperties() {
        return new ArrayList<>(Arrays.asList("FanStg1"));
    }

    public ArrayList<String> humidityProperties() {
        return new ArrayList<>(Arrays.asList("HumStg1", "DHStg1"));
    }

    public ArrayList<String> serviceDealerProperties() {
        return new ArrayList<>(Arrays.asList("dlrName", "dlrPhone"));
    }

    public ArrayList<String> notificationProperties() {
        return new ArrayList<>(Arrays.asList("Fault", "SysEvent"));
    }

    //
    // Schedule. Days run 1 (Sunday) to 7, periods 1 to programmingPeriods().
    //

    public int programmingPeriods() {
        // getDay relies on this count: periods 1 and 2 come from Tm1 and periods 3 and 4 from Tm2.
        return 4;
    }

    private int scheduleValue(int day, String suffix) {
        try {
            // Looks up a public field by its composed name; a day outside 1..7 has no such field
            // and returns 0.
            AylaProperty property = (AylaProperty) getClass().getField("Sch1D" + day + suffix).get(this);
            return (Integer) property.getValue();
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return 0;
        }
    }

    public int getDayPeriodHeatTemp(int day, int period) {
        // Takes byte (period - 1) of the Ht value. Example: Ht 0x46454443 gives period 1 = 0x43
        // (67) and period 2 = 0x44 (68).
        return (scheduleValue(day, "Ht") >> ((period - 1) * 8)) & 0xFF;
    }

    public int getDayPeriodCoolTemp(int day, int period) {
        // Same byte layout as the heat setpoints, taken from the Cl value.
        return (scheduleValue(day, "Cl") >> ((period - 1) * 8)) & 0xFF;
    }

    /**
     * Returns the periods of a day at index 1..programmingPeriods(). With includeMidnight, index 0
     * is the midnight column: 00:00 with the setpoints still running from the previous day's last
     * period.
     */
    public ArrayList<ProgramPeriodData> getDay(int day, boolean includeMidnight) {
        ArrayList<ProgramPeriodData> periods = new ArrayList<>();
        int count = programmingPeriods();
        if (includeMidnight) {
            // Sunday (day 1) wraps to day 7, so the midnight entry of Sunday shows Saturday's last
            // period.
            int previousDay = day == 1 ? 7 : day - 1;
            // The midnight entry uses period number 0 and hour 0, minute 0.
            periods.add(new ProgramPeriodData(day, 0, getDayPeriodHeatTemp(previousDay, count),
                    getDayPeriodCoolTemp(previousDay, count), 0, 0));
        }
        for (int period = 1; period <= count; period++) {
            // Periods 1 and 2 come from Tm1, and 3 and 4 from Tm2.
            int time = scheduleValue(day, period <= 2 ? "Tm1" : "Tm2");
            // Odd periods use the upper 16 bits, with the hour above the minute. Example: period 1
            // reads the hour from bits 24..31 and the minute from bits 16..23; period 2 reads bits
            // 8..15 and 0..7.
            int shift = (period % 2 == 1) ? 16 : 0;
            periods.add(new ProgramPeriodData(day, period, getDayPeriodHeatTemp(day, period),
                    getDayPeriodCoolTemp(day, period), (time >> (shift + 8)) & 0xFF, (time >> shift) & 0xFF));
        }
        return periods;
    }

    //
    // Alerts
    //

    /**
     * Loads the Fault and SysEvent history into FaultDatapoints and SysEventDatapoints.
     */
    @SuppressWarnings("unchecked")
    public void getAlerts(AylaHandler handler) {
        // Both histories are fetched at once. results[0] is taken as Fault and results[1] as
        // SysEvent, matching the order they are passed in.
        finish(Promise.all(fetchHistory(Fault), fetchHistory(SysEvent)).then((Object[] results) -> {
            FaultDatapoints = (ArrayList<AylaDatapoint>) results[0];
            SysEventDatapoints = (ArrayList<AylaDatapoint>) results[1];
            return null;
        }), handler);
    }

    private Promise fetchHistory(final AylaProperty property) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                // A property that is not loaded yields an empty history instead of a rejection, so
                // the other history still loads.
                if (property == null) {
                    resolve(new ArrayList<AylaDatapoint>());
                    return;
                }
                property.fetchDatapoints(ALERT_HISTORY_COUNT, null, null, datapoints -> {
                    ArrayList<AylaDatapoint> list = new ArrayList<>(Arrays.asList(datapoints));
                    // Sorts oldest first by creation time, whatever order the service returns.
                    Collections.sort(list, (a, b) -> a.getCreatedAt().compareTo(b.getCreatedAt()));
                    resolve(list);
                }, error -> reject(error));
            }
        });
    }

    /**
     * FaultAck and SysEventAck hold the time (DeviceAlertsFragment.ALERT_DATATAPOINT_FORMAT, UTC)
     * of the last acknowledged alert; that alert and all older ones count as acknowledged.
     */
    public boolean isFaultAck(Date createdAt) {
        return isAck(FaultAck, createdAt);
    }

    public boolean isSysEventAck(Date createdAt) {
        return isAck(SysEventAck, createdAt);
    }

    private static boolean isAck(AylaProperty ack, Date createdAt) {
        // Missing data counts as not acknowledged.
        if (ack == null || ack.getValue() == null || createdAt == null) {
            return false;
        }
        // A new formatter is built on every call. UTC and Locale.US make parsing of the stored
        // value independent of the phone's settings.
        SimpleDateFormat format = new SimpleDateFormat(DeviceAlertsFragment.ALERT_DATATAPOINT_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Both times are cut to whole seconds, so an alert at 12:00:05.700 counts as
            // acknowledged by a stored 12:00:05. A value that cannot be parsed counts as not
            // acknowledged.
            return createdAt.getTime() / 1000 <= format.parse(ack.getValue().toString()).getTime() / 1000;
        } catch (ParseException e) {
            return false;
        }
    }

    //
    // Notification triggers: one "on change" property trigger on Fault and one on SysEvent, each
    // with up to one e-mail, SMS and push application trigger.
    //

    /**
     * Loads both property triggers and their application triggers.
     */
    @Override
    public void getDeviceTriggers(AylaHandler handler) {
        // Fault and SysEvent are fetched at the same time. A property that is not loaded rejects
        // with a string, which reaches the handler's error runnable without setError.
        finish(Promise.all(fetchPropertyTrigger(true), fetchPropertyTrigger(false)), handler);
    }

    /**
     * Creates the notification trigger for Fault or SysEvent.
     */
    public void createTriggerForProperty(final AylaProperty property, final AylaHandler handler) {
        // The new trigger only gets the on-change type; its channels are added later as
        // application triggers.
        AylaPropertyTrigger trigger = new AylaPropertyTrigger();
        trigger.setTriggerType(TRIGGER_TYPE_ON_CHANGE);
        property.createTrigger(trigger, created -> {
            // Any property whose name is not "Fault" is stored as the SysEvent trigger.
            if ("Fault".equals(property.getName())) {
                faultTrigger = created;
            } else {
                sysEventTrigger = created;
            }
            handler.runOnSuccess();
        }, error -> {
            // The error is attached only if the handler has an error runnable, but runOnError is
            // called either way.
            if (handler.getOnError() != null)
                handler.getOnError().setError(error);
            handler.runOnError();
        });
    }

    /**
     * Makes sure the Fault and SysEvent property triggers exist.
     */
    public void updatePropertyTriggers(AylaHandler handler) {
        // Each side fetches and, if needed, creates on its own, so one side can succeed while the
        // other fails.
        finish(Promise.all(ensurePropertyTrigger(true), ensurePropertyTrigger(false)), handler);
    }

    /**
     * A null address removes the channel.
     */
    public void updateFaultEmailApplicationTriggers(String email, AylaHandler handler) {
        // Acts on the cached faultTrigger and faultEmailAppTrigger, so triggers must already be
        // loaded.
        finish(updateApplicationTrigger(true, AylaServiceApp.NotificationType.EMail, email), handler);
    }

    public void updateSysEventEmailApplicationTriggers(String email, AylaHandler handler) {
        finish(updateApplicationTrigger(false, AylaServiceApp.NotificationType.EMail, email), handler);
    }

    public void updateFaultSmsApplicationTriggers(String phoneNumber, AylaHandler handler) {
        finish(updateApplicationTrigger(true, AylaServiceApp.NotificationType.SMS, phoneNumber), handler);
    }

    public void updateSysEventSmsApplicationTriggers(String phoneNumber, AylaHandler handler) {
        finish(updateApplicationTrigger(false, AylaServiceApp.NotificationType.SMS, phoneNumber), handler);
    }

    /**
     * pushOff removes the channel; otherwise it is sent to this phone's registration token.
     */
    public void updateFaultPushApplicationTriggers(boolean pushOff, AylaHandler handler) {
        // The token is fetched first. A null token (push off) makes updateApplicationTrigger
        // remove the push channel.
        finish(pushToken(pushOff).then((Object token) ->
                updateApplicationTrigger(true, AylaServiceApp.NotificationType.FCMPush, (String) token)), handler);
    }

    public void updateSysEventPushApplicationTriggers(boolean pushOff, AylaHandler handler) {
        // Same as the Fault push update, but for the SysEvent trigger.
        finish(pushToken(pushOff).then((Object token) ->
                updateApplicationTrigger(false, AylaServiceApp.NotificationType.FCMPush, (String) token)), handler);
    }

    /**
     * Replaces the device's connection-lost notification with one that has an application
     * trigger for each channel that is on (a null address or number is off). With every channel
     * off, the notification is only removed.
     */
    public Promise updateDeviceNotificationApplicationTriggers(final boolean pushOff, final String email, final String phoneNumber) {
        // Order: get the token, fetch all device notifications, delete every ConnectionLost one,
        // then create the new one. The lambdas below read token from this outer step.
        return pushToken(pushOff).then((Object token) -> new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                device.fetchNotifications(notifications -> resolve(notifications), error -> reject(error));
            }
        }).then((AylaDeviceNotification[] notifications) -> {
            ArrayList<Promise> deletions = new ArrayList<>();
            for (final AylaDeviceNotification notification : notifications) {
                // Only ConnectionLost notifications are deleted; other notification types are left
                // alone.
                if (notification.getNotificationType() == AylaDeviceNotification.NotificationType.ConnectionLost) {
                    deletions.add(new Promise(new Promise.Resolver() {
                        @Override
                        public void run() {
                            device.deleteNotification(notification, response -> resolve(null), error -> reject(error));
                        }
                    }));
                }
            }
            // The deletions run in parallel, and any single failure rejects the whole chain before
            // anything is created.
            return Promise.all(deletions);
        }).then((Object deleted) -> token == null && email == null && phoneNumber == null ? null
                : createConnectionLostNotification((String) token, email, phoneNumber)));
    }

    private Promise createConnectionLostNotification(final String token, final String email, final String phoneNumber) {
        // One message is shared by all channels and is built from the device's product name.
        final String message = device.getProductName() + " lost its connection";
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                AylaDeviceNotification notification = new AylaDeviceNotification();
                notification.setNotificationType(AylaDeviceNotification.NotificationType.ConnectionLost);
                // CONNECTION_LOST_THRESHOLD is passed as the notification threshold.
                notification.setThreshold(CONNECTION_LOST_THRESHOLD);
                device.createNotification(notification, created -> resolve(created), error -> reject(error));
            }
        }).then((final AylaDeviceNotification notification) -> {
            ArrayList<AylaDeviceNotificationApp> apps = new ArrayList<>();
            // A channel gets an app only when its contact is non-null; the caller has already
            // ruled out the case where all three are null.
            if (email != null) {
                AylaDeviceNotificationApp app = new AylaDeviceNotificationApp();
                app.setEmailAddress(email);
                app.configureAsEmail(null, message, null, null);
                apps.add(app);
            }
            if (phoneNumber != null) {
                AylaDeviceNotificationApp app = new AylaDeviceNotificationApp();
                // SMS apps get the fixed country code, and the number is passed through as given.
                app.configureAsSMS(SMS_COUNTRY_CODE, phoneNumber, null, message);
                apps.add(app);
            }
            if (token != null) {
                AylaDeviceNotificationApp app = new AylaDeviceNotificationApp();
                app.configureAsPushFCM(token, message, PUSH_SOUND, null);
                apps.add(app);
            }
            ArrayList<Promise> creations = new ArrayList<>();
            for (final AylaDeviceNotificationApp app : apps) {
                creations.add(new Promise(new Promise.Resolver() {
                    @Override
                    public void run() {
                        // The apps are created in parallel on the notification that was just
                        // created. If one fails, the notification stays, with whichever apps
                        // succeeded.
                        notification.createApp(app, created -> resolve(created), error -> reject(error));
                    }
                }));
            }
            return Promise.all(creations);
        });
    }

    /**
     * Resolves with this phone's push registration token, or null when push is off.
     */
    private static Promise pushToken(boolean pushOff) {
        // With push on, the result comes from PushNotificationService.getRegistrationToken.
        return pushOff ? Promise.resolve(null) : PushNotificationService.getRegistrationToken();
    }

    private Promise fetchPropertyTrigger(final boolean fault) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                AylaProperty property = fault ? Fault : SysEvent;
                if (property == null) {
                    // Rejects with a plain string and not an AylaError, so finish passes no error
                    // object to the handler.
                    reject("Property not loaded");
                    return;
                }
                property.fetchTriggers(triggers -> {
                    // Only the first trigger returned is used; any others are ignored.
                    AylaPropertyTrigger trigger = triggers.length > 0 ? triggers[0] : null;
                    if (fault) {
                        faultTrigger = trigger;
                    } else {
                        sysEventTrigger = trigger;
                    }
                    // Clears every channel field of this property before refilling, so a channel
                    // that is no longer on the server does not stay cached.
                    for (AylaServiceApp.NotificationType type : AylaServiceApp.NotificationType.values()) {
                        setApp(fault, type, null);
                    }
                    // With no trigger on the server, the property still counts as loaded;
                    // ensurePropertyTrigger then creates one.
                    if (trigger == null) {
                        setLoaded(fault);
                        resolve(null);
                        return;
                    }
                    trigger.fetchApps(apps -> {
                        for (AylaPropertyTriggerApp app : apps) {
                            // Each app is stored under its own notification type; a type that
                            // setApp does not handle is dropped.
                            setApp(fault, app.getNotificationType(), app);
                        }
                        setLoaded(fault);
                        resolve(trigger);
                    }, error -> reject(error));
                }, error -> reject(error));
            }
        });
    }

    private void setLoaded(boolean fault) {
        if (fault) {
            faultTriggerState = TriggerState.TriggerStateLoaded;
        } else {
            sysEventTriggerState = TriggerState.TriggerStateLoaded;
        }
    }

    private Promise ensurePropertyTrigger(final boolean fault) {
        TriggerState state = fault ? faultTriggerState : sysEventTriggerState;
        // Skips the network when the triggers were already fetched, and trusts the cached trigger
        // field.
        Promise loaded = state == TriggerState.TriggerStateLoaded ? Promise.resolve(null) : fetchPropertyTrigger(fault);
        // Resolves at once if a trigger exists, and creates one otherwise.
        return loaded.then((Object result) -> (fault ? faultTrigger : sysEventTrigger) != null ? null
                : new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                // Connects createTriggerForProperty's handler callbacks to this promise: success
                // resolves it, and error rejects it with the error the handler received.
                createTriggerForProperty(fault ? Fault : SysEvent, new AylaHandler(null, Looper.getMainLooper())
                        .setOnSuccess(new AylaRunnable() {
                            @Override
                            public void run() {
                                resolve(null);
                            }
                        }).setOnError(new AylaRunnable() {
                            @Override
                            public void run() {
                                reject(getError());
                            }
                        }));
            }
        }));
    }

    /**
     * Keeps the application trigger of one channel in line with contact (e-mail address, phone
     * number or push token; null = channel off): an unchanged one is kept, any other is replaced.
     */
    private Promise updateApplicationTrigger(final boolean fault, final AylaServiceApp.NotificationType type, final String contact) {
        final AylaPropertyTrigger trigger = fault ? faultTrigger : sysEventTrigger;
        final AylaPropertyTriggerApp existing = getApp(fault, type);
        // Same channel and same contact: the existing app is kept and nothing is sent. Example:
        // existing e-mail "a@x" with contact "a@x" resolves with the existing app.
        if (existing != null && contact != null && contact.equals(contactOf(existing, type))) {
            return Promise.resolve(existing);
        }
        if (trigger == null) {
            // Without a property trigger, turning a channel off counts as done, while turning it
            // on rejects.
            return contact == null ? Promise.resolve(null) : Promise.reject("No property trigger");
        }
        // Any existing app whose contact differs, or that is being turned off, is deleted first;
        // its field is cleared only after the delete succeeds.
        Promise removed = existing == null ? Promise.resolve(null) : new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                trigger.deleteApp(existing, response -> {
                    setApp(fault, type, null);
                    resolve(null);
                }, error -> reject(error));
            }
        });
        if (contact == null) {
            // Turning off stops after the delete; nothing is created.
            return removed;
        }
        // The new app is created only after the old one is gone, so a channel never has two apps.
        return removed.then((Object result) -> new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                trigger.createApp(newTriggerApp(type, contact, alertMessage(fault)), created -> {
                    setApp(fault, type, created);
                    resolve(created);
                }, error -> reject(error));
            }
        }));
    }

    private String alertMessage(boolean fault) {
        // The text depends on which property the alert is for; it goes into every channel created
        // for that trigger.
        return device.getProductName() + (fault ? " reported a fault" : " reported a system event");
    }

    private static AylaPropertyTriggerApp newTriggerApp(AylaServiceApp.NotificationType type, String contact, String message) {
        AylaPropertyTriggerApp app = new AylaPropertyTriggerApp();
        // Anything that is not EMail or SMS is set up as an FCM push to the contact, which is then
        // read as a registration token.
        if (type == AylaServiceApp.NotificationType.EMail) {
            app.setEmailAddress(contact);
            app.configureAsEmail(null, message, null, null);
        } else if (type == AylaServiceApp.NotificationType.SMS) {
            app.configureAsSMS(SMS_COUNTRY_CODE, contact, null, message);
        } else {
            // Push apps also carry the application id from Constants.
            app.configureAsPushFCM(Constants.ayla_app_id(), contact, message, PUSH_SOUND, null);
        }
        return app;
    }

    /**
     * Returns the field that newTriggerApp sets for each type, so an unchanged contact can be
     * detected by the check in updateApplicationTrigger.
     */
    private static String contactOf(AylaPropertyTriggerApp app, AylaServiceApp.NotificationType type) {
        if (type == AylaServiceApp.NotificationType.EMail) {
            return app.getEmailAddress();
        } else if (type == AylaServiceApp.NotificationType.SMS) {
            return app.getPhoneNumber();
        }
        return app.getRegistrationId();
    }

    private AylaPropertyTriggerApp getApp(boolean fault, AylaServiceApp.NotificationType type) {
        switch (type) {
            case EMail:
                return fault ? faultEmailAppTrigger : sysEventEmailAppTrigger;
            case SMS:
                return fault ? faultSmsAppTrigger : sysEventSmsAppTrigger;
            case FCMPush:
                return fault ? faultPushAppTrigger : sysEventPushAppTrigger;
            // Types without their own field have no cached app.
            default:
                return null;
        }
    }

    private void setApp(boolean fault, AylaServiceApp.NotificationType type, AylaPropertyTriggerApp app) {
        switch (type) {
            case EMail:
                if (fault) faultEmailAppTrigger = app; else sysEventEmailAppTrigger = app;
                break;
            case SMS:
                if (fault) faultSmsAppTrigger = app; else sysEventSmsAppTrigger = app;
                break;
            case FCMPush:
                if (fault) faultPushAppTrigger = app; else sysEventPushAppTrigger = app;
                break;
            // Types without their own field are ignored when storing.
            default:
                break;
        }
    }

    /**
     * Reports the outcome of promise to handler (an AylaError rejection is handed to its error
     * runnable).
     */
    private static void finish(Promise promise, final AylaHandler handler) {
        // Success ignores the result value. Whatever fulfills the chain, null included, triggers
        // runOnSuccess.
        promise.then((Object result) -> {
            handler.runOnSuccess();
            return null;
        }).fail((Object error) -> {
            // Only an AylaError rejection is passed to the handler; string rejections reach
            // runOnError without an error set.
            if (error instanceof AylaError && handler.getOnError() != null)
                handler.getOnError().setError((AylaError) error);
            // exec() is called last, after both the success and failure steps are attached.
            handler.runOnError();
            return null;
        }).exec();
    }
}
