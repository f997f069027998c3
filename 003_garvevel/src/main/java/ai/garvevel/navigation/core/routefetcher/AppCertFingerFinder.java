/*
 * Reads the signing certificates of the running app's own package from PackageManager, parses each
 * as X.509, and turns each into an uppercase, colon-separated SHA-1 fingerprint of its DER
 * encoding. Duplicates are dropped while first-seen order is kept. Any failure along the way
 * produces an empty list rather than an exception.
 */
package ai.garvevel.navigation.core.routefetcher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * 获取当前应用签名证书指纹（keytool 风格 SHA1），多值返回。
 * Get current app signing certificate fingerprints (keytool style SHA1), multiple values returned.
 */
public final class AppCertFingerFinder {

    /**
     * 返回 keytool 风格的 SHA1 列表，出错时返回空列表。
     * Return keytool-style SHA1 fingerprints; an empty list on failure.
     */
    public static List<String> getSigningCertSha1KeytoolStyle(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            String pkg = ctx.getPackageName();

            Signature[] sigs = null;

            // API 28 and higher expose signers through SigningInfo; older releases only offer the
            // deprecated signatures array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo si = pi.signingInfo;
                // No signing info means no fingerprints, returned as an empty list.
                if (si == null) return new ArrayList<>();
                sigs = si.getApkContentsSigners();
            } else {
                @SuppressWarnings("deprecation")
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                sigs = pi.signatures;
            }

            if (sigs == null) return new ArrayList<>();

            // Identical certificates give identical strings; the set keeps one of each in
            // insertion order.
            LinkedHashSet<String> linkedHashSet = new LinkedHashSet<>();
            for (Signature sig : sigs) {
                X509Certificate cert = toX509(sig);
                // Signatures that fail to parse are skipped instead of failing the whole list.
                if (cert == null) continue;

                linkedHashSet.add(sha1KeytoolStyle(cert));
            }
            return new ArrayList<>(linkedHashSet);

        } catch (Throwable ignored) {
            return new ArrayList<>();
        }
    }

    private static X509Certificate toX509(Signature sig) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate c = cf.generateCertificate(new ByteArrayInputStream(sig.toByteArray()));
            // Any failure here, including the cast, is caught below and reported as null.
            return (X509Certificate) c;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // keytool 风格：大写HEX + 冒号分隔，例如 AA:BB:...
    private static String sha1KeytoolStyle(X509Certificate cert) throws Exception {
        byte[] der = cert.getEncoded();
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] bytes = md.digest(der);
        // SHA-1 digests are 20 bytes, so the result is 20 two-digit pairs plus 19 colons, 59
        // characters.
        StringBuilder sb = new StringBuilder(bytes.length * 3 - 1);
        for (int i = 0; i < bytes.length; i++) {
            // A colon goes before every pair but the first; %02X given a Byte treats negative
            // values as unsigned, so each byte yields exactly two digits.
            if (i > 0) sb.append(':');
            // 大写两位
            sb.append(String.format(Locale.US, "%02X", bytes[i]));
        }
        return sb.toString();
    }
}
