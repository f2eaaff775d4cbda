/*
 * Before the upgrade SQL runs, fills the blank index field of type '9' and '10' invoices in the
 * bdai database. It first gathers matching ids with a raw query, then loads them in batches of
 * 3000, builds each key with InvoiceParser and writes the keys back by batch update. Errors are
 * recorded on the shared UpgradeResult instead of being thrown, so later batches still run.
 */
package kd.data.idi.mservice.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.util.InvoiceParser;

public class IDISchemaUpgradeInvoiceServiceImpl implements IUpgradeService {
    /**
     * Parameter order is key then primary key, matching the arrays built in processIndexField.
     */
    private static final String UPDATE_SQL = "update t_idi_invoice set findexfield = ? where fid = ?";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        DBRoute idiRoute = DBRoute.of("bdai");
        // Batch size; for example, 7000 ids give batches of 3000, 3000 and 1000.
        int length = 3000;
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("idi_invoice");
        List<Object> idList = new ArrayList<>(length);
        // query total invoices need to handle
        try (DataSet dataSet = DB.queryDataSet("IDISchemaUpgradeInvoiceServiceImpl.queryTrainAndPlanInvoice", idiRoute,
            "select fid from t_idi_invoice where finvoicetype in ('9', '10') and (findexfield  = ' ' or findexfield = '') ")) {
            if (dataSet != null) {
                for (Row row : dataSet) {
                    idList.add(row.get("fid"));
                }
            }

        } catch (Exception e) {
            // A query failure marks the result failed, but processing continues with whatever ids
            // were read before it.
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
        }

        int count = idList.size();
        // handle invoices in batches
        if (!idList.isEmpty()) {
            List<Object> batchIdList = new ArrayList<>(length);
            for (int i = 0; i < count; i++) {
                batchIdList.add(idList.get(i));
                if (batchIdList.size() >= length) {
                    processIndexField(batchIdList, mainEntityType, result, idiRoute);
                    batchIdList.clear();
                }
            }
            // Flushes the final partial batch of fewer than 3000 ids.
            if (!batchIdList.isEmpty()) {
                processIndexField(batchIdList, mainEntityType, result, idiRoute);
            }
        }

        if (result.isSuccess()) {
            // Count is the number of ids found, not the number of rows updated.
            result.setLog("total of data " + count);
        }
        return result;
    }

    private void processIndexField(List<Object> idList, MainEntityType mainEntityType, UpgradeResult result, DBRoute idiRoute) {
        try {
            if (!idList.isEmpty()) {
                DynamicObject[] invoices = BusinessDataServiceHelper.load(mainEntityType.getName(),
                    "invoicetype,entrykeyvalue.invoicekey,entrykeyvalue.invoicevalue", new QFilter[] {new QFilter("id", "in", idList)});
                List<Object[]> updateParamList = new ArrayList<>(5);
                if (null != invoices && invoices.length > 0) {
                    for (DynamicObject invoice : invoices) {
                        String key = InvoiceParser.buildTrainAndPlanInvoiceKey(invoice);
                        updateParamList.add(new Object[] {key, invoice.getPkValue()});
                    }
                }
                DB.executeBatch(idiRoute, UPDATE_SQL, updateParamList);
            }

        } catch (Exception e) {
            result.setSuccess(false);
            // A later failing batch overwrites the error message of an earlier one.
            result.setErrorInfo(e.getMessage());
        }
    }
}
