/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.dataentity.entity;

/** A display text (one language here). */
public class LocaleString {

    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text == null ? "" : text;
    }
}
