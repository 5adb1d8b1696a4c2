/*
 * One terminal list item: a device and model to match against Build values, or an error.
 */
package jp.co.soltavex.gangroad;

public class TerminalEntry {
    public String error;
    public String device;
    public String model;

}
