/*
 * Registers the app's own binding mapper with the merged mapper, so that binding lookups reach the
 * app's layouts.
 */
package androidx.databinding;

/**
 * The app's top mapper, which DataBindingUtil loads by this name (the data-binding compiler would
 * generate it): the app's own mapper, with the library mappers it names.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {

    DataBinderMapperImpl() {
        addMapper(new com.lanralin.snapmobileandroid.DataBinderMapperImpl());
    }
}
