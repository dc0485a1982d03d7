/**
 * Callback told when a LoadableImage finishes loading or fails with a severity.
 */
public interface ImageLoadListener {
	public void onLoaded(LoadableImage x);

	public void onError(LoadableImage x, byte severity);
}
