/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.dataentity.metadata;

/** A property of a data entity type. */
public interface IDataEntityProperty {

    /** @return the property key */
    String getName();

    /** @return the display name (a LocaleString) */
    Object getDisplayName();
}
