/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.form;

/** String values kept for the life of a page. */
public interface IPageCache {

    /** @return the value, or null when absent */
    String get(String key);

    void put(String key, String value);
}
