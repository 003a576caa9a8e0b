package ru.obvonex.drivers10.fptr.settings;

/**
 * Number field row: a text field whose layout takes digits only.
 */
public class OptionItemNumericEdit extends OptionItemLineEdit {

    /**
     * Создает новый экземпляр OptionItemNumericEdit с заданным именем.
     *
     * @param name Имя настройки и key в списке настроек, передаваемом между Activity.
     */
    public OptionItemNumericEdit(String name, String text, String textHint) {
        super(name, text, textHint);
        type = itemType.itNumericEdit;
    }
}
