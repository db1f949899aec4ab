package com.mitera.rui.sdk.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.commons.lang3.mutable.MutableShort;

/**
 * String helpers of the SDK. Every method accepts null input and never throws on it:
 * an exception inside an SDK call would put the SDK into FATAL_ERROR.
 */
public final class StringUtil {
   /* FILE LEVEL ATTRIBUTES */
   private static final char ESCAPE = '\\';
   /**
    * Characters escaped inside each tuple part, so a comma or parenthesis within a part does not
    * end it early.
    */
   private static final String TUPLE_QUOTABLE = "(,)&";
   /**
    * 13 base-32 digits cover every non-negative long, since 32^13 = 2^65 exceeds 2^63.
    */
   private static final int BASE32_WIDTH = 13;

   private StringUtil() {
   }

   /** @return the string, or "" for null */
   public static String safeString(String s) {
      return s == null ? "" : s;
   }

   /** @return whether both strings are equal (case-sensitive); two nulls are the same */
   public static boolean same(String a, String b) {
      return Objects.equals(a, b);
   }

   public static boolean startsWith(String s, String prefix) {
      return s != null && prefix != null && s.startsWith(prefix);
   }

   /**
    * Parses a signed decimal int into out; on failure out is left unchanged.
    * @return whether the string was a valid int
    */
   public static boolean fromString(String s, MutableInt out) {
      try {
         // parseInt accepts a leading sign but no spaces; " 5", "" (also from null) and values
         // beyond the int range return false.
         out.setValue(Integer.parseInt(safeString(s)));
         return true;
      } catch (NumberFormatException ex) {
         return false;
      }
   }

   public static String toString(boolean b) {
      return Boolean.toString(b);
   }

   public static String toString(int i) {
      return Integer.toString(i);
   }

   public static String toString(boolean b, String ifTrue, String ifFalse) {
      return b ? ifTrue : ifFalse;
   }

   /** @return the length in characters (code points) */
   public static int utf8Length(String s) {
      // Counts code points, not UTF-8 bytes: a character outside the BMP counts once though it
      // occupies two chars.
      return s == null ? 0 : s.codePointCount(0, s.length());
   }

   /** @return at most maxChars characters of s, without splitting a surrogate pair */
   public static String utf8Substring(String s, int maxChars) {
      final String safe = safeString(s);
      if (utf8Length(safe) <= maxChars) {
         return safe;
      }
      // offsetByCodePoints keeps a surrogate pair whole; a maxChars of zero or less gives "".
      return maxChars <= 0 ? "" : safe.substring(0, safe.offsetByCodePoints(0, maxChars));
   }

   /** Strips leading and trailing whitespace; with all, also every inner whitespace character. */
   public static String trimAllWhitespace(String s, boolean all) {
      // With all, the regex \s matches only space, tab, line breaks, form feed and vertical tab,
      // while strip removes every Character.isWhitespace character.
      return all ? safeString(s).replaceAll("\\s+", "") : trimLeadingTrailingWhitespace(s);
   }

   public static String trimLeadingWhitespace(String s) {
      return safeString(s).stripLeading();
   }

   public static String trimTrailingWhitespace(String s) {
      return safeString(s).stripTrailing();
   }

   public static String trimLeadingTrailingWhitespace(String s) {
      return safeString(s).strip();
   }

   public static boolean hasWhitespace(String s) {
      return safeString(s).chars().anyMatch(Character::isWhitespace);
   }

   /** @return the bytes of a hex string (either case), or null if it is not one */
   public static byte[] hexDecodeString(String s) {
      try {
         // parseHex throws on odd lengths, non-hex characters and null; all of these return null
         // here.
         return HexFormat.of().parseHex(s);
      } catch (RuntimeException ex) {
         return null;
      }
   }

   /** @return the lower-case hex form of the bytes, "" for null */
   public static String hexEncode(byte[] data) {
      return data == null ? "" : HexFormat.of().formatHex(data);
   }

   /** @return standard padded Base64 without line breaks, "" for null */
   public static String base64Encode(byte[] data) {
      return data == null ? "" : Base64.getEncoder().encodeToString(data);
   }

   public static String base64Encode(String s) {
      return base64Encode(safeString(s).getBytes(StandardCharsets.UTF_8));
   }

   /** @return v in base 32 (digits 0-9a-v), zero-padded to a fixed width so that string order is numeric order */
   public static String toBase32(long v) {
      final String digits = Long.toString(v, 32);
      // Example: 1000 = 31*32 + 8 gives "v8", padded to "00000000000v8".
      return "0".repeat(Math.max(0, BASE32_WIDTH - digits.length())) + digits;
   }

   public static String generateUUID() {
      return UUID.randomUUID().toString();
   }

