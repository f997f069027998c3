/*
 * Assembles one JSON report for a navigation record from its stored fragment files, uploads it,
 * and can delete the record's files. exportAndReport reads fragments by FilePathUtils type 9, then
 * 1 through 8, then 10, then takes GNSS data from RecordUtils. It appends each as a named field to
 * the type 0 report file, between an opening and a closing brace. Array fragments are trimmed of
 * the comma left before their closing bracket. The finished file is uploaded through UploadFile
 * and the returned Blob is passed back, and deleteDebugFile removes the report and all its
 * fragments by the same path types.
 */
package ai.garvevel.navigation.debug.data;

import ai.garvevel.navigation.debug.upload.UploadFile;
import ai.garvevel.navigation.debug.utils.FileUtils;
import ai.garvevel.navigation.debug.utils.RecordUtils;

import android.content.Context;

import com.google.cloud.storage.Blob;
import com.google.cloud.storage.Storage;

import java.io.File;
import java.io.IOException;

public class DebugFileDataUtils {


    /**
     * Any old report file is removed first. The opening brace is written with the flag false and
     * every later piece with true, and the fields appear in the file in the order of these calls.
     */
    public static Blob exportAndReport(Context context, String recordName) throws IOException {
        String finalWriteFilePath = FilePathUtils.getSavePath(recordName, 0);
        File file = new File(finalWriteFilePath);
        if (file.exists()) {
            file.delete();
        }
        FileUtils.writeForReport(finalWriteFilePath, "{", false);
        // The extra fragment is written exactly as stored, without comma trimming.
        String extra = FileUtils.readFile(FilePathUtils.getSavePath(recordName, 9));
        extra = "\"extra\":" + extra + ",";
        FileUtils.writeForReport(finalWriteFilePath, extra, true);
        String route = FileUtils.readFile(FilePathUtils.getSavePath(recordName, 1));
        // Route text loses its first "[" and every ",]", so "[{...},]" becomes "{...}" and the
        // route field holds the object itself rather than an array.
        if (route != null) {
            route = route.replaceFirst("\\[", "");
            route = route.replace(",]", "");
        }
        route = "\"route\":" + route + ",";

        FileUtils.writeForReport(finalWriteFilePath, route, true);
        String raw_location = FileUtils.readFile(FilePathUtils.getSavePath(recordName, 2));
        raw_location = "\"rawLocation\":" + raw_location;
        // Replacing ",]" with "]" drops the trailing comma before the close, so "[{a},{b},]"
        // becomes "[{a},{b}]"; each field below gets the same trim.
        raw_location = raw_location.replace(",]", "]") + ",";
        FileUtils.writeForReport(finalWriteFilePath, raw_location, true);

        String snap_location = FileUtils.readFile(FilePathUtils.getSavePath(recordName, 3));
        snap_location = "\"snapLocation\":" + snap_location;
        snap_location = snap_location.replace(",]", "]") + ",";
        FileUtils.writeForReport(finalWriteFilePath, snap_location, true);

        String re_route_req = FileUtils.readFile(FilePathUtils.getSavePath(recordName, 4));
        re_route_req = "\"rerouteReq\":"  + re_route_req;
        re_route_req = re_route_req.replace(",]", "]") + ",";
        FileUtils.writeForReport(finalWriteFilePath, re_route_req, true);

        String re_route_resp = FileUtils.readFile(FilePathUtils.getSavePath(recordName, 5));
        re_route_resp = "\"rerouteResp\":"  + re_route_resp;
        re_route_resp = re_route_resp.replace(",]", "]")+ ",";
        FileUtils.writeForReport(finalWriteFilePath, re_route_resp, true);

        String banner_info = FileUtils.readFile(FilePathUtils.getSavePath(recordName, 6));
        banner_info = "\"bannerInfo\":"  + banner_info;
        banner_info = banner_info.replace(",]", "]")+ ",";
        FileUtils.writeForReport(finalWriteFilePath, banner_info, true);

        String voice = FileUtils.readFile(FilePathUtils.getSavePath(recordName, 7));
        voice = "\"voice\":"  + voice;
        voice = voice.replace(",]", "]")+ ",";
        FileUtils.writeForReport(finalWriteFilePath, voice, true);


        String summary = FileUtils.readFile(FilePathUtils.getSavePath(recordName, 8));
        summary = "\"summary\":" + summary;
        summary = summary.replace(",]", "]")+ ",";
        FileUtils.writeForReport(finalWriteFilePath, summary, true);

        String reroute_error = FileUtils.readFile(FilePathUtils.getSavePath(recordName, 10));
        reroute_error = "\"rerouteError\":"  + reroute_error;
        reroute_error = reroute_error.replace(",]", "]")+ ",";
        FileUtils.writeForReport(finalWriteFilePath, reroute_error, true);

        // GNSS data comes from RecordUtils rather than from a fragment file, and as the last field
        // it gets no trailing comma.
        String gns = RecordUtils.getGNssJSONString(recordName);
        gns = "\"gnss\":" + gns;
        FileUtils.writeForReport(finalWriteFilePath, gns, true);


        FileUtils.writeForReport(finalWriteFilePath, "}", true);

        // The Storage client is built from a bundled asset stream, and the upload is named
        // recordName plus "_report".
        Storage storage = UploadFile.setCredentials(context.getAssets().open("garvevel-1409fdba6ae9.json"));
        Blob blob = UploadFile.transmitFile(storage,finalWriteFilePath, recordName + "_report");
        return blob;
    }



    /**
     * Deletes path types 0 through 10: the assembled report and each fragment that exportAndReport
     * reads.
     */
    public static void deleteDebugFile(String recordName){
        FileUtils.deleteFile(FilePathUtils.getSavePath(recordName, 0));
        FileUtils.deleteFile(FilePathUtils.getSavePath(recordName, 1));
        FileUtils.deleteFile(FilePathUtils.getSavePath(recordName, 2));
        FileUtils.deleteFile(FilePathUtils.getSavePath(recordName, 3));
        FileUtils.deleteFile(FilePathUtils.getSavePath(recordName, 4));
        FileUtils.deleteFile(FilePathUtils.getSavePath(recordName, 5));
        FileUtils.deleteFile(FilePathUtils.getSavePath(recordName, 6));
        FileUtils.deleteFile(FilePathUtils.getSavePath(recordName, 7));
        FileUtils.deleteFile(FilePathUtils.getSavePath(recordName, 8));
        FileUtils.deleteFile(FilePathUtils.getSavePath(recordName, 9));
        FileUtils.deleteFile(FilePathUtils.getSavePath(recordName, 10));
    }

}
