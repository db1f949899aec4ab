/*
 * Keeps the SDK's configuration values in memory and persists them as a signed, timestamped text
 * file in one directory. Loading goes through processFileLoad: it picks the matching file with the
 * greatest timestamp in its name, parses every tagged line in readFile, and checks the client ID
 * and the SHA-256 signature in isValid. After a successful load it deletes older files. Saving
 * goes through processFileSave: it stamps a new timestamp, formats the tagged lines and prepends
 * their signature, then writes a temp file and renames it before deleting earlier files. update
 * applies single tagged values and sets state to OK_HAVE_UPDATES, one of the states
 * processFileSave accepts. All public methods are synchronized on the instance, so the state, the
 * values and the three feature lists change under one lock.
 */
package com.mitera.rui.sdk.config;

import com.mitera.rui.sdk.util.CryptoUtil;
import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.FileUtil;
import com.mitera.rui.sdk.util.FlaggedString;
import com.mitera.rui.sdk.util.RecordUtil;
import com.mitera.rui.sdk.util.StringUtil;
import com.mitera.rui.sdk.util.TimeSpecVO;
import com.mitera.rui.sdk.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * One instance owns the files for one productID and appName pair in one directory, because both go
 * into every file name it reads, writes or deletes.
 */
public class ConfigFile {

   // The configuration file string is of the format:
   // "SIGNATURE:<signature>\n" +
   // "CONFIGVERSION:<configVersion>\n" +
   // "CALLHOMEURL:<callHomeURL>\n" +
   // "CLIENTID:<clientID>\n" +
   // "NAMESIZETHRESHOLD:<nameThresholdC>\n" +
   // "VALUESIZETHRESHOLD:<valueThresholdC>\n"+
   // "CUSTOMTEXTTHRESHOLD:<customTextThresholdC>\n" +
   // "ETFLAG:<trackExceptionsC>\n" +
   // "EXCEPTIONTEXTTHRESHOLD:<exceptionTextThresholdC>\n" +
   // "FEATLISTLIMIT:<featureListLimit>\n" +
   // "FILESIZETHRESHOLD:<fileSizeThresholdKB>\n" +
   // "FTFLAG:<trackFeatureFlag>\n" +
   // "KEYTIMETHRESHOLD:<keyTimeThresholdSec>\n" +
   // "MESSAGETIMETHRESHOLD:<messageTimeThresholdSec>\n" +
   // "AUTOSYNCTIMETHRESHOLD:<autoSyncTimeThresholdMin>\n" +
   // "MANUALSYNCTIMETHRESHOLD:<manualSyncTimeThresholdMin>\n" +
   // "BACKOFF:<backOffTimeSec>\n" +
   // "DISABLED:<permanentDisableFlag>\n" +
   // "OPTOUT:<optOutFlag>\n" +
   // "FTWHITELIST:<list>\n" +
   // "FTLIST:<list>\n"

   private final static int SIGNATURE_SALT = 193345286;

   // Constants for the file name.

   private final static String NAME_ROOT_V5 = "ruiconfigV5_";
   /**
    * A file name is the prefix, then the timestamp, then this extension.
    */
   private final static String NAME_EXT = ".cfg";
   /**
    * The postfix is appended after the extension, so a temp file ends in "cfgtmp" rather than
    * ".cfg" and is never picked up by findMatchingV5Files.
    */
   private final static String NAME_TEMP_POSTFIX = "tmp";
   /**
    * Must equal the length of NAME_EXT, because extractV5Timestamp and findMatchingV5Files cut and
    * measure the extension by this count rather than by the string.
    */
   private final static int NAME_EXT_LENGTH = 4;
   /**
    * Each attempt rescans the directory, so the loop can follow a newer file that replaces the one
    * it just tried.
    */
   private static final int RELOAD_ATTEMPTS = 5; // limit the number of read attempts.
   /**
    * Passed as the second TimeSpecVO field for the pause, which processFileLoad takes only when
    * the chosen file has vanished between the scan and the read.
    */
   private static final int RELOAD_DWELL_MICRO = 1000;

   // Tags.

   private final static String TAG_signature = "SIGNATURE:";
   /**
    * Each tag includes its colon; loadTempTag takes a line starting with the tag and keeps the
    * rest as the value. No tag may be the start of another tag, or one line could be read for
    * both. update compares its field against these same strings, so callers must pass the colon
    * too.
    */
   private final static String TAG_configVersion = "CONFIGVERSION:";
   private final static String TAG_callHomeURL = "CALLHOMEURL:";
   private final static String TAG_clientID = "CLIENTID:";
   private final static String TAG_nameThresholdC = "NAMESIZETHRESHOLD:";
   private final static String TAG_valueThresholdC = "VALUESIZETHRESHOLD:";
   private final static String TAG_customTextThresholdC = "CUSTOMTEXTTHRESHOLD:";
   private final static String TAG_trackExceptionsC = "ETFLAG:";
   private final static String TAG_exceptionTextThresholdC = "EXCEPTIONTEXTTHRESHOLD:";
   private final static String TAG_featureListLimit = "FEATLISTLIMIT:";
   private final static String TAG_fileSizeThresholdKB = "FILESIZETHRESHOLD:";
   private final static String TAG_trackFeaturesFlag = "FTFLAG:";
   private final static String TAG_keyTimeThresholdSec = "KEYTIMETHRESHOLD:";
   private final static String TAG_messageTimeThresholdSec = "MESSAGETIMETHRESHOLD:";
   private final static String TAG_autoSyncTimeThresholdMin = "AUTOSYNCTIMETHRESHOLD:";
   private final static String TAG_manualSyncTimeThresholdMin = "MANUALSYNCTIMETHRESHOLD:";
   /**
    * Through update the value is in hours from now. In the file, the absolute second count held in
    * backoffDoneSec is stored and read back without conversion.
    */
   private final static String TAG_backoffDoneSec = "BACKOFF:";
   private final static String TAG_permanentDisableFlag = "DISABLED:";
   private final static String TAG_optOutFlag = "OPTOUT:";
   /**
    * Both list tags carry tuples joined by "&&", as written by formatData and parsed by
    * addToFeatureList.
    */
   private final static String TAG_featureSeenlist = "FTLIST:";
   private final static String TAG_featureWhitelist = "FTWHITELIST:";

