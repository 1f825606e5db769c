package net.mivorio.dev715649.app1008533;

/**
 * A Shoutcast v1 server's status, from the body of its /7.html page:
 * "currentlisteners,status,peak,max,unique,bitrate,songtitle". Status 0 means the source is off.
 */
final class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    private ShoutcastInfo() {
    }

    /** Parses the comma-separated fields; the song title may itself hold commas. */
    ShoutcastInfo(String body) {
        final String[] fields = body.split(",", 7);
        currentListeners = Integer.parseInt(fields[0].trim());
        status = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        if (fields.length > 6) {
            songTitle = fields[6];
        }
    }

    /** The one value that stands for "no station data"; callers compare it by identity. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** Never null. */
    String getSongTitle() {
        return songTitle;
    }
}
