/*
 * Pairs a bill entity number with its display name and resolves the entity's metadata on demand.
 */
package kd.data.idi.data;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 解释：单据基本信息，包括多语言名称等。
 */
public class BillInfo {

  /**
   * 单据实体编号
   */
  private String entityNumber;

  /**
   * 单据实体多语言人读名
   */
  private String billDisplayName;

  public String getEntityNumber() {
    return entityNumber;
  }

  public void setEntityNumber(String entityNumber) {
    this.entityNumber = entityNumber;
  }

  public String getBillDisplayName() {
    return billDisplayName;
  }

  public void setBillDisplayName(String billDisplayName) {
    this.billDisplayName = billDisplayName;
  }

  /**
   * Looks up the main entity type through EntityMetadataCache on each call, keyed by the stored
   * entity number.
   */
  public MainEntityType achieveBIllEntityType() {
    return EntityMetadataCache.getDataEntityType(this.getEntityNumber());
  }
}
