/*
 * Resolves a layout id to a hand-written binding object for a given root view. The single-view
 * getDataBinder switches on nine layout ids and returns null for any other. The array form only
 * delegates when there is exactly one root. getLayoutId and convertBrIdToString cover little:
 * every tag maps to 0, and only the activity variable has a name.
 */
package androidx.databinding;

import android.view.View;

/**
 * Maps the app's data-bound layouts to their binding classes (as the data binding generator writes it;
 * there is no generator in this build, so each binding class is written by hand and listed here).
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Binding class names do not always follow the layout name (activity_first_setup builds
        // FirstSetupBinding, activity_app_settings builds SettingsActivityBinding), so a new
        // layout needs its own case here.
        switch (layoutId) {
            case com.ua.selvirex.wearcamera.R.layout.activity_first_setup: return new com.ua.selvirex.wearcamera.FirstSetupBinding(component, view);
            case com.ua.selvirex.wearcamera.R.layout.activity_licensing: return new com.ua.selvirex.wearcamera.LicensingActivityBinding(component, view);
            case com.ua.selvirex.wearcamera.R.layout.activity_main: return new com.ua.selvirex.wearcamera.ActivityMainBinding(component, view);
            case com.ua.selvirex.wearcamera.R.layout.activity_instruction: return new com.ua.selvirex.wearcamera.InstructionActivityBinding(component, view);
            case com.ua.selvirex.wearcamera.R.layout.activity_tutorial: return new com.ua.selvirex.wearcamera.ActivityTutorialBinding(component, view);
            case com.ua.selvirex.wearcamera.R.layout.activity_settings: return new com.ua.selvirex.wearcamera.ActivitySettingsBinding(component, view);
            case com.ua.selvirex.wearcamera.R.layout.activity_app_settings: return new com.ua.selvirex.wearcamera.SettingsActivityBinding(component, view);
            case com.ua.selvirex.wearcamera.R.layout.activity_files: return new com.ua.selvirex.wearcamera.ActivityFilesBinding(component, view);
            case com.ua.selvirex.wearcamera.R.layout.activity_file_detail: return new com.ua.selvirex.wearcamera.FileDetailBinding(component, view);
            // An unlisted layout gets null, meaning the caller receives no binding at all.
            default:
                return null;
        }
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // For example, one view delegates with views[0], while an empty array or two views returns
        // null without touching the array.
        return views.length == 1 ? getDataBinder(component, views[0], layoutId) : null;
    }

    @Override
    public int getLayoutId(String tag) {
        // Every tag maps to 0, so no layout can be found from a tag.
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // BR.activity is 3, so 3 gives "activity"; BR.viewModel (4) and _all (0) both give null.
        return localId == com.ua.selvirex.wearcamera.BR.activity ? "activity" : null;
    }
}
