package ru.obvonex.drivers10.fptr.settings;

/**
 * Checkbox row. Its value is passed as a boolean by BluetoothSettingsActivity and as
 * "true"/"false" through getValueAsString.
 */
public class OptionItemCheckbox extends OptionItem {
    private boolean bChecked = false;

    /**
     * Создает новый экземпляр OptionItemCheckbox с заданным именем.
     *
     * @param name Имя настройки и key в списке настроек, передаваемом между Activity.
     */
    public OptionItemCheckbox(String name, String text, String textHint) {
        super(name, text, textHint);
        type = itemType.itCheckBox;
    }

    @Override
    public String getValueAsString() {
        return bChecked ? "true" : "false";
    }

    /** Возвращает текущее состояние CheckBox. true - checked. */
    public boolean isChecked() {
        return bChecked;
    }

    /**
     * Устанавливает состояние CheckBox.
     *
     * @param checked Новое состояние CheckBox. true - checked.
     */
    public void setChecked(boolean checked) {
        bChecked = checked;
    }

    @Override
    public void setValueAsString(String value) {
        // Matching ignores case. Any text other than "true" unchecks the box.
        bChecked = value.equalsIgnoreCase("true");
    }
}
