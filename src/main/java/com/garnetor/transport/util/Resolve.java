package com.garnetor.transport.util;

import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * Host name comparisons.
 */
public final class Resolve {

    private Resolve() {
    }

    /**
     * True for the same name ignoring case, or for names that resolve to the same address.
     */
    public static boolean equals(String host1, String host2) {
        if (host1.equalsIgnoreCase(host2)) {
            return true;
        }
        try {
            return InetAddress.getByName(host1).equals(InetAddress.getByName(host2));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True for a name of this machine: localhost, a loopback address or an address of one of its
     * network interfaces.
     */
    public static boolean isLocal(String host) {
        if ("localhost".equalsIgnoreCase(host)) {
            return true;
        }
        try {
            InetAddress address = InetAddress.getByName(host);
            return address.isLoopbackAddress()
                    || NetworkInterface.getByInetAddress(address) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
