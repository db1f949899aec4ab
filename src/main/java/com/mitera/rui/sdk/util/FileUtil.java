package com.mitera.rui.sdk.util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * <p>A repository of methods dealing with file and file system operations.</p>
 *
 */
public final class FileUtil {
   /* FILE LEVEL ATTRIBUTES */
   private static final Logger logger = DebugLog.getLogger(FileUtil.class, Level.INFO);
   /**
    * Uppercase only, so an unbraced name stops at the first lowercase letter. For example, "$home"
    * gives an empty name: the '$' is dropped and "home" stays as literal text.
    */
   private static final String ENV_VAR_LEGAL_CHAR = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_";
   private static final String BLANK = "";
   public static final char PATH_SEP = File.separatorChar;
   public static final String PATH_SEP_STRING = File.separator;

   /* CONSTRUCTORS */
   private FileUtil() {}

   /* PUBLIC METHODS */
   /**
    * Returns the CWD as defined by the working directory Java resolves.
    */
   public static String cwd() {
      String rc = System.getProperty("user.dir");

      return rc;
   }

   /**
    * Looks at the incoming string and expands any environment variables that might exist. The goal is to
    * construct a new string which reflects the incoming input with all environment variables expanded into
    * their raw values.
    * 
    * Unbraced variable names are scanned using the characters <code>ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_</code>.
    * The incoming input can contain environment variables using these syntaxes:
    * 
    * *   Standard Windows, surrounded by %: <code>%&lt;EnvironmentVariableName&gt;%</code>.
    * *   Standard Mac/Linux, with a preceding $: <code>$&lt;EnvironmentVariableName&gt;</code>
    * *   Standard Mac/Linux, braced and with a preceding $: <code>${&lt;EnvironmentVariableName&gt;}</code>
    * 
    * The Windows syntax is used only if the host is Windows and <code>usePlatformSyntaxForEnvVars</code> is
    * true; otherwise the Mac/Linux syntaxes are used.
    * 
    * This method will never return null (useful to allow the caller to simply append, without checking for
    * a null handle). However, it might return an empty string on an empty incoming input string.
    */
   public static String expandEnvVars(String path, boolean usePlatformSyntaxForEnvVars) {
      // Null input is treated as empty and yields "".
      String input = StringUtil.safeString(path);
      if (input.isEmpty()) {
         return "";
      }

      /*
       * determine which character to use when we're building an initial pool of matches that
       * might expand using a native mechanism
       */
      char hitChar = SystemUtils.IS_OS_WINDOWS && usePlatformSyntaxForEnvVars ? '%' : '$';

      // loop over all the raw candidates
      StringBuilder rc = new StringBuilder(256);
      String working = input;
      int hit;
      // Each pass consumes at least the hit character from working, so the loop always ends. With
      // HOME=/u, "$HOME/x" gives "/u/x".
      while ((hit = StringUtils.indexOf(working, hitChar)) != -1) {
         // keep the text in front of the env var
         rc.append(working.substring(0, hit));

         // scan from the incoming range to grab the env var
         MutableObject<String> remainder = new MutableObject<>(BLANK);
         // Text that starts with hitChar but is not a well-formed variable still passes a name,
         // possibly empty, to readEnvVar.
         String var = SystemUtils.IS_OS_WINDOWS && usePlatformSyntaxForEnvVars
            ? extractEnvVarWindows(working.substring(hit), remainder)
            : extractEnvVarNonWindows(working.substring(hit), remainder);

         // expand it using the native processor
         String expansion = StringUtil.readEnvVar(var);

         // add the expansion to the working pool
         rc.append(expansion);
         working = remainder.toString();
      }

      // finalize the output assembly
      rc.append(working);

      // all done
      return rc.toString();
   }

   /**
    * <p>Normalizes the incoming path by resolving it to its real path. If the OS is Windows, the
    * result is converted to uppercase.</p>
    * 
    * <p>This method will not return null. If it returns an empty string that will indicate an error.</p>
    */
   public static String normalizeDirPath(String path) {
      String dirPath = StringUtil.safeString(path);
      if (dirPath.isEmpty()) {
         return "";
      }

      // do the work
      try {
         // use java.nio.file.Path to do the work
         Path helper = FileSystems.getDefault().getPath(dirPath);

         // toRealPath requires the path to exist and follows symbolic links. A missing path throws
         // and yields "".
         if (SystemUtils.IS_OS_WINDOWS) {
            return helper.toRealPath().toString().toUpperCase();
         }
         else {
            return helper.toRealPath().toString();
         }
      }
      catch (IOException ex) {
         logger.error("Unexpected exception in normalizeDirPath: ", ex);

         return "";
      }
   }

