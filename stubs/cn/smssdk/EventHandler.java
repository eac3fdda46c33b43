// Stand-in for the SMSSDK event handler: SMSSDK calls afterEvent on the main thread with each result.
package cn.smssdk;

public class EventHandler {

    /**
     * data is a Throwable when result is RESULT_ERROR.
     */
    public void afterEvent(int event, int result, Object data) {
    }
}
