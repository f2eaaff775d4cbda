/*
 * Entry point for tracking queries; getInstance builds a new CourierServiceImpl on each call, so
 * no instance is shared.
 */
package kd.data.idi.engine.courier.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物流查询服务
 */
public interface ICourierService {

    static ICourierService getInstance() {
        return new CourierServiceImpl();
    }

    /**
     * 查询物流
     *
     * @param params 物流单号参数
     * @return 每个单号一条物流信息（idi_logistics_info），查询失败的为错误信息（idi_logistics_errorinfo）
     */
    List<DynamicObject> query(List<CourierParam> params);
}
