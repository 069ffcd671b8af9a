/**
 * Holds one offset constant, 16, set once from its static method.
 */
interface SingleOffset {
    static final int offsetValue = offsetValue();

    static public int offsetValue() {

        return 16;
    }
    }
