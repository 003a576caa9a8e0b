package ru.obvonex.drivers10.fptr.settings;

/**
 * Row that shows a device address. The address starts empty, never null, after construction.
 */
public class OptionItemDevice extends OptionItem {
    private String deviceAddr;

    /**
     * Создает новый экземпляр OptionItemDevice с заданным именем.
     *
     * @param name Имя настройки и key в списке настроек, передаваемом между Activity.
     */
    public OptionItemDevice(String name, String text, String textHint) {
        super(name, text, textHint);
        type = itemType.itDevice;
        deviceAddr = "";
    }

    /** Возвращает адрес текущего устройства. */
    public String getDeviceAddr() {
        return deviceAddr;
    }

    @Override
    public String getValueAsString() {
        // The string value is the bare address, without any "|" part.
        return deviceAddr;
    }

    /**
     * Задает адрес текущего устройства.
     *
     * @param addr Новое значение адреса.
     */
    public void setDeviceAddr(String addr) {
        deviceAddr = addr;
    }

    @Override
    public void setValueAsString(String value) {
        int pos = value.indexOf("|");
        // Without a "|" in the value, the address is cleared.
        if (pos == -1) {
            deviceAddr = "";
        } else {
            deviceAddr = value.substring(0, pos);
        }
    }
}
