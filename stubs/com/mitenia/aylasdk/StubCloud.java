// Stand-in for the cloud service behind the SDK (sign-in service, device service, setup of new
// thermostats), kept in memory. Not a class of the real SDK.
package com.mitenia.aylasdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mitenia.aylasdk.error.AylaError;
import com.mitenia.aylasdk.error.AylaError.ErrorType;
import com.mitenia.aylasdk.error.ErrorListener;
import com.mitenia.aylasdk.setup.AylaRegistrationCandidate;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The cloud: accounts, devices with their properties, triggers, notifications, groups and
 * addresses, and thermostats waiting to be set up. Its starting world is world.json (next to this
 * class); {@link #reset()} reloads it (MiteNia.initialize does so for each new settings object,
 * i.e. each start of the app). E-mails are written to the log and kept for {@link #sentMails()}.
 */
public final class StubCloud {
    private static final String TAG = "StubCloud";
    private static final String LINK_BASE = "https://connect.example.com/";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static World sWorld;
    private static final List<Mail> sMails = new ArrayList<>();
    private static final Map<String, String> sAccessTokens = new HashMap<>();
    private static int sNextId;

    private StubCloud() {
    }

    /**
     * An e-mail the service sent; link is the address the user is asked to open.
     */
    public static final class Mail {
        public final String to, subject, text, link;

        Mail(String to, String subject, String text, String link) {
            this.to = to;
            this.subject = subject;
            this.text = text;
            this.link = link;
        }
    }

    /** Work done by the cloud or the device for a call; throws AylaError to fail it. */
    public interface Work<T> {
        T run();
    }

    // World data, as in world.json
    static final class World {
        List<Account> accounts;
        Map<String, JsonElement> thermostat_properties;
        List<Device> devices;
        List<Group> groups;
        List<Device> setup_devices;
        List<Net> phone_networks;
    }

    static final class Account {
        String email, password, firstname, lastname, country;
        boolean confirmed;
        String confirmToken, resetToken;
    }

    static final class Device {
        Integer key;
        String dsn, product_name, oem_model, product_class, connection_status, owner;
        Map<String, String> shares;
        Map<String, JsonElement> properties;
        Map<String, List<Hist>> history;
        AylaDeviceAddress address;
        String ap_ssid;
        List<Net> networks;
        transient Map<String, Prop> props = new LinkedHashMap<>();
        transient List<AylaDeviceNotification> notifications = new ArrayList<>();
        transient String checkedInToken;
    }

    static final class Hist {
        String value, at;
    }

    /** A Wi-Fi network (password only for those a thermostat can join). */
    public static final class Net {
        public String ssid, security, password;
        public int signal;
    }

    static final class Group {
        String key, owner, name;
        List<Integer> devices;
    }

    /** A property as the cloud keeps it. */
    static final class Prop {
        Object value;
        Date updatedAt;
        final List<AylaDatapoint> history = new ArrayList<>();
        final List<AylaPropertyTrigger> triggers = new ArrayList<>();
    }

    /** A REST answer other than 2xx. */
    static final class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Reloads the starting world: forgets sign-ups, sessions, writes, groups, mails and setup
     * progress.
     */
    public static synchronized void reset() {
        StubCloudNetwork.stop();
        sMails.clear();
        sAccessTokens.clear();
        sNextId = 1000;
        // The starting world is read from the world.json resource beside this class at each reset,
        // so sign-ups, writes, groups and setup progress live only in memory and are lost on the
        // next reset, where the real cloud service stores them.
        try (InputStreamReader in = new InputStreamReader(
                StubCloud.class.getResourceAsStream("world.json"), StandardCharsets.UTF_8)) {
            sWorld = new Gson().fromJson(in, World.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read world.json", e);
        }
        Date now = new Date();
        for (Device d : sWorld.devices) {
            build(d, now);
        }
        for (Device d : sWorld.setup_devices) {
            build(d, now);
        }
    }

    private static void build(Device d, Date now) {
        Map<String, JsonElement> all = new LinkedHashMap<>(sWorld.thermostat_properties);
        if (d.properties != null) {
            all.putAll(d.properties);
        }
        for (Map.Entry<String, JsonElement> e : all.entrySet()) {
            Prop p = new Prop();
            p.value = value(e.getValue());
            p.updatedAt = now;
            d.props.put(e.getKey(), p);
        }
        if (d.history != null) {
            for (Map.Entry<String, List<Hist>> e : d.history.entrySet()) {
                Prop p = d.props.get(e.getKey());
                for (Hist h : e.getValue()) {
                    p.history.add(new AylaDatapoint<>(h.value, date(h.at)));
                    p.updatedAt = date(h.at);
                }
            }
        }
    }

    private static Object value(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isString()) {
            return p.getAsString();
        }
        // A number's type comes from its JSON text alone: text with a dot becomes a Float and any
        // other text an Integer, so 21.5 gives 21.5f and 21 gives 21; write then keeps later
        // values in that type.
        return p.getAsString().contains(".") ? (Object) p.getAsFloat() : (Object) p.getAsInt();
    }

    private static Date date(String utc) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(utc);
        } catch (ParseException e) {
            throw new IllegalStateException("Bad date in world.json: " + utc);
        }
    }

    /** The e-mails sent since the last reset, oldest first. */
    public static synchronized List<Mail> sentMails() {
        return new ArrayList<>(sMails);
    }

    /**
     * The thermostat with this DSN reports a new value itself (as a poll would find it); the
     * signed-in app's copy is updated and its listeners are told.
     */
    public static void deviceReports(String dsn, String property, Object value) {
        post(() -> {
            Device d = find(sWorld.devices, dsn);
            write(d.props.get(property), value);
            MiteNia miteNia = MiteNia.sharedInstance();
            for (AylaSessionManager session : new ArrayList<>(miteNia.sessions.values())) {
                for (AylaDevice device : session.getDeviceManager().getDevices()) {
                    // Devices are matched by identity with the cloud's own Device object, so app
                    // copies made before a reset are not told.
                    if (device.cloud() == d) {
                        device.reported(property);
                    }
                }
            }
        });
    }

    //
    // Calls: every answer comes once, on the main thread.
    //

    /** Answers a call that goes to the cloud (fails with NetworkError when the phone is offline). */
    public static <T> AylaAPIRequest answer(Response.Listener<T> listener, ErrorListener errorListener, Work<T> work) {
        return deliver(true, listener, errorListener, work);
    }

    /** Answers a call handled on the phone or by the thermostat being set up. */
    public static <T> AylaAPIRequest answerLocal(Response.Listener<T> listener, ErrorListener errorListener, Work<T> work) {
        return deliver(false, listener, errorListener, work);
    }

    private static <T> AylaAPIRequest deliver(boolean cloud, Response.Listener<T> listener,
                                              ErrorListener errorListener, Work<T> work) {
        // Each answer is posted to the main looper, never given on the calling thread, even when
        // the work finishes at once. An AylaError from the work goes to errorListener, and any
        // other exception is not caught here.
        post(() -> {
            T result;
            try {
                if (cloud && !online()) {
                    throw new AylaError(ErrorType.NetworkError, "The Internet connection appears to be offline.");
                }
                result = work.run();
            } catch (AylaError error) {
                if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
                return;
            }
            if (listener != null) {
                listener.onResponse(result);
            }
        });
        // The request returned here is not linked to the posted work, so cancelling it does not
        // stop the answer, unlike a request the SDK sends through Volley.
        return new AylaAPIRequest();
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Whether the phone has a connected network (ConnectivityManager of MiteNia's context). */
    public static boolean online() {
        MiteNia miteNia = MiteNia.sharedInstance();
        Context context = miteNia == null ? null : miteNia.getContext();
        if (context == null) {
            // With no SDK instance or no context, the phone counts as online and cloud calls go
            // ahead.
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static synchronized int nextId() {
        return ++sNextId;
    }

    static AylaError notFound(String what) {
        return new AylaError(ErrorType.NotFound, "404: " + what + " not found");
    }

    private static String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    //
    // Accounts
    //

    private static Account account(String email) {
        for (Account a : sWorld.accounts) {
            if (a.email.equalsIgnoreCase(email == null ? "" : email.trim())) {
                return a;
            }
        }
        return null;
    }

    private static void sendMail(String to, AylaEmailTemplate template, String subject, String path, String token) {
        if (template != null && template.getEmailSubject() != null) {
            subject = template.getEmailSubject();
        }
        String link = LINK_BASE + path + "?token=" + token;
        // No mail leaves the phone. It is only logged and kept for sentMails, with the token as
        // the link's token query parameter.
        sMails.add(new Mail(to, subject, "Open this link on your phone: " + link, link));
        Log.i(TAG, "E-mail to " + to + ", subject \"" + subject + "\": " + link);
    }

    static String[] signIn(String email, String password) {
        Account a = account(email);
        if (a == null || !a.password.equals(password)) {
            throw new AylaError(ErrorType.AuthError, "401: Invalid email or password.");
        }
        if (!a.confirmed) {
            throw new AylaError(ErrorType.AuthError, "401: You have to confirm your account before continuing.");
        }
        String accessToken = token(32);
        sAccessTokens.put(accessToken, a.email);
        return new String[]{a.email, accessToken, token(32)};
    }

    static void signOut(String accessToken) {
        synchronized (StubCloud.class) {
            sAccessTokens.remove(accessToken);
        }
    }

    static void signUp(AylaUser user, AylaEmailTemplate template) {
        if (user.email == null || !user.email.contains("@")) {
            throw new AylaError(ErrorType.InvalidArgument, "422: email is invalid");
        }
        if (user.password == null || user.password.length() < 6) {
            throw new AylaError(ErrorType.InvalidArgument, "422: password is too short");
        }
        if (account(user.email) != null) {
            throw new AylaError(ErrorType.InvalidArgument, "422: email has already been taken");
        }
        Account a = new Account();
        a.email = user.email.trim();
        a.password = user.password;
        a.firstname = user.firstname;
        a.lastname = user.lastname;
        a.country = user.country;
        a.confirmToken = token(20);
        sWorld.accounts.add(a);
        sendMail(a.email, template, "Confirm your account", "user_sign_up_token", a.confirmToken);
    }

    static void confirmSignUp(String token) {
        for (Account a : sWorld.accounts) {
            if (token != null && token.equals(a.confirmToken)) {
                if (a.confirmed) {
                    throw new AylaError(ErrorType.InvalidArgument, "422: email was already confirmed, please try signing in");
                }
                a.confirmed = true;
                return;
            }
        }
        throw new AylaError(ErrorType.InvalidArgument, "422: confirmation_token is invalid");
    }

    static void resendConfirmation(String email, AylaEmailTemplate template) {
        Account a = account(email);
        if (a == null) {
            throw new AylaError(ErrorType.NotFound, "404: email not found");
        }
        if (a.confirmed) {
            throw new AylaError(ErrorType.InvalidArgument, "422: email was already confirmed, please try signing in");
        }
        sendMail(a.email, template, "Confirm your account", "user_sign_up_token", a.confirmToken);
    }

    static void requestPasswordReset(String email, AylaEmailTemplate template) {
        Account a = account(email);
        if (a == null) {
            throw new AylaError(ErrorType.NotFound, "404: email not found");
        }
        if (!a.confirmed) {
            throw new AylaError(ErrorType.AuthError, "401: You have to confirm your account before continuing.");
        }
        a.resetToken = token(20);
        sendMail(a.email, template, "Reset your password", "user_reset_password_token", a.resetToken);
    }

    static void resetPassword(String password, String token) {
        for (Account a : sWorld.accounts) {
            if (token != null && token.equals(a.resetToken)) {
                if (password == null || password.length() < 6) {
                    throw new AylaError(ErrorType.InvalidArgument, "422: password is too short");
                }
                a.password = password;
                a.resetToken = null;
                return;
            }
        }
        throw new AylaError(ErrorType.InvalidArgument, "422: reset_password_token is invalid");
    }

    //
    // Devices
    //

    /** Devices the user owns or that are shared with the user. */
    static List<Device> devicesOf(String email) {
        List<Device> list = new ArrayList<>();
        for (Device d : sWorld.devices) {
            if (email.equals(d.owner) || (d.shares != null && d.shares.containsKey(email))) {
                list.add(d);
            }
        }
        return list;
    }

    static Device find(List<Device> devices, String dsn) {
        for (Device d : devices) {
            if (d.dsn.equals(dsn)) {
                return d;
            }
        }
        return null;
    }

    /** Stores a new value of a property (kept as the property's own type) and its datapoint. */
    static AylaDatapoint write(Prop p, Object value) {
        Object v = value;
        if (v != null && p.value instanceof String) {
            v = v.toString();
        } else if (v instanceof Number && p.value instanceof Integer) {
            v = ((Number) v).intValue();
        } else if (v instanceof Number && p.value instanceof Float) {
            v = ((Number) v).floatValue();
        }
        AylaDatapoint<Object> datapoint = new AylaDatapoint<>(v);
        p.value = v;
        p.updatedAt = datapoint.getCreatedAt();
        p.history.add(datapoint);
        return datapoint;
    }

    //
    // Setup of new thermostats
    //

    /** What the phone's Wi-Fi scan finds: the access points of thermostats in setup mode, and the world's networks. */
    public static synchronized List<Net> phoneScan() {
        List<Net> list = new ArrayList<>();
        for (Device d : sWorld.setup_devices) {
            if (d.checkedInToken == null) {
                Net ap = new Net();
                ap.ssid = d.ap_ssid;
                // Every setup access point shows a fixed signal of -42 and no security. It drops
                // out of the scan once its thermostat has checked in.
                ap.signal = -42;
                ap.security = "None";
                list.add(ap);
            }
        }
        list.addAll(sWorld.phone_networks);
        return list;
    }

    /** The DSN of the thermostat in setup mode whose access point has this name, or null. */
    public static synchronized String setupDeviceWithAp(String ssid) {
        for (Device d : sWorld.setup_devices) {
            if (d.ap_ssid.equals(ssid) && d.checkedInToken == null) {
                return d.dsn;
            }
        }
        return null;
    }

    /** The networks that thermostat sees. */
    public static synchronized List<Net> networksSeenBy(String dsn) {
        Device d = find(sWorld.setup_devices, dsn);
        return d == null ? new ArrayList<>() : d.networks;
    }

    /**
     * The thermostat joins the home network and checks in with the service with the setup token;
     * a wrong password fails with "InvalidKey".
     */
    public static synchronized void joinNetwork(String dsn, String ssid, String password, String setupToken) {
        Device d = find(sWorld.setup_devices, dsn);
        Net net = null;
        for (Net n : d == null ? new ArrayList<Net>() : d.networks) {
            if (n.ssid.equals(ssid)) {
                net = n;
            }
        }
        if (net == null) {
            throw new AylaError(ErrorType.InvalidArgument, "The device does not see network " + ssid);
        }
        // A network whose security is "None" accepts any password. On another network, a wrong
        // password fails with ServerError and "InvalidKey" instead of leaving the thermostat
        // unjoined.
        if (!"None".equals(net.security) && !net.password.equals(password)) {
            throw new AylaError(ErrorType.ServerError, "The device could not join " + ssid + ": InvalidKey");
        }
        d.checkedInToken = setupToken;
    }

    /** The service's check that the thermostat came up with this setup token. */
    public static synchronized boolean checkedIn(String dsn, String setupToken) {
        Device d = find(sWorld.setup_devices, dsn);
        return d != null && d.checkedInToken != null && d.checkedInToken.equals(setupToken);
    }

    /** Binds a thermostat that has checked in to the user, as its owner. */
    static Device register(String email, AylaRegistrationCandidate candidate) {
        Device d = find(sWorld.setup_devices, candidate.getDsn());
        if (d == null) {
            if (find(sWorld.devices, candidate.getDsn()) != null) {
                throw new AylaError(ErrorType.InvalidArgument, "422: device is already registered");
            }
            throw notFound("device " + candidate.getDsn());
        }
        if (d.checkedInToken == null || (candidate.getSetupToken() != null && !candidate.getSetupToken().equals(d.checkedInToken))) {
            throw new AylaError(ErrorType.InvalidArgument, "422: device has not connected with this setup token");
        }
        sWorld.setup_devices.remove(d);
        d.owner = email;
        sWorld.devices.add(d);
        return d;
    }

    //
    // REST paths of the device service (served to Volley by StubCloudNetwork)
    //

    static synchronized String emailForToken(String authorization) {
        // Only the "auth_token " prefix is stripped before the lookup. An unknown token gives
        // null, which rest answers with 401.
        return authorization == null ? null : sAccessTokens.get(authorization.replace("auth_token ", ""));
    }

    static synchronized String rest(String email, int method, String path, String body) throws HttpError {
        if (email == null) {
            throw new HttpError(401, "{\"error\":\"Your access token is invalid\"}");
        }
        Gson gson = AylaRequest.getGson();
        // The query string is dropped and the path is split on slashes, so "groups/1001/devices/7"
        // gives four parts. Only group paths and devices/<key>/addr are served here, and any other
        // path gives 404.
        String[] p = path.split("\\?")[0].split("/");
        if (p[0].equals("groups")) {
            if (p.length == 1 && method == Request.Method.GET) {
                List<AylaGroupContainer> list = new ArrayList<>();
                for (Group g : sWorld.groups) {
                    if (g.owner.equals(email)) {
                        list.add(container(g, false));
                    }
                }
                return gson.toJson(list);
            }
            if (p.length == 1 && method == Request.Method.POST) {
                JsonObject json = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("group");
                Group g = new Group();
                g.key = String.valueOf(nextId());
                g.owner = email;
                g.name = json.get("name").getAsString();
                g.devices = new ArrayList<>();
                JsonArray ids = json.getAsJsonObject("devices").getAsJsonArray("device_id");
                for (JsonElement id : ids) {
                    g.devices.add(accessible(email, id.getAsInt()).key);
                }
                sWorld.groups.add(g);
                return gson.toJson(container(g, true));
            }
            Group g = null;
            for (Group x : sWorld.groups) {
                if (x.key.equals(p[1]) && x.owner.equals(email)) {
                    g = x;
                }
            }
            if (g == null) {
                throw new HttpError(404, "{\"error\":\"group not found\"}");
            }
            if (p.length == 2 && method == Request.Method.GET) {
                return gson.toJson(container(g, true));
            }
            if (p.length == 2 && method == Request.Method.PUT) {
                g.name = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("group").get("name").getAsString();
                return gson.toJson(container(g, false));
            }
            if (p.length == 2 && method == Request.Method.DELETE) {
                sWorld.groups.remove(g);
                return "";
            }
            if (p.length == 3 && p[2].equals("devices") && method == Request.Method.POST) {
                Integer key = accessible(email, JsonParser.parseString(body).getAsJsonObject().get("device_id").getAsInt()).key;
                if (!g.devices.contains(key)) {
                    g.devices.add(key);
                }
                return gson.toJson(container(g, true));
            }
            if (p.length == 4 && p[2].equals("devices") && method == Request.Method.DELETE) {
                if (!g.devices.remove(Integer.valueOf(p[3]))) {
                    throw new HttpError(404, "{\"error\":\"device not in group\"}");
                }
                return gson.toJson(container(g, true));
            }
        } else if (p[0].equals("devices") && p.length == 3 && p[2].equals("addr")) {
            Device d = accessible(email, Integer.parseInt(p[1]));
            if (method == Request.Method.PUT) {
                d.address = gson.fromJson(JsonParser.parseString(body).getAsJsonObject().get("addr"), AylaDeviceAddress.class);
            } else if (method == Request.Method.DELETE) {
                d.address = null;
                return "";
            }
            JsonObject answer = new JsonObject();
            // A device with no address answers with an empty AylaDeviceAddress instead of 404.
            answer.add("addr", gson.toJsonTree(d.address == null ? new AylaDeviceAddress() : d.address));
            return answer.toString();
        }
        throw new HttpError(404, "{\"error\":\"not found\"}");
    }

    private static Device accessible(String email, int key) throws HttpError {
        for (Device d : devicesOf(email)) {
            if (d.key == key) {
                return d;
            }
        }
        throw new HttpError(404, "{\"error\":\"device not found\"}");
    }

    private static AylaGroupContainer container(Group g, boolean withDevices) {
        AylaGroup group = new AylaGroup();
        group.key = g.key;
        group.name = g.name;
        group.device_count = g.devices.size();
        group.devices = null;
        if (withDevices) {
            group.devices = new ArrayList<>();
            for (Device d : sWorld.devices) {
                if (g.devices.contains(d.key)) {
                    AylaGroupDevice gd = new AylaGroupDevice();
                    gd.key = d.key;
                    gd.dsn = d.dsn;
                    gd.product_name = d.product_name;
                    gd.product_class = d.product_class;
                    gd.oem_model = d.oem_model;
                    gd.connection_status = d.connection_status;
                    group.devices.add(gd);
                }
            }
        }
        AylaGroupContainer container = new AylaGroupContainer();
        container.group = group;
        return container;
    }
}
