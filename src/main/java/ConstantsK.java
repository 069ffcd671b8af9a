interface ConstantsK {

    int timerLimit = initTimerLimit();
    /**
     * Runs GameCanvas.scaleValue while the interface loads, so the value depends on GameCanvas at
     * that moment.
     */
    int timerStep = GameCanvas.scaleValue(25);

    static int initTimerLimit() {
        return 32;
    }
}
