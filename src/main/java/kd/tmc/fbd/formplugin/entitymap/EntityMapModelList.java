/*
 * Narrows the F7 choices offered in the list's filter container for source-entity, target-entity
 * and target business-app fields to values used by existing entity map models. Each such call
 * reloads every model and collects the primary keys of its source entity, target entity and the
 * target entity's business app. It then adds one id "in" filter, chosen by the field-name prefix,
 * to the event's filters.
 */
package kd.tmc.fbd.formplugin.entitymap;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 属性映射模型
 *
 */
public class EntityMapModelList extends AbstractTmcBillBaseList {

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        final String fieldName = args.getFieldName();
        // Other fields keep only the base class filtering, and no models are loaded for them.
        if (fieldName.startsWith("srcentity") || fieldName.startsWith("tagentity")) {
            // An empty filter array loads every model, so the lists cover all models; a key is
            // added again when several models share an entity.
            DynamicObject[] models = TmcDataServiceHelper.load("fbd_entitymapmodel"
                    , "srcentity,tagentity", new QFilter[]{});
            List<Object> srcEntityIds = new ArrayList<>(10);
            List<Object> tagEntityIds = new ArrayList<>(10);
            List<Object> tagAppids = new ArrayList<>(10);
            if (EmptyUtil.isNoEmpty(models)) {
                for (DynamicObject model : models) {
                    DynamicObject srcEntity = model.getDynamicObject("srcentity");
                    DynamicObject tagEntity = model.getDynamicObject("tagentity");
                    if (EmptyUtil.isNoEmpty(srcEntity)) {
                        srcEntityIds.add(srcEntity.getPkValue());
                    }
                    if (EmptyUtil.isNoEmpty(tagEntity)) {
                        tagEntityIds.add(tagEntity.getPkValue());
                        // A target entity type may have no bizappid property, so it is read only
                        // when the type declares one.
                        if (tagEntity.getDynamicObjectType().getProperties().containsKey("bizappid")) {
                            DynamicObject bizappid = tagEntity.getDynamicObject("bizappid");
                            if (EmptyUtil.isNoEmpty(bizappid)) {
                                tagAppids.add(bizappid.getPkValue());
                            }
                        }
                    }
                }
            }
            // 业务应用
            if (fieldName.startsWith("tagentity.bizappid")) {
                // This prefix is tested before the plain tagentity branch, which would also match
                // it; e.g. tagentity.bizappid.name lands here, not on the target entity ids.
                QFilter idsFilter = new QFilter("id", "in", tagAppids);
                args.getQfilters().add(idsFilter);
            }
            // 源实体
            else if (fieldName.startsWith("srcentity")) {
                QFilter idsFilter = new QFilter("id", "in", srcEntityIds);
                args.getQfilters().add(idsFilter);
            }
            // 目标实体
            else if (fieldName.startsWith("tagentity")) {
                QFilter idsFilter = new QFilter("id", "in", tagEntityIds);
                args.getQfilters().add(idsFilter);
            }
        }
    }

}