   // Defaults for items in the config file.

   private final static String DEFAULT_configVersion = "0";
   private final static String DEFAULT_callHomeURL = "";
   private final static String DEFAULT_clientID = "";
   private final static int DEFAULT_nameThresholdC = 128;
   private final static int DEFAULT_valueThresholdC = 256;
   private final static int DEFAULT_customTextThresholdC = 4096;
   private final static int DEFAULT_trackExceptionsC = 8192;
   private final static int DEFAULT_exceptionTextThresholdC = 4096;
   private final static int DEFAULT_featureListLimit = 3000;
   private final static int DEFAULT_fileSizeThresholdKB = 1024;
   private final static boolean DEFAULT_trackFeaturesFlag = true;
   private final static int DEFAULT_keyTimeThresholdSec = 5;
   private final static int DEFAULT_messageTimeThresholdSec = 1;
   private final static int DEFAULT_autoSyncTimeThresholdMin = 20;
   private final static int DEFAULT_manualSyncTimeThresholdMin = 5;
   /**
    * Zero means no backoff is in force.
    */
   private final static int DEFAULT_backoffDoneSec = 0;
   private final static boolean DEFAULT_permanentDisableFlag = false;
   private final static boolean DEFAULT_optOutFlag = false;

   private final static Logger logger = DebugLog.getLogger(ConfigFile.class, Level.ALL);

   /**
    * UNINITIALIZED only while the constructor runs; READY_TO_READ until the first load or update
    * moves it on.
    */
   private ConfigFileState state;
   private final ConfigSettings configSettings; // reference to the SDK config settings.
   /**
    * Directory holding the config files. It is joined to every file name with
    * FileUtil.PATH_SEP_STRING before any file access.
    */
   private final String effectiveConfigFilePath;
   /**
    * Only its hash from ConfigUtil.productIDHash goes into the file name prefix, so different
    * products sharing a directory do not match each other's files.
    */
   private final String productID;
   /**
    * Used verbatim in the prefix. extractV5Timestamp splits at the last '_', so an underscore in
    * the name does not move the timestamp.
    */
   private final String appName;
   // The sticky backoff indicates that a backoff date has been set.
   private boolean stickyBackoff;

   // Configuration items.

   String timestamp;
   /**
    * Hex SHA-256 text taken from the SIGNATURE line on load, or computed during the last save
    * attempt.
    */
   private String signature;
   private String configVersion;
   private String callHomeURL;
   private String clientID;
   private int nameThresholdC;
   private int valueThresholdC;
   private int customTextThresholdC;
   private int trackExceptionsC;
   private int exceptionTextThresholdC;
   private int featureListLimit;
   private int fileSizeThresholdKB;
   private boolean trackFeaturesFlag;
   private int keyTimeThresholdSec;
   private int messageTimeThresholdSec;
   private int autoSyncTimeThresholdMin;
   private int manualSyncTimeThresholdMin;
   /**
    * Absolute second (as TimeUtil.now().sec counts) at which the backoff ends; not a duration.
    */
   private int backoffDoneSec;
   private boolean permanentDisableFlag;
   private boolean optOutFlag;
   /**
    * Replaced as a whole when update receives the whitelist tag.
    */
   List<FeatureTO> featureWhitelist;
   /**
    * Appended to by update rather than replaced, so it can grow and hold duplicates until the next
    * reset.
    */
   List<FeatureTO> featureSeenlist;

   // The transient seenlist is kept in memory only and is not written to the file.

   private final List<FeatureTO> transientFeatureSeenlist;

   // --------------------------

   public ConfigFile(ConfigSettings configSettings, String effectiveConfigFilePath, String productID, String appName) {
      // Any call that reads this before the constructor ends sees UNINITIALIZED.
      this.state = ConfigFileState.UNINITIALIZED;
      this.configSettings = configSettings;
      this.effectiveConfigFilePath = effectiveConfigFilePath;
      this.productID = productID;
      this.appName = appName;
      stickyBackoff = false;
      // The lists must exist before reset, because reset clears them.
      this.featureWhitelist = new ArrayList<>(1024);
      this.featureSeenlist = new ArrayList<>(1024);
      this.transientFeatureSeenlist = new ArrayList<>(1024);
      // Fills every value with its default and empties the lists, so getters are usable before any
      // file is loaded.
      reset();
      // From here processFileLoad is expected. processFileSave refuses this state until a load or
      // an update changes it.
      state = ConfigFileState.READY_TO_READ;
   }

   public synchronized ConfigFileState getState() {
      return state;
   }

   // Return false if there is really no config file at this point. In this state the configuration variables will be
   // default values. This can happen when the SDK is new and the first event has just occurred. If the SDK has a valid
   // config file the read is attempted several times before failing so as to "power through" transient issues in read
   // access to the file.

   // SideEffects: Sets state:
   //   READ_FAILED_NO_SERVER_INFO_YET if cannot find any file of the right format in effective path
   //   OK for successful read.

