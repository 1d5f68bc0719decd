// Stand-in for ServiceManager (com.github.euzee:serviceManager, not served): the work a service
// runs for the caller.
package sm.euzee.github.com.servicemanager;

public interface ServiceCallback {
    void onHandleWork();
}
