/*
 * Checks the payment QR and its captions before they are published to the subscriber-facing view.
 */
package iq.kader.tower.subscribers;

final class PaymentQr {
    private PaymentQr() {}

    /** Drops control characters, trims, and cuts the text to max characters; null gives "". */
    static String cleanText(String s, int max) {
        String clean = MainActivity.Subscriber.cleanText(s);
        return clean.length() > max ? clean.substring(0, max) : clean;
    }

    /** Non-empty base64 of at most 1 MB, standard alphabet, length a multiple of 4. */
    static boolean isPlausibleBase64(String s) {
        if (s == null || s.isEmpty() || s.length() > 1_048_576 || s.length() % 4 != 0) return false;
        return s.matches("[A-Za-z0-9+/]+={0,2}");
    }
}
