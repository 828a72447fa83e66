// Stand-in for the Brother printer SDK (com.brother.ptouch.sdk), not a rebuild of it: the print
// settings the app fills in before printing.
package com.brother.ptouch.sdk;

public class PrinterInfo {
    public enum PrintMode { ORIGINAL }
    public enum Model { RJ_3050, RJ_3150 }
    public enum PaperSize { CUSTOM }
    public enum ErrorCode { ERROR_NONE, ERROR_COMMUNICATION_ERROR }

    public int rjDensity;
    public PrintMode printMode;
    public Model printerModel;
    public String macAddress;
    public PaperSize paperSize;
    public String customPaper;
}
