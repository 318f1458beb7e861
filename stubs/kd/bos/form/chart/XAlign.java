/*
 * Stand-in for the host platform's API: horizontal alignment.
 */
package kd.bos.form.chart;

public enum XAlign {
    center
}
