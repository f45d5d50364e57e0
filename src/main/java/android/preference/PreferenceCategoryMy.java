/*
 * Styles preference category headers: after the stock binding, the title view gets fixed padding
 * plus text and background colors from the colorPrefCategory resources.
 */
package android.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zq.webdav.app_free.R;

public class PreferenceCategoryMy extends PreferenceCategory {

        public PreferenceCategoryMy(Context context) {
        super(context);
    }
        public PreferenceCategoryMy(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PreferenceCategoryMy(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Expects the bound layout to contain android.R.id.title; padding is left, top, right,
        // bottom in pixels.
        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        titleView.setPadding(3, 12, 3, 12);
        titleView.setTextColor(super.getContext().getResources().getColor(R.color.colorPrefCategory));
        titleView.setBackgroundColor(super.getContext().getResources().getColor(R.color.colorPrefCategoryBK));
    }

}
