// Stand-in of the integration cloud (isc.iscb): its micro-service registration, name to implementation.
package kd.isc.iscb.mservice;

public class ServiceFactory {
    public static Object getService(String name) {
        return "IscResourceService".equals(name) ? new IscResourceService() : null;
    }
}
