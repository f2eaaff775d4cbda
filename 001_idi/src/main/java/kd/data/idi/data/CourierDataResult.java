/*
 * Gathers shipments under a title and produces a localized count text for display.
 */
package kd.data.idi.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 物流信息查询结果
 */
public class CourierDataResult {

    private String title;
    private List<Courier> courierList = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Courier> getCourierList() {
        return courierList;
    }

    public void setCourierList(List<Courier> courierList) {
        this.courierList = courierList;
    }

    public void addCourier(Courier courier) {
        courierList.add(courier);
    }

    /**
     * 运单数量描述，没有运单时为空
     */
    public String getTotalDesc() {
        // Covers a list replaced through setCourierList(null) as well as an empty one. With three
        // couriers the localized pattern is filled with 3.
        if (courierList == null || courierList.isEmpty()) {
            return null;
        }
        return String.format(ResManager.loadKDString("共%d个运单", "CourierDataResult_0", "data-idi-core"), courierList.size());
    }
}
