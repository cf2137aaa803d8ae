/*
 * Copies selected properties from one source device to one or more target devices, optionally
 * copying their current values (as new datapoints) and their triggers with attached notification
 * apps. Work runs as one chain of promise stages. First the named properties are fetched on every
 * device. Then triggers and their apps are read and gathered into private wrapper objects, and the
 * copy and delete calls run. Last, device notifications are read, copied and deleted in the same
 * way. A failure at any stage rejects the returned promise, and the later stages then do not run.
 */
package com.mitenia.aylasdk;

import com.rensadex.Onyx.Promise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class responsible for handling copy properties from one device or list of device to another
 * device or list of devices
 */
public class AylaDeviceCopyWrapper {

    /**
     * Bit flags meant to be combined with OR. A value of 3 selects both values and triggers. A
     * value of 1 copies values only, so every trigger and notification stage is skipped.
     */
    public final static int COPY_PROPERTY_VALUES = 1;
    public final static int COPY_PROPERTY_TRIGGERS = 2;
    /**
     * Source device: properties, triggers and notifications are read from it and written to the
     * targets.
     */
    private AylaDevice mDevice;

    public AylaDeviceCopyWrapper(AylaDevice device) {
        mDevice = device;
    }

    public AylaDevice getDevice() {
        return mDevice;
    }

    /**
     * Method to copy properties from current device to another device
     *
     * @param properties   properties name that should be fetched.
     * @param targetDevice device that we aiming to copy properties to
     * @param flags        can be COPY_PROPERTY_VALUES and/or COPY_PROPERTY_TRIGGERS
     * @return Promise
     */
    public Promise copyProperties(String[] properties, AylaDevice targetDevice, int flags) {
        // Wraps the single target in a list so the one-target case uses the same chain as the
        // many-target overload.
        ArrayList<AylaDevice> targetDevices = new ArrayList<>();
        targetDevices.add(targetDevice);
        return copyProperties(properties, targetDevices, flags);
    }

