/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form;

/** How a form is shown. */
public enum ShowType {
    Modal, MainNewTabPage
}
