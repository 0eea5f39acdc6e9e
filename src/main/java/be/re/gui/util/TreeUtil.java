/*
 * Builds Swing tree paths from TreeNode parent links alone. getTreePath climbs to the root and
 * appends nodes as the recursion unwinds, so the path runs from root to node. getChildPaths
 * applies this to each child, in the order that node.children() enumerates them.
 */
package be.re.gui.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TreeUtil
{
    public static TreePath[] getChildPaths(TreeNode node)
    {
        TreeNode[]    children = getChildren(node);
        TreePath[]    paths = new TreePath[children.length];
        
        for(int ii = 0; ii < children.length; ii++) {
            paths[ii] = getTreePath(children[ii]);
        }
        return paths;
    }
    
    public static TreeNode[] getChildren(TreeNode node)
    {
        List            children = new ArrayList();
        Enumeration     enumer = node.children();
        
        while (enumer.hasMoreElements()) {
            children.add(enumer.nextElement());
        }
        return (TreeNode[])children.toArray(new TreeNode[children.size()]);
    }
    
    public static TreePath getTreePath(TreeNode node)
    {
        List   path = new ArrayList();
        
        getTreePath(node, path);
        return new TreePath(path.toArray(new Object[path.size()]));
    }
    
    private static void getTreePath(TreeNode node, List path)
    {
        // A null node adds nothing and yields an empty path. The recursion depth equals the node's
        // depth in the tree.
        if (node != null) {
            if (node.getParent() != null) {
                getTreePath(node.getParent(), path);
            }
            path.add(node);
        }
    }
}
