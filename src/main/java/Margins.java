/**
 * Holds margins read once from the screen size, e.g. leftMargin is screen width minus 20.
 */
interface Margins {
    static final int leftMargin = GameCanvas.getScreenWidth() - 20;

    static final int rightMargin = GameCanvas.getScreenHeight() - 60;

    static final int topMargin = GameCanvas.getScreenHeight() - 20;

    static final int bottomMargin = GameCanvas.getScreenWidth() - 30;
    }
