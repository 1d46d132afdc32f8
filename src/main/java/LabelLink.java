/**
 * Plain data holder with no behaviour. root is the label that Label.getRoot returns.
 */
final class LabelLink {
    Label root;

}