   /** @return "(a,b)", each part escaped as by quote */
   public static String formatTuple(String a, String b) {
      return "(" + quote(a, TUPLE_QUOTABLE) + "," + quote(b, TUPLE_QUOTABLE) + ")";
   }

   /** Reads a tuple written by formatTuple into first and second. */
   public static boolean parseTuple(String s, MutableObject<String> first, MutableObject<String> second) {
      // The shortest tuple is "(,)", two empty parts.
      if (s == null || s.length() < 3 || s.charAt(0) != '(' || s.charAt(s.length() - 1) != ')') {
         return false;
      }
      final StringBuilder[] parts = { new StringBuilder(), new StringBuilder() };
      int part = 0;
      for (int i = 1; i < s.length() - 1; ++i) {
         final char c = s.charAt(i);
         // A backslash takes the next character literally, except one right before the closing
         // parenthesis, which is kept as is. Example: "(a\,b,c)" gives "a,b" and "c".
         if (c == ESCAPE && i + 1 < s.length() - 1) {
            parts[part].append(s.charAt(++i));
         } else if (c == ',' && part == 0) {
            part = 1;
         } else {
            parts[part].append(c);
         }
      }
      // With no separator, first and second are left untouched.
      if (part == 0) {
         return false;
      }
      first.setValue(parts[0].toString());
      second.setValue(parts[1].toString());
      return true;
   }

   /** @return s with a backslash before each backslash and each character of charsToEscape */
   public static String quote(String s, String charsToEscape) {
      return escape(s, charsToEscape, false);
   }

   /** Like quote, and also writes CR as \r and LF as \n, so that the text stays on one line. */
   public static String quoteNewlineAnd(String s, String charsToEscape) {
      return escape(s, charsToEscape, true);
   }

   private static String escape(String s, String charsToEscape, boolean newlines) {
      final String chars = safeString(charsToEscape);
      final StringBuilder rc = new StringBuilder();
      for (char c : safeString(s).toCharArray()) {
         if (newlines && c == '\r') {
            rc.append(ESCAPE).append('r');
         } else if (newlines && c == '\n') {
            rc.append(ESCAPE).append('n');
         } else {
            // The backslash itself is always escaped, so a parser can tell escapes from literal
            // backslashes.
            if (c == ESCAPE || chars.indexOf(c) >= 0) {
               rc.append(ESCAPE);
            }
            rc.append(c);
         }
      }
      return rc.toString();
   }

   /** @return the value of the environment variable, or "" if it is undefined or the name is blank */
   public static String readEnvVar(String name) {
      return name == null || name.isBlank() ? "" : safeString(System.getenv(name));
   }

   /**
    * Checks a server URL of the form host[:port][/path] (no scheme) and splits it.
    * @return false for null, empty, whitespace, a scheme or a bad port
    */
   public static boolean parseRUIServerURL(String url, short defaultPort, MutableObject<String> host, MutableShort port, MutableObject<String> path) {
      // Any "://" is rejected, so a scheme is never taken for host and port.
      if (url == null || url.isEmpty() || hasWhitespace(url) || url.contains("://")) {
         return false;
      }
      final int slash = url.indexOf('/');
      final String hostPort = slash < 0 ? url : url.substring(0, slash);
      final int colon = hostPort.indexOf(':');
      final MutableInt portValue = new MutableInt(defaultPort);
      // A colon followed by nothing or by a non-number fails, as does a port outside 1-65535.
      // Example: "h:8080/x" gives host "h", port 8080, path "/x".
      if (colon >= 0 && (!fromString(hostPort.substring(colon + 1), portValue) || portValue.intValue() < 1 || portValue.intValue() > 65535)) {
         return false;
      }
      final String hostName = colon < 0 ? hostPort : hostPort.substring(0, colon);
      if (hostName.isEmpty()) {
         return false;
      }
      host.setValue(hostName);
      // Ports above 32767 wrap to negative shorts: 65535 is stored as -1.
      port.setValue(portValue.shortValue());
      path.setValue(slash < 0 ? "" : url.substring(slash));
      return true;
   }

   /** @return "category: name: text" */
   public static String standardMessage(String category, String name, String text) {
      return category + ": " + name + ": " + text;
   }

   /** @return "category: name: text (detail)" */
   public static String standardMessage(String category, String name, String text, String detail) {
      // A null detail drops the parenthesis; other null parts appear as "null".
      return standardMessage(category, name, text) + (detail == null ? "" : " (" + detail + ")");
   }

   public static String toUpper(String s) {
      // Locale.ROOT keeps results independent of the default locale, as with the Turkish dotless
      // i.
      return safeString(s).toUpperCase(Locale.ROOT);
   }

   public static String toLower(String s) {
      return safeString(s).toLowerCase(Locale.ROOT);
   }
}
