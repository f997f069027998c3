/*
 * Holds one route request's settings as final fields and exposes them through the
 * NBNavigationService accessors, some under other names: key as accessKey, lang as language,
 * option as profile. Instances come from NavigationServiceBuilder.build(), which ensures that the
 * primitive-backed values and baseUrl, key and mode are set. equals compares against any
 * NBNavigationService through its accessors, field by field, in the same order that hashCode mixes
 * them, so equal objects yield equal hashes. No session is stored: session() always returns null,
 * and equals and hashCode both treat that slot as fixed.
 */
package ai.garvevel.navigation.core.routefetcher;

import ai.garvevel.kits.geojson.Point;

import java.util.List;

public final class ImmutableNavigationService extends NBNavigationService {
    /**
     * Must be non-null, because equals and hashCode call methods on it without a null check. The
     * same holds for key and mode.
     */
    public final String baseUrl;
    /**
     * Primitive, so it always has a value. The builder refuses to build while its boxed
     * counterpart is null.
     */
    public final int alternativeCount;
    public final boolean alternatives;
    public final boolean debug;
    /**
     * Compared with == in equals and XOR-ed directly into the hash as an int.
     */
    public final int departureTime;
    public final Point destination;
    public final String geometry;
    public final String originalShape;
    public final String originalShapeType;
    /**
     * Exposed through accessKey() rather than a method named after the field. toString prints it
     * in full.
     */
    public final String key;
    public final String mode;
    public final String lang;
    public final Point origin;
    public final String requestId;
    public final boolean steps;
    /**
     * The lists are stored as the references passed to the constructor. Later changes made through
     * those references show up in the accessors, in equals and in hashCode.
     */
    public final List wayPoints;
    public final List travelledRawLocations;
    public final List avoid;
    public final String overview;
    public final List approaches;
    public final String truckSize;
    /**
     * Required by the builder and held as a primitive int. In equals it sits between the string
     * group and the option group.
     */
    public final int truckWeight;
    public final String bearings;
    public final String option;
    public final String unit;
    public final String routeType;
    public final boolean crossBorder;
    /**
     * Compared and hashed by its raw bit pattern. So NaN equals NaN, while 0.0f and -0.0f are
     * treated as different.
     */
    public final float truckAxleLoad;
    public final List hazmatType;
    public final String allow;
    public final List roadInfo;
    /**
     * Kept boxed so it may be null. Unlike the other numeric settings, the builder does not
     * require it.
     */
    public final Integer turnAngleRange;
    public final String prefer;
    public final List truckType;

    @Override
    public final String baseUrl() {
        return this.baseUrl;
    }

    @Override
    public final int alternativeCount() {
        return this.alternativeCount;
    }

    @Override
    public final boolean alternatives() {
        return this.alternatives;
    }

    @Override
    public final boolean debug() {
        return this.debug;
    }

    @Override
    public final int departureTime() {
        return this.departureTime;
    }

    @Override
    public final Point destination() {
        return this.destination;
    }

    @Override
    public final String geometry() {
        return this.geometry;
    }

    @Override
    public final String originalShape() {
        return this.originalShape;
    }

    @Override
    public final String originalShapeType() {
        return this.originalShapeType;
    }

    /**
     * Serves the key field under the accessor name the base type declares.
     */
    @Override
    public final String accessKey() {
        return this.key;
    }

    @Override
    public final String mode() {
        return this.mode;
    }

    /**
     * Serves the lang field. equals compares lang against the other object's language().
     */
    @Override
    public final String language() {
        return this.lang;
    }

    @Override
    public final Point origin() {
        return this.origin;
    }

    /**
     * No session value is held, so this always returns null. equals accepts another object only if
     * its session() is also null.
     */
    @Override
    public final String session() {
        return null;
    }

    @Override
    public final String requestId() {
        return this.requestId;
    }

    @Override
    public final boolean steps() {
        return this.steps;
    }

    @Override
    public final List waypoints() {
        return this.wayPoints;
    }

    @Override
    public final List travelledRawLocations() {
        return this.travelledRawLocations;
    }

    @Override
    public final List avoid() {
        return this.avoid;
    }

    @Override
    public final String overview() {
        return this.overview;
    }

    @Override
    public final List approaches() {
        return this.approaches;
    }

    @Override
    public final String truckSize() {
        return this.truckSize;
    }

    @Override
    public final int truckWeight() {
        return this.truckWeight;
    }

    @Override
    public final String bearings() {
        return this.bearings;
    }

    /**
     * Serves the option field. equals compares option against the other object's profile().
     */
    @Override
    public final String profile() {
        return this.option;
    }

