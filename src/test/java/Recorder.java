/*
 * Records what the game draws, in place of a real screen: drawString keeps each text in order, and
 * drawImage keeps each image's x, y, width and height, so tests can compare them as lists. The
 * clip, colour, font, rectangle and line calls do nothing.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A Graphics that keeps the strings drawn on it, and each image as x, y, width and height. */
class Recorder extends Graphics {
    final List<String> strings = new ArrayList<>();
    final List<List<Integer>> images = new ArrayList<>();

    public void drawString(String text, int x, int y, int anchor) {
        strings.add(text);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        // Width and height come from the image itself; the anchor is not kept.
        images.add(List.of(x, y, image.getWidth(), image.getHeight()));
    }

    public void setClip(int x, int y, int width, int height) {
    }

    public void setColor(int rgb) {
    }

    public void setFont(Font font) {
    }

    public void fillRect(int x, int y, int width, int height) {
    }

    public void drawRect(int x, int y, int width, int height) {
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
    }
}
