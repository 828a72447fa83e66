// Stand-in for the Zebra printer SDK (com.zebra.sdk.comm), not a rebuild of it: a connection to a
// printer.
package com.zebra.sdk.comm;

public interface Connection {
    void open() throws ConnectionException;

    void close() throws ConnectionException;

    boolean isConnected();
}
