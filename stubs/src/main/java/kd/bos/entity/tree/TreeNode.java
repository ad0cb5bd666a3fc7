/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.entity.tree;

import java.util.List;

/** A node of a field tree: id is the field path, text its display name (JSON bean). */
public class TreeNode {

    private final String id;
    private final String text;
    private List<TreeNode> children;

    public TreeNode(String id, String text, List<TreeNode> children) {
        this.id = id;
        this.text = text;
        this.children = children;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    /** @return the child nodes (empty for a leaf) */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }
}
