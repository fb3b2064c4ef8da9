/*
 * Wraps an MIDP Graphics so game code draws through one object. Most methods forward their
 * arguments unchanged. The two image draws catch and print any exception. Both oval methods always
 * draw a full 360-degree ellipse, and drawRegion always anchors at top-left.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {
    /**
     * Graphics given at construction; every method draws to it.
     */
    private Graphics graphics;

    public Painter(Graphics graphics) {
        this.graphics = graphics;
    }

    public final void setClip(int x, int y, int width, int height) {
        this.graphics.setClip(x, y, width, height);
    }

    public final int clipX() {
        return this.graphics.getClipX();
    }

    public final int clipY() {
        return this.graphics.getClipY();
    }

    public final int clipWidth() {
        return this.graphics.getClipWidth();
    }

    public final int clipHeight() {
        return this.graphics.getClipHeight();
    }

    public final void setColor(int color) {
        this.graphics.setColor(color);
    }

    public final void fillRect(int x, int y, int width, int height) {
        this.graphics.fillRect(x, y, width, height);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawRect(int x, int y, int width, int height) {
        this.graphics.drawRect(x, y, width, height);
    }

    // the angle arguments are ignored; always a full ellipse
    public final void fillOval(int x, int y, int width, int height, int startAngle, int arcAngle) {
        this.graphics.fillArc(x, y, width, height, 0, 360);
    }

    public final void drawOval(int x, int y, int width, int height, int startAngle, int arcAngle) {
        this.graphics.drawArc(x, y, width, height, 0, 360);
    }

    /**
     * Anchors at top-left; an exception from the draw, such as MIDP's for a null image, is printed
     * and drawing goes on.
     */
    public final void drawImage(Image image, int x, int y) {
        try {
            this.graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Passes the caller's anchor through unchanged, with the same exception handling as drawImage.
     */
    public final void drawImageAnchor(Image image, int x, int y, int anchor) {
        try {
            this.graphics.drawImage(image, x, y, anchor);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void setStrokeStyle(int style) {
        this.graphics.setStrokeStyle(style);
    }

    // the anchor argument is ignored; always top-left
    public final void drawRegion(Image image, int x, int y, int width, int height, int transform, int dest_x, int dest_y, int anchor) {
        graphics.drawRegion(image, x, y, width, height, transform, dest_x, dest_y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Asks the runtime for a collection through System.gc, which need not run at once; any
     * exception is printed.
     */
    public static final void collectGarbage() {
        try {
            System.gc();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
