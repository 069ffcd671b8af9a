/**
 * Holds tile sizes filled from static methods: width and height 10, depth 8, spacing 96 and margin
 * 32, each evaluated once when the interface initializes.
 */
interface TileSizes {
    static final int tileWidth = tileWidth();

    static final int tileHeight = tileHeight();

    static final int tileDepth = tileDepth();

    static final int tileSpacing = tileSpacing();

    static final int tileMargin = tileMargin();

    static public int tileWidth() {

        return 10;
    }

    static public int tileHeight() {

        return 10;
    }

    static public int tileDepth() {

        return 8;
    }

    static public int tileSpacing() {

        return 96;
    }

    static public int tileMargin() {

        return 32;
    }
    }
