/**
 * A callback interface for receiving notifications about loading ... like a images, for example.
 */
public interface LoadListener {

    /**
     * Invoked when loading of something has been completed
     *
     * @param result What has been loaded
     */
    public void onResult(Object result);

    /**
     * Called in case of error during loading.
     *
     * @param errorCode Code of error
     * @param errorDesc Description of error
     */
    void destroy(byte errorCode, String errorDesc);
}