   public synchronized boolean processFileLoad() {
      // Stays false unless one attempt both reads and validates.
      boolean rc = false;
      for (int i = 0; i < RELOAD_ATTEMPTS; ++i) {
         // Empty result means no file with this instance's prefix and extension exists in the
         // directory.
         String latest = latestV5FilePresent();
         // Breaking here skips reset, so the values in memory stay as they were before the call,
         // while the state still becomes READ_FAILED_NO_SERVER_INFO_YET.
         if (latest.isEmpty()) {
            break;
         }
         // Clears the values and all three lists, including the transient seenlist, before
         // parsing, because readFile appends to the feature lists.
         reset();
         // isValid checks the values readFile has just committed, so both steps must pass for the
         // file to count.
         if (readFile(latest) && isValid()) { // If read and parse has worked.
            // The timestamp comes from the file name, not its contents. findEarlierV5Files uses it
            // as the cut-off for deletion.
            timestamp = extractV5Timestamp(latest);
            // Removes every matching file whose timestamp sorts below the loaded one.
            deleteEarlierV5Files();
            rc = true;
            break;
         }
         // Undoes values committed by a readFile whose signature or client ID then failed isValid,
         // so defaults remain.
         reset();
         // If the file vanished, another writer probably replaced it; pause briefly and rescan.
         if (!FileUtil.fileExists(effectiveConfigFilePath + FileUtil.PATH_SEP_STRING + latest)) {
            TimeUtil.sleep(new TimeSpecVO(0, RELOAD_DWELL_MICRO));
            continue;
         }
         // A present file that cannot be parsed or validated will not improve on retry, so the
         // loop gives up at once.
         break; // There is a file but unable to complete a read successfully. Could be corruption.
      }
      if (rc) {
         state = ConfigFileState.OK;
      } else {
         state = ConfigFileState.READ_FAILED_NO_SERVER_INFO_YET;
      }
      return rc;
   }

   /**
    * Only OK, OK_HAVE_UPDATES and LAST_ATTEMPT_TO_WRITE_FAILED allow a write. Any other state
    * returns false and leaves the state unchanged. After a failed load, an update is what makes
    * saving possible.
    */
   public synchronized boolean processFileSave() {
      logger.info("In processFileSave.");
      boolean rc = false;
      if ((state == ConfigFileState.OK) || (state == ConfigFileState.OK_HAVE_UPDATES) ||
            (state == ConfigFileState.LAST_ATTEMPT_TO_WRITE_FAILED)) {
         // Kept so a failed write can restore the timestamp of the file still on disk.
         String timestampCurrent = timestamp;
         // File ordering compares these base-32 timestamps as plain strings in latestV5FilePresent
         // and findEarlierV5Files.
         timestamp = StringUtil.toBase32(TimeUtil.fullAsMicro(TimeUtil.now())); // Lock current time to char base-32.
         // The name is built from the new timestamp assigned just above.
         String filenamePerm = getV5Filename();
         String filenameTemp = filenamePerm + NAME_TEMP_POSTFIX;
         String data = formatData();
         // Signs the data without the SIGNATURE line. isValid later recomputes over formatData of
         // the loaded values, so formatData must reproduce the same text from those values.
         signature = computeSignature(SIGNATURE_SALT, data);
         StringBuilder signedDataBuilder = new StringBuilder(2048);
         signedDataBuilder.append(TAG_signature).append(signature).append("\n").append(data); // Prepend the
         // signature to the signed data.
         if (writeFile(effectiveConfigFilePath, filenameTemp, signedDataBuilder.toString()) &&
               FileUtil.renameFile(effectiveConfigFilePath, filenameTemp, filenamePerm)) {
            // Both the temp write and the rename succeeded. The permanent name only ever appears
            // with a complete file behind it.
            logger.info("Wrote file.");
            rc = true;
            // Removes files with timestamps lower than the one just written, including the file
            // this instance loaded earlier.
            deleteEarlierV5Files();
            logger.info("Deleted earlier files.");
         } else {
            // Keeps the timestamp matching the newest file actually on disk, so the next deletion
            // uses a correct cut-off.
            timestamp = timestampCurrent; // Restore old value.
         }
         if (rc) {
            state = ConfigFileState.OK;
         } else {
            // This state is accepted by the next processFileSave, so a later call retries the
            // write.
            state = ConfigFileState.LAST_ATTEMPT_TO_WRITE_FAILED;
         }
      }
      return rc;
   }

   /**
    * Always returns true and does no checks. An empty ID saves, but makes isValid reject that file
    * on the next load.
    */
   public synchronized boolean setClientID(String clientID) {
      this.clientID = clientID;
      state = ConfigFileState.OK_HAVE_UPDATES;
      return true;
   }

   public synchronized String getConfigVersion() {
      return configVersion;
   }

   public synchronized String getCallHomeURL() {
      return callHomeURL;
   }

   public synchronized String getClientID() {
      return clientID;
   }

   public synchronized int getNameThresholdC() {
      return nameThresholdC;
   }

   public synchronized int getValueThresholdC() {
      return valueThresholdC;
   }

   public synchronized int getCustomTextThresholdC() {
      return customTextThresholdC;
   }

   public synchronized int getTrackExceptionsC() {
      return trackExceptionsC;
   }

   public synchronized int getExceptionTextThresholdC() {
      return exceptionTextThresholdC;
   }

   public synchronized int getFeatureListLimit() {
      return featureListLimit;
   }

   public synchronized int getFileSizeThresholdKB() {
      return fileSizeThresholdKB;
   }

   public synchronized boolean getTrackFeaturesFlag() {
      return trackFeaturesFlag;
   }

   public synchronized int getKeyTimeThresholdSec() {
      return keyTimeThresholdSec;
   }

   public synchronized int getMessageTimeThresholdSec() {
      return messageTimeThresholdSec;
   }

   public synchronized int getAutoSyncTimeThresholdMin() {
      return autoSyncTimeThresholdMin;
   }

   public synchronized int getManualSyncTimeThresholdMin() {
      return manualSyncTimeThresholdMin;
   }

   /**
    * Returns the absolute end second of the backoff, or zero, not the time remaining.
    */
   public synchronized int getBackoffDoneSec() {
      return backoffDoneSec;
   }

