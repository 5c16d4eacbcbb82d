package game;

/**
 * Collision detection bounds class.
 * Used for rectangular hitbox collision checks between game entities.
 */
public final class Bounds {

    // Bounding box coordinates and dimensions
    public int x;           // X position (left edge)
    public int y;           // Y position (top edge)
    public int width;       // Width of the bounding box
    public int height;      // Height of the bounding box

    int tag;

    /**
     * Constructor - Creates a new bounding box.
     * @param x X position (left edge)
     * @param y Y position (top edge)
     * @param width Width of the bounding box
     * @param height Height of the bounding box
     */
    public Bounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.tag = 0;
    }

    /**
     * Checks whether two bounding boxes overlap by less than 6 pixels on both axes.
     * Uses center-to-center distance calculation.
     * @param b1 First bounding box
     * @param b2 Second bounding box
     * @param param Additional parameter (unused)
     * @return true if the boxes overlap, but by less than 6 pixels on each axis
     */
    public static boolean overlaps(Bounds b1, Bounds b2, int param) {
        // Calculate distance between centers
        int distX = Math.abs(b1.centerX() - b2.centerX());
        int distY = Math.abs(b1.centerY() - b2.centerY());

        // Calculate threshold distances
        int thresholdX = b1.width / 2 + b2.width / 2;
        // Halves are truncated, so a width of 21 counts as 10. With two widths of 20, thresholdX
        // is 20. A distX of 15 to 19 passes; 14 or less is too deep an overlap and 20 is only
        // touching, so both fail. The same band applies on Y.
        int thresholdY = b1.height / 2 + b2.height / 2;

        // Check if overlapping but within margin
        return distX < thresholdX && distY < thresholdY &&
               distX > thresholdX - 6 && distY > thresholdY - 6;
    }

    /**
     * Calculates the X coordinate of the center of the bounding box.
     * @return X position of the center
     */
    public final int centerX() {
        // Integer division puts the centre of an odd width left of the true middle: x 0 with width
        // 5 gives 2.
        return this.x + this.width / 2;
    }

    /**
     * Calculates the Y coordinate of the center of the bounding box.
     * @return Y position of the center
     */
    public final int centerY() {
        return this.y + this.height / 2;
    }
}
