/*
 * A single-method source of SVG template text that DrawingConfig fills in.
 */
package ai.garvevel.navigation.shields.chache;

public interface SpriteBuilder {
    String buildSprite();
}
