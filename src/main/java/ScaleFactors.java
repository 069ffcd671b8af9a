/**
 * Holds a quarter of the full turn: angle360 times 16, over 64.
 */
interface ScaleFactors {
    static final int scaledAngle = (AngleTable.angle360 << 4) / 64;
}
