package velverix.activitysdk;

/**
 *
 * This interface is used for network status callback
 */
public interface NetworkStatusListener {

    /**
     *
     * @param status : device network status
     */
    void onStatusChanged(boolean status);
}
