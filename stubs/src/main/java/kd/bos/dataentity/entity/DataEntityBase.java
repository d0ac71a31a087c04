/*
 * Stand-in for the host platform's data entity base class (kd.bos, not available here):
 * only what the plug-ins call.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
