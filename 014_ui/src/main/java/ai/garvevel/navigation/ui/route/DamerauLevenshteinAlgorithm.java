/*
 * Computes an edit distance between two strings in which an insertion, deletion, substitution or
 * swap of two characters each costs 1. It fills a matrix whose cell [i][j] is the distance between
 * the prefixes ending at str1[i] and str2[j], with no row or column for an empty prefix. A map
 * from each str1 character to the last row where it appeared prices transpositions, and the
 * bottom-right cell is the answer.
 */
package ai.garvevel.navigation.ui.route;

import java.util.HashMap;
import java.util.Map;

class DamerauLevenshteinAlgorithm {
  private static final int INSERT_COST = 1;
  private static final int DELETE_COST = 1;
  private static final int TRANSPOSE_COST = 1;
  private static final int SUBSTITUTE_COST = 1;

  /**
   * 增删改 1
   */
  static int calculateDistance(String str1, String str2) {
    // An empty string costs one insert or delete per character of the other, so two empty strings
    // give 0.
    if (str1.length() == 0) {
      return str2.length() * INSERT_COST;
    }
    if (str2.length() == 0) {
      return str1.length() * DELETE_COST;
    }

    int[][] d = new int[str1.length()][str2.length()];

    Map<Character, Integer> da = new HashMap<>();

    // init
    if (str1.charAt(0) != str2.charAt(0)) {
      d[0][0] = Math.min(SUBSTITUTE_COST, INSERT_COST + DELETE_COST);
    }

    da.put(str1.charAt(0), 0);

    for (int i = 1; i < str1.length(); i++) {
      int deleteDist = d[i - 1][0] + DELETE_COST;
      int insertDist = (i + 1) * INSERT_COST + 1;
      int matchDist = i * DELETE_COST + (str1.charAt(i) == str2.charAt(0) ? 0 : SUBSTITUTE_COST);
      d[i][0] = Math.min(Math.min(deleteDist, insertDist), matchDist);
    }

    for (int j = 1; j < str2.length(); j++) {
      int deleteDist = (j + 1) * DELETE_COST + 1;
      int insertDist = d[0][j - 1] + INSERT_COST;
      int matchDist = j * DELETE_COST + (str1.charAt(0) == str2.charAt(j) ? 0 : SUBSTITUTE_COST);
      d[0][j] = Math.min(Math.min(deleteDist, insertDist), matchDist);
    }

    // fill matrix
    for (int i = 1; i < str1.length(); i++) {
      int maxSrcLenIndex = -1;

      if (str1.charAt(i) == str2.charAt(0)) {
        maxSrcLenIndex = 0;
      }

      for (int j = 1; j < str2.length(); j++) {
        Integer maxDstLenIndex = da.get(str2.charAt(j));

        int cost;
        int deleteDist = d[i - 1][j] + DELETE_COST;
        int insertDist = d[i][j - 1] + INSERT_COST;
        int matchDist = d[i - 1][j - 1];
        int tmpMaxSrcLenIndex;

        if (str1.charAt(i) != str2.charAt(j)) {
          cost = SUBSTITUTE_COST;
          tmpMaxSrcLenIndex = maxSrcLenIndex;
        } else {
          cost = 0;
          tmpMaxSrcLenIndex = j;
        }

        matchDist += cost;

        // minimal distance from start
        int minDist = 0;
        // Without an earlier matching character on both sides no swap is possible; MAX_VALUE stays
        // out of the addition below, so it cannot overflow.
        if (maxDstLenIndex == null || maxSrcLenIndex == -1) {
          minDist = Integer.MAX_VALUE;
        } else {
          if (maxDstLenIndex == 0 && maxSrcLenIndex == 0) {
            minDist = 0;
          } else {
            minDist = d[Math.max(0, maxDstLenIndex - 1)][Math
                .max(0, maxSrcLenIndex - 1)];
          }
          // Example for "ab" and "ba": at i=1, j=1 both indexes are 0, so minDist is 0 + 0 + 0 + 1
          // = 1, below the substitution path of 2, and the result is 1.
          minDist += (i - maxDstLenIndex - 1) * DELETE_COST + (j - maxSrcLenIndex - 1)
              * INSERT_COST + TRANSPOSE_COST;
        }

        d[i][j] = Math.min(Math.min(Math.min(deleteDist, insertDist), matchDist), minDist);
        maxSrcLenIndex = tmpMaxSrcLenIndex;
      }
      da.put(str1.charAt(i), i);
    }
    return d[str1.length() - 1][str2.length() - 1];
  }
}
