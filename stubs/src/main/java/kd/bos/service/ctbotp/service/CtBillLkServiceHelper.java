// Stand-in of the Kingdee Cosmic platform: the cross-tenant bill links of bills, read from the bill links in the store.
package kd.bos.service.ctbotp.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import kd.bos.entity.ctbotp.runtime.CtBFRowId;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkDownNode;
import kd.bos.entity.ctbotp.runtime.CtBFRowLinkUpNode;
import kd.bos.standin.BillLinks;

public class CtBillLkServiceHelper {
    /**
     * The source tree of each bill (of the given tenant and account), across tenants.
     *
     * @param onlyDirect true: only the bills each bill was pushed from directly
     */
    public static Map<Long, CtBFRowLinkUpNode> loadBillLinkUpNodes(String tenantCode, String accountId, String entityNumber,
                                                                   Long[] billIds, boolean onlyDirect) {
        return load(tenantCode, accountId, entityNumber, billIds, onlyDirect, true, CtBFRowLinkUpNode::new,
                (node, source) -> node.getSourceNodes().add(source));
    }

    /**
     * The target tree of each bill (of the given tenant and account), across tenants.
     *
     * @param onlyDirect true: only the bills pushed from each bill directly
     */
    public static Map<Long, CtBFRowLinkDownNode> loadBillLinkDownNodes(String tenantCode, String accountId, String entityNumber,
                                                                       Long[] billIds, boolean onlyDirect) {
        return load(tenantCode, accountId, entityNumber, billIds, onlyDirect, false, CtBFRowLinkDownNode::new,
                (node, child) -> node.getChildNodes().add(child));
    }

    @SuppressWarnings("unchecked")
    private static <N> Map<Long, N> load(String tenantCode, String accountId, String entityNumber, Long[] billIds,
                                         boolean onlyDirect, boolean upward, Function<CtBFRowId, N> create,
                                         BiConsumer<N, N> link) {
        BillLinks links = BillLinks.load();
        Map<Long, N> result = new HashMap<>();
        for (Long id : billIds) {
            BillLinks.Bill bill = BillLinks.bill(tenantCode, accountId, entityNumber, id);
            N node = create.apply(rowId(bill));
            List<Object[]> level = new ArrayList<>();
            level.add(new Object[]{bill, node});
            List<BillLinks.Bill> seen = new ArrayList<>();
            seen.add(bill);
            while (!level.isEmpty()) {
                List<Object[]> next = new ArrayList<>();
                for (Object[] item : level) {
                    for (BillLinks.Bill other : links.linked((BillLinks.Bill) item[0], upward)) {
                        if (seen.stream().noneMatch(other::same)) {
                            seen.add(other);
                            N otherNode = create.apply(rowId(other));
                            link.accept((N) item[1], otherNode);
                            next.add(new Object[]{other, otherNode});
                        }
                    }
                }
                level = onlyDirect ? new ArrayList<>() : next;
            }
            result.put(id, node);
        }
        return result;
    }

    private static CtBFRowId rowId(BillLinks.Bill bill) {
        return new CtBFRowId(bill.tenantId, bill.accountId, bill.entity, bill.billId);
    }
}
