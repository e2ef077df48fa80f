/*
 * A list row that restyles itself through two listener callbacks: one makes the text fully opaque
 * and uses the center circle radius, the other fades the text and uses the normal radius. In both,
 * the circle color depends on the selection flag: blue when selected, grey otherwise.
 */
package com.ua.selvirex.wearcamera.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ua.selvirex.wearcamera.R;

public class WearableListItemLayout extends LinearLayout implements WearableListView.OnCenterProximityListener {

    private TextView nameText;
    private CircledImageView circleImage;
    /**
     * Read only inside the two callbacks, so a change shows on the next callback rather than at
     * once.
     */
    private boolean selected = false;

    /**
     * The integer resource is read as a percentage, e.g. a value of 40 gives an alpha of 0.4.
     */
    private final float fadedAlpha = getResources().getInteger(R.integer.action_text_faded_alpha) / 100f;
    private final int greyColor = ContextCompat.getColor(getContext(), R.color.grey);
    private final int blueColor = ContextCompat.getColor(getContext(), R.color.blue);

    public WearableListItemLayout(Context context) {
        this(context, null);
    }

    public WearableListItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableListItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIsSelectedItem(boolean selected) {
        this.selected = selected;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both child views are null until inflation finishes, so the callbacks below rely on this
        // having run first.
        circleImage = (CircledImageView) findViewById(R.id.circle);
        nameText = (TextView) findViewById(R.id.name);
    }

    @Override
    public void a(boolean b) {
        nameText.setAlpha(1f);
        int color = selected ? blueColor : greyColor;
        circleImage.setCircleColor(color);
        // The radius is reread from resources on every call rather than cached.
        circleImage.setCircleRadius(getResources().getDimension(R.dimen.list_circle_radius_center));
    }

    @Override
    public void b(boolean b) {
        nameText.setAlpha(fadedAlpha);
        int color = selected ? blueColor : greyColor;
        circleImage.setCircleColor(color);
        circleImage.setCircleRadius(getResources().getDimension(R.dimen.list_circle_radius));
    }

}
