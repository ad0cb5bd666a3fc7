/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form;

/** Where and how a form opens. */
public class OpenStyle {

    private ShowType showType;
    private StyleCss inlineStyleCss;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setInlineStyleCss(StyleCss css) {
        this.inlineStyleCss = css;
    }
}
