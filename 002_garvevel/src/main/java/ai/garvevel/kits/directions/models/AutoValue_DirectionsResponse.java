/*
 * The value class behind DirectionsResponse: three nullable fields with field-wise equals,
 * hashCode and toString. toBuilder copies them into a DirectionsResponseBuilder.
 */
package ai.garvevel.kits.directions.models;

import androidx.annotation.Nullable;

import java.util.List;

final class AutoValue_DirectionsResponse extends DirectionsResponse {

  private final String code;
  private final String message;
  private final List<DirectionsRoute> routes;

  AutoValue_DirectionsResponse(
      @Nullable String code,
      @Nullable String message,
      @Nullable List<DirectionsRoute> routes) {
    this.code = code;
    this.message = message;
    this.routes = routes;
  }

  @Override
  @Nullable
  public String code() {
    return code;
  }

  @Override
  @Nullable
  public String message() {
    return message;
  }

  @Override
  @Nullable
  public List<DirectionsRoute> routes() {
    return routes;
  }

  @Override
  public String toString() {
    return "DirectionsResponse{"
        + "code=" + code + ", "
        + "message=" + message + ", "
        + "routes=" + routes
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof DirectionsResponse) {
      DirectionsResponse that = (DirectionsResponse) o;
      return ((this.code == null) ? (that.code() == null) : this.code.equals(that.code()))
           && ((this.message == null) ? (that.message() == null) : this.message.equals(that.message()))
           && ((this.routes == null) ? (that.routes() == null) : this.routes.equals(that.routes()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (code == null) ? 0 : code.hashCode();
    h$ *= 1000003;
    h$ ^= (message == null) ? 0 : message.hashCode();
    h$ *= 1000003;
    h$ ^= (routes == null) ? 0 : routes.hashCode();
    return h$;
  }

  @Override
  public DirectionsResponse.Builder toBuilder() {
    return new DirectionsResponseBuilder(this);
  }
}
