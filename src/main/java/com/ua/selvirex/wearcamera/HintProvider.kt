package com.ua.selvirex.wearcamera

/** A view that gives a hint to the editors inside it. */
interface HintProvider {
    fun getHint(): CharSequence?
}
