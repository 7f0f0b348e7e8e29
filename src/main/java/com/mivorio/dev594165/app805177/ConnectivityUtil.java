package com.mivorio.dev594165.app805177;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network: any interface other than loopback that is up.
 */
public final class ConnectivityUtil {

    private ConnectivityUtil() {
    }

    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException ex) {
            // No interface can be read: treated as no network.
        }
        return false;
    }
}
