package com.huawei.ahdp.printer.entry;

/**
 * Attributes of one print job as the desktop sends them, filled by HdpPrinterPlugin.
 */
public class PrintJobDataEntry {
    /**
     * Printer name.
     */
    public String a;

    /**
     * File name, always with the ".pdf" extension.
     */
    public String b;

    /**
     * Paper size.
     */
    public int c;

    /**
     * Color mode: 2 is color.
     */
    public int d;

    /**
     * Print quality.
     */
    public int e;

    /**
     * Resolution.
     */
    public int f;

    /**
     * Pages per sheet.
     */
    public int g;

    /**
     * Copies.
     */
    public int h;

    /**
     * Duplex mode: 2 long edge, 3 short edge.
     */
    public int i;

    /**
     * Paper orientation.
     */
    public int j;
}
