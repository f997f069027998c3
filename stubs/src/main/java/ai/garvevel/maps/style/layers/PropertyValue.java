// Stand-in for the map SDK's layer property value (outside SDK, a renderer that can't be had
// here): a style property name and the value set for it.
package ai.garvevel.maps.style.layers;

import java.util.Arrays;
import java.util.Objects;

public class PropertyValue<T> {
    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PropertyValue)) {
            return false;
        }
        PropertyValue<?> other = (PropertyValue<?>) o;
        return name.equals(other.name) && Objects.deepEquals(value, other.value);
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + Arrays.deepHashCode(new Object[]{value});
    }

    @Override
    public String toString() {
        String shown = value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value);
        return name + ": " + shown;
    }
}
