/**
 * A point of a path an entity follows (Entity.path): its world position in 8.8 fixed point, its
 * id (the uid of the kind-101 record that made it) and the id of the point after it.
 */
final class Waypoint {

    int targetX;
    int targetY;
    int id;
    /** Id of the next point of the path; 0 or less ends the path. */
    int nextId;
}
