package com.privonex.ucturbo;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Local password helpers. */
final class PasswordTools {
    static final String U = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    static final String L = "abcdefghijkmnopqrstuvwxyz";
    static final String D = "23456789";
    static final String S = "!@#$%&*+-=?";

    /** Generates a 20-character SecureRandom password with at least one character of each class. */
    static String generate() {
        SecureRandom random = new SecureRandom();
        char[] value = new char[20];
        value[0] = U.charAt(random.nextInt(U.length()));
        value[1] = L.charAt(random.nextInt(L.length()));
        value[2] = D.charAt(random.nextInt(D.length()));
        value[3] = S.charAt(random.nextInt(S.length()));
        String pool = U + L + D + S;
        for (int i = 4; i < value.length; i++) {
            value[i] = pool.charAt(random.nextInt(pool.length()));
        }
        for (int i = value.length - 1; i > 0; i--) {
            int swap = random.nextInt(i + 1);
            char old = value[i]; value[i] = value[swap]; value[swap] = old;
        }
        String password = new String(value);
        Arrays.fill(value, '\u0000');
        return password;
    }

    /** Rates a password by length, distinct characters and character classes. */
    static String strength(String password) {
        if (password == null || password.isEmpty()) return "No password";
        int classes = 0;
        boolean upper = false;
        boolean lower = false;
        boolean digit = false;
        boolean symbol = false;
        Set<Character> unique = new HashSet<>();
        for (char c : password.toCharArray()) {
            upper |= Character.isUpperCase(c);
            lower |= Character.isLowerCase(c);
            digit |= Character.isDigit(c);
            symbol |= !Character.isLetterOrDigit(c);
            unique.add(c);
        }
        classes = (upper ? 1 : 0) + (lower ? 1 : 0) + (digit ? 1 : 0) + (symbol ? 1 : 0);
        if (password.length() < 10 || unique.size() < 5) return "Weak";
        if (password.length() >= 16 && unique.size() >= 10 && classes >= 3) {
            return "Strong by local rules";
        }
        return "Moderate by local rules";
    }
}
