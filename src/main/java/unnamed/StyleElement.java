package unnamed;

/** Sets the text style that the elements after it draw with, by text size (command 19). */
final class StyleElement extends Component {
    final int size;

    StyleElement(int size) {
        this.size = size;
    }

    final void drawItem() {
        PageCommandReader.activeStyle = PageCommandReader.styleFor(size);
    }
}
