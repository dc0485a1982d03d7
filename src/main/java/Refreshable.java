/**
 * Single-method callback; implementers decide what refresh() does.
 */
public interface Refreshable {
    void refresh();
}
