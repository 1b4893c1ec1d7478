package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image of the page stream, named by id for the image buttons that place it. A large image
 * keeps its encoded data and is decoded when first drawn.
 */
final class ImageElement {
    final long id;
    Image image;
    byte[] data = null;
    final int width;
    final int height;

    ImageElement(Image image, long id) {
        this.image = image;
        this.id = id;
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    ImageElement(byte[] data, long id, int width, int height) {
        this.data = data;
        this.id = id;
        this.width = width;
        this.height = height;
    }

    final Image getImage() {
        if (image == null && data != null) {
            Image decoded = ButtonElement.createImage(data);
            if (decoded != null) {
                image = THJava.scaleImage(decoded, width, height);
            }
        }
        return image;
    }
}
