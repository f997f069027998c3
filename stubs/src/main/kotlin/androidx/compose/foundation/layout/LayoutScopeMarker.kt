// Stand-in for androidx.compose.foundation.layout.LayoutScopeMarker (compose-foundation-layout, an
// Android library here): the DSL marker of layout scopes.
package androidx.compose.foundation.layout

@DslMarker
annotation class LayoutScopeMarker
