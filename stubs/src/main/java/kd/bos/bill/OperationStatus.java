/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.bill;

/** Status a form is opened in. */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
