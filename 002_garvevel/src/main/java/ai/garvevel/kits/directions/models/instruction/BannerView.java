/*
 * The guidance image part of a banner (e.g. a junction view): its text, type, modifier and
 * components.
 */
package ai.garvevel.kits.directions.models.instruction;

import ai.garvevel.kits.directions.models.DirectionsJsonObject;

import java.util.List;

public abstract class BannerView extends DirectionsJsonObject {

    public abstract String text();

    public abstract String type();

    public abstract String modifier();

    public abstract List<BannerComponents> components();
}
