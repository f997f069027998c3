/*
 * Builds, from a leg's steps, a flat list of references that record which step owns each guidance
 * field and which step it targets, plus a list of step index ranges. A first pass walks each step
 * and adds entries for the fields it actually carries. A second pass finds roundabout
 * entry-to-exit runs, merges their single-step ranges into one range, and adds MANEUVER_GROUP
 * entries. Both passes classify steps through getManeuverType, so the type sets here are written
 * in its trimmed lowercase form.
 */
package ai.garvevel.navigation.internal.core

import ai.garvevel.kits.directions.models.LegStep
import ai.garvevel.kits.directions.models.StepManeuver
import ai.garvevel.navigation.core.offline.GuidanceField

internal object GuidanceIndexer {
    /**
     * The empty string is what getManeuverType returns for a step with no usable maneuver type.
     */
    private val nonTurnTypes = setOf(
        "",
        "continue",
        "new name",
        "depart",
        "arrive",
        "notification",
    )
    /**
     * Holds both entry and exit types, so either kind of step gets a ROUNDABOUT_EXIT entry in the
     * first pass; the second pass splits them into openers and closers on its own.
     */
    val roundaboutTypes = setOf(
        "roundabout",
        "roundabout turn",
        "rotary",
        "exit roundabout",
        "exit rotary",
    )
    /**
     * Entries use the same normalized lowercase form that getManeuverType produces.
     */
    val instructionTypes = setOf(
        "turn",
        "new name",
        "depart",
        "arrive",
        "merge",
        "on ramp",
        "off ramp",
        "fork",
        "end of road",
        "continue",
        "roundabout",
        "rotary",
        "roundabout turn",
        "notification",
        "exit roundabout",
        "exit rotary",
    )

    /**
     * Entries come out in step order for the first pass, then group entries follow; an empty step
     * list yields empty entries and empty ranges.
     */
    fun buildGuidanceIndex(steps: List<LegStep>): GuidanceOwnerIndex {
        val guidanceEntries = mutableListOf<GuidanceOwnerRef>()
        val ownerRanges = mutableListOf<IndexRange>()

        // 1. First pass: Extract guidance annotations for each step
        for ((index, step) in steps.withIndex()) {
            val maneuvers: StepManeuver = step.maneuver()
            // Blank when the maneuver or its type is missing or whitespace, in which case no
            // MANEUVER entry is added.
            val m_type = getManeuverType(step)

            if (m_type.isNotBlank()) {
                addGuidanceEntry(guidanceEntries, GuidanceField.MANEUVER, index, index)
            }

            // Voice and banner events target the following step, or none on the last step.
            val targetIndex = if (index + 1 >= steps.size) null else index + 1

            (step.voiceInstructions() ?: emptyList()).forEachIndexed { eventIndex, _ ->
                guidanceEntries.add(GuidanceOwnerRef(GuidanceField.VOICE, index, targetIndex, eventIndex))
            }

            (step.bannerInstructions() ?: emptyList()).forEachIndexed { eventIndex, _ ->
                guidanceEntries.add(GuidanceOwnerRef(GuidanceField.BANNER, index, targetIndex, eventIndex))
            }

            // An exit is recorded from either the step's exits text or the maneuver's exit value.
            if (!step.exits().isNullOrBlank() || maneuvers.exit() != null) {
                addGuidanceEntry(guidanceEntries, GuidanceField.EXIT, index, index)
            }

            if (!step.name().isNullOrBlank()) {
                addGuidanceEntry(guidanceEntries, GuidanceField.ROAD_NAME, index, index)
            }
            if (!step.ref().isNullOrBlank()) {
                addGuidanceEntry(guidanceEntries, GuidanceField.ROAD_REF, index, index)
            }

            // Destinations produce two self-targeted entries, DESTINATION and SIGN.
            if (!step.destinations().isNullOrBlank()) {
                addGuidanceEntry(guidanceEntries, GuidanceField.DESTINATION, index, index)
                addGuidanceEntry(guidanceEntries, GuidanceField.SIGN, index, index)
            }

            // A "rotary" step with a blank rotary name still qualifies through its type, and any
            // step with a rotary name or pronunciation qualifies whatever its type.
            if (roundaboutTypes.contains(m_type) || !step.rotaryName().isNullOrBlank() || !step.rotaryPronunciation().isNullOrBlank()) {
                addGuidanceEntry(guidanceEntries, GuidanceField.ROUNDABOUT_EXIT, index, index)
            }
        }

        // 2. Compute MANEUVER_GROUP spans
        // First, initialize single step ranges
        for (i in steps.indices) {
            // Every step starts in its own one-step range, so steps outside a roundabout run keep
            // a range after grouping.
            ownerRanges.add(IndexRange(i, i))
        }

        // A roundabout entry opens a group; the next roundabout exit closes it over all steps in between.
        var rotaryOpenIndex: Int? = null
        // This pass must follow the range setup, because closing a group removes the single-step
        // ranges it covers.
        for ((index, step) in steps.withIndex()) {
            val m_type = getManeuverType(step)
            when (m_type) {
                "roundabout", "roundabout turn", "rotary" -> {
                    // A later entry before any exit overwrites the open index. For example,
                    // entries at 2 and 4 with an exit at 6 give the group 4..6.
                    rotaryOpenIndex = index
                }
                "exit roundabout", "exit rotary" -> {
                    val openIndex = rotaryOpenIndex
                    // An exit with no open entry changes nothing: no range is merged and no group
                    // entries are added.
                    if (openIndex != null) {
                        // Removes every range whose start lies in openIndex..index, for example
                        // (3,3), (4,4) and (5,5) for group 3..5. The merged range is appended at
                        // the end, so ranges are no longer sorted by start.
                        ownerRanges.removeAll { it.isIndexWithin(openIndex, index) }
                        ownerRanges.add(IndexRange(openIndex, index))

                        // Each step in the group gets two MANEUVER_GROUP entries, one targeting
                        // the opening step and one targeting the closing step, so group 3..5 adds
                        // six entries.
                        for (targetIter in openIndex..index) {
                            addGuidanceEntry(guidanceEntries, GuidanceField.MANEUVER_GROUP, targetIter, openIndex)
                            guidanceEntries.add(GuidanceOwnerRef(
                                field = GuidanceField.MANEUVER_GROUP,
                                ownerStepIndex = targetIter,
                                targetStepIndex = index,
                                eventOrdinal = 0
                            ))
                        }
                        // Clearing the open index means the next exit needs a fresh entry before
                        // it can close a group.
                        rotaryOpenIndex = null
                    }
                }
            }
        }

        return GuidanceOwnerIndex(guidanceEntries, ownerRanges)
    }

    /**
     * For example, " Roundabout Turn " becomes "roundabout turn", and a null maneuver or null type
     * becomes "".
     */
    fun getManeuverType(step: LegStep): String {
        val maneuvers = step.maneuver()
        return (maneuvers?.type()?.trim()?.lowercase() ?: "")
    }

    private fun addGuidanceEntry(
        list: MutableList<GuidanceOwnerRef>,
        field: GuidanceField,
        ownerStepIndex: Int,
        targetStepIndex: Int?
    ) {
        // Fields that occur once per step use ordinal 0; voice and banner entries use their
        // position in the instruction list instead.
        list.add(GuidanceOwnerRef(field, ownerStepIndex, targetStepIndex, eventOrdinal = 0))
    }

    /**
     * Only the range's start is tested, inclusive at both ends.
     */
    private fun IndexRange.isIndexWithin(openIndex: Int, currentIndex: Int): Boolean {
        return openIndex <= this.start && this.start <= currentIndex
    }
}
