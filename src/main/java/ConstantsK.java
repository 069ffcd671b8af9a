interface ConstantsK {

    /**
     * Ticks without focus before stamina refills.
     */
    int STAMINA_REGEN_DELAY = initStaminaRegenDelay();
    /**
     * Width of the aim cone, aimAngle +- AIM_ARC / 2, which GameCanvas also draws. Runs
     * GameCanvas.degreesToAngle while the interface loads, so the value depends on GameCanvas at
     * that moment.
     */
    int AIM_ARC = GameCanvas.degreesToAngle(25);

    static int initStaminaRegenDelay() {
        return 32;
    }
}
