/**
 * A scroll-pane item that shows sprite 0 as an icon followed by a text. The pane code only tests
 * for it with instanceof.
 */
class IconText {
}
