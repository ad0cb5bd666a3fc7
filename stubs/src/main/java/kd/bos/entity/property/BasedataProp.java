/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.entity.property;

/** A base-data field: holds the referenced DynamicObject of the target entity. */
public class BasedataProp extends FieldProp {

    private String typeField;

    public BasedataProp(String name, String displayName, String baseEntityId) {
        super(name, "basedata", displayName, baseEntityId, null);
    }

    /** @return the combo on the same object whose value names the target entity, or null */
    public String getTypeField() {
        return typeField;
    }

    public void setTypeField(String typeField) {
        this.typeField = typeField;
    }
}