   /**
    * Returns true if the requested file exists in the file system as a file (not as a directory).
    */
   public static boolean fileExists(String path) {
      String filePath = StringUtil.safeString(path);
      if (filePath.isEmpty()) {
         return false;
      }

      // do the work
      File helper = new File(filePath);
      File canon;
      try {
         // The canonical form resolves "." and ".." before the test. Any failure to resolve counts
         // as absent.
         canon = new File(helper.getCanonicalPath());
      }
      catch (IOException e) {
         logger.debug("Creating cannonical File path failed: ", e);
         return false;
      }

      return canon.exists() && canon.isFile();
   }

   /**
    * Returns true if the file referenced by the incoming path exists in the file system as a file
    * and has byte size of zero. Returns false if the entity does not exist, if the incoming path is
    * empty, or if the path points to a directory instead of a file. Calls {@link #fileSize(String)}
    * for help with this.
    */
   public static boolean fileIsEmpty(String path) {
      if (!fileExists(path)) {
         return false;
      }

      // Existence is checked first because fileSize also returns 0 for a missing file.
      long size = fileSize(path);
      return size == 0;
   }

   /**
    * Retrieves and returns the byte size of the requested entity. If the entity does not exist, or if
    * the path is empty or blank, or if the path points to a directory, the method returns zero. This
    * method calls {@link #fileExists(String)} for help with this.
    */
   public static long fileSize(String path) {
      // Returns 0 for a missing path, a directory and an empty file alike; use fileIsEmpty to tell
      // them apart.
      if (!fileExists(path)) {
         return 0;
      }

      // do the work
      File helper = new File(path);
      return helper.length();
   }

   /**
    * Returns true if the requested path exists as either a file or a directory.
    */
   public static boolean pathExists(String path) {
      return fileExists(path) || dirExists(path);
   }

   /**
    * Returns true if the requested file exists in the file system as a directory (not as a file).
    */
   public static boolean dirExists(String path) {
      String dirPath = StringUtil.safeString(path);
      if (dirPath.isEmpty()) {
         return false;
      }

      // do the work
      File helper = new File(dirPath);
      return helper.exists() && helper.isDirectory();
   }

   /**
    * Verifies that the RUI process has write permission for the requested directory by
    * trying to write a temp file in the directory. Will return true on success. Will
    * return false on error. If the temp file already exists, the result of deleting it
    * is returned.
    */
   public static boolean dirHasWritePermission(String path) {
      String dirPath = StringUtil.safeString(path);
      if (dirPath.isEmpty()) {
         return false;
      }

      StringBuilder btemp = new StringBuilder(128);
      // A random UUID in the name keeps the probe from colliding with an existing file. If one
      // exists anyway, the result only says whether it could be deleted.
      String temp = btemp.append(dirPath).append(PATH_SEP).append("ruiv5test_").append(StringUtil.generateUUID())
         .append(".txt").toString();

      if (fileExists(temp)) {
         return deleteFile(temp);
      }
      // Success counts as soon as creation works; the outcome of the cleanup delete is not
      // checked.
      if (createFile(temp)) {
         deleteFile(temp);
         return true;
      }
      return false;
   }

   /**
    * Returns an ArrayList of the files (as opposed to subdirectories) located at the supplied path.
    * This method will not return null, but it might return an empty ArrayList with 0 size.
    */
   public static ArrayList<String> filesInDir(String path) {
      String dirPath = StringUtil.safeString(path);
      if (dirPath.isEmpty()) {
         return new ArrayList<>(0);
      }
      
      // do the work
      File[] files = (new File(dirPath)).listFiles();
      // listFiles gives null when the path is not a directory or cannot be read, and both cases
      // yield an empty list. Entries are bare names, not paths, in whatever order listFiles
      // returns.
      if (files == null || files.length == 0) {
         return new ArrayList<>();
      }
      
      ArrayList<String> rc = new ArrayList<>(files.length);
      for (int i = 0; i < files.length; i++) {
         if (files[i].isFile()) {
            rc.add(files[i].getName());
         }
      }
      
      return rc;
   }

