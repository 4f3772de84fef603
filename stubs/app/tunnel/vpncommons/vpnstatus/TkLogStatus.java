/*
 * Stand-in for the VPN client's tunnel status, which is not served here: it only records whether
 * the tunnel is up.
 */
package app.tunnel.vpncommons.vpnstatus;

public class TkLogStatus {

    private static volatile boolean tunnelActive;

    public static boolean isTunnelActive() {
        return tunnelActive;
    }

    /** Stands for the VPN client bringing the tunnel up. */
    public static void startTunnel() {
        tunnelActive = true;
    }

    public static void stopTunnel() {
        tunnelActive = false;
    }
}
