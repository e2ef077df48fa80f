package com.ua.selvirex.wearcamera

/** The app's gallery helper as the settings view model holds it; no member of it is used yet. */
class GalleryManager
