/**
 * A point of a path an entity follows (Entity.path): its world position in 8.8 fixed point and
 * its id.
 */
final class Waypoint {

    int targetX;
    int targetY;
    int value;
}
