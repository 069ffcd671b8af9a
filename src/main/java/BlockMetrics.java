/**
 * Holds block width 10, height 8, row stride 24 and padding 8; each constant is filled once from
 * its static method.
 */
interface BlockMetrics {
    int blockWidth = blockWidth();

    int blockHeight = blockHeight();

    int rowStride = rowStride();

    int blockPadding = blockPadding();

    static public int blockWidth() {

        return 10;
    }

    static public int blockHeight() {

        return 8;
    }

    static public int rowStride() {

        return 24;
    }

    static public int blockPadding() {

        return 8;
    }
    }
