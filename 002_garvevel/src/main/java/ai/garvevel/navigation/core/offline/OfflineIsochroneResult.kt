/*
 * Wraps an isochrone result as a raw GeoJSON string.
 */
package ai.garvevel.navigation.core.offline

data class OfflineIsochroneResult(val geoJson: String)
