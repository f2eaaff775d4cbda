// Stand-in of the Kingdee Cosmic platform: an application's hook run before the SQL of an upgrade.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
