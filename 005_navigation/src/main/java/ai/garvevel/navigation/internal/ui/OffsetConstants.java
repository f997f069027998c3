/*
 * Two public offset arrays with equal contents; final fixes the references but not the elements.
 */
package ai.garvevel.navigation.internal.ui;

public abstract class OffsetConstants {
    public static final Float[] offsetsA = new Float[]{0.0F, -7.0F};
    public static final Float[] offsetsB = new Float[]{0.0F, -7.0F};
}
