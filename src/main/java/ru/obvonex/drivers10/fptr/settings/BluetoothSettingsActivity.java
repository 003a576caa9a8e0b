/*
 * Lets the user pick a paired Bluetooth device and set two on/off options, then returns them to
 * the calling activity as intent extras. onCreate builds a sectioned device list and a list of
 * checkbox options, seeding the options from the saved state or from the launching intent. onStart
 * then either asks the system to enable the adapter or fills the device list from the bonded
 * devices. While the enable request is pending, waitingForBluetoothEnabling blocks device clicks
 * and listing. A device click or Back finishes with RESULT_OK and the serialized options; a failed
 * enable or a missing adapter shows a toast and finishes with the default RESULT_CANCELED.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.obvonex.drivers10.fptr.R;

public class BluetoothSettingsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Boolean-настройка: Выключать bluetooth модуль. Служит для выключения bluetooth модуля при
     * завершении работы.
     */
    public static final String EXTRA_BLUETOOTH_AUTODISABLE = "AutoDisableBluetooth";

    /**
     * Boolean-настройка: Включать bluetooth модуль. Служит для включения bluetooth модуля при
     * надобности.
     */
    public static final String EXTRA_BLUETOOTH_AUTOENABLE = "AutoEnableBluetooth";

    /** Ключ для EXTRA String с MAC-адресом bluetooth-устройства. */
    public static final String EXTRA_DEVICE_ADDRESS = "MACAddress";

    /** Устанавливается в true после открытия диалога включения bluetooth модуля. */
    private boolean waitingForBluetoothEnabling = false;

    private static final int REQUEST_ENABLE_BLUETOOTH = 1;

    private BluetoothAdapter btAdapter;

    /**
     * Sectioned adapter attached to the device list view; its one section wraps
     * pairedDevicesArrayAdapter, whose rows are name, newline, address strings.
     */
    private SeparatedListAdapter dataAdapter;

    private ArrayAdapter<String> pairedDevicesArrayAdapter;

    /**
     * Null until onCreate fills it with the two checkbox items. OptionItemArrayAdapter shows this
     * same list, so edits made in rows land here, and serializeSettings reads them back.
     */
    private List<OptionItem> options = null;

    /** Слушатель нажатий на bluetooth-устройство. */
    private AdapterView.OnItemClickListener deviceClickListener =
            new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
                    // Clicks are ignored while the enable dialog is pending, because the adapter
                    // may still be off.
                    if (waitingForBluetoothEnabling) {
                        return;
                    }
                    btAdapter.cancelDiscovery();
                    // Получение MAC-адреса устройства
                    String info = ((TextView) v).getText().toString();
                    // Rows are built as name, newline, address, and a colon-separated MAC address
                    // is 17 characters long. For a row ending in "00:11:22:33:44:55", this keeps
                    // exactly that address.
                    String address = info.substring(info.length() - 17);
                    BluetoothDevice device = null;
                    try {
                        // getRemoteDevice throws IllegalArgumentException for a malformed address.
                        // That leaves device null, so the click does nothing.
                        device = btAdapter.getRemoteDevice(address.toUpperCase(Locale.getDefault()));
                    } catch (IllegalArgumentException e) {
                        // Do nothing
                    }
                    if (device != null) {
                        closeActivity(device);
                    }
                }
            };

    private AdapterView.OnItemClickListener optionClickListener =
            new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes options directly, because the option list view's adapter is
                    // built over this same list.
                    OptionItem item = options.get(position);
                    switch (item.getType()) {
                        case itCheckBox:
                            {
                                OptionItemCheckbox opt =
                                        (OptionItemCheckbox) options.get(position);
                                CompoundButton cb = view.findViewById(R.id.checkBox);
                                if (cb != null) {
                                    // Only the checkbox view is flipped here. Its
                                    // OnCheckedChangeListener, set in OptionItemArrayAdapter, then
                                    // stores the new state in the OptionItemCheckbox.
                                    cb.setChecked(!opt.isChecked());
                                }
                            }
                            break;
                    }
                }
            };

    // Завершение работы диалога
    private void closeActivity(BluetoothDevice device) {
        if (device == null) {
            return;
        }

        Intent intent = new Intent();
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        intent.putExtras(serializeSettings());

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Used for failures: the text is shown as a toast and the activity finishes without calling
     * setResult, so the caller gets the RESULT_CANCELED set in onCreate.
     */
    private void closeActivity(String errorText) {
        showError(errorText);
        finish();
    }

    /**
     * Writes each option under its name: checkbox items as booleans, any other type as its
     * getValueAsString text. With the items built in onCreate, this gives the booleans
     * AutoEnableBluetooth and AutoDisableBluetooth.
     */
    private Bundle serializeSettings() {
        Bundle result = new Bundle();
        for (int i = 0; i < options.size(); ++i) {
            OptionItem item = options.get(i);
            if (item.getType() == OptionItem.itemType.itCheckBox) {
                result.putBoolean(item.getName(), ((OptionItemCheckbox) item).isChecked());
            } else {
                result.putString(item.getName(), item.getValueAsString());
            }
        }
        return result;
    }

    // Вывод сообщения об ошибке
    private void showError(String errorText) {
        Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
    }

    // Заполнение списка спаренных устройств
    private void listPairedDevices() {
        // Clearing first keeps repeated calls, from onStart and from the enable result, from
        // duplicating rows.
        pairedDevicesArrayAdapter.clear();

        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                String pairedDeviceInfo = device.getName() + "\n" + device.getAddress();
                pairedDevicesArrayAdapter.add(pairedDeviceInfo);
            }
        }

        // Notifies the outer sectioned adapter, since that is the one attached to the list view.
        dataAdapter.notifyDataSetChanged();
    }

    // Запуск поиска спаренных устройств
    private void startSearchDevices() {
        // Does nothing while the enable dialog is pending or the adapter is off. onActivityResult
        // calls this again once enabling succeeds.
        if (waitingForBluetoothEnabling) {
            return;
        }
        if (!btAdapter.isEnabled()) {
            return;
        }

        listPairedDevices();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the enable request is handled; any other request code is ignored.
        if (requestCode == REQUEST_ENABLE_BLUETOOTH && resultCode != Activity.RESULT_OK) {
            closeActivity("Не удалось включить модуль Bluetooth");
        } else if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            // Модуль включен, можно показывать устройства
            waitingForBluetoothEnabling = false;
            startSearchDevices();
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Back also counts as success: the current option values are returned with RESULT_OK, but
        // without a device address.
        intent.putExtras(serializeSettings());
        setResult(Activity.RESULT_OK, intent);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fptr_bluetooth_settings_activity);

        // Кнопка "назад" в ActionBar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Результатом по умолчанию является RESULT_CANCELED
        setResult(Activity.RESULT_CANCELED);

        // Получение доступа к локальному BluetoothAdapter
        btAdapter = BluetoothAdapter.getDefaultAdapter();

        // Проверка доступности модуля Bluetooth
        if (btAdapter == null) {
            closeActivity("Bluetooth адаптер не найден");
            return;
        }

        // Создание массива для хранения отображения устройств.
        pairedDevicesArrayAdapter =
                new ArrayAdapter<String>(this, R.layout.fptr_device_name);

        // Заполнение массива для хранения отображения
        dataAdapter = new SeparatedListAdapter(this);
        dataAdapter.addSection("Подключенные устройства", pairedDevicesArrayAdapter);

        ListView deviceListView = findViewById(R.id.list_devices);
        deviceListView.setAdapter(dataAdapter);

        // Установка слушателя нажатий для выбора устройства.
        deviceListView.setOnItemClickListener(deviceClickListener);
        // Получение настроек из intent.
        if (savedInstanceState == null) {
            // On first creation the options come from the launching intent's extras; after
            // recreation they come from the bundle written by onSaveInstanceState.
            savedInstanceState = getIntent().getExtras();
        }

        options = new ArrayList<OptionItem>();

        OptionItemCheckbox opt;
        opt =
                new OptionItemCheckbox(
                        EXTRA_BLUETOOTH_AUTOENABLE,
                        "Включать Bluetooth",
                        "Включать при надобности модуль Bluetooth");
        // Bundle.getBoolean returns false for an absent key, so an option missing from the extras
        // starts unchecked.
        opt.setChecked(savedInstanceState.getBoolean(EXTRA_BLUETOOTH_AUTOENABLE));
        options.add(opt);
        opt =
                new OptionItemCheckbox(
                        EXTRA_BLUETOOTH_AUTODISABLE,
                        "Выключать Bluetooth",
                        "Выключать модуль Bluetooth при завершении работы");
        opt.setChecked(savedInstanceState.getBoolean(EXTRA_BLUETOOTH_AUTODISABLE));
        options.add(opt);

        ListView lv = findViewById(R.id.list);
        OptionItemArrayAdapter adapter = new OptionItemArrayAdapter(this, options);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(optionClickListener);
    }

    /**
     * No list view here uses this method; both lists are wired to the field listeners instead.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // Заглушка.
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button acts like Back and returns the current settings; the call then
                // also falls through to the superclass.
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saving the checkbox states lets onCreate restore them after recreation instead of
        // re-reading the intent.
        savedInstanceState.putAll(serializeSettings());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start. A disabled adapter opens the system enable dialog, whose outcome
        // arrives in onActivityResult; otherwise the paired list is refreshed at once.
        if (!btAdapter.isEnabled()) {
            waitingForBluetoothEnabling = true;
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BLUETOOTH);
        } else {
            startSearchDevices();
        }
    }
}
