/*
 * Lists every address bound to this machine's network interfaces, wrapping the checked
 * SocketException in an unchecked one.
 */
package nl.garrivan.core.util;

import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Utility class for the network of this machine.
 */
public final class Network {

    private Network() {
    }

    /**
     * Gets the addresses of this machine.
     *
     * @return every address of every network interface.
     * @throws UncheckedIOException when the network interfaces can't be read.
     */
    public static List<InetAddress> getInetAddresses() {
        try {
            // Addresses of all interfaces, loopback included, are flattened into one list in
            // enumeration order.
            return NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses).collect(Collectors.toList());
        } catch (SocketException e) {
            // The cause is kept, so callers reach the SocketException through getCause.
            throw new UncheckedIOException(e);
        }
    }
}
