package ru.obvonex.drivers10.fptr.settings;

/**
 * Section title row. It holds no setting; its value is its text.
 */
public class OptionItemHeader extends OptionItem {

    /**
     * Создает новый экземпляр OptionItemHeader с заданным именем.
     *
     * @param name Имя строки.
     * @param text Текст заголовка.
     */
    public OptionItemHeader(String name, String text) {
        super(name, text, "");
        type = itemType.itHeader;
    }

    @Override
    public String getValueAsString() {
        return getText();
    }

    @Override
    public void setValueAsString(String value) {
        // Заголовок не хранит значения
    }
}
