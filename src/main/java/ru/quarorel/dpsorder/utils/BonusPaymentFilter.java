package ru.quarorel.dpsorder.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Keeps the bonus amount field parseable by Double.parseDouble: digits with at most one '.' and
 * at most two digits after it ("12", "12.", "12.5", ".5", "12.50"). An edit that would leave
 * anything else ("1.234", "1.2.3", ".", "1,5", "-1") is refused and the text stays as it was.
 * Empty text is allowed; the checkout watchers treat it as no bonus payment.
 */
public class BonusPaymentFilter implements InputFilter {

    private static final Pattern AMOUNT = Pattern.compile("\\d*(\\.\\d{0,2})?");

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (AMOUNT.matcher(result).matches() && !result.equals(".")) {
            return null;
        }
        // Replacing the edited range with what it held keeps the text unchanged.
        return dest.subSequence(dstart, dend);
    }
}
