/**
 * Shares the constant frameDelay, set to 16 when the interface initializes.
 */
interface ConstantsC {

    int frameDelay = initFrameDelay();

    static int initFrameDelay() {
        return 16;
    }
}
