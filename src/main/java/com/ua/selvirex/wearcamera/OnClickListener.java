package com.ua.selvirex.wearcamera;

import android.view.View;

/**
 * A click listener that hands the click, with the source id it was built with, to one Listener (as the
 * data binding generator writes it).
 */
public final class OnClickListener implements View.OnClickListener {

    public interface Listener {
        void onClick(int sourceId, View callbackArg_0);
    }

    private final Listener mListener;
    private final int mSourceId;

    public OnClickListener(Listener listener, int sourceId) {
        mListener = listener;
        mSourceId = sourceId;
    }

    @Override
    public void onClick(View callbackArg_0) {
        mListener.onClick(mSourceId, callbackArg_0);
    }
}
