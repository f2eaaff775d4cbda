/*
 * Queries tracking for a list of shipments, one request at a time, through the external API
 * adapter, and returns one dynamic object per input in input order. The URL settings come from the
 * API configuration numbered "kuaidi100" and are resolved once per call, then reused for every
 * request.
 */
package kd.data.idi.engine.courier.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.data.idi.api.external.IExternalApiAbutment;
import kd.data.idi.api.external.impl.CourierLogisticsApiAbutmentImpl;
import kd.data.idi.api.external.impl.UrlParam;

/**
 * 通过快递100查询物流
 */
public class CourierServiceImpl implements ICourierService {

    /**
     * 快递100的api配置编码
     */
    private static final String API_NUMBER = "kuaidi100";

    @Override
    public List<DynamicObject> query(List<CourierParam> params) {
        List<DynamicObject> result = new ArrayList<>(params.size());
        // An empty list returns at once, without creating the adapter or reading the
        // configuration.
        if (params.isEmpty()) {
            return result;
        }
        IExternalApiAbutment<CourierParam, DynamicObject> abutment = new CourierLogisticsApiAbutmentImpl();
        UrlParam urlParam = abutment.getUrlParam(API_NUMBER, null);
        for (CourierParam param : params) {
            String content = abutment.apiAction(urlParam, param);
            // Each answer is parsed together with its own parameter, so result i belongs to params
            // i.
            result.add(abutment.parseResult(content, param));
        }
        return result;
    }
}
