// Stand-in for the Zebra printer SDK (com.zebra.sdk.printer), not a rebuild of it.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;

public class ZebraPrinterFactory {
    public static ZebraPrinter getInstance(Connection connection) {
        return new ZebraPrinter(connection);
    }
}
