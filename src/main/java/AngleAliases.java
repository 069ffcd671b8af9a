/**
 * Gives shorter names to AngleTable's 180, 360 and 23 degree angle values.
 */
interface AngleAliases {
    static final int halfTurn = AngleTable.angle180;

    static final int fullTurn = AngleTable.angle360;

    static final int angleStep = AngleTable.angle23;
}
