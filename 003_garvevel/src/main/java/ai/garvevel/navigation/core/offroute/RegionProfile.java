/*
 * Bundles a region's tuning constants for the off-route decision engines as public final doubles
 * set once by a single positional constructor. The native engine passes two profiles to its base
 * class and, when asking for step adjustments, forwards only cepGate and vGateStart from the
 * profile it is given. Because all 33 parameters are doubles, swapping two arguments still
 * compiles, so callers must keep the declared order exactly.
 */
package ai.garvevel.navigation.core.offroute;

public class RegionProfile {
    public final double dOn, dOff, thetaOn, thetaOff, vOn, vOff, tOn, tOff, dJump;
    public final double cepGate, offsetHintGate, vGateStart, vMotorist, startGracePeriod;
    public final double vRerouteStartGate, dRerouteStartTrig, deltaMinStart, tRerouteStartHold;
    public final double dAbsMax, rerouteMinInterval, exitWindow;
    public final double thetaWrongOn, sDotGate, vWrongGate, dWrongGate, tOffWrongway, tOnRecover;
    public final double kOn, kOff, vHighwayEnter, vHighwayStable, vCityStable, vCityDecel;

    /**
     * Parameters follow the field declarations line by line, 33 values in total; there is no
     * validation, so any value, including negative or NaN, is stored as given.
     */
    public RegionProfile(double dOn, double dOff, double thetaOn, double thetaOff, double vOn, double vOff, double tOn, double tOff, double dJump,
                         double cepGate, double offsetHintGate, double vGateStart, double vMotorist, double startGracePeriod,
                         double vRerouteStartGate, double dRerouteStartTrig, double deltaMinStart, double tRerouteStartHold, double dAbsMax,
                         double rerouteMinInterval, double exitWindow,
                         double thetaWrongOn, double sDotGate, double vWrongGate, double dWrongGate, double tOffWrongway, double tOnRecover,
                         double kOn, double kOff, double vHighwayEnter, double vHighwayStable, double vCityStable, double vCityDecel) {
        this.dOn = dOn;
        this.dOff = dOff;
        this.thetaOn = thetaOn;
        this.thetaOff = thetaOff;
        this.vOn = vOn;
        this.vOff = vOff;
        this.tOn = tOn;
        this.tOff = tOff;
        this.dJump = dJump;
        this.cepGate = cepGate;
        this.offsetHintGate = offsetHintGate;
        this.vGateStart = vGateStart;
        this.vMotorist = vMotorist;
        this.startGracePeriod = startGracePeriod;
        this.vRerouteStartGate = vRerouteStartGate;
        this.dRerouteStartTrig = dRerouteStartTrig;
        this.deltaMinStart = deltaMinStart;
        this.tRerouteStartHold = tRerouteStartHold;
        this.dAbsMax = dAbsMax;
        this.rerouteMinInterval = rerouteMinInterval;
        this.exitWindow = exitWindow;
        this.thetaWrongOn = thetaWrongOn;
        this.sDotGate = sDotGate;
        this.vWrongGate = vWrongGate;
        this.dWrongGate = dWrongGate;
        this.tOffWrongway = tOffWrongway;
        this.tOnRecover = tOnRecover;
        this.kOn = kOn;
        this.kOff = kOff;
        this.vHighwayEnter = vHighwayEnter;
        this.vHighwayStable = vHighwayStable;
        this.vCityStable = vCityStable;
        this.vCityDecel = vCityDecel;
    }
}
