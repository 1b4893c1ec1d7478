package unnamed;

/** Sets the text style that the elements after it draw with, by text size (command 19). */
final class ScriptElement extends Component {
    final int size;

    ScriptElement(int size) {
        this.size = size;
    }

    final void drawItem() {
        if (size >= PageCommandReader.styleSizes[2]) {
            PageCommandReader.activeStyle = PageCommandReader.largeStyle;
        } else if (size == PageCommandReader.styleSizes[1]) {
            PageCommandReader.activeStyle = PageCommandReader.mediumStyle;
        } else {
            PageCommandReader.activeStyle = PageCommandReader.smallStyle;
        }
    }
}
