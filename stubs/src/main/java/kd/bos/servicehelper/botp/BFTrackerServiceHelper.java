// Stand-in of the Kingdee Cosmic platform: finds the bills upstream or downstream of bills through the bill links in the store.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.standin.BillLinks;

public class BFTrackerServiceHelper {
    /** Every bill the given bills were pushed from, directly or not: entity to ids, nearest entity first. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        return walk(entityNumber, billIds, true);
    }

    /** Every bill pushed from the given bills, directly or not: entity to ids, nearest entity first. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        return walk(entityNumber, billIds, false);
    }

    private static Map<String, HashSet<Long>> walk(String entityNumber, Long[] billIds, boolean upward) {
        BillLinks links = BillLinks.load();
        Map<String, HashSet<Long>> found = new LinkedHashMap<>();
        List<BillLinks.Bill> level = new ArrayList<>();
        for (Long id : billIds) {
            level.add(BillLinks.bill(null, null, entityNumber, id));
        }
        List<BillLinks.Bill> seen = new ArrayList<>(level);
        while (!level.isEmpty()) {
            List<BillLinks.Bill> next = new ArrayList<>();
            for (BillLinks.Bill bill : level) {
                for (BillLinks.Bill other : links.linked(bill, upward)) {
                    if (other.isLocal() && seen.stream().noneMatch(other::same)) {
                        seen.add(other);
                        next.add(other);
                        found.computeIfAbsent(other.entity, k -> new HashSet<>()).add(other.billId);
                    }
                }
            }
            level = next;
        }
        return found;
    }
}
