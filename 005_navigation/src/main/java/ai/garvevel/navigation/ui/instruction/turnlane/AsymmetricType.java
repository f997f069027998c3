package ai.garvevel.navigation.ui.instruction.turnlane;

/**
 * Whether a lane picture is symmetric (never mirrored) and whether the route's direction is among
 * its arrows: On = the only arrow, Mixed = one of several, Off = not drawn.
 */
public enum AsymmetricType {
    symmetricOff,
    symmetricOn,
    asymmetricOn,
    asymmetricOff,
    asymmetricMixed
}
