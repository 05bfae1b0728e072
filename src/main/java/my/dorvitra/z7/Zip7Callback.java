/*
 * Receives extraction events from Zip7Archive: onStart before reading, onProgress for each file
 * written with its name and size, then either onSucceed or onError with code -1 and the exception
 * text. The static toString maps the listed integer ids to their name strings.
 */
package my.dorvitra.z7;

public interface Zip7Callback {
    void onStart();
    void onProgress(String fileName, long total);
    void onSucceed();
    void onError(int code, String message);

    static String toString(int id) {
        switch (id) {
            case 0x03030501: return "ARM";
            case 0x03030205: return "PPC";
            case 0x03030401: return "IA64";
            case 0x03030701: return "ARMT";
            case 0x03030805: return "SPARC";
            case 0x00020302: return "SWAP2";
            case 0x00020304: return "SWAP4";

            case 0x00000021: return "LZMA2";
            case 0x00030401: return "PPMD";
            case 0x00040202: return "BZip2";
            case 0x00040108: return "Deflate";
            case 0x00040109: return "Deflate64";

            case 0x03030103: return "BCJ";
            case 0x0303011b: return "BCJ2";
            case 0x00030101: return "LZMA";
            case 0x06F10701: return "AES";
        }
        // Any id not listed in the switch falls through to this placeholder.
        return "(unknown)";
    }
}
