/*
 * Marker type for whoever performs a logged operation; implementations are Serializable.
 */
package cn.dramelia.operatelog.core;

import java.io.Serializable;

public interface Operator extends Serializable {

}
