/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form.control.events;

import java.util.EventObject;

/** Listens to clicks on a control. */
public interface ClickListener {

    default void beforeClick(BeforeClickEvent e) {
    }

    default void click(EventObject e) {
    }
}
