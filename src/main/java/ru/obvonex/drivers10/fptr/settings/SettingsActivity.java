/*
 * Edits the driver's connection settings as a list of rows, each named after one key of the
 * settings JSON. onCreate reads the JSON from the saved state, or else from the launch extras,
 * builds the rows and fills them from it. Back, or the action bar's home button, writes each row's
 * value into that same JSON object and returns it. Keys without a row, such as the Bluetooth
 * flags, pass through unchanged unless the Bluetooth picker returns new ones. The device row opens
 * BluetoothSettingsActivity, whose result updates the address and the flags.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obvonex.drivers10.fptr.R;

/**
 * Screen for the driver's connection settings. It is started with the driver's JSON settings under
 * DEVICE_SETTINGS, and Back returns them, edited, under the same key.
 */
public class SettingsActivity extends AppCompatActivity {
    /** Ключ для EXTRA String с настройками драйвера в JSON. */
    public static final String EXTRA_DEVICE_SETTINGS = "DEVICE_SETTINGS";

    /** Request code for BluetoothSettingsActivity. */
    private static final int REQUEST_BLUETOOTH_SETTINGS = 1;

    /**
     * The whole JSON given at start; rows overwrite only their own keys in it, so other keys
     * survive the round trip.
     */
    private JSONObject settings;

    /**
     * Rows in list order, which is also the order the adapter draws them, so a click position
     * indexes this list directly: 0 header, 1 Port, 2 BaudRate, 3 ComFile, 4 IPAddress, 5 IPPort,
     * 6 device.
     */
    private List<OptionItem> options = null;

    private OptionItemDevice deviceOption;

    private OptionItemArrayAdapter adapter;

    /** Слушатель нажатий на настройку: строка устройства открывает выбор Bluetooth-устройства. */
    private AdapterView.OnItemClickListener optionClickListener =
            new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only the device row reacts; the picker gets the current Bluetooth flags,
                    // false where the JSON lacks them.
                    if (options.get(position).getType() == OptionItem.itemType.itDevice) {
                        Intent intent = new Intent(SettingsActivity.this, BluetoothSettingsActivity.class);
                        intent.putExtra(BluetoothSettingsActivity.EXTRA_BLUETOOTH_AUTOENABLE,
                                settings.optBoolean(BluetoothSettingsActivity.EXTRA_BLUETOOTH_AUTOENABLE));
                        intent.putExtra(BluetoothSettingsActivity.EXTRA_BLUETOOTH_AUTODISABLE,
                                settings.optBoolean(BluetoothSettingsActivity.EXTRA_BLUETOOTH_AUTODISABLE));
                        startActivityForResult(intent, REQUEST_BLUETOOTH_SETTINGS);
                    }
                }
            };

    /** The settings it was given, with each row's value under the row's name. */
    private String serializeSettings() {
        try {
            for (OptionItem item : options) {
                // Headers are skipped so that their title text is never written as a setting.
                if (item.getType() != OptionItem.itemType.itHeader) {
                    settings.put(item.getName(), item.getValueAsString());
                }
            }
        } catch (JSONException e) {
            // Имена настроек не пусты
        }
        return settings.toString();
    }

    private OptionItemSpinner spinner(String name, String text, String values) throws JSONException {
        // values is a JSON array of key/description objects; malformed text throws JSONException,
        // which onCreate handles like bad settings.
        return new OptionItemSpinner(name, text, "", new JSONArray(values));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_BLUETOOTH_SETTINGS && resultCode == Activity.RESULT_OK) {
            // The address comes only when a device was chosen; the flags always come.
            if (data.hasExtra(BluetoothSettingsActivity.EXTRA_DEVICE_ADDRESS)) {
                deviceOption.setDeviceAddr(data.getStringExtra(BluetoothSettingsActivity.EXTRA_DEVICE_ADDRESS));
            }
            try {
                // The flags go straight into the JSON because no row holds them; the new address
                // sits in the device row and reaches the JSON on serialization.
                settings.put(BluetoothSettingsActivity.EXTRA_BLUETOOTH_AUTOENABLE,
                        data.getBooleanExtra(BluetoothSettingsActivity.EXTRA_BLUETOOTH_AUTOENABLE, false));
                settings.put(BluetoothSettingsActivity.EXTRA_BLUETOOTH_AUTODISABLE,
                        data.getBooleanExtra(BluetoothSettingsActivity.EXTRA_BLUETOOTH_AUTODISABLE, false));
            } catch (JSONException e) {
                // Имена настроек не пусты
            }
            // Redraws the list so that the device row shows the new address.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // setResult comes before finish, because a result set after finishing does not reach the
        // caller.
        intent.putExtra(EXTRA_DEVICE_SETTINGS, serializeSettings());
        setResult(Activity.RESULT_OK, intent);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fptr_settings_activity);

        // Кнопка "назад" в ActionBar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // State saved on recreation takes precedence over the launch extras.
        if (savedInstanceState == null) {
            // On first start the extras carry DEVICE_SETTINGS; onSaveInstanceState stores under
            // the same key, so one getString serves both cases.
            savedInstanceState = getIntent().getExtras();
        }

        options = new ArrayList<OptionItem>();
        deviceOption = new OptionItemDevice("MACAddress", "Bluetooth-устройство", "Нажмите, чтобы выбрать");
        try {
            settings = new JSONObject(savedInstanceState.getString(EXTRA_DEVICE_SETTINGS));
            options.add(new OptionItemHeader("Header", "Канал связи с ККТ"));
            options.add(spinner("Port", "Канал связи",
                    "[{\"key\":\"0\",\"description\":\"RS232 / UART\"},"
                            + "{\"key\":\"2\",\"description\":\"TCP/IP\"},"
                            + "{\"key\":\"3\",\"description\":\"Bluetooth\"}]"));
            options.add(spinner("BaudRate", "Скорость, бод",
                    "[{\"key\":\"4800\",\"description\":\"4800\"},{\"key\":\"9600\",\"description\":\"9600\"},"
                            + "{\"key\":\"19200\",\"description\":\"19200\"},{\"key\":\"38400\",\"description\":\"38400\"},"
                            + "{\"key\":\"57600\",\"description\":\"57600\"},{\"key\":\"115200\",\"description\":\"115200\"}]"));
        } catch (JSONException e) {
            // Без настроек редактировать нечего; результат остается RESULT_CANCELED
            finish();
            return;
        }
        options.add(new OptionItemLineEdit("ComFile", "Порт RS232", "Файл устройства"));
        options.add(new OptionItemLineEdit("IPAddress", "IP-адрес", "Адрес ККТ в сети"));
        options.add(new OptionItemNumericEdit("IPPort", "IP-порт", "Порт ККТ в сети"));
        options.add(deviceOption);

        for (OptionItem item : options) {
            if (item != deviceOption) {
                // A key missing from the JSON gives the row an empty string; the header's
                // setValueAsString ignores its value.
                item.setValueAsString(settings.optString(item.getName()));
            }
        }
        // The device row takes the stored text through setDeviceAddr rather than setValueAsString,
        // which keeps only the text before the first '|', as OptionItemTest shows.
        deviceOption.setDeviceAddr(settings.optString(deviceOption.getName()));

        ListView lv = findViewById(R.id.list);
        adapter = new OptionItemArrayAdapter(this, options);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(optionClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar home button returns the settings the same way back does.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saving the edited JSON under the launch key lets a recreated screen keep unsaved edits,
        // since onCreate reads that key from the bundle first.
        savedInstanceState.putString(EXTRA_DEVICE_SETTINGS, serializeSettings());
        super.onSaveInstanceState(savedInstanceState);
    }
}
