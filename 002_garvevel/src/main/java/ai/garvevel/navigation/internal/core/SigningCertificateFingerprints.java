/*
 * Reads the current package's signing certificates from PackageManager and turns each into an
 * uppercase, colon-separated SHA-1 hex string. The signatures are gathered according to platform
 * level, parsed as X.509, deduplicated and returned in first-seen order.
 */
package ai.garvevel.navigation.internal.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;

public abstract class SigningCertificateFingerprints {
   // SHA-1 fingerprints of the app's signing certificates; an empty list on any failure.
   public static final ArrayList getSigningCertificateFingerprints(Context context) {
      try {
         PackageManager packageManager = context.getPackageManager();
         String packageName = context.getPackageName();
         Signature[] signatures;
         // At level 28 and above the signer list comes from signingInfo. Older levels read the
         // signatures array directly.
         if (Build.VERSION.SDK_INT >= 28) {
            SigningInfo signingInfo = packageManager.getPackageInfo(packageName, 134217728).signingInfo;
            if (signingInfo == null) {
               return new ArrayList();
            }

            signatures = signingInfo.getApkContentsSigners();
         } else {
            signatures = packageManager.getPackageInfo(packageName, 64).signatures;
         }

         if (signatures == null) {
            return new ArrayList();
         }

         // LinkedHashSet drops repeated fingerprints while keeping the order of the signers.
         LinkedHashSet<String> fingerprints = new LinkedHashSet<>();
         for (Signature signature : signatures) {
            X509Certificate certificate;
            // A signature that does not parse as X.509 is skipped rather than ending the loop.
            try {
               certificate = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
            } catch (Throwable e) {
               certificate = null;
            }

            if (certificate != null) {
               fingerprints.add(toSha1Fingerprint(certificate));
            }
         }

         return new ArrayList(fingerprints);
      } catch (Throwable e) {
         return new ArrayList();
      }
   }

   public static final String toSha1Fingerprint(X509Certificate certificate) throws NoSuchAlgorithmException, CertificateEncodingException {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
      // Each byte takes two hex digits, with a colon between bytes, giving 3n-1 characters. A
      // 20-byte SHA-1 digest gives 59.
      StringBuilder builder = new StringBuilder(digest.length * 3 - 1);

      for (int index = 0; index < digest.length; index++) {
         if (index > 0) {
            builder.append(':');
         }

         // %02X applied to a Byte prints its unsigned value, so the bytes 0x0A and -1 become
         // "0A:FF".
         builder.append(String.format(Locale.US, "%02X", new Object[]{digest[index]}));
      }

      return builder.toString();
   }
}
