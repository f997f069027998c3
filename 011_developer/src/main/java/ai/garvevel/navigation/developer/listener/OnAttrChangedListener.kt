/*
 * Declares a single callback for attribute changes; notifyAdapter defaults to false.
 */
package ai.garvevel.navigation.developer.listener

/**
 * 可变属性回调
 */
interface OnAttrChangedListener {
    fun onAttrChanged(notifyAdapter: Boolean = false)
}
