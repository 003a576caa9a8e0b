package ru.obvonex.drivers10.fptr.settings;

/**
 * Base for one settings row. The name is the Bundle key used when settings are passed between
 * activities.
 */
public abstract class OptionItem {
    private String name = "";

    private String text = "";
    private String textHint = "";
    private boolean isValueChanged = false;

    protected itemType type;

    /**
     * Создает новый экземпляр OptionItem с заданным именем.
     *
     * @param name Имя настройки и key в списке настроек, передаваемом между Activity.
     */
    public OptionItem(String name, String text, String textHint) {
        this.name = name;
        // Subclasses overwrite this in their constructors, and the adapter chooses the row layout
        // by it.
        type = itemType.itNone;
        this.text = text;
        this.textHint = textHint;
    }

    /** Возвращает имя настройки. */
    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public String getTextHint() {
        return textHint;
    }

    public itemType getType() {
        return type;
    }

    /** Преобразует значение в настройки в строку. */
    public abstract String getValueAsString();

    /** Возвращает true, если значение настройки было изменено. */
    public boolean isValueChanged() {
        // This reports only what setValueChanged stored. OptionItemSpinner computes its own value
        // instead.
        return isValueChanged;
    }

    /**
     * Преобразует строковое представление настройки в значение настройки.
     *
     * @param value Строковое представление значения.
     */
    public abstract void setValueAsString(String value);

    public void setValueChanged(boolean flag) {
        isValueChanged = flag;
    }

    public static enum itemType {
        itNone,
        itNumericEdit,
        itCheckBox,
        itDevice,
        itSpinner,
        itLineEdit,
        itHeader
    }
}
