/*
 * Ordered map kept as a self-balancing AVL tree: each node stores the height and node count of its
 * subtree, so size() is read from the root without a walk. put, get and remove reject null keys
 * and hand off to recursive helpers that descend by compareTo. On the way back up, those that
 * change the shape recompute size and height and call rebalance. A null value is never stored,
 * since putting null removes the key, so get returning null means the key is absent. setFlag and
 * setStringValue change a stored ServerContact in place and write it back.
 */
package app.data.convert;

import app.calls.ServerContact;

public class AvlTree<K extends Comparable<K>, V> {

    /**
     * A new leaf gets height 0 and size 1; height() reports -1 for a missing child, so a leaf's
     * balance factor is 0.
     */
    private class TreeNode {
        private final K key;
        private V value;
        private TreeNode left, right;
        private int size;
        private int height; // height of this subtree rooted at this node

        public TreeNode(K key, V value, int height, int size) {
            this.key = key;
            this.value = value;
            this.size = size;
            this.height = height;
        }
    }


    private TreeNode root;

    /**
     * Precondition: the key is present, because reaching a null node would throw on node.key;
     * remove() checks containsKey first. With two children, the in-order successor (the smallest
     * key on the right) takes the node's place: removeMin detaches it from the right subtree, then
     * it adopts both sides.
     */
    private TreeNode removeNode(TreeNode node, K key) {
        int cmp = key.compareTo(node.key);
        if (cmp < 0) {
            node.left = removeNode(node.left, key);
        } else if (cmp > 0) {
            node.right = removeNode(node.right, key);
        } else {
            if (node.left == null) return node.right;
            if (node.right == null) return node.left;
            TreeNode successor = minNode(node.right);
            successor.right = removeMin(node.right);
            successor.left = node.left;
            node = successor;
        }

        node.size = nodeSize(node.left) + 1 + nodeSize(node.right);
        node.height = Math.max(height(node.left), height(node.right)) + 1;

        return rebalance(node);
    }

    /**
     * The balance factor is left height minus right height; outside -1..1 the taller child is
     * rotated up. If that child leans the other way, it is rotated first, so one more rotation
     * fixes both levels. Example: inserting 1, 3, 2 leaves factor -2 at 1 with its right child
     * leaning left, so 3 is rotated right, then 1 left, and 2 becomes the root.
     */
    private TreeNode rebalance(TreeNode node) {
        if (balanceFactor(node) < -1) {// right bigger than left + 1
            if (balanceFactor(node.right) > 0) {// right left bigger than right right
                node.right = rotateRight(node.right);
            }
            node = rotateLeft(node);
        } else if (balanceFactor(node) > 1) {// left bigger than right + 1
            if (balanceFactor(node.left) < 0) {// left right bigger than left left
                node.left = rotateLeft(node.left);
            }
            node = rotateRight(node);
        }
        return node;
    }

    private TreeNode minNode(TreeNode node) {
        if (node.left == null) return node;
        return minNode(node.left);
    }

    /**
     * Used only for the successor's old place, so its left link is null and its right subtree
     * moves up.
     */
    private TreeNode removeMin(TreeNode node) {
        if (node.left == null) return node.right;
        node.left = removeMin(node.left);
        node.size = nodeSize(node.left) + 1 + nodeSize(node.right);
        node.height = Math.max(height(node.left), height(node.right)) + 1;
        return rebalance(node);
    }

    private TreeNode findNode(TreeNode node, K key) {
        if (node == null) return null;
        int cmp = key.compareTo(node.key);
        if (cmp < 0) {
            return findNode(node.left, key);
        } else if (cmp > 0) {
            return findNode(node.right, key);
        } else {
            return node;
        }
    }

    private TreeNode insertNode(TreeNode node, K key, V val) {
        if (node == null) return new TreeNode(key, val, 0, 1);
        int cmp = key.compareTo(node.key);
        if (cmp < 0) {
            node.left = insertNode(node.left, key, val);
        } else if (cmp > 0) {
            node.right = insertNode(node.right, key, val);
        } else {
            // An equal key only swaps the value, so size, height and balance stay as they were and
            // the node returns without rebalancing.
            node.value = val;
            return node;
        }
        node.size = nodeSize(node.left) + 1 + nodeSize(node.right);
        node.height = Math.max(height(node.left), height(node.right)) + 1;
        return rebalance(node);
    }

    private int balanceFactor(TreeNode node) {
        return height(node.left) - height(node.right);
    }

    /**
     * The risen child takes the whole subtree's count, since the same nodes now sit under it. The
     * lowered node's height is recomputed before x's, because x's height depends on it.
     */
    private TreeNode rotateLeft(TreeNode node) {
        TreeNode x = node.right;
        node.right = x.left;
        x.left = node;
        x.size = node.size;

        node.size = nodeSize(node.left) + 1 + nodeSize(node.right);
        node.height = Math.max(height(node.left), height(node.right)) + 1;
        x.height = Math.max(height(x.left), height(x.right)) + 1;
        return x;
    }

    /**
     * Mirror of rotateLeft, with the same order of size and height updates.
     */
    private TreeNode rotateRight(TreeNode node) {
        TreeNode x = node.left;
        node.left = x.right;
        x.right = node;
        x.size = node.size;

        node.size = nodeSize(node.left) + 1 + nodeSize(node.right);
        node.height = Math.max(height(node.left), height(node.right)) + 1;
        x.height = Math.max(height(x.left), height(x.right)) + 1;
        return x;
    }

    private int height(TreeNode node) {
        if (node == null)
            return -1;
        else
            return node.height;
    }

    private int nodeSize(TreeNode node) {
        if (node == null)
            return 0;
        else
            return node.size;
    }

    public boolean containsKey(K entry) {
        // Correct only because null values are never stored, so a null from get can only mean an
        // absent key.
        return get(entry) != null;
    }

    public boolean contains(K entry) {
        return containsKey(entry);
    }

    public void insert(K key, V val) {
        put(key, val);
    }

    public void remove(K key) {
        if (key == null) throw new IllegalArgumentException("argument to delete() is null");
        // Skipping absent keys keeps removeNode from ever reaching a null node.
        if (!containsKey(key)) return;
        root = removeNode(root, key);
    }

    public V get(K key) {
        if (key == null) throw new IllegalArgumentException("argument to get() is null");
        TreeNode x = findNode(root, key);
        if (x == null) return null;
        else return x.value;
    }

    public void put(K key, V val) {
        if (key == null) throw new IllegalArgumentException("first argument to put() is null");
        if (val == null) {
            remove(key);
            return;
        }
        root = insertNode(root, key, val);
    }

    /**
     * Returns false when the key is absent or its value is not a ServerContact. The object is
     * changed in place, and the following put finds the same key and just reassigns the same
     * reference.
     */
    public boolean setFlag(K key, boolean flagged) {
        V val=get(key);
        if (!(val instanceof ServerContact)) return false;
        ((ServerContact) val).setFlagged(flagged);
        put(key,val);
        return true;
    }

    /**
     * The new status arrives typed as K and is cast to String, so K must be String for this call
     * to succeed.
     */
    public boolean setStringValue(K key, K string) {
        V val=get(key);
        if (!(val instanceof ServerContact)) return false;
        ((ServerContact) val).setStatus((String) string);
        put(key,val);
        return true;
    }

    public int size() {
        return nodeSize(root);
    }

}