   /**
    * Attempts to create a file at the requested location. On success, or if a file already exists
    * there, this method returns true.
    */
   public static boolean createFile(String path) {
      String filePath = StringUtil.safeString(path);
      if (filePath.isEmpty()) {
         return false;
      }
      File file = new File(filePath);
      
      try {
         // createNewFile does not create parent directories; a missing parent throws IOException
         // and yields false. An existing directory at the path also yields false.
         if (file.createNewFile()) {
            return true;
         }
         else {
            if (file.isFile()) {
               return true;
            }
            
            return false;
         }
      }
      catch (IOException ex) {
         logger.error("Unexpected exception in createFile: ", ex);

         return false;
      }
   }

   /**
    * <p>Deletes the requested file. Returns true if the file does not exist or was deleted,
    * and false if the deletion failed.</p>
    */
   public static boolean deleteFile(String path) {
      // Only regular files are deleted. A directory or a missing path returns true with nothing
      // changed.
      if (!fileExists(path)) {
         return true;
      }

      // do the work
      File file = new File(path);
      return file.delete();
   }

   /**
    * Renames the requested file. This method will return false if <code>origFilename</code> does not exist.
    * Otherwise, it returns true on success and false otherwise.
    */
   public static boolean renameFile(String dirPath, String origFilename, String newFilename) {
      if (dirPath == null || dirPath.isEmpty() || origFilename == null || origFilename.isEmpty()
         || newFilename == null || newFilename.isEmpty()) {
         return false;
      }
      
      StringBuilder origTemp = new StringBuilder(128);
      String orig = origTemp.append(dirPath).append(PATH_SEP).append(origFilename).toString(); 

      if (!fileExists(orig)) {
         return false;
      }

      // build the destination
      StringBuilder destTemp = new StringBuilder(128);
      String dest = destTemp.append(dirPath).append(PATH_SEP).append(newFilename).toString(); 

      // File.renameTo behaves differently across platforms, for example when the destination
      // already exists. Its result is returned as is.
      return new File(orig).renameTo(new File(dest));
   }

   /**
    * Reads the requested file from disk and returns its contents. Will not return null, returns empty
    * string on error.
    */
   public static String readFile(String path) {
      // FileReader decodes with the platform default charset.
      String filepath = StringUtil.safeString(path);
      if (filepath.isEmpty()) {
         return "";
      }

      // do the work
      try (FileReader reader = new FileReader(filepath)) {
         StringBuilder rc = new StringBuilder(1024);
         char[] buffer = new char[1024];
         int amount = 0;

         while ((amount = reader.read(buffer)) != -1) {
            rc.append(buffer, 0, amount);
         }

         return rc.toString();
      }
      catch (IOException ex) {
         logger.error("Unexpected exception in readFile: ", ex);
         
         return "";
      }
   }

   /**
    * Writes a string out to the requested file. Returns true on success.
    */
   public static boolean writeFile(String path, String data, boolean append) {
      // When append is false the file is truncated even if data is null, so null data leaves an
      // empty file.
      String filepath = StringUtil.safeString(path);
      if (filepath.isEmpty()) {
         return false;
      }

      // do the work
      try (FileWriter writer = new FileWriter(filepath, append)) {
         // change an incoming null string into empty to get it to work
         if (data == null) {
            writer.write("");
         }
         else {
            writer.write(data);
         }
         
         return true;
      }
      catch (IOException ex) {
         logger.error("Unexpected exception in writeFile: ", ex);

         return false;
      }
   }

   /**
    * Helper method to return the number of seconds since this file was last updated. This method will
    * return <code>0</code> if the requested file does not exist. It does not validate that the file
    * can be read. Calls {@link #fileExists(String)} for help with this.
    */
   public static int secondsSinceLastUpdate(String path) {
      // Whole seconds, truncated: a change 2999 ms ago gives 2. A modification time later than now
      // gives a negative value, and the int cast wraps for spans beyond about 68 years.
      if (!fileExists(path)) {
         return 0;
      }

      // get the file's last modified time in milliseconds
      long rc = new File(path).lastModified();

      // return the difference between now and the last modified time
      return (int) ((System.currentTimeMillis() - rc) / 1000);
   }

   /**
    * Given a filename, it updates the last modified timestamp to right now.
    */
   public static boolean touch(String path) {
      // Never creates the file; a missing path returns false.
      if (!fileExists(path)) {
         return false;
      }

      // refresh the last modified timestamp on the underlying file
      return (new File(path)).setLastModified(System.currentTimeMillis());
   }