    /**
     * Method to copy properties from current device to other device list
     *
     * @param properties    properties name that should be fetched.
     * @param targetDevices devices list that we aiming to copy properties to
     * @param flags         can be COPY_PROPERTY_VALUES and/or COPY_PROPERTY_TRIGGERS
     * @return Promise
     */
    private Promise copyProperties(final String[] properties, final ArrayList<AylaDevice> targetDevices, final int flags) {
        // All fetches start in parallel; Promise.all waits for every one to finish, and a single
        // rejection rejects the whole chain.
        ArrayList<Promise> promises = new ArrayList<>();

        // The fetched lists are not used by the next stage; it only relies on getProperty(n) being
        // able to find each named property on each device afterwards.
        promises.add(getProperties(mDevice, Arrays.asList(properties))); //Source
        for (AylaDevice d : targetDevices) { //Target
            promises.add(getProperties(d, Arrays.asList(properties)));
        }

        // The stages must stay in this order: triggers must be read before the copy and delete
        // step, which works only on the wrappers read here.
        return Promise.all(promises)
                .then(new Promise.Runnable<Object>() { //Get Triggers from Source and Target Properties
                    @Override
                    public Object run(Object o) {
                        // Without the trigger flag an empty array is passed on, so the next
                        // stage's flattenArray yields no wrappers and only values are copied.
                        if ((flags & COPY_PROPERTY_TRIGGERS) == 0) {
                            return Promise.resolve(new Object[0]);
                        }

                        // Each getTriggers promise resolves to an array holding its property's
                        // wrapper once per trigger. With one name, one target, two source triggers
                        // and one target trigger, the result is [[Ws, Ws], [Wt]].
                        ArrayList<Promise> promises = new ArrayList<>();
                        for (String n : properties) {
                            // Targets' triggers are fetched as well, because the next step deletes
                            // them. A target lacking the property is skipped here; the next step
                            // rejects the copy for it.
                            promises.add(getTriggers(mDevice.getProperty(n)));
                            int targetSize = targetDevices.size();
                            for (int i = 0; i < targetSize; i++) {
                                // getProperty is called again inside the loop rather than cached,
                                // so it reads the same device state that the next stage reads.
                                if (targetDevices.get(i).getProperty(n) != null) {
                                    promises.add(getTriggers(targetDevices.get(i).getProperty(n)));
                                }
                            }
                        }

                        return Promise.all(promises);
                    }
                })
                .then(new Promise.Runnable<Object[]>() { //Copy Values and Triggers from Source to Target Properties
                    @Override
                    public Object run(Object[] array) {
                        // Duplicates are removed, so the example above gives [Ws, Wt]. Properties
                        // without triggers resolved to empty arrays and are absent from the list.
                        ArrayList<AylaPropertyWrapper> propertyWrappers = flattenArray(array);
                        ArrayList<Promise> copyPropertyPromises = new ArrayList<>();

                        // Mutable copy of the requested names, used as a membership check for each
                        // source property's name.
                        ArrayList<String> deviceProperties = new ArrayList<>(Arrays.asList(properties));

                        for (String n : properties) {
                            AylaProperty sourceProperty = mDevice.getProperty(n);
                            // sourceProperty is dereferenced here, so each requested name must
                            // exist on the source device after the fetch stage.
                            if (deviceProperties.contains(sourceProperty.name)) {

                                for (AylaDevice d : targetDevices) { //Target Devices List
                                    AylaProperty targetProperty = d.getProperty(n);

                                    // Returning a rejection here abandons the whole stage: copy
                                    // promises already collected for earlier targets have started
                                    // but are not awaited.
                                    if (targetProperty == null) {
                                        return Promise.reject("Target property '" + sourceProperty.name + "' not found in target device '" + d.productName + "' for copy.");
                                    }

                                    // The source value is written to the target as a new
                                    // datapoint; the promise resolves with the target property.
                                    if ((flags & COPY_PROPERTY_VALUES) > 0) {
                                        copyPropertyPromises.add(createDatapoint(targetProperty, sourceProperty.getValue()));
                                    }

                                    // Each wrapper is matched against both sides. Source wrappers
                                    // are copied onto this target, and wrappers of this target's
                                    // own property have their fetched triggers deleted. Copies and
                                    // deletions run in parallel. Deletion uses only the trigger
                                    // objects fetched earlier, so the newly created copies are not
                                    // removed.
                                    if ((flags & COPY_PROPERTY_TRIGGERS) > 0) {
                                        for (AylaPropertyWrapper w : propertyWrappers) {
                                            if (sourceProperty.equals(w.property)) {
                                                for (AylaPropertyTriggerWrapper t : w.propertyTriggers) {
                                                    copyPropertyPromises.add(copyTrigger(t, targetProperty));
                                                }
                                            } else if (targetProperty.equals(w.property)) {
                                                for (AylaPropertyTriggerWrapper t : w.propertyTriggers) {
                                                    copyPropertyPromises.add(destroyTrigger(t.propertyTrigger, targetProperty));
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }

                        // Resolves once every datapoint, trigger copy and trigger deletion has
                        // finished; any single failure rejects the chain.
                        return Promise.all(copyPropertyPromises);
                    }
                })
                .then(new Promise.Runnable<Object>() { //Get Notifications from Source and Target Devices
                    @Override
                    public Object run(Object o) {
                        // Skips reading notifications when only values are copied.
                        if ((flags & COPY_PROPERTY_TRIGGERS) == 0) {
                            return Promise.all(Promise.resolve(new Object[0]));
                        }

                        // getDeviceNotifications resolves each device to an array holding its
                        // wrapper once per notification, or an empty array when it has none.
                        ArrayList<Promise> deviceNotificationPromises = new ArrayList<>();
                        deviceNotificationPromises.add(getDeviceNotifications(mDevice)); //Source Device
                        for (AylaDevice trg : targetDevices) {
                            deviceNotificationPromises.add(getDeviceNotifications(trg)); //Target Device
                        }

                        return Promise.all(deviceNotificationPromises);
                    }
                })
                .then(new Promise.Runnable<Object[]>() { //Copy Notifications from Source to Target App and Notifications
                    @Override
                    public Object run(Object[] array) {
                        // Deduplicates the repeated device wrappers, leaving at most one wrapper
                        // for each device that has notifications.
                        ArrayList<AylaDeviceNotificationWrapper> deviceNotificationWrappers = flattenArray(array);
                        ArrayList<Promise> deviceNotificationTriggerPromises = new ArrayList<>();

                        if ((flags & COPY_PROPERTY_TRIGGERS) == 0) {
                            return Promise.all(Promise.resolve(new Object[0]));
                        }

                        //Copy source notifications to the targets, delete the targets' existing ones
                        for (AylaDeviceNotificationWrapper w : deviceNotificationWrappers) {
                            // Every trigger in every wrapper is handled: source triggers are
                            // copied to each target, and all others are deleted from the device
                            // they were read from.
                            for (AylaDeviceNotificationTriggerWrapper t : w.triggers) {
                                // A wrapper counts as the source when its device equals mDevice;
                                // any other wrapper is treated as a target.
                                if (mDevice.equals(w.device)) { //Check if Source Device
                                    for (AylaDevice d : targetDevices) {
                                        deviceNotificationTriggerPromises.add(copyDeviceNotificationTrigger(t, d));
                                    }
                                } else {
                                    // Only notifications read before this stage are deleted, so
                                    // the copies created in this same loop are kept.
                                    deviceNotificationTriggerPromises.add(destroyDeviceNotificationTrigger(t.trigger, w.device));
                                }
                            }
                        }

                        // The final result is the array of created or deleted notification
                        // results; a single failure rejects the whole copy.
                        return Promise.all(deviceNotificationTriggerPromises);
                    }
                });
    }

    /**
     * Each element must itself be an array of T; the cast is unchecked. Order of first appearance
     * is kept.
     */
    private <T> ArrayList<T> flattenArray(Object[] objects) {
        ArrayList<T> result = new ArrayList<>();
        for (Object o : objects) {
            // The same wrapper is resolved once per trigger; keep it only once
            for (T item : (T[]) o) {
                // contains relies on equals. The wrapper classes shown define no equals, so
                // identical instances are merged and separate instances are kept.
                if (!result.contains(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Fetch the named properties of a device and resolve with the device's properties.
     *
     * @param device     device whose properties are fetched
     * @param properties names of the properties to fetch
     * @return Promise
     */
    private Promise getProperties(final AylaDevice device, final List<String> properties) {
        // Resolves with every property the device holds after the fetch, not only the requested
        // names.
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                device.fetchProperties(properties.toArray(new String[properties.size()]),
                        list -> resolve(device.getProperties()), (error) -> reject(error));
            }
        });
    }

    /**
     * Resolves with the property that was written to, not with the created datapoint.
     */
    private Promise createDatapoint(AylaProperty property, Object object) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                property.createDatapoint(object, null,
                        datapoint -> resolve(property),
                        error -> reject(error));
            }
        });
    }

    /**
     * Two-step read: first the property's triggers are wrapped, then the apps of each trigger are
     * fetched into its wrapper.
     */
    private Promise getTriggers(final AylaProperty property) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                // The wrapper is built once per property and shared by all of its trigger
                // wrappers.
                property.fetchTriggers(triggers -> {
                    AylaPropertyWrapper w = new AylaPropertyWrapper();
                    w.property = property;
                    for (AylaPropertyTrigger t : triggers) {
                        AylaPropertyTriggerWrapper triggerW = new AylaPropertyTriggerWrapper();
                        triggerW.propertyTrigger = t;
                        w.propertyTriggers.add(triggerW);
                    }
                    resolve(w);
                }, error -> reject(error));
            }
        }).then(new Promise.Runnable<AylaPropertyWrapper>() {
            @Override
            public Object run(AylaPropertyWrapper propertyWrapper) {
                ArrayList<Promise> promises = new ArrayList<>();
                // An empty trigger list makes Promise.all resolve to an empty array, so the
                // property wrapper drops out of the result entirely.
                for (AylaPropertyTriggerWrapper t : propertyWrapper.propertyTriggers) {
                    promises.add(getApplicationTriggers(t, propertyWrapper));
                }
                return Promise.all(promises);
            }
        });
    }

