/*
 * Maps service names to constructors of their implementations. getService builds a new instance on
 * every call, so callers never share one service object through this factory. A name that is not
 * registered returns null.
 */
package kd.data.idi.mservice;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.data.idi.mservice.upgradeservice.IDISchemaUpgradeInvoiceServiceImpl;

/**
 * 数据集成 智能洞察 微服务注册：服务名与实现类的对应
 */
public class ServiceFactory {
    /**
     * Filled once in the static initialiser and only read after that. Lookups need the exact
     * registered name, including case.
     */
    private static final Map<String, Supplier<Object>> SERVICES = new HashMap<>(8);

    static {
        SERVICES.put("IDISchemaService", IDISchemaServiceImpl::new);
        SERVICES.put("IDISchemaParallelService", IDISchemaParallelServiceImpl::new);
        SERVICES.put("IDIRefrenceQueryService", IDIRefrenceQueryServiceImpl::new);
        SERVICES.put("IDISchemaResultQueryService", IDISchemaResultQueryServiceImpl::new);
        SERVICES.put("IDISchemaResultConvertService", IDISchemaResultConvertServiceImpl::new);
        SERVICES.put("IDISchemaUpgradeInvoiceService", IDISchemaUpgradeInvoiceServiceImpl::new);
    }

    private ServiceFactory() {
    }

    /**
     * @return 服务名对应的服务实例，未注册时为null
     */
    public static Object getService(String serviceName) {
        Supplier<Object> supplier = SERVICES.get(serviceName);
        // For an unknown name, including null (HashMap accepts a null key), there is no supplier,
        // so null is returned.
        return supplier == null ? null : supplier.get();
    }
}
