/**
 * Told by Actor when a dialog box that waits for a key opens and when it has closed again. The
 * level script runner (Combatant) is the listener, so a script step can wait for the player to read
 * the box.
 */
interface DialogListener {

    void onOpen();

    void onClose();
}
