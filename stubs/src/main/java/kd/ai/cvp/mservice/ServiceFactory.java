// Stand-in of the visual recognition app (ai.cvp): its micro-service registration, name to implementation.
package kd.ai.cvp.mservice;

public class ServiceFactory {
    public static Object getService(String name) {
        return "OcrService".equals(name) ? new OcrService() : null;
    }
}
