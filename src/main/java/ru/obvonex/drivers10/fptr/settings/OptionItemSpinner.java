package ru.obvonex.drivers10.fptr.settings;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drop-down row over a JSON array of objects with "key" and "description". The key is the stored
 * value and the description is the shown text.
 */
public class OptionItemSpinner extends OptionItem {
    private String prompt;

    /**
     * -1 means no selection recorded yet. The first recorded index is kept to detect later
     * changes.
     */
    private int firstValue = -1;
    /**
     * This defaults to 0, the first entry, until something is selected.
     */
    private int selectedItem;
    private JSONArray values;

    /**
     * Создает новый экземпляр OptionItemSpinner с заданным именем.
     *
     * @param name Имя настройки и key в списке настроек, передаваемом между Activity.
     * @param text Наименования значения.
     * @param values Массив значений.
     */
    public OptionItemSpinner(String name, String text, String textHint, JSONArray values) {
        super(name, text, textHint);
        type = itemType.itSpinner;
        this.values = values;
    }

    /** Возвращает текущее значение в виде Label. */
    public String getLabel() {
        String result = "";
        // Out-of-range indexes, including -1, give an empty label.
        if (selectedItem >= 0 && selectedItem < values.length()) {
            try {
                JSONObject obj = values.getJSONObject(selectedItem);
                result = obj.getString("description");
            } catch (JSONException e) {
                // Do nothing
            }
        }
        return result;
    }

    /** Возвращает массив имен доступных значений. */
    public String[] getNames() {
        List<String> lst = new LinkedList<String>();
        for (int i = 0; i < values.length(); ++i) {
            try {
                JSONObject obj = values.getJSONObject(i);
                // Entries without "description" are skipped.
                lst.add(obj.getString("description"));
            } catch (JSONException e) {
                // Do nothing
            }
        }
        return lst.toArray(new String[0]);
    }

    /** Возвращает описание наименования всех значений. */
    public String getPrompt() {
        return prompt;
    }

    /** Возвращает текущее выбранное значение. */
    public int getSelectedItem() {
        return selectedItem;
    }

    @Override
    public String getValueAsString() {
        String result = "";
        if (selectedItem >= 0 && selectedItem < values.length()) {
            try {
                JSONObject obj = values.getJSONObject(selectedItem);
                result = obj.getString("key");
            } catch (JSONException e) {
                // Do nothing
            }
        }
        return result;
    }

    @Override
    public boolean isValueChanged() {
        // Changed only after a first value exists and differs. For example, a first value of 2
        // followed by a selection of 0 counts as changed, while 2 then 2 does not.
        return firstValue != -1 && firstValue != selectedItem;
    }

    /** Задает описание наименования всех значений. */
    public void setPrompt(String text) {
        prompt = text;
    }

    /** Задает текущее выбранное значение. */
    public void setSelectedItem(int i) {
        // Only the first call sets the baseline. Later calls move only the current selection.
        if (firstValue == -1) {
            firstValue = i;
        }
        selectedItem = i;
    }

    @Override
    public void setValueAsString(String value) {
        try {
            for (int i = 0; i < values.length(); ++i) {
                JSONObject obj = values.getJSONObject(i);
                // The first entry whose key matches wins. If nothing matches, the selection is
                // left unchanged.
                if (obj.getString("key").equals(value)) {
                    if (firstValue == -1) {
                        firstValue = i;
                    }
                    selectedItem = i;
                    break;
                }
            }
        } catch (NumberFormatException e) {
            firstValue = 0;
            selectedItem = 0;
        } catch (JSONException e) {
            // Do nothing
        }
    }
}
