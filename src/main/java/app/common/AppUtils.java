/*
 * Static helpers shared across the app: fixed step tables, package-name lists with a
 * case-insensitive lookup, a privacy page address, an MD5 hex hasher with a salted variant built
 * on it, a key rotation, a code format check and a font loader. The step tables are filled once by
 * the static block when the class loads; the methods keep no state and work only on their
 * arguments.
 */
package app.common;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.genio.R;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class AppUtils {
    /**
     * Both tables get 10, 30, 60 and Integer.MAX_VALUE in the static block below, so the last step
     * has no practical upper limit.
     */
    public static final int[] timeoutSteps = new int[4];
    public static final int[] lockoutSteps = new int[4];
    private static int counter;

    public static final String[] ownPackages = {"com.pelrelio.geniorachat"};
    private static final String[] trustedPackages = { "com.android.vending", "com.android.packageinstaller", "com.google.android.dialer", "com.android.dialer", "com.google.android.packageinstaller", "cm.aptoide.pt", "com.pelrelio.geniorachat", "com.pelrelio.genioracompass"    };
    public static final String[] cameraPackages = {"com.mediatek.camera"};
    /**
     * Appends the default locale's three-letter ISO language code, for example "spa" for Spanish,
     * as the lg query parameter.
     */
    public static final String getPrivacyUrl() {
        return "https://privacy-portal.example/privacy?lg=" + Locale.getDefault().getISO3Language();
    }

    static {
        timeoutSteps[0] = 10;
        timeoutSteps[1] = 30;
        timeoutSteps[2] = 60;
        timeoutSteps[3] = Integer.MAX_VALUE;

        lockoutSteps[0] = 10;
        lockoutSteps[1] = 30;
        lockoutSteps[2] = 60;
        lockoutSteps[3] = Integer.MAX_VALUE;

        counter = 0;
    }
    /**
     * Returns the uppercase 32-digit hex MD5 of the first s.length() bytes of the default-charset
     * encoding, or an empty string when no MD5 provider exists.
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        String s3;
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes(), 0,
                    s.length());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            s3 = new BigInteger(1,messageDigest).toString(16).toUpperCase();
            for(; s3.length() < 32; ) {
                s3 = "0" + s3;
            }
            return s3;
        } catch (NoSuchAlgorithmException e) {
            s3 = "";
        }
        return s3;
    }

    public static Typeface getBarlowBoldFont(Context ctx) {
        return ResourcesCompat.getFont(ctx, R.font.barlow_bold);
    }

    /**
     * Lowercases the secret before hashing and lowercases the hex after, so "Abc" and "abc" give
     * the same result.
     */
    public static String md5Salted(String secret, String prefix) {
        String HashedPwdString = md5(prefix + secret.toLowerCase());
        HashedPwdString = HashedPwdString.toLowerCase();
        return HashedPwdString;
    }

    /**
     * Keeps the first character, moves the last 8 characters of the rest to its front, then
     * reverses that rest: "x" + "abcdEFGHIJKL" becomes "x" + "dcbaLKJIHGFE". A null code or fewer
     * than 8 characters after the first returns an empty string.
     */
    public static String rotateKey(String code) {
        try {
            String body = code.substring(1);

            String varPart = body.substring(body.length() - 8);

            String commonPart = body.substring(0, body.length() - 8);

            body = varPart + commonPart;

            body = new StringBuilder(body).reverse().toString();

            return code.substring(0, 1) + body;
        }
        catch (Exception ex) {

        }

        return "";
    }

    /**
     * Case-insensitive match against trustedPackages; a null name matches nothing and gives false.
     */
    public static boolean isTrustedPackage(String packageName) {
        for (String iterPkg: AppUtils.trustedPackages) {
            if (iterPkg.equalsIgnoreCase(packageName))
                return true;
        }
        return false;
    }

    public static boolean isValidCode(android.content.Context ctx, String code, boolean enOff) {
        boolean valid = code.startsWith("x") && (code.length() == 32 || code.length() == 33);
        if (!enOff) {
            if (code.equals("x00000000000000000000000000000000"))
                valid = false;
        }
        return valid;
    }
}