   public synchronized boolean getPermanentDisableFlag() {
      return permanentDisableFlag;
   }

   public synchronized boolean getOptOutFlag() {
      return optOutFlag;
   }

   // Applies a single tagged value. Returns true if the tag was recognised and its value could be converted.

   public synchronized boolean update(String field, String value) {

      // Shared by all numeric branches. Each branch assigns only when StringUtil.fromString
      // reports success.
      MutableInt temp = new MutableInt();
      boolean rc = false;
      // The checks are independent ifs, not else-ifs; since the tags all differ, a field matches
      // at most one. String fields are taken as given, empty values included.
      if (StringUtil.same(field, TAG_configVersion)) {
         rc = true;
         configVersion = value;
      }
      if (StringUtil.same(field, TAG_callHomeURL)) {
         rc = true;
         callHomeURL = value;
      }
      if (StringUtil.same(field, TAG_clientID)) {
         rc = true;
         clientID = value;
      }

      // An unparsable number leaves the field unchanged and the call returns false.
      if (StringUtil.same(field, TAG_nameThresholdC)) {
         if (StringUtil.fromString(value, temp)) {
            rc = true;
            nameThresholdC = temp.intValue();
         }
      }

      if (StringUtil.same(field, TAG_valueThresholdC)) {
         if (StringUtil.fromString(value, temp)) {
            rc = true;
            valueThresholdC = temp.intValue();
         }
      }

      if (StringUtil.same(field, TAG_customTextThresholdC)) {
         if (StringUtil.fromString(value, temp)) {
            rc = true;
            customTextThresholdC = temp.intValue();
         }
      }

      if (StringUtil.same(field, TAG_trackExceptionsC)) {
         if (StringUtil.fromString(value, temp)) {
            rc = true;
            trackExceptionsC = temp.intValue();
         }
      }

      if (StringUtil.same(field, TAG_exceptionTextThresholdC)) {
         if (StringUtil.fromString(value, temp)) {
            rc = true;
            exceptionTextThresholdC = temp.intValue();
         }
      }

      if (StringUtil.same(field, TAG_featureListLimit)) {
         if (StringUtil.fromString(value, temp)) {
            rc = true;
            featureListLimit = temp.intValue();
         }
      }

      if (StringUtil.same(field, TAG_fileSizeThresholdKB)) {
         if (StringUtil.fromString(value, temp)) {
            rc = true;
            fileSizeThresholdKB = temp.intValue();
         }
      }
      if (StringUtil.same(field, TAG_trackFeaturesFlag)) {
         if (StringUtil.fromString(value, temp)) {
            rc = true;
            // Any nonzero value turns the flag on; only zero turns it off. The same rule holds for
            // the disable and opt-out flags.
            trackFeaturesFlag = (temp.intValue() == 0) ? false : true;
         }
      }
      if (StringUtil.same(field, TAG_keyTimeThresholdSec)) {
         if (StringUtil.fromString(value, temp)) {
            rc = true;
            keyTimeThresholdSec = temp.intValue();
         }
      }
      if (StringUtil.same(field, TAG_messageTimeThresholdSec)) {
         if (StringUtil.fromString(value, temp)) {
            rc = true;
            messageTimeThresholdSec = temp.intValue();
         }
      }
      if (StringUtil.same(field, TAG_autoSyncTimeThresholdMin)) {
         if (StringUtil.fromString(value, temp)) {
            rc = true;
            autoSyncTimeThresholdMin = temp.intValue();
         }
      }
      if (StringUtil.same(field, TAG_manualSyncTimeThresholdMin)) {
         if (StringUtil.fromString(value, temp)) {
            rc = true;
            manualSyncTimeThresholdMin = temp.intValue();
         }
      }
      // Converts hours to an absolute end second. For example, "2" at now.sec 1000 gives 1000 + 2
      // * 3600 = 8200, and "0" clears the backoff.
      if (StringUtil.same(field, TAG_backoffDoneSec)) {
         if (StringUtil.fromString(value, temp)) {
            rc = true;
            // The value is given in hours.
            backoffDoneSec =
                  (temp.intValue() == 0) ? 0 : TimeUtil.now().sec + temp.intValue() * 3600;
            // Set on as soon as a nonzero value arrives. It does not look at the clock again until
            // the next reset or load.
            stickyBackoff = backoffDoneSec != 0;
         }
      }
      if (StringUtil.same(field, TAG_permanentDisableFlag)) {
         if (StringUtil.fromString(value, temp)) {
            rc = true;
            permanentDisableFlag = (temp.intValue() == 0) ? false : true;
         }
      }
      if (StringUtil.same(field, TAG_optOutFlag)) {
         if (StringUtil.fromString(value, temp)) {
            rc = true;
            optOutFlag = (temp.intValue() == 0) ? false : true;
         }
      }
      // The old whitelist is cleared first, so the value fully replaces it; an empty value leaves
      // it empty.
      if (StringUtil.same(field, TAG_featureWhitelist)) {
         rc = true;
         featureWhitelist.clear();
         addToFeatureList(value, featureWhitelist);
      }
      // No clear here: new tuples are appended to the seenlist, and entries already present are
      // not skipped.
      if (StringUtil.same(field, TAG_featureSeenlist)) {
         rc = true;
         addToFeatureList(value, featureSeenlist);
      }
      // Only a recognised and converted value marks the instance as changed and ready to save.
      if (rc) {
         state = ConfigFileState.OK_HAVE_UPDATES;
      }
      return rc;
   }

   public synchronized boolean isOnFeatureSeenlist(FeatureTO feature) {
      // An empty event name never matches. The match itself depends on FeatureTO's equals.
      return feature.eventName.isEmpty() ? false : featureSeenlist.contains(feature);
   }

