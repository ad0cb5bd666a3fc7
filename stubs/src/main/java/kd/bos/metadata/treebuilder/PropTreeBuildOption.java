/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.metadata.treebuilder;

import java.util.HashSet;

import kd.bos.entity.property.FieldProp;

/** What a field tree holds: entries or not, base-data keys or not, entry key prefixes, one field class. */
public class PropTreeBuildOption {

    private final Class<? extends FieldProp> fieldType;
    private String currentEntity;
    private boolean includeChildEntity = true;
    private boolean includeBDPropPK = true;
    private boolean includeEntryEntityAsKeyPrefix = true;

    /** All fields. */
    public PropTreeBuildOption() {
        this(null, null);
    }

    /**
     * @param entityKeys unused here (entities to restrict to; none given)
     * @param fieldType only fields of this class, or null for all
     */
    public PropTreeBuildOption(HashSet<?> entityKeys, Class<? extends FieldProp> fieldType) {
        this.fieldType = fieldType;
    }

    Class<? extends FieldProp> getFieldType() {
        return fieldType;
    }

    String getCurrentEntity() {
        return currentEntity;
    }

    public void setCurrentEntity(String currentEntity) {
        this.currentEntity = currentEntity;
    }

    boolean isIncludeChildEntity() {
        return includeChildEntity;
    }

    public void setIncludeChildEntity(boolean includeChildEntity) {
        this.includeChildEntity = includeChildEntity;
    }

    boolean isIncludeBDPropPK() {
        return includeBDPropPK;
    }

    public void setIncludeBDPropPK(boolean includeBDPropPK) {
        this.includeBDPropPK = includeBDPropPK;
    }

    boolean isIncludeEntryEntityAsKeyPrefix() {
        return includeEntryEntityAsKeyPrefix;
    }

    public void setIncludeEntryEntityAsKeyPrefix(boolean includeEntryEntityAsKeyPrefix) {
        this.includeEntryEntityAsKeyPrefix = includeEntryEntityAsKeyPrefix;
    }
}
