/**
 * A scroll-pane item that shows a sprite's frame 0 as an icon followed by a text. The pane code
 * tests for it with instanceof and reads both fields.
 */
class IconText {
	short sprite;
	String text;
}
