/**
 * A kind-8 entity that starts a level script: its Combatant (script, set up by the level loader
 * from attrs[9]) runs when the player comes within attrs[0] pixels of it on both axes. A level has
 * at most 3 (GameCanvas.markers).
 */
final class Marker extends Entity {

    /** The script waits for the player; the marker is then drawn over the scene (render). */
    boolean visible;

    /**
     * One tick as any entity; then, when the player is in reach and no script runs, the marker's
     * script becomes GameCanvas.activeScript, once.
     */
    void update(boolean scripted) {
        super.update(scripted);
        Player p = GameCanvas.player;
        int reach = attrs[0] << 8;
        if (script != null && GameCanvas.activeScript == null && p != null
                && Math.abs(p.x - x) <= reach && Math.abs(p.y - y) <= reach) {
            GameCanvas.activeScript = script;
            script = null;
        }
        visible = script != null;
    }
}
