package ralvatra.ralvatra;

public class MyUtils {

    /**
     * Writes a Russian number as +7 (XXX) XXX-XX-XX and a six-digit city number as XX-XX-XX; any
     * other input comes back unchanged. The result stays dialable.
     */
    public static String formatPhoneNumber(String phone) {
        // Only digits count, so "8 (912) 345-67-89" gives 89123456789, which becomes "+7 (912)
        // 345-67-89".
        String d = phone.replaceAll("[^0-9]", "");
        if (d.length() == 11 && (d.charAt(0) == '7' || d.charAt(0) == '8')) {
            return "+7 (" + d.substring(1, 4) + ") " + d.substring(4, 7) + "-" + d.substring(7, 9) + "-" + d.substring(9);
        }
        // Reformatted only when given as bare digits; "12 34 56" comes back unchanged.
        if (d.length() == 6 && d.equals(phone)) {
            return d.substring(0, 2) + "-" + d.substring(2, 4) + "-" + d.substring(4);
        }
        return phone;
    }
}
