package kd.tmc.fbd;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data made through the stand-in host's ordinary calls. */
public final class Seed {

    private Seed() {
    }

    /** Clears the store and signs in a new user of a new org; returns {user, org}. */
    public static DynamicObject[] reset() {
        Host.reset();
        DynamicObject org = save("bos_org", "number", "O1", "name", "Org 1");
        DynamicObject user = save("bos_user", "number", "U1", "name", "User 1");
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
        RequestContext.get().setOrgId((Long) org.getPkValue());
        return new DynamicObject[] {user, org};
    }

    /** Saves a new record of the entity with the given field/value pairs. */
    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
