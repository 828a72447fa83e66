// Stand-in for the Zebra printer SDK (com.zebra.sdk.comm), not a rebuild of it: a Bluetooth
// connection that opens for any printer address without radio traffic.
package com.zebra.sdk.comm;

public class BluetoothConnection implements Connection {
    private final String macAddress;
    private boolean connected;

    public BluetoothConnection(String macAddress) {
        this.macAddress = macAddress;
    }

    public void open() throws ConnectionException {
        if (macAddress == null || macAddress.isEmpty())
            throw new ConnectionException("No printer address to connect to");
        connected = true;
    }

    public void close() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
