/*
 * A distance in meters, written in JSON as {"value": 1200.5}. The value is a public field that
 * callers set and read directly.
 */
package ai.garvevel.kits.directions.models.literals;

import java.io.Serializable;

public class Distance implements Serializable {
    public Double value;

    public Distance() {
    }
}
