/*
 * Reads a location CSV into a sorted list of Record values. The header row becomes a lowercase
 * name-to-index map, which every row lookup uses. Each data row becomes a record, or is dropped if
 * it is invalid. Rows typed raw are kept apart from all other rows, and the raw ones win whenever
 * there is at least one.
 */
package ai.garvevel.navigation.debug.csv;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Reads replayable location rows from simulation CSV files. */
public final class CsvLocationData {
  private CsvLocationData() {}

  /** A parsed location row with normalized values. */
  public static final class Record {
    private final long timestampMillis;
    private final String type;
    private final double latitude;
    private final double longitude;
    private final double altitude;
    private final double horizontalAccuracy;
    private final double speed;
    private final double course;

    private Record(
        long timestampMillis,
        String type,
        double latitude,
        double longitude,
        double altitude,
        double horizontalAccuracy,
        double speed,
        double course) {
      this.timestampMillis = timestampMillis;
      this.type = type;
      this.latitude = latitude;
      this.longitude = longitude;
      this.altitude = altitude;
      this.horizontalAccuracy = horizontalAccuracy;
      this.speed = speed;
      this.course = course;
    }

    public long getTimestampMillis() {
      return timestampMillis;
    }

    public String getType() {
      return type;
    }

    public double getLatitude() {
      return latitude;
    }

    public double getLongitude() {
      return longitude;
    }

    public double getAltitude() {
      return altitude;
    }

    public double getHorizontalAccuracy() {
      return horizontalAccuracy;
    }

    public double getSpeed() {
      return speed;
    }

    public double getCourse() {
      return course;
    }
  }

  /**
   * Prefers rows of type "raw" when present, otherwise uses the remaining rows; the result is
   * sorted by timestamp.
   */
  public static List<Record> read(File file) throws IOException {
    List<List<String>> rows = CsvParser.read(file);
    // An empty file or one with only a header returns an empty list before any column check.
    if (rows.size() < 2) return Collections.emptyList();

    Map<String, Integer> columns = columns(rows.get(0));
    // A missing required header column ends the read with IOException, whereas bad rows are only
    // dropped.
    require(columns, "timestamp", "latitude", "longitude");

    List<Record> rawRecords = new ArrayList<>();
    List<Record> otherRecords = new ArrayList<>();
    for (int i = 1; i < rows.size(); i++) {
      List<String> row = rows.get(i);
      // A non-numeric field makes Double.parseDouble throw NumberFormatException, which is a
      // RuntimeException, so only that row is lost.
      try {
        Record record = parse(row, columns);
        if (record == null) continue;
        if ("raw".equalsIgnoreCase(record.type)) {
          rawRecords.add(record);
        } else {
          otherRecords.add(record);
        }
      } catch (RuntimeException ignored) {
        // Malformed rows are skipped.
      }
    }
    // The two groups are never mixed: 3 raw rows and 5 other rows give just the 3 raw records.
    List<Record> records = rawRecords.isEmpty() ? otherRecords : rawRecords;
    records.sort(Comparator.comparingLong(Record::getTimestampMillis));
    return Collections.unmodifiableList(records);
  }

  private static Record parse(List<String> row, Map<String, Integer> columns) {
    // Missing required values become NaN, which fails the isFinite test, so the row is dropped.
    double timestampValue = number(value(row, columns, "timestamp"), Double.NaN);
    double latitude = number(value(row, columns, "latitude"), Double.NaN);
    double longitude = number(value(row, columns, "longitude"), Double.NaN);
    if (!Double.isFinite(timestampValue)
        || !Double.isFinite(latitude)
        || !Double.isFinite(longitude)
        || latitude < -90.0
        || latitude > 90.0
        || longitude < -180.0
        || longitude > 180.0) {
      return null;
    }

    // Values above 1.0E11 are taken as milliseconds and smaller ones as seconds: 1700000000.5
    // becomes 1700000000500, while 1700000000500 is kept.
    long timestampMillis =
        Math.round(timestampValue > 1.0E11 ? timestampValue : timestampValue * 1000.0);
    // Defaults: an absent type is "", altitude 0, accuracy 5 when missing, negative or non-finite,
    // speed 0 in the same cases, and course wrapped into [0, 360).
    return new Record(
        timestampMillis,
        value(row, columns, "type"),
        latitude,
        longitude,
        number(value(row, columns, "altitude"), 0.0),
        positive(number(value(row, columns, "horizontalaccuracy"), 5.0), 5.0),
        positive(number(value(row, columns, "speed"), 0.0), 0.0),
        normalizeBearing(number(value(row, columns, "course"), 0.0)));
  }

  private static Map<String, Integer> columns(List<String> header) {
    Map<String, Integer> result = new HashMap<>();
    for (int i = 0; i < header.size(); i++) {
      // Strips the byte order mark and lowercases each name so lookups ignore case; if a name
      // appears twice, the later column wins.
      String name = header.get(i).replace("\uFEFF", "").trim().toLowerCase(Locale.US);
      result.put(name, i);
    }
    return result;
  }

  private static void require(Map<String, Integer> columns, String... required)
      throws IOException {
    for (String column : required) {
      if (!columns.containsKey(column)) {
        throw new IOException("Missing CSV column: " + column);
      }
    }
  }

  private static String value(
      List<String> row, Map<String, Integer> columns, String name) {
    Integer index = columns.get(name);
    // A row shorter than the header yields "" for the missing cells, which then take their
    // defaults.
    return index != null && index < row.size() ? row.get(index).trim() : "";
  }

  private static double number(String value, double fallback) {
    // Empty text gives the fallback; any other non-numeric text throws, and read() drops that row.
    return value == null || value.isEmpty() ? fallback : Double.parseDouble(value);
  }

  private static double positive(double value, double fallback) {
    // Zero is kept, while negative, NaN or infinite values give the fallback.
    return Double.isFinite(value) && value >= 0.0 ? value : fallback;
  }

  private static double normalizeBearing(double value) {
    if (!Double.isFinite(value)) return 0.0;
    // Java's % keeps the sign of the dividend: -90 gives -90, which becomes 270, and 725 gives 5.
    double normalized = value % 360.0;
    return normalized < 0.0 ? normalized + 360.0 : normalized;
  }
}
