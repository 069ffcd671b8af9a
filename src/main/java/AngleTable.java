interface AngleTable {
    /**
     * Each constant holds whatever GameCanvas.degreesToAngle returns for its degree count, so all
     * are in that method's angle units, not degrees. They are computed once, when AngleTable is
     * first initialized, so degreesToAngle must work by then. Entries run 0 to 360 in the usual
     * steps, followed by the small angles 3, 11 and 23.
     */
    public static final int angle0 = GameCanvas.degreesToAngle(0);

    public static final int angle30 = GameCanvas.degreesToAngle(30);

    public static final int angle45 = GameCanvas.degreesToAngle(45);

    public static final int angle60 = GameCanvas.degreesToAngle(60);

    public static final int angle90 = GameCanvas.degreesToAngle(90);

    public static final int angle120 = GameCanvas.degreesToAngle(120);

    public static final int angle135 = GameCanvas.degreesToAngle(135);

    public static final int angle150 = GameCanvas.degreesToAngle(150);

    public static final int angle180 = GameCanvas.degreesToAngle(180);

    public static final int angle210 = GameCanvas.degreesToAngle(210);

    public static final int angle225 = GameCanvas.degreesToAngle(225);

    public static final int angle240 = GameCanvas.degreesToAngle(240);

    public static final int angle270 = GameCanvas.degreesToAngle(270);

    public static final int angle300 = GameCanvas.degreesToAngle(300);

    public static final int angle315 = GameCanvas.degreesToAngle(315);

    public static final int angle330 = GameCanvas.degreesToAngle(330);

    public static final int angle345 = GameCanvas.degreesToAngle(345);

    /**
     * Full turn; AngleAliases.fullTurn and ScaleFactors both use it.
     */
    public static final int angle360 = GameCanvas.degreesToAngle(360);

    public static final int angle3 = GameCanvas.degreesToAngle(3);

    public static final int angle11 = GameCanvas.degreesToAngle(11);

    public static final int angle23 = GameCanvas.degreesToAngle(23);

    /**
     * Facing used when there is no target: up (angle270), the direction 0 that Player sets on
     * mounting; the rain is centred this way from its entity.
     */
    public static final int DEFAULT_ANGLE = angle270;

    /**
     * Straight down: the y axis grows downward and sine gives the y step.
     */
    public static final int DOWN_ANGLE = angle90;
    }
