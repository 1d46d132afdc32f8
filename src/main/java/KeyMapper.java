/**
 * Translates raw device key codes into the small key indices used elsewhere, returning -1 for
 * codes it does not know.
 */
public final class KeyMapper {

    // Maps a device key code to the internal key index, or -1 if unknown.
    public static int mapKeyCode(int keyCode) {
        // Some indices have several sources: 6 and -2 both give 1, 1 and -1 give 0, 5 and -4 give
        // 3, 2 and -3 give 2, and 8 and -5 give 19.
        switch (keyCode) {
            case  -10:
                return 16;
            case -6:
                return 17;
            case -7:
                return 18;
             case -2:
                return 1;
            // Codes 48 to 57 map in order to 4 to 13, so 53 yields 9.
            case 48:
                return 4;
            case 49:
                return 5;
            case 50:
                return 6;
            case 51:
                return 7;
            case 52:
                return 8;
            case 53:
                return 9;
            case 54:
                return 10;
            case 55:
                return 11;
            case 56:
                return 12;
            case 57:
                return 13;
             case 42:
                return 14;
            case 35:
                return 15;
            case 1:
                return 0;
            case 6:
                return 1;
            case 2:
                return 2;
            case 5:
                return 3;
            case -1:
                return 0;
            case -5:
                return 19;
            case -4:
                return 3;
            case -3:
                return 2;
            case 8:
                return 19;
        }
        // Callers must check for -1 before using the result as an index.
        return -1;
    }
}
