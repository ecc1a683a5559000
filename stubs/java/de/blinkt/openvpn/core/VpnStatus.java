/*
 * Stand-in for the OpenVPN for Android library (de.blinkt.openvpn): the process-wide status hub.
 * Holds state and log listeners, remembers the last state, keeps a bounded log buffer and
 * delivers every update synchronously to the registered listeners.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);
        void setConnectedVPN(String uuid);
    }

    public interface LogListener {
        void newLog(LogItem logItem);
    }

    public enum LogLevel { INFO, ERROR, WARNING, DEBUG, VERBOSE }

    public static class LogItem {
        private final LogLevel level;
        private final String message;
        private final long time = System.currentTimeMillis();

        public LogItem(LogLevel level, String message) {
            this.level = level;
            this.message = message == null ? "" : message;
        }

        public LogLevel getLogLevel() { return level; }
        public long getLogtime() { return time; }
        /**
         * The Context is ignored and the stored text is returned, whereas the library can build
         * the message from a resource id.
         */
        public String getString(Context c) { return message; }
        @Override public String toString() { return level + ": " + message; }
    }

    static final int MAXLOGENTRIES = 1000;

    private static final LinkedList<LogItem> logbuffer = new LinkedList<>();
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<LogListener> logListeners = new CopyOnWriteArrayList<>();

    private static String mLaststate = "NOPROCESS";
    private static String mLaststatemsg = "";
    private static int mLastStateresid = 0;
    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static Intent mLastIntent = null;
    private static String mLastConnectedVPNUUID = "";

    /**
     * The library at once calls updateState on a newly added listener with the last state. This
     * stub only registers it, so the listener hears nothing until the next state change.
     */
    public static void addStateListener(StateListener sl) {
        if (sl != null && !stateListeners.contains(sl)) stateListeners.add(sl);
    }

    public static void removeStateListener(StateListener sl) { stateListeners.remove(sl); }

    public static void addLogListener(LogListener ll) {
        if (ll != null && !logListeners.contains(ll)) logListeners.add(ll);
    }

    public static void removeLogListener(LogListener ll) { logListeners.remove(ll); }

    /**
     * This passes 0 as the resource id, where the library looks up a localized string resource for
     * the state name.
     */
    public static void updateStateString(String state, String msg) {
        updateStateString(state, msg, 0, guessLevel(state), null);
    }

    public static void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        updateStateString(state, msg, resid, level, null);
    }

    /**
     * Every state is stored and sent on here, while the library drops WAIT and AUTH updates that
     * arrive while already connected and only logs them.
     */
    public static synchronized void updateStateString(String state, String msg, int resid,
                                                      ConnectionStatus level, Intent intent) {
        mLaststate = state;
        mLaststatemsg = msg == null ? "" : msg;
        mLastStateresid = resid;
        mLastLevel = level;
        mLastIntent = intent;
        for (StateListener sl : stateListeners) {
            sl.updateState(state, mLaststatemsg, resid, level, intent);
        }
        newLogItem(new LogItem(LogLevel.DEBUG, "State: " + state + (mLaststatemsg.isEmpty() ? "" : " " + mLaststatemsg)));
    }

    public static synchronized void setConnectedVPN(String uuid) {
        mLastConnectedVPNUUID = uuid == null ? "" : uuid;
        for (StateListener sl : stateListeners) sl.setConnectedVPN(mLastConnectedVPNUUID);
    }

    public static String getLastConnectedVPNProfile() { return mLastConnectedVPNUUID; }
    public static String getLastState() { return mLaststate; }
    public static ConnectionStatus getLastLevel() { return mLastLevel; }
    public static boolean isVPNActive() {
        return mLastLevel != ConnectionStatus.LEVEL_AUTH_FAILED && mLastLevel != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    /** Maps an OpenVPN management state name to a level, as the management interface does. */
    static ConnectionStatus guessLevel(String state) {
        if (state == null) return ConnectionStatus.UNKNOWN_LEVEL;
        switch (state) {
            case "CONNECTED": return ConnectionStatus.LEVEL_CONNECTED;
            case "AUTH_FAILED": return ConnectionStatus.LEVEL_AUTH_FAILED;
            case "NOPROCESS": case "EXITING": return ConnectionStatus.LEVEL_NOTCONNECTED;
            case "NONETWORK": return ConnectionStatus.LEVEL_NONETWORK;
            case "VPN_GENERATE_CONFIG": return ConnectionStatus.LEVEL_START;
            case "AUTH": case "GET_CONFIG": case "ASSIGN_IP": case "ADD_ROUTES": case "AUTH_PENDING":
                return ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
            case "CONNECTING": case "WAIT": case "RECONNECTING": case "RESOLVE": case "TCP_CONNECT":
            case "CONNECTRETRY":
                return ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
            case "USER_VPN_PASSWORD": case "USER_INPUT":
                return ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT;
            default: return ConnectionStatus.UNKNOWN_LEVEL;
        }
    }

    public static void logInfo(String message) { newLogItem(new LogItem(LogLevel.INFO, message)); }
    public static void logDebug(String message) { newLogItem(new LogItem(LogLevel.DEBUG, message)); }
    public static void logWarning(String message) { newLogItem(new LogItem(LogLevel.WARNING, message)); }
    public static void logError(String message) { newLogItem(new LogItem(LogLevel.ERROR, message)); }

    public static void newLogItem(LogItem item) {
        synchronized (logbuffer) {
            logbuffer.addLast(item);
            while (logbuffer.size() > MAXLOGENTRIES) logbuffer.removeFirst();
        }
        for (LogListener ll : logListeners) ll.newLog(item);
    }

    public static LogItem[] getlogbuffer() {
        synchronized (logbuffer) { return logbuffer.toArray(new LogItem[0]); }
    }

    public static void clearLog() {
        synchronized (logbuffer) { logbuffer.clear(); }
    }

    /** Copy of the current listeners, mostly for tests. */
    static List<StateListener> stateListeners() { return new ArrayList<>(stateListeners); }
}
