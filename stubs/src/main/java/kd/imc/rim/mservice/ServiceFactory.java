// Stand-in of the invoice cloud app (imc.rim): its micro-service registration, found by DispatchServiceHelper.invokeBizService.
package kd.imc.rim.mservice;

public class ServiceFactory {
    public static Object getService(String serviceName) {
        switch (serviceName) {
            case "InputService":
                return new InputService();
            case "FpzsService":
                return new FpzsService();
            default:
                return null;
        }
    }
}
