/**
 * Subtype of LoadListener that adds no members; LoadableImage implements it.
 */
public interface ImageRequestListener
  extends LoadListener
{}
