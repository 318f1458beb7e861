/*
 * Stand-in for the host platform's API: hears clicks on a grid's or list's hyperlinks.
 */
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent event);
}
