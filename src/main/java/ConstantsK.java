interface ConstantsK {

    int timerLimit = initTimerLimit();
    /**
     * Runs GameCanvas.degreesToAngle while the interface loads, so the value depends on GameCanvas
     * at that moment.
     */
    int timerStep = GameCanvas.degreesToAngle(25);

    /**
     * Width of the aim cone, aimAngle +- AIM_ARC / 2: the same value GameCanvas draws the cone
     * with (timerStep).
     */
    int AIM_ARC = timerStep;

    /**
     * Ticks without focus before stamina refills (timerLimit, the interface's other value).
     */
    int STAMINA_REGEN_DELAY = timerLimit;

    static int initTimerLimit() {
        return 32;
    }
}
