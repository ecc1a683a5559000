/*
 * Stand-in for the OpenVPN for Android library (de.blinkt.openvpn): keeps the profiles in memory
 * and persists them as JSON in the Context's SharedPreferences (one entry per profile plus the
 * list of profile UUIDs).
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import de.blinkt.openvpn.VpnProfile;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ProfileManager {
    private static final String PREFS_LIST = "VPNList";
    private static final String PREFS_PROFILES = "VPNProfiles";
    private static final String KEY_LIST = "vpnlist";

    private static ProfileManager instance;

    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    private ProfileManager() {}

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            instance.loadVPNList(context);
        }
        return instance;
    }

    /**
     * Profiles are read back as JSON strings from the VPNProfiles preferences, keyed by UUID. The
     * library instead reads each profile as a serialized object from its own file in the app's
     * files directory.
     */
    private void loadVPNList(Context context) {
        profiles.clear();
        SharedPreferences list = context.getSharedPreferences(PREFS_LIST, Context.MODE_PRIVATE);
        SharedPreferences store = context.getSharedPreferences(PREFS_PROFILES, Context.MODE_PRIVATE);
        Set<String> uuids = list.getStringSet(KEY_LIST, null);
        if (uuids == null) return;
        for (String uuid : uuids) {
            String json = store.getString(uuid, null);
            if (json == null) continue;
            try {
                VpnProfile p = VpnProfile.fromJson(new JSONObject(json));
                profiles.put(p.getUUIDString(), p);
            } catch (JSONException | IllegalArgumentException e) {
                VpnStatus.logError("Could not load profile " + uuid + ": " + e.getMessage());
            }
        }
    }

    public synchronized Collection<VpnProfile> getProfiles() { return new ArrayList<>(profiles.values()); }

    public synchronized VpnProfile getProfileByName(String name) {
        for (VpnProfile p : profiles.values()) if (p.getName().equals(name)) return p;
        return null;
    }

    public static VpnProfile get(Context context, String uuid) {
        ProfileManager pm = getInstance(context);
        synchronized (pm) { return uuid == null ? null : pm.profiles.get(uuid); }
    }

    public synchronized void addProfile(VpnProfile profile) { profiles.put(profile.getUUIDString(), profile); }

    public synchronized void saveProfileList(Context context) {
        context.getSharedPreferences(PREFS_LIST, Context.MODE_PRIVATE).edit()
                .putStringSet(KEY_LIST, new HashSet<>(profiles.keySet())).apply();
    }

    /**
     * The profile is written as JSON into SharedPreferences rather than to a per-profile file, and
     * the UUID list is left alone, so saveProfileList is needed too.
     */
    public static void saveProfile(Context context, VpnProfile profile) {
        try {
            context.getSharedPreferences(PREFS_PROFILES, Context.MODE_PRIVATE).edit()
                    .putString(profile.getUUIDString(), profile.toJson().toString()).apply();
        } catch (JSONException e) {
            VpnStatus.logError("Could not save profile " + profile.getName() + ": " + e.getMessage());
        }
    }

    public synchronized void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUIDString());
        context.getSharedPreferences(PREFS_PROFILES, Context.MODE_PRIVATE).edit()
                .remove(profile.getUUIDString()).apply();
        saveProfileList(context);
    }
}
