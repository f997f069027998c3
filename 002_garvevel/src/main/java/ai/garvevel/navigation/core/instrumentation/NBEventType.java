/*
 * Names the kinds of navigation, billing, crash and feedback events; billing events publish the
 * constant's name as nbEventType.
 */
package ai.garvevel.navigation.core.instrumentation;

public enum NBEventType {
    EventTypeNavigationReroute,
    EventTypeNavigationRerouteFail,
    EventTypeNavigationDepart,
    EventTypeNavigationCancel,
    EventTypeNavigationArrive,
    EventTypeRouteRetrieval,
    EventTypeNavigationBillingStart,
    EventTypeNavigationBillingEnd,
    EventTypeCrashLogs,
    EventTypeNavigationTrip,
    EventTypeNavigationFeedback
}