    @Override
    public final String unit() {
        return this.unit;
    }

    @Override
    public final String routeType() {
        return this.routeType;
    }

    @Override
    public final boolean crossBorder() {
        return this.crossBorder;
    }

    @Override
    public final float truckAxleLoad() {
        return this.truckAxleLoad;
    }

    @Override
    public final List hazmatType() {
        return this.hazmatType;
    }

    @Override
    public final String allow() {
        return this.allow;
    }

    @Override
    public final List roadInfo() {
        return this.roadInfo;
    }

    @Override
    public final Integer turnAngleRange() {
        return this.turnAngleRange;
    }

    @Override
    public final String prefer() {
        return this.prefer;
    }

    @Override
    public final List truckType() {
        return this.truckType;
    }

    /**
     * Prints every field in declaration order, with session written as the literal null. Null
     * fields print as "null" through string concatenation.
     */
    @Override
    public final String toString() {
        return "NBNavigationService{baseUrl=" + this.baseUrl + ", alternativeCount=" + this.alternativeCount + ", alternatives=" + this.alternatives + ", debug=" + this.debug + ", departureTime=" + this.departureTime + ", destination=" + this.destination + ", geometry=" + this.geometry + ", originalShape=" + this.originalShape + ", originalShapeType=" + this.originalShapeType + ", key=" + this.key + ", mode=" + this.mode + ", lang=" + this.lang + ", origin=" + this.origin + ", session=" + null + ", requestId=" + this.requestId + ", steps=" + this.steps + ", wayPoints=" + this.wayPoints + ", travelledRawLocations=" + this.travelledRawLocations + ", avoid=" + this.avoid + ", overview=" + this.overview + ", approaches=" + this.approaches + ", truckSize=" + this.truckSize + ", truckWeight=" + this.truckWeight + ", bearings=" + this.bearings + ", option=" + this.option + ", unit=" + this.unit + ", routeType=" + this.routeType + ", crossBorder=" + this.crossBorder + ", truckAxleLoad=" + this.truckAxleLoad + ", hazmatType=" + this.hazmatType + ", allow=" + this.allow + ", roadInfo=" + this.roadInfo + ", turnAngleRange=" + this.turnAngleRange + ", prefer=" + this.prefer + ", truckType=" + this.truckType + "}";
    }

