/**
 * A screen that shows one contact.
 */
public interface ContactView {
}
