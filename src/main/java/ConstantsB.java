/**
 * Shares the constant keyLimit, set to 62 when the interface initializes.
 */
interface ConstantsB {

    int keyLimit = initKeyLimit();

    static int initKeyLimit() {
        return 62;
    }
}
