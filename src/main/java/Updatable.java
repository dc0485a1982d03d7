/**
 * Adds a single update callback to the LoadListener contract.
 */
public interface Updatable extends LoadListener {
   void update();
}
