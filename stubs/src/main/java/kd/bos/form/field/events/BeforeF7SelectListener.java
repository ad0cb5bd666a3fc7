/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form.field.events;

/** Listens before a base-data picker opens. */
public interface BeforeF7SelectListener {

    default void beforeF7Select(BeforeF7SelectEvent e) {
    }
}
