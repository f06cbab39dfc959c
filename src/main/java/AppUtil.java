/*
 * Static helpers and mutable settings shared by other classes: input character checks, emptying an
 * LCDUI List, stripping pipe characters, name and version strings, timed alerts, and substring
 * copying in 15-character pieces.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class AppUtil {
   public static int shortMenu = 4;
   public static int favoritesMenu = 2;
   public static int pageMenu = 0;
   public static int codeD = 3;
   public static int leftSoftKey = -6;
   public static int rightSoftKey = -7;
   /**
    * Maximum length of the text box that CopyTableScreen creates.
    */
   public static int chunkSize = 4096;
   public static int maxRetries = 3;
   public static int maxErrorRetries = 3;
   public static String versionNumber = "4.0.0";
   public static String buildNumber = "14";
   public static String[] regionCodes = new String[]{"S41", "F41", "P41", "A41", "C41"};
   public static String releaseStage = "Beta";
   public static String brandName = "UCWEB";

   /**
    * Each character is judged by its UTF-8 bytes. Kind 0 allows only single-byte digits,
    * semicolons, commas and spaces, and kind 2 allows any single-byte character; both accept an
    * empty string. Kind 1 is true once two ASCII letters stand together, so "ab1" passes and "a1b"
    * fails; any other kind gives false.
    */
   public static final boolean isValidInput(String text, int kind) {
      int letterRun = 0;

      for(int i = 0; i < text.length(); ++i) {

         byte[] bytes;
         try {
            bytes = text.substring(i, i + 1).getBytes("UTF-8");
         } catch (UnsupportedEncodingException e) {
            bytes = text.substring(i, i + 1).getBytes();
         }

         if (kind == 0) {
            if (bytes.length > 1) {
               return false;
            }

            if ((bytes[0] < 48 || bytes[0] > 57) && bytes[0] != 59 && bytes[0] != 44 && bytes[0] != 32) {
               return false;
            }
         } else if (kind == 1) {
            if (bytes.length < 2 && (bytes[0] >= 65 && bytes[0] <= 90 || bytes[0] >= 97 && bytes[0] <= 122)) {
               ++letterRun;
               if (letterRun > 1) {
                  return true;
               }
            } else {
               letterRun = 0;
            }
         } else if (kind == 2 && bytes.length > 1) {
            return false;
         }
      }

      if (kind != 0 && kind != 2) {
         return false;
      }

      return true;
   }

   public static final void clearList(List list) {
      int n;
      if ((n = list.size()) == 0) {
         return;
      }

      // Deletes the selected item and reselects the first remaining one, until no item is
      // selected.
      while((n = list.getSelectedIndex()) != -1) {
         try {
            list.delete(n);
            if ((n = list.size()) > 0) {
               list.setSelectedIndex(0, true);
            }
         } catch (Exception ignored) {
         }
      }

   }

   /**
    * Null comes back unchanged; "a|b||c" gives "abc".
    */
   public static final String stripPipes(String text) {
      if (text == null) {
         return text;
      } else {
         StringBuffer buffer = new StringBuffer(text.length());

         for(int i = 0; i < text.length(); ++i) {
            if (!text.substring(i, i + 1).equals("|")) {
               buffer.append(text.substring(i, i + 1));
            }
         }

         return buffer.toString();
      }
   }

   public static final String getAppName() {
      // Takes the first three characters of versionNumber ("4.0" for "4.0.0") and places them
      // between brandName and releaseStage.
      return brandName + versionNumber.substring(0, 3) + releaseStage;
   }

   public static final String getVersionLabel() {
      return versionNumber + "." + buildNumber;
   }

   public static final void showInfoAlert(Display alertDisplay, String message, Displayable previous) {
      showTimedAlert(alertDisplay, message, previous, 2000);
   }

   /**
    * With a null next screen, Display.setCurrent(alert) goes back to the previously current screen
    * when the alert ends.
    */
   public static final void showTimedAlert(Display display, String message, Displayable next, int timeout) {
      Alert alert;
      (alert = new Alert("Внимание", message, null, AlertType.INFO)).setTimeout(timeout);
      if (next != null) {
         display.setCurrent(alert, next);
      } else {
         display.setCurrent(alert);
      }

   }

   /**
    * Gives the same result as source.substring(start, end), assembled from 15-character pieces
    * when both the source and the range exceed 15 characters. For start 0 and end 40 the first
    * piece is 0-15; then 40 - 15 - 15 = 10 is not above 15, so the last piece is 15-40.
    */
   public static final String safeSubstring(String source, int start, int end) {
      String result = "";
      if (source.length() > 15 && end - start > 15) {
         // copy the range in pieces of 15 characters
         int chunkEnd = start + 15;
         int chunkStart = start;

         while(true) {
            result = result + source.substring(chunkStart, chunkEnd);
            if (chunkEnd >= end) {
               return result;
            }

            chunkStart += 15;
            if (end - 15 - chunkEnd > 15) {
               chunkEnd += 15;
            } else {
               chunkEnd = end;
            }
         }
      }

      return source.substring(start, end);
   }

}
