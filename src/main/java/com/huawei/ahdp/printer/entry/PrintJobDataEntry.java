package com.huawei.ahdp.printer.entry;

/**
 * Attributes of one print job as the desktop sends them, filled by HdpPrinterPlugin.
 */
public class PrintJobDataEntry {
    /**
     * Printer name.
     */
    public String printerName;

    /**
     * File name, always with the ".pdf" extension.
     */
    public String fileName;

    /**
     * Paper size.
     */
    public int paperSize;

    /**
     * Color mode: 2 is color.
     */
    public int colorMode;

    /**
     * Print quality.
     */
    public int printQuality;

    /**
     * Resolution.
     */
    public int resolution;

    /**
     * Pages per sheet.
     */
    public int pagesPerSheet;

    /**
     * Copies.
     */
    public int copies;

    /**
     * Duplex mode: 2 long edge, 3 short edge.
     */
    public int duplexMode;

    /**
     * Paper orientation.
     */
    public int paperOrientation;
}
