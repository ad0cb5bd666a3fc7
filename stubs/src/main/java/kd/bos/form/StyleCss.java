/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form;

/** Inline size of a shown form. */
public class StyleCss {

    private String width;
    private String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
