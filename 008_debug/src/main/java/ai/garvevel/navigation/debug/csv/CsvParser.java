package ai.garvevel.navigation.debug.csv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a CSV file (RFC 4180) into rows of fields, the header row included. A field may be quoted;
 * inside quotes a doubled quote stands for one quote, and commas and line breaks are part of the
 * field. Blank lines give no row. A byte order mark stays at the start of the first field.
 */
public final class CsvParser {

  private CsvParser() {
  }

  public static List<List<String>> read(File file) throws IOException {
    List<List<String>> rows = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
      List<String> row = new ArrayList<>();
      StringBuilder field = new StringBuilder();
      boolean inQuotes = false;
      // A row that has seen any character (even an empty quoted field) is kept.
      boolean rowStarted = false;
      int c;
      while ((c = reader.read()) != -1) {
        char ch = (char) c;
        if (inQuotes) {
          if (ch == '"') {
            reader.mark(1);
            int next = reader.read();
            if (next == '"') {
              field.append('"');
            } else {
              inQuotes = false;
              if (next != -1) {
                reader.reset();
              }
            }
          } else {
            field.append(ch);
          }
          continue;
        }
        switch (ch) {
          case '"':
            inQuotes = true;
            rowStarted = true;
            break;
          case ',':
            row.add(field.toString());
            field.setLength(0);
            rowStarted = true;
            break;
          case '\r':
            break;
          case '\n':
            if (rowStarted || field.length() > 0) {
              row.add(field.toString());
              rows.add(row);
            }
            row = new ArrayList<>();
            field.setLength(0);
            rowStarted = false;
            break;
          default:
            field.append(ch);
            rowStarted = true;
        }
      }
      if (inQuotes) {
        throw new IOException("Unterminated quoted field in " + file.getName());
      }
      if (rowStarted || field.length() > 0) {
        row.add(field.toString());
        rows.add(row);
      }
    }
    return rows;
  }
}
