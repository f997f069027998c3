/*
 * Pairs owner references with maneuver groups. GuidanceOwnerIndex.build turns a step list into a
 * flat list of guidance field slots, each tagged with the step that owns it and, for some fields,
 * the step it points at. It also records groups of back-to-back action steps. build walks the
 * steps once to emit per-field slots, then makes a second pass over runs of action steps to record
 * ManeuverGroup spans and MANEUVER_GROUP slots. normalizedManeuverType feeds both the action test
 * and the roundabout test, so changing its trimming or lowercasing shifts slots and groups
 * together.
 */
package ai.garvevel.navigation.core.offline

import ai.garvevel.kits.directions.models.LegStep

data class GuidanceOwnerIndex(
    val references: List<GuidanceOwnerRef>,
    val maneuverGroups: List<ManeuverGroup>
) {
    /**
     * Empty companion lets extensions be declared on it.
     */
    companion object
}

/**
 * Builds the owner refs for every guidance field slot of [steps] plus the maneuver groups
 * formed by runs of consecutive action steps.
 */
fun GuidanceOwnerIndex.Companion.build(steps: List<LegStep>): GuidanceOwnerIndex {
    val slots = mutableListOf<GuidanceOwnerRef>()
    val groups = mutableListOf<ManeuverGroup>()
    steps.forEachIndexed { index, step ->
        val maneuver = step.maneuver()
        val type = normalizedManeuverType(step)
        if (type.isNotBlank()) {
            slots.add(GuidanceOwnerRef(GuidanceField.MANEUVER, index, index))
        }
        // Voice and banner slots point at the next action step rather than the owner;
        // nextManeuverTarget supplies the fallback when none exists.
        val target = nextManeuverTarget(steps, index)
        step.voiceInstructions().orEmpty().forEachIndexed { ordinal, _ ->
            slots.add(GuidanceOwnerRef(GuidanceField.VOICE, index, target, ordinal))
        }
        // Maneuver-level voice ordinals continue after the step-level ones, so 2 step prompts and
        // 1 maneuver prompt give ordinals 0, 1, 2 and never collide.
        maneuver.voiceInstructions().orEmpty().forEachIndexed { ordinal, _ ->
            slots.add(
                GuidanceOwnerRef(
                    GuidanceField.VOICE,
                    index,
                    target,
                    step.voiceInstructions().orEmpty().size + ordinal,
                )
            )
        }
        step.bannerInstructions().orEmpty().forEachIndexed { ordinal, _ ->
            slots.add(GuidanceOwnerRef(GuidanceField.BANNER, index, target, ordinal))
        }
        // The ordinal is the intersection's position within the step, so lane slots skip numbers
        // wherever an intersection has no lanes.
        step.intersections().orEmpty().forEachIndexed { ordinal, intersection ->
            if (!intersection.lanes().isNullOrEmpty()) {
                slots.add(GuidanceOwnerRef(GuidanceField.LANE, index, index, ordinal))
            }
        }
        if (!step.exits().isNullOrBlank() || maneuver.exit() != null) {
            slots.add(GuidanceOwnerRef(GuidanceField.EXIT, index, index))
        }
        if (!step.name().isNullOrBlank()) {
            slots.add(GuidanceOwnerRef(GuidanceField.ROAD_NAME, index, index))
        }
        if (!step.ref().isNullOrBlank()) {
            slots.add(GuidanceOwnerRef(GuidanceField.ROAD_REF, index, index))
        }
        if (!step.destinations().isNullOrBlank()) {
            slots.add(GuidanceOwnerRef(GuidanceField.DESTINATION, index, index))
            slots.add(GuidanceOwnerRef(GuidanceField.SIGN, index, index))
        }
        val rotaryName = step.rotaryName()
        val rotaryPronunciation = step.rotaryPronunciation()
        if (type in ROUNDABOUT_TYPES ||
            !rotaryName.isNullOrBlank() ||
            !rotaryPronunciation.isNullOrBlank()
        ) {
            slots.add(GuidanceOwnerRef(GuidanceField.ROUNDABOUT_EXIT, index, index))
        }
    }

    var i = 0
    while (i < steps.size) {
        if (!isActionStep(steps[i])) {
            i++
            continue
        }
        var j = i + 1
        while (j < steps.size && isActionStep(steps[j])) {
            j++
        }
        val lastActionIndex = j - 1
        groups.add(ManeuverGroup(i, lastActionIndex))
        // A lone action step gets a group but no MANEUVER_GROUP slots; for types depart, turn,
        // turn, arrive the run 1..2 gives owners 1 and 2 one slot targeting 1 and one targeting 2
        // each.
        if (lastActionIndex > i) {
            for (owner in i..lastActionIndex) {
                slots.add(GuidanceOwnerRef(GuidanceField.MANEUVER_GROUP, owner, i))
                slots.add(GuidanceOwnerRef(GuidanceField.MANEUVER_GROUP, owner, lastActionIndex))
            }
        }
        i = j
    }

    return GuidanceOwnerIndex(slots, groups)
}

fun normalizedManeuverType(step: LegStep): String {
    return step.maneuver()?.type()?.trim()?.lowercase().orEmpty()
}

fun isActionStep(step: LegStep): Boolean {
    return normalizedManeuverType(step) !in NON_ACTION_TYPES
}

private fun nextManeuverTarget(steps: List<LegStep>, stepIndex: Int): Int? {
    // Returns the first later action step, else the immediately following step, and null on the
    // last step; for depart, continue, turn at index 0 the result is 2.
    return ((stepIndex + 1)..steps.lastIndex).firstOrNull { candidate ->
        normalizedManeuverType(steps[candidate]) !in NON_ACTION_TYPES
    } ?: steps.getOrNull(stepIndex + 1)?.let { stepIndex + 1 }
}

private val NON_ACTION_TYPES = setOf("", "continue", "new name", "depart", "arrive", "notification")
private val ROUNDABOUT_TYPES = setOf(
    "roundabout",
    "roundabout turn",
    "rotary",
    "exit roundabout",
    "exit rotary",
)
