package unnamed;

import javax.microedition.lcdui.Image;

/** An emoticon: its name, its space-separated aliases, a description and the image. */
public class ImageEntry {
    public String name;
    public String aliases;
    public String description;
    public Image image;

    public ImageEntry() {
    }

    public ImageEntry(String name, String aliases, String description, Image image) {
        this.name = name;
        this.aliases = aliases;
        this.description = description;
        this.image = image;
    }
}
