package ru.obvonex.drivers10.fptr.settings;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only when the resulting text parses as an int within the two bounds.
 */
public class InputFilterMinMax implements InputFilter {
    private int min;
    private int max;

    /**
     * Инициализирует фильтр.
     *
     * @param min Минимальное значение.
     * @param max Максимальное значение.
     */
    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Инициализирует фильтр.
     *
     * @param min Минимальное значение. Должно содержать только текстовое представление числа.
     * @param max Максимальное значение. Должно содержать только текстовое представление числа.
     */
    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    private boolean isInRange(int min, int max, int value) {
        // Bounds may be given in either order. For example, min 10 and max 1 both accept 5. Equal
        // bounds accept only that value.
        return max > min ? value >= min && value <= max : value >= max && value <= min;
    }

    @Override
    public CharSequence filter(
            CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            int input = Integer.parseInt(dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
            if (isInRange(min, max, input)) {
                return null;
            }
        } catch (NumberFormatException nfe) {
            // Do nothing
        }
        // An empty string rejects the typed characters. Text that is not a number, such as "" or
        // "-", always lands here.
        return "";
    }
}
