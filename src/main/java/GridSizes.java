/**
 * Holds grid sizes of 48 wide, 32 tall and 64 deep, each constant copied from a static method
 * returning that number.
 */
interface GridSizes {
    static final int gridWide = gridWide();

    static final int gridTall = gridTall();

    static final int gridDeep = gridDeep();

    static public int gridWide() {

        return 48;
    }

    static public int gridTall() {

        return 32;
    }

    static public int gridDeep() {

        return 64;
    }
    }
