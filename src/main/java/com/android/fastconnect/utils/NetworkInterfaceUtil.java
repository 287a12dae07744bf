/*
 * Picks the local IPv4 address that the server's own messages use as their sender.
 */
package com.android.fastconnect.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkInterfaceUtil {

    /**
     * 本机在已启用、非回环网卡上的 IPv4 地址，找不到时返回 null。
     */
    public static String getAddress() {
        try {
            // Interfaces are checked in the order the JDK lists them, so on a host with several
            // active adapters the first IPv4 address found wins; IPv6 addresses are always
            // skipped.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // A failure to list interfaces is only printed, and the caller then gets null.
            e.printStackTrace();
        }
        return null;
    }
}
