/*
 * Base hooks that do nothing; isActive always returns false, and onExit cannot be overridden.
 */
package unnamed;

public class Behavior {
    public boolean isActive() {
        return false;
    }

    public void onEnter() {}

    public void onTick() {}

    public final void onExit() {}
}
