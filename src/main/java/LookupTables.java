interface LookupTables {
    /**
     * widthSteps and heightSteps both hold 12 entries, so one index can step through both.
     */
    static final int[] widthSteps = {
        19, 19, 20, 20, 20, 19, 19, 19, 18, 18, 18, 19};

    static final int[] heightSteps = {
        24, 25, 26, 27, 26, 25, 24, 23, 22, 21, 22, 23};

    /**
     * Holds 8 entries, as RIDE_ANIMS does.
     */
    static final int[] offsetSteps = {
        30, 15, 25, 1, 7, 30, 15, 1};

    /**
     * All three rows hold the same three values.
     */
    static final int[][] tripleSettings = {
        {400, 20, 50}, 
        {400, 20, 50},
        {400, 20, 50}};

    /**
     * Magic values: [0] a full refill, [2] the exhausted wait, [3] the cost of a cast.
     */
    static final int[] MAGIC_COSTS = {100, 60, 40, 20};

    /**
     * Ride animation for each of the 8 facings, upward by one from 45 to 52.
     */
    static final int[] RIDE_ANIMS = {45, 46, 47, 48, 49, 50, 51, 52};
}
