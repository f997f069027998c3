// Stand-in for androidx.compose.ui.unit.LayoutDirection (compose-ui-unit, an Android library here).
package androidx.compose.ui.unit

enum class LayoutDirection {
    Ltr,
    Rtl
}
