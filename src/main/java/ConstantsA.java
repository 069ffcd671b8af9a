/**
 * Shares the constant slots, set to 32 when the interface initializes.
 */
interface ConstantsA {

    int slots = initSlots();

    static int initSlots() {
        return 32;
    }
}