   public synchronized int getFeatureSeenlistSize() {
      return featureSeenlist.size();
   }

   public synchronized boolean isOnTransientFeatureSeenlist(FeatureTO feature) {
      return feature.eventName.isEmpty() ? false : transientFeatureSeenlist.contains(feature);
   }

   public synchronized int getTransientFeatureSeenlistSize() {
      return transientFeatureSeenlist.size();
   }

   /**
    * Features with an empty event name are ignored. Duplicates are added again, since no contains
    * check is made.
    */
   public synchronized void addToTransientFeatureSeenlist(FeatureTO feature) {
      if (!feature.eventName.isEmpty()) {
         transientFeatureSeenlist.add(feature);
      }
   }

   public synchronized void clearTransientFeatureSeenlist() {
      transientFeatureSeenlist.clear();
   }

   public synchronized boolean isOnFeatureWhitelist(FeatureTO feature) {
      return feature.eventName.isEmpty() ? false : featureWhitelist.contains(feature);
   }

   /**
    * Returns the flag without consulting the clock. After a load it reflects whether the end
    * second was still ahead; after update it is true for any nonzero value.
    */
   public synchronized boolean isDuringBackoff() {
      return stickyBackoff;
   }

   // --------------------------

   private void reset() {
      // Also empties the transient seenlist, so every load attempt drops what was tracked in
      // memory.
      stickyBackoff = false;
      timestamp = "";
      signature = "";
      configVersion = DEFAULT_configVersion;
      callHomeURL = DEFAULT_callHomeURL;
      clientID = DEFAULT_clientID;
      nameThresholdC = DEFAULT_nameThresholdC;
      valueThresholdC = DEFAULT_valueThresholdC;
      customTextThresholdC = DEFAULT_customTextThresholdC;
      trackExceptionsC = DEFAULT_trackExceptionsC;
      exceptionTextThresholdC = DEFAULT_exceptionTextThresholdC;
      featureListLimit = DEFAULT_featureListLimit;
      fileSizeThresholdKB = DEFAULT_fileSizeThresholdKB;
      trackFeaturesFlag = DEFAULT_trackFeaturesFlag;
      keyTimeThresholdSec = DEFAULT_keyTimeThresholdSec;
      messageTimeThresholdSec = DEFAULT_messageTimeThresholdSec;
      autoSyncTimeThresholdMin = DEFAULT_autoSyncTimeThresholdMin;
      manualSyncTimeThresholdMin = DEFAULT_manualSyncTimeThresholdMin;
      backoffDoneSec = DEFAULT_backoffDoneSec;
      permanentDisableFlag = DEFAULT_permanentDisableFlag;
      optOutFlag = DEFAULT_optOutFlag;
      featureWhitelist.clear();
      featureSeenlist.clear();
      transientFeatureSeenlist.clear();
   }

   /**
    * Runs against the values already committed, so processFileLoad must call it after readFile.
    */
   boolean isValid() { // true if the items loaded from the config file are valid.
      // A missing client ID rejects the file even when signature checking is turned off.
      if (clientID.isEmpty()) {
         return false;
      }
      boolean rc = true;
      // Rebuilds the signed text from the parsed values. A field that does not print back exactly
      // as stored gives a different hash.
      String computedSignature = computeSignature(SIGNATURE_SALT, formatData());
      logger.info("File validation - read signature '{}', computed signature '{}'.", signature, computedSignature);
      // A mismatch only fails validation when the settings' signature flag is on; otherwise the
      // mismatch is just logged.
      if (!StringUtil.same(signature, computedSignature) && configSettings.getUseConfigSignatureFlag()) {
         rc = false;
      }
      logger.info("File validation - rc = {}.", StringUtil.toString(rc));
      return rc;
   }

   /**
    * For example, hash H and app name "MyApp" give "ruiconfigV5_H_MyApp_". The trailing underscore
    * separates the timestamp.
    */
   private String getV5FilenamePrefix() {
      StringBuilder rc = new StringBuilder(128);
      rc.append(NAME_ROOT_V5).append(ConfigUtil.productIDHash(productID)).append('_').append(appName).append('_');
      return rc.toString();
   }

   /**
    * Depends on the current timestamp, so it names a different file before and after
    * processFileSave assigns a new one.
    */
   String getV5Filename() {
      StringBuilder rc = new StringBuilder(128);
      rc.append(getV5FilenamePrefix()).append(timestamp).append(NAME_EXT);
      return rc.toString();
   }

   /**
    * Picks the greatest timestamp by String.compareTo. On equal timestamps the first listed file
    * stays.
    */
   String latestV5FilePresent() { // Finds V5 file with most recent timestamp, if any. Full filename or empty string.
      List<String> files = findMatchingV5Files();
      String rcFilename = "";
      String rcTimestamp = "";
      for (int i = 0; i < files.size(); ++i) {
         String fileTimestamp = extractV5Timestamp(files.get(i));
         if (rcTimestamp.isEmpty() || rcTimestamp.compareTo(fileTimestamp) < 0) { // If greater for base-32.
            rcFilename = files.get(i);
            rcTimestamp = fileTimestamp;
         }
      }
      return rcFilename;
   }

   /**
    * Paths are rebuilt from the directory, because findEarlierV5Files returns bare names.
    */
   private void deleteEarlierV5Files() {
      List<String> files = findEarlierV5Files();
      for (int i = 0; i < files.size(); ++i) {
         logger.info("Deleting file '{}'.", files.get(i));
         FileUtil.deleteFile(effectiveConfigFilePath + FileUtil.PATH_SEP_STRING + files.get(i));
      }
   }

   /**
    * Takes the text after the last '_' and drops the last NAME_EXT_LENGTH characters, so
    * "ruiconfigV5_H_MyApp_abc.cfg" yields "abc".
    */
   String extractV5Timestamp(String filename) { // Empty string if something is not right. Assumes filename is a V5 file.
      int pos = filename.lastIndexOf('_');
      if (pos == -1) {
         return "";
      }
      return filename.substring(pos + 1, filename.length() - NAME_EXT_LENGTH);
   }

