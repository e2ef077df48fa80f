package com.ua.selvirex.wearcamera;

/** Ids of the data binding variables (as the data binding generator writes them). */
public class BR {
    public static final int _all = 0;

    public static final int activity = 3;

    public static final int viewModel = 4;
}
