// Stand-in for the Brother printer SDK (com.brother.ptouch.sdk), not a rebuild of it: the answer
// to a print. Battery levels: -1 unknown, 0 and 1 OK, 2 low, 3 needs charging.
package com.brother.ptouch.sdk;

public class PrinterStatus {
    public PrinterInfo.ErrorCode errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
    public int batteryLevel = -1;
}
