/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form;

/** Answer of a confirm box. */
public enum MessageBoxResult {
    Yes(6), Cancel(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
