/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form.control.events;

/** Listens to clicks on entry rows. */
public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent e) {
    }
}