   /* NON-PUBLIC METHODS */
   /**
    * Expect the incoming string to look like <code>$&lt;envVarName&gt;</code> or <code>${&lt;envVarName&gt;}</code>
    * at its start. This method scans <code>input</code> for the environment variable name and returns it. For
    * unbraced names, scanning stops at the first character outside of <code>A-Z</code>, <code>0-9</code> and
    * <code>_</code>. The text following the variable (after the closing brace, if braced) is stored into
    * <code>remainder</code>.
    */
   static String extractEnvVarNonWindows(String input, MutableObject<String> remainder) {
      // make sure the remainder has a legit handle
      if (input == null) {
         remainder.setValue(BLANK);
         return BLANK;
      }

      // make sure we have at least 1 character to work with
      if (input.isEmpty() || input.charAt(0) != '$') {
         // Input that does not start with '$' becomes the remainder unchanged, with no name.
         remainder.setValue(input);
         return BLANK;
      }

      // make sure the input is a minimum length
      if (input.length() == 1) {
         // A lone "$" is consumed with an empty name.
         remainder.setValue(BLANK);
         return BLANK;
      }
      
      // scan for the end condition for this env var based on bracketing
      String rc;
      int end = 0;
      if (input.charAt(1) != '{') {
         // for unbracketed scanning, look for the next character not in A-Z, 0-9 or '_'
         end = StringUtils.indexOfAnyBut(input.substring(1), ENV_VAR_LEGAL_CHAR);
         // end is relative to the text after '$', which the +1 below corrects. For example,
         // "$A_1/x" gives end 3, name "A_1" and remainder "/x".
         if (end == -1) {
            // the rest of the input is the variable name
            remainder.setValue(BLANK);
            return input.substring(1);
         }

         // return the rest of the input and initialize the remainder
         remainder.setValue(input.substring(end + 1));
         rc = input.substring(1, end + 1);
      }
      else {
         // make sure we have at least 3 characters
         if (input.length() == 2) {
            // "${" with nothing after it is consumed with an empty name.
            remainder.setValue(BLANK);
            return BLANK;
         }
         
         // for bracketed scanning, look for the next '}' on the rest of the input
         end = StringUtils.indexOf(input.substring(2), '}');
         // An unclosed brace drops only the '$', so "${A" leaves "{A" as literal text.
         if (end == -1) {
            // no closing brace was found: keep the text after the '$'
            remainder.setValue(input.substring(1));
            return BLANK;
         }
         // the character index returned is offset based on the rest of the input; make it absolute
         end += 2;

         // return the rest of the input and initialize the remainder
         if (end + 1 == input.length()) {
            remainder.setValue(BLANK);
         }
         else {
            remainder.setValue(input.substring(end + 1));
         }
         // For example, "${A}b" gives end 3, name "A" and remainder "b"; "${}" gives an empty
         // name.
         rc = input.substring(2, end);
      }
      
      return rc;
   }

   /**
    * Expect the incoming string to look like <code>%&lt;envVarName&gt;%</code> at its start. This method scans
    * <code>input</code> for the closing '%' and returns the name between the two. The text following the
    * closing '%' is stored into <code>remainder</code>.
    */
   static String extractEnvVarWindows(String input, MutableObject<String> remainder) {
      // make sure the remainder has a legit handle
      if (input == null) {
         remainder.setValue(BLANK);
         return BLANK;
      }

      // make sure we have at least 1 character to work with
      if (input.isEmpty() || input.charAt(0) != '%') {
         remainder.setValue(input);
         return BLANK;
      }

      // make sure the input is a minimum length
      if (input.length() <= 2) {
         // Any two-character input such as "%x", or a lone "%", is consumed with an empty name.
         remainder.setValue(BLANK);
         return BLANK;
      }
      
      // just scan for the next '%'
      int end = input.indexOf('%', 1);
      // An unclosed '%' drops only that '%' and keeps the rest as literal text.
      if (end == -1) {
         // no closing '%' was found: keep the text after the '%'
         remainder.setValue(input.substring(1));
         return BLANK;
      }

      // return the rest of the input and initialize the remainder
      if (end == input.length()) {
         remainder.setValue(BLANK);
      }
      else {
         remainder.setValue(input.substring(end + 1));
      }

      // For example, "%TEMP%\x" gives name "TEMP" and remainder "\x"; "%%x" gives an empty name
      // and remainder "x".
      return input.substring(1, end);
   }
}
