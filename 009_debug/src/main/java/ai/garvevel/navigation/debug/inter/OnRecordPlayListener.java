/*
 * Empty marker interface; declares no methods for implementers to provide.
 */
package ai.garvevel.navigation.debug.inter;

public interface OnRecordPlayListener {
}
