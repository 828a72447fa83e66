// Stand-in for the Zebra printer SDK (com.zebra.sdk.printer.discovery), not a rebuild of it.
package com.zebra.sdk.printer.discovery;

public class DiscoveredPrinter {
    public final String address;

    public DiscoveredPrinter(String address) {
        this.address = address;
    }
}