   /**
    * A name matches when it starts with the prefix and the first ".cfg" found after the prefix
    * sits at its very end. Names such as temp files ending "cfgtmp", or ones with an earlier
    * ".cfg", are left out.
    */
   List<String> findMatchingV5Files() {
      List<String> allFiles = FileUtil.filesInDir(effectiveConfigFilePath);
      String prefix = getV5FilenamePrefix();
      List<String> rc = new ArrayList<>(allFiles.size());
      for (int i = 0; i < allFiles.size(); ++i) {
         if ((allFiles.get(i).indexOf(prefix) == 0) &&
               (allFiles.get(i).indexOf(NAME_EXT, prefix.length()) == allFiles.get(i).length() - NAME_EXT_LENGTH)) {
            rc.add(allFiles.get(i));
         }
      }
      return rc;
   }

   /**
    * Only strictly lower timestamps are returned, so the current file and any newer one survive.
    * With an empty timestamp nothing is lower, and nothing is deleted.
    */
   List<String> findEarlierV5Files() { // return a list of earlier timestamp configuration file's names.
      List<String> allFiles = findMatchingV5Files();
      List<String> rc = new ArrayList<>(allFiles.size());
      for (int i = 0; i < allFiles.size(); ++i) {
         String fileTimestamp = extractV5Timestamp(allFiles.get(i));
         if (timestamp.compareTo(fileTimestamp) > 0) {
            rc.add(allFiles.get(i));
         }
      }
      return rc;
   }

