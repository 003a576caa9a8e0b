/*
 * Turns each OptionItem in a caller-owned list into a row, choosing the layout by item type. It
 * wires widget listeners that write user input back into the item objects, which is how the owning
 * activity later reads the values. A new row view is inflated on every getView call, so the item
 * objects, not the views, hold state between redraws. Checkbox and spinner values are stored as
 * soon as they change, while text fields are stored only when they lose focus.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import ru.obvonex.drivers10.fptr.R;

public class OptionItemArrayAdapter extends ArrayAdapter<OptionItem> {
    private final Activity activity;
    private final List<OptionItem> list;
    /**
     * Index of the row last touched by a checkbox change or by a text field gaining focus; -1
     * until either happens.
     */
    private int focusedPosition = -1;

    public OptionItemArrayAdapter(Activity activity, List<OptionItem> list) {
        // The base adapter gets the same list, so its count and item lookups match the positions
        // used in getView.
        super(activity, R.layout.fptr_option_item_text, list);
        this.activity = activity;
        this.list = list;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Default layout for types with no case below, such as itNone.
        int layoutId = R.layout.fptr_option_item_text;
        switch (list.get(position).getType()) {
            case itCheckBox:
                layoutId = R.layout.fptr_option_item_checkbox;
                break;
            case itNumericEdit:
                layoutId = R.layout.fptr_option_item_numeric_edit;
                break;
            case itDevice:
                layoutId = R.layout.fptr_option_item_device;
                break;
            case itHeader:
                layoutId = R.layout.fptr_option_item_header;
                break;
            case itSpinner:
                layoutId = R.layout.fptr_option_item_spinner;
                break;
            case itLineEdit:
                layoutId = R.layout.fptr_option_item_line_edit;
                break;
        }

        final LayoutInflater inflater =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false so the list view adds the row itself; the recycled view
        // argument is not used.
        View rowView = inflater.inflate(layoutId, parent, false);
        // Header layouts are filled only through R.id.header below. Every other layout must hold
        // text and textHint views, or these calls fail.
        if (list.get(position).getType() != OptionItem.itemType.itHeader) {
            TextView txtText = rowView.findViewById(R.id.text);
            TextView txtTextHint = rowView.findViewById(R.id.textHint);
            txtText.setText(list.get(position).getText());
            txtTextHint.setText(list.get(position).getTextHint());
        }

        switch (list.get(position).getType()) {
            case itHeader:
                {
                    OptionItemHeader item = (OptionItemHeader) list.get(position);
                    rowView.setOnClickListener(null);
                    rowView.setOnLongClickListener(null);
                    rowView.setLongClickable(false);
                    TextView text = rowView.findViewById(R.id.header);
                    // A header shows the item's value string rather than getText.
                    text.setText(item.getValueAsString());
                }
                break;
            case itCheckBox:
                {
                    OptionItemCheckbox item = (OptionItemCheckbox) list.get(position);
                    CompoundButton checkBox = rowView.findViewById(R.id.checkBox);
                    // The state is set before the listener is attached, so drawing a row neither
                    // fires the listener nor moves focusedPosition.
                    checkBox.setChecked(item.isChecked());
                    // The listener reads its item back from the tag, which ties each checkbox view
                    // to the OptionItemCheckbox it was built for.
                    checkBox.setTag(item);
                    checkBox.setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(
                                        CompoundButton buttonView, boolean isChecked) {
                                    OptionItemCheckbox item = (OptionItemCheckbox) buttonView.getTag();
                                    // Writes straight into the shared item; this is how a toggle,
                                    // including one made by a row click in the activity, reaches
                                    // the settings.
                                    item.setChecked(isChecked);
                                    focusedPosition = position;
                                }
                            });
                }
                break;
            case itNumericEdit:
                {
                    OptionItemNumericEdit item = (OptionItemNumericEdit) list.get(position);
                    EditText editText = rowView.findViewById(R.id.edit);
                    // Starts from the item's stored text. Text typed after this is not in the item
                    // until focus leaves the field.
                    editText.setText(item.getEdit());
                    editText.setTag(item);
                    editText.setOnEditorActionListener(
                            new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(
                                        TextView v, int actionId, KeyEvent event) {
                                    // On Done the keyboard is hidden and focus is cleared, which
                                    // fires the focus listener below and commits the text. True is
                                    // returned for every action, so each editor action counts as
                                    // handled.
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        InputMethodManager inputManager =
                                                (InputMethodManager)
                                                        activity.getSystemService(
                                                                Context.INPUT_METHOD_SERVICE);
                                        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                        v.clearFocus();
                                    }
                                    return true;
                                }
                            });
                    editText.setOnFocusChangeListener(
                            new View.OnFocusChangeListener() {
                                public void onFocusChange(View v, boolean hasFocus) {
                                    EditText editText = (EditText) v;
                                    // Losing focus is the only point where typed text is copied
                                    // into the item; gaining focus only records the row.
                                    if (!hasFocus) {
                                        OptionItemNumericEdit item =
                                                (OptionItemNumericEdit) v.getTag();
                                        item.setEdit(editText.getText().toString());
                                    } else {
                                        focusedPosition = position;
                                    }
                                }
                            });
                }
                break;
            case itDevice:
                {
                    OptionItemDevice item = (OptionItemDevice) list.get(position);
                    TextView txtAddr = rowView.findViewById(R.id.textDeviceAddr);
                    txtAddr.setText(item.getDeviceAddr());
                }
                break;
            case itSpinner:
                {
                    final OptionItemSpinner item = (OptionItemSpinner) list.get(position);
                    Spinner spinner = rowView.findViewById(R.id.spinner);
                    // Entries come from item.getNames, and the spinner position chosen later is
                    // stored as-is as the item's selected index.
                    ArrayAdapter<String> dataAdapter =
                            new ArrayAdapter<String>(
                                    activity,
                                    android.R.layout.simple_spinner_item,
                                    item.getNames());
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(dataAdapter);
                    spinner.setPrompt(item.getPrompt());
                    // Selection is set before the listener is attached. The first setSelectedItem
                    // call on the item fixes its firstValue, which isValueChanged compares against
                    // later choices.
                    spinner.setSelection(item.getSelectedItem());
                    spinner.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {

                                @Override
                                public void onItemSelected(
                                        AdapterView<?> parent, View view, int position, long id) {
                                    // This position is the spinner index; it shadows the row
                                    // position captured by getView.
                                    item.setSelectedItem(position);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> arg0) {
                                    // -1 falls outside the values range, so the item's
                                    // getValueAsString then yields an empty string.
                                    item.setSelectedItem(-1);
                                }
                            });
                }
                break;
            case itLineEdit:
                {
                    // Same wiring as the numeric field, but the text is stored into an
                    // OptionItemLineEdit.
                    OptionItemLineEdit item = (OptionItemLineEdit) list.get(position);
                    EditText editText = rowView.findViewById(R.id.edit);
                    editText.setText(item.getEdit());
                    editText.setTag(item);
                    editText.setOnEditorActionListener(
                            new TextView.OnEditorActionListener() {
                                public boolean onEditorAction(
                                        TextView v, int actionId, KeyEvent event) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        InputMethodManager inputManager =
                                                (InputMethodManager)
                                                        activity.getSystemService(
                                                                Context.INPUT_METHOD_SERVICE);
                                        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                        v.clearFocus();
                                    }
                                    return true;
                                }
                            });
                    editText.setOnFocusChangeListener(
                            new View.OnFocusChangeListener() {
                                public void onFocusChange(View v, boolean hasFocus) {
                                    EditText editText = (EditText) v;
                                    if (!hasFocus) {
                                        OptionItemLineEdit item = (OptionItemLineEdit) v.getTag();
                                        item.setEdit(editText.getText().toString());
                                    } else {
                                        focusedPosition = position;
                                    }
                                }
                            });
                }
                break;
        }

        return rowView;
    }
}
