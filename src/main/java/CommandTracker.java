/**
 * A screen that keeps track of the commands it adds, alone or in pairs, so it can replace or
 * remove them later.
 */
public interface CommandTracker {
}
