/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Extended data entities grouped by entity key. */
public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    public void add(String entityKey, ExtendedDataEntity entity) {
        byKey.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(entity);
    }

    /** @return the entities of that key (empty when none) */
    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> l = byKey.get(entityKey);
        return l == null ? new ExtendedDataEntity[0] : l.toArray(new ExtendedDataEntity[0]);
    }
}
