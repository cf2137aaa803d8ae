/*
 * Drives AylaDeviceCopyWrapper.copyProperties between two devices on a signed-in test app. Before
 * each test, the source and target are looked up by serial number. Each test builds triggers, apps
 * or notifications through the device API, runs a copy with a flag, and then reads the target
 * back. rejection turns the copy's promise into a failure message, or null on success, which lets
 * every check run in order.
 */
package com.mitenia.aylasdk;

import com.mitenia.aylasdk.error.AylaError;
import com.rensadex.Onyx.Promise;
import com.zendara.Connect.AppDriver;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * What AylaDeviceCopyWrapper copies from Living Room to Upstairs for each flag: values, or
 * property triggers with their apps and the device's notifications (replacing the target's own).
 */
public class AylaDeviceCopyWrapperTest extends AppDriver {
    /**
     * Looked up again before each test, so no test sees another's devices.
     */
    private AylaDevice source, target;

    @Before
    public void signIn() {
        startSignedIn();
        source = device("AC000W000000101");
        target = device("AC000W000000102");
    }

    @Test
    public void valuesFlagCopiesValuesButNoTriggers() {
        // A trigger on the source shows that the values flag leaves triggers alone.
        addTrigger(source, "Fault", "on_change");
        copy(AylaDeviceCopyWrapper.COPY_PROPERTY_VALUES, "UsrMd1", "Fault");

        assertEquals(3, value(target, "UsrMd1"));
        // Fault ends empty on the target, while in the triggers test the target keeps its own
        // text, so the source's value was written over it.
        assertEquals("", value(target, "Fault"));
        assertEquals(0, triggers(target, "Fault").length);
    }

    @Test
    public void noFlagCopiesNothing() {
        addTrigger(source, "Fault", "on_change");
        // Flags of 0 select nothing, so UsrMd1 on the target keeps its own value of 2.
        copy(0, "UsrMd1", "Fault");

        assertEquals(2, value(target, "UsrMd1"));
        assertEquals(0, triggers(target, "Fault").length);
    }

    @Test
    public void triggersFlagReplacesTargetTriggersAndNotifications() {
        AylaPropertyTrigger trigger = addTrigger(source, "Fault", "compare_absolute");
        AylaPropertyTriggerApp sms = new AylaPropertyTriggerApp();
        // One app of each kind describe tells apart: SMS, email and push.
        sms.configureAsSMS("1", "5550100", "Alex", "Fault");
        AylaPropertyTriggerApp mail = new AylaPropertyTriggerApp();
        mail.setEmailAddress("alex.morgan@example.com");
        mail.configureAsEmail(null, "Fault", "Alex", null);
        AylaPropertyTriggerApp push = new AylaPropertyTriggerApp();
        push.configureAsPushFCM("app-1", "reg-1", "Fault", "chime", null);
        for (AylaPropertyTriggerApp app : Arrays.asList(sms, mail, push)) {
            // The apps are created in this order, and the copied trigger must list them in the
            // same order.
            await(p -> trigger.createApp(app, p::resolve, p::reject));
        }
        AylaDeviceNotification lost = addNotification(source, AylaDeviceNotification.NotificationType.ConnectionLost);
        AylaDeviceNotificationApp notificationPush = new AylaDeviceNotificationApp();
        notificationPush.configureAsPushFCM("reg-2", "Lost", "chime", null);
        await(p -> lost.createApp(notificationPush, p::resolve, p::reject));
        // The target gets its own trigger and notification, which the copy must replace rather
        // than add to.
        addTrigger(target, "Fault", "on_change");
        addNotification(target, AylaDeviceNotification.NotificationType.IPChange);

        copy(AylaDeviceCopyWrapper.COPY_PROPERTY_TRIGGERS, "Fault");

        // The triggers flag leaves the target's property value untouched.
        assertEquals("INDOOR TEMP TOO HIGH", value(target, "Fault"));
        AylaPropertyTrigger[] copied = triggers(target, "Fault");
        // A single trigger shows that the target's on_change trigger was removed.
        assertEquals(1, copied.length);
        assertEquals("compare_absolute", copied[0].getTriggerType());
        // The compare type and value are the ones addTrigger sets on every trigger.
        assertEquals("==", copied[0].getCompareType());
        assertEquals("1", copied[0].getValue());
        AylaPropertyTriggerApp[] apps = (AylaPropertyTriggerApp[]) await(p -> copied[0].fetchApps(p::resolve, p::reject));
        assertEquals("[SMS 5550100, EMail alex.morgan@example.com, FCMPush reg-1]", describe(apps));

        AylaDeviceNotification[] notifications = notifications(target);
        // The target's IPChange notification is gone, and the source's ConnectionLost one has
        // arrived with its threshold of 300.
        assertEquals(1, notifications.length);
        assertEquals(AylaDeviceNotification.NotificationType.ConnectionLost, notifications[0].getNotificationType());
        assertEquals(300, notifications[0].getThreshold());
        AylaDeviceNotificationApp[] notificationApps = (AylaDeviceNotificationApp[])
                await(p -> notifications[0].fetchApps(p::resolve, p::reject));
        assertEquals("[FCMPush reg-2]", describe(notificationApps));
        // The source keeps its own trigger and notification after the copy.
        assertEquals(1, triggers(source, "Fault").length);
        assertEquals(1, notifications(source).length);
    }

