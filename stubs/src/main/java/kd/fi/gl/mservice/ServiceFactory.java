// Stand-in of the general ledger app (fi.gl): its micro-service registration, name to implementation.
package kd.fi.gl.mservice;

public class ServiceFactory {
    public static Object getService(String name) {
        return "BalanceService".equals(name) ? new BalanceService() : null;
    }
}
