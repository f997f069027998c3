/*
 * Builds one report for a navigation name from its debug slot files, then uploads it and returns
 * the uploaded Blob. Slot 0 holds the report. Each of slots 9 and 1 to 10 is read whole, given a
 * quoted key, trimmed of a trailing ",]" and appended in a fixed order between an opening and a
 * closing brace. A separate method deletes slots 0 to 10, including the report.
 */
package ai.garvevel.navigation.debug.data;

import ai.garvevel.navigation.debug.upload.UploadFile;
import ai.garvevel.navigation.debug.utils.FileUtils;

import android.content.Context;

import com.google.cloud.storage.Blob;
import com.google.cloud.storage.Storage;

import java.io.File;
import java.io.IOException;

public class DebugFileDataUtils {

    /***
     * export file
     * */
    public static Blob exportAndReport(Context context, String navigationName) throws IOException {
        // Any earlier report in slot 0 is removed first, so the pieces written below make up the
        // whole file.
        String debugPath = FilePathUtils.getSavePath(navigationName, 0);
        File file = new File(debugPath);
        if (file.exists()) {
            file.delete();
        }
        // Only the opening brace is written with the append flag false. Every later piece passes
        // true, so the pieces land in the file in call order.
        FileUtils.writeForReport(debugPath, "{", false);
        // Slot 9 is used unchanged under the "extra" key. If readFile returned null here, string
        // concatenation would write the text "null".
        String extraData = FileUtils.readFile(FilePathUtils.getSavePath(navigationName, 9));
        extraData = "\"extra\":"+extraData+",";
        FileUtils.writeForReport(debugPath, extraData,true);
        String extraRouteData = FileUtils.readFile(FilePathUtils.getSavePath(navigationName, 1));
        // The route slot is the only one with a null check. Without the check, the replace calls
        // below would throw on a null read.
        if (extraRouteData != null) {
            // The route loses its first '[' and every ",]", so it is not left bracketed:
            // "[{a},{b},]" becomes "{a},{b}".
            extraRouteData = extraRouteData.replaceFirst("\\[", "");
            extraRouteData = extraRouteData.replace(",]", "");
        }
        extraRouteData="\"route\":"+extraRouteData+",";
        FileUtils.writeForReport(debugPath, extraRouteData,true);
        String extraOldRawLocationData = FileUtils.readFile(FilePathUtils.getSavePath(navigationName,2));
        extraOldRawLocationData="\"rawLocation\":"+extraOldRawLocationData;
        // Replacing ",]" with "]" drops a trailing comma before the closing bracket: "[{a},]"
        // becomes "[{a}]". The key prefix contains no ",]", so prefixing before the replace does
        // not change the result.
        extraOldRawLocationData = extraOldRawLocationData.replace(",]", "]");
        // Each section except the last ends with a comma, so the next key follows it as another
        // member.
        extraOldRawLocationData=extraOldRawLocationData+",";
        FileUtils.writeForReport(debugPath, extraOldRawLocationData,true);
        String extraSnapLocationData = FileUtils.readFile(FilePathUtils.getSavePath(navigationName,3));
        extraSnapLocationData =  "\"snapLocation\":"+extraSnapLocationData;
        extraSnapLocationData = extraSnapLocationData.replace(",]", "]");
        extraSnapLocationData=extraSnapLocationData+",";
        FileUtils.writeForReport(debugPath, extraSnapLocationData,true);
        String extraRerouteRequestData = FileUtils.readFile(FilePathUtils.getSavePath(navigationName,4));
        extraRerouteRequestData = "\"rerouteReq\":"+extraRerouteRequestData;
        extraRerouteRequestData = extraRerouteRequestData.replace(",]", "]");
        extraRerouteRequestData=extraRerouteRequestData+",";
        FileUtils.writeForReport(debugPath, extraRerouteRequestData,true);
        String extraRerouteResponseData = FileUtils.readFile(FilePathUtils.getSavePath(navigationName,5));
        extraRerouteResponseData = "\"rerouteResp\":"+extraRerouteResponseData;
        extraRerouteResponseData = extraRerouteResponseData.replace(",]", "]");
        extraRerouteResponseData=extraRerouteResponseData+",";
        FileUtils.writeForReport(debugPath, extraRerouteResponseData,true);
        String extraBannerData = FileUtils.readFile(FilePathUtils.getSavePath(navigationName,6));
        extraBannerData = "\"bannerInfo\":"+extraBannerData;
        extraBannerData = extraBannerData.replace(",]", "]");
        extraBannerData=extraBannerData+",";
        FileUtils.writeForReport(debugPath, extraBannerData,true);
        String extraVoiceData = FileUtils.readFile(FilePathUtils.getSavePath(navigationName,7));
        extraVoiceData = "\"voice\":"+extraVoiceData;
        extraVoiceData = extraVoiceData.replace(",]", "]");
        extraVoiceData=extraVoiceData+",";
        FileUtils.writeForReport(debugPath, extraVoiceData,true);
        String extraSummaryData = FileUtils.readFile(FilePathUtils.getSavePath(navigationName, 8));
        extraSummaryData = "\"summary\":"+extraSummaryData;
        extraSummaryData = extraSummaryData.replace(",]", "]");
        extraSummaryData=extraSummaryData+",";
        FileUtils.writeForReport(debugPath, extraSummaryData,true);
        // rerouteError is the last section, so no comma is added and the closing brace follows it
        // directly.
        String extraRerouteErrorData = FileUtils.readFile(FilePathUtils.getSavePath(navigationName, 10));
        extraRerouteErrorData = "\"rerouteError\":"+extraRerouteErrorData;
        extraRerouteErrorData = extraRerouteErrorData.replace(",]", "]");
        FileUtils.writeForReport(debugPath, extraRerouteErrorData,true);
        FileUtils.writeForReport(debugPath, "}",true);

        // The upload runs only after the closing brace is written. The stored object is named
        // after the navigation name with "_report" appended.
        Storage storage = UploadFile.setCredentials(context);
        return UploadFile.transmitFile(storage, debugPath, navigationName + "_report");
    }


    /**
     * Deletes the files in slots 0 to 10 for the given navigation name.
     */
    public static void deleteDebugFile(String navigationName) {
        // Slot 0 is the report built by exportAndReport, so a later export starts without it.
        FileUtils.deleteFile(FilePathUtils.getSavePath(navigationName, 0));
        FileUtils.deleteFile(FilePathUtils.getSavePath(navigationName, 1));
        FileUtils.deleteFile(FilePathUtils.getSavePath(navigationName, 2));
        FileUtils.deleteFile(FilePathUtils.getSavePath(navigationName, 3));
        FileUtils.deleteFile(FilePathUtils.getSavePath(navigationName, 4));
        FileUtils.deleteFile(FilePathUtils.getSavePath(navigationName, 5));
        FileUtils.deleteFile(FilePathUtils.getSavePath(navigationName, 6));
        FileUtils.deleteFile(FilePathUtils.getSavePath(navigationName, 7));
        FileUtils.deleteFile(FilePathUtils.getSavePath(navigationName, 8));
        FileUtils.deleteFile(FilePathUtils.getSavePath(navigationName, 9));
        FileUtils.deleteFile(FilePathUtils.getSavePath(navigationName, 10));
    }
}
