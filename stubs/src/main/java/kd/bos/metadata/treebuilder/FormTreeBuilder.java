/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.FormMeta;

/**
 * Builds the field tree of an entity: the root holds a header node (the head fields) and, when asked, one
 * node per entry. Base-data fields are nodes holding the target's own fields (one level). Node ids are field
 * paths, texts display names; nodes left without fields are dropped.
 */
public final class FormTreeBuilder {

    private FormTreeBuilder() {
    }

    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption opt) {
        String root = opt.getCurrentEntity() != null ? opt.getCurrentEntity() : type.getName();
        String name = FormMeta.get(type.getName()).getName();
        List<TreeNode> parts = new ArrayList<>();
        List<TreeNode> head = fields(type, "", opt, true);
        if (!head.isEmpty()) {
            parts.add(new TreeNode(root, name, head));
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty entry = (DynamicProperty) p;
            if (opt.isIncludeChildEntity() && "entry".equals(entry.getType())) {
                String prefix = opt.isIncludeEntryEntityAsKeyPrefix() ? entry.getName() + "." : "";
                List<TreeNode> rows = fields(entry.getItemType(), prefix, opt, true);
                if (!rows.isEmpty()) {
                    parts.add(new TreeNode(entry.getName(), entry.getDisplayName().toString(), rows));
                }
            }
        }
        return new TreeNode(root, name, parts);
    }

    /** @param own true for the entity's own fields, false for the fields of a base-data target */
    private static List<TreeNode> fields(DynamicObjectType type, String prefix, PropTreeBuildOption opt,
            boolean own) {
        List<TreeNode> nodes = new ArrayList<>();
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            String key = p.getName();
            String t = p.getType();
            if ("entry".equals(t) || "mulbasedata".equals(t) || "seq".equals(key)
                    || "id".equals(key) && (own || !opt.isIncludeBDPropPK())) {
                continue;
            }
            String text = p.getDisplayName().toString();
            if ("basedata".equals(t)) {
                FormMeta target = own ? FormMeta.get(p.getBaseEntityId()) : null;
                List<TreeNode> sub = target == null ? new ArrayList<TreeNode>()
                        : fields(target.getEntityType(), prefix + key + ".", opt, false);
                if (!sub.isEmpty()) {
                    nodes.add(new TreeNode(prefix + key, text, sub));
                }
            } else if (opt.getFieldType() == null || opt.getFieldType().isInstance(p)) {
                nodes.add(new TreeNode(prefix + key, text, new ArrayList<TreeNode>()));
            }
        }
        return nodes;
    }
}
