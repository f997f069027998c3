/*
 * Maps a record name and a numeric type to a file path by appending a fixed suffix to
 * NavDataManager.reportFilePath and the name, with no separator between them.
 */
package ai.garvevel.navigation.debug.data;

public class FilePathUtils {

    /**
     * Suffix for type 0 and for any unmapped type; it names the assembled report file.
     */
    final static String report_suffix = "_report";
    final static String report_suffix_extra = "extra";
    final static String report_suffix_route = "route";
    final static String report_suffix_raw_location = "raw_location";

    final static String report_suffix_snap_location = "snap_location";
    final static String report_suffix_re_route_req = "re_route_req";
    final static String report_suffix_re_route_resp = "re_route_resp";
    final static String report_suffix_banner_info = "banner_info";
    final static String report_suffix_voice = "voice";
    final static String report_suffix_summary =  "summary";

    final static String report_suffix_reroute_error =  "re_route_error";



    /**
     * Types 1 to 8 give route, raw_location, snap_location, re_route_req, re_route_resp,
     * banner_info, voice and summary; 9 gives extra and 10 gives re_route_error. For record
     * "trip_a" and type 2 the path is reportFilePath + "trip_araw_location", while type 0 or 11
     * gives reportFilePath + "trip_a_report".
     */
    public static String getSavePath(String recordName, int type){
        String fullPath;
        switch (type) {
            case 1:
                fullPath = NavDataManager.reportFilePath + recordName + report_suffix_route;
                break;
            case 2:
                fullPath = NavDataManager.reportFilePath + recordName + report_suffix_raw_location;
                break;
            case 3:
                fullPath = NavDataManager.reportFilePath + recordName + report_suffix_snap_location;
                break;
            case 4:
                fullPath = NavDataManager.reportFilePath + recordName + report_suffix_re_route_req;
                break;
            case 5:
                fullPath = NavDataManager.reportFilePath + recordName + report_suffix_re_route_resp;
                break;
            case 6:
                fullPath = NavDataManager.reportFilePath + recordName + report_suffix_banner_info;
                break;
            case 7:
                fullPath = NavDataManager.reportFilePath + recordName + report_suffix_voice;
                break;
            case 8:
                fullPath = NavDataManager.reportFilePath + recordName + report_suffix_summary;
                break;
            case 9:
                fullPath = NavDataManager.reportFilePath + recordName + report_suffix_extra;
                break;
            case 10:
                fullPath = NavDataManager.reportFilePath + recordName + report_suffix_reroute_error;
                break;
            default:
                fullPath = NavDataManager.reportFilePath + recordName + report_suffix;
        }
        return fullPath;
    }

}
