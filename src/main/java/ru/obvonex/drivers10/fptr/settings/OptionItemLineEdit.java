package ru.obvonex.drivers10.fptr.settings;

/**
 * Text field row. The adapter stores the typed text through setEdit when the field loses focus.
 */
public class OptionItemLineEdit extends OptionItem {
    private String edit = "";

    /**
     * Создает новый экземпляр OptionItemLineEdit с заданным именем.
     *
     * @param name Имя настройки и key в списке настроек, передаваемом между Activity.
     */
    public OptionItemLineEdit(String name, String text, String textHint) {
        super(name, text, textHint);
        type = itemType.itLineEdit;
    }

    /** Возвращает текст поля. */
    public String getEdit() {
        return edit;
    }

    /** Задает текст поля. */
    public void setEdit(String edit) {
        this.edit = edit;
    }

    @Override
    public String getValueAsString() {
        return edit;
    }

    @Override
    public void setValueAsString(String value) {
        edit = value;
    }
}
