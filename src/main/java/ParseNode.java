/**
 * Plain record of two labels, a handler label, a name, a depth and a parent link.
 */
final class ParseNode {
    Label first;
    Label second;

    Label handler;
    String name;

    int depth;

    ParseNode parent;

}
