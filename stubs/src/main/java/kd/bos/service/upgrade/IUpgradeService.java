/*
 * Stand-in for the host platform's upgrade service interface (kd.bos, not available here).
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
