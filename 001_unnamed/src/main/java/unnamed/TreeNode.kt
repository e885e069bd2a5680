/*
 * Holds an optional label and exactly one ChildNode child.
 */
package unnamed

internal class TreeNode(val label: String?, val child: ChildNode)
