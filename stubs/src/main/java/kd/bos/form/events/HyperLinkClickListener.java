/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form.events;

/** Listens to hyperlink clicks in grids and lists. */
public interface HyperLinkClickListener {

    default void hyperLinkClick(HyperLinkClickEvent e) {
    }
}
