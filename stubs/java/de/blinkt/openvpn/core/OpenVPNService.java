/*
 * Stand-in for the OpenVPN for Android library (de.blinkt.openvpn): the VPN service. No OpenVPN
 * process or tunnel exists here; a started session walks the profile through the states a real
 * connection reports (VPN_GENERATE_CONFIG, RESOLVE, TCP_CONNECT, WAIT, AUTH, GET_CONFIG,
 * ASSIGN_IP, ADD_ROUTES, CONNECTED) on the main looper, failing with AUTH_FAILED when the profile
 * needs credentials it does not have. Binding with START_SERVICE returns an
 * IOpenVPNServiceInternal binder whose stopVPN ends the session with NOPROCESS.
 */
package de.blinkt.openvpn.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import de.blinkt.openvpn.VpnProfile;

import java.util.ArrayList;
import java.util.List;

public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILEUUID = "de.blinkt.openvpn.profileUUID";
    public static final String EXTRA_START_REASON = "de.blinkt.openvpn.startReason";
    public static final String EXTRA_DO_NOT_REPLACE_RUNNING_VPN = "de.blinkt.openvpn.DO_NOT_REPLACE_RUNNING_VPN";

    static final String NOTIFICATION_CHANNEL_ID = "openvpn_status";
    static final int NOTIFICATION_ID = 0x4f56;
    /** Pause between two simulated state transitions. */
    static final long STEP_DELAY_MS = 300;
    /** Address reported on CONNECTED; there is no real tunnel, so it is a fixed placeholder. */
    static final String SIMULATED_TUNNEL_IP = "10.8.0.2";

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final List<Runnable> pending = new ArrayList<>();
    private static VpnProfile currentProfile;
    private static boolean sessionActive;

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            boolean stopped = stopSession(replaceConnection);
            if (!replaceConnection) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            }
            return stopped;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) return binder;
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Here onStartCommand only shows the foreground notification and ignores the start reason
        // and replace extras; the library's service starts the connection for the profile UUID
        // from this call, while this stub's session is started by VPNLaunchHelper.startOpenVpn.
        if (intent != null && START_SERVICE.equals(intent.getAction())) return START_NOT_STICKY;
        showForegroundNotification(intent == null ? null : intent.getStringExtra(EXTRA_PROFILEUUID));
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        VpnStatus.logError("VPN permission revoked by the system");
        stopSession(false);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Destroying the service does not end the simulated session, because its state is static
        // and nothing here stops it; the library's service stops its running OpenVPN process in
        // onDestroy.
        super.onDestroy();
    }

    private void showForegroundNotification(String uuid) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (nm != null) {
                nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        "VPN status", NotificationManager.IMPORTANCE_LOW));
            }
            b = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
        }
        VpnProfile p = uuid == null ? null : ProfileManager.get(this, uuid);
        b.setContentTitle("VPN " + (p == null ? "" : p.getName()).trim())
                .setContentText(VpnStatus.getLastState())
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setOngoing(true);
        startForeground(NOTIFICATION_ID, b.build());
    }

    // ── simulated session ──

    /** Starts walking the profile through the connection states; replaces any running session. */
    static synchronized void startSession(VpnProfile profile, boolean replaceRunning) {
        if (sessionActive && !replaceRunning) {
            VpnStatus.logInfo("VPN already running, not replacing it");
            return;
        }
        cancelPending();
        currentProfile = profile;
        sessionActive = true;
        VpnStatus.setConnectedVPN(profile.getUUIDString());
        VpnStatus.logDebug("Simulated OpenVPN session: states are reported, no tunnel is created");

        List<Connection> enabled = new ArrayList<>();
        if (profile.mConnections != null) {
            for (Connection c : profile.mConnections) if (c != null && c.mEnabled) enabled.add(c);
        }
        String config;
        try {
            config = profile.getConfigFile(null, false);
        } catch (RuntimeException e) {
            config = null;
        }
        if (enabled.isEmpty() || config == null) {
            VpnStatus.logError("Error writing config file: no usable remote in profile " + profile.getName());
            step(0, () -> endSession("NOPROCESS", "No server configured", ConnectionStatus.LEVEL_NOTCONNECTED));
            return;
        }
        // Only the first enabled connection is walked through; OpenVPN itself moves on to the next
        // remote in the generated config when one fails.
        final Connection remote = enabled.get(0);
        final boolean tcp = !remote.mUseUdp;
        long t = 0;
        step(t, () -> VpnStatus.updateStateString("VPN_GENERATE_CONFIG", "", 0, ConnectionStatus.LEVEL_START));
        step(t += STEP_DELAY_MS, () -> {
            VpnStatus.logInfo("Resolving " + remote.mServerName);
            VpnStatus.updateStateString("RESOLVE", "", 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        });
        if (tcp) {
            step(t += STEP_DELAY_MS, () -> VpnStatus.updateStateString("TCP_CONNECT", "", 0,
                    ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET));
        }
        step(t += STEP_DELAY_MS, () -> VpnStatus.updateStateString("WAIT", "", 0,
                ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET));
        step(t += STEP_DELAY_MS, () -> VpnStatus.updateStateString("AUTH", "", 0,
                ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED));

        String authProblem = credentialProblem(profile);
        if (authProblem != null) {
            step(t + STEP_DELAY_MS, () -> {
                VpnStatus.logError("AUTH: Received control message: AUTH_FAILED (" + authProblem + ")");
                endSession("AUTH_FAILED", authProblem, ConnectionStatus.LEVEL_AUTH_FAILED);
            });
            return;
        }
        step(t += STEP_DELAY_MS, () -> VpnStatus.updateStateString("GET_CONFIG", "", 0,
                ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED));
        step(t += STEP_DELAY_MS, () -> VpnStatus.updateStateString("ASSIGN_IP", "", 0,
                ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED));
        step(t += STEP_DELAY_MS, () -> VpnStatus.updateStateString("ADD_ROUTES", "", 0,
                ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED));
        step(t + STEP_DELAY_MS, () -> {
            synchronized (OpenVPNService.class) { pending.clear(); }
            VpnStatus.logInfo("Initialization Sequence Completed");
            VpnStatus.updateStateString("CONNECTED", "SUCCESS," + SIMULATED_TUNNEL_IP, 0,
                    ConnectionStatus.LEVEL_CONNECTED);
        });
    }

    /** Why the server would refuse the login, or null when the needed credentials are present. */
    private static String credentialProblem(VpnProfile p) {
        if (p.isUserPWAuth()) {
            if (p.mUsername == null || p.mUsername.trim().isEmpty()) return "username missing";
            if (p.mPassword == null || p.mPassword.isEmpty()) return "password missing";
        }
        if (p.requireTLSKeyPassword() && (p.mKeyPassword == null || p.mKeyPassword.isEmpty())) {
            return "private key password missing";
        }
        return null;
    }

    private static synchronized void step(long delayMs, Runnable r) {
        Runnable wrapped = new Runnable() {
            @Override public void run() {
                synchronized (OpenVPNService.class) {
                    if (!pending.remove(this)) return; // cancelled meanwhile
                }
                r.run();
            }
        };
        pending.add(wrapped);
        handler.postDelayed(wrapped, delayMs);
    }

    private static synchronized void cancelPending() {
        for (Runnable r : pending) handler.removeCallbacks(r);
        pending.clear();
    }

    private static void endSession(String state, String msg, ConnectionStatus level) {
        synchronized (OpenVPNService.class) {
            cancelPending();
            sessionActive = false;
            currentProfile = null;
        }
        VpnStatus.updateStateString(state, msg, 0, level);
    }

    /** Stops the running session, reporting NOPROCESS; returns false when nothing was running. */
    static boolean stopSession(boolean replaceConnection) {
        synchronized (OpenVPNService.class) {
            if (!sessionActive) return false;
        }
        VpnStatus.logInfo("Stopping VPN" + (replaceConnection ? " (replaced)" : ""));
        endSession("NOPROCESS", "No process running.", ConnectionStatus.LEVEL_NOTCONNECTED);
        return true;
    }

    /** Profile of the running session, or null. */
    public static synchronized VpnProfile getCurrentProfile() { return currentProfile; }
}
