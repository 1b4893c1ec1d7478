package unnamed;

/** Sets the colour that the elements after it draw with. */
final class ColorElement extends Component {
    final int color;

    ColorElement(int color) {
        this.color = color;
    }

    final void drawItem() {
        PageCommandReader.graphics.setColor(color);
    }
}
