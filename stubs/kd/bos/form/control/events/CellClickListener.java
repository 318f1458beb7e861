/*
 * Stand-in for the host platform's API: hears clicks on a grid's cells.
 */
package kd.bos.form.control.events;

public interface CellClickListener {
    void cellClick(CellClickEvent event);

    void cellDoubleClick(CellClickEvent event);
}
