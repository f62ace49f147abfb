/**
 * Bounding box of every rectangle added since the last reset. add widens the minimum corner and
 * the far edges, and isValid is true after any add. Getters report 0 while empty. For example,
 * add(10, 5, 20, 10) then add(0, 8, 5, 5) give min 0, 5 with width 30 and height 10. The sentinel
 * starting values make the first add set all four bounds.
 */
public class Surface {
    private int minX = Integer.MAX_VALUE;
    private int minY = Integer.MAX_VALUE;
    private int maxX = Integer.MIN_VALUE;
    private int maxY = Integer.MIN_VALUE;
    private boolean valid;

    public void reset() {
        minX = Integer.MAX_VALUE;
        minY = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        maxY = Integer.MIN_VALUE;
        valid = false;
    }

    public void add(int x, int y, int w, int h) {
        if (x < minX) {
            minX = x;
        }
        if (y < minY) {
            minY = y;
        }
        if (x + w > maxX) {
            maxX = x + w;
        }
        if (y + h > maxY) {
            maxY = y + h;
        }
        valid = true;
    }

    public boolean isValid() {
        return valid;
    }

    public int getMinX() {
        if (minX == Integer.MAX_VALUE) {
            return 0;
        }
        return minX;
    }

    public int getMinY() {
        if (minY == Integer.MAX_VALUE) {
            return 0;
        }
        return minY;
    }

    public int getWidth() {
        if (maxX == Integer.MIN_VALUE) {
            return 0;
        }
        return maxX - minX;
    }

    public int getHeight() {
        if (maxY == Integer.MIN_VALUE) {
            return 0;
        }
        return maxY - minY;
    }
}
