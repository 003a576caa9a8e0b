/*
 * Presents several row adapters as one ListView list by giving each section a header row ahead of
 * its own rows, so a section with n rows takes n + 1 positions. Every lookup first maps a list
 * position to a section with sectionOf, then to a row with positionInSection, where -1 marks the
 * header. View types are renumbered so that headers share type 0 and each section gets its own
 * block of types after it.
 */
package ru.obvonex.drivers10.fptr.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.obvonex.drivers10.fptr.R;

/**
 * Joins several adapters into one list: each section is a header row with its title, then the
 * rows of its adapter. Header rows are not clickable.
 */
public class SeparatedListAdapter extends BaseAdapter {
    private static final int TYPE_SECTION_HEADER = 0;

    /**
     * Header texts, kept in the same order as sections, so section i's title is item i here and is
     * drawn with the header layout.
     */
    private final ArrayAdapter<String> headers;
    private final List<Adapter> sections = new ArrayList<Adapter>();

    public SeparatedListAdapter(Context context) {
        headers = new ArrayAdapter<String>(context, R.layout.fptr_option_item_header, R.id.header);
    }

    public void addSection(String section, Adapter adapter) {
        headers.add(section);
        sections.add(adapter);
    }

    /** Index of the section that holds the list position. */
    private int sectionOf(int position) {
        int section = 0;
        // Example with sections of 3 and 2 rows: position 4 is beyond 0..3, so it drops by 4 to 0
        // and lands in section 1. A position at or past getCount runs off the end of sections and
        // get throws.
        while (position > sections.get(section).getCount()) {
            position -= sections.get(section).getCount() + 1;
            section++;
        }
        return section;
    }

    /** Position within its section's adapter, or -1 for the section's header row. */
    private int positionInSection(int section, int position) {
        for (int i = 0; i < section; i++) {
            position -= sections.get(i).getCount() + 1;
        }
        // The last -1 removes the section's own header row; in the same example position 4 gives
        // -1, the header, and position 5 gives row 0 of section 1.
        return position - 1;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Adapter adapter : sections) {
            count += adapter.getCount() + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int section = sectionOf(position);
        int inSection = positionInSection(section, position);
        return inSection < 0 ? headers.getItem(section) : sections.get(section).getItem(inSection);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One type for all headers plus each section's own types; a ListView reads this when the
        // adapter is set, so sections are to be added before that.
        int count = 1;
        for (Adapter adapter : sections) {
            count += adapter.getViewTypeCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int section = sectionOf(position);
        int inSection = positionInSection(section, position);
        if (inSection < 0) {
            return TYPE_SECTION_HEADER;
        }
        // Section types start after type 0 and after all types of earlier sections, so two
        // sections never share a type and none equals the header's.
        int type = 1;
        for (int i = 0; i < section; i++) {
            type += sections.get(i).getViewTypeCount();
        }
        return type + sections.get(section).getItemViewType(inSection);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only headers have type 0, so only headers are not clickable.
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int section = sectionOf(position);
        int inSection = positionInSection(section, position);
        return inSection < 0
                ? headers.getView(section, convertView, parent)
                : sections.get(section).getView(inSection, convertView, parent);
    }
}
