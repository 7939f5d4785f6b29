package valvirel.core.armr.filesystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import valvirel.core.env.FileSystem;
import valvirel.core.utils.PathNormalizer;
import valvirel.core.utils.StringUtils;

/**
 * Implements a search tree for files and directories.
 */
public final class FileLookupTree<T> {

    /**
     * A '*' in a pattern is stored as an ordinary child node and is interpreted only during
     * lookup.
     */
    private static final char WILDCARD_CHARACTER = '*';
    private static final char FILE_EXTENSION_PREFIX = '.';

    private final FileSystem fileSystem;
    private final char separatorChar;
    private final String separator;
    private final Node<T> root;

    public FileLookupTree(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
        this.separatorChar = fileSystem.getSeparator();
        // The root holds character 0 as a placeholder. A value set on the root belongs to the
        // empty pattern.
        this.root = new Node<>((char) 0);
        this.separator = Character.toString(this.separatorChar);
    }

    /**
     * Null or empty patterns map to the root. Patterns get the same case handling and
     * normalization as lookup paths, so both reach the same nodes. Each character creates or
     * reuses one node.
     */
    public Node<T> getOrCreateNodeForPattern(String pattern) {
        if (StringUtils.isNullOrEmpty(pattern)) {
            return this.root;
        }

        String caseNormalizedPattern = fileSystem.applyCaseSensitivity(pattern);
        String normalizedPattern = PathNormalizer.normalize(caseNormalizedPattern, this.separatorChar);

        Node<T> currentNode = this.root;
        for (int patternIdx = 0; patternIdx < normalizedPattern.length(); patternIdx++) {
            char patternChar = normalizedPattern.charAt(patternIdx);

            Node<T> nextChildNode = currentNode.getChildNode(patternChar);
            if (nextChildNode == null) {
                nextChildNode = new Node<>(patternChar);
                currentNode.addChildNode(nextChildNode);
            }
            currentNode = nextChildNode;
        }

        return currentNode;
    }

    /**
     * Find nearest parent match for given file path.
     *
     * @return the nearest parent match relative to the given file path, or null if no parent match is found
     */
    public T findBestMatch(String filePath) {
        String caseNormalizedPath = fileSystem.applyCaseSensitivity(filePath);
        String normalizedPath = PathNormalizer.normalize(caseNormalizedPath, this.separatorChar);
        Node<T> foundNode = findNode(normalizedPath);

        // If the normalized path matches no rule, retry with the path as given (except on Windows).
        if (FileSystem.WINDOWS != this.fileSystem && !isRuleFound(foundNode) && !normalizedPath.equals(caseNormalizedPath)) {
            foundNode = findNode(caseNormalizedPath);
        }

        return foundNode == null ? null : foundNode.value;
    }

    public boolean isEmpty() {
        // Nodes without values still count, so a tree holding only intermediate nodes is not
        // empty.
        return !this.root.hasChildNodes() && this.root.value == null;
    }

    /**
     * Depth-first walk that uses a stack of iterators instead of recursion. Result order follows
     * HashMap iteration, so it is unspecified.
     */
    public List<Node<T>> getAllNodesWithValues() {
        if (this.root.children == null) {
            return Collections.emptyList();
        }

        final LinkedList<Iterator<Map.Entry<Character, Node<T>>>> pendingBranches = new LinkedList<>();
        pendingBranches.add(this.root.children.entrySet().iterator());

        final List<Node<T>> results = new ArrayList<>();
        while (!pendingBranches.isEmpty()) {
            Iterator<Map.Entry<Character, Node<T>>> entryIterator = pendingBranches.pop();

            while (entryIterator.hasNext()) {
                Map.Entry<Character, Node<T>> currentEntry = entryIterator.next();
                Node<T> currentNode = currentEntry.getValue();
                if (currentNode.value != null) {
                    results.add(currentNode);
                }

                if (currentNode.hasChildNodes()) {
                    // The parent iterator is pushed back so its remaining siblings resume after
                    // this subtree.
                    pendingBranches.push(entryIterator);
                    entryIterator = currentNode.children.entrySet().iterator();
                }
            }
        }

        return results;
    }

    private Node<T> findNode(String path) {
        return findNode(path, this.root, 0);
    }

