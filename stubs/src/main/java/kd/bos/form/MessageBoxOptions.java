/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form;

/** Buttons of a confirm box. */
public enum MessageBoxOptions {
    OKCancel
}