   /**
    * Works all or nothing: every tag must be found and every number must parse before any member
    * changes, so a false return leaves the values as they were.
    */
   boolean readFile(String filePath) {
      logger.info("Reading file '{}'.", filePath);
      StringBuilder file = new StringBuilder(128);
      file.append(effectiveConfigFilePath).append(FileUtil.PATH_SEP_STRING).append(filePath);
      String fileContent = FileUtil.readFile(file.toString());
      // Each line is split and trimmed. An empty or unreadable file gives no lines and fails here.
      List<String> data = RecordUtil.splitAndTrim(fileContent, "\n");
      if (data.isEmpty()) {
         logger.info("Read empty file '{}'.", filePath);
         return false;
      }

      // Step one: Scan config file to lock in actuals for each of the strings. Return if any of the actuals have not
      // been set. A value is ostensibly set by having the tag matched. The signature will validate that.

      FlaggedString x_signature = loadTempTag(data, TAG_signature);
      // The signature must be present, but its value is only compared in isValid.
      if (!x_signature.hasBeenSet()) {
         return false;
      }
      // String tags need only be present; an empty value, such as an empty client ID, passes this
      // step.
      FlaggedString x_configVersion = loadTempTag(data, TAG_configVersion);
      if (!x_configVersion.hasBeenSet()) {
         return false;
      }
      FlaggedString x_callHomeURL = loadTempTag(data, TAG_callHomeURL);
      if (!x_callHomeURL.hasBeenSet()) {
         return false;
      }
      FlaggedString x_clientID = loadTempTag(data, TAG_clientID);
      if (!x_clientID.hasBeenSet()) {
         return false;
      }
      FlaggedString x_nameThresholdC = loadTempTag(data, TAG_nameThresholdC);
      if (!x_nameThresholdC.hasBeenSet()) {
         return false;
      }
      FlaggedString x_valueThresholdC = loadTempTag(data, TAG_valueThresholdC);
      if (!x_valueThresholdC.hasBeenSet()) {
         return false;
      }
      FlaggedString x_customTextThresholdC = loadTempTag(data, TAG_customTextThresholdC);
      if (!x_customTextThresholdC.hasBeenSet()) {
         return false;
      }
      FlaggedString x_trackExceptionsC = loadTempTag(data, TAG_trackExceptionsC);
      if (!x_trackExceptionsC.hasBeenSet()) {
         return false;
      }
      FlaggedString x_exceptionTextThresholdC = loadTempTag(data, TAG_exceptionTextThresholdC);
      if (!x_exceptionTextThresholdC.hasBeenSet()) {
         return false;
      }
      FlaggedString x_featureListLimit = loadTempTag(data, TAG_featureListLimit);
      if (!x_featureListLimit.hasBeenSet()) {
         return false;
      }
      FlaggedString x_fileSizeThresholdKB = loadTempTag(data, TAG_fileSizeThresholdKB);
      if (!x_fileSizeThresholdKB.hasBeenSet()) {
         return false;
      }
      FlaggedString x_trackFeaturesFlag = loadTempTag(data, TAG_trackFeaturesFlag);
      if (!x_trackFeaturesFlag.hasBeenSet()) {
         return false;
      }
      FlaggedString x_keyTimeThresholdSec = loadTempTag(data, TAG_keyTimeThresholdSec);
      if (!x_keyTimeThresholdSec.hasBeenSet()) {
         return false;
      }
      FlaggedString x_messageTimeThresholdSec = loadTempTag(data, TAG_messageTimeThresholdSec);
      if (!x_messageTimeThresholdSec.hasBeenSet()) {
         return false;
      }
      FlaggedString x_autoSyncTimeThresholdMin = loadTempTag(data, TAG_autoSyncTimeThresholdMin);
      if (!x_autoSyncTimeThresholdMin.hasBeenSet()) {
         return false;
      }
      FlaggedString x_manualSyncTimeThresholdMin = loadTempTag(data, TAG_manualSyncTimeThresholdMin);
      if (!x_manualSyncTimeThresholdMin.hasBeenSet()) {
         return false;
      }
      FlaggedString x_backoffDoneSec = loadTempTag(data, TAG_backoffDoneSec);
      if (!x_backoffDoneSec.hasBeenSet()) {
         return false;
      }
      FlaggedString x_permanentDisableFlag = loadTempTag(data, TAG_permanentDisableFlag);
      if (!x_permanentDisableFlag.hasBeenSet()) {
         return false;
      }
      FlaggedString x_optOutFlag = loadTempTag(data, TAG_optOutFlag);
      if (!x_optOutFlag.hasBeenSet()) {
         return false;
      }
      // The list tags must also be present even when the lists are empty, as formatData always
      // writes them.
      FlaggedString x_featureWhitelist = loadTempTag(data, TAG_featureWhitelist);
      if (!x_featureWhitelist.hasBeenSet()) {
         return false;
      }
      FlaggedString x_featureSeenlist = loadTempTag(data, TAG_featureSeenlist);
      if (!x_featureSeenlist.hasBeenSet()) {
         return false;
      }
      logger.info("Found all tags in file '{}'.", filePath);

      // Step two: Convert the string to where they need to be. Return false if you don't like something.

      MutableInt x_nameThresholdCValue = new MutableInt();
      // Numeric tags are parsed only after all tags are found, and any failure aborts before step
      // three.
      if (!StringUtil.fromString(x_nameThresholdC.get(), x_nameThresholdCValue)) {
         return false;
      }
      MutableInt x_valueThresholdCValue = new MutableInt();
      if (!StringUtil.fromString(x_valueThresholdC.get(), x_valueThresholdCValue)) {
         return false;
      }
      MutableInt x_customTextThresholdCValue = new MutableInt();
      if (!StringUtil.fromString(x_customTextThresholdC.get(), x_customTextThresholdCValue)) {
         return false;
      }
      MutableInt x_trackExceptionsCValue = new MutableInt();
      if (!StringUtil.fromString(x_trackExceptionsC.get(), x_trackExceptionsCValue)) {
         return false;
      }
      MutableInt x_exceptionTextThresholdCValue = new MutableInt();
      if (!StringUtil.fromString(x_exceptionTextThresholdC.get(), x_exceptionTextThresholdCValue)) {
         return false;
      }
      MutableInt x_featureListLimitValue = new MutableInt();
      if (!StringUtil.fromString(x_featureListLimit.get(), x_featureListLimitValue)) {
         return false;
      }
      MutableInt x_fileSizeThresholdKBValue = new MutableInt();
      if (!StringUtil.fromString(x_fileSizeThresholdKB.get(), x_fileSizeThresholdKBValue)) {
         return false;
      }
      MutableInt x_trackFeaturesFlagValue = new MutableInt();
      if (!StringUtil.fromString(x_trackFeaturesFlag.get(), x_trackFeaturesFlagValue)) {
         return false;
      }
      MutableInt x_keyTimeThresholdSecValue = new MutableInt();
      if (!StringUtil.fromString(x_keyTimeThresholdSec.get(), x_keyTimeThresholdSecValue)) {
         return false;
      }
      MutableInt x_messageTimeThresholdSecValue = new MutableInt();
      if (!StringUtil.fromString(x_messageTimeThresholdSec.get(), x_messageTimeThresholdSecValue)) {
         return false;
      }
      MutableInt x_autoSyncTimeThresholdMinValue = new MutableInt();
      if (!StringUtil.fromString(x_autoSyncTimeThresholdMin.get(), x_autoSyncTimeThresholdMinValue)) {
         return false;
      }
      MutableInt x_manualSyncTimeThresholdMinValue = new MutableInt();
      if (!StringUtil.fromString(x_manualSyncTimeThresholdMin.get(), x_manualSyncTimeThresholdMinValue)) {
         return false;
      }
      MutableInt x_backoffDoneSecValue = new MutableInt();
      if (!StringUtil.fromString(x_backoffDoneSec.get(), x_backoffDoneSecValue)) {
         return false;
      }
      MutableInt x_permanentDisableFlagValue = new MutableInt();
      if (!StringUtil.fromString(x_permanentDisableFlag.get(), x_permanentDisableFlagValue)) {
         return false;
      }
      MutableInt x_optOutFlagValue = new MutableInt();
      if (!StringUtil.fromString(x_optOutFlag.get(), x_optOutFlagValue)) {
         return false;
      }
      logger.info("Converted all tags in file '{}'.", filePath);

      // Step three: Commit all the locals to real member variables.

      signature = x_signature.get();
      // From here on every member is overwritten, so all checks must sit above this point.
      configVersion = x_configVersion.get();
      callHomeURL = x_callHomeURL.get();
      clientID = x_clientID.get();
      nameThresholdC = x_nameThresholdCValue.intValue();
      valueThresholdC = x_valueThresholdCValue.intValue();
      customTextThresholdC = x_customTextThresholdCValue.intValue();
      trackExceptionsC = x_trackExceptionsCValue.intValue();
      exceptionTextThresholdC = x_exceptionTextThresholdCValue.intValue();
      featureListLimit = x_featureListLimitValue.intValue();
      fileSizeThresholdKB = x_fileSizeThresholdKBValue.intValue();
      trackFeaturesFlag = x_trackFeaturesFlagValue.intValue() == 0 ? false : true;
      keyTimeThresholdSec = x_keyTimeThresholdSecValue.intValue();
      messageTimeThresholdSec = x_messageTimeThresholdSecValue.intValue();
      autoSyncTimeThresholdMin = x_autoSyncTimeThresholdMinValue.intValue();
      manualSyncTimeThresholdMin = x_manualSyncTimeThresholdMinValue.intValue();
      // Stored as an absolute second, not hours, so no conversion like the one in update happens
      // here.
      backoffDoneSec = x_backoffDoneSecValue.intValue();
      // Backoff counts only while its end is still ahead: with an end of 8200, now.sec 5000 gives
      // true and 9000 gives false, though backoffDoneSec keeps 8200.
      stickyBackoff = backoffDoneSec == 0 ? false : (TimeUtil.now().sec < backoffDoneSec);
      permanentDisableFlag = x_permanentDisableFlagValue.intValue() == 0 ? false : true;
      optOutFlag = x_optOutFlagValue.intValue() == 0 ? false : true;
      // Cleared before appending, so the lists hold exactly the file's entries.
      featureWhitelist.clear();
      addToFeatureList(x_featureWhitelist.get(), featureWhitelist);
      featureSeenlist.clear();
      addToFeatureList(x_featureSeenlist.get(), featureSeenlist);
      logger.info("Done reading file '{}'.", filePath);
      return true;
   }

