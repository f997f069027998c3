// Stand-in for the map SDK's style expressions (outside SDK, a renderer that can't be had here).
// An expression is kept as its operator and arguments, so it compares by structure and prints
// as the style JSON array it stands for, e.g. ["==",["get","primary-route"],true]. Nothing
// evaluates it: the stand-in draws no map.
package ai.garvevel.maps.style.expressions;

import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Expression {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final String operator;
    private final Object[] arguments;

    public Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    /** The expression as nested arrays of its style JSON form. */
    public Object[] toArray() {
        List<Object> array = new ArrayList<>();
        array.add(operator);
        for (Object argument : arguments) {
            array.add(toValue(argument));
        }
        return array.toArray();
    }

    private static Object toValue(Object argument) {
        if (argument instanceof ExpressionLiteral) {
            return ((ExpressionLiteral) argument).toValue();
        }
        if (argument instanceof Expression) {
            return ((Expression) argument).toArray();
        }
        return argument;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Expression)) {
            return false;
        }
        return Arrays.deepEquals(new Object[]{toValue(this)}, new Object[]{toValue(o)});
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(new Object[]{toValue(this)});
    }

    @Override
    public String toString() {
        return GSON.toJson(toValue(this));
    }

    // --- literals and values

    public static Expression literal(boolean value) {
        return new ExpressionLiteral(value);
    }

    public static Expression literal(Number value) {
        return new ExpressionLiteral(value);
    }

    public static Expression literal(String value) {
        return new ExpressionLiteral(value);
    }

    public static Expression color(int color) {
        return rgba(Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f);
    }

    public static Expression rgba(Number red, Number green, Number blue, Number alpha) {
        return new Expression("rgba", literal(red), literal(green), literal(blue), literal(alpha));
    }

    public static Expression get(String key) {
        return new Expression("get", literal(key));
    }

    public static Expression zoom() {
        return new Expression("zoom");
    }

    public static Expression lineProgress() {
        return new Expression("line-progress");
    }

    public static Expression toString(Expression input) {
        return new Expression("to-string", input);
    }

    public static Expression eq(Expression compareOne, boolean compareTwo) {
        return new Expression("==", compareOne, literal(compareTwo));
    }

    public static Expression product(Expression... input) {
        return new Expression("*", (Object[]) input);
    }

    public static Expression switchCase(Expression... input) {
        return new Expression("case", (Object[]) input);
    }

    // --- ramps

    public static Interpolator linear() {
        return new Interpolator("linear");
    }

    public static Interpolator exponential(Number base) {
        return new Interpolator("exponential", literal(base));
    }

    public static Stop stop(Object input, Object output) {
        return new Stop(input, output);
    }

    public static Expression interpolate(Interpolator interpolation, Expression number, Stop... stops) {
        List<Object> arguments = new ArrayList<>();
        arguments.add(interpolation);
        arguments.add(number);
        addStops(arguments, stops);
        return new Expression("interpolate", arguments.toArray());
    }

    public static Expression step(Expression input, Number defaultOutput, Stop... stops) {
        List<Object> arguments = new ArrayList<>();
        arguments.add(input);
        arguments.add(literal(defaultOutput));
        addStops(arguments, stops);
        return new Expression("step", arguments.toArray());
    }

    public static Expression match(Expression input, Expression defaultOutput, Stop... stops) {
        List<Object> arguments = new ArrayList<>();
        arguments.add(input);
        addStops(arguments, stops);
        arguments.add(defaultOutput);
        return new Expression("match", arguments.toArray());
    }

    private static void addStops(List<Object> arguments, Stop[] stops) {
        for (Stop stop : stops) {
            arguments.add(stop.input);
            arguments.add(stop.output);
        }
    }

    /** A literal value: a boolean, number or string. */
    private static final class ExpressionLiteral extends Expression {
        private final Object literal;

        ExpressionLiteral(Object literal) {
            super("literal", literal);
            this.literal = literal;
        }

        Object toValue() {
            return literal;
        }
    }

    /** The interpolation type of interpolate(). */
    public static class Interpolator extends Expression {
        Interpolator(String operator, Expression... arguments) {
            super(operator, (Object[]) arguments);
        }
    }

    /** One input/output pair of a ramp or match. */
    public static class Stop {
        private final Object input;
        private final Object output;

        public Stop(Object input, Object output) {
            this.input = input;
            this.output = output;
        }
    }
}
