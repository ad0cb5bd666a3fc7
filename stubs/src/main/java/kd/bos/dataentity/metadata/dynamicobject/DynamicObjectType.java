/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** The type of a DynamicObject: its name (the entity or entry key) and its properties. */
public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** Adds a property (replacing one of the same name). */
    public void addProperty(DynamicProperty property) {
        DynamicProperty old = byName.put(property.getName(), property);
        if (old != null) {
            properties.remove(old);
        }
        properties.add(property);
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** @return the property of that (undotted) name, or null */
    public DynamicProperty getProperty(String name) {
        return byName.get(name);
    }

    /** @return the row type of an entry or multi base-data property, or null */
    public DynamicObjectType getEntryType(String entryKey) {
        DynamicProperty p = byName.get(entryKey);
        return p == null ? null : p.getItemType();
    }

    @Override
    public String toString() {
        return name;
    }
}
