/*
 * Decides whether the device is online by scanning its network interfaces rather than asking a
 * connectivity service; any interface that is up and not loopback counts.
 */
package com.renlera.song;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Whether the device has a network, from its network interfaces.
 */
final class ConnectivityChecker {

    /**
     * True while a network interface other than loopback is up.
     */
    static boolean isConnected() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    // Returns at the first match, so the rest of the interfaces are not checked.
                    return true;
                }
            }
        } catch (SocketException e) {
            // Counted as not connected.
        }
        // Reached when no interface qualifies or when listing them threw.
        return false;
    }
}
