// Stand-in of the AI finance assistant app (fi.fgptas): its micro-service registration, name to implementation.
package kd.fi.fgptas.mservice;

public class ServiceFactory {
    public static Object getService(String name) {
        switch (name) {
            case "FGPTASDecisionService":
                return new FGPTASDecisionService();
            case "IBillImageService":
                return new IBillImageService();
            case "IModalPreProcessService":
                return new IModalPreProcessService();
            case "RuleRepoService":
                return new RuleRepoService();
            default:
                return null;
        }
    }
}
