package app.scan.core;

/**
 * The font of a text item: colour, size in page units, family name and style.
 */
public class FontSettings {
    public int color;
    public int size;
    public String family;
    public boolean bold;
    public boolean italic;

    public FontSettings(int color, int size, String family, boolean bold, boolean italic) {
        this.color = color;
        this.size = size;
        this.family = family;
        this.bold = bold;
        this.italic = italic;
    }
}
