/*
 * Stand-in for the OpenVPN for Android library (de.blinkt.openvpn): starts OpenVPNService for a
 * profile. There is no OpenVPN binary here, so the service runs a simulated connection that walks
 * through the real state sequence (see OpenVPNService).
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {
    private VPNLaunchHelper() {}

    public static void startOpenVpn(VpnProfile startprofile, Context context, String startReason,
                                    boolean replace_running_vpn) {
        Intent startVPN = new Intent(context, OpenVPNService.class);
        startVPN.putExtra(OpenVPNService.EXTRA_PROFILEUUID, startprofile.getUUIDString());
        startVPN.putExtra(OpenVPNService.EXTRA_START_REASON, startReason);
        startVPN.putExtra(OpenVPNService.EXTRA_DO_NOT_REPLACE_RUNNING_VPN, !replace_running_vpn);
        VpnStatus.logInfo("Starting VPN \"" + startprofile.getName() + "\" (" + startReason + ")");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(startVPN);
        else context.startService(startVPN);
        // The simulated session is driven from here rather than from onStartCommand so it runs the
        // same way whether or not the platform actually instantiates the service.
        OpenVPNService.startSession(startprofile, replace_running_vpn);
    }
}