    /**
     * Every mismatch leaves one of the labeled blocks early with break and falls through to result
     * = false. The only path that sets true passes every comparison and ends at the truckType
     * check, which breaks out of done.
     */
    @Override
    public final boolean equals(Object other) {
        boolean result;
        // Identity short-circuits before any field is read.
        if (other == this) {
            result = true;
        } else {
            done:
            {
                // Any NBNavigationService implementation can be equal, since the other side is
                // read only through its accessors. Anything else, including null, fails instanceof
                // and ends as false.
                if (other instanceof NBNavigationService) {
                    NBNavigationService service = (NBNavigationService) other;
                    // Required fields come first. baseUrl is compared with equals and would throw
                    // if it were null; the ints and booleans are compared with ==.
                    if (this.baseUrl.equals(service.baseUrl()) && this.alternativeCount == service.alternativeCount() && this.alternatives == service.alternatives() && this.debug == service.debug() && this.departureTime == service.departureTime()) {
                        locationCheck:
                        {
                            // Each nullable field uses the same pattern: both null passes, exactly
                            // one null fails, and otherwise equals decides. The labels only group
                            // the checks; every break reaches the same false exit.
                            if (this.destination == null) {
                                if (service.destination() != null) {
                                    break locationCheck;
                                }
                            } else if (!this.destination.equals(service.destination())) {
                                break locationCheck;
                            }

                            if (this.geometry == null) {
                                if (service.geometry() != null) {
                                    break locationCheck;
                                }
                            } else if (!this.geometry.equals(service.geometry())) {
                                break locationCheck;
                            }

                            if (this.originalShape == null) {
                                if (service.originalShape() != null) {
                                    break locationCheck;
                                }
                            } else if (!this.originalShape.equals(service.originalShape())) {
                                break locationCheck;
                            }

                            if (this.originalShapeType == null) {
                                if (service.originalShapeType() != null) {
                                    break locationCheck;
                                }
                            } else if (!this.originalShapeType.equals(service.originalShapeType())) {
                                break locationCheck;
                            }

                            // key and mode are required non-null values, so they are compared
                            // directly without the null pattern. Either one differing skips all
                            // later groups.
                            if (this.key.equals(service.accessKey()) && this.mode.equals(service.mode())) {
                                requestCheck:
                                {
                                    if (this.lang == null) {
                                        if (service.language() != null) {
                                            break requestCheck;
                                        }
                                    } else if (!this.lang.equals(service.language())) {
                                        break requestCheck;
                                    }

                                    if (this.origin == null) {
                                        if (service.origin() != null) {
                                            break requestCheck;
                                        }
                                    } else if (!this.origin.equals(service.origin())) {
                                        break requestCheck;
                                    }

                                    // This object has no session, so the other must report none as
                                    // well. If service.session() is non-null, the remaining checks
                                    // are skipped and the result is false.
                                    if (service.session() == null) {
                                        if (this.requestId == null) {
                                            if (service.requestId() != null) {
                                                break requestCheck;
                                            }
                                        } else if (!this.requestId.equals(service.requestId())) {
                                            break requestCheck;
                                        }

                                        if (this.steps == service.steps()) {
                                            listCheck:
                                            {
                                                // List fields compare with List.equals, which means
                                                // the same elements in the same order. A list and
                                                // null never match, even an empty list against null.
                                                if (this.wayPoints == null) {
                                                    if (service.waypoints() != null) {
                                                        break listCheck;
                                                    }
                                                } else if (!this.wayPoints.equals(service.waypoints())) {
                                                    break listCheck;
                                                }

                                                if (this.travelledRawLocations == null) {
                                                    if (service.travelledRawLocations() != null) {
                                                        break listCheck;
                                                    }
                                                } else if (!this.travelledRawLocations.equals(service.travelledRawLocations())) {
                                                    break listCheck;
                                                }

                                                if (this.avoid == null) {
                                                    if (service.avoid() != null) {
                                                        break listCheck;
                                                    }
                                                } else if (!this.avoid.equals(service.avoid())) {
                                                    break listCheck;
                                                }

                                                if (this.overview == null) {
                                                    if (service.overview() != null) {
                                                        break listCheck;
                                                    }
                                                } else if (!this.overview.equals(service.overview())) {
                                                    break listCheck;
                                                }

                                                if (this.approaches == null) {
                                                    if (service.approaches() != null) {
                                                        break listCheck;
                                                    }
                                                } else if (!this.approaches.equals(service.approaches())) {
                                                    break listCheck;
                                                }

                                                if (this.truckSize == null) {
                                                    if (service.truckSize() != null) {
                                                        break listCheck;
                                                    }
                                                } else if (!this.truckSize.equals(service.truckSize())) {
                                                    break listCheck;
                                                }

                                                // truckWeight is a primitive int compared with ==,
                                                // between the string fields and the option group.
                                                if (this.truckWeight == service.truckWeight()) {
                                                    optionCheck:
                                                    {
                                                        if (this.bearings == null) {
                                                            if (service.bearings() != null) {
                                                                break optionCheck;
                                                            }
                                                        } else if (!this.bearings.equals(service.bearings())) {
                                                            break optionCheck;
                                                        }

                                                        // The stored option is matched against the other
                                                        // object's profile(), mirroring how profile() is
                                                        // served here.
                                                        if (this.option == null) {
                                                            if (service.profile() != null) {
                                                                break optionCheck;
                                                            }
                                                        } else if (!this.option.equals(service.profile())) {
                                                            break optionCheck;
                                                        }

                                                        if (this.unit == null) {
                                                            if (service.unit() != null) {
                                                                break optionCheck;
                                                            }
                                                        } else if (!this.unit.equals(service.unit())) {
                                                            break optionCheck;
                                                        }

                                                        if (this.routeType == null) {
                                                            if (service.routeType() != null) {
                                                                break optionCheck;
                                                            }
                                                        } else if (!this.routeType.equals(service.routeType())) {
                                                            break optionCheck;
                                                        }

                                                        // floatToIntBits matches how hashCode treats
                                                        // truckAxleLoad. For example, two NaN loads compare
                                                        // equal here although NaN == NaN is false, and 0.0f
                                                        // against -0.0f compares unequal.
                                                        if (this.crossBorder == service.crossBorder() && Float.floatToIntBits(this.truckAxleLoad) == Float.floatToIntBits(service.truckAxleLoad())) {
                                                            extraCheck:
                                                            {
                                                                // The last group covers the optional extras,
                                                                // including turnAngleRange, which is compared as a
                                                                // boxed Integer with equals.
                                                                if (this.hazmatType == null) {
                                                                    if (service.hazmatType() != null) {
                                                                        break extraCheck;
                                                                    }
                                                                } else if (!this.hazmatType.equals(service.hazmatType())) {
                                                                    break extraCheck;
                                                                }

                                                                if (this.allow == null) {
                                                                    if (service.allow() != null) {
                                                                        break extraCheck;
                                                                    }
                                                                } else if (!this.allow.equals(service.allow())) {
                                                                    break extraCheck;
                                                                }

                                                                if (this.roadInfo == null) {
                                                                    if (service.roadInfo() != null) {
                                                                        break extraCheck;
                                                                    }
                                                                } else if (!this.roadInfo.equals(service.roadInfo())) {
                                                                    break extraCheck;
                                                                }

                                                                if (this.turnAngleRange == null) {
                                                                    if (service.turnAngleRange() != null) {
                                                                        break extraCheck;
                                                                    }
                                                                } else if (!this.turnAngleRange.equals(service.turnAngleRange())) {
                                                                    break extraCheck;
                                                                }

                                                                if (this.prefer == null) {
                                                                    if (service.prefer() != null) {
                                                                        break extraCheck;
                                                                    }
                                                                } else if (!this.prefer.equals(service.prefer())) {
                                                                    break extraCheck;
                                                                }

                                                                // truckType is checked last. Only when it matches
                                                                // does result become true and control jump past the
                                                                // false assignment.
                                                                if (this.truckType == null) {
                                                                    if (service.truckType() == null) {
                                                                        result = true;
                                                                        break done;
                                                                    }
                                                                } else if (this.truckType.equals(service.truckType())) {
                                                                    result = true;
                                                                    break done;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Reached from every break of the inner labels and from a failed instanceof or
                // required-field check, meaning at least one compared value differed.
                result = false;
            }
        }

        return result;
    }

    /**
     * Folds every field into one int by multiplying the running value by 1000003 and XOR-ing in
     * the next field's hash, in the same order equals compares them; int overflow simply wraps.
     * Null fields contribute 0. Booleans contribute 1231 for true or 1237 for false, the same
     * values Boolean.hashCode uses.
     */
    @Override
    public final int hashCode() {
        int hash = 1;
        // Starting from 1, the first step gives 1000003 ^ baseUrl.hashCode(). baseUrl must be
        // non-null here or this throws NullPointerException.
        hash = hash * 1000003 ^ this.baseUrl.hashCode();
        // The trailing multiplication prepares the next slot, so the following step only needs to
        // XOR its field in.
        hash = (hash * 1000003 ^ this.alternativeCount) * 1000003;
        int fieldHash;
        // For example, alternatives == true makes this slot hash ^ 1231 before the next
        // multiplication.
        if (this.alternatives) {
            fieldHash = 1231;
        } else {
            fieldHash = 1237;
        }

        hash = (hash ^ fieldHash) * 1000003;
        if (this.debug) {
            fieldHash = 1231;
        } else {
            fieldHash = 1237;
        }

        hash = (hash ^ fieldHash) * 1000003;
        hash = (hash ^ this.departureTime) * 1000003;
        int result;
        if (this.destination == null) {
            result = 0;
        } else {
            result = this.destination.hashCode();
        }

        hash ^= result;
        // The running value moves between the hash and result variables at several points. Both
        // carry the same accumulated hash; only the variable holding it changes.
        result = hash * 1000003;
        if (this.geometry == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.geometry.hashCode();
        }

        result ^= fieldHash;
        result *= 1000003;
        if (this.originalShape == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.originalShape.hashCode();
        }

        result ^= fieldHash;
        result *= 1000003;
        if (this.originalShapeType == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.originalShapeType.hashCode();
        }

        result ^= fieldHash;
        // key and mode are hashed without a null check, matching the builder's requirement that
        // both be set.
        result = (result * 1000003 ^ this.key.hashCode()) * 1000003;
        fieldHash = this.mode.hashCode();
        result ^= fieldHash;
        result *= 1000003;
        if (this.lang == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.lang.hashCode();
        }

        result ^= fieldHash;
        result *= 1000003;
        if (this.origin == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.origin.hashCode();
        }

        result ^= fieldHash;
        // The session is always null, so its slot only contributes a second multiplication.
        hash = result * -721379959;
        if (this.requestId == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.requestId.hashCode();
        }

        hash = (hash ^ fieldHash) * 1000003;
        if (this.steps) {
            fieldHash = 1231;
        } else {
            fieldHash = 1237;
        }

        hash = (hash ^ fieldHash) * 1000003;
        if (this.wayPoints == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.wayPoints.hashCode();
        }

        hash ^= fieldHash;
        hash *= 1000003;
        if (this.travelledRawLocations == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.travelledRawLocations.hashCode();
        }

        hash ^= fieldHash;
        hash = hash * 1000003;
        if (this.avoid == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.avoid.hashCode();
        }

        hash = (hash ^ fieldHash) * 1000003;
        if (this.overview == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.overview.hashCode();
        }

        hash ^= fieldHash;
        hash *= 1000003;
        if (this.approaches == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.approaches.hashCode();
        }

        hash ^= fieldHash;
        hash = hash * 1000003;
        if (this.truckSize == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.truckSize.hashCode();
        }

        // truckWeight is XOR-ed in directly as an int, after the truckSize slot is multiplied. The
        // next line then prepares the bearings slot.
        hash = (hash ^ fieldHash) * 1000003 ^ this.truckWeight;
        hash *= 1000003;
        if (this.bearings == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.bearings.hashCode();
        }

        hash ^= fieldHash;
        hash *= 1000003;
        if (this.option == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.option.hashCode();
        }

        hash ^= fieldHash;
        hash *= 1000003;
        if (this.unit == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.unit.hashCode();
        }

        hash ^= fieldHash;
        hash *= 1000003;
        if (this.routeType == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.routeType.hashCode();
        }

        result = hash ^ fieldHash;
        result *= 1000003;
        if (this.crossBorder) {
            fieldHash = 1231;
        } else {
            fieldHash = 1237;
        }

        result ^= fieldHash;
        // truckAxleLoad enters through its raw bits, consistent with equals, so equal objects keep
        // equal hashes even for NaN values.
        result = (result * 1000003 ^ Float.floatToIntBits(this.truckAxleLoad)) * 1000003;
        if (this.hazmatType == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.hazmatType.hashCode();
        }

        result ^= fieldHash;
        result *= 1000003;
        if (this.allow == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.allow.hashCode();
        }

        result ^= fieldHash;
        result *= 1000003;
        if (this.roadInfo == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.roadInfo.hashCode();
        }

        result ^= fieldHash;
        result *= 1000003;
        if (this.turnAngleRange == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.turnAngleRange.hashCode();
        }

        result ^= fieldHash;
        result *= 1000003;
        if (this.prefer == null) {
            fieldHash = 0;
        } else {
            fieldHash = this.prefer.hashCode();
        }

        result ^= fieldHash;
        result *= 1000003;
        // The null check is written the other way round here, but the result is the same: null
        // contributes 0.
        if (this.truckType != null) {
            fieldHash = this.truckType.hashCode();
        } else {
            fieldHash = 0;
        }

        // The final field is XOR-ed in without another multiplication, so the hash ends on
        // truckType's contribution.
        return result ^ fieldHash;
    }


    /**
     * Assigns each argument as given, with no validation and no copying. Parameters follow the
     * order NavigationServiceBuilder.build() passes them. baseUrl, key and mode must be non-null,
     * since equals and hashCode dereference them.
     */
    public ImmutableNavigationService(String baseUrl,
                               int alternativeCount,
                               boolean alternatives,
                               boolean debug,
                               int departureTime,
                               Point destination,
                               String geometry,
                               String originalShape,
                               String originalShapeType,
                               String key,
                               String mode,
                               String lang,
                               Point origin,
                               String requestId,
                               boolean steps,
                               List wayPoints,
                               List travelledRawLocations,
                               List avoid,
                               String overview,
                               List approaches,
                               String truckSize,
                               int truckWeight,
                               String bearings,
                               String option,
                               String unit,
                               String routeType,
                               boolean crossBorder,
                               float truckAxleLoad,
                               List hazmatType,
                               String allow,
                               List roadInfo,
                               Integer turnAngleRange,
                               String prefer,
                               List truckType) {
        this.baseUrl = baseUrl;
        this.alternativeCount = alternativeCount;
        this.alternatives = alternatives;
        this.debug = debug;
        this.departureTime = departureTime;
        this.destination = destination;
        this.geometry = geometry;
        this.originalShape = originalShape;
        this.originalShapeType = originalShapeType;
        this.key = key;
        this.mode = mode;
        this.lang = lang;
        this.origin = origin;
        this.requestId = requestId;
        this.steps = steps;
        this.wayPoints = wayPoints;
        this.travelledRawLocations = travelledRawLocations;
        this.avoid = avoid;
        this.overview = overview;
        this.approaches = approaches;
        this.truckSize = truckSize;
        this.truckWeight = truckWeight;
        this.bearings = bearings;
        this.option = option;
        this.unit = unit;
        this.routeType = routeType;
        this.crossBorder = crossBorder;
        this.truckAxleLoad = truckAxleLoad;
        this.hazmatType = hazmatType;
        this.allow = allow;
        this.roadInfo = roadInfo;
        this.turnAngleRange = turnAngleRange;
        this.prefer = prefer;
        this.truckType = truckType;
    }
}
