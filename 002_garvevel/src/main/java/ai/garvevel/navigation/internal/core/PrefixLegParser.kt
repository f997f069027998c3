/*
 * Turns a raw reroute prefix leg JSON object into a RouteLeg model. The input is deep-copied,
 * checked field by field and rewritten in place (leg and step distance and duration wrapped as
 * value objects, maneuver type renamed). Any broken rule throws IllegalArgumentException naming
 * the offending path. The copy is then made the only leg of a one-route response, parsed through
 * DirectionsResponse.fromJson and RouteListExtractor, and the resulting leg is checked again
 * before it is returned.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.kits.directions.models.DirectionsResponse
import ai.garvevel.kits.directions.models.RouteLeg
import ai.garvevel.kits.directions.models.RouteRequestParams
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

object PrefixLegParser {
  /**
   * Validates a reroute prefix leg and parses it through a synthetic single-route response.
   */
  fun parsePrefixLeg(legJson: JSONObject, params: RouteRequestParams?): RouteLeg {
    // Re-parsing the serialized text gives an independent copy, so the puts and removes below
    // never change the caller's legJson.
    val canonical = JSONObject(legJson.toString())
    val steps = canonical.optJSONArray("steps") ?: throw IllegalArgumentException("reroute_prefix_leg steps missing")
    if (steps.length() <= 0) throw IllegalArgumentException("reroute_prefix_leg steps empty")
    // All leg-level values are read and validated before any rewriting, so a failure leaves
    // nothing half-converted.
    val distance = requireNonNegativeNumber(canonical, "distance", "reroute_prefix_leg")
    val duration = requireNonNegativeNumber(canonical, "duration", "reroute_prefix_leg")
    val geometry = requireGeometry(canonical, "reroute_prefix_leg")
    // The leg keeps its numbers as {"value": n} objects, the form later read back through
    // rawDistance() and rawDuration(); the synthetic route below keeps plain numbers.
    canonical.put("distance", JSONObject().put("value", distance))
    canonical.put("duration", JSONObject().put("value", duration))
    // Steps are the same objects held by canonical, so edits here land in the leg being parsed;
    // errors name the step, e.g. "reroute_prefix_leg.steps[2] duration must be a number".
    for (index in 0 until steps.length()) {
      val step = steps.getJSONObject(index)
      val context = "reroute_prefix_leg.steps[$index]"
      requireGeometry(step, context)
      step.put("distance", JSONObject().put("value", requireNonNegativeNumber(step, "distance", context)))
      step.put("duration", JSONObject().put("value", requireNonNegativeNumber(step, "duration", context)))
      validateOptionalWeight(step, context)
      val maneuver = step.optJSONObject("maneuver") ?: throw IllegalArgumentException("$context maneuver missing")
      validateCoordinate(maneuver, context)
      normalizeManeuverType(maneuver, context)
    }
    val route = JSONObject()
      .put("geometry", geometry)
      .put("distance", distance)
      .put("duration", duration)
      .put("legs", JSONArray().put(canonical))
    // The checked leg becomes the only leg of the only route in a minimal response with status Ok.
    val responseJson = JSONObject().put("status", "Ok").put("routes", JSONArray().put(route)).toString()
    val response = DirectionsResponse.fromJson(responseJson)
    val routes = RouteListExtractor.extractRoutes(response, params, true)
    if (routes.isEmpty()) throw IllegalArgumentException("Bamboo navigation response has no routes")
    // A response that yields a route but no leg ends in error(), an IllegalStateException rather
    // than IllegalArgumentException.
    val parsed = routes.first().legs().orEmpty().firstOrNull()
      ?: error("prefix leg parse produced no legs")
    // The parsed model is checked, not the JSON, so anything lost or altered during parsing is
    // caught here.
    validatePrefixLeg(parsed)
    return parsed
  }

  /**
   * Only JSON numbers pass; a numeric string such as "12" is rejected, and an integer 5 becomes
   * 5.0.
   */
  private fun requireNonNegativeNumber(obj: JSONObject, key: String, context: String): Double {
    val value = obj.opt(key)
    val number = value as? Number ?: throw IllegalArgumentException("$context $key must be a number")
    val result = number.toDouble()
    if (!result.isFinite() || result < 0.0) throw IllegalArgumentException("$context $key must be finite and non-negative")
    return result
  }

  /**
   * Weight is optional and is only validated, never rewritten into a value object.
   */
  private fun validateOptionalWeight(obj: JSONObject, context: String) {
    if (!obj.has("weight")) return
    val value = obj.opt("weight") as? Number ?: throw IllegalArgumentException("$context weight must be a number")
    val weight = value.toDouble()
    if (!weight.isFinite() || weight < 0.0) throw IllegalArgumentException("$context weight must be finite and non-negative")
  }

  private fun requireGeometry(obj: JSONObject, context: String): String {
    // The trimmed text is both validated and returned, so the route geometry carries no
    // surrounding whitespace.
    val geometry = obj.optString("geometry", "").trim()
    if (!PolylineCodec.isDecodable(geometry)) throw IllegalArgumentException("$context geometry missing or invalid")
    return geometry
  }

  // Rejects missing or out-of-range coordinates and the (0, 0) point.
  private fun validateCoordinate(maneuver: JSONObject, context: String) {
    // Missing keys read as NaN and fail the finite checks; because && binds tighter than ||, the
    // last two tests reject only a point with both parts within 1e-6 of zero, so (0.0000005, 12.3)
    // passes.
    val coordinate = maneuver.optJSONObject("coordinate")
    if (
      coordinate == null ||
      !coordinate.optDouble("latitude", Double.NaN).isFinite() ||
      !coordinate.optDouble("longitude", Double.NaN).isFinite() ||
      coordinate.optDouble("latitude", Double.NaN).let { abs(it) > 90.0 } ||
      coordinate.optDouble("longitude", Double.NaN).let { abs(it) > 180.0 } ||
      coordinate.optDouble("latitude", Double.NaN).let { abs(it) < 1e-6 } &&
      coordinate.optDouble("longitude", Double.NaN).let { abs(it) < 1e-6 }
    ) throw IllegalArgumentException("$context maneuver coordinate missing or invalid")
  }

  private fun normalizeManeuverType(maneuver: JSONObject, context: String) {
    // Input must use the wire field "type"; a maneuver that already has maneuver_type is refused
    // so renaming cannot overwrite it.
    if (maneuver.has("maneuver_type")) throw IllegalArgumentException("$context maneuver.maneuver_type is not a root-v4 wire field")
    val type = maneuver.opt("type") as? String
    if (type == null || type !in ManeuverTypeSets.types) {
      throw IllegalArgumentException("$context maneuver.type missing, invalid, or unknown")
    }
    val modifier = if (maneuver.has("modifier")) {
      maneuver.opt("modifier") as? String
    } else {
      null
    }
    // Modifier is optional, but when present it must be a known string; a JSON null counts as
    // present and fails. It is left unchanged.
    if (maneuver.has("modifier") && (modifier == null || modifier !in ManeuverTypeSets.modifiers)) {
      throw IllegalArgumentException("$context maneuver.modifier invalid or unknown")
    }
    // Removing before putting leaves only maneuver_type holding the validated value.
    maneuver.remove("type")
    maneuver.put("maneuver_type", type)
  }

  private fun validatePrefixLeg(leg: RouteLeg) {
    leg.rawDistance()?.value?.takeIf { it.isFinite() } ?: throw IllegalArgumentException("parsed prefix leg distance missing")
    leg.rawDuration()?.value?.takeIf { it.isFinite() } ?: throw IllegalArgumentException("parsed prefix leg duration missing")
    val steps = leg.steps().orEmpty()
    if (steps.isEmpty()) throw IllegalArgumentException("parsed prefix leg steps empty")
    steps.forEachIndexed { index, step ->
      step.rawDistance()?.value?.takeIf { it.isFinite() } ?: throw IllegalArgumentException("parsed prefix step $index distance missing")
      step.rawDuration()?.value?.takeIf { it.isFinite() } ?: throw IllegalArgumentException("parsed prefix step $index duration missing")
      val geometry = step.geometry()?.trim().orEmpty()
      if (!PolylineCodec.isDecodable(geometry)) {
        throw IllegalArgumentException("parsed prefix step $index geometry missing or invalid")
      }
    }
  }
}