    /**
     * Fills the trigger wrapper's app list in place and resolves with the enclosing property
     * wrapper. This resolved value is why getTriggers yields one copy of the wrapper per trigger.
     */
    private Promise getApplicationTriggers(final AylaPropertyTriggerWrapper propertyTriggerWrapper, final AylaPropertyWrapper propertyWrapper) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                // Apps are appended to the list. Fetching the same trigger wrapper twice would
                // duplicate them.
                propertyTriggerWrapper.propertyTrigger.fetchApps(apps -> {
                    propertyTriggerWrapper.applicationTriggers.addAll(Arrays.asList(apps));
                    resolve(propertyWrapper);
                }, error -> {
                    reject(error);
                });
            }
        });
    }

    /**
     * Creates a new trigger on the target property, then recreates the source trigger's apps under
     * the trigger the service returned.
     */
    private Promise copyTrigger(final AylaPropertyTriggerWrapper srcPropertyTriggerWrapper, final AylaProperty targetProperty) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                // Only trigger type, compare type and value are carried over; other fields of the
                // source trigger are not set on the new one.
                AylaPropertyTrigger trigger = new AylaPropertyTrigger();
                trigger.setTriggerType(srcPropertyTriggerWrapper.propertyTrigger.getTriggerType());
                trigger.setCompareType(srcPropertyTriggerWrapper.propertyTrigger.getCompareType());
                trigger.setValue(srcPropertyTriggerWrapper.propertyTrigger.getValue());
                targetProperty.createTrigger(trigger, cTrigger -> resolve(cTrigger), error -> reject(error));
            }
        }).then(new Promise.Runnable<AylaPropertyTrigger>() {
            @Override
            public Object run(AylaPropertyTrigger trigger) {
                // Apps must be attached to the created trigger returned by createTrigger, not to
                // the local object built above.
                ArrayList<Promise> appPromises = new ArrayList<>();
                for (AylaPropertyTriggerApp app : srcPropertyTriggerWrapper.applicationTriggers) {
                    appPromises.add(copyAppTrigger(app, trigger));
                }
                return Promise.all(appPromises);
            }
        });
    }

    /**
     * Rebuilds an app on the target trigger from the source app's settings, choosing the
     * configuration by notification type.
     */
    private Promise copyAppTrigger(final AylaPropertyTriggerApp srcAppTrigger, final AylaPropertyTrigger targetPropertyTrigger) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                AylaPropertyTriggerApp app = new AylaPropertyTriggerApp();
                // SMS apps are configured from country code, phone number, username and message.
                if (srcAppTrigger.getNotificationType() == AylaServiceApp.NotificationType.SMS) {
                    app.configureAsSMS(srcAppTrigger.getCountryCode(),
                            srcAppTrigger.getPhoneNumber(),
                            srcAppTrigger.getUsername(),
                            srcAppTrigger.getMessage());
                } else if (srcAppTrigger.getNotificationType() == AylaServiceApp.NotificationType.EMail) {
                    // The address is set separately, and configureAsEmail receives null as its
                    // first argument.
                    app.setEmailAddress(srcAppTrigger.getEmailAddress());
                    app.configureAsEmail(null,
                            srcAppTrigger.getMessage(),
                            srcAppTrigger.getUsername(),
                            srcAppTrigger.getEmailTemplate());
                } else if (srcAppTrigger.getNotificationType() == AylaServiceApp.NotificationType.FCMPush) {
                    // The property-trigger push variant passes the source applicationId ahead of
                    // the registration id.
                    app.configureAsPushFCM(srcAppTrigger.applicationId,
                            srcAppTrigger.getRegistrationId(),
                            srcAppTrigger.getMessage(),
                            srcAppTrigger.getPushSound(),
                            srcAppTrigger.getPushMdata());
                } else if (srcAppTrigger.getNotificationType() == AylaServiceApp.NotificationType.BaiduPush) {
                    app.configureAsPushBaidu(srcAppTrigger.applicationId,
                            srcAppTrigger.getChannelId(),
                            srcAppTrigger.getMessage(),
                            srcAppTrigger.getPushSound(),
                            srcAppTrigger.getPushMdata());
                } else {
                    // Unsupported types reject immediately; the return keeps createApp from
                    // running after the rejection.
                    reject("Invalid application trigger type");
                    return;
                }

                targetPropertyTrigger.createApp(app, cApp -> resolve(cApp), error -> reject(error));
            }
        });
    }

    /**
     * Resolves with the property once the given trigger has been deleted from it.
     */
    private Promise destroyTrigger(final AylaPropertyTrigger trigger, final AylaProperty property) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                property.deleteTrigger(trigger,
                        response -> resolve(property),
                        error -> reject(error));
            }
        });
    }

    /**
     * Reads all notifications of a device, wraps them under one device wrapper, then fetches each
     * notification's apps.
     */
    private Promise getDeviceNotifications(final AylaDevice device) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                device.fetchNotifications(notifications -> resolve(notifications), error -> reject(error));
            }
        }).then(new Promise.Runnable<AylaDeviceNotification[]>() {
            @Override
            public Object run(AylaDeviceNotification[] notifications) {
                // One wrapper per device. Every per-notification promise below resolves with this
                // same object.
                AylaDeviceNotificationWrapper w = new AylaDeviceNotificationWrapper();
                w.device = device;
                ArrayList<Promise> deviceNotificationTriggerApplicationPromises = new ArrayList<>();
                // With no notifications the promise list is empty, so this resolves to an empty
                // array and the device adds nothing to the final stage.
                for (AylaDeviceNotification n : notifications) {
                    AylaDeviceNotificationTriggerWrapper triggerWrapper = new AylaDeviceNotificationTriggerWrapper();
                    triggerWrapper.trigger = n;
                    w.triggers.add(triggerWrapper);
                    deviceNotificationTriggerApplicationPromises.add(getDeviceNotificationTriggerApplications(w, triggerWrapper));
                }
                return Promise.all(deviceNotificationTriggerApplicationPromises);
            }
        });
    }

    /**
     * Appends the notification's apps to its trigger wrapper and resolves with the device wrapper
     * rather than the trigger wrapper.
     */
    private Promise getDeviceNotificationTriggerApplications(final AylaDeviceNotificationWrapper wrapper, final AylaDeviceNotificationTriggerWrapper triggerWrapper) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                triggerWrapper.trigger.fetchApps(apps -> {
                    triggerWrapper.applicationTriggers.addAll(Arrays.asList(apps));
                    resolve(wrapper);
                }, error -> reject(error));
            }
        });
    }

    /**
     * Creates a matching notification on the target device, then copies the source notification's
     * apps onto the created one.
     */
    private Promise copyDeviceNotificationTrigger(final AylaDeviceNotificationTriggerWrapper srcTriggerWrapper, final AylaDevice targetDevice) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                // Only notification type and threshold are copied from the source notification.
                AylaDeviceNotification ntf = new AylaDeviceNotification();
                ntf.setNotificationType(srcTriggerWrapper.trigger.getNotificationType());
                ntf.setThreshold(srcTriggerWrapper.trigger.getThreshold());
                targetDevice.createNotification(ntf,
                        cNotification -> resolve(cNotification),
                        error -> reject(error));
            }
        }).then(new Promise.Runnable<AylaDeviceNotification>() {
            @Override
            public Object run(AylaDeviceNotification notification) {
                ArrayList<Promise> copyDeviceNotificationAppTriggerPromises = new ArrayList<>();
                // Apps are created on the notification returned by the service, which is the one
                // stored on the target device.
                for (AylaDeviceNotificationApp app : srcTriggerWrapper.applicationTriggers) {
                    copyDeviceNotificationAppTriggerPromises.add(copyDeviceNotificationAppTrigger(app, notification));
                }
                return Promise.all(copyDeviceNotificationAppTriggerPromises);
            }
        });
    }

    /**
     * Same type-by-type rebuild as copyAppTrigger, but for apps attached to device notifications.
     */
    private Promise copyDeviceNotificationAppTrigger(final AylaDeviceNotificationApp srcAppTrigger, final AylaDeviceNotification targetNotificationTrigger) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                AylaDeviceNotificationApp app = new AylaDeviceNotificationApp();

                if (srcAppTrigger.getNotificationType() == AylaServiceApp.NotificationType.SMS) {
                    app.configureAsSMS(srcAppTrigger.getCountryCode(),
                            srcAppTrigger.getPhoneNumber(),
                            srcAppTrigger.getUsername(),
                            srcAppTrigger.getMessage());
                } else if (srcAppTrigger.getNotificationType() == AylaServiceApp.NotificationType.EMail) {
                    app.setEmailAddress(srcAppTrigger.getEmailAddress());
                    app.configureAsEmail(null,
                            srcAppTrigger.getMessage(),
                            srcAppTrigger.getUsername(),
                            srcAppTrigger.getEmailTemplate());
                } else if (srcAppTrigger.getNotificationType() == AylaServiceApp.NotificationType.FCMPush) {
                    // This FCM variant is called without an application id, unlike the
                    // property-trigger copy.
                    app.configureAsPushFCM(srcAppTrigger.getRegistrationId(),
                            srcAppTrigger.getMessage(),
                            srcAppTrigger.getPushSound(),
                            srcAppTrigger.getPushMdata());
                } else if (srcAppTrigger.getNotificationType() == AylaServiceApp.NotificationType.BaiduPush) {
                    app.configureAsPushBaidu(srcAppTrigger.applicationId,
                            srcAppTrigger.getChannelId(),
                            srcAppTrigger.getMessage(),
                            srcAppTrigger.getPushSound(),
                            srcAppTrigger.getPushMdata());
                } else {
                    // Rejects and returns so no app is created for an unsupported notification
                    // type.
                    reject("Invalid application trigger type");
                    return;
                }

                targetNotificationTrigger.createApp(app,
                        cApp -> resolve(cApp),
                        error -> reject(error));

            }
        });
    }

    /**
     * Deletes a notification from the given device and resolves with the service response.
     */
    private Promise destroyDeviceNotificationTrigger(final AylaDeviceNotification notification, final AylaDevice device) {
        return new Promise(new Promise.Resolver() {
            @Override
            public void run() {
                device.deleteNotification(notification, response -> resolve(response), error -> reject(error));
            }
        });
    }

    /**
     * Groups a property with its fetched triggers so the copy stage can match wrappers by
     * property.
     */
    private static class AylaPropertyWrapper {
        private AylaProperty property;
        private ArrayList<AylaPropertyTriggerWrapper> propertyTriggers = new ArrayList<>();
    }

    /**
     * Pairs a fetched trigger with the apps attached to it, filled by getApplicationTriggers.
     */
    private static class AylaPropertyTriggerWrapper {
        private AylaPropertyTrigger propertyTrigger;
        private ArrayList<AylaPropertyTriggerApp> applicationTriggers = new ArrayList<>();
    }

    /**
     * Groups a device with its fetched notifications; the device field decides whether triggers
     * are copied or deleted.
     */
    private static class AylaDeviceNotificationWrapper {
        private AylaDevice device;
        private ArrayList<AylaDeviceNotificationTriggerWrapper> triggers = new ArrayList<>();
    }

    /**
     * Pairs a fetched notification with its apps, filled by
     * getDeviceNotificationTriggerApplications.
     */
    private static class AylaDeviceNotificationTriggerWrapper {
        AylaDeviceNotification trigger;
        ArrayList<AylaDeviceNotificationApp> applicationTriggers = new ArrayList<>();
    }
}