    @Test
    public void appOfUnknownTypeFailsTheCopy() {
        AylaPropertyTrigger trigger = addTrigger(source, "Fault", "on_change");
        // An app created without any configure call has no type, and copying it fails with this
        // message.
        await(p -> trigger.createApp(new AylaPropertyTriggerApp(), p::resolve, p::reject));

        assertEquals("Invalid application trigger type", rejection(
                new AylaDeviceCopyWrapper(source).copyProperties(new String[]{"Fault"}, target,
                        AylaDeviceCopyWrapper.COPY_PROPERTY_TRIGGERS)));
    }

    @Test
    public void unknownPropertyFailsTheCopyBeforeAnyWrite() {
        // The unknown name comes second, and UsrMd1 before it must stay unwritten, so every name
        // is checked before the first write.
        Object reason = rejection(new AylaDeviceCopyWrapper(source).copyProperties(
                new String[]{"UsrMd1", "NoSuchProperty"}, target, AylaDeviceCopyWrapper.COPY_PROPERTY_VALUES));

        assertTrue(reason != null);
        assertEquals(2, value(target, "UsrMd1"));
    }

    @Test
    public void targetLackingAPropertyFailsTheTriggerCopyWithItsMessage() {
        // The property exists only on the source, so the copy fails with a message naming the
        // property and the target.
        source.cloud().props.put("Extra", new StubCloud.Prop());

        assertEquals("Target property 'Extra' not found in target device 'Upstairs' for copy.", rejection(
                new AylaDeviceCopyWrapper(source).copyProperties(new String[]{"Extra"}, target,
                        AylaDeviceCopyWrapper.COPY_PROPERTY_TRIGGERS)));
    }

    // --- helpers ---

    private void copy(int flags, String... properties) {
        // A null rejection means the copy's promise did not fail.
        assertEquals(null, rejection(new AylaDeviceCopyWrapper(source).copyProperties(properties, target, flags)));
    }

    /** Each app's type and where it goes. */
    private static String describe(AylaServiceApp[] apps) {
        List<String> list = new ArrayList<>();
        for (AylaServiceApp app : apps) {
            AylaServiceApp.NotificationType type = app.getNotificationType();
            // The destination depends on the type: a phone number for SMS, an address for email,
            // and a registration id for anything else.
            list.add(type + " " + (type == AylaServiceApp.NotificationType.SMS ? app.getPhoneNumber()
                    : type == AylaServiceApp.NotificationType.EMail ? app.getEmailAddress() : app.getRegistrationId()));
        }
        return list.toString();
    }

    private static Object rejection(Promise promise) {
        Object[] result = new Object[1];
        // The failure handler stores the error, and the result is read only after idle().
        promise.fail(error -> result[0] = error).exec();
        idle();
        // An AylaError is reduced to its message so tests can compare strings; any other failure
        // value is returned as it is.
        return result[0] instanceof AylaError ? ((AylaError) result[0]).getMessage() : result[0];
    }

    private static AylaPropertyTrigger addTrigger(AylaDevice device, String property, String type) {
        value(device, property);
        AylaPropertyTrigger trigger = new AylaPropertyTrigger();
        trigger.setTriggerType(type);
        // Every test trigger uses == and "1", which the triggers test checks on the copy.
        trigger.setCompareType("==");
        trigger.setValue("1");
        return (AylaPropertyTrigger) await(p -> device.getProperty(property).createTrigger(trigger, p::resolve, p::reject));
    }

    private static AylaDeviceNotification addNotification(AylaDevice device, AylaDeviceNotification.NotificationType type) {
        AylaDeviceNotification notification = new AylaDeviceNotification();
        notification.setNotificationType(type);
        // A threshold of 300 is set on every test notification, and the triggers test expects it
        // on the copy.
        notification.setThreshold(300);
        return (AylaDeviceNotification) await(p -> device.createNotification(notification, p::resolve, p::reject));
    }

    private static AylaDeviceNotification[] notifications(AylaDevice device) {
        return (AylaDeviceNotification[]) await(p -> device.fetchNotifications(p::resolve, p::reject));
    }
}
