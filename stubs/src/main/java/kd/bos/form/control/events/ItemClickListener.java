/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form.control.events;

/** Listens to clicks on toolbar items. */
public interface ItemClickListener {

    default void beforeItemClick(BeforeItemClickEvent e) {
    }

    default void itemClick(ItemClickEvent e) {
    }
}
