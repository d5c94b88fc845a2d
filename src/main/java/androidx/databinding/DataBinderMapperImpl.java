package androidx.databinding;

/**
 * The top-level mapper that DataBindingUtil creates by this name: it merges the app's mapper,
 * which brings in the library mappers it depends on.
 */
class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.lanralin.snapmobileandroid.DataBinderMapperImpl());
    }
}