   /**
    * Produces the signed body in a fixed order: booleans as "1" or "0", each list as "&&"-joined
    * tuples, and every line ending in a newline. readFile finds tags by prefix, but the signature
    * needs this exact text.
    */
   private String formatData() {
      String nl = "\n";
      StringBuilder data = new StringBuilder(2048);
      data.append(TAG_configVersion).append(configVersion).append(nl).append(TAG_callHomeURL).append(callHomeURL)
            .append(nl).append(TAG_clientID).append(clientID).append(nl).append(TAG_nameThresholdC)
            .append(nameThresholdC).append(nl).append(TAG_valueThresholdC).append(valueThresholdC).append(nl)
            .append(TAG_customTextThresholdC).append(customTextThresholdC).append(nl).append(TAG_trackExceptionsC)
            .append(trackExceptionsC).append(nl).append(TAG_exceptionTextThresholdC).append(exceptionTextThresholdC)
            .append(nl).append(TAG_featureListLimit).append(featureListLimit).append(nl).append(TAG_fileSizeThresholdKB)
            .append(fileSizeThresholdKB).append(nl).append(TAG_trackFeaturesFlag)
            .append(StringUtil.toString(trackFeaturesFlag, "1", "0")).append(nl).append(TAG_keyTimeThresholdSec)
            .append(keyTimeThresholdSec).append(nl).append(TAG_messageTimeThresholdSec).append(messageTimeThresholdSec)
            .append(nl).append(TAG_autoSyncTimeThresholdMin).append(autoSyncTimeThresholdMin).append(nl)
            .append(TAG_manualSyncTimeThresholdMin).append(manualSyncTimeThresholdMin).append(nl).append(TAG_backoffDoneSec).append(backoffDoneSec)
            .append(nl).append(TAG_permanentDisableFlag).append(StringUtil.toString(permanentDisableFlag, "1", "0"))
            .append(nl).append(TAG_optOutFlag).append(StringUtil.toString(optOutFlag, "1", "0")).append(nl)
            .append(TAG_featureWhitelist);
      // Separators go only between entries, so an empty list leaves the tag with no value.
      for (int i = 0; i < featureWhitelist.size(); ++i) {
         if (i != 0) {
            data.append("&&");
         }
         data.append(StringUtil.formatTuple(featureWhitelist.get(i).eventCategory, featureWhitelist.get(i).eventName));
      }
      data.append(nl).append(TAG_featureSeenlist);
      for (int i = 0; i < featureSeenlist.size(); ++i) {
         if (i != 0) {
            data.append("&&");
         }
         data.append(StringUtil.formatTuple(featureSeenlist.get(i).eventCategory, featureSeenlist.get(i).eventName));
      }
      // The final newline is part of the signed text, so it must remain for signatures to match.
      data.append(nl);
      return data.toString();
   }

   /**
    * Puts the decimal salt on both sides of the data, then returns the hex-encoded SHA-256 of that
    * string.
    */
   private String computeSignature(int salt, String data) {
      StringBuilder saltedData = new StringBuilder(data.length() + 32);
      saltedData.append(StringUtil.toString(salt)).append(data).append(StringUtil.toString(salt));
      return CryptoUtil.hashSHA256HexEncode(saltedData.toString());
   }

   /**
    * Builds the full path the same way readFile does, so both use one directory layout.
    */
   private boolean writeFile(String filePath, String filename, String data) {
      StringBuilder file = new StringBuilder(128);
      file.append(filePath).append(FileUtil.PATH_SEP_STRING).append(filename);
      logger.info("Write to file '{}'.", file.toString());
      return FileUtil.writeFile(file.toString(), data, false);
   }

   /**
    * Splits on "&&" and parses each piece into a category and name. Pieces that fail to parse or
    * have an empty name are dropped, and the rest are appended with no duplicate check.
    */
   private static void addToFeatureList(String data, List<FeatureTO> list) {
      List<String> temp = RecordUtil.split(data, "&&");
      for (int i = 0; i < temp.size(); ++i) {
         MutableObject<String> eventCategory = new MutableObject<String>("");
         MutableObject<String> eventName = new MutableObject<String>("");
         if (StringUtil.parseTuple(temp.get(i), eventCategory, eventName)) {
            if (!eventName.toString().isEmpty()) {
               list.add(new FeatureTO(eventCategory.toString(), eventName.toString()));
            }
         }
      }
   }

   /**
    * The returned value counts as set when any line starts with the tag, even if nothing follows
    * it.
    */
   private static FlaggedString loadTempTag(List<String> data, String tag) { // "set" just *means* that the tag was
      // matched if found
      FlaggedString rc = new FlaggedString();
      // RecordUtil.containsPrefix gives the index of a matching line, or -1 when none exists.
      int index = RecordUtil.containsPrefix(data, tag);
      if (index != -1) {
         // Takes everything after the tag; lines were already trimmed by readFile.
         String value = data.get(index).substring(tag.length());
         rc.set(value);
      } else {
         logger.info("Did not find tag '{}'.", tag);
      }
      return rc;
   }
}
