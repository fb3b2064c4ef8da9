/**
 * Base sprite class. Represents a single sprite at world
 * position (posX, posY) with a given frame.
 */
public class Sprite implements GameConstants {

    /** World X position. */
    public int posX;
    /** World Y position. */
    public int posY;
    /**
     * Stored by the constructor but not read by draw.
     */
    public int layer;
    /** Frame passed to the draw routine. */
    public int frame = 0;
    public int delay = 0;
    public int turnOrder = 1;

    public Sprite() {}

    /**
     * Sets position, layer and frame. The fields delay and turnOrder keep their defaults of 0
     * and 1.
     */
    public Sprite(int x, int y, int layer, int frame) {
        this.posX = x;
        this.posY = y;
        this.layer = layer;
        this.frame = frame;
    }

    /**
     * Draws this sprite on the painter, offset by the camera position.
     */
    public void draw(Painter painter) {
        // The position is converted from world to screen by subtracting the shared camera offset.
        // A sprite at the camera position is drawn at 0,0.
        int drawX = posX - GameEngine.scrollX;
        int drawY = posY - GameEngine.scrollY;
        GameEngine.drawTile(painter, frame, drawX, drawY);
    }

    /**
     * Does nothing in the base class.
     */
    public void update(Painter painter) {}
}
