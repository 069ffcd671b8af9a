/**
 * Holds one grid cell's position, size and limits and chains cells into a singly linked list
 * through next; toString prints x and y shifted right by 8.
 */
public final class Cell {

    public Cell() {
    }

    public Cell(int i, int j) {
        x = i;
        y = j;
        next = null;
        anchorX = anchorY = -1;
    }

    public final String toString() {
        return new StringBuffer().append("x:").append(x >> 8).append(" y:").append(y >> 8).toString();
    }

    public final void updateLimit() {
        // A height of -1 means unbounded, so limit becomes Integer.MAX_VALUE.
        if (height == -1) {
            limit = Integer.MAX_VALUE;
            return;
        } else {
            limit = height;
            return;
        }
    }

    /**
     * Unlinks the chain from the far end back; recursion depth grows with chain length.
     */
    public final void releaseNext() {
        if (next != null) {
            next.releaseNext();
            next = null;
        }
    }

    public int anchorX;
    public int anchorY;
    public int height;
    public int width;
    public int gridX;
    public int gridY;
    public int x;
    public int y;
    public int tileIndex;
    public Cell next;
    public int leftLimit;
    public int topLimit;
    public int limit;

    {
        tileIndex = -1;
        x = -1;
        y = -1;
        next = null;
        anchorX = -1;
        anchorY = -1;
    }
}
