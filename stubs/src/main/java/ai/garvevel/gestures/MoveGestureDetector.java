// Stand-in for the map SDK's move gesture detector (outside SDK, not available here). The
// stand-in map draws nothing and detects no gestures; the type only appears in the move
// listener callbacks.
package ai.garvevel.gestures;

public class MoveGestureDetector {
}
