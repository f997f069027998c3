/*
 * Lifecycle states an offline task can report, from not started to completed.
 */
package ai.garvevel.navigation.core.offline

enum class OfflineTaskState {
  NOT_STARTED,
  QUEUED,
  RUNNING,
  PAUSED,
  PARTIAL,
  FAILED,
  COMPLETED
}
