/*
 * Stand-in for the host platform's entry collection (kd.bos, not available here): a list of rows.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
