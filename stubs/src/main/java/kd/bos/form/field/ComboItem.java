/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** One choice of a combo field. */
public class ComboItem {

    private final LocaleString caption;
    private final String value;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