    /**
     * Returns the exact node when the whole path matches. Otherwise it returns the last valued
     * node reached at a directory boundary or through a wildcard, or null.
     */
    private Node<T> findNode(String path, Node<T> startNode, int startIndex) {
        Node<T> lastSeenValue = null;
        Node<T> currentNode = startNode;
        for (int index = startIndex; index < path.length(); index++) {
            // The wildcard is tried at every position before the literal character. A later valued
            // literal node overwrites lastSeenValue.
            Node<T> nextWildcardNode = matchWildcard(currentNode, path, index);
            if (isRuleFound(nextWildcardNode)) { // hit
                lastSeenValue = nextWildcardNode;
            }

            char currentChar = path.charAt(index);
            Node<T> nextNodeMatch = currentNode.getChildNode(currentChar);

            if (nextNodeMatch == null) {
                break;
            }

            if (isRuleFound(nextNodeMatch)) { // hit
                if (index == path.length() - 1) {
                    // no point in keep going, we're at the end of the path
                    // and we found an exact match.
                    return nextNodeMatch;
                }

                // A prefix counts only at a directory boundary. A rule for "/usr" covers
                // "/usr/local" but not "/usrx", and a rule ending in the separator covers anything
                // below it.
                if (isNodeApplicable(nextNodeMatch, path.charAt(index + 1))) {
                    lastSeenValue = nextNodeMatch;
                }
            }
            currentNode = nextNodeMatch;
        }
        return lastSeenValue;
    }

    private boolean isNodeApplicable(Node<T> node, char nextCharacter) {
        return nextCharacter == this.separatorChar || node.getNodeValue() == this.separatorChar;
    }

    /**
     * Tries every later position where the character after '*' occurs and searches from the
     * wildcard node. The search stops at a separator, so '*' spans at most one path segment. Falls
     * back to the bare wildcard node, which may carry no value.
     */
    private Node<T> matchWildcard(Node<T> currentNode, String path, int startIndex) {
        Node<T> wildcardNode = currentNode.getChildNode(WILDCARD_CHARACTER);

        Node<T> foundNode = null;
        if (wildcardNode != null && wildcardNode.hasChildNodes()) {
            for (int index = startIndex; index < path.length(); index++) {
                char currentCharacter = path.charAt(index);
                Node<T> currentNode2 = wildcardNode.getChildNode(currentCharacter);

                if (currentNode2 != null) {
                    Node<T> maybeMatch = findNode(path, wildcardNode, index);
                    if (maybeMatch != null) {
                        // It's kind of the best effort search since we take the first wildcard found
                        // and return that, disregarding what happens after (which could yield an exact match).
                        foundNode = maybeMatch;
                        break;
                    }

                    if (currentCharacter == this.separatorChar) {
                        break;
                    }
                } else {
                    if (currentCharacter == this.separatorChar) {
                        // we've traversed a directory in the tree that doesn't match the path being checked
                        // i.e. path being /usr/local/bin and coming from just /usr nodes.
                        break;
                    }
                }
            }
        }

        // Also runs when there is no '*' child at all.
        if (!isRuleFound(foundNode)) {
            // try file name wildcard patterns. eg: *.dll, *ld.so.conf
            foundNode = matchFileNameWildcard(currentNode, path);
        }

        return foundNode == null ? wildcardNode : foundNode;
    }

    /**
     * The rule protects any file whose name matches the wildcard.
     * For example, *.dll matches everything named this way, no matter what directory the matching file belongs to.
     */
    private Node<T> matchFileNameWildcard(Node<T> currentNode, String path) {
        // Restricting this to the root and to paths with a separator ends the recursion.
        // findNode(fileName) gets back here with a path that has no separator and returns null.
        if (!currentNode.equals(this.root) || !path.contains(this.separator)) {
            return null;
        }

        String fileName = path.substring(path.lastIndexOf(this.separatorChar) + 1);
        Node<T> fileNameWildcardMatch = findNode(fileName);
        // if no wildcard is found for the whole file name, try to search for the file extension - if any.
        if (!isRuleFound(fileNameWildcardMatch)) {
            // Only the last extension is tried. For example, "archive.tar.gz" falls back to ".gz".
            int fileExtensionPosition = fileName.lastIndexOf(FILE_EXTENSION_PREFIX);
            if (fileExtensionPosition != -1) {
                fileNameWildcardMatch = findNode(fileName.substring(fileExtensionPosition));
            }
        }

        return fileNameWildcardMatch;
    }

    private boolean isRuleFound(Node<T> node) {
        // Nodes without a value are only intermediate pattern characters.
        return node != null && node.value != null;
    }

    /**
     * One pattern character. The children map is created on the first addChildNode call.
     */
    public static final class Node<T> {

        private HashMap<Character, Node<T>> children;
        private T value;
        private char nodeValue;

        Node(char nodeValue) {
            this.nodeValue = nodeValue;
        }

        Node<T> getChildNode(char nodeValue) {
            if (!hasChildNodes()) {
                return null;
            }

            return this.children.get(nodeValue);
        }

        boolean hasChildNodes() {
            return this.children != null && !this.children.isEmpty();
        }

        void addChildNode(Node<T> node) {
            if (this.children == null) {
                this.children = new HashMap<>();
            }
            // Adding a child with an existing character replaces that child.
            this.children.put(node.nodeValue, node);
        }

        char getNodeValue() {
            return this.nodeValue;
        }

        public T getValue() {
            return value;
        }

        public void setValue(T value) {
            this.value = value;
        }
    }
}
