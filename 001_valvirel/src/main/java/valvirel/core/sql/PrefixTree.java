/*
 * Stores a set of strings as a character trie and reports the longest stored string found in a
 * text at a given index. add walks or creates one child node per character and marks the node
 * after the last character as terminal. getLongestPrefixLength follows the text down the same
 * nodes and keeps the depth of the deepest terminal it passes.
 */
package valvirel.core.sql;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class PrefixTree {

    private Node root;

    public PrefixTree() {
        this.root = new Node();
    }

    PrefixTree(final Collection<String> strs) {
        this();
        addAll(strs);
    }

    void add(final String str) {
        root = add(root, str, 0);
    }

    void addAll(final Collection<String> strs) {
        for (String str: strs) {
            add(str);
        }
    }

    /**
     * The recursion returns the node it was given, so the root reference stays the same.
     */
    private Node add(final Node node, final String str, final int index) {
        if (index < str.length()) {
            final Character ch = str.charAt(index);

            Node newNode = node.children.get(ch);
            if (newNode == null) {
                newNode = new Node();
                node.children.put(ch, newNode);
            }

            add(newNode, str, index + 1);
        } else if (node != null) {
            node.terminal = true;
        }

        return node;
    }

    /**
     * With "AS" and "ASC" stored, "ASCII" from index 0 yields 3 and "ASK" yields 2; text matching
     * no stored string yields 0.
     */
    int getLongestPrefixLength(final String str, final int index) {
        Node node = root;
        int i = index;
        int longest = 0;

        while (node != null) {
            if (node.terminal) {
                longest = i - index;
            }
            if (i >= str.length()) {
                return longest;
            }

            node = node.children.get(str.charAt(i));
            if (node != null) {
                ++i;
            }
        }

        return longest;
    }

    private static class Node {
        private boolean terminal;
        private Map<Character, Node> children;

        private Node() {
            this.children = new HashMap<>(1);
        }
    }

}
