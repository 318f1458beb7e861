/*
 * Stand-in for the host platform's API: vertical alignment.
 */
package kd.bos.form.chart;

public enum YAlign {
    bottom
}
