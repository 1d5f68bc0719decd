// Stand-in for ServiceManager (com.github.euzee:serviceManager, not served): runs a callback's work
// in the background, on a thread of its own instead of through a JobIntentService.
package sm.euzee.github.com.servicemanager;

import android.content.Context;

public class ServiceManager {
    public static void runService(Context context, ServiceCallback callback, boolean isShortActions) {
        Thread worker = new Thread(callback::onHandleWork, "ServiceManagerThread");
        // The work may loop for the life of the process; it must not keep the process alive.
        worker.setDaemon(true);
        worker.start();
    }
}
