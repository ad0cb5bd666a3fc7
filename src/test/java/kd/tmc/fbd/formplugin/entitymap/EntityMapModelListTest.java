/*
 * Tests the filters that the entity-map model list puts on its F7 pickers. The offered helper runs
 * the QFilters the harness reports for a field as a primary-key query. Each assertion therefore
 * compares the records that picker would really offer, not the filter text. A model links a source
 * entity to a target entity, and the pickers should only reach entities and apps that some saved
 * model uses.
 */
package kd.tmc.fbd.formplugin.entitymap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbd.Seed;

class EntityMapModelListTest {

    private static List<Object> offered(FormView v, String field, String entity) {
        List<QFilter> f = Host.filterF7(v, field).getQfilters();
        return QueryServiceHelper.queryPrimaryKeys(entity, f.toArray(new QFilter[0]), null, -1);
    }

    /**
     * Three entity objects and two apps are seeded, but the only model uses "a" as its source and
     * "b" (in app cas) as its target. The pickers offer a, b and cas respectively, leaving out c
     * and gl.
     */
    @Test
    void em1PickersOfferOnlyEntitiesUsedByModels() {
        Seed.reset();
        DynamicObject app = Seed.save("bos_app", "number", "cas");
        Seed.save("bos_app", "number", "gl");
        DynamicObject src = Seed.save("bos_entityobject", "number", "a");
        DynamicObject tag = Seed.save("bos_entityobject", "number", "b", "bizappid", app);
        Seed.save("bos_entityobject", "number", "c");
        Seed.save("fbd_entitymapmodel", "srcentity", src, "tagentity", tag);
        FormView v = Host.openList("fbd_entitymapmodel");
        assertEquals(Arrays.asList(src.getPkValue()), offered(v, "srcentity.name", "bos_entityobject"));
        assertEquals(Arrays.asList(tag.getPkValue()), offered(v, "tagentity.name", "bos_entityobject"));
        assertEquals(Arrays.asList(app.getPkValue()), offered(v, "tagentity.bizappid.name", "bos_app"));
    }

    /**
     * Fields unrelated to models get no filter at all. When no model is saved, the source picker
     * offers nothing even though an entity object exists.
     */
    @Test
    void otherFieldsAreNotFilteredAndNoModelOffersNothing() {
        Seed.reset();
        Seed.save("bos_entityobject", "number", "a");
        FormView v = Host.openList("fbd_entitymapmodel");
        assertTrue(Host.filterF7(v, "creator.name").getQfilters().isEmpty());
        assertTrue(offered(v, "srcentity.name", "bos_entityobject").isEmpty());
    }
}
