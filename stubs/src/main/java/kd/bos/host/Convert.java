/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;

/**
 * The conversion runtime: one new target bill per source bill, by a rule of the source entity's
 * metadata (same-named fields and rows of same-named entries, then the rule's fieldMap), the
 * rule's plug-ins (afterFieldMapping, afterConvert), then the targets saved and linked.
 */
final class Convert {

    /** Fields a conversion never copies by name. */
    private static final List<String> OWN = Arrays.asList("id", "seq", "billno", "billstatus", "sourcebillid", "sourcebilltype");

    private Convert() {
    }

    @SuppressWarnings("unchecked")
    static List<DynamicObject> run(String srcEntity, String ruleId, List<Object> srcIds, OperateOption option) {
        FormMeta srcMeta = FormMeta.get(srcEntity);
        Map<String, Object> rule = srcMeta == null ? null : srcMeta.getConvertRule(ruleId);
        if (rule == null) {
            throw new KDBizException("No conversion rule " + ruleId + " of " + srcEntity + ".");
        }
        MainEntityType srcType = srcMeta.getEntityType();
        MainEntityType tgtType = FormMeta.get((String) rule.get("target")).getEntityType();
        Map<String, Object> fieldMap = rule.get("fieldMap") == null ? Collections.<String, Object>emptyMap()
                : (Map<String, Object>) rule.get("fieldMap");
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (Object name : rule.get("plugins") == null ? Collections.emptyList() : (List<Object>) rule.get("plugins")) {
            try {
                AbstractConvertPlugIn p = (AbstractConvertPlugIn) Class.forName((String) name).getDeclaredConstructor().newInstance();
                p.init(tgtType, option);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create convert plug-in " + name, e);
            }
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        List<DynamicObject> targets = new ArrayList<>();
        List<DynamicObject> sources = new ArrayList<>();
        for (Object id : srcIds) {
            DynamicObject src = Store.get(srcType.getName(), id);
            if (src == null) {
                throw new KDBizException("The bill " + id + " of " + srcType.getName() + " does not exist.");
            }
            DynamicObject tgt = new DynamicObject(tgtType);
            mapFields(src, tgt, fieldMap);
            if (tgt.containsProperty("sourcebillid") && !fieldMap.containsKey("sourcebillid")) {
                tgt.set("sourcebillid", src.getPkValue());
            }
            if (tgt.containsProperty("sourcebilltype") && !fieldMap.containsKey("sourcebilltype")) {
                tgt.set("sourcebilltype", srcType.getName());
            }
            if (tgt.containsProperty("billstatus") && tgt.getString("billstatus").isEmpty()) {
                tgt.set("billstatus", "A");
            }
            ExtendedDataEntity x = new ExtendedDataEntity(tgt);
            x.setValue("ConvertSource", new ArrayList<>(Collections.singletonList(src)));
            set.add(tgtType.getName(), x);
            targets.add(tgt);
            sources.add(src);
        }
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        for (IDataEntityProperty p : srcType.getProperties()) {
            fldProperties.put(p.getName(), (DynamicProperty) p);
        }
        AfterFieldMappingEventArgs mapped = new AfterFieldMappingEventArgs(set, fldProperties);
        plugins.forEach(p -> p.afterFieldMapping(mapped));
        AfterConvertEventArgs converted = new AfterConvertEventArgs(set);
        plugins.forEach(p -> p.afterConvert(converted));
        for (int i = 0; i < targets.size(); i++) {
            Store.save(targets.get(i));
            Links.add(srcType.getName(), sources.get(i).getPkValue(), tgtType.getName(), targets.get(i).getPkValue());
        }
        return targets;
    }

    private static void mapFields(DynamicObject src, DynamicObject tgt, Map<String, Object> fieldMap) {
        DynamicObjectType srcType = src.getDataEntityType();
        for (IDataEntityProperty p : tgt.getDataEntityType().getProperties()) {
            String name = p.getName();
            DynamicProperty sp = srcType.getProperty(name);
            if (OWN.contains(name) || fieldMap.containsKey(name) || sp == null) {
                continue;
            }
            if (p instanceof EntryProp) {
                if (sp instanceof EntryProp) {
                    copyRows(src.getDynamicObjectCollection(name), tgt.getDynamicObjectCollection(name));
                }
            } else if (!(sp instanceof EntryProp)) {
                tgt.set(name, src.get(name));
            }
        }
        for (Map.Entry<String, Object> m : fieldMap.entrySet()) {
            String[] t = m.getKey().split("\\.", 2);
            String[] s = String.valueOf(m.getValue()).split("\\.", 2);
            boolean srcRows = s.length == 2 && srcType.getProperty(s[0]) instanceof EntryProp;
            if (t.length == 2 && tgt.getDataEntityType().getProperty(t[0]) instanceof EntryProp) {
                DynamicObjectCollection rows = tgt.getDynamicObjectCollection(t[0]);
                if (srcRows) {
                    DynamicObjectCollection from = src.getDynamicObjectCollection(s[0]);
                    for (int i = 0; i < from.size(); i++) {
                        (i < rows.size() ? rows.get(i) : rows.addNew()).set(t[1], from.get(i).get(s[1]));
                    }
                } else {
                    Object v = src.get(String.valueOf(m.getValue()));
                    rows.forEach(r -> r.set(t[1], v));
                }
            } else if (srcRows) {
                DynamicObjectCollection from = src.getDynamicObjectCollection(s[0]);
                tgt.set(m.getKey(), from.isEmpty() ? null : from.get(0).get(s[1]));
            } else {
                tgt.set(m.getKey(), src.get(String.valueOf(m.getValue())));
            }
        }
    }

    private static void copyRows(DynamicObjectCollection from, DynamicObjectCollection to) {
        for (DynamicObject row : from) {
            DynamicObject r = to.addNew();
            for (IDataEntityProperty p : r.getDataEntityType().getProperties()) {
                if (!OWN.contains(p.getName()) && row.containsProperty(p.getName())
                        && !(row.getDataEntityType().getProperty(p.getName()) instanceof EntryProp)) {
                    r.set(p.getName(), row.get(p.getName()));
                }
            }
        }
    }
}
