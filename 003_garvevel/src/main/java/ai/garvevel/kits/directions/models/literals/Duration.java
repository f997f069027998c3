/*
 * A duration in seconds, written in JSON as {"value": 95.0}. The value is a public field that
 * callers set and read directly.
 */
package ai.garvevel.kits.directions.models.literals;

import java.io.Serializable;

public class Duration implements Serializable {
    public Double value;

    public Duration() {
    }
}
