/*
 * Immutable value holder for eight counts and one duration field that describe one offline county
 * query. Values are stored exactly as given, so negatives are not rejected. toString, equals and
 * hashCode each cover every field, so equal objects always have equal hashes.
 */
package ai.garvevel.navigation.internal.core;

public final class OfflineCountyQueryStatistics {
   public final long catalogCountyCount;
   public final long countryEligibleCount;
   public final long countryFilteredCount;
   public final long bboxCandidateCount;
   public final long detailCacheHitCount;
   public final long detailDownloadedCount;
   public final long preciseMatchCount;
   public final long failedCandidateCount;
   /**
    * Takes part in equality like the counts. Two results with identical counts but different
    * durations are therefore not equal.
    */
   public final long bboxScanDurationMs;

   /**
    * Parameters follow field order. Swapping two long arguments still compiles, so call sites must
    * be checked by position.
    */
   public OfflineCountyQueryStatistics(long catalogCountyCount, long countryEligibleCount, long countryFilteredCount, long bboxCandidateCount, long detailCacheHitCount, long detailDownloadedCount, long preciseMatchCount, long failedCandidateCount, long bboxScanDurationMs) {
      this.catalogCountyCount = catalogCountyCount;
      this.countryEligibleCount = countryEligibleCount;
      this.countryFilteredCount = countryFilteredCount;
      this.bboxCandidateCount = bboxCandidateCount;
      this.detailCacheHitCount = detailCacheHitCount;
      this.detailDownloadedCount = detailDownloadedCount;
      this.preciseMatchCount = preciseMatchCount;
      this.failedCandidateCount = failedCandidateCount;
      this.bboxScanDurationMs = bboxScanDurationMs;
   }

   @Override
   public String toString() {
      // Prints every field in declaration order, prefixed with the class name.
      return "OfflineCountyQueryStatistics(catalogCountyCount=" + this.catalogCountyCount + ", countryEligibleCount=" + this.countryEligibleCount + ", countryFilteredCount=" + this.countryFilteredCount + ", bboxCandidateCount=" + this.bboxCandidateCount + ", detailCacheHitCount=" + this.detailCacheHitCount + ", detailDownloadedCount=" + this.detailDownloadedCount + ", preciseMatchCount=" + this.preciseMatchCount + ", failedCandidateCount=" + this.failedCandidateCount + ", bboxScanDurationMs=" + this.bboxScanDurationMs + ")";
   }

   /**
    * Folds each field's Long.hashCode into the result with the multiply-by-31 step, and int
    * overflow wraps silently. Example: if only failedCandidateCount is 1 and the rest are 0, the
    * result is 1*31 = 31; if only bboxScanDurationMs is 5, the result is 5.
    */
   public int hashCode() {
      int result = Long.hashCode(this.catalogCountyCount);
      result = result * 31 + Long.hashCode(this.countryEligibleCount);
      result = result * 31 + Long.hashCode(this.countryFilteredCount);
      result = result * 31 + Long.hashCode(this.bboxCandidateCount);
      result = result * 31 + Long.hashCode(this.detailCacheHitCount);
      result = result * 31 + Long.hashCode(this.detailDownloadedCount);
      result = result * 31 + Long.hashCode(this.preciseMatchCount);
      result = result * 31 + Long.hashCode(this.failedCandidateCount);
      result = result * 31 + Long.hashCode(this.bboxScanDurationMs);
      return result;
   }

   /**
    * Compares the fields in the same order hashCode uses and stops at the first difference. The
    * class is final, so the instanceof test admits only this exact class.
    */
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof OfflineCountyQueryStatistics)) {
         return false;
      } else {
         OfflineCountyQueryStatistics that = (OfflineCountyQueryStatistics)other;
         if (this.catalogCountyCount != that.catalogCountyCount) {
            return false;
         } else if (this.countryEligibleCount != that.countryEligibleCount) {
            return false;
         } else if (this.countryFilteredCount != that.countryFilteredCount) {
            return false;
         } else if (this.bboxCandidateCount != that.bboxCandidateCount) {
            return false;
         } else if (this.detailCacheHitCount != that.detailCacheHitCount) {
            return false;
         } else if (this.detailDownloadedCount != that.detailDownloadedCount) {
            return false;
         } else if (this.preciseMatchCount != that.preciseMatchCount) {
            return false;
         } else if (this.failedCandidateCount != that.failedCandidateCount) {
            return false;
         } else {
            // Decides the result once all eight earlier fields have matched.
            return this.bboxScanDurationMs == that.bboxScanDurationMs;
         }
      }
   }
}
