/*
 * List adapter over a fixed FaqItem array. Each row shows the item's title and its content
 * rendered as HTML by Html.fromHtml, with the content visible only while the item's expanded flag
 * is set. FaqToggleListener flips that flag, so a row rebuilt later keeps the same state.
 */
package net.cyronor.android.g3watchdogpro.report;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.cyronor.android.g3watchdogpro.R;

final class FaqAdapter extends BaseAdapter {
    public FaqAdapter(UsageReportsActivity activity, Context context, FaqItem[] items) {
        this.activity = activity;
        this.context = context;
        this.items = items;
    }

    public int getCount() {
        return items.length;
    }

    public Object getItem(int position) {
        return items[position];
    }

    /**
     * Row ids are simply the positions.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final FaqItem item = items[position];
        // A recycled row is reused without inflating, which is why the title, content and
        // visibility below are all rebound every time.
        View view = convertView != null
                        ? (LinearLayout) convertView
                        : (LinearLayout) View.inflate(context, R.layout.faq_item, null);
        TextView titleView = (TextView) view.findViewById(R.id.faqTitle);
        titleView.setText(item.title);
        TextView contentView = (TextView) view.findViewById(R.id.faqContent);
        contentView.setText(Html.fromHtml(item.content));
        // Set in both directions because a reused row may still carry another item's expanded
        // state.
        contentView.setVisibility(item.expanded ? View.VISIBLE : View.GONE);
        return view;
    }

    @SuppressWarnings("unused")
    private final UsageReportsActivity activity;
    private Context context;
    private FaqItem items[] = null;
}
