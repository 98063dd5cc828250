/*
 * Binds a list of Number items to rows of the given layout for a list view. Inflated rows are
 * reused: the first time a row is built, its two TextViews are found once and kept in a ViewHolder
 * stored in the row's tag. Every later call only rebinds text, typeface and date for the row's
 * position.
 */
package com.aldemex.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.aldemex.R;
import com.aldemex.VirtualNumbers;
import com.aldemex.common.Utils;
import com.aldemex.model.Number;

import java.util.List;

/**
 * Lists the user's virtual numbers: each row shows the number, marked when it is the default one,
 * and the date it was taken. Rows have no actions.
 */
public class VirtualNumberAdapter extends ArrayAdapter<Number> {

    private List<Number> numbers;
    private int layoutRes;
    private VirtualNumbers activity;

    public VirtualNumberAdapter(List<Number> numbers, int layoutRes, VirtualNumbers activity) {
        super(activity, layoutRes, numbers);
        // The superclass gets the same list object, so the count it reports and the items getView
        // indexes come from one list as long as the list is not replaced.
        this.numbers = numbers;
        this.layoutRes = layoutRes;
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a fresh row is inflated and given a holder; a recycled row already carries one in
        // its tag, which is read just below.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            convertView = inflater.inflate(layoutRes, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.number = (TextView) convertView.findViewById(R.id.tvVirtualNumber);
            holder.date = (TextView) convertView.findViewById(R.id.tvNumberDate);

            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        Number number = numbers.get(position);

        // A null number shows as an empty string, or as " (default)" alone for the default entry.
        String text = number.getNumber() != null ? number.getNumber() : "";
        // The typeface is set in both branches because a recycled row could otherwise keep the
        // bold style of an earlier default entry.
        if (number.isDefault()) {
            text = text + " (default)";
            holder.number.setTypeface(null, Typeface.BOLD);
        } else {
            holder.number.setTypeface(null, Typeface.NORMAL);
        }
        holder.number.setText(text);

        // created_at is epoch milliseconds; a number without one shows no date.
        if (number.getDate() > 0) {
            holder.date.setText(Utils.getDateOnly(number.getDate()));
        } else {
            // Cleared rather than left alone, so a recycled row doesn't show the previous number's
            // date.
            holder.date.setText("");
        }
        return convertView;
    }

    static class ViewHolder {
        private TextView number;
        private TextView date;
    }
}
