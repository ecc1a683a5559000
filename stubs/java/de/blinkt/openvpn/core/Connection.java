/*
 * Stand-in for the OpenVPN for Android library (de.blinkt.openvpn): one server entry of a profile
 * (host, port, transport, timeout) and the config lines it produces.
 */
package de.blinkt.openvpn.core;

public class Connection {
    public String mServerName = "openvpn.example.com";
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
    public String mCustomConfiguration = "";
    public boolean mUseCustomConfig = false;
    public boolean mEnabled = true;
    public int mConnectTimeout = 0;

    /** The remote line (plus connect-timeout and custom lines) this entry contributes. */
    public String getConnectionBlock() {
        StringBuilder sb = new StringBuilder();
        sb.append("remote ").append(mServerName).append(' ').append(mServerPort)
                .append(mUseUdp ? " udp" : " tcp-client").append('\n');
        if (mConnectTimeout > 0) sb.append("connect-timeout ").append(mConnectTimeout).append('\n');
        if (mUseCustomConfig && mCustomConfiguration != null && !mCustomConfiguration.isEmpty()) {
            sb.append(mCustomConfiguration);
            if (!mCustomConfiguration.endsWith("\n")) sb.append('\n');
        }
        return sb.toString();
    }
}
